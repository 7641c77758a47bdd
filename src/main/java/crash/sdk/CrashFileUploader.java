/*
 * Uploads one crash or ANR file to the crash report endpoint as a background task. run parses the
 * file through CrashUtils.parseCrashFile. When file caching is enabled it copies the file into app
 * external storage. It then builds form parameters from the parsed entity, the common device
 * parameters and the JSON append data stored in the file. The request state is kept in fields so
 * that a retry can call startUpload again. CrashTaskCallback with type 0 deletes the file on
 * success or schedules a delayed retry on failure.
 */
package crash.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obrevo.http.HttpRequestFactory;
import com.obrevo.solid.entity.constant.WLCGSDKUrlConstant;
import com.obrevo.utils.WLCGGsonUtils;
import com.obrevo.utils.WLCGSignUtils;
import com.obrevo.utils.WLCGTAGUtils;
import com.obrevo.utils.WLCGTryAgainUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;
import com.eldanex.wlcg_catchcrash.entity.SdkDataEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 上报app crash和anr 的 runnable
 */
public final class CrashFileUploader implements Runnable {
    public static final String logTag = WLCGTAGUtils.INSTANCE.buildLogTAG("CrashUpload");
    public final File crashFile;
    /**
     * Retry counter that CrashTaskCallback checks and advances when an upload fails; each uploader
     * owns its own counter.
     */
    public final WLCGTryAgainUtils tryAgainUtils;
    /**
     * Request state built by run and reused unchanged by startUpload, so every retry resends the
     * same parameters, header trace id, URL and file; startUpload must not run before run has set
     * these fields.
     */
    public HashMap<String, String> uploadParams;
    public HashMap<String, File> uploadFiles;
    public String traceId;
    public String uploadUrl;

    public CrashFileUploader(File file) {
        this.tryAgainUtils = new WLCGTryAgainUtils("CrashUploadRunnable", 1);
        this.crashFile = file;
    }

