package kd.scm.bid.business.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Question-and-clarification (QC) lookups and checks. Most methods are scoped by bid project plus
 * bid section, with the section id passed as a String while the project id is an Object. Several
 * checks also take an invalid value that they filter on, so callers must pass the same value they
 * store on the records.
 */
public interface IQuestionClarifyService {

    /**
     * 获取当前质疑澄清所对应的分标的质疑澄清单据
     *
     * @param bidProjectId
     * @param bidsectionId
     * @return
     */
    List<QFilter> getCurrentQCListQFilterList(Object bidProjectId, String bidsectionId);

    /**
     * Array counterpart of getCurrentQCListQFilterList, for load calls that take QFilter[].
     */
    QFilter[] getCurrentQCListQFilters(Object bidProjectId, String bidsectionId);

    /**
     * 校验该供应商同标段下是否存在相同的质疑题目
     *
     * @param bidprojectId
     * @param bidsectionId
     * @param clarifytheme
     * @param supplierId
     * @return
     */
    Boolean checkRepeatedClarifytheme(Object bidprojectId, String bidsectionId, String clarifytheme, Object supplierId, String invalid);

    /**
     * 校验现有标段在不同供应商下是否存在相同标段
     *
     * @param bidProjectId
     * @param bidsectionId
     * @param supplierId
     * @return
     */
    Boolean checkRepeatedSupplier(Object bidProjectId, String bidsectionId, Object supplierId);

    /**
     * 校验该项目同标段内是否存在多个供应商
     *
     * @param bidProjectId
     * @param bidsectionId
     * @param supplierId
     * @param invalid
     * @return
     */
    Boolean checkRepeatedSupplierAndSection(Object bidProjectId, String bidsectionId, Object supplierId, String invalid);

    /**
     * 刷新现有QC数据到正式中
     *
     * @param bidProjectId
     * @param bidsectionId
     */
    void refreshCurrentQCListData(Object bidProjectId, String bidsectionId);

    /**
     * description:获取标段的评标的状态
     *
     * @param bidProjectId
     * @param bidsectionId
     * @return
     */
    String getBidEvalutionStatus(Object bidProjectId, String bidsectionId);

    /**
     * 判断是否有未答复的内容
     *
     * @param bidProjectId
     * @param bidsectionId
     * @return true则表示没有未答复的，false则表示有未答复的。
     */
    Boolean judgeHaveUnClarifiedData(Object bidProjectId, String bidsectionId);

    /**
     * 释放该项目newQc 对应的质疑通知单、供应商澄清回复询价单
     *
     * @param bidProjectId
     */
    void setProjectClarifyDataInvalid(Object bidProjectId);

    /**
     * 现有QC单据对应同供应商(且对应"澄清回复"行=true)的最新的QC单据
     */
    Object getLatestSupplierAttQcId(Object bidsectionId, Object supplierId, boolean isTechnical, String status, String invalid);

    /**
     * 将澄清回复附件同步到定标决策要素
     *
     * @param entityId
     * @param bidSectionId
     * @param supplierId
     * @param bidEvaluation
     * @param isTechnical
     * @param status
     */
    void synLatestSupplierAttFromQcToDidDecision(String entityId, Object bidSectionId, Object supplierId, DynamicObject bidEvaluation, boolean isTechnical, String status);

    /**
     * 从已发布的质疑澄清回写到定标决策的金额、技术附件(多个)
     *
     * @param entityId
     * @param bidEvaluation
     */
    void clarifyWriteBackBidDesicion(String entityId, DynamicObject bidEvaluation);

    /**
     * 描述 ：提前终止"质疑"前的判断
     *
     * @param bidEvaluation
     * @return
     */
    String checkQueryIsProcess(DynamicObject bidEvaluation);

    /**
     * 是否存在质疑澄清
     *
     * @param instanceinfo
     * @return
     */
    boolean checkExistQuery(DynamicObject instanceinfo);

    /**
     * 质疑澄清分包选项 不选 单轮 多轮
     *
     * @return
     */
    boolean checkMultiquestclarifyIsEnable(DynamicObject instanceinfo);

    /**
     * 是否启用质疑澄清环节 true启用，false 不启用
     *
     * @return
     */
    boolean checkQuestionclarifyIsEnable(DynamicObject bidProject);

    /**
     * Overload of checkQueryIsProcess keyed by project id and section id rather than by a bid
     * evaluation object.
     */
    public String checkQueryIsProcess(Long bidProjectId, String bidsectionId);

    /**
     * @param bidprojectId
     * @param invalid
     * @param isSave
     */
    public void autiAndunAutiInvalidByProject(Long bidprojectId, String invalid, boolean isSave);
}
