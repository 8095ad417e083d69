/*
 * Backfills the business return-bid deadline on bid publish records. It picks records whose
 * billstatus is not "X", whose entity type is the publish entity, and whose project has doctype
 * "BUSSINESS". Where a record's own deadline is empty and the project has one, the project's value
 * is copied onto the record. Only the records changed this way are saved, and their count is
 * logged.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 仅商务发标的商务回标截止时间，回写为项目中的商务回标截止时间
 * */
public class BidOpenBusBackTimeSchedule extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        BizLog.log("仅商务发标商务回标截止时间调度计划开始");
        //处理历史数据
        String appId = getAppID();
        // getAppID supplies the prefix, so with "bid" the entity is "bid_bidpublish".
        String entiTypeId = appId + "_bidpublish";
        QFilter billStatusFilter = new QFilter("billstatus",QCP.not_equals, "X");
        QFilter entiTypeIdFilter = new QFilter("entitytypeid",QCP.equals, entiTypeId);
        QFilter bidProjectDocTypeFilter = new QFilter("bidproject.doctype",QCP.equals, "BUSSINESS");
        DynamicObject[] bidPublishs = BusinessDataServiceHelper.load(entiTypeId,
                "busbackbidtime, bidproject, bidproject.busbackbidtime", new QFilter[]{billStatusFilter,entiTypeIdFilter,bidProjectDocTypeFilter});
        List<DynamicObject> saveDynamicObjectList = new ArrayList<>();
        for (DynamicObject bidPublish : bidPublishs) {
            Date busBackBidTime = bidPublish.getDate("busbackbidtime");
            // Deadlines that are already set are never overwritten, so a repeated run changes only
            // records that are still empty.
            if (busBackBidTime == null){
                DynamicObject bidProject = bidPublish.getDynamicObject("bidproject");
                if (bidProject != null){
                    Date busbackbidtimePro = bidProject.getDate("busbackbidtime");
                    // If the project also has no deadline, the record is left out of the save
                    // list.
                    if (busbackbidtimePro != null){
                        bidPublish.set("busbackbidtime",busbackbidtimePro);
                        saveDynamicObjectList.add(bidPublish);
                    }
                }
            }
        }
        // The save is called even when the list is empty, in which case it gets an empty array.
        SaveServiceHelper.save(
                saveDynamicObjectList.toArray(new DynamicObject[0]));
        BizLog.log("仅商务发标商务回标截止时间调度计划结束"+"  "+"数量："+saveDynamicObjectList.size());
    }
    public String getAppID(){
        return "bid";
    }
}
