// Stand-in for the host platform's thread pools (kd.bos.threads): runs the task in a new thread with the caller's RequestContext.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        final RequestContext rc = RequestContext.get().copy();
        Thread t = new Thread(() -> {
            RequestContext.set(rc);
            task.run();
        }, taskName);
        t.setDaemon(true);
        t.start();
    }
}
