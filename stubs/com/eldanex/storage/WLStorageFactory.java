package com.eldanex.storage;

import android.content.Context;

import com.eldanex.storage.entity.HostAppInfo;

/**
 * Stand-in for the host app's storage module: facts about the host app.
 */
public class WLStorageFactory {

    private static final WLStorageFactory INSTANCE = new WLStorageFactory();

    public static WLStorageFactory getInstance() {
        return INSTANCE;
    }

    public HostAppInfo getStorageHostAppInfo(Context context) {
        return new HostAppInfo(context.getPackageName());
    }
}
