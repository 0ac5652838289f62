package com.quaterel;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int dirt_orange = 0x7f020004;
        public static int ic_launcher_background = 0x7f020005;
        public static int launch_bg = 0x7f020006;
        public static int widget_bg = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040009;
        public static int ic_sc_check = 0x7f04000e;
        public static int ic_sc_play = 0x7f04000f;
        public static int ic_sc_shield = 0x7f040010;
        public static int ic_stat_dirt = 0x7f040011;
        public static int tour_crash = 0x7f04002e;
        public static int tour_group = 0x7f04002f;
        public static int tour_history = 0x7f040030;
        public static int tour_laps = 0x7f040031;
        public static int tour_map = 0x7f040032;
        public static int tour_ride = 0x7f040033;
        public static int tour_settings = 0x7f040034;
        public static int tour_speed = 0x7f040035;
        public static int widget_bg = 0x7f040037;
    }

    public static final class font {
        private font() {}
        public static int archivo_var = 0x7f050000;
    }

    public static final class id {
        private id() {}
        public static int widget_best = 0x7f060065;
        public static int widget_root = 0x7f060066;
        public static int widget_sub = 0x7f060067;
        public static int widget_title = 0x7f060068;
    }

    public static final class layout {
        private layout() {}
        public static int widget_quaterel = 0x7f080013;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0003;
        public static int widget_desc = 0x7f0b0093;
    }

    public static final class style {
        private style() {}
        public static int Theme_QuateRel = 0x7f0c000f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
        public static int widget_info = 0x7f0e0001;
    }

}
