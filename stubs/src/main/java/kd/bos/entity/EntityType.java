// Stand-in for the Kingdee Cosmic platform: the type of a main entity or of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final MainEntityType root;

    public EntityType(String name, MainEntityType root) {
        super(name);
        this.root = root;
    }

    /** The main entity this type belongs to (itself for a main entity). */
    public MainEntityType getRoot() {
        return root == null ? (MainEntityType) this : root;
    }

    @Override
    public DynamicObjectType getEntryType(String key) {
        return getRoot().getAllEntities().get(key);
    }
}
