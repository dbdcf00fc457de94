package com.velledex.cache.pending;

import com.velledex.cache.CacheEngine;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.util.CacheLookupResult;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.cache.SessionUrls;
import com.velledex.common.database.cache.SessionUrls$SessionUrlInfo;
import com.velledex.common.database.cache.TextFile;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Retrieves the original form's headers/body for the purpose of re-creating a pending crawl
 * request.
 */
public class OriginalFormRetriever
{
   private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OriginalFormRetriever.class.getName());

   private final String _refererUrl;
   private final String _originalFormHeaders;
   private final String _originalFormBody;

   /**
    * Constructs an instance, which will retrieve form information if possible.
    * 
    * @param pendingConfig
    *           A configuration whose form recreate settings specify the way in which requests are
    *           re-created, or null if this is not specified.
    * @param request
    *           The current request that may have the form's URL
    * @param currentSessionUrlInfo
    *           The session URL info for the request that may have the form's URL
    * @param refererUrl
    *           The URL of the original form, or null if unknown
    * @param user
    *           The current Mobolize user
    * @param appConfig
    *           The application configuration used for the cache lookup key
    */
   public OriginalFormRetriever(WriteRequestConfig.PendingConfig pendingConfig,
         OpenCacheRequest request, SessionUrls currentSessionUrlInfo, String refererUrl, Account user,
         AppConfig appConfig) throws NoSuchAlgorithmException
   {
      // With a null referer URL nothing is looked up, and both the headers and the body stay null.
      _refererUrl = refererUrl;

      String originalFormHeaders = null;
      String originalFormBody = null;

      if (_refererUrl != null)
      {
         CacheLookupResult refererUrlCacheLookup;
         try
         {
            // The key is built from a GET request for the referer URL, so only a copy cached under
            // that GET is found. NoSuchAlgorithmException is not caught here and propagates to the
            // caller.
            refererUrlCacheLookup = CacheEngine.lookup(user, new CacheLookupKey(user, _refererUrl, new HttpRequest(
                  "GET", _refererUrl), user.getUser(), appConfig).toString(), _refererUrl);

            // A missing header file leaves the headers null, but the body can still be found
            // below.
            if (refererUrlCacheLookup.getCachedHeaderFile().exists())
            {
               TextFile refererHeaderFile = new TextFile(refererUrlCacheLookup.getCachedHeaderFile());

               originalFormHeaders = refererHeaderFile.toString();

            }

            // When form recreation asks for the submitted form HTML, the page HTML from the
            // session wins. The cached referer body is used only when the session has no entry for
            // this URL and post-body state. currentSessionUrlInfo must be non-null on this path.
            if (pendingConfig != null && pendingConfig.getFormRecreate() != null
                  && pendingConfig.getFormRecreate().getUseSubmittedFormHtml())
            {
               try
               {
                  SessionUrls$SessionUrlInfo sessionUrlInfo = currentSessionUrlInfo.getSessionUrlInfo(
                        request.getUrl(), request.hasPostBody());
                  originalFormBody = sessionUrlInfo.getPageHtml();
               }
               catch (NotFoundException e)
               {
                  // No session URL found. Try to get one from cache
                  if (refererUrlCacheLookup.getCachedBodyFile().exists())
                  {
                     TextFile refererBodyFile = new TextFile(refererUrlCacheLookup.getCachedBodyFile());

                     originalFormBody = refererBodyFile.toString();

                  }
               }
            }
            else
            {
               // Without that setting, the cached referer body is always preferred over session
               // HTML.
               if (refererUrlCacheLookup.getCachedBodyFile().exists())
               {
                  TextFile refererBodyFile = new TextFile(refererUrlCacheLookup.getCachedBodyFile());

                  originalFormBody = refererBodyFile.toString();

               }
            }
         }
         catch (FileNotFoundException e)
         {
            // An I/O failure keeps whatever was read before it, so the headers may be set while
            // the body is null.
            LOGGER.warn(e);
         }
         catch (IOException e)
         {
            LOGGER.warn(e);
         }
      }

      // The fields are assigned once, after all paths, so they stay final whether the lookup
      // succeeded, failed or was skipped.
      _originalFormHeaders = originalFormHeaders;
      _originalFormBody = originalFormBody;
   }

   public String getOriginalFormBody()
   {
      return _originalFormBody;
   }

   public String getOriginalFormHeaders()
   {
      return _originalFormHeaders;
   }

   public String getOriginalFormUrl()
   {
      return _refererUrl;
   }
}
