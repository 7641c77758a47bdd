/*
 * A single static HashMap maps each class's name, taken from the redirect Class.getName helper, to
 * a registered instance. Register, look-up and remove calls must pass the same class to reach the
 * same key.
 */
package com.eldanex.wlcg_catchcrash.protocol;

import java.util.HashMap;

/**
 * crash-sdk 对外暴露协议能力接口
 */
public class CrashSdkProtocolService {

    private static CrashSdkProtocolService mInstance = new CrashSdkProtocolService();
    private HashMap<String, Object> mServices;

    private CrashSdkProtocolService() {
        mServices = new HashMap<>(6);
    }

    /**
     * Replaces any instance already registered under that name, and always returns true.
     */
    public static boolean registerService(Class key, Object instance) {
        mInstance.mServices.put(com.calbetra.agileplugin.redirect.Class.getName(key), instance);
        return true;
    }

    /**
     * Returns null when nothing is registered under the name; the cast to T is unchecked.
     */
    public static <T> T getService(Class<T> interfaceClass) {

        String name = com.calbetra.agileplugin.redirect.Class.getName(interfaceClass);
        if (mInstance.mServices.containsKey(name)) {
            return (T) mInstance.mServices.get(name);
        }

        return null;
    }

    public static void unRegisterService(Class key) {
        String name = com.calbetra.agileplugin.redirect.Class.getName(key);
        if (mInstance.mServices.size() > 0) {
            if (mInstance.mServices.containsKey(name)) {
                mInstance.mServices.remove(name);
            }
        }
    }

}
