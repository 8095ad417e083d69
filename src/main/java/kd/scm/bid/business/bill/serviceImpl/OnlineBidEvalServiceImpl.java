/*
 * Reads a project's online evaluation bills and copies experts' technical and commercial scores
 * from given online evaluation bills into score detail rows of the project's newest active
 * evaluation bill. updateBidEvaluationSupplierScore picks that evaluation bill, optionally by
 * evaluation type. It derives the app prefix from the bill's entity type and maps opening sections
 * to evaluation sections. It then walks evaluator, enrolled section and supplier entry,
 * overwriting only non-null scores on matching detail rows. Every changed row is saved in one
 * batch at the end.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 在线评标 服务实现
 */
public class OnlineBidEvalServiceImpl extends BidServiceImpl implements IOnlineBidEvalService {

    private static final String NOT_USED = "not used by this module";

    /**
     * 根据项目ID加载在线评标单（各状态）
     *
     * @param bidProId 项目ID
     * @return 在线评标单，每张带 id、billstatus
     */
    @Override
    public DynamicObject[] listOnlineBidEvalByProjectId(Long bidProId) {
        // A null project id gives an empty array rather than null, so callers can loop without a
        // check.
        if (bidProId == null) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProId);
        // No status filter is applied, so invalid bills are returned too, each with its bidproject
        // and bidevaluator loaded.
        return BusinessDataServiceHelper.load("bid_onlinebideval", "id,billstatus,bidproject,bidevaluator",
                new QFilter[]{qFilter});
    }

    /**
     * 将在线评标单上专家给各供应商的技术、商务得分写入项目当前评标单的评标细项明细
     * （同一专家、同一供应商、开标标段对应的评标标段）
     *
     * @param bidProject    招标项目
     * @param onlineEvalIds 在线评标单id（调用方只传已审核的）
     * @param evalType      评标类型 evaltype（MULTI / TECHNICAL / BUSSINESS），为空时不按类型过滤
     */
    @Override
    public void updateBidEvaluationSupplierScore(DynamicObject bidProject, List<Long> onlineEvalIds, String evalType) {
        // Any missing input makes the method a no-op with no query and no save.
        if (bidProject == null || bidProject.getPkValue() == null || onlineEvalIds == null || onlineEvalIds.isEmpty()) {
            return;
        }
        Object projectId = bidProject.getPkValue();
        // 项目当前的评标单
        QFilter evalFilter = new QFilter("bidproject.id", "=", projectId)
                .and(new QFilter("billstatus", "not in",
                        Arrays.asList(BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal())));
        // A blank evalType adds no type condition, so the newest active bill of any type is used.
        if (StringUtils.isNotBlank(evalType)) {
            evalFilter.and(new QFilter("evaltype", "=", evalType));
        }
        // Sorted by createtime descending, so the first row is the newest bill. Only that one is
        // updated, and older active bills are left alone.
        DynamicObjectCollection evalRows = QueryServiceHelper.query("bid_bidevaluation", "id,entitytypeid,createtime",
                new QFilter[]{evalFilter}, "createtime desc");
        if (evalRows.isEmpty()) {
            return;
        }
        DynamicObject evalRow = evalRows.get(0);
        long evaluationId = evalRow.getLong("id");
        String entityTypeId = evalRow.getString("entitytypeid");
        // The prefix is the text before the first underscore. For example, "rebm_bidevaluation"
        // gives "rebm" and a blank value gives "bid", which then picks "rebm_bidevalscoredetail"
        // or "bid_bidevalscoredetail" below.
        String appId = StringUtils.isBlank(entityTypeId) ? "bid" : entityTypeId.split("_")[0];
        // The bill is reloaded as a full object because the query row lacks the bidsection entries
        // needed for the map.
        DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(evaluationId, "bid_bidevaluation");

        // 开标标段id -> 评标标段id
        Map<Long, Object> sectionMap = new HashMap<>();
        for (DynamicObject section : evaluation.getDynamicObjectCollection("bidsection")) {
            // Keyed by the opening section id that each evaluation section came from. If two
            // sections share one source id, the later one overwrites the earlier one.
            sectionMap.put(section.getLong("opensrcsectionid"), section.getPkValue());
        }

        // Only the given ids are loaded, with the nested section and supplier entry fields the
        // loops below read. No status is checked here.
        DynamicObject[] onlineEvals = BusinessDataServiceHelper.load("bid_onlinebideval",
                "id,bidevaluator,bidsectionenroll,bidsectionenroll.opensectionid,supplierentry,supplierentry.supplier,"
                        + "supplierentry.technicalscore,supplierentry.commercialscore",
                new QFilter[]{new QFilter("id", "in", onlineEvalIds)});
        String scoreDetailForm = appId + "_bidevalscoredetail";
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject onlineEval : onlineEvals) {
            DynamicObject evaluator = onlineEval.getDynamicObject("bidevaluator");
            // Without an evaluator there is no expert to match detail rows on, so the whole bill
            // is skipped.
            if (evaluator == null) {
                continue;
            }
            for (DynamicObject enrollSection : onlineEval.getDynamicObjectCollection("bidsectionenroll")) {
                // This translates the online bill's opening section into the evaluation section,
                // for example open section 5 to evaluation section 501 when the map holds 5→501. A
                // section with no counterpart is skipped with all its suppliers.
                Object evalSectionId = sectionMap.get(enrollSection.getLong("opensectionid"));
                if (evalSectionId == null) {
                    continue;
                }
                for (DynamicObject supplierEntry : enrollSection.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    if (supplier == null) {
                        continue;
                    }
                    // Detail rows must match all four keys: this evaluation bill, this expert,
                    // this supplier and the mapped section.
                    QFilter[] detailFilters = new QFilter[]{
                            new QFilter("bidevaluation", "=", evaluationId),
                            new QFilter("proficient", "=", evaluator.getPkValue()),
                            new QFilter("supplier", "=", supplier.getPkValue()),
                            new QFilter("section", "=", evalSectionId)};
                    // A separate load runs for each supplier entry, and it can return zero, one or
                    // several rows.
                    DynamicObject[] details = BusinessDataServiceHelper.load(scoreDetailForm,
                            "id,technicalscore,commercialscore", detailFilters);
                    for (DynamicObject detail : details) {
                        // A null score keeps the stored value. For example, technical 80 with
                        // commercial null updates only technicalscore.
                        if (supplierEntry.get("technicalscore") != null) {
                            detail.set("technicalscore", supplierEntry.get("technicalscore"));
                        }
                        if (supplierEntry.get("commercialscore") != null) {
                            detail.set("commercialscore", supplierEntry.get("commercialscore"));
                        }
                        // The row is queued even when neither score was set, so it is saved again
                        // unchanged.
                        changed.add(detail);
                    }
                }
            }
        }
        // When no detail row matched, no save call is made.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public DynamicObject getOnlineBidEval(Long bidEvaId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObjectCollection listOnlineSupplierDetailBySections(Long bidEvaId, String stepName, String status) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObjectCollection listOnlineScoreDetailBySections(Long bidEvaId, String stepName, String status) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObjectCollection listOnlineScoreDetails(Long bidEvaId, String status, String fType) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObjectCollection oneOnlineScoreDetailBySections(Long bidEvaId, String stepName, String status,
                                                                  String className) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> addScoreDetailList,
                                        List<HashMap<String, Object>> updateScoreDetailList) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public int getTypeItemCount(Long bidEvaId, String typeId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void updateBidEvaluationSupplierScore(DynamicObject bidEvaId, Long supplierId, String status) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void deleteBidEvaluationSupplierScore(DynamicObject bidEvaId, Long supplierId, String status) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean checkBidEvaluationUnStarted(DynamicObject bidEvaId, String status) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void createByLastStep(DynamicObject bidEvaId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveOnlineBidEvaluation(DynamicObject bidEval) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveOnlineSupplierDetail(List<DynamicObject> supplierDetails) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveOnlineScoreDetail(List<DynamicObject> scoreDetails) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean deleteNextStepUnStarted(DynamicObject bidEval) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveOnlineBidEvalInvalidStatus(Long onlineEval) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean checkOnlineBidEvalUnStarted(DynamicObject onlineEval) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean checkOnlineBidEvalHasUnStarted(DynamicObject onlineEval) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getEvalItemDetail(Long configItem) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void createByLastStepWhenDelete(DynamicObject onlineEval, long bidProId, long packageId, String status) {
        throw new UnsupportedOperationException(NOT_USED);
    }
}
