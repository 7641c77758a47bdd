/*
 * Builds log tags with a shared prefix, for example buildLogTAG("CrashCatchFactory") returns
 * "WL_Crash[CrashCatchFactory]".
 */
package com.eldanex.wlcg_catchcrash;

public class CrashTAGUtils {

    private static final String TAG = "WL_Crash";
    public static final String TAG_DEPRECATED = buildLogTAG("Deprecated");

    /**
     * Builds a log TAG
     */
    public static final String buildLogTAG(String simpleTagName){
        return TAG + "[" + simpleTagName + "]";
    }
}
