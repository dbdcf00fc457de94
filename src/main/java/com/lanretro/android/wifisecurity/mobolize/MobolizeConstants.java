package com.lanretro.android.wifisecurity.mobolize;

/**
 * This class defines mobolize related constants
 * Symbol file should be isolated from jar file
 */
public class MobolizeConstants {

    private MobolizeConstants() {
    }

    public static final String OPTIMIZATION_LEVEL_VALUE_HIGH = "7";
    public static final String OPTIMIZATION_LEVEL_VALUE_MEDIUM = "3";
    public static final String OPTIMIZATION_LEVEL_VALUE_LOW = "1";

    /* Statistics */
    public static final String CONTENT_PROVIDER_STATISTICS_URI = "content://"
            + MobolizeConstants.CONTENT_PROVIDER_STATISTICS_AUTHORITY + "/";
    /**
     * The URI above uses this before its declaration; as a qualified compile-time constant it is
     * inlined, so the URI never holds null.
     */
    public static final String CONTENT_PROVIDER_STATISTICS_AUTHORITY = "com.lanretro.android.wifisecurity.mobolize.statistics";
}
