/*
 * Migrates historical bidding records from the old "<prefix>_bidding" table into the online-bid
 * main and detail entities, as a Callable job. call() picks the old prefix from appIdAppName and
 * loads the matching old records in groups. For each record it builds a main record with
 * makeMainInfo, then one detail per section with makeDetailInfo, which uses makeDetailBaseinfo,
 * copyFileAndNumber, makeSupplierdetail and the two section-name lookups. Attachments are
 * duplicated into new bos_attachment rows by copyFile inside nested transactions. Main and detail
 * records are saved once early so attachments can point at their ids, then saved again in batches
 * by call(), and the outcome goes to the schedule state.
 */
package kd.scm.bid.business.history.call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.schedule.BidScanAllAndExcuteSchedule;
import kd.scm.bid.business.schedule.file.uitl.PageUtil;
import kd.scm.bid.common.util.BidDynamicObjectUtil;

//ten_bidding 更新 FORMID:ten_online_bid
public class BidingUpCall implements Callable {

    /**
     * Must be set through setAppIdAppName before call() runs. "bid" selects the "ten" old tables
     * and the bid_project filter; any other value selects the "resp" tables and the rebm_project
     * filter. It also forms the project entity name and the schedule key, and makeSupplierdetail
     * reads it.
     */
    private String appIdAppName;

    /**
     * Appended to an app prefix to form an entity name, e.g. "ten" + "_bidding" gives
     * "ten_bidding", the old table read by call().
     */
    public static final String BIDING_TALBE_PREFIX = "_bidding";
    /**
     * Joined to the old prefix, it names the new main entity, e.g. "ten_online_bid".
     */
    public static final String NEW_BIDMAIN_PREFIX = "_online_bid";
    /**
     * Joined to the old prefix, it names the new detail entity, e.g. "resp_online_bid_detail".
     */
    public static final String NEW_BIDDEFAIL_PREFIX = "_online_bid_detail";

    public BidingUpCall() {
    }

