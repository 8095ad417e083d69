/*
 * Creates and reads bid document bills that belong to a bid project, and works out what a user may
 * edit on them. createByLastStep calls the interface default first and then
 * transformProjectAndSave, which copies the project header, its sections and each section's item
 * entries into a new document and saves it. Projects whose entity type id starts with "rebm" use
 * the rebm form types, get extra item fields, and may get list entries from addListBillCardEntrys.
 * getTypeMapById derives a one-letter access code from admin status, the project's member entries
 * and its leader entries, in that order. Other methods check audit state, check whether a revision
 * is still allowed, build query filters and send a to-do message to project members.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;

/**
 * 标书 服务
 */
public class BidDocumentServiceImpl extends BidServiceImpl implements IBidDocumentService {

    /**
     * Shared project lookup used by checkDocumentAudited, checkReviseDocument and the member and
     * leader scans in getPermissionIdByProjectIdAndUserId.
     */
    private IBidProjectService bidProjectService = new BidProjectServiceImpl();

    /**
     * Returns false only when the project's biddocument flag is set and its current document is
     * missing or not audited; projects without the flag always pass. The lookup skips invalid and
     * adjusting bills, so a project whose only document is being adjusted also reports false.
     */
    @Override
    public Boolean checkDocumentAudited(Long projectId) {

        DynamicObject project = bidProjectService.getBidProjectAllById(projectId);

        if (project.getBoolean("biddocument")) {
            DynamicObject document = getBidDocumentByProjectId(projectId, "id,billstatus");
            // A missing document gives a null status, which never equals the audited value, so
            // that case falls through to false.
            String status = document == null ? null : document.getString("billstatus");
            if (!StringUtils.equals(status, BillStatusEnum.AUDITED.getVal())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }


    /**
     * Returns a map with two keys: isseparatedoc, as read from the document, and roottype, the
     * access code. roottype is D and isseparatedoc is "false" when no document has the given id.
     */
    @Override
    public Map<String, String> getTypeMapById(Long docId, Long userId, String parentFormId, String formId) {
        Map<String, String> map = new HashMap();
        DynamicObject document = getBidDocumentById(docId, "isseparatedoc,bidproject.id,bidproject.technicaldocenddate,bidproject.commercialdocenddate,bidproject.bidpublishdate");
        if (null != document) {
            String isSeparateDoc = document.getString("isseparatedoc");
            map.put("isseparatedoc", isSeparateDoc);
            Long projectId = document.getLong("bidproject.id");

            //根据用户的id获取使用人在投标负责人人员上对正式标书编写的权限
            String perId = getPermissionIdByProjectIdAndUserId(projectId, userId, isSeparateDoc);
            // The workflow check uses the document id as a string key, so it only reflects a
            // process started on this document.
            Boolean isWorkFlow = WorkflowServiceHelper.inProcess(docId.toString());

            // When the form is opened under a different parent form while a workflow runs, the
            // permission result is replaced: E for separated documents and F for non-separated
            // ones. If isseparatedoc is neither "true" nor "false", the computed code is kept.
            if (!StringUtils.equals(parentFormId, formId) && isWorkFlow && StringUtils.equals("true", isSeparateDoc)) {
                perId = "E";
            } else if (!StringUtils.equals(parentFormId, formId) && isWorkFlow && StringUtils.equals("false", isSeparateDoc)) {
                perId = "F";
            }
            // perId can be null here when the user matches no admin, member or leader rule.
            map.put("roottype", perId);
        } else {
            // 没有正式标书，创建标书时能进入的权限
            map.put("roottype", "D");

            map.put("isseparatedoc", "false");
        }

        return map;
    }


    /**
     * @Description: 由立项单转换并保存标书
     * @param projectId
     */
    @Override
    public DynamicObject transformProjectAndSave(String projectId) {
        // Long.parseLong throws NumberFormatException for a non-numeric id, before anything is
        // loaded or saved.
        Long queryId = Long.parseLong(projectId);
        DynamicObjectType projectType = EntityMetadataCache.getDataEntityType("bidproject_f7");
        DynamicObject projectF7 = BusinessDataServiceHelper.loadSingle(queryId, projectType);
        String entityType = projectF7.getString("entitytypeid");
        // The text before the first underscore of entitytypeid picks the product line: an id
        // starting with "rebm_" switches every later step to the rebm forms.
        boolean isRebm =  "rebm".equals(entityType.split("_")[0]);

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");

        if(isRebm){
            // The project is loaded again through the rebm view, so the later reads of listnumber,
            // listname and resourceitem come from a project object of that type.
            type = EntityMetadataCache.getDataEntityType("rebm_biddocument_edit");

            projectType = EntityMetadataCache.getDataEntityType("rebm_bidproject_f7");
            projectF7 = BusinessDataServiceHelper.loadSingle(queryId, projectType);
        }
        DynamicObject document = new DynamicObject(type);

        // The project must have an org; a null org throws when its primary key is read two lines
        // below.
        DynamicObject orgnization = projectF7.getDynamicObject("org");

        document.set("bidproject", projectF7.getPkValue());      //立项单
        document.set("currency", projectF7.get("currency"));     //币种
        document.set("billstatus", BillStatusEnum.DISBEGIN.getVal());        //单据状态=开启
        document.set("org", orgnization.getPkValue());           //申请组织
        document.set("billno", projectF7.get("billno"));         //单据编号
        document.set("isseparatedoc", projectF7.get("isseparatedoc"));         //分技术标正式标书

        //创建人和处理人按照单据类型选择相应的人员
        HashMap creatorMap = BidProjectChgCreatorUtils.getCreator(projectF7);
        String doctype = projectF7.getString("doctype");
        // This placeholder is always replaced by one of the branches below, so it never reaches
        // the saved bill.
        DynamicObject creator = new DynamicObject();
        if (doctype.equals("MULTI")) {
            creator = (DynamicObject)creatorMap.get("09");
        } else if (doctype.equals("BUSSINESS")) {
            creator = (creatorMap.get("04") == null) ? (DynamicObject)creatorMap.get("09") : (DynamicObject)creatorMap.get("04");
        } else if (doctype.equals("TECHNICAL")) {
            creator = (DynamicObject)creatorMap.get("03");
        } else {
            creator = (DynamicObject)creatorMap.get("09");
        }
        document.set("creator", creator);    //创建人
        document.set("createtime", new Date());             //创建时间
        // The sort key is the project id text followed by the current epoch milliseconds. For
        // example, id "123" and time 456 give "123456", so later documents for one project sort
        // after earlier ones.
        document.set("sortfield", projectF7.getString("id") + new Date().getTime());    //排序字段

        DynamicObject bidproevaluatedecideway = projectF7.getDynamicObject("evaluatedecideway");
        if (null != bidproevaluatedecideway) {
            document.set("evaluatedecideway", bidproevaluatedecideway);   //评标定标法
        }
        // Section entries always take their type from the bid form; only the item detail type
        // switches to the rebm form.
        DynamicObjectType docSectionEntryType =  getEntryType("biddocumententry");
        DynamicObjectType docPurDetailType =  isRebm ?  getRebmEntryType("biddocdetail"):getEntryType("biddocdetail");
        DynamicObjectCollection bidProjSections  =  projectF7.getDynamicObjectCollection("bidsection");
        // Each collection is built with its parent object (the document here, the section below)
        // and then set on that parent, so the entries belong to the bill that is saved.
        DynamicObjectCollection  docSections  =  new DynamicObjectCollection (docSectionEntryType ,document );
        document.set("biddocumententry",docSections);
        //标段分录
        for(DynamicObject section: bidProjSections ){
            DynamicObject docSection  =  new DynamicObject (docSectionEntryType );
            docSections.add(docSection );
            docSection.set("seq",  section.get("seq") );
            docSection.set("sectionname",section.get("sectionname"));
            DynamicObjectCollection projentrys = section.getDynamicObjectCollection("projectentry");
            DynamicObjectCollection docPurDetails =  new DynamicObjectCollection (docPurDetailType ,docSection);
            docSection.set("biddocdetail",docPurDetails);
            //标的物分录
            for(DynamicObject  projentry :  projentrys){
                DynamicObject docPurDetail  =  new DynamicObject (docPurDetailType);
                docPurDetails.add(docPurDetail);
                docPurDetail.set("seq",projentry.get("seq") );
                docPurDetail.set("materialid",projentry.get("materialid"));
                docPurDetail.set("baseunit",projentry.get("baseunit"));
                // materialdes and qty are copied through getString, so the detail receives their
                // text form, not the raw project values.
                docPurDetail.set("materialdes",projentry.getString("materialdes"));
                docPurDetail.set("qty",projentry.getString("qty"));
                docPurDetail.set("purentrycontent",projentry.get("purentrycontent"));
                docPurDetail.set("purentryproject",projentry.get("purentryproject"));
                docPurDetail.set("planamount",projentry.get("planamount"));
                docPurDetail.set("controlamount",projentry.get("controlamount"));
                docPurDetail.set("nottaxplanamount",projentry.get("nottaxplanamount"));

                // These three list fields are filled only in rebm mode, where the detail type
                // comes from the rebm form.
                if(isRebm){
                    docPurDetail.set("listnumber",projentry.get("listnumber"));
                    docPurDetail.set("listname",projentry.get("listname"));
                    docPurDetail.set("resourceitem",projentry.get("resourceitem"));
                }
            }
        }
        EntityTypeHelper.setEntityType(document, "bid_biddocument_edit","bidproject");
        // List entries are only tried for rebm projects, and addListBillCardEntrys may still add
        // none when its project checks fail.
        if(isRebm){
            this.addListBillCardEntrys(document,projectF7);
        }
        // Saves with the same type the document was built from. The returned object is the
        // in-memory document that was passed to save.
        SaveServiceHelper.save(type, new DynamicObject[]{document});

        return document;
    }
    /**
     * Same copy as the single-argument form, but always with the bid forms, and the creator is the
     * current user id from the request context. It does not set currency, sortfield or baseunit.
     * Params are applied after billno, so they can overwrite bidproject, billstatus, org and
     * billno. isseparatedoc, creator, createtime and evaluatedecideway are set afterwards and win
     * over params with the same keys.
     */
    @Override
    public DynamicObject transformProjectAndSave(String projectId, Map<String, Object> params) {
        Long queryId = Long.parseLong(projectId);
        DynamicObjectType projectType = EntityMetadataCache.getDataEntityType("bidproject_f7");
        DynamicObject projectF7 = BusinessDataServiceHelper.loadSingle(queryId, projectType);

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");

        DynamicObject document = new DynamicObject(type);

        DynamicObject orgnization = projectF7.getDynamicObject("org");

        document.set("bidproject", projectF7.getPkValue());      //立项单
        document.set("billstatus", BillStatusEnum.DISBEGIN.getVal());        //单据状态=开启
        document.set("org", orgnization.getPkValue());           //申请组织
        document.set("billno", projectF7.get("billno"));         //单据编号
        // Each map key is used as a field name on the document, so keys must name fields of
        // bid_biddocument_edit.
        if(!CollectionUtils.isEmpty(params)){
            Iterator<Map.Entry<String, Object>> ent = params.entrySet().iterator();
            while(ent.hasNext()){
                Map.Entry<String, Object> paramMap = ent.next();
                document.set(paramMap.getKey(),paramMap.getValue());   //传入的参数
            }
        }
        document.set("isseparatedoc", projectF7.get(  "isseparatedoc"));         //分技术标正式标书
        String uid = RequestContext.get().getUserId();
        document.set("creator", uid);    //创建人
        document.set("createtime", new Date());             //创建时间


        DynamicObject bidproevaluatedecideway = projectF7.getDynamicObject("evaluatedecideway");
        if (null != bidproevaluatedecideway) {
            document.set("evaluatedecideway", bidproevaluatedecideway);   //评标定标法
        }
        DynamicObjectType docSectionEntryType =  getEntryType("biddocumententry");
        DynamicObjectType docPurDetailType =  getEntryType("biddocdetail");
        DynamicObjectCollection bidProjSections  =  projectF7.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection  docSections  =  new DynamicObjectCollection (docSectionEntryType ,document );
        document.set("biddocumententry",docSections);
        //标段分录
        for(DynamicObject section: bidProjSections ){
            DynamicObject docSection  =  new DynamicObject (docSectionEntryType );
            docSections.add(docSection );
            docSection.set("seq",  section.get("seq") );
            docSection.set("sectionname",section.get("sectionname"));
            DynamicObjectCollection projentrys = section.getDynamicObjectCollection("projectentry");
            DynamicObjectCollection docPurDetails =  new DynamicObjectCollection (docPurDetailType ,docSection);
            docSection.set("biddocdetail",docPurDetails);
            //标的物分录
            for(DynamicObject  projentry :  projentrys){
                DynamicObject docPurDetail  =  new DynamicObject (docPurDetailType);
                docPurDetails.add(docPurDetail);
                docPurDetail.set("seq",projentry.get("seq") );
                docPurDetail.set("materialid",projentry.get("materialid"));
                docPurDetail.set("materialdes",projentry.getString("materialdes"));
                docPurDetail.set("qty",projentry.getString("qty"));
                docPurDetail.set("purentrycontent",projentry.get("purentrycontent"));
                docPurDetail.set("purentryproject",projentry.get("purentryproject"));
                docPurDetail.set("controlamount",projentry.get("controlamount"));
                docPurDetail.set("planamount",projentry.get("planamount"));
                docPurDetail.set("nottaxplanamount",projentry.get("nottaxplanamount"));
            }
        }
        EntityTypeHelper.setEntityType(document, "bid_biddocument_edit","bidproject");
        
        SaveServiceHelper.save(type, new DynamicObject[]{document});

        return document;
    }

    /**
     * Looks up a named entry subtype of bid_biddocument_edit through the cached entity metadata.
     * Used for both the section type and the detail type.
     */
    public DynamicObjectType getEntryType(String entryName){
        MainEntityType  mainType =  EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
        return mainType.getAllEntities().get(entryName);
    }

    /**
     * Same lookup against rebm_biddocument_edit; only the item detail type is taken from here.
     */
    public DynamicObjectType getRebmEntryType(String entryName){
        MainEntityType  mainType =  EntityMetadataCache.getDataEntityType("rebm_biddocument_edit");
        return mainType.getAllEntities().get(entryName);
    }
    /***
     * 根据标书id获取标书
     * @param docId
     * @param selectedFields
     * @return
     */
    @Override
    public DynamicObject getBidDocumentById(Long docId, String selectedFields) {
        // Loads only the listed fields of the document whose primary key matches, through
        // BusinessDataServiceHelper.
        QFilter qFilter = new QFilter("id", QCP.equals, docId);
        return BusinessDataServiceHelper.loadSingle("bid_biddocument_edit", selectedFields, new QFilter[]{qFilter});
    }


    /**
     * 根据projectId获取标书,除无效及调整中外的其它单据
     *
     * @param projectId
     * @param selectedFields
     * @return
     */
    @Override
    public DynamicObject getBidDocumentByProjectId(Long projectId, String selectedFields) {
        // Matches any document of the project whose status is none of INVALID, INVALIDXX or
        // ADJUSTING, and reads the listed fields through QueryServiceHelper.queryOne.
        QFilter qFilter = new QFilter("bidproject.id", QCP.equals, projectId);
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
                .and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.ADJUSTING.getVal()));
        return QueryServiceHelper.queryOne("bid_biddocument_edit", selectedFields, new QFilter[]{qFilter, statusFilter});
    }

