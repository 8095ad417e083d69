/*
 * Creates the first round of the business-negotiation bill for a bid project, and loads such a
 * bill by id. createByLastStep reloads the project and stops if a bill already matches the
 * inherited getFilters condition. Otherwise it builds a new bill header through
 * BidStepBillCopyHelper and fills sections and suppliers from the latest bid-open bill. When there
 * is no bid-open bill, it fills them from the publish bill, the supplier invitation or the
 * project, and then saves. getBustalkById is also called by
 * BidStepBillCopyHelper.copyFromLatestBustalk when a decision bill is built from the last
 * negotiation round.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 商务谈判（事宜单） 服务实现
 */
public class BidBustalkServiceImpl extends BidServiceImpl implements IBidBustalkService {

    private static final String NOT_USED = "not used by this module";

    /**
     * 通过事宜单id获取事宜单（含标段、供应商分录）
     */
    @Override
    public DynamicObject getBustalkById(Long bustalkId) {
        // A null id returns null without any query, and copyFromLatestBustalk treats a null result
        // as no negotiation bill found.
        if (bustalkId == null) {
            return null;
        }
        // copyFromLatestBustalk reads bidsection and each section's supplierentry rows from the
        // object returned here.
        return BusinessDataServiceHelper.loadSingle(bustalkId, getFormId());
    }

    /**
     * 根据上一步骤生成第一轮商务谈判单：标段及入围有效的供应商取自最近的开标单，
     * 没有开标单时取自发布单、供方邀请单或立项
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Reloads the project so that the currency, entitytypeid and entry collections read below
        // are present; a null project or null id ends the call with nothing saved.
        DynamicObject project = BidStepBillCopyHelper.loadProject(bidProject);
        if (project == null) {
            return;
        }
        // 已有有效的商务谈判单则不再生成
        if (QueryServiceHelper.exists(getFormId(), getFilters(project.getPkValue()))) {
            return;
        }
        // appId is the project's entitytypeid prefix, or "bid" when that is blank; newStepBill
        // joins it with the suffix of bid_bustalk, so a project whose type begins with rebm_
        // yields rebm_bustalk.
        String appId = BidStepBillCopyHelper.getAppId(project);
        DynamicObject bustalk = BidStepBillCopyHelper.newStepBill(getFormId(), project, appId);
        bustalk.set("currency", project.get("currency"));
        // This is the first round, so judge_num starts at 1; copyFromLatestBustalk later picks the
        // audited or completed round with the highest judge_num.
        bustalk.set("judge_num", 1);
        bustalk.set("is_again_bidding", "0");
        // copyFromLatestBidOpen returns false only when the project has no bid-open bill outside
        // INVALIDXX status. Only then are sections taken from publish, invitation or project, with
        // just seq and supplier, and with unconfirmed as well as rejected invitees left out.
        if (!BidStepBillCopyHelper.copyFromLatestBidOpen(bustalk, project.getPkValue())) {
            BidStepBillCopyHelper.copyFromPublishOrInvitationOrProject(bustalk, project,
                    BidStepBillCopyHelper.SUPPLIER_ONLY, true, true);
        }
        // Saves the one new bill; none of the early returns above saves anything.
        SaveServiceHelper.save(new DynamicObject[]{bustalk});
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
        // Must stay equal to the literal "bid_bustalk" that
        // BidStepBillCopyHelper.copyFromLatestBustalk queries directly, so the two are changed
        // together.
        return "bid_bustalk";
    }

    @Override
    public DynamicObject getBustalkById(Long bustalkId, String formId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getAllBustalkById(Long bustalkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void updateFileNumber(Long projectId, Long clarificationId, Long supplierId, String fileType,
                                 int downloadCount) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean findBustalkByUnaudit(Long bustalkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean createNextJudge(Long bustalkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject findMaxJudgenumBustalk(Long projectId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObjectCollection findBustalkByBidprojectId(Long bidprojectId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObjectCollection findBustalkByBidprojectId(Long projectId, String baseFormId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void updateBustalkComplete(DynamicObjectCollection bustalkId, String queryPrice, Date aNewTime) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean findBustalkByUnauditExpFirst(Long bustalkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject findPrevJudgenumBustalk(Long projectId, int judgenum) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void copyFileToDecision(String bustalkId, String extfId, Long bidProjectFormId, Long bustalkNumId,
                                   Long bustalkBusiness, Long extfFileBusiness, String bustalkBusinessId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void removeDecisionFile(Object extfId, String extfFileBusiness, String bustalkBusinessId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean checkBidDocFinished(Long pkPid) {
        throw new UnsupportedOperationException(NOT_USED);
    }
}
