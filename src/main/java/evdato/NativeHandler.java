package evdato;

import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for evdato's native crash library, which cannot be built or loaded here. It catches no
 * native signal, so the native crash callback it keeps is never called; native tombstones come
 * from elsewhere in the same format. Its ANR dump is every thread's stack taken in Java, the main
 * thread first.
 */
public final class NativeHandler {

    public static final NativeHandler instance = new NativeHandler();

    /**
     * volatile because these are set in init and read by whichever thread calls notifyAnr.
     */
    private volatile CrashCallback nativeCrashCallback;
    private volatile CrashCallback anrCallback;

    private NativeHandler() {
    }

    /**
     * The stand-in has no library to load.
     */
    boolean load() {
        return true;
    }

    void initialize(CrashCallback nativeCrashCallback, CrashCallback anrCallback) {
        this.nativeCrashCallback = nativeCrashCallback;
        this.anrCallback = anrCallback;
    }

    /**
     * Dumps the threads into a new ANR tombstone and tells the ANR callback.
     */
    public void notifyAnr() {
        Thread mainThread = Looper.getMainLooper().getThread();
        StringBuilder dump = new StringBuilder();
        // The main thread comes first, with a fixed header, and is skipped in the loop by
        // identity.
        appendThread(dump, "\"main\" prio=5 tid=1 " + mainThread.getState(), mainThread.getStackTrace());
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread != mainThread) {
                appendThread(dump, "\"" + thread.getName() + "\" prio=" + thread.getPriority() + " tid=" + thread.getId()
                        + " " + thread.getState(), entry.getValue());
            }
        }
        // The dump goes under the section "other threads", which is the key TombstoneParser stores
        // it by; a null anrCallback still writes the file.
        EvdaTo.writeTombstone(anrCallback, "anr", ".anr.evdato", "other threads", dump.toString());
    }

    private static void appendThread(StringBuilder dump, String header, StackTraceElement[] frames) {
        dump.append(header).append('\n');
        for (StackTraceElement frame : frames) {
            // Each thread's frames end with a blank line, which the parser keeps in the section.
            dump.append("  at ").append(frame).append('\n');
        }
        dump.append('\n');
    }
}
