/*
 * Contract for an initialization step that needs only an Android Context.
 */
package com.eldanex.wlcg_catchcrash.protocol;

import android.content.Context;

public interface CrashSdkInit2PaasProtocol {

    void init(Context context);
}
