/*
 * Runs pending upgrade jobs listed in the app's scan-schedule table. Each record not flagged as
 * executed, or never run (zero rounds), is processed. Its serviceclassname is loaded by
 * reflection, a new instance is created, and mmethodname is invoked on it. The outcome is then
 * written back through updateScheduleState. A failing job is logged and recorded as failed, and
 * the remaining records still run.
 */
package kd.scm.bid.business.schedule;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BidScanAllAndExcuteSchedule extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String format = getCurrendDate();
        // The OR means a record flagged as executed but with zero rounds is still picked up, and a
        // failed one is retried on every run.
        QFilter qFilter = new QFilter("isexcutflag", "=", Boolean.FALSE).or(new QFilter("excuterouds", "=", 0));

        DynamicObject[] schedules = BusinessDataServiceHelper.load(getTable(), "id,billno,serviceclassname,mmethodname,excuterouds,executedate,appid", new QFilter[]{qFilter});
        if (schedules == null || schedules.length == 0) {
            BizLog.log("BidScanAllAndExcuteSchedule Excute Date = " + format + ",has not data is excute!");
            return;
        }

        String code = "";
        String className = "";
        String methodName = "";
        for (DynamicObject schedule : schedules) {
            boolean isexcuteFlag = true;
            try {
                code = schedule.getString("billno");
                className = schedule.getString("serviceclassname");
                methodName = schedule.getString("mmethodname");

                invokeMethod(className, methodName, code);
            } catch (Exception e) {
                isexcuteFlag = false;
                BizLog.log("BidScanAllAndExcuteSchedule code = " + code + ",e.message = " + e.getMessage());
            }

            // This runs for every record, whether it succeeded or failed. The record is looked up
            // again by billno, so records that share a billno all update the first match.
            updateScheduleState(code, isexcuteFlag);
        }
    }

    public void invokeMethod(String className, String method, String code) throws Exception {
        Class clazz = Class.forName(className);
        Method excuteMethod =null;
        // Billnos ending in "BidingUpdate" name a method that takes one String, which receives
        // getAppId(). All other methods must take no arguments and be public, because getMethod
        // only finds public methods. The class needs an accessible no-arg constructor.
        if(code.endsWith("BidingUpdate")){
            excuteMethod =clazz.getMethod(method,String.class);
            excuteMethod.invoke(clazz.newInstance(),getAppId());
        }else {
             excuteMethod =clazz.getMethod(method);
            excuteMethod.invoke(clazz.newInstance());
        }
    }

    public String getTable() {
        return "bid_scan_schedule";
    }

    public String getAppId() {
        return "bid";
    }

    public String getCurrendDate() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Updates only the first record with this billno. It sets the flag and the current time and
     * raises excuterouds by one. If nothing matches, only a log line is written.
     */
    public void updateScheduleState(String billno, boolean isexcutflag) {
        QFilter qFilter = new QFilter("billno", "=", billno);

        DynamicObject[] schedules = BusinessDataServiceHelper.load(getTable(), "id", new QFilter[]{qFilter});
        String format = getCurrendDate();
        if (schedules == null || schedules.length == 0) {
            BizLog.log("BidScanAllAndExcuteSchedule has null billno = " + billno + ",Date = " + format);
            return;
        }
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(schedules[0].getPkValue(), getTable());
        int excuterouds = loadSingle.getInt("excuterouds");
        ++excuterouds;
        loadSingle.set("isexcutflag", isexcutflag);
        loadSingle.set("executedate", new Date());
        loadSingle.set("excuterouds", excuterouds);
        SaveServiceHelper.save(new DynamicObject[]{loadSingle});
    }
}
