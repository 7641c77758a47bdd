/*
 * Starts the crash SDK work once the unique device id arrives. It stores the id on the factory and
 * runs the init protocol implementation. When uploading is enabled and the crash log directory
 * exists, it queues one CrashFileUploader per stored Java crash, native crash or ANR file and
 * hands each to WLCGAsyncTask. The id has to be stored first because CrashUtils.buildCommonParams
 * reads it for every upload.
 */
package crash.sdk;

import com.obrevo.utils.WLCGAsyncTask;
import com.obrevo.utils.log.WLLog;
import com.obrevo.utils.prototol.WLCGProtocolService;
import com.eldanex.bridge.listener.GetUniqueIdListener;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;

import impl.Init2PaasImpl;
import impl.UploadImpl;

import java.io.File;
import java.util.LinkedList;

import crashprotocol.CrashInitProtocol;
import crashprotocol.CrashUploadProtocol;
import evdato.CrashFileHelper;

public final class CrashStartListener implements GetUniqueIdListener {
    public final CrashCatchFactory crashCatchFactory;

    public CrashStartListener(CrashCatchFactory crashCatchFactory) {
        this.crashCatchFactory = crashCatchFactory;
    }

    @Override
    public final void getSuccess(String uniqueId) {
        WLLog.d(CrashCatchFactory.LOG_TAG, "getUniqueId success------ ");
        crashCatchFactory.appUniqueId = uniqueId;// 保存uniqueId
        CrashInitProtocol crashInitProtocol = (CrashInitProtocol) WLCGProtocolService.getService(CrashInitProtocol.class);
        // Each service lookup may return null, in which case that step is skipped; the casts
        // assume the registered services are Init2PaasImpl and UploadImpl.
        if (crashInitProtocol != null) {
            ((Init2PaasImpl) crashInitProtocol).init(crashCatchFactory.context);
        }
        CrashUploadProtocol crashUploadProtocol = (CrashUploadProtocol) WLCGProtocolService.getService(CrashUploadProtocol.class);
        if (crashUploadProtocol != null) {
            UploadImpl uploadImpl = (UploadImpl) crashUploadProtocol;
            boolean uploadCrashFile = CrashCatchFactory.getInstance().isUploadCrashFile();
            if (!uploadCrashFile) {
                WLLog.d(UploadImpl.LOG_TAG,
                        "\u8bbe\u7f6e\u4e3a\u4e0d\u4e0a\u4f20\u5d29\u6e83/anr\u6587\u4ef6------\u4ec5\u4f9b\u81ea\u6d4b------\u53d1\u5e03\u65f6\u4e0d\u5e94\u8be5\u51fa\u73b0\u6b64\u65e5\u5fd7");
            } else if (new File(CrashFileHelper.crashLogDir).exists()) {
                // ".trace.evdato" files are not listed here, even though parseCrashFile can parse
                // them.
                File[] files = CrashFileHelper.listCrashFiles(new String[]{".java.evdato", ".native.evdato", ".anr.evdato"});
                LinkedList uploadQueue = uploadImpl.uploadQueue;
                for (File file : files) {
                    uploadQueue.offer(new CrashFileUploader(file));
                }
                // The queue is drained right after it is filled, so an empty queue here means that
                // no matching files were listed.
                if (uploadQueue.isEmpty()) {
                    WLLog.d(UploadImpl.LOG_TAG, "-------do not has any crash or anr-------");
                }
                // Each queued uploader is polled and handed to WLCGAsyncTask, so the shared queue
                // is empty when this loop ends.
                while (!uploadQueue.isEmpty()) {
                    WLCGAsyncTask.run((Runnable) uploadQueue.poll(), 100);
                }
            }
        }
    }
}
