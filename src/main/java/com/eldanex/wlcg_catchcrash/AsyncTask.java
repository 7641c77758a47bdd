package com.eldanex.wlcg_catchcrash;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the caller's thread, on a small pool of daemon threads.
 */
public class AsyncTask {

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "WL_Crash-AsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param delay milliseconds to wait before the task runs
     */
    public static void run(Runnable task, int delay) {
        EXECUTOR.schedule(task, delay, TimeUnit.MILLISECONDS);
    }
}
