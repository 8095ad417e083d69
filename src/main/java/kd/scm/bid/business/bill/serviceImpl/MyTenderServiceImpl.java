/*
 * Finds tender records (ten_mytender) for a bid project and supplier, and keeps their tender and
 * section statuses in line with the project's bid-opening deadline. refreshMyTenderBiddingStatus
 * first marks pretendered records whose deadline has passed as untendered and saves them. It then
 * calls notTenderSetStatus, which moves untendered or rejected records back to pretendered while
 * the deadline is still ahead or unset. In both directions, sections marked uninvited keep that
 * status.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;

/**
 * 我的投标接口功能
 */
public class MyTenderServiceImpl implements IMyTenderService {
    @Override
    public DynamicObject getMyTenderByBidProjectAndSupplier(Long bidProjectID, Long supplierID){
        Map<Object, DynamicObject> myTenderMap = BusinessDataServiceHelper.loadFromCache(
                EntityMetadataCache.getDataEntityType("ten_mytender"),
                new QFilter[]{
                        new QFilter("bidproject", "=", bidProjectID),
                        new QFilter("supplier", "=", supplierID)});
        // When several records match, the one returned depends on the map's iteration order; when
        // none match, the result is null.
        return myTenderMap.isEmpty() ? null : myTenderMap.values().toArray(new DynamicObject[myTenderMap.size()])[0];
    }

    /**
     * Returns an empty array when nothing matches.
     */
    @Override
    public DynamicObject[] getMyTenderByBidProjectAndSupplier(Long bidProjectID, Set<Long> supplierIDs){
        return BusinessDataServiceHelper.loadFromCache(
                EntityMetadataCache.getDataEntityType("ten_mytender"),
                new QFilter[]{
                        new QFilter("bidproject", "=", bidProjectID),
                        new QFilter("supplier", "in", supplierIDs)})
        .values().toArray(new DynamicObject[0]);
    }

    @Override
    public void refreshMyTenderBiddingStatus(Object projectId) {
        // Selects only the pretendered records of this project whose bid-opening deadline is
        // before the current time.
        DynamicObjectCollection myTenders = ORM.create().query("ten_mytender", "id,tenderstatus,entry.id,entry.sectionstatus", new QFilter[]{
                new QFilter("bidproject.id", "=",projectId),
                new QFilter("bidproject.bidopendeadline", "<",new Date()),
                new QFilter("tenderstatus", "=", MyTenderStatus.PRETENDERED)
        });
        // Returning here also skips notTenderSetStatus, so the reset pass runs only when this pass
        // found records to expire.
        if (myTenders.isEmpty()) {
            return;
        }
        myTenders.forEach(myTender -> {
           myTender.set("tenderstatus",MyTenderStatus.UNTENDERED);
           for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
               // Sections whose status equals the uninvited value keep it; every other section
               // follows the tender status.
               if(!myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNINVITED.getValue())) {
                   myTenderEntry.set("sectionstatus",MyTenderStatus.UNTENDERED);
               }
           }
        });
        // Saved before the reset pass so that pass queries the updated statuses. The two passes
        // filter on opposite sides of the current time, so a deadline that is set puts a record in
        // at most one of them.
        ORM.create().update( myTenders.toArray(new DynamicObject[0]));
        notTenderSetStatus(projectId);
    }
    public void notTenderSetStatus(Object projectId) {
        QFilter status = new QFilter("tenderstatus", "=", MyTenderStatus.UNTENDERED);
        status.or(new QFilter("tenderstatus", "=", MyTenderStatus.REJECTION));
        DynamicObjectCollection myTenders = ORM.create().query("ten_mytender", "id,tenderstatus,bidproject.id,bidproject.bidopendeadline,entry.id,entry.sectionstatus", new QFilter[]{
                new QFilter("bidproject.id", "=",projectId),
                new QFilter("bidproject.bidopendeadline", ">",new Date()).or("bidproject.bidopendeadline", "is null",null),
                status
        });
        if (myTenders.isEmpty()) {
            return;
        }
        for (DynamicObject myTender : myTenders) {
            DynamicObject bidProject = myTender.getDynamicObject("bidproject");
            Object bidOpenDeadline = bidProject.get("bidopendeadline");
            // With an unset deadline, the record is reset only if the project has no opened
            // bid-opening bill; with a future deadline, it is always reset.
            if(bidOpenDeadline == null) {
                this.resetToPretenderedUnlessOpened(myTender,bidProject);
            }else {
                this.resetToPretendered(myTender);
            }
        }
        //保存结果
        ORM.create().update( myTenders.toArray(new DynamicObject[0]));
    }

    /**
     * 将投标状态及未邀请以外的标段状态重置为 PRETENDERED
     */
    private void resetToPretendered(DynamicObject myTender) {
        myTender.set("tenderstatus",MyTenderStatus.PRETENDERED);
        for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
            if(!myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNINVITED.getValue())) {
                myTenderEntry.set("sectionstatus",MyTenderStatus.PRETENDERED);
            }
        }
    }

    /**
     * 标段不存在状态为 O 的开标单时，将投标状态重置为 PRETENDERED
     */
    private void resetToPretenderedUnlessOpened(DynamicObject myTender, DynamicObject bidProject) {
        // Looks up this project's bid-opening bills whose status is the open value.
        DynamicObject[] bidOpenArr = ORM.create().query("bid_bidopen", new QFilter[]{
                new QFilter("bidproject", "=", bidProject.getPkValue()),
                new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())
        }).toArray(new DynamicObject[0]);
        if(bidOpenArr == null || bidOpenArr.length == 0) {
            myTender.set("tenderstatus", MyTenderStatus.PRETENDERED);
            for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                if(!myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNINVITED.getValue())) {
                    myTenderEntry.set("sectionstatus",MyTenderStatus.PRETENDERED);
                }
            }
        }
    }
}
