/*
 * Static helpers shared by the crash upload code. They parse a crash or ANR log file into a
 * CrashUploadEntity, choose the endpoint URL and CDN environment by debug mode, build the common
 * device parameters for each request and broadcast an init failure report. mainHandler is the
 * main-thread Handler on which CrashTaskCallback schedules retries.
 */
package crash.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrevo.storage.WLStorageFactory;
import com.obrevo.storage.entity.HostAppInfo;
import com.obrevo.utils.WLCGTAGUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import impl.CrashProtocolImpl;
import impl.NativeCrashProtocolImpl;

import java.io.File;
import java.util.HashMap;

import crashprotocol.CrashParseProtocol;
import evdato.CrashLogParser;

public abstract class CrashUtils {
    public static final String logTag = WLCGTAGUtils.INSTANCE.buildLogTAG("CrashUtils");
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not final, so outside debug mode getPaasUrl returns whatever value this field holds at the
     * time of each call.
     */
    public static String defaultPaasUrl = "https://crash-report.example";

    /**
     * Packs the report fields into a Bundle and sends it as a local broadcast with action
     * receiver_action, so only receivers registered in this process get it; a worker delay of 0 is
     * passed along. Broadcast exceptions are logged, not thrown.
     */
    public static void sendInitReport(Context context, String reportUrl, String reportMessage, String reportSign, String extraInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("receiver_type", 272);
        bundle.putString("worker_tag", "CrashSdkInit2PaasImpl");
        bundle.putString("report_url", reportUrl);
        bundle.putString("report_sign", reportSign);
        bundle.putString("report_message",reportMessage);
        bundle.putString("extra_info", extraInfo);
        bundle.putLong("worker_delay_time", 0);
        try {
            Intent localIntent = new Intent("receiver_action");
            localIntent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        } catch (Exception e) {
            WLLog.e(logTag, "sendBroadcast has exception:");
            e.printStackTrace();
        }
    }

    /**
     * cdn配置的环境
     */
    public static String getCdnEnv() {
        if (CrashCatchFactory.getInstance().isDebugMode()) {
            WLLog.d(logTag, "debugmode--->cdn开关配置的环境：test");
            return "test";
        }
        return "prod";
    }

