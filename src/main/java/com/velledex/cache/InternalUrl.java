/*
 * Maps internal URLs to the handler classes that serve them and, for some, to local files under
 * the bin directory. Each constant builds a URL segment from its lower-cased name and a prefix
 * pattern. getHandler and isInternalUrl test the constants in declaration order, and the first
 * match wins. Two constants instead match a single fixed XML file name. getHandler builds the
 * matched handler by reflection and passes it the file path from getPath, which refuses paths that
 * leave the constant's base directory.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.common.database.cache.Constants;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public enum InternalUrl
{
    SYNC(OpenCacheHandlerForFiles.class,
        MoboPaths.WWWROOT + "sync"),

    SYNC_DATA(OpenCacheHandlerForSyncData.class),

    SEARCH(OpenCacheHandlerForFiles.class,
        MoboPaths.WWWROOT + "search"),

    CACHE(OpenCacheHandlerForFiles.class,
        MoboPaths.WWWROOT + "cache"),

    LOOKUPKEY(OpenCacheHandlerForCacheLookupKey.class),

    LIBS(OpenCacheHandlerForFiles.class,
        MoboPaths.WWWROOT + "libs"),

    SEARCH_RESULT(OpenCacheHandlerForSearch.class),

    SEARCH_RESULT_OPEN(OpenCacheHandlerForSearchResultOpen.class,
        MoboPaths.WWWROOT + "search_result_open"),

    PENDING(OpenCacheHandlerForFiles.class,
        MoboPaths.WWWROOT + "pending"),

    ENUM_SITES(OpenCacheHandlerForEnumSites.class),

    IS_SITE_UP(OpenCacheHandlerForSiteConnectivityCheck.class),

    /**
     * Overrides isMatch to accept only the policy file itself, ignoring case, so the prefix
     * pattern built by the constructor is not used for this constant.
     */
    CLIENTACCESSPOLICY(OpenCacheHandlerForClientAccessPolicy.class)
    {
        private static final String CLIENTACCESSPOLICY_FILENAME = "clientaccesspolicy.xml";
        private Pattern _internalUrlPattern =
                Pattern.compile(Constants.INTERNALURL_BASE_RE + "/" + CLIENTACCESSPOLICY_FILENAME, Pattern.CASE_INSENSITIVE);

        @Override
        public boolean isMatch(String url)
        {
            return _internalUrlPattern.matcher(url).matches();
        }
    },

    CROSSDOMAIN(OpenCacheHandlerForCrossDomain.class)
    {
        private static final String CROSSDOMAIN_FILENAME = "crossdomain.xml";
        private Pattern _internalUrlPattern =
                Pattern.compile(Constants.INTERNALURL_BASE_RE + "/" + CROSSDOMAIN_FILENAME, Pattern.CASE_INSENSITIVE);

        @Override
        public boolean isMatch(String url)
        {
            return _internalUrlPattern.matcher(url).matches();
        }
    };

    private final String _baseName;
    private final String _basePath;
    private final String _baseUrl;
    private final Pattern _pattern;
    private final Class _clazz;

    InternalUrl(Class clazz)
    {
        this(clazz, null);
    }

    InternalUrl(Class clazz, String basePath)
    {
        // Lower-casing the constant name gives the URL segment, so SEARCH_RESULT becomes
        // /search_result. Because the pattern below adds '/' after the segment, a
        // /search_result/... URL does not match SEARCH.
        _baseName = "/" + this.name().toLowerCase();

        // Constants built without a base path get an empty string, which getPath treats as no file
        // directory and no containment check.
        if(basePath == null)
        {
            _basePath = "";
        }
        else
        {
            // Relative to MoboPaths.BIN_DIR, resolved in getPath against its value at that time.
            _basePath = basePath;
        }

        final String domain = Constants.INTERNALURL_DOMAIN;
        _baseUrl = domain + _baseName;
        _pattern = Pattern.compile(Constants.INTERNALURL_BASE_RE + _baseName + "/.*");
        _clazz = clazz;
    }

    public static OpenCacheHandler getHandler(OpenCacheRequest ocReq, AppExtender extender, CacheEngineAPI api)
    {
        for(InternalUrl internalUrl : values())
        {
            if(internalUrl.isMatch(ocReq.getUrl()))
            {
                OpenCacheHandler handler;
                try
                {
                    //noinspection unchecked
                    Constructor ctor = internalUrl._clazz.getConstructor(OpenCacheRequest.class, AppExtender.class, CacheEngineAPI.class, String.class);
                    handler = (OpenCacheHandler) ctor.newInstance(ocReq, extender, api, internalUrl.getPath(ocReq.getUrl()));
                }
                catch (Exception e)
                {
                    // Catching Exception here also turns a MalformedURLException from getPath,
                    // such as a path that escapes the base directory, into this
                    // IllegalStateException.
                    throw new IllegalStateException("Unable to instantiate handler", e);
                }
                return handler;
            }
        }

        // null means no constant matched the URL.
        return null;
    }

    public static boolean isInternalUrl(String url)
    {
        for(InternalUrl internalUrl : values())
        {
            if(internalUrl.isMatch(url))
            {
                return true;
            }
        }

        return false;
    }

    public static String makeInternalUrlBase(String originalUrl)
            throws MalformedURLException
    {
        assert originalUrl != null;

        // Only the protocol of the original URL is kept, so http and https requests each get an
        // internal base with their own scheme. A malformed URL throws MalformedURLException.
        final URL urlObj = new URL(originalUrl);
        return urlObj.getProtocol() + "://" + Constants.INTERNALURL_DOMAIN;
    }

    public String getBaseName()
    {
        return _baseName;
    }

    public String getBaseUrl()
    {
        // The base URL has no protocol; makeInternalUrlBase supplies one from a request URL.
        return _baseUrl;
    }


    /**
     * @param path internal url
     * @return full path to corresponding local file to load
     * @throws MalformedURLException
     */
    public String getPath(String path) throws MalformedURLException
    {
        // For SYNC, the base is BIN_DIR + WWWROOT + "sync" made absolute, and a URL path of
        // /sync/a.js appends /a.js to it.
        final String basePath = _basePath.length() > 0 ? new File(MoboPaths.BIN_DIR + _basePath).getAbsolutePath() : "";
        final String fullPath = basePath + getSubPath(path);

        if(basePath.length() > 0)
        {
            try
            {
                Path base = Paths.get(basePath).normalize();
                Path target = Paths.get(fullPath).normalize();
                // Both paths are normalized first, so '..' segments collapse before the prefix
                // test; a sub-path like /../x therefore resolves above the base and is rejected.
                if(!target.startsWith(base))
                {
                    throw new MalformedURLException("Path outside of base directory: " + path);
                }
            }
            catch (InvalidPathException e)
            {
                throw new MalformedURLException("Invalid path: " + path);
            }
        }

        return fullPath;
    }

    /**
     * @param path internal url
     * @return path minus url prefix
     * @throws MalformedURLException
     */
    public String getSubPath(String path) throws MalformedURLException
    {
        // Drops the constant's segment from the URL path, so /libs/js/app.js under LIBS gives
        // /js/app.js. URL.getPath excludes the query string, so any query is dropped as well.
        return new URL(path).getPath().substring(_baseName.length());
    }

    public boolean isMatch(String url)
    {
        return _pattern.matcher(url).matches();
    }
}
