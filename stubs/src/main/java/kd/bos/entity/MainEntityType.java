// Stand-in for the Kingdee Cosmic platform: the type of a form (main entity); its entries are made on first use.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> entities = new HashMap<String, EntityType>() {
        @Override
        public EntityType get(Object key) {
            String k = String.valueOf(key).toLowerCase();
            return computeIfAbsent(k, n -> new EntityType(n, MainEntityType.this));
        }
    };

    public MainEntityType(String name) {
        super(name, null);
    }

    /** Entry and sub-entry types by key, flat. */
    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    public String getDBRouteKey() {
        // Every form gives the route key scm in this stub; the platform reads each form's route
        // from its metadata.
        return "scm";
    }
}
