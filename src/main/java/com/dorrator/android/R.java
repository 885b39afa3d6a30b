package com.dorrator.android;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f010000;
        public static int background = 0x7f010001;
        public static int brand_blue = 0x7f010002;
        public static int brand_deep = 0x7f010003;
        public static int brand_orange = 0x7f010004;
        public static int brand_soft = 0x7f010005;
        public static int danger = 0x7f010006;
        public static int danger_soft = 0x7f010007;
        public static int input = 0x7f010008;
        public static int legacy_navigation_bar = 0x7f010009;
        public static int line = 0x7f01000a;
        public static int muted = 0x7f01000b;
        public static int on_brand = 0x7f01000c;
        public static int on_orange = 0x7f01000d;
        public static int ripple = 0x7f01000e;
        public static int skeleton = 0x7f01000f;
        public static int success = 0x7f010010;
        public static int success_soft = 0x7f010011;
        public static int surface = 0x7f010012;
        public static int text = 0x7f010013;
        public static int warning = 0x7f010014;
        public static int warning_soft = 0x7f010015;

        private color() {}
    }

    public static final class drawable {
        public static int nav_account = 0x7f020000;
        public static int nav_cart = 0x7f020001;
        public static int nav_chart = 0x7f020002;
        public static int nav_chevron = 0x7f020003;
        public static int nav_clock = 0x7f020004;
        public static int nav_close = 0x7f020005;
        public static int nav_eye = 0x7f020006;
        public static int nav_eye_off = 0x7f020007;
        public static int nav_help = 0x7f020008;
        public static int nav_home = 0x7f020009;
        public static int nav_info = 0x7f02000a;
        public static int nav_moon = 0x7f02000b;
        public static int nav_orders = 0x7f02000c;
        public static int nav_partner = 0x7f02000d;
        public static int nav_search = 0x7f02000e;
        public static int nav_settings = 0x7f02000f;
        public static int nav_shield = 0x7f020010;
        public static int nav_shop = 0x7f020011;
        public static int nav_users = 0x7f020012;
        public static int nav_wallet = 0x7f020013;
        public static int partner_award = 0x7f020014;
        public static int partner_chart = 0x7f020015;
        public static int partner_check = 0x7f020016;
        public static int partner_copy = 0x7f020017;
        public static int partner_globe = 0x7f020018;
        public static int partner_lock = 0x7f020019;
        public static int partner_share = 0x7f02001a;
        public static int uplink_full = 0x7f02001b;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;
        public static int BaseAppTheme = 0x7f030001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f040000;

        private xml() {}
    }
}
