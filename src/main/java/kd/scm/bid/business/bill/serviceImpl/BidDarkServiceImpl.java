/*
 * Builds and saves an anonymous-name ("dark") record for a bid-opening bill, giving each supplier
 * a name per section for the opening, online and evaluation stages, and reads those names back
 * onto other bills. saveBidDark clears earlier records, copies header fields from the opening and
 * its reloaded project, and fills the three entry groups only when the opening type matches the
 * project's dark type or that type is MULTI. Entries are filled in one of two ways:
 * setNewOpenEntryData draws fresh names, and setLastOpenEntryData reuses the previous opening's
 * names. Lookups key opening names by section name joined to supplier id.
 */
package kd.scm.bid.business.bill.serviceImpl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDarkService;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;

/**
 * 类简述 开标生成的暗标service
 *
 */
public class BidDarkServiceImpl implements IBidDarkService{

	/**
	 * 保存暗标信息
	 * @param bidOpen 开标单
	 */
	@Override
	public void saveBidDark(DynamicObject bidOpen, String appId) {
		// Clears any dark record in bid_biddark linked to this opening before a new one is built.
		deleteBidDarkByOpenId(bidOpen.getPkValue());
		String projectEntityTypeId = "bid_project";
		String darkEntityTypeId = "bid_biddark";
		// Any appId other than "bid" switches both the project and the dark entity to their rebm
		// forms.
		if (!"bid".equals(appId)) {
			projectEntityTypeId = "rebm_project";
			darkEntityTypeId = "rebm_biddark";
		}
        DynamicObject bidProject = bidOpen.getDynamicObject("bidproject");
        // Reloads the project by its key so that billno and the dark-policy fields read below come
        // from the stored project.
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), projectEntityTypeId);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(darkEntityTypeId);
        DynamicObject bidDark = new DynamicObject(mainEntityType);
        bidDark.set("entitytypeid", darkEntityTypeId);
        bidDark.set("source", "other");
        Long bidPublishId = bidOpen.getLong("bidpublishid");
        // Reads only the shuffle flag and source publish of the linked publish bill; the result is
        // null when no publish matches.
        DynamicObject bidPublish = QueryServiceHelper.queryOne("bid_bidpublish","shuffleorderflag, sourcepublish", new QFilter[]{new QFilter("id", "=", bidPublishId)});
		boolean shuffleOrderFlag = true;
        if(bidPublish != null){
        	Long sourcePublish = bidPublish.getLong("sourcepublish");
        	// A publish with no source publish (null or 0) always shuffles. For example,
        	// sourcepublish 0 with shuffleorderflag false still gives true; only a publish copied
        	// from another uses its own flag.
        	if(sourcePublish == null || sourcePublish.toString().equals("0")){
        		shuffleOrderFlag = true;
        	}else {
        		shuffleOrderFlag = bidPublish.getBoolean("shuffleorderflag");
			}
        	bidDark.set("source", "bid_bidpublish");// 招标公告
        }
        boolean isFromReback = bidOpen.getBoolean("isfromreback");//复标带过来的开标单
        // A bill carried over from a re-bid overrides both the publish flag and the source, so the
        // re-bid setting wins over the publish.
        if(isFromReback){
        	//从复标带过来，用复标的乱序标识
        	shuffleOrderFlag = bidOpen.getBoolean("rebackorderflag");
        	bidDark.set("source", "bid_rebackbid");// 复标
        }
        bidDark.set("billno", bidProject.get("billno"));
        bidDark.set("billstatus", "A");
        bidDark.set("creator", RequestContext.get().getCurrUserId());
        bidDark.set("createtime", new Date());
        bidDark.set("bidproject", bidProject.getPkValue());
        bidDark.set("bidopen", bidOpen.getPkValue());
        bidDark.set("listrounds", bidOpen.get("listrounds"));// 开标单轮次
        bidDark.set("opentype", bidOpen.get("opentype"));// 开标类型
     // 以下暗标策略取项目暗标策略中值
        bidDark.set("darktype", bidProject.get("enc_typc"));
        bidDark.set("darkopen", bidProject.get("is_enc_open"));
        bidDark.set("darkonlinebideval", bidProject.get("is_enc_online"));
        bidDark.set("darkbidevaluation", bidProject.get("is_enc_eval"));

    	// 从配置参数中获取 暗标同名标识
        bidDark.set("darknameflag", BidDarkUtil.isDarkNameFlag(appId));
        bidDark.set("shuffleorderflag", shuffleOrderFlag);
        // 多轮或者当前开标方式和项目中设置的开标方式一致时，才生成供应商的暗标，否则开标分录保持为空
    	String openType = bidOpen.getString("opentype");
        String darkType = bidProject.getString("enc_typc");
		// When the opening type differs from the project's dark type and that type is not MULTI,
		// no entries are built and the record is saved with header fields only.
		if (openType.equals(darkType) || "MULTI".equals(darkType)) {
			if (shuffleOrderFlag) {
				// 乱序产生新的暗标名称
				setNewOpenEntryData(bidDark, bidOpen, appId);
			} else {
				// 设置上一轮供应商的暗标信息
				setLastOpenEntryData(bidDark, bidOpen, appId);
			}

        }
        // The entry rows added by the helpers belong to bidDark, so this single save stores the
        // header and all three entry groups together.
        SaveServiceHelper.save(new DynamicObject[] {bidDark});

	}

	/**
	 * 乱序生成供应商暗标信息
	 * 
	 * @param bidDark
	 * @param bidOpen
	 */
	@Override
	public void setNewOpenEntryData(DynamicObject bidDark, DynamicObject bidOpen, String appId) {
		// Asks for one name per distinct supplier. initOpenDark must run first, because the online
		// and evaluation steps walk the bidopensection rows it creates.
		int supplierSize = getSupplierSize(bidOpen);
		List<String> darkSupplierNameList = BidDarkUtil.getDarkSupplierNameList(appId, supplierSize);

		// 初始化暗标开标信息
		initOpenDark(bidDark, bidOpen, darkSupplierNameList);

		boolean isSame = bidDark.getBoolean("darknameflag");
		initOnlineDark(bidDark, isSame, darkSupplierNameList);
		initEvalDark(bidDark, isSame, darkSupplierNameList);

	}

	/**
	 * Collects supplier keys from every section into a set and skips rows with no supplier, so a
	 * supplier bidding in several sections counts once. For example, section A {s1, s2} and
	 * section B {s2, s3} give 3.
	 */
	public int getSupplierSize(DynamicObject bidOpen) {
		DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
		Set<Object> supplierIdSet = new HashSet<>();
		bidSectionCol.stream().forEach(bidSection -> {
			DynamicObjectCollection supplierEntrys = bidSection.getDynamicObjectCollection("supplierentry");
			supplierEntrys.forEach(subRow -> {
				DynamicObject supplier = subRow.getDynamicObject("supplier");
				if (supplier != null) {
					supplierIdSet.add(supplier.getPkValue());
				}
			});
		});
		return supplierIdSet.size();
	}

	/**
	 * Online rows mirror the dark record's opening sections in order. Each supplier either copies
	 * its opening name (isSame) or takes the next name from a separately shuffled copy, keeping it
	 * across sections.
	 */
	public void initOnlineDark(DynamicObject bidDark, boolean isSame, List<String> darkSupplierNameList) {
		// 乱序生成在线暗名名称
		List<String> newDarkList = new ArrayList<>();
		newDarkList.addAll(darkSupplierNameList);
		// Shuffling a copy leaves the caller's list untouched for the evaluation step, so online
		// and evaluation draw independent orders.
		Collections.shuffle(newDarkList);
		Map<Object, String> darkMap = new HashMap<>();

		// 初始化在线暗标信息
		DynamicObjectCollection bidDarkOpenSectionCol = bidDark.getDynamicObjectCollection("bidopensection");
		DynamicObjectCollection onlineSection = bidDark.getDynamicObjectCollection("bidonlinesection");

		for (DynamicObject openSection : bidDarkOpenSectionCol) {
			DynamicObjectCollection openSubRows = openSection.getDynamicObjectCollection("opensupplierentry");
			DynamicObject onlineRow = onlineSection.addNew();
			onlineRow.set("onlinesectionname", openSection.get("opensectionname"));
			DynamicObjectCollection onlineSubRows = onlineRow.getDynamicObjectCollection("onlinesupplierentry");
			for (DynamicObject openSubRow : openSubRows) {
				DynamicObject onlineSubRow = onlineSubRows.addNew();
				DynamicObject supplier = openSubRow.getDynamicObject("bidopensupplier");
				onlineSubRow.set("onlinesupplier", supplier);
				// computeIfAbsent calls remove(0) only for a supplier key not seen yet, so each
				// distinct supplier uses up exactly one name. The list must hold at least that
				// many names.
				onlineSubRow.set("onlinedarkname", isSame ? openSubRow.get("opendarkname")
						: darkMap.computeIfAbsent(supplier.getPkValue(), key -> newDarkList.remove(0)));
			}
		}
	}

	/**
	 * Evaluation counterpart of initOnlineDark. It uses its own shuffle and map, so with isSame
	 * false a supplier's evaluation name is unrelated to its online name.
	 */
	public void initEvalDark(DynamicObject bidDark, boolean isSame, List<String> darkSupplierNameList) {
		// 乱序生成评标暗名名称
		List<String> newDarkList = new ArrayList<>();
		newDarkList.addAll(darkSupplierNameList);
		Collections.shuffle(newDarkList);
		Map<Object, String> darkMap = new HashMap<>();

		// 初始化评标暗标信息
		DynamicObjectCollection bidDarkOpenSectionCol = bidDark.getDynamicObjectCollection("bidopensection");
		DynamicObjectCollection evalSection = bidDark.getDynamicObjectCollection("evaluationsection");

		for (DynamicObject openSection : bidDarkOpenSectionCol) {
			DynamicObjectCollection openSubRows = openSection.getDynamicObjectCollection("opensupplierentry");
			DynamicObject evalRow = evalSection.addNew();
			evalRow.set("evaluasectionname", openSection.get("opensectionname"));
			DynamicObjectCollection evalSubRows = evalRow.getDynamicObjectCollection("evaluasupplierentry");
			for (DynamicObject openSubRow : openSubRows) {
				DynamicObject evalSubRow = evalSubRows.addNew();
				DynamicObject supplier = openSubRow.getDynamicObject("bidopensupplier");
				evalSubRow.set("evaluationsupplier", supplier);
				evalSubRow.set("evaluationdarkname", isSame ? openSubRow.get("opendarkname")
						: darkMap.computeIfAbsent(supplier.getPkValue(), key -> newDarkList.remove(0)));
			}
		}
	}

	/**
	 * Opening names are taken in list order without shuffling. For example, with names [N1, N2,
	 * N3], section A {s1, s2} and section B {s2, s3}, s1 gets N1, s2 gets N2 in both sections, and
	 * s3 gets N3.
	 */
	public void initOpenDark(DynamicObject bidDark, DynamicObject bidOpen, List<String> darkSupplierNameList) {
		List<String> newDarkList = new ArrayList<>();
		newDarkList.addAll(darkSupplierNameList);

		// 初始化开标暗标信息
		DynamicObjectCollection bidDarkOpenSectionCol = bidDark.getDynamicObjectCollection("bidopensection");
		Map<Object, String> darkMap = new HashMap<>();

		DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
		for (DynamicObject bidSection : bidSectionCol) {
			DynamicObject bidDarkOpenSection = bidDarkOpenSectionCol.addNew();
			bidDarkOpenSection.set("opensectionname", bidSection.getString("sectionname"));
			DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
			DynamicObjectCollection bidDarkOpenSupplierCol = bidDarkOpenSection
					.getDynamicObjectCollection("opensupplierentry");
			for (int i = 0; i < supplierEntryCol.size(); i++) {
				DynamicObject supplierEntry = supplierEntryCol.get(i);
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				// Rows without a supplier get no dark row, which matches getSupplierSize leaving
				// them out of the name count.
				if (supplier != null) {
					DynamicObject bidDarkOpenSupplier = bidDarkOpenSupplierCol.addNew();
					bidDarkOpenSupplier.set("bidopensupplier", supplier);
					bidDarkOpenSupplier.set("opendarkname",
							darkMap.computeIfAbsent(supplier.getPkValue(), key -> newDarkList.remove(0)));
				}

			}
		}
	}

	/**
	 * 以上一轮的暗标名为依据，重新设置开标分录
	 */
	@Override
	public void setLastOpenEntryData(DynamicObject bidDark, DynamicObject bidOpen, String appId) {
		// Keeps each supplier's name from the previous round where one exists for the same section
		// and supplier, and draws names only for the rest. The name list is sized by the full
		// distinct supplier count before used names are removed.
		int supplierSize = getSupplierSize(bidOpen);
		boolean isSame = bidDark.getBoolean("darknameflag");
		List<String> darkSupplierNameList = BidDarkUtil.getDarkSupplierNameList(appId, supplierSize);

		// Null when there is no earlier invalidated opening or that opening has no dark record;
		// the else branch then falls back to fresh generation.
		DynamicObject lastDark = getLastDark(bidOpen, appId);
		if (lastDark != null) {
			// 设置暗标表中开标分录信息
			Set<String> lastDarkNameSet = new HashSet<>();
			// All three calls add to one shared set, so a name used in any stage last round counts
			// as taken.
			Table<String, Object, String> openTableMap = buildLastDarkOpenMap(lastDark,
					"bidopensection", lastDarkNameSet);
			Table<String, Object, String> onlineTableMap = buildLastDarkOpenMap(lastDark,
					"bidonlinesection", lastDarkNameSet);
			Table<String, Object, String> evalTableMap = buildLastDarkOpenMap(lastDark,
					"evaluationsection", lastDarkNameSet);

			// Removing taken names keeps a newcomer from receiving a name another supplier held
			// last round.
			darkSupplierNameList.removeIf(name -> lastDarkNameSet.contains(name));
			List<String> openDarkList = new ArrayList<>();
			List<String> onlineDarkList = new ArrayList<>();
			List<String> evalDarkList = new ArrayList<>();
			openDarkList.addAll(darkSupplierNameList);
			onlineDarkList.addAll(darkSupplierNameList);
			evalDarkList.addAll(darkSupplierNameList);
			// The opening list stays in order. With isSame the online and evaluation lists are
			// never drawn from, because those stages copy opening names instead.
			if (!isSame) {
				Collections.shuffle(onlineDarkList);
				Collections.shuffle(evalDarkList);
			}

			// Holds only the opening names newly assigned this round, keyed by section and
			// supplier, for the isSame branches below.
			Table<String, Object, String> sametableMap = HashBasedTable.create();
			Map<Object, String> newDarkNameMap = new HashMap<>();
			DynamicObjectCollection openDarkSections = bidDark
					.getDynamicObjectCollection("bidopensection");
			DynamicObjectCollection bidSections = bidOpen.getDynamicObjectCollection("bidsection");
			bidSections.forEach(row -> {

				DynamicObject newRow = openDarkSections.addNew();
				String sectionName = row.getString("sectionname");
				newRow.set("opensectionname", sectionName);
				DynamicObjectCollection subRows = row.getDynamicObjectCollection("supplierentry");
				DynamicObjectCollection newSubRows = newRow.getDynamicObjectCollection("opensupplierentry");
				subRows.forEach(subRow -> {
					if (subRow.getDynamicObject("supplier") == null) {
						return;
					}
					DynamicObject newSubRow = newSubRows.addNew();
					DynamicObject supplier = subRow.getDynamicObject("supplier");
					newSubRow.set("bidopensupplier", supplier);

					// The match is by section name and supplier key. A supplier that moved to a
					// differently named section finds nothing and gets a new name.
					String darkName = openTableMap.get(sectionName, supplier.getPkValue());
					if (StringUtils.isEmpty(darkName)) {
						// A new name is drawn once per supplier key, so a newcomer appearing in
						// two sections keeps one name.
						darkName = newDarkNameMap.computeIfAbsent(supplier.getPkValue(), key -> openDarkList.remove(0));
						sametableMap.put(sectionName, supplier.getPkValue(), darkName);
					}
					newSubRow.set("opendarkname", darkName);
				});

			});

			// Clearing stops online assignments from inheriting opening names through this shared
			// map, since each stage draws from its own list.
			newDarkNameMap.clear();
			DynamicObjectCollection onlineDarkSections = bidDark
					.getDynamicObjectCollection("bidonlinesection");
			bidSections.forEach(row -> {
				DynamicObject newRow = onlineDarkSections.addNew();
				String sectionName = row.getString("sectionname");
				newRow.set("onlinesectionname", sectionName);
				DynamicObjectCollection subRows = row.getDynamicObjectCollection("supplierentry");
				DynamicObjectCollection newSubRows = newRow.getDynamicObjectCollection("onlinesupplierentry");
				subRows.forEach(subRow -> {
					if (subRow.getDynamicObject("supplier") == null) {
						return;
					}
					DynamicObject newSubRow = newSubRows.addNew();
					DynamicObject supplier = subRow.getDynamicObject("supplier");
					newSubRow.set("onlinesupplier", supplier);
					// A previous online name is kept even when isSame is set; copying this round's
					// opening name happens only when none exists.
					String darkName = onlineTableMap.get(sectionName, supplier.getPkValue());
					if (StringUtils.isEmpty(darkName)) {
						// sametableMap holds only newly drawn opening names. A supplier that kept
						// an old opening name but had no old online name finds no entry here.
						if (isSame) {
							darkName = sametableMap.get(sectionName, supplier.getPkValue());
						} else {
							darkName = newDarkNameMap.computeIfAbsent(supplier.getPkValue(),
									key -> onlineDarkList.remove(0));
						}

					}

					newSubRow.set("onlinedarkname", darkName);
				});
			});

			// Cleared again so that evaluation draws start from evalDarkList independently of the
			// online step.
			newDarkNameMap.clear();
			DynamicObjectCollection evalDarkSections = bidDark
					.getDynamicObjectCollection("evaluationsection");
			bidSections.forEach(row -> {
				DynamicObject newRow = evalDarkSections.addNew();
				String sectionName = row.getString("sectionname");
				newRow.set("evaluasectionname", sectionName);
				DynamicObjectCollection subRows = row.getDynamicObjectCollection("supplierentry");
				DynamicObjectCollection newSubRows = newRow.getDynamicObjectCollection("evaluasupplierentry");
				subRows.forEach(subRow -> {
					if (subRow.getDynamicObject("supplier") == null) {
						return;
					}
					DynamicObject newSubRow = newSubRows.addNew();
					DynamicObject supplier = subRow.getDynamicObject("supplier");
					newSubRow.set("evaluationsupplier", supplier);
					String darkName = evalTableMap.get(sectionName, supplier.getPkValue());
					if (StringUtils.isEmpty(darkName)) {
						if (isSame) {
							darkName = sametableMap.get(sectionName, supplier.getPkValue());
						} else {
							darkName = newDarkNameMap.computeIfAbsent(supplier.getPkValue(),
									key -> evalDarkList.remove(0));
						}

					}

					newSubRow.set("evaluationdarkname", darkName);
				});
			});

		} else {
			// 若没有上一轮暗标表数据，则乱序新建
			setNewOpenEntryData(bidDark, bidOpen, appId);
			// Logged after regeneration, to record that reuse was asked for but no earlier dark
			// record was found.
			BizLog.log("设置上一轮供应商暗标标记，但是找不到上一轮的暗标记录，重新新建");
		}
	}

	/**
	 * 构建上一轮暗标信息到Map中，供新暗标使用
	 * 
	 * @param lastDark        上一轮暗标
	 * @param entryKey        暗标上分录key名
	 * @param lastDarkNameSet 上一轮的所有暗标名称
	 * @return Table<开标标段名称,供应商Id,暗标名>
	 */
	public Table<String, Object, String> buildLastDarkOpenMap(DynamicObject lastDark, String entryKey,
			Set<String> lastDarkNameSet) {
		// Defaults to the opening field names. Only "bidonlinesection" and "evaluationsection"
		// switch to their stage's field names; any other key reads opening fields.
		String sectionNameKey = "opensectionname";
		String subEntryKey = "opensupplierentry";
		String supplierKey = "bidopensupplier";
		String darkKey = "opendarkname";

		if (entryKey.equals("bidonlinesection")) {
			sectionNameKey = "onlinesectionname";
			subEntryKey = "onlinesupplierentry";
			supplierKey = "onlinesupplier";
			darkKey = "onlinedarkname";
		} else if (entryKey.equals("evaluationsection")) {
			sectionNameKey = "evaluasectionname";
			subEntryKey = "evaluasupplierentry";
			supplierKey = "evaluationsupplier";
			darkKey = "evaluationdarkname";
		}

		Table<String, Object, String> tableMap = HashBasedTable.create();
		DynamicObjectCollection sections = lastDark.getDynamicObjectCollection(entryKey);
		for (DynamicObject row : sections) {
			String sectionName = row.getString(sectionNameKey);
			DynamicObjectCollection subRows = row.getDynamicObjectCollection(subEntryKey);
			for (DynamicObject subRow : subRows) {
				DynamicObject supplier = subRow.getDynamicObject(supplierKey);
				if (supplier == null) {
					continue;
				}
				String darkName = subRow.getString(darkKey);
				// A repeated (section, supplier) pair keeps the last name read, while every name
				// read, blank or not, joins the shared set.
				tableMap.put(sectionName, supplier.getPkValue(), darkName);
				lastDarkNameSet.add(darkName);
			}
		}
		return tableMap;
	}

	/**
	 * 获取 上一轮开标单
	 * 
	 * @param bidOpen
	 */
	public DynamicObject getLastOpen(DynamicObject bidOpen, String appId) {
		// Matches openings of the same project whose status equals INVALIDXX. Technical and
		// business openings are further limited to their own type; other open types are not
		// filtered by type.
		Object bidProjectId = bidOpen.getDynamicObject("bidproject").getPkValue();
		QFilter openFilter = new QFilter("bidproject", "=", bidProjectId).and("billstatus", "=",
				BillStatusEnum.INVALIDXX.getVal());
		if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), bidOpen.getString("opentype"))) {
			openFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
		} else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), bidOpen.getString("opentype"))) {
			openFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
		}
		String bidOpenForm = "bid_bidopen";
		// Only the exact value "rebm" switches the bill form; every other appId queries
		// bid_bidopen.
		if ("rebm".equals(appId)) {
			bidOpenForm = "rebm_bidopen";
		}

		DynamicObjectCollection bidOpenHistoryArray = QueryServiceHelper.query(bidOpenForm, "id", openFilter.toArray(),
				"createtime desc");
		// Results are sorted by createtime descending, so the first row is the newest matching
		// opening, which is then fully loaded.
		if (bidOpenHistoryArray.size() != 0) {
			return BusinessDataServiceHelper
					.loadSingle(bidOpenHistoryArray.get(0).getLong("id"), bidOpenForm);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when either no earlier opening exists or that opening has no dark record.
	 */
	public DynamicObject getLastDark(DynamicObject bidOpen, String appId) {
		DynamicObject lastOpen = getLastOpen(bidOpen, appId);
		if (lastOpen != null) {
			return getBidDarkByOpenId(lastOpen.getPkValue(), appId);
		} else {
			return null;
		}
	}

	/**
	 * 通过开标单获取 暗标
	 * 
	 * @param openId 开标单id
	 */
	@Override
	public DynamicObject getBidDarkByOpenId(Object openId, String appId) {
		// The entity name is built as appId plus "_biddark", and the record is looked up by its
		// bidopen link.
		return BusinessDataServiceHelper.loadSingle(appId + "_biddark",
				new QFilter[] { new QFilter("bidopen", "=", openId) });
	}

	/**
	 * 通过 开标单获取 开标标段名+供应商id 的开标暗标
	 * 
	 * @param openId 开标单id
	 * @return Map<开标标段名+供应商id,开标暗标>
	 */
	@Override
	public Map<String, String> getOpenSupplierDarkName(Object openId, String appId) {
		// The record may be null; the overload below then returns an empty map.
		DynamicObject bidDark = getBidDarkByOpenId(openId, appId);
		return getOpenSupplierDarkName(bidDark);
	}

	/**
	 * 通过 暗标获取 开标标段名+供应商id 的开标暗标
	 * 
	 * @param bidDark 暗标
	 * @return Map<开标标段名+供应商id,开标暗标>
	 */
	public Map<String, String> getOpenSupplierDarkName(DynamicObject bidDark) {
		// Keys join the section name and supplier id with no separator, so "Lot1" and id 25 give
		// "Lot125". Opening rows with no supplier are skipped.
		Map<String, String> supplierDarkNameMap = new HashMap<>();
		if (bidDark != null) {
			// 获取开标记录
			DynamicObjectCollection bidOpenSectionCol = bidDark.getDynamicObjectCollection("bidopensection");
			for (DynamicObject bidOpenSection : bidOpenSectionCol) {
				String openSectionName = bidOpenSection.getString("opensectionname");
				DynamicObjectCollection openSupplierEntryCol = bidOpenSection
						.getDynamicObjectCollection("opensupplierentry");
				for (DynamicObject openSupplierEntry : openSupplierEntryCol) {
					DynamicObject bidOpenSupplier = openSupplierEntry.getDynamicObject("bidopensupplier");
					if (bidOpenSupplier == null) {
						continue;
					}
					// 获取开标供应商Id
					Long supplierId = bidOpenSupplier.getLong("id");
					String openDarkName = openSupplierEntry.getString("opendarkname");
					supplierDarkNameMap.put(openSectionName + supplierId, openDarkName);
				}
			}
		}
		return supplierDarkNameMap;
	}

	/**
	 * 按开标单的开标暗标，设置单据各标段供应商分录的暗标供应商名称
	 * 
	 * @param openId     开标单id
	 * @param dataEntity 待设置的单据
	 */
	@Override
	public void setEntryDarkSupplierName(Object openId, DynamicObject dataEntity, String appId) {
		// Builds the same section-plus-id key as getOpenSupplierDarkName. An entry with no match
		// gets null, and one with no supplier is left unchanged.
		Map<String, String> openSupplierDarkName = getOpenSupplierDarkName(openId, appId);
		DynamicObjectCollection bidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");

		for (DynamicObject bidSection : bidSectionCol) {
			String sectionName = bidSection.getString("sectionname");
			DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
			for (DynamicObject supplierEntry : supplierEntryCol) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				if (supplier == null) {
					continue;
				}
				Long supplierId = supplier.getLong("id");
				String darkSupplierName = openSupplierDarkName.get(sectionName + supplierId);
				supplierEntry.set("darksuppliername", darkSupplierName);
			}
		}
	}

	/**
	 * 通过 开标单 删除 该开标单的暗标
	 * 
	 * @param openId 开标单id
	 */
	@Override
	public void deleteBidDarkByOpenId(Object openId) {
		// Removes every bid_biddark record whose bidopen equals the given id.
		DeleteServiceHelper.delete("bid_biddark", new QFilter[] { 
				new QFilter("bidopen", "=", openId)  });
	}
}
