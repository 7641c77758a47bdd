/*
 * Carries the collectStatus code from the fetched crash SDK config; the no-arg constructor leaves
 * it 0, which CollectStatusEnum.create maps to ErrorConfig.
 */
package com.eldanex.wlcg_catchcrash.entity;

/**
 * 从cdn获取到的crash sdk 配置信息解析后封装的类
 */
public class CrashSdkConfigEntity {
    private int collectStatus;

    public CrashSdkConfigEntity() {
    }

    public CrashSdkConfigEntity(int collectStatus) {
        this.collectStatus = collectStatus;
    }

    public int getCollectStatus() {
        return collectStatus;
    }

    public void setCollectStatus(int collectStatus) {
        this.collectStatus = collectStatus;
    }
}
