/*
 * Holds the shared state of a main-thread watchdog whose checking is done by WatchRunnable.
 * scheduleCheck posts the type-0 check to watchHandler one second out, and reset clears the
 * counters and posts a type-1 task to the main thread that sets paused back to true. The main
 * thread flips paused only if it is free to run that task, so a blocked main thread leaves paused
 * false while the checker counts.
 */
package evdato;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AnrWatchdog {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityManager activityManager;
    public CrashCallback reporter;
    /**
     * In milliseconds; a report within 30 s of the last one (lastAnrTime) is ignored.
     */
    public long minAnrIntervalTime = 30000L;
    /**
     * In milliseconds after lastWatchTime; once passed, the poll loop calls notifyAnr without
     * waiting for the system's confirmation.
     */
    public long dumpTraceTime = 20000L;
    public long lastWatchTime = 0;
    public volatile int blockSeconds = 0;
    public int maxBlockSeconds = 5;
    /**
     * Poll attempts with 500 ms sleeps, so the loop can hold the watch thread about 25 s.
     */
    public int pollCount = 50;

    public volatile boolean traceDumped = false;

    /**
     * Starts true, so the first check resets and arms the watchdog instead of counting a block.
     */
    public volatile boolean paused = true;
    /**
     * Not assigned here; it must be set before scheduleCheck is called.
     */
    public Handler watchHandler;

    public final WatchRunnable watchTask = new WatchRunnable(this, 0);

    public long lastAnrTime;

    public AnrWatchdog(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * check anr every 1s
     */
    public void scheduleCheck() {
        watchHandler.removeCallbacks(watchTask);
        watchHandler.postDelayed(watchTask, 1000);
    }

    public void reset() {
        blockSeconds = 0;
        paused = false;
        traceDumped = false;
        mainHandler.post(new WatchRunnable(this,1));
    }
}
