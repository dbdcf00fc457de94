/*
 * Static helpers for a cache engine. They decide whether a request can be served from the cache,
 * from a canned response or as a pending write, and build cache lookup keys. They wrap files, HTTP
 * responses or plain strings into OpenCacheResponse objects through CannedResponse, and they
 * detect an account's app type from response headers. Process-wide state is held in the
 * CacheEngineStatics singleton, namely the crawler start time and the service and office-plugin
 * flags, and per-handle request data comes from CacheRequestHandleMap. isRequestCached calls
 * isCached and isCanned, and isCached in turn uses getCacheLookupKey and CacheEngine.lookup.
 */
package com.velledex.cache.util;

import com.velledex.appextenders.AppExtender;
import com.velledex.appextenders.AppExtenderFactory;
import com.velledex.cache.CacheEngine;
import com.velledex.cache.CannedResponse;
import com.velledex.cache.InternalUrl;
import com.velledex.cache.OpenCacheResponse;
import com.velledex.cache.config.Configuration;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.cache.PendingWriteUrlFactory;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.UrlHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Util
{
  /**
   * Only getAppExtender logs through this logger; the other methods use CacheEngine.getLogger().
   */
  private static Logger LOGGER = MoboLogger.INSTANCE.getLogger (Util.class.getName ());
  /**
   * Every member is static, so the private constructor keeps the class from being instantiated.
   */
  private Util ()
  {
  }
  /**
   * Runs header-based app detection when the handle's URL is a start-session URL or the account
   * has not been marked as detected yet. It only replaces the account's app when its current app
   * is the GENERIC one. A NotFoundException thrown anywhere in the outer try, such as for an
   * unknown handle, ends the method silently with nothing further done.
   */
  public static void detectAppType (long cacheHandle, 
                             HttpResponse httpResponse)
  {
    try
    {
      CacheRequestHandleMap.CachedInfo cachedInfo = CacheRequestHandleMap.getInstance ().getCachedInfo (cacheHandle);

      if (CacheEngineStatics.getInstance ().getStartSessionRequests ().isStartSessionUrl (cachedInfo.getUrl()) ||
          !CacheEngineStatics.getInstance ().isAccountAppDetected (cachedInfo.getAcct ()))
      {
        // The account is marked before detection runs, so later ordinary requests skip detection
        // even if the app stays GENERIC or the updates below fail.
        CacheEngineStatics.getInstance ().setAccountAppDetected (cachedInfo.getAcct ()); 

        AppConfig genericApp = AccountHelper.getApp (cachedInfo.getAcct ());

        if (AppConfig.AppConfigName.GENERIC.getName ().equals (genericApp.getName ()))
        { 
          AppConfig appConfig = AccountHelper.detectAppByHeaders (cachedInfo.getAcct (), httpResponse);

          // This is a reference comparison, so detection has to return the very same AppConfig
          // instance for "no change" to be seen.
          if (appConfig != genericApp)
          {
            CacheEngine.getLogger ().warn ("Updating acct appType: acct=" +
                                           cachedInfo.getAcct () + 
                                           " appType=" +
                                           appConfig.getName ());

            // The account's app config is changed here, before the remote updates, and stays
            // changed even if any of them fails.
            AccountHelper.initAppConfig (cachedInfo.getAcct (), 
                                         appConfig);

            try
            {
              CacheEngineStatics.getInstance ().getAccountManagerLookupAPI ().updateAccount (cachedInfo.getAcct ());

              // The cached info for this handle is written back only after the account manager has
              // accepted the update.
              CacheRequestHandleMap.getInstance ().updateCachedInfo (cacheHandle, cachedInfo);

              CacheEngineStatics.getInstance ().getManagerServerAPI ().updateManagerGUI (cachedInfo.getAcct ());
            }
            catch (RemoteException e)
            {
              CacheEngine.getLogger ().warn ("Error updating account: " + cachedInfo.getAcct (), e);
            }
            catch (ObjectManagerException e)
            {
              CacheEngine.getLogger ().warn ("Error updating account: " + cachedInfo.getAcct (), e);
            }
          }
        }
      }
    }
    catch (NotFoundException e)
    {
    }
  }
  /**
   * Returns null when acct is null, when the app has no extender configured, or when the extender
   * class cannot be loaded or instantiated; those reflection failures are only warned about. Any
   * RuntimeException is logged as an error and rethrown.
   */
  public static AppExtender getAppExtender (Account acct)
  {
    AppExtender appExtender = null;

    try
    {
      if (acct != null)
      {
        AppConfig appConfig = AccountHelper.getApp (acct);

        AppConfig.ExtenderConfig extenderCfg = appConfig.getExtender ();
    
        if (extenderCfg != null)
          appExtender = AppExtenderFactory.getInstance (extenderCfg.getImportName ());
      }
    }
    catch (IllegalAccessException e) 
    {
      LOGGER.warn (e, e);
    }
    catch (ClassNotFoundException e) 
    { 
      LOGGER.warn (e, e);
    }
    catch (InstantiationException e) 
    { 
      LOGGER.warn (e, e);
    }
    catch (RuntimeException e) 
    { 
      LOGGER.error (e, e);

      throw e;
    }

    return appExtender;
  }
  /**
   * Builds the key from a synthetic request: a GET for url when postBody is null, otherwise a POST
   * carrying postKey and the body bytes in the platform default charset. acct must be non-null
   * because acct.getUser() is read.
   */
  public static String getCacheLookupKey (Account acct, 
                                          AppConfig appConfig, 
                                          String url, 
                                          String postKey,
                                          String postBody) throws NoSuchAlgorithmException, ParseException
  {
    String requestKey = null;

    if (postBody == null)
      requestKey = new CacheLookupKey (acct, url, new HttpRequest ("GET", url), acct.getUser (), appConfig).toString ();
    else
      requestKey = new CacheLookupKey (acct, url, new HttpRequest ("POST", url, postKey, postBody.getBytes ()), acct.getUser (), appConfig).toString ();

    return requestKey;
  }
  /**
   * A crawler start time of -1 means the process is not a crawler, and callers get a
   * NotFoundException instead of the time.
   */
  public static long getCrawlerStartTime () throws NotFoundException
  {
    if (CacheEngineStatics.getInstance ().getCrawlerStartTime () == -1)
      throw new NotFoundException ("Not a crawler");

    return CacheEngineStatics.getInstance ().getCrawlerStartTime ();
  }
  /**
   * Serves a stored file as a cacheable canned response. If HttpHelper cannot find the file, the
   * configured not-found canned response is used instead, and the body file path is then left
   * unset.
   */
  public static OpenCacheResponse getResponseFromFile (OpenCacheRequest request,
                                                       String filePath,
                                                       Preferences preferences) throws IOException
  {
    OpenCacheResponse response = new OpenCacheResponse (request, true);

    response.setIsRequestCachable (true);

    try
    {
      CannedResponse.setCannedResponse (null,
                                        response,
                                        HttpHelper.getResponseFromFile (filePath),
                                        request.getUrl (),
                                        preferences);

      response.setCacheResponseBodyFile (filePath);
    }
    catch (NotFoundException e)
    {
      CannedResponse.setCannedResponse (null,
                                        request.getHttpRequest (),
                                        response,
                                        Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
                                        request.getUrl (),
                                        preferences);
    }

    return response;
  }
  /**
   * Wraps an existing HttpResponse as a cacheable canned response for the request's URL.
   */
  public static OpenCacheResponse getResponseFromHttpResponse (OpenCacheRequest request,
                                                               HttpResponse httpResponse,
                                                               Preferences preferences)
  {
    OpenCacheResponse response = new OpenCacheResponse (request, true);

    response.setIsRequestCachable (true);

    CannedResponse.setCannedResponse (null,
                                      response,
                                      httpResponse,
                                      request.getUrl (),
                                      preferences);

    return response;
  }
  /**
   * Builds a synthetic 200 response whose body is the string in the platform default charset.
   * Cache-Control private,max-age=0 is added so clients do not reuse it without revalidating.
   */
  public static OpenCacheResponse getResponseFromString (OpenCacheRequest request,
                                                         String string,
                                                         Preferences preferences)
  {
    OpenCacheResponse response = new OpenCacheResponse (request, true);

    response.setIsRequestCachable (true);

    HttpResponse httpResponse = null;

    try
    {
      httpResponse = new HttpResponse ("HTTP/1.1 200 OK\r\n" +
                                                 "Server: Mobolize\r\n" +
                                                 "Access-Control-Allow-Origin: *\r\n");
    }
    catch (ParseException e)
    {
      // The header text is constant, so a parse failure can only be a programming error; it is
      // turned into an unchecked exception.
      throw new IllegalStateException ("Bad header");
    }

    httpResponse.setBody (string.getBytes ());

    httpResponse.getHeaders ().addValue (HttpHeaders.HttpHeaderType.CACHE_CONTROL, "private,max-age=0");

    CannedResponse.setCannedResponse (null,
                                      response,
                                      httpResponse,
                                      request.getUrl (),
                                      preferences);

    return response;
  }
  /**
   * A null account or null preferences counts as disabled, as does a disabled account or a
   * disable-all preference.
   */
  public static boolean isAccountEnabled (Account acct, Preferences preferences)
  {
    return acct != null && acct.isEnabled () && preferences != null && !preferences.isDisableAll ();
  }
  /**
   * Asks the account manager whether url belongs to acct. Any remote, lookup or binding failure is
   * logged and treated as false.
   */
  public static boolean isAccountUrl (Account acct, String url)
  {
    Logger logger = CacheEngine.getLogger ();

    boolean isAccountUrl = false;

    try
    {
      isAccountUrl = AccountManagerLookup.isAccountUrl (acct, url, CacheEngineStatics.getInstance ().getPreferencesCache ().getPreferences ());
    }
    catch (RemoteException e)
    {
      logger.warn (e, e);
    }
    catch (ObjectManagerException e)
    {
      logger.warn (e, e);
    }
    catch (NotFoundException e)
    {
      logger.warn (e, e);
    }
    catch (NotBoundException e)
    {
      logger.warn (e,e);
    }

    return isAccountUrl;
  }
  /**
   * A GET is matched against the per-URL GET cache config; any other method, for example PUT, is
   * matched against the POST config using the request body. A matching per-URL config decides the
   * result directly. Otherwise the global cache setting applies, and if that is absent as well the
   * result is false.
   */
  public static boolean isAlwaysCommitOnClose (Account acct, OpenCacheRequest request)
  {
    AppConfig appConfig = AccountHelper.getApp (acct);

    if (request.getHttpRequest ().getRequestLine ().getMethod ().equals ("GET"))
    {
      try
      {
        return appConfig.getCache ().getGetConfig (appConfig.isUrlIgnoreCase (),
                                                   request.getUrl (),
                                                   request.getHeaders ()).isAlwaysCommitOnClose ();
      }
      catch (NotFoundException e)
      {
      }
    }
    else
    {
      try
      {
        return appConfig.getCache ().getPostConfig (appConfig.isUrlIgnoreCase (),
                                                    request.getUrl (),
                                                    request.getHeaders (),
                                                    request.getHttpRequest ().getBodyString ()).isAlwaysCommitOnClose ();
      }
      catch (NotFoundException e)
      {
      }
    }

    //
    // Check if global settings has a setting for alwaysCommitOnClose
    //
    boolean isAlwaysCommitOnClose = false;

    try
    {
      isAlwaysCommitOnClose = appConfig.getCache ().isAlwaysCommitOnClose ();
    }
    catch (NotFoundException e)
    {
    }
 
    return isAlwaysCommitOnClose;
  }
  /**
   * Browser mode is what remains when none of the office-plugin, service or crawler modes is set.
   */
  public static boolean isBrowser ()
  {
    return !isOfficePlugin () && !isService () && !isCrawler ();
  }
  /**
   * A cache hit means the cached header file for the request key exists on disk. Lookup failures
   * return false, except that NoSuchAlgorithmException only trips an assertion, which fires only
   * when assertions are enabled.
   */
  public static boolean isCached (Account acct, 
                                  AppConfig appConfig,
                                  String url, 
                                  String postKey,
                                  String postString)
  {
    boolean isCached = false;

    // A root-relative href such as "/a/b" is resolved against the account URL; if that cannot be
    // formed into a URL, the answer is false.
    if (url.startsWith ("/"))
    {
      try
      {
        url = UrlHelper.hrefToUrl (acct.getUrl (), 
                                   url);
      }
      catch (MalformedURLException e)
      {
        return isCached;
      }
    }

    // Only a space at index 1 or later triggers escaping. If escaping fails, the error is logged
    // and the lookup goes on with the unescaped URL.
    if (url.indexOf (' ') > 0)
    {
      try
      {
        url = UrlHelper.escapePath (url);
      }
      catch (UnsupportedEncodingException e)
      {
        CacheEngine.getLogger ().fatal ("Error escaping path: " + url + ": " + e.getMessage (), e);
      }
    }

    try
    {
      String requestKey = Util.getCacheLookupKey (acct, 
                                                  appConfig, 
                                                  url, 
                                                  postKey, 
                                                  postString);

      CacheLookupResult cacheLookupResult = CacheEngine.lookup (acct, 
                                                                requestKey, 
                                                                url);

      // Misses are logged at warn level with the key, so the key can be compared with stored
      // entries; a POST body is logged only through debug.
      if (!cacheLookupResult.getCachedHeaderFile ().exists ())
      {
        Logger logger = CacheEngine.getLogger ();

        logger.warn ("Cache miss: url=" + url + " key=" + requestKey + " isPost=" + (postString != null));

        if (postString != null)
        {
          if (logger.getEffectiveLevel ().isGreaterOrEqual (Level.DEBUG))
            logger.debug ("Cache miss: post=\n" + postString);
        }
      }

      isCached = cacheLookupResult.getCachedHeaderFile ().exists ();
    }
    catch (NoSuchAlgorithmException e)
    {
      assert (false);
    }
    catch (ParseException e)
    {
    }

    return isCached;
  }
  /**
   * Returns true if any of four canned-response lookups succeeds, tried in this order: GET
   * not-found, GET offline, POST not-found, POST offline. The returned responses are discarded;
   * only whether a NotFoundException is thrown, by the config lookup or by the getter, matters.
   * When all four throw, the result is false.
   */
  public static boolean isCanned (Account acct, 
                                  AppConfig appConfig, 
                                  String url, 
                                  String postKey,
                                  String postString)
  {
    boolean isCanned = true;

    try
    {
      appConfig.getCache ().getGetConfig (appConfig.isUrlIgnoreCase (),
                                          url,
                                          postKey).getNotFoundResponse ();
    }
    catch (NotFoundException e)
    {
      try
      {
        appConfig.getCache ().getGetConfig (appConfig.isUrlIgnoreCase (),
                                            url,
                                            postKey).getOfflineResponse ();
      }
      catch (NotFoundException e1)
      {
        try
        {
          appConfig.getCache ().getPostConfig (appConfig.isUrlIgnoreCase (),
                                               url,
                                               null,
                                               postString).getNotFoundResponse ();
        }
        catch  (NotFoundException e2)
        {
          try
          {
            appConfig.getCache ().getPostConfig (appConfig.isUrlIgnoreCase (),
                                                 url,
                                                 null,
                                                 postString).getOfflineResponse ();
          }
          catch  (NotFoundException e3)
          {
            isCanned = false;
          }
        }
      }
    }

    return isCanned;
  }
  /**
   * -1 is the sentinel for an unset crawler start time, and setCrawlerStartTime replaces it with a
   * wall-clock time.
   */
  public static boolean isCrawler ()
  {
    return CacheEngineStatics.getInstance ().getCrawlerStartTime () != -1;
  }
  public static boolean isInternalAccountUrl (String url)
  {
    return PendingWriteUrlFactory.isInternalUrl (url);
  }
  /**
   * Internal URLs are recognized only when the global configuration enables them; otherwise every
   * URL returns false.
   */
  public static boolean isInternalMoboUrl (String url)
  {
    return MoboConfigInstance.get ().getGlobal ().isEnableInternalMoboUrls () &&
           InternalUrl.isInternalUrl (url);
  }
  /**
   * Zero is the only handle value treated as invalid.
   */
  public static boolean isInvalidCacheHandle (long cacheHandle)
  {
    return cacheHandle == 0;
  }
  /**
   * True only when a response is stored and it carries both the request-URL and request-method
   * headers.
   */
  public static boolean isMoboHeaderCached (CacheRequestHandleMap.CachedInfo cachedInfo)
  {
    return cachedInfo.getHttpResponse () != null &&
           cachedInfo.getHttpResponse ().getHeaders ().getValue (HttpHeaders.HttpHeaderType.MOBO_REQUEST_URL) != null &&
           cachedInfo.getHttpResponse ().getHeaders ().getValue (HttpHeaders.HttpHeaderType.MOBO_REQUEST_METHOD) != null;
  }
  public static boolean isOfficePlugin ()
  {
    return  CacheEngineStatics.getInstance ().isOfficePlugin ();
  }
  /**
   * A POST qualifies only if the app config caches that POST; a GET always passes this first
   * check. After that, the checks are ordered so the cheaper ones run first and the disk lookup in
   * isCached runs only if they fail. For example, with blockUncachedNav off, a GET returns true at
   * once.
   */
  public static boolean isRequestCached  (String page,
                                          String postKey,
                                          boolean isPost,
                                          String postString,
                                          AppConfig appConfig,
                                          Account acct,
                                          boolean isVisibleRequest,
                                          Preferences preferences)
  {
    if (!isPost || appConfig.isCachedPost (page,
                                           postKey,
                                           postString))
    {
      // The post string is forwarded only for POSTs, so a GET is keyed and matched as a GET even
      // if postString is non-null.
      if (!MoboConfigInstance.get ().getGlobal ().isBlockUncachedNav () || 
          Util.isInternalAccountUrl (page) || 
          Util.isCached (acct, 
                         appConfig, 
                         page, 
                         postKey, 
                         isPost ? postString : null) ||
          Util.isCanned (acct, 
                         appConfig, 
                         page, 
                         postKey, 
                         !isPost ? null : postString))
      {
        return true;
      }
    }

    return false;
  }
  public static boolean isService ()
  {
    return CacheEngineStatics.getInstance ().isService ();
  }
  /**
   * Only POSTs with pending writes enabled can be write requests; body must then be non-null. A
   * ParseException from the write-config lookup is logged and skips the internal-URL check, so the
   * result becomes false.
   */
  public static boolean isWriteRequest (String url, 
                                        String method,
                                        boolean isPost,
                                        String body,
                                        AppConfig  appConfig,
                                        Account acct)
  {
    boolean isPendingWrite = true;

    //
    // Pending writes only apply to POST requests
    //
    if (isPost && appConfig.getPendingWritesEnabled ())
    {
      try
      {
        if (appConfig.getWriteRequestConfig (
                "POST",
                url, 
                null, 
                body.getBytes ()) != null || 
            PendingWriteUrlFactory.isInternalUrl (url))
          return isPendingWrite;
      }
      catch (ParseException e)
      {
        CacheEngine.getLogger ().warn (e, e);
      }
    }

    return false;
  }
  /**
   * When SIP is disabled, returns the response's Cache-Control no-cache flag, which marks a stale
   * canned response for refresh. Any failure, including reading preferences, is logged and yields
   * false.
   */
  public static boolean preProcessResponseHeaders (HttpResponse httpResponse)
  {
    boolean refreshStaleCannedResponse = false;

    try
    {
      if (!CacheEngineStatics.getInstance ().getPreferencesCache ().getPreferences ().isSIPenabled ())
        refreshStaleCannedResponse = new CacheControlHeader (httpResponse).getNoCache ();
    }
    catch (Throwable e)
    {
      CacheEngine.getLogger ().warn ("Error retrieving preferences: " + e.getMessage (), e);
    }

    return refreshStaleCannedResponse;
  }
  /**
   * Stores the current wall-clock time, so isCrawler returns true from then on and
   * getCrawlerStartTime returns this value.
   */
  public static void setCrawlerStartTime ()
  {
    CacheEngine.getLogger ().warn ("Setting crawler");

    CacheEngineStatics.getInstance ().setCrawlerStartTime (System.currentTimeMillis ());
  }
  /**
   * Sets the service flag, which also makes isBrowser false; no method here clears it again.
   */
  public static void setService ()
  {
    CacheEngineStatics.getInstance ().setService (true);
  }
}
