package com.lanretro.android.analytics;

/**
 * Auto is declared first, so it has ordinal 0 and the regions follow it.
 */
public enum Option$LocationCloak implements Option {
    Auto, Asia, Europe, UsEast, UsWest
}
