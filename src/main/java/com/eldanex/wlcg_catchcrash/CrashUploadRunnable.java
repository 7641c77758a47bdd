/*
 * Turns one crash or ANR log file into a signed multipart upload. run parses the file through
 * CrashUtils, optionally copies it aside, and builds the form parameters from device defaults, the
 * parsed crash and any appended SDK data. It then picks the single value that serves as both the
 * trace id parameter and the input to the request signature. startUploadCrashFile posts the
 * parameters and the file: success deletes the file, and failure schedules another attempt on the
 * main looper while mTryAgain allows it. The fields are written by run and read by every retry, so
 * run must finish building them before the first upload starts.
 */
package com.eldanex.wlcg_catchcrash;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.eldanex.storage.GsonUtils;
import com.eldanex.storage.StorageUtils;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;
import com.eldanex.wlcg_catchcrash.entity.SdkDataEntity;
import com.sytarix.http.HttpRequestFactory;
import com.sytarix.http.ResponseSuccessFulCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Call;

public class CrashUploadRunnable implements Runnable {

    private static final String TAG = CrashTAGUtils.buildLogTAG("CrashUploadRunnable");
    private File mFile;
    /**
     * Shared by the success and failure callbacks and by every retry of this runnable, so attempt
     * counting is per file rather than global.
     */
    private TryAgain mTryAgain = new TryAgain("CrashUploadRunnable", 1);
    /**
     * Built once in run and reused unchanged by each retry, so a retried request carries the same
     * requestTime and trace id as the first one.
     */
    private HashMap<String, File> mFileMap;
    private String mUrl;
    /**
     * Random UUID unless the appended data supplies an upload trace id; the same string is sent as
     * the traceId parameter and signed into the header, so the two always match.
     */
    private String mSignParam;
    private HashMap<String, String> mRequestParams;

    public CrashUploadRunnable(File file) {
        this.mFile = file;
    }

