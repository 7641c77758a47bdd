/*
 * Routes the results of the crash SDK HTTP requests back to the object that issued them.
 * callbackType decides which class the owner is: 0 for a CrashFileUploader, 1 for a
 * CrashSdkConfigImpl, and any other value for an Init2PaasImpl. On success an uploaded file is
 * deleted or the fetched config is applied. On failure the owner's retry counter is consulted, and
 * while retries remain a DelayedCallbackTask is posted to the main thread to repeat the request.
 */
package crash.sdk;

import com.obrevo.utils.WLCGGsonUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.CrashSdkConfigEntity;
import com.eldanex.wlcg_catchcrash.listener.CrashHttpCallback;

import impl.CrashSdkConfigImpl;
import impl.Init2PaasImpl;

import okhttp3.Call;

/**
 * 网络请求回调
 */
public final class CrashTaskCallback extends CrashHttpCallback {
    /**
     * Cast according to callbackType in every branch, so an owner of the wrong class for its type
     * fails with ClassCastException.
     */
    public final Object owner;
    public final int callbackType;

    public CrashTaskCallback(Object obj, int callbackType) {
        super();
        this.callbackType = callbackType;
        this.owner = obj;
    }

    /*
     * 请求成功
     * */
    @Override
    public final void onCallbackSuccessImpl(Call call, String data) {
        switch (callbackType) {
            default:
                WLLog.d(Init2PaasImpl.LOG_TAG, "init2Paas success");
                break;
            case 1:
                WLLog.d(CrashSdkConfigImpl.LOG_TAG, "getConfig success");
                if (CrashCatchFactory.getInstance().isDebugMode()) {
                    WLLog.d(CrashSdkConfigImpl.LOG_TAG, "debugmode--->getConfig result=" + data);
                }
                // A parse exception and a null parse both leave result null; the owner then
                // receives an entity built from code -90, so the config step still runs.
                CrashSdkConfigEntity result = null;
                try {
                    result = (CrashSdkConfigEntity) WLCGGsonUtils.parseObject(data, CrashSdkConfigEntity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result == null) {
                    ((CrashSdkConfigImpl) owner).parseSdkConfig(new CrashSdkConfigEntity(-90));
                } else {
                    ((CrashSdkConfigImpl) owner).parseSdkConfig(result);
                }
                break;
            case 0:
                boolean deleteResult = false;
                try {
                    // A failed or throwing delete only shows as false in the log; the file then
                    // stays and can be listed again by CrashStartListener.
                    deleteResult = ((CrashFileUploader) owner).crashFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WLLog.d(CrashFileUploader.logTag, "upload[" + ((CrashFileUploader) owner).crashFile.getName() + "]" + "success,delete this file=" + deleteResult);
                break;
        }
    }

    /*
     * 请求失败
     * 可以重试时延时重试,重试用尽后按类型处理
     * */
    @Override
    public final void onFailImpl(int code, String msg) {
        switch (callbackType) {
            default:
                WLLog.d(Init2PaasImpl.LOG_TAG, "init failed,currentCount=" + ((Init2PaasImpl) owner).tryAgainUtils.getCurrentTryCount()
                        + ",code=" + code + ",msg=" + msg);
                if (((Init2PaasImpl) owner).tryAgainUtils.canTryAgain()) {
                    ((Init2PaasImpl) owner).tryAgainUtils.doTryAgain();
                    // Task type 2 falls into the default branch of DelayedCallbackTask, which
                    // calls report on the same Init2PaasImpl after 5000 ms.
                    Runnable delayedRunnable = new DelayedCallbackTask(this, 2);
                    CrashUtils.mainHandler.postDelayed(delayedRunnable, 5000);
                } else {
                    // 传递给paas上报该异常
                    CrashUtils.sendInitReport(CrashCatchFactory.getInstance().getContext(), ((Init2PaasImpl) owner).reportUrl,
                            ((Init2PaasImpl) owner).reportMessage, ((Init2PaasImpl) owner).reportSign, "来自crashSdk初始化上报给paas " + System.currentTimeMillis());
                }
                break;
            case 1:
                WLLog.d(CrashSdkConfigImpl.LOG_TAG, "getConfig failed,currentCount=" + ((CrashSdkConfigImpl) owner).tryAgainUtils.getCurrentTryCount()
                        + ",code=" + code + ",msg=" + msg);
                if (((CrashSdkConfigImpl) owner).tryAgainUtils.canTryAgain()) {
                    ((CrashSdkConfigImpl) owner).tryAgainUtils.doTryAgain();
                    // Config retries wait 2000 ms and then call startRequest again with the stored
                    // request URL.
                    Runnable delayedRunnable = new DelayedCallbackTask(this, 1);
                    CrashUtils.mainHandler.postDelayed(delayedRunnable, 2000);
                } else {
                    // 重试用尽,使用失败码生成的配置
                    ((CrashSdkConfigImpl) owner).parseSdkConfig(new CrashSdkConfigEntity(-80));
                }
                break;
            case 0:
                WLLog.d(CrashFileUploader.logTag, "upload[" + ((CrashFileUploader) owner).crashFile.getName() + "]" + "failed,currentCount="
                        + ((CrashFileUploader) owner).tryAgainUtils.getCurrentTryCount() + ",code=" + code + ",msg=" + msg);
                // Once the counter is exhausted nothing else happens, so the crash file is kept on
                // disk rather than deleted.
                if (((CrashFileUploader) owner).tryAgainUtils.canTryAgain()) {
                    ((CrashFileUploader) owner).tryAgainUtils.doTryAgain();
                    Runnable delayedRunnable = new DelayedCallbackTask(this, 0);
                    CrashUtils.mainHandler.postDelayed(delayedRunnable, 5000);
                }
                break;
        }
    }
}
