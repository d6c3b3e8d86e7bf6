// Stand-in for the host platform's thread pools (kd.bos.threads): runs the task in a new thread with the caller's RequestContext.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final List<Thread> STARTED = new ArrayList<>();

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        final RequestContext rc = RequestContext.get().copy();
        Thread t = new Thread(() -> {
            RequestContext.set(rc);
            task.run();
        }, taskName);
        t.setDaemon(true);
        synchronized (STARTED) {
            STARTED.add(t);
        }
        t.start();
    }

    /** The runner waits here after each step, as the host keeps running after a request, until the tasks started so far end. */
    public static void awaitStarted() throws InterruptedException {
        while (true) {
            Thread t;
            synchronized (STARTED) {
                if (STARTED.isEmpty()) {
                    return;
                }
                t = STARTED.remove(0);
            }
            t.join();
        }
    }
}
