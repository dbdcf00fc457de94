/*
 * Handles a broadcast carrying a "referrer" string extra. It splits that string into name=value
 * pairs and saves a non-empty om_em_cid value as the user segment in a private SharedPreferences
 * file. The static getUserSegment reads that value back for GoogleAnalyticsSender and returns
 * "(not set)" until a segment has been saved. A later broadcast with a non-empty segment
 * overwrites the stored one, while a missing or empty segment leaves it unchanged.
 */
package com.lanretro.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private final String TAG = "InstallReferrerReceiver";
    private final String EXTRA_USER_SEGMENT = "om_em_cid";

    private static final String TELEMETRY_KEY_USER_SEGMENT = "user_segment";
    private static final String PREFERENCE_NAME = "UserSegment";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String rawReferrer = intent.getStringExtra("referrer");

        Log.d(TAG, "raw referrer: " + rawReferrer);

        final Map<String, String> params = decodeReferrerParams(rawReferrer);
        String userSegment = null;

        if (params.containsKey(EXTRA_USER_SEGMENT)) {
            userSegment = params.get(EXTRA_USER_SEGMENT);
        }

        // A key that is present with an empty value, as in "om_em_cid=", is skipped here just like
        // a missing key.
        if (!TextUtils.isEmpty(userSegment)) {
            saveUserSegment(context, userSegment);
        }
    }

    /**
     * Splits on "&" and then at the first "=", so "a=b=c" gives a -> "b=c". A pair with no "=" or
     * with an empty name such as "=x" is dropped, "a=" gives an empty value, and a repeated name
     * keeps its last value. No URL decoding is done, and null or empty input gives an empty map.
     */
    private Map<String, String> decodeReferrerParams(final String rawReferrer) {
        Map<String, String> params = new HashMap<String, String>();

        if (!TextUtils.isEmpty(rawReferrer)) {
            final String[] exclList = rawReferrer.split("&");
            for (String exclParam : exclList) {
                final int posEq = exclParam.indexOf("=");
                if (posEq > 0) {
                    final String paramName = exclParam.substring(0, posEq);
                    String paramVal = "";
                    if (exclParam.length() > posEq + 1) {
                        paramVal = exclParam.substring(posEq + 1);
                    }

                    Log.v(TAG, String.format("refer param: %s = %s", paramName, paramVal));
                    params.put(paramName, paramVal);
                }
            }
        }

        return params;
    }

    static public String getUserSegment(Context context) {
        final SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getString(TELEMETRY_KEY_USER_SEGMENT, "(not set)");
    }

    static private void saveUserSegment(Context context, String userSegment) {
        final SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // apply() saves asynchronously, so onReceive does not wait for the disk write.
        pref.edit().putString(TELEMETRY_KEY_USER_SEGMENT, userSegment).apply();
    }
}
