/*
 * Supplies a fixed, compiled-in description of one plugin package to the runtime through the
 * runtime PluginManifest interface. Every value lives in a static final field set at class load,
 * and each getter returns its field directly, so every instance reports the same data and nothing
 * is parsed at run time. One activity is declared, while services, receivers, providers and the
 * component factory are null rather than empty.
 */
package com.fenvemex.shadow.core.manifest_parser;

public class PluginManifest implements com.fenvemex.shadow.core.runtime.PluginManifest {
    /**
     * The only entry is the plugin's MainActivity, with three integer fields at 0 and orientation
     * unspecified. getActivities hands out this same array, so a caller that writes into it
     * changes what later callers see.
     */
    private static final com.fenvemex.shadow.core.runtime.PluginManifest.ActivityInfo[] activities = {
            new com.fenvemex.shadow.core.runtime.PluginManifest.ActivityInfo(
                    "com.eldanex.plugin_catchcrash.MainActivity",
                    0,
                    0,
                    0,
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            )
    };

    /**
     * This is null, not a zero-length array, so callers of getServices, getReceivers and
     * getProviders must check for null before iterating.
     */
    private static final com.fenvemex.shadow.core.runtime.PluginManifest.ServiceInfo[] services = null;

    private static final com.fenvemex.shadow.core.runtime.PluginManifest.ReceiverInfo[] receivers = null;

    private static final com.fenvemex.shadow.core.runtime.PluginManifest.ProviderInfo[] providers = null;

    private static final String applicationPackageName = "com.eldanex.plugin_catchcrash";

    private static final String applicationClassName = "com.eldanex.plugin_catchcrash.CrashCatchApp";

    private static final String appComponentFactory = null;

    private static final int applicationTheme = com.eldanex.plugin_catchcrash.R.style.Theme_PASS_GAME_SDK;

    public final com.fenvemex.shadow.core.runtime.PluginManifest.ActivityInfo[] getActivities() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.activities;
    }

    public final String getAppComponentFactory() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.appComponentFactory;
    }

    public final String getApplicationClassName() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.applicationClassName;
    }

    public final String getApplicationPackageName() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.applicationPackageName;
    }

    public final int getApplicationTheme() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.applicationTheme;
    }

    public final com.fenvemex.shadow.core.runtime.PluginManifest.ProviderInfo[] getProviders() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.providers;
    }

    public final com.fenvemex.shadow.core.runtime.PluginManifest.ReceiverInfo[] getReceivers() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.receivers;
    }

    public final com.fenvemex.shadow.core.runtime.PluginManifest.ServiceInfo[] getServices() {
        return com.fenvemex.shadow.core.manifest_parser.PluginManifest.services;
    }
}
