package com.calbetra.agileplugin.redirect;

/**
 * Class names as the plug-in sees them; a plug-in class keeps its own name in plug-in mode too.
 */
public class Class {

    /**
     * Gives the same result as calling clazz.getName() directly.
     */
    public static String getName(java.lang.Class<?> clazz) {
        return clazz.getName();
    }

    public static String getSimpleName(java.lang.Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
