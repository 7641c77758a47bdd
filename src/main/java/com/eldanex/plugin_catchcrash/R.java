package com.eldanex.plugin_catchcrash;

public final class R {

    public static final class color {
        public static final int black = 0x60010000;
        public static final int purple_200 = 0x60010001;
        public static final int purple_500 = 0x60010002;
        public static final int purple_700 = 0x60010003;
        public static final int teal_200 = 0x60010004;
        public static final int teal_700 = 0x60010005;
        public static final int white = 0x60010006;
    }

    public static final class layout {
        public static final int activity_main = 0x60020000;
    }

    public static final class string {
        public static final int app_name = 0x60030000;
    }

    public static final class style {
        public static final int Theme_PASS_GAME_SDK = 0x60040000;
    }
}
