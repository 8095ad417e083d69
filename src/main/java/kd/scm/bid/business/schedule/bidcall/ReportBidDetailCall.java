/*
 * Builds or refreshes one report record for each bid project whose id is in the batch, as a
 * Callable that a scheduler can submit. call() loads the projects and finds each project's report
 * record by project and entity type, or creates one. It copies the basic project fields and, for
 * projects in status C or XX, runs a chain of sync methods. Each sync queries one related bill
 * type and writes a duration, date, amount or entry rows into the same report object. Durations
 * are millisecond differences between dates such as createtime, submittime and auditdate. All
 * records are saved in one batch at the end.
 */
package kd.scm.bid.business.schedule.bidcall;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.ReportUtil;

/**
 * 报表取数:
 * 批量修改实体或者新增操作统一使用 SaveServiceHelper.save(Object[])方法保存;
 */
public class ReportBidDetailCall implements Callable {

	private static final Log logger = LogFactory.getLog(ReportBidDetailCall.class);
	
	/**
	 * Positions of the first two bills of a round; getSeparateOpenNodeTime compares only these two
	 * when picking the bill whose dates it uses.
	 */
	private static final Integer INDEX0 = 0;
	private static final Integer INDEX1 = 1;
	
	/**
	 * Prefix for every form id built here, e.g. "rebm" gives "rebm_project" and
	 * "rebm_report_data"; calDicisionProject also checks for "rebm" before filling signed amounts.
	 */
	private String appId;
	
	/**
	 * Primary keys of the projects to process; call() turns them into an array for a single load.
	 */
	private List<Object> batchId;
	
	 private static DBRoute DBROUTE = DBRoute.of("scm");
	 
	 /**
	  * Written as creator only on newly created report records; records that already exist keep
	  * their creator.
	  */
	 private long currUserId;
	
	/**
	 * With this constructor, appId and batchId must be set through the setters before call(),
	 * because call() builds form ids from appId and dereferences batchId.
	 */
	public ReportBidDetailCall() {
		
	}
	
	
	public ReportBidDetailCall(String appId, List<Object> batchId, long currUserId) {
		this.appId = appId;
		this.batchId = batchId;
		this.currUserId = currUserId;
	}
	
	
	
	@Override
	public Object call() throws Exception {
		StringBuilder projectFormId = new StringBuilder();
		projectFormId.append(this.getAppId()).append("_project");
		StringBuilder reportFormIdbuilder = new StringBuilder();
		reportFormIdbuilder.append(this.getAppId()).append("_report_data");
		String reportFormId = reportFormIdbuilder.toString();
		// Report metadata is resolved once here and reused for every new record created in the
		// loop.
		MainEntityType reportMainType = EntityMetadataCache.getDataEntityType(this.getAppId() + "_report_data");
		// Loads complete project objects, with their entries, for every id in the batch using the
		// project entity type.
		DynamicObject[] projectData = BusinessDataServiceHelper.load(this.getBatchId().toArray(), 
				EntityMetadataCache.getDataEntityType(projectFormId.toString()));
		List<DynamicObject> saveReportDataList = new ArrayList<DynamicObject>(16);
		for (DynamicObject project : projectData) {
			// A fresh object is built for each project but is replaced by the stored record when
			// one exists, so an update keeps that record's id and entry rows.
			DynamicObject reportData = new DynamicObject(reportMainType);
			QFilter[] reportDataQFilter = getReportDataQFilter(project);
			// Only the id column is fetched to test whether a record exists. The first match is
			// then loaded in full, so if several match, only ids[0] is refreshed.
			DynamicObject[] ids = BusinessDataServiceHelper.load(reportFormId, "id", reportDataQFilter);
			if (ids != null && ids.length > 0) {
				reportData = BusinessDataServiceHelper.loadSingle(ids[0].getPkValue(), reportFormId);
			} else {
				// Identity fields (generated id, billno set to the project key, creator, project
				// link, entity type id, name, currency) are set only on creation. The entity type
				// id is what getReportDataQFilter matches on later runs.
				long metaId = ID.genLongId();
				reportData.set("id", metaId);
				reportData.set("billno", project.getPkValue());
				reportData.set("creator", this.getCurrUserId());
				reportData.set("bidproject", project);
				reportData.set("entitytypeid", this.getAppId() + "_report_data");
				reportData.set("name", project.get("name"));
				reportData.set("currency", project.get("currency"));
			}
			// A project without a primary key is logged and skipped: it is neither filled nor
			// added to the save list.
			if (project == null || project.getPkValue() == null) {
				BizLog.log("reportdata has null = " + project);
				continue;
			}
			
			// Org unit and project number are refreshed on every run, for new and existing records
			// alike.
			reportData.set("entrustmentorgunit", project.get("entrustmentorgunit"));
			reportData.set("projectnumber", project.get("billno"));
			
			//同步基础数据;
			this.syncMetaByProjectBasic(project, reportData);
			String billstatus = project.getString("billstatus");
			if (!(StringUtils.equals(billstatus, "C") || StringUtils.equals(billstatus, "XX"))) {
				//只有状态为C或XX的项目才同步数据
				reportData.set("decisionstatus", "fail");
				// Projects outside C or XX still get their basic fields saved, with decisionstatus
				// set to fail, and skip every stage sync below.
				saveReportDataList.add(reportData);
				continue;
			} else {
				//文件编制;
				this.syncBidDocumentEdit(project, reportData);
				//供应商报名相关信息 - 供应商邀请
				this.syncBidSupplierInvitation(project, reportData);
				//答疑澄清
				this.syncBidClarificaition(project, reportData);
				//标底编制
				this.syncBidBottomMake(project, reportData);
				//供应商报名相关信息 - 供应商邀请
				this.syncBidSupplierInvitation(project, reportData);
				//答疑
				this.syncDy(project, reportData);
				//招标公告
				this.syncBidPublish(project, reportData);
				//开标
				this.syncBidOpen(project, reportData);
				//评标
				this.syncBidEvaluation(project, reportData);
				//商务谈判
				this.syncSwtp(project, reportData);
				//定标
				this.syncDecision(project, reportData);
				//同步基础数据
				this.syncMetaByProcessBaseData(project, reportData);
				//项目和定标同步字段;
				this.syncMetaByProjectAndDeciation(project, reportData);
				//同步扩展属性
				this.syncMetaByExtend(project, reportData);
				
				// The order above matters. syncMetaByProcessBaseData overwrites decisionstatus
				// with crs or other. syncMetaByProjectAndDeciation reads the planprojectperiod
				// that syncMetaByProjectBasic wrote earlier.
				saveReportDataList.add(reportData);
			}
			
		}
		
		// One save call covers the whole batch and is skipped when every project was skipped. An
		// exception in any sync leaves the loop before this point, so nothing from the batch is
		// saved.
		if (saveReportDataList.size() > 0) {
			SaveServiceHelper.save(
					saveReportDataList.toArray(new DynamicObject[saveReportDataList.size()]));
		}
		
		// The Callable returns no result; its effect is the saved records.
		return null;
	}
	
	
	
