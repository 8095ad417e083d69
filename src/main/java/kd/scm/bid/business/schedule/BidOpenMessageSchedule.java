/*
 * Each run sends bid-opening messages for projects whose opening time falls within the last ten
 * minutes. One query returns bid_project records where any of the three opening times lies between
 * ten minutes ago and now. Each project is then checked again against the time field that its
 * doctype and bidopentype select, and a message type is passed to BidOpenServiceImpl.sendMessage.
 * Nothing here records that a message was sent, so every run that finds a time inside its window
 * sends again.
 */
package kd.scm.bid.business.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;

/**
 * 开标时间到达后的10分钟内，发送开标即时消息
 * */
public class BidOpenMessageSchedule extends AbstractTask{

    /**
     * A single service instance is created per task object and reused for every project in the
     * loop.
     */
    private final BidOpenServiceImpl bidOpenServiceImpl = new BidOpenServiceImpl();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Calendar calendar = Calendar.getInstance();
        // For example, a run at 10:00 gives a window starting at 09:50, and each check requires
        // the time to be earlier than the moment that check runs.
        calendar.add(Calendar.MINUTE, -10);
        Date time = calendar.getTime();// 10分钟前时间
        QFilter techOpenFilter = new QFilter("techopenbidtime", QCP.large_equals,time);
        techOpenFilter.and(new QFilter("techopenbidtime", QCP.less_than, new Date()));
        QFilter busOpenFilter = new QFilter("busopenbidtime", QCP.large_equals,time);
        busOpenFilter.and(new QFilter("busopenbidtime", QCP.less_than, new Date()));
        QFilter unionOpenFilter = new QFilter("bidopentime", QCP.large_equals,time);
        unionOpenFilter.and(new QFilter("bidopentime", QCP.less_than, new Date()));
        // A project matches when any one of its three times is in the window, so the loop must
        // re-check the specific field, since the match may have come from a different time.
        QFilter allqFilter = techOpenFilter.or(busOpenFilter).or(unionOpenFilter);
        QFilter entityTypeFilter = new QFilter("entitytypeid", QCP.equals, "bid_project");


        DynamicObject[] projects = BusinessDataServiceHelper.load("bid_project", "id,name,doctype,bidopentype,techopenbidtime,busopenbidtime,bidopentime,memberentity,entitytypeid,respbusiness,user",
                new QFilter[] { allqFilter, entityTypeFilter });
        for (DynamicObject dynamicObject : projects) {
            if ("BUSSINESS".equals(dynamicObject.getString("doctype"))) { // 商务发标
                Date busopenbidtime = dynamicObject.getDate("busopenbidtime");// 商务开标时间
                // The query uses >= but this check uses >, so a time exactly equal to the window
                // start is loaded but gets no message.
                if (busopenbidtime != null && busopenbidtime.compareTo(time) > 0 && busopenbidtime.compareTo(new Date()) < 0){
                    bidOpenServiceImpl.sendMessage(dynamicObject,"BUSSINESS");
                }
            }else if ("MULTI".equals(dynamicObject.getString("doctype"))) { // 多标
                // Unified opening relies only on bidopentime and sends the "MULTI" type.
                if ("UNIONOPEN".equals(dynamicObject.getString("bidopentype"))) { // 统一开标
                    Date bidopentime = dynamicObject.getDate("bidopentime");// 统一开标时间
					if (bidopentime != null && bidopentime.compareTo(time) > 0 &&  bidopentime.compareTo(new Date()) < 0){
						bidOpenServiceImpl.sendMessage(dynamicObject,"MULTI");
					}
                } else if ("TECHBUSINESS".equals(dynamicObject.getString("bidopentype"))) { // 分开标
                    Date techopenbidtime = dynamicObject.getDate("techopenbidtime");// 技术开标时间
					if (techopenbidtime != null && techopenbidtime.compareTo(time) > 0 && techopenbidtime.compareTo(new Date()) < 0){
						bidOpenServiceImpl.sendMessage(dynamicObject,"TECHNICAL");
					}
					Date busopenbidtime = dynamicObject.getDate("busopenbidtime");// 商务开标时间
					if (busopenbidtime != null && busopenbidtime.compareTo(time) > 0 && busopenbidtime.compareTo(new Date()) < 0){
						bidOpenServiceImpl.sendMessage(dynamicObject,"BUSSINESS");
					}
                }
            }
		}
	}
}
