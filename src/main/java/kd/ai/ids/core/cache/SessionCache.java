package kd.ai.ids.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** Cache of the current user's session (in memory, per user of this process). */
public class SessionCache {
    private static final Map<String, SessionCache> SESSIONS = new ConcurrentHashMap<>();

    private final TimedCache cache = new TimedCache();

    public static SessionCache get() {
        RequestContext rc = RequestContext.get();
        String sessionKey = rc == null ? "" : rc.getTenantId() + "_" + rc.getAccountId() + "_" + rc.getCurrUserId();
        return SESSIONS.computeIfAbsent(sessionKey, k -> new SessionCache());
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value, 0);
    }

    public void put(String key, String value, int timeoutSec) {
        cache.put(key, value, timeoutSec);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void clear() {
        cache.clear();
    }
}