	/**
	 * Copies org, purchase type, mode (bidmode goes into purmode), purmodel, setup date and status
	 * into the report, then derives the responsible user, the project duration and the planned
	 * period.
	 */
	public void syncMetaByProjectBasic(DynamicObject project, DynamicObject reportData) {
		DynamicObject org = project.getDynamicObject("org");
		reportData.set("org", org);
		DynamicObject purtype = project.getDynamicObject("purtype");
		reportData.set("purtype", purtype);
		DynamicObject bidmode = project.getDynamicObject("bidmode");
		reportData.set("purmode", bidmode);
		String purmodel = project.getString("purmodel");
		reportData.set("purmodel", purmodel);
		String billstatus = project.getString("billstatus");
		// bidstatus is 0 only for status X; every other status, including null, gives 1.
		if (StringUtils.equals(billstatus, "X")) {
			reportData.set("bidstatus", 0);
		} else {
			reportData.set("bidstatus", 1);
		}
		reportData.set("setupdate", project.get("setupdate"));
		// The project contact is the default responsible user. It is replaced by the user on the
		// first member row flagged isdirector, and the loop stops there.
		DynamicObject contact = project.getDynamicObject("contact");
		DynamicObjectCollection memberentitys = project.getDynamicObjectCollection("memberentity");
		if (memberentitys != null) {
			Iterator<DynamicObject> memberentityIter = memberentitys.iterator();
			while (memberentityIter.hasNext()) {
				DynamicObject next = memberentityIter.next();
				boolean isdirector = next.getBoolean("isdirector");
				if (isdirector) {
					contact = next.getDynamicObject("user");
					break;
				}
			}
		}
		//项目花费时间             将创建时间到审核时间的时间差转为毫秒
		Date createTime = project.getDate("createtime");
		Date auditTime = project.getDate("auditdate");
		if (createTime != null && auditTime != null) {
			// Example: created 09:00 and audited 10:30 on the same day gives 5,400,000 ms. When
			// either date is missing, the field is not written, so an existing record keeps its
			// old value.
			Long nodeTime = auditTime.getTime() - createTime.getTime();
				reportData.set("projecttime", nodeTime);
		}
		reportData.set("projectuser", contact);
		//投标人评价
		reportData.set("bidvaluation", project.get("bidvaluation"));
		//文档期望处理结果
		reportData.set("doctype", project.get("doctype"));
		//计划采购工期
		Date biddecisiondate = project.getDate("biddecisiondate");
		if (biddecisiondate != null) {
			//拟定日期
			Date setupdate = project.getDate("setupdate");
			if (setupdate != null) {
				// The planned period counts both end days: setupdate at day 1 00:00 and
				// biddecisiondate at day 10 18:00 give 9 truncated days plus 1, so 10.
				int days = differentDaysByMillisecond(setupdate,biddecisiondate) + 1;
				reportData.set("planprojectperiod", days);
			}
		}
	}
	
