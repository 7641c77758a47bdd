/*
 * Contract for fetching crash SDK configuration; the result arrives through a
 * CrashSdkConfigCallback rather than a return value.
 */
package com.eldanex.wlcg_catchcrash.protocol;

import android.content.Context;

import com.eldanex.wlcg_catchcrash.listener.CrashSdkConfigCallback;

public interface CrashSdkConfigProtocol {

    /**
     * 获取crash-sdk配置信息
     *
     * @param context context
     */
    void getConfig(Context context, CrashSdkConfigCallback callback);
}
