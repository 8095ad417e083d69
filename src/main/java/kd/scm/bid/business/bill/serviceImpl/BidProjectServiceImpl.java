/*
 * Reads and maintains bid_project bills and the step bills linked to them through their
 * "bidproject" field. getStepMapping turns BidStepEnum names into step entity numbers. That
 * mapping is used to invalidate, check for and delete the step bills enabled on a project. A
 * project marks each enabled step with a boolean field named after the lowercased enum name, and
 * currentstep holds the active steps as comma-wrapped text. generatorPermissionFilter gathers the
 * ids of the projects a user belongs to from member and leader entries, matched by responsibility
 * code.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * 项目协同服务类
 *
 */
public class BidProjectServiceImpl extends BidServiceImpl implements IBidProjectService {

    /**
     * 根据id[项目协同id]查询项目信息
     *
     * @param projectId
     * @return
     */
    @Override
    public DynamicObject getBidProjectById(Long projectId, String selectedfields) {
        QFilter qFilter = new QFilter("id", "=", projectId);
        // Only the fields in selectedfields are read.
        return QueryServiceHelper.queryOne("bid_project", selectedfields, new QFilter[]{qFilter});
    }

    /**
     * 查询所有项目信息
     *
     * @return
     */
    @Override
    public DynamicObjectCollection listBidProjects(String selectedfields) {
        // An empty filter array applies no condition, so every bid_project row is returned.
        return QueryServiceHelper.query("bid_project", selectedfields, new QFilter[]{});
    }

