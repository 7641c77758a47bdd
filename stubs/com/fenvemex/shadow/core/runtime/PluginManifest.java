package com.fenvemex.shadow.core.runtime;

/**
 * Stand-in for the host loader's runtime module: the plug-in manifest that the loader reads.
 */
public interface PluginManifest {

    ActivityInfo[] getActivities();

    String getAppComponentFactory();

    String getApplicationClassName();

    String getApplicationPackageName();

    int getApplicationTheme();

    ProviderInfo[] getProviders();

    ReceiverInfo[] getReceivers();

    ServiceInfo[] getServices();

    class ActivityInfo {
        public final String className;
        public final int theme;
        public final int configChanges;
        public final int softInputMode;
        public final int screenOrientation;

        public ActivityInfo(String className, int theme, int configChanges, int softInputMode, int screenOrientation) {
            this.className = className;
            this.theme = theme;
            this.configChanges = configChanges;
            this.softInputMode = softInputMode;
            this.screenOrientation = screenOrientation;
        }
    }

    class ServiceInfo {
    }

    class ReceiverInfo {
    }

    class ProviderInfo {
    }
}
