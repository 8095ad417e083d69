/*
 * Upgrades stored multi-question clarify bills. Each bill gets a bill number if it lacks one and
 * gets billstatus and publicstatis derived from its project, its own status and its linked
 * question clarify records. Its bidsection rows are then rebuilt, with supplier sub-rows built
 * from the old multiclarifyentry rows. execute runs dealTotalData for non-UNCLARIFIED bills first
 * and then for UNCLARIFIED bills, inside one new transaction. For each bill, dealHistory deletes
 * stored section rows by SQL and reloads the bill, and dealSpecialStatus may then override the
 * status before all bills of a pass are saved together.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;

/**
 * 质疑澄清历史数据升级任务：
 * 按标段重建供应商分录并修正单据状态
 */
public class MultipleChoiceQuestionClarifyDataTask extends AbstractTask {
    /**
     * The pass order matters: the first pass never writes UNCLARIFIED, so the second pass sees
     * only bills that were UNCLARIFIED to begin with; reversed, bills switched to A by the
     * UNCLARIFIED pass would match the != filter and be processed a second time.
     */
    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> params) throws KDException {
        TXHandle txHandle = TX.requiresNew();
        try {
            this.dealTotalData(false);

            this.dealTotalData(true);

        } catch (Exception e) {
            // Any exception from either pass marks the new transaction for rollback, is logged
            // with the formatted message and is rethrown to the scheduler.
            txHandle.markRollback();
            BizLog.log(String.format(ResManager.loadKDString("质疑澄清历史数据升级出错：%s","MultipleChoiceQuestionClarifyDataTask_0","scm-bid-business", new Object[0]), e));
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 质疑澄清历史数据处理
     *
     * @param take true处理未澄清单据；false处理其余单据
     */
    public void dealTotalData(boolean take){
        QFilter qFilter = new QFilter("billstatus","=","UNCLARIFIED");

        if(!take){
            qFilter = new QFilter("billstatus","!=","UNCLARIFIED");
        }
        // Only ids are loaded here; each bill is then loaded in full one at a time with
        // loadSingle.
        DynamicObject[] loads = BusinessDataServiceHelper.load(this.getAppId() + "_multiquestclarify",
                "id", new QFilter[]{qFilter});
        List<DynamicObject> list = new ArrayList<>();
        if(  loads != null&& loads.length > 0){
            for( DynamicObject load:loads){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(load.getPkValue(),this.getAppId() + "_multiquestclarify");
                String billno = dynamicObject.getString("billno");
                if(StringUtils.isBlank(billno)){
                    // A random UUID with its four dashes removed leaves a 32-character hex string
                    // used as the bill number.
                    String uuid = UUID.randomUUID().toString().replaceAll("-","");
                    dynamicObject.set("billno", uuid);
                }

                // UNCLARIFIED bills are switched to status A and publicstatis S unconditionally.
                if(take){
                    dynamicObject.set("billstatus","A");
                    dynamicObject.set("publicstatis","S");
                }else{
                    String billstatus = dynamicObject.getString("billstatus");
                    QFilter clarifyFilter = new QFilter("multiquestclarifyid","=",dynamicObject.getPkValue());
                    // True when at least one questionclarify record points back at this bill
                    // through multiquestclarifyid.
                    boolean hasExists = QueryServiceHelper.exists(this.getAppId()+"_questionclarify", new QFilter[]{clarifyFilter});

                    DynamicObject bidproject = dynamicObject.getDynamicObject("bidproject");
                    String projectStatus = bidproject.getString("billstatus");

                    // Project status X or an INVALID/INVALIDXX bill collapses to INVALID;
                    // publicstatis then only records whether linked clarify records exist (S) or
                    // not (B).
                    if("X".equals(projectStatus) || StringUtils.equals(billstatus,"INVALID") || StringUtils.equals(billstatus,"INVALIDXX")){
                        dynamicObject.set("billstatus","INVALID");
                        if( hasExists){
                            dynamicObject.set("publicstatis","S");
                        }else{
                            dynamicObject.set("publicstatis","B");
                        }

                    }else{
                        // Without linked clarify records, billstatus is left as is and only
                        // publicstatis becomes B.
                        if(!hasExists){
                            dynamicObject.set("publicstatis","B");
                        }else{
                            Set<String> proStatus = new HashSet<>();
                            proStatus.add("UNCLARIFIED");
                            proStatus.add("CLARIFIED");
                            proStatus.add("NOCLARIFIED");
                            proStatus.add("SUBMITTED");
                            QFilter statusFilter = new QFilter("billstatus","in",proStatus);

                            // Both filters apply, so this is true only if a linked record is in
                            // one of the four statuses; for example, linked records that are all
                            // in some other status leave billstatus unchanged and give
                            // publicstatis B.
                            boolean exists = QueryServiceHelper.exists(this.getAppId()+"_questionclarify", new QFilter[]{clarifyFilter,statusFilter});
                            if(exists){
                                dynamicObject.set("billstatus","A");
                                dynamicObject.set("publicstatis","S");
                            }else {
                                dynamicObject.set("publicstatis","B");
                            }
                        }
                    }
                }


                // dealHistory may return a freshly reloaded object rather than the one passed in,
                // so the result is reassigned; null means the bill has no multiclarifyentry rows
                // and it is left out of the save.
                dynamicObject = this.dealHistory(dynamicObject );
                if(dynamicObject!=null){
                    // Runs after the rebuild so its status rules win over the ones set above, e.g.
                    // INVALID becomes INVALIDXX when the bid evaluation status is XX.
                    this.dealSpecialStatus(dynamicObject);
                    list.add(dynamicObject);
                }
            }
            if(list!=null&&list.size() > 0){
                DynamicObject[] dataEntities = list.toArray(new DynamicObject[list.size()]);
                SaveServiceHelper.save(dataEntities);
            }
        }
    }

    /**
     * 特殊状态处理
     * @param mul 单据包含质疑清标信息
     */

    public void dealSpecialStatus(DynamicObject mul) {
        long bidevaluationid = mul.getLong("bidevaluationid");
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getAppId()).append("_bidevaluation");
        DynamicObject bidevalution = null;
        try {
            bidevalution = BusinessDataServiceHelper.loadSingle(bidevaluationid, buffer.toString());
        } catch (Exception e) {
            BizLog.log(String.format(ResManager.loadKDString("质疑澄清历史数据升级出错：%1$s%2$s","MultipleChoiceQuestionClarifyDataTask_2","scm-bid-business", new Object[0]), bidevaluationid, e));
        }

        String billstatus = "";
        // With an evaluation present, evaluation status XX gives INVALIDXX and project status X
        // gives INVALID, checked in that order; either one returns before the UNSENT rule.
        if (bidevalution != null) {
            if (bidevalution != null) {
                billstatus = bidevalution.getString("billstatus");
                if (billstatus.equals("XX")) {
                    mul.set("billstatus", "INVALIDXX");//评标已作废
                    return;
                }
            }

            DynamicObject bidproject = mul.getDynamicObject("bidproject");
            String projectStatus = bidproject.getString("billstatus");
            if("X".equals(projectStatus)){
                mul.set("billstatus", "INVALID");//项目作废
                return;
            }
        }

        // Reached when there is no evaluation or neither rule above fired; only an UNSENT bill
        // changes, to A.
        billstatus = mul.getString("billstatus");
        if ("UNSENT".equals(billstatus)) {
            mul.set("billstatus", "A");
            return;
        }

    }


    /**
     * 单独处理标段处理历史数据（同时包括供应商信息处理），无质疑明细时返回null
     */
    public DynamicObject dealHistory(DynamicObject multip ) {

        DynamicObjectCollection multiclarifyentry = multip.getDynamicObjectCollection("multiclarifyentry");

        if(  multiclarifyentry != null&& multiclarifyentry.size() > 0){//清理旧数据
            DynamicObjectCollection bidsections = multip.getDynamicObjectCollection("bidsection");
            boolean flag = false;
            // With no section rows nothing is deleted or reloaded, and new sections are appended
            // to the passed-in object directly.
            if (bidsections.isEmpty() || bidsections.size() <= 0){//没有标段行，不需要进行处理
            }else{
                flag = true;
                StringBuilder buffer = new StringBuilder();
                // Collects the section row ids as a comma list and clears their supplier rows in
                // memory.
                for (int i = 0; i < bidsections.size(); i++) {
                    DynamicObject bidRow = bidsections.get(i);
                    buffer.append(bidRow.getPkValue()).append(',');
                    DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
                    supplierentry.clear();
                }

                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getAppId()+"_multiquestclarify");
                String dbRouteKey = dataEntityType.getDBRouteKey();

                // Drops the trailing comma, so section ids 11 and 12 give "11,12".
                String sectionIds = buffer.toString().substring(0, buffer.toString().length() - 1);
                StringBuilder sql= new StringBuilder();
                // Supplier sub-rows are deleted by their parent section id, then the section rows
                // are deleted by the bill id, both on the bill entity's database route.
                sql = sql.append("delete from t_query_supplierentry where fentryid in (").append(sectionIds).append(')');
                DB.execute(new DBRoute(dbRouteKey),sql.toString());

                sql.setLength(0);
                sql = sql.append("delete from t_query_sections where fid in (").append(multip.getPkValue()).append(')');

                DB.execute(new DBRoute(dbRouteKey), sql.toString());
            }

            if(flag){
                DynamicObject dealt = multip;
                // Reloading gives an object without the rows just deleted, but it carries stored
                // values, so the three fields set earlier by dealTotalData are copied back from
                // the old object.
                multip = BusinessDataServiceHelper.loadSingle(multip.getPkValue(),this.getAppId() + "_multiquestclarify");
                for (String field : new String[]{"billno", "billstatus", "publicstatis"}) {
                    multip.set(field, dealt.get(field));//保留dealTotalData已设置的值
                }
                // The collections must be re-read from the reloaded object; the earlier references
                // belong to the discarded one.
                multiclarifyentry = multip.getDynamicObjectCollection("multiclarifyentry");
                bidsections = multip.getDynamicObjectCollection("bidsection");
            }

            DynamicObject bidproject = multip.getDynamicObject("bidproject");
            boolean multiSection = bidproject.getBoolean("enablemultisection");
            String entitytypeid = bidproject.getString("entitytypeid");

            String projectStatus = bidproject.getString("billstatus");
            if("X".equals(projectStatus)){
                multip.set("billstatus", "INVALID");
            }

            // A single-section project gets one section row whose name comes from the localized
            // resource, holding one supplier row per entry row in entry order.
            if(!multiSection){//非多标段
                Iterator<DynamicObject> iterator = multiclarifyentry.iterator();
                DynamicObject bidSectionRow = bidsections.addNew();

                bidSectionRow.set("sectionname", ResManager.loadKDString("标段一","MultipleChoiceQuestionClarifyDataTask_1","scm-bid-business", new Object[0]));

                DynamicObjectCollection  newSupplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                while(iterator.hasNext()){
                    DynamicObject row = iterator.next();
                    DynamicObject newSupplierRow = newSupplierEntry.addNew();
                    this.setSupplierRowValue(newSupplierRow,row, entitytypeid);
                }

            }else{//多标段的处理
                Iterator<DynamicObject> iterator = multiclarifyentry.iterator();
                Map<String,List<DynamicObject>> mapRow = new HashMap<>(16);

                while(iterator.hasNext()){
                    DynamicObject row = iterator.next();
                    // clarifysupplier1 is split on "&&": part 0 is the supplier id and part 2 the
                    // section name, so parts "1001", "foo", "Lot A" put the row under "Lot A".
                    String clarifysupplier = row.getString("clarifysupplier1");
                    String sectionName = clarifysupplier.split("&&")[2];

                    List<DynamicObject> list = mapRow.get(sectionName);
                    if (list == null) {
                        list = new ArrayList<>();
                        list.add(row);
                        mapRow.put(sectionName, list);
                    } else {
                        list.add(row);
                    }

                }

                // One section row is created per distinct section name; HashMap iteration means
                // section row order does not follow the entry order.
                for (Map.Entry<String, List<DynamicObject>> entry : mapRow.entrySet()) {
                    String section = entry.getKey();
                    DynamicObject bidSectionRow = bidsections.addNew();
                    bidSectionRow.set("sectionname", section);
                    DynamicObjectCollection  newSupplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");

                    for(DynamicObject row : entry.getValue()){
                        DynamicObject newSupplierRow = newSupplierEntry.addNew();
                        this.setSupplierRowValue(newSupplierRow,row, entitytypeid);
                    }
                }
            }
            return multip;
        }
        return null;
    }

    /**
     * 操作供应商Row
     */
    public void setSupplierRowValue( DynamicObject newSupplierRow,DynamicObject row, String entitytypeid){
        String clarifysupplier = row.getString("clarifysupplier1");
        String supplierId = clarifysupplier.split("&&")[0];

        DynamicObject supplier = new DynamicObject();
        // Projects of entity type rebm_project resolve the supplier id against
        // resm_official_supplier; all others use bd_supplier.
        if(entitytypeid.equals("rebm_project")){
            supplier = BusinessDataServiceHelper.loadSingle(Long.parseLong(supplierId), "resm_official_supplier");
        }else {
            supplier = BusinessDataServiceHelper.loadSingle(Long.parseLong(supplierId), "bd_supplier");
        }
        // Each new row gets a freshly generated id before its fields are set.
        long id = ID.genLongId();
        newSupplierRow.set("id", id);
        newSupplierRow.set("clarifysupplier",supplier);

        newSupplierRow.set("questiondescription", row.getString("questiondescription1"));
        newSupplierRow.set("resubmisstenders", row.get("resubmisstenders1"));

        DynamicObjectCollection newAttachFiles = newSupplierRow.getDynamicObjectCollection("multiclarifyattach");
        DynamicObjectCollection oldAttachFiles = row.getDynamicObjectCollection("multiclarifyattach");
        // Only the fbasedataid reference of each old attachment row is copied into a new
        // attachment row.
        oldAttachFiles.stream().forEach(item ->{

            DynamicObject inviteAttach = newAttachFiles.addNew();
            inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));

        });

        Object questclarifyid = row.get("questclarifyidbak");
        // questclarifyid is set only when the backup value is non-null, so the new row otherwise
        // keeps its default.
        if( questclarifyid != null){
            newSupplierRow.set("questclarifyid" ,row.get("questclarifyidbak") );
        }
    }

    /**
     * 返回文件处理对象
     */
    public DynamicObject makeFileObj(Long entitryPk) {
        StringBuilder formId = new StringBuilder();
        formId.append( this.getAppId()).append("_multiclatifyfile");
        QFilter[] qFilters = {new QFilter("clarifyentryid", "=", entitryPk)};
        DynamicObject[] loads = BusinessDataServiceHelper.load(formId.toString(), "id", qFilters);
        if(loads != null && loads.length > 0) {
            return loads[0];
        } else {
            MainEntityType fileType = EntityMetadataCache.getDataEntityType(formId.toString());
            DynamicObject fileDyn = new DynamicObject(fileType);
            long id = ID.genLongId();
            fileDyn.set("id", id);
            fileDyn.set("clarifyentryid",entitryPk);
            return fileDyn;
        }
    }


    /**
     * 复制质疑澄清附件
     */
    protected void copyFileAtoBOfClarify(String formId, DynamicObject oldFile, DynamicObject newFile) {
        TXHandle txHandle = TX.requiresNew();
        Throwable primaryError = null;

        try {
            BidFileHelper.copyFileFromAToB(formId, oldFile.get("id"),"attachmentpanelap", formId, newFile.getPkValue(),"attachmentpanelap");//质疑附件处理

        } catch (Throwable copyError) {
            // On failure the transaction is marked for rollback and the error rethrown; a second
            // failure while closing is attached as suppressed, so the copy error stays the one
            // reported.
            primaryError = copyError;
            txHandle.markRollback();
            throw copyError;
        } finally {
            if (txHandle != null) {
                if (primaryError != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    txHandle.close();
                }

            }

        }
    }

    /**
     * Prefix for every form id built in this class, giving names such as bid_multiquestclarify.
     */
    public String getAppId() {
        return "bid";
    }
}
