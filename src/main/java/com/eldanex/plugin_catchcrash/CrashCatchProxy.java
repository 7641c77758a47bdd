/*
 * Implements ICrashCatch by passing every call unchanged to the process-wide CrashCatchFactory
 * singleton and returning its results. The proxy keeps no state of its own, so any number of proxy
 * instances share one configuration. Most setters only store values in the factory's shared
 * SdkDataEntity, which the factory's crash callback serializes into each crash file. A value
 * therefore appears in a report only if it was set before that crash happened.
 */
package com.eldanex.plugin_catchcrash;

import android.content.Context;

import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.sytarix.bridge.crashsdk.ICrashCatch;

/**
 * Forwards the ICrashCatch calls to CrashCatchFactory
 */
public final class CrashCatchProxy implements ICrashCatch {

    /**
     * The domain lands in a static field of CrashUtils, so it applies to the whole process, not to
     * this proxy.
     */
    @Override
    public void setReportUrlDomain(String report_url_domain) {
        CrashCatchFactory.getInstance().setReportUrlDomain(report_url_domain);
    }

    @Override
    public void setCacheCrashFile(boolean cacheCrashFile) {
        CrashCatchFactory.getInstance().setCacheCrashFile(cacheCrashFile);
    }

    @Override
    public void setForceOpen(boolean forceOpen) {
        CrashCatchFactory.getInstance().setForceOpen(forceOpen);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        CrashCatchFactory.getInstance().setDebugMode(debugMode);
    }

    /**
     * Crash capture is started from the callback handed to the config service, not directly by
     * this call. A null context makes the factory return without marking itself initialized, so
     * init can be called again. After a successful first call, later calls are ignored.
     */
    @Override
    public void init(Context context) {
        CrashCatchFactory.getInstance().init(context);
    }

    @Override
    public void setTenantId(String tenantId) {
        CrashCatchFactory.getInstance().setTenantId(tenantId);
    }

    @Override
    public void setContainerSdkVerName(String containerSdkVerName) {
        CrashCatchFactory.getInstance().setContainerSdkVerName(containerSdkVerName);
    }

    @Override
    public void setContainerSdkVerCode(String containerSdkVerCode) {
        CrashCatchFactory.getInstance().setContainerSdkVerCode(containerSdkVerCode);
    }

    @Override
    public void setGameSdkVerName(String gameSdkVerName) {
        CrashCatchFactory.getInstance().setGameSdkVerName(gameSdkVerName);
    }

    @Override
    public void setGameSdkVerCode(String gameSdkVerCode) {
        CrashCatchFactory.getInstance().setGameSdkVerCode(gameSdkVerCode);
    }

    @Override
    public void setGameSdkBaseVerCode(String gameSdkBaseVerCode) {
        CrashCatchFactory.getInstance().setGameSdkBaseVerCode(gameSdkBaseVerCode);
    }

    @Override
    public void setUserId(String userId) {
        CrashCatchFactory.getInstance().setUserId(userId);
    }

    /**
     * The factory turns this long into text with CrashUtils' full time format. If formatting
     * throws, the exception is printed and the stored start time keeps its previous value.
     */
    @Override
    public void setStartGameTime(long startGameTime) {
        CrashCatchFactory.getInstance().setStartGameTime(startGameTime);
    }

    /**
     * Goes through the same formatting path as setStartGameTime, with the same handling when
     * formatting fails.
     */
    @Override
    public void setFirstGameScreenTime(long firstGameScreenTime) {
        CrashCatchFactory.getInstance().setFirstGameScreenTime(firstGameScreenTime);
    }

    @Override
    public void setRecordId(String recordId) {
        CrashCatchFactory.getInstance().setRecordId(recordId);
    }

    /**
     * Both version getters return the plug-in's BuildConfig values, the same that the plug-in
     * reports of itself.
     */
    @Override
    public String getCrashCatchSDKVersion() {
        return CrashCatchFactory.getInstance().getVersionName();
    }

    @Override
    public String getCrashCatchSDKVersionCode() {
        return CrashCatchFactory.getInstance().getVersionCode();
    }

    /**
     * Reports the version of the EvdaTo library itself, which can differ from the plug-in
     * BuildConfig values returned above.
     */
    @Override
    public String getEvdaToVersion() {
        return CrashCatchFactory.getInstance().getEvdaToVersion();
    }

    @Override
    public void callGameStart() {
        CrashCatchFactory.getInstance().callGameStart();
    }

    @Override
    public void callGamePause() {
        CrashCatchFactory.getInstance().callGamePause();
    }

    @Override
    public void callGameResume() {
        CrashCatchFactory.getInstance().callGameResume();
    }

    @Override
    public void callGameExit(boolean forcedExit) {
        CrashCatchFactory.getInstance().callGameExit(forcedExit);
    }

    @Override
    public void callGetNodeStart() {
        CrashCatchFactory.getInstance().callGetNodeStart();
    }

    @Override
    public void callGetNodeEnd() {
        CrashCatchFactory.getInstance().callGetNodeEnd();
    }
}
