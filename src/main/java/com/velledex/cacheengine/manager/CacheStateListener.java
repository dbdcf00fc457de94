/*
 * Defines integer codes and the two callbacks through which CacheStateReceiver hands broadcast
 * commands and cache state changes to a listener.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

public interface CacheStateListener {

	/**
	 * Values repeat across groups, e.g. 1 is both SERVICE_STOPPED and PROXY_ENABLE, so a value
	 * alone does not identify the constant. NONE equals the 0 the receiver substitutes when a
	 * state or command extra is absent.
	 */
	public static final int NONE = 0;
	public static final int SERVICE_STOPPED = 1;
	public static final int SERVICE_STOPPING = 2;
	public static final int SERVICE_STARTING = 3;
	public static final int SERVICE_STARTED = 4;
	public static final int SERVICE_FAILED = -1;
	public static final int PROXY_ENABLE = 1;
	public static final int PROXY_DISABLE = 2;
	public static final int PROXY_PAUSE = 3;
	public static final int PROXY_APN = 4;
	public static final int PROXY_GLOBALPROXY = 5;
	public static final int PROXY_INCOMPATIBLE_APP_INSTALLED = 40;
	public static final int PROXY_INCOMPATIBLE_APP_UNINSTALLED = 41;
	public static final int PROXY_INCOMPATIBLE_APPS_CLEAR = 42;
	
	public static final int VPN_ENABLE = 111;
	public static final int VPN_DISABLE = 112;
	public static final int VPN_PAUSE = 113;
	public static final int VPN_RESUME = 114;
	public static final int VPN_RESTART = 115;
	
	public static final int START_CACHING = 500;
	public static final int STOP_CACHING = 501;
			
	public static final int ACTION_SCREEN_OFF = 31;
	public static final int ACTION_SCREEN_ON = 30;
	
	public static final int WIFI_PRIVACY_ENABLED = 300;
	public static final int WIFI_PRIVACY_DISABLED = 301;

	public static final int DCP_ENABLED = 400;
	public static final int DCP_DISABLED = 401;

	public static final int RESET_CACHE = 10;
	public static final int RESET_STATS = 11;

	public static final int TEST1 = 255;
	public static final int TEST2 = 254;
	
	/**
	 * stringParam may be null when the broadcast carries no string extra.
	 */
	public void onCommand(Context context, int cmdId, int intParam, String stringParam);
	public void onStateChanged(Context context, int cacheState);
}
