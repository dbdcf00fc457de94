/*
 * Holds the outcome of opening a cache entry for one request: flags for cachability, refresh,
 * existence, account and offline state, a cache handle, object size, validators and a body file
 * path. A handler builds it, usually with the two-argument constructor, and then fills it through
 * setters. The nested ResponseHeaderInformation keeps a fixed snapshot of selected headers from a
 * cached HttpResponse. Both classes report a missing optional value by throwing NotFoundException
 * from its getter rather than returning null, except for getStatusCode and the plain getters of
 * the outer class.
 */
package com.velledex.cache;

import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

/**
 * @note a response to an open cache request
 * 
 */
public class OpenCacheResponse {
    
    /**
     * Neither constructor sets this, so it stays null until setAccountUid runs; getAccountUid
     * returns the boxed Integer, so callers must handle null.
     */
    private Integer _accountUid;
    private boolean _requestIsCachable;
    private boolean _cacheNeedsRefresh;
    private boolean _cacheResponseExists;
    /**
     * Set from the request's hinternet handle by the two-argument constructor, otherwise 0 until
     * setCacheHandle.
     */
    private long _cacheHandle;
    private long _cachedObjectSize;
    private CacheValidators _validators;
    private String _cacheResponseBodyFile;
    private boolean _isAccountOnline;
    /**
     * The only flag whose default is true; offline use stays enabled unless a caller clears it.
     */
    private boolean _offlineEnabled;
    private boolean _hasMapFile;
    private boolean _disableSIP;
    private boolean _alwaysCommitOnClose;
    private boolean _isCannedResponse;
    private boolean _isWriteRequest;
    private boolean _onlineOfficeCoAuthoring;
    /**
     * Null until setCachedResponse receives a non-null response; while null,
     * getResponseHeaderInformation throws.
     */
    private ResponseHeaderInformation _responseHeaderInformation;
    
    // Initializes variables to their defaults.
    public OpenCacheResponse() {
        _requestIsCachable = false;
        _cacheNeedsRefresh = false;
        _cacheResponseExists = false;
        _cacheHandle = 0;
        _cachedObjectSize = 0;
        _validators = null;
        _cacheResponseBodyFile = null;
        _isAccountOnline = false;
        _offlineEnabled = true;
        _hasMapFile = false;
        _disableSIP = false;
        _alwaysCommitOnClose = false;
        _isCannedResponse = false;
        _isWriteRequest = false;
        _onlineOfficeCoAuthoring = false;
        _responseHeaderInformation = null;
    }
    
    /**
     * Chains to the default constructor first so every field starts at its default, then overrides
     * only the handle and online status; for example, getIsRequestCachable still returns false
     * until setIsRequestCachable(true) is called.
     */
    public OpenCacheResponse(final OpenCacheRequest request, final boolean isOnline) {
        this();
        
        _cacheHandle = request.getHinternetHandle();
        _isAccountOnline = isOnline;
    }

    public Integer getAccountUid() {
        return _accountUid;
    }
    
    public long getCacheHandle() {
        return _cacheHandle;
    }
    
    public boolean getCacheNeedsRefresh() {
        return _cacheNeedsRefresh;
    }

    public String getCacheResponseBodyFile() {
        return _cacheResponseBodyFile;
    }
    
    public boolean getCacheResponseExists() {
        return _cacheResponseExists;
    }
    
    public CacheValidators getCacheValidators() {
        return _validators;
    }
    
    public long getCachedObjectSize() {
        return _cachedObjectSize;
    } 
    
    public boolean getDisableServiceInterruptionProtection() {
        return _disableSIP;
    }

    public boolean getHasMapFile() {
        return _hasMapFile;
    }

    public boolean getIsAccountOnline() {
        return _isAccountOnline;
    }
    
    public boolean getIsRequestCachable() {
        return _requestIsCachable;
    }
    
    public boolean getOfflineEnabled() {
        return _offlineEnabled;
    }
    
    /**
     * Throws NotFoundException instead of returning null, so callers must either call
     * setCachedResponse with a real response first or catch the exception.
     */
    public ResponseHeaderInformation getResponseHeaderInformation() throws NotFoundException {
        if (_responseHeaderInformation == null) {
            throw new NotFoundException("No response header information");
        }
        
        return _responseHeaderInformation;
    }

    public boolean isAlwaysCommitOnClose() {
        return _alwaysCommitOnClose;
    }
        
    public boolean isCannedResponse() {
        return _isCannedResponse;
    }
    
    public boolean isOnlineOfficeCoAuthoring() {
        return _onlineOfficeCoAuthoring;
    }
    
    public boolean isWriteRequest() {
        return _isWriteRequest;
    }
    
    public void setAccountUid(final Integer accountUid) {
        _accountUid = accountUid;
    }
    
    public void setAlwaysCommitOnClose(final boolean val) {
        _alwaysCommitOnClose = val;
    }

    public void setCacheHandle( final long cacheHandle) {
        _cacheHandle = cacheHandle;
    }
    
    public void setCacheNeedsRefresh(final boolean needsRefresh) {
        _cacheNeedsRefresh = needsRefresh;
    }

    public void setCacheResponseBodyFile(final String cacheResponseBodyFile) {
        _cacheResponseBodyFile = cacheResponseBodyFile;
    } 
    
