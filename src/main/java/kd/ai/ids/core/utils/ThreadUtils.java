/*
 * Holds two shared executors that are built once, when the class loads: a cached pool that runs
 * one-off work at once, and a scheduler for delayed work. Both get their threads from one daemon
 * factory, so pending work does not keep the JVM alive.
 */
package kd.ai.ids.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Background threads of the app. */
public final class ThreadUtils {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final ThreadFactory FACTORY = r -> {
        // The counter is shared by both executors, so thread names stay distinct across them.
        Thread t = new Thread(r, "ids-worker-" + COUNTER.incrementAndGet());
        t.setDaemon(true);
        return t;
    };
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(FACTORY);
    /**
     * The scheduler has a single thread, so a long scheduled task delays every task due after it.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1, FACTORY);

    private ThreadUtils() {
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void schedule(Runnable task, long delay, TimeUnit unit) {
        SCHEDULER.schedule(task, delay, unit);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so a caller's loop can still see the interrupt
            // after sleep returns early.
            Thread.currentThread().interrupt();
        }
    }
}
