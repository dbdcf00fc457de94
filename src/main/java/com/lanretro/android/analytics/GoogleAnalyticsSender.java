/*
 * Wraps one Google Analytics Tracker. The constructor creates the tracker for the given id and
 * sets its client id. Both send methods then add the client id and the stored user segment to the
 * caller's map before sending it. The client id is a name-based UUID of the Android ID, so it is
 * the same for every hit from a device with that ID. Screen views set the screen name for one send
 * only and clear it afterwards.
 */
package com.lanretro.android.analytics;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;
import java.util.UUID;

class GoogleAnalyticsSender {

    private final Context mContext;
    private final Tracker mTracker;

    private final String CUSTOM_DIMENSION_MID = "&cd4";
    private final String CUSTOM_DIMENSION_USER_SEGMENT = "&cd5";

    GoogleAnalyticsSender(Context context, int analyticId) {
        // The application context is kept so the sender does not hold on to a short-lived context
        // such as an activity.
        mContext = context.getApplicationContext();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        mTracker = analytics.newTracker(analyticId);

        final String clientId = getClientId(context);
        mTracker.setClientId(clientId);
    }

    /**
     * Changes the caller's map in place and overwrites any &cd4 or &cd5 entries the caller already
     * put there.
     */
    private void addCommonData(Map<String, String> data) {
        // Setting MID
        data.put(CUSTOM_DIMENSION_MID, getClientId(mContext));

        // Setting user segment
        data.put(CUSTOM_DIMENSION_USER_SEGMENT, InstallReferrerReceiver.getUserSegment(mContext));
    }

    /**
     * Client id: a name-based UUID derived from the device's Android ID.
     */
    private String getClientId(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // nameUUIDFromBytes is deterministic, so each call returns the same UUID for the same
        // Android ID, and the tracker's client id matches the &cd4 value.
        return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
    }

    void sendEvent(Map<String, String> event) {
        addCommonData(event);

        mTracker.send(event);
        Log.d(Constants.LOG_TAG, "Event data sent: " + event);
    }

    void sendScreenView(String screenName, Map<String,String> data) {
        addCommonData(data);

        mTracker.setScreenName(screenName);
        mTracker.send(data);

        Log.d(Constants.LOG_TAG, "ScreenView data sent: " +data+ " | screen: "+screenName);

        // Clearing the name keeps later sendEvent hits on this tracker from carrying this screen
        // name.
        mTracker.setScreenName(null);
    }
}
