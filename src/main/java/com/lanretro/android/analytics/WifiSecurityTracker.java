/*
 * Turns app events into analytics hits and hands them to a GoogleAnalyticsSender. Every public
 * track method builds a fresh map with newHit, which sets the hit type and the trial-day
 * dimension, then adds its own fields. Most of them route through sendEvent, which adds category
 * and action before sending. The one shared instance must get its sender through init first; until
 * then every hit is built and then dropped.
 */
package com.lanretro.android.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's telemetry: screens, settings, ratings, feedback and daily usage, each sent as an
 * analytics hit with the day of the trial as custom dimension 1.
 */
public class WifiSecurityTracker {

    private static final WifiSecurityTracker INSTANCE = new WifiSecurityTracker();

    /**
     * Null until init runs, and every send checks it, so tracking calls made before init are
     * dropped without error.
     */
    private GoogleAnalyticsSender mSender;

    private WifiSecurityTracker() {
    }

    public static WifiSecurityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * @param trackerConfigId R.xml id of the tracker configuration
     */
    public synchronized void init(Context context, int trackerConfigId) {
        // Calling init again replaces the sender, so later hits go out through the new
        // configuration.
        mSender = new GoogleAnalyticsSender(context, trackerConfigId);
    }

    public void trackScreen(Screen screen, int dayOfTrial) {
        Map<String, String> hit = newHit("screenview", dayOfTrial);
        if (mSender != null) {
            // The screen's enum name is the screen name, and the hit carries only the hit type and
            // dimension 1.
            mSender.sendScreenView(screen.name(), hit);
        }
    }

    public void trackTermAndConditionView(boolean viewed, int dayOfTrial) {
        sendEvent(Constants.EVENT_CATE_TC, viewed ? Constants.EVENT_ACTION_TC_VIEWED
                : Constants.EVENT_ACTION_TC_NOT_VIEWED, newHit("event", dayOfTrial));
    }

    /**
     * One event per answer: the answer is the action, the question (or rated option) the label
     * and dimension 3.
     */
    public void trackFeedback(Feature feature, Map<String, String> answers, int dayOfTrial) {
        // An empty map sends nothing. Each answer gets its own hit map because sendEvent writes
        // category and action into the map it is given.
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            Map<String, String> hit = newHit("event", dayOfTrial);
            hit.put("&el", answer.getKey());
            hit.put("&cd" + Constants.DIMENSION_FEEDBACK_QUESTION, answer.getKey());
            sendEvent(feature.name() + Constants.EVENT_CATE_FEEDBACK_SUFFIX, answer.getValue(), hit);
        }
    }

    /**
     * @param rating 0 to 5; any other value (-1: not rated) is sent as "Rate None"
     */
    public void trackRating(Feature feature, float rating, int dayOfTrial) {
        // The category is the feature's enum name plus the rating suffix, so each feature's
        // ratings are counted apart.
        sendEvent(feature.name() + Constants.EVENT_CATE_RATING_SUFFIX,
                InternalScale$Rating.getByValue(rating).toString(), newHit("event", dayOfTrial));
    }

    public void trackSetting(Feature feature, Option option, int dayOfTrial) {
        sendEvent(feature.name() + Constants.EVENT_CATE_SETTING_SUFFIX, option.toString(),
                newHit("event", dayOfTrial));
    }

    public void trackSettingChanged(Feature feature, Option option, int dayOfTrial) {
        sendEvent(feature.name() + Constants.EVENT_CATE_SETTINGS_CHANGED_SUFFIX, option.toString(),
                newHit("event", dayOfTrial));
    }

    /**
     * @param vpnSeconds time the VPN was on
     * @param vpnKb traffic of the app through the VPN, in KB
     * @param vpnServerKb traffic through the VPN server on the latest day, in KB
     */
    public void trackWifiSecurityDailyUsage(long vpnSeconds, long vpnKb, long vpnServerKb,
            int dayOfTrial) {
        // The three events share the daily usage category and differ only by action. Each raw
        // number is first reduced to a range bucket, so only the bucket text leaves this class,
        // never the exact seconds or KB.
        sendUsage(Constants.EVENT_ACTION_DAILY_TIME,
                InternalScale$TimeUsageRange.getBySecond(vpnSeconds).toString(), dayOfTrial);
        sendUsage(Constants.EVENT_ACTION_DAILY_DATA,
                InternalScale$DataUsageRange.getByKb(vpnKb).toString(), dayOfTrial);
        sendUsage(Constants.EVENT_ACTION_DAILY_DATA_VIA_VPN_SERVER,
                InternalScale$DataUsageRange.getByKb(vpnServerKb).toString(), dayOfTrial);
    }

    /**
     * @param keyManagement the key management types of a newly joined Wi-Fi, e.g. "[WPA_PSK]"
     */
    public void trackWifiHotpotUsage(String keyManagement, int dayOfTrial) {
        sendEvent(Constants.EVENT_CATE_HOTSPOT_USAGE, keyManagement, newHit("event", dayOfTrial));
    }

    public void trackServerNotReachable(String reason, int dayOfTrial) {
        sendEvent(Constants.EVENT_CATE_SERVER_UNREACHABLE, reason, newHit("event", dayOfTrial));
    }

    private void sendUsage(String action, String range, int dayOfTrial) {
        Map<String, String> hit = newHit("event", dayOfTrial);
        // The range goes out twice: once as the event label and once as its own custom dimension.
        hit.put("&el", range);
        hit.put("&cd" + Constants.DIMENSION_DAILY_USAGE_RANGE, range);
        sendEvent(Constants.EVENT_CATE_DAILY_USAGE, action, hit);
    }

    private void sendEvent(String category, String action, Map<String, String> hit) {
        hit.put("&ec", category);
        hit.put("&ea", action);
        if (mSender != null) {
            mSender.sendEvent(hit);
        }
    }

    /** A hit of the given type ("&t") carrying the trial day as dimension 1. */
    private static Map<String, String> newHit(String type, int dayOfTrial) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", type);
        // Formatting with Locale.US keeps the digits ASCII whatever the device language, so equal
        // trial days give equal dimension values on every device.
        hit.put("&cd" + Constants.DIMENSION_DAY_OF_TRIAL,
                String.format(Locale.US, Constants.DAY_OF_TRIAL_TEMPLATE, dayOfTrial));
        return hit;
    }
}
