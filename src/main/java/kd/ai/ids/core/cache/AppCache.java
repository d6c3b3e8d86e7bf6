package kd.ai.ids.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** Cache shared by all sessions of the app of one tenant and account (in memory, per process). */
public class AppCache extends TimedCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    public static AppCache get() {
        RequestContext rc = RequestContext.get();
        String appKey = rc == null ? "" : rc.getTenantId() + "_" + rc.getAccountId();
        return APPS.computeIfAbsent(appKey, k -> new AppCache());
    }
}
