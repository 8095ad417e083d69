// Stand-in for the Kingdee Cosmic platform: the type of a data entity (a form, an entry or a sub-entry), known by its name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicObjectType> entries = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The properties that the entity's definition (the project's metadata file) lists. */
    public DataEntityPropertyCollection getProperties() {
        return DataEntityPropertyCollection.of(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The type of the entry (or sub-entry) with that key under this one; one instance per key. */
    public DynamicObjectType getEntryType(String key) {
        return entries.computeIfAbsent(key.toLowerCase(), k -> newEntryType(k));
    }

    protected DynamicObjectType newEntryType(String key) {
        return new DynamicObjectType(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
