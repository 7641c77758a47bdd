/*
 * Checks what a plug-in loader relies on: the plug-in manifest names the package, main activity
 * and theme, and the application class it names serves as the CrashCatchHandle the host calls.
 * Then it checks the version strings and lifecycle calls of the ICrashCatch that handle makes, and
 * that MainActivity shows its layout in the plug-in theme.
 */
package com.eldanex.plugin_catchcrash;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.fenvemex.shadow.core.runtime.PluginManifest;
import com.sytarix.bridge.crashsdk.CrashCatchHandle;
import com.sytarix.bridge.crashsdk.ICrashCatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {

    @Test
    public void hostLoadsThePluginAndGetsItsCrashCatch() throws Exception {
        // The parser's manifest class is read through the runtime PluginManifest type, as the
        // loader reads it.
        PluginManifest manifest = new com.fenvemex.shadow.core.manifest_parser.PluginManifest();
        assertEquals("com.eldanex.plugin_catchcrash", manifest.getApplicationPackageName());
        assertEquals(MainActivity.class.getName(), manifest.getActivities()[0].className);
        assertEquals(R.style.Theme_PASS_GAME_SDK, manifest.getApplicationTheme());

        // Made by reflection from the class name in the manifest, as a loader does.
        CrashCatchHandle handle = (CrashCatchHandle) Class.forName(manifest.getApplicationClassName()).newInstance();
        assertEquals("wl_catchcrash", handle.getPluginName());
        assertEquals("V20240410_1.4.1", handle.getPluginVersion());
        assertEquals(141, handle.getPluginBaseVersionCode());
        ICrashCatch made = handle.getCrashCatch();
        assertTrue(made instanceof CrashCatchProxy);
        // Repeated calls return the same instance until the host replaces it.
        assertSame(made, handle.getCrashCatch());

        // A proxy answering null to every call; after setCrashCatch the handle returns it instead
        // of its own.
        ICrashCatch hostOwn = (ICrashCatch) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICrashCatch.class}, (proxy, method, args) -> null);
        handle.setCrashCatch(hostOwn);
        assertSame(hostOwn, handle.getCrashCatch());
    }

    @Test
    public void versionsAndLifecycleCallsReachTheFactory() {
        ICrashCatch crashCatch = new CrashCatchApp().getCrashCatch();
        assertEquals("V20240410_1.4.1", crashCatch.getCrashCatchSDKVersion());
        assertEquals("141", crashCatch.getCrashCatchSDKVersionCode());
        assertEquals("1.0.0", crashCatch.getEvdaToVersion());

        // Of these six calls, the exact list below shows only the two node calls log under the
        // factory tag.
        crashCatch.callGameStart();
        crashCatch.callGamePause();
        crashCatch.callGameResume();
        crashCatch.callGameExit(true);
        crashCatch.callGetNodeStart();
        crashCatch.callGetNodeEnd();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CrashTAGUtils.buildLogTAG("CrashCatchFactory"))) {
            messages.add(item.msg);
        }
        assertEquals(List.of("callGetNodeStart", "callGetNodeEnd"), messages);
    }

    @Test
    public void mainActivityShowsItsLayoutInThePluginTheme() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        // Read by reflection to get the theme the activity actually applied.
        int theme = ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
        assertEquals(R.style.Theme_PASS_GAME_SDK, theme);
    }
}
