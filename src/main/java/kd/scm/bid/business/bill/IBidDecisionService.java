package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * Decision bills. Covers attachment lookup, the project and evaluation ids behind a decision,
 * status and contract-signed flags, recommendation statistics, and invalidation. It inherits the
 * step operations from BidStepInteractiveServiceHelper.
 */
public interface IBidDecisionService extends BidStepInteractiveServiceHelper {

    /**
     * 通过文件Id获取附件动态对象
     * @param fileId
     * @return
     */
    DynamicObject getAttachmentFileObject(Object fileId);

    /**
     * 通过定标id获取项目id
     * @param pkId
     * @return
     */
    Object getBidProjectId(Object pkId);


    /**
     * @param projectId
     * @return boolean
     * @Description 验证是否有未添加完成(供应商)的定标,有则提示相应信息并返回false
     */
    boolean checkBidDocFinished(Object projectId);

    /**
     * Returns Object, so callers must cast or convert the id themselves.
     */
    Object getBidEvaluationId(Object pkId);

    /**
     * @param projectId
     * @param bidDecision
     * @return DynamicObject
     * @Description 根据项目Id获取定标单
     */
    DynamicObject getBidDecisionByProjectId(Long projectId, String bidDecision);

    /**
     * @param pkId
     * @param billStatus
     * @return void
     * @Description 保存定标单状态
     */
    void saveBillStatus(Object pkId, BillStatusEnum billStatus);

    /**
     * @param projectId
     * @return DynamicObject
     * @Description 根据项目id获取定标单(只取第一条)
     */
    DynamicObject getBidDecisionSingle(Long projectId);


    /**
     * Takes the same map and form arguments as insertRecommendStatisticSubOne below. The map is
     * keyed by Long with Integer values.
     */
    void insertRecommendStatisticaddOne(Map<Long, Integer> stringIntegerMap, String bidBustalk);

    void insertRecommendStatisticSubOne(Map<Long, Integer> stringIntegerMap, String bidBustalk);

    /**
     * @param pkId
     * @return void
     * @Description 定标决策合同流程审核完毕之后更新定标的是否已签订合同标志状态
     */
    void saveIsSignagreementStatus(Object pkId);

    /**
     * @param decisionId
     * @param bidDecision
     * @return void
     * @Description 将该定标作废
     */
    void invalidBidDecision(Long decisionId, String bidDecision);

    /**
     * @param decisionId
     * @return DynamicObject
     * @Description 获取定标的动态对象(含有分录属性)
     */
    DynamicObject getBidDecisionById(Long decisionId);
}
