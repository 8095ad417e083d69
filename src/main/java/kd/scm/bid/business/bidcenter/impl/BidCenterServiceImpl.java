/*
 * Looks up bid-project data for the purchasing center: which projects a user may see, which steps
 * a project has, and the bill of a given form that belongs to a project. Most queries filter on
 * "bidproject.id" and then either drop INVALIDXX bills or sort by createtime descending and keep
 * the first row, so "latest" means newest by creation time. The open, evaluation and
 * online-evaluation lookups all go through getStepTypeDataByBidId, which turns a step flag and a
 * type flag into a form id and a type filter, and the two eval checks reuse those lookups. The
 * class keeps no instance state; only the static flag strings are shared.
 */
package kd.scm.bid.business.bidcenter.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidCenterServiceImpl implements IBidCenterService {
    @Override
    public QFilter getCenterLookPermissionBidIdFilter(Object userId) {
        // userId must be non-null and its text must parse as a long, or the call throws before any
        // query runs.
        QFilter qFilter = new QFilter("user", "=", Long.parseLong(userId.toString()));
        // Ordinary members and leader members are both read, so a row in either entity makes the
        // project visible to the user.
        DynamicObject[] member = BusinessDataServiceHelper.load("bid_memberentity","entryid,bidproject", new QFilter[]{qFilter});
        DynamicObject[] leader = BusinessDataServiceHelper.load("bid_leadermemberentity","entryid,bidproject", new QFilter[]{qFilter});
        // A set keeps each project id once when the user appears in both entities or in several
        // rows for one project; 100 is only the starting capacity.
        Set<Long> bidProIds = new HashSet<>(100);
        for(DynamicObject dy:member){
            // Each row's bidproject value is parsed as a long id before it is collected.
            bidProIds.add(Long.parseLong(dy.getString("bidproject")));
        }
        for(DynamicObject dy:leader){
            bidProIds.add(Long.parseLong(dy.getString("bidproject")));
        }
        // The caller applies the returned filter to the project's own id field.
        return new QFilter("id", "in", bidProIds);
    }

    @Override
    public Boolean checkContainStep(Object bidProjectId,BidStepEnum checkStep) {
        // The project stores one boolean column per step, and these are the columns read for the
        // check below.
        String selectFields = "id,bidproject,supplierinvitation,biddocument,bidpublish,bidopen,bidanswerquestion,bidevaluation,bidbustalk,biddecision,clarificaiton,bidbottommake";
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project",selectFields);
        if (bidProject != null) {
            // The column is picked by lower-casing the enum constant's name, so a constant named
            // BIDOPEN would read the bidopen column.
            return bidProject.getBoolean(checkStep.name().toLowerCase());
        }
        // A project id that loads nothing gives false, not an exception.
        return Boolean.FALSE;
    }

    @Override
    public DynamicObject getSingleFormByBidProjectId(String formId,String selectProperties,Object bidProjectId) {
        QFilter bidQFilter = new QFilter("bidproject.id", "=", bidProjectId);
        // Bills in the INVALIDXX status are left out, so only bills that are still live can match.
        QFilter cancelQFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        QFilter[] qFilters = {bidQFilter, cancelQFilter};
        return BusinessDataServiceHelper.loadSingle(formId, selectProperties, qFilters);
    }

    @Override
    public DynamicObject getSingleFormHisByBidProjectId(String formId, String selectProperties, Object bidProjectId) {
        QFilter bidQFilter = new QFilter("bidproject.id", "=", bidProjectId);
        // The inverse of the live lookup: only INVALIDXX bills are kept, and the createtime desc
        // order puts the most recently created one first.
        QFilter cancelQFilter = new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal());
        QFilter[] qFilters = {bidQFilter, cancelQFilter};
        DynamicObject[] singleForm = BusinessDataServiceHelper.load(formId, selectProperties, qFilters,"createtime desc");
        // No voided bill for the project gives null.
        if (singleForm.length == 0) {
            return null;
        }
        return singleForm[0];
    }

    @Override
    public DynamicObject getSingleFormByBidProjectId(String formId, String selectProperties, Object bidProjectId,QFilter qFilter) {
        QFilter bidQFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter[] qFilters;
        // A null extra filter is left out of the array rather than passed as a null element;
        // unlike the three-argument overload, no status filter is added, so voided bills match
        // unless the caller's filter excludes them.
        if(qFilter == null){
            qFilters = new QFilter[]{bidQFilter}; 
        }else{
            qFilters = new QFilter[]{bidQFilter,qFilter};
        }
        return BusinessDataServiceHelper.loadSingle(formId, selectProperties, qFilters);
    }

    @Override
    public DynamicObject getSingleFormByBidProjectIdCurrent(String formId,String selectProperties,Object bidProjectId,QFilter qFilter) {
        QFilter bidQFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter[] qFilters;
        if (qFilter == null) {
            qFilters = new QFilter[]{bidQFilter};
        } else {
            qFilters = new QFilter[]{bidQFilter, qFilter};
        }
        // The createtime desc order makes index 0 the newest matching bill, and an empty result
        // gives null.
        DynamicObject[] singleFormList = BusinessDataServiceHelper.load(formId, selectProperties, qFilters, "createtime desc");
        if (singleFormList.length > 0) {
            return singleFormList[0];
        } else {
            return null;
        }

    }

    @Override
    public DynamicObject getSingleFormByBidProjectIdCurrent(String formId, String selectProperties, Object bidProjectId) {
        QFilter bidQFilter = new QFilter("bidproject.id", "=", bidProjectId);
        // Same as the four-argument overload with the INVALIDXX exclusion as the extra filter.
        QFilter cancelQFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        QFilter[] qFilters = {bidQFilter, cancelQFilter};
        DynamicObject[] singleFormList = BusinessDataServiceHelper.load(formId, selectProperties, qFilters, "createtime desc");
        if (singleFormList.length > 0) {
            return singleFormList[0];
        } else {
            return null;
        }
    }

    @Override
    public DynamicObject getLastestAnswerQuestionRecobybidprojectid(Object bidProjectId) {
        // Relies on the list loader's createtime desc order, so element 0 is the newest record; a
        // null or empty result gives null.
        DynamicObject[] recoArr = getAnswerQuestionRecobybidprojectid(bidProjectId);
        if(recoArr != null && recoArr.length > 0) {
            return recoArr[0];
        }
        return null;
    }

    @Override
    public DynamicObject[] getAnswerQuestionRecobybidprojectid(Object bidProjectId) {
        // No status filter is used here, so records in every bill status are returned.
        QFilter bidProjectIdFilter = new QFilter("bidproject", "=", bidProjectId);
        String orderBys = "createtime desc";
        // The form id comes from FormTypeConstants, looked up by the "answerquestion_reco" key and
        // this class.
        return BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("answerquestion_reco",this.getClass()), 
        		"id,bidproject.id,answerquestiontime,createtime,billstatus",
        		new QFilter[] {bidProjectIdFilter},orderBys);
    }
	
    @Override
    public DynamicObject getLastestBidBustalkRecobybidprojectid(Object bidProjectId) {
        // Same newest-first rule as the answer-question lookup, applied to business-talk records.
        DynamicObject[] recoArr = getBidBustalkRecobybidprojectid(bidProjectId);
        if(recoArr != null && recoArr.length > 0) {
            return recoArr[0];
        }
        return null;
    }

    @Override
    public DynamicObject[] getBidBustalkRecobybidprojectid(Object bidProjectId) {
        QFilter bidProjectIdFilter = new QFilter("bidproject", "=", bidProjectId);
        String orderBys = "createtime desc";
        // The form id comes from FormTypeConstants under the "bustalk" key, and rows come back
        // newest first.
        return BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bustalk",this.getClass()), 
        		"id,bidproject.id,createtime,billstatus",
        		new QFilter[] {bidProjectIdFilter},orderBys);
    }

    @Override
    public DynamicObject getPermissionMember(Object userId, Object bidProjectId, String respbusinessNo) {
        QFilter bidFilter = new QFilter("bidproject", "=", bidProjectId);
        // Same precondition as the visibility filter: userId must parse as a long.
        QFilter userFilter = new QFilter("user", "=", Long.parseLong(userId.toString()));

        // The like pattern with % on both sides matches a respbusiness value that contains the
        // code anywhere, e.g. a code "X" becomes "%X%". Ordinary members also pass when isdirector
        // is "1", but leader members pass only on their responsibility codes.
        QFilter memberRespFilter = new QFilter("respbusiness", "like", "%" + respbusinessNo + "%").or(new QFilter("isdirector", "=", "1"));
        QFilter leaderRespFilter = new QFilter("respbusiness", "like", "%" + respbusinessNo + "%");

        //创建文件增加商务，技术
        if (RespBusiness.RespCreateDoc.getVal().equals(respbusinessNo)) {
            // When the code is the create-document one, holders of the technical or commercial
            // document codes are or-ed into both filters.
            memberRespFilter.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalDoc.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.CommercialDoc.getVal() + "%"));
            leaderRespFilter.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalDoc.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.CommercialDoc.getVal() + "%"));
        }

        //投标唱标增加商务，技术唱标
        if (RespBusiness.BidOpen.getVal().equals(respbusinessNo)) {
            // For bid open, holders of the technical-open or business-open codes are or-ed in as
            // alternatives.
            memberRespFilter.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));
            leaderRespFilter.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalOpen.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessOpen.getVal() + "%"));
        }
        //投标评标增加商务，技术评标
        if (RespBusiness.BidEvaluation.getVal().equals(respbusinessNo)) {
            // For bid evaluation, holders of the technical-eval or business-eval codes are or-ed
            // in as alternatives.
            memberRespFilter.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
            leaderRespFilter.or(new QFilter("respbusiness", "like", "%" + RespBusiness.TechnicalEval.getVal() + "%"))
                    .or(new QFilter("respbusiness", "like", "%" + RespBusiness.BusinessEval.getVal() + "%"));
        }

        // The member query requires the project, the user and one of the responsibility
        // alternatives together.
        bidFilter = bidFilter.and(userFilter).and(memberRespFilter);
        DynamicObject member = BusinessDataServiceHelper.loadSingle( "bid_memberentity", "entryid,bidproject,respbusiness,isdirector",
                new QFilter[]{bidFilter});

        // The leader query builds its own project filter and uses leaderRespFilter, which has no
        // isdirector branch.
        QFilter leaderQfilter = new QFilter("bidproject", "=", bidProjectId);
        leaderQfilter.and(userFilter).and(leaderRespFilter);
        DynamicObject leader = BusinessDataServiceHelper.loadSingle( "bid_leadermemberentity", "entryid,bidproject,respbusiness,isdirector",
                new QFilter[]{leaderQfilter});

        // Both queries always run; a member row wins, a leader row is used only when there is no
        // member row, and null comes back when neither exists.
        return member == null ? leader : member;
    }

    @Override
    public Boolean checkCanTechnicalOpen(Object bidProjectId, String bidopentype) {

        // Only the BUSSINESSTECH opening order makes the technical open wait on the business open;
        // every other value returns true with no query.
        if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)){
            QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
            bidFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
            // Looks for a business open bill of this project that is not INVALIDXX.
            bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
            DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype",
                    new QFilter[]{bidFilter});
            // Technical open is blocked only when that bill exists and its status is neither OPEN
            // nor INVALID; if there is no bill, or its status is OPEN or INVALID, the method
            // returns true.
            if (bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus")) && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean checkCanBusinessOpen(Object bidProjectId, String bidopentype) {
        // Mirror of the technical check: under TECHBUSINESS the business open waits on a technical
        // open bill that is not INVALIDXX and is not yet OPEN or INVALID.
        if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidopentype)){
            QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
            bidFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
            bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
            DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",this.getClass()), "opentype,billstatus,bidproject.id,bidproject.bidopentype",
                    new QFilter[]{bidFilter});
            if (bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus")) && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))) {
                return Boolean.FALSE;
            }

        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean checkCanTechnicalEval(Object bidProjectId) {
        // A null field list makes the helper load its default "id,billstatus"; the result is true
        // only when a technical evaluation bill that is not INVALIDXX exists.
        DynamicObject techEvalData = getTechEvalDataByBidId(bidProjectId, null);
        if (techEvalData == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean checkCanBusinessEval(Object bidProjectId) {
        // Same as the technical check, but for a commercial evaluation bill.
        DynamicObject commEvalData = getCommEvalDataByBidId(bidProjectId, null);
        if (commEvalData == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean checkHaveCurrentStepData(Object bidProjectId, String currentStep) {
        return null;
    }

    @Override
    public Boolean checkHaveCurrentStepOpPermission(Object bidProjectId, String currentStep) {
        return null;
    }

    @Override
    public Boolean checkHaveRespbusinessPermission(Object bidProjectId, String respbusinessNo) {
        return null;
    }

    @Override
    public DynamicObject getTechOpenDataByBidId(Object bidProjectId, String selectProperties) {
        // Each of the six getters below passes a fixed step and type pair to the shared helper,
        // which picks the form and the type filter.
        return getStepTypeDataByBidId(bidProjectId, selectProperties, STEP_OPEN_FLAG,TYPE_TECH_FLAG);
    }

    @Override
    public DynamicObject getCommOpenDataByBidId(Object bidProjectId, String selectProperties) {
        return getStepTypeDataByBidId(bidProjectId, selectProperties, STEP_OPEN_FLAG,TYPE_COMM_FLAG);
    }

    @Override
    public DynamicObject getTechEvalDataByBidId(Object bidProjectId, String selectProperties) {
        return getStepTypeDataByBidId(bidProjectId, selectProperties, STEP_EVAL_FLAG, TYPE_TECH_FLAG);
    }

    @Override
    public DynamicObject getCommEvalDataByBidId(Object bidProjectId, String selectProperties) {
        return getStepTypeDataByBidId(bidProjectId, selectProperties, STEP_EVAL_FLAG, TYPE_COMM_FLAG);
    }

    @Override
    public DynamicObject getTechOnevDataByBidId(Object bidProjectId, String selectProperties) {
        return getStepTypeDataByBidId(bidProjectId, selectProperties, STEP_ONEV_FLAG, TYPE_TECH_FLAG);
    }

    @Override
    public DynamicObject getCommOnevDataByBidId(Object bidProjectId, String selectProperties) {
        return getStepTypeDataByBidId(bidProjectId, selectProperties,STEP_ONEV_FLAG, TYPE_COMM_FLAG);
    }

    /***
     * step 步骤(open 唱标, eval 评标, onev 在线评标) type 是商务或者技术
     * @param bidProjectId
     * @param selectProperties
     * @return
     */
    private DynamicObject getStepTypeDataByBidId(Object bidProjectId, String selectProperties, String step,String type) {
        // A null or empty field list falls back to "id,billstatus", which is enough for the
        // existence checks.
        if(StringUtils.isEmpty(selectProperties)){
            selectProperties = "id,billstatus";
        }
        QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        QFilter typeFilter = null;
        String  formId = null;

        // Open reads bid_bidopen and filters opentype by the BidOpenTypeEnum values, while the two
        // evaluation steps filter evaltype by the literal strings "BUSSINESS" and "TECHNICAL".
        if(STEP_OPEN_FLAG.equals(step)){
            formId = "bid_bidopen";
            if(TYPE_COMM_FLAG.equals(type)){
                typeFilter =  new QFilter("opentype", "=",  BidOpenTypeEnum.BUSSINESS.getValue());
            }else if(TYPE_TECH_FLAG.equals(type)){
                typeFilter =  new QFilter("opentype", "=",  BidOpenTypeEnum.TECHNICAL.getValue());
            }
        }else if(STEP_ONEV_FLAG.equals(step)){
            // Online evaluation uses its own form but the same evaltype values as ordinary
            // evaluation.
            formId = "bid_onlinebideval";
            if(TYPE_COMM_FLAG.equals(type)){
                typeFilter =  new QFilter("evaltype", "=",  "BUSSINESS");
            }else if(TYPE_TECH_FLAG.equals(type)){
                typeFilter =  new QFilter("evaltype", "=",  "TECHNICAL");
            }
        } else if(STEP_EVAL_FLAG.equals(step)){
            formId = "bid_bidevaluation";
            if(TYPE_COMM_FLAG.equals(type)){
                typeFilter =  new QFilter("evaltype", "=",  "BUSSINESS");
            }else if(TYPE_TECH_FLAG.equals(type)){
                typeFilter =  new QFilter("evaltype", "=",  "TECHNICAL");
            }
        }

        // A step that matches none of the three flags leaves formId null, so the method returns
        // null without querying.
        if(StringUtils.isEmpty(formId)){
            return null;
        }

        // Project, type and non-INVALIDXX status filters are applied together in a single-record
        // load.
        return BusinessDataServiceHelper.loadSingle(formId, selectProperties,new QFilter[]{bidFilter,typeFilter,billStatusFilter});

    }

    /**
     * The helper matches these flags with equals, so callers must pass exactly these strings; the
     * two type flags are public so code outside the class can use them.
     */
    private static String STEP_OPEN_FLAG = "open";
    private static String STEP_ONEV_FLAG = "onev";
    private static String STEP_EVAL_FLAG = "eval";
    public static final String TYPE_COMM_FLAG = "comm";
    public static final String TYPE_TECH_FLAG = "tech";

}
