/*
 * Decides which crash collectors to turn on and reports that decision through a callback.
 * getConfig takes a shortcut when force-open is set; otherwise it builds a per-package CDN URL and
 * starts a GET request. The response is parsed into a CrashSdkConfigEntity, and parse errors and
 * exhausted retries are each mapped to their own status. Every outcome ends in parseSdkConfig,
 * which turns the status into an EvdaTo.InitConfig and hands it to the callback that getConfig
 * stored. The URL and the callback are instance fields read later by the async and retry paths, so
 * getConfig must set them before any request runs.
 */
package com.eldanex.wlcg_catchcrash.protocol.impl;

import android.content.Context;
import android.util.Log;

import com.eldanex.storage.GsonUtils;
import com.eldanex.wlcg_catchcrash.TryAgain;
import com.eldanex.storage.WLStorageFactory;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.eldanex.wlcg_catchcrash.CrashUtils;
import com.eldanex.wlcg_catchcrash.entity.CollectStatusEnum;
import com.eldanex.wlcg_catchcrash.entity.CrashSdkConfigEntity;
import com.eldanex.wlcg_catchcrash.listener.CrashSdkConfigCallback;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkConfigProtocol;
import com.sytarix.http.HttpRequestFactory;
import com.sytarix.http.ResponseSuccessFulCallback;

import okhttp3.Call;

import evdato.EvdaTo;

/**
 * Fetches the crash-collection switch from a CDN file and turns its collect status into an
 * EvdaTo.InitConfig passed to the caller's callback.
 */
public class CrashSdkConfigImpl implements CrashSdkConfigProtocol {

    private static final String TAG = CrashTAGUtils.buildLogTAG("CrashSdkConfigImpl");
    /**
     * One counter is shared by every attempt of this instance. canTryAgain decides whether another
     * request is allowed, and doTryAgain records that one was made.
     */
    private TryAgain mTryAgain;
    /**
     * Kept so that a delayed retry reissues exactly the same URL, including its original ts value.
     */
    private String mCdnConfigUrl;
    /**
     * Stored here because parseSdkConfig reads it later, from the request callback rather than
     * from getConfig.
     */
    private CrashSdkConfigCallback mCrashSdkConfigCallback;

    {
        mTryAgain = new TryAgain("CrashSdkConfigImpl", 1);
    }

    @Override
    public void getConfig(Context context, CrashSdkConfigCallback callback) {
        mCrashSdkConfigCallback = callback;
        //如果开启了强制开启异常捕获功能，则不发送请求，直接走callback，且状态设置为open_all，从而开启所有功能
        if (CrashCatchFactory.getInstance().isForceOpen()) {
            Log.w(TAG, "sdk开启了强制异常捕获功能，不去请求cdn开关配置！！！！");
            // Force-open builds the same entity a fetched open_all would give, so parseSdkConfig
            // cannot tell the two apart.
            parseSdkConfig(new CrashSdkConfigEntity(CollectStatusEnum.open_all.value));
            return;
        }
        //获取包名，替换包名中的大写为小写
        String packageName = WLStorageFactory.getInstance().getStorageHostAppInfo(context).getPackageName().toLowerCase();
        //拼接cdn请求地址
        mCdnConfigUrl = "https://sdk-client-config.cloud-sdk.example/" + CrashUtils.getCDNConfigEnv() + "/" + packageName + "_android.html?ts=" + System.currentTimeMillis();
        startRequest(mCdnConfigUrl);
    }

    /**
     * 开始请求
     */
    private void startRequest(String url) {
        Log.d(TAG, "startRequest");
        HttpRequestFactory.getInstance().getDefaultTimeoutHttpRequest().get(url, new ResponseSuccessFulCallback() {
            @Override
            protected void onCallbackSuccess(Call call, String str) {
                Log.d(TAG, "getConfig success");
                if (CrashCatchFactory.getInstance().isDebugMode()) {
                    Log.d(TAG, "debugmode--->getConfig result=" + str);
                }
                CrashSdkConfigEntity crashSdkConfigEntity = null;
                try {
                    // A thrown exception leaves the entity null, and so does a null parse result;
                    // both then take the parse_config_failed path below.
                    crashSdkConfigEntity = GsonUtils.parseObject(str, CrashSdkConfigEntity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //json解析报错
                if (crashSdkConfigEntity == null) {
                    parseSdkConfig(new CrashSdkConfigEntity(CollectStatusEnum.parse_config_failed.value));
                } else {
                    parseSdkConfig(crashSdkConfigEntity);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                Log.d(TAG, "getConfig failed,currentCount=" + mTryAgain.getCurrentTryCount() + ",code=" + code + ",msg=" + msg);
                //判断是否可以重试
                if (mTryAgain.canTryAgain()) {
                    mTryAgain.doTryAgain();
                    CrashUtils.postDelay(new Runnable() {
                        @Override
                        public void run() {
                            startRequest(mCdnConfigUrl);
                        }
                    }, CrashUtils.DelayTime.getCrashSdkConfig_retry);
                } else {
                    // Once retries are used up, the status is get_config_failed, which
                    // parseSdkConfig treats like open_all; a request that never succeeds therefore
                    // enables every collector.
                    parseSdkConfig(new CrashSdkConfigEntity(CollectStatusEnum.get_config_failed.value));
                }
            }
        });
    }

    /**
     * 解析cdn开关中配置的数据，决定是否开启异常捕获收集上传
     */
    private void parseSdkConfig(CrashSdkConfigEntity sdkConfigEntity) {
        CollectStatusEnum statusEnum = CollectStatusEnum.create(sdkConfigEntity.getCollectStatus());
        Log.d(TAG, "parseSdkConfig: " + statusEnum);
        // Statuses not named in the switch leave the config fields at their defaults.
        EvdaTo.InitConfig config = new EvdaTo.InitConfig();
        //根据status去处理异常捕获功能
        switch (statusEnum) {
            case open_all://开启所有
            // A failed fetch enables everything, while a failed parse (next case) disables
            // everything.
            case get_config_failed://开启所有
                config.enabledJavaCrash = true;
                config.enabledANR = true;
                config.enabledNativeCrash = true;
                break;
            case parse_config_failed://不开启
            case ErrorConfig://不开启
            case close_all://不开启
                config.enabledJavaCrash = false;
                config.enabledANR = false;
                config.enabledNativeCrash = false;
                break;
        }
        // In the force-open case this runs synchronously inside getConfig; otherwise it runs from
        // the HTTP success or failure callback.
        mCrashSdkConfigCallback.callback(config);
    }
}
