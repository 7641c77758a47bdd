/*
 * Maps integer collect-status codes to named states, with negative codes for configuration
 * failures and positive codes for the on and off switch settings.
 */
package com.eldanex.wlcg_catchcrash.entity;

public enum CollectStatusEnum {

    ErrorConfig(-100, "一般不会出现（cdn信息中的CollectStatus出现sdk没有的配置值时会出现），全关"),

    parse_config_failed(-90, "解析获取到的cdn配置信息失败（一般是配置的格式没按照约定来），全关"),

    get_config_failed(-80, "配置获取失败(主备cdn地址请求均失败)"),

    open_all(1, "所有开关都打开"),
    close_all(2, "所有开关都关闭"),

    ;


    public int value;
    public String explain;

    CollectStatusEnum(int value, String explain) {
        this.value = value;
        this.explain = explain;
    }

    /**
     * Scans values() in order; for example create(1) returns open_all, while create(0) or
     * create(3) match nothing and return ErrorConfig, so callers never receive null.
     */
    public static CollectStatusEnum create(int value) {
        for (CollectStatusEnum cse : CollectStatusEnum.values()) {
            if (cse.value == value) {
                return cse;
            }
        }

        return ErrorConfig;
    }

    @Override
    public final String toString() {
        return "CollectStatusEnum{" +
                "value=" + value +
                ", explain='" + explain + '\'' +
                '}';
    }
}
