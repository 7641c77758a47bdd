package crash.uploader;

import com.obrevo.utils.WLCGTAGUtils;

import app.crash.contract.CrashReportService;

public final class TombFileCleaner implements CrashReportService {
    /**
     * Only the log tag is defined here.
     */
    public static final String logTag = WLCGTAGUtils.INSTANCE.buildLogTAG("DelSameTombFile");
}
