// Stand-in for the host platform: JSON conversion through Gson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return new Gson().toJson(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return (List<T>) new Gson().fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