    /***
     *根据用户的id获取使用人在投标负责人人员上对正式标书编写的权限
     * @param projectId
     * @param userId
     * @param isSeparateDoc  "true"表示分技术标和商务标,"false"表示不区分
     * @return
     */
    private String getPermissionIdByProjectIdAndUserId(Long projectId, Long userId, String isSeparateDoc) {
        // Checks are tried in a fixed order and the first match wins: admin, then member entries,
        // then leader entries, else null. The admin check uses the request context's current user,
        // not the userId argument. For admins it returns C when documents are separated and D when
        // they are not; any other isseparatedoc value falls through to the scans.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId, FormTypeConstants.getFormConstant("project",this.getClass()), "entitytypeid");
        // The app id is the entitytypeid prefix before the first underscore, the same split as in
        // transformProjectAndSave.
        String appId = bidProject.getString("entitytypeid").split("_")[0];
        boolean isAdmin = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
        if (isAdmin) {
            if ("true".equals(isSeparateDoc)) {
                return "C";
            }
            if ("false".equals(isSeparateDoc)) {
                return "D";
            }
        }

        // Both entry lists are loaded before scanning. A matching member whose duties give no code
        // does not end the search: later members and then the leaders are still checked.
        DynamicObjectCollection entity = bidProjectService.listMemberEntryByProjectId(projectId);
        DynamicObjectCollection leaderEntity = bidProjectService.listLeaderEntryByProjectId(projectId);
        // 遍历项目成员分录，满足条件则表示投标主管或投标专员
        for (DynamicObject member : entity) {
            Long nowId = (Long) member.get("user.id");    //成员用户id
            boolean isDir = member.getBoolean("isDirector");   //项目主管

            // Ids are compared through longValue, so a member row with no user id throws here.
            if (nowId.longValue() == userId.longValue()) {
                String businesses = member.getString("respbusiness");

                if ("true".equals(isSeparateDoc)) {
                    boolean isTech = checkBusinessContain(businesses, RespBusiness.TechnicalDoc.getVal());
                    boolean isCom = checkBusinessContain(businesses, RespBusiness.CommercialDoc.getVal());

                    // 投标专员兼任技术和商务项目负责人，或者投标主管，返回C
                    if ((isDir || (isTech && isCom))) {
                        return "C";
                    }
                    // 投标专员只包含技术
                    if (isTech) {
                        return "A";

                        // 投标专员只包含商务
                    } else if (isCom) {
                        return "B";
                    }

                } else if ("false".equals(isSeparateDoc)) {
                    boolean isBidDocument = checkBusinessContain(businesses, RespBusiness.RespCreateDoc.getVal());
                    // With non-separated documents, either the create-document duty or the
                    // director flag gives D.
                    if (isBidDocument || isDir) {
                        return "D";
                    }
                }

            }
        }
        // Leaders follow the member rules without the director shortcut. For example, a leader
        // holding only the commercial duty on a separated project gets B.
        for (DynamicObject leader : leaderEntity) {
            Long nowId = (Long) leader.get("userleader.id");    //负责人用户id
            if (nowId.longValue() == userId.longValue()) {
                String businesses = leader.getString("respbusinessleader");
                if ("true".equals(isSeparateDoc)) {
                    boolean isTech = checkBusinessContain(businesses, RespBusiness.TechnicalDoc.getVal());
                    boolean isCom = checkBusinessContain(businesses, RespBusiness.CommercialDoc.getVal());
                    if ((isTech && isCom)) {
                        return "C";
                    }
                    // 技术主管只包含技术
                    if (isTech) {
                        return "A";
                        // 商务主管只包含商务
                    } else if (isCom) {
                        return "B";
                    }

                } else if ("false".equals(isSeparateDoc)) {
                    boolean isBidDocument = checkBusinessContain(businesses, RespBusiness.RespCreateDoc.getVal());
                    if (isBidDocument) {
                        return "D";
                    }
                }
            }
        }
        return null;
    }

