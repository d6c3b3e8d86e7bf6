// Stand-in for the host platform's data set cache hint (kd.bos.algo).
package kd.bos.algo;

public class CacheHint {
    private long timeout = 30 * 60 * 1000L;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long millis) {
        this.timeout = millis;
    }
}
