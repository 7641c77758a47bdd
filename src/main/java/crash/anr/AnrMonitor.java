/*
 * Watches the main thread for hangs from a background HandlerThread that runs a check once per
 * second. Each reset posts a task to the main thread that sets mainThreadResponsive, and the check
 * counts seconds while that flag stays false. Once the count reaches anrTimeoutSeconds, it
 * repeatedly asks ActivityManager for processes in error state. If this process is listed as not
 * responding, it records the time and calls NativeHandler.instance.notifyAnr(). The volatile flags
 * are shared between the caller, the monitor thread and the main thread. start must run before
 * pause or stop.
 */
package crash.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import evdato.NativeHandler;

public class AnrMonitor {
	public static final String TAG = "evdato";

	public ActivityManager activityManager;
	public Context mContext;
	public Handler mMainHandler = new Handler(Looper.getMainLooper());

	public HandlerThread monitorThread;
	public Handler workHandler;

	public static final long CHECK_INTERVAL_MS = 1000L;
	public long minAnrIntervalTime = 30 * 1000L;
	/**
	 * Time of the last confirmed ANR; another detection within minAnrIntervalTime of it is
	 * skipped.
	 */
	public long lastAnrTime;
	/**
	 * Counts checks since the last reset; with the default timeout of 5, the fifth unanswered
	 * check can start the error-state query.
	 */
	public volatile int blockSeconds = 0;
	public int anrTimeoutSeconds = 5;

	/**
	 * Number of error-state queries, spaced 500 ms apart, so the default of 50 can hold the
	 * monitor thread for about 25 s.
	 */
	public int pollCount = 50;
	public volatile boolean anrDetected = false;
	public volatile boolean paused = false;

	// Set back to true by a message posted to the main thread; stays false while the main thread is blocked.
	public volatile boolean mainThreadResponsive = true;

	public AnrMonitor(Context context) {
		this.mContext = context;
		this.activityManager = ((ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE));
	}

	public Runnable monitorRunnable = new Runnable() {
		@Override
		public void run() {
			blockSeconds++;
			if (!mainThreadResponsive && !isDebuggerAttached()) {
				Log.w(TAG, "mThreadRunnable: main thread may be block at least " + blockSeconds + " s");
			}
			if (blockSeconds >= anrTimeoutSeconds && !mainThreadResponsive && !isDebuggerAttached() && !anrDetected) {
				Log.e(TAG, "ANR->main thread may be block at least " + blockSeconds + " s ");
				// When skipped here, anrDetected stays false and blockSeconds keeps rising, so
				// each later check tries again until the interval has passed.
				if (System.currentTimeMillis() - lastAnrTime <= minAnrIntervalTime) {
					Log.d(TAG, "less than minAnrIntervalTime!!!");
				} else if (activityManager == null) {
					Log.e(TAG, "mActivityManager is null....");
				} else {
					final int pid = android.os.Process.myPid();
					// The query runs on the monitor thread and delays the next check; repeating it
					// allows for the system listing the process only after some delay.
					poll:
					for (int i = 0; i < pollCount; i++) {
						List<ActivityManager.ProcessErrorStateInfo> processErrorList = activityManager.getProcessesInErrorState();
						if (processErrorList != null) {
							Log.e(TAG, "processErrorList is NOT null !!!!, i = " + i);
							for (ActivityManager.ProcessErrorStateInfo errorStateInfo : processErrorList) {
								if (errorStateInfo.pid == pid && errorStateInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
									lastAnrTime = System.currentTimeMillis();
									anrDetected = true;
									NativeHandler.instance.notifyAnr();
									Log.e(TAG, "errorStateInfo.pid = " + errorStateInfo.pid + ", my pid = " + pid
											+ ", errorStateInfo.condition = " + errorStateInfo.condition);
									break poll;
								}
							}
						} else {
							Log.e(TAG, "processErrorList is null !!!! poll = " + pollCount + ", i = " + i);
						}
						try {
							Thread.sleep(500L);
						} catch (Exception ignored) {
						}
					}
				}
			}
			// Returning without rescheduling ends the check loop until start is called again.
			if (paused) {
				Log.d(TAG, "isPause return");
				return;
			}
			if (mainThreadResponsive) {
				resetAndPingMain();
			}
			// Resets after a detection so counting restarts even if the main thread is still
			// blocked; the first reset clears anrDetected, so there is at most one reset per
			// check.
			if (anrDetected) {
				resetAndPingMain();
			}
			scheduleNextCheck();
		}
	};

	private void scheduleNextCheck() {
		// Removing first keeps at most one check pending, even when start runs while a check is
		// already queued.
		workHandler.removeCallbacks(monitorRunnable);
		workHandler.postDelayed(monitorRunnable, CHECK_INTERVAL_MS);
	}

	private void resetAndPingMain() {
		blockSeconds = 0;
		// Cleared before posting, so only the main thread running the posted task can set it back
		// to true.
		mainThreadResponsive = false;
		anrDetected = false;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mainThreadResponsive = true;
			}
		});
	}

	/**
	 * Joins the main thread's current frames, one per line, separated by CRLF.
	 */
	private String getMainThreadStackTrace() {
		Thread mainThread = Looper.getMainLooper().getThread();
		StackTraceElement[] stackTraceArray = mainThread.getStackTrace();
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement stackTraceElement : stackTraceArray) {
			builder.append(stackTraceElement.toString()).append("\r\n");
		}
		return builder.toString();
	}

	private boolean isDebuggerAttached() {
		// Checks are muted while a debugger is attached or awaited, since breakpoints also stop
		// the main thread.
		return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
	}

	public void start() {
		Log.d(TAG, "start--------");
		this.paused = false;
		if ((this.monitorThread == null) || (this.workHandler == null)) {
			// workHandler is created in onLooperPrepared on the new thread, so the first ping and
			// check are scheduled there.
			this.monitorThread = new HandlerThread("AnrMonitor") {
				@Override
				public void onLooperPrepared() {
					workHandler = new Handler(monitorThread.getLooper());
					resetAndPingMain();
					scheduleNextCheck();
				}
			};
			this.monitorThread.start();
			return;
		}
		resetAndPingMain();
		scheduleNextCheck();
	}

	/**
	 * Needs a prior start whose thread has already prepared, because workHandler is used directly.
	 */
	public void pause() {
		Log.d(TAG, "pause--------");
		this.paused = true;
		this.workHandler.removeCallbacks(monitorRunnable);
	}

	public void stop() {
		Log.d(TAG, "stop--------");
		this.workHandler.removeCallbacks(monitorRunnable);
		this.monitorThread.quit();
		// Clearing this makes the next start build a new thread.
		this.monitorThread = null;
	}

	public void setMinAnrIntervalTime(long minAnrIntervalTime) {
		Log.d(TAG, "setMinAnrIntervalTime: " + minAnrIntervalTime);
		this.minAnrIntervalTime = minAnrIntervalTime;
	}

	public void setPollCount(int pollCount) {
		Log.d(TAG, "setPollCount: " + pollCount);
		this.pollCount = pollCount;
	}

	public void setAnrTimeoutSeconds(int anrTimeoutSeconds) {
		Log.d(TAG, "setAnrTimeoutSeconds: " + anrTimeoutSeconds);
		this.anrTimeoutSeconds = anrTimeoutSeconds;
	}
}
