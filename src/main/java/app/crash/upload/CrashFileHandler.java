/*
 * Finishes a crash or ANR file once it has been written. If a CrashReportService is registered and
 * the file is an ANR file, appendExtra first deletes other ANR files whose stack md5 and SDK init
 * time both match it. It then stamps a fresh trace id on the factory's SDK data and appends that
 * data as JSON under the key "extra_append".
 */
package app.crash.upload;

import android.content.Context;
import android.text.TextUtils;

import com.obrevo.utils.WLCGGsonUtils;
import com.obrevo.utils.log.WLLog;
import com.obrevo.utils.prototol.WLCGProtocolService;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import java.io.File;
import java.util.UUID;

import app.crash.contract.CrashReportService;
import crash.uploader.TombFileCleaner;
import evdato.CrashFileUtils;

public final class CrashFileHandler {

    public final CrashCatchFactory factory;

    public CrashFileHandler(CrashCatchFactory factory) {
        this.factory = factory;
    }

    /**
     * Duplicate removal runs only when a report service is registered and the path ends in
     * ".anr.evdato"; the extra append is tried for every path, even null.
     */
    public void appendExtra(String filePath) {
        WLLog.d(CrashCatchFactory.logTag, "has crash/anr ");
        // A null service only skips the duplicate check; the append further down still runs.
        CrashReportService svc = (CrashReportService) WLCGProtocolService.getService(CrashReportService.class);

        if (svc != null) {
            Context context = factory.context;
            String tag = TombFileCleaner.logTag;
            // delete other anr files with the same stack md5 and sdk init time
            if (filePath != null && filePath.endsWith(".anr.evdato")) {
                CrashUploadEntity entity = CrashEntityReader.readEntity(context, filePath);
                if (entity != null) {
                    File file = new File(filePath);
                    WLLog.d(tag, "start compare");
                    // The file's own entry is skipped by comparing bare names at the next step, so
                    // it is never deleted.
                    for (File other : CrashFileUtils.listCrashFiles(new String[]{".anr.evdato"})) {
                        if (!TextUtils.equals(other.getName(), file.getName())) {
                            CrashUploadEntity otherEntity = CrashEntityReader.readEntity(context, other.getAbsolutePath());
                            // Both fields must match. For example, if B has the same md5 m and
                            // init time t as the current file, B is deleted. C, with md5 m but a
                            // different init time, is kept.
                            if (otherEntity != null
                                    && TextUtils.equals(otherEntity.getCrashStackMd5(), entity.getCrashStackMd5())
                                    && otherEntity.getCrashSdkInitTime() == entity.getCrashSdkInitTime()) {
                                WLLog.d(tag,
                                        file.getName() + " found the same anr file[" + other.getName() + "],do delete="
                                        + other.delete());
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
            // A new random UUID is set on each call, so every appended payload gets its own trace
            // id. The factory's shared entity keeps that id even if the append below fails.
            factory.sdkDataEntity.setUploadTraceId(UUID.randomUUID().toString());
            boolean append = CrashFileUtils.appendContent(filePath, "extra_append", WLCGGsonUtils.toJSONString(factory.getSdkDataEntity()));
            WLLog.d(CrashCatchFactory.logTag, "appendSectionContent to crash file success=" + append);
        } catch (Exception e) {
            WLLog.d(CrashCatchFactory.logTag, "-------追加参数到crash/anr文件中失败-------");
            e.printStackTrace();
        }

    }
}
