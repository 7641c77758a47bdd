package com.eldanex.plugin_catchcrash;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.eldanex.plugin_catchcrash";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 141;
    public static final String VERSION_NAME = "V20240410_1.4.1";
    public static final String crashPluginName = "wl_catchcrash";
    public static final int crashPluginBaseVerCode = 141;
}
