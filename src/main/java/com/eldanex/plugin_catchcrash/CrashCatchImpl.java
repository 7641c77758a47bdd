/*
 * Adapts the ICrashCatch bridge interface to the CrashCatchFactory singleton. Each method fetches
 * CrashCatchFactory.getInstance() and either forwards its argument or returns the factory's value
 * unchanged, and the class keeps no state of its own. Configuration setters (report domain,
 * tenant, user, SDK versions, timing marks) and game lifecycle hooks all reach that one shared
 * instance. Settings made through one CrashCatchImpl are therefore seen by later calls through any
 * other. This class adds no order of its own between init and the other calls.
 */
package com.eldanex.plugin_catchcrash;

import android.content.Context;

import com.obrevo.utils.prototol.GameSchemeEnum;
import com.eldanex.bridge.crashsdk.ICrashCatch;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;

public class CrashCatchImpl implements ICrashCatch {

    @Override
    public void setReportUrlDomain(String urlDomain) {
        CrashCatchFactory.getInstance().setReportUrlDomain(urlDomain);
    }

    @Override
    public void setCacheCrashFile(boolean isCache) {
        CrashCatchFactory.getInstance().setCacheCrashFile(isCache);
    }

    @Override
    public void setForceOpen(boolean isForceOpen) {
        CrashCatchFactory.getInstance().setForceOpen(isForceOpen);
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        CrashCatchFactory.getInstance().setDebugMode(isDebug);
    }

    @Override
    public void init(Context context) {
        // Passes the Context straight through, with no null check and no guard against repeated
        // calls here.
        CrashCatchFactory.getInstance().init(context);
    }

    @Override
    public void setTenantId(String tenantId) {
        CrashCatchFactory.getInstance().setTenantId(tenantId);
    }

    @Override
    public void setContainerSdkVerName(String versionName) {
        CrashCatchFactory.getInstance().setContainerSdkVerName(versionName);
    }

    @Override
    public void setContainerSdkVerCode(String versionCode) {
        CrashCatchFactory.getInstance().setContainerSdkVerCode(versionCode);
    }

    @Override
    public void setGameSdkVerName(String versionName) {
        CrashCatchFactory.getInstance().setGameSdkVerName(versionName);
    }

    @Override
    public void setGameSdkVerCode(String versionCode) {
        CrashCatchFactory.getInstance().setGameSdkVerCode(versionCode);
    }

    @Override
    public void setGameSdkBaseVerCode(String versionCode) {
        CrashCatchFactory.getInstance().setGameSdkBaseVerCode(versionCode);
    }

    @Override
    public void setUserId(String userId) {
        CrashCatchFactory.getInstance().setUserId(userId);
    }

    @Override
    public void setStartGameTime(long startGameTime) {
        // Times are passed as given, and this class does not check their units or range.
        CrashCatchFactory.getInstance().setStartGameTime(startGameTime);
    }

    @Override
    public void setFirstGameScreenTime(long firstGameScreenTime) {
        CrashCatchFactory.getInstance().setFirstGameScreenTime(firstGameScreenTime);
    }

    @Override
    public void setRecordId(String recordId) {
        CrashCatchFactory.getInstance().setRecordId(recordId);
    }

    @Override
    public String getCrashCatchSDKVersion() {
        // The version getters return the factory's strings, not this plugin's BuildConfig values.
        return CrashCatchFactory.getInstance().getVersionName();
    }

    @Override
    public String getCrashCatchSDKVersionCode() {
        return CrashCatchFactory.getInstance().getVersionCode();
    }

    @Override
    public String getEvdaToVersion() {
        return CrashCatchFactory.getInstance().getEvdaToVersion();
    }

    @Override
    public void setCrashUpload(boolean isUpload) {
        // The interface's setCrashUpload maps onto a differently named factory method,
        // setUploadCrashFile.
        CrashCatchFactory.getInstance().setUploadCrashFile(isUpload);
    }

    @Override
    public void onGameStart(GameSchemeEnum scheme) {
        // Lifecycle hooks are renamed on the way: each onGameX becomes callGameX on the factory,
        // with the scheme or stopGame flag forwarded as given.
        CrashCatchFactory.getInstance().callGameStart(scheme);
    }

    @Override
    public void onGamePause() {
        CrashCatchFactory.getInstance().callGamePause();
    }

    @Override
    public void onGameResume() {
        CrashCatchFactory.getInstance().callGameResume();
    }

    @Override
    public void onGameExit(boolean stopGame) {
        CrashCatchFactory.getInstance().callGameExit(stopGame);
    }

    @Override
    public void callGetNodeStart() {
        // The node lookup start and end marks are forwarded under the same names, with no check
        // here that they come in pairs.
        CrashCatchFactory.getInstance().callGetNodeStart();
    }

    @Override
    public void callGetNodeEnd() {
        CrashCatchFactory.getInstance().callGetNodeEnd();
    }

}
