/*
 * Shared constants for the analytics package: a log tag, custom dimension indices, a day-of-trial
 * label format, and event category and action names.
 */
package com.lanretro.android.analytics;

interface Constants {
    // Used only for debug
    String LOG_TAG = "GoogleAnalytics";

    // Google Analytics custom dimensions
    int DIMENSION_DAY_OF_TRIAL = 1;
    /**
     * Indices 1 to 3 are defined here; GoogleAnalyticsSender writes indices 4 and 5 directly as
     * the raw hit keys "&cd4" and "&cd5".
     */
    int DIMENSION_DAILY_USAGE_RANGE = 2;
    int DIMENSION_FEEDBACK_QUESTION = 3;

    /**
     * Zero-pads the day number to three digits, so 7 becomes "Day 007".
     */
    String DAY_OF_TRIAL_TEMPLATE = "Day %03d";

    String EVENT_CATE_DAILY_USAGE = "DailyUsage";
    String EVENT_ACTION_DAILY_TIME = "DailyUseTime";
    String EVENT_ACTION_DAILY_DATA = "DailyDataTraffic";
    String EVENT_ACTION_DAILY_DATA_VIA_VPN_SERVER = "DailyDataTrafficViaVpnServer";
    String EVENT_CATE_HOTSPOT_USAGE = "WifiHotSpotUsage";


    String EVENT_CATE_SETTING_SUFFIX = "UserPreferredSetting";
    String EVENT_CATE_SETTINGS_CHANGED_SUFFIX = "SettingChanged";

    String EVENT_CATE_TC = "TermAndCondition";
    String EVENT_ACTION_TC_VIEWED = "Viewed";
    String EVENT_ACTION_TC_NOT_VIEWED = "Not Viewed";

    String EVENT_CATE_RATING_SUFFIX = "Rating";
    String EVENT_CATE_FEEDBACK_SUFFIX = "Feedback";

    String EVENT_CATE_SERVER_UNREACHABLE = "ServerUnreachable";
}
