// Stand-in for Google Analytics' Tracker (play-services-analytics, not served): keeps the hits it is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    /** The hits sent, each with the client id ("&cid") and the screen name set at the time ("&cd"). */
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();
    private String mClientId;
    private String mScreenName;

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&cid", mClientId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        // The hit is kept in hits, unlike Google Analytics, which queues each hit for dispatch to
        // its servers.
        hits.add(hit);
    }
}
