package com.eldanex.wlcg_catchcrash.protocol;

import android.content.Context;

/**
 * Uploads stored crash records, using the context to reach them.
 */
public interface CrashUploadProtocol {

    void upload(Context context);
}
