/*
 * Runs both halves of the main-thread watchdog kept in AnrWatchdog. Type 0 runs about once a
 * second on watchHandler and counts ticks since the last reset; type 1 runs on the main thread and
 * sets paused to true. Because reset sets paused false and posts a type-1 task, a responsive main
 * thread sets paused again before the next tick, which triggers another reset, while a blocked one
 * lets blockSeconds keep rising. At maxBlockSeconds the check polls ActivityManager for a
 * NOT_RESPONDING entry for this process and calls NativeHandler.notifyAnr() when one is found or
 * when dumpTraceTime has passed.
 */
package evdato;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import java.util.List;

/**
 * Type 0 is the watchdog check, and type 1 runs on the main thread and sets paused.
 */
public final class WatchRunnable implements Runnable {
    public final int type;
    public final Object owner;

    public WatchRunnable(Object owner,int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                AnrWatchdog anrWatchdog = (AnrWatchdog) owner;
                // Counting first means the value is the number of ticks since the last reset; with
                // the main thread blocked right after a reset, the fifth tick reads 5 and meets
                // the default maxBlockSeconds of 5.
                anrWatchdog.blockSeconds++;
                if (!anrWatchdog.paused) {
                    // Nothing is logged while a debugger is attached, since a breakpoint also
                    // stops the main thread.
                    boolean isDebugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
                    if (!isDebugger) {
                        Log.w("evdato", "mThreadRunnable: main thread may be block at least " + anrWatchdog.blockSeconds + " s");
                    }
                }
                if (anrWatchdog.blockSeconds >= anrWatchdog.maxBlockSeconds) {
                    // Set on every tick at or past the threshold, even when paused; the poll loop
                    // measures dumpTraceTime from this moment.
                    anrWatchdog.lastWatchTime = System.currentTimeMillis();
                    if (!anrWatchdog.paused) {
                        boolean isDebugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
                        if (!isDebugger && !anrWatchdog.traceDumped) {
                            Log.e("evdato", "ANR->main thread may be block at least " + anrWatchdog.blockSeconds + " s ");
                            // lastAnrTime starts at 0, so the first report always passes; after a
                            // report at 100000 ms, a new one at 120000 ms gives 20000, which is at
                            // most 30000 and is ignored.
                            long duration = System.currentTimeMillis() - anrWatchdog.lastAnrTime;
                            if (duration <= anrWatchdog.minAnrIntervalTime) {
                                //ignore it
                                Log.d("evdato", "less than minAnrIntervalTime!!!");
                            } else {
                                if (null != anrWatchdog.activityManager) {
                                    int pid = Process.myPid();
                                    int i = 0;
                                    // The loop blocks the watch thread, and scheduleCheck only
                                    // runs after it ends, so no ticks are counted while it polls.
                                    for (; i < anrWatchdog.pollCount; i++) {
                                        long time = System.currentTimeMillis() - anrWatchdog.lastWatchTime;
                                        NativeHandler nativeHandler = NativeHandler.instance;
                                        // With dumpTraceTime 20000 and a 500 ms sleep per pass,
                                        // this branch fires by about the 40th pass, before the
                                        // default pollCount of 50 runs out, unless the loop has
                                        // already stopped on a match.
                                        if (time >= anrWatchdog.dumpTraceTime) {
                                            Log.d("evdato", "end dump trace time...");
                                            anrWatchdog.lastAnrTime = System.currentTimeMillis();
                                            anrWatchdog.traceDumped = true;
                                            nativeHandler.notifyAnr();
                                            break;
                                        } else {
                                            // Stays null both when no process is in an error state
                                            // and when the call throws.
                                            List<ActivityManager.ProcessErrorStateInfo> processErrorList = null;
                                            try {
                                                processErrorList = anrWatchdog.activityManager.getProcessesInErrorState();
                                            } catch (Exception ex) {
                                                Log.e("evdato", "getProcessesInErrorState has exception: ", ex);
                                            }
                                            if (processErrorList != null) {
                                                Log.e("evdato", "processErrorList is NOT null !!!!, i = " + i);
                                                boolean find = false;
                                                for (ActivityManager.ProcessErrorStateInfo errorStateInfo : processErrorList) {
                                                    // Only an entry for this process with the
                                                    // NOT_RESPONDING condition counts; crash entries or
                                                    // other processes are skipped and polling goes on.
                                                    if (errorStateInfo.pid == pid && errorStateInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                                                        anrWatchdog.lastAnrTime = System.currentTimeMillis();
                                                        anrWatchdog.traceDumped = true;
                                                        nativeHandler.notifyAnr();
                                                        find = true;
                                                        Log.e("evdato", "errorStateInfo.pid = " + errorStateInfo.pid + ", my pid = " + pid + ", errorStateInfo.condition = " + errorStateInfo.condition);
                                                        break;
                                                    }
                                                }
                                                // Leaves the poll loop as soon as a report is made,
                                                // so notifyAnr runs at most once per pass through
                                                // this code.
                                                if (find) {
                                                    break;
                                                }
                                            } else {
                                                Log.e("evdato", "processErrorList is null !!!! poll = " + anrWatchdog.pollCount + ", i = " + i);
                                            }
                                        }
                                        // Every pass that does not break sleeps 500 ms; an
                                        // interrupt is ignored and polling continues.
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception ignored) {

                                        }
                                    }
                                } else {
                                    Log.e("evdato", "mActivityManager is null....");
                                }
                            }

                        }
                    }
                }

                // paused is true here only if the main thread ran the type-1 task since the last
                // reset, so counting starts again from zero.
                if (anrWatchdog.paused) {
                    anrWatchdog.reset();
                }
                // After a report the counters are reset, so a thread that is still blocked needs
                // another maxBlockSeconds ticks, and must pass the minAnrIntervalTime gap, before
                // it is reported again.
                if (anrWatchdog.traceDumped) {
                    anrWatchdog.reset();
                }
                // Each run schedules the next, and scheduleCheck removes any pending copy first,
                // so only one check is queued at a time.
                anrWatchdog.scheduleCheck();
                return;
            }
            case 1: {
                ((AnrWatchdog) owner).paused = true;
                return;
            }
        }
    }
}
