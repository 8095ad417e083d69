/*
 * Builds a comma-separated select list from every property name the metadata cache holds for an
 * entity, in the order the metadata lists them; an entity with no properties gives an empty
 * string.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 动态对象工具类
 */
public class BidDynamicObjectUtil {

    /**
     * 取实体的全部属性名，逗号分隔，用作查询字段
     *
     * @param entityNumber 实体标识
     */
    public static String getAllSelectProperties(String entityNumber) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }
}
