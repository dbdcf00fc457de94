package com.lanretro.android.wifisecurity.library;

public final class R {

    public static final class drawable {

        public static final int notification = 0x7f020084;
        public static final int alert = 0x7f02003b;
        public static final int ic_public_white_24dp = 0x7f020072;
    }
}
