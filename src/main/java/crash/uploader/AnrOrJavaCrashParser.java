/*
 * Turns a parsed crash report, given as a map from section names to text, into the stack, stack
 * MD5, exception info and exception name of a CrashUploadEntity. The constructor's type picks the
 * mode: 0 reads the ANR thread dump from "other threads" and marks the entity type 6, and any
 * other value reads "java stacktrace" and marks it type 4. The section key, and its MD5 used as
 * the section name, are also chosen by type. Both paths hash the stack after removing
 * CrashPatterns.stackSignaturePattern matches, so stacks that differ only in what that pattern
 * removes hash alike.
 */
package crash.uploader;

import android.text.TextUtils;

import com.obrevo.utils.WLCGFileUtils;
import com.obrevo.utils.WLCGSignUtils;
import com.obrevo.utils.log.WLLog;
import com.eldanex.wlcg_catchcrash.entity.CrashUploadEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.crash.contract.BaseCrashSection;
import upload.CrashPatterns;

public final class AnrOrJavaCrashParser extends BaseCrashSection {
    /**
     * Mode selector, fixed at construction: in the methods below, 0 means ANR and any other value
     * is handled as a Java crash.
     */
    public final int type;

    // 匹配 "异常类名: 描述" 形式的行
    public Pattern exceptionPattern = Pattern.compile("^(.*?):\\s(.*)$");

    public AnrOrJavaCrashParser(int type) {
        this.type = type;

        // Only type 1 keeps the "Name: message" pattern; every other type, 0 included, gets the
        // main-thread block pattern used by the ANR branch.
        if (type != 1) {
            // 非java崩溃时改为匹配 "main" 线程的堆栈段
            String patternStr = "\"main\" prio=5 tid=1\\s.*(\\n.*){1,}\\n\\n";
            // Because (\n.*){1,} is greedy, a match runs from the main thread header to the last
            // blank line of the input and can include later threads, so fillSection splits the
            // match on blank lines and keeps only the first block.
            exceptionPattern = Pattern.compile(patternStr);
        }
    }

    @Override
    public final String getSectionName() {
        // Both branches return the same MD5, so the name differs by type only through the key that
        // is hashed.
        String md5 = WLCGSignUtils.md5FromContent(getSectionKey());

        switch (type) {
            case 0:
                return md5;
            default:
                return md5;
        }
    }

    @Override
    public final String getSectionKey() {
        switch (type) {
            case 0:
                return "默认Android anr";
            default:
                return "默认的java崩溃";
        }
    }

    @Override
    public final void fillSection(HashMap map, CrashUploadEntity crashData) {
        switch (type) {
            case 0:
                // On the ANR path, the stack is taken only from the main thread's block inside the
                // "other threads" section.
                crashData.setCrashType(6);
                // 1 找到other threads
                String otherThreads = (String) map.get("other threads");
                // 2 匹配exceptionPattern
                if (!TextUtils.isEmpty(otherThreads)) {
                    Matcher matcher = exceptionPattern.matcher(otherThreads);

                    // Each pass overwrites the entity's fields, so if more than one block matched,
                    // only the last one would be kept.
                    while (matcher.find()) {
                        String group = matcher.group();
                        // Element 0 is the text before the first blank line, which is the main
                        // thread's own block, since the match starts at its header.
                        String[] threadsDetalis = group.split("\\n\\n");
                        if (threadsDetalis == null || threadsDetalis.length < 1) {
                            WLLog.e(logTag, "parse failed:[\"main\" prio=5 tid=1] can not split by [\\n\\n]!!!");
                            continue;
                        }

                        // 只上传主线程过程
                        String threadDumps = threadsDetalis[0];
                        crashData.setCrashStack(threadDumps);

                        // The hash is taken after stackSignaturePattern matches are removed, not
                        // over the raw dump stored as the stack.
                        String md5 = WLCGSignUtils.md5FromContent(CrashPatterns.stackSignaturePattern.matcher(threadDumps).replaceAll(""));
                        crashData.setCrashStackMd5(md5);

                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new StringReader(threadDumps));
                            String s;
                            // 取第一行 "  at " 作为异常位置，读完仍未找到则置空
                            while (true) {
                                s = reader.readLine();
                                // The loop stops at the first line that starts with two spaces and
                                // "at ", or at the end of the text. The name is that frame without
                                // the prefix and with pattern matches removed, for example "  at
                                // a.B.c(B.java:5)" becomes "a.B.c(B.java:5)" before stripping. If
                                // no frame is found, the name is set to "".
                                if (s == null || s.startsWith("  at ")) {
                                    String exceptionName = "";
                                    if (s != null) {
                                        crashData.setCrashExceptionInfo(s);
                                        s = s.replace("  at ", "");
                                        exceptionName = CrashPatterns.stackSignaturePattern.matcher(s).replaceAll("");
                                    } else {
                                        WLLog.e(logTag, "main线程anr未获取到[  at ] !!!!");
                                    }

                                    crashData.setCrashExceptionName(exceptionName);
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // readLine declares IOException, hence the try; the reader is closed
                            // in finally whether or not the loop completes.
                            WLCGFileUtils.closeIo(reader);
                        }
                    }
                } else {
                    WLLog.e(logTag, "otherThreads is empty!!!!");
                }
                break;
            default:
                // On the Java path, the whole "java stacktrace" section is stored as the stack.
                crashData.setCrashType(4);

                String javaStackTrace = (String) map.get("java stacktrace");
                if (!TextUtils.isEmpty(javaStackTrace)) {
                    crashData.setCrashStack(javaStackTrace);

                    String md5 = WLCGSignUtils.md5FromContent(CrashPatterns.stackSignaturePattern.matcher(javaStackTrace).replaceAll(""));
                    crashData.setCrashStackMd5(md5);

                    // group(1) of exceptionLinePattern is stored as exception info. The lazy
                    // "Name: message" pattern then cuts it at the first ": ", for example
                    // "java.lang.NullPointerException: x is null" gives the name
                    // "java.lang.NullPointerException".
                    Matcher matcher = CrashPatterns.exceptionLinePattern.matcher(javaStackTrace);
                    if (matcher.find() && matcher.groupCount() >= 1) {
                        String m = matcher.group(1);
                        crashData.setCrashExceptionInfo(m);
                        Matcher temp = exceptionPattern.matcher(m);
                        if (temp.find() && temp.groupCount() >= 1) {
                            m = temp.group(1);
                        } else {
                            WLLog.w(logTag, "parse: not match[xxx: xxxx]:"+temp.find()+" "+temp.groupCount()+"\n"+m);
                        }
                        // When the colon pattern does not match, the full exception line is kept
                        // as the name.
                        crashData.setCrashExceptionName(m);
                    }else {
                        WLLog.w(logTag, "parse: not match[xxx\\n\\txxx]:"+matcher.find()+" "+matcher.groupCount()+"\n"+javaStackTrace);
                    }

                } else {
                    WLLog.e(logTag, "javaStackTrace is empty!!!!");
                }
                break;
        }
    }

}
