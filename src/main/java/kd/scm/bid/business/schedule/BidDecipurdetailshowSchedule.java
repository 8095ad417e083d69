/*
 * Rebuilds, for each bid decision's project, the post-award list of supplier quotes and how much
 * each quote moved against the one before it. For each project, execute has four builder methods
 * gather unsaved display rows into one shared list: online bids, question clarifications, online
 * business talks, and closed offline business talks. The first three each delete the rows of their
 * own quote source before loading. execute then groups the rows by supplier and section, sorts
 * them newest first, fills in the percentage change and saves them. A schedule record keyed by
 * bill number is flagged after the run, and once it is flagged as executed the task returns
 * without doing anything.
 */
package kd.scm.bid.business.schedule;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 招标定标后供应商报价历史数据
 */
public class BidDecipurdetailshowSchedule extends AbstractTask {

	/**
	 * Runs the rebuild once. It looks for an executed schedule marker, processes every decision of
	 * the app, then writes the run's outcome back to that marker. On failure the marker is saved
	 * as not executed, with its run count still raised, and the exception is rethrown.
	 */
	@Override

	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		// The schedule bill number depends on getAppId. In this class getAppId returns "bid", so
		// names becomes "BidDecipurdetailshowSchedule"; the else branch only runs when getAppId
		// returns something else.
		String names = "";
		if (this.getAppId().equals("bid")) {

			names = "BidDecipurdetailshowSchedule";
		} else {
			names = "DecipurdetailshowTask";
		}
		try {
			BizLog.log("定标报价明细展示历史数据升级开始");

			QFilter isexcutflagQf = new QFilter("isexcutflag", "=", Boolean.TRUE);

			QFilter billnoQf = new QFilter("billno", QCP.equals, names);

			// If a schedule record with this bill number is already flagged as executed, the whole
			// rebuild is skipped.
			DynamicObject executedSchedule = BusinessDataServiceHelper.loadSingle(this.getAppId() + "_scan_schedule",
					"id,billno," + "serviceclassname,mmethodname,excuterouds,executedate,appid",
					new QFilter[] { isexcutflagQf, billnoQf });

			if (executedSchedule != null) {
				BizLog.log("定标报价明细展示历史数据已经成功");
				return;
			}
			// Every decision of this app is loaded, with no other filter. Decisions that have no
			// project are ignored below.
			QFilter entityTypeQFilter = new QFilter("entitytypeid", QCP.equals, this.getAppId() + "_decision");
			DynamicObject[] biddecisions = BusinessDataServiceHelper.load(this.getAppId() + "_decision",
					"bidproject,bidsection,sectionname,supplierentry,supplier,techrounds,bussrounds",
					new QFilter[] { entityTypeQFilter });
			// The list is new for each decision, so each save covers only the rows rebuilt for
			// that project.
			for (DynamicObject biddecision : biddecisions) {
				List<DynamicObject> saveToShow = new ArrayList<>();
				DynamicObject bidproject = biddecision.getDynamicObject("bidproject");
				if (bidproject != null) {
					this.createTenToDeciPurDetailShow(bidproject, saveToShow);
					this.createQueToDeciPurDetailShow(bidproject, saveToShow);
					this.createBudToDeciPurDetailShow(bidproject, saveToShow);
					// The call order matters. createBudToDeciPurDetailShow deletes every "bustalk"
					// row of the project, and that includes the closed-talk rows this method adds.
					// It must run first, or the closed-talk rows from earlier runs would stay and
					// appear twice.
					this.createcloseBudToDeciPurDetailShow(bidproject, saveToShow);

					// 按报价明细标段进行分组(供应商+标段 分组)
					Map<String, List<DynamicObject>> supDataMap = saveToShow.stream()
							.collect(Collectors.groupingBy(o -> (o.getDynamicObject("supplier") == null ? ""
									: o.getDynamicObject("supplier").getString("id")) + o.getString("sectionname")));
					// Inside each supplier-and-section group, rows are sorted newest first so that
					// each row's next neighbour is the quote just before it.
					for (Entry<String, List<DynamicObject>> entry : supDataMap.entrySet()) {
						List<DynamicObject> value = entry.getValue(); // 按时间降序排序
						value.sort(new Comparator<DynamicObject>() {
							@Override
							public int compare(DynamicObject o1, DynamicObject o2) {
								// Rows with no datetimefield go to the end of the group, so they
								// are compared last and end up holding the fixed 0.00% value.
								return Comparator.nullsLast(Comparator.<Date>reverseOrder())
										.compare(o1.getDate("datetimefield"), o2.getDate("datetimefield"));
							}
						});

					}
					// 计算每条报价相对上一次报价的浮动值
					for (Entry<String, List<DynamicObject>> entry : supDataMap.entrySet()) {
						List<DynamicObject> value = entry.getValue();
						// Each row except the last is compared with the older row after it. The
						// last row is set separately below.
						for (int i = 0; i < value.size() - 1; i++) {
							DynamicObject dynamicObject = value.get(i);
							DynamicObject nextdynamicObject = value.get(i + 1);
							// The change is only worked out when the older amount is above zero;
							// otherwise it would mean dividing by zero or by a negative base.
							if (nextdynamicObject.getBigDecimal("inclutaxamount").compareTo(BigDecimal.ZERO) > 0) {
								// The result is (current − previous) / previous, kept to 4
								// decimals with rounding mode 4 (ROUND_HALF_UP). Example: current
								// 90 and previous 100 give −0.1000.
								BigDecimal decline = dynamicObject.getBigDecimal("inclutaxamount")
										.subtract(nextdynamicObject.getBigDecimal("inclutaxamount"))
										.divide(nextdynamicObject.getBigDecimal("inclutaxamount"), 4, 4);
								DecimalFormat df = new DecimalFormat("0.00");
								String declineStr = df.format(decline.multiply(new BigDecimal("100")));
								// After multiplying by 100 and formatting, −0.1000 becomes
								// "-10.00". The sign is removed here and shown as an arrow
								// instead, so this row gets "10.00% ↓".
								declineStr = declineStr.replaceAll("-", "");
								if (decline.compareTo(BigDecimal.ZERO) > 0) {
									dynamicObject.set("decline_dec", declineStr + "% ↑");
								} else if (decline.compareTo(BigDecimal.ZERO) < 0) {
									dynamicObject.set("decline_dec", declineStr + "% ↓");
								} else {
									dynamicObject.set("decline_dec", "0.00%");
								}
							} else {
								dynamicObject.set("decline_dec", "0.00%");
							}

						}
						// The oldest quote in a group has nothing before it to compare with. A
						// one-row group also ends up here.
						if (value.size() > 0) {
							DynamicObject dynamicObject = value.get(value.size() - 1); // 最后一条数据固定为0.00%
							dynamicObject.set("decline_dec", "0.00%");
						}
					}
					// Rows are saved only for projects that produced at least one row.
					if (saveToShow.size() > 0) {
						SaveServiceHelper.save(saveToShow.toArray(new DynamicObject[0]));// 保存
					}
				}

			}
			BizLog.log("定标报价明细展示历史数据升级结束");
			// Success is recorded only after every decision has been processed. A later run will
			// then stop at the check above.
			updateScheduleState(names, true);
		} catch (Exception e) {

			BizLog.log("定标报价明细展示历史数据升级异常");
			// Nothing is rolled back. Saves already made for earlier decisions stay in place.
			updateScheduleState(names, false);
			throw e;
		}

	}

	/**
	 * Builds rows from online bid lines, keeping only lines whose section is in the current round
	 * of their parent bid. It first deletes this project's earlier "tenonline" rows, so running it
	 * again replaces them instead of adding more.
	 */
	public void createTenToDeciPurDetailShow(DynamicObject bidProject, List<DynamicObject> saveToShow) {
		String bidappid = this.getAppId();
		// For the "bid" app the bid documents are under the "ten" prefix; for any other app they
		// are under "resp".
		String tenappid = bidappid.equals("bid") ? "ten" : "resp";
		QFilter bidqfilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
		QFilter quotesourcefilter = new QFilter("quotesource", QCP.equals, "tenonline"); // 删除报价来源是投标的报价明细
		QFilter backtypeqfilter = new QFilter("backbidtype", QCP.not_equals, "TECHNICAL"); // 返回类型为非技术标来源的报价明细
		QFilter secqfilter = new QFilter("sectionstatus", QCP.equals, "TENDERED"); // 标段状态为已投标

		DeleteServiceHelper.delete(bidappid + "_decipurdetailshow", new QFilter[] { bidqfilter, quotesourcefilter });

		DynamicObject[] online_bid_details = BusinessDataServiceHelper.load(tenappid + "_online_bid_detail",
				"onlinebidid,tenderprice,pricevat,tax,notaxtenderprice,sectionname",
				new QFilter[] { bidqfilter, backtypeqfilter, secqfilter });
		DynamicObject[] online_bids = BusinessDataServiceHelper.load(tenappid + "_online_bid",
				"biddate,supplier,rounds,listrounds,sectionentry,sectionname,currentroundflag,fromrebackflag,modifytime",
				bidqfilter.toArray());

		// Two lookup maps, detail id to parent bid id and bid id to bid, link each detail to its
		// bid without running a query per line.
		Map<Long, Long> iddetailmap = new HashMap<>(online_bid_details.length);
		Arrays.stream(online_bid_details)
				.forEach(o -> iddetailmap.put((Long) o.getPkValue(), o.getLong("onlinebidid")));
		Map<Long, DynamicObject> idbidsup = new HashMap<>(online_bids.length);
		Arrays.stream(online_bids).forEach(o -> idbidsup.put((Long) o.getPkValue(), o));

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(bidappid + "_decipurdetailshow");

		for (int i = 0; i < online_bid_details.length; i++) {
			DynamicObject online_bid_detail = online_bid_details[i];
			Long onlineId = iddetailmap.get(online_bid_detail.getPkValue());

			// 存在报价明细 对应的 报价信息不存在情况
			DynamicObject online_bid = idbidsup.get(onlineId);
			// A detail whose parent bid was not found among the loaded bids is skipped.
			if (online_bid == null) {
				continue;
			}
			DynamicObject dynamicObject = new DynamicObject(mainType);
			// 含税总价（招标确定页面）=当前轮次投投标报价的含税总价
			dynamicObject.set("inclutaxamount", online_bid_detail.get("tenderprice"));
			// 税率（招标确定页面）
			dynamicObject.set("taxrate", online_bid_detail.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
			// 税额（招标确定页面）
			dynamicObject.set("taxamount", online_bid_detail.get("tax"));
			// 不含税总价
			dynamicObject.set("excepttaxamount", online_bid_detail.get("notaxtenderprice"));
			// 报价来源-投标
			dynamicObject.set("quotesource", "tenonline");

			// 报价标段信息 是表体信息
			String sectionname = online_bid_detail.getString("sectionname");
			// A line with no section name is never added, because it cannot be matched to a
			// section entry of the bid.
			if (sectionname != null) {
				// 对应的投标报价单中获取相关信息
				DynamicObjectCollection sectionentrys = online_bid.getDynamicObjectCollection("sectionentry");
				// The row is added for each entry that is in the current round and has the same
				// section name. Lines that match no such entry are dropped.
				for (DynamicObject sectionentry : sectionentrys) {
					String sectionnametry = sectionentry.getString("sectionname");
					if (sectionnametry == null) {
						continue;
					}
					boolean currentroundflag = sectionentry.getBoolean("currentroundflag");
					// 当前轮次的对应标段
					if (currentroundflag && sectionname.equals(sectionnametry)) {
						// The bid date is used as the time, with the bid's modify time as a
						// fallback when the bid date is empty.
						dynamicObject.set("datetimefield", online_bid.get("biddate"));
						if (online_bid.get("biddate") == null) {
							dynamicObject.set("datetimefield", online_bid.get("modifytime"));
						}
						// 供应商（招标确定页面）
						dynamicObject.set("supplier", online_bid.get("supplier"));
						// 标段名称（招标确定页面）
						dynamicObject.set("sectionname", online_bid_detail.get("sectionname"));
						// 项目（招标确定页面）
						dynamicObject.set("bidproject", bidProject);
						// 来源单据ID(供应商报单的报价明细id)
						dynamicObject.set("sourceid", online_bid_detail.getPkValue().toString());
						// 来源单据类型
						dynamicObject.set("entitytype", tenappid);
						// 轮次
						dynamicObject.set("rounds", online_bid.get("rounds"));
						// 投标次数
						dynamicObject.set("listrounds", online_bid.get("listrounds"));

						// 保存
						saveToShow.add(dynamicObject);
					}

				}

			}
		}

	}

	/**
	 * Builds one row for each answered clarification that carries a price. It first deletes this
	 * project's earlier "questionclarify" rows.
	 */
	public void createQueToDeciPurDetailShow(DynamicObject bidProject, List<DynamicObject> saveToShow) {
		String bidappid = this.getAppId();
		String tenappid = bidappid.equals("bid") ? "ten" : "resp";
		QFilter bidqfilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
		QFilter quotesourcefilter = new QFilter("quotesource", QCP.equals, "questionclarify"); // 删除报价来源是提问澄清的报价明细
		QFilter resubmisstenders = new QFilter("resubmisstenders", QCP.equals, true); // 投标有效
		QFilter replystatus = new QFilter("replystatus", QCP.equals, "C");
		QFilter clarifytype = new QFilter("clarifytype", QCP.not_equals, "TECHNICAL");

		DeleteServiceHelper.delete(bidappid + "_decipurdetailshow", new QFilter[] { bidqfilter, quotesourcefilter });

		DynamicObject[] questionclarifys = BusinessDataServiceHelper.load(tenappid + "_questionclarify",
				"tenderprice,pricevat,tax,notaxtenderprice,submitdate,bidsection,sectionname,supplierdetail,pursupplier,modifytime",
				new QFilter[] { bidqfilter, resubmisstenders, replystatus, clarifytype });

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(bidappid + "_decipurdetailshow");

		for (int i = 0; i < questionclarifys.length; i++) {
			DynamicObject questionclarify = questionclarifys[i];
			DynamicObjectCollection bidsections = questionclarify.getDynamicObjectCollection("bidsection");
			// A clarification with no section entries produces no row.
			if (bidsections.size() > 0) {
				DynamicObject dynamicObject = new DynamicObject(mainType);
				// 招投标报价(招标确定页面)=报价信息中当前轮次的投标报价(含税总价)
				dynamicObject.set("inclutaxamount", questionclarify.get("tenderprice"));
				// 税率（招标确定页面）
				dynamicObject.set("taxrate", questionclarify.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
				// 税额（招标确定页面）
				dynamicObject.set("taxamount", questionclarify.get("tax"));
				// 不含税总价
				dynamicObject.set("excepttaxamount", questionclarify.get("notaxtenderprice"));
				// 报价来源-提问澄清
				dynamicObject.set("quotesource", "questionclarify");
				// 提交回复时间
				dynamicObject.set("datetimefield", questionclarify.get("submitdate"));
				if (questionclarify.get("submitdate") == null) {
					dynamicObject.set("datetimefield", questionclarify.get("modifytime"));
				}

				// Only the first section and, below, its first supplier are used. If there is no
				// supplier, the row's supplier stays empty and execute groups it under an empty
				// supplier key.
				DynamicObject bidsection = bidsections.get(0);
				DynamicObjectCollection supplierdetail = bidsection.getDynamicObjectCollection("supplierdetail");
				// 供应商
				if (supplierdetail.size() > 0) {
					dynamicObject.set("supplier", supplierdetail.get(0).get("pursupplier"));
				}

				// 标段名称（招标确定页面）
				dynamicObject.set("sectionname", bidsection.get("sectionname"));
				// 项目（招标确定页面）
				dynamicObject.set("bidproject", bidProject);
				// 来源单据ID(质疑报价)
				dynamicObject.set("sourceid", questionclarify.getPkValue().toString());
				// 来源单据类型
				dynamicObject.set("entitytype", tenappid);

				// 保存
				saveToShow.add(dynamicObject);

			}

		}

	}

	/**
	 * Builds one row for each entry of the project's online business talks in status "B". Before
	 * loading, it deletes every "bustalk" row of the project, including rows made by the
	 * closed-talk builder.
	 */
	public void createBudToDeciPurDetailShow(DynamicObject bidProject, List<DynamicObject> saveToShow) {

		String bidappid = this.getAppId();
		String tenappid = bidappid.equals("bid") ? "ten" : "resp";
		QFilter bidqfilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
		QFilter quotesourcefilter = new QFilter("quotesource", QCP.equals, "bustalk"); // 删除报价来源是商务谈判的报价明细
		QFilter billstatusfilter = new QFilter("billstatus", QCP.equals, "B");

		DeleteServiceHelper.delete(bidappid + "_decipurdetailshow", new QFilter[] { bidqfilter, quotesourcefilter });

		DynamicObject[] onlie_bustalks = BusinessDataServiceHelper.load(tenappid + "_onlie_bustalk",
				"entry,tenderprice,notaxtenderprice,pricevat,tax,sectionname,submittime,supplier,bidproject",
				new QFilter[] { bidqfilter, billstatusfilter });

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(bidappid + "_decipurdetailshow");

		for (int i = 0; i < onlie_bustalks.length; i++) {
			DynamicObject onlie_bustalk = onlie_bustalks[i];
			DynamicObjectCollection entrys = onlie_bustalk.getDynamicObjectCollection("entry");
			// 标段存在多个的情况
			for (int j = 0; j < entrys.size(); j++) {
				// A talk with several sections gives several rows, all with the talk's submit time
				// and supplier and the talk id as source id. The submit time has no fallback, so
				// it may be empty.
				DynamicObject object = entrys.get(j);
				DynamicObject dynamicObject = new DynamicObject(mainType);
				// 招投标报价(招标确定页面)=报价信息中当前轮次的投标报价(含税总价)
				dynamicObject.set("inclutaxamount", object.get("tenderprice"));
				// 税率（招标确定页面）
				dynamicObject.set("taxrate", object.getBigDecimal("pricevat").multiply(new BigDecimal("100")));
				// 税额（招标确定页面）
				dynamicObject.set("taxamount", object.get("tax"));
				// 不含税总价
				dynamicObject.set("excepttaxamount", object.get("notaxtenderprice"));
				// 报价来源-商务谈判
				dynamicObject.set("quotesource", "bustalk");
				// 谈判时间
				dynamicObject.set("datetimefield", onlie_bustalk.getDate("submittime"));
				// 供应商
				dynamicObject.set("supplier", onlie_bustalk.get("supplier"));
				// 标段名称（招标确定页面）
				dynamicObject.set("sectionname", object.get("sectionname"));
				// 项目（招标确定页面）
				dynamicObject.set("bidproject", onlie_bustalk.get("bidproject"));
				// 来源单据ID(在线商务谈判单id)
				dynamicObject.set("sourceid", onlie_bustalk.getPkValue().toString());
				// 来源单据类型
				dynamicObject.set("entitytype", tenappid);

				// 保存
				saveToShow.add(dynamicObject);
			}

		}

	}

	/**
	 * Adds rows from offline business talks in status C or F that have online synergy turned off.
	 * It makes one row for each supplier line of each section. It deletes nothing itself and
	 * relies on the earlier "bustalk" delete.
	 */
	public void createcloseBudToDeciPurDetailShow(DynamicObject bidProject, List<DynamicObject> saveToShow) {

		MainEntityType mainType = EntityMetadataCache
				.getDataEntityType(this.getAppId() + "_decipurdetailshow");

		// 关闭后的商务谈判单
		String bidappid = this.getAppId();
		List<String> stuList = new ArrayList<String>();
		stuList.add("C");
		stuList.add("F");
		QFilter bidqfilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
		QFilter billstatusfilter = new QFilter("billstatus", QCP.in, stuList);
		QFilter openonlinesynergy = new QFilter("openonlinesynergy", QCP.equals, false);

		DynamicObject[] bustalkDynamicObjects = BusinessDataServiceHelper.load(bidappid + "_bustalk",
				"bidsection,sectionname,supplierentry,supplier,new_price,taxrate,pricevat,bus_exceptvat,auditdate,bidproject",
				new QFilter[] { bidqfilter, billstatusfilter, openonlinesynergy });

		for (DynamicObject bustalkDynamicObject : bustalkDynamicObjects) {
			DynamicObjectCollection bidsectionCol = bustalkDynamicObject.getDynamicObjectCollection("bidsection");
			DynamicObject bidproject = bustalkDynamicObject.getDynamicObject("bidproject");
			// Talks with no project are skipped, and the project set on the rows comes from the
			// talk, not from the parameter.
			if (bidproject != null) {

				for (DynamicObject bidsection : bidsectionCol) {

					// 标段名称（招标确定页面）
					String bidsectionName = bidsection.getString("sectionname");
					DynamicObjectCollection supplierentryCol = bidsection.getDynamicObjectCollection("supplierentry");
					for (DynamicObject supplierentry : supplierentryCol) {

						// 供应商
						DynamicObject supplier = supplierentry.getDynamicObject("supplier");
						// Supplier lines with no supplier give no row.
						if (supplier != null) {

							// 保存当前关闭商务信息到定标详细报价显示表
							DynamicObject decipurdetailshow = new DynamicObject(mainType);
							// 报价总价（含税总价）
							decipurdetailshow.set("inclutaxamount", supplierentry.get("new_price"));
							// 税率
							decipurdetailshow.set("taxrate",
									supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
							// 税额
							decipurdetailshow.set("taxamount", supplierentry.get("pricevat"));
							// 不含税总价
							decipurdetailshow.set("excepttaxamount", supplierentry.get("bus_exceptvat"));
							// 报价来源-商务谈判
							decipurdetailshow.set("quotesource", "bustalk");
							// 初始化浮动值为0
							decipurdetailshow.set("decline_dec", "0.00%");
							// 确认时间
							if (bustalkDynamicObject.getDate("auditdate") == null) {
								// A talk with no audit date gives no rows at all, because the row
								// is dropped after it is partly built.
								continue;
							}
							decipurdetailshow.set("datetimefield", bustalkDynamicObject.getDate("auditdate"));
							// 供应商
							decipurdetailshow.set("supplier", supplier);
							// 标段名称（招标确定页面）
							decipurdetailshow.set("sectionname", bidsectionName);
							// 项目（招标确定页面）
							decipurdetailshow.set("bidproject", bidproject);
							// 来源单据ID(商务谈判)
							decipurdetailshow.set("sourceid", bustalkDynamicObject.getString("id"));
							// 来源单据类型
							decipurdetailshow.set("entitytype", this.getAppId());

							// 保存
							saveToShow.add(decipurdetailshow);
						}
					}
				}
			}
		}

	}

    
    /**
     * Every entity name and schedule bill number in this class is built from this value. Here it
     * is always "bid".
     */
    public String getAppId() {
		
		return "bid";
	}
	
	/**
	 * 更新任务状态
	 */
	public void updateScheduleState(String billno,boolean isExcutFlag) {

		QFilter billnoQF = new QFilter("billno", QCP.equals, billno);
		DynamicObject[] schedules = BusinessDataServiceHelper.load(this.getAppId() + "_scan_schedule", "id",
				new QFilter[] { billnoQF });
		// If no schedule record has this bill number, nothing is saved. The executed check in
		// execute then never finds a marker, so the rebuild runs again each time.
		if (schedules != null && schedules.length != 0) {
			DynamicObject loadSingle = BusinessDataServiceHelper
					.loadSingle(schedules[0].getPkValue(), this.getAppId() + "_scan_schedule");
			// Only the first matching record is reloaded in full and updated. Its run count goes
			// up by one on both success and failure.
			int excuteRouds = loadSingle.getInt("excuterouds") + 1;
			loadSingle.set("isexcutflag", isExcutFlag);
			loadSingle.set("executedate", new Date());
			loadSingle.set("excuterouds", excuteRouds);
			SaveServiceHelper.save(new DynamicObject[] { loadSingle });
		}
	}

}
