package com.pax.demo;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_card_payment = 0x7f010001;
        public static int ic_citycard = 0x7f010002;
        public static int ic_error = 0x7f010003;
        public static int ic_launcher_background = 0x7f010004;
        public static int ic_launcher_foreground = 0x7f010005;
        public static int ic_nfc = 0x7f010006;
        public static int ic_pax = 0x7f010007;
        public static int ic_phone = 0x7f010008;
        public static int ic_service_balance = 0x7f010009;
        public static int ic_service_recharge = 0x7f01000a;
        public static int ic_service_ticket = 0x7f01000b;
        public static int ic_success = 0x7f01000c;
        public static int rect = 0x7f01000d;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f020000;
        private layout() {}
    }

    public static final class mipmap {
        public static int bg = 0x7f030000;
        public static int caise128_32 = 0x7f030001;
        public static int clear = 0x7f030002;
        public static int dot = 0x7f030003;
        public static int ic_launcher = 0x7f030004;
        public static int ic_launcher_round = 0x7f030005;
        public static int icon_back = 0x7f030006;
        public static int nor_sure = 0x7f030007;
        public static int pw1 = 0x7f030008;
        public static int pw2 = 0x7f030009;
        public static int pw3 = 0x7f03000a;
        public static int pw4 = 0x7f03000b;
        public static int pw5 = 0x7f03000c;
        public static int pw6 = 0x7f03000d;
        public static int pw7 = 0x7f03000e;
        public static int pw8 = 0x7f03000f;
        public static int pw9 = 0x7f030010;
        public static int pw_zero = 0x7f030011;
        public static int success = 0x7f030012;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        private style() {}
    }
}
