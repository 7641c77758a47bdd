/*
 * Holds ANR-watch state: the handlers, timeouts, stage and flags. reset clears the stage and
 * flags, then posts a kind-1 CheckRunnable to the main thread. scheduleCheck reposts the shared
 * kind-0 checkTask on watchdogHandler one second ahead.
 */
package evdato;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class CrashMonitor
{
    /**
     * The constructor never sets this field, so it must be assigned before scheduleCheck runs or
     * that call throws NullPointerException.
     */
    public Handler watchdogHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ActivityManager activityManager;

    public AnrListener listener;

    public long anrTimeoutMs = 30_000L;
    public long checkIntervalMs = 20_000L;

    public long lastCheckTime = 0L;
    /**
     * Being volatile, writes from one thread are seen by another without locking.
     */
    public volatile int anrStage = 0;

    public long lastAnrTime;

    public int maxDumpCount = 5;
    public int maxFileCount = 50;


    public volatile boolean anrReported = false;
    public volatile boolean running = true;

    public CrashMonitor( Context ctx) {
        this.activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void reset() {
        anrStage = 0;
        running = false;
        anrReported = false;
        mainHandler.post(new CheckRunnable(this, 1));
    }

    public void scheduleCheck() {
        // Removing the pending copy first leaves at most one check queued. Repeated calls keep
        // pushing it back by 1000 ms.
        watchdogHandler.removeCallbacks(checkTask);
        watchdogHandler.postDelayed(checkTask, 1000);
    }
    /**
     * The same instance is both posted and removed, which lets removeCallbacks find it.
     */
    public final CheckRunnable checkTask = new CheckRunnable(this, 0);

}
