/*
 * Handles a cache read: it decides whether a request is answered from the local cache, sent to the
 * server to refresh, or given a canned response. handleRequest drives everything. It first gets
 * the account's up/down status and whether the request is cachable. Canned POST replies are used
 * when the site is down. Cachable requests build a lookup key and register a CachedInfo under the
 * response's cache handle. A cache hit then works out needRefresh from the force-reload rules, the
 * freshness validators, the header/body consistency check, the body size, the min-fresh window and
 * the app extender. A miss gets a refresh when the account is up, or otherwise a configured or
 * canned not-found response. needsResponseBody stores _contentLength, which handleRequest reads
 * right after it, so the two must run in that order.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.config.Configuration;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.CacheHeaderUpdater;
import com.velledex.cache.util.CacheLookupResult;
import com.velledex.cache.util.CacheOptionFlags;
import com.velledex.cache.util.CacheRequestHandleMap;
import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.cache.util.CacheValidation;
import com.velledex.cache.util.CannedResponseHandler;
import com.velledex.cache.util.Debug;
import com.velledex.cache.util.MoboCustomHttpResponse;
import com.velledex.cache.util.ReloadWindowExtension;
import com.velledex.cache.util.RequestCachability;
import com.velledex.cache.util.ResponseBodyFile;
import com.velledex.cache.util.Util;
import com.velledex.cache.validation.MinFreshTime;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheGetConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WriteRequestConfig.WriteResponseConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.database.preferences.Preferences.CacheFreshnessOptions;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.javax.naming.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.UrlHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Methods used here but not declared here, such as getRequest, getExtender and getCacheEngine, are
 * inherited.
 */
public class OpenCacheReadHandler extends OpenCacheHandler
{

   private static final Logger _logger = MoboLogger.INSTANCE.getLogger(OpenCacheReadHandler.class.getName());
   /**
    * Used only in the ConfigurationException handler at the end of handleRequest, next to the
    * regular log4j logger.
    */
   private static final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(OpenCacheReadHandler.class);

   /**
    * Parsed Content-Length of the cached response. needsResponseBody resets and sets it, and
    * handleRequest then compares it with the cached body file size. It is null when the header is
    * missing or is not an integer.
    */
   private Integer _contentLength = null;

   /**
    * The superclass constructor takes its arguments in a different order (request, extender, cache
    * API) from this one.
    */
   public OpenCacheReadHandler(CacheEngineAPI cache_api, OpenCacheRequest request,
                               AppExtender appExtender)
   {
      super(request, appExtender, cache_api);
   }

   /**
    * Gives the app extender a final veto on a refresh. The caller's value is returned unchanged
    * unless an extender exists, it marks this request as a candidate, and a cached response is
    * present. Any Throwable raised while asking the extender also falls back to the caller's
    * value.
    */
   private boolean checkAppExtenderSyncNeedRefresh(boolean needRefresh, Account acct, AppConfig app,
                                                   Preferences prefs, HttpRequest request,
                                                   HttpResponse response, File cachedBodyFile)
   {

      if (getExtender() != null)
      {
         if (getExtender().isSyncNeedRefreshCandidate(acct, prefs, request))
         {
            if (response != null)
            {
               FileInputStream fis = null;

               try
               {
                  // Builds a new response from the cached header text so that a body stream opened
                  // on the cached body file can be attached to it for the extender.
                  HttpResponse httpResponse = new HttpResponse(response.getHeadersString());

                  if (cachedBodyFile != null)
                  {
                     fis = new FileInputStream(cachedBodyFile);
                     httpResponse.setBody(new BufferedInputStream(fis));
                  }
            
                  boolean sync_refresh = getExtender().checkSyncNeedRefresh(acct, prefs, request,
                     httpResponse, needRefresh);

                  // Logs only when the extender actually changes the decision; in both cases its
                  // answer is returned.
                  if (sync_refresh != needRefresh)
                  {
                     _logger.warn("AppExtender overriding cache freshness: needRefresh(old)=" +
                        needRefresh + " needRefresh(new)=" + sync_refresh);
                  }
            
                  return sync_refresh;
               }
               catch (Throwable e)
               {
                  // extender could not decide; keep the caller's value.
               }
               finally
               {
                  // Runs on the normal return and on a caught Throwable alike, so the body file
                  // stream is closed in every path where it was opened.
                  if (fis != null)
                  {
                     try
                     {
                        fis.close();
                     }
                     catch (IOException e)
                     {
                        _logger.warn("Error closing file: " + cachedBodyFile.getAbsolutePath(), e);
                     }
                  }
               }
            }
         }
      }
      return needRefresh;
   }