    /**
     * @return 返回调用结果
     * @throws Exception 异常
     */
    @Override
    public Object call() throws Exception {
        BizLog.log("BidingUpCall start");
        //是否执行成功
        boolean isexcuteFlag = true;
        //旧表应用前缀
        String tempAppId = "ten";
        // The default is the "bid" case: old records whose project is a bid_project, read from the
        // "ten" tables.
        QFilter entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "bid_project");
        if (!StringUtils.equals(appIdAppName, "bid")) {
            entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "rebm_project");
            tempAppId = "resp";
        }
        // Only old records in status B, X or XX are migrated.
        QFilter billstatusQFilter = new QFilter("billstatus", "in", new String[]{"B", "X", "XX"});

        // Only the id field is selected here; the full records are loaded per group below.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(tempAppId + BIDING_TALBE_PREFIX, "fid", new QFilter[]{entityIdQFilter, billstatusQFilter});
        // With nothing to migrate, it returns before the schedule state is updated.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        BizLog.log("BidingUpCall dynamicObjects大小:" + dynamicObjects.length);
        // Splits the records into groups through PageUtil with a page size of 1000, so each
        // group's full load and project load stay bounded.
        Map<Integer, List<?>> groupListMap = PageUtil.listPageByDynamicObject(dynamicObjects, 1000);
        for (Map.Entry<Integer, List<?>> listData : groupListMap.entrySet()) {
            List<DynamicObject> currentList = (List<DynamicObject>) listData.getValue();
            if (currentList == null || currentList.size() <= 0) {
                continue;
            }
            // Collecting into a set drops repeated primary keys before the batch load.
            Object[] bidingIds = currentList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()).toArray();
            //加载旧表数据
            MainEntityType bidMainType = EntityMetadataCache.getDataEntityType(tempAppId + BIDING_TALBE_PREFIX);
            DynamicObject[] oldTenBings = BusinessDataServiceHelper.load(bidingIds, bidMainType);
            BizLog.log("BidingUpCall oldTenBings大小:"+oldTenBings.length);
            //批量获取project信息
            Object[] bidprojects = Arrays.stream(oldTenBings).map(d -> d.getDynamicObject("bidproject").getPkValue()).collect(Collectors.toSet()).toArray();
            // Projects come from appIdAppName's entity, e.g. "bid_project", not from the old
            // prefix.
            bidMainType = EntityMetadataCache.getDataEntityType(appIdAppName + "_project");
            DynamicObject[] bidprojecArr = BusinessDataServiceHelper.load(bidprojects, bidMainType);
            //使用map减少查询
            Map<String, DynamicObject> bidprojectMap = Arrays.stream(bidprojecArr).collect(Collectors.toMap(d -> d.getPkValue().toString(), d -> d));


            // A capacity of 110 covers the flush rule below, which saves once a list reaches 101
            // entries.
            List<DynamicObject> newMainData = new ArrayList<>(110);
            List<DynamicObject> newDetailData = new ArrayList<>(110);
            for (DynamicObject oldTenBing : oldTenBings) {

                // A failure on one old record is caught so the remaining records still run; the
                // whole run is then reported as failed.
                try {
                    // The main record is built first because each detail copies its status,
                    // project, tender and audit fields from it.
                    DynamicObject newBidingData = makeMainInfo(oldTenBing, tempAppId, bidprojectMap);

                    List<DynamicObject> detailInfoList = makeDetailInfo(newBidingData, oldTenBing, tempAppId);
                    BizLog.log("BidingUpCall detailInfoList大小:"+detailInfoList.size());

                    newMainData.add(newBidingData);
                    newDetailData.addAll(detailInfoList);
                    //超过100条保存
                    if (newMainData.size() > 100) {
                        // Mains and details are saved in separate calls, and both lists are
                        // cleared together. E.g. 250 records in a group give saves at 101 and at
                        // 202, and the last 48 are saved after the loop.
                        SaveServiceHelper.save(newMainData.toArray(new DynamicObject[0]));
                        SaveServiceHelper.save(newDetailData.toArray(new DynamicObject[0]));
                        BizLog.log("save 100");
                        newMainData.clear();
                        newDetailData.clear();
                    }
                }
                catch (Throwable e) {
                    String message = e.getMessage();
                    BizLog.log(message);
                    BizLog.log("BidingUpCall error: " + message);
                    // The flag only ever changes to false, so any single failure marks the whole
                    // run as unsuccessful.
                    isexcuteFlag = false;
                }
            }
            // Saves whatever is left of the group after the last full batch.
            if (newMainData.size() > 0) {
                SaveServiceHelper.save(newMainData.toArray(new DynamicObject[0]));
                BizLog.log("save newMainData");
            }
            if (newDetailData.size() > 0) {
                SaveServiceHelper.save(newDetailData.toArray(new DynamicObject[0]));
                BizLog.log("save newDetailData");
            }

        }

        // Reached after all groups, with a key such as "bid_TenBidingUpdate" and the success flag.
        new BidScanAllAndExcuteSchedule().updateScheduleState(appIdAppName +"_TenBidingUpdate",isexcuteFlag);
        BizLog.log("BidingUpCall end");
        return null;
    }


    /**
     * 构建新bidMain
     *
     * @param biding        旧投标数据
     * @param appId         应用前缀
     * @param bidprojectMap 项目id与项目的映射
     * @return 新的主单据
     */
    public DynamicObject makeMainInfo(DynamicObject biding, String appId, Map<String, DynamicObject> bidprojectMap) {
        //组织数据
        MainEntityType bidMainType = EntityMetadataCache.getDataEntityType(appId + NEW_BIDMAIN_PREFIX);
        DynamicObject bidMainRecord = new DynamicObject(bidMainType);
        // The id is generated here rather than on save because the attachments copied below use it
        // as their finterid.
        long genLongId = ID.genLongId();
        bidMainRecord.set("id", genLongId);
        //是否历史数据
        bidMainRecord.set("ishistory", "1");
        DynamicObject bidprojectF7 = biding.getDynamicObject("bidproject");
        DynamicObject bidproject = null;
        // Uses the project loaded in call(). If it is missing, the project is loaded singly from
        // bid_project for the "ten" prefix and from rebm_project otherwise.
        bidproject = bidprojectMap.get(bidprojectF7.getPkValue().toString());

        if (bidproject == null) {
            if (StringUtils.equals("ten", appId)) {
                bidproject = BusinessDataServiceHelper.loadSingle(bidprojectF7.getPkValue(), "bid_project");
            }else{
                bidproject = BusinessDataServiceHelper.loadSingle(bidprojectF7.getPkValue(), "rebm_project");
            }
        }

        DynamicObject supplier = biding.getDynamicObject("supplier");
        String billstatus = biding.getString("billstatus");
        DynamicObject mytender = biding.getDynamicObject("mytender");
        // The reference is replaced by the full "<prefix>_mytender" record, whose tenderstatus,
        // dates and entry rows are read below.
        mytender = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
        // Old billstatus and tender status combine as follows. A with TENDERED gives B/TENDERED,
        // and any other A gives A/PRETENDERED. B or C with PRETENDERED gives A/PRETENDERED,
        // otherwise B/TENDERED. X gives X/UNTENDERED, and every other value, e.g. XX, gives
        // XX/TENDERED.
        String tenderBillStatus = mytender.getString("tenderstatus");
        //状态处理
        if (StringUtils.equals(billstatus, "A")) {
            if (StringUtils.equals(tenderBillStatus, "TENDERED")) {
                bidMainRecord.set("billstatus", "B");
                bidMainRecord.set("tenderstatus", "TENDERED");
            } else {
                bidMainRecord.set("billstatus", "A");
                bidMainRecord.set("tenderstatus", "PRETENDERED");
            }
        } else if (StringUtils.equals(billstatus, "B") || StringUtils.equals(billstatus, "C")) {
            if (StringUtils.equals(tenderBillStatus, "PRETENDERED")) {
                bidMainRecord.set("billstatus", "A");
                bidMainRecord.set("tenderstatus", "PRETENDERED");
            } else {
                bidMainRecord.set("billstatus", "B");
                bidMainRecord.set("tenderstatus", "TENDERED");
            }
        } else if (StringUtils.equals(billstatus, "X")) {
            //弃标
            bidMainRecord.set("billstatus", "X");
            bidMainRecord.set("tenderstatus", "UNTENDERED");
        } else {
            //变更状态
            bidMainRecord.set("billstatus", "XX");
            bidMainRecord.set("tenderstatus", "TENDERED");
        }
        // The project field keeps the old record's reference, not the fully loaded project.
        bidMainRecord.set("bidproject", bidprojectF7);
        bidMainRecord.set("supplier", supplier);

        //投标单
        //关联投标单F7
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(mytender.getPkValue().toString()), appId + "_mytender_f7");
        // The tender is set through the "<prefix>_mytender_f7" entity, loaded with the tender id
        // parsed to long.
        bidMainRecord.set("mytender", dynamicObject);
        bidMainRecord.set("billno", biding.get("billno"));
        bidMainRecord.set("rounds", biding.get("rounds"));
        bidMainRecord.set("listrounds", biding.get("listrounds"));
        bidMainRecord.set("sourcebillid", biding.get("sourcebillid"));
        bidMainRecord.set("bidpublishid", biding.get("bidpublishid"));
        bidMainRecord.set("revokebidnumber", biding.get("revokebidnumber"));

        // Old status B takes the tender's modifytime as the bid date; any other status takes its
        // auditdate.
        if (StringUtils.equals(billstatus, "B")) {
            bidMainRecord.set("biddate", mytender.get("modifytime"));
        } else {
            bidMainRecord.set("biddate", mytender.get("auditdate"));
        }


        //根据项目文件类型设置回标方式和回标类型
        String doctype = bidproject.getString("doctype");
        // Project doctype BUSSINESS gives a business-only return with an empty bid way. Any other
        // doctype gives a total technical plus business return.
        if (StringUtils.equals(doctype, "BUSSINESS")) {
            bidMainRecord.set("backbidway", "");
            bidMainRecord.set("backbidtype", "BUSSINESS");
        } else {
            bidMainRecord.set("backbidway", "totaltechnical");
            bidMainRecord.set("backbidtype", "TECHANDBUSS");
        }


        // 获取投标关联标段
        StringBuilder sectionNameBuild = new StringBuilder();

        // Each tender entry row becomes one section row of the new record. Each row is flagged as
        // current round and gets the old billstatus as its section status and the project's
        // multi-section flag.
        DynamicObjectCollection bidsection = mytender.getDynamicObjectCollection("entry");
        DynamicObjectCollection sectionentry = bidMainRecord.getDynamicObjectCollection("sectionentry");
        boolean enablemultisection = bidproject.getBoolean("enablemultisection");
        bidsection.forEach(tenderEntry -> {
            String sectionname = tenderEntry.getString("sectionname");
            sectionNameBuild.append(sectionname).append(';');
            DynamicObject newSectionRow = sectionentry.addNew();
            newSectionRow.set("projectsectionid", tenderEntry.getDynamicObject("projectsection").getPkValue().toString());
            newSectionRow.set("sectionname", sectionname);
            newSectionRow.set("sectionstatus", billstatus);
            newSectionRow.set("enablemultisection", enablemultisection);
            newSectionRow.set("currentroundflag", Boolean.TRUE);
        });

        // Drops the trailing separator: sections S1 and S2 build "S1;S2;", which becomes "S1;S2".
        // With no rows the list is empty.
        String substring = sectionNameBuild.length() > 0 ? sectionNameBuild.substring(0, sectionNameBuild.length() - 1) : "";
        bidMainRecord.set("sectionnamelist", substring);


        //先保存主记录
        SaveServiceHelper.save(new DynamicObject[]{bidMainRecord});

        // The record was saved just above, before attachments are copied, so it exists when they
        // reference its id. call() saves it again later with the audit fields set below.
        DynamicObjectCollection entry = mytender.getDynamicObjectCollection("entry");
        String attachmentPanel = "";
        for (DynamicObject section : entry) {
            // Old invitation attachments sit in panel "attainvite" followed by the tender entry
            // id, e.g. entry 123 gives "attainvite123".
            attachmentPanel = String.format("%s%s", "attainvite", section.getPkValue());
            //查询标段对应的附件
            String bosAttachmentProperties = BidDynamicObjectUtil.getAllSelectProperties("bos_attachment");
            // Matches attachments by the old record's id as finterid together with the panel name.
            DynamicObject[] attachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", "=", biding.getString("id")), new QFilter("fattachmentpanel", "=", attachmentPanel)});
            if ((attachmentArray != null) && (attachmentArray.length > 0)){
                //复制附件
                try(TXHandle h = TX.requiresNew()){
                    // The copy runs in its own new transaction. On any error it is marked for
                    // rollback and the error is rethrown, so call() logs the record as failed.
                    try {
                        List<DynamicObject> copyAttachmentList = copyFile(appId + NEW_BIDMAIN_PREFIX, genLongId, "inviteattachment", attachmentArray);
                        if (copyAttachmentList != null && copyAttachmentList.size() > 0) {
                            //保存附件
                            SaveServiceHelper.save(copyAttachmentList.toArray(new DynamicObject[0]));
                        }
                    } catch (Throwable ex) {
                        h.markRollback();
                        throw ex;
                    }

                }
            }
        }



        // Audit fields are set after the early save and are written by the batch save in call().
        bidMainRecord.set("modifier",biding.get("modifier"));
        bidMainRecord.set("auditdate",biding.get("auditdate"));
        bidMainRecord.set("createtime",biding.get("createtime"));
        bidMainRecord.set("modifytime",biding.get("modifytime"));
        bidMainRecord.set("creator",biding.get("creator"));
        bidMainRecord.set("auditor",biding.get("auditor"));


        return bidMainRecord;
    }


    /**
     * 构建投标明细
     *
     * @param newMainBiding 新的主单据
     * @param biding        旧投标数据
     * @param appId         应用前缀
     * @return 明细列表
     */
    public List<DynamicObject> makeDetailInfo(DynamicObject newMainBiding, DynamicObject biding, String appId) {
        // Returns an empty list when the old record has no section entries, so call() adds no
        // details for it.
        List<DynamicObject> newDetailList = new ArrayList<>();

        DynamicObjectCollection oldBidingEntry = biding.getDynamicObjectCollection("entry");
        if (oldBidingEntry == null || oldBidingEntry.size() == 0) {
            return newDetailList;
        }

        // Both maps are keyed by the tender entries' section names; if a name repeats, the last
        // row's ids win.
        Map<String, Object> setId = getSetId(biding.getDynamicObject("mytender"), appId);
        Map<String, String> projectSetId = getProjectSetId(biding.getDynamicObject("mytender"), appId);
        // Creates one detail per old section row.
        for (DynamicObject purSection : oldBidingEntry) { //有多少标段创建多少个明细
            MainEntityType bidDetailType = EntityMetadataCache.getDataEntityType(appId + NEW_BIDDEFAIL_PREFIX);
            DynamicObject bidDetailRecord = new DynamicObject(bidDetailType);


            makeDetailBaseinfo(bidDetailRecord, newMainBiding, purSection);

            // Saved before attachments and audit fields are added, as with the main record; call()
            // saves it again in the detail batch.
            SaveServiceHelper.save(new DynamicObject[]{bidDetailRecord});

            // Looks up this section's tender entry id by name; copyFileAndNumber builds panel
            // names from it. The old bidding entry and the tender entry must therefore use the
            // same section names.
            Object purtSectionId = setId.get(purSection.getString("sectionname"));
            //复制附件
            copyFileAndNumber(bidDetailRecord, biding.getPkValue(), appId, purtSectionId);
            //供应商详情
            makeSupplierdetail(bidDetailRecord, purSection);


            // Audit fields come from the new main record, which copied them from the old record.
            bidDetailRecord.set("modifier",newMainBiding.get("modifier"));
            bidDetailRecord.set("auditdate",newMainBiding.get("auditdate"));
            bidDetailRecord.set("createtime",newMainBiding.get("createtime"));
            bidDetailRecord.set("modifytime",newMainBiding.get("modifytime"));
            bidDetailRecord.set("creator",newMainBiding.get("creator"));
            bidDetailRecord.set("auditor",newMainBiding.get("auditor"));


            //编号使用id
            bidDetailRecord.set("billno", bidDetailRecord.get("id").toString());
            //项目
            bidDetailRecord.set("bidproject", newMainBiding.get("bidproject"));
            //关联主单据
            bidDetailRecord.set("onlinebidid", newMainBiding.getPkValue());
            // Links the detail to the tender through the main record's mytender id.
            bidDetailRecord.set("mytenderid",newMainBiding.getDynamicObject("mytender").getPkValue());
            // Looks up the project section id by the same section name.
            String projectSetIdStr = projectSetId.get(purSection.getString("sectionname"));
            bidDetailRecord.set("projectsectionid",projectSetIdStr);

            newDetailList.add(bidDetailRecord);
        }
        return newDetailList;
    }

    /**
     * Maps each section name to its tender entry id as a string, loading "<prefix>_mytender" again
     * on each call.
     */
    public  Map<String, Object> getSetId(DynamicObject mytender,String appId) {
        //标段名称 -> 投标单分录id
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(),appId+"_mytender");
        Map<String, Object> setNameAndId = new HashMap<>(16);

        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
        for (DynamicObject row:entry
             ) {
            String sectionname = row.getString("sectionname");
            String pk = row.getPkValue().toString();
            setNameAndId.put(sectionname,pk);
        }
        return setNameAndId;
    }

    /**
     * Walks the same entries as getSetId but maps each section name to its project section id as a
     * string.
     */
    public  Map<String, String> getProjectSetId(DynamicObject mytender,String appId) {
        //标段名称 -> 项目标段id
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(),appId+"_mytender");
        Map<String, String> setNameAndId = new HashMap<>(16);

        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
        for (DynamicObject row:entry
                ) {
            String sectionname = row.getString("sectionname");
            String pk = row.getDynamicObject("projectsection").getPkValue().toString();
            setNameAndId.put(sectionname,pk);
        }
        return setNameAndId;
    }


    /**
     * 设置明细基本信息
     *
     * @param bidDetailRecord 新的明细
     * @param newMainBiding   新的主单据
     * @param purSection      旧标段分录
     */
    public void makeDetailBaseinfo(DynamicObject bidDetailRecord, DynamicObject newMainBiding, DynamicObject purSection) {
        // The id is generated before save so copyFileAndNumber can use it as the attachments'
        // finterid.
        long longId = ID.genLongId();
        //设置id供附件导入
        bidDetailRecord.set("id", longId);
        // billstatus comes from the main record's billstatus, while sectionstatus below takes the
        // main record's tenderstatus.
        bidDetailRecord.set("billstatus", newMainBiding.get("billstatus"));
        bidDetailRecord.set("sectionname", purSection.getString("sectionname"));
        bidDetailRecord.set("tenderprice", purSection.get("tenderprice"));
        bidDetailRecord.set("pricevat", purSection.get("pricevat"));
        bidDetailRecord.set("tax", purSection.get("tax"));
        bidDetailRecord.set("notaxtenderprice", purSection.get("notaxtenderprice"));
        bidDetailRecord.set("rate", purSection.get("rate"));
        bidDetailRecord.set("projectmanage", purSection.get("projectmanage"));
        bidDetailRecord.set("workday", purSection.get("workday"));
        bidDetailRecord.set("sectionstatus", newMainBiding.get("tenderstatus"));
        bidDetailRecord.set("backbidway", newMainBiding.get("backbidway"));
        bidDetailRecord.set("backbidtype", newMainBiding.get("backbidtype"));
        // The old entry's tenderstate becomes the illustration.
        bidDetailRecord.set("illustration", purSection.get("tenderstate"));


    }

    /**
     * 复制标段的技术、商务和其他附件到明细
     *
     * @param bidDetailRecord 新的明细
     * @param bidingPk        旧投标数据id
     * @param appId           应用前缀
     * @param sectionId       投标单标段分录id
     */
    public void copyFileAndNumber(DynamicObject bidDetailRecord, Object bidingPk, String appId, Object sectionId) {
        // All three copies share one new transaction. An error in any of them marks it for
        // rollback, undoing the others too, and is rethrown to call().
        try (TXHandle h = TX.requiresNew()) {
            try {

                Long bidDetailRecordId = bidDetailRecord.getLong("id");

                String formId = appId + NEW_BIDDEFAIL_PREFIX;


                //复制技术文件

                //附件查询

                String bosAttachmentProperties = BidDynamicObjectUtil.getAllSelectProperties("bos_attachment");
                // Technical files are the old record's attachments in panel "attatech" plus the
                // section id; the copies go to the detail's "techattachment" panel.
                DynamicObject[] techAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", "=", String.valueOf(bidingPk)),
                        new QFilter("fattachmentpanel", "=", "attatech" + sectionId)});
                if ((techAttachmentArray != null) && (techAttachmentArray.length > 0)) {
                    List<DynamicObject> copyTechAttachmentList = copyFile(formId, bidDetailRecordId, "techattachment", techAttachmentArray);
                    if (copyTechAttachmentList != null && copyTechAttachmentList.size() > 0) {
                        //保存附件
                        SaveServiceHelper.save(copyTechAttachmentList.toArray(new DynamicObject[0]));
                    }
                }

                //复制商务文件
                DynamicObject[] comAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", "=", String.valueOf(bidingPk)),
                        new QFilter("fattachmentpanel", "=", "attacommerce" + sectionId)});
                // Commerce files in panel "attacommerce" plus the section id are copied to
                // "busattachment".
                if ((comAttachmentArray != null) && (comAttachmentArray.length > 0)) {
                    List<DynamicObject> copyComAttachmentList = copyFile(formId, bidDetailRecordId, "busattachment", comAttachmentArray);
                    if (copyComAttachmentList != null && copyComAttachmentList.size() > 0) {
                        //保存附件
                        SaveServiceHelper.save(copyComAttachmentList.toArray(new DynamicObject[0]));
                    }
                }


                //复制其他文件
                DynamicObject[] otherAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", "=", String.valueOf(bidingPk)),
                        new QFilter("fattachmentpanel", "=", "attaother" + sectionId)});
                // Other files in panel "attaother" plus the section id are copied to
                // "otherattachment".
                if ((otherAttachmentArray != null) && (otherAttachmentArray.length > 0)) {
                    List<DynamicObject> copyOtherAttachmentList = copyFile(formId, bidDetailRecordId, "otherattachment", otherAttachmentArray);
                    if (copyOtherAttachmentList != null && copyOtherAttachmentList.size() > 0) {
                        //保存附件
                        SaveServiceHelper.save(copyOtherAttachmentList.toArray(new DynamicObject[0]));
                    }
                }


                //暂时不做编号的复制

            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }

        }


    }

    /**
     * 供应商详情
     *
     * @param bidDetailRecord 新的明细
     * @param purSection      旧标段分录
     */
    public void makeSupplierdetail(DynamicObject bidDetailRecord, DynamicObject purSection) {
        // Copies each supplier detail row of the old section into a new row of the detail.
        DynamicObjectCollection supplierdetail = purSection.getDynamicObjectCollection("supplierdetail");
        DynamicObjectCollection newSupplierdetail = bidDetailRecord.getDynamicObjectCollection("supplierdetail");
        for (DynamicObject oldDetail : supplierdetail) {
            DynamicObject addNew = newSupplierdetail.addNew();//用来存储新的表体内容的对象
            addNew.set("purentrycontent", oldDetail.get("purentrycontent"));
            addNew.set("purentryproject", oldDetail.get("purentryproject"));
            // resourceitem is copied only when appIdAppName is not "bid", which is the "resp"
            // case.
            if (!StringUtils.equals(appIdAppName, "bid")) {
                addNew.set("resourceitem", oldDetail.get("resourceitem"));
            }
            addNew.set("materialid", oldDetail.get("materialid"));
            addNew.set("materialdes", oldDetail.get("materialdes"));
            addNew.set("qty", oldDetail.get("qty"));
            addNew.set("inclutaxprice", oldDetail.get("inclutaxprice"));
            addNew.set("inclutaxamount", oldDetail.get("inclutaxamount"));
            addNew.set("bd_taxrate", oldDetail.get("bd_taxrate"));
            addNew.set("taxrate", oldDetail.get("taxrate"));
            addNew.set("taxamount", oldDetail.get("taxamount"));
            addNew.set("excepttaxamount", oldDetail.get("excepttaxamount"));
            addNew.set("costrate", oldDetail.get("costrate"));
        }
    }


    public String getAppIdAppName() {
        return appIdAppName;
    }

    public void setAppIdAppName(String appIdAppName) {
        this.appIdAppName = appIdAppName;
    }


    /**
     * Creates one new bos_attachment per source row by copying its fields. It then overwrites id,
     * bill type, owner id and panel so the copy belongs to the new record. An empty array gives an
     * empty list, and nothing is saved here.
     */
    public List<DynamicObject> copyFile(String formId, Long pkId, String attachKey, DynamicObject[] attachmentArray) {
        List<DynamicObject> attachmentList = new ArrayList<>(10);
        DynamicObject newAttachment = null;
        for (DynamicObject attach : attachmentArray) {

            newAttachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            DynamicObjectUtils.copy(attach, newAttachment);
            // A new id makes the copy a separate row from the source.
            newAttachment.set("id",ID.genLongId());
            newAttachment.set("fbilltype", formId);
            newAttachment.set("finterid", pkId);
            newAttachment.set("fattachmentpanel", attachKey);
            attachmentList.add(newAttachment);
        }
        return attachmentList;
    }

}
