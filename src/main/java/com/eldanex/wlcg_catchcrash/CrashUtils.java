/*
 * Shared helpers for the crash reporter. They cover environment-dependent endpoints, validation
 * and parser dispatch for crash and ANR log files, the default device parameters of an upload
 * request, and a local broadcast that hands report jobs to a receiver. CrashUploadRunnable calls
 * parseCrashAnrFile, createDefaultParams and getPaasUrlPrefix in that order and uses postDelay for
 * its retries. Debug mode from CrashCatchFactory switches both the config environment and the
 * upload host to their test values. The nested interfaces hold constants: delays, URL parts, the
 * log file prefix and suffixes, request keys and a date format.
 */
package com.eldanex.wlcg_catchcrash;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldanex.storage.WLStorageFactory;
import com.eldanex.storage.entity.HostAppInfo;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;
import com.eldanex.wlcg_catchcrash.protocol.ParseCrashAbstract;
import com.eldanex.wlcg_catchcrash.protocol.impl.ParseAnrImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.ParseJavaImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.ParseNativeImpl;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CrashUtils {

    private static final String TAG = CrashTAGUtils.buildLogTAG("CrashUtils");
    /**
     * Mutable and read on every getPaasUrlPrefix call outside debug mode, so reassigning it
     * redirects later uploads.
     */
    public static String report_url_domain = "https://report.example";
    /**
     * Bound to the main looper, so every runnable passed to postDelay runs on the main thread,
     * whatever thread posted it.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    public static final String TAG_UPLOAD_FILE = "upload_crash/anr_file";

    public static void postDelay(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

    /**
     * Delays in milliseconds, passed to postDelay.
     */
    public interface DelayTime {
        long getCrashSdkConfig_retry = 2000;
        long sdkInit2Paas_retry = 5000;
        long crashUpload_retry = 5000;
    }

    /**
     * 比如环境是test、prod
     */
    public static String getCDNConfigEnv() {
        if (CrashCatchFactory.getInstance().isDebugMode()) {
            Log.d(TAG, "debugmode--->cdn开关配置的环境：" + CDN_ENV.test);
            return CDN_ENV.test;
        }
        return CDN_ENV.prod;
    }

    /**
     * 根据环境来判断请求的是test还是prod地址
     */
    public static String getPaasUrlPrefix() {
        // Debug mode takes the test host; otherwise the current report_url_domain is used, and the
        // caller appends a path such as PaasUrl.crash_upload.
        if (CrashCatchFactory.getInstance().isDebugMode()) {
            Log.d(TAG, "debugmode--->上报到paas地址使用：" + PaasUrl.host_url_test);
            return PaasUrl.host_url_test;
        }
        return report_url_domain;
    }

    public interface CDNUrl {
        String host = "https://config.example";
    }

    public interface PaasUrl {
        String host_url_test = "http://test-report.example";
        String crash_init = "/collect/mb/sdk_init_info";
        String crash_upload = "/collect/mb/sdk_crash";
    }

    public interface CDN_ENV {
        String test = "test";
        String prod = "prod";
    }

    /**
     * A log file is parsed only if its name starts with logPrefix and its path ends with one of
     * these suffixes; for example, tombstone_x.native.evdato goes to the native parser.
     */
    public interface CatchCrash {
        String logPrefix = "tombstone_";
        String javaLogSuffix = ".java.evdato";
        String nativeLogSuffix = ".native.evdato";
        String anrLogSuffix = ".anr.evdato";
        String traceLogSuffix = ".trace.evdato";
    }

    public interface AppendSectionKey {
        String CrashOrAnr_extra_append = "extra_append";
    }

    /**
     * 解析crash/anr文件
     * @param logPath crash/anr文件路径
     * @return crash/anr 解析结果
     */
    public static CrashUploadEntity parseCrashAnrFile(Context context, String logPath) {
        if (logPath == null) {
            Log.e(TAG, "parseCrash: crash log patch is null!!!!!!!");
            return null;
        }
        File crashLogFile = new File(logPath);
        // Missing paths and directories are rejected without deleting anything.
        if (!crashLogFile.exists() || !crashLogFile.isFile()) {
            Log.e(TAG, "parseCrash: crash log file not exists!!!!!!!");
            return null;
        }
        //文件必须是非空的
        if (crashLogFile.length() <= 0) {
            boolean isDelete = false;
            try {
                isDelete = crashLogFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "file is invalid file，file[" + crashLogFile.getName() +"] length=" + crashLogFile.length() + ", is <= 0!!!! will delete:" + isDelete);
            return null;
        }
        // The prefix is checked on the bare file name, while the suffixes below are checked on the
        // full path.
        if (!crashLogFile.getName().startsWith(CrashUtils.CatchCrash.logPrefix)) {
            Log.e(TAG, "parseCrash: not the crash log!!!!!!!");
            return null;
        }
        ParseCrashAbstract parseCrashProtocol = null;
        // The first matching suffix wins, and ANR and trace files share the same parser.
        if (logPath.endsWith(CatchCrash.javaLogSuffix)) {
            parseCrashProtocol = new ParseJavaImpl();
        } else if (logPath.endsWith(CatchCrash.nativeLogSuffix)) {
            parseCrashProtocol = new ParseNativeImpl();
        } else if (logPath.endsWith(CatchCrash.anrLogSuffix)) {
            parseCrashProtocol = new ParseAnrImpl();
        } else if (logPath.endsWith(CatchCrash.traceLogSuffix)) {
            parseCrashProtocol = new ParseAnrImpl();
        } else {
            Log.e(TAG, "parseCrash: not compare this crash log!!!!");
        }
        if (parseCrashProtocol != null) {
            Log.d(TAG, "start parse："+ com.calbetra.agileplugin.redirect.Class.getSimpleName(parseCrashProtocol.getClass()));
            CrashUploadEntity crashUploadEntity = parseCrashProtocol.parse(context, logPath);
            Log.d(TAG, "end parse");
            if (CrashCatchFactory.getInstance().isDebugMode()) {
                Log.d(TAG, "debugmode--->parse result= " + crashUploadEntity.toString());
            }
            // An empty md5 or exception name from the parser is replaced with that parser's
            // defaults, so both request keys get a value.
            if (TextUtils.isEmpty(crashUploadEntity.getCrashStackMd5())) {
                crashUploadEntity.setCrashStackMd5(parseCrashProtocol.getDefaultMd5());
            }
            if (TextUtils.isEmpty(crashUploadEntity.getCrashExceptionName())) {
                crashUploadEntity.setCrashExceptionName(parseCrashProtocol.getDefaultCrashName());
            }
            return crashUploadEntity;
        } else {
            Log.e(TAG, "parseCrash: parseCrashProtocol is null!!!");
        }
        return null;
    }

    /**
     * Builds a new map on each call, so the caller can add keys without affecting other requests;
     * requestTime is fixed at the moment of this call.
     */
    public static HashMap<String, String> createDefaultParams(Context context) {
        HostAppInfo hostAppInfo = WLStorageFactory.getInstance().getStorageHostAppInfo(context);

        HashMap<String, String> params = new HashMap<>();
        params.put(CrashUtils.Key.packageName, hostAppInfo.getPackageName());
        params.put(CrashUtils.Key.phoneSystemVersion, Build.VERSION.RELEASE);
        params.put(CrashUtils.Key.model, Build.MODEL);
        params.put(CrashUtils.Key.brand, Build.BRAND);
        params.put(CrashUtils.Key.deviceId, CrashCatchFactory.getInstance().getAppUniqueId());
        params.put(CrashUtils.Key.os, "ANDROID");
        params.put(CrashUtils.Key.cpuInfo, Build.HARDWARE);
        params.put(CrashUtils.Key.provide, "OBREVO");
        params.put(CrashUtils.Key.requestTime, String.valueOf(System.currentTimeMillis()));
        return params;
    }

    /**
     * 通过本地广播投递上报任务
     * @param context 上下文
     * @param reportUrl 要上报的地址
     * @param reportSign 上报的签名参数
     * @param workerTag worker的标签
     * @param reportInfo 需要上报的内容
     * @param receiverType 接收器类型,用于区分上报类型
     * @param extraInfo 附加信息
     */
    public static void offer2WorkManager(Context context, String reportUrl, int receiverType, String workerTag, String reportInfo, String reportSign, String extraInfo, long workerDelayTime) {
        Bundle bundle = new Bundle();
        bundle.putInt("receiver_type", receiverType);
        bundle.putString("worker_tag", workerTag);
        bundle.putString("report_url", reportUrl);
        bundle.putString("report_sign_param", reportSign);
        bundle.putString("report_message", reportInfo);
        bundle.putString("extra_info", extraInfo);
        bundle.putLong("worker_delay_time", workerDelayTime);
        Intent intent = null;
        try {
            intent = new Intent("receiver_action");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "sendBroadcast has exception:");
            e.printStackTrace();
        }
    }

    public interface Patterns {
        /**
         * Greedy, so on one line it spans from the first opening bracket to the last closing
         * bracket; the dot does not cross line breaks.
         */
        Pattern patBrackets = Pattern.compile("[\\((].*[\\))]");
        /**
         * With default flags the dot excludes newlines, so group 1 is the text just before a line
         * break; the lazy group 2 at the end matches as little as possible.
         */
        Pattern patWrap = Pattern.compile("(.*)\\n(.*?)");
    }

    public interface Format {
        /**
         * Z requires a numeric offset such as +0800 at the end, and input without it fails to
         * parse; CrashUploadRunnable uses this for startGameTime.
         */
        DateFormat fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Wire names of the form fields and the sign header; the server receives these exact strings,
     * so renaming one changes the request format.
     */
    public interface Key {
        //**************request key******************
        String packageName = "bi";
        String phoneSystemVersion = "av";
        String recordId = "r";
        String gameSdkVersion = "v";
        String tenantId = "t";
        String model = "m";
        String brand = "b";
        String deviceId = "d";
        String os = "os";
        String cpuInfo = "cp";
        String provide = "p";
        String requestTime = "rt";
        String userId = "uid";
        String startGameTime = "bt";
        String resendData = "rsd";
        String sign = "sign";
        String traceId = "ti";
        String crashTime = "ct";
        String crashType = "crt";
        String crashName = "na";
        String crashReason = "re";
        String crashStacktrace = "ca";
        String crashStacktrace_md5 = "md5";
        String crashSdkInitTime = "it";
        String crashFile = "crf";
    }

    public interface defaultValue {
        /**
         * Sent as userId when the appended data has an empty user id.
         */
        String default_userId = "-100024";
    }

}
