/*
 * Keeps supplier tender records and bid-opening records in step with tender deadlines, first for
 * the "rebm" application and then for "bid". For each application, dealData finds tender records
 * still waiting after their deadline on projects with no opened bid. It marks their waiting
 * sections as not tendered, recomputes each record's overall status and flags the matching
 * supplier rows on the bid-opening form. It then runs the reverse pass for not-tendered records
 * whose deadline lies in the future, restoring their sections and clearing only the flags this job
 * set. Rows are matched across the two forms by a key of project id, section name and supplier id.
 */
package kd.scm.bid.business.schedule.untender;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BidBackTypeEnum;
import kd.scm.bid.common.enums.MyTenderStatus;

/**
 * @description:逾期未投标定时任务
 */
public class BidUnTenderTask extends AbstractTask {

    /**
     * Both applications run in a fixed order inside one try, so if the "rebm" pass throws, the
     * "bid" pass is skipped and the exception is logged and rethrown so the scheduler sees the run
     * fail.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        try {
            BizLog.log("弃标状态更新定时任务开始执行");
            dealData("rebm");
            //标准招标
            dealData("bid");
            BizLog.log("弃标状态更新定时任务执行结束");
        } catch (Exception e) {
            BizLog.log("弃标状态更新定时任务执行失败：" + e.getMessage());
            throw e;
        }
    }


    /**
     * The overdue pass must run before the restore pass: records it saves as not tendered are past
     * their deadline, and the restore query needs the current time strictly before the deadline,
     * so they are not picked back up in the same run.
     */
    public void dealData(String appId) {
        //处理逾期未投标
        //查询投标单，投标状态：待投标，已过截止时间，未开标
        DynamicObject[] toUnTenderArr = getToUnTenderData(appId);
        //参与认定逾期未投标的立项id
        //立项id_标段名称_供应商id
        Set<String> unTenderProjectSupplierSectionSet = new HashSet<>();
        //逾期未投标的立项id
        //目的缩小开标表单数据范围
        Set<Object> unTenderBidProjectIdList = new HashSet<>();
        // getToUnTenderData returns null rather than an empty array when nothing qualifies, so
        // both checks are needed.
        if (toUnTenderArr != null && toUnTenderArr.length > 0) {
            for (DynamicObject myTender : toUnTenderArr) {
                DynamicObject supplier = myTender.getDynamicObject("supplier");
                DynamicObject bidProject = myTender.getDynamicObject("bidproject");
                // A record without supplier or project cannot form a match key, so it is only
                // logged and its sections keep their status.
                if (supplier == null || bidProject == null) {
                    BizLog.log("逾期未投标，供应商为空或者立项为空：" + myTender.getPkValue());
                } else {
                    Object bidProjectId = bidProject.getPkValue();
                    Object supplierId = supplier.getPkValue();
                    DynamicObjectCollection myTenderSectionEntryCol = myTender.getDynamicObjectCollection("entry");
                    for (DynamicObject myTenderEntry : myTenderSectionEntryCol) {
                        //未受邀参与的标段不参与弃标计算
                        if (myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.PRETENDERED.getValue())) {
                            myTenderEntry.set("sectionstatus", MyTenderStatus.UNTENDERED);
                            String sectionName = myTenderEntry.getString("sectionname");
                            // Example: project 100, section "A" and supplier 7 give the key
                            // "100_A_7", which must equal the key built from the bid-opening form
                            // in updateBidOpenUnTenderStatus.
                            String key = bidProjectId + "_" + sectionName + "_" + supplierId;
                            unTenderProjectSupplierSectionSet.add(key);
                            unTenderBidProjectIdList.add(bidProjectId);
                        }
                    }
                }
            }
        }
        // Saves the section changes together with the recomputed header status; a null array is
        // skipped.
        updateMyTenderStatus(toUnTenderArr);
        // Called even when nothing was marked, in which case both sets are empty.
        updateBidOpenUnTenderStatus(appId, unTenderProjectSupplierSectionSet, unTenderBidProjectIdList, true);
        //处理取消逾期未投标
        DynamicObject[] toPreTenderArr = getToPreTenderData(appId);
        //参与撤销逾期未投标的立项+标段+供应商 组成的key
        Set<String> preTenderProjectSupplierSectionSet = new HashSet<>();
        //参与撤销逾期未投标的立项id
        Set<Object> preTenderBidProjectSet = new HashSet<>();
        if (toPreTenderArr != null && toPreTenderArr.length > 0) {
            for (DynamicObject myTender : toPreTenderArr) {
                DynamicObject supplier = myTender.getDynamicObject("supplier");
                // The project is not null-checked here as it is in the overdue pass, because
                // getToPreTenderData only returns records whose project is set.
                if (supplier != null) {
                    Object supplierId = supplier.getPkValue();
                    DynamicObjectCollection myTenderSectionEntryCol = myTender.getDynamicObjectCollection("entry");
                    for (DynamicObject myTenderEntry : myTenderSectionEntryCol) {
                        // Sections whose own untenderflag is true stay not tendered; only those
                        // without the flag go back to waiting.
                        if (myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNTENDERED.getValue()) && !myTenderEntry.getBoolean("untenderflag")) {
                            myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
                            Object bidProjectId = myTender.getDynamicObject("bidproject").getPkValue();
                            String sectionName = myTenderEntry.getString("sectionname");
                            String key = bidProjectId + "_" + sectionName + "_" + supplierId;
                            preTenderProjectSupplierSectionSet.add(key);
                            preTenderBidProjectSet.add(bidProjectId);
                        }
                    }
                }
            }
        }
        updateMyTenderStatus(toPreTenderArr);
        // With flag false, updateBidOpenUnTenderStatus resets only supplier rows whose
        // untendertype is "1".
        updateBidOpenUnTenderStatus(appId, preTenderProjectSupplierSectionSet, preTenderBidProjectSet, false);
    }

    /**
     * @description:获取逾期未投标的单据
     */
    public DynamicObject[] getToUnTenderData(String appId) {
        // Records are read from resp_mytender for "rebm" and from ten_mytender for any other
        // application id.
        String formId = "ten_mytender";
        if ("rebm".equals(appId)) {
            formId = "resp_mytender";
        }
        List<DynamicObject> resultList = new ArrayList<>();
        //查询投标单，投标状态：待投标，已过截止时间，未开标
        ArrayList<QFilter> toUnTenderQFilterList = new ArrayList<>();
        // The query selects only records whose header status is waiting; the deadline and
        // bid-opening checks follow in memory, with extra queries per record.
        toUnTenderQFilterList.add(new QFilter("tenderstatus", "=", MyTenderStatus.PRETENDERED));
        toUnTenderQFilterList.add(new QFilter("entitytypeid", "=", formId));
        //投标单
        DynamicObject[] toUnTenderArr = BusinessDataServiceHelper.load(formId,
                "id,supplier,backbidtype,bidproject,tenderstatus,entry.id,entry.sectionstatus,entry.sectionname", toUnTenderQFilterList.toArray(new QFilter[]{}));
        if (toUnTenderArr.length > 0) {
            Date date = new Date();
            for (DynamicObject myTender : toUnTenderArr) {
                String backbidtype = myTender.getString("backbidtype");
                DynamicObject bidProject = myTender.getDynamicObject("bidproject");
                //投标单对应的立项是否已开标 已经开标了就不算弃标了
                if (bidProject != null && !bidOpenFlag(bidProject)) {
                    // Reached only when the project is set and has no bid-opening record in status
                    // "O", because an opened bid no longer counts as a missed tender.
                    DynamicObjectCollection myTenderSectionEntryCol = myTender.getDynamicObjectCollection("entry");

                    for (DynamicObject myTenderEntry : myTenderSectionEntryCol) {
                        // The deadline depends only on the record's back-bid type and project, so
                        // every entry gets the same value; a null deadline never makes a record
                        // overdue.
                        Date backDeadLineDate = getBackDeadLineDate(backbidtype, bidProject.getPkValue());
                        if(backDeadLineDate != null) {
                            int compareTo = date.compareTo(backDeadLineDate);
                            // The record is taken once the current time is strictly after the
                            // deadline and at least one section is not uninvited; the break keeps
                            // it from being added more than once.
                            if (compareTo > 0 && !myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNINVITED.getValue())) {
                                resultList.add(myTender);
                                break;
                            }
                        }
                    }

                }
            }
        }
        if (!CollectionUtils.isEmpty(resultList)) {
            DynamicObject[] resultArray = new DynamicObject[resultList.size()];
            resultList.toArray(resultArray);
            return resultArray;
        } else {
            return null;
        }
    }

    /**
     * @description: 判断立项下是否存在状态为O的开标记录
     * @param bidProject 招标立项
     * @return: boolean
     */
    public static boolean bidOpenFlag(DynamicObject bidProject) {
        // Looks in the bid_bidopen form for any record of the project in status "O"; this form is
        // queried whichever application is being processed.
        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        qFilter.and(new QFilter("billstatus", "=", "O"));
        return QueryServiceHelper.exists("bid_bidopen", qFilter.toArray());
    }

    /**
     * @param projectSupplierSectionSet 逾期未投标或取消逾期未投标的立项_标段名称_供应商id
     * @param bidProjectIdList          逾期未投标或取消逾期未投标的立项id
     * @param flag                      是否逾期未投标  true 是 false 否
     * @return: void
     * @description: 更新开标表单上的弃标状态
     */
    public void updateBidOpenUnTenderStatus(String appId, Set<String> projectSupplierSectionSet, Set<Object> bidProjectIdList, boolean flag) {
        //招标立项
        String bidProjectField = "bidproject";
        //开标表单
        String selectBidOpenProperties = "id,billstatus,bidproject,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier, supplierentry.supplier_isinvalid,supplierentry.untenderflag,supplierentry.untendertype,supplierentry.untenderreason, supplierentry.untenderfile";
        // Loads the application's own bid-opening form, such as bid_bidopen for "bid", limited to
        // the given projects and skipping records in status "X" or "XX".
        DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + "_bidopen",
                selectBidOpenProperties,
                new QFilter[]{new QFilter(bidProjectField, "in", bidProjectIdList), new QFilter("billstatus", "not in", new String[]{"X", "XX"})});
        if (bidOpenArray != null && bidOpenArray.length > 0) {
            BizLog.log("逾期未投标，开始更新开标表单上的弃标状态");
            for (DynamicObject bidOpen : bidOpenArray) {
                Object bidProjectId = bidOpen.getDynamicObject(bidProjectField).getPkValue();
                String opnBillStatus = bidOpen.getString("billstatus");
                // Supplier rows sit under each section, so the key takes the section name from the
                // bid-opening section and the project from the record header.
                DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidSection : bidSectionColl) {
                    //标段名称
                    String sectionName = bidSection.getString("sectionname");
                    DynamicObjectCollection supplierEntryCollection = bidSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryCollection) {
                        Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
                        //供应商是否作废
                        Boolean supplierInvalidFlag = supplierEntry.getBoolean("supplier_isinvalid");
                        String unTenderType = supplierEntry.getString("untendertype");
                        String key = bidProjectId + "_" + sectionName + "_" + supplierId;
                        //供应商未作废，且在本次处理的立项_标段名称_供应商id中
                        if (projectSupplierSectionSet.contains(key) && !supplierInvalidFlag) {
                            // Rows whose supplier is marked invalid are never changed in either
                            // direction; with flag false only rows of untendertype "1" are reset,
                            // so rows made not tendered in any other way keep their values.
                            if (flag) {
                                BizLog.log("逾期未投标，更新开标表单id：" + bidOpen.getPkValue() + " 标段名称：" + sectionName + " 供应商id：" + supplierId);
                                // Marking a row overdue sets type "1", raises the flag, empties
                                // the four supplier attachment lists and stores a localized
                                // reason; type "1" is what the restore branch later looks for.
                                supplierEntry.set("untendertype", "1");
                                supplierEntry.set("untenderflag", Boolean.TRUE);
                                DynamicObjectCollection techAttachColl = supplierEntry.getDynamicObjectCollection("supplier_techattach");
                                techAttachColl.clear();
                                DynamicObjectCollection comAttachColl = supplierEntry.getDynamicObjectCollection("supplier_comattach");
                                comAttachColl.clear();
                                DynamicObjectCollection tenAttachColl = supplierEntry.getDynamicObjectCollection("supplier_tenattach");
                                tenAttachColl.clear();
                                DynamicObjectCollection otherAttachColl = supplierEntry.getDynamicObjectCollection("supplier_otherattach");
                                otherAttachColl.clear();
                                supplierEntry.set("untenderreason", ResManager.loadKDString("逾期未投标","BidUnTenderTask_0","scm-bid-business",new Object[0]));
                            } else {
                                //只还原之前被认定为逾期未投标的记录
                                if ("1".equals(unTenderType)) {
                                    BizLog.log("更新弃标信息，更新开标表单id：" + bidOpen.getPkValue() + " 标段名称：" + sectionName + " 供应商id：" + supplierId);
                                    supplierEntry.set("untendertype", null);
                                    supplierEntry.set("untenderflag", Boolean.FALSE);
                                    supplierEntry.set("untenderreason", null);
                                }
                            }
                        }
                    }
                }
            }
            // Saves every loaded bid-opening record, whether or not any of its rows changed.
            SaveServiceHelper.save(bidOpenArray);
        }
    }

    /**
     * @description: 获取应该取消逾期未投标的投标单
     * 条件：已弃标 未开标 未过投标截止时间（无截止时间时不存在开标记录）
     */
    public DynamicObject[] getToPreTenderData(String appId) {
        // Uses the same form choice as getToUnTenderData but filters only on header status not
        // tendered, without the entity type filter used there.
        String formId = "ten_mytender";
        if ("rebm".equals(appId)) {
            formId = "resp_mytender";
        }
        List<DynamicObject> resultList = new ArrayList<>();
        //查询投标单，投标状态：已弃标
        ArrayList<QFilter> toPreTenderQFilterList = new ArrayList<>();
        toPreTenderQFilterList.add(new QFilter("tenderstatus", "=", MyTenderStatus.UNTENDERED));
        //投标单
        DynamicObject[] untenderedArr = BusinessDataServiceHelper.load(formId,
                "id,supplier,backbidtype,bidproject,tenderstatus,entry.id,entry.sectionstatus,entry.sectionname,entry.untenderflag", toPreTenderQFilterList.toArray(new QFilter[]{}));
        if (untenderedArr.length > 0) {
            Date date = new Date();
            for (DynamicObject myTender : untenderedArr) {
                String backbidtype = myTender.getString("backbidtype");
                DynamicObject bidProject = myTender.getDynamicObject("bidproject");
                //投标单对应的立项是否已开标 已经开标了就不算弃标了
                if (bidProject != null && !bidOpenFlag(bidProject)) {
                    Date backDeadLineDate = getBackDeadLineDate(backbidtype, bidProject.getPkValue());
                    if(backDeadLineDate != null) {
                        int compareTo = date.compareTo(backDeadLineDate);
                        // Only a deadline strictly in the future restores the record; at the exact
                        // deadline moment neither this pass nor the overdue pass selects it.
                        if (compareTo < 0) {
                            resultList.add(myTender);
                        }
                    }else{
                        // 过滤存在开标记录的立项
                        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
                        qFilter.and(new QFilter("billstatus", "=", "O"));
                        boolean isHasOpen = QueryServiceHelper.exists("bid_bidopen", qFilter.toArray());
                        if (!isHasOpen) {
                            resultList.add(myTender);
                        }
                    }

                }
            }
        }
        // As in getToUnTenderData, an empty result comes back as null.
        if (!CollectionUtils.isEmpty(resultList)) {
            DynamicObject[] resultArray = new DynamicObject[resultList.size()];
            resultList.toArray(resultArray);
            return resultArray;
        } else {
            return null;
        }
    }

    /**
     * @description: 根据投标类型获取对应的投标截止时间
     * @return: java.util.Date
     * @params: backBidType 投标类型
     * @params: projectId 立项id
     */
    public static Date getBackDeadLineDate(String backBidType, Object projectId) {
        // Loads the project from bid_project on every call; combined technical and business
        // back-bid uses bidopendeadline, technical uses techbackbidtime, business uses
        // busbackbidtime, and any other type, including null, gives null.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId, "bid_project", "bidopendeadline,techbackbidtime,busbackbidtime");
        if (BidBackTypeEnum.TECHANDBUSS.getValue().equals(backBidType)) {
            return bidProject.getDate("bidopendeadline");
        } else if (BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
            return bidProject.getDate("techbackbidtime");
        } else if (BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)) {
            return bidProject.getDate("busbackbidtime");
        }
        return null;
    }

    /**
     * @description:更新投标单的投标状态
     * @return: void
     */
    public void updateMyTenderStatus(DynamicObject[] toUpdateMyTenderArray) {
        //更新投标单的状态
        if (toUpdateMyTenderArray != null && toUpdateMyTenderArray.length > 0) {
            // One list is reused and cleared for each record, so statuses from one record do not
            // leak into the next.
            List<String> sectionStatusList = new ArrayList<>(20);
            for (DynamicObject myTender : toUpdateMyTenderArray) {
                DynamicObjectCollection myTenderSectionEntryCol = myTender.getDynamicObjectCollection("entry");
                sectionStatusList.clear();
                for (DynamicObject myTenderSectionEntry : myTenderSectionEntryCol) {
                    String sectionStatus = myTenderSectionEntry.getString("sectionstatus");
                    sectionStatusList.add(sectionStatus);
                }
                // Header status follows section statuses by priority: any waiting section makes
                // the record waiting, otherwise any tendered section makes it tendered, otherwise
                // not tendered. For example, not tendered plus tendered gives tendered, and a
                // record with no entries becomes not tendered.
                if (sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())) {
                    //有一个参与标段是待投标 就是待投标
                    myTender.set("tenderstatus", MyTenderStatus.PRETENDERED);
                } else if (!sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue()) && sectionStatusList.contains(MyTenderStatus.TENDERED.getValue())) {
                    //自己的参与标段 都没有待投标的，并且有已投标 就是已投标
                    myTender.set("tenderstatus", MyTenderStatus.TENDERED);
                } else {
                    myTender.set("tenderstatus", MyTenderStatus.UNTENDERED);
                }

            }
            // One save call covers all records in the array.
            SaveServiceHelper.save(toUpdateMyTenderArray);
        }
    }
}
