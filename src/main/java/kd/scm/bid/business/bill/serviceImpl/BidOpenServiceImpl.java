/*
 * Builds and maintains bid-opening bills for a bid project in either the bid or the rebm
 * application. The form ids are chosen from the prefix of the project's entitytypeid. saveBidOpen
 * reads the project and its upstream bill (a publish, a supplier invitation or the project
 * itself). It mirrors that bill's sections, suppliers and material details into one or two new
 * bills and saves them, calling bidDarkService after each save when encryption is enabled. When an
 * earlier bill of the same open type exists in status INVALIDXX, setSourceBillData copies its
 * header, opening group, evaluation items, quotes, attachments and bottom section into the new
 * bill, then overlays prices from business-talk and clarification bills and marks those bills as
 * used. The remaining methods look up bills, update file counts, prune supplier file records,
 * remove the opening group, notify project members and add suppliers that a publish brings in
 * after re-tendering.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.IBidDarkService;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidOpenUtil;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

/**
 * @Description 开标相关实现
 */
public class BidOpenServiceImpl extends BidServiceImpl implements IBidOpenService {

    private static final Log logger = LogFactory.getLog(BidOpenServiceImpl.class);

    /**
     * Loads business-talk bills by id in setBusPriceNew for the bid application; for rebm,
     * setBusPriceNew loads the talk directly from rebm_bustalk instead.
     */
    protected IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();
    /**
     * Called after every bill save in saveBidOpen when the project has is_enc_enable set,
     * receiving the saved or re-saved bill and the app id.
     */
    protected IBidDarkService bidDarkService = new BidDarkServiceImpl();
    /**
     * 供应商邀请单据查询字段
     */
    private static final String selectSectionString = "bidmode,bidsection,bidsection.seq,bidsection.sectionname,"
            + "supplierentry,supplierentry.supplier,supplierentry.suppliercontact,supplierentry.contactphone,"
            + "supplierentry.suppliercomment,supplierentry.supplierstatistic,"
            + "supplierentry.invitationstatus,supplierentry.seq, "
            + "supplierentry.suppliersecdeposit,org,"
            + "entitytypeid,bidproject";

    /**
     * Supplies opening-group lookups for the F7 and list methods, and the per-member delete used
     * by invalidProficients.
     */
    private IProficientService proficientService = new ProficientServiceImpl();

    /**
     * Provides the full project for invalidProficients and the per-section material detail rows
     * that become supplier detail rows in saveBidOpen and updateBidOpenByReTender.
     */
    private IBidProjectService bidProjectService = new BidProjectServiceImpl();

    /**
     * Reads the upstream publish's id, both opening deadlines and its decide-way when the project
     * has the bidpublish step.
     */
    private IBidPublishService bidPublishService = new BidPublishServiceImpl();

    /**
     * Consulted only for evaluatedecideway, and only when the publish supplied none and the
     * project has the biddocument step.
     */
    private IBidDocumentService bidDocumentService = new BidDocumentServiceImpl();

    /**
     * Supplies the id of the upstream invitation when the project has supplierinvitation but no
     * publish step.
     */
    private ISupplierInvitationService supplierInvitation = new SupplierInvitationServiceImpl();

    /**
     * Used by deleteUselessFile to fetch the one file record to keep for each supplier, section
     * and file kind.
     */
    private IBidSupplierFileService fileService = new BidSupplierFileServiceImpl();

    public IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

    private static final String[] ATTACH_FEILD_ID = {"attatech", "attacommerce", "attainvite", "attaother"};

