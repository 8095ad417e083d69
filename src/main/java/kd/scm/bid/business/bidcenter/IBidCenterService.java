package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 采购中心交互调用接口
 */
public interface IBidCenterService {

    /***
     * 查看权限
     * @param userId 当前用户
     * @return Filter 投标单权限过滤条件
     */
    QFilter getCenterLookPermissionBidIdFilter(Object userId);

    /***
     * 校验是否包含当前步骤
     * @param bidProjectId 投标单主键
     * @param checkStep 要校验的步骤
     * @return Boolean 校验结果
     */
    Boolean checkContainStep(Object bidProjectId, BidStepEnum checkStep);

    /***
     * 获取唯一单据信息,根据投标单ID
     * @param formId 表单编号
     * @param selectProperties 查询字段
     * @param bidProjectId 投标单主键
     * @return SelectProperties 对应的单据对象
     */
    DynamicObject getSingleFormByBidProjectId(String formId, String selectProperties, Object bidProjectId);

    /***
     * 获取唯一单据信息,根据投标单ID 如果有QFilter 则带上QFilter
     * @param formId 表单编号
     * @param selectProperties 查询字段
     * @param bidProjectId 投标单主键
     * @return SelectProperties 对应的单据对象
     */
    DynamicObject getSingleFormByBidProjectId(String formId, String selectProperties, Object bidProjectId, QFilter qFilter);


    /***
     * 获取最新正常单据信息,根据投标单ID
     * @param formId 表单编号
     * @param selectProperties 查询字段
     * @param bidProjectId 投标单主键
     * @return SelectProperties 对应的单据对象
     */
    DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectProperties, Object bidProjectId);

    /***
     * 获取最新单据信息,根据投标单ID 如果有QFilter 则带上QFilter
     * @param formId 表单编号
     * @param selectProperties 查询字段
     * @param bidProjectId 投标单主键
     * @return SelectProperties 对应的单据对象
     */
    DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectProperties, Object bidProjectId, QFilter qFilter);

    /***
     * 获取最新的已作废单据信息,根据投标单ID
     * @param formId 表单编号
     * @param selectProperties 查询字段
     * @param bidProjectId 投标单主键
     * @return SelectProperties 对应的单据对象
     */
    DynamicObject getSingleFormHisByBidProjectId(String formId, String selectProperties, Object bidProjectId);

    Boolean checkHaveCurrentStepData(Object bidProjectId, String currentStep);

    Boolean checkHaveCurrentStepOpPermission(Object bidProjectId, String currentStep);

    Boolean checkHaveRespbusinessPermission(Object bidProjectId, String respbusinessNo);

    /**
     * 获取答疑记录,按创建时间倒序
     * @param bidProjectId
     * @return
     */
    DynamicObject[] getAnswerQuestionRecobybidprojectid(Object bidProjectId);

    /**
     * 获取最新的答疑记录
     * @param bidProjectId
     * @return
     */
    DynamicObject getLastestAnswerQuestionRecobybidprojectid(Object bidProjectId);

    /***
     * 获取技术唱标单据
     * @param bidProjectId
     * @param selectProperties
     * @return
     */
    DynamicObject getTechOpenDataByBidId(Object bidProjectId, String selectProperties);

    /**
     * Commercial counterpart of getTechOpenDataByBidId. In each of these getters a null or empty
     * selectProperties falls back to id,billstatus.
     */
    DynamicObject getCommOpenDataByBidId(Object bidProjectId, String selectProperties);

    /**
     * Technical evaluation bill of the project, excluding INVALIDXX bills. Null when there is
     * none.
     */
    DynamicObject getTechEvalDataByBidId(Object bidProjectId, String selectProperties);

    DynamicObject getCommEvalDataByBidId(Object bidProjectId, String selectProperties);

    /**
     * Online-evaluation counterpart of the evaluation getters, split by technical or commercial
     * evaluation type.
     */
    DynamicObject getTechOnevDataByBidId(Object bidProjectId, String selectProperties);

    DynamicObject getCommOnevDataByBidId(Object bidProjectId, String selectProperties);

    /***
     * 获取到当前项目下拥有 指定业务的人，再根据人进行筛选
     * @param userId 投标单用户ID
     * @param bidProjectId 投标单单据ID
     * @param respbusinessNo  业务ID
     * @return
     */
    DynamicObject getPermissionMember(Object userId, Object bidProjectId, String respbusinessNo);

    /**
     * 获取商务谈判记录,按创建时间倒序
     * @param bidProjectId
     * @return
     */
    public DynamicObject[] getBidBustalkRecobybidprojectid(Object bidProjectId);

    /**
     * 获取最新的商务谈判记录
     * @param bidProjectId
     * @return
     */
    public DynamicObject getLastestBidBustalkRecobybidprojectid(Object bidProjectId);

    /**
     * Gate for the technical opening. It blocks only when bidopentype needs the commercial opening
     * first and that opening is neither OPEN nor INVALID.
     */
    Boolean checkCanTechnicalOpen(Object bidProjectId, String bidopentype);

    /**
     * Mirror of checkCanTechnicalOpen for the technical-then-commercial order, where the
     * commercial opening waits on the technical one.
     */
    Boolean checkCanBusinessOpen(Object bidProjectId, String bidopentype);

    /**
     * True only when a technical evaluation bill not in INVALIDXX status exists for the project.
     */
    Boolean checkCanTechnicalEval(Object bidProjectId);

    Boolean checkCanBusinessEval(Object bidProjectId);

}
