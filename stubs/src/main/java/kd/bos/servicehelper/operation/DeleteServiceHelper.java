// Stand-in for the Kingdee Cosmic platform: deletes data entities from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, DataStore.find(entity, filters, null, -1).toArray(new DynamicObject[0]));
    }

    public static int delete(DynamicObjectType type, Object[] pksOrObjects) {
        return DataStore.delete(type.getName(), pksOrObjects);
    }
}
