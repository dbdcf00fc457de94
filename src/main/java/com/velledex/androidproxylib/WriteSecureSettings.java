/*
 * Stores the proxy in Settings.Secure.HTTP_PROXY as host:port, or as an empty string when host is
 * null; reading returns the stored string unchanged.
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.provider.Settings;

public class WriteSecureSettings extends WriteSettingsMethod {
    @Override
    protected String getName() {
        return "Secure";
    }

    @Override
    protected String readProxy(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.HTTP_PROXY);
    }

    @Override
    protected boolean writeProxy(Context context, String host, int port) {
        return Settings.Secure.putString(context.getContentResolver(), Settings.Secure.HTTP_PROXY, host == null ? "" : host + ":" + port);
    }
}
