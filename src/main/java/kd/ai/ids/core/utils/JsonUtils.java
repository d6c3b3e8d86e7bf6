package kd.ai.ids.core.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/** JSON helpers. */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** The value as a JSON object: a JSONObject, a Map or JSON text; null for anything else. */
    @SuppressWarnings("unchecked")
    public static JSONObject parseObj(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        if (value instanceof String) {
            try {
                Object parsed = JSON.parse((String) value);
                return parsed instanceof JSONObject ? (JSONObject) parsed : null;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
}
