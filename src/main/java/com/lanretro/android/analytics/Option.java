package com.lanretro.android.analytics;

/**
 * Common type for the per-feature setting enums, so any of them can be passed where an Option is
 * expected.
 */
public interface Option {
}
