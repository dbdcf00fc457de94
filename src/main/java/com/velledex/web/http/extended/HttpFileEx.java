/*
 * Extends HttpFile so that each new instance also gets proxy user and password from stored
 * preferences. Every constructor first runs the matching superclass constructor and then applies
 * credentials. Five constructors read the first locally stored preferences object, and the one
 * that takes a Preferences uses that object instead. Missing preferences or missing proxy values
 * are skipped silently. Any other failure while reading the local store becomes an
 * IllegalStateException, unless the JUnit property is set or the static requirement flag has been
 * turned off.
 */
package com.velledex.web.http.extended;

import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.servers.LocalPreferencesManager;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpFile;
import com.velledex.web.http.HttpFileAPI;
import com.velledex.web.http.HttpRequest;

import java.net.MalformedURLException;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class HttpFileEx extends HttpFile implements HttpFileAPI {

	private static Logger LOGGER = MoboLogger.INSTANCE.getLogger(HttpFileEx.class.getName());
	
	/**
	 * True only when the system property mobo.isjunit equals "true", ignoring case; it is read
	 * once at class load, so setting the property later has no effect.
	 */
	private static boolean IS_JUNIT = false;
	
	static {
		String prop = System.getProperty("mobo.isjunit");
		if (prop != null && prop.equalsIgnoreCase("true"))
			IS_JUNIT = true;
	}
	/**
	 * Shared by all instances; it starts true and is changed only through
	 * setRequirePreferencesObject.
	 */
	private static boolean _requirePreferencesObject;
	
	static {
		_requirePreferencesObject = true;
	}

	public HttpFileEx() {
		super();
		setProxyCredentials();
	}

	public HttpFileEx(String urlPath) throws MalformedURLException {
		super(urlPath);
		setProxyCredentials();
	}

	public HttpFileEx(String urlPath, String fileName, HttpRequest request)
			throws MalformedURLException {
		super(urlPath, fileName, request);
		setProxyCredentials();
	}

	public HttpFileEx(String urlPath, String fileName, String filePath,
			byte[] fileContents) throws MalformedURLException, ParseException {
		super(urlPath, fileName, filePath, fileContents);
		setProxyCredentials();
	}

	/**
	 * Uses the given prefs directly instead of the local store; a null prefs leaves proxy auth
	 * unset.
	 */
	public HttpFileEx(String host, String filePath, String headerLine,
			byte[] headerBytes, Preferences prefs) 
					throws MalformedURLException, ParseException {
		super(host, filePath, headerLine, headerBytes);
		setProxyCredentials(prefs);
	}

	public HttpFileEx(Element httpFileElement) throws NotFoundException, MalformedURLException {
		super(httpFileElement);
		setProxyCredentials();
	}

	private void setProxyCredentials() {
		try {
			Preferences prefs = 
				LocalPreferencesManager.getInstance().getFirst(null);
			setProxyCredentials(prefs);
		}
		catch (NotFoundException e) {
			// This just means that there were no preferences
			// saved locally.  Just skip it.
		}
		catch (Exception e) {
			// Both conditions must hold to throw; under JUnit, or after
			// setRequirePreferencesObject(false), the error is swallowed and the object is built
			// without proxy credentials.
			if (!IS_JUNIT && (_requirePreferencesObject)) {
				LOGGER.info("Error reading preferences");
				throw new IllegalStateException("Unexpected error reading prefs", e);
			}
		}
	}

	private void setProxyCredentials(Preferences prefs) {
		if (prefs != null) {
			try {
				// A NotFoundException from either getter skips setProxyAuth, so user and password
				// are set together or not at all.
				setProxyAuth(prefs.getProxyUser(), prefs.getProxyPass());
			}
			catch (NotFoundException e) {
				// This just means that this preferences object
				// doesn't contain any values.  Just skip it.
			}
		}
	}
	
	/**
	 * Static, so it changes behaviour for every later construction in the JVM.
	 */
	public static void setRequirePreferencesObject(boolean requirePreferences) {
		_requirePreferencesObject = requirePreferences;
	}
}
