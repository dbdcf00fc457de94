/*
 * Works out a download filename for a URL and its response. The name comes from the
 * Content-Disposition header, from the last segment of the URL path, or from the first with the
 * second as fallback. getFilename picks the methods by its two flags and throws NotFoundException
 * when none yields a name.
 */
package com.velledex.cache.util;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlFilename {

    private final String _url;
    
    private final HttpResponse _response;
    
    public UrlFilename(final String url, final HttpResponse response) {
        _url = url;
        _response = response;
    }

    private String getFilenameByContentDisposition() throws NotFoundException {
        
        String filename = null;
        
        if (_response != null && _response.getHeaders() != null &&
                _response.getHeaders().getValue(HttpHeaderType.CONTENT_DISPOSITION) != null) {
            final ContentDispositionHeader h = new ContentDispositionHeader(_response.getHeaders().getHeaderLine(HttpHeaderType.CONTENT_DISPOSITION));
            filename = h.getFilename();
        } else {
            throw new NotFoundException("No Content-Disposition header");
        }
        
        return filename;
    }
    
    
    private String getFilenameByUrl() throws NotFoundException {
        
        String filename = null;
        
        try {
            final URL url = new URL(_url);
            
            filename = url.getPath();
            
            int index = filename.lastIndexOf('/');
            if (index != -1) {
                filename = filename.substring(index + 1);
            }
            
            // A path ending in a slash, such as /docs/, or an empty path leaves an empty name.
            if (filename.length() == 0) {
                throw new NotFoundException("No filename present in url: " + _url);
            }
        } catch (MalformedURLException e) {
            throw new NotFoundException("Unable to parse url: " + _url, e);
        }
    
        return filename;
    }
    
    public String getFilename(boolean useContentDisposition, boolean useUrl) 
    		throws NotFoundException {
        
        if (useContentDisposition) {
            try {
                return getFilenameByContentDisposition();
            } catch (NotFoundException e) {
                // Falls back to the URL only when allowed. Otherwise control drops to the final
                // throw, whose message does not mention the failed header lookup.
                if (useUrl) {
                    return getFilenameByUrl();
                }
            }
        } else {
            if (useUrl) {
                return getFilenameByUrl();
            }
        }
        throw new NotFoundException("No method to find filename given");
    }
}
