package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Bid publish announcements. Builds their entity types, publishes, and updates validity, publish
 * status and the answer deadline. getBidPublishById has a form-id overload and a default overload.
 * getBidPublishUnique narrows by workflow task and business id. It inherits the step operations
 * from BidStepInteractiveServiceHelper.
 */
public interface IBidPublishService extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * 发布时创建子实体属性类型
     *
     * @return
     */
    EntityType createSectionType();

    /**
     * 创建主实体属性类型
     *
     * @return
     */
    MainEntityType createBidPublishType();

    /**
     * 创建下游属性类型
     *
     * @return
     */
    EntityType createSupplierEntryType();

    /**
     * 正常发布(只允许发布待审、重新发布、答疑截止状态) 做相关的业务处理
     *
     * @param projectId
     */
    void generatorNextStepBill(Object projectId);

    /**
     * 更新招标公告是否有效状态
     *
     * @param formname
     */
    void saveBidPublishInvalidStatus(String formname);

    /**
     * 更新招标公告发布状态
     *
     * @param formname
     */
    void saveBidPublishPublishStatus(String formname);

    /**
     * @param pkId 单据id
     * @param status 单据状态 保存标志0/1
     * @return void
     * @Description 将招标公告的状态保存成重新发布状态
     */
    void updateBidPublishStatusById(Object pkId, String status);


    /**
     * 在发送消息时，判断是否存在评标的答疑函或者定标的事宜单已经审核通过
     *
     * @param pkid
     * @return boolean
     */
    boolean checkRePublish(Object pkid);

    /**
     * @param projectId 项目id
     * @param formId 表单id
     * @return DynamicObject
     * @Description 根据项目Id获取发布公告
     */
    DynamicObject getBidPublishByProjectId(Long projectId, String formId);

    /**
     * @param bidpublishId
     * @param date
     * @return void
     * @Description 更新投标答疑截至时间
     */
    void saveAnswerDeadline(Object bidpublishId, Date date, String bidPublish);

    /**
     * @param pkId
     * @return DynamicObject
     * @Description 根据主键id获取发布信息
     */
    DynamicObject getBidPublishById(Long pkId, String formid);

    /**
     * 查询当前工作流中是否存在公告
     *
     * @param projectId  项目id
     * @param wfTaskId   工作流流程信息id
     * @param wfBusiness wfTaskId对应业务信息id
     * @return DynamicObject
     */
    DynamicObject getBidPublishUnique(Long projectId, Long wfTaskId, String wfBusiness);

    /**
     * 根据主键id获取发布公告
     *
     * @param pkId 发布公告id
     * @return
     */
    DynamicObject getBidPublishById(Long pkId);

}
