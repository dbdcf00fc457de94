/*
 * Each nested enum lists the choices for one setting, and sharing the Option type lets any of
 * those choices be passed as an Option.
 */
package com.lanretro.android.analytics;

public interface Option {

    enum DataSaving implements Option {
        Low, Medium, High
    }

    enum LocationCloak implements Option {
        Auto, Asia, Europe, UsEast, UsWest
    }

    enum PersonalSecureNetwork implements Option {
        Off, On
    }
}
