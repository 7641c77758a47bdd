/*
 * Robolectric tests that write crash and ANR files and check what CrashUtils.parseCrashAnrFile
 * makes of each: type, exception name and headline, stack digest and times. The tests expect the
 * file name to pick the kind of record (java gives 4, native 5, anr or trace 6) and expect refused
 * files to give null.
 */
package com.eldanex.wlcg_catchcrash;

import android.content.Context;

import com.eldanex.storage.StorageUtils;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the text as UTF-8 under the given name in the app's files directory, replacing any
     * earlier file, and returns the parser's result for that path.
     */
    private CrashUploadEntity parse(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return CrashUtils.parseCrashAnrFile(context, file.getPath());
    }

    @Test
    public void javaCrashTakesItsHeadlineAndName() throws Exception {
        CrashUploadEntity entity = parse("tombstone_1.java.evdato", "Start time: '2026-12-01T10:00:00.000+0800'\n"
                + "java stacktrace:\njava.io.IOException: disk (full)\n\tat a.B.c(B.java:1)\n");
        assertEquals(4, entity.getCrashType());
        assertEquals("java.io.IOException: disk (full)", entity.getCrashExceptionInfo());
        assertEquals("java.io.IOException", entity.getCrashExceptionName());
        // The expected digest is taken over a trimmed stack, not the raw text: "disk (full)"
        // becomes "disk " and "a.B.c(B.java:1)" becomes "a.B.c", with each line ending in a
        // newline.
        assertEquals(StorageUtils.getMD5FromString("java.io.IOException: disk \n\tat a.B.c\n"), entity.getCrashStackMd5());
        // The start time comes from the quoted "Start time" value. The file gives no crash time,
        // and the test expects 0 for it.
        assertEquals(CrashUtils.Format.fullTimeFormat.parse("2026-12-01T10:00:00.000+0800").getTime(), entity.getCrashSdkInitTime());
        assertEquals(0, entity.getCrashTime());

        // The name is the text before the first ": ", so a wrapped exception is named by its outer
        // class, not by the IOException inside it.
        CrashUploadEntity wrapped = parse("tombstone_10.java.evdato", "java stacktrace:\n"
                + "java.lang.RuntimeException: java.io.IOException: disk full\n\tat a.B.c(B.java:1)\n");
        assertEquals("java.lang.RuntimeException", wrapped.getCrashExceptionName());
        CrashUploadEntity noMessage = parse("tombstone_2.java.evdato", "java stacktrace:\njava.lang.OutOfMemoryError\n\tat a.B.c(B.java:1)\n");
        assertEquals("java.lang.OutOfMemoryError", noMessage.getCrashExceptionName());
    }

    @Test
    public void nativeCrashWithoutBacktraceHashesTheAbortMessage() throws Exception {
        // With no backtrace, the digest covers only the quoted abort message. The name is the
        // signal line cut before ", fault addr", and the headline is empty.
        CrashUploadEntity entity = parse("tombstone_3.native.evdato",
                "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\nAbort message: 'null deref'\n");
        assertEquals(5, entity.getCrashType());
        assertEquals("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR)", entity.getCrashExceptionName());
        assertEquals(StorageUtils.getMD5FromString("null deref"), entity.getCrashStackMd5());
        assertEquals("", entity.getCrashExceptionInfo());
    }

    @Test
    public void anrTakesTheMainThreadBlockAndItsFirstFrame() throws Exception {
        CrashUploadEntity entity = parse("tombstone_4.anr.evdato", "other threads:\n"
                + "\"main\" prio=5 tid=1 WAITING\n  - waiting on lock\n  at game.Loop.await(Loop.java:9)\n  at game.Loop.run(Loop.java:3)\n\n"
                + "\"render\" prio=5 tid=12 RUNNABLE\n  at game.Render.draw(Render.java:5)\n\n");
        assertEquals(6, entity.getCrashType());
        // The stack is expected to be the "main" thread block up to its blank line, with no
        // trailing newline; the "render" thread is left out.
        assertEquals("\"main\" prio=5 tid=1 WAITING\n  - waiting on lock\n  at game.Loop.await(Loop.java:9)\n  at game.Loop.run(Loop.java:3)",
                entity.getCrashStack());
        // The headline skips the "- waiting on lock" line and takes the first "  at" frame. The
        // name is that frame without its indent, "at" and "(Loop.java:9)".
        assertEquals("  at game.Loop.await(Loop.java:9)", entity.getCrashExceptionInfo());
        assertEquals("game.Loop.await", entity.getCrashExceptionName());
    }

    @Test
    public void emptyAndForeignFilesAreRefused() throws Exception {
        // An empty file is expected to give null and to be deleted by the parser.
        File empty = new File(context.getFilesDir(), "tombstone_5.java.evdato");
        empty.createNewFile();
        assertNull(CrashUtils.parseCrashAnrFile(context, empty.getPath()));
        assertFalse(empty.exists());

        // A name without the tombstone_ prefix, one ending in .log, and a path with no file behind
        // it each give null.
        assertNull(parse("crash_6.java.evdato", "java stacktrace:\nx: y\n"));
        assertNull(parse("tombstone_7.java.log", "java stacktrace:\nx: y\n"));
        assertNull(CrashUtils.parseCrashAnrFile(context, new File(context.getFilesDir(), "tombstone_8.java.evdato").getPath()));
    }

    @Test
    public void emptyFieldsTakeTheParsersDefaults() throws Exception {
        // A file with a header but no stack gets the parser's default Java name, and its digest is
        // the digest of that name.
        CrashUploadEntity java = parse("tombstone_9.java.evdato", "Crash type: 'java'\n");
        assertEquals("默认的java崩溃", java.getCrashExceptionName());
        assertEquals(StorageUtils.getMD5FromString("默认的java崩溃"), java.getCrashStackMd5());

        // Here the "main" thread is absent. The .trace suffix still gives type 6, and the name
        // falls back to the default ANR name.
        CrashUploadEntity anr = parse("tombstone_10.trace.evdato", "other threads:\n\"render\" prio=5 tid=12 RUNNABLE\n\n");
        assertEquals(6, anr.getCrashType());
        assertEquals("默认Android anr", anr.getCrashExceptionName());
    }
}
