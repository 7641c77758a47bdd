/*
 * Forwards every call to the object returned by CrashCatchFactory.getInstance(), adding no checks,
 * logic or state of its own. Each method looks the instance up again instead of caching it, so the
 * facade keeps no reference between calls. A few methods are renamed on the way through:
 * onGameStart, onGameResume, onGamePause and onGameExit map to the factory's call* methods.
 * setCrashUpload maps to setUploadCrashFile.
 */
package app.crash.bridge;

import android.content.Context;

import com.obrevo.utils.prototol.GameSchemeEnum;
import com.eldanex.bridge.crashsdk.ICrashCatch;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;

public final class CrashCatchFacade implements ICrashCatch {

    public void init(Context context) {
        CrashCatchFactory.getInstance().init(context);
    }

    public void setRecordId(String recordId) {
        CrashCatchFactory.getInstance().setRecordId(recordId);
    }

    public void setTenantId(String tenantId) {
        CrashCatchFactory.getInstance().setTenantId(tenantId);
    }

    public void setUserId(String userId) {
        CrashCatchFactory.getInstance().setUserId(userId);
    }

    /**
     * The game-lifecycle hooks pass their argument through unchanged; the scheme type and the exit
     * flag reach the factory as given.
     */
    public void onGameStart(GameSchemeEnum schemeType) {
        CrashCatchFactory.getInstance().callGameStart(schemeType);
    }

    public void onGameResume() {
        CrashCatchFactory.getInstance().callGameResume();
    }

    public void onGamePause() {
        CrashCatchFactory.getInstance().callGamePause();
    }

    public void onGameExit(boolean isNormalExit) {
        CrashCatchFactory.getInstance().callGameExit(isNormalExit);
    }

    /**
     * The facade's name differs from the factory's setter (setUploadCrashFile), so search for both
     * names when tracing this flag.
     */
    public void setCrashUpload(boolean crashUpload) {
        CrashCatchFactory.getInstance().setUploadCrashFile(crashUpload);
    }

    public void setCacheCrashFile(boolean cacheCrashFile) {
        CrashCatchFactory.getInstance().setCacheCrashFile(cacheCrashFile);
    }

    public void setForceOpen(boolean forceOpen) {
        CrashCatchFactory.getInstance().setForceOpen(forceOpen);
    }

    public void setReportUrlDomain(String reportUrlDomain) {
        CrashCatchFactory.getInstance().setReportUrlDomain(reportUrlDomain);
    }

    public void setFirstGameScreenTime(long firstGameScreenTime) {
        CrashCatchFactory.getInstance().setFirstGameScreenTime(firstGameScreenTime);
    }

    public void setStartGameTime(long startGameTime) {
        CrashCatchFactory.getInstance().setStartGameTime(startGameTime);
    }

    public void setGameSdkBaseVerCode(String gameSdkBaseVerCode) {
        CrashCatchFactory.getInstance().setGameSdkBaseVerCode(gameSdkBaseVerCode);
    }

    public void setGameSdkVerCode(String gameSdkVerCode) {
        CrashCatchFactory.getInstance().setGameSdkVerCode(gameSdkVerCode);
    }

    public void setGameSdkVerName(String gameSdkVerName) {
        CrashCatchFactory.getInstance().setGameSdkVerName(gameSdkVerName);
    }

    public void setContainerSdkVerCode(String containerSdkVerCode) {
        CrashCatchFactory.getInstance().setContainerSdkVerCode(containerSdkVerCode);
    }

    public void setContainerSdkVerName(String containerSdkVerName) {
        CrashCatchFactory.getInstance().setContainerSdkVerName(containerSdkVerName);
    }

    /**
     * The factory's value is returned directly on every call and is never cached here.
     */
    public String getEvdaToVersion(){
        return CrashCatchFactory.getInstance().getEvdaToVersion();
    }

    public void setDebugMode(boolean mode){
        CrashCatchFactory.getInstance().setDebugMode(mode);
    }

    @Override
    public void setCrashCatchSDKBaseVersionCode(int code) {
        CrashCatchFactory.getInstance().setCrashCatchSDKBaseVersionCode(code);
    }

    @Override
    public void setCrashCatchSDKVersionCode(int code) {
        CrashCatchFactory.getInstance().setCrashCatchSDKVersionCode(code);
    }

    @Override
    public void setCrashCatchSDKVersion(String version) {
        CrashCatchFactory.getInstance().setCrashCatchSDKVersion(version);
    }

    /**
     * The node start and end markers are paired calls, each forwarded as is.
     */
    public void callGetNodeStart() {
        CrashCatchFactory.getInstance().callGetNodeStart();
    }

    public void callGetNodeEnd() {
        CrashCatchFactory.getInstance().callGetNodeEnd();
    }
}
