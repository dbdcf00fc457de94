/*
 * Fixed set of screen names, running from setup steps to Home and the feature pages.
 */
package com.lanretro.android.analytics;

public enum Screen {
    IntroAndEula, ConfirmationAndContinue, TrustApplication, OnboardingSuccess
    , Home, DataSaving, PersonalSecureNetwork, LocationCloak, DataSavingDetail
}
