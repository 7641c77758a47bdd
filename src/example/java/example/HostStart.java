/*
 * Runs the plug-in the way a host app and its loader would, inside Robolectric, and prints what
 * each step returned. A local CollectServer is started first. The plug-in application named by the
 * manifest is then built, given its package info, plug-in info and host, attached to the host's
 * base context and created. Its crash catch is configured with the server's address and started.
 * The run waits for the server to receive something, then prints the SDK versions, matching log
 * lines and each received post. Last, it opens the manifest's first activity.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;

import com.calbetra.agileplugin.component.AgilePluginApplication;
import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.fenvemex.shadow.core.runtime.PluginManifest;
import com.sytarix.bridge.crashsdk.CrashCatchHandle;
import com.sytarix.bridge.crashsdk.ICrashCatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import collectserver.CollectServer;

/**
 * The start: does what the host game app and its plug-in loader do, and prints what came back.
 * Run: mvn -q test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        CollectServer server = new CollectServer();
        server.start();
        // The server runs before anything reads its address, and it is stopped only after the
        // activity has been opened.
        server.redirectHere("sdk-client-config.cloud-sdk.example", "test-report.example", "report.example");

        // The loader reads the manifest, makes the application it names and puts it in plug-in mode.
        PluginManifest manifest = new com.fenvemex.shadow.core.manifest_parser.PluginManifest();
        Application host = RuntimeEnvironment.getApplication();
        // The class comes from the manifest and is built with its no-argument constructor. The
        // same object is used both as the application and as the CrashCatchHandle.
        AgilePluginApplication plugin = (AgilePluginApplication) Class.forName(manifest.getApplicationClassName()).newInstance();
        CrashCatchHandle handle = (CrashCatchHandle) plugin;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = manifest.getApplicationPackageName();
        // Package info goes in before plug-in info. AgilePluginApplicationTest shows that plug-in
        // info set on an application without package info is dropped.
        plugin.setPackageInfo(packageInfo);
        Map<String, Object> pluginInfo = new HashMap<>();
        // The plug-in name under "agile_plugin_name" comes from the handle itself. Attaching with
        // this info is what initialises Redirect.
        pluginInfo.put("agile_plugin_name", handle.getPluginName());
        plugin.setPluginInfo(pluginInfo);
        plugin.setHostApplication(host);
        // attachBaseContext is protected in ContextWrapper, so it is reached by reflection. It
        // must run before onCreate, as it would in a real app start.
        Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attachBaseContext.setAccessible(true);
        attachBaseContext.invoke(plugin, host.getBaseContext());
        plugin.onCreate();
        System.out.println("plug-in: " + handle.getPluginName() + " " + handle.getPluginVersion()
                + " (base " + handle.getPluginBaseVersionCode() + ")");

        // The host sets up the crash catch and starts it.
        ICrashCatch crashCatch = handle.getCrashCatch();
        // The crash reports are pointed at the local server over plain http.
        crashCatch.setReportUrlDomain("http://" + server.address());
        crashCatch.setTenantId("tenant-1");
        crashCatch.setUserId("user-1");
        crashCatch.setRecordId("record-1");
        crashCatch.setGameSdkVerName("game-2.0");
        crashCatch.setContainerSdkVerName("container-3.0");
        crashCatch.setStartGameTime(System.currentTimeMillis());
        // init takes the plug-in application as its context, not the host.
        crashCatch.init(plugin);
        // Polls at most 100 times at 100 ms each, so it waits about 10 seconds. It stops early as
        // soon as the server has received anything.
        for (int i = 0; i < 100 && server.received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("crash SDK " + crashCatch.getCrashCatchSDKVersion() + ", evdato " + crashCatch.getEvdaToVersion());
        System.out.println("requests: " + server.requests);
        printLog("CrashSdkConfigImpl", "parseSdkConfig");
        printLog("CrashCatchFactory", "init crashSdk");
        for (CollectServer.Received post : server.received) {
            System.out.println("server received " + post.path + " " + post.fields
                    + (post.fileName == null ? "" : " file " + post.fileField + "=" + post.fileName));
        }

        // setup() takes the activity through create, start and resume. The theme name is then
        // looked up in the host's resources from the manifest's theme id.
        Activity activity = Robolectric.buildActivity(Class.forName(manifest.getActivities()[0].className).asSubclass(Activity.class)).setup().get();
        System.out.println("opened " + activity.getClass().getSimpleName() + ", theme "
                + host.getResources().getResourceEntryName(manifest.getApplicationTheme()));
        server.stop();
    }

    /**
     * Prints only the captured log messages under the tag that CrashTAGUtils builds from the given
     * short tag, and only those that begin with the given prefix. Nothing is printed when there
     * are none.
     */
    private static void printLog(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CrashTAGUtils.buildLogTAG(tag))) {
            if (item.msg.startsWith(start)) {
                System.out.println(item.msg);
            }
        }
    }
}