    @Override
    public void run() {
        Context context = CrashCatchFactory.getInstance().getContext();
        // Without a context nothing is parsed or uploaded, and the file is left on disk.
        if (context == null) {
            Log.e(TAG, "context is null!!!");
            return;
        }
        CrashUploadEntity uploadEntity = CrashUtils.parseCrashAnrFile(context, mFile.getAbsolutePath());
        // A null entity means the path was rejected or had no matching parser; by this point an
        // empty file has already been deleted by the parser, and other rejected files stay on
        // disk.
        if (uploadEntity == null) {
            Log.e(TAG, "uploadEntity is null!!!");
            return;
        }
        // The copy is made before any upload, so it exists even if a successful upload later
        // deletes the original.
        cacheCrashFile();
        // The random default comes first, so a trace id exists even when the appended data is
        // missing, unparsable or has no trace id.
        mSignParam = UUID.randomUUID().toString();
        //构建请求参数
        mRequestParams = CrashUtils.createDefaultParams(context);
        mRequestParams.put(CrashUtils.Key.crashTime, String.valueOf(uploadEntity.getCrashTime()));
        mRequestParams.put(CrashUtils.Key.crashType, String.valueOf(uploadEntity.getCrashType()));
        mRequestParams.put(CrashUtils.Key.crashName, uploadEntity.getCrashExceptionName());
        mRequestParams.put(CrashUtils.Key.crashReason, uploadEntity.getCrashExceptionInfo());
        mRequestParams.put(CrashUtils.Key.crashStacktrace, uploadEntity.getCrashStack());
        mRequestParams.put(CrashUtils.Key.crashStacktrace_md5, uploadEntity.getCrashStackMd5());
        mRequestParams.put(CrashUtils.Key.crashSdkInitTime, String.valueOf(uploadEntity.getCrashSdkInitTime()));

        // Any exception in this block is caught below, such as a startGameTime the format cannot
        // parse. Parameters already put before it stay in the map, and the upload still goes
        // ahead.
        try {
            //解析自定义注入的参数，优先使用此处注入的
            String append = uploadEntity.getAppendString();
            if (TextUtils.isEmpty(append)) {
                Log.w(TAG, "当前crash/anr文件[" + mFile.getName() + "]没有获取到追加的参数！！！！！");
            } else {
                SdkDataEntity sdkDataEntity = GsonUtils.parseObject(append, SdkDataEntity.class);
                if (sdkDataEntity == null) {
                    Log.e(TAG, "[" + append + "] convert to sdkDataEntity is null!!!");
                } else {
                    String uploadTraceId = sdkDataEntity.getUploadTraceId();
                    String gameSdkVerName = sdkDataEntity.getGameSdkVerName();
                    String userId = sdkDataEntity.getUserId();
                    String tenantId = sdkDataEntity.getTenantId();
                    String recordId = sdkDataEntity.getRecordId();
                    String startGameTime = sdkDataEntity.getStartGameTime();
                    String firstGameScreenTime = sdkDataEntity.getFirstGameScreenTime();

                    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(recordId) || TextUtils.isEmpty(startGameTime)) {
                        //这里打印一下日志方便排查
                        Log.w(TAG, "可能还没有启动调用sdk的startGame方法，app就已经crash/anr了");
                    }
                    if (TextUtils.isEmpty(firstGameScreenTime)) {
                        Log.w(TAG, "游戏还没有收到首帧，app就已经crash/anr了");
                    }
                    //有traceId时用作签名参数，否则沿用随机值
                    if (!TextUtils.isEmpty(uploadTraceId)) {
                        mSignParam = uploadTraceId;
                    } else {
                        Log.w(TAG, "traceId is null,use random!!!");
                    }
                    // Falls back to the container version name when the game SDK version name is
                    // empty.
                    mRequestParams.put(CrashUtils.Key.gameSdkVersion,
                            TextUtils.isEmpty(gameSdkVerName) ? sdkDataEntity.getContainVerName() : gameSdkVerName);
                    // tenantId and recordId may be null here; HashMap accepts null values, so they
                    // are passed on as they are.
                    mRequestParams.put(CrashUtils.Key.tenantId, tenantId);
                    mRequestParams.put(CrashUtils.Key.recordId, recordId);
                    mRequestParams.put(CrashUtils.Key.userId,
                            TextUtils.isEmpty(userId) ? CrashUtils.defaultValue.default_userId : userId);
                    if (!TextUtils.isEmpty(startGameTime)) {
                        // Converts the formatted start time to epoch milliseconds. The text must
                        // match yyyy-MM-dd'T'HH:mm:ss.SSSZ, including a numeric zone offset;
                        // otherwise parse throws and this key is left out.
                        mRequestParams.put(CrashUtils.Key.startGameTime, String.valueOf(CrashUtils.Format.fullTimeFormat.parse(startGameTime).getTime()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "-------解析追加参数失败-------");
            e.printStackTrace();
        }
        // Put after the try block so it carries the final choice of mSignParam, whether or not
        // parsing the appended data succeeded.
        mRequestParams.put(CrashUtils.Key.traceId, mSignParam);

        // Read at call time, so debug mode or a reassigned report_url_domain applies to this
        // upload.
        mUrl = CrashUtils.getPaasUrlPrefix() + CrashUtils.PaasUrl.crash_upload;
        //构建待上传的文件map
        mFileMap = new HashMap<>();
        mFileMap.put(CrashUtils.Key.crashFile, mFile);
        //开始 upload
        startUploadCrashFile();
    }

    /**
     * Copies the file to app external storage under EvdaTo only when the factory flag is set. It
     * needs API 26+ for java.nio Files, and any failure is only logged.
     */
    private void cacheCrashFile() {
        //测试需要：保存crash/anr文件，可用于手动验证
        if (CrashCatchFactory.getInstance().isCacheCrashFile()) {
            Log.d(TAG, "-----------测试需要的功能：保存crash/anr文件-----------发布时不应该出现此日志-----------");
            File file = new File(CrashCatchFactory.getInstance().getContext().getExternalFilesDir("EvdaTo"), mFile.getName());
            Log.d(TAG, "cacheCrashFile: " + file.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Files.copy(mFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Log.e(TAG, "cacheCrashFile,success=" + (file.exists() && file.length() == mFile.length()));
                } catch (IOException e) {
                    Log.e(TAG, "cacheCrashFile failed:");
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "cacheCrashFile not support this SDK_INT:" + Build.VERSION.SDK_INT);
            }
        }
    }

    private void startUploadCrashFile() {
        Log.d(TAG, "startUploadCrashFile");
        // The signature is derived only from mSignParam; neither the other parameters nor the file
        // are passed to it.
        String sign = StorageUtils.signRequest(mSignParam);
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put(CrashUtils.Key.sign, sign);

        HttpRequestFactory.getInstance().getDefaultTimeoutHttpRequest().
                postParamsWithHeadersAndFiles(mUrl, CrashUtils.TAG_UPLOAD_FILE, mRequestParams, headerMap, mFileMap, new ResponseSuccessFulCallback() {
                    @Override
                    protected void onCallbackSuccess(Call call, String response) {
                        boolean isDelete = false;
                        try {
                            // Deleting after success keeps the file from being uploaded again; a
                            // failed delete is only logged and leaves the file in place.
                            isDelete = mFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "upload[" + mFile.getName() + "]success,delete this file=" + isDelete);
                    }

                    @Override
                    protected void onFail(int responseCode, String responseMessage) {
                        Log.d(TAG, "upload[" + mFile.getName() + "]failed,currentCount=" + mTryAgain.getCurrentTryCount() + ",code=" + responseCode + ",msg=" + responseMessage);
                        // Once canTryAgain returns false, no further attempt is scheduled and the
                        // file stays on disk.
                        if (mTryAgain.canTryAgain()) {
                            mTryAgain.doTryAgain();
                            //隔5s后重试
                            CrashUtils.postDelay(new Runnable() {
                                @Override
                                public void run() {
                                    startUploadCrashFile();
                                }
                            }, CrashUtils.DelayTime.crashUpload_retry);
                        }
                    }
                });
    }
}
