/*
 * Creates the award-decision bill for a bid project from the furthest upstream step that has data.
 * createByLastStep reloads the project and stops when a bill already matches the inherited
 * getFilters condition. Otherwise it builds the header through BidStepBillCopyHelper and tries
 * three sources in order. These are the highest audited or completed negotiation round (only when
 * the project's bidbustalk flag is set), then the latest bid-open bill, then the publish bill,
 * supplier invitation or project. Every source writes bidsection and supplierentry rows holding
 * only seq and supplier, and the bill is saved once at the end.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 定标 服务实现
 */
public class BidDecisionServiceImpl extends BidServiceImpl implements IBidDecisionService {

    private static final String NOT_USED = "not used by this module";

    /**
     * 根据上一步骤生成定标单：标段及供应商取自最后一轮已审核/已完成的商务谈判单（项目含商务谈判时），
     * 否则取自最近的开标单（入围且有效的供应商），都没有时取自发布单、供方邀请单或立项
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // The reloaded project supplies the bidbustalk flag and the entries used below; a null
        // project or null id returns without saving.
        DynamicObject project = BidStepBillCopyHelper.loadProject(bidProject);
        if (project == null) {
            return;
        }
        // 已有有效的定标单则不再生成
        if (QueryServiceHelper.exists(getFormId(), getFilters(project.getPkValue()))) {
            return;
        }
        // Same prefix rule as the other step bills: a project whose entitytypeid begins with rebm_
        // gives a bill of type rebm_decision.
        String appId = BidStepBillCopyHelper.getAppId(project);
        DynamicObject decision = BidStepBillCopyHelper.newStepBill(getFormId(), project, appId);
        decision.set("currency", project.get("currency"));
        Object projectId = project.getPkValue();
        // && short-circuits, so without the bidbustalk flag no negotiation query runs; with the
        // flag set but no audited or completed round, copied stays false and the next source is
        // tried.
        boolean copied = project.getBoolean("bidbustalk")
                && BidStepBillCopyHelper.copyFromLatestBustalk(decision, projectId);
        if (!copied) {
            // Reached only when no negotiation round was copied; it returns false when the project
            // has no bid-open bill outside INVALIDXX status.
            copied = BidStepBillCopyHelper.copyFromLatestBidOpen(decision, projectId);
        }
        // This is the last fallback and it has no failure result: when no publish or invitation
        // bill is found, it copies the project's bidrollsection.
        if (!copied) {
            BidStepBillCopyHelper.copyFromPublishOrInvitationOrProject(decision, project,
                    BidStepBillCopyHelper.SUPPLIER_ONLY, true, true);
        }
        // One save per call, after all entries are in place.
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    /**
     * Drops params and delegates, so both overloads build the same bill.
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        createByLastStep(bidProject, lastStep);
    }

    @Override
    public String getFormId() {
        return "bid_decision";
    }

    @Override
    public DynamicObject getAttachmentFileObject(Object fileId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public Object getBidProjectId(Object pkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean checkBidDocFinished(Object projectId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public Object getBidEvaluationId(Object pkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getBidDecisionByProjectId(Long projectId, String bidDecision) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveBillStatus(Object pkId, BillStatusEnum billStatus) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getBidDecisionSingle(Long projectId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void insertRecommendStatisticaddOne(Map<Long, Integer> stringIntegerMap, String bidBustalk) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void insertRecommendStatisticSubOne(Map<Long, Integer> stringIntegerMap, String bidBustalk) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveIsSignagreementStatus(Object pkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void invalidBidDecision(Long decisionId, String bidDecision) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getBidDecisionById(Long decisionId) {
        throw new UnsupportedOperationException(NOT_USED);
    }
}
