package com.velledex.common.database.cache;

import com.velledex.common.manager.ProductInfo;

/**
 * Constants used by cache
 */
public class Constants {
    /**
     * INTERNALURL_DOMAIN and the URLs built from it are not compile-time constants. They are
     * computed at class initialization from ProductInfo.INSTANCE, and each must be declared after
     * the fields it uses. The int and literal String constants are inlined into callers, so
     * changing them requires recompiling those callers.
     */
    public final static int MAX_MGR_ERRORS = 3;

    public final static int SYSEXIT_RVAL_OOM = 2;   // out of memory death

    /**
     * The default extension when a URL yields no usable one; makeResponseBodyFilename uses it as
     * ".body".
     */
    public final static String BODY_EXTENSION = "body";

    /** Extension to append to temporary files while they are being written */
    public final static String TEMP_REQHEADER_EXTENSION = "reqhdr";

    /** Extension to use for request header caching file */
    public final static String REQHEADER_EXTENSION = "requestheaders";

    /** Extension to append to temporary files while they are being written */
    public final static String TEMP_RESPHEADER_EXTENSION = "hdr";

    /** Extension to use for response header caching file */
    public final static String RESPHEADER_EXTENSION = "responseheaders";

    /** Extension to append to temporary files while they are being written */
    public final static String TEMP_BODY_EXTENSION = "bdy";

    /**
     * Time period since the last request before an idle, quiesced
     * connection times out
     */
    public final static long QUIESCE_PERIOD = 2000L;

    /** Internal url subdomain */
    public final static String INTERNALURL_SUBDOMAIN = "internal-handler";

    /** Internal url domain name */
    public final static String INTERNALURL_DOMAIN =
        INTERNALURL_SUBDOMAIN + "." + ProductInfo.INSTANCE.getHostName() + ".com";

    /** Internal url base path for cach access */
    public final static String INTERNALURL_CACHE_PATH = "cache";

    /** Internal url base path for searching */
    public final static String INTERNALURL_SEARCH_PATH = "search";

    /** Internal url base path for pending urls */
    public final static String INTERNALURL_PENDING_PATH = "pending";

    /** Internal url path for the listing */
    public static final String INTERNALURL_LISTING_PATH =
        "/sync_data/listing";

    /** Regular expression for matching an internal url */
    public static final String INTERNALURL_BASE_RE = "https?://" +
        INTERNALURL_DOMAIN;

    /** Internal url base path for searching */
    public static final String INTERNALURL_SEARCH_URL =
        "http://" + INTERNALURL_DOMAIN +
        "/" + INTERNALURL_SEARCH_PATH + "/index.html";

    /** Internal url listing url */
    public static final String INTERNALURL_LISTING_URL =
        "https://" + INTERNALURL_DOMAIN +
        INTERNALURL_LISTING_PATH;

    /** Internal url path for page that will return cachelookupkey */
    public static final String INTERNALURL_CACHELOOKUPKEY_URL =
        "http://" + INTERNALURL_DOMAIN +
        "/" + INTERNALURL_CACHE_PATH + "/lookup.html";

    /** Internal url base path for pending urls */
    public static final String INTERNALURL_PENDING_URL =
        "http://" + INTERNALURL_DOMAIN +
        "/" + INTERNALURL_PENDING_PATH + "/index.html";

    /** Canned page for internal non-push urls */
    public final static String INTERNAL_RESPONSE_HEADER =
        "HTTP/1.1 200 OK\r\n" +
        "Server: Examplecache\r\n" +
        "Access-Control-Allow-Origin: *\r\n";

    /** Extension to use for response mapfiles */
    public final static String RESPMAPFILE_EXTENSION = "responsemapfile";


    /**
     * All members are static, so the class is never instantiated.
     */
    private Constants() {}
}
