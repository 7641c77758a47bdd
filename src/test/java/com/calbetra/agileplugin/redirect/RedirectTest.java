/*
 * Drives Redirect's static helpers through a plug-in loaded as the loader would load it. A
 * HostBridge answers the host calls that Redirect makes. The checks cover activity calls routed to
 * the plug-in activity's own underscore methods, and content calls whose uris the host remaps.
 * They also cover input streams for files and the plug-in's resources, the mapping of host dynamic
 * process names onto the plug-in's processes, and host method calls, runtime helpers and update
 * results. setUp and loadPlugin reset Redirect's statics so each load runs init again.
 */
package com.calbetra.agileplugin.redirect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;

import com.calbetra.agileplugin.component.AgilePluginApplication;
import com.calbetra.agileplugin.component.AgilePluginRuntime;
import com.calbetra.agileplugin.update.PluginUpdateResult;
import com.calbetra.agileplugin.update.UpdateResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedirectTest {

    /**
     * Used both as the plug-in's package name and as the authority of android.resource uris.
     */
    private static final String PACKAGE = "com.eldanex.plugin_catchcrash";

    /**
     * The host side of the bridge: maps plugin uris onto the host's provider, answers updates.
     */
    static class HostBridge {
        /**
         * Returned for "update_plugin". While it is null, checkUpdate gives null.
         */
        String update;

        /**
         * Answers by method name. "content_resolver_uri_convert" maps only the "plugin.provider"
         * authority onto "host.provider" and returns null for any other authority. Any unknown
         * method returns its name plus the parameter count, so "echo" with two parameters gives
         * "echo2".
         */
        Object invoke(String method, Object[] params) {
            switch (method) {
                case "content_resolver_uri_convert":
                    // The uri to convert is the second parameter.
                    Uri uri = (Uri) params[1];
                    return "plugin.provider".equals(uri.getAuthority())
                            ? uri.buildUpon().authority("host.provider").build() : null;
                case "update_plugin":
                    return update;
                default:
                    return method + params.length;
            }
        }
    }

    /**
     * In plug-in mode, Redirect's Activity helpers call these underscore methods instead of the
     * framework ones. Each call is recorded so its order and arguments can be checked.
     */
    public static class PluginActivity extends android.app.Activity {
        final List<String> calls = new ArrayList<>();

        public boolean _requestWindowFeature(int featureId) {
            calls.add("feature " + featureId);
            return true;
        }

        public void _setResult(int resultCode) {
            calls.add("result " + resultCode);
        }

        public void _setResult(int resultCode, Intent data) {
            calls.add("result " + resultCode + " " + data.getAction());
        }

        public void _requestPermissions(String[] permissions, int requestCode) {
            calls.add("permissions " + permissions[0] + " " + requestCode);
        }
    }

    public static class RecordingProvider extends ContentProvider {
        /**
         * Static and shared by every provider instance, so it is cleared before use.
         */
        static final List<Uri> uris = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            uris.add(uri);
            return null;
        }

        @Override
        public String getType(Uri uri) {
            uris.add(uri);
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            uris.add(uri);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            uris.add(uri);
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            uris.add(uri);
            return 1;
        }
    }

    private final HostBridge bridge = new HostBridge();
    private AgilePluginApplication plugin;

    @Before
    public void setUp() {
        // Each test starts outside plug-in mode. loadPlugin is what switches it on.
        ReflectionHelpers.setStaticField(Redirect.class, "sInPluginMode", false);
    }

    /**
     * What the loader does: plug-in mode for a host, then attachBaseContext runs Redirect.init.
     */
    private void loadPlugin(PackageInfo packageInfo, Map<String, Object> extraInfo) throws Exception {
        // Cleared so that Redirect.init runs again on every load, including a second load in the
        // same test.
        ReflectionHelpers.setStaticField(Redirect.class, "sHasInit", false);
        plugin = new AgilePluginApplication();
        plugin.setPackageInfo(packageInfo);
        // The caller's map is copied before the fixed keys are added. A caller can therefore
        // change its own map and load again with the new values.
        Map<String, Object> info = new HashMap<>(extraInfo);
        info.put("agile_plugin_name", "wl_catchcrash");
        info.put("agile_plugin_bridge", bridge);
        plugin.setPluginInfo(info);
        plugin.setHostApplication(RuntimeEnvironment.getApplication());
        Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attachBaseContext.setAccessible(true);
        attachBaseContext.invoke(plugin, RuntimeEnvironment.getApplication().getBaseContext());
    }

    private void loadPlugin() throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        loadPlugin(packageInfo, new HashMap<>());
    }

    @Test
    public void activityCallsGoToThePluginActivitysOwnMethods() throws Exception {
        android.app.Activity hostActivity = Robolectric.buildActivity(android.app.Activity.class).create().get();
        // Before any plug-in is loaded, setResult reaches the real Activity, which Robolectric's
        // shadow records as result code 3.
        Activity.setResult(hostActivity, 3);
        assertEquals(3, shadowOf(hostActivity).getResultCode());

        loadPlugin();
        PluginActivity activity = new PluginActivity();
        // After loading, a plug-in activity's application is the plug-in, and each call lands in
        // its own recording method in call order.
        assertSame(plugin, Activity.getApplication(activity));
        assertTrue(Activity.requestWindowFeature(activity, 1));
        Activity.setResult(activity, 5);
        Activity.setResult(activity, 6, new Intent("done"));
        Activity.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 7);
        assertEquals(List.of("feature 1", "result 5", "result 6 done", "permissions android.permission.CAMERA 7"), activity.calls);
    }

    @Test
    public void contentCallsUseTheUriTheHostGives() throws Exception {
        // The provider is registered only under the host authority. Plug-in uris can reach it only
        // after the bridge converts them.
        Robolectric.setupContentProvider(RecordingProvider.class, "host.provider");
        RecordingProvider.uris.clear();
        loadPlugin();
        android.content.ContentResolver resolver = plugin.getContentResolver();
        Uri pluginUri = Uri.parse("content://plugin.provider/items/1");
        Uri hostUri = Uri.parse("content://host.provider/items/1");

        // Five calls are made with the plug-in uri and each reaches the provider as the host uri.
        // The uri that is already a host uri gets null from the bridge and arrives unchanged,
        // giving the six expected entries.
        ContentResolver.query(resolver, pluginUri, null, null, null, null);
        assertEquals("text/plain", ContentResolver.getType(resolver, pluginUri));
        // The provider returns the uri it received, so insert gives back the converted host uri.
        assertEquals(hostUri, ContentResolver.insert(resolver, pluginUri, new ContentValues()));
        assertEquals(1, ContentResolver.delete(resolver, pluginUri, null, null));
        assertEquals(1, ContentResolver.update(resolver, pluginUri, new ContentValues(), null, null));
        Uri kept = Uri.parse("content://host.provider/kept");
        ContentResolver.query(resolver, kept, null, null, null, null);
        assertEquals(List.of(hostUri, hostUri, hostUri, hostUri, hostUri, kept), RecordingProvider.uris);
    }

    @Test
    public void inputStreamsOpenFilesAndThePluginsResources() throws Exception {
        loadPlugin();
        android.content.ContentResolver resolver = plugin.getContentResolver();
        // The file goes in the plug-in's files dir and is opened through a file uri.
        File file = new File(plugin.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        try (InputStream in = ContentResolver.openInputStream(resolver, Uri.fromFile(file))) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        int layout = com.eldanex.plugin_catchcrash.R.layout.activity_main;
        // A resource is found both by type and name ("layout/activity_main") and by its numeric id
        // as the only path segment.
        for (String path : new String[]{"layout/activity_main", String.valueOf(layout)}) {
            try (InputStream in = ContentResolver.openInputStream(resolver, Uri.parse("android.resource://" + PACKAGE + "/" + path))) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
        // A missing name, an empty authority and a path of three segments are each refused with
        // FileNotFoundException.
        for (String uri : new String[]{"android.resource://" + PACKAGE + "/layout/missing", "android.resource:///layout/activity_main",
                "android.resource://" + PACKAGE + "/a/b/c"}) {
            try {
                ContentResolver.openInputStream(resolver, Uri.parse(uri));
                fail(uri);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }

    @Test
    public void dynamicProcessesMapInOrderOntoThePluginsOwn() throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "pkg";
        // The activities are listed out of order (b, the package's own process, a), and the
        // service adds pkg:c. This checks that the mapping does not follow listing order.
        packageInfo.activities = new ActivityInfo[]{activity("pkg:b"), activity("pkg"), activity("pkg:a")};
        ServiceInfo service = new ServiceInfo();
        service.packageName = "pkg";
        service.processName = "pkg:c";
        packageInfo.services = new ServiceInfo[]{service};
        Map<String, Object> info = new HashMap<>();
        info.put("dynamic_proxy_enable", true);
        info.put("dynamic_processes", new Object[]{"host:p0", "host:p1"});
        loadPlugin(packageInfo, info);
        // Without is_third_plugin, the expected result skips the package's own process. The two
        // host processes take pkg:a and pkg:b, leaving pkg:c unused.
        assertEquals("pkg:a", Redirect.reviseProcessName("host:p0"));
        assertEquals("pkg:b", Redirect.reviseProcessName("host:p1"));
        // A host process name outside dynamic_processes comes back unchanged.
        assertEquals("host:other", Redirect.reviseProcessName("host:other"));

        // Loading again with is_third_plugin keeps the package's own process in the list. p0 then
        // maps to "pkg" and p1 to "pkg:a".
        info.put("is_third_plugin", true);
        loadPlugin(packageInfo, info);
        assertEquals("pkg", Redirect.reviseProcessName("host:p0"));
        assertEquals("pkg:a", Redirect.reviseProcessName("host:p1"));
    }

    private static ActivityInfo activity(String processName) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "pkg";
        info.processName = processName;
        return info;
    }

    @Test
    public void hostMethodsRuntimeHelpersAndUpdates() throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("is_opt_startup", true);
        // Empty package info is enough for plug-in mode here. is_opt_startup is read back through
        // AgilePluginRuntime.
        loadPlugin(new PackageInfo(), info);
        // Goes through the bridge's default case: "echo" with two parameters gives "echo2".
        assertEquals("echo2", Redirect.invokeHostMethod("echo", 1, "a"));
        assertTrue(AgilePluginRuntime.isPluginOptStartUp(plugin));
        // The host application is not a plug-in, so it reports no opt start-up and no package
        // info.
        assertFalse(AgilePluginRuntime.isPluginOptStartUp(RuntimeEnvironment.getApplication()));
        assertEquals("wl_catchcrash", AgilePluginRuntime.getPluginInfo(plugin, "agile_plugin_name"));
        assertSame(plugin.getPackageInfo(), AgilePluginRuntime.getPackageInfo(plugin));
        assertNull(AgilePluginRuntime.getPackageInfo(RuntimeEnvironment.getApplication()));

        assertNull(AgilePluginRuntime.checkUpdate());
        // A JSON answer from the bridge becomes a PluginUpdateResult. The version is read as a
        // long, so it is 7L and not 7.
        bridge.update = "{\"result\":2,\"version\":7,\"note\":\"new\"}";
        PluginUpdateResult update = AgilePluginRuntime.checkUpdate();
        assertArrayEquals(new Object[]{2, 7L, "new"}, new Object[]{ReflectionHelpers.getField(update, "result"),
                ReflectionHelpers.getField(update, "version"), ReflectionHelpers.getField(update, "note")});

        UpdateResult result = UpdateResult.create("{\"result\":1,\"version\":3,\"note\":\"x\"}");
        assertArrayEquals(new Object[]{UpdateResult.HAS_UPDATE, 3L, "x"}, new Object[]{result.getResult(), result.getVersion(), result.getNote()});
        // Missing keys give NO_UPDATE, version 0 and an empty note. An empty string or text that
        // is not JSON gives null instead.
        UpdateResult empty = UpdateResult.create("{}");
        assertArrayEquals(new Object[]{UpdateResult.NO_UPDATE, 0L, ""}, new Object[]{empty.getResult(), empty.getVersion(), empty.getNote()});
        assertNull(UpdateResult.create(""));
        assertNull(UpdateResult.create("not json"));
    }
}
