/*
 * Builds the header and the section and supplier entries of a new process-step bill by copying
 * them from an upstream bill. loadProject and getAppId prepare the project, and newStepBill sets
 * the header fields shared by all step bills. copySections is the single routine that appends
 * bidsection rows and their supplierentry rows to the target; the copyFrom methods only choose
 * which upstream bill and which supplier filter to pass it. copyFromLatestBidOpen and
 * copyFromLatestBustalk return whether they found a bill, which lets callers chain fallbacks.
 * Because entries are appended, running two copy methods on one target leaves both sets of
 * sections.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 流程步骤单据生成的公共部分：按上游单据（商务谈判、开标、发布、邀请、立项）复制标段及供应商，
 * 供 SupplierInvitation / BidPublish / BidBustalk / BidDecision 的 createByLastStep 使用
 */
final class BidStepBillCopyHelper {

    /** 供应商邀请状态：待确认 */
    static final String INVITATION_UNCONFIRM = "UNCONFIRM";
    /** 供应商邀请状态：已拒绝 */
    static final String INVITATION_REJECTED = "REJECTED";

    /** 商务谈判、定标的供应商分录只带供应商本身 */
    static final String[] SUPPLIER_ONLY = {"seq", "supplier"};

    private BidStepBillCopyHelper() {
    }

    /**
     * 加载招标立项（含分录）
     */
    static DynamicObject loadProject(DynamicObject bidProject) {
        // The id field is checked as well as the object, so a project row without an id yields
        // null and callers return without saving.
        if (bidProject == null || bidProject.get("id") == null) {
            return null;
        }
        // The other methods read memberentity, bidrollsection and the bidpublish,
        // supplierinvitation and bidbustalk flags from this reloaded object.
        return BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
    }

    /**
     * 应用前缀（bid / rebm），取自立项的实体类型
     */
    static String getAppId(DynamicObject project) {
        String entityTypeId = project.getString("entitytypeid");
        // A blank entity type falls back to "bid".
        if (StringUtils.isBlank(entityTypeId)) {
            return "bid";
        }
        // Keeps the text before the first underscore, so "rebm_project" gives "rebm"; a value
        // without an underscore is returned whole.
        return entityTypeId.split("_")[0];
    }

    /**
     * 新建本步骤单据：表头取自立项，状态为未开始
     *
     * @param formId    本步骤表单（bid_xxx）
     * @param project   招标立项
     * @param appId     应用前缀
     */
    static DynamicObject newStepBill(String formId, DynamicObject project, String appId) {
        // Creates an empty bill of formId's cached entity type; nothing is saved here, and the
        // caller saves after filling the entries.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        bill.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        // Every step bill of a project reuses the project's billno.
        bill.set("billno", project.get("billno"));
        bill.set("bidproject", project.getPkValue());
        bill.set("org", project.get("org"));
        // Replaces formId's prefix with appId: "rebm" and "bid_decision" give "rebm" + "_decision"
        // = "rebm_decision". formId must contain an underscore, since indexOf would return -1 and
        // substring(-1) throws.
        bill.set("entitytypeid", appId + formId.substring(formId.indexOf('_')));
        bill.set("creator", getCreator(project));
        // The creation time is the clock at build time, not a time taken from the project.
        bill.set("createtime", new Date());
        return bill;
    }

