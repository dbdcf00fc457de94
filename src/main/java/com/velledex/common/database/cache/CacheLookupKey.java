package com.velledex.common.database.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheLookupConfig;
import com.velledex.common.config.CachedRequestFilterAPI;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.ApacheDigestUtils;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.net.UrlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.apache.log4j.Logger;

// class encapsulating the processing of finding the right key with which
// to lookup or store response contents in the cache. Really we're just
// building a hash
public class CacheLookupKey {
	/**
	 * The digest is computed once here; toString returns it.
	 */
	public CacheLookupKey(Account acct, String hrefRaw, HttpRequest request,
			String username, AppConfig appCfg)
			throws NoSuchAlgorithmException {
		this._digest = hashLookupParams(acct, hrefRaw, request, username, appCfg);
	}

	private void append(String what) {
		// Uppercasing makes URI, method, username and headers case-insensitive in the key.
		_md.update(what.toUpperCase().getBytes());
	}

	private void appendHostPort(String url) {
		try {
			URL urlObj = new URL(url);
			append(urlObj.getHost() + ":" + urlObj.getPort());
		}
		catch (MalformedURLException e) {
			_logger.error("Bad URL given: " + url, e);
		}
	}

	/**
	 * The order of the appends fixes the key. Reordering changes every key, so existing cache
	 * entries stop matching.
	 */
	private String hashLookupParams(Account acct, String hrefRaw, HttpRequest request,
			String username, AppConfig appCfg) {
		String cacheLookupKey;

		HttpHeaders filteredHeaders = null;

		// work on a copy so the filters leave the original request alone
		HttpRequest filteredRequest = request;
		try {
			filteredRequest = new HttpRequest(request.getHeadersString());
			filteredRequest.setBody(request.getBody());
		}
		catch (ParseException e1) {
			assert false;
		}

		final GlobalConfig global = MoboConfigInstance.get().getGlobal();

		try {
			CachedRequestFilterAPI filter = null;
			// Any method other than GET goes through the body-aware filter.
			if (filteredRequest.getRequestLine().getMethod()
					.equalsIgnoreCase("GET"))
				filter = appCfg.getCache().getGetConfig(
						appCfg.isUrlIgnoreCase(),
						filteredRequest.getRequestLine().getUri(),
						filteredRequest.getHeadersString());
			else {
				assert filteredRequest.getBody() != null;
				filter = appCfg.getCache().getPostConfig(
						appCfg.isUrlIgnoreCase(),
						filteredRequest.getRequestLine().getUri(),
						filteredRequest.getHeadersString(),
						filteredRequest.getBodyString());
			}

			filteredRequest = filter.apply(filteredRequest);

			// When no filter is configured (NotFoundException), filteredHeaders stays null and is
			// cloned below from the unfiltered request.
			filteredHeaders = filteredRequest.getHeaders();
		}
		catch (NotFoundException e) {
		}
		catch (ParseException e) {
			_logger.error(
					"Unable to apply request filter: "
							+ filteredRequest.getRequestLine(), e);
			filteredHeaders = null;
		}

		// Compute our md5 hash and add request specifics
		if (appCfg.isAllowHostPortInLookupKey()) {
			// only put host:port on if external to the site's URL
			if (!UrlHelper.isSameHost(acct.getUrl(), acct.getSiteAliasesPatterns(), hrefRaw))
				appendHostPort(hrefRaw);
		}
		else if (appCfg.isAllowHostPortInLookupKeySiteRoot()
				&& UrlHelper.hrefToFile(hrefRaw).equals("/")) {
			// otherwise only consider server when we are at root of application
			// and only put host:port on if external to the site's URL
			if (!UrlHelper.isSameHost(acct.getUrl(), acct.getSiteAliasesPatterns(), hrefRaw))
				appendHostPort(hrefRaw);
		}
		// request URI
		append(filteredRequest.getRequestLine().getUri());

		// username is added only if the account asks for it
		if (acct.isUsernameInLookupKey())
			append(username);

		// method (GET, PUT etc.)
		append(filteredRequest.getRequestLine().getMethod());

		// headers
		if (filteredHeaders == null)
			filteredHeaders = filteredRequest.getHeaders().clone();

		CacheLookupConfig lookupCfg = null;
		try {
			lookupCfg = appCfg.getCache().getCacheLookup();
		}
		catch (NotFoundException e) {
			// nothing found, take global definition
		}

		// App-level lookup config wins; the global one is used when the app has none.
		if (lookupCfg == null)
			lookupCfg = global.getCacheLookup();

		// now remove headers from consideration as required
		for (String headerName : lookupCfg.getFilteredHeaders())
			filteredHeaders.remove(headerName, false);

		// the Accept* headers are removed as otherwise multi-language
		// pages get cached multiple times (once for each language).
		// With multi-language caching only the headers listed below are
		// removed, so the remaining Accept* headers stay in the key.
		if (global.getMultiLanguageCache()) {
			// Accept-Language is not in this list, so with multi-language caching each language
			// keeps its own key.
			filteredHeaders.remove(HttpHeaderType.ACCEPT);
			filteredHeaders.remove(HttpHeaderType.ACCEPT_CHARSET);
			filteredHeaders.remove(HttpHeaderType.ACCEPT_ENCODING);
			filteredHeaders.remove(HttpHeaderType.ACCEPT_RANGES);
		}
		else {
			// Drops every header starting with "accept", including Accept-Language, so one entry
			// serves all languages.
			filteredHeaders.removeStartsWith("accept", false);
		}

		// UA-* and X-Android-* headers are kept in the request itself but
		// are left out of the lookup key.
		filteredHeaders.removeStartsWith("ua-", false);
		filteredHeaders.removeStartsWith("x-android-", false);

		// Body bytes are hashed as-is, so unlike the URI their case matters.
		if (filteredRequest.getBody() != null && filteredRequest.getBody().length > 0)
			_md.update(filteredRequest.getBody());

		append(filteredHeaders.toString());

		// digest() also resets _md. An MD5 digest is 16 bytes, which gives 32 hex characters.
		cacheLookupKey = makeHashString(_md.digest());

		stashLookupKeyData(filteredRequest.getRequestLine().getUri(), filteredHeaders, filteredRequest.getBody(), cacheLookupKey);

		return cacheLookupKey;
	}

