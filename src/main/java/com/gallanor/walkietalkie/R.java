package com.gallanor.walkietalkie;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f04000f;
        public static int pich_accent = 0x7f040017;
        public static int pich_bg = 0x7f040018;
        public static int pich_panel = 0x7f040019;
        public static int pich_text = 0x7f04001a;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f06001c;
        public static int ic_p2p = 0x7f06001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Pich2Pich = 0x7f0d000a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;
    }
}
