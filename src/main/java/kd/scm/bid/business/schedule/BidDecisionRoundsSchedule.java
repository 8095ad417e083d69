/*
 * One-time data upgrade that fills in the technical and business return-bid rounds on each
 * supplier row of the decision bills. It first looks in the scan-schedule archive for a record
 * with the task's bill number whose executed flag is true, and stops if one exists. Otherwise it
 * loads every decision bill and passes each bill that has a project to setRound, which reads that
 * project's tendered online bids. It then saves all bills in one call and records the outcome
 * through updateScheduleState. getAppId supplies the entity-name prefix and decides which bill
 * number marks the run.
 */
package kd.scm.bid.business.schedule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 定标单数据重复回标轮次统计滞后问题
 */
public class BidDecisionRoundsSchedule extends AbstractTask {

	/**
	 *执行定标单回标升级回标轮次
	 *只执行一次，执行成功后在计划归档表中记录
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		String  names= "";
		// Because getAppId returns "bid" here, names becomes "BidDecisionRoundsSchedule"; the
		// other bill number is used only when getAppId gives another value.
		if (this.getAppId().equals("bid")) {
			names="BidDecisionRoundsSchedule";
		}else{
			names="DecisionRoundsTask";
		}
		try {
			BizLog.log("定标回标轮次历史数据升级开始");
			QFilter entityTypeFilter = new QFilter("entitytypeid", QCP.equals, this.getAppId() + "_decision");
			QFilter qFilter = new QFilter("isexcutflag", QCP.equals, true);
			QFilter billNoQFilter = new QFilter("billno", QCP.equals, names);
			DynamicObject executedSchedule = BusinessDataServiceHelper.loadSingle(  this.getAppId() + "_scan_schedule",
					"id,billno,serviceclassname,mmethodname,excuterouds,executedate,appid", new QFilter[] { qFilter, billNoQFilter });
			if (executedSchedule != null) {
				// 方案已经执行过
				BizLog.log("定标回标轮次历史数据升级已经成功");
				return;
			}
			DynamicObject[] biddecisions = BusinessDataServiceHelper.load(this.getAppId() + "_decision",
					"bidproject,bidsection,sectionname,supplierentry,supplier,techrounds,bussrounds",
					new QFilter[] { entityTypeFilter });
			for (DynamicObject biddecision : biddecisions) {
				DynamicObject bidproject = biddecision.getDynamicObject("bidproject");
				// Bills without a project keep their current values but are still passed to the
				// save.
				if (bidproject != null) {
					DynamicObjectCollection bidsection = biddecision.getDynamicObjectCollection("bidsection");
					setRound(bidsection, bidproject);
				}
			}
			SaveServiceHelper.save(biddecisions);
			BizLog.log("定标回标轮次历史数据升级结束");
			// Success is recorded only after the save returns; the catch records false and
			// rethrows, so the scheduler still sees the failure.
			updateScheduleState(names, true);
		} catch (Exception e) {
			BizLog.log("定标回标轮次历史数据升级异常" + e.getMessage());
			updateScheduleState(names, false);
			throw e;
		}
	}

	/**
	 * Builds a map from each supplier-and-section key to its latest technical and business round
	 * values, then copies those values onto the matching supplier rows of the decision's sections.
	 */
	public void setRound(DynamicObjectCollection section4Decision, DynamicObject bidProject) {
		String bidappid = this.getAppId();
		// Online bids live under a different prefix: "ten" when the app id is "bid", otherwise
		// "resp".
		String tenappid = bidappid.equals("bid") ? "ten" : "resp";
		QFilter bidqfilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
		QFilter secqfilter = new QFilter("tenderstatus", QCP.equals, "TENDERED");// 已招标
		// Bids are sorted by rounds ascending, so for the same key a later round overwrites an
		// earlier one and the last value wins.
		DynamicObject[] online_bids = BusinessDataServiceHelper.load(tenappid + "_online_bid",
				"supplier,rounds,listrounds,sectionentry,sectionname,currentroundflag,fromrebackflag,backbidtype",
				new QFilter[] { bidqfilter, secqfilter }, "rounds asc");
		Map<String, Map<String, String>> supRounds = new HashMap<>();
		for (DynamicObject online_bid : online_bids) {
			DynamicObjectCollection sectionentrys = online_bid.getDynamicObjectCollection("sectionentry");
			String backbidtype = online_bid.getString("backbidtype");// 回标方式
			for (DynamicObject sectionentry : sectionentrys) {
				String sectionname = sectionentry.getString("sectionname");// 投标包
				if (sectionname == null) {
					continue;
				}
				boolean currentroundflag = sectionentry.getBoolean("currentroundflag");// 本轮标识
				// Only section entries marked as the current round contribute round values.
				if (currentroundflag) {
					String suppliersectionname = online_bid.getDynamicObject("supplier").getString("id") + sectionname;
					Map<String, String> roundsMap = supRounds.get(suppliersectionname);
					if (roundsMap == null) {
						roundsMap = new HashMap<>();
					}
					if ("TECHNICAL".equals(backbidtype)) {
						// 技术回标 // 技术轮次
						roundsMap.put("TECHNICAL", online_bid.getString("listrounds"));
					} else if ("BUSSINESS".equals(backbidtype)) {
						// 商务回标 // 商务轮次
						roundsMap.put("BUSSINESS", online_bid.getString("listrounds"));
					} else if ("TECHANDBUSS".equals(backbidtype)) {
						// 商务技术轮次成一个
						roundsMap.put("TECHNICAL", online_bid.getString("listrounds"));// 商务技术
						// A combined return bid puts the same listrounds value into both the
						// technical and the business slot.
						roundsMap.put("BUSSINESS", online_bid.getString("listrounds")); // 商务技术
					}
					supRounds.put(suppliersectionname, roundsMap);
				}
			}
		}
		for (DynamicObject section : section4Decision) {
			String sectionname = section.getString("sectionname");
			if (sectionname == null) {
				continue;
			}
			DynamicObjectCollection supplierentrys = section.getDynamicObjectCollection("supplierentry");
			for (DynamicObject supplierentry : supplierentrys) {
				DynamicObject supp = supplierentry.getDynamicObject("supplier");
				if (supp == null) {
					continue;
				}
				String supplierid = supp.getString("id");
				String suppliersection = supplierid + sectionname;
				Map<String, String> roundsmap = supRounds.get(suppliersection);
				// Supplier rows with no current-round online bid keep their existing round values.
				if (roundsmap != null) {
					supplierentry.set("techrounds", roundsmap.get("TECHNICAL"));// 技术轮次
					supplierentry.set("bussrounds", roundsmap.get("BUSSINESS"));// 商务轮次
				}
			}
		}
	}

	/**
	 * 获取采销服务的应用id
	 */
	public String getAppId() {
		return "bid";
	}

	/**
	 * 更新计划归档表的执行状态、执行时间和执行次数
	 */
	public void updateScheduleState(String billno, boolean isExcutFlag) {
		QFilter qFilter = new QFilter("billno", QCP.equals, billno);
		DynamicObject[] schedules = BusinessDataServiceHelper.load("bid_scan_schedule", "id", new QFilter[] { qFilter });
		if (schedules == null || schedules.length == 0) {
			return;
		}
		// The record is loaded again by primary key because the query above fetched only the id
		// field.
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(schedules[0].getPkValue(),
				this.getAppId() + "_scan_schedule");
		int excuteRouds = loadSingle.getInt("excuterouds") + 1;
		loadSingle.set("isexcutflag", isExcutFlag);
		loadSingle.set("executedate", new Date());
		loadSingle.set("excuterouds", excuteRouds);
		SaveServiceHelper.save(new DynamicObject[] { loadSingle });
	}
}
