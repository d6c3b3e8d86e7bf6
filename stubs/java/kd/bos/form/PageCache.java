// Stand-in for the host platform's page cache (kd.bos), written from this repo's callers.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One process-wide string map per page id; every instance with the same page id shares it. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId == null ? "" : pageId;
    }

    private Map<String, String> map() {
        return PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return key == null ? null : map().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            map().remove(key);
        } else {
            map().put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            map().remove(key);
        }
    }

    /** Everything cached for this page (a copy). */
    public Map<String, String> getAll() {
        return new java.util.HashMap<>(map());
    }
}
