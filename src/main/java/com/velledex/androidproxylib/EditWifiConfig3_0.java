/*
 * Handles configurations where the proxy lives in a proxySettings enum plus a proxy object inside
 * linkProperties, instead of the flat fields its parent class uses. The enum constants NONE and
 * STATIC are resolved by name from the field's own type. The host, port and exclusion list are
 * read and written through private fields of the object held in mHttpProxy. setProxy changes the
 * config in place, creating the proxy object when absent, and reflective failures end as a result
 * reason or a log entry.
 */
package com.velledex.androidproxylib;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

public class EditWifiConfig3_0 extends EditWifiConfig2_3 {

	@Override
	public ProxyResult getProxy(WifiConfiguration config) {
		ProxyResult result = new ProxyResult();
		try {
			Field field = config.getClass().getField("proxySettings");
			// Unlike the parent class, a NONE setting is reported only as a reason and the result
			// is not marked successful; any other constant goes on to read the proxy object.
			if (field.get(config) == Enum.valueOf((Class<Enum>) field.getType(), "NONE")) {
				result.Reason = "Proxy not set";
			} else {
				field = config.getClass().getField("linkProperties");
				Object linkProperties = field.get(config);
				// Declared fields are passed, so the private mHttpProxy of the link properties'
				// runtime class can be reached.
				field = findField(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
				field.setAccessible(true);
				Object proxyProperties = field.get(linkProperties);

				if (proxyProperties == null) {
					result.Reason = "Proxy not set";
				} else {
					Field[] fields = proxyProperties.getClass().getDeclaredFields();
					field = findField(fields, "mHost");
					field.setAccessible(true);
					String host = (String) field.get(proxyProperties);
					field = findField(fields, "mPort");
					field.setAccessible(true);
					Integer port = (Integer) field.get(proxyProperties);
					field = findField(fields, "mExclusionList");
					field.setAccessible(true);
					String exclude = (String) field.get(proxyProperties);
					result.succeed("Proxy set: " + host + ":" + port + "," + exclude);
				}
			}
		} catch (Exception e) {
			result.Reason = e.getMessage();
		}

		return result;
	}

	@Override
	public boolean isProxySet(WifiConfiguration config, String host, int port) {
		{
			try {
				Field field = config.getClass().getField("proxySettings");
				Object proxySettings = field.get(config);

				// Enum constants are singletons, so identity comparison with the value fetched by
				// name is enough.
				if (proxySettings == Enum.valueOf((Class<Enum>) field.getType(), "NONE")) {
					if (host == null) {
						return true;
					} else {
						return false;
					}
				} else if (proxySettings == Enum.valueOf((Class<Enum>) field.getType(), "STATIC")) {
					field = config.getClass().getField("linkProperties");
					Object linkProperties = field.get(config);

					field = findField(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
					field.setAccessible(true);
					Object proxyProperties = field.get(linkProperties);

					if (proxyProperties == null) {
						if (host != null) {
							return false;
						} else {
							return true;
						}
					} else {

						Field[] fields = proxyProperties.getClass().getDeclaredFields();
						field = findField(fields, "mHost");
						field.setAccessible(true);
						String currentHost = (String) field.get(proxyProperties);
						field = findField(fields, "mPort");
						field.setAccessible(true);
						Integer currentPort = (Integer) field.get(proxyProperties);

						// The host is compared unquoted here, unlike the parent class; currentPort
						// is unboxed for the comparison, so a null port throws into the catch.
						if (currentHost != null && currentHost.equals(host) && currentPort == port) {
							return true;
						} else {
							return false;
						}
					}
				}

			} catch (Exception e) {
				Log.e("ProxyMethod", e.getMessage());
			}

		}

		return false;

	}

	@Override
	public ProxyResult setProxy(WifiConfiguration config, String host, int port, String exclude) {
		ProxyResult result = new ProxyResult();
		try {

			Field field = config.getClass().getField("proxySettings");
			// A null host means clear: the setting becomes NONE unless it already is, and the
			// proxy object in linkProperties is left untouched.
			if (host == null) {
				// Clear Proxy Settings
				if (Enum.valueOf((Class<Enum>) field.getType(), "NONE").equals(field.get(config))) {
					// The WiFi already cleared
					result.succeed("Proxy not set");
				} else {
					field.set(config, Enum.valueOf((Class<Enum>) field.getType(), "NONE"));
					result.succeed("Proxy set: ");
				}
			} else {
				// STATIC is set before the proxy object is filled in, so a failure further down
				// leaves the setting changed.
				field.set(config, Enum.valueOf((Class<Enum>) field.getType(), "STATIC"));

				field = config.getClass().getField("linkProperties");
				Object linkProperties = field.get(config);

				field = findField(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
				field.setAccessible(true);
				Object proxyProperties = field.get(linkProperties);

				if (proxyProperties == null) {
					// The missing proxy object is built from mHttpProxy's declared type. Its
					// exclusion list starts empty but is overwritten below.
					field.set(linkProperties, field.getType().getConstructor(String.class, int.class, String.class)
							.newInstance(host, port, ""));
					proxyProperties = field.get(linkProperties);
				}

				if (proxyProperties != null) {
					field = findField(proxyProperties.getClass().getDeclaredFields(), "mHost");
					field.setAccessible(true);
					field.set(proxyProperties, host);

					field = findField(proxyProperties.getClass().getDeclaredFields(), "mPort");
					field.setAccessible(true);
					field.set(proxyProperties, port);

					field = findField(proxyProperties.getClass().getDeclaredFields(), "mExclusionList");
					field.setAccessible(true);
					field.set(proxyProperties, exclude);

					result.succeed(String.format("Proxy set: %s, %s:%d, %s", config.SSID, host, port, exclude));
				}
			}
		} catch (Exception ex) {
			result.Reason = ex.getMessage();
		}
		return result;
	}
}
