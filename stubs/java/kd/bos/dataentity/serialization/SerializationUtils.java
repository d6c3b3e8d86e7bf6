// Stand-in for the host platform's JSON serialization helpers (kd.bos.dataentity.serialization), built on fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
