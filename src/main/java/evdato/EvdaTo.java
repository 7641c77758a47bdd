/*
 * The capture library's state is kept in static fields. init checks the context, loads the native
 * side and makes the log dir, and only then stores the config. It goes on to delete expired
 * tombstones, hand the callbacks to NativeHandler, install the Java crash handler and start the
 * ANR watchdog. The Java handler and NativeHandler.notifyAnr both end in writeTombstone.
 * writeTombstone reads the stored config, app id and start time, so it relies on a successful init
 * having run first.
 */
package evdato;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry of the capture library: init starts the parts that the config switches on, and each
 * catch is written as a tombstone file in the log dir, then handed to its callback.
 * <p>
 * A tombstone holds header lines {@code Key: 'value'}, then sections: a line {@code name:} and
 * the lines after it, up to the next section. TombstoneParser reads it back.
 */
public class EvdaTo {

    /**
     * Results of init: zero for success, negative for each failure step.
     */
    public static final int OK = 0;
    public static final int CONTEXT_IS_NULL = -1;
    public static final int LOAD_LIBRARY_FAILED = -2;
    public static final int INIT_LIBRARY_FAILED = -3;

    private static final String VERSION = "1.0.0";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Counter added to tombstone file names. Two tombstones written in the same millisecond T
     * still differ, for example tombstone_T_1.java.evdato and tombstone_T_2.anr.evdato.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /**
     * Volatile because the crash handler and the ANR path read it on threads other than the one
     * that ran init.
     */
    private static volatile InitConfig sConfig;
    private static String sAppId;
    private static String sStartTime;
    private static Thread.UncaughtExceptionHandler sJavaCrashHandler;
    private static AnrWatchdog sAnrWatchdog;

    public static class InitConfig {
        public String sessionId;
        public String logDir;
        /**
         * With the default of 7, tombstones last modified more than 7 × 86,400,000 = 604,800,000
         * ms before init are deleted.
         */
        public int logKeepDays = 7;
        public AnrSignalType catchAnrType = AnrSignalType.signal_receive_java_catch_anr;
        public CrashCallback javaCrashCallback;
        public CrashCallback nativeCrashCallback;
        public CrashCallback anrCallback;
        public boolean enabledJavaCrash = true;
        public boolean enabledANR = true;
        public boolean enabledNativeCrash = true;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getLogDir() {
        return sConfig == null ? null : sConfig.logDir;
    }

    /**
     * @return OK, CONTEXT_IS_NULL, LOAD_LIBRARY_FAILED, or INIT_LIBRARY_FAILED when the log dir
     * cannot be made
     */
    public static synchronized int init(Context context, InitConfig config) {
        // The checks run in order: context, then library, then dir. The config is stored only
        // after all three pass, so a failed init leaves the earlier state untouched.
        if (context == null) {
            return CONTEXT_IS_NULL;
        }
        if (!NativeHandler.instance.load()) {
            return LOAD_LIBRARY_FAILED;
        }
        File logDir = new File(config.logDir);
        // isDirectory is checked first because mkdirs returns false for a dir that already exists.
        // Without that check, an existing log dir would fail init.
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            return INIT_LIBRARY_FAILED;
        }
        // Stored before the handlers are installed, since they read it when a crash is written.
        sConfig = config;
        sAppId = context.getPackageName();
        sStartTime = formatTime(System.currentTimeMillis());
        deleteOldTombstones(logDir, config.logKeepDays);
        // When native crash capture is off, the native callback is passed as null. The ANR
        // callback is passed either way.
        NativeHandler.instance.initialize(config.enabledNativeCrash ? config.nativeCrashCallback : null, config.anrCallback);
        // The handler is installed only once per process. A later init still changes which
        // callback it uses, because the callback is read from sConfig at crash time.
        if (config.enabledJavaCrash && sJavaCrashHandler == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            sJavaCrashHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    StringWriter trace = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(trace));
                    writeTombstone(sConfig.javaCrashCallback, "java", ".java.evdato", "java stacktrace", trace.toString());
                    // The crash is passed on to the handler that was in place before. Without
                    // this, the earlier default behaviour would be lost.
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(sJavaCrashHandler);
        }
        // The watchdog starts only for the Java-catch ANR type and only once. Its Handler runs on
        // its own HandlerThread, and that handler is set before the first check is scheduled.
        if (config.enabledANR && config.catchAnrType == AnrSignalType.signal_receive_java_catch_anr && sAnrWatchdog == null) {
            HandlerThread watchThread = new HandlerThread("evdato_anr_watchdog");
            watchThread.start();
            sAnrWatchdog = new AnrWatchdog(context);
            sAnrWatchdog.watchHandler = new Handler(watchThread.getLooper());
            sAnrWatchdog.scheduleCheck();
        }
        return OK;
    }

    private static void deleteOldTombstones(File logDir, int keepDays) {
        // listFiles returns null when the dir cannot be read, and then nothing is deleted.
        File[] tombstones = logDir.listFiles(new TombstoneSuffixFilter(""));
        if (tombstones == null) {
            return;
        }
        // keepDays is widened to long by the multiplication, so large day counts do not overflow
        // int. With keepDays 0, every tombstone modified before now is deleted.
        long oldest = System.currentTimeMillis() - keepDays * DAY_MILLIS;
        for (File tombstone : tombstones) {
            if (tombstone.lastModified() < oldest) {
                tombstone.delete();
            }
        }
    }

    /**
     * Writes a tombstone of the given type with one section, then tells the callback.
     */
    static void writeTombstone(CrashCallback callback, String crashType, String suffix, String sectionName, String sectionContent) {
        // The same time is used for the "Crash time" header and for the file name.
        long now = System.currentTimeMillis();
        // Each header line has the form Key: 'value' that TombstoneParser's header pattern
        // matches. A newline is added only when the section content lacks one, so the file always
        // ends on a line break.
        String text = "Tombstone maker: 'evdato " + VERSION + "'\n"
                + "Crash type: '" + crashType + "'\n"
                + "Start time: '" + sStartTime + "'\n"
                + "Crash time: '" + formatTime(now) + "'\n"
                + "App ID: '" + sAppId + "'\n"
                + "Session ID: '" + sConfig.sessionId + "'\n"
                + "pid: '" + Process.myPid() + "'\n"
                + sectionName + ":\n"
                + sectionContent + (sectionContent.endsWith("\n") ? "" : "\n");
        File file = new File(sConfig.logDir, "tombstone_" + now + "_" + SEQUENCE.incrementAndGet() + suffix);
        String path = file.getPath();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            // A null path tells the callback that the file was not written. The callback then gets
            // the full text instead.
            path = null;
        }
        if (callback != null) {
            callback.onCrash(path, path == null ? text : null);
        }
    }

    private static String formatTime(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on crash and watchdog threads. The pattern gives milliseconds and a numeric
        // zone offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(time));
    }
}
