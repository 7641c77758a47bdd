/*
 * Appends the SDK's data as an "extra_append" section to a crash or ANR file, and for ANR files
 * first deletes other stored ANR files that record the same crash. The duplicate pass runs only
 * when WLCGProtocolService returns an upload service, but the append runs whether or not one is
 * found. Each call sets a fresh random upload trace id on factory.sdkData before
 * factory.getSdkDataEntity() is serialized to JSON and appended.
 */
package crash.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.obrevo.utils.WLCGGsonUtils;
import com.obrevo.utils.log.WLLog;
import com.obrevo.utils.prototol.WLCGProtocolService;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import java.io.File;
import java.util.UUID;

import evdato.CrashFileUtils;

public final class CrashAnrHandler {
    public final CrashCatchFactory factory;

    public CrashAnrHandler(CrashCatchFactory factory) {
        this.factory = factory;
    }


    /**
     * 拼装附加信息到crash/anr文件中
     */
    public final void appendExtraInfo(String path) {
        WLLog.d(CrashCatchFactory.LOG_TAG, "has crash/anr ");
        // A null service skips only the duplicate pass; control still reaches the append below.
        CrashServices.CrashUploadService service = (CrashServices.CrashUploadService) WLCGProtocolService.getService(CrashServices.CrashUploadService.class);
        if (null != service) {
            Context context = factory.context;
            String tag = CrashLog.LogTags.TAG;
            // Only ".anr.evdato" paths go through duplicate removal. Null or other paths skip
            // straight to the append below.
            if (path != null && path.endsWith(".anr.evdato")) {
                CrashUploadEntity crashUploadEntity = CrashUtils.parseCrashFile(context, path);
                if (null != crashUploadEntity) {
                    // newFile is used only for its name, so the file being processed is never
                    // compared with itself or deleted.
                    File newFile = new File(path);
                    WLLog.d(tag, "start compare");
                    for (File anr : CrashFileUtils.listCrashFiles(new String[]{".anr.evdato"})) {
                        if (!TextUtils.equals(anr.getName(), newFile.getName())) {
                            CrashUploadEntity exist = CrashUtils.parseCrashFile(context, anr.getAbsolutePath());
                            // Two ANR files count as duplicates only when both the stack MD5 and
                            // the SDK init time match; the older file is deleted and the new one
                            // kept. Existing files that fail to parse (null) are left alone.
                            if (exist != null && TextUtils.equals(exist.getCrashStackMd5(), crashUploadEntity.getCrashStackMd5()) && exist.getCrashSdkInitTime() == crashUploadEntity.getCrashSdkInitTime()) {
                                WLLog.d(tag, newFile.getName() + " found the same anr file[" + anr.getName() + "],do delete=" + anr.delete());
                            }
                        }
                    }
                    WLLog.d(tag, "end compare");
                } else {
                    WLLog.d(tag, "CrashUploadEntity is null,skip!!!");
                }
            } else {
                WLLog.d(tag, "not anr file,skip!!!");
            }
        }
        try {
            // A new UUID is set on every call, replacing any earlier id, so repeated appends never
            // share a trace id.
            factory.sdkData.setUploadTraceId(UUID.randomUUID().toString());
            // The return value is only logged; an exception from serialization or the append is
            // caught and printed below, so the method never throws from this step.
            boolean appendResult = CrashFileUtils.appendSectionContent(path, "extra_append", WLCGGsonUtils.toJSONString(factory.getSdkDataEntity()));
            WLLog.d(CrashCatchFactory.LOG_TAG, "appendSectionContent to crash file success=" + appendResult);
        } catch (Exception e) {
            WLLog.d(CrashCatchFactory.LOG_TAG, "-------追加参数到crash/anr文件中失败-------");
            e.printStackTrace();
        }
    }

}
