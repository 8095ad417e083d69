// Stand-in for the Kingdee Cosmic platform: loads whole data entities (entries and references) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, selectFields, filters, orderBy, -1);
    }

    /**
     * This stub ignores selectFields and returns whole stored objects; the platform loads only the
     * listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.find(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get(pk, type);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(pk, DataStore.newObject(entity).getDataEntityType());
    }

    /**
     * selectFields is dropped here as well, so the whole stored object comes back.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(pk, type);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entity, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.find(type.getName(), filters, null, -1)) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, DataStore.newObject(entity).getDataEntityType())) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return DataStore.newObject(entity);
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] saved = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            saved[i] = DataStore.save((DynamicObject) objs[i]);
        }
        return saved;
    }

    public static void delete(DynamicObjectType type, Object[] pksOrObjects) {
        DataStore.delete(type.getName(), pksOrObjects);
    }
}
