package com.lanretro.android.analytics;

/**
 * Scales used to map raw values to fixed key/value ranges for Google Analytics.
 */
interface InternalScale {
}