    /**
     * 根据id集合查询项目信息
     *
     * @param ids
     * @return
     */
    @Override
    public DynamicObjectCollection listBidProjectByIds(Long[] ids, String selectedfields) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bid_project", selectedfields, new QFilter[]{qFilter});
    }

    /**
     * 根据项目协同id查询项目负责人员列表
     *
     * @return
     */
    @Override
    public DynamicObjectCollection listMemberEntryByProjectId(Long projectId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        // Loads the full bill with all entries. The first element is read directly, so projectId
        // must exist.
        DynamicObject[] project = BusinessDataServiceHelper.load(new Long[]{projectId}, mainType);
        return project[0].getDynamicObjectCollection("memberentity");
    }

    /**
     * 根据项目协同id查询项目负责人员列表(领导)
     *
     * @param projectId
     * @return
     */
    @Override
    public DynamicObjectCollection listLeaderEntryByProjectId(Long projectId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        DynamicObject[] project = BusinessDataServiceHelper.load(new Long[]{projectId}, mainType);
        return project[0].getDynamicObjectCollection("memberleaderentity");
    }

    @Override
    public DynamicObject createSectionObject() {
        // Creates a detached row of the bidsection entry type. Nothing is saved here.
        return (DynamicObject) createSectionType().createInstance();
    }

    @Override
    public DynamicObject createPurDetailObject() {
        return (DynamicObject) createPurDetailType().createInstance();
    }

    @Override
    public DynamicObject getPurDetailEntry(Object pk) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        EntityType type = mainType.getAllEntities().get("projectentry");
        // Loads a single purchase-detail entry row by its own primary key, using the projectentry
        // entry type rather than the whole bill.
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    @Override
    public EntityType createSectionType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        // Entry types are found by key in the bill's entity map. bidsection holds the nested
        // projectentry rows used in savePurProjectSet.
        return mainType.getAllEntities().get("bidsection");
    }

    @Override
    public EntityType createPurDetailType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_project");
        return mainType.getAllEntities().get("projectentry");
    }

    @Override
    public EntityType createProjectType() {
        return EntityMetadataCache.getDataEntityType("bid_project");
    }

    /**
     * 保存寻源项目集
     * 集合去重，拼接采购项目名称字符串
     *
     * @param billId
     */
    @Override
    public void savePurProjectSet(String billId) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project");
        // Walks sections, then purchase details, then the referenced purchase project. Rows with
        // no project are skipped, and repeated full names are kept once. For example, A, B, A
        // gives "A,B", and no projects gives "".
        String purProjectSet = mainObj.getDynamicObjectCollection("bidsection").stream()
                .flatMap(section -> section.getDynamicObjectCollection("projectentry").stream())
                .map(purDetail -> purDetail.getDynamicObject("purentryproject")).filter(purProject -> purProject != null)
                .map(purProject -> purProject.getString("fullname")).distinct().collect(Collectors.joining(","));

        // The joined text is cut to its first 1999 characters before it is stored.
        if (purProjectSet != null && purProjectSet.length() > 1999) {
            purProjectSet = purProjectSet.substring(0, 1999);
        }
        mainObj.set("purprojectset", purProjectSet);
        SaveServiceHelper.save(new DynamicObject[]{mainObj});
    }

    @Override
    public void saveProjectInvalidStatus(String billId) {
        // The id must be numeric text, or parseLong throws before anything loads.
        Long bidProjectId = Long.parseLong(billId);
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        // Keeps every step except BidProject whose lowercased name is a true boolean on the
        // project. For example, BidOpen reads field "bidopen".
        List<BidStepEnum> steps = Arrays.stream(BidStepEnum.values()).filter(step -> {
            if (BidStepEnum.BidProject == step) {
                return false;
            }
            return mainObj.getBoolean(step.name().toLowerCase());
        }).collect(Collectors.toList());
        Map<String, String> mapping = getStepMapping();
        for (BidStepEnum bidStep : steps) {
            QFilter qFilter = new QFilter("bidproject", "=", bidProjectId);
            // Bills already in INVALIDXX status are left out of the update.
            QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
            DynamicObject[] entitys = BusinessDataServiceHelper.load(mapping.get(bidStep.name()), "id,billstatus", new QFilter[]{qFilter, statusFilter});
            if (entitys == null || entitys.length <= 0) {
                continue;
            }
            List<DynamicObject> es = Arrays.stream(entitys).map(entity -> {
                entity.set("billstatus", BillStatusEnum.INVALID.getVal());
                return entity;
            }).collect(Collectors.toList());
            // Every loaded bill of one step shares an entity type, so the first element's type
            // saves the whole batch. The array is known to be non-empty here.
            BusinessDataServiceHelper.save(es.get(0).getDataEntityType(), es.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public List<Boolean> listProcesses(Long projectId) {
        // The result keeps this order and has one entry per name. Index 0 is the bidproject flag,
        // and index 8 is bidbustalk.
        String strs = "bidproject,supplierinvitation,biddocument,bidpublish,bidopen,bidevaluation,biddecision,bidanswerquestion,bidbustalk";
        DynamicObject obj = getBidProjectById(projectId, strs);

        String[] strArr = strs.split(",");

        List<Boolean> list = new ArrayList<>(20);

        for (String str : strArr) {
            list.add(obj.getBoolean(str));
        }
        return list;
    }

    @Override
    public void generatorNextStepBill(Object billId) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project");
        // Uses BidProject as the current step, so bills are created for the steps that follow the
        // project itself.
        createNextStep(mainObj, BidStepEnum.BidProject);
    }

    @Override
    public boolean checkExistNextStepBill(Object billId) {
        boolean flag = false;
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project", "id");
        // Only the id is loaded, so the next-step lookup receives just that field.
        BidStepEnum steps[] = BidStepInteractiveHelper.getNextStep(mainObj, BidStepEnum.BidProject);
        if (steps.length == 0) {
            return flag;
        }
        Map<String, String> mapping = getStepMapping();
        for (BidStepEnum bidStep : steps) {
            QFilter qFilter = new QFilter("bidproject", "=", billId);
            DynamicObject entity = BusinessDataServiceHelper.loadSingle(mapping.get(bidStep.name()), "id,billstatus,bidproject", new QFilter[]{qFilter});
            // A missing bill or one still in DISBEGIN counts as not existing. Any other status
            // ends the search with true.
            if (entity == null || BillStatusEnum.DISBEGIN.getVal().equals(entity.getString("billstatus"))) {
                continue;
            }
            flag = true;
            break;
        }
        return flag;
    }

    @Override
    public void removeExistDisbeginNextStepBill(Object billId) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(billId, "bid_project", "id");
        BidStepEnum steps[] = BidStepInteractiveHelper.getNextStep(mainObj, BidStepEnum.BidProject);
        if (steps.length == 0) {
            return;
        }
        Map<String, String> mapping = getStepMapping();
        for (BidStepEnum bidStep : steps) {
            // Only this project's bills that are still in DISBEGIN are chosen, so bills that have
            // started are kept.
            QFilter qFilter = new QFilter("bidproject", "=", billId).and(new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal()));
            DynamicObject[] entitys = BusinessDataServiceHelper.load(mapping.get(bidStep.name()), "id,billstatus,bidproject", new QFilter[]{qFilter});
            if (entitys == null || entitys.length <= 0) {
                continue;
            }
            BusinessDataServiceHelper.delete(entitys[0].getDataEntityType(), entitys);
        }
        // Resets the current step to BidProject once the loop ends, even if nothing was deleted.
        // With no next steps, the early return skips this reset.
        saveCurrentBidStep(billId, BidStepEnum.BidProject);
    }

    /**
     * A new map is built on each call. BidProject has no entry.
     */
    private Map<String, String> getStepMapping() {
        Map<String, String> mapping = new HashMap<>();
        mapping.put(BidStepEnum.SupplierInvitation.name(), "bid_supplierinvitation");
        mapping.put(BidStepEnum.BidDocument.name(), "bid_biddocument_edit");
        mapping.put(BidStepEnum.BidPublish.name(), "bid_bidpublish");
        mapping.put(BidStepEnum.Clarificaiton.name(), "bid_clarificaiton");
        mapping.put(BidStepEnum.BidBottomMake.name(), "bid_bottom_make");
        mapping.put(BidStepEnum.BidOpen.name(), "bid_bidopen");
        mapping.put(BidStepEnum.BidEvaluation.name(), "bid_bidevaluation");
        mapping.put(BidStepEnum.BidDecision.name(), "bid_decision");
        mapping.put(BidStepEnum.BidAnswerQuestion.name(), "bid_answerquestion");
        mapping.put(BidStepEnum.BidBustalk.name(), "bid_bustalk");
        return mapping;
    }

    @Override
    public boolean deleteUnStarted(Object bidProjectPK) {
        // The return value is always true, whether or not any bill was deleted.
        removeExistDisbeginNextStepBill(bidProjectPK);
        return true;
    }

    /**
     * 动态生成数据权限过滤条件
     *
     * @param userId
     * @param respbusinessNo
     * @return
     */
    @Override
    public Set<String> generatorPermissionFilter(Object userId, String respbusinessNo) {
        //QFilter按照userId、职责编号respbusinessNo、(职责包含总协制单和开标评标，则还需添加子职责表数据)
        Long userIdLong = Long.parseLong(userId.toString());
        // Two separate filters on the same user: qFilter is for member entries and qFilterL is for
        // leader entries.
        QFilter qFilter = new QFilter("user", "=", userIdLong);
        QFilter qFilterL = new QFilter("user", "=", userIdLong);
        // Members also match when isdirector is "1". Leaders have no director clause.
        QFilter f = new QFilter("respbusiness", "like", "%" + respbusinessNo + "%").or(new QFilter("isdirector", "=", "1"));
        //QFilter本人进入mem的respbusiness包含respbusinessNo查询数据
        //L为QFilter(mem叫F),L字表是leader memberentity
        QFilter l = new QFilter("respbusiness", "like", "%" + respbusinessNo + "%");
        // These branches widen both filters with sub-role codes. The values returned by or() are
        // discarded, so the code relies on or() extending f and l in place.
        if (RespBusiness.RespCreateDoc.getVal().equals(respbusinessNo)) {
            //制单人，技术商务都能看到项目
            f.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalDoc.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.CommercialDoc.getVal() + "%"));
            l.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalDoc.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.CommercialDoc.getVal() + "%"));
        }
        if (RespBusiness.BidOpen.getVal().equals(respbusinessNo)) {
            //开标人，技商开标都能看到项目
            f.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));
            l.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));
        }
        if (RespBusiness.BidEvaluation.getVal().equals(respbusinessNo)) {
            //评标人，技商都能看到项目
            f.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
            l.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
        }
        // Result: the user matches AND (any of the role codes, or director for members).
        qFilter.and(f);
        qFilterL.and(l);

        //mem和leader是否包含满足qFilter条件的id
        DynamicObject[] members = BusinessDataServiceHelper.load("bid_memberentity",
                "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilter});
        DynamicObject[] leaders = BusinessDataServiceHelper.load("bid_leadermemberentity",
                "entryid,bidproject,respbusiness,isdirector", new QFilter[]{qFilterL});

        //汇总成员和组长所在的项目id
        Set<String> bidprojectMembers = Arrays.stream(members).map(member -> member.getString("bidproject")).distinct().collect(Collectors.toSet());
        bidprojectMembers.addAll(Arrays.stream(leaders).map(leader -> leader.getString("bidproject")).distinct().collect(Collectors.toSet()));
        return bidprojectMembers;
    }

    /**
     * 根据id查询项目单据
     *
     * @param id
     * @return
     */
    @Override
    public DynamicObject getBidProjectAllById(Long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_project");
        // Checking existence first gives null for a missing id instead of loading an empty bill.
        boolean isExist = QueryServiceHelper.exists("bid_project", id);
        if (isExist) {
            return BusinessDataServiceHelper.loadSingle(id, type);
        }
        return null;
    }

    @Override
    public String getFormId() {
        return "bid_project";
    }

    @Override
    public void saveCurrentBidStep(Object bidProId, BidStepEnum... steps) {
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(bidProId, "bid_project", "id,currentstep");
        // Names are joined with a comma prefix and suffix. For example, BidOpen and BidEvaluation
        // give ",BidOpen,BidEvaluation,", and no steps gives ",,".
        String curStepNames = Arrays.stream(steps).map(Enum::name).collect(Collectors.joining(",", ",", ","));
        mainObj.set("currentstep", curStepNames);
        SaveServiceHelper.save(new DynamicObject[]{mainObj});
    }

    @Override
    public void copyAttachment(Object sid, Object id) {
        // Copies in its own new transaction, apart from any caller transaction. Any throwable
        // marks it for rollback and is rethrown to the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                BidFileHelper.copyFileFromAToB("bid_project", sid, "attachmentpanel", "bid_project", id, "attachmentpanel");
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    public boolean checkBidProjectAdminPermission() {
        String permissionItemId = "";
        /* 获取当前登录人Id */
        long userId = Long.parseLong(RequestContext.get().getUserId());
        /* 判断是否拥有该权限,1-拥有 */
        int result = PermissionServiceHelper.checkFunctionPermission(userId, RequestContext.get().getOrgId(), "bid_project",
                permissionItemId);

        // The permission call returns 1 when the current user holds the function in the current
        // org. Any other value gives false.
        return result == 1 ? true : false;
    }

    @Override
    public boolean checkUniqueName(String entityKey, Long id, String name) {
        // Looks for another bill of this entity type with the same name. The current id is
        // excluded in the query and again in the loop.
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("entitytypeid", "=", entityKey));
        String billstatus = BillStatusEnum.INVALID.getVal();
        DynamicObject[] colls = BusinessDataServiceHelper.load(entityKey, "id,billstatus", new QFilter[]{qFilter});
        if (colls != null && colls.length > 0) {
            for (DynamicObject idRow : colls) {
                // Invalid bills do not block a name. For example, if the only other bill named "X"
                // is INVALID, "X" counts as unique.
                if (!idRow.getPkValue().toString().equals(id.toString()) && !idRow.getString("billstatus").equals(billstatus)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidproject, String sectionName) {
        DynamicObjectCollection bidSections = bidproject.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSections) {
            // Returns the purchase details of the first section whose sectionname equals the given
            // name. If no section matches, the method returns null.
            if (StringUtils.equals(sectionName, bidSection.getString("sectionname"))) {
                // 如果与选择的包号相同，获取采购明细
                return bidSection.getDynamicObjectCollection("projectentry");
            }
        }
        return null;
    }
}
