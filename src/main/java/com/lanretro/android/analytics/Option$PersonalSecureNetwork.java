package com.lanretro.android.analytics;

/**
 * Off is declared before On, so ordinal() gives 0 for off and 1 for on.
 */
public enum Option$PersonalSecureNetwork implements Option {
    Off, On
}
