package com.eldanex.wlcg_catchcrash;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the caller's thread, one task at a time on a daemon thread (the parsers share one
 * date format).
 */
public class AsyncTask {

    /**
     * A single thread keeps tasks in order, and as a daemon it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WL_Crash-AsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param delay milliseconds to wait before the task runs
     */
    public static void run(Runnable task, int delay) {
        // A zero or negative delay runs the task as soon as the thread is free.
        EXECUTOR.schedule(task, delay, TimeUnit.MILLISECONDS);
    }
}