    @Override
    public final void run() {
        Context mContext = CrashCatchFactory.getInstance().getContext();
        // Without a context nothing is parsed or uploaded, and the file stays on disk.
        if (mContext == null) {
            WLLog.e(logTag, "context is null!!!");
            return;
        }
        CrashUploadEntity uploadEntity = CrashUtils.parseCrashFile(mContext, crashFile.getAbsolutePath());
        // A null entity means the path failed the checks in parseCrashFile; an empty file has
        // already been deleted there, and any other rejected file remains on disk.
        if (uploadEntity == null) {
            WLLog.e(logTag, "uploadEntity is null!!!");
            return;
        }
        // When caching is enabled the file is copied into the app's external files directory under
        // the same name, replacing any earlier copy.
        if (CrashCatchFactory.getInstance().isCacheCrashFile()) {
            WLLog.d(logTag, "-----------测试需要的功能：保存crash/anr文件-----------" + "发布时不应该出现此日志" + "-----------");
            File cacheFile = new File(CrashCatchFactory.getInstance().getContext().getExternalFilesDir("EvdaTo"), crashFile.getName());
            WLLog.d(logTag, "cacheCrashFile: " + cacheFile.getAbsolutePath());
            int sdkVersionInt = Build.VERSION.SDK_INT;
            // The copy goes through java.nio.file Path, which Android provides only from API 26,
            // so older devices just log and skip the cached copy.
            if (sdkVersionInt >= 26) {
                try {
                    FileCopyUtils.copyFile(crashFile.toPath(),cacheFile.toPath(), new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
                    WLLog.e(logTag, "cacheCrashFile,success=" + (cacheFile.exists() && cacheFile.length() == crashFile.length()));
                } catch (IOException e) {
                    WLLog.e(logTag, "cacheCrashFile failed:");
                    e.printStackTrace();
                }
            } else {
                WLLog.d(logTag, "cacheCrashFile not support this SDK_INT:" + sdkVersionInt);
            }

        }
        // Random default trace id, replaced below when the append data carries one; the same value
        // is sent as the ti parameter and passed to the request header builder.
        traceId = UUID.randomUUID().toString();
        uploadParams = CrashUtils.buildCommonParams(mContext);
        uploadParams.put("ct", String.valueOf(uploadEntity.getCrashTime()));
        uploadParams.put("crt", String.valueOf(uploadEntity.getCrashType()));
        uploadParams.put("na", uploadEntity.getCrashExceptionName());
        uploadParams.put("re", uploadEntity.getCrashExceptionInfo());
        uploadParams.put("ca", uploadEntity.getCrashStack());
        uploadParams.put("md5", uploadEntity.getCrashStackMd5());
        uploadParams.put("it", String.valueOf(uploadEntity.getCrashSdkInitTime()));
        // Any exception here, such as bad JSON or an unparsable start time, is logged, and the
        // upload still goes ahead with the parameters added before the failure.
        try {
            String appendString = uploadEntity.getAppendString();
            if (TextUtils.isEmpty(appendString)) {
                WLLog.w(logTag, "当前crash/anr文件[" + crashFile.getName() + "]没有获取到追加的参数！！！！！");
            } else {
                SdkDataEntity sdkDataEntity = (SdkDataEntity) WLCGGsonUtils.parseObject(appendString, SdkDataEntity.class);
                if (sdkDataEntity == null) {
                    WLLog.e(logTag, "[" + appendString + "] convert to sdkDataEntity is null!!!");
                } else {
                    String oriTraceId = sdkDataEntity.getUploadTraceId();
                    String userId = sdkDataEntity.getUserId();
                    String recordId = sdkDataEntity.getRecordId();
                    String startGameTime = sdkDataEntity.getStartGameTime();
                    String firstFrameTime = sdkDataEntity.getFirstGameScreenTime();
                    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(recordId) || TextUtils.isEmpty(startGameTime)) {
                        WLLog.w(logTag, "可能还没有启动调用sdk的startGame方法，app就已经crash/anr了");
                    }
                    if (TextUtils.isEmpty(firstFrameTime)) {
                        WLLog.w(logTag, "游戏还没有收到首帧，app就已经crash/anr了");
                    }
                    if (!TextUtils.isEmpty(oriTraceId)) {
                        traceId = oriTraceId;
                    } else {
                        WLLog.w(logTag, "traceId is null,use random!!!");
                    }
                    // The version prefers the game SDK version name and falls back to the
                    // container version name when that is empty.
                    uploadParams.put("v", TextUtils.isEmpty(sdkDataEntity.getGameSdkVerName()) ?
                            sdkDataEntity.getContainVerName() : sdkDataEntity.getGameSdkVerName());
                    uploadParams.put("t", sdkDataEntity.getTenantId());
                    uploadParams.put("r", recordId);
                    // An empty user id is replaced with a fixed fallback value, so uid is never
                    // empty.
                    uploadParams.put("uid", TextUtils.isEmpty(userId) ? "-100024" : userId);
                    if (!TextUtils.isEmpty(startGameTime)) {
                        // The start time string is converted to epoch milliseconds with the shared
                        // CrashTimeUtils formatter; a string the formatter rejects throws, which
                        // skips bt and lands in the catch below.
                        long startTimeL = CrashTimeUtils.dateFormat.parse(startGameTime).getTime();
                        uploadParams.put("bt", String.valueOf(startTimeL));
                    }
                }
            }
        } catch (Exception e) {
            WLLog.e(logTag, "-------解析追加参数失败-------");
            e.printStackTrace();
        }
        // Put after the try block, so ti is sent even when the append data was missing or failed
        // to parse.
        uploadParams.put("ti", traceId);
        uploadUrl = CrashUtils.getPaasUrl() + WLCGSDKUrlConstant.CATCH_CRASH_UPLOAD;
        uploadFiles = new HashMap<>();
        // The raw file is sent as the multipart part named crf, alongside the form parameters.
        uploadFiles.put("crf", crashFile);
        startUpload();
    }

    /**
     * Sends the prepared request; callback type 0 routes the outcome to the upload branches of
     * CrashTaskCallback, which delete the file on success or call this method again after a delay.
     */
    public final void startUpload() {
        WLLog.d(logTag, "startUploadCrashFile");
        Map<String, String> header = WLCGSignUtils.getRequestHeader(traceId);
        HttpRequestFactory.INSTANCE.getDefaultTimeoutHttpRequest()
                .postParamsWithHeadersAndFiles(uploadUrl, "upload_crash/anr_file", uploadParams, header, uploadFiles, new CrashTaskCallback(this, 0));
    }
}
