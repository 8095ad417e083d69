// Stand-in for the Kingdee Cosmic platform: a filter on entity data, evaluated in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one, left to right: each is {"and"|"or", QFilter}. */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter other) {
        joined.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        joined.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object matches this filter and the ones joined to it. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] j : joined) {
            boolean other = ((QFilter) j[1]).test(obj);
            result = "and".equals(j[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> found = pathValues(obj, property.toLowerCase().split("\\."), 0);
        for (Object v : found) {
            if (matches(normalize(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return same(v, normalize(value));
            case "!=":
            case "<>":
                return !same(v, normalize(value));
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return v != null && likePattern(String.valueOf(value)).matcher(v.toString()).matches();
            case "not like":
                return v == null || !likePattern(String.valueOf(value)).matcher(v.toString()).matches();
            case ">":
                return compare(v, normalize(value)) > 0;
            case ">=":
                return compare(v, normalize(value)) >= 0;
            case "<":
                return compare(v, normalize(value)) < 0;
            case "<=":
                return compare(v, normalize(value)) <= 0;
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean inValues(Object v) {
        for (Object item : asList(value)) {
            if (same(v, normalize(item))) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** The values at a path of the object, several where the path runs through an entry. */
    public static List<Object> pathValues(DynamicObject obj, String[] path, int i) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        if (i == path.length) {
            return Collections.singletonList(obj);
        }
        String seg = path[i];
        List<Object> out = new ArrayList<>();
        if (!obj.containsProperty(seg)) {
            // a sub-entry's field named without its entry: look in the entries
            for (Object v : obj.getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        if (row.containsProperty(seg) || hasEntries(row)) {
                            out.addAll(pathValues(row, path, i));
                        }
                    }
                }
            }
            if (out.isEmpty()) {
                out.add(null);
            }
            return out;
        }
        Object v = obj.getValues().get(seg);
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.addAll(pathValues(row, path, i + 1));
            }
            return out;
        }
        if (i + 1 == path.length) {
            out.add(v);
            return out;
        }
        if (v == null) {
            out.add(null);
            return out;
        }
        if ("id".equals(path[i + 1]) && i + 2 == path.length) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return out;
        }
        DynamicObject ref = v instanceof DynamicObject ? DataStore.resolve((DynamicObject) v) : DataStore.resolvePk(v);
        return pathValues(ref, path, i + 1);
    }

    private static boolean hasEntries(DynamicObject row) {
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                return true;
            }
        }
        return false;
    }

    public static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** Loose equality: a pk against its text, "1"/"0" against a boolean, numbers by value. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            // a missing value reads as the field's default: "", false or 0
            Object other = a == null ? b : a;
            return other == null || "".equals(other.toString().trim())
                    || (other instanceof Boolean && !(Boolean) other)
                    || (other instanceof Number && number(other).signum() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        if (s.isEmpty() || !(Character.isDigit(s.charAt(0)) || s.charAt(0) == '-')) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? DynamicObject.DATE_FORMAT : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (joined.isEmpty() ? "" : " " + joined.size() + " joined");
    }
}