	// returns the digest as lowercase hex digits
	private String makeHashString(byte[] digest) {
		// The static flag switches the encoding for every instance.
		return _hashStringOldMethod ? makeHashStringOld(digest) : ApacheDigestUtils.encodeHexString(digest);
	}

	// returns the digest as lowercase hex digits, two per byte
	private String makeHashStringOld(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// A negative byte is formatted as unsigned, so -1 becomes "ff".
			sb.append(String.format("%02x", b));
		}

		return sb.toString();
	}

	public static void setHashStringOldMethod(boolean trueFalse) {
		_hashStringOldMethod = trueFalse;
	}

	private void stashLookupKeyData(String uri, HttpHeaders filteredHeaders, byte[] filteredBody, String cacheLookupKey) {
		_filteredUrl = uri;

		// Headers and body are kept only for debugging; otherwise the getters return "".
		if (DebugHelper.IS_DEBUG || _logger.isDebugEnabled()) {
			_filteredHeaders = filteredHeaders.toString().replaceAll("\r\n", "\\r\\n");

			if (filteredBody != null) {
				String contentType = filteredHeaders.getValue(HttpHeaderType.CONTENT_TYPE);
				// Only form-encoded bodies are kept as text.
				if (contentType != null && contentType.matches("(?i).*application/x-www-form-urlencoded.*")) {
					_filteredBody = (new String(filteredBody)).replaceAll("\r\n", "\\r\\n");
				}
			}
		}
	}

	public String getFilteredBody() {
		return _filteredBody != null ? _filteredBody : "";
	}

	public String getFilteredHeaders() {
		return _filteredHeaders != null ? _filteredHeaders : "";
	}

	public String getFilteredUrl() {
		// Always set once the constructor has finished.
		assert _filteredUrl != null;
		return _filteredUrl;
	}

	@Override
	public String toString() {
		return _digest;
	}

	private String _digest;
	private static boolean _hashStringOldMethod = false;

	private String _filteredUrl;
	private String _filteredHeaders;
	private String _filteredBody;

	/**
	 * Field initializers run before the constructor body, so _md is ready for hashLookupParams.
	 * getInstance throwing NoSuchAlgorithmException is why the constructor declares it.
	 */
	private final MessageDigest _md = MessageDigest.getInstance("md5");

	private static final Logger _logger = MoboLogger.INSTANCE
			.getLogger(CacheLookupKey.class.getName());

}