	/**
	 * Whole days between two dates, truncated toward zero: 36 hours gives 1 and minus 36 hours
	 * gives -1. Both dates must be non-null.
	 */
	public static int differentDaysByMillisecond(Date date1,Date date2)
	{
	    return (int) ((date2.getTime() - date1.getTime()) / (1000*3600*24));  
	}
	
	
	public void syncBidDocumentEdit(DynamicObject project, DynamicObject reportData) {
		// Loads the document-edit bills of the project, leaving out invalid ones. The duration
		// comes from ReportUtil.getNodeTime with this stage's key.
		DynamicObject[] bidDocumentEdit = BusinessDataServiceHelper.load(this.getAppId() + "_biddocument_edit",
				"id,createtime,submittime,auditdate,modifytime,billstatus",
				new QFilter[] {
					new QFilter("bidproject", "=", project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
		});
		long nodeTime = ReportUtil.getNodeTime(bidDocumentEdit, "bsbz");
		reportData.set("documenttime", nodeTime);
	}
	
	public void syncBidSupplierInvitation(DynamicObject project, DynamicObject reportData) {
		// Same pattern for supplier invitation bills. call() runs this method twice, and the
		// second run writes the same field again.
		DynamicObject[] bidSupplierInvitation = BusinessDataServiceHelper.load(this.getAppId() + "_supplierinvitation",
				"id,createtime,submittime,auditdate,modifytime,billstatus",
				new QFilter[] {
					new QFilter("bidproject", "=", project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
				});
		long nodeTime = ReportUtil.getNodeTime(bidSupplierInvitation, "gfrw");
		reportData.set("supplierinvitatiotime", nodeTime);
	}
	
	public void syncBidBottomMake(DynamicObject project, DynamicObject reportData) {
		// Same pattern for bottom-price bills, with this stage's own key and target field.
		DynamicObject[] bottomMakeArray = BusinessDataServiceHelper.load(this.getAppId() + "_bottom_make",
				"id,createtime,submittime,auditdate,modifytime,billstatus",
				new QFilter[] {
					new QFilter("bidproject", "=", project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
				});
		long nodeTime = ReportUtil.getNodeTime(bottomMakeArray, "bdbz");
		reportData.set("bottommaketime", nodeTime);
	}
	
	public void syncBidClarificaition(DynamicObject project, DynamicObject reportData) {
		// Same pattern for clarification bills; the result goes to clarificaitontime.
		DynamicObject[] dataArray = BusinessDataServiceHelper.load(this.getAppId() + "_clarificaiton",
				"id,createtime,submittime,auditdate,modifytime,billstatus",
				new QFilter[] {
					new QFilter("bidproject", "=", project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
				});
		long nodeTime = ReportUtil.getNodeTime(dataArray, "zbjd");
		reportData.set("clarificaitontime", nodeTime);
	}
	
	public void syncBidPublish(DynamicObject project, DynamicObject reportData) {
		String selectProperties = "id,createtime,auditdate,submittime,realbidpublishdate,billstatus";
		// Unlike the other stages, publish bills are loaded with no status filter, so invalid
		// bills are included in the duration.
		DynamicObject[] publishData = BusinessDataServiceHelper.load(this.getAppId() + "_bidpublish",
				selectProperties, new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()) });
		long nodeTime = ReportUtil.getNodeTime(publishData, "fb");
		reportData.set("publishtime", nodeTime);
	}
	
	
	/**
	 * For a union opening, the duration comes from ReportUtil.getNodeTime. For separate openings,
	 * the bills are grouped by round and each round's time is summed by getOpenOrEvalNodeTime.
	 */
	public void syncBidOpen(DynamicObject project, DynamicObject reportData) {
		String selectProperties = "id,createtime,rounds,auditdate,submittime,realbidopendate,modifytime,billstatus,opentype";
		DynamicObject[] dataArray = BusinessDataServiceHelper.load(this.getAppId() + "_bidopen",
				selectProperties,
				new QFilter[] {
					new QFilter("bidproject", "=", project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
				});
		String bidOpenType = project.getString("bidopentype");
		long nodeTime = 0;
		if (StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue() , bidOpenType)) { 
			nodeTime = ReportUtil.getNodeTime(dataArray, "kb");
		} else {
			String type = null;
			if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
				// type ends up equal to bidOpenType for either separate mode, or null for any
				// other value. With null, getSeparateOpenNodeTime falls back to the business-first
				// order.
				type = BidOpenSelectTypeEnum.TECHBUSINESS.getValue();
			} else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidOpenType)) {
				type = BidOpenSelectTypeEnum.BUSSINESSTECH.getValue();
			}
			nodeTime = getOpenOrEvalNodeTime(dataArray, type, "kb");
		}
		reportData.set("opentime", nodeTime);
	}
	
	public void syncDy(DynamicObject project, DynamicObject reportData) {
		// This form id is fixed rather than prefixed by appId, and no status filter is applied.
		DynamicObject[] bidAnswerQuestionRecoCol = BusinessDataServiceHelper.load("bid_answerquestion_reco",
				"id,createtime,auditdate,submittime,realanswertime,modifytime,billstatus",
				new QFilter[] {
					new QFilter("bidproject","=", project.getPkValue())
				});
		long bzIntervalTime = 0;
		long spIntervalTime = 0;
		// For each record, adds the edit time (submit minus create) and the approval time (audit
		// minus submit), skipping any pair with a null. Example: created 08:00, submitted 10:00
		// and audited 11:00 adds 3 hours. With no records, dytime is 0.
		if (bidAnswerQuestionRecoCol != null && bidAnswerQuestionRecoCol.length > 0) {
			for(DynamicObject bidAnswerQuestionReco : bidAnswerQuestionRecoCol) {
				Date submitTime = bidAnswerQuestionReco.getDate("submittime");
				Date createTime = bidAnswerQuestionReco.getDate("createtime");
				Date auditTime = bidAnswerQuestionReco.getDate("auditdate");
				if (submitTime != null && createTime != null) {
					bzIntervalTime += submitTime.getTime() - createTime.getTime();
				}
				if (auditTime != null && submitTime != null) {
					spIntervalTime += auditTime.getTime() - submitTime.getTime();
				}
			}
		}
		long jdIntervalTime = bzIntervalTime + spIntervalTime;
		reportData.set("dytime", jdIntervalTime);
	}
	
	/**
	 * Mirrors syncBidOpen for evaluation bills. Key "pb" makes the per-round time the sum of edit
	 * and approval time instead of the time until the real opening date.
	 */
	public void syncBidEvaluation(DynamicObject project, DynamicObject reportData) {
		String selectProperties = "id,createtime,rounds,auditdate,submittime,modifytime,billstatus,evaltype";
		DynamicObject[] dataArray = BusinessDataServiceHelper.load(this.getAppId() + "_bidevaluation",
				selectProperties,
				new QFilter[] {
					new QFilter("bidproject", "=", project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
				});
		String bidOpenType = project.getString("bidopentype");
		long nodeTime = 0;
		if (StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue() , bidOpenType)) { 
			nodeTime = ReportUtil.getNodeTime(dataArray, "pb");
		} else {
			String typeValue = null;
			if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
				typeValue = BidOpenSelectTypeEnum.TECHBUSINESS.getValue();
			} else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidOpenType)) {
				typeValue = BidOpenSelectTypeEnum.BUSSINESSTECH.getValue();
			}
			nodeTime = getOpenOrEvalNodeTime(dataArray, typeValue, "pb");
		}
		reportData.set("evaluationtime", nodeTime);
	}
	
	public void syncSwtp(DynamicObject project, DynamicObject reportData) {
		String selectSwtpProps = "id,createtime,submittime,auditdate,modifytime,billstatus";
		// Business-talk bills are filtered on INVALIDXX rather than INVALID, the status the other
		// stages leave out.
		DynamicObject[] swtpCol = BusinessDataServiceHelper.load(this.getAppId() + "_bustalk",
				selectSwtpProps,
				new QFilter[] {
					new QFilter("bidproject","=",project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())
				});
		// swtptime is written only when at least one bill exists; otherwise a stored record keeps
		// its previous value.
		if (swtpCol != null && swtpCol.length > 0) {
			long jdIntervalTime = 0;
			long bzIntervalTime = 0;
			long spIntervalTime = 0;
			Date submitTime = null;
			Date auditTime = null;
			Date createTime = null;
			for(DynamicObject swtp : swtpCol) {
				submitTime = swtp.getDate("submittime");
				auditTime = swtp.getDate("auditdate");
				createTime = swtp.getDate("createtime");
				if (auditTime != null && submitTime != null) {
					spIntervalTime += auditTime.getTime() - submitTime.getTime();
				}
				if (submitTime != null && createTime != null) {
					bzIntervalTime += submitTime.getTime() - createTime.getTime();
				}
			}
			jdIntervalTime = bzIntervalTime + spIntervalTime;
			reportData.set("swtptime", jdIntervalTime);
		}
	}
	
	public void syncDecision(DynamicObject project, DynamicObject reportData) {
		String selectDecisionProps = "id,createtime,submittime,auditdate,modifytime,billstatus";
		// Decision bills, excluding invalid ones, give the decision stage duration through
		// ReportUtil.getNodeTime.
		DynamicObject[] currentData = BusinessDataServiceHelper.load(this.getAppId() + "_decision",
				selectDecisionProps,
				new QFilter[] {
					new QFilter("bidproject", "=",  project.getPkValue()),
					new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal())
				});
		long nodeTime = ReportUtil.getNodeTime(currentData, "db");
		reportData.set("decisiontime", nodeTime);
	}
	
	/**
	 * Writes milestone dates from publish, open and decision bills. It reuses one project filter
	 * and one StringBuilder for the form ids, which is cleared before each new form.
	 */
	public void syncMetaByProcessBaseData(DynamicObject project, DynamicObject reportData) {
		QFilter projectFilter = new QFilter("bidproject", "=", project.getPkValue());
		//新公告发布时间
		StringBuilder formId = new StringBuilder();
		formId.append(this.getAppId()).append("_bidpublish");
		QFilter statusQFilter = new QFilter("billstatus", "=", "P");
		QFilter isnewbillQFilter = new QFilter("isnewbill", "=", Boolean.TRUE);

		// The new publish date is taken from the first returned bill in status P flagged
		// isnewbill. If none matches, the field is left as it was.
		DynamicObject[] sureopendates = BusinessDataServiceHelper.load(formId.toString(), "realbidpublishdate", 
				new QFilter[] {projectFilter, statusQFilter, isnewbillQFilter});
		if (sureopendates != null && sureopendates.length > 0) {
			reportData.set("newpuiblicdate", sureopendates[0].get("realbidpublishdate"));
		}

		//原发布时间
		statusQFilter = new QFilter("billstatus", "=", "X");
		// The original publish date comes from the first round's bill in status X; the filter
		// variable is reused for the rounds condition.
		isnewbillQFilter = new QFilter("rounds", "=", 1);
		sureopendates = BusinessDataServiceHelper.load(formId.toString(), "realbidpublishdate", 
				new QFilter[] {projectFilter, statusQFilter, isnewbillQFilter});
		if (sureopendates != null && sureopendates.length > 0) {
			reportData.set("oldpuiblicdate", sureopendates[0].get("realbidpublishdate"));
		}

		//技术标、商务标开标时间
		statusQFilter = new QFilter("billstatus", "=", "O");
		formId.setLength(0);
		formId.append(this.getAppId()).append("_bidopen");
		// Every open bill in status O is visited. TECHNICAL sets techdate, BUSSINESS sets comdate,
		// and any other type sets both. A later bill overwrites an earlier one, so the last
		// returned wins.
		DynamicObject[] openproject = BusinessDataServiceHelper.load(formId.toString(), "opentype,realbidopendate",
				new QFilter[] {projectFilter, statusQFilter});
		if (openproject != null && openproject.length > 0) {
			for (int i = 0; i < openproject.length; i++) {
				String opentype = openproject[i].getString("opentype");
				if ("TECHNICAL".equals(opentype)) {
					reportData.set("techdate", openproject[i].get("realbidopendate"));
				} else if ("BUSSINESS".equals(opentype)) {
					reportData.set("comdate", openproject[i].get("realbidopendate"));
				} else {
					reportData.set("techdate", openproject[i].get("realbidopendate"));
					reportData.set("comdate", openproject[i].get("realbidopendate"));
				}
			}
		}

		//中标通知书发放时间
		Set<String> billstatusSet = new HashSet<String>();
		billstatusSet.add("C");
		billstatusSet.add("S");
		billstatusSet.add("R");
		// A decision in status C, S or R sets decisiondate from the first one found and
		// decisionstatus to crs. Otherwise decisionstatus becomes other.
		statusQFilter = new QFilter("billstatus", "in", billstatusSet);
		formId.setLength(0);
		formId.append(this.getAppId()).append("_decision");
		DynamicObject[] publicproject = BusinessDataServiceHelper.load(formId.toString(), "auditdate", 
				new QFilter[] {projectFilter, statusQFilter});

		if (publicproject != null && publicproject.length > 0) {
			reportData.set("decisiondate", publicproject[0].get("auditdate"));
			reportData.set("decisionstatus", "crs");
		} else {
			reportData.set("decisionstatus", "other");
		}
	}
		
	public void syncMetaByProjectAndDeciation(DynamicObject project, DynamicObject reportData) {
		
		// Purchase detail rows are rebuilt before any decision check, so they refresh even when
		// the project has no decision.
		this.calPurDetailInfo(project, reportData);
		Set<String> statusFilter = new HashSet<String>();
		statusFilter.add("C");
		statusFilter.add("S");
		statusFilter.add("R");
		DynamicObject[] currentData = BusinessDataServiceHelper.load(this.getAppId() + "_decision", "id",
				new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
						new QFilter("billstatus", "in", statusFilter) });
		DynamicObject decision = null;
		if (currentData != null && currentData.length > 0) {
			// Only the id column was queried, so the first matching decision is loaded again in
			// full to reach its entries.
			decision = BusinessDataServiceHelper.loadSingle(currentData[0].getPkValue(), this.getAppId() + "_decision");
		}
		// Without a decision in C, S or R, signstatus, the real period, the reach value and the
		// decision sections keep whatever the record already held.
		if (decision == null) {
			return;
		}
		String decisionStatus = decision.getString("billstatus");
		reportData.set("signstatus", decisionStatus);
		
		//实际采购周期;
		Date auditdate = decision.getDate("auditdate");
		if (auditdate != null) {
			//拟定日期
			Date setupdate = project.getDate("setupdate");
			if (setupdate != null) {
				int days = differentDaysByMillisecond(setupdate, auditdate) + 1;
				reportData.set("realprojectperiod", days);
				//采购周期到达率 
				//公式：=实际采购周期-计划采购工期
				long planprojectperiod = reportData.getLong("planprojectperiod");
				long realprojectperiod = days - planprojectperiod;
				reportData.set("projectreach", realprojectperiod);
			}
		}
		this.calDicisionProject(decision, reportData);
	}
	
	
	/**
	 * Rebuilds the report's section rows from the project sections, one row per section and one
	 * projectentry row per purchase item. It sums the plan and control amounts per section and for
	 * the whole project, and joins the sorted section and item names.
	 */
	public void calPurDetailInfo(DynamicObject project, DynamicObject reportData) {
		//采购明细信息同步
		DynamicObjectCollection bidsection = project.getDynamicObjectCollection("bidsection");
		Iterator<DynamicObject> bidIterator = bidsection.iterator();
		
		DynamicObjectCollection reportBidsection = reportData.getDynamicObjectCollection("bidsection");
		// The report may be a reloaded record, so its old section rows are dropped first; without
		// this, each run would append duplicates.
		reportBidsection.clear();
		BigDecimal totalplanamount = BigDecimal.ZERO;
		BigDecimal totalcontrolamount = BigDecimal.ZERO;
		
		//设置标包名称,
		Set<String> totalSectionName = new TreeSet<String>();
		//采购品名称;
		Set<String> totalPurName = new TreeSet<String>();
		
		while (bidIterator.hasNext()) {
			//标包实体的数据
			DynamicObject bidSectionRow = bidIterator.next();
			//报表标包实体
			DynamicObject bidSectionBidRow = reportBidsection.addNew();
			//bidSectionBidRow按照标包手动循环设置;
			bidSectionBidRow.set("sectionname", bidSectionRow.get("sectionname"));
			// TreeSet sorts the section names and drops duplicates before they are joined.
			totalSectionName.add(bidSectionRow.getString("sectionname"));
			BigDecimal planamount = BigDecimal.ZERO;
			BigDecimal controlamount = BigDecimal.ZERO;
			
			//采购条目信息
			DynamicObjectCollection projectentry = bidSectionRow.getDynamicObjectCollection("projectentry");
			Iterator<DynamicObject> projectiIter = projectentry.iterator();
			
			while (projectiIter.hasNext()) {
				//采购条目数据
				DynamicObject supplierEntity = projectiIter.next();
				DynamicObject reportSupplierRow = bidSectionBidRow.getDynamicObjectCollection("projectentry").addNew();
				reportSupplierRow.set("purentrycontent", supplierEntity.get("purentrycontent"));
				reportSupplierRow.set("purentryproject", supplierEntity.get("purentryproject"));
				//汇总采购品名称，按名称排序去重
				if (supplierEntity.get("purentryproject") != null) {
					DynamicObject purProject = supplierEntity.getDynamicObject("purentryproject");
					// Items without a purentryproject add no name; for the others, the full name
					// goes into the sorted, de-duplicated set.
					totalPurName.add(purProject.getString("fullname"));
				}
				
				//明细条目中的数据
				BigDecimal entryPlanamount = supplierEntity.getBigDecimal("planamount");
				planamount = planamount.add(entryPlanamount);
				//计划采购金额
				reportSupplierRow.set("planamount", entryPlanamount);
				reportSupplierRow.set("planamountceptvat", supplierEntity.get("nottaxplanamount"));
				//采购品名称
				reportSupplierRow.set("purentryproject", supplierEntity.get("purentryproject"));
				
				//处理控价
				BigDecimal entryControlamount = supplierEntity.getBigDecimal("controlamount");
				controlamount = controlamount.add(entryControlamount);
				reportSupplierRow.set("controlamount", entryControlamount);
				reportSupplierRow.set("ctrlamtexceptvat", supplierEntity.get("ctrlamtexceptvat"));
				//采购计划处理
				getPurplan(project, reportSupplierRow, supplierEntity);
			}
			
			//层层累计;
			bidSectionBidRow.set("sectplanamount", planamount);
			bidSectionBidRow.set("sectcontrolamount", controlamount);
			// Section subtotals roll up into the project totals, e.g. sections of 100+50 and 30
			// give a total plan amount of 180.
			totalplanamount = totalplanamount.add(planamount);
			totalcontrolamount = totalcontrolamount.add(controlamount);
		} 	

		if (totalSectionName != null && totalSectionName.size() > 0) {
			//是否多包
			boolean enablemultisection = project.getBoolean("enablemultisection");
			// Only multi-section projects get a joined name list; single-section projects get an
			// empty string.
			if (enablemultisection) {
				StringBuilder builder = new StringBuilder();
				for (String s : totalSectionName) {
					builder.append(s + ";");
				}
				
				// Names are joined with ";" and the trailing separator is cut, e.g. {"B","A"}
				// gives "A;B".
				String substring = builder.substring(0, builder.toString().length() - 1);
				
				// The main field is capped at 255 characters, while the _tag field holds the full
				// text.
				if (substring.length() > 255) {
					reportData.set("totalsectionname", substring.substring(0, 255));
				} else {
					reportData.set("totalsectionname", substring);
				}
				
				reportData.set("totalsectionname_tag", substring);
			} else {
				reportData.set("totalsectionname", "");
			}
		}
		//采购品名称
		if (totalPurName != null && totalPurName.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String s : totalPurName) {
				builder.append(s + ";");
			}
			
			String substring = builder.substring(0, builder.toString().length() - 1);
			// The check uses the builder, which is one character longer than substring. A
			// 256-character builder gives a 255-character substring, so the substring is stored
			// whole.
			if (builder.length() > 255) {
				reportData.set("totalpurentryname", substring.substring(0, 255));
			} else {
				reportData.set("totalpurentryname", substring);
			}
			
			reportData.set("totalpurentryname_tag", substring);
		}
		// Totals are written even when the project has no sections, in which case both are zero.
		reportData.set("toltalplanamount", totalplanamount);
		reportData.set("toltalcontrolamount", totalcontrolamount);
	}
	
	
	public void getPurplan(DynamicObject project, DynamicObject reportSupplierRow, DynamicObject supplierEntity) {
	
	}
	
	
	/**
	 * Copies the base price, fills each report section's audited amount from the decision's bottom
	 * sections, and rebuilds the decision sections with one detail row per supplier. It sums the
	 * recommended suppliers' final prices per section and overall, at scale 2 with HALF_UP.
	 */
	public void calDicisionProject(DynamicObject decision, DynamicObject reportData) {
		//标包实体;
		DynamicObjectCollection bottomsections = decision.getDynamicObjectCollection("bottomsection");
		//报价实体;
		DynamicObjectCollection bidsections = decision.getDynamicObjectCollection("bidsection");
		//累计中标金额
		BigDecimal toltalfinalprice = BigDecimal.ZERO;
		//累计签约金额
		BigDecimal totalsignamount = BigDecimal.ZERO;
		//中标金额  - 针对标包实体中的行
		BigDecimal sectfinalprice = BigDecimal.ZERO;
		//签约金额
		BigDecimal sectsignamount = BigDecimal.ZERO;
		
		Set<String> supplierNames = new HashSet<String>();
		reportData.set("baseprice", decision.get("baseprice"));
		
		// Matching is by section name only; rows whose name has no bottom section are left without
		// sfinalauditamount.
		Map<String, DynamicObject> basepriceMapByDecision = this.getBasepriceMapByDecision(bottomsections);
		//重新遍历报表标包实体, 按标包名称填充标底数据;
		DynamicObjectCollection bidsection = reportData.getDynamicObjectCollection("bidsection");
		Iterator<DynamicObject> iterator = bidsection.iterator();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			String sectionname = next.getString("sectionname");
			DynamicObject baseSection = basepriceMapByDecision.get(sectionname);
			if (baseSection != null) {
				next.set("sfinalauditamount", baseSection.get("totalfinalauditamount"));
			}
		}
		
		// Cleared before rebuilding so that refreshing a stored record does not duplicate the
		// decision sections.
		reportData.getDynamicObjectCollection("descisection").clear();
		Iterator<DynamicObject> bidsectionIte = bidsections.iterator();
		while (bidsectionIte.hasNext()) {
			//标包实体数据
			DynamicObject bidSectionRow = bidsectionIte.next();
			//报表实体处理,每一行都是新增
			DynamicObject reportSections = reportData.getDynamicObjectCollection("descisection").addNew();
			String sectionname = bidSectionRow.getString("sectionname");
			reportSections.set("desectionname", sectionname);
			String signstatus = bidSectionRow.getString("signstatus");
			//实体中的签署状态;
			reportSections.set("sectsignstatus", signstatus);
			
			// The subtotals are reset for each decision section; the running totals carry across
			// all sections.
			sectfinalprice = BigDecimal.ZERO;
			sectsignamount = BigDecimal.ZERO;
			DynamicObjectCollection supplierentry = bidSectionRow.getDynamicObjectCollection("supplierentry");
			Iterator<DynamicObject> supplierIt = supplierentry.iterator();
			while (supplierIt.hasNext()) {
				//标包实体中供应商行
				DynamicObject biddeRow = supplierIt.next();
				//报表供应商数据;
				DynamicObject reportEntryRow = reportSections.getDynamicObjectCollection("decistiondetaentry").addNew();
				DynamicObject supplier = biddeRow.getDynamicObject("supplier");
				reportEntryRow.set("supplier", supplier);
				boolean isrecommended = biddeRow.getBoolean("isrecommended");
				// A non-recommended supplier still gets a detail row holding only the supplier,
				// but adds nothing to the amounts or the name list.
				if (!isrecommended) {
					continue;
				} else {
					reportEntryRow.set("isrecommended", isrecommended);
					//拼接供应商名称
					supplierNames.add(supplier.getString("name"));
					//中标金额以及签约金额处理;
					BigDecimal finalprice = biddeRow.getBigDecimal("finalprice");
					// Each addition is rounded, e.g. 10.004 + 5.006 gives 15.01. Five or more at
					// the third decimal rounds up.
					sectfinalprice = sectfinalprice.add(finalprice).setScale(2, RoundingMode.HALF_UP);
					reportEntryRow.set("finalprice", finalprice);
					//签约金额
					if(StringUtils.equals("rebm", this.getAppId())) {
						// For appId "rebm", the variable is reused to hold issign. Only signed
						// suppliers fill signmenoy and the signed subtotal; for other apps, both
						// stay zero.
						isrecommended = biddeRow.getBoolean("issign");
						if (isrecommended) {
							reportEntryRow.set("signmenoy", finalprice);
							sectsignamount = sectsignamount.add(finalprice).setScale(2, RoundingMode.HALF_UP);
						}
						
					}
					
				}
			}
			
			reportSections.set("sectfinalprice", sectfinalprice);
			reportSections.set("sectsignmenoy", sectsignamount);
			toltalfinalprice = toltalfinalprice.add(sectfinalprice).setScale(2, RoundingMode.HALF_UP);
			totalsignamount = totalsignamount.add(sectsignamount).setScale(2, RoundingMode.HALF_UP);
		}
		
		// Supplier names come from a HashSet, so their order in totalbidsupplier follows no set
		// rule, and unlike the other joins, no 255-character cap is applied.
		if (supplierNames != null && supplierNames.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String s : supplierNames) {
				builder.append(s + ";");
			}
			
			String substring = builder.toString().substring(0, builder.toString().length() - 1);
			reportData.set("totalbidsupplier", substring);
		}

		reportData.set("toltalfinalprice", toltalfinalprice);
		reportData.set("totalsignamount", totalsignamount);
	}
	
	
	/**
	 * Indexes the bottom sections by botsectionname; if two share a name, the later row replaces
	 * the earlier.
	 */
	public Map<String, DynamicObject> getBasepriceMapByDecision(DynamicObjectCollection bottomsections) {
		Map<String, DynamicObject> basepriceMap = new HashMap<String, DynamicObject>(16);
		Iterator<DynamicObject> bottomsectionIte = bottomsections.iterator();
		while (bottomsectionIte.hasNext()) {
			//标包实体数据
			DynamicObject bidSectionRow = bottomsectionIte.next();
			String botsectionname = bidSectionRow.getString("botsectionname");
			basepriceMap.put(botsectionname, bidSectionRow);
		}
		return basepriceMap;
	}
	
	
	
	public void syncMetaByExtend(DynamicObject project, DynamicObject reportData) {
		
	}
	
	
	
	/**
	 * The project key and the entity type id (appId plus "_report_data") are joined into one
	 * filter with and, returned as a single-element array for load().
	 */
	public QFilter[] getReportDataQFilter(DynamicObject bidProject) {
		QFilter qFilter = new QFilter("bidproject","=",bidProject.getPkValue());
		QFilter entitytypeidQFilter = new QFilter("entitytypeid","=",this.getAppId() + "_report_data");
		qFilter.and(entitytypeidQFilter);
		return new QFilter[] { qFilter };
	}
	
	
	/**
	 * Groups the bills by round and sums each round's time from getSeparateOpenNodeTime. Example:
	 * round 1 gives 3 h and round 2 gives 1 h, for 4 h in total. Within a round, bills keep their
	 * load order, which decides INDEX0 and INDEX1.
	 */
	public static long getOpenOrEvalNodeTime(DynamicObject[] dataArray, String bidOpenType, String key) {
		long nodeTime = 0;
		Map<Integer, List<DynamicObject>> dataMap = new HashMap<Integer, List<DynamicObject>>(16);
		if(dataArray != null && dataArray.length > 0) {
			for (DynamicObject data : dataArray) {
				int rounds = data.getInt("rounds");
				List<DynamicObject> roundsList = dataMap.get(rounds);
				// A round not yet in the map yields null, which counts as empty, so a new list is
				// created for it.
				if (CollectionUtils.isEmpty(roundsList)) {
					roundsList = new ArrayList<>();
					roundsList.add(data);
					dataMap.put(rounds, roundsList);
				} else {
					roundsList.add(data);
					dataMap.put(rounds, roundsList);
				}
			}
		}
		
		if (!CollectionUtils.isEmpty(dataMap)) {
			for(Map.Entry<Integer, List<DynamicObject>> mapData : dataMap.entrySet()) {
				List<DynamicObject> dealObj = mapData.getValue();
				if (CollectionUtils.isEmpty(dealObj)) {
					continue;
				}
				DynamicObject[] dealArray = new DynamicObject[dealObj.size()];
				dealObj.toArray(dealArray);
				nodeTime += getSeparateOpenNodeTime(dealArray, bidOpenType, key);
			}
		}
		return nodeTime;
	}
	
	/**
	 * Computes one round's time from at most its first two bills. firstType is the part opened
	 * first and lastType the part opened last. With no bills, it returns 0.
	 */
	public static long getSeparateOpenNodeTime(DynamicObject[] dealObj, String bidOpenType, String key) {
		long nodeTime = 0;
		if(dealObj != null && dealObj.length > 0) {
			//第0个元素对应的时间是否不为null
			boolean flag0 = false;
			//第1个元素对应的时间是否不为null
			boolean flag1 = false;
			boolean dealObjectLengthFLag = dealObj.length > 1;
			String lastType = null;
			String firstType = null;
			if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenType)) {
				lastType = BidOpenTypeEnum.BUSSINESS.getValue();
				firstType = BidOpenTypeEnum.TECHNICAL.getValue();
			} else {
				lastType = BidOpenTypeEnum.TECHNICAL.getValue();
				firstType = BidOpenTypeEnum.BUSSINESS.getValue();
			}
			
			String typeProperties = null;
			// Key kb reads the part type from opentype and key pb from evaltype.
			if ("kb".equals(key)) {
				typeProperties = "opentype";
			} else if ("pb".equals(key)) {
				typeProperties = "evaltype";
			}
			
			Date firstCreateTime = null;
			Date firstSubmitTime = null;
			Date firstAuditTime = null;
			
			//取最后一条先开类型记录的时间
			for(DynamicObject deal: dealObj) {
				// When several bills have the first-opened type, the last one in the array
				// supplies the create, submit and audit times.
				if(firstType.equals(deal.getString(typeProperties))) {
					firstCreateTime = deal.getDate("createtime");
					firstSubmitTime = deal.getDate("submittime");
					firstAuditTime = deal.getDate("auditdate");
				}
			}
							
			//编制时长;
			long bzIntervalTime = 0;
			//审批时长
			long spIntervalTime = 0;
			
			Date submitTime0 = dealObj[INDEX0].getDate("submittime");
			if (submitTime0 != null) {
				flag0 = true;
			}
			if(dealObjectLengthFLag) {
				Date index1SubmitTime = dealObj[INDEX1].getDate("submittime");
				if(index1SubmitTime != null) {
					flag1 = true;
				}
			}
			DynamicObject currentObj = null;
			//如果都不为null,先获取第一个元素
			if (flag0 && flag1) {
				currentObj = dealObj[INDEX0];
				if (dealObjectLengthFLag && !lastType.equals(currentObj.getString(typeProperties))) {
					currentObj = dealObj[INDEX1];
				}
			} else if (flag0){
				currentObj = dealObj[INDEX0];
			} else if (flag1) {
				currentObj = dealObj[INDEX1];
			}

			if (currentObj != null) {
				//报价实体中的提交时间
				Date  submitTime = currentObj.getDate("submittime");
				if (submitTime != null && firstCreateTime != null) {
					// Edit time runs from the first-opened part's creation to the chosen bill's
					// submission. Example, tech first: tech created 09:00 and business submitted
					// 12:00 give 3 h.
					bzIntervalTime = submitTime.getTime() - firstCreateTime.getTime();
				}
			}
			// The flags and the chosen bill are reset so that the audit-time choice below is made
			// on its own.
			flag0 = false;
			flag1 = false;
	
			currentObj = null;
			Date auditTime0 = dealObj[INDEX0].getDate("auditdate");
			if (auditTime0 != null) {
				flag0 = true;
			}
			if(dealObjectLengthFLag) {
				Date auditTime1 = dealObj[INDEX1].getDate("auditdate");
				if(auditTime1 != null) {
					flag1 = true;
				}
			}
			//如果都不为null,先获取第一个元素
			if (flag0 && flag1) {
				currentObj = dealObj[INDEX0];
				if(dealObjectLengthFLag && !lastType.equals(currentObj.getString(typeProperties))) {
					currentObj = dealObj[INDEX1];
				} 
			} else if (flag0){
				currentObj = dealObj[INDEX0];
			} else if (flag1) {
				currentObj = dealObj[INDEX1];
			}
			if (currentObj!= null ) {
				Date auditTime = currentObj.getDate("auditdate");

				// If the chosen bill has no audit date, the first-opened part's audit date is used
				// instead.
				if (auditTime == null) {
					auditTime = firstAuditTime;
				}
				if(auditTime != null && firstSubmitTime != null) {
					// Approval time runs from the first-opened part's submission to the chosen
					// audit, e.g. 10:00 to 13:00 gives 3 h.
					spIntervalTime = auditTime.getTime() - firstSubmitTime.getTime();
				}
			}
			
			//开标节点时长取创建到实际开标的时间
			flag0 = false;
			flag1 = false;
			// For an opening, the round time is the chosen bill's real opening date minus the
			// first-opened part's creation; the edit and approval times are not used.
			if ("kb".equals(key)) {
				currentObj = null;
				
				Date openDateTime0 = dealObj[INDEX0].getDate("realbidopendate");
				if (openDateTime0 != null) {
					flag0 = true;
				}
				if(dealObjectLengthFLag) {
					Date openDateTime1 = dealObj[INDEX1].getDate("realbidopendate");
					if(openDateTime1 != null) {
						flag1 = true;
					}
				}
				
				//如果都不为null,先获取第一个元素
				if (flag0 && flag1) {
					currentObj = dealObj[INDEX0];
					if (dealObjectLengthFLag && !lastType.equals(currentObj.getString(typeProperties))) {
						currentObj = dealObj[INDEX1];
					}
				} else if (flag0){
					currentObj = dealObj[INDEX0];
				} else if (flag1) {
					currentObj = dealObj[INDEX1];
				}
			
				if (currentObj != null) {
					Date realBidOpenDate = currentObj.getDate("realbidopendate");
					if(realBidOpenDate != null && firstCreateTime != null) {
						nodeTime = realBidOpenDate.getTime() - firstCreateTime.getTime();
					}
				}
			} else {
				// For an evaluation, the round time is approval plus edit time, e.g. 3 h + 3 h
				// gives 6 h.
				nodeTime = spIntervalTime + bzIntervalTime;
			}
			
		}
		return nodeTime;
	}
	
	
	public String getAppId() {
		return appId;
	}

	/**
	 * Every form id is built from this value when used, so a change takes effect on the next
	 * call().
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public List<Object> getBatchId() {
		return batchId;
	}

	public void setBatchId(List<Object> batchId) {
		this.batchId = batchId;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

}
