/*
 * Finds the current supplier-invitation bill of a bid project, and creates the first one from the
 * project. getSupplierInvitationByProjectId excludes INVALID and INVALIDXX bills.
 * BidStepBillCopyHelper calls it to take an invitation as a section source for later steps.
 * createByLastStep reloads the project and stops when a bill already matches the inherited
 * getFilters condition. Otherwise it builds the header through BidStepBillCopyHelper, copies every
 * roll section with its suppliers and the fields in SUPPLIER_FIELDS, and saves.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 供方入围（供应商邀请） 服务实现
 */
public class SupplierInvitationServiceImpl extends BidServiceImpl implements ISupplierInvitationService {

    private static final String NOT_USED = "not used by this module";

    /** 由立项带入邀请单的供应商分录字段 */
    private static final String[] SUPPLIER_FIELDS = {"seq", "supplier", "suppliercontact", "contactphone",
            "suppliersecdeposit", "projectpartner"};

    /**
     * 根据项目id取当前（非作废、非失效）的供应商邀请单，返回查询行
     *
     * @param bidProId         项目id
     * @param selectProperties 查询字段
     */
    @Override
    public DynamicObject getSupplierInvitationByProjectId(Long bidProId, String selectProperties) {
        // Matches bills whose bidproject id equals bidProId.
        QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProId);
        // A bill in INVALID or INVALIDXX status is never returned, so BidStepBillCopyHelper cannot
        // take a voided invitation as its section source.
        QFilter statusFilter = new QFilter("billstatus", "not in",
                Arrays.asList(BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal()));
        // Returns one query row holding only selectProperties; callers pass "id" and load the full
        // bill themselves, treating null as no invitation.
        return QueryServiceHelper.queryOne(getFormId(), selectProperties, new QFilter[]{qFilter, statusFilter});
    }

    /**
     * 根据上一步骤生成供应商邀请单：标段及供应商取自立项的 bidrollsection
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Reloads the project for bidmode and bidrollsection; a null project or null id returns
        // without saving.
        DynamicObject project = BidStepBillCopyHelper.loadProject(bidProject);
        if (project == null) {
            return;
        }
        // 已有有效的邀请单则不再生成
        if (QueryServiceHelper.exists(getFormId(), getFilters(project.getPkValue()))) {
            return;
        }
        String appId = BidStepBillCopyHelper.getAppId(project);
        DynamicObject invitation = BidStepBillCopyHelper.newStepBill(getFormId(), project, appId);
        // Besides the shared header, only bidmode is carried over from the project.
        invitation.set("bidmode", project.get("bidmode"));
        // Copies the project's bidrollsection rows with every supplier that has a supplier value,
        // reading the section name from rollsectionname.
        BidStepBillCopyHelper.copySections(invitation, project.getDynamicObjectCollection("bidrollsection"),
                "rollsectionname", SUPPLIER_FIELDS, row -> true);
        // One save of the new bill; none of the early returns saves anything.
        SaveServiceHelper.save(new DynamicObject[]{invitation});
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
        // getSupplierInvitationByProjectId and createByLastStep both use this id, so the lookup
        // and the new bill refer to the same form.
        return "bid_supplierinvitation";
    }

    @Override
    public void handleInvitedQty(Long[] supplierIds, boolean isAdd, String selectProperties) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void invalidInvitation(Long bidSectiondId, String invalid) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getSupplierInvitationById(Long suppliInvId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public List<Map<String, Object>> listAttach(Object bidProId, Object supplierId, String strConfig) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public DynamicObject getInvitationByProjectId(Long bidProjectId) {
        throw new UnsupportedOperationException(NOT_USED);
    }

    @Override
    public void changeInvitationDeadLine(Object projectId, Date deadLine) {
        throw new UnsupportedOperationException(NOT_USED);
    }
}
