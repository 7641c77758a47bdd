/*
 * Checks AgilePluginApplication under Robolectric in three ways. Activity lifecycle callbacks
 * registered on the plug-in receive the host's activity events, reported against the plug-in
 * activity a proxy holds. Component callbacks reach the host while getApplicationContext stays the
 * plug-in. Attaching a base context initialises Redirect only once package info has made the
 * application a plug-in. Redirect's static fields are reset by reflection where the order of test
 * runs could otherwise leak state between tests.
 */
package com.calbetra.agileplugin.component;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calbetra.agileplugin.redirect.Redirect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgilePluginApplicationTest {

    /**
     * The activity classes here differ only in what getActivityType and getPluginActivity return.
     * The assertions show which activity the plug-in's callbacks are given.
     */
    public static class PluginActivity extends Activity {
        public int getActivityType() {
            return 1;
        }
    }

    /**
     * What the host shows for a plug-in activity: a proxy holding it.
     */
    public static class ProxyActivity extends Activity {
        /**
         * Static, so every ProxyActivity instance hands out this same PluginActivity.
         */
        static Activity wrapped = new PluginActivity();

        public int getActivityType() {
            return 2;
        }

        public Activity getPluginActivity() {
            return wrapped;
        }
    }

    /**
     * Returns itself instead of a wrapped activity. The callbacks are then given no event for it
     * at all.
     */
    public static class ProxyOfHostActivity extends ProxyActivity {
        @Override
        public Activity getPluginActivity() {
            return this;
        }
    }

    /**
     * Records each event as "<event> <simple class name>", for example "created PluginActivity".
     * Assertions compare the list in order.
     */
    private static Application.ActivityLifecycleCallbacks recorder(List<String> events) {
        return new Application.ActivityLifecycleCallbacks() {
            private void add(String event, Activity activity) {
                events.add(event + " " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                add("created", activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                add("started", activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                add("resumed", activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                add("paused", activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                add("stopped", activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                add("saved", activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                add("destroyed", activity);
            }
        };
    }

    @Test
    public void hostActivityEventsReachThePluginsCallbacks() {
        AgilePluginApplication plugin = new AgilePluginApplication();
        plugin.setHostApplication(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        Application.ActivityLifecycleCallbacks callbacks = recorder(events);
        plugin.registerActivityLifecycleCallbacks(callbacks);

        // The proxy goes through all seven lifecycle steps. Each recorded event names
        // PluginActivity, so the callbacks see the wrapped activity, not the proxy.
        Robolectric.buildActivity(ProxyActivity.class).setup().pause().stop().saveInstanceState(new Bundle()).destroy();
        assertEquals(List.of("created PluginActivity", "started PluginActivity", "resumed PluginActivity",
                "paused PluginActivity", "stopped PluginActivity", "saved PluginActivity", "destroyed PluginActivity"), events);

        events.clear();
        // Nothing is recorded for a proxy holding itself. A plain host activity is then recorded
        // under its own name, "created Activity".
        Robolectric.buildActivity(ProxyOfHostActivity.class).create();
        assertTrue(events.isEmpty());
        Robolectric.buildActivity(Activity.class).create();
        assertEquals(List.of("created Activity"), events);

        plugin.unregisterActivityLifecycleCallbacks(callbacks);
        // After unregistering, a new proxy activity adds nothing. The list keeps the single
        // earlier event.
        Robolectric.buildActivity(ProxyActivity.class).create();
        assertEquals(1, events.size());
    }

    @Test
    public void componentCallbacksGoToTheHostAndTheContextIsThePlugin() {
        Application host = RuntimeEnvironment.getApplication();
        AgilePluginApplication plugin = new AgilePluginApplication();
        plugin.setHostApplication(host);
        List<String> calls = new ArrayList<>();
        ComponentCallbacks callbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                calls.add("low memory");
            }
        };
        plugin.registerComponentCallbacks(callbacks);
        // Only the first host.onLowMemory is seen. The callbacks are registered before it and
        // unregistered before the second call, which proves unregistering reaches the host too.
        host.onLowMemory();
        plugin.unregisterComponentCallbacks(callbacks);
        host.onLowMemory();

        assertEquals(List.of("low memory"), calls);
        // The plug-in is its own application context, yet the runtime still reports the host it
        // was given.
        assertSame(plugin, plugin.getApplicationContext());
        assertSame(host, AgilePluginRuntime.getHostApplication(plugin));
    }

    @Test
    public void attachingInPluginModeInitsRedirect() throws Exception {
        // Redirect keeps its state in statics, which are reset here so that an earlier test's init
        // does not hide this one.
        ReflectionHelpers.setStaticField(Redirect.class, "sHasInit", false);
        ReflectionHelpers.setStaticField(Redirect.class, "sApplication", null);
        Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attachBaseContext.setAccessible(true);

        // Without package info or plug-in info this application is not in plug-in mode, so
        // attaching leaves Redirect without an application.
        AgilePluginApplication notPlugin = new AgilePluginApplication();
        attachBaseContext.invoke(notPlugin, RuntimeEnvironment.getApplication().getBaseContext());
        assertNull(Redirect.getApplication());

        AgilePluginApplication plugin = new AgilePluginApplication();
        // Plug-in info set before package info is dropped, so the order matters.
        plugin.setPluginInfo(Map.of("agile_plugin_name", "dropped"));
        assertNull(plugin.getPluginInfo());
        plugin.setPackageInfo(new PackageInfo());
        plugin.setPluginInfo(Map.of("agile_plugin_name", "wl_catchcrash"));
        // Once package info and plug-in info are in place, attaching initialises Redirect with
        // this application and the plug-in name.
        attachBaseContext.invoke(plugin, RuntimeEnvironment.getApplication().getBaseContext());
        assertSame(plugin, Redirect.getApplication());
        assertEquals("wl_catchcrash", Redirect.getPluginName());
    }
}
