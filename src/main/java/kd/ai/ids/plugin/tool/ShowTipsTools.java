package kd.ai.ids.plugin.tool;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.response.BaseResult;
import kd.bos.form.IFormView;

/** Notifications that are not repeated in quick succession. */
public final class ShowTipsTools {
    private static final String KEY_LAST_TIP = "ids_last_tip";
    private static final String KEY_LAST_TIP_TIME = "ids_last_tip_time";
    private static final long INTERVAL_MS = 2000L;

    private ShowTipsTools() {
    }

    /** Shows the message unless the same one was shown on the page in the last 2 seconds. */
    public static void showTipNotificationOnceIn2Seconds(IdsPageCache cache, IFormView view, String msg, Integer code) {
        long now = System.currentTimeMillis();
        String lastTime = cache.get(KEY_LAST_TIP_TIME);
        if (msg != null && msg.equals(cache.get(KEY_LAST_TIP)) && lastTime != null
                && now - Long.parseLong(lastTime) < INTERVAL_MS) {
            return;
        }
        cache.put(KEY_LAST_TIP, msg);
        cache.put(KEY_LAST_TIP_TIME, String.valueOf(now));
        if (BaseResult.SUCCESS.equals(code)) {
            view.showSuccessNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
    }
}
