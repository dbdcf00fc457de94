/*
 * Test helper that reads hit maps from the last tracker in the GoogleAnalytics instance: all
 * returns that tracker's own list, and last returns its final entry.
 */
package com.lanretro.android.wifisecurity.ui;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Map;

/** The hits the app's tracker (the newest) was sent. */
public class WifiSecurityTrackerHits {
    public static List<Map<String, String>> all(Context app) {
        List<Tracker> trackers = GoogleAnalytics.getInstance(app).trackers;
        // With no trackers, the index is -1 and get throws IndexOutOfBoundsException.
        return trackers.get(trackers.size() - 1).hits;
    }

    public static Map<String, String> last(Context app) {
        List<Map<String, String>> hits = all(app);
        // Also throws when the tracker has no hits yet.
        return hits.get(hits.size() - 1);
    }
}
