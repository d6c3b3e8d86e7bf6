/*
 * Hands out one in-memory timed cache per tenant, account and user of this process, created on
 * first request and kept in a static map for the whole life of the process.
 */
package kd.ai.ids.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** Cache of the current user's session (in memory, per user of this process). */
public class SessionCache extends TimedCache {
    private static final Map<String, SessionCache> SESSIONS = new ConcurrentHashMap<>();

    public static SessionCache get() {
        RequestContext rc = RequestContext.get();
        // Callers without a request context all share one cache under the same key.
        String sessionKey = rc == null ? "" : rc.getTenantId() + "_" + rc.getAccountId() + "_" + rc.getCurrUserId();
        return SESSIONS.computeIfAbsent(sessionKey, k -> new SessionCache());
    }

    /**
     * A timeout of 0 stores the entry with no expiry.
     */
    public void put(String key, String value) {
        put(key, value, 0);
    }
}
