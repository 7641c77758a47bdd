package com.sytarix.bridge.crashsdk;

/**
 * Stand-in for the host's bridge module: what the host reads from the plug-in's application.
 */
public interface CrashCatchHandle {

    void setCrashCatch(ICrashCatch crashCatch);

    ICrashCatch getCrashCatch();

    int getPluginBaseVersionCode();

    String getPluginName();

    String getPluginVersion();
}
