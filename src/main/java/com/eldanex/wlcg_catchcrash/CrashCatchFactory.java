/*
 * Singleton that configures and starts the EvdaTo crash/ANR catcher and attaches host SDK metadata
 * to each captured report. A static initializer registers four protocol implementations with
 * CrashSdkProtocolService. init(Context) then asks the config protocol for an InitConfig, and its
 * callback runs startInit. startInit prepares the log folder, installs one shared CrashCallback
 * for Java, native and ANR events, and calls EvdaTo.init. It then requests the unique id, whose
 * success callback runs the PaaS init and the upload of stored crash files. Setters write into a
 * single SdkDataEntity that the crash callback appends as JSON to each crash file.
 */
package com.eldanex.wlcg_catchcrash;

import android.content.Context;
import android.util.Log;

import com.eldanex.plugin_catchcrash.BuildConfig;
import com.eldanex.storage.GsonUtils;
import com.eldanex.storage.protocol.UniqueIdImpl;
import com.eldanex.storage.protocol.UniqueIdProtocol;
import com.eldanex.wlcg_catchcrash.entity.SdkDataEntity;
import com.eldanex.wlcg_catchcrash.listener.CrashSdkConfigCallback;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkConfigProtocol;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkInit2PaasProtocol;
import com.eldanex.wlcg_catchcrash.protocol.CrashSdkProtocolService;
import com.eldanex.wlcg_catchcrash.protocol.CrashUploadProtocol;
import com.eldanex.wlcg_catchcrash.protocol.DelSameTombstoneFileProtocol;
import com.eldanex.wlcg_catchcrash.protocol.impl.CrashSdkConfigImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.CrashSdkInit2PaasImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.CrashUploadImpl;
import com.eldanex.wlcg_catchcrash.protocol.impl.DelSameTombstoneFileImpl;
import com.sytarix.bridge.listener.GetUniqueIdListener;

import java.io.File;
import java.util.UUID;

import evdato.AnrSignalType;
import evdato.CrashCallback;
import evdato.CrashFileUtils;
import evdato.EvdaTo;

public class CrashCatchFactory {

    static {
        // These registrations run when the class is initialized, before getInstance can return. As
        // a result, the getService lookups in init, onCrash and getSuccess find these
        // implementations.
        CrashSdkProtocolService.registerService(CrashSdkConfigProtocol.class, new CrashSdkConfigImpl());
        CrashSdkProtocolService.registerService(CrashSdkInit2PaasProtocol.class, new CrashSdkInit2PaasImpl());
        CrashSdkProtocolService.registerService(CrashUploadProtocol.class, new CrashUploadImpl());
        CrashSdkProtocolService.registerService(DelSameTombstoneFileProtocol.class, new DelSameTombstoneFileImpl());
    }

    private static final String TAG = CrashTAGUtils.buildLogTAG("CrashCatchFactory");

    /**
     * Becomes true only after a non-null context is accepted, so an init with a null context can
     * be retried.
     */
    private boolean initialized = false;
    private Context mContext;
    /**
     * One shared instance, filled by the setters and also changed by the crash callback, which
     * writes the crash SDK version fields and a new trace id on each crash.
     */
    private SdkDataEntity mSdkDataEntity = new SdkDataEntity();
    private boolean debugMode = false;
    private boolean forceOpen = false;
    private boolean cacheCrashFile = false;
    /**
     * Defaults to true, while the other three flags default to false.
     */
    private boolean uploadCrashFile = true;
    /**
     * Created as a UniqueIdImpl on the first startInit if it is still null.
     */
    private UniqueIdProtocol mUniqueIdProtocol;

    private String appUniqueId;

    /**
     * Returns an empty string until the unique-id success callback has stored a value.
     */
    public String getAppUniqueId() {
        return appUniqueId == null ? "" : appUniqueId;
    }

