/*
 * Adapts CrashMonitor to java.util.TimerTask, so every timer firing calls monitor.tick() on the
 * Timer's thread.
 */
package evdato;

import java.util.TimerTask;

public final class MonitorTimerTask extends TimerTask {

    public final CrashMonitor monitor;

    public MonitorTimerTask(CrashMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.tick();
    }
}
