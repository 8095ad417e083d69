// Stand-in for the Kingdee Cosmic platform: function permissions, granted by "perm_funcperm" records in the store (user, org, entity, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** 1 where the user holds the permission item on the entity in the org, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String entity, String permItemId) {
        boolean granted = QueryServiceHelper.exists("perm_funcperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("org", "=", orgId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItemId)});
        return granted ? 1 : 0;
    }
}