   /**
    * Returns the max-age override to use for freshness checks, and it applies only to GET
    * requests. The URL's GET config stores a min-fresh time against the account through
    * MinFreshTime, where -1 means not configured. The clear-freshness flag is applied second, so
    * it wins. For example, a configured 30000 with clear set leaves 0 stored. In
    * INTELLIGENTLY_FRESH mode, the configured max age replaces the override passed in. Non-GET
    * requests and URLs with no config (NotFoundException) return the passed value unchanged.
    */
   private Long handleRequestMinFreshness(AppConfig app,
                                          Account acct,
                                          Long maxAgeOverride,
                                          Preferences prefs)
   {
      // look up minfresh override from the GET configuration
      if (getRequest().getHttpRequest().getRequestLine().getMethod().equals("GET"))
      {
         try
         {
            CacheGetConfig getConfig = app.getCache().getGetConfig(app.isUrlIgnoreCase(),
               getRequest().getUrl(), getRequest().getHttpRequest().getHeadersString());

            if (getConfig.getMinFreshTime() != -1L)
            {
               MinFreshTime.setMinFreshTime(acct, getConfig.getMinFreshTime());
            }
            if (getConfig.isClearFreshnessWindow())
            {
               MinFreshTime.setMinFreshTime(acct, 0L);
            }
            if (prefs.getReadCacheMode() == CacheFreshnessOptions.INTELLIGENTLY_FRESH)
            {
               // The max age from the configuration overrides the one
               // passed in.

               Long maxAgeOverrideNew = getConfig.getMaxAge();
               if (_logger.isDebugEnabled())
                  _logger.debug("Max-age override configured: request=" + getRequest().getUrl() +
                     " maxAgeOverride=" + maxAgeOverrideNew.longValue());
               maxAgeOverride = maxAgeOverrideNew;
            }
         }
         catch (NotFoundException e)
         {
            // no config defined for this URL; ignore.
         }
      }
      return maxAgeOverride;
   }

   private boolean isCircularRedirect(Account acct, HttpResponse response)
   {
      // a redirect back to the requested URL is considered a circular
      // redirect.
      if (isRedirect(response))
      {
         String location = response.getHeaders().getValue(HttpHeaderType.LOCATION);
         if (location != null)
         {
            try
            {
               // Parsed only as a test: a MalformedURLException means the location is not an
               // absolute URL.
               new URL(location);
            }
            catch (MalformedURLException e)
            {
               // location is relative path; convert to full URL.
               try
               {
                  URL requestUrl = new URL(this.getRequest().getUrl());
                  URL relativeTo = requestUrl;
                  URL target = new URL(relativeTo, location);
                  location = target.toString();
               }
               catch (MalformedURLException ex)
               {
                  // If the request URL or the resolved location cannot be parsed, the redirect is
                  // treated as not circular.
                  return false;
               }
            }

            if (UrlHelper.isUrlSame(getRequest().getUrl(), acct.getSiteAliasesPatterns(), location))
            {
               return true;
            }
         }
      }
      return false;
   }

   private boolean isHeadRequest()
   {
      // An exact, case-sensitive match on the method name.
      return getRequest().getHttpRequest().getRequestLine().getMethod().equals("HEAD");
   }
   
   /**
    * Covers every status from 300 to 399, including 304, not just the Location-bearing redirects.
    */
   private static boolean isRedirect(HttpResponse response)
   {
      int statusCode = response.getStatusLine().getStatusCode();
      return statusCode >= 300 && statusCode < 400;
   }

