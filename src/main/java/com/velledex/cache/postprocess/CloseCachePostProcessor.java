package com.velledex.cache.postprocess;

import com.velledex.appextenders.moss.vermeer.VermeerGetDocumentResponse;
import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * CloseCachePostProcessor is the base class for post-close functionality.
 *
 * <p>It compares the validators (last-modified and ETag) of a getDocument
 * response with those of the cached GET response, and can load the cached
 * response together with its cached body.</p>
 *
 */
public class CloseCachePostProcessor
{
    /** Logger for this class */
    private static final Logger LOGGER = 
        MoboLogger.INSTANCE.getLogger(CloseCachePostProcessor.class.getName());

    /**
     * The cached info associated with this close cache handle request.
     * It contains the cached HttpResponse and the cache lookup result.
     */
    protected final CachedInfo _cachedInfo;

    /** Client Preferences */
    protected final Preferences _prefs;
  
    /**
     * last-modified value from the getDocumentResponse.
     */
    private Long _getDocLastModified = null;

    /**
     * last-modified value from the GET request's response headers.
     */
    private Long _cachedGetLastModified = null;

    /**
     * ETag value from the getDocumentResponse.
     */
    private String _getDocETags = null;

    /**
     * ETag value from the GET request's response headers.
     */
    private String _cachedGetETags = null;
    
    /**
     * CloseCachePostProcessor constructor
     * 
     * @param cachedInfo CachedInfo object for the site
     * @param prefs The client preferences
     */
    public CloseCachePostProcessor
    (CachedInfo cachedInfo, Preferences prefs)
    {
        // Both references are stored as given, with no null check; getCachedResponse reads
        // _cachedInfo without checking it for null.
        _cachedInfo = cachedInfo;
        _prefs = prefs;
    }  
  
    /**
     * compare the eTag validator on the getDocumentResponse to the one inside
     * the cached response retrieved using a regular GET.
     * 
     * @return true if the eTags are a match, false otherwise
     */
    private boolean compareETags()
    {
        // Starts true so that two absent ETags count as a match.
        boolean eTagEqual = true;
        
        // these can match either because they are both null or because they
        // are both equal.
        if (_getDocETags == null)
        {
            if (_cachedGetETags != null)
            {
                eTagEqual = false;
            }
        }
        else
        {
            // Case-insensitive match, e.g. "ABC" and "abc" are equal; a getDocument ETag with no
            // cached ETag is a mismatch.
            eTagEqual = _cachedGetETags != null && _getDocETags.toLowerCase().equals
              (_cachedGetETags.toLowerCase());
        }
        
        if (!eTagEqual)
        {
            // Only mismatches are logged, at warn, with both values, null included.
            LOGGER.warn("compareETags: getDocument eTags=" +
                                _getDocETags +
                                " GET eTags=" +
                                _cachedGetETags);
        }
        
        return eTagEqual;
    }
    
    /**
     * compare the last-modified validator on the getDocumentResponse to the
     * one inside the GET request's response headers.
     * @return true if the last-mofified validators are a match, false
     * otherwise.
     */
    private boolean compareLastModified()
    {
        // Starts true so that two absent last-modified values count as a match.
        boolean lastModifiedEquals = true;
        
        if (_getDocLastModified == null)
        {
            // true when getDoc and GET last-modified are both null
            if (_cachedGetLastModified != null)
            {
                lastModifiedEquals = false;
            }
        }
        else
        {            
            // Compares longValue() because == on two Long objects compares references, not values.
            lastModifiedEquals = _cachedGetLastModified != null &&
                                 (_getDocLastModified.longValue() ==
                                  _cachedGetLastModified.longValue());
        }
        
        if (!lastModifiedEquals)
        {
            LOGGER.warn("compareLastModified: " +
                                "getDocument lastModified=" +
                                _getDocLastModified +
                                " GET lastModified=" +
                                _cachedGetLastModified);
        }
        
        return lastModifiedEquals;
    }
    
    /**
     * determine if the validators on the getDocumentResponse match the ones 
     * inside the HttpResponse.
     * @param getDocumentResponse The getDocumentResponse that was retrieved from the server.
     * @param cachedResponse The HttpResponse object retrieved from the cache
     * @return True if the validators match, otherwise False
     */
    protected boolean compareValidators
    (VermeerGetDocumentResponse getDocumentResponse, 
     HttpResponse cachedResponse)
    {
        // Each validator is read in its own try, so one missing or unparsable value does not stop
        // the others. Fields are not reset first, so on a second call a value that fails to read
        // keeps the previous one.
        try {
            _getDocLastModified = getDocumentResponse.getLastModified();
        } catch (ParseException nfe) {
            // An unparsable last-modified is logged and then treated like an absent one.
            LOGGER.error("Error parsing getDocument response", nfe);
        } catch (NotFoundException nse) {
            // no last-modified on the getDocument response
        }
        
        try {
            _getDocETags = getDocumentResponse.getETag();
        } catch (NotFoundException nse) {
            // no ETag on the getDocument response
        }
      
        try {
            // A NullPointerException here is taken to mean the cached response has no
            // Last-Modified header.
            _cachedGetLastModified =
                HttpDate.getTimeFromHttpDate
                           (cachedResponse.getHeaders().getValue
                              (HttpHeaderType.LAST_MODIFIED));
        } catch (ParseException nfe) {
            LOGGER.error("Error parsing response", nfe);
        } catch (NullPointerException npe) {
            // last-modified wasn't in response
        }

        _cachedGetETags = cachedResponse.getHeaders().getValue
          (HttpHeaderType.ETAG);

        // && short-circuits, so when last-modified differs the ETags are neither compared nor
        // logged.
        return (compareLastModified() && compareETags());
    }
  
    /**
     * retrieve the HttpResponse object from the cache
     * @return The HttpResponse object from the cache
     * @throws NotFoundException if there is no cached response
     */
    protected HttpResponse getCachedResponse() throws NotFoundException {
        File f = null;
        HttpResponse cachedResponse = null;
        // The response is used only when the lookup result is also present; otherwise
        // cachedResponse stays null and NotFoundException is thrown below.
        if (_cachedInfo.getHttpResponse() != null &&
            _cachedInfo.getLookupResult() != null)
        {
            cachedResponse = _cachedInfo.getHttpResponse();
            f = _cachedInfo.getLookupResult().getCachedBodyFile();
        }
        
        // With no cached body file, the response is returned without a body being set.
        if (cachedResponse != null && f != null)
        {
            InputStream body = null;
            try
            {
                body = new BufferedInputStream(new FileInputStream(f));
                cachedResponse.setBody(body);
            }
            catch (Exception e1)
            {
                // A failure to open or attach the body is logged and the response is still
                // returned.
                LOGGER.error("Error reading file: " + f.getName(), e1);
            }
            finally
            {
                if (body != null)
                {
                    try
                    {
                        body.close();
                    }
                    catch (IOException e2)
                    {
                        LOGGER.error("Error closing file: " + f.getName(), e2);
                    }
                }
            }
        }

        // Thrown only when the response or its lookup result is missing; a missing body file does
        // not cause it.
        if (cachedResponse == null) {
            throw new NotFoundException("No cached response");
        }
        return cachedResponse;
    }
}
