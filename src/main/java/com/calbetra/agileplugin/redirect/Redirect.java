/*
 * Holds static state for one plugin: the Application handed to init, its Resources, a PackageInfo
 * and a plugin info map, the last two fetched once from that Application by reflection. The other
 * redirect classes read this state. isPluginMode gates their plugin paths, flags and the plugin
 * name come from keys of the map, and invokeHostMethod reaches the host through the bridge object
 * stored there. With dynamic proxying enabled, init also builds the table that reviseProcessName
 * uses to turn dynamic process names into the plugin's own. The remaining helpers invoke methods
 * by reflection, logging failures and returning null.
 */
package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.agileplugin.component.AgilePluginRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Redirect {

    /**
     * Makes init one-time: later calls, even with another Application, change nothing.
     */
    private static boolean sHasInit;
    /**
     * Set at the end of init whether or not the reflective reads succeeded, and never cleared.
     */
    private static boolean sInPluginMode;
    private static Application sApplication;
    private static Resources sResources;
    private static PackageInfo sPackageInfo;
    /**
     * Raw map from string keys to Boolean flags, the plugin name String, the dynamic_processes
     * Object[] and the host bridge object.
     */
    private static Map sPluginInfo;
    /**
     * Stays null unless init ran with dynamic proxying enabled.
     */
    private static Map<String, String> sProcessMapping;

    static boolean isPluginMode() {
        return sInPluginMode;
    }

    public static synchronized void init(Application app) {
        if (!sHasInit) {
            sApplication = app;
            sResources = sApplication.getResources();
            try {
                // getMethod needs a public no-argument getPluginInfo on the Application's class.
                // When it is absent, the trace is printed and sPluginInfo stays null, so every
                // flag reads false and the plugin name is "".
                Method getPluginInfo = sApplication.getClass().getMethod("getPluginInfo");
                sPluginInfo = (Map) getPluginInfo.invoke(sApplication);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Method getPackageInfo = sApplication.getClass().getMethod("getPackageInfo");
                sPackageInfo = (PackageInfo)getPackageInfo.invoke(sApplication);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after both reflective reads because the mapping needs sPackageInfo and the
            // dynamic_processes entry.
            if (isDynamicProxyEnable()) {
                parseProcessMapping();
            }
            sHasInit = true;
            sInPluginMode = true;
        }
    }

    public static Application getApplication() {
        return sApplication;
    }

    static Application getHostApplication() {
        return AgilePluginRuntime.getHostApplication(sApplication);
    }

    static Context getContext() {
        return sApplication;
    }

    static Resources getResources() {
        return sResources;
    }

    static PackageInfo getPackageInfo() {
        return sPackageInfo;
    }

    static boolean isPluginOptStartUp() {
        if (sPluginInfo == null) {
            return false;
        }
        Object optStartUp = sPluginInfo.get("is_opt_startup");
        // A missing key reads as false, and a present value must be a Boolean for the cast.
        return optStartUp != null && (boolean) optStartUp;
    }

    static boolean isThirdPlugin() {
        if (sPluginInfo == null) {
            return false;
        }
        Object isThirdPlugin = sPluginInfo.get("is_third_plugin");
        return isThirdPlugin != null && (boolean) isThirdPlugin;
    }

    public static boolean isDynamicProxyEnable() {
        if (sPluginInfo == null) {
            return false;
        }
        Object dynamicProxyEnable = sPluginInfo.get("dynamic_proxy_enable");
        return dynamicProxyEnable != null && (boolean)dynamicProxyEnable;
    }

    private static Object getAgilePluginBridge() {
        if (sPluginInfo == null) {
            return null;
        }
        return sPluginInfo.get("agile_plugin_bridge");
    }

    public static String getPluginName() {
        if (sPluginInfo == null) {
            return "";
        }
        Object name = sPluginInfo.get("agile_plugin_name");
        return name != null ? (String)name : "";
    }

    /**
     * Unlike the accessors above it has no null check, so init must already have loaded the map.
     */
    static Object getPluginInfo(String key) {
        return sPluginInfo.get(key);
    }

    static String reviseProcessName(String processName) {
        // Names without an entry come back unchanged. This method needs sProcessMapping, which
        // only exists after init with dynamic proxying enabled.
        if (sProcessMapping.containsKey(processName)) {
            Log.e("APlugin", "revise process: "+processName+", to: "+sProcessMapping.get(processName));
            processName = sProcessMapping.get(processName);
        }
        return processName;
    }

    // Maps the dynamic process names, in order, onto the plugin's sorted own process names.
    private static void parseProcessMapping() {
        Log.e("APlugin", "parse process mapping process..");
        int i;
        sProcessMapping = new HashMap<>();
        try {
            List<String> processNameList = new ArrayList<>();
            // Only processes other than the one named after the package are collected, each name
            // once, across activities, services, providers and receivers.
            if (sPackageInfo.activities != null) {
                for (ActivityInfo info : sPackageInfo.activities) {
                    if (!TextUtils.isEmpty(info.processName) && !info.processName.equals(info.packageName) && !processNameList.contains(info.processName)) {
                        processNameList.add(info.processName);
                    }
                }
            }
            if (sPackageInfo.services != null) {
                for (ServiceInfo info : sPackageInfo.services) {
                    if (!TextUtils.isEmpty(info.processName) && !info.processName.equals(info.packageName) && !processNameList.contains(info.processName)) {
                        processNameList.add(info.processName);
                    }
                }
            }
            if (sPackageInfo.providers != null) {
                for (ProviderInfo info : sPackageInfo.providers) {
                    if (!TextUtils.isEmpty(info.processName) && !info.processName.equals(info.packageName) && !processNameList.contains(info.processName)) {
                        processNameList.add(info.processName);
                    }
                }
            }
            if (sPackageInfo.receivers != null) {
                for (ActivityInfo info : sPackageInfo.receivers) {
                    if (!TextUtils.isEmpty(info.processName) && !info.processName.equals(info.packageName) && !processNameList.contains(info.processName)) {
                        processNameList.add(info.processName);
                    }
                }
            }
            // Sorting makes the order independent of how components are listed. A third plugin's
            // package name is then put first so it pairs with the first dynamic process.
            Collections.sort(processNameList);
            if (isThirdPlugin()) {
                processNameList.add(0, sPackageInfo.packageName);
            }
            Object[] dynamicProcesses = (Object[]) sPluginInfo.get("dynamic_processes");
            if (dynamicProcesses != null) {
                // Pairs by index up to the shorter list. With dynamic processes [d0, d1, d2] and
                // sorted names [pkg:a, pkg:b], a plugin that is not a third plugin maps d0 to
                // pkg:a and d1 to pkg:b and leaves d2 unmapped. A third plugin maps d0 to pkg, d1
                // to pkg:a and d2 to pkg:b.
                for (i = 0; i < dynamicProcesses.length && i < processNameList.size(); i++) {
                    sProcessMapping.put((String)dynamicProcesses[i], processNameList.get(i));
                }
            }
        } catch (Exception e) {
            // An exception leaves the pairs already put in place, and the map was created before
            // the try.
            e.printStackTrace();
        }
    }

    static Object invokeMethod(Object type, String methodName) {
        try {
            // getMethod sees public methods only, inherited ones included. On any failure the name
            // and runtime class are logged and null is returned, which callers cannot tell from a
            // null result.
            Method method = type.getClass().getMethod(methodName);
            return method.invoke(type);
        } catch (Exception e) {
            Log.e("APlugin", "invoke method: "+methodName+" fail, clazz is " + type.getClass(), e);
        }
        return null;
    }

    static Object invokeMethod(Object type, String methodName, Object[] params, java.lang.Class<?>[] parameterTypes) {
        try {
            // parameterTypes must equal the declared types exactly, with params in the same order.
            Method method = type.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(type, params);
        } catch (Exception e) {
            Log.e("APlugin", "invoke method: "+methodName+" fail, clazz is " + type.getClass(), e);
        }
        return null;
    }

    static Object invokeStaticMethod(java.lang.Class<?> type, String methodName) {
        try {
            Method method = type.getMethod(methodName);
            return method.invoke(null);
        } catch (Exception e) {
            Log.e("APlugin", "invoke static method: "+methodName+" fail, clazz is " + type, e);
        }
        return null;
    }

    static Object invokeStaticMethod(java.lang.Class<?> type, String methodName, Object[] params, java.lang.Class<?>[] parameterTypes) {
        try {
            // An empty params array switches to the no-argument lookup and ignores parameterTypes.
            if (params.length == 0) {
                Method method = type.getMethod(methodName);
                return method.invoke(null);
            }
            Method method = type.getMethod(methodName, parameterTypes);
            return method.invoke(null, params);
        } catch (Exception e) {
            Log.e("APlugin", "invoke static method: "+methodName+" fail, clazz is " + type, e);
        }
        return null;
    }

    public static Object invokeHostMethod(String methodName, Object... params) {
        try {
            Object bridge = getAgilePluginBridge();
            if (bridge == null) {
                return null;
            }
            // getDeclaredMethod finds invoke(String, Object[]) only on the bridge's own class, not
            // inherited, while setAccessible lets it be non-public.
            Method method = bridge.getClass().getDeclaredMethod("invoke", String.class, Object[].class);
            method.setAccessible(true);
            // params goes in as the single Object[] argument, so the host receives the name plus
            // the whole argument array. Null comes back when there is no bridge, on failure, or
            // when the host returns null.
            return method.invoke(bridge, methodName, params);
        } catch (Exception e) {
            Log.e("APlugin", "invoke host method: "+methodName+" fail. ", e);
        }
        return null;
    }

}