   /**
    * Checks that the cached header file and body file were written close together in time. It
    * returns true whenever the global enforcement flag is off, or when either last-modified time
    * is unavailable. Otherwise it compares the absolute difference against the global threshold in
    * milliseconds. For example, header 1000 and body 1500 with threshold 1000 gives 500 and is
    * consistent, while body 2500 gives 1500 and forces a reload.
    */
   private static boolean isResponseBodyAndHeaderConsistent(CachedInfo cachedInfo, 
      AppConfig appConfig)
   {
      // Checked only when the JVM runs with assertions enabled; a null here otherwise fails on the
      // next dereference.
      assert(cachedInfo != null);

      if (CachedInfo.enforceCachedResponseFileAgeDifference())
      {
         if (cachedInfo.doesBodyFileHaveLastModified() &&
            cachedInfo.getLookupResult() != null &&
            cachedInfo.getLookupResult().getCachedHeaderFile() != null)
         {
            long bodyLastModified = cachedInfo.getCurrentBodyLastModified();
            long headerLastModified = cachedInfo.getLookupResult().getCachedHeaderFile().lastModified();
            if (_logger.isDebugEnabled())
               _logger.debug("isResponseBodyAndHeaderConsistent: lookupKey=" + cachedInfo.getLookupKey() +
                  " headerLastMod=" + headerLastModified + " bodyLastMod=" + bodyLastModified);

            // time difference in milliseconds representing the threshold
            // between the cached header and corresponding body file
            // last-modified times.
            long threshold = MoboConfigInstance.get().getGlobal().getCachedResponseFilesAgeDifferenceThreshold();
            if (Math.abs((bodyLastModified - headerLastModified)) <= threshold)
            {
               return true;
            }
            else
            {
               // handleRequest turns this false result into needRefresh = true, ahead of the
               // min-fresh and extender checks.
               _logger.warn("Force reload: lookup_key=" + cachedInfo.getLookupKey() +
               " url=" + cachedInfo.getUrl() +
               " header_last_modified=" + headerLastModified +
               " body_last_modified=" + bodyLastModified +
               " age_threshold=" + threshold);
               return false;
            }
         }
      }
      return true;
   }

   /**
    * True when the cached response should carry a body. That means a parsable non-zero
    * Content-Length, a status outside 3xx, and a request that is not HEAD. For example, "512" on a
    * 200 GET gives true with _contentLength = 512. "0" gives false. A missing header makes
    * Integer.valueOf throw NumberFormatException, so it gives false with _contentLength null.
    */
   private boolean needsResponseBody(HttpResponse fetchedResponse)
   {
      String contentLengthStr = fetchedResponse.getHeaders().getValue(
         HttpHeaderType.CONTENT_LENGTH);
      // Cleared first so that a value from an earlier call never survives a missing or unparsable
      // header.
      _contentLength = null;
      try
      {
         _contentLength = Integer.valueOf(contentLengthStr);
      }
      catch (NumberFormatException e)
      {
      }
      // A negative length such as "-1" also counts as non-zero here.
      return (contentLengthStr != null && _contentLength != null && _contentLength
         .intValue() != 0)
         && !isRedirect(fetchedResponse) && !isHeadRequest();
   }

