// Stand-in for the Kingdee Cosmic platform: the scheduler's part that runs a schedule task, with the store filled from a seed file.
package kd.bos.schedule.executor;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

/**
 * Usage: TaskRunner &lt;task class&gt; &lt;seed.json&gt; [key=value ...]. Fills the store from the seed, runs the task,
 * prints the store as JSON in the seed's format.
 */
public class TaskRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: TaskRunner <task class> <seed.json> [key=value ...]");
            System.exit(2);
        }
        seed(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), params);
        System.out.println(dump());
    }

    /** Empties the store and the SQL tables, then fills them from the seed (JSON text in the format of the README). */
    public static void seed(String json) {
        DataStore.clear();
        DB.reset();
        RequestContext ctx = new RequestContext();
        RequestContext.set(ctx);
        // the first JSON value only: a printout saved from Maven's output ends with a terminal reset code
        JsonObject root = JsonParser.parseReader(new JsonReader(new StringReader(json))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if ("context".equals(e.getKey())) {
                JsonObject c = e.getValue().getAsJsonObject();
                if (c.has("userId")) {
                    ctx.setUserId(c.get("userId").getAsLong());
                }
                if (c.has("orgId")) {
                    ctx.setOrgId(c.get("orgId").getAsLong());
                }
            } else if ("sql".equals(e.getKey())) {
                for (Map.Entry<String, JsonElement> t : e.getValue().getAsJsonObject().entrySet()) {
                    for (JsonElement r : t.getValue().getAsJsonArray()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        r.getAsJsonObject().entrySet().forEach(c -> row.put(c.getKey(), value(c.getValue(), null)));
                        DB.insertRow(t.getKey(), row);
                    }
                }
            } else {
                for (JsonElement o : e.getValue().getAsJsonArray()) {
                    DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(e.getKey()));
                    fill(obj, o.getAsJsonObject());
                    DataStore.save(obj);
                }
            }
        }
    }

    private static void fill(DynamicObject obj, JsonObject json) {
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray() && (v.getAsJsonArray().size() == 0 || v.getAsJsonArray().get(0).isJsonObject())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (JsonElement r : v.getAsJsonArray()) {
                    fill(rows.addNew(), r.getAsJsonObject());
                }
            } else {
                obj.set(e.getKey(), value(v, obj));
            }
        }
    }

    private static Object value(JsonElement v, DynamicObject parent) {
        if (v == null || v.isJsonNull()) {
            return null;
        }
        if (v.isJsonObject()) {
            DynamicObject ref = new DynamicObject();
            fill(ref, v.getAsJsonObject());
            return ref;
        }
        if (v.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            v.getAsJsonArray().forEach(x -> list.add(value(x, parent)));
            return list;
        }
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String text = p.getAsString();
            return text.contains(".") || text.contains("e") || text.contains("E") ? p.getAsBigDecimal() : (Object) p.getAsLong();
        }
        String s = p.getAsString();
        if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            try {
                return new SimpleDateFormat(DynamicObject.DATE_FORMAT).parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(s, e);
            }
        }
        return s;
    }

    /** The whole store, the SQL tables under "sql" and the context, as JSON in the seed's format. */
    public static String dump() {
        JsonObject root = new JsonObject();
        JsonObject ctx = new JsonObject();
        ctx.addProperty("userId", RequestContext.get().getCurrUserId());
        ctx.addProperty("orgId", RequestContext.get().getOrgId());
        root.add("context", ctx);
        for (Map.Entry<String, List<DynamicObject>> e : DataStore.all().entrySet()) {
            JsonArray list = new JsonArray();
            e.getValue().forEach(o -> list.add(json(o, false)));
            root.add(e.getKey(), list);
        }
        JsonObject sql = new JsonObject();
        for (String table : DB.tables()) {
            List<Map<String, Object>> rows = DB.rows(table);
            if (!rows.isEmpty()) {
                JsonArray list = new JsonArray();
                for (Map<String, Object> row : rows) {
                    JsonObject r = new JsonObject();
                    row.forEach((k, v) -> r.add(k.toLowerCase(), json(v)));
                    list.add(r);
                }
                sql.add(table.toLowerCase(), list);
            }
        }
        root.add("sql", sql);
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().serializeNulls().create().toJson(root);
    }

    private static JsonObject json(DynamicObject obj, boolean reference) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JsonArray rows = new JsonArray();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(json(r, false)));
                out.add(e.getKey(), rows);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                out.add(e.getKey(), ref.getPkValue() != null ? idOnly(ref.getPkValue()) : json(ref, true));
            } else {
                out.add(e.getKey(), json(v));
            }
        }
        return out;
    }

    private static JsonObject idOnly(Object pk) {
        JsonObject o = new JsonObject();
        o.add("id", json(pk));
        return o;
    }

    private static JsonElement json(Object v) {
        if (v == null) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof BigDecimal) {
            return new JsonPrimitive(((BigDecimal) v).stripTrailingZeros().toPlainString().contains(".")
                    ? (BigDecimal) v : ((BigDecimal) v).setScale(1, BigDecimal.ROUND_UNNECESSARY));
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DynamicObject.DATE_FORMAT).format((Date) v));
        }
        if (v instanceof LocaleString) {
            return new JsonPrimitive(String.valueOf(((LocaleString) v).getLocaleValue()));
        }
        if (v instanceof List) {
            JsonArray a = new JsonArray();
            ((List<?>) v).forEach(x -> a.add(json(x)));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }
}
