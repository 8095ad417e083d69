// Stand-in for the Kingdee Cosmic platform: the ORM, over the in-memory store.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * selectFields is ignored here, returning whole stored objects; the platform returns only the
     * listed fields.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, filters);
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        out.addAll(DataStore.find(entity, filters, null, -1));
        return out;
    }

    public List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.find(entity, filters, orderBy, top);
    }

    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
    }
}
