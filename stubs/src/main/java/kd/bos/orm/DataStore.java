// Stand-in for the Kingdee Cosmic platform: the in-memory store behind every entity service (one per JVM).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class DataStore {

    /** form id -> pk text -> stored object */
    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
    /** pk text -> stored object, over every form */
    private static final Map<String, DynamicObject> BY_PK = new LinkedHashMap<>();

    public static synchronized void clear() {
        TABLES.clear();
        BY_PK.clear();
    }

    /** Every stored object by form id (the store's own objects: read, don't change). */
    public static synchronized Map<String, List<DynamicObject>> all() {
        Map<String, List<DynamicObject>> out = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> out.put(k, new ArrayList<>(v.values())));
        return out;
    }

    /** The table of a form: a rebm_ form keeps its bills in the bid_ form's table; an F7 view reads the table of the entity it shows. */
    private static String table(String form) {
        String f = form.toLowerCase();
        if ("bidproject_f7".equals(f) || "rebm_bidproject_f7".equals(f)) {
            return "bid_project";
        }
        f = f.endsWith("_f7") ? f.substring(0, f.length() - 3) : f;
        return f.startsWith("rebm_") ? "bid_" + f.substring(5) : f;
    }

    private static String key(Object pk) {
        return pk == null ? null : pk.toString();
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk.toString()) || "0".equals(pk.toString());
    }

    /** A reference's stored object (a copy) where the store holds one; else the reference itself. */
    public static synchronized DynamicObject resolve(DynamicObject ref) {
        Object pk = ref.getPkValue();
        if (isEmptyPk(pk)) {
            return ref;
        }
        DynamicObject stored = BY_PK.get(key(pk));
        return stored == null ? ref : stored.copy();
    }

    /** The stored object (a copy) with that pk, or an object holding only the pk. */
    public static synchronized DynamicObject resolvePk(Object pk) {
        DynamicObject stored = BY_PK.get(key(pk));
        if (stored != null) {
            return stored.copy();
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", pk);
        return ref;
    }

    /** Inserts or updates by id; gives ids to the object and its rows; returns the object. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (type instanceof EntityType && !(type instanceof kd.bos.entity.MainEntityType)) {
            saveRow((EntityType) type, obj);
            return obj;
        }
        giveIds(obj);
        String form = table(type.getName());
        Map<String, DynamicObject> table = TABLES.computeIfAbsent(form, k -> new LinkedHashMap<>());
        String pk = key(obj.getPkValue());
        DynamicObject stored = table.get(pk);
        if (stored == null) {
            stored = obj.copy();
            table.put(pk, stored);
            BY_PK.put(pk, stored);
        } else {
            merge(stored, obj);
        }
        return obj;
    }

    private static void giveIds(DynamicObject obj) {
        if (isEmptyPk(obj.getPkValue())) {
            obj.set("id", ID.genLongId());
        } else {
            ID.seen(obj.getPkValue());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    private static void merge(DynamicObject stored, DynamicObject changed) {
        for (Map.Entry<String, Object> e : changed.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection old = stored.getDynamicObjectCollection(e.getKey());
                Map<String, DynamicObject> oldRows = new LinkedHashMap<>();
                old.forEach(r -> oldRows.put(key(r.getPkValue()), r));
                old.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject was = oldRows.get(key(row.getPkValue()));
                    if (was == null) {
                        old.add(row.copy());
                    } else {
                        merge(was, row);
                        old.add(was);
                    }
                }
            } else {
                stored.getValues().put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).toReference() : v);
            }
        }
    }

    /** Saves an entry row into the stored object that holds the row with its id. */
    private static void saveRow(EntityType type, DynamicObject row) {
        Map<String, DynamicObject> table = TABLES.get(table(type.getRoot().getName()));
        DynamicObject stored = table == null ? null : findRow(table.values(), type.getName(), key(row.getPkValue()));
        if (stored != null) {
            merge(stored, row);
        }
    }

    private static DynamicObject findRow(Iterable<DynamicObject> objs, String entry, String pk) {
        for (DynamicObject obj : objs) {
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                    if (e.getKey().equals(entry)) {
                        for (DynamicObject row : rows) {
                            if (pk.equals(key(row.getPkValue()))) {
                                return row;
                            }
                        }
                    }
                    DynamicObject found = findRow(rows, entry, pk);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** A copy of the stored object, or of the stored entry row, with that pk; null if none. */
    public static synchronized DynamicObject get(Object pk, DynamicObjectType type) {
        if (type instanceof EntityType && !(type instanceof kd.bos.entity.MainEntityType)) {
            Map<String, DynamicObject> table = TABLES.get(table(((EntityType) type).getRoot().getName()));
            DynamicObject row = table == null ? null : findRow(table.values(), type.getName(), key(pk));
            return row == null ? null : row.copy();
        }
        Map<String, DynamicObject> table = TABLES.get(table(type.getName()));
        DynamicObject stored = table == null ? null : table.get(key(pk));
        return stored == null ? null : stored.copy();
    }

    /** Copies of the stored objects of the form that match every filter, ordered and cut to top (top < 0: all). */
    public static synchronized List<DynamicObject> find(String form, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        Map<String, DynamicObject> table = TABLES.get(table(form));
        if (table != null) {
            for (DynamicObject obj : table.values()) {
                if (QFilter.testAll(filters, obj)) {
                    out.add(obj.copy());
                }
            }
        }
        sort(out, orderBy);
        return top >= 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    public static void sort(List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String[] path = words[0].toLowerCase().split("\\.");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(first(a, path), first(b, path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        objs.sort(order);
    }

    private static Object first(DynamicObject obj, String[] path) {
        return QFilter.normalize(QFilter.pathValues(obj, path, 0).get(0));
    }

    /** Deletes the stored objects of the form with those pks (or objects); returns how many went. */
    public static synchronized int delete(String form, Object[] pksOrObjects) {
        Map<String, DynamicObject> table = TABLES.get(table(form));
        int n = 0;
        if (table != null && pksOrObjects != null) {
            for (Object o : Arrays.asList(pksOrObjects)) {
                Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
                if (table.remove(key(pk)) != null) {
                    BY_PK.remove(key(pk));
                    n++;
                }
            }
        }
        return n;
    }

    /** Removes the rows of the entry from every stored object or row whose pk is one of those (a SQL delete by the holder's key). */
    public static synchronized void deleteEntryRows(String entry, Set<String> holderPks) {
        for (Map<String, DynamicObject> table : TABLES.values()) {
            deleteEntryRows(table.values(), entry, holderPks);
        }
    }

    private static void deleteEntryRows(Iterable<DynamicObject> objs, String entry, Set<String> holderPks) {
        for (DynamicObject obj : objs) {
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    if (e.getKey().equals(entry) && holderPks.contains(key(obj.getPkValue()))) {
                        ((DynamicObjectCollection) e.getValue()).clear();
                    }
                    deleteEntryRows((DynamicObjectCollection) e.getValue(), entry, holderPks);
                }
            }
        }
    }

    public static DynamicObject newObject(String form) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(form));
    }
}
