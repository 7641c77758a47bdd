package com.eldanex.storage.entity;

/**
 * Stand-in for the host app's storage module: the host app's package name.
 */
public class HostAppInfo {

    private final String packageName;

    public HostAppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
