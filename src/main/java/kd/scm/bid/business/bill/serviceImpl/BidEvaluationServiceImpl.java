/*
 * Builds and maintains bid evaluation bills for both the bid and rebm applications, choosing each
 * form name from the text before the first underscore of an entity type id. createByLastStep
 * copies the latest bid open bill into a new evaluation header with its sections, one supplier
 * entry per qualified supplier and one score detail per supplier and expert. It saves them header
 * first, then entries, then score details, so each later group can reference rows saved before it.
 * The section-based list methods share getOutSupplier, which rereads the bid open bill to decide
 * which suppliers a technical, business or multi-stage evaluation must leave out. Other methods
 * save expert scores, pick the newest clarification for a supplier, fold online expert verdicts
 * into pass/fail keys and notify project members.
 */
package kd.scm.bid.business.bill.serviceImpl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.enums.ScoreMethod;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 投标评标服务实现
 */
public class BidEvaluationServiceImpl extends BidServiceImpl implements IBidEvaluationService {

	/**
     * 根据上一步骤创建评标单
     * @param bidProject 招标项目
     * @param lastStep 上一步骤
     */
	@SuppressWarnings("unchecked")
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // A null project, or one without an id, gives nothing to build from, so the method returns
        // without creating or saving anything.
        if (bidProject == null || bidProject.get("id") == null) {
            return;
        }
        Long bidProjectId = bidProject.getLong("id");
        // The app id is the text before the first underscore of the entity type id, e.g.
        // "rebm_project" gives "rebm"; it decides between the bid and rebm form names below.
        String appId = bidProject.getString("entitytypeid").split("_")[0];
        // Reloads the project with the listed fields, so the caller's object only needs its id and
        // entity type id; getCreator reads this reloaded copy.
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), appId + "_project", "id,org,billno,bidopendeadline,biddecisiondate,bidevaluationdate,approachdate,bidpublishdate,answerquestiontime,busbackbidtime,isseparatedoc,bidrollsection,bidrollsection.rollsectionname,bidrollsection.seq,currency,evaluatedecideway,entitytypeid");
        // Only an open or evaluation step leads to a new evaluation bill; for any other step the
        // method ends without changes.
        if (BidStepEnum.BidOpen == lastStep 
                    || BidStepEnum.BidEvaluation == lastStep) {
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            // This check query always reads the bid_bidopen form; only the full load below
            // switches to rebm_bidopen for the rebm app.
            DynamicObjectCollection bidOpenCheckColl = QueryServiceHelper.query("bid_bidopen", "id,billstatus,opentype,auditdate", new QFilter[]{qFilter},"auditdate desc");
            DynamicObject bidOpen = null;
            if (bidOpenCheckColl != null) {
                // With exactly one bid open bill it is loaded directly. With none, the else branch
                // finds no candidate, bidOpen stays null and no evaluation is created.
                if (bidOpenCheckColl.size() == 1) {
                    if ("rebm".equals(appId)) {
                        bidOpen = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidOpenCheckColl.get(0).getLong("id")), "rebm_bidopen");
                    } else {
                        bidOpen = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidOpenCheckColl.get(0).getLong("id")), "bid_bidopen");
                    }
                } else {
                    // Keeps the bill with the latest audit date: a dated bill replaces an undated
                    // pick, an undated bill never replaces the current pick, and on equal dates
                    // the earlier row stays. With rows audited at A, null and B where B is after
                    // A, the pick ends as the B row.
                    DynamicObject curBidOpen = null;
                    for (DynamicObject bidOpenCheck : bidOpenCheckColl){
                    	if(curBidOpen == null){
                    		curBidOpen = bidOpenCheck;
                    	}else{
                    		if(bidOpenCheck.getDate("auditdate") != null && curBidOpen.getDate("auditdate") != null){
                    			if(bidOpenCheck.getDate("auditdate").after(curBidOpen.getDate("auditdate"))){
                    				curBidOpen = bidOpenCheck;
                    			}
                    		}else if(bidOpenCheck.getDate("auditdate") != null && curBidOpen.getDate("auditdate") == null){
                    			curBidOpen = bidOpenCheck;
                    		}
                    	}
                    }
                    if(curBidOpen != null) {
                    	if ("rebm".equals(appId)) {
                            bidOpen = BusinessDataServiceHelper.loadSingle(Long.valueOf(curBidOpen.getLong("id")), "rebm_bidopen");
                        } else {
                            bidOpen = BusinessDataServiceHelper.loadSingle(Long.valueOf(curBidOpen.getLong("id")), "bid_bidopen");
                        }
                    }
                }
            }
            MainEntityType mainEntityType = null;
            if ("rebm".equals(appId)) {
                mainEntityType = EntityMetadataCache.getDataEntityType("rebm_bidevaluation");
            } else {
                mainEntityType = EntityMetadataCache.getDataEntityType("bid_bidevaluation");
            }
            // The header is only built in memory here; nothing is persisted until
            // saveBidEvaluation runs near the end.
            DynamicObject bidEvaluation = new DynamicObject(mainEntityType);
            // 组织
            bidEvaluation.set("org", bidProject.getDynamicObject("org"));
            // 币种
            bidEvaluation.set("currency", bidProject.get("currency"));
            // 判断创建人
            HashMap crMap = BidProjectChgCreatorUtils.getCreator(bidProject);
            // Keys "13", "14" and "07" are the same responsibility codes sendMessage uses: 13 goes
            // with TECHNICAL, 14 with BUSSINESS, and 07 is the default in every case.
            DynamicObject creatorTec = (DynamicObject) crMap.get("13"); 
            DynamicObject creatorCom = (DynamicObject) crMap.get("14"); 
            DynamicObject creator = (DynamicObject) crMap.get("07"); 
            bidEvaluation.set("creator", creator);
          
            // A technical or business open uses its own creator when getCreator found one and
            // otherwise the "07" creator set above; MULTI and any other open type keep that
            // default.
            if(bidOpen != null){
               String opentype = bidOpen.getString("opentype");
              if(!StringUtils.isEmpty(opentype)){
                  if(opentype.equals("TECHNICAL")){
                	  bidEvaluation.set("creator", creatorTec == null ? creator : creatorTec);
                  }else if(opentype.equals("BUSSINESS")){
                	  bidEvaluation.set("creator", creatorCom == null ? creator : creatorCom);
                  }else if(opentype.equals("MULTI")){
                	  bidEvaluation.set("creator", creator);
                  }
              }
            }
            
          //修改基础资料为招标项目（F7形式）
            if(bidOpen != null && bidOpen.getDynamicObject("bidproject") != null){
	            Object pkValue = bidOpen.getDynamicObject("bidproject").getPkValue();
	            bidEvaluation.set("bidproject", BusinessDataServiceHelper.loadSingle(pkValue, "bidproject_f7"));
            }
            
            //开标信息
            if (bidOpen != null) {
                // 招标项目编号
                bidEvaluation.set("billno", bidOpen.getDynamicObject("bidproject").getString("billno"));
                // 评标定标办法选择从开标单上获取
                bidEvaluation.set("evaluatedecideway", bidOpen.getDynamicObject("evaluatedecideway"));
                // 是否量化（对应界面：评标方式）
                bidEvaluation.set("evaluatedmethod", bidOpen.get("evaluatedmethod"));
                // 技术/商务权重
                bidEvaluation.set("techweight", bidOpen.getBigDecimal("techweight"));
                // The source field on the bid open bill is "comweight" while the target field on
                // the evaluation is "commweight".
                bidEvaluation.set("commweight", bidOpen.getBigDecimal("comweight"));
                // 状态
                bidEvaluation.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
                // 算分方式
                bidEvaluation.set("scoremethod", ScoreMethod.AVG_SCORE.getVal());
                //名称
                bidEvaluation.set("bidprojectname", bidOpen.get("bidprojectname"));
                // 是否线上评标
                boolean isOnlineEval = bidOpen.getBoolean("isonlineeval");
                bidEvaluation.set("isonlineeval", isOnlineEval);
                // 评标总分
                if (isOnlineEval) {
                    bidEvaluation.set("scoretype", bidOpen.getString("scoretype"));
                }
                // 包件明细
                EntityType sectionEntityType = null;
                // 供应商评标入围明细
                EntityType entryEntityType = null;
                // 评标细项明细
                EntityType scoreDetailEntityType = null;
                // Both branches read the section entry from the header metadata; only the separate
                // supplier entry and score detail forms differ by app.
                if ("rebm".equals(appId)) {
                    sectionEntityType = mainEntityType.getAllEntities().get("bidsection");
                    entryEntityType = EntityMetadataCache.getDataEntityType("rebm_bidevaluationentry");
                    scoreDetailEntityType = EntityMetadataCache.getDataEntityType("rebm_bidevalscoredetail");
                } else {
                    sectionEntityType = mainEntityType.getAllEntities().get("bidsection");
                    entryEntityType = EntityMetadataCache.getDataEntityType("bid_bidevaluationentry");
                    scoreDetailEntityType = EntityMetadataCache.getDataEntityType("bid_bidevalscoredetail");
                }
                DynamicObjectCollection sectionColl = new DynamicObjectCollection();
                List<DynamicObject> entryList = new ArrayList<DynamicObject>();
                List<DynamicObject> scoreDetailList = new ArrayList<DynamicObject>();
                
                //供应商打包
                Table<String, Object, String> darkNameTable = HashBasedTable.create();
                if (bidOpen != null) {
                	// Whether names are masked depends on the app, the bid open id and its open
                	// type; the result is also stored on the header as is_dark.
                	boolean encEvaluation =  BidDarkUtil.isDarkEvaluation(appId,bidOpen.getPkValue(),bidOpen.getString("opentype"));
                	bidEvaluation.set("is_dark",encEvaluation);
                    if (encEvaluation) {
                    	darkNameTable = BidDarkUtil.getEvaluationDark(appId,bidOpen.getPkValue());
                    }    
                }

                    
                // Sections and experts both come from the bid open bill, and every section gets
                // the same expert list.
                DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection proficientColl = bidOpen.getDynamicObjectCollection("bidopen_proficient");
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    DynamicObject bidSection = bidSectionColl.get(i);
                    Object sectionName = bidSection.getString("sectionname");
                    DynamicObject section = new DynamicObject(sectionEntityType);
                    // Section seq follows the position in the bid open list starting at 1, and
                    // opensrcsectionid keeps the bid open section's id.
                    section.set("seq", i + 1);
                    section.set("sectionname", sectionName);
                    section.set("opensrcsectionid", bidSection.getPkValue());
                    sectionColl.add(section);
                    DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                        // Only suppliers not marked invalid at opening and marked as tendered get
                        // an entry. entryseq keeps the source index, so with suppliers at
                        // positions 1, 2, 3 and the second invalid, the entries get 1 and 3.
                        if (!supplierEntry.getBoolean("supplier_isinvalid") && supplierEntry.getBoolean("supplier_istender")) {
                            //供应商
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            DynamicObject entry = new DynamicObject(entryEntityType);
                            entry.set("entryseq", j + 1);
                            // The entry references the in-memory header and section objects, which
                            // is why the header is saved before the entries.
                            entry.set("bidevaluation", bidEvaluation);
                            entry.set("section", section);
                            entry.set("supplier", supplier);
                            // 供应商打包
                            if(darkNameTable != null)
                            	entry.set("dark_suppliername", darkNameTable.get(sectionName, supplier.getPkValue()));
                            entry.set("contact", supplierEntry.getString("suppliercontact"));
                            entry.set("contactphone", supplierEntry.getString("contactphone"));
                            // source keeps the id of the bid open supplier row this entry came
                            // from.
                            entry.set("source", supplierEntry.getLong("id"));

                            entryList.add(entry);
                            // One score detail per expert for each accepted supplier: a section
                            // with 3 accepted suppliers and 5 experts yields 3 entries and 15
                            // score details.
                            for (int k = 0; k < proficientColl.size(); k++) {
                                DynamicObject proficient = proficientColl.get(k);
                                DynamicObject scoreDetail = new DynamicObject(scoreDetailEntityType);
                                // Score detail entryseq is the expert's position in the bid open
                                // expert list, starting at 1.
                                scoreDetail.set("entryseq", k + 1);
                                scoreDetail.set("bidevaluationentry", entry);
                                scoreDetail.set("bidevaluation", bidEvaluation);
                                scoreDetail.set("proficient", proficient.getDynamicObject("proficient"));
                                scoreDetail.set("supplier", supplierEntry.getDynamicObject("supplier"));
                                if(darkNameTable != null)
                                	scoreDetail.set("dark_suppliername", darkNameTable.get(sectionName, supplier.getPkValue()));
                                scoreDetail.set("section", section);
                                // The technical and commercial flags are copied as they stand on
                                // the expert row.
                                scoreDetail.set("technical", proficient.getBoolean("proficient_technical"));
                                scoreDetail.set("commercial", proficient.getBoolean("proficient_commercial"));

                                scoreDetailList.add(scoreDetail);
                            }
                        }
                    }
                }
                // Sections are attached to the header as its entry collection, while supplier
                // entries and score details are separate forms saved on their own.
                bidEvaluation.set("bidsection", sectionColl);
                // evaltype must be set before setHistoryData, which filters earlier rounds by this
                // value.
                bidEvaluation.set("evaltype", bidOpen.getString("opentype"));
                //实体类型
                EntityTypeHelper.setEntityType(bidEvaluation,"bid_bidevaluation","bidproject");
                setHistoryData(bidEvaluation,bidOpen);
                // Save order is header, then supplier entries, then score details: entries
                // reference the header and section, score details also reference the entries.
                this.saveBidEvaluation(bidEvaluation);
                
                for (int i = 0; i < entryList.size(); i++) {
                    DynamicObject entry = entryList.get(i);
                    DynamicObject bidevaluation = (DynamicObject) entry.get("bidevaluation");
                    entry.set("bidevaluation", bidevaluation);
                    DynamicObject section = (DynamicObject) entry.get("section");
                    entry.set("section", section);
                }
                // Supplier entries are saved in one batch through the bid_bidevaluationentry type;
                // an empty list skips the save.
                this.saveBidEvaluationEntry(entryList);
                for (int i = 0; i < scoreDetailList.size(); i++) {
                    DynamicObject scoreDetail = scoreDetailList.get(i);
                    DynamicObject bidevaluation = (DynamicObject) scoreDetail.get("bidevaluation");
                    scoreDetail.set("bidevaluation", bidevaluation);
                    DynamicObject section = (DynamicObject) scoreDetail.get("section");
                    scoreDetail.set("section", section);
                    DynamicObject bidevaluationentry = (DynamicObject) scoreDetail.get("bidevaluationentry");
                    scoreDetail.set("bidevaluationentry", bidevaluationentry);
                }
                // Score details are saved last in one batch; with no experts or no accepted
                // suppliers the list is empty and nothing is saved.
                this.saveBidEvalScoreDetail(scoreDetailList);
            }
        }
    }

    /**
     * 发送消息
     * @param bidProjectF7 招标项目F7
     * @param evaltype 评标类型
     */
    public void sendMessage(DynamicObject bidProjectF7, String evaltype) {
        // The project is reloaded through the form name FormTypeConstants gives for this class;
        // the caller's F7 object only supplies the primary key.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        String appid = bidProject.getString("entitytypeid").split("_")[0];
        // Sending depends on the app's "msg" system parameter at the root org; when it is off
        // nothing is queried or sent.
        boolean enable = SystemParamHelper.getSystemParameter(appid, OrgUnitHelper.ROOT_ORG_ID, "msg");
        if(!enable){
        	return;
        }
        // Looks up this project's evaluation of the given type whose status is not "XX"; if none
        // exists no message goes out.
        DynamicObject bidEvaluation = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidevaluation", this.getClass()), "id",
                new QFilter[]{
                        new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("evaltype", "=", evaltype),
                        new QFilter("billstatus", "!=", "XX")
                }
        );
        if(bidEvaluation != null){
            // id and pkId both carry the evaluation's primary key; urlParams lists the keys formId
            // and pkId, both of which this map fills.
            HashMap<String, Object> msgParam = new HashMap<>();
            msgParam.put("id", bidEvaluation.getPkValue());
            msgParam.put("pkId", bidEvaluation.getPkValue());
            msgParam.put("title", null);
            msgParam.put("operation", "save");
            msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            HashSet<DynamicObject> memberSet = new HashSet<DynamicObject>();
            List<Long> receiveUserIds = new ArrayList<>();
            // Recipients are members whose comma-separated respbusiness codes include "07" in
            // every case, "13" only for a TECHNICAL evaluation and "14" only for a BUSSINESS one.
            // A member with "07,14" on a business evaluation is added for both codes, and the set
            // keeps the user once.
            for (DynamicObject member : memberColl){
                // Members with no respbusiness value are skipped. evaltype must be non-null, since
                // equals is called on it for each code.
                if(member.getString("respbusiness") != null){
                    String[] values = member.getString("respbusiness").split(",");
                    if(values != null && values.length > 0){
                        for(int m=0; m < values.length; m++){
                            if("07".equals(values[m])){
                                memberSet.add(member.getDynamicObject("user"));
                            }
                            if("13".equals(values[m]) && evaltype.equals("TECHNICAL")){
                                memberSet.add(member.getDynamicObject("user"));
                            }
                            if("14".equals(values[m]) && evaltype.equals("BUSSINESS")){
                                memberSet.add(member.getDynamicObject("user"));
                            }
                        }
                    }
                }
            }
            // Turns the collected users into ids; if nobody matched, the message is still sent
            // with an empty recipient list.
            if(!memberSet.isEmpty()){
                for(DynamicObject set : memberSet){
                    receiveUserIds.add(set.getLong("id"));
                }
            }
            msgParam.put("msgentity", "bid_bidevaluation");
            String notifyTypes = null;
            // Template scene: createbidbueval for business, createbidteeval for technical, and
            // createbiduneval for any other type such as MULTI; the notify channels are looked up
            // for the same scene.
            if(evaltype.equals(BidOpenTypeEnum.BUSSINESS.getValue())){
                msgParam.put("tplScene", "createbidbueval");
                msgParam.put("appId",appid);
                notifyTypes = MessageChannelUtil.getNotifyType("createbidbueval","bid_bidevaluation");
            } else if(evaltype.equals(BidOpenTypeEnum.TECHNICAL.getValue())){
                msgParam.put("tplScene", "createbidteeval");
                msgParam.put("appId",appid);
                notifyTypes = MessageChannelUtil.getNotifyType("createbidteeval","bid_bidevaluation");
            } else {
                msgParam.put("tplScene", "createbiduneval");
                msgParam.put("appId",appid);
                notifyTypes = MessageChannelUtil.getNotifyType("createbiduneval","bid_bidevaluation");
            }
            // Only the "bid" app links to the bid evaluation form; any other app id links to the
            // rebm form.
            if("bid".equals(appid)){
            	 msgParam.put("formId","bid_bidevaluation");
            } else {
            	 msgParam.put("formId","rebm_bidevaluation");
            }
            msgParam.put("content", null);
            // Title and content are passed as null and the boolean flag as true, together with the
            // recipient ids and channels chosen above.
            MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyTypes);
        }
    }

    @Override
    public DynamicObject getBidEvaluation(Long bidEvaluationId) {
        // Always loads through the bid_bidevaluation form, whatever the app of the bill.
        return BusinessDataServiceHelper.loadSingle(bidEvaluationId, "bid_bidevaluation");
    }

    /**
     * 根据评标单id获取评标供应商明细列表
     * @param bidEvaluationId 评标单id
     * @param selectFields 选择字段
     * @return 评标供应商明细列表
     */
    @Override
    public DynamicObjectCollection listBidEvaluationEntrys(Long bidEvaluationId, String selectFields) {
    	// The header is read first only to learn its app; the id must exist, otherwise getString
    	// is called on null.
    	DynamicObject bidEvaluation=QueryServiceHelper.queryOne("bid_bidevaluation", "id,entitytypeid", new QFilter[]{
                new QFilter("id", "=", bidEvaluationId)
            });
    	String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
    	// Both branches filter entries by the evaluation id and differ only in the entry form
    	// name.
    	if("rebm".equals(appId)) {
    		QFilter qFilter = new QFilter("bidevaluation", "=", bidEvaluationId);
            return QueryServiceHelper.query("rebm_bidevaluationentry", selectFields, new QFilter[]{qFilter});
    	}else {
    		QFilter qFilter = new QFilter("bidevaluation", "=", bidEvaluationId);
            return QueryServiceHelper.query("bid_bidevaluationentry", selectFields, new QFilter[]{qFilter});
    	}
        
    }

    /**
     * 根据标段获取评标供应商明细列表
     * @param sectionId 标段id
     * @param selectFields 选择字段
     * @return 评标供应商明细列表【section】
     */
	@Override
    public DynamicObjectCollection listBidEvalEntryBySections(Long sectionId, String selectFields) {
        // Finds the evaluation that owns the section; returning null when none does also keeps
        // getOutSupplier from running, since it needs a match.
        DynamicObject bidEvaluation = QueryServiceHelper.queryOne("bid_bidevaluation", "id,entitytypeid", new QFilter[]{
            new QFilter("bidsection.id", "=", sectionId)
        });
        if(bidEvaluation == null)
        	return null;
        // Excluded suppliers become a "not in" filter only when there is at least one; an empty
        // set leaves only the section filter.
        Set<Object> outSupplier = this.getOutSupplier(sectionId);
        QFilter supplierQFilter = null;
        if(outSupplier.size() > 0){
        	supplierQFilter =  new QFilter("supplier", "not in", outSupplier);
        }
        String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
        String formId= "bid_bidevaluationentry";
        // pathEquals compares the app prefix with "rebm"; any other app reads the bid entry form.
        if(StringUtils.pathEquals("rebm", appId)) {
        	formId="rebm_bidevaluationentry";
        }
		QFilter qFilter = new QFilter("section", "=", sectionId);
		if(supplierQFilter !=null){
			// Results are sorted by entryseq, the supplier's position on the bid open bill.
			return QueryServiceHelper.query(formId, selectFields, new QFilter[]{qFilter,supplierQFilter}, "entryseq");
		}else{
			return QueryServiceHelper.query(formId, selectFields, new QFilter[]{qFilter}, "entryseq");
		}
		
    }

    @Override
    public DynamicObjectCollection listBidEvalScoreDetails(Long bidEvaluationId, String selectFields) {
        // Same app lookup as listBidEvaluationEntrys, but on the score detail forms; the
        // evaluation id must exist.
        DynamicObject bidEvaluation=QueryServiceHelper.queryOne("bid_bidevaluation", "id,entitytypeid", new QFilter[]{
                new QFilter("id", "=", bidEvaluationId)
            });
        String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
        if("rebm".equals(appId)) {
        	QFilter qFilter = new QFilter("bidevaluation", "=", bidEvaluationId);
            return QueryServiceHelper.query("rebm_bidevalscoredetail", selectFields, new QFilter[]{qFilter});
        }else {
        	QFilter qFilter = new QFilter("bidevaluation", "=", bidEvaluationId);
            return QueryServiceHelper.query("bid_bidevalscoredetail", selectFields, new QFilter[]{qFilter});
        }
    }

    /**
     * 根据标段获取评标细项明细列表
     * @param sectionId 标段id
     * @param selectFields 选择字段
     * @return 评标细项明细列表【section】
     */
	@Override
    public DynamicObjectCollection listBidEvalScoreDetailBySections(Long sectionId, String selectFields) {
        // Returns null when no evaluation contains the section, before getOutSupplier is called.
        DynamicObject bidEvaluation = QueryServiceHelper.queryOne("bid_bidevaluation", "id,entitytypeid", new QFilter[]{
            new QFilter("bidsection.id", "=", sectionId)
        });
        if(bidEvaluation == null)
        	return null;
        String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
        Set<Object> outSupplier = this.getOutSupplier(sectionId);
        QFilter supplierQFilter = null;
        if(outSupplier.size() > 0){
        	supplierQFilter =  new QFilter("supplier", "not in", outSupplier);
        }
        String formId = "bid_bidevalscoredetail";
		QFilter qFilter = new QFilter("section", "=", sectionId);
		if("rebm".equals(appId)) {
			formId = "rebm_bidevalscoredetail";
        }
        // As with the entry list, the supplier exclusion is added only when getOutSupplier
        // returned a non-empty set, and rows are sorted by entryseq.
        if(supplierQFilter !=null){
			return QueryServiceHelper.query(formId, selectFields, new QFilter[]{qFilter,supplierQFilter}, "entryseq");
		}else{
			return QueryServiceHelper.query(formId, selectFields, new QFilter[]{qFilter},  "entryseq");
		}
		
    }

    /**
     * 获取该标段中需排除的供应商
     * @param sectionId 标段id
     * @return 需排除的供应商id集合
     */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public Set<Object> getOutSupplier(Long sectionId) {
        // Precondition: at least one evaluation contains the section, because index 0 is read from
        // the loaded array; only that first evaluation is used.
        DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load("bid_bidevaluation", "id,entitytypeid,bidsection,bidsection.sectionname,bidsection.opensrcsectionid,bidopenid,evaltype",
        		new QFilter[]{new QFilter("bidsection.id", "=", sectionId)});
        Set<Object> outSupplierIdSet = new HashSet<Object>();
        String senctionName = "";
        Long bidOpenId = 0L;
        DynamicObject bidEvaluation = bidEvaluations[0];
        DynamicObjectCollection bidsections = bidEvaluation.getDynamicObjectCollection("bidsection");
        // 按标段名称匹配开标单上的标段
        bidOpenId = bidEvaluation.getLong("bidopenid");
        // The section is matched by id on the evaluation and then by name on the bid open bill. If
        // no evaluation section has the id, the name stays empty.
        for (DynamicObject bidsection : bidsections) {
        	if(kd.bos.dataentity.utils.StringUtils.equals(sectionId.toString(), bidsection.getPkValue().toString())){
        		senctionName = bidsection.getString("sectionname");
        		break;
        	}
		}
        
       //查询开标单
        String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
        DynamicObject bidOpenDyn = null;
        if("rebm".equals(appId)) {
        	bidOpenDyn = BusinessDataServiceHelper.loadSingle(bidOpenId, "rebm_bidopen");
        }else {
        	bidOpenDyn = BusinessDataServiceHelper.loadSingle(bidOpenId, "bid_bidopen");
        }
        String evalType = bidEvaluation.getString("evaltype");
        // Evaluation failure reasons are compared with the text ResManager returns for these two
        // keys, so a stored reason must equal that text exactly to count.
        String techEvalResult = ResManager.loadKDString("技术标评标不合格", "BidEvaluationServiceImpl_50", "scm-bid-business", new Object[0]);
        String busEvalResult = ResManager.loadKDString("商务标评标不合格", "BidEvaluationServiceImpl_51", "scm-bid-business", new Object[0]);
        //获取开标单上所有的标段实体
        DynamicObjectCollection bidsection_DOC = bidOpenDyn.getDynamicObjectCollection("bidsection");
        // Only the first bid open section whose name equals the evaluation section's name is
        // examined; the loop breaks after it.
        for(DynamicObject bidsection_DO:bidsection_DOC){
        	String bidopSection = bidsection_DO.getString("sectionname");
        	if(!kd.bos.dataentity.utils.StringUtils.equals(bidopSection, senctionName)){
        		continue;
        	}
        //获取供应商信息
	        DynamicObjectCollection supplierEntry_DOC = bidsection_DO.getDynamicObjectCollection("supplierentry");
	        for(DynamicObject supplierEntry_DO:supplierEntry_DOC){
	        	boolean isTender = supplierEntry_DO.getBoolean("supplier_istender");//是否入围
	        	boolean openOut = supplierEntry_DO.getBoolean("supplier_isinvalid");//开标是否无效
	        	boolean evalOut = supplierEntry_DO.getBoolean("evalsupplierinvalid");//评标是否无效
	        	String evalResult = supplierEntry_DO.getString("supplier_invalidreason");//评标无效原因
	        	// Every supplier row must reference a supplier, since getPkValue is called on it
	        	// directly.
	        	Object supplierId = supplierEntry_DO.getDynamicObject("supplier").getPkValue();//获取供应商
	        	/*
	        	 *这里判断的主要是按评标办法判断未入围/不合格的供应商不是这里所说的标准
	        	 *未入围/不合格本质意思就是单据评标过
	        	 */
	        	if("MULTI".equals(evalType)){//多阶段
		        	if(!isTender)//未入围的供应商
		        		outSupplierIdSet.add(supplierId);
		        	if(!evalOut && openOut)//未通过开标的供应商
		        		outSupplierIdSet.add(supplierId);
	        	}else if("BUSSINESS".equals(evalType)){//商务
	        		// BUSSINESS: excludes untendered suppliers and opening-only invalid suppliers,
	        		// and also those flagged at both stages with the technical failure reason. A
	        		// tendered supplier flagged at both stages with the business failure reason
	        		// stays in.
	        		if(!isTender){//未入围
	        			outSupplierIdSet.add(supplierId);
	        			continue;
	        		}
	        		boolean evalOutFlag = evalOut && openOut && techEvalResult.equals(evalResult);//技术标不合格
	        		boolean openOutFlag = !evalOut && openOut;//开标不合格
	        		if(evalOutFlag || openOutFlag)
	        		outSupplierIdSet.add(supplierId);
	        	}else if("TECHNICAL".equals(evalType)){//技术
	        		// TECHNICAL mirrors the business rule but excludes doubly flagged suppliers
	        		// only when the reason is the business failure text.
	        		if(!isTender){//未入围
	        			outSupplierIdSet.add(supplierId);
	        			continue;
	        		}
	        		boolean evalOutFlag = evalOut && openOut && busEvalResult.equals(evalResult);//商务标不合格
	        		boolean openOutFlag = !evalOut && openOut;//开标不合格
	        		if(evalOutFlag || openOutFlag)
		        		outSupplierIdSet.add(supplierId);
	        	}
	        }
	        break;
        }
        // For an evaluation type other than the three above, the set stays empty and callers add
        // no supplier filter.
        return outSupplierIdSet;
    }

    @Override
    public DynamicObject getPriceClarify(Long bidEvaluationId, String selectFields) {
        QFilter qFilter = new QFilter("bidevaluation", "=", bidEvaluationId);
        // Always reads the bid_priceclarify form, matching on the evaluation id.
        return QueryServiceHelper.queryOne("bid_priceclarify", selectFields, new QFilter[]{qFilter});
    }

    @Override
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> scoreDetailDataList, List<HashMap<String, Object>> entryDataList) {
        List<DynamicObject> saveScoreDetailDataList = new ArrayList<DynamicObject>();
        List<DynamicObject> saveEntryDataList = new ArrayList<DynamicObject>();

        // Each score map needs "section" and "proficientid" as Long values and a "supplierid_"
        // whose string form parses as a long; other types make the cast or parse throw.
        for (int i = 0; i < scoreDetailDataList.size(); i++) {
            HashMap<String, Object> dataMap = scoreDetailDataList.get(i);
            Long sectionId = (Long) dataMap.get("section");
            Long proficientId = (Long) dataMap.get("proficientid");
            Long supplierId = Long.parseLong(dataMap.get("supplierid_").toString());
            Object commercialScore = dataMap.get("commercial_");
            Object technicalScore = dataMap.get("technical_");

            // 更新评标细项明细
            String selectProperties = "id";
            QFilter[] filters = new QFilter[3];
            filters[0] = new QFilter("proficient", "=", proficientId);
            filters[1] = new QFilter("supplier", "=", supplierId);
            filters[2] = new QFilter("section", "=", sectionId);
            // The header is queried again for every row to learn its app, so each section must
            // belong to an evaluation or getString fails on null.
            DynamicObject bidEvaluation=QueryServiceHelper.queryOne("bid_bidevaluation", "id,entitytypeid", new QFilter[]{
                    new QFilter("bidsection.id", "=", sectionId)
                });
            String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
            DynamicObject bidEvalScoreDetail = null;
            if("rebm".equals(appId)) {
            	bidEvalScoreDetail = QueryServiceHelper.queryOne("rebm_bidevalscoredetail", selectProperties, filters);
            }else {
            	bidEvalScoreDetail = QueryServiceHelper.queryOne("bid_bidevalscoredetail", selectProperties, filters);
            }
            // A row with no matching score detail for that expert, supplier and section is skipped
            // without error.
            if (bidEvalScoreDetail != null) {
                // The full load for editing always uses the bid_bidevalscoredetail form.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidEvalScoreDetail.getLong("id")), "bid_bidevalscoredetail");
                data.set("commercialscore", commercialScore);
                data.set("technicalscore", technicalScore);
                saveScoreDetailDataList.add(data);
            }
        }

        // Entry maps may omit "supplierid_", in which case the supplier filter uses 0.
        for (int i = 0; i < entryDataList.size(); i++) {
            HashMap<String, Object> dataMap = entryDataList.get(i);
            Long sectionId = (Long) dataMap.get("section");
            Long supplierId = 0L;
            if (dataMap.get("supplierid_") != null) {
                String idStr = dataMap.get("supplierid_").toString();
                supplierId = Long.parseLong(idStr);
            }
            // The supplier entry's score is taken from the "commercial_" key of the map.
            Object score = dataMap.get("commercial_");

            // 更新评标供应商明细
            String selectProperties = "id";
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("supplier", "=", supplierId);
            filters[1] = new QFilter("section", "=", sectionId);
            DynamicObject bidEvaluation=QueryServiceHelper.queryOne("bid_bidevaluation", "id,entitytypeid", new QFilter[]{
                    new QFilter("bidsection.id", "=", sectionId)
                });
            String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
            DynamicObject bidEvalScoreDetail = null;
            DynamicObject bidEvaluationEntry = null;
            if("rebm".equals(appId)) {
            	bidEvaluationEntry = QueryServiceHelper.queryOne("rebm_bidevaluationentry", selectProperties, filters);
            }else {
            	bidEvaluationEntry = QueryServiceHelper.queryOne("bid_bidevaluationentry", selectProperties, filters);
            }
            if (bidEvaluationEntry != null) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.valueOf(bidEvaluationEntry.getLong("id")), "bid_bidevaluationentry");
                data.set("score", score);
                saveEntryDataList.add(data);
            }
        }

        // Both groups are saved in batches only after all rows are read; an empty group is
        // skipped.
        if (saveScoreDetailDataList.size() > 0) {
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_bidevalscoredetail"), saveScoreDetailDataList.toArray());
        }
        if (saveEntryDataList.size() > 0) {
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_bidevaluationentry"), saveEntryDataList.toArray());
        }
    }

    /**
     * 保存评标单
     * @param bidEvaluation 评标单
     */
    @Override
    public void saveBidEvaluation(DynamicObject bidEvaluation){
        // A null bill is ignored and nothing is saved.
        if (bidEvaluation != null) {
            SaveServiceHelper.save(new DynamicObject[] { bidEvaluation });
        }
    }
    /**
     * 设置打印流程及轮次
     * @param bidEvaluation 评标单
     * @param bidOpen 开标单
     */
    private void setHistoryData(DynamicObject bidEvaluation,DynamicObject bidOpen){
    	// The bid open bill must reference a project; its id scopes the search for earlier rounds.
    	DynamicObject bidproject = bidOpen.getDynamicObject("bidproject");
		Object bidprojectId = bidproject.getPkValue();
		QFilter projectFilter = new QFilter("bidproject.id", "=", bidprojectId);
		// Only earlier evaluations of the same project and type in INVALIDXX status count as
		// previous rounds.
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal());
		String evaltype = bidEvaluation.getString("evaltype");
		QFilter evalTypeFilter = new QFilter("evaltype", "=", evaltype);
		String evaluationEntryName = null;
		// The form is chosen by whether the project's entity name starts with "bid"; any other
		// prefix reads rebm_bidevaluation.
		if(bidproject.getDataEntityType().getName().startsWith("bid")) {
			evaluationEntryName = "bid_bidevaluation";
		}else {
			evaluationEntryName = "rebm_bidevaluation";
		}
		// Sorted newest first by create time, so index 0 is the most recent invalidated
		// evaluation.
		DynamicObject[] bidevaluationHistoryColl = BusinessDataServiceHelper.load(
				evaluationEntryName,
				"rounds,createtime", new QFilter[] { projectFilter, statusFilter,evalTypeFilter },
				"createtime desc");
		// These ids are copied onto the evaluation; bidopenid is what getOutSupplier later loads
		// the bid open bill from.
		bidEvaluation.set("supplierinvitationid", bidOpen.get("supplierinvitationid"));//冗余供应商邀请函
		bidEvaluation.set("bidpublishid",bidOpen.get("bidpublishid"));//采购前准备
		bidEvaluation.set("bidopenid", bidOpen.get("id"));
		// The round is previous rounds plus one, written with toChinese: two invalidated
		// evaluations give 3, and the digit text for three fills the round format.
		String listRounds = (String.format(ResManager.loadKDString("第%s轮评标",
				"BidEvaluationServiceImpl_52", "scm-bid-business", new Object[0]), toChinese(String.valueOf((bidevaluationHistoryColl.length  + 1)))));
		bidEvaluation.set("listrounds", listRounds);//冗余打印流程
		// sourcebillid is set only when an earlier round exists; a first round leaves it empty.
		if (bidevaluationHistoryColl.length != 0) {
			Object bidEvaluationId = bidevaluationHistoryColl[0].get("id");
			bidEvaluation.set("sourcebillid", bidEvaluationId);//源单id
		}
    }
    /**
     * 把字符串转化为中文汉字组成
     * @param str 数字字符串
     * @return 中文数字
     */
    private static String toChinese(String str) {
        // digits is indexed by a digit's numeric value, so the input must contain only the
        // characters '0' to '9'.
        String[] digits = { ResManager.loadKDString("零", "BidEvaluationServiceImpl_0", "scm-bid-business", new Object[0]), ResManager.loadKDString("一", "BidEvaluationServiceImpl_1", "scm-bid-business", new Object[0]), ResManager.loadKDString("二", "BidEvaluationServiceImpl_2", "scm-bid-business", new Object[0]), ResManager.loadKDString("三", "BidEvaluationServiceImpl_3", "scm-bid-business", new Object[0]), ResManager.loadKDString("四", "BidEvaluationServiceImpl_4", "scm-bid-business", new Object[0]), ResManager.loadKDString("五", "BidEvaluationServiceImpl_5", "scm-bid-business", new Object[0]), ResManager.loadKDString("六", "BidEvaluationServiceImpl_6", "scm-bid-business", new Object[0]), ResManager.loadKDString("七", "BidEvaluationServiceImpl_7", "scm-bid-business", new Object[0]), ResManager.loadKDString("八", "BidEvaluationServiceImpl_8", "scm-bid-business", new Object[0]), ResManager.loadKDString("九", "BidEvaluationServiceImpl_9", "scm-bid-business", new Object[0]) };
        // units is indexed by place from tens upward; its 11 entries cover strings of up to 12
        // digits.
        String[] units = { ResManager.loadKDString("十", "BidEvaluationServiceImpl_10", "scm-bid-business", new Object[0]), ResManager.loadKDString("百", "BidEvaluationServiceImpl_11", "scm-bid-business", new Object[0]), ResManager.loadKDString("千", "BidEvaluationServiceImpl_12", "scm-bid-business", new Object[0]), ResManager.loadKDString("万", "BidEvaluationServiceImpl_13", "scm-bid-business", new Object[0]), ResManager.loadKDString("十", "BidEvaluationServiceImpl_10", "scm-bid-business", new Object[0]), ResManager.loadKDString("百", "BidEvaluationServiceImpl_11", "scm-bid-business", new Object[0]), ResManager.loadKDString("千", "BidEvaluationServiceImpl_12", "scm-bid-business", new Object[0]), ResManager.loadKDString("亿", "BidEvaluationServiceImpl_14", "scm-bid-business", new Object[0]), ResManager.loadKDString("十", "BidEvaluationServiceImpl_10", "scm-bid-business", new Object[0]), ResManager.loadKDString("百", "BidEvaluationServiceImpl_11", "scm-bid-business", new Object[0]), ResManager.loadKDString("千", "BidEvaluationServiceImpl_12", "scm-bid-business", new Object[0]) };
        StringBuilder result = new StringBuilder(); 
        int n = str.length();
        for(int i=0;i<n;i++)
        {
            // Subtracting '0' turns the character into its value from 0 to 9.
            int num=str.charAt(i)-'0';
            //如果不是最后一位，并且不为0的时候，加上单位（例如：【四】，【千】）
            if(i!=n-1&&num!=0){
                result.append(digits[num]+units[n-2-i]);
            }else{//最后一位或为0时，不加单位
                result.append(digits[num]);
            }
        }
        return result.toString();
    }
	/**
     * 保存评标供应商信息
     * @param entryList 评标供应商明细
     */
    @Override
    public void saveBidEvaluationEntry(List<DynamicObject> entryList) {
        // A null or empty list is ignored; the save always goes through the bid_bidevaluationentry
        // type.
        if (entryList != null && entryList.size() > 0) {
            DynamicObject[] entryArr = new DynamicObject[entryList.size()];
            entryList.toArray(entryArr);
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_bidevaluationentry"), entryArr);
        }
    }

    /**
     * 保存评标细项明细
     * @param scoreDetailList 评标细项明细
     */
    @Override
    public void saveBidEvalScoreDetail(List<DynamicObject> scoreDetailList) {
        // A null or empty list is ignored; the save always goes through the bid_bidevalscoredetail
        // type.
        if (scoreDetailList != null && scoreDetailList.size() > 0) {
            DynamicObject[] scoreDetailArr = new DynamicObject[scoreDetailList.size()];
            scoreDetailList.toArray(scoreDetailArr);
            BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_bidevalscoredetail"), scoreDetailArr);
        }
    }

    /**
     * 删除评标供应商明细
     * @param bidevaluationId 评标单id
     */
    @Override
    public void deleteBidEvaluationEntry(Long bidevaluationId) {
        // Loads every entry that references the evaluation and deletes them together; only the bid
        // entry form is searched.
        QFilter qFilter = new QFilter("bidevaluation", "=", bidevaluationId);
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_bidevaluationentry", "id", new QFilter[]{qFilter});
        BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bid_bidevaluationentry"), objectArr);
    }

    /**
     * 删除评标细项明细
     * @param bidevaluationId 评标单id
     */
    @Override
    public void deleteBidEvalScoreDetail(Long bidevaluationId) {
        // Loads every score detail that references the evaluation and deletes them together; only
        // the bid score detail form is searched.
        QFilter qFilter = new QFilter("bidevaluation", "=", bidevaluationId);
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_bidevalscoredetail", "id", new QFilter[]{qFilter});
        BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bid_bidevalscoredetail"), objectArr);
    }


    /**
     * 保存/更新澄清调价函
     * @param priceClarify 澄清调价函
     */
    @Override
    public Long savePriceClarify(DynamicObject priceClarify) {
        if (priceClarify != null) {
            // Returns the id read from the first element of the save result; a null argument
            // returns null without saving.
            DynamicObject[] dynamicObjectArr = (DynamicObject[]) BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bid_priceclarify"), new DynamicObject[] { priceClarify });
            return (Long) dynamicObjectArr[0].get("id");
        }
        return null;
    }

    /**
     * 获取评标单的标识
     * @return 评标单标识
     */
    @Override
    public String getFormId(){
        // Returns the bid evaluation form id whatever the app of the bill.
        return "bid_bidevaluation";
    }

    /**
     * 通过招标项目id,查找该招标项目对应的评标单
     * @param projectId 招标项目id
     * @param selectedFields 选择字段
     */
    @Override
    public DynamicObject getEvaluationByProjectId(Long projectId,String selectedFields){
        // Matches on the project id and returns only the selected fields as a query row.
        QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
        return QueryServiceHelper.queryOne("bid_bidevaluation",selectedFields,new QFilter[]{qFilter});
    }

    /**
     * 检查是否存在未审核或未提交的线上评标表
     * @param bidProject 招标项目
     * @return 是否存在未审核或未提交的线上评标表
     */
    @Override
    public boolean checkIsExistUnAuidtedOnlineBidEval(DynamicObject bidProject){
        // A null project, or one without an id, is treated as having no unfinished online
        // evaluation.
        if(null == bidProject || null == bidProject.get("id")){
            return false;
        }
        Object bidProjectPk = bidProject.getPkValue();
        QFilter projectFilter = new QFilter("bidproject.id", "=", bidProjectPk);
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal());
        // The or calls build (DISBEGIN or SAVE or SUBMIT) inside statusFilter, which is then
        // and-ed onto the project filter, so only the project filter is passed.
        statusFilter.or(new QFilter("billstatus","=",BillStatusEnum.SAVE.getVal()));
        statusFilter.or(new QFilter("billstatus","=",BillStatusEnum.SUBMIT.getVal()));
        projectFilter.and(statusFilter);
        QFilter[] qFilters = new QFilter[]{projectFilter};
        // Checks only the bid_onlinebideval form.
        return QueryServiceHelper.exists("bid_onlinebideval", qFilters);
    }

    /**
     * 根据供应商、招标项目id获取最新的澄清函数据
     * @param bidProjectId 招标项目id
     * @param supplierId 标的供应商
     * @param enablemultisection 是否启用多标段
     * @param sectionName 包件名称
     * @return 最新的澄清信息
     */
    @Override
    public DynamicObject getDataFromlatestData(Object bidProjectId,Object supplierId,
                                               boolean enablemultisection,String sectionName){
    	//只取已审核的评标单
        QFilter[] fs = {new QFilter("bidProject","=",bidProjectId).and(new QFilter("billstatus","=", BillStatusEnum.AUDITED.getVal()))};
        // Only an audited evaluation of the project qualifies; without one the method returns null
        // before any clarification is read.
        DynamicObject evaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation","id",fs);
        if(evaluation == null){
            return null;
        }
        QFilter bidProjectFilter = new QFilter("bidproject","=",bidProjectId);
        QFilter evaluationFilter = new QFilter("bidevaluationid","=",evaluation.getPkValue());
        // The project is loaded through bid_project to read its entity type id; exactly
        // "bid_project" picks the bid clarification form and anything else the rebm one.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId,"bid_project");
    	String projectEntityType = project.getString("entitytypeid");
    	//鉴于需要区分标的供应商名称的唯一性,标的供应商应包含包件名称
        QFilter supplierFilter = new QFilter("clarifysupplier","like",supplierId+ "%");
        if(enablemultisection){
            supplierFilter.and(new QFilter("clarifysupplier","like","%"+sectionName));
        }
        QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
        //澄清类型：商务标或多阶段
        QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue()).or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));
        // Only clarifications marked for resubmitted tenders are considered.
        QFilter resubmisstendersFilter = new QFilter("resubmisstenders","=",Boolean.TRUE);

        String orderBys = "submitdate desc";
        int top = 1;
        String questionclarify = null;
        if("bid_project".equals(projectEntityType)){
        	questionclarify = "bid_questionclarify";
        }else {
        	questionclarify = "rebm_questionclarify";
        }
        // Sorted by submit date descending with a limit of 1, so the newest match is returned; no
        // match returns null.
        DynamicObject[] latestDatas = BusinessDataServiceHelper.load(questionclarify,
                "id,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,is_again_bidding,submitdate," +
                        "supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,"+
                        "supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,"
                        +"supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate",
                 new QFilter[]{bidProjectFilter,supplierFilter,clarifyTypeFilter,
                        billstatusFilter,resubmisstendersFilter,evaluationFilter},orderBys,top);
        if(latestDatas.length > 0){
            return latestDatas[0];
        }
        return null;
    }
    
    
    /**
     * 根据供应商、招标项目id获取最新的澄清函数据
     * @param bidProjectId 招标项目id
     * @param supplierId 标的供应商
     * @param enablemultisection 是否启用多标段
     * @param sectionName 包件名称
     * @return 最新的澄清信息
     */
    @Override
    public DynamicObject getBusinessDataFromLatestData(Object bidProjectId,Object supplierId,
                                               boolean enablemultisection,String sectionName){
        String bidOpenType = null;
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId,"bid_project");
        bidOpenType = project.getString("bidopentype");
        DynamicObject evaluation = null;
        QFilter[] evaluationFilterArray = null;
        // A UNIONOPEN project accepts any audited evaluation; any other open type requires the
        // audited evaluation's evaltype to be BUSSINESS.
        if("UNIONOPEN".equals(bidOpenType)) {
        	evaluationFilterArray =  new QFilter[] {
        			new QFilter("bidProject","=",bidProjectId).and(new QFilter("billstatus","=", BillStatusEnum.AUDITED.getVal()))};
        	evaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation","id",evaluationFilterArray);
        }else {
        	evaluationFilterArray =  new QFilter[] {
        			new QFilter("bidProject","=",bidProjectId).and(new QFilter("billstatus","=", BillStatusEnum.AUDITED.getVal())).and(new QFilter("evaltype","=",BidOpenTypeEnum.BUSSINESS.getValue()))};
        	evaluation = BusinessDataServiceHelper.loadSingle("bid_bidevaluation","id",evaluationFilterArray);
        }
        if(evaluation == null){
            return null;
        }
        QFilter bidProjectFilter = new QFilter("bidproject","=",bidProjectId);
        QFilter evaluationFilter = new QFilter("bidevaluationid","=",evaluation.getPkValue());
        String projectEntityType = project.getString("entitytypeid");
        //鉴于需要区分标的供应商名称的唯一性,标的供应商应包含包件名称
        QFilter supplierFilter = new QFilter("clarifysupplier","like",supplierId+ "%");
        if(enablemultisection){
            supplierFilter.and(new QFilter("clarifysupplier","like","%"+sectionName));
        }
        QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
        //澄清类型：商务标或多阶段
        QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue()).or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));
        QFilter resubmisstendersFilter = new QFilter("resubmisstenders","=",Boolean.TRUE);

        String orderBys = "submitdate desc";
        int top = 1;
        String questionclarify = null;
        if("bid_project".equals(projectEntityType)){
        	questionclarify = "bid_questionclarify";
        }else {
        	questionclarify = "rebm_questionclarify";
        }
        // Besides the fields getDataFromlatestData reads, this load also reads
        // supplierdetail.resourceitem and supplierdetail.bd_taxrate.
        DynamicObject[] latestDatas = BusinessDataServiceHelper.load(questionclarify,
                "id,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,is_again_bidding,submitdate," +
                        "supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,"+
                        "supplierdetail.resourceitem,"+"supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,"
                        +"supplierdetail.taxrate,supplierdetail.bd_taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate",
                 new QFilter[]{bidProjectFilter,supplierFilter,clarifyTypeFilter,
                        billstatusFilter,resubmisstendersFilter,evaluationFilter},orderBys,top);
        if(latestDatas.length > 0){
            return latestDatas[0];
        }
        return null;
    }

    @Override
    public Map<String, Object> getOnlineEvalResult(String appId, QFilter[] qFilters) {
        // The form name is the app id plus "_onlinebideval", and the filters come from the caller
        // unchanged.
        DynamicObject[] onlineEvalArray = BusinessDataServiceHelper.load(appId+"_onlinebideval", "bidevaluator,bidsectionenroll,"
                + "bidsectionenroll.sectionname2,bidsectionenroll.opensectionid,supplierentry,supplierentry.supplier, "
                + " supplierentry.techevalresult,supplierentry.bsevalresult", qFilters);
        Map<String ,Object> evalResultMap = new HashMap<>();
        Map<String,List<String>> onlineEvalEvaluatorMap = new HashMap<>();
        // A TreeSet keeps the evaluator ids deduplicated and sorted as strings.
        Set<String> evaluatorIdSet = new TreeSet<>();
        for(DynamicObject onlineEval : onlineEvalArray){
            // Every online evaluation must have an evaluator set, since getString is called on it
            // directly.
            String evaluatorId = onlineEval.getDynamicObject("bidevaluator").getString("id");
            DynamicObjectCollection bidSectionColl = onlineEval.getDynamicObjectCollection("bidsectionenroll");
            for (DynamicObject bidSection : bidSectionColl) {
                //标段
                String openSrcSectionId = bidSection.getString("opensectionid");
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");

                for (DynamicObject supplierEntry : supplierEntryCol) {
                	//供应商
                    String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                    //技术标
                    String techEvalResult = supplierEntry.getString("techevalresult");
                    
                    // Per-evaluator key: section 5, evaluator 9, supplier 7 gives
                    // "proficient_tech_5_9_7", holding that evaluator's raw result.
                    String techProficientIdKey = "proficient_tech_"+openSrcSectionId+"_"+evaluatorId+"_"+supplierId;
                    //专家技术标评审结果
                    evalResultMap.put(techProficientIdKey,techEvalResult);
                    //商务标
                    String bsEvalResult = supplierEntry.getString("bsevalresult");
                    String bsProficientIdKey = "proficient_bus_"+openSrcSectionId+"_"+evaluatorId+"_"+supplierId;
                    //专家商务标评审结果
                    evalResultMap.put(bsProficientIdKey,bsEvalResult);
                    // Supplier-level keys leave out the evaluator, so they gather the results of
                    // every evaluator for that section and supplier.
                    String supplierTechKey = "proficient_tech_"+openSrcSectionId+"_"+supplierId;
                    String supplierBusKey = "proficient_bus_"+openSrcSectionId+"_"+supplierId;
                    // The first result for a key starts a new list; later results are appended to
                    // it.
                    if(CollectionUtils.isEmpty(onlineEvalEvaluatorMap)
                            || !onlineEvalEvaluatorMap.containsKey(supplierTechKey)) {
                        List<String> techResultList = new ArrayList<>();
                        techResultList.add(supplierEntry.getString("techevalresult"));
                        onlineEvalEvaluatorMap.put(supplierTechKey,techResultList);
                    }else {
                        List<String> techResultList = onlineEvalEvaluatorMap.get(supplierTechKey);
                        techResultList.add(supplierEntry.getString("techevalresult"));
                        onlineEvalEvaluatorMap.put(supplierTechKey, techResultList);
                    }
                    if(CollectionUtils.isEmpty(onlineEvalEvaluatorMap)
                            || !onlineEvalEvaluatorMap.containsKey(supplierBusKey)) {
                        List<String> bsResultList = new ArrayList<>();
                        bsResultList.add(supplierEntry.getString("bsevalresult"));
                        onlineEvalEvaluatorMap.put(supplierBusKey,bsResultList);
                    }else {
                        List<String> bsResultList = onlineEvalEvaluatorMap.get(supplierBusKey);
                        bsResultList.add(supplierEntry.getString("bsevalresult"));
                        onlineEvalEvaluatorMap.put(supplierBusKey, bsResultList);
                    }
                }
            }
            evaluatorIdSet.add(evaluatorId);
        }
        // The evaluator set is stored under "evaluatorIdSet" only when at least one online
        // evaluation was loaded.
        if(!CollectionUtils.isEmpty(evaluatorIdSet)) {
            evalResultMap.put("evaluatorIdSet", evaluatorIdSet);
        }
      //处理不合格状态的专家结果
        if(!CollectionUtils.isEmpty(onlineEvalEvaluatorMap)){
            for(Map.Entry<String, List<String>> onlineEvalEvaluatorData: onlineEvalEvaluatorMap.entrySet()){
                List<String> resultList = onlineEvalEvaluatorData.getValue();
                String key = onlineEvalEvaluatorData.getKey();
                if(!CollectionUtils.isEmpty(resultList)){
                    if(resultList.contains("0")){
                        evalResultMap.put(key, "0");
                    }else {
                        evalResultMap.put(key, "1");
                    }
                }
            }
        }
        return evalResultMap;
    }
    /**
     * 将通过线上评标的供应商得分数据更新到评标单
     * @param bidEvaluation 评标单
     */
    @Override
    public void updateEvalScoreDataByOnlineBidEvel(DynamicObject bidEvaluation) {
    	// A new online evaluation service is created on each call.
    	OnlineBidEvalServiceImpl onlineBidEvalService = new OnlineBidEvalServiceImpl();
        DynamicObject bidProject = bidEvaluation.getDynamicObject("bidproject");
        String evalType = bidEvaluation.getString("evaltype");
        // The evaluation must carry its project, whose id selects the online evaluations.
        DynamicObject[] onlineBidEvalArr = onlineBidEvalService.listOnlineBidEvalByProjectId(bidProject.getLong("id"));
        List<Long> onlineBidEvalIdList = new ArrayList<>();
        for(int j = 0; j < onlineBidEvalArr.length; j++){
            DynamicObject onlineBidEval = onlineBidEvalArr[j];
            // Only audited online evaluations count; if none are audited, no scores are updated.
            if(BillStatusEnum.AUDITED.getVal().equals(onlineBidEval.getString("billstatus"))){
                onlineBidEvalIdList.add(onlineBidEval.getLong("id"));
            }
        }
        if(!onlineBidEvalIdList.isEmpty()) {
            // The evaluation's type is passed on with the project and the audited ids.
            onlineBidEvalService.updateBidEvaluationSupplierScore(bidProject,onlineBidEvalIdList,evalType);
        }
        
    }
	
}