   /**
    * Builds the OpenCacheResponse for one read request and always returns it.
    * ConfigurationException and NotFoundException are only logged, so the response leaves in
    * whatever state it had reached. Declared exceptions from authentication, IO and key hashing
    * propagate to the caller.
    */
   @Override
   public OpenCacheResponse handleRequest(CacheStats cacheStats, Account acct, Preferences prefs)
      throws AuthenticationFailedException, IOException, NoSuchAlgorithmException
   {
      // isUp is the account status from the account manager; the flag passed in asks whether to
      // check availability in real time. Almost every later branch depends on it.
      boolean isUp = CacheEngineStatics.getInstance().getAccountManagerLookupAPI()
         .getAccountStatus(acct, CacheEngineStatics.getInstance().checkServerAvailabilityRealtime());
      OpenCacheResponse response = new OpenCacheResponse(this.getRequest(), isUp);
      // The max-age override is read from this object only after isCachable has run on it.
      RequestCachability requestCachability = new RequestCachability(prefs);

      // Check cachability, route to canned response handler or regular
      // cached-response
      response.setIsRequestCachable(requestCachability.isCachable(acct, getRequest().getUrl(),
         getRequest().getHttpRequest(), getRequest().getHttpRequest().getBodyString(),
         getRequest().getCacheOptionFlags()));
      Long maxAgeOverride = requestCachability.getMaxAgeOverride();
      try
      {
         // Canned post requests are answered locally while the site is
         // down; otherwise cachable requests are looked up in the cache.
         boolean isCanned = CannedResponseHandler.isCanned(acct, getRequest().getUrl(),
            getRequest().getHttpRequest(), getRequest().getHttpRequest().getBodyString(),
            getRequest().getCacheOptionFlags());
         AppConfig app = AccountHelper.getApp(acct);
         // Canned POST handling takes priority over the cache: it needs the site down and the
         // request matched as canned, whether or not the request is cachable.
         if (!isUp && isCanned)
         {
            AppExtender appExtender = Util.getAppExtender(acct);
            if (appExtender == null)
            {
               // Caught by the outer NotFoundException handler, so the response returns without a
               // canned body.
               throw new NotFoundException("No AppExtender for acct=" + acct);
            }

            WriteResponseConfig postConfig = app.getCannedPostConfig(getRequest().getUrl(),
               getRequest().getHttpRequest().toString(), getRequest().getHttpRequest().getBodyString());
            if (postConfig == null)
            {
               throw new ConfigurationException("Missing WriteResponseConfig for acct: " +
                  acct + " url: " + getRequest().getUrl());
            }

            if (postConfig.getHandler() == null)
            {
               throw new ConfigurationException("No Canned Post response handler for acct=" + acct);
            }
            else
            {
               // A handler beginning with "@" names an extender-built response; the prefix is
               // stripped before the extender is called, so "@x" becomes "x".
               if (postConfig.getHandler().startsWith("@"))
               {
                  Map<String, String> replacementValues = postConfig.getReplacementValues(getRequest().getUrl(),
                                                                                          getRequest().getHttpRequest(), acct.getUid());

                  HttpResponse cannedPostResponse = appExtender.createResponse(postConfig.getHandler().substring("@".length()),
                     replacementValues, acct);

                  if (cannedPostResponse != null)
                  {
                     CannedResponse.setCannedResponse(acct, response, cannedPostResponse, getRequest().getUrl(), prefs);
                     
                     // mark the server as modified for this account.
                     CacheEngineStatics.getInstance().setServerModified(acct.getUid());
                  }
                  else
                  {
                     throw new ConfigurationException("Unable to create response for acct: " + acct + " url: " +
                        getRequest().getUrl());
                  }
               }
               else
               {
                  throw new ConfigurationException("Unhandled extender: " + postConfig.getHandler() +
                     " for url=" + getRequest().getUrl());
               }
            }
         }
         else if (response.getIsRequestCachable())
         {
            // Everything from here to the end of this branch runs only for cachable requests that
            // did not take the canned POST path.
            cacheStats.cachables.incrementAndGet();
            _logger.trace("build key...");
            // The key combines account, URL, request, user and app config. Its string form is used
            // both for the cache lookup and for file-access tracking.
            CacheLookupKey lookupKey = new CacheLookupKey(acct, getRequest().getUrl(),
               getRequest().getHttpRequest(), acct.getUser(), app);
            String strLookupKey = lookupKey.toString();

            CacheLookupResult cachedInfo = CacheEngine.lookup(acct, strLookupKey,
               getRequest().getUrl());

            // The body file path is reported even when the file is missing; the size is set only
            // for an existing file, and measure-only mode reports 0.
            if (cachedInfo.getCachedBodyFile() != null)
            {
               response.setCacheResponseBodyFile(cachedInfo.getCachedBodyFile().
                  getAbsolutePath());

               if (cachedInfo.getCachedBodyFile().exists())
               {
                  response.setCachedObjectSize(
                     CacheEngine.isMeasureOnlyMode(prefs) ? 0 : cachedInfo.getCachedBodyFile().length());
               }
            }

            // Request headers are kept on the cached info only when duplicate-response detection
            // is enabled.
            CachedInfo newCachedInfo = new CachedInfo(acct, lookupKey, cachedInfo,
               new ResponseBodyFile(cachedInfo.getCachedBodyFile()),
               CacheEngine.getProcessID(), response.getCacheHandle(),
               getRequest().getUrl(),
               CacheEngine.isDuplicateResponseDetectionEnabled() ? getRequest().getHttpRequest().getHeadersString() : null);
            // Registered under the response's handle before any freshness decision. This same
            // object is changed below and re-stored through updateCachedInfo.
            CacheRequestHandleMap.getInstance().addCacheRequestHandle(
               response.getCacheHandle(), newCachedInfo, prefs);

            getCacheEngine().checkScoutEnabled(newCachedInfo.getAcct(), getRequest().getUrl(),
               getRequest().getHttpRequest(), newCachedInfo
            );

            // keep track of when the data files were last accessed.
            CacheEngineStatics.getInstance().updateFileAccesses(acct.getUid(),
               strLookupKey);

            Debug.writeRequestHeaders(getRequest().getHeaders(), newCachedInfo);

            // authenticate if required
            boolean[] needServerAuth = new boolean[1];
            // A one-element array works as an out parameter: authenticateUser can set it to true
            // to report that the server must authenticate.
            needServerAuth[0] = false;
            Authentication.authenticateUser(acct, app, getRequest().getCredentials(),
               getRequest().getUrl(), true, isUp, needServerAuth);

            // get minfresh values from configured for this URL (if any),
            // and readjust max age override value according to the
            // Preferences#CacheFreshnessOptions.
            maxAgeOverride = handleRequestMinFreshness(app, acct, maxAgeOverride, prefs);

            // A non-null cached HttpResponse means a cache hit.
            if (newCachedInfo.getHttpResponse() != null)
            {
               // Entry is in the cache

               // return only if client enabled caching of server
               // responses in the client property file.
               if (MoboConfigInstance.get().getGlobal().isReturnCachedHeaders())
               {
                  response.setCachedResponse(newCachedInfo.getHttpResponse());
               }

               // In measure-only mode the client is told that no cached response exists, even on a
               // hit.
               response.setCacheResponseExists(
                  !CacheEngine.isMeasureOnlyMode(prefs));
               CacheOptionFlags cacheOptionFlags = new CacheOptionFlags(
                  getRequest().getCacheOptionFlags());
               ReloadWindowExtension reloadWindowExtension = getCacheEngine()
                  .getReloadWindowExtension();
               // This must run before isInReloadWindow is read. The following condition groups as
               // (isUp && (forceReload || inReloadWindow) && !bypass) || measureOnly, because &&
               // binds tighter than ||. So measure-only mode forces a refresh even when the site
               // is down.
               reloadWindowExtension.onHandleRequest(cacheOptionFlags, app);

               // Check if the client program has forced a reload of the data
               // or if we are in the reload window.
               if (isUp && (cacheOptionFlags.getForceReload() ||
                  reloadWindowExtension.isInReloadWindow())
                  && !MoboConfigInstance.get().getGlobal().isBypassForceReloadProcess(CacheEngineStatics.getExeName())
                  || CacheEngine.isMeasureOnlyMode(prefs))
               {
                  // Need to reload the data.
                  if (_logger.isDebugEnabled())
                     _logger.debug("Force reload: " + getRequest().getUrl() +
                        " isUp=" + isUp +
                        " getForceReload=" + cacheOptionFlags.getForceReload() +
                        " measure-only mode=" + CacheEngine.isMeasureOnlyMode(prefs) +
                        " inReloadWindow=" + reloadWindowExtension.isInReloadWindow()
                     );
                  response.setCacheNeedsRefresh(true);
               }
               else
               {
                  // Return what's in the cache without going to the server
                  // if the user has it set to 'always fresh' or the server
                  // is down.
                  if ((!Util.isCrawler() &&
                     prefs.getReadCacheMode() == CacheFreshnessOptions.ALWAYS_FRESH) ||
                     (!isUp && prefs.isSIPenabled()))
                  {
                     // Client set to always fresh.
                     cacheStats.found_forceCaches.incrementAndGet();
                     // Reached either when this is not a crawler and the mode is ALWAYS_FRESH, or
                     // when the site is down with SIP enabled; the validators are not consulted at
                     // all.
                     response.setCacheNeedsRefresh(false);
                     if (_logger.isDebugEnabled())
                        _logger.debug("needRefresh=false, isUp=" + isUp + " readCacheMode=" + prefs.getReadCacheMode());
                  }
                  else
                  {
                     // Determine from the cache validators whether the
                     // cached response is still fresh.
                     HttpResponse httpResponseTemp = newCachedInfo.getHttpResponse();
                     boolean isFresh = true;
                     // Stays 0 when there is no cached header file, and is passed to
                     // CacheValidation as the header's age reference.
                     long headerLastModified = 0;
                     if (cachedInfo.getCachedHeaderFile() != null)
                     {
                        headerLastModified = cachedInfo.getCachedHeaderFile().lastModified();
                     }
                     CacheValidation validator = new CacheValidation(getRequest().getHttpRequest(), httpResponseTemp,
                        cacheOptionFlags, headerLastModified, acct, getRequest().getUrl(), maxAgeOverride, app);
                     // newCachedInfo is the same object registered in the handle map, so the
                     // validator is reachable through the handle.
                     newCachedInfo.setValidator(validator);
                     isFresh = validator.getIsFresh();

                     if (_logger.isDebugEnabled())
                        _logger.debug("CacheValidation: isFresh=" + isFresh +
                           " needServerAuth=" + needServerAuth[0] +
                           " isForceServerAuthOnline=" + app.isForceServerAuthOnline());

                     boolean needRefresh;

                     // fresh, no forced online server authentication, and
                     // either offline or neither forced reload nor in the
                     // reload window.
                     if (isFresh && (needServerAuth[0] == false || app.isForceServerAuthOnline() == false)
                        && (isUp == false || cacheOptionFlags.getForceReload() == false
                        && reloadWindowExtension.isInReloadWindow() == false))
                     {
                        // Fresh is not enough on its own: a required server authentication with
                        // forced online auth still refreshes. When up, a forced reload or an
                        // active reload window also refreshes. For example, fresh with
                        // needServerAuth true and isForceServerAuthOnline true gives needRefresh =
                        // true.
                        needRefresh = false;
                     }
                     else
                     {
                        needRefresh = true;
                     }

                     // An inconsistent header/body pair forces a refresh and skips the min-fresh,
                     // validator and extender steps below. In the following condition,
                     // needsResponseBody sets _contentLength before its right-hand side reads it.
                     // The entry is usable either when no body is needed and the response is not a
                     // circular redirect, or when the body file exists and matches the length. For
                     // example, Content-Length 512 with a 512-byte file is usable, while a
                     // 400-byte file refreshes.
                     if (isResponseBodyAndHeaderConsistent(newCachedInfo, app) == false)
                     {
                        // cached header and body files are out of step.
                        needRefresh = true;
                     }
                     else if ((needsResponseBody(httpResponseTemp) == false &&
                        validator.isBodyRequired() == false &&
                        isCircularRedirect(acct, httpResponseTemp) == false) ||
                        (cachedInfo.getCachedBodyFile() != null &&
                        cachedInfo.getCachedBodyFile().exists() &&
                        (_contentLength == null ||
                        _contentLength.intValue() == response.getCachedObjectSize())))
                     {
                        // The cached response is usable: either no body is
                        // needed, or the cached body file exists and matches
                        // the expected content length.
                        if (needRefresh && MinFreshTime.isRecentlyFresh(acct,
                           cachedInfo.getCachedHeaderFile(), validator, prefs,
                           needServerAuth[0]))
                        {
                           // assume fresh (even if validator indicates stale)
                           // because minfresh threshold has not been
                           // exceeded.
                           cacheStats.found_minFreshes.incrementAndGet();
                           // A stale entry still counts as fresh inside the min-fresh window. The
                           // else branch below also runs when needRefresh was already false, so
                           // every usable entry not rescued here gets ETag/Last-Modified
                           // validators.
                           needRefresh = false;
                        }
                        else
                        {
                           // complete ETag/IMS validators and submit for
                           // request-validation.
                           response.setCacheValidators(new CacheValidators(
                              validator.getETag(), validator.getLastModifiedDate()));
                        }

                        // The extender is asked only when a refresh is still wanted, so in effect
                        // it can only cancel one.
                        if (needRefresh)
                        {
                           // let app extender have final say.
                           needRefresh = checkAppExtenderSyncNeedRefresh(needRefresh,
                              acct, app, prefs, getRequest().getHttpRequest(),
                              newCachedInfo.getHttpResponse(), cachedInfo.getCachedBodyFile()
                           );

                           // disable scout if not going to refresh the object.
                           if (needRefresh == false)
                           {
                              // No refresh will happen, so the scout and its task are switched off
                              // on the registered cached info.
                              newCachedInfo.setScoutEnabled(false);
                              newCachedInfo.setScoutTask(null);
                           }
                        }
                     }
                     else
                     {
                        // Reached when a body is needed but the file is missing or its size
                        // differs from Content-Length.
                        needRefresh = true;
                     }
                     response.setCacheNeedsRefresh(needRefresh);
                     if (_logger.isDebugEnabled())
                        _logger.debug("needRefresh = " + needRefresh + " eTag = " +
                           validator.getETag() + " lastModifiedDate = " + validator.getLastModifiedDate());

                     // The updated cached info, now carrying the validator, is re-stored under the
                     // handle only when the validator has a Last-Modified date.
                     if (validator.hasLastModifiedDate())
                     {
                        CacheRequestHandleMap.getInstance().updateCachedInfo(response.getCacheHandle(),
                           newCachedInfo
                        );
                     }

                     // update the cached response headers from the
                     // temporary response headers file if applicable.
                     if (needRefresh == false && newCachedInfo.getHttpResponse() != null
                        && Util.isMoboHeaderCached(newCachedInfo) == false
                        && newCachedInfo.getTempResponseHeadersFile() != null
                        && newCachedInfo.getTempResponseHeadersFile().getReadOnly() == false)
                     {
                        // Runs only when serving from cache, with a cached response, no cached
                        // Mobo header, and a writable temp headers file.
                        try
                        {
                           // Merges the cached header file with the temporary response headers
                           // file, using the request method and the cached response.
                           CacheHeaderUpdater updater = new CacheHeaderUpdater(cachedInfo.getCachedHeaderFile(),
                              newCachedInfo.getTempResponseHeadersFile().getFile());
                           updater.updateHeaders(new MoboCustomHttpResponse(
                              getRequest().getHttpRequest().getRequestLine().getMethod(),
                              newCachedInfo.getHttpResponse(),
                              newCachedInfo));
                           // Set only after updateHeaders succeeds; a ParseException skips both
                           // this flag and the re-store below.
                           newCachedInfo.setResponseHeadersNeedCommit(true);

                           // store the updated cached info.
                           CacheRequestHandleMap.getInstance().updateCachedInfo(
                              response.getCacheHandle(), newCachedInfo
                           );
                        }
                        catch (ParseException e)
                        {
                           // The cached entry is still served; only the header update is dropped.
                           _logger.warn("Error parsing headers: " + newCachedInfo.getHttpResponse().toString(), e);
                        }
                     }
                  }
               }
            }
            else
            {
               // Could not find in the cache.
               cacheStats.cachable_misses.incrementAndGet();

               // check if server down
               String msg = "Cache MISS: acct=" + acct +
                  " handle=" + Long.toHexString(getRequest().getHinternetHandle()) +
                  " key=" + strLookupKey + " url=" +
                  getRequest().getUrl() + " isUp=" + isUp;
               // A miss while up is routine and logged as info; while down it is logged as a
               // warning along with the request headers.
               if (isUp)
                  _logger.info(msg);
               else
               {
                  _logger.warn(msg);
                  _logger.warn("Request headers: " + getRequest().getHeaders());
               }

               // This status check passes false rather than the realtime flag used for isUp. A
               // true result sends the request to the server.
               if (CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(acct, false))
               {
                  response.setCacheNeedsRefresh(true);
               }
               else
               {
                  // the configured not-found response for the request is
                  // returned, falling back to the canned not-found response.
                  try
                  {
                     // GET requests use the URL's GET config not-found response. Non-GET requests
                     // deliberately throw so that the inner catch tries the POST config instead.
                     try
                     {
                        if (getRequest().getHttpRequest().getRequestLine().getMethod().equals("GET"))
                        {
                           CacheGetConfig cacheGetConfig =
                              app.getCache().getGetConfig(app.isUrlIgnoreCase(),
                                 getRequest().getUrl(), getRequest().getHeaders());

                           HttpResponse httpResponse = cacheGetConfig.getNotFoundResponse()
                              .getResponse(getRequest().getUrl(),
                                 getRequest().getHttpRequest(), acct.getUid());
                           CannedResponse.setCannedResponse(acct, response, httpResponse, getRequest().getUrl(), prefs);

                           if (_logger.isDebugEnabled())
                              _logger.debug("Returning custom response: url=" + getRequest().getUrl() + " resp=" + httpResponse);
                        }
                        else
                        {
                           // Routes non-GET requests into the POST-config lookup in the catch
                           // below.
                           throw new NotFoundException("Request not a GET");
                        }
                     }
                     catch (NotFoundException e)
                     {
                        try
                        {
                           // Only non-GET requests get here through the deliberate throw; a GET
                           // whose config lookup failed falls to the else.
                           if (getRequest().getHttpRequest().getRequestLine().getMethod().equals("GET") == false)
                           {
                              HttpResponse httpResponse = app.getCache().getPostConfig(app.isUrlIgnoreCase(),
                                    getRequest().getUrl(), getRequest().getHeaders(),
                                    getRequest().getHttpRequest().getBodyString())
                                 .getNotFoundResponse().getResponse(getRequest().getUrl(),
                                    getRequest().getHttpRequest(), acct.getUid());
                              CannedResponse.setCannedResponse(acct, response, httpResponse, getRequest().getUrl(), prefs);

                              if (_logger.isDebugEnabled())
                                 _logger.debug("Returning custom response: url=" + getRequest().getUrl() + " resp=" + httpResponse);
                           }
                           else
                           {
                              // A GET with no GET config lands here and ends with the generic
                              // canned not-found response.
                              throw new NotFoundException("No config for request");
                           }
                        }
                        catch (NotFoundException nfe)
                        {
                           // Final fallback whenever neither the GET nor the POST config supplies
                           // a not-found response.
                           CannedResponse.setCannedResponse(acct, this.getRequest().getHttpRequest(), response,
                              Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(), prefs);
                        }
                     }
                  }
                  catch (ParseException e)
                  {
                     // A ParseException from either config-built response ends in the same canned
                     // not-found response.
                     _logger.error("Error constructing response: url=" + getRequest().getUrl(), e);
                     CannedResponse.setCannedResponse(acct, this.getRequest().getHttpRequest(), response,
                        Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(), prefs);
                  }
               }
            }
            // Send the response back.
            if (response.getCacheNeedsRefresh())
            {
               // NOTE: Delete any temporary files. Better off recreating
               // them from scratch in case they are in an inconsistent
               // state.
               CacheEngine.cleanupTempFiles(response.getCacheHandle());
            }
            // The map-file flag from the lookup result is set on every cachable path, whether hit
            // or miss.
            _logger.trace("set resp...");
            response.setHasMapFile(cachedInfo.getHasMapFile());

         }
         else
         {
            // Uncachable requests never touch the cache. They are counted and mark the server as
            // modified for this account.
            cacheStats.uncachables.incrementAndGet();
            // Not a cachable item. So don't bother even looking at the
            // cache.

            CacheEngineStatics.getInstance().setServerModified(acct.getUid());
            // When the site is up nothing more is set, so the response carries no cache data; when
            // it is down, a canned not-found response is returned instead.
            if (!isUp)
            {
               _logger.warn("Request not cachable: acct=" + acct +
                  " handle=" + Long.toHexString(getRequest().getHinternetHandle()) +
                  " url=" + getRequest().getUrl() + " isUp=" + isUp);
               CannedResponse.setCannedResponse(acct, this.getRequest()
                  .getHttpRequest(), response, Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
                  getRequest().getUrl(), prefs);

               // send back a real response
               response.setIsRequestCachable(true);
            }
         }
      }
      catch (ConfigurationException e)
      {
         // Configuration errors go to both the log4j logger and the MMC logger, while a
         // NotFoundException is logged only to log4j.
         _logger.error(e, e);
         MMC.log(e.getMessage(), e);
      }
      catch (NotFoundException nfe)
      {
         _logger.error(nfe, nfe);
      }
      // Reached after every handled path, including the caught configuration and not-found
      // exceptions.
      return response;
   }

}
