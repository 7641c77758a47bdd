/*
 * Decides whether crash collection and upload are switched on, and reports the decision through
 * the handler passed to loadConfig. When CrashCatchFactory reports forced mode, status 1 is
 * applied at once without a network call. Otherwise a per-app config URL is built and fetched with
 * GET, and the response goes to an InitHttpCallback created with this fetcher and 1.
 * applySdkConfig maps a status to a CrashSwitchConfig and passes it to callback.configListener, so
 * loadConfig must store the handler before any config is applied.
 */
package crash.uploader;

import android.content.Context;

import com.obrevo.http.HttpRequestFactory;
import com.obrevo.solid.entity.constant.WLCGSDKUrlConstant;
import com.obrevo.storage.WLStorageFactory;
import com.obrevo.utils.WLCGTAGUtils;
import com.obrevo.utils.WLCGTryAgainUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.CrashSdkConfigEntity;

import app.crash.contract.CrashSectionProvider;
import app.crash.upload.CrashFileHandler;
import app.crash.upload.CrashRequestParams;
import app.crash.upload.InitHttpCallback;
import evdato.CrashSwitchConfig;

public final class CrashSdkConfigFetcher implements CrashSectionProvider {
    public static final String logTag = WLCGTAGUtils.INSTANCE.buildLogTAG("CrashSdkConfigImpl");
    
    public final WLCGTryAgainUtils retryHelper = new WLCGTryAgainUtils("CrashSdkConfigImpl",1);
    public CrashFileHandler callback;
    public String configUrl;
    
    @Override
    public final void loadConfig(Context context, CrashFileHandler callBack) {
        this.callback = callBack;
        if (CrashCatchFactory.getInstance().isForceOpen()) {
            WLLog.w(logTag, "sdk开启了强制异常捕获功能，不去请求cdn开关配置！！！！");
            applySdkConfig(new CrashSdkConfigEntity(1));
            return;
        }

        String appId = WLStorageFactory.getInstance().getStorageHostAppInfo(context).getPackageName();
        String secerts = CrashRequestParams.getSecrets();
        // The URL ends in secrets/<lower-cased package>_android.html, with the current time as ts,
        // so each request has a distinct query string.
        configUrl = WLCGSDKUrlConstant.CATCH_CRASH_URL_HOST + "/" + secerts + "/" + appId.toLowerCase() + "_android.html" + "?ts=" + System.currentTimeMillis();
        requestConfig(configUrl);
    }

    /**
     * 发起请求
     */
    public final void requestConfig(String configUrl) {
        WLLog.d(logTag, "startRequest");
        HttpRequestFactory.INSTANCE.getDefaultTimeoutHttpRequest().get(configUrl,
                new InitHttpCallback(this, 1));
    }
    
    /**
     * 开关配置应用逻辑
     */
    public final void applySdkConfig(CrashSdkConfigEntity result) {
        int appStatus = result.getCollectStatus();
        WLLog.d(logTag, "parseSdkConfig: " + appStatus);
        CrashSwitchConfig config = new CrashSwitchConfig();
        // Statuses -80 and 1 turn all three switches on; every other value, 0 included, turns them
        // all off.
        switch (appStatus) {
            case -80:
            case 1:
                config.crashCollect = true;
                config.crashUpload = true;
                config.forceOpen = true;
                break;
            default:
                config.crashCollect = false;
                config.crashUpload = false;
                config.forceOpen = false;
        }
        // 将开关配置交给回调
        callback.configListener.onConfigLoaded(config);
    }
}
