/*
 * Sends the crash SDK's init request. startInit assembles the common parameters plus version,
 * tenant and a fresh UUID request ID, serialises them to JSON, and stores the URL, body and ID in
 * fields. postInitRequest then posts them with headers built from the request ID. postInitRequest
 * reads only these fields, so it can be re-run without rebuilding them. The response goes to an
 * InitHttpCallback created with this initializer and 2.
 */
package crash.uploader;

import android.content.Context;
import android.text.TextUtils;

import com.obrevo.http.HttpRequestFactory;
import com.obrevo.solid.entity.constant.WLCGSDKUrlConstant;
import com.obrevo.utils.WLCGGsonUtils;
import com.obrevo.utils.WLCGSignUtils;
import com.obrevo.utils.WLCGTAGUtils;
import com.obrevo.utils.WLCGTryAgainUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.SdkDataEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.crash.contract.CrashInitService;
import app.crash.upload.CrashRequestParams;
import app.crash.upload.InitHttpCallback;

public final class PaasInitializer implements CrashInitService {
    
    public static final String logTag = WLCGTAGUtils.INSTANCE.buildLogTAG("CrashInit2Paas");
    
    public final WLCGTryAgainUtils retryHelper = new WLCGTryAgainUtils("CrashSdkInit2Paas",1);
    public String initUrl;
    public String requestBody;
    public String requestId;
    
    @Override
    public final void startInit(Context context) {
        SdkDataEntity sdkInfo = CrashCatchFactory.getInstance().getSdkDataEntity();
        String gameSdkVerName = sdkInfo.getGameSdkVerName();
        String tenantId = sdkInfo.getTenantId();
        requestId = UUID.randomUUID().toString();
        HashMap<String, String> params = CrashRequestParams.buildCommonParams(context);
        // The game SDK version is used when it is non-empty; otherwise the containing version name
        // is sent as "v".
        params.put("v", TextUtils.isEmpty(gameSdkVerName) ? sdkInfo.getContainVerName() : gameSdkVerName);
        params.put("t", tenantId);
        // 请求标识 -> 此处取request ID作为标识
        params.put("ti", requestId);
        initUrl = CrashRequestParams.getBaseUrl() + WLCGSDKUrlConstant.CATCH_CRASH_INIT;
        
        requestBody = WLCGGsonUtils.toJSONString(params);
        postInitRequest();
    }
    
    public final void postInitRequest() {
        WLLog.d(logTag, "startInit2Paas");
        // The header is derived from the same requestId sent as "ti" in the body, so startInit
        // must have run first to set the fields read here.
        Map<String, String> header = WLCGSignUtils.getRequestHeader(requestId);
        HttpRequestFactory.INSTANCE.getDefaultTimeoutHttpRequest().postJsonWithHeaders(
                initUrl,
                requestBody,
                header,
                new InitHttpCallback(this, 2));
    }
    
}
