/*
 * Creates, queries, invalidates and deletes the bid bottom-price preparation bill (entity
 * <appId>_bottom_make) of a bid project, and notifies project members when such a bill is ready.
 * The app id passed by callers picks the entity, so the same code serves "bid" and "rebm".
 * createBottomMakeByBidProject copies the project header, its sections and their purchase rows
 * into a new bill in DISBEGIN status. The delete and check methods filter these bills by project
 * and status. sendMessageToMember looks up the live bill and sends a message-centre notice to the
 * members responsible for business 19.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidBottomMakeService;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;

public class BidBottomMakeServiceImpl extends BidServiceImpl implements IBidBottomMakeService {
    /**
     * Entity names are built from appId: "rebm" reads rebm_project and creates a rebm_bottom_make
     * bill. A null id returns before anything is loaded.
     */
    @Override
    public void createBottomMakeByBidProject(Long bidProjectId,String appId) {
        if (bidProjectId==null) {
            return;
        }
        String entityNumber=appId+"_project";
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,entityNumber);

        String formId= appId+"_bottom_make";
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(formId);
        object.set("billstatus",BillStatusEnum.DISBEGIN.getVal());
        object.set("billno", bidProject.get("billno"));
        object.set("currency", bidProject.get("currency"));
        object.set("bidproject", bidProject);
        object.set("bidmode", bidProject.get("bidmode"));
        object.set("doctype", bidProject.get("doctype"));
        object.set("evaluatedecideway", bidProject.get("evaluatedecideway"));
        object.set("bidbottommakedate", bidProject.get("bidbottommakedate"));
        object.set("setupdate", bidProject.get("setupdate"));
        object.set("org", bidProject.get("org"));//责任组织
        
        HashMap creatorMap = BidProjectChgCreatorUtils.getCreator(bidProject);
        // The creator is the entry under key "19" of the creator map, the same code the member
        // scan in sendMessageToMember uses for this business.
        DynamicObject creator = (DynamicObject) creatorMap.get("19");
        
        object.set("creator", creator);//创建人，创建时间
        object.set("createtime", new Date());
        object.set("comment", null);
        // entitytypeid stores the app-specific form id; sendMessageToMember later splits it at "_"
        // to recover the app.
        object.set("entitytypeid",formId);
        DynamicObjectCollection bidProjSectionList = bidProject.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection sectionList = object.getDynamicObjectCollection("bidsection");
        // Each project section becomes one section row, and each of its projectentry rows becomes
        // a detail row under that section. The seq values are kept, so the order matches the
        // project.
        for(DynamicObject bidProjSection:bidProjSectionList) {
        	DynamicObject section = sectionList.addNew();
        	section.set("seq", bidProjSection.get("seq"));
        	section.set("sectionname", bidProjSection.get("sectionname"));
        	section.set("workload", bidProjSection.get("workload"));
        	section.set("secdeposit", bidProjSection.get("secdeposit"));
	        DynamicObjectCollection projentrys = bidProjSection.getDynamicObjectCollection("projectentry");
	        DynamicObjectCollection docPurDetails = section.getDynamicObjectCollection("projectentry");
	        for(DynamicObject projentry:projentrys) {
	        	DynamicObject purDetail = docPurDetails.addNew();
		        purDetail.set("seq", projentry.get("seq"));
	        	purDetail.set("purentrycontent", projentry.get("purentrycontent"));
		        purDetail.set("purentryproject", projentry.get("purentryproject"));//项目名称
		        purDetail.set("materialid", projentry.get("materialid"));
		        purDetail.set("baseunit", projentry.get("baseunit"));
		        purDetail.set("materialdes", projentry.getString("materialdes"));
		        purDetail.set("qty", projentry.getString("qty"));
		        purDetail.set("controlamount", projentry.getString("controlamount"));
		        purDetail.set("controlvat", projentry.getString("controlvat"));
		        purDetail.set("ctrlamtexceptvat", projentry.getString("ctrlamtexceptvat"));
		        purDetail.set("purentryworkload", projentry.getString("purentryworkload"));
		        purDetail.set("purentrycomment", projentry.getString("purentrycomment"));
		        purDetail.set("planamount", projentry.get("planamount"));//含税计划金额
		        purDetail.set("nottaxplanamount", projentry.get("nottaxplanamount"));//未税计划金额
		        // The list and resource fields are copied only for the rebm app.
		        if(StringUtils.equals("rebm", appId)){
		            purDetail.set("listnumber", projentry.get("listnumber"));
		            purDetail.set("listname", projentry.get("listname"));
		            purDetail.set("resourceitem", projentry.get("resourceitem"));
		        }
            
	            }
	        }
        //保存
        SaveServiceHelper.save(new DynamicObject[]{ object });

    }
    
    @Override
    public void deleteBottomMakeByBidProjectId(Long bidProjectId,String appId) {
    	// Deletes every bill of the project whatever its status;
    	// deleteUnStartedBottomMakeByBidProjectId below limits this to DISBEGIN.
    	QFilter qFilter=new QFilter("bidproject.id","=",bidProjectId);
    	String entityName=appId+"_bottom_make";
    	DeleteServiceHelper.delete(entityName, qFilter.toArray());
    }
    
    /**
     * Unlike the appId-based methods, this reads only the bid_bottom_make entity.
     */
    @Override
    public DynamicObject getBidBottomMakeById(Long bottomId, String selectedFields) {
		QFilter qFilter =new QFilter("id","=",bottomId);
		return QueryServiceHelper.queryOne("bid_bottom_make", selectedFields, new QFilter[]{qFilter});
	}
    
    @Override
  	public String getFormId() {
  		return "bid_bottom_make";
  	}
    
    @Override
    public void deleteUnStartedBottomMakeByBidProjectId(Long bidProjectId, String appId) {
    	QFilter qFilter =new QFilter("bidproject.id","=",bidProjectId);
    	// The status condition is added to the same filter object, so the delete removes only
    	// bills that have not begun.
    	qFilter.and(new QFilter("billstatus","=",BillStatusEnum.DISBEGIN.getVal()));
    	String entityName=appId+"_bottom_make";
    	DeleteServiceHelper.delete(entityName, qFilter.toArray());
    }

    /**
     * Returns true when the project has no bill at all, or has a bill in DISBEGIN status. It
     * returns false when bills exist but none is DISBEGIN; for example, a single bill in any other
     * status gives false.
     */
    @Override
    public boolean checkBottomMakeUnStartedByBidProjectId(Long bidProjectId,String appId) {
    	boolean state=false;
    	String entityName=appId+"_bottom_make";
    	QFilter qFilter =new QFilter("bidproject.id","=",bidProjectId);
    	if (QueryServiceHelper.exists(entityName, qFilter.toArray())) {
        	// Reached only when a bill exists; the same filter is narrowed to DISBEGIN and checked
        	// a second time.
        	qFilter.and(new QFilter("billstatus","=",BillStatusEnum.DISBEGIN.getVal()));
    		state=QueryServiceHelper.exists(entityName, qFilter.toArray());
    	}else {
    		state=true;
    	}
    	return state;
    }
    
    @Override
    public void saveBidBottomMakeInvalidStatus(Long bidProjectId,String appId) {
    	String entityName=appId+"_bottom_make";
    	// Filters on the bidproject reference. Every loaded bill is set to INVALID and all are
    	// saved in one call; when none is found, nothing is saved.
    	DynamicObject[] bottomMakeArray = BusinessDataServiceHelper.load(entityName,"billstatus", new QFilter[] {new QFilter("bidproject","=",bidProjectId)});
    	if(bottomMakeArray!=null && bottomMakeArray.length>0) {
    		for(DynamicObject bottomMake:bottomMakeArray) {
    			bottomMake.set("billstatus", BillStatusEnum.INVALID.getVal());
    		}
    		SaveServiceHelper.save(bottomMakeArray);
    	}
    	
    }

    /**
     * Loads one bottom-make bill of the project that is not in INVALID or INVALIDXX status and
     * derives the app from its entitytypeid. It then fills the message parameters and sends the
     * notice to the collected member user ids.
     */
    @Override
    public void sendMessageToMember(DynamicObject bidProject) {
        List<String> list = new ArrayList<String>();
        list.add(BillStatusEnum.INVALID.getVal());
        list.add(BillStatusEnum.INVALIDXX.getVal());
        DynamicObject bottomMake = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bottom_make", this.getClass()), "id,entitytypeid", new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()),new QFilter("billstatus", "not in", list)});
        // 标底编制
        String appid = bottomMake.getString("entitytypeid");
        // The app id is the text before the first "_", so "rebm_bottom_make" gives "rebm". Only
        // "bid" selects the bid form; any other value selects the rebm form.
        appid=appid.split("_")[0];
        String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。", "BidBottomMakeServiceImpl_4", "scm-bid-business", new Object[0]), bidProject.getString("name"));
        HashMap<String, Object> msgParam = new HashMap();
        msgParam.put("tplScene", "createbidbottommake");
        if("bid".equals(appid)) {
        	msgParam.put("formId", "bid_bottom_make");	
        }else {
        	msgParam.put("formId", "rebm_bottom_make");
        }
        msgParam.put("appId", appid);
        //消息中心refid
        msgParam.put("id", bottomMake.getPkValue());
        msgParam.put("pkId", bottomMake.getPkValue());
        msgParam.put("title", null);
        msgParam.put("operation", "save");
        msgParam.put("urlParams", Arrays.asList(new String[]{"formId", "pkId"}));
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        // A set is used so that a member whose list repeats "19" is added only once.
        HashSet<DynamicObject> memberSet = new HashSet();
        List<Long> receiveUserIds = new ArrayList<>();

        // 收集负责标底编制业务（19）的项目成员
        for (DynamicObject member : memberColl) {
            String[] values;
            // respbusiness is a comma-separated list of business codes. A member is collected when
            // any code equals "19", and members with a null list are skipped.
            if (member.getString("respbusiness") != null) {
                values = member.getString("respbusiness").split(",");
                if (values != null && values.length > 0) {
                    for(int m = 0; m < values.length; ++m) {
                        if ("19".equals(values[m])) {
                            memberSet.add(member.getDynamicObject("user"));
                        }
                    }
                }
            }
        }

        // Recipients are the ids of the collected users; with no matching member the list stays
        // empty.
        if (!memberSet.isEmpty()) {
            for (DynamicObject user : memberSet) {
                receiveUserIds.add(user.getLong("id"));   
            }
        }
        // msgentity stays bid_bottom_make for either app, while formId above follows the app.
        msgParam.put("msgentity", "bid_bottom_make");
        String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入标底编制业务办理环节，请及时处理。", "BidBottomMakeServiceImpl_5", "scm-bid-business", new Object[0]), bidProject.getString("name"));
        msgParam.put("content", null);
        // The notify type is looked up with the same scene and entity keys, and both go to the
        // message-centre helper with the recipient ids.
        String notifyType = MessageChannelUtil.getNotifyType("createbidbottommake", "bid_bottom_make");
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }

}
