/*
 * Static helpers for crash reporting: they turn a tombstone log file into a CrashUploadEntity,
 * choose the report address and environment from the factory's debug mode, build a map of device
 * and app fields, and hand a report job to a receiver by local broadcast. Parsing picks a protocol
 * from the file path's suffix and reads a key/value map with TombstoneParser. It sets the times
 * and extra text, lets the protocol fill the rest, then fills any stack MD5 or exception name
 * still empty. Debug mode is read on every call, so a change takes effect on the next call.
 */
package crash.util;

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

import java.io.File;
import java.util.HashMap;

import evdato.TombstoneParser;

public abstract class CrashUtils {
    public static final String logTag = WLCGTAGUtils.INSTANCE.buildLogTAG("CrashUtils");
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 通过本地广播把crash上报任务交给接收方处理
     */
    public static void sendCrashBroadcast(Context context, String reportUrl, String reporteMessage, String reportSign, String extraInfo) {
        // The receiver reads these keys, so renaming any of them breaks the hand-off; the zero
        // delay asks for the job to run at once.
        Bundle localBundle = new Bundle();
        localBundle.putInt("receiver_type", 272);
        localBundle.putString("worker_tag", "CrashSdkInit2PaasImpl");
        localBundle.putString("report_url", reportUrl);
        localBundle.putString("report_sign", reportSign);
        localBundle.putString("report_message", reporteMessage);
        localBundle.putString("extra_info", extraInfo);
        localBundle.putLong("worker_delay_time", 0L);
        try {
            // LocalBroadcastManager delivers only inside this process, to receivers registered for
            // this action string.
            Intent localIntent = new Intent("receiver_action");
            localIntent.putExtras(localBundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no sign that the report was never
            // handed off.
            WLLog.e(logTag, "sendBroadcast has exception:");
            e.printStackTrace();
        }

    }

    /**
     * Public and mutable; assigning it changes what getPaasUrl returns when debug mode is off.
     */
    public static String reportUrl = "https://paas-collect.example";

    /**
     * 返回上报的cdn环境
     *
     * @return string
     */
    public static String getCdnEnvironment() {
        if (CrashCatchFactory.getInstance().isDebugMode()) {
            WLLog.d(logTag, "debugmode--->cdn开关配置的环境：test");
            return "test";
        }
        return "prod";
    }

    /**
     * 解析并设置crash对象
     *
     * @param context 上下文
     * @param patch   crash日志路径
     * @return CrashUploadEntity
     */
    public static CrashUploadEntity parseCrashLog(Context context, String patch) {
        CrashProtocol crashParseProtocol = null;
        if (patch == null) {
            WLLog.e(logTag, "parseCrash: crash log patch is null!!!!!!!");
            return null;
        } else {
            File logFile = new File(patch);
            if (logFile.exists() && logFile.isFile()) {
                // An existing but empty file is deleted and gives null, so it is not picked up
                // again on a later pass.
                if (logFile.length() <= 0) {
                    boolean delete = false;
                    try {
                        delete = logFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    WLLog.e(logTag, "file is invalid file，file[" + logFile.getName() + "] length=" + logFile.length() + ", is <= 0!!!! will delete:" + delete);
                    return null;
                }
                // Only names starting with "tombstone_" are parsed; the suffix of the full path
                // then picks the protocol, e.g. "tombstone_7.native.evdato" gives
                // NativeCrashProtocol, while ".anr.evdato" and ".trace.evdato" both give
                // JavaCrashProtocol(0).
                if (logFile.getName().startsWith("tombstone_")) {
                    if (patch.endsWith(".java.evdato")) {
                        crashParseProtocol = new CrashProtocols.JavaCrashProtocol(1);
                    } else if (patch.endsWith(".native.evdato")) {
                        crashParseProtocol = new CrashProtocols.NativeCrashProtocol();
                    } else if (patch.endsWith(".anr.evdato")) {
                        crashParseProtocol = new CrashProtocols.JavaCrashProtocol(0);
                    } else if (patch.endsWith(".trace.evdato")) {
                        crashParseProtocol = new CrashProtocols.JavaCrashProtocol(0);
                    } else {
                        WLLog.e(logTag, "parseCrash: not compare this crash log!!!!");
                    }
                    if (crashParseProtocol != null) {
                        WLLog.d(logTag, "start parse：" + crashParseProtocol.getClass().getSimpleName());
                        // This local shadows the class field, so the logs inside the try use the
                        // protocol's tag; later lines name CrashUtils.logTag to get the class tag
                        // back.
                        String logTag = crashParseProtocol.logTag;
                        CrashUploadEntity crashUploadEntity = new CrashUploadEntity();
                        // Any failure here skips the rest of the try but still returns the entity.
                        // For example, if the start time can't be parsed, the crash time, appended
                        // text and fillEntity are all skipped, and only the fallbacks below fill
                        // the entity.
                        try {
                            HashMap<String, String> resultMap = TombstoneParser.parse(patch);
                            String startTime = resultMap.get("Start time");
                            String crashTime = resultMap.get("Crash time");
                            String appendString = resultMap.get("extra_append");
                            if (CrashCatchFactory.getInstance().isDebugMode()) {
                                WLLog.d(logTag, "debugmode--->parse:startTime=" + startTime + "\ncrashTime=" + crashTime + "\nappendString=" + appendString);
                            }

                            if (!TextUtils.isEmpty(startTime)) {
                                // Strings are turned into epoch milliseconds with the shared
                                // CrashTimeFormat.parser, so its pattern must match the text the
                                // tombstone writer puts out.
                                crashUploadEntity.setCrashSdkInitTime(CrashTimeFormat.parser.parse(startTime).getTime());
                            }
                            if (!TextUtils.isEmpty(crashTime)) {
                                crashUploadEntity.setCrashTime(CrashTimeFormat.parser.parse(crashTime).getTime());
                            }
                            crashUploadEntity.setAppendString(appendString);
                            // fillEntity runs after the time fields, so it can overwrite them from
                            // the same map.
                            crashParseProtocol.fillEntity(resultMap, crashUploadEntity);
                        } catch (Exception e) {
                            e.printStackTrace();
                            WLLog.d(logTag, "parse failed :" + e.getMessage());
                        }
                        WLLog.d(CrashUtils.logTag, "end parse");
                        if (CrashCatchFactory.getInstance().isDebugMode()) {
                            WLLog.d(CrashUtils.logTag, "debugmode--->parse result= " + crashUploadEntity.toString());
                        }

                        // These fallbacks come after fillEntity, so the protocol's own build
                        // methods are used only for fields the parsed data left empty.
                        if (TextUtils.isEmpty(crashUploadEntity.getCrashStackMd5())) {
                            crashUploadEntity.setCrashStackMd5(crashParseProtocol.buildStackMd5());
                        }
                        if (TextUtils.isEmpty(crashUploadEntity.getCrashExceptionName())) {
                            crashUploadEntity.setCrashExceptionName(crashParseProtocol.buildExceptionName());
                        }

                        return crashUploadEntity;
                    } else {
                        WLLog.e(logTag, "parseCrash: parseCrashProtocol is null!!!");
                    }
                } else {
                    WLLog.e(logTag, "parseCrash: not the crash log!!!!!!!");
                }
            } else {
                WLLog.e(logTag, "parseCrash: crash log file not exists!!!!!!!");
            }
        }
        return null;
    }

    public static String getPaasUrl() {
        // Debug mode switches to a fixed test address; otherwise the settable reportUrl is used.
        if (CrashCatchFactory.getInstance().isDebugMode()) {
            WLLog.d(logTag, "debugmode--->上报到paas地址使用：http://jpaas.example");
            return "http://jpaas.example";
        }
        return CrashUtils.reportUrl;
    }

    /**
     * Each call builds a fresh map, so "rt" holds the time of that call in milliseconds rather
     * than the crash time. The remaining values come from Build, the stored host app info and the
     * factory's unique id.
     */
    public static HashMap<String, String> buildCommonParams(Context context) {
        HostAppInfo hostAppInfo = WLStorageFactory.getInstance().getStorageHostAppInfo(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("bi", hostAppInfo.getPackageName());
        params.put("av", Build.VERSION.RELEASE);
        params.put("m", Build.MODEL);
        params.put("b", Build.BRAND);
        params.put("d", CrashCatchFactory.getInstance().getAppUniqueId());
        params.put("os", "ANDROID");
        params.put("cp", Build.HARDWARE);
        params.put("p", "EXAMPLECO");
        params.put("rt", String.valueOf(System.currentTimeMillis()));
        return params;
    }
}
