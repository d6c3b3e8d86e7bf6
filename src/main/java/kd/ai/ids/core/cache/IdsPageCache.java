package kd.ai.ids.core.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.PageCache;

/**
 * Page cache of one page id, shared with the view's page cache. Objects are stored as JSON text.
 * Writes go straight to the shared page store, so saveChanges and restore have nothing pending.
 */
public class IdsPageCache {
    private final PageCache pageCache;

    public IdsPageCache(String pageId) {
        this.pageCache = new PageCache(pageId);
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void put(String key, Object value) {
        put(key, value == null || value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public void put(Map<String, String> entries) {
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public JSONObject getAsObject(String key) {
        String value = get(key);
        return value == null || value.isEmpty() ? null : JSON.parseObject(value);
    }

    public <T> T getAsObject(String key, Class<T> clazz) {
        String value = get(key);
        return value == null || value.isEmpty() ? null : JSON.parseObject(value, clazz);
    }

    /** The cached list; an empty list when nothing is cached under the key. */
    public <T> List<T> getAsList(String key, Class<T> clazz) {
        String value = get(key);
        return value == null || value.isEmpty() ? new ArrayList<T>() : JSON.parseArray(value, clazz);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public void removeWithKeyPrefix(String prefix) {
        for (String key : pageCache.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                remove(key);
            }
        }
    }

    /** Makes the changes visible to other holders of the page id (already done on each write). */
    public void saveChanges() {
        // every put and remove is written to the shared page store at once
    }

    /** Re-reads the values that other holders of the page id wrote (reads always hit the store). */
    public void restore() {
        // every get reads the shared page store
    }
}
