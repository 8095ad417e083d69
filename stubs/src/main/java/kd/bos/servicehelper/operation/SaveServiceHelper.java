// Stand-in for the Kingdee Cosmic platform: saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
        return objs;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return save(objs);
    }

    public static void update(DynamicObject... objs) {
        save(objs);
    }
}
