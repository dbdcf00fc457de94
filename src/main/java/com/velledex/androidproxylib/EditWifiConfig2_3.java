/*
 * Reads and writes the proxy through the public proxyEnabled, proxyHost, proxyPort,
 * proxyExceptions and isProxyUpdated fields of a WifiConfiguration, looked up by name with
 * reflection. The host is stored wrapped in double quotes, and isProxySet compares against that
 * quoted form. Only the passed config object is changed; reflective failures become the result's
 * reason or a log entry.
 */
package com.velledex.androidproxylib;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

public class EditWifiConfig2_3 extends WifiMethod {

	@Override
	public ProxyResult getProxy(WifiConfiguration config) {
		ProxyResult result = new ProxyResult();
		try {
			Field field = config.getClass().getField("proxyEnabled");

			field.setAccessible(true);
			Boolean proxyEnabled = (Boolean) field.get(config);

			field = config.getClass().getField("proxyHost");
			field.setAccessible(true);

			String host = (String) field.get(config);
			field = config.getClass().getField("proxyPort");
			field.setAccessible(true);
			Integer port = (Integer) field.get(config);

			// proxyEnabled is unboxed here, so a null value throws and lands in the catch.
			if (proxyEnabled) {
				result.succeed("Proxy set: " + host + ":" + port);
			} else {
				result.succeed("Proxy not set");
			}

		} catch (Exception e) {
			result.Reason = e.getMessage();
		}
		return result;
	}

	@Override
	public boolean isProxySet(WifiConfiguration config, String host, int port) {
		try {
			Field field = config.getClass().getField("proxyEnabled");

			Boolean proxyEnabled = field.getBoolean(config);
			// With the proxy enabled but a null host argument, no branch returns and the method
			// ends with false.
			if (proxyEnabled) {
				if (host != null) {
					field = config.getClass().getField("proxyHost");
					String currentHost = (String) field.get(config);
					field = config.getClass().getField("proxyPort");
					int currentPort = field.getInt(config);
					// Matches the quoted form written by setProxy: host proxy.local is stored and
					// compared as "proxy.local" including the quote characters.
					if (currentHost != null && currentHost.equals("\"" + host + "\"") && port == currentPort) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				if (host == null) {
					return true;
				} else {
					return false;
				}
			}

		} catch (Exception e) {
			Log.e("ProxyMethod", e.getMessage());
		}

		return false;
	}

	@Override
	public ProxyResult setProxy(WifiConfiguration config, String host, int port, String exclude) {
		ProxyResult result = new ProxyResult();
		try {
			if (host != null) {

				Field field = config.getClass().getField("proxyEnabled");
				field.setAccessible(true);
				field.set(config, true);

				field = config.getClass().getField("proxyHost");
				field.setAccessible(true);
				field.set(config, "\"" + host + "\"");

				field = config.getClass().getField("proxyPort");
				field.setAccessible(true);
				field.set(config, port);
				field = config.getClass().getField("proxyExceptions");
				field.setAccessible(true);
				// The exclusion list is always set to an empty string; the exclude argument is not
				// used.
				field.set(config, "");

				result.succeed("Proxy set: " + config.SSID + " " + host + " " + port);
			} else {
				// Clearing only turns proxyEnabled off and leaves host and port as they were.
				Field field = config.getClass().getField("proxyEnabled");
				field.setAccessible(true);
				field.set(config, false);
				result.succeed("Proxy set: " + config.SSID);
			}

			// Set after either branch, so both setting and clearing mark the configuration as
			// changed.
			Field field = config.getClass().getField("isProxyUpdated");
			field.setAccessible(true);
			field.set(config, true);
		} catch (Exception ex) {
			result.Reason = ex.getMessage();
		}
		return result;
	}

}
