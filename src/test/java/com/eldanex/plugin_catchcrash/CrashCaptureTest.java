/*
 * Drives the crash SDK through a real uncaught exception, a blocked main thread and repeated ANR
 * notices, then reads back the tombstone files it leaves in the host's log directory. Each test
 * gets a fresh factory, collect server and plug-in from the TestHost rule. setUp turns on
 * force-open, so init starts capture without waiting for the remote switches. The Java crash test
 * also runs the upload protocol by hand and checks the fields the server received, covering the
 * path from exception to tombstone to upload.
 */
package com.eldanex.plugin_catchcrash;

import android.app.ActivityManager;
import android.os.Process;

import com.eldanex.storage.GsonUtils;
import com.eldanex.wlcg_catchcrash.CrashUtils;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;
import com.eldanex.wlcg_catchcrash.entity.SdkDataEntity;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkProtocolService;
import com.eldanex.wlcg_catchcrash.protocol.CrashUploadProtocol;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import collectserver.CollectServer;
import evdato.NativeHandler;
import evdato.TombstoneParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    /**
     * The rule's before() runs ahead of setUp, so host.crashCatch already exists when setUp
     * configures it.
     */
    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() {
        // With force-open, init skips the config fetch and starts capture at once, so these tests
        // need not wait for the switches.
        host.crashCatch.setForceOpen(true);
    }

    @Test
    public void javaCrashIsWrittenWithTheSettersThenHandedOn() throws Exception {
        AtomicReference<Throwable> earlier = new AtomicReference<>();
        // Installed before init, so the SDK's handler goes on top of it; the assertSame below
        // shows the crash is still handed on to it after the tombstone is written.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> earlier.set(throwable));
        // The setters must run before init; their values surface in the tombstone's extra_append
        // JSON checked below.
        host.crashCatch.setTenantId("tenant-1");
        host.crashCatch.setUserId("user-1");
        host.crashCatch.setRecordId("record-1");
        host.crashCatch.setContainerSdkVerName("container-3.0");
        host.crashCatch.setGameSdkVerName("game-2.0");
        host.crashCatch.setGameSdkVerCode("20");
        host.crashCatch.setStartGameTime(1_700_000_000_000L);
        host.crashCatch.setFirstGameScreenTime(1_700_000_001_000L);
        host.crashCatch.init(host.plugin);

        IllegalStateException boom = new IllegalStateException("boom");
        // Throwing on a separate thread sends the exception through the default handler without
        // ending the test thread. The handler runs on the dying thread, so join returns only once
        // handling is done.
        Thread game = new Thread(() -> {
            throw boom;
        });
        game.start();
        game.join();

        assertSame(boom, earlier.get());
        // Java crash tombstones end in .java.evdato; one crash must give exactly one file.
        File[] tombstones = host.logDir().listFiles((dir, name) -> name.endsWith(".java.evdato"));
        assertEquals(1, tombstones.length);
        // The parser maps each section heading, such as java stacktrace or extra_append, to that
        // section's text.
        Map<String, String> map = TombstoneParser.parse(tombstones[0].getPath());
        assertTrue(map.get("java stacktrace").startsWith("java.lang.IllegalStateException: boom\n"));
        SdkDataEntity extra = GsonUtils.parseObject(map.get("extra_append"), SdkDataEntity.class);
        assertEquals("tenant-1", extra.getTenantId());
        assertEquals("user-1", extra.getUserId());
        assertEquals("record-1", extra.getRecordId());
        assertEquals("container-3.0", extra.getContainVerName());
        assertEquals("game-2.0", extra.getGameSdkVerName());
        assertEquals("20", extra.getGameSdkVerCode());
        // The times are stored as formatted strings; parsing them back with the SDK's own format
        // must give the exact milliseconds set above.
        assertEquals(1_700_000_000_000L, CrashUtils.Format.fullTimeFormat.parse(extra.getStartGameTime()).getTime());
        assertEquals(1_700_000_001_000L, CrashUtils.Format.fullTimeFormat.parse(extra.getFirstGameScreenTime()).getTime());
        // The SDK writes its own version fields into the extra data; PluginLoadTest expects the
        // same values from the handle.
        assertEquals("141", extra.getCrashSdkBaseVerCode());
        assertEquals("141", extra.getCrashSdkVerCode());
        assertEquals("V20240410_1.4.1", extra.getCrashSdkVerName());
        // A generated trace id, later sent as the upload's ti field.
        assertFalse(extra.getUploadTraceId().isEmpty());

        // The next run's init uploads it.
        CrashSdkProtocolService.getService(CrashUploadProtocol.class).upload(host.plugin);
        // The upload deletes the tombstone once the server accepts it, so the file vanishing marks
        // completion.
        TestHost.await("upload", () -> !tombstones[0].exists());
        CollectServer.Received upload = host.server.received.stream()
                .filter(r -> r.path.equals("/collect/mb/sdk_crash")).findFirst().get();
        // crt is 4 for a Java tombstone; UploadTest expects the same for a file planted by hand.
        assertEquals("4", upload.fields.get("crt"));
        assertEquals("java.lang.IllegalStateException", upload.fields.get("na"));
        // The trace id from the extra data links this upload to its tombstone.
        assertEquals(extra.getUploadTraceId(), upload.fields.get("ti"));
        assertEquals("user-1", upload.fields.get("uid"));
    }

    /**
     * The system as a device has it: once the main thread is blocked, it lists this process as not
     * responding.
     */
    @Implements(ActivityManager.class)
    public static class ShadowNotRespondingActivityManager extends ShadowActivityManager {
        /**
         * Returns this process as not responding on every call, whatever the main thread is doing,
         * so any check the watchdog makes against the system's list finds the ANR.
         */
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.pid = Process.myPid();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            return List.of(info);
        }
    }

    @Test
    @Config(shadows = ShadowNotRespondingActivityManager.class)
    public void blockedMainThreadIsDumpedAsAnAnr() throws Exception {
        host.crashCatch.init(host.plugin);

        File[] anr = {};
        // Up to 200 passes. Each moves the shadow clock one second and sleeps 25 ms of real time,
        // so the watchdog thread can run, see the main thread missed its pings, and write the
        // dump.
        for (int i = 0; i < 200 && anr.length == 0; i++) {
            // The test thread is the main thread: it runs none of the watchdog's pings meanwhile.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(25);
            anr = host.logDir().listFiles((dir, name) -> name.endsWith(".anr.evdato"));
        }
        assertEquals(1, anr.length);
        String path = anr[0].getPath();
        // The dump file appears before its extra_append section is added, so the test waits for
        // that section; a parse error on a half-written file counts as not ready.
        TestHost.await("extra_append", () -> {
            try {
                return TombstoneParser.parse(path).containsKey("extra_append");
            } catch (Exception e) {
                return false;
            }
        });
        CrashUploadEntity entity = CrashUtils.parseCrashAnrFile(host.plugin, path);
        // An ANR dump parses to crash type 6.
        assertEquals(6, entity.getCrashType());
        // The dump holds the main thread, which at that moment is inside this test method, found
        // by class and method name.
        assertTrue(entity.getCrashStack().startsWith("\"main\" prio=5 tid=1 "));
        assertTrue(entity.getCrashStack().contains(getClass().getName() + ".blockedMainThreadIsDumpedAsAnAnr("));
        assertTrue(entity.getCrashExceptionInfo().startsWith("  at "));
    }

    @Test
    public void anAnrReplacesEarlierFilesOfTheSameStackAndSession() throws Exception {
        host.crashCatch.init(host.plugin);
        // A file from an earlier session with a different main-thread stack; it must survive the
        // replacement below.
        File other = host.tombstone("tombstone_0_0.anr.evdato", "Start time: '2026-12-01T10:00:00.000+0000'\n"
                + "other threads:\n\"main\" prio=5 tid=1 RUNNABLE\n  at other.Frame.run(Frame.java:1)\n\n");

        // Two notices in one session with the same stack: the second's file replaces the first's,
        // leaving one.
        for (int i = 0; i < 2; i++) {
            NativeHandler.instance.notifyAnr();
        }

        File[] anr = host.logDir().listFiles((dir, name) -> name.endsWith(".anr.evdato") && !name.equals(other.getName()));
        assertEquals(1, anr.length);
        assertTrue(other.exists());
        // Different stack MD5s show the kept file was not counted as a duplicate of the new one.
        assertNotEquals(CrashUtils.parseCrashAnrFile(host.plugin, other.getPath()).getCrashStackMd5(),
                CrashUtils.parseCrashAnrFile(host.plugin, anr[0].getPath()).getCrashStackMd5());
    }
}