    public String getBidAdminRoleID() {
        return "/FFXFSRKI73+";
    }

    /**
     * 判断字符串businesses是否包含指定字符串number
     */
    private boolean checkBusinessContain(String businesses, String number) {
        // Splits the comma list and compares from index 1, so the token before the first comma is
        // never matched. For ",03,04" the parts are "", "03" and "04", so both codes are found;
        // for "03,04" only "04" can match. A null list throws.
        String strs[] = businesses.split(",");
        // 查找下标从1开始，跳过第一个元素
        for (int i = 1; i < strs.length; i++) {
            if (number.equals(strs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据上一步单据创建本单标书
     *
     * @param bidProject
     * @param lastStep
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {

        // Runs the interface's default step handling first, then builds and saves the document
        // from the project id.
        IBidDocumentService.super.createByLastStep(bidProject, lastStep);  //调用服务接口默认方法

        transformProjectAndSave(bidProject.getString("id"));

    }

    @Override
    public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        // Same order as the two-argument form, but passes params into the document build, which
        // writes each entry onto the new bill.
        IBidDocumentService.super.createByLastStep(bidProject, params, lastStep);  //调用服务接口默认方法

        transformProjectAndSave(bidProject.getString("id"), params);
    }

    @Override
    public DynamicObject getBidDocumentById(Long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
        return BusinessDataServiceHelper.loadSingle(id, type);
    }


    /**
     * 下游是否启动,启动不允许进行标书修订
     *
     * @param id
     * @return
     */
    @Override
    public String checkReviseDocument(Long id) {
        DynamicObject document = getBidDocumentById(id, "bidproject.id");
        if (document != null) {
            Long projectId = document.getLong("bidproject.id");
            DynamicObject bidProject = bidProjectService.getBidProjectAllById(projectId);
            Boolean status = true;
            boolean isBidOpen = bidProject.getBoolean("bidopen");
            boolean isBidQuestion = bidProject.getBoolean("bidanswerquestion");
            boolean bidPublish = bidProject.getBoolean("bidpublish");
            boolean bidBusTak = bidProject.getBoolean("bidbustalk");
            //如果有定标单则判断是否进入下游
            DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("decision",this.getClass()),
                    "id,bidProject.name,billstatus",
                    new QFilter[]{new QFilter("bidProject", QCP.equals, projectId)});
            if (decisionObj != null) {
                String billstatus = decisionObj.getString("billstatus");
                if (BillStatusEnum.DISBEGIN.getVal().equals(billstatus) || BillStatusEnum.INVALIDXX.getVal().equals(billstatus)) {
                    return null;
                } else {
                    // The project name is taken from the decision's bidProject reference, so the
                    // message shows the project that the decision points to.
                    String projectName = ((DynamicObject) decisionObj.get("bidProject")).getString("name");
                    return String.format(ResManager.loadKDString("招标立项：%s已进入定标环节，不允许进行标书修订。", "BidDocumentServiceImpl_5", "scm-bid-business", new Object[0]), projectName);
                }
            }
        }
        return null;
    }


    /**
     * Checks the open stage (bid_bidopen) when isBidOpen is true and the decision stage
     * (bid_decision) otherwise. It returns null when checkUnStarted reports true, else mess1 or
     * mess2 for the stage checked.
     */
    public String getMess(boolean isBidOpen, boolean status, String mess1, String mess2, Long projectId) {
        if (isBidOpen) {
            status = checkUnStarted(projectId, "bid_bidopen");
            if (status) {
                return null;
            } else {
                return mess1;
            }
        } else {
            status = checkUnStarted(projectId, "bid_decision");
            if (status) {
                return null;
            } else {
                return mess2;
            }
        }

    }


    @Override
    public String getFormId() {
        return "bid_biddocument_edit";
    }


    @Override
    public QFilter[] getFilters(Object bidProjectPK) {
        QFilter qFilter = new QFilter("bidproject.id", QCP.equals, bidProjectPK);
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal()).and(
                new QFilter("billstatus", "!=", BillStatusEnum.ADJUSTING.getVal()));

        QFilter[] qFilters = {qFilter, statusFilter};
        return qFilters;
    }

    /**
     * Needs an existing document for the project whose status is not "X" or "XX"; if none exists,
     * reading its primary key throws before any message is sent. formId follows the app id, but
     * msgentity and the notify type always use the bid form.
     */
    public void sendMessage(DynamicObject bidProjectF7)
    {
        // The full project is loaded again by primary key, because the argument may lack
        // entitytypeid and memberentity.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), FormTypeConstants.getFormConstant("project",this.getClass()));
        String appid = bidProject.getString("entitytypeid").split("_")[0];
        List<String> list = new ArrayList();
        list.add("X");
        list.add("XX");
        DynamicObject document = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("biddocument_edit",this.getClass()), "id", new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getPkValue()), new QFilter("billstatus", "not in", list)});
        String content = String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。", "BidDocumentServiceImpl_11", "scm-bid-business", new Object[0]), new Object[] { bidProject.getString("name") });
        HashMap<String, Object> msgParam = new HashMap<>();
        msgParam.put("tplScene", "createbiddocument");
        if("bid".equals(appid))
        {
            msgParam.put("formId","bid_biddocument_edit");
        }
        else
        {
            msgParam.put("formId","rebm_biddocument_edit");
        }
        msgParam.put("appId",appid);
        msgParam.put("id", document.getPkValue());
        msgParam.put("pkId", document.getPkValue());
        msgParam.put("title",null);
        msgParam.put("operation", "save");
        // The link lists only formId and pkId as URL parameters, so both must be set in msgParam.
        msgParam.put("urlParams", Arrays.asList("formId","pkId"));
        //发消息时给项目成员，用户，业务都相同的去重
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        HashSet<DynamicObject> memberSet = new HashSet<DynamicObject>();
        List<Long> receiveUserIds = new ArrayList();
        // Members with a null respbusiness are skipped.
        for (DynamicObject member : memberColl) {
            if(member.getString("respbusiness") != null){
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null && values.length>0){
                    for(int m=0;m<values.length;m++){
                        // Unlike checkBusinessContain, every position is compared here, including
                        // the first. A member holding "09" in any place is added.
                        if("09".equals(values[m])){
                            memberSet.add(member.getDynamicObject("user"));
                        }
                    }
                }
            }
        }
        if (!memberSet.isEmpty()) {
            for (DynamicObject set : memberSet) {
                receiveUserIds.add(Long.valueOf(set.getLong("id")));
            }
        }
        msgParam.put("msgentity", "bid_biddocument_edit");
        msgParam.put("content",null);
        String notifyType = MessageChannelUtil.getNotifyType("createbiddocument", "bid_biddocument_edit");
        // Called even when no member holds "09", in which case the receiver list is empty.
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true,receiveUserIds, notifyType);
    }

    /**
     * 增加清单明细页签字段
     * @param documentBill
     * @param bidProjectF7
     */
    public void addListBillCardEntrys(DynamicObject documentBill, DynamicObject bidProjectF7){

        DynamicObject bidProject =  BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(),
                "rebm_project",
                String.join(",",
                        "purmodel",
                        "isenablelist",
                        "isrequiredlist",
                        "bidsection",
                        "sectionname"));
        //采购模式需为项目采购
        if(!PurchaseModel.ProjectProcurement.getVal().equals(bidProject.getString("purmodel"))){
            return;
        }
        //是否启用工程清单
        if(!bidProject.getBoolean("isenablelist")){
            return;
        }
        // Only list bills marked as latest version for this project are read, so older versions
        // are never linked.
        DynamicObject[] listBillColl=BusinessDataServiceHelper.load("relis_bidlistbill",String.join(",",
                "id",
                "bidproject",
                "sectionname"),
                new QFilter[]{new QFilter("islatestversion", QCP.equals, Boolean.TRUE),
                        new QFilter("bidproject", QCP.equals, bidProjectF7.getPkValue())});
        Map<String, DynamicObject> sectionListBillMap=new HashMap<>();
        if(listBillColl.length!=0)
        {
            for(DynamicObject listBill:listBillColl)
            {
                DynamicObject sectionNameObj = listBill.getDynamicObject("sectionname");
                if(sectionNameObj!=null)
                {
                    // Bills are keyed by section name text. If two latest bills share a name, the
                    // later one in the array replaces the earlier one, and bills without a section
                    // reference are dropped.
                    sectionListBillMap.put(sectionNameObj.getString("sectionname"), listBill);
                }
            }
        }
        DynamicObjectCollection listEntrys = documentBill.getDynamicObjectCollection("listentry");

        DynamicObjectCollection bidSectionEntrys = bidProject.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidSectionEntrys.size(); i++) {
            DynamicObject sectionEntry = bidSectionEntrys.get(i);
            String sectionName=sectionEntry.getString("sectionname");
            // addNew appends to the document's own listentry collection, so the new rows are saved
            // with the document by the caller.
            DynamicObject addNew = listEntrys.addNew();
            // seq is 1-based in section order: the third project section gets seq 3.
            addNew.set("seq",i + 1);
            addNew.set("listentry_sectionname",sectionEntry.get("sectionname"));
            DynamicObject listBill=sectionListBillMap.get(sectionName);
            // A section with a matching bill gets the link and isauditsync true; any other section
            // gets no link and isauditsync false.
            if(null!=listBill)
            {
                addNew.set("listentry_listbill",listBill);
                addNew.set("listentry_isauditsync",Boolean.TRUE);
            }
            else
            {
                addNew.set("listentry_isauditsync",Boolean.FALSE);
            }
        }
    }
}
