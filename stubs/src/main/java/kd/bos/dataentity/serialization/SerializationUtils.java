// Stand-in for the Kingdee Cosmic platform: JSON text to and from objects, handed on to Gson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class SerializationUtils {

    private static final Gson GSON = new Gson();

    public static String toJsonString(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<T> itemType) {
        return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, itemType).getType());
    }
}
