/*
 * Handles a successful unique-id lookup. It stores the id on the factory and starts PaaS init if a
 * CrashInitService is registered. It then schedules a DelayedInitTask on the main thread after 500
 * ms.
 */
package app.crash.upload;

import android.os.Handler;
import android.os.Looper;

import com.obrevo.utils.log.WLLog;
import com.obrevo.utils.prototol.WLCGProtocolService;
import com.eldanex.bridge.listener.GetUniqueIdListener;
import com.eldanex.wlcg_catchcrash.CrashCatchFactory;

import app.crash.contract.CrashInitService;
import crash.uploader.PaasInitializer;

public final class UniqueIdCallback implements GetUniqueIdListener {

    public final CrashCatchFactory crashFactory;

    public UniqueIdCallback(CrashCatchFactory factory) {
        this.crashFactory = factory;
    }

    @Override
    public void getSuccess(String uniqueId) {
        WLLog.d(CrashCatchFactory.logTag, "getUniqueId success------ ");
        // The id is stored before startInit and before the delayed task is posted, so both run
        // after it is on the factory.
        crashFactory.appUniqueId = uniqueId;
        final CrashInitService initService = (CrashInitService) WLCGProtocolService.getService(CrashInitService.class);

        if (initService != null) {
            // The cast requires the registered service to be a PaasInitializer; any other
            // implementation throws ClassCastException here.
            PaasInitializer paasInitializer = (PaasInitializer) initService;
            paasInitializer.startInit(crashFactory.context);
        }


        // The task is posted whether or not an init service was found.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedInitTask(this, 0), 500);
    }

}