    /**
     * 根据ID集合，查询开标小组集合 .
     */
    @Override
    public DynamicObjectCollection listProficientsByIds(Long[] ids) {

        // 对查询字段进行限定，仅查业务需要用到的字段
        String fields = "id,name,sex,type,majortypenames,telephone";
        // 根据ID集合，查询开标小组集合
        return proficientService.listProficients(ids, fields);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * kd.scm.bid.business.bill.IBidOpenService#getBidOpenByProjectId()
     */
    @Override
    public DynamicObject getBidOpenByProjectId(Long projectId) {
        // 定义最终返回的结果
        DynamicObject bidOpen = null;
        // 查询与项目相关联的开标单
        QFilter qFilter = new QFilter("bidproject.id", "=", projectId)
                .and(new QFilter("billstatus", "!=", "XX"));
        // Only the id is queried first, so the full load below runs only when a bill outside
        // status XX exists.
        DynamicObject tmpBidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id", new QFilter[]{qFilter});
        if (tmpBidOpen == null) {
            return null;
        }
        // Returns the whole bid_bidopen object with its entries, or null when no bill matches or
        // the load yields nothing.
        bidOpen = BusinessDataServiceHelper.loadSingle(Long.valueOf(tmpBidOpen.getLong("id")),
                "bid_bidopen");
        if (bidOpen == null) {
            return null;
        }

        return bidOpen;
    }

    /**
     * 由上一步骤生成当前步骤数据方法IMPL
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        // The interface default runs first. A bill is built only when the project has no bill
        // outside status XX, so running this step twice does not create a second set of bills.
        IBidOpenService.super.createByLastStep(bidProject, lastStep);
        // False keeps the material detail rows in the generated supplier details; see the isTenNew
        // check inside saveBidOpen.
        boolean isTenNew = false;
        /** 先判断当前步骤是否已有数据 */
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "billstatus",
                new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "!=", "XX")});
        if (bidOpen == null) {
            // params is passed through unchanged. When it is not null, saveBidOpen unboxes its
            // isInvalid entry, so callers must put a Boolean under that key.
            saveBidOpen(Long.valueOf(bidProject.getLong("id")), params, isTenNew);
        }
    }

    /**
     * 由上一步骤生成当前步骤数据方法IMPL
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Same as the overload above, but with null params, so the deadline comes from the
        // publish's bidopendeadline and tender status from the upstream supplier rows rather than
        // from the tender map.
        IBidOpenService.super.createByLastStep(bidProject, lastStep);
        boolean isTenNew = false;
        /** 先判断当前步骤是否已有数据 */
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "billstatus",
                new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "!=", "XX")});
        if (bidOpen == null) {
            saveBidOpen(Long.valueOf(bidProject.getLong("id")), null, isTenNew);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * kd.scm.bid.business.bill.IBidOpenService#getProficientF7ById()
     */
    @Override
    public DynamicObject getProficientF7ById(Long id) {
        // 对查询字段进行限定，仅查业务需要用到的字段
        String fields = "id,name,sex,type,majortypenames,telephone";
        // 根据开标专家ID查询开标专家信息
        return proficientService.getProficient_f7(id, fields);
    }

    /**
     * 保存开标单方法IMPL，不判断上一步
     */
    @Override
    public void saveBidOpen(Long projectId, boolean isTenNew) {
        // Delegates with null params, the same path createByLastStep takes when called without
        // parameters.
        saveBidOpen(projectId, null, isTenNew);
    }

    /**
     * 保存开标单方法IMPL
     */
    @Override
    public void saveBidOpen(Long projectId, Map<String, Object> params, boolean isTenNew) {
        // isProject becomes true only when the project has neither the publish nor the invitation
        // step. In that case sections are read from the project's bidrollsection entry and the
        // project reference is loaded through bidproject_f7.
        boolean isProject = false; // 是否项目创建
        Long pk = null;
        Object bidOpenDate = null;
        Long evaluateDecideWay = null;
        String bidEvalMethod = null;
        // 只查询项目单据的特定字段
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId, "bid_project", "entitytypeid");
        // The text before the first underscore picks the application, e.g. rebm_project gives rebm
        // and bid_project gives bid. Any prefix other than rebm reloads the full bill from the
        // bid_project form.
        String appId = bidProject.getString("entitytypeid").split("_")[0];
        if ("rebm".equals(appId)) {
            bidProject = BusinessDataServiceHelper.loadSingle(projectId, "rebm_project");
        } else {
            bidProject = BusinessDataServiceHelper.loadSingle(projectId, "bid_project");
        }
        // 是否保密招标
        boolean isEncEnable = bidProject.getBoolean("is_enc_enable");
        // These three values decide later whether each generated bill gets isdark. Both flags must
        // be on, and enc_typc must equal the bill's own open type or be MULTI.
        boolean isEncOpen = bidProject.getBoolean("is_enc_open");
        String encTypc = bidProject.getString("enc_typc");
        // 判断评标方法是否录入
        bidEvalMethod = bidProject.getString("evaluatedmethod");
        // A blank evaluation method falls back to DL. The raw project value is copied first and
        // then overwritten with this fallback-adjusted value just before saving.
        if(StringUtils.isBlank(bidEvalMethod)){
            bidEvalMethod = BidEvalMethodEnum.DL.getCode();
        }
        MainEntityType mainType;// 主单据类型
        // The upstream bill is chosen in the order publish, supplier invitation, project. mainType
        // and pk identify it for the load further down.
        if (bidProject.getBoolean("bidpublish")) {
            if ("rebm".equals(appId)) {
                mainType = EntityMetadataCache.getDataEntityType("rebm_bidpublish");
            } else {
                mainType = EntityMetadataCache.getDataEntityType("bid_bidpublish");
            }
            DynamicObject publish = bidPublishService.getBidPublishByProjectId(projectId, "id,sourcepublish,bidopendeadline,probidopendeadline,evaluatedecideway");
            // With isInvalid true the probidopendeadline is used instead of bidopendeadline.
            // params must then hold a Boolean under isInvalid, or the unboxing cast fails.
            if (params != null && (boolean) params.get("isInvalid")) {
                bidOpenDate = publish.get("probidopendeadline");
            } else {
                bidOpenDate = publish.get("bidopendeadline");
            }
            pk = publish.getLong("id");
            // A stored id of 0 is treated as unset and becomes null, so the later fallbacks can
            // still fill it.
            evaluateDecideWay = publish.getLong("evaluatedecideway") == 0L ? null : publish.getLong("evaluatedecideway");
        } else if (bidProject.getBoolean("supplierinvitation")) {
            if ("rebm".equals(appId)) {
                mainType = EntityMetadataCache.getDataEntityType("rebm_supplierinvitation");
            } else {
                mainType = EntityMetadataCache.getDataEntityType("bid_supplierinvitation");
            }
            DynamicObject invitation = supplierInvitation.getSupplierInvitationByProjectId(projectId,
                    "id");
            pk = invitation.getLong("id");
        } else {
            if ("rebm".equals(appId)) {
                mainType = EntityMetadataCache.getDataEntityType("rebm_project");
            } else {
                mainType = EntityMetadataCache.getDataEntityType("bid_project");
            }
            pk = projectId;
            isProject = true;
        }
        // Decide-way fallback chain: publish, then bid document, then the project's own
        // evaluatedecideway reference, and finally a fixed per-application id.
        if (evaluateDecideWay == null && bidProject.getBoolean("biddocument")) {
            DynamicObject document = bidDocumentService.getBidDocumentByProjectId(projectId,
                    "id,evaluatedecideway");
            evaluateDecideWay = document.getLong("evaluatedecideway") == 0L ? null : document.getLong("evaluatedecideway");
        }
        if (evaluateDecideWay == null) {
            DynamicObject bidProjectEvaluateDecideway = bidProject.getDynamicObject("evaluatedecideway");
            if (bidProjectEvaluateDecideway != null)
                evaluateDecideWay = bidProjectEvaluateDecideway.getLong("id");
        }
        if (evaluateDecideWay == null) {
            // Only appId bid takes the first fixed id; every other application takes the second.
            evaluateDecideWay = "bid".equals(appId) ? 493255064807351296L : 500440646276878336L;
        }
        // 主数据
        DynamicObject mainData = null;
        // When the main type equals the bid invitation type, only the fields in
        // selectSectionString are loaded by id filter. Every other main type is loaded in full by
        // pk.
        if (mainType.equals(EntityMetadataCache.getDataEntityType("bid_supplierinvitation"))) {
            QFilter filter = new QFilter("id", "=", pk);
            if ("rebm".equals(appId)) {
                mainData = BusinessDataServiceHelper.loadSingle("rebm_supplierinvitation",
                        selectSectionString, new QFilter[]{filter});
            } else {
                mainData = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation",
                        selectSectionString, new QFilter[]{filter});
            }
        } else {
            mainData = BusinessDataServiceHelper.loadSingle(pk, mainType);
        }

        /* 设置投标状态 */
        DynamicObject[] myTenderArr = null;
        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,"
                + "entry.sectionstatus,ispublicbid,tenderstatus";
        // Tender bills come from ten_mytender for bid and from resp_mytender for rebm. Any other
        // app leaves myTenderArr null, so the tender map below stays empty.
        if ("bid".equals(appId)) {
            myTenderArr = BusinessDataServiceHelper.load("ten_mytender", selectFields,
                    new QFilter[]{new QFilter("bidproject", "=", projectId)});
        } else if ("rebm".equals(appId)) {
            myTenderArr = BusinessDataServiceHelper.load("resp_mytender", selectFields,
                    new QFilter[]{new QFilter("bidproject", "=", projectId)});
        }
        ArrayList<DynamicObject> targetMyTenderArr = new ArrayList<>();
        if (myTenderArr != null && myTenderArr.length > 0) {
            for (DynamicObject aMyTender : myTenderArr) {
                targetMyTenderArr.add(aMyTender);
            }
        }
        // Key is section name followed directly by supplier pk, e.g. section Lot1 and supplier
        // 1001 give Lot11001. The value is the tender header's tenderstatus, so every section of
        // one tender shares it. Blank statuses are not stored and later read as not tendered.
        HashMap<String, String> myTenderEntryMap = new HashMap<>();
        for (DynamicObject aMyTender : targetMyTenderArr) {
            // 获取标段分录集合
            for (DynamicObject aMyTenderEntry : aMyTender.getDynamicObjectCollection("entry")) {
                // 获取投标状态
                String tenderStatus = aMyTender.getString("tenderstatus");
                if (!StringUtils.isEmpty(tenderStatus)) {
                    myTenderEntryMap.put(aMyTenderEntry.getString("sectionname")+ aMyTender.getDynamicObject("supplier")
                                    .getPkValue(), tenderStatus);
                }
            }
        }

        // 上游标段分录
        DynamicObjectCollection bidSection = null;
        // The entry depends on the source. Project rows are bidrollsection and carry
        // rollsectionname; publish and invitation rows are bidsection and carry sectionname.
        if (isProject) {
            bidSection = mainData.getDynamicObjectCollection("bidrollsection");
        } else {
            bidSection = mainData.getDynamicObjectCollection("bidsection");
        }
        // 定义当前步骤实体类型
        MainEntityType newOneType = EntityMetadataCache.getDataEntityType("bid_bidopen");
        // 依据应用id确定开标单类型
        if ("rebm".equals(appId)) {
            newOneType = EntityMetadataCache.getDataEntityType("rebm_bidopen");
        }

        // newOne and newTwo are filled in parallel from the same data. In a separate opening they
        // become the first and second opening type; in a union opening only newOne is saved.
        DynamicObject newOne = new DynamicObject(newOneType);
        DynamicObject newTwo = new DynamicObject(newOneType);
        EntityType newOneSectionType = newOneType.getAllEntities().get("bidsection");// 开标单标段分录类型
        // Each bill, and later each section row, gets its own generated id.
        newOne.set("id", ID.genLongId());
        newTwo.set("id", ID.genLongId());

        newOne.set("evaluatedmethod", bidProject.getString("evaluatedmethod"));
        newTwo.set("evaluatedmethod", bidProject.getString("evaluatedmethod"));
        newOne.set("org", mainData.getDynamicObject("org"));
        newTwo.set("org", mainData.getDynamicObject("org"));
        newOne.set("quotationscoresch",
                bidProject.getDynamicObject("quotationscoresch"));
        newTwo.set("quotationscoresch",
                bidProject.getDynamicObject("quotationscoresch"));
        newOne.set("bidprojectname", bidProject.get("name"));
        newTwo.set("bidprojectname", bidProject.get("name"));
        newOne.set("currency", bidProject.get("currency"));
        newTwo.set("currency", bidProject.get("currency"));
        newOne.set("bidopentime", bidProject.get("bidopentime"));
        newTwo.set("bidopentime", bidProject.get("bidopentime"));
        newOne.set("techopenbidtime", bidProject.get("techopenbidtime"));
        newTwo.set("techopenbidtime", bidProject.get("techopenbidtime"));
        newOne.set("busopenbidtime", bidProject.get("busopenbidtime"));
        newTwo.set("busopenbidtime", bidProject.get("busopenbidtime"));
        // The l-prefixed times start equal to the current opening, technical and business times.
        newOne.set("lbidopentime", bidProject.get("bidopentime"));
        newTwo.set("lbidopentime", bidProject.get("bidopentime"));
        newOne.set("ltechopenbidtime", bidProject.get("techopenbidtime"));
        newTwo.set("ltechopenbidtime", bidProject.get("techopenbidtime"));
        newOne.set("lbusopenbidtime", bidProject.get("busopenbidtime"));
        newTwo.set("lbusopenbidtime", bidProject.get("busopenbidtime"));
        // The section collections are created with their bill as parent and are assigned to
        // bidsection only after every section has been filled.
        DynamicObjectCollection newOneSectionCollection = new DynamicObjectCollection(newOneSectionType, newOne);
        DynamicObjectCollection newTwoSectionCollection = new DynamicObjectCollection(newOneSectionType, newTwo);
        // 新增的数据 标段分录有一个 供应商分录
        boolean isSupplier = false;
        // 系统参数 enable
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID,
                "enable");
        // isTender is declared outside the loop and is reassigned only when the enable parameter
        // is on. With the parameter off, every supplier gets false. With it on, each branch below
        // assigns a value, so nothing carries over from the previous supplier.
        boolean isTender = false;

        // One pair of section rows is produced for each upstream section, even when none of its
        // suppliers pass the filters below.
        for (DynamicObject tempSection : bidSection) {
            // 标段分录
            DynamicObject newOneSection = new DynamicObject(newOneSectionType);
            DynamicObject newTwoSection = new DynamicObject(newOneSectionType);
            newTwoSection.set("seq", tempSection.get("seq"));
            newOneSection.set("id", ID.genLongId());
            newTwoSection.set("id", ID.genLongId());
            if (isProject) {
                newOneSection.set("sectionname",
                        tempSection.getLocaleString("rollsectionname"));
                newTwoSection.set("seq", tempSection.get("seq"));
                newTwoSection.set("sectionname",
                        tempSection.getLocaleString("rollsectionname"));
            } else {
                newOneSection.set("sectionname",
                        tempSection.getLocaleString("sectionname"));
                newTwoSection.set("seq", tempSection.get("seq"));
                newTwoSection.set("sectionname",
                        tempSection.getLocaleString("sectionname"));

            }
            DynamicObjectCollection supplierEntry = tempSection
                    .getDynamicObjectCollection("supplierentry");
            // 供应商分录
            EntityType supplierType = newOneType.getAllEntities()
                    .get("supplierentry");
            EntityType supplierDetailType = newOneType.getAllEntities()
                    .get("supplierdetail");
            DynamicObjectCollection newSupplierEntry = new DynamicObjectCollection(supplierType, newOneSection);
            DynamicObjectCollection newSupplierDetails = new DynamicObjectCollection(supplierDetailType,
                    newOneSection);
            DynamicObjectCollection newTwoSupplierEntry = new DynamicObjectCollection(supplierType, newTwoSection);
            DynamicObjectCollection newTwoSupplierDetails = new DynamicObjectCollection(supplierDetailType,
                    newTwoSection);
            // The detail seq is local to the section and restarts at 0 for each section.
            int newseq = 0;//供应商详情分录的seq
            for (DynamicObject tempSupllier : supplierEntry) {
                // Set before the null check, so any upstream supplier row, even one without a
                // supplier, makes needflagnewsupplier true.
                isSupplier = true;
                // 供应商分录
                DynamicObject newOneSupplier = new DynamicObject(supplierType);
                DynamicObject newTwoSupplier = new DynamicObject(supplierType);
                DynamicObject supplier = tempSupllier.getDynamicObject("supplier");
                // A row without a supplier adds nothing: no supplier entry and no detail rows.
                if (supplier == null) {
                    continue;
                }
                if (enable) {
                    // After an invalidation the tender status is looked up in the tender map using
                    // section name plus supplier pk. A missing key counts as not tendered.
                    if (params != null && (boolean) params.get("isInvalid")) {
                        String sectionName = tempSection.getString("sectionname");
                        // 根据key取出供应商的投标状态
                        String tenderStatus = myTenderEntryMap.get(sectionName + supplier.getPkValue());
                        if ("TENDERED".equals(tenderStatus)) {
                            isTender = true;
                        } else {
                            isTender = false;
                        }
                    } else {
                        // 获取供应商的投标状态
                        String tenderStatus = tempSupllier.getString("tenderstatus");
                        // 获取投标策略
                        String tenderStrategy = tempSupllier.getString("tenderstrategy");
                        // 未维护投标策略时，按投标状态判断
                        if (StringUtils.isEmpty(tenderStrategy)) {
                            // Without a tender strategy, only the status TENDERED counts as
                            // tendered.
                            if ("TENDERED".equals(tenderStatus)) {
                                isTender = true;
                            } else {
                                isTender = false;
                            }
                        } else {
                            // With strategy UNNEEDBID, every status except UNTENDERED counts as
                            // tendered, a blank status included. Any other strategy is never
                            // tendered.
                            if ("UNNEEDBID".equals(tenderStrategy)) {
                                if ("UNTENDERED".equals(tenderStatus)) {
                                    isTender = false;
                                } else {
                                    isTender = true;
                                }
                            } else {
                                isTender = false;
                            }
                        }

                    }
                }
                // Public bidding copies every supplier. An invitation skips rows in status
                // UNCONFIRM or REJECTED. All other sources copy every supplier. The three branches
                // write the same fields into both bills.
                if (BidModeHelper.isPublicBidding(bidProject)) {
                    newOneSupplier.set("seq", tempSupllier.get("seq"));
                    newOneSupplier.set("supplier", supplier);
                    newOneSupplier.set("supplier_istender", isTender);
                    newOneSupplier
                            .set("suppliercontact", tempSupllier.getLocaleString("suppliercontact"));
                    newOneSupplier.set("contactphone",
                            tempSupllier.get("contactphone"));
                    BigDecimal suppliersecdeposit = tempSupllier.getBigDecimal("suppliersecdeposit");
                    // A zero security deposit gives NOTPAY and any other amount gives UNPAY. Both
                    // bills receive the same value.
                    if (suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                        newOneSupplier.set("supplier_deposittype", "NOTPAY");
                    } else {
                        newOneSupplier.set("supplier_deposittype", "UNPAY");
                    }
                    newSupplierEntry.add(newOneSupplier);

                    newTwoSupplier.set("seq", tempSupllier.get("seq"));
                    newTwoSupplier.set("supplier", supplier);
                    newTwoSupplier.set("supplier_istender", isTender);
                    newTwoSupplier
                            .set("suppliercontact", tempSupllier.getLocaleString("suppliercontact"));
                    newTwoSupplier.set("contactphone",
                            tempSupllier.get("contactphone"));
                    if (suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                        newTwoSupplier.set("supplier_deposittype", "NOTPAY");
                    } else {
                        newTwoSupplier.set("supplier_deposittype", "UNPAY");
                    }
                    newTwoSupplierEntry.add(newTwoSupplier);

                } else if (mainType.equals(EntityMetadataCache.getDataEntityType("bid_supplierinvitation"))
                        || mainType.equals(EntityMetadataCache.getDataEntityType("rebm_supplierinvitation"))) {
                    // 如果供应商邀请状态为待确认 或 已拒绝，则不加入到开标中
                    if (!"UNCONFIRM".equals(tempSupllier.get("invitationstatus"))
                            && !"REJECTED".equals(tempSupllier.get("invitationstatus"))) {
                        newOneSupplier.set("seq", tempSupllier.get("seq"));
                        newOneSupplier.set("supplier", supplier);
                        newOneSupplier.set("supplier_istender", isTender);
                        newOneSupplier.set("suppliercontact",
                                tempSupllier.getLocaleString("suppliercontact"));
                        newOneSupplier.set("contactphone",
                                tempSupllier.get("contactphone"));
                        BigDecimal suppliersecdeposit = tempSupllier
                                .getBigDecimal("suppliersecdeposit");
                        if (suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                            newOneSupplier.set("supplier_deposittype", "NOTPAY");
                        } else {
                            newOneSupplier.set("supplier_deposittype", "UNPAY");
                        }
                        newSupplierEntry.add(newOneSupplier);
                        newTwoSupplier.set("seq", tempSupllier.get("seq"));
                        newTwoSupplier.set("supplier", supplier);
                        newTwoSupplier.set("supplier_istender", isTender);
                        newTwoSupplier
                                .set("suppliercontact", tempSupllier.getLocaleString("suppliercontact"));
                        newTwoSupplier.set("contactphone",
                                tempSupllier.get("contactphone"));
                        if (suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                            newTwoSupplier.set("supplier_deposittype", "NOTPAY");
                        } else {
                            newTwoSupplier.set("supplier_deposittype", "UNPAY");
                        }
                        newTwoSupplierEntry.add(newTwoSupplier);
                    }
                } else {
                    newOneSupplier.set("seq", tempSupllier.get("seq"));
                    newOneSupplier.set("supplier", supplier);
                    newOneSupplier.set("supplier_istender", isTender);
                    newOneSupplier.set("suppliercontact",
                            tempSupllier.getLocaleString("suppliercontact"));
                    newOneSupplier.set("contactphone",
                            tempSupllier.get("contactphone"));
                    BigDecimal suppliersecdeposit = tempSupllier.getBigDecimal("suppliersecdeposit");
                    if (suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                        newOneSupplier.set("supplier_deposittype", "NOTPAY");
                    } else {
                        newOneSupplier.set("supplier_deposittype", "UNPAY");
                    }
                    newSupplierEntry.add(newOneSupplier);


                    newTwoSupplier.set("seq", tempSupllier.get("seq"));
                    newTwoSupplier.set("supplier", supplier);
                    newTwoSupplier.set("supplier_istender", isTender);
                    newTwoSupplier.set("suppliercontact",
                            tempSupllier.getLocaleString("suppliercontact"));
                    newTwoSupplier.set("contactphone",
                            tempSupllier.get("contactphone"));
                    if (suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                        newTwoSupplier.set("supplier_deposittype", "NOTPAY");
                    } else {
                        newTwoSupplier.set("supplier_deposittype", "UNPAY");
                    }
                    newTwoSupplierEntry.add(newTwoSupplier);

                }
                // Material details are added for every supplier that passed the null check,
                // including one that the invitation filter left out of the supplier entry.
                if (!isTenNew) {
                    // 供应商标段分录下 供应商详情 的设置
                    DynamicObjectCollection pSupplierDetails = null;
                    if (isProject) {
                        pSupplierDetails = bidProjectService.getMaDetailCollectionByProjectAndSec(bidProject,
                                tempSection.getString("rollsectionname"));
                    } else {
                        pSupplierDetails = bidProjectService.getMaDetailCollectionByProjectAndSec(bidProject,
                                tempSection.getString("sectionname"));
                    }
                    // Each project material detail yields one row in each bill. newseq is bumped
                    // before each row, so newOne's rows take odd seqs and newTwo's even ones: two
                    // materials give 1 and 3 in newOne and 2 and 4 in newTwo.
                    for (DynamicObject pSupplierDetail : pSupplierDetails) {
                        // 供应商详情
                        DynamicObject newSupplierDetail = new DynamicObject(supplierDetailType);
                        DynamicObject newTwoSupplierDetail = new DynamicObject(supplierDetailType);
                        newseq++;
                        newSupplierDetail.set("seq", newseq);
                        newSupplierDetail.set("pursupplier", supplier);
                        newSupplierDetail.set("purentrycontent",
                                pSupplierDetail.get("purentrycontent"));
                        newSupplierDetail.set("purentryproject",
                                pSupplierDetail.get("purentryproject"));
                        newSupplierDetail.set("materialid",
                                pSupplierDetail.get("materialid"));
                        newSupplierDetail.set("baseunit",
                                pSupplierDetail.get("baseunit"));
                        newSupplierDetail.set("materialdes",
                                pSupplierDetail.get("materialdes"));
                        newSupplierDetail.set("qty",
                                pSupplierDetail.get("qty"));
                        // 依据应用号设置清单明细
                        if(StringUtils.equals("rebm", appId)){
                            // List number, list name and resource item are copied only for rebm
                            // details.
                            newSupplierDetail.set("listnumber", pSupplierDetail.get("listnumber"));
                            newSupplierDetail.set("listname", pSupplierDetail.get("listname"));
                            newSupplierDetail.set("resourceitem", pSupplierDetail.get("resourceitem"));
                        }
                        newSupplierDetails.add(newSupplierDetail);


                        newseq++;
                        newTwoSupplierDetail.set("seq", newseq);
                        newTwoSupplierDetail.set("pursupplier", supplier);
                        newTwoSupplierDetail.set("purentrycontent",
                                pSupplierDetail.get("purentrycontent"));
                        newTwoSupplierDetail.set("purentryproject",
                                pSupplierDetail.get("purentryproject"));
                        newTwoSupplierDetail.set("materialid",
                                pSupplierDetail.get("materialid"));
                        newTwoSupplierDetail.set("baseunit",
                                pSupplierDetail.get("baseunit"));
                        newTwoSupplierDetail.set("materialdes",
                                pSupplierDetail.get("materialdes"));
                        newTwoSupplierDetail.set("qty",
                                pSupplierDetail.get("qty"));
                        if(StringUtils.equals("rebm", appId)){
                            newTwoSupplierDetail.set("listnumber", pSupplierDetail.get("listnumber"));
                            newTwoSupplierDetail.set("listname", pSupplierDetail.get("listname"));
                            newTwoSupplierDetail.set("resourceitem", pSupplierDetail.get("resourceitem"));
                        }
                        newTwoSupplierDetails.add(newTwoSupplierDetail);
                    }
                }
            }
            // The built entry and detail collections are assigned to the section only after all of
            // its suppliers are processed.
            newOneSection.set("supplierentry", newSupplierEntry);
            newOneSection.set("supplierdetail", newSupplierDetails);
            newOneSectionCollection.add(newOneSection);
            newTwoSection.set("supplierentry", newTwoSupplierEntry);
            newTwoSection.set("supplierdetail", newTwoSupplierDetails);
            newTwoSectionCollection.add(newTwoSection);
        }

        // 是否需要标记新供应商
        if (!isSupplier) {
            // The flag is false only when no upstream section contained any supplier row at all.
            newOne.set("needflagnewsupplier", Boolean.FALSE);
            newTwo.set("needflagnewsupplier", Boolean.FALSE);
        } else {
            newOne.set("needflagnewsupplier", Boolean.TRUE);

            newTwo.set("needflagnewsupplier", Boolean.TRUE);
        }
        // save标段分录 与供应商分录,供应商详情
        newOne.set("bidsection", newOneSectionCollection);
        // 添加项目编号信息
        newOne.set("billno", bidProject.getString("billno"));

        newTwo.set("bidsection", newTwoSectionCollection);
        // 添加项目编号信息
        newTwo.set("billno", bidProject.getString("billno"));

        // 设置开标截止时间
        if (bidOpenDate == null || "".equals(bidOpenDate)) {
            // An empty or missing deadline falls back to the project's bidopendeadline. Invitation
            // and project sources never set bidOpenDate above, so they always take this path.
            bidOpenDate = bidProject.get("bidopendeadline");
        }
        // save基本信息
        if (!isProject) {
            // Publish and invitation bills carry the project reference directly. A project source
            // loads the project through the bidproject_f7 type instead. setSourceBillData later
            // relies on this field being set.
            Object projectTemp = mainData.get("bidproject");
            newOne.set("bidproject", projectTemp);
            newTwo.set("bidproject", projectTemp);
        } else {
            // 由项目直接生成时，加载项目F7数据
            MainEntityType type = EntityMetadataCache.getDataEntityType("bidproject_f7");
            DynamicObject projectF7 = BusinessDataServiceHelper.loadSingle(projectId, type);
            newOne.set("bidproject", projectF7);
            newTwo.set("bidproject", projectF7);
        }
        // Both bills start in status D with the fallback-adjusted evaluation method, which
        // overwrites the raw project value set earlier.
        newOne.set("bidopendeadline", bidOpenDate);
        newOne.set("evaluatedecideway", evaluateDecideWay);
        newOne.set("billstatus", "D");
        newOne.set("evaluatedmethod", bidEvalMethod);

        newTwo.set("bidopendeadline", bidOpenDate);
        newTwo.set("evaluatedecideway", evaluateDecideWay);
        newTwo.set("billstatus", "D");
        newTwo.set("evaluatedmethod", bidEvalMethod);

        // 设置创建人岗位
        HashMap creatorMap = BidProjectChgCreatorUtils.getCreatorNew(bidProject);
        // The creator map entry under 06 becomes the creator of union openings, 12 of business
        // bills and 11 of technical bills.
        DynamicObject creatorMul = (DynamicObject) creatorMap.get("06");
        DynamicObject creatorBus = (DynamicObject) creatorMap.get("12");
        DynamicObject creatorTec = (DynamicObject) creatorMap.get("11");

        Date now = new Date();
        newOne.set("createtime", now);
        // newTwo is stamped one second after newOne, and re-used existing bills are shifted one
        // second either way, so createtime order follows opening order. E.g. now 10:00:00 gives
        // newOne 10:00:00 and newTwo 10:00:01.
        Date addThousand = new Date(now.getTime() + 1000);
        Date deleteThousand = new Date(now.getTime() - 1000);
        newTwo.set("createtime", new Date(now.getTime() + 1000));

        // 是否在线评价
        boolean bidProIdOnlineEval = bidProject.getBoolean("isonlineeval");

        // 专家相关信息
        newOne.set("techweight", bidProject.get("techweight"));
        // Weights, the extraction record, the opening group and the evaluation items are set on
        // newOne only; newTwo carries none of them.
        newOne.set("comweight", bidProject.get("comweight"));
        newOne.set("extractrecoid", bidProject.get("extractrecoid"));
        DynamicObjectCollection bidProProficientEntry = bidProject
                .getDynamicObjectCollection("bid_proficiententry");
        DynamicObjectCollection newOneProficientEntry = newOne
                .getDynamicObjectCollection("bidopen_proficient");
        // One opening-group row is created per project expert row, copying the expert, the
        // technical and commercial flags and the comment.
        for (DynamicObject bidProProficientEntryRow : bidProProficientEntry) {
            DynamicObject newOneProficientEntryAddNew = newOneProficientEntry.addNew();
            newOneProficientEntryAddNew.set("proficient",
                    bidProProficientEntryRow.get("proficient"));
            newOneProficientEntryAddNew.set("proficient_technical",
                    bidProProficientEntryRow.get("proficient_technical"));
            newOneProficientEntryAddNew.set("proficient_commercial",
                    bidProProficientEntryRow.get("proficient_commercial"));
            newOneProficientEntryAddNew.set("proficient_comment",
                    bidProProficientEntryRow.get("proficient_comment"));
        }

        /** 在线评价 **/
        newOne.set("isonlineeval", bidProject.get("isonlineeval"));
        // Evaluation items are copied only when online evaluation is on and the method is not DX.
        // Each project parent-type row becomes an entryentity row holding its own item rows.
        if (bidProIdOnlineEval && !BidEvalMethodEnum.DX.getCode().equals(bidEvalMethod)) {
            newOne.set("bidevaltemplate", bidProject.get("bidevaltemplate"));
            newOne.set("scoremode", bidProject.get("scoremode"));
            newOne.set("scoretype", bidProject.get("scoretype"));
            DynamicObjectCollection bidProOpenTypeEntry = bidProject
                    .getDynamicObjectCollection("bid_opentypeentry");
            DynamicObjectCollection newOneEvalItemEntryEntity = newOne
                    .getDynamicObjectCollection("entryentity");
            for (DynamicObject bidProOpenTypeEntryRow : bidProOpenTypeEntry) {
                DynamicObject newOneEvalItemEntryEntityAddNew = newOneEvalItemEntryEntity.addNew();
                newOneEvalItemEntryEntityAddNew.set("type1", bidProOpenTypeEntryRow.get("evalparenttype"));
                DynamicObjectCollection newOneEvalItemEntry = newOneEvalItemEntryEntityAddNew
                        .getDynamicObjectCollection("bidopen_evalitementry");
                DynamicObjectCollection bidProOpenEvalEntry = bidProOpenTypeEntryRow
                        .getDynamicObjectCollection("bid_openevalentry");

                for (DynamicObject bidProOpenEvalEntryRow : bidProOpenEvalEntry) {
                    DynamicObject newOneEvalItemEntryAddNew = newOneEvalItemEntry.addNew();
                    newOneEvalItemEntryAddNew.set("type", bidProOpenEvalEntryRow.get("type"));
                    newOneEvalItemEntryAddNew.set("item", bidProOpenEvalEntryRow.get("item"));
                    newOneEvalItemEntryAddNew.set("standard", bidProOpenEvalEntryRow.get("standard"));
                    newOneEvalItemEntryAddNew.set("score", bidProOpenEvalEntryRow.get("score"));
                    newOneEvalItemEntryAddNew.set("weight", bidProOpenEvalEntryRow.get("weight"));
                    newOneEvalItemEntryAddNew.set("quotationindex",
                            bidProOpenEvalEntryRow.get("quotationindex"));
                }
            }
        }

        // 开标方式
        String openType = bidProject.getString("bidopentype");
        // 招标文件类型
        String docType = bidProject.getString("doctype");

        // A non-empty open type other than UNIONOPEN means two separate openings. An empty open
        // type is handled in the else branch, like a union opening.
        if (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), openType) && !StringUtils.isEmpty(openType)) {// 不是同时开标
            EntityTypeHelper.setEntityType(newOne, "bid_bidopen", "bidproject");
            EntityTypeHelper.setEntityType(newTwo, "bid_bidopen", "bidproject");
            boolean isDelete = false;
            boolean addFirst = true;
            boolean addSecond = true;
            // 查询旧数据
            DynamicObject[] array = getBidOpenArrayByProjectId(projectId);
            if (array != null && array.length > 0) {
                isDelete = true;
            }
            // 先开商务标，后开技术标
            if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openType)) {
                // newOne 商务标
                newOne.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                newOne.set("opentypedescription", ResManager.loadKDString("商务标", "BidOpenServiceImpl_2", "scm-bid-business", new Object[0]));
                newOne.set("creator", creatorBus);
                // Round numbers are looked up per open type and rendered through toChinese, e.g.
                // round 2 fills the round template with 二.
                int busiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId,
                        BidOpenTypeEnum.BUSSINESS.getValue());
                newOne.set("listrounds", String.format(
                        ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29",
                                "scm-bid-business", new Object[0]),
                        toChinese(String.valueOf(busiOpenRounds))));
                // 是否保密招标 是否保密开标 招标文件开标方式 包含 商务标 打钩
                String openTypeNewOne = newOne.getString("opentype");
                // isdark is set only when both encryption flags are on and enc_typc equals this
                // bill's type or is MULTI.
                if (isEncEnable && isEncOpen && (openTypeNewOne.equals(encTypc) || "MULTI".equals(encTypc))) {
                    newOne.set("isdark", true);
                }
                // newTwo 技术标
                newTwo.set("opentype", BidOpenTypeEnum.TECHNICAL.getValue());
                int techOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId,
                        BidOpenTypeEnum.TECHNICAL.getValue());
                newTwo.set("listrounds", String.format(
                        ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29",
                                "scm-bid-business", new Object[0]),
                        toChinese(String.valueOf(techOpenRounds))));
                newTwo.set("opentypedescription", ResManager.loadKDString("技术标", "BidOpenServiceImpl_3", "scm-bid-business", new Object[0]));
                newTwo.set("creator", creatorTec);
                // 是否保密招标 是否保密开标 招标文件开标方式 包含 技术标
                String openTypeNewTwo = newTwo.getString("opentype");
                if (isEncEnable && isEncOpen && (openTypeNewTwo.equals(encTypc) || "MULTI".equals(encTypc))) {
                    newTwo.set("isdark", true);
                }
                // Existing bills in status A or D are counted. Any other status, XX included, does
                // not count.
                if (isDelete) {
                    int i = 0;
                    for (DynamicObject bidOpen : array) {
                        String billStatus = bidOpen.getString("billstatus");
                        if (StringUtils.equals("A", billStatus)
                                || StringUtils.equals("D", billStatus)) {
                            i++;
                        }
                    }
                    // With two counted bills, no new technical bill is added and the existing
                    // technical bill is re-saved one second after now. newOne, the business bill,
                    // is still added.
                    if (i == 2) {
                        // 已有两条开标单，不新增第二条，更新已有技术标开标单
                        addSecond = false;
                        DynamicObject secondTech = null;
                        // If several technical bills exist, the last one in the array is used.
                        for (DynamicObject open : array) {
                            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(),
                                    open.getString("opentype"))) {
                                secondTech = getBidOpenByIdAndType(open.getLong("id"), appId);
                            }
                        }
                        if (secondTech != null) {
                            // 更新时间戳
                            secondTech.set("createtime", addThousand);
                            SaveServiceHelper.save(newOneType, new DynamicObject[]{secondTech});
                            if (isEncEnable) {
                                bidDarkService.saveBidDark(secondTech, appId);
                            }
                        }
                    } else if (i == 1) {
                        // 已有一条开标单，不新增第一条，更新已有商务标开标单
                        addFirst = false;
                        // With one counted bill, no new business bill is added and the existing
                        // business bill is re-saved one second before now. newTwo, the technical
                        // bill, is still added.
                        DynamicObject firstBusiness = null;
                        for (DynamicObject open : array) {
                            if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), open.getString("opentype"))) {
                                firstBusiness = getBidOpenByIdAndType(open.getLong("id"), appId);
                            }
                        }
                        if (firstBusiness != null) {
                            firstBusiness.set("createtime", deleteThousand);
                            firstBusiness.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                            SaveServiceHelper.save(newOneType, new DynamicObject[]{firstBusiness});
                            if (isEncEnable) {
                                bidDarkService.saveBidDark(firstBusiness, appId);
                            }
                        }
                    }
                }
            } else if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openType)) {
                // newOne 技术标
                newOne.set("opentype", BidOpenTypeEnum.TECHNICAL.getValue());
                newOne.set("opentypedescription", ResManager.loadKDString("技术标", "BidOpenServiceImpl_3", "scm-bid-business", new Object[0]));
                newOne.set("creator", creatorTec);
                int techOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId,
                        BidOpenTypeEnum.TECHNICAL.getValue());
                newOne.set("listrounds", String.format(
                        ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29",
                                "scm-bid-business", new Object[0]),
                        toChinese(String.valueOf(techOpenRounds))));
                // 是否保密招标 是否保密开标 招标文件开标方式 包含 技术标 打钩
                String openTypeNewOne = newOne.getString("opentype");
                if (isEncEnable && isEncOpen && (openTypeNewOne.equals(encTypc) || "MULTI".equals(encTypc))) {
                    newOne.set("isdark", true);
                }
                // newTwo 商务标
                newTwo.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                newTwo.set("opentypedescription", ResManager.loadKDString("商务标", "BidOpenServiceImpl_2", "scm-bid-business", new Object[0]));
                newTwo.set("creator", creatorBus);
                int busiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId,
                        BidOpenTypeEnum.BUSSINESS.getValue());
                newTwo.set("listrounds", String.format(
                        ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29",
                                "scm-bid-business", new Object[0]),
                        toChinese(String.valueOf(busiOpenRounds))));
                // 是否保密招标 是否保密开标 招标文件开标方式 包含 商务标
                String openTypeNewTwo = newTwo.getString("opentype");
                if (isEncEnable && isEncOpen && (openTypeNewTwo.equals(encTypc) || "MULTI".equals(encTypc))) {
                    newTwo.set("isdark", true);
                }
                if (isDelete) {
                    // 过滤掉状态为 XX 的开标单
                    List<DynamicObject> bidOpenList = Arrays.stream(array).filter(bidOpen -> !"XX".equals(bidOpen.getString("billstatus"))).collect(Collectors.toList());
                    if (!bidOpenList.isEmpty()) {
                        // 复用openTemp
                        DynamicObject openTemp = null;
                        for (DynamicObject open : bidOpenList) {
                            // Reset for each row, so a bill that is neither technical nor business
                            // is skipped by the null check below.
                            openTemp = null;
                            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(),
                                    open.getString("opentype"))) {
                                openTemp = getBidOpenByIdAndType(open.getLong("id"), appId);
                                addFirst = false;
                            }
                            if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(),
                                    open.getString("opentype"))) {
                                openTemp = getBidOpenByIdAndType(open.getLong("id"), appId);
                                addSecond = false;
                            }
                            if (openTemp == null) {
                                continue;
                            }
                            openTemp.set("createtime", deleteThousand);
                            // Each matched existing bill is re-saved one second before now, so it
                            // sorts ahead of any new bill.
                            SaveServiceHelper.save(new DynamicObject[]{openTemp});
                            if (isEncEnable) {
                                bidDarkService.saveBidDark(openTemp, appId);
                            }
                        }
                    }
                }
            }
            // 给源单标识字段赋值
            if (addFirst) {
                // Source data is filled before saving, so history values go into the first save.
                // The bidDarkService call then runs on the bill as saved.
                setSourceBillData(newOne, appId);
                SaveServiceHelper.save(newOneType, new DynamicObject[]{newOne});
                if (isEncEnable) {
                    bidDarkService.saveBidDark(newOne, appId);
                }
            }
            if (addSecond) {
                setSourceBillData(newTwo, appId);
                SaveServiceHelper.save(newOneType, new DynamicObject[]{newTwo});
                if (isEncEnable) {
                    bidDarkService.saveBidDark(newTwo, appId);
                }
            }
        } else {// 同时开标 或 openType为空
            // A union opening saves only newOne. Its type follows doctype: BUSSINESS gives a
            // business bill and MULTI a combined one. Any other doctype leaves type, label, round
            // and creator unset.
            EntityTypeHelper.setEntityType(newOne, "bid_bidopen", "bidproject");
            //根据招标文件类型设置开标
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                newOne.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                newOne.set("opentypedescription", ResManager.loadKDString("商务标", "BidOpenServiceImpl_2", "scm-bid-business", new Object[0]));
                newOne.set("creator", creatorMul);
                int multiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId,
                        BidOpenTypeEnum.BUSSINESS.getValue());
                newOne.set("listrounds", String.format(
                        ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29",
                                "scm-bid-business", new Object[0]),
                        toChinese(String.valueOf(multiOpenRounds))));
            } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                // 类型设置为多种开标类型（技术 + 商务）
                newOne.set("opentype", BidOpenTypeEnum.MULTI.getValue());
                newOne.set("opentypedescription", ResManager.loadKDString("技术标+商务标", "BidOpenServiceImpl_1", "scm-bid-business", new Object[0]));
                newOne.set("creator", creatorMul);
                int multiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId,
                        BidOpenTypeEnum.MULTI.getValue());
                newOne.set("listrounds", String.format(
                        ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29",
                                "scm-bid-business", new Object[0]),
                        toChinese(String.valueOf(multiOpenRounds))));
            }
            // 给源单标识字段赋值
            setSourceBillData(newOne, appId);
            // 是否保密招标 是否保密开标 招标文件开标方式 包含 商务标
            String openTypeNewOne = newOne.getString("opentype");
            // The same isdark rule as for separate openings, applied to the single bill.
            if (isEncEnable && isEncOpen && (openTypeNewOne.equals(encTypc) || "MULTI".equals(encTypc))) {
                newOne.set("isdark", true);
            }
            SaveServiceHelper.save(newOneType, new DynamicObject[]{newOne});
            if (isEncEnable) {
                bidDarkService.saveBidDark(newOne, appId);
            }
        }

    }

    /**
     * 设置基本信息(顶部 顶部分录)
     *
     * @param bidOpen
     * @param oldBidOpen
     */
    public void setTopInfo(DynamicObject bidOpen, DynamicObject oldBidOpen) {
        // Header fields are copied from the history bill. baseprice may be overwritten later by
        // setBottomSection when the history bill has bottom rows.
        bidOpen.set("baseprice", oldBidOpen.get("baseprice"));
        bidOpen.set("evaluatedecideway", oldBidOpen.get("evaluatedecideway"));
        bidOpen.set("techweight", oldBidOpen.get("techweight"));
        bidOpen.set("comweight", oldBidOpen.get("comweight"));
        bidOpen.set("opentype", oldBidOpen.get("opentype"));
        bidOpen.set("needflagnewsupplier", oldBidOpen.get("needflagnewsupplier"));

        bidOpen.set("isonlineeval", oldBidOpen.get("isonlineeval"));
        bidOpen.set("bidevaltemplate", oldBidOpen.get("bidevaltemplate"));
        bidOpen.set("scoremode", oldBidOpen.get("scoremode"));
        bidOpen.set("scoretype", oldBidOpen.get("scoretype"));
        // 修改人、修改时间
        bidOpen.set("modifier", oldBidOpen.get("modifier"));
        bidOpen.set("modifytime", oldBidOpen.get("modifytime"));
        // Every bill filled from a history bill is flagged with iscarry.
        bidOpen.set("iscarry", Boolean.TRUE);
    }

    /**
     * 设置开标小组信息
     *
     * @param bidopen
     * @param oldBidopen
     */
    public void setProficientInfo(DynamicObject bidopen, DynamicObject oldBidopen) {
        // from
        DynamicObjectCollection oldProficientColl = oldBidopen
                .getDynamicObjectCollection("bidopen_proficient");
        // to
        DynamicObjectCollection proficientColl = bidopen.getDynamicObjectCollection("bidopen_proficient");
        // Target rows are cleared first, so the group ends up equal to the history group,
        // including selectionmethod, which saveBidOpen does not set.
        proficientColl.clear();
        for (int i = 0; i < oldProficientColl.size(); i++) {
            DynamicObject oldProficient = oldProficientColl.get(i);
            DynamicObject poficient = proficientColl.addNew();
            poficient.set("proficient", oldProficient.get("proficient"));
            poficient.set("proficient_technical", oldProficient.get("proficient_technical"));
            poficient.set("proficient_commercial", oldProficient.get("proficient_commercial"));
            poficient.set("proficient_comment", oldProficient.get("proficient_comment"));
            poficient.set("selectionmethod", oldProficient.get("selectionmethod"));
        }
    }

    /**
     * 设置中间部分(评价事项分录)
     *
     * @param bidopen
     * @param oldBidopen
     */
    public void setEvalItemInfo(DynamicObject bidopen, DynamicObject oldBidopen) {
        // from
        DynamicObjectCollection oldEntryEntityColl = oldBidopen.getDynamicObjectCollection("entryentity");
        // to
        DynamicObjectCollection entryEntityColl = bidopen.getDynamicObjectCollection("entryentity");
        // Cleared first, then rebuilt two levels deep, keeping the history's seq values on both
        // levels.
        entryEntityColl.clear();
        for (DynamicObject oldEntryEntityRow : oldEntryEntityColl) {
            DynamicObject addNew = entryEntityColl.addNew();
            addNew.set("type1", oldEntryEntityRow.get("type1"));
            addNew.set("seq", oldEntryEntityRow.get("seq"));
            // 评价项
            DynamicObjectCollection oldEvalTtemEntryColl = oldEntryEntityRow
                    .getDynamicObjectCollection("bidopen_evalitementry");
            // 评价项
            DynamicObjectCollection evalItemEntryNewColl = addNew
                    .getDynamicObjectCollection("bidopen_evalitementry");
            evalItemEntryNewColl.clear();
            for (DynamicObject oldEvalTtemEntryRow : oldEvalTtemEntryColl) {
                DynamicObject evalItemEntryAddNew = evalItemEntryNewColl.addNew();
                evalItemEntryAddNew.set("type", oldEvalTtemEntryRow.get("type"));
                evalItemEntryAddNew.set("item", oldEvalTtemEntryRow.get("item"));
                evalItemEntryAddNew.set("standard", oldEvalTtemEntryRow.get("standard"));
                evalItemEntryAddNew.set("score", oldEvalTtemEntryRow.get("score"));
                evalItemEntryAddNew.set("weight", oldEvalTtemEntryRow.get("weight"));
                evalItemEntryAddNew.set("seq", oldEvalTtemEntryRow.get("seq"));
                evalItemEntryAddNew.set("quotationindex", oldEvalTtemEntryRow.get("quotationindex"));
            }
        }
    }

    /**
     * 给源单标识字段赋值
     *
     * @param newOne
     */
    protected void setSourceBillData(DynamicObject newOne, String appId) {
        // Requires bidproject to be set on the bill; saveBidOpen sets it before calling this
        // method.
        Object bidProjectId = newOne.getDynamicObject("bidproject").getPkValue();
        // Publishes in any status except INVALID qualify, and the oldest by createtime is used.
        QFilter publishFilter = new QFilter("bidproject", "=", bidProjectId)
                .and("billstatus", "!=", BillStatusEnum.INVALID.getVal());
        // 查询同类型的已作废开标单
        QFilter openFilter = new QFilter("bidproject", "=", bidProjectId)
                .and("billstatus", "=", BillStatusEnum.INVALIDXX.getVal());
        // Technical and business bills match only history bills of the same type. A MULTI or unset
        // type adds no type filter and matches any INVALIDXX bill of the project.
        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), newOne.getString("opentype"))) {
            openFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), newOne.getString("opentype"))) {
            openFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
        }
        String bidPublishForm = "bid_bidpublish";
        String bidOpenForm = "bid_bidopen";
        if ("rebm".equals(appId)) {
            bidPublishForm = "rebm_bidpublish";
            bidOpenForm = "rebm_bidopen";
        }
        DynamicObject[] bidPublishColl = BusinessDataServiceHelper.load(bidPublishForm, "id,supplierinvitationid",
                publishFilter.toArray(), "createtime asc");
        // Sorted newest first, so index 0 is the most recent invalidated bill.
        DynamicObjectCollection bidOpenHistoryArray = QueryServiceHelper.query(bidOpenForm, "id",
                openFilter.toArray(), "createtime desc");

        // 给源单标识字段赋值
        if (bidPublishColl.length > 0) {
            DynamicObject bidPublish = bidPublishColl[0];
            // supplierinvitationid is copied as a pk only when the publish has one; bidpublishid
            // always receives the publish id.
            if (bidPublish.get("supplierinvitationid") != null) {
                newOne.set("supplierinvitationid", bidPublish.getDynamicObject("supplierinvitationid").getPkValue());
            }
            newOne.set("bidpublishid", bidPublish.get("id"));
        }
        // Without a history bill, the new bill keeps only what saveBidOpen built.
        if (bidOpenHistoryArray.size() != 0) {
            DynamicObject bidopenHistory = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidOpenHistoryArray.get(0).getLong("id")), bidOpenForm);
            newOne.set("sourcebillid", bidopenHistory.get("id"));
            // 给开标供应商清单、供应商详情、底部分录赋值
            setTenInfo(newOne, bidopenHistory, appId);
        }
    }

    /**
     * 给开标供应商清单、供应商详情、底部分录赋值
     *
     * @param newOne
     * @param bidOpenHistory
     */
    protected void setTenInfo(DynamicObject newOne, DynamicObject bidOpenHistory, String appId) {
        // Order of steps: header, group and evaluation items first, then section-by-section
        // quotes, then business-talk prices, which replace earlier quotes for matching suppliers,
        // and the bottom section last.
        DynamicObjectCollection bidSectionList = newOne.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection bidSectionHisList = bidOpenHistory.getDynamicObjectCollection("bidsection");

        // 设置基本信息(顶部 顶部分录)
        setTopInfo(newOne, bidOpenHistory);
        // 设置开标小组信息
        setProficientInfo(newOne, bidOpenHistory);
        // 设置中间部分(评价事项分录)
        setEvalItemInfo(newOne, bidOpenHistory);
        // 获取公告中标段名字及供应商id
        Map<String, Map<Long, Boolean>> map = getPublishSectionNameAndSupplierId(appId,
                newOne.getDynamicObject("bidproject"));
        // Sections are matched by exact sectionname. A section with no counterpart in the history
        // bill keeps its generated supplier rows unchanged.
        bidSectionList.forEach(bidSection -> {
            Optional<DynamicObject> bidSectionAny = bidSectionHisList.stream()
                    .filter(item -> item.getString("sectionname").equals(bidSection.getString("sectionname")))
                    .findAny();
            if (bidSectionAny.isPresent()) {
                // opentype
                String opentype = newOne.getString("opentype");
                // 按照标段名字和供应商加载值
                updateTenInfo(bidSection, bidSectionAny.get(), appId,
                        newOne.getDynamicObject("bidproject"), opentype, map);
            }
        });
        // 设置商务谈判报价信息
        setBusPriceNew(newOne, appId);
        // 设置底部分录
        setBottomSection(bidOpenHistory, newOne, appId);
    }

    /**
     * 按标段、供应商将历史开标单信息复制到当前开标单
     *
     * @param bidSection    当前标段
     * @param bidSectionHis 历史标段
     */
    protected void updateTenInfo(DynamicObject bidSection, DynamicObject bidSectionHis, String appId, DynamicObject bidProject, String opentype, Map<String, Map<Long, Boolean>> map) {
        // Suppliers are matched by supplier pk. Quotes, attachments and details are copied only
        // for suppliers flagged supplier_istender, and clarification prices may then replace them.
        DynamicObjectCollection supplierEntryList = bidSection.getDynamicObjectCollection("supplierentry");
        DynamicObjectCollection supplierEntryHisList = bidSectionHis.getDynamicObjectCollection("supplierentry");
        // 供应商详情(供应商清单底下的)
        DynamicObjectCollection supplierDetailList = bidSection.getDynamicObjectCollection("supplierdetail");

        // 开标供应商清单分录 报价信息
        supplierEntryList.forEach(supplierEntry -> {
            Optional<DynamicObject> supplierEntryHisOptional = supplierEntryHisList.stream()
                    .filter(item -> item.getDynamicObject("supplier")
                            .getPkValue()
                            .equals(supplierEntry.getDynamicObject("supplier")
                                    .getPkValue()))
                    .findAny();
            // Both conditions are needed, so an untendered supplier keeps its generated empty
            // quote even if the history bill has one for it.
            boolean isTender = supplierEntry.getBoolean("supplier_istender");
            if (isTender && supplierEntryHisOptional.isPresent()) {
                DynamicObject supplierEntryHis = supplierEntryHisOptional.get();
                // 设置开标单交易信息
                setOpenPrice(supplierEntry, supplierEntryHis, bidSection, bidSectionHis, appId);
                // 设置问题澄清单中的报价
                setQuestionPrice(bidSection, supplierEntry, appId, bidProject, supplierDetailList, opentype);
            }
        });

        /** 不需要投标且未投标的供应商，复制其未投标信息 **/
        String sectionName = bidSection.getString("sectionname");
        // The lookup uses the current section's name. A name missing from the publish gives null,
        // and no untender data is copied for that section.
        Map<Long, Boolean> supplierIdAndStrategy = map.get(sectionName);
        for (DynamicObject supplierEntry : supplierEntryList) {
            // 获取供应商ID
            Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
            for (DynamicObject supplierEntryHis : supplierEntryHisList) {
                // 获取历史供应商ID
                if (supplierEntryHis.getDynamicObject("supplier").getPkValue().equals(supplierId)) {
                    // Untender flag, type, reason and attachments are copied only for suppliers
                    // listed under this section as UNNEEDBID and UNTENDERED, regardless of
                    // supplier_istender.
                    if (supplierIdAndStrategy != null && supplierIdAndStrategy.containsKey(supplierId)) {
                        // 复制未投标标识、未投标类型、未投标原因
                        supplierEntry.set("untenderflag", supplierEntryHis.get("untenderflag"));
                        supplierEntry.set("untendertype", supplierEntryHis.get("untendertype"));
                        supplierEntry.set("untenderreason", supplierEntryHis.get("untenderreason"));
                        // 复制未投标附件
                        copyAttach(supplierEntry.getDynamicObjectCollection("untenderattach"),
                                supplierEntryHis.getDynamicObjectCollection("untenderattach"));
                    }
                }
            }
        }
    }

    /**
     * 获取公告中标段名字及供应商id
     *
     * @return key:标段名字;value:不需要投标且未投标的供应商id
     */
    public Map<String, Map<Long, Boolean>> getPublishSectionNameAndSupplierId(String appId,
                                                                              DynamicObject bidproject) {
        // Reads the oldest publish outside status INVALID. A project without one yields an empty
        // map, which updateTenInfo treats as no suppliers to copy.
        String bidpublishName = "bid_bidpublish";
        String bidopenName = "bid_bidopen";
        if (appId.equals("rebm")) {
            bidpublishName = "rebm_bidpublish";
            bidopenName = "rebm_bidopen";
        }
        Map<String, Map<Long, Boolean>> map = new HashMap<>();
        DynamicObject bidpublish = null;
        QFilter publishFilter = new QFilter("bidproject", "=", bidproject.getPkValue())
                .and("billstatus", "!=", BillStatusEnum.INVALID.getVal());
        DynamicObject[] bidpublishColl = BusinessDataServiceHelper.load(bidpublishName,
                "id,supplierinvitationid,bidsection.sectionname,supplierentry.supplier,supplierentry.supplier,supplierentry.tenderstrategy,supplierentry.tenderstatus",
                publishFilter.toArray(), "createtime asc");
        if (bidpublishColl.length > 0) {
            bidpublish = bidpublishColl[0];
        } else {
            return map;
        }

        // 标段名字，供应商集合
        DynamicObjectCollection sectionColl = bidpublish.getDynamicObjectCollection("bidsection");
        // Every section gets an inner map, possibly empty. Only suppliers with strategy UNNEEDBID
        // and status UNTENDERED are put, always with value true. Sections sharing a name overwrite
        // the earlier entry.
        for (DynamicObject section : sectionColl) {
            // 供应商id,和投标策略
            Map<Long, Boolean> supplierIdAndStrategyMap = new HashMap<>();
            // 标段名字
            String sectionName = section.getString("sectionname");
            // 供应商集合
            DynamicObjectCollection supplierEntryColl = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                // 投标策略 不需要投标:UNNEEDBID
                String tenderStrategy = supplierEntry.getString("tenderstrategy");
                // 投标状态 未投标:UNTENDERED
                String tenderStatus = supplierEntry.getString("tenderstatus");
                // 供应商
                Long supplierId = supplierEntry.getDynamicObject("supplier").getLong("id");
                /* 不需要投标:UNNEEDBID 未投标:UNTENDERED */
                if (StringUtils.isNotEmpty(tenderStrategy)
                        && StringUtils.isNotEmpty(tenderStatus)
                        && tenderStrategy.equals("UNNEEDBID")
                        && tenderStatus.equals("UNTENDERED")) {
                    // 供应商id标志
                    supplierIdAndStrategyMap.put(supplierId,true);
                }
            }
            map.put(sectionName, supplierIdAndStrategyMap);
        }
        return map;

    }

    /**
     * 设置底部分录
     *
     * @param curOpenBill  前一轮开标单据
     * @param targetOpen   新
     * @param appId
     */
    public static void setBottomSection(DynamicObject curOpenBill, DynamicObject targetOpen, String appId) {
        // Rebuilds the target's bottom section from the previous bill and totals its
        // finalauditamount into baseprice.
        DynamicObjectCollection targetBottomSectionEntryCol = targetOpen.getDynamicObjectCollection("bottomsection");
        DynamicObjectCollection curOpenBottomSectionSectionEntryCol = curOpenBill
                .getDynamicObjectCollection("bottomsection");
        targetBottomSectionEntryCol.clear();
        BigDecimal basePrice = BigDecimal.ZERO;
        // The first pass creates one target row per source row holding only its name. The second
        // pass fills the rows by name.
        for (DynamicObject sourceBottomSectionSectionEntry : curOpenBottomSectionSectionEntryCol) {
            DynamicObject tempBottomSectionEntry = targetBottomSectionEntryCol.addNew();
            tempBottomSectionEntry.set("botsectionname", sourceBottomSectionSectionEntry.get("botsectionname"));
        }
        // Rows are matched by botsectionname, so a name that occurs twice is copied into both
        // target rows and its amounts are added once per match.
        for (DynamicObject sourceBottomSectionSectionEntry : curOpenBottomSectionSectionEntryCol) {
            String curSectionName = sourceBottomSectionSectionEntry.getString("botsectionname");
            for (DynamicObject tempBottomSectionEntry : targetBottomSectionEntryCol) {
                String sectionName = tempBottomSectionEntry.getString("botsectionname");
                if (StringUtils.equals(curSectionName, sectionName)) {
                    DynamicObjectCollection supplierEntry = tempBottomSectionEntry
                            .getDynamicObjectCollection("bottomentry");
                    DynamicObjectCollection sourceSupplierEntry = sourceBottomSectionSectionEntry
                            .getDynamicObjectCollection("bottomentry");
                    supplierEntry.clear();
                    for (DynamicObject curSupplierEntryRow : sourceSupplierEntry) {
                        DynamicObject supplierEntryRow = supplierEntry.addNew();
                        supplierEntryRow.set("botpurentrycontent",
                                curSupplierEntryRow.get("botpurentrycontent"));
                        supplierEntryRow.set("botpurentryproject",
                                curSupplierEntryRow.get("botpurentryproject"));
                        supplierEntryRow.set("botmaterialid", curSupplierEntryRow.get("botmaterialid"));
                        supplierEntryRow.set("botbaseunit", curSupplierEntryRow.get("botbaseunit"));
                        supplierEntryRow.set("botcontrolamount", curSupplierEntryRow.get("botcontrolamount"));
                        supplierEntryRow.set("botcontrolvat", curSupplierEntryRow.get("botcontrolvat"));
                        supplierEntryRow.set("botctrlamtexceptvat",
                                curSupplierEntryRow.get("botctrlamtexceptvat"));
                        supplierEntryRow.set("declareamount", curSupplierEntryRow.get("declareamount"));
                        supplierEntryRow.set("finalauditamount", curSupplierEntryRow.get("finalauditamount"));
                        supplierEntryRow.set("botqty", curSupplierEntryRow.get("botqty"));
                        supplierEntryRow.set("planamount", curSupplierEntryRow.get("planamount"));
                        supplierEntryRow.set("nottaxplanamount", curSupplierEntryRow.get("nottaxplanamount"));
                        // 物料描述
                        supplierEntryRow.set("botmaterialdes", curSupplierEntryRow.get("botmaterialdes"));
                        // Running total across all sections, e.g. amounts 100 and 50 in two
                        // sections end as 150. A null finalauditamount would make add throw.
                        basePrice = basePrice.add(curSupplierEntryRow.getBigDecimal("finalauditamount"));
                        // 依据应用号添加底部分录清单字段
                        if (StringUtils.equals("rebm", appId)) {
                            supplierEntryRow.set("botlistnumber", curSupplierEntryRow.get("botlistnumber"));
                            supplierEntryRow.set("botlistname", curSupplierEntryRow.get("botlistname"));
                            supplierEntryRow.set("botresourceitem", curSupplierEntryRow.get("botresourceitem"));
                        }
                    }
                }
            }
            // Set after each source row, so the last assignment holds the full total. With no
            // source rows, baseprice keeps the value setTopInfo copied.
            targetOpen.set("baseprice", basePrice);
        }
    }

    /**
     * 设置初始交易信息
     *
     * @param supplierentry    当前单据供应商分录行
     * @param supplierentryHis 历史供应商分录行
     * @param bidsection       当前单据供应商对应标段
     * @param bidsectionHis    历史供应商对应标段
     */
    protected void setOpenPrice(DynamicObject supplierentry, DynamicObject supplierentryHis,
                                DynamicObject bidsection, DynamicObject bidsectionHis, String appId) {
        // 获取供应商id
        Object thisSupplierPK = supplierentry.getDynamicObject("supplier").getPkValue();
        // Deposit, tender date, invalid reason, manager and workday come straight from the history
        // row.
        supplierentry.set("supplier_deposittype", supplierentryHis.get("supplier_deposittype"));
        supplierentry.set("supplier_deposit", supplierentryHis.get("supplier_deposit"));

        supplierentry.set("supplier_tenderdate", supplierentryHis.get("supplier_tenderdate"));
        supplierentry.set("supplier_invalidreason", supplierentryHis.get("supplier_invalidreason"));

        supplierentry.set("supplier_manager", supplierentryHis.get("supplier_manager"));
        supplierentry.set("supplier_workday", supplierentryHis.get("supplier_workday"));

        // 附件
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_techattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_techattach"));
        // copyAttach appends, so rows already on the target stay and the history attachments are
        // added after them.
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_comattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_comattach"));
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_tenattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_tenattach"));
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_otherattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_otherattach"));

        // 报价信息
        supplierentry.set("supplier_tenderprice", supplierentryHis.get("supplier_tenderprice"));
        // Quote fields are copied as stored, with the tax rate read as a BigDecimal.
        supplierentry.set("supplier_taxrate", supplierentryHis.getBigDecimal("supplier_taxrate"));
        supplierentry.set("supplier_pricevat", supplierentryHis.get("supplier_pricevat"));
        supplierentry.set("supplier_exceptvat", supplierentryHis.get("supplier_exceptvat"));
        supplierentry.set("supplier_rate", supplierentryHis.get("supplier_rate"));
        supplierentry.set("purdetail", supplierentryHis.get("purdetail"));

        // 其他信息
        supplierentry.set("supplier_illustration", supplierentryHis.get("supplier_illustration"));
        supplierentry.set("supplier_comment", supplierentryHis.get("supplier_comment"));

        // 此供应商的更新标段分录的 供应商详情
        DynamicObjectCollection supplierDetailHisColl = bidsectionHis.getDynamicObjectCollection("supplierdetail");
        DynamicObjectCollection supplierDetailColl = bidsection
                .getDynamicObjectCollection("supplierdetail");
        // 删除此供应商 原有的 供应商详情
        Iterator<DynamicObject> iterator = supplierDetailColl.iterator();
        // This supplier's current detail rows are removed first, then the history rows for the
        // same supplier are added with their seq values. Other suppliers' details are left alone.
        while (iterator.hasNext()) {
            DynamicObject it = iterator.next();
            if (it.getDynamicObject("pursupplier").getPkValue().equals(thisSupplierPK)) {
                iterator.remove();
            }
        }
        // 将该标段分录原有的详情删除后，重新添加
        for (DynamicObject supplierDetailHisRow : supplierDetailHisColl) {
            if (supplierDetailHisRow.getDynamicObject("pursupplier").getPkValue().equals(thisSupplierPK)) {
                DynamicObject addNew = supplierDetailColl.addNew();
                addNew.set("seq", supplierDetailHisRow.get("seq"));
                addNew.set("pursupplier", supplierDetailHisRow.get("pursupplier"));
                addNew.set("purentrycontent", supplierDetailHisRow.get("purentrycontent"));
                addNew.set("purentryproject", supplierDetailHisRow.get("purentryproject"));
                addNew.set("materialid", supplierDetailHisRow.get("materialid"));
                addNew.set("baseunit", supplierDetailHisRow.get("baseunit"));
                addNew.set("materialdes", supplierDetailHisRow.get("materialdes"));
                addNew.set("qty", supplierDetailHisRow.get("qty"));
                addNew.set("inclutaxprice", supplierDetailHisRow.get("inclutaxprice"));

                addNew.set("inclutaxamount", supplierDetailHisRow.get("inclutaxamount"));
                addNew.set("bd_taxrate", supplierDetailHisRow.get("bd_taxrate"));
                addNew.set("taxrate", supplierDetailHisRow.get("taxrate"));
                addNew.set("taxamount", supplierDetailHisRow.get("taxamount"));
                addNew.set("excepttaxamount", supplierDetailHisRow.get("excepttaxamount"));
                addNew.set("costrate", supplierDetailHisRow.get("costrate"));
                // List number, list name and resource item are copied only for rebm.
                if (StringUtils.equals("rebm", appId)) {
                    addNew.set("listnumber", supplierDetailHisRow.get("listnumber"));
                    addNew.set("listname", supplierDetailHisRow.get("listname"));
                    addNew.set("resourceitem", supplierDetailHisRow.get("resourceitem"));
                }
            }
        }
    }

    /**
     * @param newAttachFiles 目标附件集合
     * @param oldAttachFiles 源附件集合
     */
    protected void copyAttach(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {
        // Appends one row per source row that references the same fbasedataid. Unlike
        // copyFileAtoB, the target is not cleared first.
        oldAttachFiles.stream().forEach(item -> {
            DynamicObject inviteAttach = newAttachFiles.addNew();
            // copy attach
            inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
        });
    }

    /**
     * @param newOne 开标界面商务分录信息进行更新操作
     * @param appId
     */
    public void setBusPriceNew(DynamicObject newOne, String appId) {
        // 取出对应的项目信息
        DynamicObject bidProject = newOne.getDynamicObject("bidproject");
        // 项目是否有商务谈判步骤
        boolean isBidBusTalk = bidProject.getBoolean("bidbustalk");
        // Runs only when the project has the bidbustalk step.
        if (isBidBusTalk == true) {
            // 查询已审核或已完成、且未重新开标的商务谈判单
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
            // Talks must be AUDITED or COMPLETE and have is_again_bidding 0 or blank, meaning not
            // yet marked by an earlier opening. They are sorted by judge_num ascending.
            qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal())
                    .or(new QFilter("billstatus", "=", BillStatusEnum.COMPLETE.getVal())));
            qFilter.and(new QFilter("is_again_bidding", "=", "0")
                    .or(new QFilter("is_again_bidding", "=", ' ')));
            // The query always reads bid_bustalk. For rebm, each id found is then loaded from
            // rebm_bustalk.
            DynamicObjectCollection busTalkList = QueryServiceHelper.query("bid_bustalk",
                    "id,billstatus,is_again_bidding", new QFilter[]{qFilter}, "judge_num asc");
            // 定义容器，供应商分录
            HashMap<String, DynamicObject> busSupMap = new HashMap<String, DynamicObject>();
            // 定义容器，供应商详情
            HashMap<String, DynamicObject> busSupDetailMap = new HashMap<String, DynamicObject>();
            if (!CollectionUtils.isEmpty(busTalkList)) {
                // 所有商务谈判单
                List<DynamicObject> allBusTalkList = new ArrayList<DynamicObject>();
                for (DynamicObject busTalkRow : busTalkList) {
                    DynamicObject busTalk = null;
                    if (StringUtils.equals("rebm", appId)) {
                        busTalk = BusinessDataServiceHelper.loadSingle(Long.valueOf(busTalkRow.getLong("id")), "rebm_bustalk");
                    } else {
                        busTalk = this.bidBustalkService.getBustalkById(Long.valueOf(busTalkRow.getLong("id")));
                    }
                    DynamicObjectCollection bidBusSections = busTalk.getDynamicObjectCollection("bidsection");
                    if (!CollectionUtils.isEmpty(bidBusSections)) {
                        for (DynamicObject bidBusSection : bidBusSections) {
                            String sectionName = bidBusSection.getString("sectionname");
                            // 将供应商分录添入map中
                            DynamicObjectCollection supplierEntryList = bidBusSection
                                    .getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierEntry : supplierEntryList) {
                                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                if (supplier != null) {
                                    // Key is section name followed by supplier id. Later talks
                                    // overwrite earlier ones, so for each pair the talk with the
                                    // highest judge_num wins.
                                    busSupMap.put(sectionName + supplier.getString("id"), supplierEntry);
                                }
                            }
                            // 将供应商详情添入map中
                            DynamicObjectCollection supplierDetailList = bidBusSection
                                    .getDynamicObjectCollection("supplierdetail");
                            for (DynamicObject supplierDetail : supplierDetailList) {
                                // Detail rows are keyed with createKey, the same function used to
                                // look them up below, so both sides must have matching section
                                // names and references.
                                String key = createKey(bidBusSection, supplierDetail, appId);
                                busSupDetailMap.put(key, supplierDetail);
                            }
                        }
                    }
                    allBusTalkList.add(busTalk);
                }
                // 更新开标供应商报价、附件信息
                DynamicObjectCollection bidSectionList = newOne.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidSection : bidSectionList) {
                    String sectionName = bidSection.getString("sectionname");
                    DynamicObjectCollection supplierEntryList = bidSection
                            .getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryList) {
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        if (supplier != null && !CollectionUtils.isEmpty(busSupMap)) {
                            // Talk fields map onto the supplier row: new_price to tender price,
                            // taxrate, pricevat, bus_exceptvat to the price without VAT, newrate
                            // to the rate, and purdetail. The talk attachments are appended to the
                            // technical and commercial attachments.
                            DynamicObject supplierEntryBus = busSupMap.get(sectionName + supplier.getString("id"));
                            if (supplierEntryBus != null) {
                                supplierEntryBus.getDynamicObject("supplier");
                                // 更新供应商报价 税额信息
                                supplierEntry.set("supplier_tenderprice",
                                        supplierEntryBus.getBigDecimal("new_price"));
                                supplierEntry.set("supplier_taxrate", supplierEntryBus.getBigDecimal("taxrate"));
                                supplierEntry.set("supplier_pricevat", supplierEntryBus.get("pricevat"));
                                supplierEntry.set("supplier_exceptvat",
                                        supplierEntryBus.getBigDecimal("bus_exceptvat"));
                                supplierEntry.set("supplier_rate", supplierEntryBus.get("newrate"));
                                supplierEntry.set("purdetail", supplierEntryBus.get("purdetail"));
                                // 复制附件信息
                                copyAttach(supplierEntry.getDynamicObjectCollection("supplier_techattach"),
                                        supplierEntryBus.getDynamicObjectCollection("technology_new"));
                                copyAttach(supplierEntry.getDynamicObjectCollection("supplier_comattach"),
                                        supplierEntryBus.getDynamicObjectCollection("business_new"));
                            }
                        }
                    }
                    // 找到最新开标单的供应商详情分录
                    DynamicObjectCollection supplierDetailList = bidSection
                            .getDynamicObjectCollection("supplierdetail");
                    // Each detail row is matched by createKey. Rows with no matching talk detail
                    // are left unchanged by updateSupplierDetailBusNew.
                    supplierDetailList.stream().forEach(item -> {
                        String key = createKey(bidSection, item, appId);
                        DynamicObject supplierDetailBus = busSupDetailMap.get(key);
                        updateSupplierDetailBusNew(supplierDetailBus, item);
                    });
                }
                // 最后一步，将所有商务谈判单反写为已经开标
                if (!CollectionUtils.isEmpty(allBusTalkList)) {
                    // Every loaded talk is set to 1 and updated, so the next opening's query no
                    // longer returns it.
                    for (DynamicObject busTalk : allBusTalkList) {
                        busTalk.set("is_again_bidding", "1");
                    }
                    DynamicObject[] allBusTalkArray = new DynamicObject[allBusTalkList.size()];
                    allBusTalkList.toArray(allBusTalkArray);
                    SaveServiceHelper.update(allBusTalkArray);
                }
            }
        }
    }

    protected String createKey(DynamicObject bidBusSection, DynamicObject supplierDetail, String appId) {
        // Joins section name, supplier id, content, material id, project id and description with
        // |, and adds the resource item id for rebm. Nulls become empty, e.g. Lot1|1001||2002||
        // for supplier 1001 and material 2002 with no content, project or description.
        StringJoiner stringJoiner = new StringJoiner("|");
        stringJoiner.add(bidBusSection.getString("sectionname"));
        stringJoiner.add(supplierDetail.getDynamicObject("pursupplier") == null ? ""
                : supplierDetail.getDynamicObject("pursupplier").getString("id"));
        stringJoiner.add(
                StringUtils.isEmpty(supplierDetail.getString("purentrycontent")) ? ""
                        : supplierDetail.getString("purentrycontent"));
        stringJoiner.add(supplierDetail.getDynamicObject("materialid") == null ? ""
                : supplierDetail.getDynamicObject("materialid").getString("id"));
        stringJoiner.add(supplierDetail.getDynamicObject("purentryproject") == null ? ""
                : supplierDetail.getDynamicObject("purentryproject").getString("id"));
        stringJoiner.add(supplierDetail.getString("materialdes") == null ? ""
                : supplierDetail.getString("materialdes"));
        if ("rebm".equals(appId)) {
            stringJoiner.add(supplierDetail.getDynamicObject("resourceitem") == null ? ""
                    : supplierDetail.getDynamicObject("resourceitem").getString("id"));
        }
        return stringJoiner.toString();
    }

    /**
     * Maps talk supplier-row prices onto a detail row: new_price to inclutaxamount, pricevat to
     * taxamount, bus_exceptvat to excepttaxamount and newrate to costrate.
     */
    protected void updateSupplierDetailBus(DynamicObject supplierEntryBus,
                                           DynamicObject supplierDetail) {
        // 更新开标详情分录
        supplierDetail.set("inclutaxamount", supplierEntryBus.getBigDecimal("new_price"));
        supplierDetail.set("taxrate", supplierEntryBus.get("taxrate"));
        supplierDetail.set("taxamount", supplierEntryBus.get("pricevat"));
        supplierDetail.set("excepttaxamount", supplierEntryBus.getBigDecimal("bus_exceptvat"));
        supplierDetail.set("costrate", supplierEntryBus.get("newrate"));
    }

    /**
     * A null talk detail leaves the row unchanged. Otherwise the talk's staxrate feeds taxrate,
     * and the other fields keep their names.
     */
    protected void updateSupplierDetailBusNew(DynamicObject supplierDetailBus, DynamicObject supplierDetail) {
        if (supplierDetailBus == null) {
            return;
        }
        supplierDetail.set("inclutaxprice", supplierDetailBus.getBigDecimal("inclutaxprice"));
        supplierDetail.set("inclutaxamount", supplierDetailBus.getBigDecimal("inclutaxamount"));
        supplierDetail.set("taxrate", supplierDetailBus.get("staxrate"));
        supplierDetail.set("bd_taxrate", supplierDetailBus.get("bd_taxrate"));
        supplierDetail.set("taxamount", supplierDetailBus.get("taxamount"));
        supplierDetail.set("excepttaxamount", supplierDetailBus.getBigDecimal("excepttaxamount"));
        supplierDetail.set("costrate", supplierDetailBus.get("costrate"));
    }

    /**
     * 设置问题澄清单中的报价
     *
     * @param bidsection         当前标段
     * @param supplierEntry      开标供应商清单分录行--存放供应商投标报价信息
     * @param appId              应用编码
     * @param bidproject         项目
     * @param supplierDetailList 供应商详情(供应商清单底下的)
     * @param opentype           开标方式
     */
    protected void setQuestionPrice(DynamicObject bidsection, DynamicObject supplierEntry, String appId,
            DynamicObject bidproject, DynamicObjectCollection supplierDetailList, String opentype) {
        // Clarification prices apply only when the project has the bidevaluation step.
        boolean isBidEvaluation = bidproject.getBoolean("bidevaluation");
        if (isBidEvaluation) {
            // 是否启用多标段
            boolean enablemultisection = bidproject.getBoolean("enablemultisection");
            // 获取当前标段名称
            String sectionName = bidsection.getString("sectionname");
            // 供应商
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            // Fetches the newest unmarked clarification for this supplier, narrowed by section
            // name when multiple sections are enabled.
            DynamicObject clarifyNewData = getDataFromlatestData(bidproject.getPkValue(),
                    supplier.getPkValue(), enablemultisection, sectionName, opentype);
            if (clarifyNewData != null) {
                // For any open type except TECHNICAL, the quote, manager and workday are replaced:
                // tenderprice, pricevat, tax, notaxtenderprice and rate feed tender price, tax
                // rate, price VAT, price without VAT and rate.
                if (!"TECHNICAL".equals(opentype)) {
                    // 交易信息
                    supplierEntry.set("supplier_tenderprice", clarifyNewData.getBigDecimal("tenderprice"));
                    supplierEntry.set("supplier_taxrate", clarifyNewData.getBigDecimal("pricevat"));
                    supplierEntry.set("supplier_pricevat", clarifyNewData.get("tax"));
                    supplierEntry.set("supplier_exceptvat", clarifyNewData.getBigDecimal("notaxtenderprice"));
                    supplierEntry.set("supplier_rate", clarifyNewData.get("rate"));
                    supplierEntry.set("supplier_manager", clarifyNewData.get("projectmanage"));
                    supplierEntry.set("supplier_workday", clarifyNewData.get("workday"));
                    // 澄清类型 商务技术多种
                    String clarifytype = clarifyNewData.getString("clarifytype");
                    // Technical attachments are taken unless the clarification type is BUSSINESS.
                    // Commercial and other attachments are always taken, each replacing the target
                    // entry.
                    if (!"BUSSINESS".equals(clarifytype)) {
                        copyFileAtoB(clarifyNewData, supplierEntry, "supplier_techattach");
                    }
                    copyFileAtoB(clarifyNewData, supplierEntry, "supplier_comattach");
                    copyFileAtoB(clarifyNewData, supplierEntry, "supplier_otherattach");
                    // 各供应商各标段的含税单价的复制
                    DynamicObjectCollection clarifyBidsection = clarifyNewData.getDynamicObjectCollection("bidsection");
                    Map<String, DynamicObject> incluTaxPriceMap = new HashMap<>(16);
                    // Only clarification sections whose name equals the current one, ignoring
                    // case, feed the map. Keys are the current section name plus getDetailKey,
                    // which the filtered update below rebuilds for this supplier's detail rows.
                    clarifyBidsection.forEach(section -> {
                        String sectionname = section.getString("sectionname");
                        // 只处理当前标段
                        if (!sectionname.equalsIgnoreCase(sectionName)) {
                            return;
                        }
                        DynamicObjectCollection supplierdetail = section.getDynamicObjectCollection("supplierdetail");
                        supplierdetail.forEach(sup -> {
                            String detailKey = getDetailKey(sup, appId);
                            incluTaxPriceMap.put(sectionName + detailKey, sup);
                        });
                    });
                    // 循环获取当前供应商下分录.更新含税单价、含税金额
                    supplierDetailList.stream().filter(
                            item -> item.getDynamicObject("pursupplier").getPkValue().equals(supplier.getPkValue()))
                            .forEach(item -> updateSupplierDetailIncluTaxPrice(item, incluTaxPriceMap, appId, sectionName));
                } else {
                    // A technical opening takes only the technical attachments from the
                    // clarification.
                    copyFileAtoB(clarifyNewData, supplierEntry, "supplier_techattach");
                }
                // Setting is_again_bidding to 1 keeps this clarification out of later lookups by
                // getDataFromlatestData.
                clarifyNewData.set("is_again_bidding", "1");
                SaveServiceHelper.update(clarifyNewData);
            }
        }
    }

    /**
     * Copies price and tax fields from the matching clarification detail. A row without a match
     * keeps its values.
     */
    protected void updateSupplierDetailIncluTaxPrice(DynamicObject item, Map<String, DynamicObject> incluTaxPriceMap,
            String appId, String sectionname) {
        // 拼接规则
        String detailKey = getDetailKey(item, appId);
        // 如果map中包含本供应商就更新
        DynamicObject entryRow = incluTaxPriceMap.get(sectionname + detailKey);
        if (entryRow != null) {
            // 含税单价、含税金额
            item.set("inclutaxprice", entryRow.getBigDecimal("inclutaxprice"));
            item.set("inclutaxamount", entryRow.getBigDecimal("inclutaxamount"));
            item.set("taxrate", entryRow.getBigDecimal("taxrate"));
            item.set("bd_taxrate", entryRow.get("bd_taxrate"));
            item.set("taxamount", entryRow.get("taxamount"));
            item.set("excepttaxamount", entryRow.getBigDecimal("excepttaxamount"));
            item.set("costrate", entryRow.get("costrate"));
        }
    }

    /**
     * 拼接供应商详情行的匹配key
     */
    protected String getDetailKey(DynamicObject sup, String appId) {
        // Concatenates content, supplier pk, project pk, the rebm resource item pk and material pk
        // without separators, skipping nulls. E.g. content Pipe, supplier 11, project 22 and
        // material 33 give Pipe112233.
        StringBuilder sb = new StringBuilder();
        String purentrycontent = sup.getString("purentrycontent");
        if (purentrycontent != null) {
            sb.append(purentrycontent);
        }
        DynamicObject pursupplier = sup.getDynamicObject("pursupplier");
        if (pursupplier != null) {
            sb.append(pursupplier.getPkValue());
        }
        DynamicObject purentryproject = sup.getDynamicObject("purentryproject");
        if (purentryproject != null) {
            sb.append(purentryproject.getPkValue());
        }
        if ("rebm".equals(appId)) {
            DynamicObject resourceitem = sup.getDynamicObject("resourceitem");
            if (resourceitem != null) {
                sb.append(resourceitem.getPkValue());
            }
        }
        DynamicObject materialid = sup.getDynamicObject("materialid");
        if (materialid != null) {
            sb.append(materialid.getPkValue());
        }
        return sb.toString();
    }

    /**
     * @param clarifyNewData 澄清单据
     * @param supplierEntry  供应商分录行
     * @param type           附件类型
     */
    @SuppressWarnings("unchecked")
    protected void copyFileAtoB(DynamicObject clarifyNewData, DynamicObject supplierEntry, String type) {
        // Unlike copyAttach, the target entry is cleared and then refilled from the
        // clarification's attachment panel.
        if (clarifyNewData != null) {
            List<Map<String, Object>> attachmentList;
            String attachment = "techattachment";
            // supplier_techattach, supplier_comattach and supplier_otherattach map to
            // techattachment, commercattachment and otherattachment. Any other field name falls
            // back to techattachment.
            switch (type) {
                case "supplier_techattach":
                    attachment = "techattachment";
                    break;
                case "supplier_comattach":
                    attachment = "commercattachment";
                    break;
                case "supplier_otherattach":
                    attachment = "otherattachment";
                    break;
                default:
                    break;
            }
            // Attachments are read by the clarification's entity name and pk and converted by
            // BidFileHelper into values for the fbasedataid field.
            attachmentList = AttachmentServiceHelper.getAttachments(clarifyNewData.getDynamicObjectType().getName(),
                    clarifyNewData.getPkValue(), attachment);
            List<DynamicObject> attachments = BidFileHelper.copyToEntryAttachment(attachmentList);

            DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(type);
            inviteAttachFiles.clear();
            attachments.stream().forEach(item -> {
                DynamicObject inviteAttach = inviteAttachFiles.addNew();
                // copy attach
                inviteAttach.set("fbasedataid", item);
            });
        }
    }

    /**
     * 获取问题澄清单最新数据
     *
     * @param bidProjectId          项目id
     * @param supplierId            供应商id
     * @param enablemultisection    是否启用多标段
     * @param sectionName
     * @param opentype
     * @return 最新的澄清单据，没有则返回null
     */
    public DynamicObject getDataFromlatestData(Object bidProjectId, Object supplierId,
                                               boolean enablemultisection, String sectionName, String opentype) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProjectId);
        // 获取实体
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        // The clarification form follows the project's entitytypeid: bid_project uses
        // bid_questionclarify and anything else uses rebm_questionclarify, which also loads
        // resourceitem.
        String entryEntity = project.getString("entitytypeid");
        // 澄清供应商
        QFilter supplierFilter = new QFilter("clarifysupplier", "like",
                supplierId + "%");
        // clarifysupplier must start with the supplier id and, when multiple sections are enabled,
        // also end with the section name.
        if (enablemultisection) {
            // 多标段添加条件
            supplierFilter
                    .and(new QFilter("clarifysupplier", "like", "%" + sectionName));
        }
        QFilter billstatusFilter = new QFilter("billstatus", "=",
                ClarifyStatusEnum.CLARIFIED.getValue());
        // 澄清类型为 商务或多种
        QFilter clarifyTypeFilter = new QFilter("clarifytype", "=",
                BidOpenTypeEnum.BUSSINESS.getValue())
                .or(new QFilter("clarifytype", "=",
                        BidOpenTypeEnum.MULTI.getValue()));
        // Non-technical openings match BUSSINESS or MULTI clarifications; a technical opening
        // matches only TECHNICAL.
        if ("TECHNICAL".equals(opentype)) {
            clarifyTypeFilter = new QFilter("clarifytype", "=",
                    BidOpenTypeEnum.TECHNICAL.getValue());
        }
        // 重新报价标识为是
        QFilter resubmisstendersFilter = new QFilter("resubmisstenders", "=", Boolean.TRUE);
        // 是否重新开标
        QFilter isagainBiddingFilter = new QFilter("is_again_bidding", "=", "0")
                .or(new QFilter("is_again_bidding", "=", ' '));
        // Sorted by newest submission. All filters must hold: status CLARIFIED, resubmisstenders
        // true and is_again_bidding 0 or blank. Only the first row is returned, or null when none
        // match.
        String orderBys = "submitdate desc";

        int top = 1;

        DynamicObject[] latestDatas = null;

        String questionclarify = null;
        String selectProperties = "";
        if ("bid_project".equals(entryEntity)) {
            questionclarify = "bid_questionclarify";
            selectProperties = "id,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,projectmanage,workday," +
                    "is_again_bidding,clarifytype,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent"
                    + ",supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,"
                    + "supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.bd_taxrate,supplierdetail.taxamount,"
                    + "supplierdetail.excepttaxamount,supplierdetail.costrate";
        } else {
            questionclarify = "rebm_questionclarify";
            selectProperties = "id,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,projectmanage,workday,"
                    + "is_again_bidding,clarifytype,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,"
                    + "supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,"
                    + "supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.bd_taxrate,supplierdetail.taxamount,"
                    + "supplierdetail.excepttaxamount,supplierdetail.costrate,supplierdetail.resourceitem";
        }
        latestDatas = BusinessDataServiceHelper.load(questionclarify,
                selectProperties,
                new QFilter[]{bidProjectFilter, supplierFilter, billstatusFilter, clarifyTypeFilter,
                        resubmisstendersFilter, isagainBiddingFilter}, orderBys);

        if (latestDatas.length > 0) {
            return latestDatas[0];
        }
        return null;
    }

    /**
     * 数字转中文
     *
     * @param str 数字的字符串
     * @return 中文数字
     */
    public static String toChinese(String str) {
        // Indexed by digit value 0 to 9; the input must contain only decimal digits.
        String[] digits = {ResManager.loadKDString("零", "BidOpenServiceImpl_4", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("一", "BidOpenServiceImpl_5", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("二", "BidOpenServiceImpl_6", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("三", "BidOpenServiceImpl_7", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("四", "BidOpenServiceImpl_8", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("五", "BidOpenServiceImpl_9", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("六", "BidOpenServiceImpl_10", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("七", "BidOpenServiceImpl_11", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("八", "BidOpenServiceImpl_12", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("九", "BidOpenServiceImpl_13", "scm-bid-business", new Object[0])};
        // Units are indexed by distance from the last digit minus one, from tens at index 0 up to
        // index 10, so the input may have at most 12 digits.
        String[] units = {ResManager.loadKDString("十", "BidOpenServiceImpl_14", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("百", "BidOpenServiceImpl_15", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "BidOpenServiceImpl_16", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("万", "BidOpenServiceImpl_17", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("十", "BidOpenServiceImpl_14", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("百", "BidOpenServiceImpl_15", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "BidOpenServiceImpl_16", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("亿", "BidOpenServiceImpl_18", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("十", "BidOpenServiceImpl_14", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("百", "BidOpenServiceImpl_15", "scm-bid-business", new Object[0]),
                ResManager.loadKDString("千", "BidOpenServiceImpl_16", "scm-bid-business", new Object[0])};
        StringBuilder result = new StringBuilder();
        int n = str.length();
        // Each non-zero digit before the last gets its unit. A zero is written only when it is the
        // only digit or the next digit is non-zero. E.g. 105 gives 一百零五, 10 gives 一十, 12 gives 一十二
        // and 0 gives 零.
        for (int i = 0; i < n; i++) {
            // 得到数字
            int num = str.charAt(i) - '0';
            // 不为最后一位且数字不为0加上单位
            if (i != n - 1 && num != 0) {
                String temp = digits[num] + units[n - 2 - i];
                result.append(temp);
            } else if (num != 0 || n == 1 || (i < n - 1 && str.charAt(i + 1) != '0')) {
                result.append(digits[num]);
            }
        }

        return result.toString();
    }

    /**
     * 根据项目ID获取开标单
     */
    public DynamicObject[] getBidOpenArrayByProjectId(Object bidProjectId) {
        // No status filter, so bills in every status, XX included, are returned. The form id comes
        // from FormTypeConstants for this class.
        return BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                "billstatus,createtime,opentype",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
    }

    /**
     * 通过Id获取开标单
     *
     * @param id 开标单流水号ID
     */
    @Override
    public DynamicObject getBidOpenById(Long id) {
        // Always loads from bid_bidopen; getBidOpenByIdAndType handles other applications.
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidopen");
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    @Override
    public DynamicObject getBidOpenByIdAndType(Long id, String appId) {
        // The form id is appId followed by _bidopen, e.g. rebm_bidopen. The id query runs first,
        // so a missing id returns null without a full load.
        DynamicObject bidopen = QueryServiceHelper.queryOne(appId + "_bidopen", "id", new QFilter[]{new QFilter("id", "=", id)});
        if (bidopen == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(appId + "_bidopen"));
    }

    /**
     * 通过ID获取开标单，查询基本信息
     *
     * @param id             开标单流水号ID
     * @param selectedFields 要查询的字段
     */
    @Override
    public DynamicObject getBidOpenById(Long id, String selectedFields) {
        // 设置查询条件
        QFilter qFilter = new QFilter("id", "=", id);
        // Reads only selectedFields through a query rather than a full load.
        return QueryServiceHelper.queryOne("bid_bidopen",
                selectedFields, new QFilter[]{qFilter});
    }

    /**
     * 通过ID获取开标单，查询基本信息
     *
     * @param id 开标单流水号ID
     */
    @Override
    public DynamicObject getAllBidOpenById(Long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidopen");
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    /**
     * 开标单标识
     */
    @Override
    public String getFormId() {
        return "bid_bidopen";
    }

    /**
     * 更新文件数量
     *
     * @param id            单据id
     * @param sectionId     标段id
     * @param supplierId    供应商id
     * @param clickFieldName     附件字段名
     * @param size          附件数
     */
    @Override
    public void updateFileNumber(Long id, Long sectionId, Long supplierId, String clickFieldName, int size) {
        // Finds the supplier row by section id and supplier id, then loads and saves just that
        // entry row with the new count in clickFieldName.
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidopen");
        EntityType entityType = type.getAllEntities()
                .get("supplierentry");
        Long pkId = null;
        // 获取单据数据
        DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(id, type);
        if (mainObject != null) {
            DynamicObjectCollection sectionColl = mainObject.getDynamicObjectCollection("bidsection");
            for (DynamicObject tempSection : sectionColl) {
                Long tempSectionId = tempSection.getLong("id");
                // Ids are compared through longValue, because == on Long objects compares
                // references. The break ends only the supplier loop.
                if (tempSectionId.longValue() == sectionId.longValue()) {
                    DynamicObjectCollection supplierColl = tempSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject tempSupplier : supplierColl) {
                        Long tempSupplierId = tempSupplier.getLong("supplier.id");
                        if (tempSupplierId.longValue() == supplierId.longValue()) {
                            pkId = tempSupplier.getLong("id");
                            break;
                        }
                    }
                }
            }
        }
        // Nothing is saved when no row matched or the matched row id is 0.
        if (!(pkId == null || pkId == 0)) {
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkId, entityType);
            // 设置文件数量
            entry.set(clickFieldName, size);
            BusinessDataServiceHelper.save(entityType, new Object[]{entry});
        }
    }

    /**
     * 删除无用的文件
     */
    @Override
    public void deleteUselessFile(Long id, Boolean enable) {
        // The bill's entitytypeid is read first to choose bid or rebm. Any other prefix leaves
        // open null, and nothing is deleted.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(id, "bid_bidopen", "id,entitytypeid");
        String entityTypePre = tempObj.getString("entitytypeid").split("_")[0];
        DynamicObject open = null;
        if ("bid".equals(entityTypePre)) {
            open = this.getBidOpenById(id);
        } else if ("rebm".equals(entityTypePre)) {
            open = BusinessDataServiceHelper.loadSingle(id, "rebm_bidopen");
        }
        QFilter qFilter = null;
        if (open != null) {
            // 单据状态
            String status = open.getString("billstatus");
            // 定义要保留的文件ID合集
            List<Long> list = new ArrayList<>();
            List<Long> sections = new ArrayList<>();
            // In status DISBEGIN the bill is re-saved, and when enable is false every
            // bid_supplier_file record of its sections is deleted.
            if (StringUtils.equals(status, BillStatusEnum.DISBEGIN.getVal())) {
                DynamicObjectCollection openSections = open.getDynamicObjectCollection("bidsection");
                for (DynamicObject openSection : openSections) {
                    sections.add(Long.valueOf(openSection.getLong("id")));
                }
                SaveServiceHelper.save(new DynamicObject[]{open});
                if (!enable) {
                    qFilter = new QFilter("sectionid", "in", sections);
                }
            } else if (StringUtils.equals(status, BillStatusEnum.SAVE.getVal())) {
                // In status SAVE, for each supplier and section, the one record per file kind
                // returned by fileService is kept, and every other record of those sections is
                // deleted. Any other status deletes nothing.
                DynamicObjectCollection openSections = open.getDynamicObjectCollection("bidsection");
                for (DynamicObject openSection : openSections) {
                    Long sectionId = openSection.getLong("id");
                    sections.add(sectionId);
                    DynamicObjectCollection suppliers = openSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplier : suppliers) {
                        Long supplierId = null;
                        // If a supplier id cannot be read, the method returns at once and deletes
                        // nothing.
                        try {
                            supplierId = supplier.getLong("supplier.id");
                        } catch (Exception e1) {
                            return;
                        }
                        DynamicObject tech = fileService.getOneFileRecordByIds(supplierId, sectionId, "techFile",
                                "id");
                        DynamicObject com = fileService.getOneFileRecordByIds(supplierId, sectionId, "comFile",
                                "id");
                        DynamicObject ten = fileService.getOneFileRecordByIds(supplierId, sectionId, "tenFile",
                                "id");
                        DynamicObject other = fileService.getOneFileRecordByIds(supplierId, sectionId, "otherFile",
                                "id");
                        if (tech != null) {
                            list.add(Long.valueOf(tech.getLong("id")));
                        }
                        if (com != null) {
                            list.add(Long.valueOf(com.getLong("id")));
                        }
                        if (ten != null) {
                            list.add(Long.valueOf(ten.getLong("id")));
                        }
                        if (other != null) {
                            list.add(Long.valueOf(other.getLong("id")));
                        }
                    }
                }
                qFilter = new QFilter("sectionid", "in", sections.toArray());
                qFilter.and(new QFilter("id", "not in", list.toArray()));
            }
        }
        if (qFilter != null) {
            DeleteServiceHelper.delete("bid_supplier_file", new QFilter[]{qFilter});
        }
    }

    /**
     * 作废开标小组
     *
     * @param projectId
     */
    @Override
    public void invalidProficients(Long projectId) {
        // 获取开标信息
        DynamicObject bidopen = getBidOpenByProjectId(projectId);
        // 获取项目信息
        DynamicObject project = bidProjectService.getBidProjectAllById(projectId);
        // Members are removed only while the bill is in status OPEN. Each group member is deleted
        // through proficientService, with the project passed along.
        if (bidopen != null) {
            // 查询开标小组
            DynamicObjectCollection beforeColls = bidopen.getDynamicObjectCollection("bidopen_proficient");
            String billstatus = bidopen.getString("billstatus");
            if (StringUtils.equals(billstatus, BillStatusEnum.OPEN.getVal())) {
                for (DynamicObject beforeColl : beforeColls) {
                    DynamicObject tempProficient = beforeColl.getDynamicObject("proficient");
                    Long tempProfiId = tempProficient.getLong("id");
                    proficientService.deleteProficientProByField(tempProfiId, project);
                }
            }
        }
    }

    /**
     * 开标通知消息
     *
     * @param bidProject
     * @param openType
     */
    public void sendMessage(DynamicObject bidProject, String openType) {
        HashMap<String, Object> msgParam = new HashMap<>();
        String content = "";
        // The app prefix of the project's entitytypeid decides whether formId is bid_bidopen or
        // rebm_bidopen.
        String appid = bidProject.getString("entitytypeid").split("_")[0];
        // 业务类型编码：消息标题、消息正文、业务办理环节
        String notifyType = null;
        // MULTI, BUSSINESS and TECHNICAL each choose their own notify type and template scene. Any
        // other value leaves notifyType null.
        if (StringUtils.equals(BidOpenTypeEnum.MULTI.getValue(), openType)) {
            notifyType = MessageChannelUtil.getNotifyType("createbidunopen", "bid_bidopen");
            content = String
                    .format(ResManager.loadKDString("您好，您参与的<%s>项目已进入开标业务办理环节，请及时处理。",
                            "BidOpenServiceImpl_25", "scm-bid-business", new Object[0]),
                            bidProject.getString("name"));
            msgParam.put("tplScene", "createbidunopen");
            msgParam.put("appId", appid);
        }
        if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
            notifyType = MessageChannelUtil.getNotifyType("createbidbuopen", "bid_bidopen");
            content = String.format(
                    ResManager.loadKDString("您好，您参与的<%s>项目已进入商务标开标业务办理环节，请及时处理。",
                            "BidOpenServiceImpl_26", "scm-bid-business", new Object[0]),
                    bidProject.getString("name"));
            msgParam.put("tplScene", "createbidbuopen");
            msgParam.put("appId", appid);
        }
        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
            openType = BidOpenTypeEnum.TECHNICAL.getValue();
            notifyType = MessageChannelUtil.getNotifyType("createbidteopen", "bid_bidopen");
            content = String.format(
                    ResManager.loadKDString("您好，您参与的<%s>项目已进入技术标开标业务办理环节，请及时处理。",
                            "BidOpenServiceImpl_27", "scm-bid-business", new Object[0]),
                    bidProject.getString("name"));
            msgParam.put("tplScene", "createbidteopen");
            msgParam.put("appId", appid);
        }
        if ("bid".equals(appid)) {
            msgParam.put("formId", "bid_bidopen");
        } else {
            msgParam.put("formId", "rebm_bidopen");
        }
        // Looks up this project's bill of the given open type outside status XX. If none exists,
        // the method returns before sending anything.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                "id",
                new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("opentype", "=", openType),
                        new QFilter("billstatus", "!=", "XX")});
        if (bidOpen == null)
            return;
        content = String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。",
                "BidOpenServiceImpl_28",
                "scm-bid-business", new Object[0]),
                bidProject.getString("name"));

        // 查询条件
        msgParam.put("id", bidOpen.getPkValue());
        msgParam.put("pkId", bidOpen.getPkValue());
        // title and content are passed as null; the notify type and the template scene travel
        // separately through notifyType and msgParam.
        msgParam.put("title", null);
        msgParam.put("operation", "save");
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        // 获取项目对象成员分录
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        // 定义用户对象集合
        HashSet<DynamicObject> memberSet = new HashSet<>();
        // 定义用户对象id集合
        List<Long> receiveUserIds = new ArrayList<>();

        // 遍历成员分录
        for (DynamicObject member : memberColl) {
            // Members are chosen by the codes in their comma-separated respbusiness: 06 for MULTI
            // or BUSSINESS, 11 for TECHNICAL and 12 for BUSSINESS. The HashSet keeps a member
            // listed under several codes only once.
            if (member.getString("respbusiness") != null) {
                String[] values = member.getString("respbusiness").split(",");
                if (values != null && values.length > 0) {
                    for (int m = 0; m < values.length; m++) {
                        if ("06".equals(values[m])) {
                            if (openType.equals(BidOpenTypeEnum.MULTI.getValue())
                                    || openType.equals(BidOpenTypeEnum.BUSSINESS.getValue()))
                                memberSet.add(member.getDynamicObject("user"));
                        }
                        if ("11".equals(values[m])) {
                            if (openType.equals(BidOpenTypeEnum.TECHNICAL.getValue()))
                                memberSet.add(member.getDynamicObject("user"));
                        }
                        if ("12".equals(values[m])) {
                            if (openType.equals(BidOpenTypeEnum.BUSSINESS.getValue()))
                                memberSet.add(member.getDynamicObject("user"));
                        }
                    }
                }
            }
        }
        if (!memberSet.isEmpty()) {
            for (DynamicObject user : memberSet) {
                receiveUserIds.add(Long.valueOf(user.getLong("id")));
            }
        }

        msgParam.put("msgentity", "bid_bidopen");
        msgParam.put("content", null);
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }


    /**
     * 重新投标后，将公告中新增的供应商补充到开标单
     */
    @Override
    public void updateBidOpenByReTender(long bidOpenId, long bidPublishId, long bidProjectId) {
        // Loads only the project fields needed to build material detail rows.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidProjectId),
                FormTypeConstants.getFormConstant("project", this.getClass()),
                "bidsection,sectionname,purentrycontent,purentryproject,materialid,materialdes,qty,"
                        + "controlamount,controlvat,ctrlamtexceptvat,purentryworkload,purentrycomment,entitytypeid");
        // 判断应用
        String appId = "bid";
        // Any project whose entitytypeid is not bid_project is handled as rebm.
        if (!bidProject.getString("entitytypeid").equals("bid_project")) {
            appId = "rebm";
        } else {
            appId = "bid";
        }
        // Every bill of the project is updated, whatever its status.
        DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load( appId+ "_" +
                        "bidopen",
                "bidsection,sectionname,supplierentry,supplierentry.seq,"
                        + "supplier,supplier_istender,suppliercontact,contactphone,supplier_deposittype,supplierdetail,"
                        + "supplierdetail.seq,pursupplier,purentrycontent,purentryproject,materialid,materialdes,qty",
                new QFilter[]{new QFilter("bidproject.id", "=", Long.valueOf(bidProjectId))});

        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidPublishId),
                appId + "_" +
                        "bidpublish",
                "bidsection,sectionname,supplierentry,supplier,suppliercontact,contactphone");

        Map<String, DynamicObject> bidPublishSectionMap = new HashMap<>();
        // 取出标段
        DynamicObjectCollection bidPublishSectionColl = bidPublish
                .getDynamicObjectCollection("bidsection");
        // Publish suppliers are keyed by section name, ###, then supplier pk, e.g. Lot1###1001.
        for (DynamicObject bidPublishSectionRow : bidPublishSectionColl) {
            // 标段名
            String bidPublishSectionName = bidPublishSectionRow.getLocaleString("sectionname")
                    .getLocaleValue();
            // 取出供应商
            DynamicObjectCollection supplierEntry = bidPublishSectionRow
                    .getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntryRow : supplierEntry) {
                DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                bidPublishSectionMap.put(bidPublishSectionName + "###" + supplier.getPkValue(),
                        supplierEntryRow);
            }
        }

        String mapKey = "";
        DynamicObjectCollection pSupplierDetails = null;
        // For each bill, the pairs already on it are removed from the map first, then the
        // remaining pairs of each section are added. Removal happens per bill, so a pair present
        // only on a later bill is still added to earlier ones.
        for (DynamicObject bidOpen : bidOpenArray) {
            // 取出标段
            DynamicObjectCollection bidOpenSectionColl = bidOpen
                    .getDynamicObjectCollection("bidsection");
            for (DynamicObject bidOpenSectionRow : bidOpenSectionColl) {
                // 标段名
                String bidOpenSectionName = bidOpenSectionRow.getLocaleString("sectionname")
                        .getLocaleValue();
                // 取出供应商
                DynamicObjectCollection supplierEntry = bidOpenSectionRow
                        .getDynamicObjectCollection("supplierentry");

                for (DynamicObject supplierEntryRow : supplierEntry) {
                    DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                    mapKey = bidOpenSectionName + "###" + supplier.getPkValue();
                    bidPublishSectionMap.remove(mapKey);
                }
            }
            // 取出标段
            for (DynamicObject bidOpenSectionRow : bidOpenSectionColl) {
                String bidOpenSectionName = bidOpenSectionRow.getLocaleString("sectionname")
                        .getLocaleValue();
                // Material details are fetched once per section of each bill.
                pSupplierDetails = bidProjectService.getMaDetailCollectionByProjectAndSec(bidProject,
                        bidOpenSectionName);
                DynamicObjectCollection supplierEntry = bidOpenSectionRow
                        .getDynamicObjectCollection("supplierentry");
                DynamicObjectCollection supplierDetailEntry = bidOpenSectionRow
                        .getDynamicObjectCollection("supplierdetail");

                for (Map.Entry<String, DynamicObject> entry : bidPublishSectionMap.entrySet()) {
                    String[] split = entry.getKey().split("###");
                    DynamicObject value = entry.getValue();
                    if (split[0].equals(bidOpenSectionName)) {
                        DynamicObject supplierEntryAddNew = supplierEntry.addNew();
                        // seq is the row's 1-based position after addNew. The new supplier starts
                        // untendered with deposit NOTPAY.
                        supplierEntryAddNew.set("seq", supplierEntry.size());
                        supplierEntryAddNew.set("supplier", value.getDynamicObject("supplier"));
                        supplierEntryAddNew.set("supplier_istender", "0");
                        supplierEntryAddNew.set("suppliercontact",
                                value.get("suppliercontact"));
                        supplierEntryAddNew.set("contactphone", value.get("contactphone"));
                        supplierEntryAddNew.set("supplier_deposittype", "NOTPAY");

                        // Each added supplier gets one detail row per project material row,
                        // without a seq.
                        for (DynamicObject pSupplierDetail : pSupplierDetails) {
                            DynamicObject supplierDetailEntryAddNew = supplierDetailEntry.addNew();
                            supplierDetailEntryAddNew.set("pursupplier",
                                    value.getDynamicObject("supplier"));
                            supplierDetailEntryAddNew.set("purentrycontent",
                                    pSupplierDetail.get("purentrycontent"));
                            supplierDetailEntryAddNew.set("purentryproject",
                                    pSupplierDetail.get("purentryproject"));
                            supplierDetailEntryAddNew.set("materialid",
                                    pSupplierDetail.get("materialid"));
                            supplierDetailEntryAddNew.set("baseunit",
                                    pSupplierDetail.get("baseunit"));
                            supplierDetailEntryAddNew.set("materialdes",
                                    pSupplierDetail.get("materialdes"));
                            supplierDetailEntryAddNew.set("qty", pSupplierDetail.get("qty"));
                            // 依据应用号设置清单明细
                            if (StringUtils.equals("rebm", appId)) {
                                supplierDetailEntryAddNew.set("listnumber", pSupplierDetail.get("listnumber"));
                                supplierDetailEntryAddNew.set("listname", pSupplierDetail.get("listname"));
                                supplierDetailEntryAddNew.set("resourceitem", pSupplierDetail.get("resourceitem"));
                            }
                        }
                    }
                }
            }
        }
        BizLog.log("bidPublishSectionMap" + bidPublishSectionMap);
        // All bills are saved in a single call at the end.
        SaveServiceHelper.save(bidOpenArray);
    }

}
