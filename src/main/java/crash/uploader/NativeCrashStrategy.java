/*
 * Fills a CrashUploadEntity from a parsed native crash map. It sets type 5, an exception name
 * built from the "signal" and "code" entries, the "backtrace" as the stack, the first
 * stackSignaturePattern match as exception info, and an MD5. The section key is a fixed string,
 * and the section name is its MD5.
 */
package crash.uploader;

import android.text.TextUtils;

import com.obrevo.utils.WLCGSignUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import java.util.HashMap;
import java.util.regex.Matcher;

import app.crash.contract.BaseCrashSection;
import upload.CrashPatterns;

public final class NativeCrashStrategy extends BaseCrashSection {
    
    @Override
    public final String getSectionName() {
        return WLCGSignUtils.md5FromContent("默认的native崩溃");
    }
    
    @Override
    public final String getSectionKey() {
        return "默认的native崩溃";
    }
    
    @Override
    public final void fillSection(HashMap detailMap, CrashUploadEntity crashData) {
        crashData.setCrashType(5);
        // signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x000071295801c1b5
        crashData.setCrashExceptionName("signal " + detailMap.get("signal") + ", code " + detailMap.get("code"));

        String abortMessage = (String) detailMap.get("Abort message");
        String nativeStackTrace = (String) detailMap.get("backtrace");
        if (!TextUtils.isEmpty(nativeStackTrace)) {
            // 上传完整的native堆栈
            crashData.setCrashStack(nativeStackTrace);


            Matcher matcher = CrashPatterns.stackSignaturePattern.matcher(nativeStackTrace);
            if (matcher.find()) {
                String zhushi = matcher.group();
                crashData.setCrashExceptionInfo(zhushi);
            }

            // With a backtrace, the hashed value is the backtrace with stackSignaturePattern
            // matches removed, which replaces the abort message read above. With an empty
            // backtrace, the MD5 is taken from "Abort message", which is null when the map lacks
            // that key.
            abortMessage = matcher.replaceAll("");
        } else {
            WLLog.e(logTag, "nativeStackTrace is empty!!!!");
        }
        
        crashData.setCrashStackMd5(WLCGSignUtils.md5FromContent(abortMessage));
    }
    
}
