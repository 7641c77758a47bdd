/*
 * Lists three crash categories, each with a display name and a distinct integer code from 4 to 6.
 */
package com.eldanex.wlcg_catchcrash.entity;

public enum CrashTypeEnum {
    java_crash("java崩溃", 4),
    native_crash("native崩溃", 5),
    anr("anr", 6),
    ;


    public String name;
    public int value;

    CrashTypeEnum(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
