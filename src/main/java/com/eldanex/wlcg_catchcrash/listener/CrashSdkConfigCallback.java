/*
 * Single-method callback through which CrashSdkConfigProtocol.getConfig hands back an
 * EvdaTo.InitConfig result.
 */
package com.eldanex.wlcg_catchcrash.listener;

import evdato.EvdaTo;

public interface CrashSdkConfigCallback {

    void callback(EvdaTo.InitConfig result);

}
