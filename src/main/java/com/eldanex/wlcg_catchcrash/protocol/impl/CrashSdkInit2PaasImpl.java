/*
 * Reports SDK initialization to a collection endpoint. init adds the version, the tenant id and a
 * random UUID to the default parameters, serializes them to JSON once, and stores the URL, JSON
 * and UUID in fields. startInit2Paas then POSTs that JSON with a "sign" header computed from the
 * UUID. On failure it retries after a delay while TryAgain allows it; after that it passes the
 * same URL, body and sign parameter to CrashUtils.offer2WorkManager. A success is only logged.
 */
package com.eldanex.wlcg_catchcrash.protocol.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eldanex.storage.GsonUtils;
import com.eldanex.storage.StorageUtils;
import com.eldanex.wlcg_catchcrash.TryAgain;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.eldanex.wlcg_catchcrash.CrashUtils;
import com.eldanex.wlcg_catchcrash.entity.SdkDataEntity;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkInit2PaasProtocol;
import com.sytarix.http.HttpRequestFactory;
import com.sytarix.http.ResponseSuccessFulCallback;

import java.util.HashMap;
import java.util.UUID;

import okhttp3.Call;

public class CrashSdkInit2PaasImpl implements CrashSdkInit2PaasProtocol {

    private static final String TAG = CrashTAGUtils.buildLogTAG("CrashSdkInit2Paas");
    private TryAgain mTryAgain;
    private String mUrl;
    private String mReportJson;
    /**
     * A new random UUID for each init call. It is sent in the body as "ti" and is also the input
     * to the sign header, so the body and the header refer to the same value.
     */
    private String mSignParam;

    {
        mTryAgain = new TryAgain("CrashSdkInit2Paas", 1);
    }

    @Override
    public void init(Context context) {
        SdkDataEntity sdkDataEntity = CrashCatchFactory.getInstance().getSdkDataEntity();
        //获取游戏版本名称
        String gameVerName = sdkDataEntity.getGameSdkVerName();
        //获取租户id
        String tenantId = sdkDataEntity.getTenantId();
        //签名参数
        mSignParam = UUID.randomUUID().toString();
        //生成公共参数
        HashMap<String, String> params = CrashUtils.createDefaultParams(context);
        //放入这次上报sdk的专属数据参数
        params.put("v", TextUtils.isEmpty(gameVerName) ? sdkDataEntity.getContainVerName() : gameVerName);
        params.put("t", tenantId);
        // The UUID goes into params before serialization, so it becomes part of mReportJson.
        params.put("ti", mSignParam);
        //url
        mUrl = CrashUtils.getPaasUrlPrefix() + "/collect/mb/sdk_init_info";
        //json
        mReportJson = GsonUtils.toJSONString(params);
        // The body is serialized only once, here; retries and the WorkManager hand-off reuse
        // mReportJson, so every attempt sends an identical body.
        startInit2Paas();
    }

    private void startInit2Paas() {
        Log.d(TAG, "startInit2Paas");
        // 获取签名
        String sign = StorageUtils.signRequest(mSignParam);
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("sign", sign);
        HttpRequestFactory.getInstance().getDefaultTimeoutHttpRequest().postJsonWithHeaders(mUrl, mReportJson, headersMap, new ResponseSuccessFulCallback() {
            @Override
            protected void onCallbackSuccess(Call call, String str) {
                Log.d(TAG, "init2Paas success");
            }

            @Override
            protected void onFail(int code, String msg) {
                Log.d(TAG, "init failed,currentCount=" + mTryAgain.getCurrentTryCount() + ",code=" + code + ",msg=" + msg);
                // One counter covers all attempts of this instance. When it is exhausted, the
                // request is handed to WorkManager with the original URL, body and sign parameter
                // instead of retrying here.
                if (mTryAgain.canTryAgain()) {
                    mTryAgain.doTryAgain();
                    CrashUtils.postDelay(new Runnable() {
                        @Override
                        public void run() {
                            startInit2Paas();
                        }
                    }, CrashUtils.DelayTime.sdkInit2Paas_retry);
                } else {
                    //扔到WorkManager中进行
                    CrashUtils.offer2WorkManager(CrashCatchFactory.getInstance().getContext(), mUrl, 272,
                            "CrashSdkInit2PaasImpl",
                            mReportJson, mSignParam, "来自crashSdk初始化上报给paas " + System.currentTimeMillis(),
                            0L);
                }
            }
        });
    }

}
