/*
 * Fetches a crash-capture switch from a CDN and turns it into a CrashConfig that starts crash, ANR
 * and native-crash catching. fetchConfig stores the callback first, then either skips the network
 * when force-open is set and parses a status of 1 directly, or builds the URL and calls
 * startRequest. startRequest sends a GET whose response goes to a CrashTaskCallback built with
 * this instance. parseSdkConfig maps the status to one on/off flag and passes the config to
 * callback.factory.startInit, so callback must be set beforehand.
 */
package impl;

import android.content.Context;

import com.obrevo.http.HttpRequestFactory;
import com.obrevo.solid.entity.constant.WLCGSDKUrlConstant;
import com.obrevo.storage.WLStorageFactory;
import com.obrevo.utils.WLCGTAGUtils;
import com.obrevo.utils.WLCGTryAgainUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.CrashSdkConfigEntity;

import crashprotocol.CrashSdkConfigProtocol;

import crashsdk.CrashConfigCallback;
import crash.sdk.CrashTaskCallback;
import crash.sdk.CrashUtils;

import evdato.CrashConfig;

/**
 * 请求cdn上的异常捕获开关配置，解析后据此初始化异常捕获
 */
public final class CrashSdkConfigImpl implements CrashSdkConfigProtocol {

    public static final String LOG_TAG = WLCGTAGUtils.INSTANCE.buildLogTAG("CrashSdkConfigImpl");
    public String              requestUrl;
    public CrashConfigCallback callback;
    public final WLCGTryAgainUtils tryAgainUtils = new WLCGTryAgainUtils("CrashSdkConfigImpl", 1);

    public final void fetchConfig(Context context, CrashConfigCallback callback) {
        // Set before any branch because parseSdkConfig dereferences callback, and the force-open
        // path reaches it at once.
        this.callback = callback;
        if (CrashCatchFactory.getInstance().isForceOpen()) {
            WLLog.w(LOG_TAG, "sdk开启了强制异常捕获功能，不去请求cdn开关配置！！！！");
            parseSdkConfig(new CrashSdkConfigEntity(1));
            return;
        }
        final String host = WLStorageFactory.getInstance().getStorageHostAppInfo(context).getPackageName();
        // For host "Com.App" the path ends in "com.app_android.html?ts=<millis>", so each call
        // yields a distinct URL.
        requestUrl = WLCGSDKUrlConstant.CATCH_CRASH_URL_HOST + "/" + CrashUtils.getCdnEnv() + "/" + host.toLowerCase()
                + "_android.html?ts=" + System.currentTimeMillis();
        startRequest(requestUrl);
    }

    public final void parseSdkConfig(CrashSdkConfigEntity sdkConfigEntity) {
        int cdnEnable = sdkConfigEntity.getCollectStatus();
        WLLog.d(LOG_TAG, "parseSdkConfig: " + cdnEnable);
        final CrashConfig crashConfig = new CrashConfig();
        final boolean isOpen;
        // Only 1 and -80 enable; 0, -1 or any other value such as 2 yield false.
        switch (cdnEnable) {
            case 1:
            case -80:
                isOpen = true;
                break;
            case 0:
            case -1:
            default:
                //任何不是开的都是没开
                isOpen = false;
        }

        // One flag drives all three catch types, so they are always on or off together.
        crashConfig.enabledJavaCrash = isOpen;
        crashConfig.enabledANR = isOpen;
        crashConfig.enabledNativeCrash = isOpen;
        callback.factory.startInit(crashConfig);
    }

    public final void startRequest(String requestUrl) {
        WLLog.d(LOG_TAG, "startRequest");

        // Uses the default-timeout client, with response handling delegated to the callback
        // holding this instance.
        HttpRequestFactory.INSTANCE.getDefaultTimeoutHttpRequest().get(requestUrl, new CrashTaskCallback(this, 1));
    }
}
