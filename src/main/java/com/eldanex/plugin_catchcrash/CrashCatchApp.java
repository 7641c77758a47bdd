package com.eldanex.plugin_catchcrash;

import com.calbetra.agileplugin.component.AgilePluginApplication;
import com.sytarix.bridge.crashsdk.CrashCatchHandle;
import com.sytarix.bridge.crashsdk.ICrashCatch;

/**
 * Plugin application that hands out the ICrashCatch instance used to access the crash catch services
 */
public class CrashCatchApp extends AgilePluginApplication implements CrashCatchHandle {
    /**
     * Stays null until set or first requested, after which getCrashCatch lazily fills it with a
     * CrashCatchProxy.
     */
    private ICrashCatch crashCatch;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void setCrashCatch(ICrashCatch catchCrash) {
        crashCatch = catchCrash;
    }

    @Override
    public ICrashCatch getCrashCatch() {
        // A caller-supplied instance wins; only when none was set does a default proxy get created
        // and kept for later calls.
        if (crashCatch == null) {
            crashCatch = new CrashCatchProxy();
        }
        return crashCatch;
    }

    @Override
    public int getPluginBaseVersionCode() {
        //dependent based version number
        return BuildConfig.crashPluginBaseVerCode;
    }

    @Override
    public String getPluginName() {
        //plugin name
        return BuildConfig.crashPluginName;
    }

    @Override
    public String getPluginVersion() {
        //plugin version
        return BuildConfig.VERSION_NAME;
    }
}
