// Stand-in for the Kingdee Cosmic platform: application parameters, read from the "bos_sysparameter" objects in the store (app, org, name, value).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The value of the app's parameter for the org (a row without org holds for every org); null when none is set. */
    public static Object getAppParameter(String appId, long orgId, String name) {
        QFilter app = new QFilter("app", "=", appId);
        QFilter key = new QFilter("name", "=", name);
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "value",
                new QFilter[]{app, key, new QFilter("org", "=", orgId)});
        if (row == null) {
            row = QueryServiceHelper.queryOne("bos_sysparameter", "value", new QFilter[]{app, key, QFilter.isNull("org")});
        }
        return row == null ? null : row.get("value");
    }
}
