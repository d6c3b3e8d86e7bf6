package kd.ai.ids.core.cache;

/** Cache shared by all sessions of the app (in memory, per process). */
public class AppCache {
    private static final AppCache INSTANCE = new AppCache();

    private final TimedCache cache = new TimedCache();

    public static AppCache get() {
        return INSTANCE;
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value, int timeoutSec) {
        cache.put(key, value, timeoutSec);
    }
}
