/*
 * Changes the device-wide HTTP proxy at run time by calling ConnectivityManager's setGlobalProxy
 * through reflection. The proxy object's class is picked by API level: android.net.ProxyProperties
 * up to KitKat and android.net.ProxyInfo after it. enableProxy, disableProxy and resetProxy all
 * end in setProxy, which delegates to setProxy_viaConnectivityManager_setGlobalProxy; reflective
 * exceptions propagate to the ProxyMethod overrides, which turn them into a ProxyResult reason.
 * enableProxy and getProxy read the current setting from the JVM system properties http.proxyHost
 * and http.proxyPort rather than from ConnectivityManager.
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import com.velledex.utilities.logging.MoboLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Set global proxy during runtime.
 */
public class EditGlobalProxy extends ProxyMethod {

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(EditGlobalProxy.class.getName());

	/**
	 * Only fields declared on the object's own runtime class are found, not inherited ones;
	 * setAccessible lets private fields be read.
	 */
	private static Object getDeclaredField(Object obj, String name) throws IllegalAccessException, NoSuchFieldException {
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(obj);
	}

	public static Object getRequestQueue(Context ctx) throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		Object ret = null;
		Class<?> networkClass = Class.forName("android.webkit.Network");
		if (networkClass != null) {
			// Passing the Class itself makes invokeMethod call the static getInstance(Context)
			// without a receiver instance.
			Object networkObj = invokeMethod(networkClass, "getInstance", new Object[] { ctx }, Context.class);
			if (networkObj != null) {
				ret = getDeclaredField(networkObj, "mRequestQueue");
			}
		}
		return ret;
	}

	private static Object invokeMethod(Object object, String methodName, Object[] params, Class<?>... types)

			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// When a Class is passed, the method is looked up on that class and invoked with the Class
		// as receiver, which Method.invoke ignores for static methods.
		Class<?> c = object instanceof Class ? (Class<?>) object : object.getClass();
		// A null types array selects the no-argument method and drops params.
		if (types != null) {
			Method method = c.getMethod(methodName, types);
			return method.invoke(object, params);
		} else {
			Method method = c.getMethod(methodName);
			return method.invoke(object);
		}
	}

	public static boolean resetProxy(Context context) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {
		// Clearing is expressed as an empty host with port 0 and an empty exclusion list, not as a
		// null proxy object.
		return setProxy(context, "", 0, "");
	}

	private static boolean sendProxyChangedIntent(Context ctx, String host, int port) {
		try {
			String proxyInfoName;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
			{
				LOGGER.debug("Build version ("+Build.VERSION.SDK_INT+") is KITKAT or earlier using 'android.net.ProxyProperties'");
				proxyInfoName = "android.net.ProxyProperties";
			} else {
				LOGGER.debug("Build version ("+Build.VERSION.SDK_INT+") is > KITKAT using 'android.net.ProxyInfo'");
				proxyInfoName = "android.net.ProxyInfo";
			}
				
			Class<?> proxyProperties = Class.forName(proxyInfoName);

			if (proxyProperties != null) {
				Constructor<?> proxyPropertiesConstructor = proxyProperties.getConstructor(String.class, int.class,
						String.class);
				if (proxyPropertiesConstructor != null) {
					proxyPropertiesConstructor.setAccessible(true);
					// The exclusion list is null here, whereas setProxy passes the caller's
					// exclude.
					Object proxySettings = proxyPropertiesConstructor.newInstance(host, port, null);

					Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
					intent.addFlags(536870912);
					intent.putExtra("proxy", (Parcelable) proxySettings);
					ctx.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			Log.e("ProxyMethod", "Exception sending Intent ", e);
		} catch (Error error) {
			Log.e("ProxyMethod", "Exception sending Intent ", error);
		}
		// Returns false on every path, whether or not the broadcast was sent, so the value carries
		// no outcome.
		return false;

	}

	/**
	 * set proxy with host,port
	 *
	 * @param context
	 * @param host
	 * @param port
	 * @return
	 */
	public static boolean setProxy(Context context, String host, int port, String exclude)

			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException {

		return setProxy_viaConnectivityManager_setGlobalProxy(context, host, port, exclude);

	}

	private static boolean setProxy_viaConnectivityManager_setGlobalProxy(Context ctx, String host, int port,
			String exclude) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {

		Class<?> connectivityClass = Class.forName("android.net.ConnectivityManager");

		String proxyInfoName;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
		{
			LOGGER.debug("Build version ("+Build.VERSION.SDK_INT+") is KITKAT or earlier using 'android.net.ProxyProperties'");
			proxyInfoName = "android.net.ProxyProperties";
		} else {
			LOGGER.debug("Build version ("+Build.VERSION.SDK_INT+") is > KITKAT using 'android.net.ProxyInfo'");
			proxyInfoName = "android.net.ProxyInfo";
		}
			
		Class<?> proxyProperties = Class.forName(proxyInfoName);

		if (connectivityClass != null && proxyProperties != null) {
			Constructor<?> proxyPropertiesConstructor = proxyProperties.getConstructor(String.class, int.class, String.class);

			if (proxyPropertiesConstructor != null) {
				proxyPropertiesConstructor.setAccessible(true);
				Object proxySettings = proxyPropertiesConstructor.newInstance(host, port, exclude);

				ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				// getDeclaredMethod finds setGlobalProxy only when ConnectivityManager itself
				// declares it with the chosen proxy class as parameter type; a failure inside the
				// call arrives wrapped in InvocationTargetException.
				connectivityClass.getDeclaredMethod("setGlobalProxy", proxyProperties).invoke(manager, proxySettings);
				// True only means the reflective call returned; nothing is read back to confirm
				// the setting.
				return true;
			}

		}
		return false;
	}

	@Override
	public ProxyResult disableProxy(Context context) {
		LOGGER.warn("disableProxy");
		ProxyResult result = new ProxyResult();
		try {
			result.Success = resetProxy(context);
		} catch (Exception e) {
			LOGGER.error("Can't unset proxy", e);
			result.Reason = e.getMessage();
			// Reflection wrappers such as InvocationTargetException may carry no message of their
			// own, so the cause's message is used instead.
			if (result.Reason == null && e.getCause() != null) {
				result.Reason = e.getCause().getMessage();
			}
		}
		return result;
	}

	@Override
	public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
		ProxyResult result = new ProxyResult();
		try {
			String currentSet = System.getProperty("http.proxyHost");
			String portStr = System.getProperty("http.proxyPort");
			if (host.equals(currentSet) && Integer.toString(port).equals(portStr)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
				}
				result.succeed("Proxy already set: ");
			} else {
				LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
				// If setProxy returns false, the result stays as constructed, with no reason set.
				if (setProxy(context, host, port, exclude)) {
					result.succeed(String.format("Global proxy set: %s:%d,%s", host, port, exclude));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Can't set proxy", e);
			result.Reason = e.getMessage();
			if (result.Reason == null && e.getCause() != null) {
				result.Reason = e.getCause().getMessage();
			}
		}
		return result;
	}

	@Override
	public ProxyResult getProxy(Context context) {
		ProxyResult result = new ProxyResult();
		try {
			String thisHost = System.getProperty("http.proxyHost");
			String thisPort = System.getProperty("http.proxyPort");
			String exclude = System.getProperty("http.nonProxyHosts");
			// Unset properties format as the text "null", so an unset proxy reads "null:null,
			// null".
			result.succeed(String.format("%s:%s,  %s", thisHost, thisPort, exclude));
		} catch (Exception e) {
			result.Reason = e.getMessage();
		}
		return result;
	}
}
