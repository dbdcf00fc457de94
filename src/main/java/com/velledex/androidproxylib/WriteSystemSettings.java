/*
 * Reads and writes the HTTP proxy setting in Settings.System, using the Settings.Secure.HTTP_PROXY
 * key name; getName labels this variant "System".
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.provider.Settings;

public class WriteSystemSettings extends WriteSettingsMethod {
	@Override
	protected String getName() {
		return "System";
	}

	@Override
	protected String readProxy(final Context context) {
		return Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.HTTP_PROXY);
	}

	@Override
	protected boolean writeProxy(final Context context, final String proxy, final int port) {

		String v;
		// A null proxy stores an empty string and ignores port; otherwise, e.g., "proxy" and 8080
		// become "proxy:8080".
		if (proxy == null)
			v = "";
		else
			v = proxy + ":" + port;

		return Settings.System.putString(context.getContentResolver(), android.provider.Settings.Secure.HTTP_PROXY, v);
	}
}
