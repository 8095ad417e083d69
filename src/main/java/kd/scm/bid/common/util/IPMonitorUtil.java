/*
 * Checks whether any IP address used by bidders on one project was also used by a different
 * supplier, either within the project's organization or across all organizations. Both public
 * methods call isNormal. It first collects the project's non-blank IPs from the tender app's
 * online-bid form. It then scans every online bid with those IPs in the given range and stops at
 * the first IP tied to two suppliers.
 */
package kd.scm.bid.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 投标IP监控：同一IP被不同供应商用来投标视为异常。
 * 投标记录为投标方应用的在线投标单（bid 对应 ten_online_bid，rebm 对应 resp_online_bid）的 bidproject、supplier、ip。
 */
public class IPMonitorUtil {

    /**
     * 范围为项目所属业务单元：与同组织各项目的投标比较；true 为正常
     */
    public static boolean thisRange(String appId, DynamicObject bidProject) {
        DynamicObject project = QueryServiceHelper.queryOne(appId + "_project", "id,org",
                new QFilter[]{new QFilter("id", "=", bidProject.getPkValue())});
        // When the project row is not found, orgId is null and the range filter compares
        // bidproject.org with null.
        Object orgId = project == null ? null : project.get("org");
        return isNormal(appId, bidProject.getPkValue(), new QFilter("bidproject.org", "=", orgId));
    }

    /**
     * 范围为平台所有业务单元：与所有项目的投标比较；true 为正常
     */
    public static boolean histRange(String appId, DynamicObject bidProject) {
        return isNormal(appId, bidProject.getPkValue(), null);
    }

    private static boolean isNormal(String appId, Object projectId, QFilter rangeFilter) {
        String bidForm = getTenderAppId(appId) + "_online_bid";
        Set<String> ips = new HashSet<>();
        for (DynamicObject bid : QueryServiceHelper.query(bidForm, "ip", new QFilter[]{new QFilter("bidproject", "=", projectId)})) {
            if (StringUtils.isNotBlank(bid.getString("ip"))) {
                ips.add(bid.getString("ip"));
            }
        }
        // With no recorded IP there is nothing to compare, so the project counts as normal.
        if (ips.isEmpty()) {
            return true;
        }
        Map<String, Set<Object>> ipSuppliers = new HashMap<>();
        for (DynamicObject bid : QueryServiceHelper.query(bidForm, "ip,supplier",
                new QFilter[]{new QFilter("ip", "in", ips), rangeFilter})) {
            Set<Object> suppliers = ipSuppliers.computeIfAbsent(bid.getString("ip"), key -> new HashSet<>());
            suppliers.add(bid.getString("supplier"));
            // Example: bids from S1 and S1 on IP x keep the set at size 1; a later bid from S2 on
            // IP x raises it to 2 and returns false. The project's own bids are part of this scan.
            if (suppliers.size() > 1) {
                return false;
            }
        }
        return true;
    }

    private static String getTenderAppId(String appId) {
        // Only "bid" maps to "ten"; every other appId, rebm included, maps to "resp".
        return "bid".equals(appId) ? "ten" : "resp";
    }
}
