/*
 * Checks and maintains the question-and-clarification records of a bid project. It looks up
 * duplicate and pending records, refreshes and invalidates statuses, and writes clarified prices
 * and files back into the decision bill. Most methods build QFilter arrays on the project id and a
 * clarify or open type, then load through BusinessDataServiceHelper or QueryServiceHelper and
 * store through SaveServiceHelper. A record counts as pending while its billstatus is UNCLARIFIED
 * and its clarifydeadline lies strictly after now; refreshCurrentQCListData moves UNCLARIFIED
 * records whose deadline has been reached to NOCLARIFIED. clarifyWriteBackBidDesicion drives
 * synLatestSupplierAttFromQcToDidDecision, which relies on getLatestSupplierAttQcId, and saves the
 * decision once after all changes.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

/**
 * Holds no state besides the evaluation service instance; deadline checks read new Date() at call
 * time, so their results depend on when a method is called.
 */
public class QuestionClarifyServiceImpl implements IQuestionClarifyService {
    /**
     * Passed as fileType to getLatestSupplierAttQcId so that technical-open clarifications are
     * accepted as well; it pairs with the techattachment field.
     */
    static String TechFileType = "TECH";
    /**
     * Passed as fileType so that business-open clarifications are accepted as well; it pairs with
     * the commercattachment field.
     */
    static String CommFileType = "COMM";

    /**
     * Supplies each supplier's latest clarified bid data, which clarifyWriteBackBidDesicion copies
     * into the decision.
     */
    IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();

