package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Draft bills for a bid project. Every method takes the form id explicitly. The interface also
 * inherits the step operations that IBidStepInteractiveService calls on next-step services, so
 * unstarted drafts take part in step creation and deletion.
 */
public interface IBidBottomMakeService extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * 根据项目去创建底稿，并且带入到所有的开标记录单
     *
     * @param projectId
     * @param formId
     */
    void createBottomMakeByBidProject(Long projectId, String formId);

    /**
     * 根据项目Id删除底稿
     *
     * @param projectId
     * @param formId
     */
    void deleteBottomMakeByBidProjectId(Long projectId, String formId);

    /**
     * 根据项目Id删除底稿状态为未开始的数据
     *
     * @param projectId
     * @param formId
     */
    void deleteUnStartedBottomMakeByBidProjectId(Long projectId, String formId);

    /**
     * 根据项目Id判断底稿状态是否存在非未开始状态
     *
     * @param projectId
     * @param formId
     * @return
     */
    boolean checkBottomMakeUnStartedByBidProjectId(Long projectId, String formId);

    /**
     * 通过底稿id获取底稿对象
     *
     * @param bottomId 底稿id
     * @param formId
     * @return
     */
    DynamicObject getBidBottomMakeById(Long bottomId, String formId);

    /**
     * 更新开标记录单的底稿信息(并且调用此方法保存开标记录单)
     *
     * @param projectId    项目id
     * @param saveFormName 需要保存的表单名称
     * @return void
     */
    void saveBidBottomMakeInvalidStatus(Long projectId, String saveFormName);

    /**
     * @param bottomMake
     * @Description 发送底稿消息给委员会组员
     */
    void sendMessageToMember(DynamicObject bottomMake);

}