    public void setCacheResponseExists(final boolean exists) {
        _cacheResponseExists = exists;
    } 
    
    public void setCacheValidators(final CacheValidators validators) {
        _validators = validators;
    } 
    
    public void setCachedObjectSize(final long size) {
        _cachedObjectSize = size;
    }

    /**
     * A null argument is ignored and any earlier snapshot stays in place; a non-null response
     * replaces it with a new snapshot built from that response's headers.
     */
    public void setCachedResponse(final HttpResponse resp) {
        if (resp != null) {
            _responseHeaderInformation = new ResponseHeaderInformation(resp);
        }
    }
    
    public void setCannedResponse(final boolean set) {
        _isCannedResponse = set;
    }
    
    public void setDisableServiceInterruptionProtection(final boolean val) {
        _disableSIP = val;
    }

    public void setHasMapFile(final boolean val) {
        _hasMapFile = val;
    }

    public void setIsAccountOnline(final boolean isOnline) {
        _isAccountOnline = isOnline;
    }

    public void setIsRequestCachable(final boolean cachable) {
        _requestIsCachable = cachable;
    }
    
    public void setIsWriteRequest(final boolean isWriteRequest) {
        _isWriteRequest = isWriteRequest;
    }
    
    public void setOfflineEnabled(final boolean enabled) {
        _offlineEnabled = enabled;
    }  

    public void setOnlineOfficeCoAuthoring(final boolean val) { 
       _onlineOfficeCoAuthoring = val;
    }

    /**
     * Header values are read once in the constructor into final fields; nothing reads the
     * HttpResponse after construction.
     */
    public static class ResponseHeaderInformation {

        private final String _statusCode;
        private final String _rawHeaders;
        private final Integer _contentLength;
        private final String _contentEncoding;
        private final String _contentDisposition;
        private final String _acceptRanges;
        private final String _contentType;
        private final String _lastModifiedDate;
        private final String _xContentTypeOptions;
        
        // Immutable
        public ResponseHeaderInformation(final HttpResponse httpResponse) {
            // Stored as decimal text, so a status of 404 is kept as "404".
            _statusCode = Integer.toString(httpResponse.getStatusLine().getStatusCode());
            _rawHeaders = httpResponse.getHeadersString();
            final HttpHeaders headers = httpResponse.getHeaders();
            // An absent header stays null so getContentLength throws; a header of "2048" becomes
            // Integer 2048.
            _contentLength = (headers.getValue(HttpHeaderType.CONTENT_LENGTH) == null)
                                ? null
                                : Integer.valueOf(headers.getValue(HttpHeaderType.CONTENT_LENGTH));
            
            // Each value is stored exactly as getValue returns it, possibly null; the matching
            // getter throws NotFoundException for null.
            _contentEncoding = headers.getValue(HttpHeaderType.CONTENT_ENCODING);
            _contentDisposition = headers.getValue(HttpHeaderType.CONTENT_DISPOSITION);
            _acceptRanges = headers.getValue(HttpHeaderType.ACCEPT_RANGES);
            _contentType = headers.getValue(HttpHeaderType.CONTENT_TYPE);
            _lastModifiedDate = headers.getValue(HttpHeaderType.LAST_MODIFIED);
            _xContentTypeOptions = headers.getValue(HttpHeaderType.X_CONTENT_TYPE_OPTIONS);
        }

        /**
         * The same check guards every optional header getter below: null means the header was
         * absent when the snapshot was taken.
         */
        public String getAcceptRanges() throws NotFoundException {
            if (_acceptRanges == null) {
                throw new NotFoundException("No accept-ranges header");
            }
            
            return _acceptRanges;
        }
        
        public String getContentDisposition() throws NotFoundException {
            if (_contentDisposition == null) {
                throw new NotFoundException("No content-disposition header");
            }
            
            return _contentDisposition;
        }
        
        public String getContentEncoding() throws NotFoundException {
            if (_contentEncoding == null) {
                throw new NotFoundException("No content-encoding header");
            }
            
            return _contentEncoding;
        }

        public Integer getContentLength() throws NotFoundException {
            if (_contentLength == null) {
                throw new NotFoundException("No content-length header");
            }    
            
            return _contentLength;
        }

        public String getContentType() throws NotFoundException {
            if (_contentType == null) {
                throw new NotFoundException("No content-type header");
            }
            
            return _contentType;
        }

        public String getLastModifiedDate() throws NotFoundException {
            if (_lastModifiedDate == null) {
                throw new NotFoundException("No last-modified header");
            }
            
            return _lastModifiedDate;
        }

        public String getRawHeaders() throws NotFoundException {
            if (_rawHeaders == null) {
                throw new NotFoundException("No headers");
            }
            
            return _rawHeaders;
        }
        
        /**
         * The one getter here that does not throw, since the constructor sets the status code on
         * every path.
         */
        public String getStatusCode() {
            return _statusCode;
        }
        
        public String getxContentTypeOptions() throws NotFoundException {
            if (_xContentTypeOptions == null) {
                throw new NotFoundException("No x-content-type-options header");
            }
            
            return _xContentTypeOptions;
        }

    }
   
}
