/*
 * Recomputes the IP-monitoring status of every bid_project record with status C. It reads the
 * organisation-wide scope parameter once and asks IPMonitorUtil to check each project against that
 * scope. It then saves the scope and a normal/unusual flag back on the project, one record at a
 * time.
 */
package kd.scm.bid.business.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.IPMonitorUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 判断IP是否异常
 */
public class BidIPMintor {



    public void BidIPMintorhistoryUpdate() throws KDException {
        BizLog.log("BidIPMintor updata start!");

        boolean isnormal = true;
        String ipscope = "thisbidding";
        // Parameter value "1" selects the current-bidding scope and any other non-null value
        // selects the history scope; with no value the default thisbidding stays.
        Object systemParameterValue = SystemParamHelper.getSystemParameterValue("bid", OrgUnitHelper.getRootOrgId(), "ip_monitor_scope");
        if (systemParameterValue != null) {
            ipscope = systemParameterValue.toString().equals("1") ? "thisbidding": "histbidding";
        }

        QFilter qFilter = new QFilter("billstatus", "=", "C");
        QFilter entityTypeFilter = new QFilter("entitytypeid", "=", "bid_project");
        // Only status C records of the bid_project entity type are loaded, newest audit date
        // first.
        DynamicObject[] load = BusinessDataServiceHelper.load("bid_project", "id,ipscope,ipstatus", new QFilter[]{qFilter, entityTypeFilter}, "auditdate Desc");
        for (DynamicObject dynamicObject : load) {
            //判断ip异常
            if ("thisbidding".equals(ipscope)) {
                isnormal = IPMonitorUtil.thisRange("bid", dynamicObject);
            } else {
                isnormal = IPMonitorUtil.histRange("bid", dynamicObject);
            }
            //更新ip异常状态
            dynamicObject.set("ipscope", ipscope);
            // A true result from IPMonitorUtil maps to normal, false to unusual.
            dynamicObject.set("ipstatus", isnormal ? "normal" : "unusual");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

    }
}
