/*
 * One-off upgrade task that rewrites the status and bill number of every announcement and saves
 * them all in a single call. Each record's bill number becomes its creation time in epoch
 * milliseconds as decimal text, and the publish status is derived from the bill status.
 */
package kd.scm.bid.business.schedule;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: 招标公告状态数据升级
 */
public class BidAnnouncementUpdateSchedule extends AbstractTask {


    /**
     * description: 招标公告状态数据升级
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            long start = System.currentTimeMillis();
            BizLog.log("start announcement Upgrade  ");
            // The empty filter array loads all announcements, not a subset.
            DynamicObject[] announcementList = BusinessDataServiceHelper.load("bid_announcement", "publishstatus,billstatus,billno,createtime", new QFilter[] {});
            if (announcementList == null || announcementList.length == 0) {
                BizLog.log("announcement data not exist");
            }
            Arrays.stream(announcementList).forEach(item -> {

                String billstatus = item.getString("billstatus");
                Long createtime = item.getDate("createtime").getTime();
                item.set("billno", createtime.toString());
                // Bill status A maps to publish status N. Any other bill status maps to publish
                // status L and is forced to C, so after the run every record is either A or C.
                if (billstatus.equals("A")) {
                    item.set("publishstatus", "N");
                } else {
                    item.set("publishstatus", "L");
                    item.set("billstatus", "C");
                }
            });

            SaveServiceHelper.save(announcementList);
            long time = System.currentTimeMillis() - start;
            BizLog.log("end hao shi ms: " + time);
            BizLog.log("success！");

        } catch (Exception e) {
            BizLog.log("update paydata setupdate:" + e.getMessage());
            // Rethrowing after logging lets the scheduler record the run as failed.
            throw e;
        }

    }


}
