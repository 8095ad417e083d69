/*
 * Works out the bid-open round of a project by counting its earlier bid-open bills of the same
 * open type.
 */
package kd.scm.bid.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 开标工具类
 */
public class BidOpenUtil {

    /**
     * 取本次开标的轮次：项目已有的同类型历史开标单（非有效 XX）数加 1
     *
     * @param projectId 招标项目id
     * @param appId     应用（bid、rebm）
     * @param openType  开标类型（TECHNICAL、BUSSINESS、MULTI）
     */
    public static int getOpenRounds(Long projectId, String appId, String openType) {
        QFilter filter = new QFilter("bidproject", "=", projectId)
                .and("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())
                .and("opentype", "=", openType);
        // Counts the {appId}_bidopen rows of this project and open type whose billstatus is the XX
        // code, then adds 1: with none the round is 1, with two it is 3.
        return QueryServiceHelper.query(appId + "_bidopen", "id", filter.toArray()).size() + 1;
    }
}
