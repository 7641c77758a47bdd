/*
 * Declares a CrashReportService whose only member of its own is a log tag built by CrashTAGUtils.
 */
package crash.uploader;

import com.eldanex.wlcg_catchcrash.CrashTAGUtils;

import app.crash.contract.CrashReportService;

public final class TombFileCleaner implements CrashReportService {
    public static final String logTag = CrashTAGUtils.buildLogTAG("DelSameTombFile");
}
