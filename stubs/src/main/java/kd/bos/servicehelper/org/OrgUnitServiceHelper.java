// Stand-in for the Kingdee Cosmic platform: organisations, read from the "bos_org_structure" objects in the store (org, parent, view).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** A filter on "bos_org" for the orgs of the default view of that type (view.treetype, view.isdefault). */
    public static QFilter getBizOrgFilter(String viewNumber) {
        List<Object> orgIds = new ArrayList<>();
        QFilter[] filters = {new QFilter("view.isdefault", "=", Boolean.TRUE), new QFilter("view.treetype", "=", viewNumber)};
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", filters)) {
            orgIds.add(row.get("org"));
        }
        return new QFilter("id", "in", orgIds);
    }

    /** The org of the structure row that has no parent; 0 when the store holds no org tree. */
    public static long getRootOrgId() {
        QFilter noParent = new QFilter("parent", "=", 0L).or(QFilter.isNull("parent"));
        DynamicObject root = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[]{noParent});
        return root == null ? 0L : root.getLong("org");
    }
}
