// Stand-in for the Kingdee Cosmic platform: a data entity, schemaless; names match case-insensitively.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type == null ? new DynamicObjectType(null) : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    /** The values by lower-case name, as kept (references may be stubs that hold only the pk). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase());
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        int dot = key.indexOf('.');
        if (dot < 0) {
            Object value = values.get(key);
            if (value instanceof DynamicObject) {
                DynamicObject resolved = DataStore.resolve((DynamicObject) value);
                if (resolved != value) {
                    values.put(key, resolved);
                }
                return resolved;
            }
            return value;
        }
        String head = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        Object value = values.get(head);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (value != null && !(value instanceof DynamicObject) && "id".equals(rest)) {
            return value;
        }
        DynamicObject ref = getDynamicObject(head);
        return ref == null ? null : ref.get(rest);
    }

    public void set(String name, Object value) {
        if (value instanceof Enum || value instanceof Character) {
            value = value.toString();
        } else if (value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            value = new OrmLocaleValue(((LocaleString) value).getLocaleValue());
        }
        values.put(name.toLowerCase(), value);
    }

    /** A text never set reads as "", as the platform's text fields do. */
    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return values.containsKey(name.toLowerCase()) ? null : "";
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = scalar(get(name));
        if (value == null || "".equals(value.toString().trim())) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = scalar(get(name));
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = scalar(get(name));
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new OrmLocaleValue(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof DynamicObjectCollection || "".equals(value.toString()) || "0".equals(value.toString())) {
            return null;
        }
        return DataStore.resolvePk(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectType itemType = type == null ? new DynamicObjectType(key) : type.getEntryType(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(key, rows);
        return rows;
    }

    private static Object scalar(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** A deep copy: values and entries copied, references kept as stubs that hold the pk. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection target = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    target.add(row.copy());
                }
                v = target;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).toReference();
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    /** What a reference to this object keeps: its own values without entries (a load takes the stored object instead). */
    public DynamicObject toReference() {
        DynamicObject ref = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                ref.values.put(e.getKey(), e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).toReference() : e.getValue());
            }
        }
        return ref;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
