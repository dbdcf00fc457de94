/*
 * Holds the custom permission name strings as constants in a nested permission class.
 */
package com.lanretro.android.wifisecurity.library;

public final class Manifest {

    public static final class permission {

        public static final String REV_WIFI_NOTIFY = "com.lanretro.android.wifisecurity.permission.REV_WIFI_NOTIFY";

        public static final String STATISTICS = "com.lanretro.android.wifisecurity.mobolize.STATISTICS";
    }
}
