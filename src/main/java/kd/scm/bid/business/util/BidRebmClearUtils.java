/*
 * Decides whether bid clearing applies to an opening. It applies only when the app id is "rebm"
 * and the rebm_project record with the given id has isenablelist set.
 */
package kd.scm.bid.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 * 采购开标信息清标配置
 */
public class BidRebmClearUtils {

    /** 配置项条件 **/
    public static boolean hasBidClear(String appId, Object rebmProjectId) {

        // Any app id other than "rebm" returns false without running a query.
        if (StringUtils.equals("rebm", appId)) {

            return needShowBidClearItem(rebmProjectId);

        }


        return false;
    }

    /** 报名开标: 根据是否启用清标 **/
    protected static boolean needShowBidClearItem(Object rebmProjectId) {

        // 默认为false 不执行清标
        boolean isBidClear = false;

        // Loads only the isenablelist field; if no project matches the id, the result stays false.
        DynamicObject rebmProject = QueryServiceHelper.queryOne("rebm_project",
                "isenablelist",
                new QFilter[] { new QFilter("id", "=", rebmProjectId) });

        if (rebmProject != null) {

            isBidClear = rebmProject.getBoolean("isenablelist");

        }

        return isBidClear;
    }

}
