/*
 * Static helpers that reach plugin state by reflection. They call public methods such as
 * getPluginInfo, getPackageInfo, getHostApplication and getActivityType by name, instead of
 * casting, so any class exposing those methods works. Every reflective helper catches exceptions
 * and returns a fallback: false, null, the passed application or the passed activity. checkUpdate
 * instead asks the host through Redirect and parses the JSON reply.
 */
package com.calbetra.agileplugin.component;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.calbetra.agileplugin.redirect.Redirect;
import com.calbetra.agileplugin.update.PluginUpdateResult;

import java.lang.reflect.Method;
import java.util.Map;

public class AgilePluginRuntime {
    public static boolean isPluginOptStartUp(Context context) {
        try {
            Method func;
            func = context.getClass().getMethod("getPluginInfo");
            func.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) func.invoke(context);
            // A missing is_opt_startup key gives null, and unboxing it throws. The exception is
            // caught, so the result is false.
            return (Boolean) map.get("is_opt_startup");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Object getPluginInfo(Application app, String key) {
        try {
            Method func;
            func = app.getClass().getMethod("getPluginInfo");
            func.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) func.invoke(app);
            return map.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static PackageInfo getPackageInfo(Application app) {
        try {
            Method func;
            func = app.getClass().getMethod("getPackageInfo");
            func.setAccessible(true);
            return (PackageInfo) func.invoke(app);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Application getHostApplication(Application app) {
        try {
            Method func;
            func = app.getClass().getMethod("getHostApplication");
            func.setAccessible(true);
            return (Application) func.invoke(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falling back to app itself lets an ordinary Application stand in as its own host.
        return app;
    }

    public static Activity getPluginActivity(Activity activity) {
        try {
            activity = (Activity) activity.getClass().getMethod("getPluginActivity").invoke(activity);
        } catch (Exception e) {
            Log.d("APlugin", "no getPluginActivity method: " + activity.getClass().getName());
        }

        return activity;
    }

    public static boolean isPluginActivity(Activity activity) {
        try {
            // A type of 1 marks a plugin activity and 2 a proxy activity. Any other value, or a
            // missing method, gives false.
            int type = (int) activity.getClass().getMethod("getActivityType").invoke(activity);
            if (type == 1) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean isProxyActivity(Activity activity) {
        try {
            int type = (int) activity.getClass().getMethod("getActivityType").invoke(activity);
            if (type == 2) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static PluginUpdateResult checkUpdate() {
        // An empty or null reply, or malformed JSON, makes parse return null, so callers must
        // handle null.
        String jsonData = (String) Redirect.invokeHostMethod("update_plugin", Redirect.getPluginName());
        return PluginUpdateResult.parse(jsonData);
    }
}
