/*
 * Fills a CrashUploadEntity from the "java stacktrace" field. The full trace is stored as the
 * stack, and its MD5 is taken after patBrackets matches are removed. Group 1 of the first patWrap
 * match becomes the exception info, and the text before its first ": " becomes the exception name.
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
import java.util.regex.Pattern;

public class ParseJavaImpl extends ParseCrashAbstract {

    //获取异常名字的正则
    Pattern patJavaException = Pattern.compile("^(.*?):\\s(.*)$");

    @Override
    public void parse(Context context, Map<String, String> crashMap, CrashUploadEntity entity) {
        entity.setCrashType(CrashTypeEnum.java_crash.value);
        String javaStackTrace = crashMap.get("java stacktrace");
        if (!TextUtils.isEmpty(javaStackTrace)) {
            entity.setCrashStack(javaStackTrace);
            // This is the same bracket stripping the ANR parser uses before hashing.
            String keepStack = CrashUtils.Patterns.patBrackets.matcher(javaStackTrace).replaceAll("");
            String crashStackMd5 = StorageUtils.getMD5FromString(keepStack);
            entity.setCrashStackMd5(crashStackMd5);
            Matcher javaStackTraceMatcher = CrashUtils.Patterns.patWrap.matcher(javaStackTrace);
            //这里只取重点信息：例子如下：记录点1：com.android.send.PingPongActivity$3.SendLog2(PingPongActivity.java:396)
            //	at com.android.send.PingPongActivity$3.SendLog(PingPongActivity.java:384)
            if (javaStackTraceMatcher.find() && javaStackTraceMatcher.groupCount() > 0) {
                String crashExceptionInfo = javaStackTraceMatcher.group(1);
                entity.setCrashExceptionInfo(crashExceptionInfo);
                // The lazy group stops at the first colon followed by whitespace. For example,
                // "java.lang.IllegalStateException: bad state" gives the name
                // "java.lang.IllegalStateException".
                Matcher javaExceptionMatcher = patJavaException.matcher(crashExceptionInfo);
                // This is the fallback when there is no ": ", so an info line such as
                // "java.lang.OutOfMemoryError" is used whole as the name.
                String crashExceptionName = crashExceptionInfo;
                if (javaExceptionMatcher.find() && javaExceptionMatcher.groupCount() > 0) {
                    crashExceptionName = javaExceptionMatcher.group(1);
                } else {
                    Log.w(TAG, "parse: not match[xxx: xxxx]:" + javaExceptionMatcher.find() + " " + javaExceptionMatcher.groupCount() + "\n" + crashExceptionInfo);
                }
                entity.setCrashExceptionName(crashExceptionName);
            } else {
                Log.w(TAG, "parse: not match[xxx\\n\\txxx]:" + javaStackTraceMatcher.find() + " " + javaStackTraceMatcher.groupCount() + "\n" + javaStackTrace);
            }
        } else {
            // With an empty trace only the crash type is set on the entity.
            Log.e(TAG, "javaStackTrace is empty!!!!");
        }
    }

    @Override
    public String getDefaultMd5() {
        String defaultCrashName = getDefaultCrashName();
        return StorageUtils.getMD5FromString(defaultCrashName);
    }

    @Override
    public String getDefaultCrashName() {
        return "默认的java崩溃";
    }
}
