package com.zallazo.prophub;

public final class R {
    public static final class color {
        public static final int brand_bg = 0x7f010000;
    }
    public static final class drawable {
        public static final int foreground_logo = 0x7f020000;
        public static final int trading_logo = 0x7f020001;
    }
    public static final class mipmap {
        public static final int icon = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
}
