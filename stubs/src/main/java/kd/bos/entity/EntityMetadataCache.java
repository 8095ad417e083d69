// Stand-in for the Kingdee Cosmic platform: one entity type per form id.
package kd.bos.entity;

import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final ConcurrentHashMap<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(), MainEntityType::new);
    }
}
