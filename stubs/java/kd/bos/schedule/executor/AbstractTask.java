// Stand-in for the host platform's background task base (kd.bos.schedule.executor): records progress, custom data and a stop flag.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile int progress;
    private volatile String desc;
    private volatile Map<String, Object> customData;
    private volatile boolean stop;
    private BiConsumer<Integer, String> progressListener;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    protected void feedbackProgress(int percent, String desc, Map<String, Object> extra) {
        this.progress = percent;
        this.desc = desc;
        if (progressListener != null) {
            progressListener.accept(percent, desc);
        }
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    protected boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }

    public int getProgress() {
        return progress;
    }

    public String getDesc() {
        return desc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setProgressListener(BiConsumer<Integer, String> l) {
        this.progressListener = l;
    }
}