    public static CrashCatchFactory getInstance() {
        return CrashCatchFactory.InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    static class InstanceHolder {
        private static final CrashCatchFactory INSTANCE = new CrashCatchFactory();
    }

    private CrashCatchFactory() {
    }

    public void callGameStart() {

    }

    public void callGamePause() {

    }

    public void callGameResume() {

    }

    public void callGameExit(boolean isForce) {

    }

    public void setDebugMode(boolean isDebugMode) {
        debugMode = isDebugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isForceOpen() {
        return forceOpen;
    }

    /**
     * When force-open is enabled, logs an error-level warning that forced exception capture is for
     * self-testing only.
     */
    public void setForceOpen(boolean isForceOpen) {
        if (isForceOpen) {
            Log.e(TAG, "----------开启了强制异常捕获，此功能仅供自测使用----------");
        }
        forceOpen = isForceOpen;
    }

    public boolean isCacheCrashFile() {
        return cacheCrashFile;
    }

    /**
     * When enabled, logs a debug note that a local copy of each uploaded crash/anr file is kept.
     */
    public void setCacheCrashFile(boolean isCacheCrashFile) {
        if (isCacheCrashFile) {
            Log.d(TAG, "-----------上传crash/anr文件时本地会缓存一份,此功能仅供测试同学使用-----------" +
                    "发布时不应该出现此日志-----------");
        }
        cacheCrashFile = isCacheCrashFile;
    }

    public boolean isUploadCrashFile() {
        return uploadCrashFile;
    }

    public void setUploadCrashFile(boolean isUpload) {
        uploadCrashFile = isUpload;
    }

    public Context getContext() {
        return mContext;
    }

    public SdkDataEntity getSdkDataEntity() {
        return mSdkDataEntity;
    }

    public void setTenantId(String tenantId) {
        Log.d(TAG, "setTenantId:" + tenantId);
        mSdkDataEntity.setTenantId(tenantId);
    }

    public void setContainerSdkVerName(String containerSdkVerName) {
        Log.d(TAG, "setContainerSdkVerName: " + containerSdkVerName);
        mSdkDataEntity.setContainVerName(containerSdkVerName);
    }

    public void setContainerSdkVerCode(String containerSdkVerCode) {
        Log.d(TAG, "setContainerSdkVerCode: " + containerSdkVerCode);
        mSdkDataEntity.setContainVerCode(containerSdkVerCode);
    }

    public void setGameSdkVerName(String gameSdkVerName) {
        Log.d(TAG, "setGameSdkVerName: " + gameSdkVerName);
        mSdkDataEntity.setGameSdkVerName(gameSdkVerName);
    }

    public void setGameSdkVerCode(String gameSdkVerCode) {
        Log.d(TAG, "setGameSdkVerCode: " + gameSdkVerCode);
        mSdkDataEntity.setGameSdkVerCode(gameSdkVerCode);
    }

    public void setGameSdkBaseVerCode(String gameSdkBaseVerCode) {
        Log.d(TAG, "setGameSdkBaseVerCode: " + gameSdkBaseVerCode);
        mSdkDataEntity.setGameSdkBaseVerCode(gameSdkBaseVerCode);
    }

    public void setUserId(String userId) {
        Log.d(TAG, "setUserId: " + userId);
        mSdkDataEntity.setUserId(userId);
    }

    public void setStartGameTime(long startGameTime) {
        Log.d(TAG, "setStartGameTime: " + startGameTime);
        try {
            mSdkDataEntity.setStartGameTime(CrashUtils.Format.fullTimeFormat.format(startGameTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFirstGameScreenTime(long firstGameScreenTime) {
        Log.d(TAG, "setFirstGameScreenTime: " + firstGameScreenTime);
        try {
            mSdkDataEntity.setFirstGameScreenTime(CrashUtils.Format.fullTimeFormat.format(firstGameScreenTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRecordId(String recordId) {
        Log.d(TAG, "setRecordId: " + recordId);
        mSdkDataEntity.setRecordId(recordId);
    }

    /**
     * Converts the int VERSION_CODE to text, e.g. 12 becomes "12".
     */
    public String getVersionCode() {
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public String getEvdaToVersion() {
        return EvdaTo.getVersion();
    }

    public void callGetNodeStart() {
        Log.d(TAG, "callGetNodeStart");
    }

    public void callGetNodeEnd() {
        Log.d(TAG, "callGetNodeEnd");
    }

    public void setReportUrlDomain(String report_url_domain) {
        Log.d(TAG, "setReportUrlDomain: " + report_url_domain);
        CrashUtils.report_url_domain = report_url_domain;
    }

    //初始化
    public void init(Context context) {
        // The initialized check comes before the null check, so a null context returns early and
        // leaves the flag false.
        if (initialized) {
            Log.d(TAG, "already init!!!");
            return;
        }
        Log.d(TAG, "start init,version=" + EvdaTo.getVersion());
        if (context == null) {
            Log.e(TAG, "init: context is null!!!");
            return;
        }
        // The flag is set before the config request, so a second init while the config is still
        // pending does nothing.
        initialized = true;
        mContext = context;
        //获取crash配置
        CrashSdkConfigProtocol crashSdkConfigProtocol = CrashSdkProtocolService.getService(CrashSdkConfigProtocol.class);
        if (crashSdkConfigProtocol != null) {
            crashSdkConfigProtocol.getConfig(mContext, new CrashSdkConfigCallback() {
                @Override
                public void callback(EvdaTo.InitConfig config) {
                    // Exceptions from startInit are printed and swallowed, so setup may stop
                    // partway without the config caller seeing any error.
                    try {
                        startInit(config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // When no config service is registered, startInit never runs. Because initialized is
            // already true, init cannot start it later.
            Log.e(TAG, "crashSdkConfigProtocol is null!!!");
        }
        Log.d(TAG, "end init");
    }

    /**
     * Relies on mContext, which init assigns before it requests the config.
     */
    private void startInit(EvdaTo.InitConfig configEntity) {
        // Crash and ANR logs live under files/evdaTo in the app's private storage; mkdirs failure
        // is only logged and init continues.
        File catchCrashDir = new File(mContext.getFilesDir(), "evdaTo");
        if (!catchCrashDir.exists()) {
            try {
                catchCrashDir.mkdirs();
            } catch (Exception e) {
                Log.e(TAG, "init: 创建日志保存文件夹失败！！！");
                e.printStackTrace();
            }
        }
        // One callback instance handles all three event kinds. It first passes the file to the
        // tombstone-dedup protocol's calculate, then appends the metadata.
        CrashCallback base_crash_cb = new CrashCallback() {
            @Override
            public void onCrash(String crashFilePath, String emergency) {
                Log.d(TAG, "has crash/anr ");
                DelSameTombstoneFileProtocol delSameTombstoneFileProtocol = CrashSdkProtocolService.getService(DelSameTombstoneFileProtocol.class);
                if (delSameTombstoneFileProtocol != null) {
                    delSameTombstoneFileProtocol.calculate(mContext, crashFilePath);
                }
                //update sdkDataEntity
                try {
                    // These writes are repeated on every crash, so each report gets its own random
                    // upload trace id together with the current plug-in versions.
                    mSdkDataEntity.setCrashSdkBaseVerCode(String.valueOf(BuildConfig.crashPluginBaseVerCode));
                    mSdkDataEntity.setCrashSdkVerCode(getVersionCode());
                    mSdkDataEntity.setCrashSdkVerName(getVersionName());
                    mSdkDataEntity.setUploadTraceId(UUID.randomUUID().toString());
                    // The whole entity is serialized to JSON and appended to the crash file under
                    // the section "extra_append". The boolean result is only logged.
                    boolean appendRst = CrashFileUtils.appendSectionContent(crashFilePath, "extra_append", GsonUtils.toJSONString(getSdkDataEntity()));
                    Log.d(TAG, "appendSectionContent to crash file success=" + appendRst);
                } catch (Exception e) {
                    Log.d(TAG, "-------追加参数到crash/anr文件中失败-------");
                    e.printStackTrace();
                }
            }
        };
        // A new random session id is created for each startInit, which init allows to run at most
        // once.
        configEntity.sessionId = UUID.randomUUID().toString();
        configEntity.javaCrashCallback = base_crash_cb;
        configEntity.nativeCrashCallback = base_crash_cb;
        configEntity.anrCallback = base_crash_cb;
        configEntity.catchAnrType = AnrSignalType.signal_receive_java_catch_anr;
        // Logs older than 7 days are meant to be dropped by EvdaTo.
        configEntity.logKeepDays = 7;
        configEntity.logDir = catchCrashDir.getPath();
        // The application context is passed rather than the caller's context. The result code is
        // only logged, and a code that matches no case logs nothing. The unique-id step below runs
        // whatever the result.
        int result = EvdaTo.init(mContext.getApplicationContext(), configEntity);
        switch (result) {
            case EvdaTo.INIT_LIBRARY_FAILED:
                Log.e(TAG, "init crashSdk failed: INIT_LIBRARY_FAILED");
                break;
            case EvdaTo.LOAD_LIBRARY_FAILED:
                Log.e(TAG, "init crashSdk failed: LOAD_LIBRARY_FAILED");
                break;
            case EvdaTo.CONTEXT_IS_NULL:
                Log.e(TAG, "init crashSdk failed: CONTEXT_IS_NULL");
                break;
            case EvdaTo.OK:
                Log.d(TAG, "init crashSdk OK");
                break;
        }
        if (mUniqueIdProtocol == null) {
            mUniqueIdProtocol = new UniqueIdImpl();
        }
        // Only the success path is handled. In that path, the id is stored first, the PaaS init
        // runs next, and the upload of stored crash files runs last.
        mUniqueIdProtocol.get(mContext, new GetUniqueIdListener() {
            @Override
            public void getSuccess(String uniqueId) {
                Log.d(TAG, "getUniqueId success------ ");
                appUniqueId = uniqueId;
                CrashSdkInit2PaasProtocol crashSdkInitProtocol = CrashSdkProtocolService.getService(CrashSdkInit2PaasProtocol.class);
                if (crashSdkInitProtocol != null) {
                    crashSdkInitProtocol.init(mContext);
                }
                //上报crash文件
                CrashUploadProtocol crashUploadProtocol = CrashSdkProtocolService.getService(CrashUploadProtocol.class);
                if (crashUploadProtocol != null) {
                    crashUploadProtocol.upload(mContext);
                }
            }
        });
    }
}
