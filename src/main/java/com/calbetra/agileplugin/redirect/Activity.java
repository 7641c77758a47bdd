package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

public class Activity {

    public static Application getApplication(android.app.Activity act) {
        // Plugin mode only turns on inside Redirect.init, so before init every method here takes
        // the direct path.
        if (!Redirect.isPluginMode()) {
            return act.getApplication();
        }
        return Redirect.getApplication();
    }

    public static boolean requestWindowFeature(android.app.Activity c, int featureId) {
        if (!Redirect.isPluginMode()) {
            return c.requestWindowFeature(featureId);
        }
        return (boolean) Redirect.invokeMethod(c, "_requestWindowFeature", new Object[]{featureId}, new java.lang.Class[]{int.class});
    }

    public static void setResult(android.app.Activity c, int resultCode) {
        if (!Redirect.isPluginMode()) {
            c.setResult(resultCode);
            return;
        }
        Redirect.invokeMethod(c, "_setResult", new Object[]{resultCode}, new java.lang.Class[]{int.class});
    }

    public static void setResult(android.app.Activity c, int resultCode, Intent data) {
        if (!Redirect.isPluginMode()) {
            c.setResult(resultCode, data);
            return;
        }
        Redirect.invokeMethod(c, "_setResult", new Object[]{resultCode, data}, new java.lang.Class[]{int.class, Intent.class});
    }

    public static void requestPermissions(android.app.Activity c, String[] permissions, int requestCode) {
        if (!Redirect.isPluginMode()) {
            // Activity.requestPermissions exists only from API 23 (M). On older versions nothing
            // is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                c.requestPermissions(permissions, requestCode);
            }
            return;
        }
        // In plugin mode there is no SDK check, and the target must declare exactly (String[],
        // int).
        Redirect.invokeMethod(c, "_requestPermissions", new Object[]{permissions, requestCode}, new java.lang.Class[]{String[].class, int.class});
    }

}
