/*
 * Finds a project's current bid publish bill and builds a new one from the project when the
 * publish step is reached. getBidPublishByProjectId runs a single query that skips invalid,
 * non-valid and adjusting bills. createByLastStep loads the project and stops if a matching
 * publish bill already exists. Otherwise it copies the deadlines, picks an evaluation method and
 * lets BidStepBillCopyHelper fill sections and suppliers. It saves the bill once at the end. Both
 * paths use getFormId, so the query, the existence check and the new bill all target the same
 * form.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 招标发布（发标） 服务实现
 */
public class BidPublishServiceImpl extends BidServiceImpl implements IBidPublishService {

    private static final String NOT_USED = "not used by this module";

    /** 带入发布单的供应商分录字段 */
    private static final String[] SUPPLIER_FIELDS = {"seq", "supplier", "suppliercontact", "contactphone",
            "suppliersecdeposit", "projectpartner"};

    /**
     * 根据项目id取当前（非作废、非失效、非调整中）的发布单，返回查询行（基础资料字段为其id）
     *
     * @param projectId 项目id
     * @param selectFields 查询字段，如 "id,bidopendeadline,evaluatedecideway"
     */
    @Override
    public DynamicObject getBidPublishByProjectId(Long projectId, String selectFields) {
        // The filter goes through the bidproject reference's id, so the caller passes the
        // project's primary key, not a bill number.
        QFilter qFilter = new QFilter("bidproject.id", QCP.equals, projectId);
        // Adjusting bills are excluded along with both invalid statuses, so a bill being adjusted
        // is not returned as current.
        QFilter statusFilter = new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.INVALID.getVal(),
                BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.ADJUSTING.getVal()));
        // The filters are combined as an AND, and selectFields decides which columns the returned
        // row carries.
        return QueryServiceHelper.queryOne(getFormId(), selectFields, new QFilter[]{qFilter, statusFilter});
    }

    /**
     * 根据上一步骤生成发布单：标段及供应商取自当前供方邀请单（有则关联），否则取自立项；
     * 开标截止、商务回标截止、计划答疑时间取自立项，评标定标办法取自标书（有则）否则立项
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // When the helper yields no project, nothing is created and nothing is saved.
        DynamicObject project = BidStepBillCopyHelper.loadProject(bidProject);
        if (project == null) {
            return;
        }
        // 已有有效的发布单则不再生成
        if (QueryServiceHelper.exists(getFormId(), getFilters(project.getPkValue()))) {
            return;
        }
        // The app id is taken from the project and passed into newStepBill, so the new bill
        // follows the project's app.
        String appId = BidStepBillCopyHelper.getAppId(project);
        DynamicObject publish = BidStepBillCopyHelper.newStepBill(getFormId(), project, appId);
        publish.set("bidopendeadline", project.get("bidopendeadline"));
        publish.set("busbackbidtime", project.get("busbackbidtime"));
        // The source and target field names differ here: the project's answerquestiontime feeds
        // the bill's plananswerquestiontime.
        publish.set("plananswerquestiontime", project.get("answerquestiontime"));

        // Null means "not chosen yet" and drives the fallback below.
        Object evaluateDecideWay = null;
        // The bid document is consulted only when the project's biddocument flag is true.
        if (project.getBoolean("biddocument")) {
            DynamicObject document = new BidDocumentServiceImpl().getBidDocumentByProjectId(project.getLong("id"),
                    "id,evaluatedecideway");
            // A zero id counts as unset. For example, a document row with evaluatedecideway 0
            // leaves the value null, so the project's value is used, while 55 makes the bill use
            // 55.
            if (document != null && document.getLong("evaluatedecideway") != 0L) {
                evaluateDecideWay = document.getLong("evaluatedecideway");
            }
        }
        if (evaluateDecideWay == null) {
            evaluateDecideWay = project.get("evaluatedecideway");
        }
        publish.set("evaluatedecideway", evaluateDecideWay);

        // SUPPLIER_FIELDS lists the supplier entry columns carried onto the bill. A non-null
        // return is the invitation the data was taken from.
        DynamicObject invitation = BidStepBillCopyHelper.copyFromPublishOrInvitationOrProject(publish, project,
                SUPPLIER_FIELDS, false, false);
        // Without an invitation, supplierinvitationid stays unset.
        if (invitation != null) {
            publish.set("supplierinvitationid", invitation.getPkValue());
        }
        // This is the only write, so an early return leaves no partial bill behind.
        SaveServiceHelper.save(new DynamicObject[]{publish});
    }

    @Override
    public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        createByLastStep(bidProject, lastStep);
    }

    @Override
    public String getFormId() {
        return "bid_bidpublish";
    }

    @Override
    public EntityType createSectionType() {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public MainEntityType createBidPublishType() {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public EntityType createSupplierEntryType() {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void generatorNextStepBill(Object projectId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveBidPublishInvalidStatus(String formname) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveBidPublishPublishStatus(String formname) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void updateBidPublishStatusById(Object pkId, String status) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public boolean checkRePublish(Object pkid) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void saveAnswerDeadline(Object bidpublishId, Date date, String bidPublish) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getBidPublishById(Long pkId, String formid) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getBidPublishUnique(Long projectId, Long wfTaskId, String wfBusiness) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getBidPublishById(Long pkId) {
        throw new UnsupportedOperationException(NOT_USED);
    }
}
