/*
 * Picks which stored Account applies to a URL and user, and keeps the account lists and statuses
 * that this picking reads. startSession fills a session-wide cache from the account manager,
 * registers accounts whose host and port match the session, and records the session URL;
 * endSession undoes the registration. The getBestMatch overloads take accounts from the session
 * cache, or from a per-connection cache when the session cache is empty, and then use either
 * domain matching or a ranked search. That search runs up to three user-matching passes, and each
 * pass tries exact URL, longest path prefix, subdomain and host/port matching in turn.
 * Password-validation callbacks gather cached accounts that need the new password and write them
 * back through the account manager. All of this state lives in one lazily created singleton
 * instance.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.connectivity.RemoteConnectStatusServer;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.accounts.AccountManagerDomainMatcher;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.accounts.AccountTemplateMatcher;
import com.velledex.common.database.cache.NoncachedUrlAPI;
import com.velledex.common.database.cache.SessionUrls;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.net.UrlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AccountManagerLookup implements AccountManagerLookupAPI
{
    /**
     * Also used by the nested SessionAccountCache to log account URLs it cannot parse.
     */
    static final Logger _logger = MoboLogger.INSTANCE.getLogger(AccountManagerLookup.class.getName());
    /**
     * Created on first getInstance call and dropped by uninitialize.
     */
    private static AccountManagerLookup _instance = null;        
    /**
     * Account arrays keyed by connection uid. They are read only when the session cache holds no
     * accounts, and disconnect removes the entry.
     */
    private final ConnectionAccountCache _connectionAccountCache = new ConnectionAccountCache();    
    /**
     * When its account array is non-null, it takes precedence over the connection cache in
     * getBestMatch, getMatchesHostPort and hasMatchHostPort.
     */
    private final SessionAccountCache _sessionAccountCache = new SessionAccountCache();
    
    /**
     * Maps account uid to a Boolean status. Every loadSessionAccounts call empties it, and it is
     * read and written only inside synchronized instance methods.
     */
    private final Map _sessionAccountStatuses = new HashMap();
    
    /**
     * Holds the USERNAME environment value once getLoginUser(false) has read a non-null value.
     */
    private static String _loginUser; 
    /**
     * Filled by startSession and emptied per referring URL by endSession. It is passed along to
     * getBestMatchHelper calls made on this instance.
     */
    ExtendedMatchAccounts _extendedMatchAccounts = new ExtendedMatchAccounts();
    /**
     * Account store used for all queries and updates; uninitialize sets it to null on the old
     * instance.
     */
    private ObjectManagerAPI _acctMgr = LocalAccountManager.getInstance();

    /**
     * @velledex.designpatterns Singleton
     */
    private AccountManagerLookup()
    {
        super();
    }

    /**
     * Registers, under this connection and referring URL, only those accounts whose URL or site
     * aliases match host and port.
     */
    private void activateExtendedMatch(Long connectUid, String referringUrl, Account[] accts, String host, int port)
    {
        _extendedMatchAccounts.addExtendedMatchUrlAccounts(connectUid, referringUrl, getExtendedMatchAccounts(accts, host, port));
    }
    
    /**
     * Removes the referring URL's registration and this connection's uid from every account that
     * registration listed.
     */
    private void deactivateExtendedMatch(Long connectUid, String referringUrl)
    {
       _extendedMatchAccounts.removeExtendedMatchUrlAccounts(connectUid, referringUrl);
    }

    /**
     * pref is not null
     */
    public static Account getBestMatchHelper(String user, String url, Account[] accts, ExtendedMatchAccounts extendedAccounts, Preferences pref)
    {   
        return getBestMatchHelper(user, url, accts, extendedAccounts, pref, null);
    }
    
    /**
     * Runs the exact-user pass first, then the fallback pass if global config allows it, then the
     * default pass, and returns the first non-null result. For a non-empty user the default pass
     * applies the same user test as the exact pass, so it widens the search only when user is null
     * or empty; for example, user "" in the exact pass accepts only accounts whose user is the
     * same as "", while the default pass accepts every account. With a null cache, host and domain
     * tests read each account's raw URL string.
     */
    public static Account getBestMatchHelper(String user, String url, Account[] accts, ExtendedMatchAccounts extendedAccounts, Preferences pref, SessionAccountCache cache)
    {
        // pref is dereferenced only if this exact pass finds nothing, because useFallback reads
        // it.
        Account matchAcct = getBestMatchHelperEx(user, url, accts, extendedAccounts, UserMatchType.EXACT, cache);

        if (matchAcct == null)
        {
            if (useFallback(pref))
            {
                matchAcct = getBestMatchHelperEx(user, url, accts, extendedAccounts, UserMatchType.FALLBACK, cache);
            }
        }

        if (matchAcct == null)
        {
            matchAcct = getBestMatchHelperEx(user, url, accts, extendedAccounts, UserMatchType.DEFAULT, cache);
        }

        return matchAcct;
    }

    /**
     * Tries four strategies in order and stops at the first that yields an account: an exact URL
     * match or the longest path prefix, then subdomain matching, then host/port matching. Null
     * accts or url, or a url that cannot be parsed, yields null.
     */
    private static Account getBestMatchHelperEx(String user, String url, Account[] accts, ExtendedMatchAccounts extendedAccounts, UserMatchType type, SessionAccountCache cache)
    {
        Account bestMatch = null;
        
        if (accts != null && url != null)
        {
            int bestMatchLength = 0;

            try
            {
                // Collects every candidate with a positive path match so ties between prefixes can
                // be resolved after the loop.
                List ambiguousMatches = new ArrayList();
                URL urlObj = new URL(url);
                boolean isSameSiteUrlFound = false;

                // A candidate must be enabled with a positive cache max, must pass this pass's
                // user test, must match host and port, and must satisfy
                // AccountHelper.isAccountUrl.
                for (Account curAcct : accts)
                {
                    if (!isAccountUsable(curAcct))
                    {
                        continue;
                    }

                    if (!isUserMatch(type, user, curAcct))
                    {
                        continue;
                    }
                        
                    if (!matchHostPortHelper(curAcct, urlObj, cache) || !AccountHelper.isAccountUrl(curAcct, url))
                    {
                        continue;
                    }

                    // An identical URL, with site aliases considered and the same reference part,
                    // wins at once; the break skips both prefix ranking and ambiguity resolution.
                    if (UrlHelper.isUrlSame(curAcct.getUrl(), curAcct.getSiteAliasesPatterns(), url) &&
                        AccountManagerLookupHelper.isRefSame(curAcct.getUrl(), url))
                    {
                        bestMatch = curAcct;
                        isSameSiteUrlFound = true;
                        break;
                    }

                    int match = getUrlMatchLength(curAcct, url);

                    if (match > 0)
                    {
                        ambiguousMatches.add(curAcct);
                    }

                    // The strict comparison keeps the earlier account when two accounts have equal
                    // path lengths.
                    if (match > bestMatchLength)
                    {
                        bestMatchLength = match;
                        bestMatch = curAcct;
                    }
                }

                // Ambiguity resolution is needed only when at least two prefix candidates exist
                // and no exact URL was found.
                if (bestMatch != null && !isSameSiteUrlFound && ambiguousMatches.size() > 1)
                {
                    bestMatch = AccountManagerLookupHelper.getBestAmbiguousMatch(urlObj, bestMatch, ambiguousMatches);
                }

                // Subdomain matching is tried only after no prefix match exists, so a deeper path
                // match always outranks a domain match.
                if (bestMatch == null)
                {
                    // allow partial match to domains
                    for (int jj = 0; jj < accts.length; ++jj)
                    {
                        Account curAcct = accts[jj];

                        // Requires that host/port does not match, so this pass covers accounts on
                        // a different host of the same domain; the app must also allow subdomains,
                        // and the first account found in array order is chosen.
                        if (isAccountUsable(curAcct) && AccountManagerLookup.ExtendedMatchAccounts.doesAccountAllowSubdomainMatch(curAcct)
                            && isUserMatch(type, user, curAcct) && !matchHostPortHelper(curAcct, urlObj, cache) && isDomainMatchHelper(urlObj, curAcct, cache))
                        {
                            bestMatch = curAcct;

                            break;
                        }
                    }
                }

                // Host/port pass for accounts whose match config enables host-port matching; it
                // does not require AccountHelper.isAccountUrl.
                if (bestMatch == null)
                {
                    // check alternate host matching
                    for (int jj = 0; jj < accts.length; ++jj)
                    {
                        Account curAcct = accts[jj];

                        try
                        {
                            // There is no break, so when several accounts qualify, the last one in
                            // array order is chosen. A NotFoundException from the config lookup
                            // skips only that account.
                            if (isAccountUsable(curAcct) && AccountManagerLookup.ExtendedMatchAccounts.doesAccountAllowHostPortMatch(curAcct, url) && isUserMatch(type, user, curAcct))
                            {
                                if (!matchHostPortHelper(curAcct, urlObj, cache))
                                {
                                    continue;
                                }
                                else
                                {
                                    bestMatch = curAcct;
                                }
                            }
                        }
                        catch (NotFoundException nf)
                        {
                        }
                    }
                }            
            }
            catch (MalformedURLException ee)
            {
            }
        }

        return bestMatch;
    }

    
    /**
     * Offline-enabled preferences use the offline fallback flag; others use the online-only flag.
     */
    private static boolean useFallback(Preferences pref)
    {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();

        boolean fallback = pref.isOfflineEnabled() ? global.isAccountFallbackOfflineEnabled() : global.isAccountFallbackOnlineOnly();

        return fallback;
    }
    
    /**
     * Groups accounts by user and keeps the best match of each group, each group using a fresh,
     * empty extended-match registry. Groups with no match are left out. Result order follows
     * HashMap iteration, so callers must not rely on it.
     */
    public static List getBestMatches(Account[] accts, String url, Preferences pref)
    {
        List result = new LinkedList();
        
        Map map = sortAccountsByUser(accts);
       
        if(map != null)
        {
            Iterator iterator = map.entrySet().iterator();
            
            while(iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                String key = (String) entry.getKey();
                List values = (List) entry.getValue();
                                
                Account bestMatch = getBestMatchHelper(key, url, (Account[]) values.toArray(new Account[0]), new ExtendedMatchAccounts(), pref);
                
                if(bestMatch != null)
                {
                    result.add(bestMatch);
                }
            }
        }
        
        return result;
    }

    /**
     * Tries the request URL first, then the Referer header value when a request is present. A URL
     * that cannot be parsed yields null, and so does a null or empty accts.
     */
    public static Account getDomainAccountMatch(long connectUid, String user, String url, HttpRequest request, boolean acctStatus, boolean refreshCache, SessionUrls sessionUrl
                                                                              , Preferences pref, boolean checkPreviousAcct, NoncachedUrlAPI noncachedUrl, Account[] accts, SessionAccountCache sessionAccountCache)
    {
        Account acct = null;

        if (accts != null && accts.length > 0)
        {
            try
            {
                URL urlObj = new URL(url);

                acct = getDomainAccountMatch(urlObj, accts, sessionAccountCache);

                if (acct == null && request != null)
                {
                    @SuppressWarnings("deprecation")
                    String referringUrl = request.getHeaders().getValue(HttpHeaders.HttpHeaderType.REFERER);

                    acct = getDomainAccountMatch(new URL(referringUrl), accts, sessionAccountCache);
                }
            }
            catch (MalformedURLException ee)
            {
            }
        }

        return (acct);
    }
    
    /**
     * Returns the first account, in array order, with a positive cache max whose domain matches.
     * Unlike isAccountUsable, the enabled flag is not checked here.
     */
    private static Account getDomainAccountMatch(URL inUrl, Account[] accts, SessionAccountCache sessionAccountCache)
    {
    	// Callers check accts for null before calling, so this assertion holds on every path shown
    	// here.
    	assert accts != null;
    	
    	for (Account acct : accts)
        {
            if (acct.getCacheMax() > 0 && isDomainMatchHelper(inUrl, acct, sessionAccountCache))
            {
                return acct;
            }
        }
    	
    	return null;
    }

    /**
     * Returns an empty array, never null, when accts is null or nothing matches.
     */
    private Account[] getExtendedMatchAccounts(Account[] accts, String host, int port)
    {
        List acctList = new ArrayList();

        if (accts != null)
        {
            for (int ii = 0; ii < accts.length; ++ii)
            {
                Account curAcct = accts[ii];

                if (UrlHelper.matchHostPort(curAcct.getUrl(), curAcct.getSiteAliasesPatterns(), host, new Integer(port)))
                {
                    acctList.add(curAcct);
                }
            }
        }

        // The array is sized exactly to the list, so toArray fills it without creating another.
        Account[] accounts = (Account[]) acctList.toArray(new Account[acctList.size()]);

        return (accounts);
    }

    /**
     * Synchronization ensures concurrent first calls build only one instance.
     */
    public static synchronized AccountManagerLookupAPI getInstance()
    {
        if (_instance == null)
        {
            _instance = new AccountManagerLookup();
        }

        return (_instance);
    }

    /**
     * Passing true returns null, so account matchers built from the result get no login user.
     * Passing false reads USERNAME once and reuses it; if the variable is unset, the value stays
     * null and is read again on later calls.
     */
    private static synchronized String getLoginUser(boolean checkLoginUser)
    {
      if (checkLoginUser == true)
      {
         return(null);
      }

      if (_loginUser == null)
      {
          _loginUser = System.getenv("USERNAME");
      }

      return(_loginUser);
    }

    /**
     * Returns 0 unless url is a sub-path of the account URL or an alias under the app's case rule.
     * Otherwise it returns the account URL's path length, or 0 when that URL cannot be parsed. A
     * result of 0 means "not a candidate" to the ranking loop.
     */
    public static int getUrlMatchLength(Account acct, String url)
    {
        AppConfig app = AccountHelper.getApp(acct);
        int result = 0;

        if (UrlHelper.isSubPath(acct.getUrl(), acct.getSiteAliasesPatterns(), url, app.isUrlIgnoreCase()))
        {
            try
            {
                URL curUrl = new URL(acct.getUrl());
                String strPath = curUrl.getPath();

                result = strPath.length();
            }
            catch (MalformedURLException ee)
            {
            }
        }

        return (result);
    }

    public static boolean isAccountUrl(Account acct, String url, Preferences pref)
    {
        // Tests only this one account, under its own user, through the full three-pass search.
        Account curAcct = AccountManagerLookup.getBestMatchHelper(acct.getUser(), url, new Account[]{ acct }, new ExtendedMatchAccounts(), pref);
        boolean result = curAcct != null;

        return (result);
    }

    private static boolean isAccountUsable(Account acct)
    {
        // Cache max must be strictly positive; zero marks an account as unusable for matching.
        boolean result = acct.isEnabled() && acct.getCacheMax() > 0;
                    
        return (result);
    }

    private static boolean isDefaultUserMatch(String user, Account acct)
    {
        // A null or empty user accepts every account.
        boolean result = (user == null || user.equals("") || ClientCredentials.isUserSame(user, acct));

        return (result);
    }

    /**
     * Prefers the URL parsed in the session cache and falls back to the raw string for accounts
     * missing from that map, such as templates, accounts with unparseable URLs, or accounts not
     * loaded into the session.
     */
    private static boolean isDomainMatchHelper(URL inUrl, Account acct, SessionAccountCache sessionAccountCache)
    {
        boolean result = false;

        if (sessionAccountCache != null)
        {
            try
            {
                URL accountUrl = sessionAccountCache.getAccountURL(acct);

                result = UrlHelper.isDomainMatch(inUrl, accountUrl);
            }
            catch (NotFoundException nf)
            {
                result = UrlHelper.isDomainMatch(inUrl, acct.getUrl());
            }
        }
        else
        {
            result = UrlHelper.isDomainMatch(inUrl, acct.getUrl());
        }

        return (result);
    }

    private static boolean isExactUserMatch(String user, Account acct)
    {
        // A null user is compared as the empty string.
        boolean result = ClientCredentials.isUserSame(user == null ? "" : user, acct);
    
        return (result);
    }

    private static boolean isFallbackUserMatch(String user, Account acct)
    {
        // True only when the account has no user and the caller gave one. For example, account
        // user "" with request user "bob" matches, but account user "" with request user "" does
        // not.
        boolean result = (acct.getUser().length() == 0) && (user != null && user.length() != 0);
    
        return (result);
    }

    /**
     * Checks the account URL against both http and https forms of host:port at path "/". If either
     * URL cannot be built, the result is false.
     */
    private static boolean isSubdomainMatch(String acctUrl, String host, int port)
    {
        boolean domainMatch = true;
        
        try
        {
            domainMatch = UrlHelper.isDomainMatch(acctUrl, new URL("http", host, port, "/").toString()) ||
                          UrlHelper.isDomainMatch(acctUrl, new URL("https", host, port, "/").toString());
        }
        catch (MalformedURLException ee)
        {
            domainMatch = false;
        }
        
        return (domainMatch);    
    }

    private static boolean isUserMatch(UserMatchType type, String user, Account curAcct)
    {
        boolean result = false;
        
        if (type == UserMatchType.EXACT)
        {
            result = isExactUserMatch(user, curAcct);
        }
        else if (type == UserMatchType.FALLBACK)
        {
            result = isFallbackUserMatch(user, curAcct);
        }
        else
        {
            // UserMatchType has three constants, so anything that is not EXACT or FALLBACK
            // reaching here is DEFAULT.
            assert type == UserMatchType.DEFAULT;
            
            result = isDefaultUserMatch(user, curAcct);
        }
        
        return (result);
    }
    
    /**
     * All three branches compare host and effective port; they differ only in whether the account
     * URL comes from the session cache's parsed map or from the raw string.
     */
    private static boolean matchHostPortHelper(Account curAcct, URL urlObj, SessionAccountCache sessionAccountCache)
    {
        boolean result = false;
        
        if (sessionAccountCache != null)
        {
            try
            {
                URL accountUrl = sessionAccountCache.getAccountURL(curAcct);
                
                String host = urlObj.getHost();
                Integer urlPort = new Integer(urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort());
                
                result = UrlHelper.matchHostPort(accountUrl, curAcct.getSiteAliasesPatterns(), host, urlPort);
            }
            catch (NotFoundException nf)
            {
                String host = urlObj.getHost();
                Integer urlPort = new Integer(urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort());

                result = UrlHelper.matchHostPort(curAcct.getUrl(), curAcct.getSiteAliasesPatterns(), host, urlPort);
            }
        }
        else
        {
            String host = urlObj.getHost();
            Integer urlPort = new Integer(urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort());

            result = UrlHelper.matchHostPort(curAcct.getUrl(), curAcct.getSiteAliasesPatterns(), host, urlPort);
        }
        
        return (result);
    }

    /**
     * Sort the accounts into lists by user
     * 
     * @return map keyed by user, each value a list of that user's accounts
     */
    private static Map sortAccountsByUser(Account[] accts)
    {
        Map result = new HashMap();

        if (accts != null)
        {
            for (int ii = 0; ii < accts.length; ++ii)
            {
                Account acct = accts[ii];
                String acctUser = acct.getUser();
                // The put after add is needed only for a newly created list. Accounts keep their
                // input order within each user's list, and a null user becomes its own HashMap
                // key.
                List acctList = (List) result.get(acctUser);
                
                if (acctList == null)
                {
                    acctList = new LinkedList();
                }
    
                acctList.add(acct);
    
                result.put(acctUser, acctList);
            }
        }

        return result;
    }

    /**
     * After this, the next getInstance call builds a new instance with empty caches.
     */
    public static void uninitialize()
    {
        if (_instance != null)
        {
            _instance._acctMgr = null;
            _instance = null;
        }
    }
    
    public void clearSession()
    {
        // The cache's parsed URL map is cleared only when a non-null array is set, so its old
        // entries stay until the next load.
        _sessionAccountCache.setAccounts(null);
    }

    /**
     * Loads session accounts only when none are cached. Any exception is logged and not rethrown,
     * so the session cache may remain null.
     */
    public void connect(long connectUid, String referringUrl, Integer port, boolean checkLoginUser)
    {
        if (_sessionAccountCache.getAccounts() == null)
        {
            try
            {
                loadSessionAccounts(checkLoginUser);
            }
            catch (Exception ee)
            {
                _logger.error(ee);
            }            
        }
    }
    
    public synchronized void disconnect(long connectUid)
    {
        _connectionAccountCache.removeAccounts(connectUid);
    }

    /**
     * Resolves the URL recorded by startSession for this connection and falls back to referringUrl
     * when none was recorded or connectUid is null. The registration removed is the one stored
     * under that resolved URL.
     */
    public String endSession(Long connectUid, String referringUrl)
    {
        String actualUrl = referringUrl;
        
        if (connectUid != null)
        {
            actualUrl = SessionSet.getInstance().deleteSessionUrl(connectUid);
            actualUrl = actualUrl != null ? actualUrl : referringUrl;
        }
       
        deactivateExtendedMatch(connectUid, actualUrl);
        
        return actualUrl;
    }
    
    /**
     * Each account gets the new password, encrypted with the preference key, and is then saved.
     * The try wraps the whole loop, so the first store failure is logged and stops any remaining
     * accounts from being saved.
     */
    public void fixAccountPassword(List accounts, String user, String newPassword, Preferences pref)
    {
        try
        {
            if (pref != null && accounts != null)
            {
                Iterator iterAcct = accounts.iterator();
                
                while (iterAcct.hasNext())
                {
                    Account acct = (Account) iterAcct.next();

                    acct.setPw(newPassword, pref.getKey());

                    _logger.warn("Fixing password for acct: " + acct);

                    _acctMgr.updateObject(acct);
                }
            }
        }
        catch (RemoteException remoteException)
        {
            _logger.warn(remoteException);
        }
        catch (ObjectManagerException omException)
        {
            _logger.warn(omException);
        }
    }
    
    /**
     * Scans the session cache by uid first; on a miss, it asks the store for the first account
     * with that uid, filtered by the login user.
     */
    public Account getAccountByUid(int uid, boolean checkLoginUser) throws NotFoundException
    {
        if (_sessionAccountCache != null)
        {
            Account[] accts = _sessionAccountCache.getAccounts();

            if (accts != null)
            {
                for (int ii = 0; ii < accts.length; ++ii)
                {
                    if (accts[ii].getUid() == uid)
                    {
                        return (accts[ii]);
                    }
                }
            }
        }

        AccountManagerMatcher matcher = new AccountManagerMatcher(new Integer(uid), null, null, null, null, getLoginUser(checkLoginUser));

        // assume single match
        Account result = (Account)_acctMgr.getFirst(matcher);

        return (result);
    }

    /**
     * Tests each account on its own against referringUrl using acct's user. acct itself is always
     * included if it is among the accounts, even when it does not match. Accounts fetched from the
     * server when the session cache is empty are not stored in the cache.
     */
    public List getAccountMatches(Account acct, String referringUrl, Preferences pref, boolean checkLoginUser)
    {
        List result = new LinkedList();
        Account[] allAccts = _sessionAccountCache.getAccounts();
        
        if (allAccts == null)
        {
            try
            {
                allAccts = getServerAccounts(referringUrl, checkLoginUser);
            }
            catch (RemoteException e)
            {
                _logger.error("Error retrieving accounts", e);
            }
            catch (ObjectManagerException e1)
            {
                _logger.error("Error retrieving accounts", e1);
            }
        }
        
        if (allAccts != null)
        {
            for (int ii = 0; ii < allAccts.length; ++ii)
            {
                Account curAcct = allAccts[ii];
    
                Account matchAcct = getBestMatchHelper(acct.getUser(), referringUrl, new Account[]{ curAcct }, _extendedMatchAccounts, pref);
    
                if (matchAcct != null)
                {
                    result.add(matchAcct);
                }
                else if (curAcct.equals(acct))
                {
                    result.add(curAcct);
                }
            }
        }
        
        assert result.size() > 0;

        return (result);
    }
    
    /**
     * Returns the cached status unless none exists or refresh is set. On a remote or binding
     * failure it returns true without caching, so the next call queries again.
     */
    public synchronized boolean getAccountStatus(Account acct, boolean refresh)
    {
    	Boolean accountStatus = (Boolean) _sessionAccountStatuses.get(acct.getUid());
    	
    	if (accountStatus == null || refresh)
    	{
    		boolean status = true;
    		
    		try
    		{
    			status = RemoteConnectStatusServer.getInstance().getStatus(acct.getUid(), false);
    		}
    		catch (RemoteException remoteException)
    		{
    			return (status);
    		}
    		catch (NotBoundException notBoundException)
    		{
    			return (status);
    		}
    		
    		// The assignment also updates the local variable so the unboxed return below reflects
    		// the fresh status.
    		_sessionAccountStatuses.put(acct.getUid(), accountStatus = Boolean.valueOf(status));
    	}
    	
        return (accountStatus);    	
    }
    
    public Account[] getAccountTemplates()
    {
        // Asks the store for all accounts matching a template matcher built with true.
        Account[] result = (Account[])_acctMgr.getAll(new AccountTemplateMatcher(true));

        return(result);
    }

    /**
     * Loads session accounts when none are cached, then copies them into a new list so callers
     * cannot alter the cached array through the result.
     */
    public List getAllAccounts(boolean checkLoginUser)
    {
        Account[] allAccts = _sessionAccountCache.getAccounts();
        
        if (allAccts == null)
        {
            allAccts = loadSessionAccounts(checkLoginUser);
        }

        List result = new LinkedList();
        
        if (allAccts != null)
        {
            for (int ii = 0; ii < allAccts.length; ++ii)
            {
                result.add(allAccts[ii]);
            }
        }
        
        return (result);    
    }
    
    public Account getBestMatch(long connectUid, String url, SessionUrls sessionUrl, Preferences pref, boolean checkLoginUser, NoncachedUrlAPI noncachedUrl)
    {
        // Uses an empty user, no request, no status refresh and no cache refresh.
        Account acct = getBestMatch(connectUid, "", url, null, false, false, sessionUrl, pref, checkLoginUser, noncachedUrl);
        
        return (acct); 
    }

    public Account getBestMatch(long connectUid, String user, String url, HttpRequest request, boolean acctStatus, SessionUrls sessionUrl, Preferences pref, boolean checkLoginUser, NoncachedUrlAPI noncachedUrl)
    {
        Account acct = getBestMatch(connectUid, user, url, request, acctStatus, false, sessionUrl, pref, checkLoginUser, noncachedUrl);
        
        return (acct); 
    }
    
    /**
     * sessionCacheHit records where accts came from before any refresh. After a refresh that
     * started from the connection cache, matching therefore reads raw account URLs rather than the
     * session's parsed URLs.
     */
    public Account getBestMatch(long connectUid, String user, String url, HttpRequest request, boolean acctStatus, boolean refreshCache, SessionUrls sessionUrl, Preferences pref, boolean checkLoginUser, NoncachedUrlAPI noncachedUrl)
    {
        Account[] accts = null;
        boolean sessionCacheHit = false;
        
        if(_sessionAccountCache.getAccounts() != null)
        {
            accts = _sessionAccountCache.getAccounts(); 
            sessionCacheHit = true;
        }
        else
        {
            accts = _connectionAccountCache.getAccounts(connectUid);
        }
        
        if(refreshCache)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Refreshing accounts for url: " + url);
            }
            
            // A refresh replaces accts with a fresh store load, whatever source was chosen above.
            accts = loadSessionAccounts(checkLoginUser);
        }
        
        Account acct = null;
        
        // Domain mode skips the ranked search and the active-account handling below.
        if(MoboConfigInstance.get().getGlobal().isDomainAccountMatchMode())
        {
            acct = getDomainAccountMatch(connectUid, user, url, request, acctStatus, refreshCache, sessionUrl, pref, checkLoginUser, noncachedUrl, accts, (sessionCacheHit ? _sessionAccountCache : null)); 
        }
        else
        {
            acct = getBestMatchHelper(user, url, accts, _extendedMatchAccounts, pref, (sessionCacheHit ? _sessionAccountCache : null));
            
            // When the request URL matches nothing, the Referer header URL is tried as a second
            // chance.
            if (acct == null)
            {
                if (request != null && request.getHeaders() != null)
                {
                    @SuppressWarnings("deprecation")
                    String referringUrl = request.getHeaders().getValue(HttpHeaders.HttpHeaderType.REFERER);
    
                    if (referringUrl != null)
                    {
                        acct = getBestMatchHelper(user, referringUrl, accts, _extendedMatchAccounts, pref, (sessionCacheHit ? _sessionAccountCache : null));
                    }
                }
            }
            
            // A match found for a URL that sessionUrl recognizes as a previous session URL, with a
            // non-empty body considered, becomes the active account.
            if (acct != null && request != null)
            {
                boolean postContent = (request.getBody() != null && request.getBody().length > 0);
                
                if (sessionUrl.isPreviousSessionUrl(url, postContent))
                {
                    ActiveAccountSet.getInstance().setActiveAccount(acct);
                    
                    _logger.warn("getBestMatch: for url=" + url + " setting activeAccount=" + acct.toString());
                }
            }
            else
            {
            	// This branch also runs when a match was found but request is null, and it can
            	// then replace that match with the active account.
            	Account activeAcct = ActiveAccountSet.getInstance().getActiveAccount();
            	
            	if (activeAcct != null)
            	{
            		try
            		{
            			// The active account is used only when its status is false; acctStatus set
            			// to true forces a fresh status query first.
            			if (AccountManagerLookup.getInstance().getAccountStatus(activeAcct, acctStatus) == false)
            			{
                        	_logger.warn("getBestMatch: for url=" + url + " using activeAccount=" + activeAcct.toString());
                        	
            				acct = activeAcct;
            				
            				// do not allow an account to suck up other urls
            				if (noncachedUrl != null)
            				{
            					// The URL is recorded as noncached so it is not tied to the active
            					// account.
            					noncachedUrl.add(url);
            				}
            			}
            		}
                    catch (NotBoundException nbe)
                    {
                        _logger.info(nbe);
                    }
            	}
            }
        }
                
        return (acct);
    }

    /**
     * Delegates with an empty user.
     */
    public Account getBestMatch(String url, Preferences pref, boolean checkLoginUser) throws NotFoundException
    {
        String user = "";

        return (getBestMatch(user, url, pref, checkLoginUser));
    }

    /**
     * Uses the session cache when loaded, otherwise the store's URL matcher; when that finds
     * nothing, it retries with a domain matcher. NotFoundException is thrown only when both
     * searches fail.
     */
    public Account getBestMatch(String user, String url, Preferences pref, boolean checkLoginUser) throws NotFoundException
    {
        Account[] accts;
        
        if(_sessionAccountCache.getAccounts() != null)
        {
            accts = _sessionAccountCache.getAccounts();
        }
        else
        {
            accts = (Account[])_acctMgr.getAll(new AccountManagerMatcher(null, null, url, null, null, getLoginUser(checkLoginUser)));
        }

        Account acct = getBestMatchHelper(user, url, accts, _extendedMatchAccounts, pref);

        if (acct == null)
        {
            accts = (Account[])_acctMgr.getAll(new AccountManagerDomainMatcher(null, url, getLoginUser(checkLoginUser)));

            acct = getBestMatchHelper(user, url, accts, _extendedMatchAccounts, pref);
        }

        if (acct == null)
        {
            throw (new NotFoundException("Unable to find account for username = " + user + " url = " + url));
        }

        return (acct);
    }
    
    public Account[] getConnectionAccounts(long connectUid)
    {
        return _connectionAccountCache.getAccounts(connectUid);
    }
    
    /**
     * An account qualifies when it is usable and either its URL or an alias matches host:port
     * exactly, or it matches by domain under http or https.
     */
    public List getMatchesHostPort(long connectUid, String host, int port)
    {
        List result = new ArrayList();
        Account[] accts = null;
        
        if(_sessionAccountCache.getAccounts() != null)
        {
            accts = _sessionAccountCache.getAccounts();
        }
        else
        {
            accts = _connectionAccountCache.getAccounts(connectUid);
        }
        
        if (accts != null)
        {
            for (int ii = 0; ii < accts.length; ++ii)
            {
                Account curAcct = accts[ii];

                if (isAccountUsable(curAcct) && 
                    (UrlHelper.matchHostPort(curAcct.getUrl(), curAcct.getSiteAliasesPatterns(), host, new Integer(port)) ||
                     isSubdomainMatch(curAcct.getUrl(), host, port)))
                {
                    result.add(curAcct);
                }
            }
        }

        return (result);
    }
    
    /**
     * Asks the store for accounts matching the URL. Only when none come back does it try a
     * host/port query, keeping those accounts whose match config enables host-port matching. If
     * that query returns null, the first result, null or empty, is returned unchanged.
     */
    public Account[] getServerAccounts(String url, boolean checkLoginUser)
    {
       Account[] accts = null;

       AccountManagerMatcher o = new AccountManagerMatcher(null, null, url, null, null, getLoginUser(checkLoginUser),Boolean.TRUE);
       
       accts = (Account[])_acctMgr.getAll(o);

       if (accts == null || accts.length == 0)
       {
          // no URL/Path match so honor HostPort matches.
          try
          {
             URL urlObj = new URL(url);

             // The raw port is passed, so a URL without an explicit port queries with -1 rather
             // than the protocol default.
             AccountManagerMatcher hp = new AccountManagerMatcher(null, null, null, new AccountManagerMatcher.HostPort(urlObj.getHost(), new Integer(urlObj.getPort())), null, getLoginUser(checkLoginUser), Boolean.TRUE);
             Account[] hpAccounts = (Account[])_acctMgr.getAll(hp);

             // Was a match found?
             if (hpAccounts != null)
             {
                List qualifiedAccounts = new LinkedList();

                for (Account account : hpAccounts)
                {
                   try
                   {
                      AppConfig app = AccountHelper.getApp(account);
                      // The config lookup is repeated per account because each account may belong
                      // to a different app.
                      if (app.getCache().getAccountMatchConfig(account, app.isUrlIgnoreCase(), url, null, null).getHostPort())
                      {
                         qualifiedAccounts.add(account);
                      }
                   }
                   catch (NotFoundException matchFailure)
                   {
                   }
                }

                // A candidate that throws NotFoundException is left out; the other qualified
                // candidates are still returned.
                accts = (Account[]) qualifiedAccounts.toArray(new Account[qualifiedAccounts.size()]);
             }
          }
          catch (MalformedURLException badUrl)
          {
          }
       }

       if (_logger.isDebugEnabled())
       {
          _logger.debug("accts.length = " + (accts == null ? 0 : accts.length));
       }

       return (accts);
    }
    
    /**
     * Applies the same test as getMatchesHostPort but stops at the first qualifying account.
     */
    public boolean hasMatchHostPort(long connectUid, String host, int port)
    {
        boolean result = false;
        Account[] accts = null;
       
        if(_sessionAccountCache.getAccounts() != null)
        {
            accts = _sessionAccountCache.getAccounts();
        }
        else
        {
            accts = _connectionAccountCache.getAccounts(connectUid);
        }
        
        if (accts != null)
        {
            for (int ii = 0; ii < accts.length; ++ii)
            {
                Account curAcct = accts[ii];

                if (isAccountUsable(curAcct) && 
                    (UrlHelper.matchHostPort(curAcct.getUrl(), curAcct.getSiteAliasesPatterns(), host, new Integer(port)) ||
                     isSubdomainMatch(curAcct.getUrl(), host, port)))
                {
                    result = true;

                    break;
                }
            }
        }

        return (result);
    }

    /**
     * Replaces the session accounts with a fresh store load and clears every cached status, so the
     * next getAccountStatus call queries again.
     */
    public synchronized Account[] loadSessionAccounts(boolean checkLoginUser)
    {
        _sessionAccountCache.setAccounts((Account[])_acctMgr.getAll(new AccountManagerMatcher(getLoginUser(checkLoginUser))));
        _sessionAccountStatuses.clear();

        return _sessionAccountCache.getAccounts();      
    }
    
    /**
     * Gathers the affected accounts from the connection cache and then the session cache into one
     * list, saves the new password to each of them, and marks acct as authenticated.
     */
    public void onPasswordServerValidated(Account acct, String user, String pass, Preferences pref)
    {
    	//update the accounts in the client session cache
        List acctsToFix = _connectionAccountCache.getAccountsToFix(new ArrayList(), acct, user, pass);
        
        acctsToFix = _sessionAccountCache.getAccountsToFix(acctsToFix, acct, user, pass);
        
        fixAccountPassword(acctsToFix, user, pass, pref);
        
        AuthenticatedSites.INSTANCE.add(acct);
    }
    
    /**
     * Overrides the cached status without querying the status server.
     */
    public synchronized void putAccountStatus(Account acct, boolean status)
    {
    	_sessionAccountStatuses.put(acct.getUid(), Boolean.valueOf(status));
    }
    
    /**
     * Derives the login URL from the account's form-auth settings and skips the update when it
     * equals the current login form URL, ignoring case. An account without a login form URL is
     * always updated. The update goes to a fresh copy read from the store by uid, not to acct
     * itself.
     */
    public void setFormLoginUrl(Account acct, String urlStr)
    {
        try
        {
            urlStr = AccountHelper.getFormAuth(acct).getLoginUrlFromUrl(urlStr);

            try
            {
                urlStr = acct.getLoginFormUrl().toLowerCase().equals(urlStr.toLowerCase())  ? null : urlStr;
            }
            catch (NotFoundException nf)
            {
            }

            if (urlStr != null)
            {
                try
                {
                	Account tmpAcct = (Account)_acctMgr.getFirst(new AccountManagerMatcher(acct.getUid()));
                    
                	tmpAcct.setLoginFormUrl(urlStr);

                    _acctMgr.updateObject(tmpAcct);

                    _logger.info("Set login form for acct: " + acct + " loginFormUrl: " + urlStr);
                }
                catch (NotFoundException nf)
                {
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("Account not found: " + acct, nf);
                    }
                }
                catch (Exception ee)
                {
                    _logger.error("Error updating acct: " + acct, ee);
                }
            }
        }
        catch (NotFoundException nf)
        {
        }
    }
    
    /**
     * Order: load accounts, register host/port matches for the referring URL, record the session
     * URL for the connection, then clear active accounts so an account from an earlier session is
     * not reused.
     */
    public Account[] startSession(String host, int port, Long connectUid, String referringUrl, boolean checkLoginUser)
    {
        Account[] accts = loadSessionAccounts(checkLoginUser);
        
        if(accts != null && accts.length > 0)
        {        
           activateExtendedMatch(connectUid, referringUrl, accts, host, port);
        }
        
        if(connectUid != null)
        {
            SessionSet.getInstance().addSessionUrl(connectUid, referringUrl);
        }
        
        ActiveAccountSet.getInstance().clearActiveAccounts();
        
        return accts;
    }
    
    public void updateAccount(Account acct)
    {
    	_acctMgr.updateObject(acct);
    }
    
    /**
     * Tracks which connections registered each account and which accounts each referring URL
     * registered, so endSession can undo one registration without disturbing others.
     */
    public static class ExtendedMatchAccounts
    {
        /**
         * Maps an Account to the HashSet of connection uids that registered it.
         */
        private final HashMap _extendedMatchAccounts = new HashMap();
        /**
         * Maps a referring URL to the account array registered for it; a later registration under
         * the same URL replaces the earlier array.
         */
        private final Map _urlAccountsMap = new HashMap();
        
        /**
         * NotFoundException from the match config lookup reaches the caller, which skips that
         * account.
         */
        public static boolean doesAccountAllowHostPortMatch(Account acct, String url) throws NotFoundException
        {
            AppConfig app = AccountHelper.getApp(acct);

            return AccountHelper.getApp(acct).getCache().getAccountMatchConfig(acct, app.isUrlIgnoreCase(), url, null, null).getHostPort();
        }

        public static boolean doesAccountAllowSubdomainMatch(Account acct)
        {
            AppConfig app = AccountHelper.getApp(acct);
            boolean result = app.getIncludeSubdomains();

            return result;
        }

        /**
         * A null accounts array registers nothing. A null connectUid is stored in the sets like
         * any other value.
         */
        public synchronized void addExtendedMatchUrlAccounts(Long connectUid, String referringUrl, Account[] accounts)
        {
            if(accounts != null)
            {
                _urlAccountsMap.put(referringUrl, accounts);
                
                for(int ii=0; ii<accounts.length; ii++)
                {
                    Account account = accounts[ii];
                    HashSet connections = (HashSet)_extendedMatchAccounts.get(account);
                    
                    if(connections == null)
                    {
                        connections = new HashSet();
                    }
                    
                    connections.add(connectUid);        
                    _extendedMatchAccounts.put(account, connections);    
                }
            }        
        }

        /**
         * An account whose connection set becomes empty is removed entirely. The URL entry is
         * removed even when nothing was registered under it.
         */
        public synchronized void removeExtendedMatchUrlAccounts(Long connectUid, String referringUrl)
        {
            Account[] accounts = (Account[])_urlAccountsMap.get(referringUrl);
            
            if(accounts != null)
            {
                for(int ii=0; ii<accounts.length; ii++)
                {
                    Account account = accounts[ii];
                    HashSet connections = (HashSet)_extendedMatchAccounts.get(account);

                    if(connections != null)
                    {
                        connections.remove(connectUid);
                        
                        if(connections.size() == 0)
                        {
                            _extendedMatchAccounts.remove(account);
                        }
                        else
                        {
                            _extendedMatchAccounts.put(account, connections);
                        }
                    }                
                }
            }
            
            _urlAccountsMap.remove(referringUrl);        
        }
    }

    /**
     * Every access goes through synchronized methods, so the map is never touched by two threads
     * at once.
     */
    static class ConnectionAccountCache 
    {
        private final Map _cache = new HashMap();
        
        public synchronized void addAccounts(long connectUid, Account[] accts)
        {
            _cache.put(new Long(connectUid), accts);
        }
        
        /**
         * Returns null for a connection with no stored accounts.
         */
        public final synchronized Account[] getAccounts(long connectUid)
        {
            return (Account[]) _cache.get(new Long(connectUid));
        }
        
        /**
         * 
         * @param connectAcct the account from the outgoing connection
         * @param usr new username
         * @param pw new password
         */
        public synchronized List getAccountsToFix(List results, Account connectAcct, String usr, String pw)
        {
            assert results != null;
            
            for (Iterator mapIter = _cache.values().iterator(); mapIter.hasNext();)
            {
                Account[] accounts = (Account[])mapIter.next();
                
                for (int ii = 0; ii < accounts.length; ++ii)
                {
                    Account acct = accounts[ii];

                    if (Utility.needsPasswordFixed(connectAcct, acct, usr, pw)) {
                        results.add(acct);
                    }
                }
            }

            return results;
        }
        
        public synchronized void removeAccounts(long connectUid)
        {
            _cache.remove(new Long(connectUid));
        }
    }

    /**
     * Holds the session account array and a map from each non-template account to its parsed URL,
     * which the matching helpers prefer over the raw string.
     */
    static class SessionAccountCache
    {

        /**
         * A null array means no accounts are loaded; callers then reload or use the connection
         * cache.
         */
        private Account[] _cache = null;
        private Map _accountUrls = new HashMap();

        public SessionAccountCache()
        {
            super();
        }

        /**
         * Throws NotFoundException for templates, for accounts with unparseable URLs and for
         * accounts not in the current load, which makes callers use the raw URL instead.
         */
        public synchronized URL getAccountURL(Account acct) throws NotFoundException
        {
            URL url = (URL)_accountUrls.get(acct);
            
            if (url == null)
            {
                throw (new NotFoundException("Account " + acct + " not found"));
            }

            return (url);
        }
        
        public final synchronized Account[] getAccounts()
        {
            return _cache;
        }

        /**
         * With nothing loaded, results is returned unchanged.
         */
        public synchronized List getAccountsToFix(List results, Account connectAcct, String usr, String pw)
        {
            if (_cache == null)
            {
                return results;
            }
            
            for (Account acct : _cache)
            {
                if (Utility.needsPasswordFixed(connectAcct, acct, usr, pw)) {
                    results.add(acct);            	
                }
            }
            
            return results;
        }
        
        /**
         * Rebuilds the URL map from scratch on each non-null load, skipping templates and logging
         * accounts whose URL cannot be parsed.
         */
        public synchronized void setAccounts(Account[] accts)
        {
            _cache = accts;
            
            if (_cache != null)
            {
                _accountUrls.clear();
                
                for (int ii = 0; ii < accts.length; ++ii)
                {
                    Account acct = accts[ii];
                    
                    if (acct.isAccountTemplate())
                    {
                    	continue;
                    }
                    
                    try
                    {
                        _accountUrls.put(acct, new URL(acct.getUrl()));    
                    }
                    catch (MalformedURLException mue)
                    {
                        _logger.warn("Bad account URL: " + acct, mue);
                    }
                }
            }
        }
    }

    /**
     * Ranks how strictly a request user must match an account user, in the order
     * getBestMatchHelper tries them.
     */
    enum UserMatchType
    {
            EXACT, FALLBACK, DEFAULT;
    }

    static class Utility {
        private Utility() { 
        }
        
        /**
         * Tells whether a cached account should take over the password the user typed.
         * 
         * @param getAccount Account whose host is compared.
         * @param connectAcct Cached account being checked.
         * @param usr Username typed by user.
         * @param newPassword Password typed by user.
         * @return True if connectAcct should be updated with the new password.
         */
        public static boolean needsPasswordFixed(Account getAccount, Account connectAcct, String usr, String newPassword) {
            // All conditions must hold: user and password given, the cached account has a user, it
            // is on the same host as getAccount, the user is the same, and its stored password
            // differs from the new one.
            return (usr != null && newPassword != null && !connectAcct.getUser().isEmpty() && UrlHelper.isSameHost(connectAcct.getUrl(), connectAcct.getSiteAliasesPatterns(), getAccount.getUrl())
                && ClientCredentials.isUserSame(usr, connectAcct) && !connectAcct.isPwSame(newPassword));
        }
    }
}
