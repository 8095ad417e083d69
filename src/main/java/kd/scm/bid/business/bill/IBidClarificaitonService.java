package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Extends only BidStepInteractiveServiceHelper, not IBidService, unlike most sibling services.
 */
public interface IBidClarificaitonService extends BidStepInteractiveServiceHelper {

    /**
     * 项目状态更新完毕后，发消息给供应商
     * @param dynProject 项目动态对象
     * @param msgId 消息id
     */
    void sendMessage(DynamicObject dynProject, Object msgId);

    /**
     * @param dyb
     * @return void
     * @Description 发送澄清函消息给委员会组员
     */
    void sendMessageToMember(DynamicObject dyb);

}
