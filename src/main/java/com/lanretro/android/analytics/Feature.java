/*
 * Lists three features plus an OverallApp value that covers the whole app.
 */
package com.lanretro.android.analytics;

public enum Feature {
    DataSaving, PersonalSecureNetwork, LocationCloak, OverallApp;
}
