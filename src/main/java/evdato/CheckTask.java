/*
 * Timer task that calls runCheck on its WatchdogMonitor each time the timer fires it.
 */
package evdato;

import java.util.TimerTask;

public final class CheckTask extends TimerTask
{
    public final WatchdogMonitor monitor;

    public CheckTask(WatchdogMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.runCheck();
    }
}
