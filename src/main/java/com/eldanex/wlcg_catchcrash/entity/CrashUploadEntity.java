/*
 * Mutable record of one parsed crash, filled by ParseCrashAbstract.parse and then by its subclass
 * hook. Every String getter turns an unset or null field into an empty string, so readers need no
 * null checks. The long time fields stay 0 when the log gives no value for them.
 */
package com.eldanex.wlcg_catchcrash.entity;

/**
 * crash类
 */
public class CrashUploadEntity {

    /**
     * Raw value of the log's extra_append entry, copied unchanged by ParseCrashAbstract.parse.
     */
    private String appendString;
    /**
     * Epoch milliseconds parsed from the log's Start time entry; it stays 0 when that entry is
     * missing or empty.
     */
    private long crashSdkInitTime;
    /**
     * Epoch milliseconds parsed from the log's Crash time entry; it stays 0 when that entry is
     * missing or empty.
     */
    private long crashTime;
    private String crashStack;
    private String crashStackMd5;
    /**
     * Stays 0 unless set; this class does no mapping to or from CrashTypeEnum.
     */
    private int crashType;
    private String crashExceptionName;
    private String crashExceptionInfo;

    public String getAppendString() {
        if (appendString == null) {
            return "";
        } else {
            return appendString;
        }
    }

    public void setAppendString(String appendString) {
        this.appendString = appendString;
    }

    public long getCrashSdkInitTime() {
        return crashSdkInitTime;
    }

    public void setCrashSdkInitTime(long crashSdkInitTime) {
        this.crashSdkInitTime = crashSdkInitTime;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(long crashTime) {
        this.crashTime = crashTime;
    }

    public String getCrashStack() {
        if (crashStack == null) {
            return "";
        } else {
            return crashStack;
        }
    }

    public void setCrashStack(String crashStack) {
        this.crashStack = crashStack;
    }

    public String getCrashStackMd5() {
        if (crashStackMd5 == null) {
            return "";
        } else {
            return crashStackMd5;
        }
    }

    public void setCrashStackMd5(String crashStackMd5) {
        this.crashStackMd5 = crashStackMd5;
    }

    public int getCrashType() {
        return crashType;
    }

    public void setCrashType(int crashType) {
        this.crashType = crashType;
    }

    public String getCrashExceptionName() {
        if (crashExceptionName == null) {
            return "";
        } else {
            return crashExceptionName;
        }
    }

    public void setCrashExceptionName(String crashExceptionName) {
        this.crashExceptionName = crashExceptionName;
    }

    public String getCrashExceptionInfo() {
        if (crashExceptionInfo == null) {
            return "";
        } else {
            return crashExceptionInfo;
        }
    }

    public void setCrashExceptionInfo(String crashExceptionInfo) {
        this.crashExceptionInfo = crashExceptionInfo;
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, so unset strings print as
        // null here even though the getters return empty strings.
        return "CrashUploadEntity{" +
                "appendString='" + appendString + '\'' +
                ", crashSdkInitTime=" + crashSdkInitTime +
                ", crashTime=" + crashTime +
                ", crashStack='" + crashStack + '\'' +
                ", crashStackMd5='" + crashStackMd5 + '\'' +
                ", crashType=" + crashType +
                ", crashExceptionName='" + crashExceptionName + '\'' +
                ", crashExceptionInfo='" + crashExceptionInfo + '\'' +
                '}';
    }
}
