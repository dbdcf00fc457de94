package com.lanretro.android.analytics;

/**
 * Low, Medium and High are declared in rising order, so their ordinals are 0, 1 and 2.
 */
public enum Option$DataSaving implements Option {
    Low, Medium, High
}
