/*
 * Holds shared descriptive data as plain strings: names and codes for the host container, the game
 * SDK and the crash SDK, plus session values such as tenant, user, record and trace ids and the
 * game start and first-screen times. Each getter returns an empty string in place of an unset
 * field, so callers can join or serialize values without null checks. Setters store whatever they
 * are given, including null.
 */
package com.eldanex.wlcg_catchcrash.entity;

/**
 * sdk相关分享数据类
 */
public class SdkDataEntity {

    /**
     * 当前games容器的名字：
     */
    private String containVerName;

    /**
     * 当前games容器的code：
     */
    private String containVerCode;

    /**
     * 当前games的sdk名称
     */
    private String gameSdkVerName;

    /**
     * 当前games的sdk版本
     */
    private String gameSdkVerCode;

    /**
     * 当前games基础模块的版本
     */
    private String gameSdkBaseVerCode;

    /**
     * 当前crash的sdk名称
     */
    private String crashSdkVerName;

    /**
     * 当前crash的sdk版本
     */
    private String crashSdkVerCode;

    /**
     * 当前crash基础模块的版本
     */
    private String crashSdkBaseVerCode;


    /**
     * 崩溃上报traceId
     */
    private String uploadTraceId;


    /**
     * Tenant identifier, stored as given; this class checks no format.
     */
    private String tenantId;


    /**
     * User identifier, stored as given with no format check.
     */
    private String userId;


    /**
     * Game start time held as a string, not as epoch milliseconds like the times in
     * CrashUploadEntity, so any parsing is left to whoever reads it.
     */
    private String startGameTime;


    /**
     * First game screen time, also a string whose format this class does not enforce.
     */
    private String firstGameScreenTime;

    /**
     * Record identifier, stored as given.
     */
    private String recordId;

    /**
     * Like every getter in this class, this maps null to an empty string but returns an explicitly
     * set empty string as is, so a caller cannot tell an unset value from a blank one.
     */
    public String getContainVerName() {
        if (containVerName == null) {
            return "";
        } else {
            return containVerName;
        }
    }

    /**
     * Does no validation or trimming; passing null returns the field to the unset state, which the
     * getter reports as an empty string.
     */
    public void setContainVerName(String containVerName) {
        this.containVerName = containVerName;
    }

    public String getContainVerCode() {
        if (containVerCode == null) {
            return "";
        } else {
            return containVerCode;
        }
    }

    public void setContainVerCode(String containVerCode) {
        this.containVerCode = containVerCode;
    }

    public String getGameSdkVerName() {
        if (gameSdkVerName == null) {
            return "";
        } else {
            return gameSdkVerName;
        }
    }

    public void setGameSdkVerName(String gameSdkVerName) {
        this.gameSdkVerName = gameSdkVerName;
    }

    public String getGameSdkVerCode() {
        if (gameSdkVerCode == null) {
            return "";
        } else {
            return gameSdkVerCode;
        }
    }

    public void setGameSdkVerCode(String gameSdkVerCode) {
        this.gameSdkVerCode = gameSdkVerCode;
    }

    public String getGameSdkBaseVerCode() {
        if (gameSdkBaseVerCode == null) {
            return "";
        } else {
            return gameSdkBaseVerCode;
        }
    }

    public void setGameSdkBaseVerCode(String gameSdkBaseVerCode) {
        this.gameSdkBaseVerCode = gameSdkBaseVerCode;
    }

    public String getCrashSdkVerName() {
        if (crashSdkVerName == null) {
            return "";
        } else {
            return crashSdkVerName;
        }
    }

    public void setCrashSdkVerName(String crashSdkVerName) {
        this.crashSdkVerName = crashSdkVerName;
    }

    public String getCrashSdkVerCode() {
        if (crashSdkVerCode == null) {
            return "";
        } else {
            return crashSdkVerCode;
        }
    }

    public void setCrashSdkVerCode(String crashSdkVerCode) {
        this.crashSdkVerCode = crashSdkVerCode;
    }

    public String getCrashSdkBaseVerCode() {
        if (crashSdkBaseVerCode == null) {
            return "";
        } else {
            return crashSdkBaseVerCode;
        }
    }

    public void setCrashSdkBaseVerCode(String crashSdkBaseVerCode) {
        this.crashSdkBaseVerCode = crashSdkBaseVerCode;
    }

    public String getUploadTraceId() {
        if (uploadTraceId == null) {
            return "";
        } else {
            return uploadTraceId;
        }
    }

    public void setUploadTraceId(String uploadTraceId) {
        this.uploadTraceId = uploadTraceId;
    }

    public String getTenantId() {
        if (tenantId == null) {
            return "";
        } else {
            return tenantId;
        }
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        if (userId == null) {
            return "";
        } else {
            return userId;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStartGameTime() {
        if (startGameTime == null) {
            return "";
        } else {
            return startGameTime;
        }
    }

    /**
     * Accepts any string, so a caller storing a time must pick its own format and keep to it,
     * since nothing here converts the value.
     */
    public void setStartGameTime(String startGameTime) {
        this.startGameTime = startGameTime;
    }

    public String getFirstGameScreenTime() {
        if (firstGameScreenTime == null) {
            return "";
        } else {
            return firstGameScreenTime;
        }
    }

    public void setFirstGameScreenTime(String firstGameScreenTime) {
        this.firstGameScreenTime = firstGameScreenTime;
    }

    public String getRecordId() {
        if (recordId == null) {
            return "";
        } else {
            return recordId;
        }
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
