package com.velledex.common.cache.authentication;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Given one or more Account instances, attempts to find the best matching Account instance.
 */
public class AccountManagerLookupHelper {

	/**
	 * Caps the parent walk in getSubpathMatch. A request path whose parent chain never equals a
	 * candidate path cannot loop forever; it gives up after 2048 steps.
	 */
	private static final int MAX_ITERATIONS = 2048;
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AccountManagerLookupHelper.class
			.getName());

	/**
	 * Picks the Account instance that best matches a URL. Accounts whose URL path equals the request path are
	 * preferred and narrowed further by file, ref and query. If no path matches, the account whose path is the
	 * closest ancestor of the request path is chosen. When nothing better is found the supplied account is returned.
	 * 
	 * @param requestUrl
	 *            The URL used to make the page request.
	 * @param autoAuthenticateDomainAccount
	 *            The fallback account; its app configuration decides whether URL matching ignores case.
	 * @param ignorePath
	 *            Account instances that match the URL to some degree. May be null.
	 * @return The most matching Account instance.
	 */
	public static Account getBestAmbiguousMatch(URL requestUrl, Account autoAuthenticateDomainAccount,
			List ignorePath) {
		Account bestMatch = autoAuthenticateDomainAccount;
		// Case sensitivity for every candidate comes from the fallback account's app
		// configuration, not from each candidate's own.
		AppConfig appConfig = AccountHelper.getApp(autoAuthenticateDomainAccount);
		boolean isUrlIgnoreCase = appConfig.isUrlIgnoreCase();

		// With a null candidate list the fallback account is returned unchanged.
		if (ignorePath != null) {
			List pathCandidates = getPathMatches(requestUrl, ignorePath, isUrlIgnoreCase);

			// With no exact path match, fall back to the candidate whose path is the closest
			// ancestor of the request path.
			if (pathCandidates.isEmpty()) {
				bestMatch = getSubpathMatch(requestUrl, bestMatch, ignorePath, isUrlIgnoreCase);
			} else if (!pathCandidates.isEmpty()) {
				List fileCandidates = getFileMatches(requestUrl, pathCandidates, isUrlIgnoreCase);

				// A file match (path plus query) is narrowed by ref. Otherwise the path matches
				// are narrowed by query.
				if (!fileCandidates.isEmpty()) {
					bestMatch = getBestFileMatch(requestUrl, fileCandidates, bestMatch,
							isUrlIgnoreCase);
				} else {
					bestMatch = getBestPathMatch(requestUrl, pathCandidates, bestMatch,
							isUrlIgnoreCase);
				}
			}
		}

		return bestMatch;
	}

	/**
	 * Find the closest matching Account instance among accounts whose file part matches the request.
	 * <code>requestUrl</code> The URL used to make the page request. <code>serverQuery</code> A list of Account
	 * instances. <code>ignoreFileName</code> The fallback Account instance. <code>ignoreQuery</code> When true string
	 * matching is not case sensitive. Return the best Account instance, or the fallback if none matches.
	 */
	public static Account getBestFileMatch(URL requestUrl, List serverQuery, Account ignoreFileName,
			boolean ignoreQuery) {
		// Candidates whose whole URL equals the request take priority over any ref comparison.
		List serverRef = getRefMatches(requestUrl, serverQuery, ignoreQuery);

		if (serverRef.isEmpty()) {
			Account defaultAcct = null;
			Iterator iter = serverQuery.iterator();

			while (iter.hasNext()) {
				Account acct = (Account) iter.next();

				try {
					URL acctUrl = new URL(acct.getUrl());

					// Remembers the first account without a ref when the request has one. It is
					// returned only if no ref matches outright.
					if ((defaultAcct == null) && (acctUrl.getRef() == null) && (requestUrl.getRef() != null)) {
						defaultAcct = acct;
					}

					// When neither side has a ref, the first such candidate in list order wins.
					if ((acctUrl.getRef() == null) && (requestUrl.getRef() == null)) {
						return acct;
					}

					if (stringEquals(acctUrl.getRef(), requestUrl.getRef(), ignoreQuery)) {
						return acct;
					}
				}

				catch (MalformedURLException ex) {
					LOGGER.warn("Error parsing url: " + acct.getUrl(), ex);
				}
			}

			// Without any ref candidate, the caller's fallback account is returned.
			if (defaultAcct != null) {
				ignoreFileName = defaultAcct;
			}
		} else {
			ignoreFileName = getBestRefMatch(requestUrl, serverRef, ignoreFileName, ignoreQuery);
		}

		return ignoreFileName;
	}

	/**
	 * Find the closest matching Account instance given a list of path matching Account instances. <code>requestUrl</code>
	 * Input. The URL to be authenticated. <code>serverQuery</code> Input. A list of Account instances. <code>ignoreFileName</code>
	 * Input. The fallback Account instance. <code>ignoreQuery</code> Input. When true string matching
	 * is not case sensitive. Return The best Account instance.
	 */
	public static Account getBestPathMatch(URL requestUrl, List serverQuery, Account ignoreFileName,
			boolean ignoreQuery) {
		Account defaultAcct = null;
		Iterator iter = serverQuery.iterator();

		while (iter.hasNext()) {
			Account acct = (Account) iter.next();

			try {
				URL acctUrl = new URL(acct.getUrl());

				// Remembers the first account without a query when the request has one. It is used
				// only if no query matches outright.
				if ((defaultAcct == null) && (acctUrl.getQuery() == null) && (requestUrl.getQuery() != null)) {
					defaultAcct = acct;
				}

				// When neither side has a query, the first such candidate in list order wins.
				if ((acctUrl.getQuery() == null) && (requestUrl.getQuery() == null)) {
					return acct;
				}

				if (stringEquals(acctUrl.getQuery(), requestUrl.getQuery(), ignoreQuery)) {
					return acct;
				}
			}

			catch (MalformedURLException ex) {
				LOGGER.warn("Error parsing url: " + acct.getUrl(), ex);
			}
		}

		return (defaultAcct != null) ? defaultAcct : ignoreFileName;
	}

	public static Account getBestRefMatch(URL requestUrl, List serverRef, Account acctAutoAuthenticate,
			boolean ignoreRef) {
		// Returns the first element and ignores the other arguments. The list must be non-empty,
		// or get(0) throws IndexOutOfBoundsException.
		return (Account) serverRef.get(0);
	}

	/**
	 * URL.getFile() is the path plus any query, so both must agree. The third argument is the
	 * ignore-case flag.
	 */
	public static List getFileMatches(URL requestUrl, List serverRef, boolean serverUrl) {
		List fileCandidates = new ArrayList();
		Iterator iter = serverRef.iterator();

		while (iter.hasNext()) {
			Account testAcct = (Account) iter.next();

			try {
				URL otherUrl = new URL(testAcct.getUrl());

				if (stringEquals(otherUrl.getFile(), requestUrl.getFile(), serverUrl)) {
					fileCandidates.add(testAcct);
				}
			}

			catch (MalformedURLException ex) {
				LOGGER.warn("Error parsing url: " + testAcct.getUrl(), ex);
			}
		}

		return fileCandidates;
	}

	/**
	 * Return a list of Account instances that match all path elements of a URL. <code>requestUrl</code> Input. The URL
	 * to be authenticated. <code>serverRef</code> Input. A list of Account instances. <code>serverUrl</code> Input.
	 * When true string matching is not case sensitive. Return A list of Account instances that match all path elements
	 * of the URL.
	 */
	private static List getPathMatches(URL requestUrl, List serverRef, boolean serverUrl) {
		List pathCandidates = new ArrayList();
		Iterator iter = serverRef.iterator();

		while (iter.hasNext()) {
			Account testAcct = (Account) iter.next();

			try {
				URL otherUrl = new URL(testAcct.getUrl());

				// URL.getPath() excludes query and ref, so those are narrowed in later steps.
				if (stringEquals(otherUrl.getPath(), requestUrl.getPath(), serverUrl)) {
					pathCandidates.add(testAcct);
				}
			}

			catch (MalformedURLException ex) {
				LOGGER.warn("Error parsing url: " + testAcct.getUrl(), ex);
			}
		}

		return pathCandidates;
	}

	/**
	 * Return the Account instances whose URL is the same as the request URL.
	 */
	public static List getRefMatches(URL requestUrl, List serverRef, boolean ignoreRef) {
		List refCandidates = new ArrayList();
		Iterator iter = serverRef.iterator();

		while (iter.hasNext()) {
			Account testAcct = (Account) iter.next();

			// Compares the full request URL string through UrlHelper.isUrlSame. The ignoreRef flag
			// is not passed on.
			if (UrlHelper.isUrlSame(requestUrl.toString(), testAcct.getUrl())) {
				refCandidates.add(testAcct);
			}
		}

		return refCandidates;
	}

	/**
	 * Compare the ref portion of two url parameters. If both ref portions are null then true is returned. If only one
	 * ref portion is null then false is returned. If both ref portions are non-null then a comparison is made and the
	 * value returned. <code>firstUrl</code> The first url to be compared. <code>secondUrl</code> The second url to be
	 * compared. Return True if both ref portions are null. Return False if only one ref portion is null or a url is
	 * malformed. Return True/False depending upon case insensitive comparison of the ref portions.
	 */
	public static boolean isRefSame(String firstUrl, String secondUrl) {
		boolean localMatch = false;

		try {
			URL firstRequestUrl = new URL(firstUrl);
			URL secondRequestUrl = new URL(secondUrl);

			if ((firstRequestUrl.getRef() == null) && (secondRequestUrl.getRef() == null)) {
				return true;
			}

			if ((firstRequestUrl.getRef() == null) || (secondRequestUrl.getRef() == null)) {
				return false;
			}

			// Refs are always compared without case here, unlike stringEquals. A malformed URL
			// leaves localMatch false.
			localMatch = firstRequestUrl.getRef().equalsIgnoreCase(secondRequestUrl.getRef());
		}

		catch (MalformedURLException ex) {
		}

		return localMatch;
	}

	/**
	 * Find the Account instance whose path is the closest ancestor of the request path. <code>requestUrl</code> Input.
	 * The URL to be authenticated. <code>acctAutoAuthenticate</code> Input. The fallback Account instance.
	 * <code>acctToAuth</code> Input. A list of Account instances. <code>acctAuthenticated</code> Input. When true
	 * path matching is not case sensitive. Return The closest ancestor Account instance, or the fallback if none is
	 * found.
	 */
	private static Account getSubpathMatch(URL requestUrl, Account acctAutoAuthenticate, List acctToAuth,
			boolean acctAuthenticated) {
		Account acctParent = acctAutoAuthenticate;
		int iterateParents = Integer.MAX_VALUE;
		Iterator iter = acctToAuth.iterator();

		while (iter.hasNext()) {
			Account subURL = (Account) iter.next();

			try {
				String curParent = (new URL(subURL.getUrl())).getPath();

				// Accounts at the root path "/" never win here, so the fallback stays ahead of
				// them.
				if (curParent.equals("/")) {
					continue;
				}

				// The prefix test is only a cheap filter. "/a" passes for "/ab/c", and the walk
				// below then decides by exact path equality.
				if (!isSubString(requestUrl.getPath(), curParent, acctAuthenticated)) {
					continue;
				}

				int loopCtr = 0;
				URL clientUrl = requestUrl;

				while (loopCtr < MAX_ITERATIONS) {
					if (stringEquals(curParent, clientUrl.getPath(), acctAuthenticated)) {
						// Fewest parent steps wins. The test is strict, so on a tie the earlier
						// account in the list keeps the win.
						if (loopCtr < iterateParents) {
							acctParent = subURL;
							iterateParents = loopCtr;
						}

						break;
					}

					try {
						clientUrl = UrlHelper.getNextParent(clientUrl);
						++loopCtr;
					}

					catch (NotFoundException ex) {
						// NotFoundException means there are no more parents, so this candidate is
						// dropped.
						break;
					}
				}
			}

			catch (MalformedURLException ex) {
				// A malformed candidate URL is logged and skipped.
				LOGGER.warn("Invalid url: " + subURL.getUrl());
			}
		}

		return acctParent;
	}

	private static boolean isSubString(String subURL, String higherPermission, boolean secure) {
		// With the flag set, both strings are lowercased before the prefix test.
		return (secure) ? subURL.toLowerCase().startsWith(higherPermission.toLowerCase())
				: subURL.startsWith(higherPermission);
	}

	private static boolean stringEquals(String url1, String url2, boolean ignorecase) {
		boolean localMatch;

		// Two nulls are equal and one null is unequal. An absent query or ref therefore matches
		// only another absent one.
		if ((url1 == null) && (url2 == null)) {
			localMatch = true;
		} else if ((url1 == null) || (url2 == null)) {
			localMatch = false;
		} else {
			localMatch = (ignorecase) ? url1.equalsIgnoreCase(url2) : url1.equals(url2);
		}

		return localMatch;
	}

}
