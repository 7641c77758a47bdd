/*
 * Runnable posted after a delay to repeat a failed request, chosen by taskType: 0 restarts the
 * crash file upload, 1 reissues the config request with its stored URL, and any other value reruns
 * the init report. The owner is read from a CrashTaskCallback, so the callback must be of that
 * class.
 */
package crash.sdk;

import com.eldanex.wlcg_catchcrash.listener.CrashHttpCallback;

import impl.CrashSdkConfigImpl;
import impl.Init2PaasImpl;

public final class DelayedCallbackTask implements Runnable {
    public final CrashHttpCallback callback;
    public final int taskType;

    public DelayedCallbackTask(CrashHttpCallback callback, int taskType) {
        this.taskType = taskType;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                ((CrashFileUploader) ((CrashTaskCallback) callback).owner).startUpload();
                break;
            case 1:
                CrashSdkConfigImpl crashSdkConfig = ((CrashSdkConfigImpl) ((CrashTaskCallback) callback).owner);
                crashSdkConfig.startRequest(crashSdkConfig.requestUrl);
                break;
            default:
                Init2PaasImpl init2PaasImpl = ((Init2PaasImpl) ((CrashTaskCallback) callback).owner);
                init2PaasImpl.report();
                break;
        }
    }
}
