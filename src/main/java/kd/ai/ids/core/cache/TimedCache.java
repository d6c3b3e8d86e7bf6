/*
 * Keeps string values in a thread-safe map, each tagged with an absolute expiry time in
 * milliseconds, or 0 for none. Expired entries are dropped lazily when read, and storing null
 * deletes the key.
 */
package kd.ai.ids.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory string cache whose entries may expire. */
public class TimedCache {
    private static final class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    public String get(String key) {
        Entry entry = map.get(key);
        if (entry == null) {
            return null;
        }
        // The two-argument remove deletes only this exact entry, so a fresh value put by another
        // thread in the meantime survives.
        if (entry.expireAt > 0 && System.currentTimeMillis() > entry.expireAt) {
            map.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, String value, int timeoutSec) {
        if (value == null) {
            map.remove(key);
        } else {
            // For example, timeoutSec 30 at time T gives expireAt T+30000; multiplying by 1000L
            // keeps the product in long arithmetic.
            map.put(key, new Entry(value, timeoutSec > 0 ? System.currentTimeMillis() + timeoutSec * 1000L : 0));
        }
    }

    public void remove(String key) {
        map.remove(key);
    }

    public void clear() {
        map.clear();
    }
}
