/*
 * Scheduled task that runs IP monitoring checks on audited bid projects and stores the result. It
 * skips projects that already have an audited decision older than one day. It first collects those
 * project ids from bid_decision and reads the scope from the ip_monitor_scope system parameter. It
 * then checks each remaining project through IPMonitorUtil and saves its scope and status. Errors
 * are logged and rethrown.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.IPMonitorUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * description: 中控台IP监控定时服务
 *
 */
public class BidCenterIPMonitSchedule extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            /*
             *  IP监控开始
             */
            BizLog.log(ResManager.loadKDString("IP监控开始", "BidCenterIPMonitSchedule_1", "scm-bid-business"));
            /*
             *  获取招标IP监控状态
             *  获取IP监控范围
             */

            Calendar cal = Calendar.getInstance();
            // 评标结束时间:获取的是前一天数据
            cal.add(Calendar.DATE, -1);
            // The cutoff is the current moment minus one calendar day. A run at 09:00 uses 09:00
            // of the previous day, so decisions audited within the last day do not yet exclude
            // their projects.
            Date time = cal.getTime();
            QFilter auditDateFilter = new QFilter("auditdate", "<", time);
            QFilter auditedFilter = new QFilter("billstatus", "=", "C");
            QFilter decisionTypeFilter = new QFilter("entitytypeid", "=", "bid_decision");
            DynamicObject[] decisions = BusinessDataServiceHelper.load("bid_decision", "bidproject.id", new QFilter[] {auditDateFilter, auditedFilter, decisionTypeFilter});
            List<Object> ids = new ArrayList<>(decisions.length);
            for (DynamicObject decision : decisions) {
                // 收集定标单所属项目的ID
                DynamicObject bidproject = decision.getDynamicObject("bidproject");
                if (bidproject != null) {
                    // Decisions with no linked project are skipped rather than adding a null id to
                    // the exclusion list.
                    ids.add(bidproject.getPkValue());
                }
            }

            // 循环保存监控结果
            boolean isnormal;
            String ipscope = "thisbidding";
            Object systemParameterValue = SystemParamHelper.getSystemParameterValue("bid", OrgUnitHelper.getRootOrgId(), "ip_monitor_scope");
            // 默认ip设置区间为中控台范围
            // 1：该单据所属业务单元  2：平台所有业务单元
            if (systemParameterValue != null) {
                // Value 1 selects thisbidding and any other non-null value selects histbidding. A
                // missing parameter keeps the thisbidding default.
                ipscope = systemParameterValue.toString().equals("1") ? "thisbidding" : "histbidding";
            }
            QFilter qFilter = new QFilter("billstatus", "=", "C");
            // Projects with a decision older than the cutoff are left out of the check, so their
            // last stored IP status stays as it is.
            QFilter projectIdFilter = new QFilter("id", "not in", ids);
            QFilter entityTypeFilter = new QFilter("entitytypeid", "=", "bid_project");
            DynamicObject[] load = BusinessDataServiceHelper.load("bid_project", "id,ipscope,ipstatus", new QFilter[] {qFilter, projectIdFilter, entityTypeFilter}, "auditdate Desc");

            /*
             * 判断 IP监控范围
             */
            for (DynamicObject dynamicObject : load) {
                if ("thisbidding".equals(ipscope)) {
                    isnormal = IPMonitorUtil.thisRange("bid", dynamicObject);

                } else {
                    isnormal = IPMonitorUtil.histRange("bid", dynamicObject);
                }
                dynamicObject.set("ipscope", ipscope);
                dynamicObject.set("ipstatus", isnormal ? "normal" : "unusual");
                // Saving one project per call means an exception part way through leaves the
                // earlier projects already updated before the rethrow.
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                String str = String
                        .format(ResManager.loadKDString("IP监控： %1$s状态为 %2$s", "BidCenterIPMonitSchedule_2", "scm-bid-business"), dynamicObject.getLong("id"), isnormal);
                BizLog.log(str);
            }
            /*
             * IP监控结束
             */
            BizLog.log(ResManager.loadKDString("IP监控结束", "BidCenterIPMonitSchedule_3", "scm-bid-business"));
        } catch (Exception e) {
            BizLog.log("BidCenterIPMonitSchedule setupdate:" + e.getMessage());
            // Unlike BidALLCenterIPMonitSchedule, this task rethrows, so the scheduler sees the
            // run as failed.
            throw e;
        }
    }
}
