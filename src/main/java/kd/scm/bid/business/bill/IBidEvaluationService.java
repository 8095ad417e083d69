package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Evaluation bills and their children: evaluation entries, score details and the price
 * clarification. Entry and score reads come in two forms, plain and grouped by section, each
 * filtered by bill status. Saves and deletes are split per child table. That lets a caller replace
 * entries or score details of one evaluation without touching the header. saveSupplierScoreDetail
 * receives rows to insert and rows to update as separate lists of field maps.
 */
public interface IBidEvaluationService extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * 通过评标单id获取评标单
     *
     * @param evaluationId
     * @return
     */
    DynamicObject getBidEvaluation(Long evaluationId);

    /**
     * 通过评标单Id和单据状态获取评标单分录
     *
     * @param evaluationId
     * @param billStatus
     * @return
     */
    DynamicObjectCollection listBidEvaluationEntrys(Long evaluationId, String billStatus);

    /**
     * @Description 通过评标单Id和单据状态获取评标单分录(根据标段)
     */
    DynamicObjectCollection listBidEvalEntryBySections(Long evaluationId, String billStatus);

    /**
     * 通过评标单Id和单据状态获取评标打分明细
     *
     * @param evaluationId
     * @param billStatus
     * @return
     */
    DynamicObjectCollection listBidEvalScoreDetails(Long evaluationId, String billStatus);

    /**
     * @Description 通过评标单Id和单据状态获取评标打分明细(根据标段)
     */
    DynamicObjectCollection listBidEvalScoreDetailBySections(Long evaluationId, String billStatus);

    /**
     * 通过评标单Id和单据状态获取澄清表
     *
     * @param evaluationId
     * @param billStatus
     * @return
     */
    DynamicObject getPriceClarify(Long evaluationId, String billStatus);

    /**
     * 保存供应商评标打分记录
     *
     * @param insert 打分列表
     * @param update 打分表
     * @return void
     */
    void saveSupplierScoreDetail(List<HashMap<String, Object>> insert, List<HashMap<String, Object>> update);

    /**
     * 保存评标单
     *
     * @param bidEvaluation
     */
    void saveBidEvaluation(DynamicObject bidEvaluation);

    /**
     * 保存评标单分录
     *
     * @param bidEvaluationEntry
     */
    void saveBidEvaluationEntry(List<DynamicObject> bidEvaluationEntry);

    /**
     * 保存评标打分明细
     *
     * @param bidEvalScoreDetail
     */
    void saveBidEvalScoreDetail(List<DynamicObject> bidEvalScoreDetail);

    /**
     * 删除评标单分录
     *
     * @param evaluationId
     * @return void
     */
    void deleteBidEvaluationEntry(Long evaluationId);

    /**
     * 删除评标打分明细
     *
     * @param evaluationId
     * @return void
     */
    void deleteBidEvalScoreDetail(Long evaluationId);

    /**
     * 保存澄清函并返回Id
     *
     * @param priceClarify
     * @return Long
     */
    Long savePriceClarify(DynamicObject priceClarify);

    /**
     * 根据项目Id获取评标单
     *
     * @param projectId
     * @param entityFormId
     * @return DynamicObject
     */
    DynamicObject getEvaluationByProjectId(Long projectId, String entityFormId);

    /**
     * 判断是否存在未审核的线上评标流程
     *
     * @param evlDyn 评标单动态对象
     * @return boolean true=存在未审核的线上评标流程
     */
    boolean checkIsExistUnAuidtedOnlineBidEval(DynamicObject evlDyn);

    /**
     * 获取评标单最新数据从标书信息中或标书单中(根据招标方式选择)
     *
     * @param projectId     项目id
     * @param billId        单据id 查询供应商分录所需
     * @param unfilter      是否应用标书信息过滤参数
     * @param targetForm    过滤字段 unfilter不为空时有效
     * @return DynamicObject
     */
    DynamicObject getDataFromlatestData(Object projectId, Object billId, boolean unfilter, String targetForm);

    /**
     * @description 根据评标动态更新评标打分数据
     * @param evalDyn 评标动态数据
     */
    void updateEvalScoreDataByOnlineBidEvel(DynamicObject evalDyn);

    /**
     * @description 获取评标单最新数据从标书信息中或标书单中(业务流程数据，非查看是否有可承诺供应商数据)
     * @param projectId     项目id
     * @param billId        单据id 查询供应商分录所需
     * @param unfilter      是否应用标书信息过滤参数
     * @param documentField 过滤字段 unfilter不为空时有效
     * @return DynamicObject
     */
    DynamicObject getBusinessDataFromLatestData(Object projectId, Object billId, boolean unfilter, String documentField);

    /**
     * @description 获取线上评标结果
     * @param formName 实体名
     * @param qFilters 过滤条件
     * @return Map<String, Object> byBidEvaId 评标单id byBidEvaScore 评标打分分录 byBidEvaResult 评标结果
     */
    Map<String, Object> getOnlineEvalResult(String formName, QFilter[] qFilters);
}
