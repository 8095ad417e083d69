/*
 * Builds and maintains the fee bills of a bidding project. Each bill is a header of form bid_pay;
 * its section entries hold one supplier row per payer, and each row points to its own bid_pay_list
 * record through the row's paylistid. createPayByBidPublish runs when a bid publication is issued:
 * it reads the project's fee settings and, for the tender fee and the deposit, either builds a new
 * bill or adds to the open bill the suppliers and sections it lacks. The status, real-amount and
 * send-back methods edit a list record and copy the change onto its row in the header bill;
 * setOpenDeposittype then pushes paid or unpaid deposit states into the project's bid-opening
 * record. Bills of type "0" carry the tender fee and type "1" the deposit.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * 描述：投标收费服务
 *
 */
public class BidPayServiceImpl extends BidServiceImpl implements IBidPayService {

    /**
     * Returns the bid_pay form id, the same entity id this class uses for every header bill it
     * builds or loads.
     */
    @Override
    public String getFormId() {
        return "bid_pay";
    }

    @Override
    public void createPayByBidPublish(DynamicObject bidPublish, boolean isOpen, String appId) {
        // The publication only carries a reference to the project, so the full project, with its
        // sections and member entries, is loaded by primary key before any fee setting is read.
        DynamicObject bidProject = bidPublish.getDynamicObject("bidproject");
        MainEntityType bidMainType = EntityMetadataCache.getDataEntityType("bid_project");
        DynamicObject bProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), bidMainType);
        // 获取采购商品项目的收费生成账单经办、接收时间按钮，采购商品项目负责人、采购商品项目管理员对应角色的人员
        String respbusiness = this.getBidProjectRespbusiness(bProject);

        // The current user becomes the creator of every bill and list record built below. The ORM
        // handle is created once and passed along to each create method.
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        ORM orm = ORM.create();
        // 根据招标发布获得项目信息结合选择收费是否分标段还是不分标段。从收费组织中获得收费
        if (bProject != null) {
            // 获取标书费用
            BigDecimal tenderfee = bProject.getBigDecimal("tenderfee");
            // The tender fee is billed only when it is strictly positive. A zero fee skips it, but
            // the deposit logic below still runs.
            if (tenderfee.compareTo(BigDecimal.ZERO) > 0) {
                createTenderfee(bidPublish, bProject, tenderfee, userId, orm, respbusiness, isOpen, appId);
            }

            // The project's chargingstage setting decides whether a deposit is handled at all in
            // this call.
            String chargeStage = bProject.getString("chargingstage");
            // With chargingstage "notstage" the method stops after the tender fee, so no deposit
            // bill is created or topped up.
            if (StringUtils.equals("notstage", chargeStage)) {
                return;
            }

            // 获取保证金
            BigDecimal deposit = bProject.getBigDecimal("deposit");
            // isdeposit selects a per-section deposit, with amounts from each section's
            // secdeposit, over one flat deposit charged to every supplier.
            boolean isdeposit = bProject.getBoolean("isdeposit");
            // 如果是邀请供应商获取保证金，则获取每个标段的供应商邀请条目中 的保证金
            boolean isSupplier = bProject.getBoolean("issupplierget");
            // There are two deposit sources. When issupplierget is false, the amounts come from
            // the project. When it is true, they come per supplier from the invitation rows of the
            // publication.
            if (!isSupplier) {
                Map<String, BigDecimal> secdepositMap = this.getBidProjectSecdeposit(bProject, isdeposit);
                // Per-section mode needs at least one section with a positive deposit; flat mode
                // needs a positive project deposit. For example, isdeposit true with sections A=0
                // and B=0 gives an empty map, so no deposit bill is made.
                if (isdeposit) {
                    if (secdepositMap.size() > 0) {
                        createDeposit(bidPublish, bProject, deposit, userId, orm, respbusiness, isdeposit, secdepositMap, isOpen,
                                appId);
                    }
                } else {
                    if (deposit.compareTo(BigDecimal.ZERO) > 0) {
                        createDeposit(bidPublish, bProject, deposit, userId, orm, respbusiness, isdeposit, secdepositMap, isOpen,
                                appId);
                    }
                }
            } else {
                // The result is keyed by section name, then by supplier, with each invited
                // supplier's own deposit amount.
                Map<String, Map<DynamicObject, BigDecimal>> secdeposit = this.getSecdepositBySupplierInvition(bidPublish);
                // No invited supplier carries a positive deposit, so nothing is billed.
                if (secdeposit == null || secdeposit.size() <= 0) {
                    return;
                }
                // The publication is not passed on, because the nested map already holds every
                // section and supplier to bill.
                createDepositBySupplier(bProject, userId, orm, respbusiness, secdeposit, isOpen, appId);
            }

        }
    }

    /**
     * 获取分期的标段保证金 ，如果是保证金是供应商邀请的则我另外写方法
     * 
     * @param bidProject
     * @param isdeposit
     * @return
     */
    public Map<String, BigDecimal> getBidProjectSecdeposit(DynamicObject bidProject, boolean isdeposit) {
        // The map is keyed by section name and holds only positive deposits. When isdeposit is
        // false it stays empty, which createDeposit accepts because flat mode never reads the map.
        // Example: sections A=500, B=0 and C=200 give {A=500, C=200}. Two sections with the same
        // name keep the later amount.
        Map<String, BigDecimal> secdepositMap = new HashMap<String, BigDecimal>();
        if (isdeposit) {
            DynamicObjectCollection bidSection = bidProject.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSection.size(); i++) {
                DynamicObject section = bidSection.get(i);
                BigDecimal secdeposit = section.getBigDecimal("secdeposit");
                if (secdeposit.compareTo(BigDecimal.ZERO) > 0) {
                    secdepositMap.put(section.getString("sectionname"), secdeposit);
                }
            }
        }
        return secdepositMap;
    }

    /**
     * 获取保证金-供应商邀请的
     * 
     * @param bidPublish
     * @return
     */
    public Map<String, Map<DynamicObject, BigDecimal>> getSecdepositBySupplierInvition(DynamicObject bidPublish) {
        // 标段名称加 供应商和保证金
        Map<String, Map<DynamicObject, BigDecimal>> secdepositMap = new HashMap<String, Map<DynamicObject, BigDecimal>>(16);
        // 循环标段，获取标段和标段里面的所有供应商邀请的供应商，按照收费分摊方式分摊
        DynamicObjectCollection sectionColl = bidPublish.getDynamicObjectCollection("bidsection");
        // 标段
        Iterator<DynamicObject> sectionIter = sectionColl.iterator();
        // Walks every section of the publication, not of the project, so it sees the supplier
        // invitation rows as published.
        while (sectionIter.hasNext()) {
            // 标段
            DynamicObject section = sectionIter.next();
            String name = section.getString("sectionname");
            // 供应商和保证金
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierEntry.iterator();
            // Each section gets its own supplier-to-amount map, built fresh so amounts never leak
            // between sections.
            Map<DynamicObject, BigDecimal> supplierAndDe = new HashMap<DynamicObject, BigDecimal>();
            while (supplierIter.hasNext()) {
                DynamicObject row = supplierIter.next();
                BigDecimal bigDecimal = row.getBigDecimal("suppliersecdeposit");
                // A null or non-positive amount drops the supplier, so such a supplier never gets
                // a deposit bill in the supplier-invitation path.
                if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject supplier = row.getDynamicObject("supplier");
                    supplierAndDe.put(supplier, bigDecimal);
                }
            }
            // Sections left with no billable supplier are left out, so the caller can treat an
            // empty result as nothing to do.
            if (supplierAndDe.size() > 0) {
                secdepositMap.put(name, supplierAndDe);
            }
        }
        return secdepositMap;
    }

    /**
     * 获取采购商品项目的收费生成账单经办、接收时间按钮，采购商品项目负责人、采购商品项目管理员对应角色的人员
     * 
     * @param bidProject
     * @return
     */
    public String getBidProjectRespbusiness(DynamicObject bidProject) {
        // Returns an empty string for a null project or when no member matches. Otherwise it
        // returns the matching users' primary keys joined by commas; this string is stored on
        // every bill as respbusiness.
        String temp = "";
        StringBuilder sb = new StringBuilder();
        if (null != bidProject) {
            DynamicObjectCollection memberEntry = bidProject.getDynamicObjectCollection("memberentity");
            // The BidPay constant of RespBusiness supplies the value searched for in each member's
            // respbusiness text.
            RespBusiness rb = RespBusiness.valueOf("BidPay");
            for (int i = 0; i < memberEntry.size(); i++) {
                DynamicObject member = memberEntry.get(i);
                DynamicObject user = member.getDynamicObject("user");
                String respbusiness = member.getString("respbusiness");
                // This is a plain substring test, so a member qualifies if the BidPay value
                // appears anywhere in its respbusiness text. Example: members for users 101 and
                // 102 that both match give "101,102" once the trailing comma is cut.
                if (respbusiness.indexOf(rb.getVal()) >= 0) {
                    sb.append(user.getPkValue());
                    sb.append(',');
                }
            }

            if (sb.length() > 0) {
                // Drops the comma appended after the last matching user.
                temp = sb.substring(0, sb.length() - 1);
            }

        }
        return temp;
    }

    /**
     * 创建标书费用
     */
    public void createTenderfee(DynamicObject bidPublish, DynamicObject bidProject, BigDecimal tenderfee, Long userId, ORM orm,
            String respbusiness, boolean isOpen, String appId) {

        // Looks up the open tender-fee bill, which has type "0" and a billno that is still null or
        // empty. If one is found it is extended; otherwise a new bill is built.
        DynamicObject payList = this.getPayByBidProjectIdAndType(bidProject.getLong("id"), "0");
        if (payList != null) {
            // 如果已经存在账单，查找仍未包含在账单内的供应商，产生新账单
            DynamicObjectCollection bidSectionColl = payList.getDynamicObjectCollection("bidsection");
            // Only the first section of the existing bill is read. This matches the new-bill
            // branch below, which puts every tender-fee supplier into one section.
            DynamicObject bidSection = bidSectionColl.get(0);
            // 分标段
            Set<String> supplierIds = new HashSet<String>(100);
            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
            // The next sequence for appended rows starts at the current row count. Example: three
            // existing rows give the new rows seq 3, 4, and so on.
            int size = supplierEntryColl.size();
            for (int i = 0; i < supplierEntryColl.size(); i++) {
                DynamicObject supplier = supplierEntryColl.get(i).getDynamicObject("supplier");
                supplierIds.add(supplier.getPkValue().toString());
            }

            DynamicObjectCollection pubSections = bidPublish.getDynamicObjectCollection("bidsection");
            Set<String> pubSupplierIds = new HashSet<String>(100);
            // Collects supplier ids across all publication sections into a set, so a supplier
            // invited in several sections counts once and is billed one tender fee.
            for (int i = 0; i < pubSections.size(); i++) {
                DynamicObject pubSection = pubSections.get(i);
                DynamicObjectCollection pubSupplierEntryColl = pubSection.getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < pubSupplierEntryColl.size(); j++) {
                    DynamicObject supplierEntry = pubSupplierEntryColl.get(j);
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    pubSupplierIds.add(supplier.getPkValue().toString());
                }
            }

            // Set difference: publication suppliers that have no row in the bill yet. An unchanged
            // publication yields an empty set, and only the re-save below happens.
            Set<String> newSupplierIds = new HashSet<String>();
            for (String supplierId : pubSupplierIds) {
                if (!supplierIds.contains(supplierId)) {
                    newSupplierIds.add(supplierId);
                }
            }

            // The org field is copied from the project onto each new list record.
            String org = "org";
            // Each new supplier gets its own list record, saved right away, plus a row appended to
            // the bill's first section that points to it by paylistid.
            for (String supplierId : newSupplierIds) {
                // 单据体
                MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
                // 供应商
                EntityType paySupplierentryType = payMainType.getAllEntities().get("supplierentry");
                MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
                DynamicObject bidListPay = new DynamicObject(payListMainType);
                bidListPay.set("bidproject", bidProject);
                bidListPay.set(org, bidProject.get(org));
                bidListPay.set("creator", userId);
                bidListPay.set("createtime", new Date());
                bidListPay.set("type", 0);
                bidListPay.set("respbusiness", respbusiness);
                bidListPay.set("suresum", tenderfee);
                bidListPay.set("status", 0);
                bidListPay.set("isOpen", isOpen);
                // The entity id is derived from appId. For example, appId "rebm" gives
                // "rebm_pay_list"; the readers below check this value to choose which entity to
                // load a record through.
                bidListPay.set("entitytypeid", appId + "_pay_list");
                bidListPay.set("currency", bidProject.get("currency"));

                // The generated id is written both as the list record's id and as the row's
                // paylistid. updatePayListStatus and updatePayListReason find the row again
                // through this link.
                long id = ID.genLongId();
                DynamicObject paySupplierentry = new DynamicObject(paySupplierentryType);
                paySupplierentry.set("seq", size++);
                paySupplierentry.set("status", 0);
                // Here the supplier is set from its id string, while the new-bill branch sets the
                // supplier object.
                paySupplierentry.set("supplier", supplierId);
                paySupplierentry.set("suresum", tenderfee);
                paySupplierentry.set("paylistid", id);
                supplierEntryColl.add(paySupplierentry);
                bidListPay.set("supplier", supplierId);
                bidListPay.set("id", id);
                BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                        bidListPay
                });
            }
            // The bill is saved once, after all rows are appended and after their list records
            // already exist.
            SaveServiceHelper.save(new DynamicObject[] {
                    payList
            });
        } else {
            // 单据体
            MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
            // New-bill branch: one header bill of type 0 with one section and one row per distinct
            // supplier.
            DynamicObject bidPay = new DynamicObject(payMainType);
            bidPay.set("bidproject", bidProject);
            bidPay.set("org", bidProject.get("org"));
            bidPay.set("creator", userId);
            bidPay.set("createtime", new Date());
            bidPay.set("type", 0);
            bidPay.set("respbusiness", respbusiness);
            bidPay.set("isOpen", isOpen);
            // With appId "rebm" this gives "rebm_pay", the value getPayByBidProjectIdAndType
            // checks to load the bill through rebm_pay instead of bid_pay.
            bidPay.set("entitytypeid", appId + "_pay");
            bidPay.set("currency", bidProject.get("currency"));
            // 标段
            EntityType paySectionType = payMainType.getAllEntities().get("bidsection");
            // 供应商
            EntityType paySupplierentryType = payMainType.getAllEntities().get("supplierentry");

            MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
            // A single list object is reused for every supplier. Its id and supplier are
            // overwritten and it is saved again on each pass, each time with a fresh generated id.
            DynamicObject bidListPay = new DynamicObject(payListMainType);
            bidListPay.set("bidproject", bidProject);
            bidListPay.set("org", bidProject.get("org"));
            bidListPay.set("creator", userId);
            bidListPay.set("createtime", new Date());
            bidListPay.set("type", 0);
            bidListPay.set("respbusiness", respbusiness);
            bidListPay.set("suresum", tenderfee);
            bidListPay.set("status", 0);
            bidListPay.set("isOpen", isOpen);
            bidListPay.set("entitytypeid", appId + "_pay_list");
            bidListPay.set("currency", bidProject.get("currency"));

            // 标段集合
            DynamicObjectCollection paySectionCollection = new DynamicObjectCollection();
            DynamicObjectCollection paySupplierentryCollection = new DynamicObjectCollection();
            DynamicObjectCollection bidSections = bidPublish.getDynamicObjectCollection("bidsection");
            // 唯一供应商ID集合
            Set<String> supplierIds = new HashSet<String>();
            // k counts only the distinct suppliers added, so row seq runs 1, 2, 3 with no gaps
            // from skipped duplicates.
            int k = 0;
            for (int i = 0; i < bidSections.size(); i++) {
                DynamicObject bidSection = bidSections.get(i);
                // 暂时先只生成1个标段
                if (i == 0) {
                    DynamicObject paySection = new DynamicObject(paySectionType);
                    paySection.set("seq", i + 1);
                    paySection.set("sectionname", bidSection.get("sectionname"));
                    paySectionCollection.add(paySection);
                }
                DynamicObjectCollection supplierentrys = bidSection.getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierentrys.size(); j++) {
                    DynamicObject supplierentry = supplierentrys.get(j);
                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                    // 供应商未加入过则产生账单
                    if (!supplierIds.contains(supplier.getPkValue().toString())) {
                        long id = ID.genLongId();
                        DynamicObject paySupplierentry = new DynamicObject(paySupplierentryType);
                        paySupplierentry.set("seq", k + 1);
                        paySupplierentry.set("status", 0);
                        paySupplierentry.set("supplier", supplier);
                        paySupplierentry.set("suresum", tenderfee);
                        paySupplierentry.set("paylistid", id);
                        paySupplierentryCollection.add(paySupplierentry);
                        bidListPay.set("supplier", supplier);
                        bidListPay.set("id", id);
                        // The list record is saved before the header exists; the header is saved
                        // once at the end.
                        BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                                bidListPay
                        });
                        supplierIds.add(supplier.getPkValue().toString());
                        k++;
                    }
                }
            }
            // Attaches all rows to the single section. Because get(0) is read here, the
            // publication must have at least one section.
            paySectionCollection.get(0).set("supplierentry", paySupplierentryCollection);
            bidPay.set("bidsection", paySectionCollection);
            // The header is saved after all list records, so each row's paylistid already refers
            // to a stored record.
            BusinessDataServiceHelper.save(payMainType, new DynamicObject[] {
                    bidPay
            });
        }
    }

    /**
     * 创建保证金
     */
    public void createDeposit(DynamicObject bidPublish, DynamicObject bidProject, BigDecimal deposit, Long userId, ORM orm,
            String respbusiness, boolean isdeposit, Map<String, BigDecimal> secdepositMap, boolean isOpen, String appId) {
        // 组织
        String org = "org";
        // Finds the open deposit bill (type "1"). The branches below extend it either per section
        // (isdeposit) or as one flat section.
        DynamicObject payList = this.getPayByBidProjectIdAndType(bidProject.getLong("id"), "1");
        if (payList != null) {
            // 如果已经存在账单，查找仍未包含在账单内的供应商，产生新账单
            if (isdeposit) {
                // 按照标段分摊
                DynamicObjectCollection bidSectionColl = payList.getDynamicObjectCollection("bidsection");
                // 标段和供应商
                Map<String, List<String>> sectionColl = new HashMap<String, List<String>>(16);
                // Builds a map from section name to the supplier ids already in the existing bill;
                // this is the baseline for what is already billed.
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    DynamicObject bidSection = bidSectionColl.get(i);
                    DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                    List<String> supplierIds = new ArrayList<String>(100);
                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        supplierIds.add(supplier.getPkValue().toString());
                    }
                    // 供应商集合
                    sectionColl.put(bidSection.getString("sectionname"), supplierIds);
                }

                // Builds the same map for the publication. Publication sections that are new to
                // the bill and carry a positive deposit are also appended to the bill here.
                Map<String, List<String>> publishColl = new HashMap<String, List<String>>(100);
                DynamicObjectCollection bidSections = bidPublish.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidSections.size(); i++) {
                    DynamicObject bidSection = bidSections.get(i);
                    DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                    List<String> supplierIds = new ArrayList<String>(100);
                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        supplierIds.add(supplier.getPkValue().toString());
                    }
                    // 供应商集合
                    publishColl.put(bidSection.getString("sectionname"), supplierIds);
                    // 新增的有保证金的标段，加入收费账单
                    if (!sectionColl.containsKey(bidSection.getString("sectionname")) && secdepositMap.containsKey(bidSection.getString("sectionname"))) {
                        // addNew puts the section into the bill's collection first, so seq equals
                        // the new size. Example: with two existing sections, the added one gets
                        // seq 3. Its empty list in sectionColl makes every publication supplier of
                        // that section count as new below.
                        DynamicObject paySection = bidSectionColl.addNew();
                        paySection.set("seq", bidSectionColl.size());
                        paySection.set("sectionname", bidSection.get("sectionname"));
                        sectionColl.put(bidSection.getString("sectionname"), new ArrayList<String>(100));
                    }
                }
                // 是否要重新生成的标段数据
                Map<String, List<String>> needNewColl = new HashMap<String, List<String>>(100);
                // For each bill section, finds the publication suppliers not yet in it. Bill
                // sections missing from the publication get an empty list through getOrDefault, so
                // they add nothing.
                for (Map.Entry<String, List<String>> sectionCollMap : sectionColl.entrySet()) {
                    // 收费订单标段名称
                    String sectionName = sectionCollMap.getKey();
                    // 收费订单标段下的供应商
                    List<String> payListSupplierIds = sectionCollMap.getValue();
                    // 交标标段下的供应商
                    List<String> publishSupplierIds = publishColl.getOrDefault(sectionName, new ArrayList<String>());
                    List<String> supplierIds = new ArrayList<String>(50);
                    for (int i = 0; i < publishSupplierIds.size(); i++) {
                        // Membership is tested against this section's list only, so a supplier
                        // billed in section A is still new in section B.
                        if (!payListSupplierIds.contains(publishSupplierIds.get(i))) {
                            supplierIds.add(publishSupplierIds.get(i));
                        }
                    }
                    needNewColl.put(sectionName, supplierIds);
                }
                // Walks every section name; the inner scan only fetches that name's supplier list
                // from needNewColl.
                Set<String> newSectionNameSet = needNewColl.keySet();
                Set<String> supplierIds = new HashSet<String>();
                List<String> suppliers = new ArrayList<String>();
                for (String sectionName : newSectionNameSet) {
                    for (Iterator<Map.Entry<String, List<String>>> iterator = needNewColl.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, List<String>> entry = iterator.next();
                        String key = entry.getKey();
                        if (sectionName.equals(key)) {
                            suppliers = entry.getValue();
                            break;
                        }
                    }
                    DynamicObjectCollection payListSectionColl = payList.getDynamicObjectCollection("bidsection");
                    // Matches the bill section by name. Rows are added only to sections already in
                    // the bill, including those appended above.
                    for (int i = 0; i < payListSectionColl.size(); i++) {
                        DynamicObject payListSection = payListSectionColl.get(i);
                        if (payListSection.getString("sectionname").equals(sectionName)) {

                            for (int j = 0; j < suppliers.size(); j++) {
                                DynamicObjectCollection supplierEntryColl = payListSection.getDynamicObjectCollection("supplierentry");
                                // size is re-read for each supplier, since each pass appends a
                                // row, so seq continues from the row count.
                                int size = supplierEntryColl.size();

                                MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
                                // 供应商
                                EntityType paySupplierentryType = payMainType.getAllEntities().get("supplierentry");
                                MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
                                DynamicObject bidListPay = new DynamicObject(payListMainType);
                                bidListPay.set("bidproject", bidProject);
                                bidListPay.set(org, bidProject.get(org));
                                bidListPay.set("creator", userId);
                                bidListPay.set("createtime", new Date());
                                bidListPay.set("type", 1);
                                bidListPay.set("respbusiness", respbusiness);
                                bidListPay.set("status", 0);
                                bidListPay.set("isOpen", isOpen);
                                bidListPay.set("entitytypeid", appId + "_pay_list");
                                bidListPay.set("currency", bidProject.get("currency"));
                                // 如果分摊方式是按照标段、标段里有保证金，则生产额外的账单数据
                                if (!isdeposit || secdepositMap.containsKey(payListSection.getString("sectionname"))) {
                                    if (isdeposit) {
                                        bidListPay.set("sectionname",
                                                payListSection.get("sectionname"));
                                    }
                                    long id = ID.genLongId();
                                    DynamicObject paySupplierentry = new DynamicObject(paySupplierentryType);
                                    paySupplierentry.set("seq", size++);
                                    paySupplierentry.set("status", 0);
                                    paySupplierentry.set("supplier", suppliers.get(j));
                                    paySupplierentry.set("paylistid", id);
                                    // The amount is the section's deposit from secdepositMap, the
                                    // same value on both the row and the list record. Example:
                                    // section A=500 gives every new supplier of A a bill for 500.
                                    if (isdeposit) {
                                        paySupplierentry.set("suresum",
                                                secdepositMap.get(payListSection.getString("sectionname")));
                                        bidListPay.set("suresum",
                                                secdepositMap.get(payListSection.getString("sectionname")));
                                    } else {
                                        paySupplierentry.set("suresum", deposit);
                                        bidListPay.set("suresum", deposit);
                                    }
                                    bidListPay.set("supplier", suppliers.get(j));
                                    bidListPay.set("id", id);
                                    // In per-section mode, a supplier in two sections gets one
                                    // bill per section. The flat path instead uses supplierIds to
                                    // bill each supplier only once across sections.
                                    if (isdeposit) {
                                        BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                                                bidListPay
                                        });
                                        supplierEntryColl.add(paySupplierentry);
                                    } else if (!supplierIds.contains(suppliers.get(j))) {
                                        BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                                                bidListPay
                                        });
                                        supplierIds.add(suppliers.get(j));
                                        supplierEntryColl.add(paySupplierentry);
                                    }
                                }
                            }
                        }
                    }
                }
                // Saved once, after every section has been processed.
                SaveServiceHelper.save(new DynamicObject[] {
                        payList
                });
            } else {
                // Flat mode: gathers every billed supplier id across all bill sections into one
                // set, since one flat deposit is due per supplier.
                DynamicObjectCollection bidSectionColl = payList.getDynamicObjectCollection("bidsection");
                Set<String> bidPaySupplierIdSet = new HashSet<String>(50);
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    DynamicObject bidSection = bidSectionColl.get(i);
                    DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                    
                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        bidPaySupplierIdSet.add(supplier.getPkValue().toString());
                    }
                }
                // Publication suppliers grouped by section name, compared below against the flat
                // set.
                Map<String, List<String>> publishSupplierMap = new HashMap<String, List<String>>(100);
                DynamicObjectCollection bidSections = bidPublish.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidSections.size(); i++) {
                    DynamicObject bidSection = bidSections.get(i);
                    DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                    List<String> supplierIds = new ArrayList<String>(50);
                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        
                        supplierIds.add(supplier.getPkValue().toString());
                    }
                    publishSupplierMap.put(bidSection.getString("sectionname"), supplierIds);
                }
                // 是否要重新生成标段的供应商数据
                Map<String, List<String>> needNewColl = new HashMap<String, List<String>>(100);
                for (Map.Entry<String, List<String>> entry : publishSupplierMap.entrySet()) {
                    String sectionName = entry.getKey();
                    List<String> publishSupplierIds = entry.getValue();
                    
                    List<String> supplierIds = new ArrayList<String>(50);
                    for (int i = 0; i < publishSupplierIds.size(); i++) {
                        // A supplier already billed in any section counts as billed; only the rest
                        // are kept for each section.
                        if (!bidPaySupplierIdSet.contains(publishSupplierIds.get(i))) {
                            supplierIds.add(publishSupplierIds.get(i));
                        }
                    }
                    needNewColl.put(sectionName, supplierIds);
                }
                // 查找仍未包含在标段内的供应商，产生加入新标段
                Set<String> newSectionNameSet = needNewColl.keySet();
                // addEdSupplierIds ensures that a supplier who is new in several sections gets
                // just one deposit bill.
                Set<String> addEdSupplierIds = new HashSet<String>(100);
                for (Map.Entry<String, List<String>> entry : needNewColl.entrySet()) {
                    String sectionName = entry.getKey();
                    List<String> suppliers = entry.getValue();
                    DynamicObjectCollection payListSectionColl = payList.getDynamicObjectCollection("bidsection");
                    // 如果是不分标段，则只有1个标段
                    if (payListSectionColl != null && payListSectionColl.size() == 1) {
                        DynamicObject payListSection = payListSectionColl.get(0);
                        for (int j = 0; j < suppliers.size(); j++) {
                            String thisSupplierIdStr = suppliers.get(j);
                            DynamicObjectCollection supplierEntryColl = payListSection.getDynamicObjectCollection("supplierentry");
                            // The seq for the next row continues from the section's current row
                            // count.
                            int size = supplierEntryColl.size();

                            MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
                            // 供应商
                            EntityType paySupplierentryType = payMainType.getAllEntities().get("supplierentry");

                            MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
                            DynamicObject bidListPay = new DynamicObject(payListMainType);
                            bidListPay.set("bidproject", bidProject);
                            bidListPay.set(org, bidProject.get(org));
                            bidListPay.set("creator", userId);
                            bidListPay.set("createtime", new Date());
                            bidListPay.set("type", 1);
                            bidListPay.set("respbusiness", respbusiness);
                            bidListPay.set("status", 0);
                            bidListPay.set("isOpen", isOpen);
                            bidListPay.set("entitytypeid", appId + "_pay_list");
                            long id = ID.genLongId();
                            // Every flat-mode bill is for the full project deposit, regardless of
                            // section.
                            bidListPay.set("suresum", deposit);
                            bidListPay.set("supplier", thisSupplierIdStr);
                            bidListPay.set("id", id);
                            bidListPay.set("currency", bidProject.get("currency"));
                            DynamicObject paySupplierentry = new DynamicObject(paySupplierentryType);
                            paySupplierentry.set("seq", size++);
                            paySupplierentry.set("status", 0);
                            paySupplierentry.set("supplier", thisSupplierIdStr);
                            paySupplierentry.set("paylistid", id);
                            paySupplierentry.set("suresum", deposit);
                            // Set.add returns false for a repeat, so a second section naming the
                            // same supplier saves nothing. Example: S1 new in both A and B gives
                            // one record and one row.
                            if (addEdSupplierIds.add(thisSupplierIdStr)) {
                                SaveServiceHelper.save(payListMainType, new DynamicObject[] {
                                        bidListPay
                                });
                                supplierEntryColl.add(paySupplierentry);
                            }
                        }
                    }
                }
                // Saved once, after all sections are walked, even when nothing was appended.
                SaveServiceHelper.save(new DynamicObject[] {
                        payList
                });
            }
        } else {
            // 单据体
            MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
            // New-bill branch: a type 1 header whose section layout depends on isdeposit.
            DynamicObject bidPay = new DynamicObject(payMainType);
            bidPay.set("bidproject", bidProject);
            bidPay.set(org, bidProject.get(org));
            bidPay.set("creator", userId);
            bidPay.set("createtime", new Date());
            bidPay.set("currency", bidProject.get("currency"));
            bidPay.set("type", 1);
            bidPay.set("respbusiness", respbusiness);
            bidPay.set("isOpen", isOpen);
            bidPay.set("entitytypeid", appId + "_pay");
            // 标段
            EntityType paySectionType = payMainType.getAllEntities().get("bidsection");
            // 供应商
            EntityType paySupplierentryType = payMainType.getAllEntities().get("supplierentry");

            MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
            DynamicObject bidListPay = new DynamicObject(payListMainType);
            bidListPay.set("bidproject", bidProject);
            bidListPay.set(org, bidProject.get(org));
            bidListPay.set("creator", userId);
            bidListPay.set("createtime", new Date());
            bidListPay.set("type", 1);
            bidListPay.set("respbusiness", respbusiness);
            bidListPay.set("status", 0);
            bidListPay.set("isOpen", isOpen);
            bidListPay.set("entitytypeid", appId + "_pay_list");
            bidListPay.set("currency", bidProject.get("currency"));

            // 标段集合
            DynamicObjectCollection paySectionCollection = new DynamicObjectCollection();
            DynamicObjectCollection bidSections = bidPublish.getDynamicObjectCollection("bidsection");

            // 唯一供应商ID集合
            Set<String> supplierIds = new HashSet<String>();
            // The publication index i drives the section seq, so per-section mode can leave gaps.
            // If only sections 1 and 3 carry deposits, the bill sections get seq 1 and 3.
            for (int i = 0; i < bidSections.size(); i++) {
                DynamicObject bidSection = bidSections.get(i);
                // 分标段则判断标段里是否有保证金，有则产生账单，没有则不产生账单，不分标段则不区别
                if (!isdeposit || secdepositMap.containsKey(bidSection.getString("sectionname"))) {
                    if (isdeposit) {
                        // sectionname on the reused list object is set once per section and stays
                        // set for every supplier in it. Flat mode never sets it.
                        bidListPay.set("sectionname", bidSection.get("sectionname"));
                    }
                    DynamicObjectCollection paySupplierentryCollection = new DynamicObjectCollection();
                    DynamicObjectCollection supplierentrys = bidSection.getDynamicObjectCollection("supplierentry");
                    // Row seq starts at 0 in each publication section.
                    int seq = 0;
                    for (int j = 0; j < supplierentrys.size(); j++) {
                        DynamicObject supplierentry = supplierentrys.get(j);
                        DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                        long id = ID.genLongId();
                        DynamicObject paySupplierentry = new DynamicObject(paySupplierentryType);
                        paySupplierentry.set("seq", seq++);
                        paySupplierentry.set("status", 0);
                        paySupplierentry.set("supplier", supplier);
                        paySupplierentry.set("paylistid", id);
                        if (isdeposit) {
                            // Per-section mode bills the section's own deposit; flat mode bills
                            // the project deposit.
                            paySupplierentry.set("suresum", secdepositMap.get(bidSection.getString("sectionname")));
                            bidListPay.set("suresum", secdepositMap.get(bidSection.getString("sectionname")));
                        } else {
                            paySupplierentry.set("suresum", deposit);
                            bidListPay.set("suresum", deposit);
                        }
                        bidListPay.set("supplier", supplier);
                        bidListPay.set("id", id);
                        // Per-section mode bills every supplier row of the section. Flat mode
                        // bills a supplier only the first time its id is seen across sections.
                        if (isdeposit) {
                            BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                                    bidListPay
                            });
                            paySupplierentryCollection.add(paySupplierentry);
                        } else if (!supplierIds.contains(supplier.getPkValue().toString())) {
                            BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                                    bidListPay
                            });
                            supplierIds.add(supplier.getPkValue().toString());
                            paySupplierentryCollection.add(paySupplierentry);
                        }
                    }
                    // Per-section mode adds one bill section for each deposit-bearing publication
                    // section.
                    if (isdeposit) {
                        DynamicObject paySection = new DynamicObject(paySectionType);
                        paySection.set("seq", i + 1);
                        paySection.set("sectionname", bidSection.get("sectionname"));
                        paySection.set("supplierentry", paySupplierentryCollection);
                        paySectionCollection.add(paySection);
                    } else {
                        // Flat mode: the first publication section creates the single bill
                        // section, and the rows of later sections are appended to it.
                        if (i == 0) {
                            DynamicObject paySection = new DynamicObject(paySectionType);
                            paySection.set("seq", i + 1);
                            paySection.set("sectionname", bidSection.get("sectionname"));
                            paySection.set("supplierentry", paySupplierentryCollection);
                            paySectionCollection.add(paySection);
                        } else {
                            paySectionCollection.get(0).getDynamicObjectCollection("supplierentry")
                                    .addAll(paySupplierentryCollection);
                        }
                    }
                }
            }

            bidPay.set("bidsection", paySectionCollection);
            // The header is saved last, after the list records its rows point to.
            BusinessDataServiceHelper.save(payMainType, new DynamicObject[] {
                    bidPay
            });
        }
    }

    /**
     * 供应商邀请获取获取保证金
     * 
     * @param bidProject
     * @param userId
     * @param orm
     * @param respbusiness
     * @param secdepositMap
     */
    public void createDepositBySupplier(DynamicObject bidProject, Long userId, ORM orm, String respbusiness,
            Map<String, Map<DynamicObject, BigDecimal>> secdepositMap, boolean isOpen, String appId) {
        // Loads the project's open deposit bill. enablemultisection decides whether list records
        // carry a section name.
        DynamicObject payList = this.getPayByBidProjectIdAndType(bidProject.getLong("id"), "1");
        // 是否分标段
        boolean isMultiSection = bidProject.getBoolean("enablemultisection");
        // 判断账单是否存在
        // 账单存在，获取账单的标段和供应商并和招标发布中的标段供应商对比，加入没有的标段和供应商，普通加1个标段和供应商
        if (payList != null) {
            // 收费账单
            DynamicObjectCollection bidSectionColl = payList.getDynamicObjectCollection("bidsection");
            // 收费账单的标段和标段下的供应商集合
            Map<String, Set<String>> sectionColl = new HashMap<String, Set<String>>(16);
            // Maps each section name to the set of supplier ids already billed in the existing
            // bill.
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObject bidSection = bidSectionColl.get(i);
                DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                Set<String> supplierIds = new HashSet<String>(16);
                for (int j = 0; j < supplierEntryColl.size(); j++) {
                    DynamicObject supplierEntry = supplierEntryColl.get(j);
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    supplierIds.add(supplier.getPkValue().toString());
                }
                sectionColl.put(bidSection.getString("sectionname"), supplierIds);
            }
            // 招标发布中新增的标段，加入收费账单
            for (String name : secdepositMap.keySet()) {
                if (!sectionColl.containsKey(name)) {
                    DynamicObject paySection = bidSectionColl.addNew();
                    paySection.set("seq", bidSectionColl.size());
                    paySection.set("sectionname", name);
                    sectionColl.put(name, new HashSet<String>(16));
                }
            }
            // 比较收费账单的标段和标段下的供应商与招标发布中的标段和标段下的供应商，生成新的数据
            Map<String, Map<DynamicObject, BigDecimal>> newColl = new HashMap<String, Map<DynamicObject, BigDecimal>>(16);
            // For each bill section, keeps the invited suppliers with a deposit who are not yet
            // billed there, together with their amounts. Sections absent from the invitation map
            // fall back to an empty map.
            for (Map.Entry<String, Set<String>> sectionCollMap : sectionColl.entrySet()) {
                // 生成原来的账单和标段
                Map<DynamicObject, BigDecimal> newRow = new HashMap<DynamicObject, BigDecimal>(16);
                String sectionName = sectionCollMap.getKey();
                Set<String> oleSupplier = sectionColl.get(sectionName);
                // 标段名称和供应商和保证金
                Map<DynamicObject, BigDecimal> newMap = secdepositMap.getOrDefault(sectionName, new HashMap<DynamicObject, BigDecimal>());
                for (Map.Entry<DynamicObject, BigDecimal> entry : newMap.entrySet()) {
                    String supplierId = entry.getKey().getPkValue().toString();
                    if (!oleSupplier.contains(supplierId)) {
                        newRow.put(entry.getKey(), entry.getValue());
                    }
                }

                if (newRow.size() > 0) {
                    newColl.put(sectionName, newRow);
                }
            }
            // 没有的新标段和供应商
            if (newColl.isEmpty()) {
                // There is nothing new in any section, so the bill is left unsaved.
                return;
            }
            // 循环查找是否有新的标段名称
            Set<String> newSectionNameSet = newColl.keySet();
            Map<DynamicObject, BigDecimal> suppliers = new HashMap<DynamicObject, BigDecimal>();
            // Each section name is looked up again in newColl to get its supplier-to-amount map.
            for (String sectionName : newSectionNameSet) {
                // 循环新数据，获取标段名称和供应商集合
                for (Iterator<Map.Entry<String, Map<DynamicObject, BigDecimal>>> iterator = newColl.entrySet().iterator(); iterator
                        .hasNext();) {
                    Map.Entry<String, Map<DynamicObject, BigDecimal>> entry = iterator.next();
                    String key = entry.getKey();
                    if (sectionName.equals(key)) {
                        suppliers = entry.getValue();
                        break;
                    }
                }
                // 获取收费账单的标段，循环增插数据
                DynamicObjectCollection payListSectionColl = payList.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < payListSectionColl.size(); i++) {
                    DynamicObject payListSection = payListSectionColl.get(i);
                    if (payListSection.getString("sectionname").equals(sectionName)) {

                        // 供应商按下标取用
                        List<DynamicObject> supplierList = new ArrayList<DynamicObject>(suppliers.keySet());
                        // The keys are copied into supplierList so the loop can index suppliers.
                        // The amount is then read back from secdepositMap for that section and
                        // supplier.
                        for (int j = 0; j < suppliers.size(); j++) {
                            DynamicObjectCollection supplierEntryColl = payListSection.getDynamicObjectCollection("supplierentry");
                            int size = supplierEntryColl.size();
                            // 保证金
                            BigDecimal resum = secdepositMap.get(payListSection.getString("sectionname"))
                                    .get(supplierList.get(j));

                            MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
                            // 供应商
                            EntityType paySupplierentryType = payMainType.getAllEntities().get("supplierentry");
                            MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
                            DynamicObject bidListPay = new DynamicObject(payListMainType);
                            bidListPay.set("bidproject", bidProject);
                            bidListPay.set("org", bidProject.get("org"));
                            bidListPay.set("creator", userId);
                            bidListPay.set("createtime", new Date());
                            bidListPay.set("type", 1);
                            bidListPay.set("respbusiness", respbusiness);
                            bidListPay.set("status", 0);
                            bidListPay.set("isOpen", isOpen);
                            bidListPay.set("entitytypeid", appId + "_pay_list");
                            bidListPay.set("supplier", supplierList.get(j));
                            bidListPay.set("currency", bidProject.get("currency"));
                            // 分标段
                            if (isMultiSection) {
                                // The section name is stored on the list record only for
                                // multi-section projects.
                                bidListPay.set("sectionname",
                                        payListSection.get("sectionname"));
                            }
                            long id = ID.genLongId();
                            DynamicObject paySupplierentry = new DynamicObject(paySupplierentryType);
                            // seq continues from the section's current row count, re-read after
                            // each append.
                            paySupplierentry.set("seq", size++);
                            paySupplierentry.set("status", 0);
                            paySupplierentry.set("supplier", supplierList.get(j));
                            paySupplierentry.set("paylistid", id);
                            paySupplierentry.set("suresum", resum);
                            bidListPay.set("suresum", resum);
                            bidListPay.set("supplier", supplierList.get(j));
                            bidListPay.set("id", id);
                            // Each supplier's record is saved at once, and the row is appended
                            // with the same paylistid.
                            BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                                    bidListPay
                            });
                            supplierEntryColl.add(paySupplierentry);

                        }
                    }
                }
                // Saved inside the section loop, so the bill is written once per new section.
                SaveServiceHelper.save(new DynamicObject[] {
                        payList
                });
            }

        } else {
            // 账单不存在，根据招标发布产生账单

            // 单据体
            MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
            // New-bill branch: one section per invitation section, with each row carrying that
            // supplier's own amount.
            DynamicObject bidPay = new DynamicObject(payMainType);
            bidPay.set("bidproject", bidProject);
            bidPay.set("org", bidProject.get("org"));
            bidPay.set("creator", userId);
            bidPay.set("createtime", new Date());
            bidPay.set("type", 1);
            bidPay.set("respbusiness", respbusiness);
            bidPay.set("isOpen", isOpen);
            bidPay.set("entitytypeid", appId + "_pay");
            bidPay.set("currency", bidProject.get("currency"));

            // 标段
            EntityType paySectionType = payMainType.getAllEntities().get("bidsection");
            // 供应商
            EntityType paySupplierentryType = payMainType.getAllEntities().get("supplierentry");
            MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
            DynamicObject bidListPay = new DynamicObject(payListMainType);
            bidListPay.set("bidproject", bidProject);
            bidListPay.set("org", bidProject.get("org"));
            bidListPay.set("creator", userId);
            bidListPay.set("createtime", new Date());
            bidListPay.set("type", 1);
            bidListPay.set("respbusiness", respbusiness);
            bidListPay.set("status", 0);
            bidListPay.set("isOpen", isOpen);
            bidListPay.set("entitytypeid", appId + "_pay_list");
            bidListPay.set("currency", bidProject.get("currency"));

            // 标段集合
            DynamicObjectCollection paySectionCollection = new DynamicObjectCollection();
            int i = 0;
            // Section seq counts 1, 2, and so on in the map's iteration order, which for a HashMap
            // is not the publication order. Row seq restarts at 0 in each section.
            for (Map.Entry<String, Map<DynamicObject, BigDecimal>> entry : secdepositMap.entrySet()) {
                int seq = 0;
                DynamicObjectCollection paySupplierentryCollection = new DynamicObjectCollection();
                String name = entry.getKey();
                Map<DynamicObject, BigDecimal> supplierAndDisit = entry.getValue();
                for (Map.Entry<DynamicObject, BigDecimal> supplierAndDisitEntry : supplierAndDisit.entrySet()) {
                    DynamicObject paySupplierentry = new DynamicObject(paySupplierentryType);
                    DynamicObject supplier = supplierAndDisitEntry.getKey();
                    BigDecimal menoy = supplierAndDisitEntry.getValue();
                    long id = ID.genLongId();
                    paySupplierentry.set("seq", seq++);
                    paySupplierentry.set("status", 0);
                    paySupplierentry.set("supplier", supplier);
                    paySupplierentry.set("paylistid", id);
                    paySupplierentry.set("suresum", menoy);
                    bidListPay.set("suresum", menoy);
                    bidListPay.set("supplier", supplier);
                    bidListPay.set("id", id);
                    // sectionname is set only for multi-section projects, and it is overwritten
                    // for each section on the reused list object.
                    if (isMultiSection) {
                        bidListPay.set("sectionname", name);
                    }
                    BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                            bidListPay
                    });
                    paySupplierentryCollection.add(paySupplierentry);

                }
                DynamicObject paySection = new DynamicObject(paySectionType);
                paySection.set("seq", ++i);
                paySection.set("sectionname", name);
                paySection.set("supplierentry", paySupplierentryCollection);
                paySectionCollection.add(paySection);
            }
            bidPay.set("bidsection", paySectionCollection);
            BusinessDataServiceHelper.save(payMainType, new DynamicObject[] {
                    bidPay
            });
        }
    }

    /**
     * 根据采购商品项目ID和账单类型获取收费
     * 
     * @param bidProjectId
     * @param type
     *            0标书费 1保证金 2服务费
     * @return
     */
    @Override
    public DynamicObject getPayByBidProjectIdAndType(Long bidProjectId, String type) {
        // Finds the project's bill of the given type that has no billno yet. Bills that already
        // have a number are skipped, so createPayByBidPublish builds a new bill when no unnumbered
        // one exists.
        DynamicObject pay;
        QFilter projectFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter typeFilter = new QFilter("type", "=", type);
        QFilter billnoNullFilter = new QFilter("billno", "is null", "");
        QFilter billnoEmptyFilter = new QFilter("billno", "=", "");
        // billno counts as unset whether it is null or the empty string.
        QFilter billnoFilter = billnoNullFilter.or(billnoEmptyFilter);
        // queryOne returns a light row with only id and entitytypeid; the full bill is loaded
        // next.
        pay = QueryServiceHelper.queryOne("bid_pay", "id,entitytypeid", new QFilter[] {
                projectFilter, typeFilter, billnoFilter
        });
        if (null != pay) {
            String entryEntity = pay.getString("entitytypeid");
            // Loads through the entity named by entitytypeid: rebm_pay for rebm bills, and bid_pay
            // for any other value.
            if (entryEntity.equals("rebm_pay")) {
                pay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "rebm_pay");
            } else {
                pay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay");
            }
        }
        return pay;
    }

    /**
     * 根据收费ID获取收费表单
     * 
     * @param id
     * @return
     */
    @Override
    public DynamicObject getPayById(Long id) {
        // 单据体
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_pay");
        // Loads the full header bill, including its section and supplier entries.
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    /**
     * 根据收费ID获取收费详情表单
     * 
     * @param id
     * @return
     */
    @Override
    public DynamicObject getPayListById(Long id) {
        // 单据体
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_pay_list");
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    /**
     * 根据招标ID获取收费详情表单供应商和状态集合
     * 
     * @param bidProjectId
     * @return
     */
    @Override
    public Map<String, String> getPayListStatusByBidProjectId(Long bidProjectId) {
        // The key is the section name, a hyphen and the supplier primary key; the value is the
        // list record's status. setOpenDeposittype reads the map with the same key format.
        Map<String, String> sMap = new HashMap<String, String>();
        // 招标项目
        QFilter projectFilter = new QFilter("bidproject.id", "=", bidProjectId);
        // Only deposit records (type 1) are read, so tender-fee records never affect the opening.
        QFilter typeFilter = new QFilter("type", "=", "1");
        // 根据项目ID和保证金类型查找收费详情
        DynamicObjectCollection pays = QueryServiceHelper.query("bid_pay_list", "id,entitytypeid", new QFilter[] {
                projectFilter, typeFilter
        });
        if (null != pays && pays.size() > 0) {
            for (DynamicObject pay : pays) {
                DynamicObject tempPay = null;
                String entryEntity = pay.getString("entitytypeid");
                // Records are loaded through bid_pay_list, or through rebm_pay_list for any other
                // entitytypeid.
                if (entryEntity.equals("bid_pay_list")) {
                    tempPay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay_list");
                } else {
                    tempPay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "rebm_pay_list");
                }
                StringBuilder sb = new StringBuilder();
                // Example: section A and supplier 1001 give "A-1001". Two records with the same
                // key keep the last one read.
                sb.append(tempPay.getString("sectionname"));
                sb.append('-');
                DynamicObject supplier = tempPay.getDynamicObject("supplier");
                sb.append(supplier.getPkValue());
                String status = tempPay.getString("status");
                // 标段名称-供应商id，状态
                sMap.put(sb.toString(), status);
            }
        }

        return sMap;
    }

    /**
     * 根据招标ID获取收费详情的实际缴款
     * 
     * @param bidProjectId
     * @return
     */
    @Override
    public Map<String, BigDecimal> getPayListRealsumByBidProjectId(Long bidProjectId) {
        // Uses the same key as getPayListStatusByBidProjectId but maps to the real paid amount, so
        // the two maps line up key for key.
        Map<String, BigDecimal> pMap = new HashMap<String, BigDecimal>();
        // 招标项目
        QFilter projectFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter typeFilter = new QFilter("type", "=", "1");
        // 根据项目ID和保证金类型查找收费详情
        DynamicObjectCollection pays = QueryServiceHelper.query("bid_pay_list", "id,entitytypeid", new QFilter[] {
                projectFilter, typeFilter
        });
        if (null != pays && pays.size() > 0) {
            for (DynamicObject pay : pays) {
                DynamicObject tempPay = null;
                String entryEntity = pay.getString("entitytypeid");
                if (entryEntity.equals("bid_pay_list")) {
                    tempPay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay_list");
                } else {
                    tempPay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "rebm_pay_list");
                }
                StringBuilder sb = new StringBuilder();
                sb.append(tempPay.getString("sectionname"));
                sb.append('-');
                DynamicObject supplier = tempPay.getDynamicObject("supplier");
                sb.append(supplier.getPkValue());
                // 实际缴款
                BigDecimal realsum = tempPay.getBigDecimal("realsum");
                // 标段名称-供应商id，实际缴款
                pMap.put(sb.toString(), realsum);
            }
        }

        return pMap;
    }

    /**
     * 根据收费ID修改收费详情状态
     * 
     * @param id
     * @param status
     */
    @Override
    public void updatePayListStatus(Long id, String status) {
        // 单据体
        MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");

        // The list record is updated and saved first, and its header row is then brought in line.
        DynamicObject paylist = this.getPayListById(id);
        paylist.set("status", status);
        BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                paylist
        });

        // Finds the header bill that holds a row pointing to this list record.
        QFilter qFilter = new QFilter("bidsection.supplierentry.paylistid", "=", id);

        DynamicObject pay = QueryServiceHelper.queryOne("bid_pay", "id", new QFilter[] {
                qFilter
        });
        if (null != pay) {
            // 单据体
            MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
            // The header is loaded through bid_pay only.
            pay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay");
            // 更新标段和供应商信息
            DynamicObjectCollection bidSections = pay.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSections.size(); i++) {
                DynamicObjectCollection supllierEntrys = bidSections.get(i).getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supllierEntrys.size(); j++) {
                    DynamicObject entry = supllierEntrys.get(j);
                    long paylistid = entry.getLong("paylistid");
                    // Matches the row by paylistid; the boxed id is unboxed to a long for the
                    // comparison.
                    if (paylistid == (long) id) {
                        entry.set("status", status);
                    }
                }
            }
            BusinessDataServiceHelper.save(payMainType, new DynamicObject[] {
                pay
            });
        }

        // Runs after both saves so the opening reads the new status. It runs even when no header
        // row was found.
        this.setOpenDeposittype(paylist.getDynamicObject("bidproject").getLong("id"));
    }

    /**
     * 招标项目应用服务费或保证金缴款情况到开标表止
     * 
     * @param bidProjectId
     */
    @Override
    public void setOpenDeposittype(Long bidProjectId) {
        // 查找招标项目
        QFilter projectFilter = new QFilter("id", "=", bidProjectId);
        // Reads only the project fields needed to choose the opening record and the key format.
        DynamicObject tempBidProject =
                QueryServiceHelper.queryOne("bid_project", "id, billstatus, bidopentype, isdeposit,entitytypeid",
                        new QFilter[] {
                                projectFilter
                        });
        // 开标方式，根据开标方式确定要更新的开标表单 ,获取采购项目的实体标示，来源于投标管理则是 bid_project，否则按 rebm 处理
        String bidOpenType = tempBidProject.getString("bidopentype");
        String entryEntity = tempBidProject.getString("entitytypeid");
        DynamicObject bidOpen = null;
        // For a technical-then-business opening, the technical opening record is updated; for
        // business-then-technical, the business one. Any other bidopentype takes the one opening
        // found for the project.
        if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
            // Opening records whose billstatus is "XX" are excluded.
            qFilter.and(new QFilter("billstatus", "!=", "XX"));
            // Projects whose entitytypeid is bid_project use bid_bidopen; any other project entity
            // uses rebm_bidopen.
            if ("bid_project".equals(entryEntity)) {
                bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id, billstatus", new QFilter[] {
                        qFilter
                });
            } else {
                bidOpen = BusinessDataServiceHelper.loadSingle("rebm_bidopen", "id, billstatus", new QFilter[] {
                        qFilter
                });
            }

        } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
            qFilter.and(new QFilter("billstatus", "!=", "XX"));
            if ("bid_project".equals(entryEntity)) {
                bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id, billstatus", new QFilter[] {
                        qFilter
                });
            } else {
                bidOpen = BusinessDataServiceHelper.loadSingle("rebm_bidopen", "id, billstatus", new QFilter[] {
                        qFilter
                });
            }
        } else {
            // This branch has no opentype filter and uses queryOne.
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
            qFilter.and(new QFilter("billstatus", "!=", "XX"));
            if ("bid_project".equals(entryEntity)) {
                bidOpen = QueryServiceHelper.queryOne("bid_bidopen", "id, billstatus", new QFilter[] {
                        qFilter
                });
            } else {
                bidOpen = QueryServiceHelper.queryOne("rebm_bidopen", "id, billstatus", new QFilter[] {
                        qFilter
                });
            }
        }

        // 如果招标项目已经生成开标
        if (null != bidOpen) {
            // 开标单据状态如果为和招标任务相互影响状态的值，则更新保证金缴款情况
            if ("bid_project".equals(entryEntity)) {
                // Reloaded in full, because the record found above holds only id and billstatus
                // and the supplier entries are needed.
                bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getLong("id"), "bid_bidopen");
            } else {
                bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getLong("id"), "rebm_bidopen");
            }
            String billstatus = bidOpen.getString("billstatus");
            // Only openings in one of these four states are updated; any other state leaves their
            // deposit information untouched.
            if (billstatus.equals(BillStatusEnum.DISBEGIN.getVal()) || billstatus.equals(BillStatusEnum.SAVE.getVal())
                    || billstatus.equals(BillStatusEnum.AUDITED.getVal()) || billstatus.equals(BillStatusEnum.SUBMIT.getVal())) {
                boolean isdeposit = tempBidProject.getBoolean("isdeposit");
                Map<String, String> sMap = this.getPayListStatusByBidProjectId(tempBidProject.getLong("id"));
                Map<String, BigDecimal> pMap = this.getPayListRealsumByBidProjectId(tempBidProject.getLong("id"));
                DynamicObjectCollection sections = bidOpen.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < sections.size(); i++) {
                    DynamicObject section = sections.get(i);
                    DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                    for (int j = 0; j < supplierEntry.size(); j++) {
                        DynamicObject entry = supplierEntry.get(j);
                        DynamicObject supplier = entry.getDynamicObject("supplier");
                        StringBuilder sb = new StringBuilder();
                        // The flat-mode key is "-" plus the supplier key; the per-section key puts
                        // the section name in front, matching the status map. Example: section A
                        // and supplier 1001 give "A-1001" per section and "-1001" flat.
                        sb.append('-').append(supplier.getPkValue());
                        String key = sb.toString();

                        // 分标段收取则key为标段-供应商ID，否则为-供应商ID
                        if (isdeposit) {
                            key = new StringBuilder().append(section.get("sectionname")).append('-').append(supplier.getPkValue())
                                    .toString();
                        }
                        String payStatus = sMap.get(key);
                        // A supplier with no record under the key keeps its entry as it was.
                        if (StringUtils.isEmpty(payStatus)) {
                            // 没有缴费记录则不更新
                        } else if (payStatus.equals("0") || payStatus.equals("1") || payStatus.equals("4")) {
                            entry.set("supplier_deposittype", "UNPAY");
                            entry.set("supplier_deposit", null);
                        } else if (payStatus.equals("2")) {
                            entry.set("supplier_deposittype", "PAID");
                            entry.set("supplier_deposit", pMap.get(key));
                        }
                    }
                }
                // Saved once, after all entries are updated.
                SaveServiceHelper.save(new DynamicObject[] {
                        bidOpen
                });
            }
        }
    }

    /**
     * 根据收费ID修改收费打回详情
     * 
     * @param paylistids
     * @param reason
     * @param backuser
     * @param backDate
     */
    @Override
    public void updatePayListReason(List<Long> paylistids, String reason, DynamicObject backuser, Date backDate) {
        // The reason text is prefixed with the back date in yyyy-MM-dd form, followed by a space.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Each id is handled in full, covering the list record, the header row and the opening,
        // before the next id.
        for (Long id : paylistids) {
            // 单据体
            MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");

            DynamicObject paylist = this.getPayListById(id);
            paylist.set("reason", format.format(backDate) + " " + reason);
            // 打回状态
            paylist.set("status", "4");

            // 打回记录
            DynamicObjectCollection payBackCollection = paylist.getDynamicObjectCollection("payback");
            // Shifts each existing send-back row one seq later before adding the new one at seq 1,
            // so the newest comes first. Example: rows 1 and 2 become 2 and 3.
            for (int i = 0; i < payBackCollection.size(); i++) {
                int seq = payBackCollection.get(i).getInt("seq");
                payBackCollection.get(i).set("seq", seq + 1);
            }
            EntityType payBackType = payListMainType.getAllEntities().get("payback");
            DynamicObject payBackSection = new DynamicObject(payBackType);
            payBackSection.set("seq", 1);
            payBackSection.set("backuser", backuser);
            payBackSection.set("backtime", backDate);
            payBackSection.set("freason", reason);
            payBackCollection.add(payBackSection);

            // The list record is saved before its header row is updated.
            BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                    paylist
            });

            // Copies the dated reason, the user, the time and status 4 onto the matching header
            // row.
            QFilter qFilter = new QFilter("bidsection.supplierentry.paylistid", "=", id);

            DynamicObject pay = QueryServiceHelper.queryOne("bid_pay", "id", new QFilter[] {
                    qFilter
            });
            if (null != pay) {
                // 单据体
                MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
                pay = BusinessDataServiceHelper.loadSingle(pay.get("id"), "bid_pay");
                // 更新标段和供应商信息
                DynamicObjectCollection bidSections = pay.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidSections.size(); i++) {
                    DynamicObjectCollection supllierEntrys = bidSections.get(i).getDynamicObjectCollection("supplierentry");
                    for (int j = 0; j < supllierEntrys.size(); j++) {
                        DynamicObject entry = supllierEntrys.get(j);
                        long paylistid = entry.getLong("paylistid");
                        if (paylistid == (long) id) {
                            entry.set("reason", format.format(backDate) + " " + reason);
                            entry.set("backuser", backuser);
                            entry.set("backtime", backDate);
                            entry.set("status", "4");
                        }
                    }
                }
                BusinessDataServiceHelper.save(payMainType, new DynamicObject[] {
                        pay
                });
                // Here the opening is refreshed only when a header bill was found, once for each
                // id.
                this.setOpenDeposittype(pay.getDynamicObject("bidproject").getLong("id"));
            }
        }
    }

    /**
     * 更新收费账单的负责业务
     * 
     * @param bidProjectId
     * @param respbusiness
     */
    @Override
    public void updateAllPayRespbusiness(Long bidProjectId, String respbusiness) {
        // Applies the new respbusiness to the open tender-fee bill and the open deposit bill,
        // updating each list record first and then the header. Only bills without a billno are
        // found by getPayByBidProjectIdAndType.
        MainEntityType payListMainType = EntityMetadataCache.getDataEntityType("bid_pay_list");
        MainEntityType payMainType = EntityMetadataCache.getDataEntityType("bid_pay");
        DynamicObject pay0 = this.getPayByBidProjectIdAndType(bidProjectId, "0");
        if (null != pay0) {
            DynamicObjectCollection bidSections = pay0.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSections.size(); i++) {
                DynamicObjectCollection supllierEntrys = bidSections.get(i).getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supllierEntrys.size(); j++) {
                    DynamicObject entry = supllierEntrys.get(j);
                    Long paylistid = entry.getLong("paylistid");
                    // Each row's paylistid leads to its own list record, which is loaded and saved
                    // one at a time.
                    DynamicObject paylist = this.getPayListById(paylistid);
                    paylist.set("respbusiness", respbusiness);
                    BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                            paylist
                    });
                }
            }
            pay0.set("respbusiness", respbusiness);
            BusinessDataServiceHelper.save(payMainType, new DynamicObject[] {
                    pay0
            });
        }
        // The same steps are repeated for the deposit bill.
        DynamicObject pay1 = this.getPayByBidProjectIdAndType(bidProjectId, "1");
        if (null != pay1) {
            DynamicObjectCollection bidSections = pay1.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSections.size(); i++) {
                DynamicObjectCollection supllierEntrys = bidSections.get(i).getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supllierEntrys.size(); j++) {
                    DynamicObject entry = supllierEntrys.get(j);
                    Long paylistid = entry.getLong("paylistid");
                    DynamicObject paylist = this.getPayListById(paylistid);
                    paylist.set("respbusiness", respbusiness);
                    BusinessDataServiceHelper.save(payListMainType, new DynamicObject[] {
                            paylist
                    });
                }
            }
            pay1.set("respbusiness", respbusiness);
            BusinessDataServiceHelper.save(payMainType, new DynamicObject[] {
                    pay1
            });
        }
    }

}
