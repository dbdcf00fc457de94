/*
 * Abstract proxy strategy: subclasses read, enable or disable a proxy for a Context and report a
 * ProxyResult, and the constants are shared Reason texts.
 */
package com.velledex.androidproxylib;

import android.content.Context;

public abstract class ProxyMethod {

	public static final String TAG = "ProxyMethod";
	public static final String REASON_SET = "Proxy set: ";
	public static final String REASON_NOTSET = "Proxy not set";
	public static final String REASON_ALREADYSET = "Proxy already set: ";

	public abstract ProxyResult getProxy(Context ctx);

	public abstract ProxyResult enableProxy(Context ctx, String address,
					int port, String exclusion);

	public abstract ProxyResult disableProxy(Context ctx);

}
