// Stand-in for the Kingdee Cosmic platform: copies the values of one data entity into another.
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.copy().getValues().entrySet()) {
            target.set(e.getKey(), e.getValue());
        }
    }
}
