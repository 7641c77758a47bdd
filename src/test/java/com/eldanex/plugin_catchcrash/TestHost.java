/*
 * A JUnit rule wrapped around each test. before() saves the default uncaught handler, starts the
 * collect server, resets process-wide SDK state, then builds and attaches the plug-in application
 * and points its report domain at the server; after() stops the server and watchdog and puts the
 * handler back. The reset has to come before the plug-in is created, so onCreate meets a fresh
 * factory and newly registered services. Tests use logDir and tombstone to find or plant files,
 * and await to poll for results that background threads produce.
 */
package com.eldanex.plugin_catchcrash;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;

import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkConfigProtocol;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkInit2PaasProtocol;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkProtocolService;
import com.eldanex.wlcg_catchcrash.protocol.CrashUploadProtocol;
import com.eldanex.wlcg_catchcrash.protocol.DelSameTombstoneFileProtocol;
import com.eldanex.wlcg_catchcrash.protocol.impl.CrashSdkConfigImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.CrashSdkInit2PaasImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.CrashUploadImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.DelSameTombstoneFileImpl;
import com.sytarix.bridge.crashsdk.ICrashCatch;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import collectserver.CollectServer;
import evdato.AnrWatchdog;
import evdato.EvdaTo;

/**
 * What the host and its loader do for a test: the collect server on loopback with the fixed hosts
 * pointed at it, a fresh factory state, and the plug-in application in plug-in mode.
 */
public final class TestHost extends ExternalResource {

    /**
     * Public so tests can read the server's recorded requests and reach the plug-in directly.
     */
    public final CollectServer server = new CollectServer();
    public CrashCatchApp plugin;
    public ICrashCatch crashCatch;
    /**
     * The handler before the test, restored in after() because crash tests and init replace the
     * process-wide default.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    protected void before() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server.start();
        // Points the fixed config and report host names at this server, so requests to them reach
        // it.
        server.redirectHere("sdk-client-config.cloud-sdk.example", "test-report.example", "report.example");
        resetProcessState();
        plugin = new CrashCatchApp();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.eldanex.plugin_catchcrash";
        plugin.setPackageInfo(packageInfo);
        HashMap<String, Object> pluginInfo = new HashMap<>();
        pluginInfo.put("agile_plugin_name", plugin.getPluginName());
        plugin.setPluginInfo(pluginInfo);
        plugin.setHostApplication(RuntimeEnvironment.getApplication());
        // attachBaseContext is protected in ContextWrapper. Calling it by reflection gives the
        // plug-in the host's base context before onCreate, as the loader does.
        Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attachBaseContext.setAccessible(true);
        attachBaseContext.invoke(plugin, RuntimeEnvironment.getApplication().getBaseContext());
        plugin.onCreate();
        crashCatch = plugin.getCrashCatch();
        // Set after onCreate; a test that sets its own domain later overrides this one.
        crashCatch.setReportUrlDomain("http://" + server.address());
    }

    /**
     * The factory singleton, the registered services and EvdaTo's handlers live as long as the
     * process: each test starts them afresh.
     */
    private static void resetProcessState() throws Exception {
        // Copying each instance field from a newly built factory resets the singleton in place, so
        // getInstance() still returns the same object; static fields are left as they are.
        CrashCatchFactory factory = CrashCatchFactory.getInstance();
        Constructor<CrashCatchFactory> constructor = CrashCatchFactory.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CrashCatchFactory fresh = constructor.newInstance();
        for (Field field : CrashCatchFactory.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(factory, field.get(fresh));
            }
        }
        // Fresh implementations, so no service carries state from an earlier test.
        CrashSdkProtocolService.registerService(CrashSdkConfigProtocol.class, new CrashSdkConfigImpl());
        CrashSdkProtocolService.registerService(CrashSdkInit2PaasProtocol.class, new CrashSdkInit2PaasImpl());
        CrashSdkProtocolService.registerService(CrashUploadProtocol.class, new CrashUploadImpl());
        CrashSdkProtocolService.registerService(DelSameTombstoneFileProtocol.class, new DelSameTombstoneFileImpl());
        stopWatchdog();
        // Cleared so the next init finds no handler or config left by a previous test.
        ReflectionHelpers.setStaticField(EvdaTo.class, "sJavaCrashHandler", null);
        ReflectionHelpers.setStaticField(EvdaTo.class, "sConfig", null);
    }

    private static void stopWatchdog() {
        AnrWatchdog watchdog = ReflectionHelpers.getStaticField(EvdaTo.class, "sAnrWatchdog");
        if (watchdog != null) {
            // Quitting the watchdog's looper stops its loop; the field is then cleared so the next
            // init creates a new watchdog.
            watchdog.watchHandler.getLooper().quit();
            ReflectionHelpers.setStaticField(EvdaTo.class, "sAnrWatchdog", null);
        }
    }

    @Override
    protected void after() {
        server.stop();
        stopWatchdog();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    public File logDir() {
        return new File(plugin.getFilesDir(), "evdaTo");
    }

    /**
     * Writes a file in the log dir, as an earlier run would have left it.
     */
    public File tombstone(String name, String text) throws IOException {
        // Created here because a test plants files before init would create the directory.
        logDir().mkdirs();
        File file = new File(logDir(), name);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
        return file;
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then checks once more so a condition
        // met during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}
