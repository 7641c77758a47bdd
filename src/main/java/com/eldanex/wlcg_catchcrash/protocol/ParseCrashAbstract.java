/*
 * Turns a crash log into a CrashUploadEntity. parse reads the log into a key/value map with
 * TombstoneParser, fills in the start time, crash time and extra_append, then passes the map to
 * the subclass hook for type-specific fields. Any exception is logged and swallowed, so callers
 * always get an entity, possibly only partly filled.
 */
package com.eldanex.wlcg_catchcrash.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eldanex.wlcg_catchcrash.CrashCatchFactory;
import com.eldanex.wlcg_catchcrash.CrashTAGUtils;
import com.eldanex.wlcg_catchcrash.CrashUtils;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import java.util.Map;

import evdato.TombstoneParser;

public abstract class ParseCrashAbstract {

    /**
     * Fallback tag, replaced in the constructor by one built from the concrete subclass's simple
     * name.
     */
    protected String TAG = CrashTAGUtils.buildLogTAG("JavaParse");

    public ParseCrashAbstract() {
        TAG = CrashTAGUtils.buildLogTAG(com.calbetra.agileplugin.redirect.Class.getSimpleName(this.getClass()));
    }

    public abstract String getDefaultCrashName();

    public abstract String getDefaultMd5();

    public CrashUploadEntity parse(Context context, String logPath) {
        CrashUploadEntity crashUploadEntity = new CrashUploadEntity();

        try {
            Map<String, String> map = TombstoneParser.parse(logPath);//异常信息解析
            String startTime = map.get("Start time");
            String crashTime = map.get("Crash time");

            String appendString = map.get("extra_append");

            if(CrashCatchFactory.getInstance().isDebugMode()) {
                Log.d(TAG, "debugmode--->parse:"
                        + "startTime="+startTime
                        + "\n"
                        + "crashTime="+crashTime
                        + "\n"
                        + "appendString="+appendString);
            }

            if (!TextUtils.isEmpty(startTime)) {
                // The text must match fullTimeFormat. On a mismatch, parse throws a ParseException
                // that jumps to the catch and skips the crash time, appendString and the subclass
                // hook.
                crashUploadEntity.setCrashSdkInitTime(CrashUtils.Format.fullTimeFormat.parse(startTime).getTime());
            }
            if (!TextUtils.isEmpty(crashTime)) {
                crashUploadEntity.setCrashTime(CrashUtils.Format.fullTimeFormat.parse(crashTime).getTime());
            }

            crashUploadEntity.setAppendString(appendString);

            // Runs last, so subclasses see the times and appendString already set and may
            // overwrite them.
            parse(context, map, crashUploadEntity);
        } catch (Exception e) {
            Log.d(TAG, "parse failed", e);
        }
        return crashUploadEntity;
    }

    protected abstract void parse(Context context, Map<String, String> map, CrashUploadEntity crashUploadEntity);

}
