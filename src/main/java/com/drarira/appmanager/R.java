package com.drarira.appmanager;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name        = 0x7f0a0001;
        public static int apps_title      = 0x7f0a0002;
        public static int register_title  = 0x7f0a0052;
        public static int register_submit = 0x7f0a0051;
        public static int register_pending = 0x7f0a0050;
        public static int install         = 0x7f0a0011;
        public static int update          = 0x7f0a005a;
        private string() {}
    }

    public static final class color {
        public static int black                  = 0x7f030002;
        public static int white                  = 0x7f03000b;
        public static int splash_background      = 0x7f030008;
        public static int ic_launcher_background = 0x7f030005;
        private color() {}
    }

    public static final class drawable {
        public static int splash_background       = 0x7f050016;
        public static int ic_splash_logo          = 0x7f050008;
        public static int ic_launcher_foreground  = 0x7f050007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_DrariRaAppManager = 0x7f0b0008;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        private xml() {}
    }
}
