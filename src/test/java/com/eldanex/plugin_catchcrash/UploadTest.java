/*
 * Plants tombstone files as an earlier run would have left them, runs init with force-open, and
 * checks what the upload sends to the collect server: fields parsed from each file, the attached
 * file, deletion on success, and the file kept on failure or when uploads are off. javaTombstone
 * writes a Java tombstone whose extra_append section is an SdkDataEntity serialized with the same
 * Gson helper the SDK parses with. uploads counts requests to the upload path, which lets the
 * retry test tell the first upload from later ones.
 */
package com.eldanex.plugin_catchcrash;

import android.os.Looper;

import com.eldanex.storage.GsonUtils;
import com.eldanex.storage.StorageUtils;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.CrashUtils;
import com.eldanex.wlcg_catchcrash.entity.SdkDataEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import collectserver.CollectServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static final String UPLOAD_PATH = "/collect/mb/sdk_crash";
    /**
     * Both planted files begin with these times; the upload sends them as it and ct in epoch
     * milliseconds.
     */
    private static final String TIMES = "Start time: '2026-12-01T10:00:00.000+0000'\nCrash time: '2026-12-01T10:01:00.000+0000'\n";
    /**
     * The first line's message has a parenthesized part, which the MD5 below leaves out.
     */
    private static final String JAVA_STACK = "java.lang.IllegalStateException: boom (at start)\n\tat game.Loop.tick(Loop.java:42)\n";

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() {
        host.crashCatch.setForceOpen(true);
    }

    private File javaTombstone() throws Exception {
        SdkDataEntity extra = new SdkDataEntity();
        extra.setUploadTraceId("trace-1");
        extra.setUserId("user-1");
        extra.setTenantId("tenant-1");
        extra.setRecordId("record-1");
        extra.setGameSdkVerName("game-2.0");
        extra.setStartGameTime("2026-12-01T09:59:00.000+0000");
        // The .java.evdato ending marks it as a Java tombstone.
        return host.tombstone("tombstone_1_1.java.evdato",
                TIMES + "java stacktrace:\n" + JAVA_STACK + "extra_append:\n" + GsonUtils.toJSONString(extra) + "\n");
    }

    private long uploads() {
        return host.server.requests.stream().filter(UPLOAD_PATH::equals).count();
    }

    @Test
    public void earlierTombstoneIsUploadedSignedAndDeleted() throws Exception {
        File tombstone = javaTombstone();
        host.crashCatch.init(host.plugin);

        TestHost.await("upload", () -> !tombstone.exists());
        CollectServer.Received upload = host.server.received.stream().filter(r -> r.path.equals(UPLOAD_PATH)).findFirst().get();
        assertEquals("trace-1", upload.fields.get("ti"));
        assertEquals("4", upload.fields.get("crt"));
        assertEquals("java.lang.IllegalStateException", upload.fields.get("na"));
        // na is the exception class, re the whole first stack line and ca the full stack.
        assertEquals("java.lang.IllegalStateException: boom (at start)", upload.fields.get("re"));
        assertEquals(JAVA_STACK, upload.fields.get("ca"));
        // Each stack line is cut at its first '(' before hashing: the stack above becomes
        // "java.lang.IllegalStateException: boom " and "\tat game.Loop.tick", so line numbers and
        // the message's parenthesized part do not change the MD5.
        assertEquals(StorageUtils.getMD5FromString("java.lang.IllegalStateException: boom \n\tat game.Loop.tick\n"), upload.fields.get("md5"));
        assertEquals(String.valueOf(CrashUtils.Format.fullTimeFormat.parse("2026-12-01T10:00:00.000+0000").getTime()), upload.fields.get("it"));
        assertEquals(String.valueOf(CrashUtils.Format.fullTimeFormat.parse("2026-12-01T10:01:00.000+0000").getTime()), upload.fields.get("ct"));
        // bt is the game start time taken from the extra data.
        assertEquals(String.valueOf(CrashUtils.Format.fullTimeFormat.parse("2026-12-01T09:59:00.000+0000").getTime()), upload.fields.get("bt"));
        assertEquals("user-1", upload.fields.get("uid"));
        assertEquals("tenant-1", upload.fields.get("t"));
        assertEquals("record-1", upload.fields.get("r"));
        assertEquals("game-2.0", upload.fields.get("v"));
        // The file goes under field crf with its own name; only the start of its content is
        // checked.
        assertEquals("crf", upload.fileField);
        assertEquals(tombstone.getName(), upload.fileName);
        assertTrue(upload.fileContent.startsWith(TIMES + "java stacktrace:\n" + JAVA_STACK));
    }

    @Test
    public void nativeTombstoneIsParsedAndUploaded() throws Exception {
        File tombstone = host.tombstone("tombstone_2_2.native.evdato", TIMES
                + "signal 6 (SIGABRT), code -6 (SI_TKILL), fault addr --------\n"
                + "Abort message: 'bad state'\n"
                + "backtrace:\n"
                + "    #00 pc 000000000009727c  /system/lib64/libc.so (abort+164)\n"
                + "    #01 pc 0000000000001234  /data/app/libgame.so (Game::tick()+8)\n");
        host.crashCatch.init(host.plugin);

        TestHost.await("upload", () -> !tombstone.exists());
        CollectServer.Received upload = host.server.received.stream().filter(r -> r.path.equals(UPLOAD_PATH)).findFirst().get();
        assertEquals("5", upload.fields.get("crt"));
        // na is the signal line cut before ", fault addr", and re is the first frame's
        // parenthesized symbol.
        assertEquals("signal 6 (SIGABRT), code -6 (SI_TKILL)", upload.fields.get("na"));
        assertEquals("(abort+164)", upload.fields.get("re"));
        // The same cut at '(' applies to native frames: "(abort+164)" and "(Game::tick()+8)" drop
        // out, leaving the trailing space.
        assertEquals(StorageUtils.getMD5FromString("    #00 pc 000000000009727c  /system/lib64/libc.so \n"
                + "    #01 pc 0000000000001234  /data/app/libgame.so \n"), upload.fields.get("md5"));
        // No extra data: a random trace id still signs the upload.
        assertFalse(upload.fields.get("ti").isEmpty());
    }

    @Test
    public void failedUploadKeepsTheFileAndIsRetriedOnceAfterFiveSeconds() throws Exception {
        File tombstone = javaTombstone();
        host.server.failCode = 500;
        host.crashCatch.init(host.plugin);

        // The init report fails too, and queues its own retry: wait for the upload's answer.
        TestHost.await("first upload failed", () -> InitTest.logged("CrashUploadRunnable",
                "upload[" + tombstone.getName() + "]failed,currentCount=0,code=500"));
        // Lets the failure path finish before checking the file was kept.
        Thread.sleep(100);
        assertTrue(tombstone.exists());
        // Five seconds of looper time fire the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.await("second upload", () -> uploads() == 2);
        Thread.sleep(200);
        // Ten more seconds fire nothing further: two uploads in all, and the file is still kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(2, uploads());
        assertTrue(tombstone.exists());
    }

    @Test
    public void uploadSwitchedOffSendsNothing() throws Exception {
        File tombstone = javaTombstone();
        // Set directly on the factory after TestHost's reset, so init starts with uploads off.
        CrashCatchFactory.getInstance().setUploadCrashFile(false);
        host.crashCatch.init(host.plugin);

        // The init report shows init has run; the pause gives any upload time to begin.
        TestHost.await("init report", () -> !host.server.received.isEmpty());
        Thread.sleep(300);
        assertEquals(0, uploads());
        assertTrue(tombstone.exists());
    }

    @Test
    public void cachedCrashFileIsCopiedBeforeUpload() throws Exception {
        File tombstone = javaTombstone();
        byte[] content = Files.readAllBytes(tombstone.toPath());
        host.crashCatch.setCacheCrashFile(true);
        host.crashCatch.init(host.plugin);

        TestHost.await("upload", () -> !tombstone.exists());
        // With caching on, a copy is made in the external files dir under EvdaTo before the
        // original is uploaded and deleted; it must match the original content.
        File cached = new File(host.plugin.getExternalFilesDir("EvdaTo"), tombstone.getName());
        assertEquals(new String(content), new String(Files.readAllBytes(cached.toPath())));
    }
}
