package com.eldanex.storage;

import com.google.gson.Gson;

/**
 * Stand-in for the host app's storage module: JSON through Gson.
 */
public class GsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
