package com.eldanex.wlcg_catchcrash.listener;

import evdato.n;

/**
 * Receives the result of a crash SDK config fetch.
 */
public interface CrashSdkConfigCallback {

    void callback(n.a result);

}
