// Stand-in of the host's form metadata reader: one classpath file metadata/<id>.json per form, bill or list.
package stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FormMeta {
    /** One field: its type, base-data target and the entry that holds it (null = header). */
    public static final class FieldInfo {
        public final String key;
        public final String type;
        public final String ref;
        public final String entry;

        FieldInfo(String key, String type, String ref, String entry) {
            this.key = key;
            this.type = type;
            this.ref = ref;
            this.entry = entry;
        }
    }

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final JSONObject json;
    public final Map<String, FieldInfo> fields = new LinkedHashMap<>();
    /** entry key -> parent entry key (null for an entry of the header). */
    public final Map<String, String> entries = new LinkedHashMap<>();

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        readFields(json.getJSONObject("fields"), null);
        readEntries(json.getJSONObject("entries"), null);
    }

    private void readFields(JSONObject fs, String entry) {
        if (fs == null) {
            return;
        }
        for (String k : fs.keySet()) {
            Object d = fs.get(k);
            JSONObject f = d instanceof JSONObject ? (JSONObject) d : new JSONObject();
            String type = d instanceof String ? (String) d : f.getString("type");
            fields.put(k, new FieldInfo(k, type == null ? "text" : type, f.getString("ref"), entry));
        }
    }

    private void readEntries(JSONObject es, String parent) {
        if (es == null) {
            return;
        }
        for (String k : es.keySet()) {
            entries.put(k, parent);
            JSONObject e = es.getJSONObject(k);
            if (e != null) {
                readFields(e.getJSONObject("fields"), k);
                readEntries(e.getJSONObject("entries"), k);
            }
        }
    }

    /** The metadata of a form, or null when there is no such file. */
    public static FormMeta get(String id) {
        if (id == null) {
            return null;
        }
        FormMeta m = CACHE.get(id);
        if (m == null) {
            try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in == null) {
                    return null;
                }
                m = new FormMeta(id, JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
                CACHE.put(id, m);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot read metadata of " + id, e);
            }
        }
        return m;
    }

    public String type() {
        return json.getString("type");
    }

    public List<String> plugins(boolean list) {
        List<String> r = new ArrayList<>();
        if (json.getJSONArray(list ? "listPlugins" : "plugins") != null) {
            r.addAll(json.getJSONArray(list ? "listPlugins" : "plugins").toJavaList(String.class));
        }
        return r;
    }

    public String control(String key) {
        JSONObject c = json.getJSONObject("controls");
        return c == null ? null : c.getString(key);
    }

    /** The operation type of an operation key ("operations": {"key": "donothing|save|delete|refresh|newentry|statusconvert"}). */
    public String operation(String key) {
        JSONObject c = json.getJSONObject("operations");
        return c == null ? null : c.getString(key);
    }
}