    /**
     * 创建人：项目负责人（立项成员中的项目主管），没有则取当前用户
     */
    static Object getCreator(DynamicObject project) {
        // Members are checked in entry order, and the first one flagged isdirector that has a user
        // wins.
        for (DynamicObject member : project.getDynamicObjectCollection("memberentity")) {
            if (member.getBoolean("isdirector") && member.getDynamicObject("user") != null) {
                return member.getDynamicObject("user");
            }
        }
        // With no such member the current user id is returned, so the result is either a user
        // DynamicObject or an id.
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 复制标段及供应商分录到本步骤单据的 bidsection / bidsection.supplierentry
     *
     * @param target         本步骤单据
     * @param sourceSections 上游标段分录
     * @param nameKey        上游标段名称字段（立项为 rollsectionname，其余为 sectionname）
     * @param supplierFields 要复制的供应商分录字段（两边同名）
     * @param supplierFilter 供应商分录是否带入
     */
    static void copySections(DynamicObject target, DynamicObjectCollection sourceSections, String nameKey,
                             String[] supplierFields, Predicate<DynamicObject> supplierFilter) {
        // Rows are appended to the target's bidsection collection, so sections already present are
        // kept.
        DynamicObjectCollection targetSections = target.getDynamicObjectCollection("bidsection");
        int sectionSeq = 0;
        for (DynamicObject sourceSection : sourceSections) {
            DynamicObject targetSection = targetSections.addNew();
            // Section seq restarts at 1 on each call and counts every source section, including a
            // section whose suppliers are all skipped.
            targetSection.set("seq", ++sectionSeq);
            // The name is read from nameKey on the source but is written to sectionname on the
            // target in every case.
            targetSection.set("sectionname", sourceSection.get(nameKey));
            DynamicObjectCollection targetSuppliers = targetSection.getDynamicObjectCollection("supplierentry");
            int supplierSeq = 0;
            for (DynamicObject sourceSupplier : sourceSection.getDynamicObjectCollection("supplierentry")) {
                // Rows without a supplier are dropped before the filter runs, so a filter can rely
                // on supplier being set.
                if (sourceSupplier.getDynamicObject("supplier") == null || !supplierFilter.test(sourceSupplier)) {
                    continue;
                }
                DynamicObject targetSupplier = targetSuppliers.addNew();
                // Each listed field is copied under the same name; with SUPPLIER_ONLY that is seq
                // and supplier.
                for (String field : supplierFields) {
                    targetSupplier.set(field, sourceSupplier.get(field));
                }
                // supplierSeq counts copied rows only and is written only where the source seq is
                // null. For example, A (seq null), B (filtered out) and C (seq null) become A with
                // seq 1 and C with seq 2.
                supplierSeq++;
                if (sourceSupplier.get("seq") == null) {
                    targetSupplier.set("seq", supplierSeq);
                }
            }
        }
    }

    /**
     * 按开标单生成时的取数顺序复制标段及供应商：发布 → 供方邀请 → 立项
     *
     * @param skipUnconfirmed 取邀请单时是否也排除待确认的供应商（已拒绝的总是排除）
     * @return 供方邀请单（取自邀请单时），否则 null
     */
    static DynamicObject copyFromPublishOrInvitationOrProject(DynamicObject target, DynamicObject project,
                                                              String[] supplierFields, boolean usePublish,
                                                              boolean skipUnconfirmed) {
        Long projectId = project.getLong("id");
        // The publish bill is tried only when the caller allows it and the project's bidpublish
        // flag is set.
        if (usePublish && project.getBoolean("bidpublish")) {
            DynamicObject publishRow = new BidPublishServiceImpl().getBidPublishByProjectId(projectId, "id");
            if (publishRow != null) {
                // The query row holds only the id, so the full publish bill is loaded to read its
                // sections, and all of its suppliers are copied.
                DynamicObject publish = BusinessDataServiceHelper.loadSingle(publishRow.getLong("id"), "bid_bidpublish");
                copySections(target, publish.getDynamicObjectCollection("bidsection"), "sectionname", supplierFields,
                        row -> true);
                // Returns null after a publish copy, so a null result does not tell the caller
                // which source was used.
                return null;
            }
        }
        // Tried when the publish branch was skipped or found no bill, and only if the project's
        // supplierinvitation flag is set.
        if (project.getBoolean("supplierinvitation")) {
            DynamicObject invitationRow = new SupplierInvitationServiceImpl().getSupplierInvitationByProjectId(projectId, "id");
            if (invitationRow != null) {
                DynamicObject invitation = BusinessDataServiceHelper.loadSingle(invitationRow.getLong("id"),
                        "bid_supplierinvitation");
                // A row is kept unless its invitationstatus is REJECTED, or is UNCONFIRM while
                // skipUnconfirmed is true; any other status, null included, is kept.
                copySections(target, invitation.getDynamicObjectCollection("bidsection"), "sectionname", supplierFields,
                        row -> !INVITATION_REJECTED.equals(row.getString("invitationstatus"))
                                && !(skipUnconfirmed && INVITATION_UNCONFIRM.equals(row.getString("invitationstatus"))));
                // This is the only branch that returns a non-null bill: the loaded invitation.
                return invitation;
            }
        }
        // The final fallback copies the project's roll sections with every supplier. It also runs
        // when a flag was set but no matching bill was found.
        copySections(target, project.getDynamicObjectCollection("bidrollsection"), "rollsectionname", supplierFields,
                row -> true);
        return null;
    }

    /**
     * 复制最近一张开标单（非 XX，审核时间最晚者优先）中入围且有效的供应商
     *
     * @return 是否找到开标单
     */
    static boolean copyFromLatestBidOpen(DynamicObject target, Object projectId) {
        // Every bid-open bill of the project is a candidate unless it is in INVALIDXX status.
        QFilter filter = new QFilter("bidproject.id", "=", projectId)
                .and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
        DynamicObjectCollection openRows = QueryServiceHelper.query("bid_bidopen", "id,auditdate",
                new QFilter[]{filter});
        // Keeps the latest auditdate. A dated row replaces an undated one, a later date replaces
        // an earlier one, and equal dates keep the row met first. For example, rows with null, d1
        // and an earlier d2 keep the d1 row; if every date is null, the first row is kept.
        DynamicObject latest = null;
        for (DynamicObject openRow : openRows) {
            if (latest == null) {
                latest = openRow;
            } else {
                Date date = openRow.getDate("auditdate");
                Date latestDate = latest.getDate("auditdate");
                if (date != null && (latestDate == null || date.after(latestDate))) {
                    latest = openRow;
                }
            }
        }
        // No candidate row means nothing is copied, and false lets the caller fall back.
        if (latest == null) {
            return false;
        }
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(latest.getLong("id"), "bid_bidopen");
        // Only suppliers with supplier_istender set and supplier_isinvalid not set are copied,
        // with seq and supplier only.
        copySections(target, bidOpen.getDynamicObjectCollection("bidsection"), "sectionname", SUPPLIER_ONLY,
                row -> row.getBoolean("supplier_istender") && !row.getBoolean("supplier_isinvalid"));
        return true;
    }

    /**
     * 复制最后一轮已审核或已完成的商务谈判单的供应商
     *
     * @return 是否找到商务谈判单
     */
    static boolean copyFromLatestBustalk(DynamicObject target, Object projectId) {
        // Only negotiation rounds in AUDITED or COMPLETE status count.
        QFilter filter = new QFilter("bidproject.id", "=", projectId)
                .and(new QFilter("billstatus", "in",
                        Arrays.asList(BillStatusEnum.AUDITED.getVal(), BillStatusEnum.COMPLETE.getVal())));
        // Rows are sorted by judge_num descending, so the first row is the highest round: if
        // rounds 1, 2 and 3 are audited, round 3 is used.
        DynamicObjectCollection bustalkRows = QueryServiceHelper.query("bid_bustalk", "id,judge_num",
                new QFilter[]{filter}, "judge_num desc");
        if (bustalkRows.isEmpty()) {
            return false;
        }
        // A null load is reported as not found, so the decision bill falls back to the bid-open
        // bill.
        DynamicObject bustalk = new BidBustalkServiceImpl().getBustalkById(bustalkRows.get(0).getLong("id"));
        if (bustalk == null) {
            return false;
        }
        // Every supplier of that round is copied, with seq and supplier only.
        copySections(target, bustalk.getDynamicObjectCollection("bidsection"), "sectionname", SUPPLIER_ONLY,
                row -> true);
        return true;
    }
}
