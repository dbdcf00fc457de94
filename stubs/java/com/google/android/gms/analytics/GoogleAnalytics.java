// Stand-in for Google Analytics (play-services-analytics, not served): plain, keeps what it is sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands out trackers that keep the hits sent to them instead of sending them anywhere. */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    /** Every tracker made, oldest first. */
    public final List<Tracker> trackers = new CopyOnWriteArrayList<Tracker>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** @param configResId R.xml id of the tracker configuration */
    public Tracker newTracker(int configResId) {
        // configResId is ignored here, unlike Google Analytics, which reads the tracker's settings
        // from that XML resource.
        Tracker tracker = new Tracker();
        trackers.add(tracker);
        return tracker;
    }
}
