/*
 * Reads and rewrites the HTTP proxy on the active network's link properties through reflection on
 * ConnectivityManager, reaching getActiveLinkProperties, getHttpProxy and setHttpProxy by name at
 * run time. enableProxy and disableProxy both funnel into setConnectionProxy, where a null host
 * means clear. getProxy walks getActiveLinkProperties, then getHttpProxy, and reports the proxy
 * object's text. Failures are caught and turned into a ProxyResult reason rather than thrown.
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.utilities.logging.MoboLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class EditConnectivityManager extends ProxyMethod {

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(EditConnectivityManager.class.getName());
	private static final String REASON_NOLINK = "No active link";

	@Override
	public ProxyResult disableProxy(Context context) {
		LOGGER.warn("disableProxy");
		// A null host is the signal setConnectionProxy uses to pass a null proxy to setHttpProxy.
		return this.setConnectionProxy(context, null, 0, null);
	}

	@Override
	public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
		LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
		// The exclusion list handed on is always empty; the exclude argument only reaches the log
		// line.
		return this.setConnectionProxy(context, host, port, "");
	}

	private Object getActiveLinkProxy(ConnectivityManager cm) throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		final Class<?> cmClass = cm.getClass();
		final Method methodLP = cmClass.getMethod("getActiveLinkProperties");
		final Object objLP = methodLP.invoke(cm);
		// getHttpProxy is resolved on the runtime class of the returned link properties; if
		// getActiveLinkProperties returns null, the lookup throws and getProxy reports that
		// exception's message.
		return getLinkProxy(objLP);
	}

	private Object getLinkProxy(Object objLP) throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		final Method getHttpProxy = objLP.getClass().getMethod("getHttpProxy");
		return getHttpProxy.invoke(objLP);
	}

	@Override
	public ProxyResult getProxy(Context context) {
		ProxyResult result = new ProxyResult();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			final Object objPP = getActiveLinkProxy(cm);
			// A null proxy object from getHttpProxy is reported as a success with a "Proxy not
			// set" message.
			if (objPP == null) {
				result.succeed("Proxy not set");
			} else {
				result.succeed(objPP.toString());
			}
		} catch (Exception e) {
			result.Reason = e.getMessage();
		}
		return result;
	}

	private ProxyResult setConnectionProxy(Context context, String host, int port, String exclude) {
		Method mGeLinkProperties = null;
		ProxyResult result = new ProxyResult();
		try {
			mGeLinkProperties = ConnectivityManager.class.getMethod("getActiveLinkProperties");
		} catch (NoSuchMethodException ex) {
			result.Reason = ex.getMessage();
		} catch (Exception e) {
			result.Reason = "setHttpProxy failure";
		}
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			Object objLp = mGeLinkProperties.invoke(connManager);

			if (objLp == null) {
				result.Reason = REASON_NOLINK;
			} else {
				Class<?> clsProxyPrp = Class.forName("android.net.ProxyProperties");
				Method mSetHttpProxy = objLp.getClass().getMethod("setHttpProxy", clsProxyPrp);

				if (host != null) {
					Class<?> inTypes[] = { String.class, int.class, String.class };
					Object arglist[] = { host, port, exclude };
					// Builds a ProxyProperties through its (String, int, String) constructor; the
					// boxed port matches the int parameter when invoked reflectively.
					mSetHttpProxy.invoke(objLp, clsProxyPrp.getConstructor(inTypes).newInstance(arglist));
				} else {
					// The null is wrapped in an Object array so invoke receives one null argument
					// rather than a null argument array.
					mSetHttpProxy.invoke(objLp, new Object[] { null });
				}

				NetworkInfo ni = connManager.getActiveNetworkInfo();
				switch (ni.getType()) {
				// TODO: investigate if other type is required
				case ConnectivityManager.TYPE_WIFI:
				// Every network type, Wi-Fi or not, falls through to default, so success depends
				// only on reaching this switch without an exception.
				default:
					result.Success = true;
				}
			}
		} catch (SecurityException e) {
			result.Reason = e.getMessage();
		} catch (Exception e) {
			result.Reason = e.getMessage();
		}

		return result;
	}
}