    /**
     * 解析crash/anr文件生成实体类
     */
    public static CrashUploadEntity parseCrashFile(Context context, String path) {
        // The checks run in this order: null path, missing or non-file path, empty file, name
        // prefix, then suffix; each failure logs and returns null.
        if (path == null) {
            WLLog.e(logTag, "parseCrash: crash log patch is null!!!!!!!");
            return null;
        }
        File crashFile = new File(path);
        if (!(crashFile.exists() && crashFile.isFile())) {
            WLLog.e(logTag, "parseCrash: crash log file not exists!!!!!!!");
            return null;
        }
        // Empty files are deleted here, so a zero-length crash file is removed rather than found
        // again on every scan.
        if (crashFile.length() <= 0) {
            boolean result = false;
            try {
                result = crashFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            WLLog.e(logTag, "file is invalid file，file[" + crashFile.getName() + "] length=" + crashFile.length()
                    + ", is <= 0!!!! will delete:" + result);
            return null;
        }
        if (!crashFile.getName().startsWith("tombstone_")) {
            WLLog.e(logTag, "parseCrash: not the crash log!!!!!!!");
            return null;
        }
        CrashParseProtocol parseCrashProtocol = null;
        // The suffix picks the parser: for example, tombstone_x.anr.evdato gets
        // CrashProtocolImpl(0), the same as the trace suffix, while the java suffix gets
        // CrashProtocolImpl(1).
        if (path.endsWith(".java.evdato")) {
            parseCrashProtocol = new CrashProtocolImpl(1);
        } else if (path.endsWith(".native.evdato")) {
            parseCrashProtocol = new NativeCrashProtocolImpl();
        } else if (path.endsWith(".anr.evdato")) {
            parseCrashProtocol = new CrashProtocolImpl(0);
        } else if (path.endsWith(".trace.evdato")) {
            parseCrashProtocol = new CrashProtocolImpl(0);
        } else {
            WLLog.e(logTag, "parseCrash: not compare this crash log!!!!");
        }
        if (parseCrashProtocol == null) {
            WLLog.e(logTag, "parseCrash: parseCrashProtocol is null!!!");
            return null;
        }
        WLLog.d(logTag, "start parse：" + parseCrashProtocol.getClass().getSimpleName());
        String protocolTag = parseCrashProtocol.logTag;
        CrashUploadEntity captureCrashEntity = new CrashUploadEntity();
        // The statements run in order, so an unparsable start time throws before the crash time,
        // append string and protocol fill are set; the exception is logged and a partly filled
        // entity is still returned.
        try {
            HashMap crashInfo = CrashLogParser.parse(path);
            String startTime = (String) crashInfo.get("Start time");
            String crashTime = (String) crashInfo.get("Crash time");
            String appendString = (String) crashInfo.get("extra_append");
            if (CrashCatchFactory.getInstance().isDebugMode()) {
                WLLog.d(protocolTag, "debugmode--->parse:startTime=" + startTime + "\ncrashTime=" + crashTime + "\nappendString=" + appendString);
            }
            if (!TextUtils.isEmpty(startTime)) {
                captureCrashEntity.setCrashSdkInitTime(CrashTimeUtils.dateFormat.parse(startTime).getTime());
            }
            if (!TextUtils.isEmpty(crashTime)) {
                captureCrashEntity.setCrashTime(CrashTimeUtils.dateFormat.parse(crashTime).getTime());
            }
            captureCrashEntity.setAppendString(appendString);
            // 由具体协议补充异常信息
            parseCrashProtocol.fillEntity(crashInfo, captureCrashEntity);
        } catch (Exception e) {
            e.printStackTrace();
            WLLog.d(protocolTag, "parse failed :" + e.getMessage());
        }
        WLLog.d(logTag, "end parse");
        if (CrashCatchFactory.getInstance().isDebugMode()) {
            WLLog.d(logTag, "debugmode--->parse result= " + captureCrashEntity.toString());
        }
        // An empty stack md5 or exception name is filled from the chosen protocol, which covers
        // fields the fill step left empty or never reached.
        if (TextUtils.isEmpty(captureCrashEntity.getCrashStackMd5())) {
            captureCrashEntity.setCrashStackMd5(parseCrashProtocol.getStackMd5());
        }
        if (TextUtils.isEmpty(captureCrashEntity.getCrashExceptionName())) {
            captureCrashEntity.setCrashExceptionName(parseCrashProtocol.getExceptionName());
        }
        // Once a parser has been chosen the result is never null, even if parsing failed.
        return captureCrashEntity;
    }

    /**
     * 获取crash数据，crash配置接口上报的地址
     */
    public static String getPaasUrl() {
        // Debug mode always uses the fixed debug host; the caller appends the upload path
        // constant.
        if (CrashCatchFactory.getInstance().isDebugMode()) {
            WLLog.d(logTag, "debugmode--->上报到paas地址使用：" + "http://debug-report.example");
            return "http://debug-report.example";
        } else {
            return defaultPaasUrl;
        }
    }

    /*
     * 通用参数
     */
    public static HashMap<String, String> buildCommonParams(Context context) {
        // A new map is built on each call, so callers may add their own keys; rt is the time of
        // this call, and d is the unique id that CrashStartListener stores before queuing uploads.
        HostAppInfo hostAppInfo = WLStorageFactory.getInstance().getStorageHostAppInfo(context);
        HashMap<String, String> commonParams = new HashMap<>();
        commonParams.put("bi", hostAppInfo.getPackageName());
        commonParams.put("av", Build.VERSION.RELEASE);
        commonParams.put("m", Build.MODEL);// 手机型号
        commonParams.put("b", Build.BRAND);// 厂商
        commonParams.put("d", CrashCatchFactory.getInstance().getAppUniqueId());// 来自bridge的uniqueId
        commonParams.put("os", "Android");// 操作系统
        commonParams.put("cp", Build.HARDWARE);// 芯片类型
        commonParams.put("p", "EXAMPLE");
        commonParams.put("rt", String.valueOf(System.currentTimeMillis()));// 日志输出时间，精确到毫秒，当前时间戳
        return commonParams;
    }
}
