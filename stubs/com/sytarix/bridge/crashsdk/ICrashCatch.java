package com.sytarix.bridge.crashsdk;

import android.content.Context;

/**
 * Stand-in for the host's bridge module: what the host calls on the crash-catch plug-in.
 */
public interface ICrashCatch {

    void setReportUrlDomain(String reportUrlDomain);

    void setCacheCrashFile(boolean cacheCrashFile);

    void setForceOpen(boolean forceOpen);

    void setDebugMode(boolean debugMode);

    void init(Context context);

    void setTenantId(String tenantId);

    void setContainerSdkVerName(String containerSdkVerName);

    void setContainerSdkVerCode(String containerSdkVerCode);

    void setGameSdkVerName(String gameSdkVerName);

    void setGameSdkVerCode(String gameSdkVerCode);

    void setGameSdkBaseVerCode(String gameSdkBaseVerCode);

    void setUserId(String userId);

    void setStartGameTime(long startGameTime);

    void setFirstGameScreenTime(long firstGameScreenTime);

    void setRecordId(String recordId);

    String getCrashCatchSDKVersion();

    String getCrashCatchSDKVersionCode();

    String getEvdaToVersion();

    void callGameStart();

    void callGamePause();

    void callGameResume();

    void callGameExit(boolean forcedExit);

    void callGetNodeStart();

    void callGetNodeEnd();
}
