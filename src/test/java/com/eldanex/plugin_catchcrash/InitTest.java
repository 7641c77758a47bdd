/*
 * Checks init: fetching the remote switches from the collect server, starting EvdaTo, sending a
 * signed init report, and the handling of a failed fetch or report, a null context, a second init,
 * debug mode and old tombstones. Unlike the other test classes, most tests here leave force-open
 * off, so the fetch to CONFIG_PATH is part of what is tested. Failed requests post their retry on
 * the main looper with a delay. The tests wait for that task to be posted, then advance the looper
 * clock by hand to fire it.
 */
package com.eldanex.plugin_catchcrash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldanex.storage.StorageUtils;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.eldanex.wlcg_catchcrash.protocol.impl.CrashSdkConfigImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import collectserver.CollectServer;
import evdato.EvdaTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * Path of the switch fetch outside debug mode; debug mode asks for a /test/ path instead.
     */
    private static final String CONFIG_PATH = "/prod/com.eldanex.plugin_catchcrash_android.html";
    private static final String INIT_PATH = "/collect/mb/sdk_init_info";

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void initFetchesTheSwitchesAndStartsEvdaTo() throws Exception {
        host.crashCatch.init(host.plugin);

        TestHost.await("EvdaTo started", () -> EvdaTo.getLogDir() != null);
        // The first request the server saw is the config fetch, made before EvdaTo starts.
        assertEquals(CONFIG_PATH, host.server.requests.get(0));
        assertEquals(host.logDir().getPath(), EvdaTo.getLogDir());
        assertTrue(host.logDir().isDirectory());
        // The factory logs this once init completes, which can come after the log dir is set.
        TestHost.await("init logged", () -> logged("CrashCatchFactory", "init crashSdk OK"));
    }

    @Test
    public void initReportIsSignedAndCarriesTheSetters() throws Exception {
        host.crashCatch.setTenantId("tenant-7");
        host.crashCatch.setGameSdkVerName("game-2.0");
        host.crashCatch.init(host.plugin);

        TestHost.await("init report", () -> !host.server.received.isEmpty());
        CollectServer.Received report = host.server.received.get(0);
        assertEquals(INIT_PATH, report.path);
        // t and v carry the tenant and game SDK version set before init, bi is the package name
        // TestHost gives the plug-in, and d is the factory's app unique id, which must not be
        // empty.
        assertEquals("tenant-7", report.fields.get("t"));
        assertEquals("game-2.0", report.fields.get("v"));
        assertEquals("com.eldanex.plugin_catchcrash", report.fields.get("bi"));
        assertEquals(CrashCatchFactory.getInstance().getAppUniqueId(), report.fields.get("d"));
        assertFalse(report.fields.get("d").isEmpty());
    }

    @Test
    public void collectStatusSetsTheSwitches() throws Exception {
        // Each case holds the collectStatus body the server returns, the value the log shows as
        // parsed, and whether all three switches end on. Only 1 turns them on; 2 turns them off; a
        // quoted string logs -90 and an unknown number 7 logs -100, both off.
        String[][] cases = {{"1", "1", "true"}, {"2", "2", "false"}, {"\"x\"", "-90", "false"}, {"7", "-100", "false"}};
        for (String[] c : cases) {
            // Changed on the same server between cases, so each getConfig call sees the new body.
            host.server.collectStatus = c[0];
            List<EvdaTo.InitConfig> configs = new CopyOnWriteArrayList<>();
            // Called directly without init, so only the fetch and parse run. The result arrives
            // through the callback on another thread, hence the thread-safe list.
            new CrashSdkConfigImpl().getConfig(host.plugin, configs::add);
            TestHost.await("config for " + c[0], () -> !configs.isEmpty());
            boolean on = Boolean.parseBoolean(c[2]);
            assertEquals(c[0], on, configs.get(0).enabledJavaCrash);
            assertEquals(c[0], on, configs.get(0).enabledANR);
            assertEquals(c[0], on, configs.get(0).enabledNativeCrash);
            assertTrue(c[0], logged("CrashSdkConfigImpl", "parseSdkConfig: CollectStatusEnum{value=" + c[1] + ","));
        }
    }

    @Test
    public void failedFetchIsRetriedOnceAfterTwoSecondsThenSwitchesAllOn() throws Exception {
        host.server.failCode = 500;
        List<EvdaTo.InitConfig> configs = new CopyOnWriteArrayList<>();
        new CrashSdkConfigImpl().getConfig(host.plugin, configs::add);

        // The retry is posted with a delay only after the first request fails, so once a task is
        // scheduled exactly one request has gone out.
        awaitMainLooperTask();
        assertEquals(1, host.server.requests.size());
        // Two seconds of looper time fire the retry; when it fails too, the switches fall back to
        // all on, logged as -80.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.await("config after retry", () -> !configs.isEmpty());
        assertEquals(2, host.server.requests.size());
        assertTrue(configs.get(0).enabledJavaCrash && configs.get(0).enabledANR && configs.get(0).enabledNativeCrash);
        assertTrue(logged("CrashSdkConfigImpl", "parseSdkConfig: CollectStatusEnum{value=-80,"));
    }

    @Test
    public void forceOpenStartsWithoutFetching() throws Exception {
        host.server.collectStatus = "2";
        host.crashCatch.setForceOpen(true);
        host.crashCatch.init(host.plugin);

        // Checked right after init with no await: with force-open EvdaTo has already started, even
        // though the server would have answered with switches off.
        assertNotNull(EvdaTo.getLogDir());
        TestHost.await("init report", () -> !host.server.received.isEmpty());
        assertFalse(host.server.requests.contains(CONFIG_PATH));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null);
    }

    @Test
    public void nullContextIsRefusedAndASecondInitIgnored() throws Exception {
        host.crashCatch.setForceOpen(true);
        // A null context is refused and leaves the factory without a context, so the next init
        // still goes through.
        host.crashCatch.init(null);
        assertNull(CrashCatchFactory.getInstance().getContext());

        host.crashCatch.init(host.plugin);
        assertEquals(host.plugin, CrashCatchFactory.getInstance().getContext());
        // A second init with another application is ignored and logged, and the first context
        // stays.
        host.crashCatch.init(new CrashCatchApp());
        assertEquals(host.plugin, CrashCatchFactory.getInstance().getContext());
        assertTrue(logged("CrashCatchFactory", "already init!!!"));
    }

    @Test
    public void debugModeUsesTheTestConfigPathAndTestReportHost() throws Exception {
        host.crashCatch.setDebugMode(true);
        // An unreachable domain, yet the report still reaches the local server: in debug mode the
        // report goes to the test report host, which TestHost redirects here.
        host.crashCatch.setReportUrlDomain("http://127.0.0.1:1");
        host.crashCatch.init(host.plugin);

        TestHost.await("init report", () -> !host.server.received.isEmpty());
        assertEquals("/test/com.eldanex.plugin_catchcrash_android.html", host.server.requests.get(0));
        assertEquals(INIT_PATH, host.server.received.get(0).path);
    }

    @Test
    public void failedInitReportIsRetriedOnceThenBroadcast() throws Exception {
        List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(host.plugin).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("receiver_action"));
        // Force-open skips the fetch, so only the init report and its retry meet the failing
        // server.
        host.server.failCode = 500;
        host.crashCatch.setForceOpen(true);
        host.crashCatch.init(host.plugin);

        // After the first failure a retry is pending and nothing has been broadcast yet.
        awaitMainLooperTask();
        assertTrue(broadcasts.isEmpty());
        // Five seconds of looper time fire the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.await("second report", () -> host.server.requests.stream().filter(INIT_PATH::equals).count() == 2);
        TestHost.await("broadcast", () -> {
            // The broadcast is delivered through the main looper, so each poll idles it.
            shadowOf(Looper.getMainLooper()).idle();
            return !broadcasts.isEmpty();
        });
        assertEquals(1, broadcasts.size());
        Intent intent = broadcasts.get(0);
        assertEquals(272, intent.getIntExtra("receiver_type", 0));
        assertEquals("http://" + host.server.address() + INIT_PATH, intent.getStringExtra("report_url"));
        String signParam = intent.getStringExtra("report_sign_param");
        // The broadcast carries the full report URL, the report body and the sign parameter; the
        // body's ti field equals that parameter.
        assertTrue(intent.getStringExtra("report_message").contains("\"ti\":\"" + signParam + "\""));
        assertFalse(StorageUtils.signRequest(signParam).isEmpty());
    }

    @Test
    public void tombstonesPastTheKeepDaysAreDroppedAtInit() throws Exception {
        // One file eight days old and one six days old: the old one is gone after init and the
        // recent one kept, so the keep limit lies between them.
        long day = 24L * 60 * 60 * 1000;
        File old = host.tombstone("tombstone_1_1.trace.evdato", "Crash type: 'anr'\n");
        old.setLastModified(System.currentTimeMillis() - 8 * day);
        File recent = host.tombstone("tombstone_2_2.trace.evdato", "Crash type: 'anr'\n");
        recent.setLastModified(System.currentTimeMillis() - 6 * day);
        host.crashCatch.setForceOpen(true);
        host.crashCatch.init(host.plugin);

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    /**
     * True once the main looper has any task scheduled, which here means a retry has been posted.
     */
    private static void awaitMainLooperTask() throws InterruptedException {
        TestHost.await("a task on the main looper",
                () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    /**
     * Also used by UploadTest. Matches on the start of the message because log lines go on with
     * details, and builds the tag the way the SDK builds its own.
     */
    static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CrashTAGUtils.buildLogTAG(tag))) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
