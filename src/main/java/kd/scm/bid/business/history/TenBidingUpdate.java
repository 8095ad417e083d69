/*
 * Re-runs the upgrade of tender bid data for one application. It first deletes the history-flagged
 * online bids of that application's projects, together with their detail rows. It then runs
 * BidingUpCall and MyTenderUpDataCall in turn on the calling thread, the second with an app id and
 * project-type filter chosen from the argument. Any failure in these steps is logged and rethrown
 * as KDBizException.
 */
package kd.scm.bid.business.history;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scm.bid.business.history.call.BidingUpCall;
import kd.scm.bid.business.history.call.MyTenderUpDataCall;

/**
 * 投标单历史数据升级：清除历史投标单后，重新处理项目绑定的投标单数据
 */
public class TenBidingUpdate {


    /**
     * Shared fixed pool of 10 threads, created once when the class is loaded.
     */
    private static final ThreadPool exec = ThreadPools.getOrCreateFixedThreadPool("TenBidingUpdate", 10);



    public void historyUpdateBusiness(String appIdAppName){
        BizLog.log("TenBidingUpdate updata start!");

        //清除历史投标单及其分录
        DynamicObject[] loads = BusinessDataServiceHelper.load("ten_online_bid", "id", new QFilter[] {
                new QFilter("ishistory", "=", "1"),
                new QFilter("bidproject.entitytypeid", "=", appIdAppName + "_project"),
        });
        if(loads != null && loads.length > 0){
            try{
                // Detail rows are deleted before their headers, both filtered by the same set of
                // primary keys.
                Set<Object> onlineBidIds = Arrays.stream(loads).map(load -> load.getPkValue()).collect(Collectors.toSet());
                DeleteServiceHelper.delete("ten_online_bid_detail", new QFilter[] {new QFilter("onlinebidid", "in", onlineBidIds)});
                DeleteServiceHelper.delete("ten_online_bid", new QFilter[] {new QFilter("id", "in", onlineBidIds)});
            }catch (Exception e){
                String message = e.getMessage();
                BizLog.log(message);
                throw new KDBizException(message);
            }
        }


        String tempAppId = "ten";
        QFilter entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "bid_project");
        // Only the exact value bid keeps ten and the bid_project filter; any other argument
        // switches to resp and the rebm_project filter.
        if(!StringUtils.equals(appIdAppName, "bid")) {
            entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "rebm_project");
            tempAppId = "resp";
        }


        //处理没有绑定投标单投标项目的  并更新投标单
        BidingUpCall bidingUpCall = new BidingUpCall();
        bidingUpCall.setAppIdAppName(appIdAppName);
        try {
            // call() runs synchronously, so BidingUpCall finishes before MyTenderUpDataCall
            // starts.
            bidingUpCall.call();
        } catch (Exception exception) {
            exception.printStackTrace();
            BizLog.log(exception.getMessage());
            throw new KDBizException(exception.getMessage());
        }

        MyTenderUpDataCall myTenderUpDataCall = new MyTenderUpDataCall();
        myTenderUpDataCall.setTempAppId(tempAppId);
        myTenderUpDataCall.setEntityIdQFilter(entityIdQFilter);
        try {
            myTenderUpDataCall.call();
        } catch (Exception exception) {
            exception.printStackTrace();
            BizLog.log(exception.getMessage());
            throw new KDBizException(exception.getMessage());
        }
        BizLog.log("TenBidingUpdate updata end!");
    }


}
