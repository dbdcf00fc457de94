package com.velledex.cache.util;

import com.velledex.cache.CacheEngine;
import com.velledex.cache.config.Configuration;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.common.database.cache.CachedFile;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * CacheLookupResult contains the data returned by a cache lookup.
 * CacheLookupResult is mutable, e.g. its cached body file can be replaced
 * instead of creating a new instance.
 */
public class CacheLookupResult implements CacheLookupAPI {
    private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheLookupResult.class
            .getName());

    private boolean _readOnly = false;
    private final boolean _hasMapFile;
    private File _bodyFile;
    private final File _headerFile;

    /**
     * Create a CacheLookupResult
     * 
     * @param headerFile
     *            File containing the headers for a cached HttpResponse
     * @param bodyFile
     *            File containing the HTTP body for a cached HttpResponse
     */
    public CacheLookupResult(File headerFile, File bodyFile, boolean hasMapFile) {
        // Either file may be null. This happens when lookup had no URL or could not set up the
        // cache directory.
        _headerFile = headerFile;
        _bodyFile = bodyFile;
        _hasMapFile = hasMapFile;
    }

    /**
     * Add the cached HTTP body to a cached HTTP Response.
     * 
     * @param cachedHttpResponse
     *            Contains cached headers, but no body, of cached response to
     *            attach cached body to
     * @return Cached response with body added
     */
    private HttpResponse addCachedBody(HttpResponse cachedHttpResponse) {
        // A null response means there were no readable headers, so it is passed through and
        // getCachedResponse reports it as not found.
        if (cachedHttpResponse != null && _bodyFile != null) {
            BufferedInputStream bufferedStream = null;
            try {
                bufferedStream = new BufferedInputStream(new FileInputStream(
                        _bodyFile));

                cachedHttpResponse.setBody(bufferedStream);
            } catch (FileNotFoundException fnf) {
                // missing body file: return the response without a body
            } catch (IOException ioe) {
                LOGGER.warn("Error reading from cache", ioe);
            } finally {
                if (bufferedStream != null) {
                    try {
                        bufferedStream.close();
                    } catch (IOException ioe) {
                        LOGGER.warn("Error closing stream", ioe);
                    }
                }
            }
        }
        return cachedHttpResponse;
    }

    /**
     * Read the headers of the cached HttpResponse from file and create a new
     * HttpResponse with these headers and no body.
     * 
     * @return HttpResponse
     */
    private HttpResponse getCachedHeaders() {
        // Any failure to open or parse the header file yields null rather than an exception, which
        // getCachedResponse turns into NotFoundException.
        if (_headerFile != null) {
            BufferedInputStream bufferedStream = null;
            try {
                bufferedStream = new BufferedInputStream(new FileInputStream(
                        _headerFile));

                return new HttpResponse(bufferedStream);
            } catch (FileNotFoundException fnf) {
                return null;
            } catch (Exception ioe) {
                LOGGER.warn("Error reading from cache", ioe);
                return null;
            } finally {
                if (bufferedStream != null) {
                    try {
                        bufferedStream.close();
                    } catch (IOException ioe) {
                        LOGGER.warn("Error closing stream", ioe);
                    }
                }
            }
        } else
            return null;
    }

    public String getCacheDir() {
        // Both files are expected to live in the same directory. Either file being null fails
        // here, since both are dereferenced.
        assert (_headerFile.getParent().equals(_bodyFile.getParent()));
        return _headerFile.getParent();
    }

    public File getCachedBodyFile() {
        return _bodyFile;
    }

    public File getCachedHeaderFile() {
        return _headerFile;
    }

    public HttpResponse getCachedResponse() throws NotFoundException {
        // Headers are read first because the body is attached to the response they create.
        HttpResponse fullHttpResponse = addCachedBody(getCachedHeaders());
        if (fullHttpResponse == null)
            throw new NotFoundException("No cached response");
        else
            return fullHttpResponse;
    }

    /**
     * Indicates whether a map file was reported while making the cached body
     * filename.
     * 
     * @return the map file flag of this lookup
     */
    public boolean getHasMapFile() {
        return _hasMapFile;
    }

    public boolean getReadOnly() {
        return _readOnly;
    }

    /**
     * Builds a new result for the given request and does not change this instance.
     */
    @Override
    public CacheLookupResult lookup(Account account, String url,
            String httpBody, String cacheDir) {
        File file = null;
        File header = null;

        final Logger logger = CacheEngine.getLogger();
        final boolean trace = logger.isDebugEnabled();

        if (trace)
            logger.trace("lookup file...");

        String fname;
        String hname = null;

        // set by makeCachedResponseBodyFilename
        boolean[] hasMapFile = new boolean[1];
        hasMapFile[0] = false;
        if (url != null) {
            fname = CachedFile.makeCachedResponseBodyFilename(url, httpBody,
                    account == null ? null : CacheDir.getAcctCacheDir(account),
                    hasMapFile);
            hname = CachedFile.makeCachedResponseHeaderFilename(url);

            try {
                // only cannned responses should be allowed without an account
                assert (account != null || Configuration.CannedResponse
                        .isCannedResponse(hname));

                // Ensure that we actually have a cache directory
                File folder = new File(cacheDir);
                // mkdirs returns false when the directory already exists, so only a directory that
                // still does not exist afterwards is an error.
                if (!folder.mkdirs() && !folder.exists()) {
                    throw new IllegalStateException("Unable to create cache dir: "+folder.getAbsolutePath());
                }

                file = new File(cacheDir, fname);
                header = new File(cacheDir, hname);
            } catch (Exception ioe) {
                logger.warn(ioe.getMessage(), ioe);
            }

            logger.debug(fname + " " + hname);
        }

        // With a null url, both files are null and the map-file flag is false.
        return new CacheLookupResult(header, file, hasMapFile[0]);
    }

    public void setCachedBodyFile(File file) {
        _bodyFile = file;
    }

    public void setReadOnly(boolean value) {
        _readOnly = value;
    }
}
