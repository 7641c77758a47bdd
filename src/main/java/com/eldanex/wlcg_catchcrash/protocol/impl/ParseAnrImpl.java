/*
 * Fills a CrashUploadEntity from an ANR report's "other threads" section. parse uses a regex to
 * find the main-thread block and stores it as the stack. It hashes the stack with patBrackets
 * matches removed, takes the first "  at " line as the exception info, and uses that line, with
 * the prefix and bracket matches stripped, as the exception name. The default methods provide a
 * fixed name and the MD5 of that name.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseAnrImpl extends ParseCrashAbstract{

    //anr 主线程的crash特征
    Pattern patMainThreadAnr = Pattern.compile("\"main\" prio=5 tid=1\\s.*(\\n.*){1,}\\n\\n");
    //anr 主线程的有效代码行的开头特征
    static final String anr_line_first_char = "  at ";

    @Override
    public void parse(Context context, Map<String, String> crashMap, CrashUploadEntity entity) {
        entity.setCrashType(CrashTypeEnum.anr.value);
        // Without this section only the crash type is set, and the stack, MD5 and names stay as
        // they were.
        String otherthread = crashMap.get("other threads");
        if(TextUtils.isEmpty(otherthread)){
            Log.e(TAG, "otherThreads is empty!!!!");
            return;
        }
        //遍历匹配主线程的堆栈信息
        Matcher matcher = patMainThreadAnr.matcher(otherthread);
        // Each match overwrites the same entity fields, so when there are several matches the last
        // one decides the result.
        while (matcher.find()) {
            String stack = matcher.group();
            // The regex match ends with a blank line, so element 0 is the main-thread block
            // without the trailing "\n\n".
            String[] split = stack.split("\\n\\n");
            if(split != null && split.length > 0){
                String mainthread = split[0];
                //set crash stack
                entity.setCrashStack(mainthread);
                //处理括号，并取md5保存
                Matcher m = CrashUtils.Patterns.patBrackets.matcher(mainthread);
                // The hash is taken after removing whatever patBrackets matches, so two stacks
                // that differ only in that text give the same MD5.
                entity.setCrashStackMd5(StorageUtils.getMD5FromString(m.replaceAll("")));
                //查找"  at "开头的第一行，放到异常信息中
                String crashExceptionInfo = null;
                // Starts as "" rather than null, so when no "  at " line is found the name is set
                // to an empty string.
                String crashExceptionName = "";
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new StringReader(mainthread));
                    String str = null;
                    while ((str = br.readLine()) != null) {
                        if(str.startsWith(anr_line_first_char)){
                            crashExceptionInfo = str;
                            //处理括号
                            m = CrashUtils.Patterns.patBrackets.matcher(crashExceptionInfo.replace(anr_line_first_char,""));
                            crashExceptionName = m.replaceAll("");
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an IOException the stack and MD5 are already set, but the info and name
                    // of this match are skipped. finally still closes the reader.
                    continue;
                }finally {
                    StorageUtils.closeIO(br);
                }
                //set crash exception
                if(crashExceptionInfo != null){
                    entity.setCrashExceptionInfo(crashExceptionInfo);
                }else{
                    Log.e(TAG, "main线程anr未获取到["+anr_line_first_char+"] !!!!");
                }
                entity.setCrashExceptionName(crashExceptionName);
            }else{
                Log.e(TAG, "parse failed:"+"[\"main\" prio=5 tid=1] can not split by [\\n\\n]!!!");
            }
        }
    }

    @Override
    public String getDefaultMd5() {
        String defaultCrashName = getDefaultCrashName();
        // The default MD5 is derived from the default name, so changing the name changes the MD5
        // as well.
        return StorageUtils.getMD5FromString(defaultCrashName);
    }

    @Override
    public String getDefaultCrashName() {
        return "默认Android anr";
    }
}
