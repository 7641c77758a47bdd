/*
 * Fills a CrashUploadEntity from native tombstone fields. The name comes from the signal and code,
 * the stack from the backtrace, and the info from the first patBrackets match. The MD5 is computed
 * from the backtrace with those matches removed, or from the "Abort message" value when the
 * backtrace is empty.
 */
package com.eldanex.wlcg_catchcrash.protocol.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eldanex.storage.StorageUtils;
import com.eldanex.wlcg_catchcrash.CrashUtils;
import com.eldanex.wlcg_catchcrash.entity.CrashTypeEnum;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;
import com.eldanex.wlcg_catchcrash.protocol.ParseCrashAbstract;

import java.util.Map;
import java.util.regex.Matcher;

public class ParseNativeImpl extends ParseCrashAbstract {
    @Override
    public void parse(Context context, Map<String, String> crashMap, CrashUploadEntity entity) {
        entity.setCrashType(CrashTypeEnum.native_crash.value);
        String signal = crashMap.get("signal");
        String code = crashMap.get("code");
        // String concatenation turns missing keys into "null", for example "signal null, code
        // null".
        entity.setCrashExceptionName("signal " + signal + ", code " + code);
        String errorInfo = null;
        // Despite its name, this holds the text to be hashed. The abort message is only the
        // fallback, used when the backtrace is empty.
        String crashStackMd5 = crashMap.get("Abort message");
        String crashStack = crashMap.get("backtrace");
        if (!TextUtils.isEmpty(crashStack)) {//example: #00 pc 000000000009727c  /apex/com.android.runtime/lib64/bionic/libc.so (syscall+28)
            entity.setCrashStack(crashStack);
            Matcher nativeStackTraceMatcher = CrashUtils.Patterns.patBrackets.matcher(crashStack);
            if (nativeStackTraceMatcher.find()) {
                // Only the first bracket match is kept as the exception info.
                errorInfo = nativeStackTraceMatcher.group();
                entity.setCrashExceptionInfo(errorInfo);
            }
            // replaceAll resets the matcher and scans the whole backtrace, so the earlier find
            // does not affect which matches are removed.
            crashStackMd5 = nativeStackTraceMatcher.replaceAll("");
        } else {
            Log.e(TAG, "nativeStackTrace is empty!!!!");
        }
        String realMd5 = StorageUtils.getMD5FromString(crashStackMd5);
        entity.setCrashStackMd5(realMd5);
    }

    @Override
    public String getDefaultMd5() {
        String defaultCrashName = getDefaultCrashName();
        return StorageUtils.getMD5FromString(defaultCrashName);
    }

    @Override
    public String getDefaultCrashName() {
        return "默认的native崩溃";
    }
}
