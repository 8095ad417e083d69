// Stand-in for the Kingdee Cosmic platform: flat query rows (one per entry row where an entry field is selected) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String[]> columns = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words[words.length - 1];
            columns.put(alias.toLowerCase(), words[0].toLowerCase().split("\\."));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.find(entity, filters, orderBy, -1)) {
            List<String> chain = entryChain(obj, columns);
            Map<Integer, DynamicObject> bound = new LinkedHashMap<>();
            bound.put(0, obj);
            expand(obj, chain, 0, bound, columns, rowType, rows);
        }
        // The platform sorts in the database by the order-by field. This stub re-sorts the flat
        // rows only when that field is one of the selected aliases; otherwise the rows keep the
        // object order that DataStore.find gave.
        if (orderBy != null && columns.containsKey(orderBy.trim().split("\\s+")[0].toLowerCase())) {
            DataStore.sort(rows, orderBy);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        out.addAll(rows);
        return out;
    }

    /** The longest run of entry keys (e.g. [bidsection, supplierentry]) that a selected path walks through. */
    private static List<String> entryChain(DynamicObject obj, Map<String, String[]> columns) {
        List<String> best = new ArrayList<>();
        for (String[] path : columns.values()) {
            List<String> chain = new ArrayList<>();
            DynamicObject at = obj;
            for (int i = 0; i < path.length - 1 && at != null; i++) {
                Object v = at.getValues().get(path[i]);
                if (!(v instanceof DynamicObjectCollection)) {
                    break;
                }
                chain.add(path[i]);
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                at = c.isEmpty() ? null : c.get(0);
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    private static void expand(DynamicObject at, List<String> chain, int depth, Map<Integer, DynamicObject> bound,
                               Map<String, String[]> columns, DynamicObjectType rowType, List<DynamicObject> rows) {
        if (depth == chain.size()) {
            rows.add(row(bound, columns, rowType));
            return;
        }
        DynamicObjectCollection entry = at.getDynamicObjectCollection(chain.get(depth));
        if (entry.isEmpty()) {
            rows.add(row(bound, columns, rowType));
            return;
        }
        for (DynamicObject r : entry) {
            Map<Integer, DynamicObject> next = new LinkedHashMap<>(bound);
            next.put(depth + 1, r);
            expand(r, chain, depth + 1, next, columns, rowType, rows);
        }
    }

    private static DynamicObject row(Map<Integer, DynamicObject> bound, Map<String, String[]> columns, DynamicObjectType rowType) {
        DynamicObject main = bound.get(0);
        DynamicObject row = new DynamicObject(rowType);
        for (Map.Entry<String, String[]> c : columns.entrySet()) {
            String[] path = c.getValue();
            int skip = 0;
            DynamicObject from = main;
            // start from the deepest bound entry row that the path runs through
            DynamicObject at = main;
            for (int i = 0; i < path.length - 1 && at != null; i++) {
                Object v = at.getValues().get(path[i]);
                if (!(v instanceof DynamicObjectCollection) || !bound.containsKey(i + 1)) {
                    break;
                }
                at = bound.get(i + 1);
                from = at;
                skip = i + 1;
            }
            String[] rest = new String[path.length - skip];
            System.arraycopy(path, skip, rest, 0, rest.length);
            List<Object> found = QFilter.pathValues(from, rest, 0);
            Object v = found.isEmpty() ? null : found.get(0);
            row.getValues().put(c.getKey(), v instanceof DynamicObjectCollection ? null : QFilter.normalize(v));
        }
        return row;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity) != null;
    }
}