    /**
     * @description: 重复问题
     * @param bidProjectId
     * @param openType
     * @param theme
     * @param BillPkId
     * @param batchNo
     * @return
     */
    @Override
    public Boolean checkRepeatedClarifytheme(Object bidProjectId, String openType, String theme, Object BillPkId, String batchNo) {
        // Matches on the project, the clarify type and the exact theme text.
        QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter openTypeFilter = new QFilter("clarifytype", "=", openType);
        QFilter themeFilter = new QFilter("clarifytheme", "=", theme);
        // Excludes the bill being checked, so an existing bill never counts as its own duplicate.
        QFilter idQFilter=new QFilter("id","!=",BillPkId);
        QFilter[] qFilters = new QFilter[]{bidProjectFilter, openTypeFilter, themeFilter,idQFilter};
        // Only the id field is loaded; a single other bill with the same theme is enough to return
        // TRUE.
        DynamicObject[] qcs = BusinessDataServiceHelper.load("bid_multiquestclarify", "id", qFilters);
        if (qcs.length>0){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * @description:获得当前质疑函账单过滤条件
     * @param bidProjectId
     * @param openType
     * @return
     */
    @Override
    public List<QFilter> getCurrentQCListQFilterList(Object bidProjectId, String openType) {
        // Holds the same two conditions as getCurrentQCListQFilters, returned as an ArrayList so
        // callers can append further filters.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidProjectId);
        qFilters.add(bidProjectFilter);
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        qFilters.add(openTypeFilter);
        return qFilters;
    }

    /**
     * Filters on the openType field of the project's records; refreshCurrentQCListData uses it
     * against bid_questionclarify.
     */
    @Override
    public QFilter[] getCurrentQCListQFilters(Object bidProjectId, String openType) {
        QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        return new QFilter[]{bidProjectFilter, openTypeFilter};
    }

    /**
     * @description:刷新当前问题质疑明细数据
     * @param bidProjectId
     * @param openType
     */
    @Override
    public void refreshCurrentQCListData(Object bidProjectId, String openType) {
        QFilter[] qFilters = getCurrentQCListQFilters(bidProjectId, openType);
        DynamicObject[] datas = BusinessDataServiceHelper.load("bid_questionclarify",
                "id,billstatus,clarifydeadline", qFilters);
        if (datas.length>0){
            // Only the first loaded record's status is inspected; if it is INVALID, nothing is
            // refreshed at all.
            String billstatus = datas[0].getString("billstatus");
            if (ClarifyStatusEnum.INVALID.getValue().equals(billstatus)){
                return;
            }
            ArrayList<DynamicObject> refreshdatas = new ArrayList<>();
            // One timestamp serves the whole pass, so every record is compared against the same
            // instant.
            Date now = new Date();
            for (DynamicObject qc : datas) {
                Date clarifydeadline = qc.getDate("clarifydeadline");
                if (clarifydeadline!=null){
                    // compareTo >= 0 means the deadline is now or already past: with a deadline of
                    // 10:00 and now at 10:00, the result 0 already counts as expired. Records
                    // without a deadline never expire here.
                    int compareTo = now.compareTo(clarifydeadline);
                    if (compareTo>=0){
                        String qcBillstatus = qc.getString("billstatus");
                        // Only UNCLARIFIED records move to NOCLARIFIED; records already clarified
                        // keep their status after the deadline.
                        if (ClarifyStatusEnum.UNCLARIFIED.getValue().equals(qcBillstatus)){
                            qc.set("billstatus",ClarifyStatusEnum.NOCLARIFIED.getValue());
                            refreshdatas.add(qc);
                        }
                    }
                }
            }
            // Saves only the changed records in one call and skips the save when nothing expired.
            if (!refreshdatas.isEmpty()) {
                SaveServiceHelper.save(refreshdatas.toArray(new DynamicObject[refreshdatas.size()]));
            }
        }
    }


    /**
     * @param bidProjectId
     * @param supplierId
     * @param openType
     * @return
     * @description: 是否存在投标截止时间内重复质疑供应商
     */
    @Override
    public Boolean checkRepeatedSupplier(Object bidProjectId, String openType, Object supplierId) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProjectId);
        // Prefix match: any clarifysupplier value that begins with the supplier id's text
        // qualifies; getLatestSupplierAttQcId also matches a section name as the suffix of the
        // same field.
        QFilter supplierFilter = new QFilter("clarifysupplier", "like", supplierId + "%");
        // Strictly after now, so a record whose deadline equals the current instant is no longer
        // pending; this agrees with refreshCurrentQCListData, which treats that record as expired.
        QFilter clarifydeadlineFilter = new QFilter("clarifydeadline", ">", new Date());
        QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue());
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        // loadSingle serves only as an existence test; one pending record is enough for TRUE.
        DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle("bid_questionclarify", "id", new QFilter[]{bidProjectFilter, supplierFilter, clarifydeadlineFilter, billstatusFilter,openTypeFilter});
        if (clarifyQest != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @description:是否存在投标截止时间内重复质疑供应商
     * @param multPk
     * @param openType
     * @param supplierId
     * @param bidName
     * @return
     */
    @Override
    public Boolean checkRepeatedSupplierAndSection(Object multPk, String openType,Object supplierId, String bidName) {
        // Applies the same filters as checkRepeatedSupplier, with multPk in place of the project
        // id.
        QFilter bidProjectFilter = new QFilter("bidproject", "=", multPk);
        QFilter supplierFilter = new QFilter("clarifysupplier", "like", supplierId + "%");
        QFilter clarifydeadlineFilter = new QFilter("clarifydeadline", ">", new Date());
        QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue());
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        // Adds an exact match on the section name through the bidsection reference.
        QFilter qSection = new QFilter("bidsection.sectionname", "=", bidName);
        DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle("bid_questionclarify", "id", new QFilter[]{bidProjectFilter, supplierFilter, clarifydeadlineFilter, billstatusFilter,openTypeFilter,qSection});
        if (clarifyQest != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @param bidProjectId
     * @param openType
     * @return
     * @description: 获取评标中状态
     */
    @Override
    public String getBidEvalutionStatus(Object bidProjectId, String openType) {
        QFilter bidProjectQF = new QFilter("bidproject", "=", bidProjectId);
        QFilter evaltypeQF = new QFilter("evaltype", "=", openType);
        // Sorted by createtime descending, so index 0 is the newest evaluation of this type.
        DynamicObject[] bidEval = BusinessDataServiceHelper.load("bid_bidevaluation", "billstatus", new QFilter[]{bidProjectQF, evaltypeQF}, "createtime desc");
        if (bidEval.length > 0) {
            return bidEval[0].getString("billstatus");
        }
        // Returns an empty string, not null, when the project has no evaluation of the given type.
        return "";
    }

    /**
     * @param openType
     * @param bidprojectId
     * @return
     * @description: 判断项目是否存在投标截止时间内未处理的供应商
     */
    @Override
    public Boolean judgeHaveUnClarifiedData(Object bidprojectId, String openType) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidprojectId);
        QFilter clarifydeadlineFilter = new QFilter("clarifydeadline", ">", new Date());
        QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue());
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        // Ignores records flagged as rebidding ("1"); all others follow the usual pending rule of
        // UNCLARIFIED with a future deadline.
        QFilter isAgainBiddingFilter = new QFilter("is_again_bidding", "!=", "1");
        DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle("bid_questionclarify", "id", new QFilter[]{bidProjectFilter,  openTypeFilter,clarifydeadlineFilter, billstatusFilter, isAgainBiddingFilter});
        if (clarifyQest != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @description: 设置质疑澄清单为作废，同步状态
     * @param bidProjectId
     */
    @Override
    public void setProjectClarifyDataInvalid(Object bidProjectId) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProjectId);
        DynamicObject[] clarifyQests = BusinessDataServiceHelper.load("bid_questionclarify", "id,billstatus,supplierlookstatus", new QFilter[]{bidProjectFilter});
        if (clarifyQests.length > 0) {
            for (DynamicObject clarifyQest : clarifyQests) {
                // Copies the current status into supplierlookstatus before overwriting it, which
                // keeps the status the supplier last saw; swapping these two lines would copy
                // INVALID instead.
                clarifyQest.set("supplierlookstatus", clarifyQest.getString("billstatus"));
                clarifyQest.set("billstatus", ClarifyStatusEnum.INVALID.getValue());
            }
            // Saves all of the project's records in one call; nothing is saved when the project
            // has none.
            SaveServiceHelper.save(clarifyQests);
        }
    }

    /**
     * @param bidProject
     * @description: 更正议标决策供应商最终价格
     */
    @Override
    public void clarifyWriteBackBidDesicion(String AppId,DynamicObject bidProject) {
        String decisionFormType = "";
        DynamicObject bidProjectCheckType = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project", "id,entitytypeid");
        // Picks the decision form from the entity type prefix before the first underscore:
        // "rebm_project" gives "rebm" and rebm_decision, and any other prefix uses bid_decision.
        if ("rebm".equals(bidProjectCheckType.getString("entitytypeid").split("_")[0])) {
            decisionFormType = "rebm_decision";
        } else {
            decisionFormType = "bid_decision";
        }
        // Loads one decision of the project that is not INVALIDXX, with the section, supplier
        // entry and final detail fields that are read or overwritten below.
        DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(decisionFormType, "id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier," +
                "supplierentry.finalprice,supplierentry.finaltaxrate,supplierentry.finalvat,supplierentry.finalexceptvat,supplierentry.finalrate," +
                "supplierentry.techfile_new,supplierentry.commfile_new," +
                "supfinaldetail,supfinaldetail.lpursupplier,supfinaldetail.lpurentrycontent,supfinaldetail.lpurentryproject,supfinaldetail.lresourceitem," +
                "supfinaldetail.lmaterialid,supfinaldetail.lmaterialdes,supfinaldetail.lqty," +
                "supfinaldetail.linclutaxprice,supfinaldetail.linclutaxamount,supfinaldetail.lbd_taxrate," +
                "supfinaldetail.ltaxrate,supfinaldetail.ltaxamount,supfinaldetail.lexcepttaxamount,supfinaldetail.lcostrate", new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
        if (bidDecision != null) {
            // Walks the sections by index; each section name selects the matching latest data when
            // the project uses multiple sections.
            DynamicObjectCollection bidsectioncoll = bidDecision.getDynamicObjectCollection("bidsection");
            boolean enablemultisection = bidProject.getBoolean("enablemultisection");
            for (int i = 0; i < bidsectioncoll.size(); i++) {
                DynamicObject bidDecisionSection = bidsectioncoll.get(i);
                String sectionName = bidDecisionSection.getString("sectionname");//切换分标
                DynamicObjectCollection supplierentrys = bidDecisionSection.getDynamicObjectCollection("supplierentry");
                DynamicObjectCollection supfinaldetails = bidDecisionSection.getDynamicObjectCollection("supfinaldetail");
                for (int j = 0; j < supplierentrys.size(); j++) {
                    DynamicObject supplierentry = supplierentrys.get(j);
                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                    // Fetches the supplier's latest clarified bid data; null means there is
                    // nothing newer, and the prices stay as they are.
                    DynamicObject clarifyNewData = bidEvaluationService.getBusinessDataFromLatestData(bidProject.getPkValue(), supplier.getPkValue(), enablemultisection, sectionName);
                        // 加入质疑函供应商最新文件到决策供应商分录附件
                    synLatestSupplierAttFromQcToDidDecision(AppId,bidProject.getPkValue(),supplier.getPkValue(),supplierentry,enablemultisection,sectionName);
                    if (clarifyNewData != null) {
                        // Copies the summary final values from the clarified bid: tender price,
                        // VAT rate, tax, price without tax and rate.
                        supplierentry.set("finalprice", clarifyNewData.get("tenderprice"));
                        supplierentry.set("finaltaxrate", clarifyNewData.get("pricevat"));
                        supplierentry.set("finalvat", clarifyNewData.get("tax"));
                        supplierentry.set("finalexceptvat", clarifyNewData.get("notaxtenderprice"));
                        supplierentry.set("finalrate", clarifyNewData.get("rate"));
                        // The section's final detail rows cover all suppliers, so only rows whose
                        // lpursupplier has the current supplier's key are updated.
                        for (int k = 0; k < supfinaldetails.size(); k++) {
                            DynamicObject supfinaldetail = supfinaldetails.get(k);
                            DynamicObject lpursupplier = supfinaldetail.getDynamicObject("lpursupplier");
                            if (StringUtils.equals(supplier.getPkValue().toString(), lpursupplier.getPkValue().toString())) {
                                // Turns null strings and references into "", so a row that lacks,
                                // for example, a material on both sides still compares equal.
                                String ppurentrycontent = supfinaldetail.getString("lpurentrycontent") ==null ? "":supfinaldetail.getString("lpurentrycontent"); /* 采购内容 */
                                String ppurentryprojectid = supfinaldetail.getDynamicObject("lpurentryproject") ==null ? "":supfinaldetail.getDynamicObject("lpurentryproject").getString("id");
                                String pmaterialid = supfinaldetail.getDynamicObject("lmaterialid")==null ? "":supfinaldetail.getDynamicObject("lmaterialid").getString("id");
                                String pmaterialdes = supfinaldetail.getString("lmaterialdes") ==null ? "":supfinaldetail.getString("lmaterialdes");
                                String presourceitem = "";
                                // The resource item joins the key only for the rebm app; for other
                                // apps both sides stay "".
                                if ("rebm".equals(AppId)){
                                    presourceitem = supfinaldetail.getDynamicObject("lresourceitem")==null ? "":supfinaldetail.getDynamicObject("lresourceitem").getString("id");
                                }

                                DynamicObjectCollection sectioncoll = clarifyNewData.getDynamicObjectCollection("bidsection");
                                // Reads only the first section of the clarified data; its
                                // supplierdetail rows are the candidates for matching.
                                DynamicObjectCollection supplierdetails = sectioncoll.get(0).getDynamicObjectCollection("supplierdetail");
                                for (int m = 0; m < supplierdetails.size(); m++) {
                                    DynamicObject supplierdetail = supplierdetails.get(m);
                                    String purentrycontent = supplierdetail.getString("purentrycontent") ==null? "":supplierdetail.getString("purentrycontent");
                                    String purentryprojectid = supplierdetail.getDynamicObject("purentryproject")==null? "":supplierdetail.getDynamicObject("purentryproject").getString("id");
                                    String materialid = supplierdetail.getDynamicObject("materialid") ==null? "":supplierdetail.getDynamicObject("materialid").getString("id");
                                    String materialdes = supplierdetail.getString("materialdes")==null? "":supplierdetail.getString("materialdes");
                                    String resourceitem = "";
                                    if("rebm".equals(AppId)){
                                        resourceitem = supplierdetail.getDynamicObject("resourceitem") ==null? "":supplierdetail.getDynamicObject("resourceitem").getString("id");
                                    }
                                    // Updates a detail row only when all five keys match; a row
                                    // without a match keeps its previous final values, and if
                                    // several rows match, the last one's values remain.
                                    if (StringUtils.equals(ppurentrycontent, purentrycontent) && StringUtils.equals(ppurentryprojectid, purentryprojectid)
                                            && StringUtils.equals(pmaterialid, materialid) && StringUtils.equals(pmaterialdes, materialdes)
                                            && StringUtils.equals(presourceitem, resourceitem)) {
                                        supfinaldetail.set("linclutaxprice", supplierdetail.get("inclutaxprice"));
                                        supfinaldetail.set("linclutaxamount", supplierdetail.get("inclutaxamount"));
                                        supfinaldetail.set("ltaxrate", supplierdetail.get("taxrate"));
                                        supfinaldetail.set("lbd_taxrate", supplierdetail.get("bd_taxrate"));
                                        supfinaldetail.set("ltaxamount", supplierdetail.get("taxamount"));
                                        supfinaldetail.set("lexcepttaxamount", supplierdetail.get("excepttaxamount"));
                                        supfinaldetail.set("lcostrate", supplierdetail.get("costrate"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Saves the whole decision once, including the attachment rows changed by
            // synLatestSupplierAttFromQcToDidDecision.
            SaveServiceHelper.save(new DynamicObject[]{bidDecision});
        }
    }

    /**
     * @description:  加入质疑函供应商最新文件到决策供应商分录附件
     * @param bidProjectId
     * @param supplierId
     * @param supplierentry
     * @param enablemultisection
     * @param sectionName
     */
    @Override
    public void synLatestSupplierAttFromQcToDidDecision(String AppId,Object bidProjectId,Object supplierId,DynamicObject supplierentry,boolean enablemultisection,String sectionName) {
        // Form ids default to the bid app and switch to the rebm forms when AppId is "rebm".
        String questionclarifyFormId = "bid_questionclarify";
        String decisionentryfileFormId = "bid_decisionentryfile";
        if ("rebm".equals(AppId)) {
            questionclarifyFormId = "rebm_questionclarify";
            decisionentryfileFormId = "rebm_decisionentryfile";
        }
        // The decision supplier entry's own primary key, used as detailid to look up its entry
        // file record.
        Object supDetailIdInDecision = supplierentry.getPkValue(); /* 决策供应商详情id */

        DynamicObject DidDecisionAtt = BusinessDataServiceHelper.loadSingle("bid_decisionentryfile", "id",
                new QFilter[]{new QFilter("detailid", "=",supDetailIdInDecision)});
        Object DidDecisionAttId = null;
        if(DidDecisionAtt!= null){
            DidDecisionAttId = DidDecisionAtt.getPkValue();
        }
        // Finds the latest clarified record for technical files; null means there is no such
        // clarification, and the technical files are left alone.
        Object techQcId = getLatestSupplierAttQcId(bidProjectId, supplierId, enablemultisection, sectionName,TechFileType);
        if (techQcId != null) {
            List<Map<String, Object>> fileList = AttachmentServiceHelper.getAttachments(questionclarifyFormId, techQcId,"techattachment");
            List<DynamicObject> attachments = BidFileHelper.copyToEntryAttachment(fileList);
            DynamicObjectCollection techfile_new = supplierentry.getDynamicObjectCollection("techfile_new");
            // Keeps the existing rows but clears their file reference before adding the copied
            // attachments as new rows; the entry changes only in memory, and the caller must save
            // it.
            techfile_new.forEach(attachment ->{
                attachment.set("fbasedataid",null);
            });
            attachments.forEach(attachment ->{
                techfile_new.addNew().set("fbasedataid",attachment);
            });
        }
        // Repeats the same steps for commercial files, read from the commercattachment field into
        // commfile_new.
        Object commQcId = getLatestSupplierAttQcId(bidProjectId, supplierId, enablemultisection, sectionName,CommFileType);
        if (commQcId != null) {
            List<Map<String, Object>> fileList = AttachmentServiceHelper.getAttachments(questionclarifyFormId, commQcId,"commercattachment");
            List<DynamicObject> attachments = BidFileHelper.copyToEntryAttachment(fileList);
            DynamicObjectCollection commfile_new  = supplierentry.getDynamicObjectCollection("commfile_new");
            commfile_new.forEach(attachment ->{
                attachment.set("fbasedataid",null);
            });
            attachments.forEach(attachment ->{
                commfile_new.addNew().set("fbasedataid",attachment);
            });
        }
    }


    /**
     * @param bidProjectId
     * @param supplierId
     * @param enablemultisection
     * @param fileType
     * @return
     * @description: 获取某供应商最新一次开标文件id（质疑函澄清单）
     */
    @Override
    public Object getLatestSupplierAttQcId(Object bidProjectId, Object supplierId, boolean enablemultisection, String sectionName,String fileType) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProjectId);
        QFilter supplierFilter = new QFilter("clarifysupplier", "like", supplierId + "%");
        // With multiple sections, the field must also end with the section name: supplier 100 and
        // section "A" accept only values that start with "100" and end with "A".
        if (enablemultisection) {
            supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + sectionName));
        }
        // Only clarified records count as a source of new files.
        QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
        // 开标类型
        QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue());
        if (TechFileType.equals(fileType)) { // 如果业务文件类型属于技术标，则开标类型需要加入技术标
            clarifyTypeFilter.or(new QFilter("clarifytype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
        } else if (CommFileType.equals(fileType)) { // 如果业务文件类型属于商务标，则开标类型需要加入商务标
            clarifyTypeFilter.or(new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
        }
        // 是否重新递交投标文件
        QFilter resubmisstendersFilter = new QFilter("resubmisstenders","=",Boolean.TRUE);
        // 获取最新一次开标文件数据
        String orderBys = "submitdate desc";
        int top = 1;
        // Sorted by submitdate descending and capped at one row, so the newest submission wins;
        // null is returned when none qualifies.
        DynamicObject[] latestFileDatas = BusinessDataServiceHelper.load("bid_questionclarify", "id", new QFilter[]{bidProjectFilter, supplierFilter, clarifyTypeFilter, billstatusFilter,resubmisstendersFilter}, orderBys, top);
        if (latestFileDatas.length > 0) {
            return latestFileDatas[0].getPkValue();
        }
        return null;
    }

    /**
     * Builds the multiquestclarify form id from the project's entity type prefix including its
     * underscore, e.g. "bid_" plus "multiquestclarify", and reports whether any record points at
     * this evaluation through bidevaluationid.
     */
    @Override
    public boolean checkExistQuery(DynamicObject evation) {
        DynamicObject bidproject = evation.getDynamicObject("bidproject");
        String evaltype = evation.getString("evaltype");

        String entitytypeid = bidproject.getString("entitytypeid");
        String appId = entitytypeid.substring(0, entitytypeid.indexOf("_") + 1);

        StringBuilder buffer = new StringBuilder();
        String formId = buffer.append(appId).append("multiquestclarify").toString();
        QFilter bidProjectFilter = new QFilter("bidevaluationid", "=", evation.getPkValue());
        return QueryServiceHelper.exists(formId, new QFilter[]{bidProjectFilter});
    }

    /**
     * Returns a localized message when submission must be blocked, and "" otherwise; it scans the
     * project's multi-records of this evaluation's type, then checks their child questionclarify
     * records for pending questions.
     */
    @Override
    public String checkQueryIsProcess(DynamicObject evation) {
        DynamicObject bidproject = evation.getDynamicObject("bidproject");
        String evaltype = evation.getString("evaltype");

        String entitytypeid = bidproject.getString("entitytypeid");
        String appId = entitytypeid.substring(0, entitytypeid.indexOf("_") + 1);

        StringBuilder buffer = new StringBuilder();
        String formId = buffer.append(appId).append("multiquestclarify").toString();
        QFilter bidProjectFilter = new QFilter("bidproject.id", "=", bidproject.getPkValue());
        QFilter filterType = new QFilter("clarifytype", "=", evaltype);
        // The clarifytype filter leaves records of other clarify types out of the check.
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, "id,billstatus,publicstatis", new QFilter[]{bidProjectFilter, bidProjectFilter,filterType});
        Set<Object> ids = new HashSet<>();
        if (load != null && load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                String billstatus = dynamicObject.getString("billstatus");
                String publicstatis = dynamicObject.getString("publicstatis");
                ids.add(dynamicObject.getPkValue());
                // Counts a record as settled when it is UNCLARIFIED, or when billstatus is "A"
                // with publicstatis "S"; INVALID and INVALIDXX are skipped too, and any other
                // status returns the first message at once.
                boolean isProcessed = billstatus.equals("UNCLARIFIED") || (billstatus.equals("A") && publicstatis.equals("S"));
                if (!isProcessed && !billstatus.equals("INVALID") && !billstatus.equals("INVALIDXX")) {
                    return ResManager.loadKDString("存在未处理的质疑/澄清单或质疑函，请处理完成后再进行提交操作。", "QuestionClarifyServiceImpl_0", "scm-bid-business");
                }
            }
        }

        // Limits the child lookup to the collected multi-record ids; the loop above returns early
        // on any unsettled record, so every loaded id is collected by the time this line runs.
        bidProjectFilter = new QFilter("multiquestclarifyid", "in", ids);
        QFilter clarifydeadlineFilter = new QFilter("clarifydeadline", ">", new Date());
        QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue());

        buffer.setLength(0);
        formId = buffer.append(appId).append("questionclarify").toString();
        // Any child still UNCLARIFIED with a future deadline blocks submission with the second
        // message.
        DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle(formId, "id", new QFilter[]{bidProjectFilter, clarifydeadlineFilter, billstatusFilter});
        if (clarifyQest != null) {
            return ResManager.loadKDString("存在待澄清的问题，不允许提交。", "QuestionClarifyServiceImpl_1", "scm-bid-business");
        }
        return "";
    }

    /**
     * Project-wide variant: appId comes without the underscore, and no clarify type filter is
     * applied, so every multi-record of the project goes through checkMultiquestclarifyIsEnable.
     */
    @Override
    public String checkQueryIsProcess(Long bidproject, String appId) {
        QFilter qFilter = new QFilter("bidproject", "=", bidproject);
        DynamicObject loads[] = BusinessDataServiceHelper.load(appId + "_multiquestclarify", "id,billstatus,publicstatis", new QFilter[]{qFilter});
        if (loads != null && loads.length > 0) {
            for (int i = 0; i < loads.length; i++) {
                // The first record reported as enabled returns the first message; the remaining
                // records are not inspected.
                boolean isEnable = checkMultiquestclarifyIsEnable(loads[i]);
                if (isEnable) {
                    return ResManager.loadKDString("存在未完成的质疑澄清记录，不能执行此次操作！", "QuestionClarifyServiceImpl_2", "scm-bid-business");
                }
            }
        }

        // Next, any questionclarify of the project that is still UNCLARIFIED with a deadline after
        // now blocks with the second message.
        QFilter statusQFilter = new QFilter("billstatus", "=", "UNCLARIFIED");
        QFilter clarifydeadlineFilter = new QFilter("clarifydeadline", ">", new Date());
        boolean exists = QueryServiceHelper.exists(appId + "_questionclarify", new QFilter[]{qFilter, statusQFilter, clarifydeadlineFilter});
        if (exists) {
            return ResManager.loadKDString("存在未完成的待澄清问题，不能执行此次操作！", "QuestionClarifyServiceImpl_3", "scm-bid-business");
        }
        return "";
    }

    /**
     * true means the multi-record is still open: billstatus "A" with publicstatis "S" gives false,
     * "A" with any other publicstatis gives true, and UNCLARIFIED, INVALID or INVALIDXX give
     * false.
     */
    @Override
    public boolean checkMultiquestclarifyIsEnable(DynamicObject multiquestclarify) {
        String billstatus = multiquestclarify.getString("billstatus");
        if ("UNCLARIFIED".equals(billstatus)) return false;
        String publicstatis = multiquestclarify.getString("publicstatis");
        if ("A".equals(billstatus) && "S".equals(publicstatis)) return false;
        if ("INVALID".equals(billstatus) || "INVALIDXX".equals(billstatus)) return false;
        return true;
    }

    /**
     * Returns true only for billstatus UNCLARIFIED; every other status, including null, gives
     * false.
     */
    @Override
    public boolean checkQuestionclarifyIsEnable(DynamicObject questionclarify) {
        String billstatus = questionclarify.getString("billstatus");
        if ("UNCLARIFIED".equals(billstatus)) return true;
        return false;
    }


    @Override
    public void autiAndunAutiInvalidByProject(Long evaluation, String appId, boolean flag) {
        QFilter qFilter = new QFilter("bidevaluationid", "=", evaluation);
        Set<Long> queryLetterIds = new HashSet<>();
        // With flag true, multi-records become INVALIDXX and linked letters XX; with flag false
        // they are set to A and C.
        String multStatus = "INVALIDXX";
        String letterStatus = "XX";
        if (!flag) {
            multStatus = "A";
            letterStatus = "C";
        }
        // Updates every multi-record of the given evaluation, whatever its current status.
        DynamicObject loads[] = BusinessDataServiceHelper.load(appId + "_multiquestclarify", "id,billstatus,isletter,publicstatis", new QFilter[]{qFilter});
        for (DynamicObject load : loads) {
            load.set("billstatus", multStatus);
            boolean isletter = load.getBoolean("isletter");
            // Only records flagged as letters have linked query letter rows; their ids are parsed
            // to Long for the queryid filter.
            if (isletter) {
                queryLetterIds.add(Long.parseLong(load.getPkValue().toString()));
            }
        }
        // Saves the multi-records before the letters are loaded or changed.
        SaveServiceHelper.save(loads);

        // The letter form depends on appId: rebm uses rebm_query_letters_inh, and any other value
        // uses bid_query_letters.
        if (queryLetterIds.size() > 0) {
            String formId = "bid_query_letters";
            if ("rebm".equals(appId)) {
                formId = "rebm_query_letters_inh";
            }
            // Every letter whose queryid is among the collected ids gets the same target status,
            // and all of them are saved in one call.
            DynamicObject[] letters = BusinessDataServiceHelper.load(formId, "id,status", new QFilter[]{new QFilter("queryid", "in", queryLetterIds)});
            for (DynamicObject letter : letters) {
                letter.set("status", letterStatus);
            }
            SaveServiceHelper.save(letters);
        }

    }
}
