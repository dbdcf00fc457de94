/*
 * Serves a search request by reading the "q" search text and an optional comma-separated "acct"
 * list from the request URL, running a Searcher built with the configured stop words, and
 * returning its JSON output as the response body. Each hit passes through a filter that looks up
 * the best matching account for the hit URL and keeps the hit only if that account's search
 * settings include it. A URL formatter turns hits that have a default program into
 * search_result_open links made by OpenCacheHandlerForSearchResultOpen. Any failure along the way
 * gives a cachable canned not-found response.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.config.Configuration;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.Util;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.FileAssociations;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.search.Searcher;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class OpenCacheHandlerForSearch extends OpenCacheHandler {

    private static final String ACCT_ARG = "acct";
    private static final String SEARCHQUERY_ARG = "q";
    static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForSearch.class.getName());

    public OpenCacheHandlerForSearch(OpenCacheRequest request, AppExtender appExtender, CacheEngineAPI engine,
            String path) {
        super(request, appExtender, engine);
    }

    /**
     * Splits the "acct" value on commas, so "a,b" gives [a, b]. A missing parameter makes
     * getQueryParameter throw NotFoundException, which becomes null here so the search is not
     * restricted by account.
     */
    private List getAccountFilterList() {
        try {
            String accounts = getQueryParameter(getRequest().getUrl(), ACCT_ARG);
            List accountList = new LinkedList();
            String racc[] = accounts.split(",");
            if (racc != null) {
                for (String acc : racc) {
                    accountList.add(acc);
                }
                return accountList;
            }
        } catch (NotFoundException e) {
            // returning null makes the search look for any account
        }

        return null;
    }

    /**
     * Reads arg from the query map of the parsed URL and URL-decodes it with the platform default
     * charset, so "x%20y" gives "x y".
     */
    private String getQueryParameter(String url, String arg) throws NotFoundException {
        try {
            String value = (String)getQueryMap(new URL(url).getQuery()).get(arg);
            try {
                value = URLDecoder.decode(value, Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                assert false; // never happens
            } catch (NullPointerException e) {
                throw new NotFoundException(arg + " not found");
            }
            return value;
        } catch (MalformedURLException e) {
            throw new NotFoundException("Invalid URL: " + url);
        }
    }

    @Override
    public OpenCacheResponse handleRequest(CacheStats stats, final Account account, final Preferences preferences) {
        OpenCacheResponse response = null;
        // The caller must pass null for both account and stats; with assertions enabled, any other
        // call fails here.
        assert (account == null && stats == null);
        try {
            final Searcher searcher = new Searcher(MoboConfigInstance.get().getGlobal().getCacheSearch().getStopWordsAsSet());
            searcher.setSearchResultFilter(new Searcher.SearchResultFilter() {

                public boolean includeSearchResult(String name, String url, String fileExt, String path,
                        String lastModified, String fileSize, String mimeType) {
                    // Each hit's account is resolved from the hit URL and the request preferences,
                    // and that account's app cache-search settings decide inclusion, using the
                    // app's URL case-insensitivity flag.
                    try {
                        Account searchResultAccount =
                                CacheEngineStatics.getInstance()
                                        .getAccountManagerLookupAPI().getBestMatch(url, preferences, Util.isService());
                        AppConfig appConfig = AccountHelper.getApp(searchResultAccount);
                        return appConfig.getCache().getSearch().isItemIncluded(url, appConfig.isUrlIgnoreCase());
                    } catch (NotFoundException e) {// okay, account not found, hence include the search result.
                    } catch (Exception e) {
                        LOGGER.warn("Error retrieving account, not filtering search results", e);
                    }
                    // A missing account or any lookup error keeps the hit, so lookup problems
                    // never hide results; only unexpected errors are logged.
                    return true;
                }
            });

            // A missing "q" parameter throws NotFoundException here and ends in the canned
            // response below, while a null account list searches every account.
            String jsonSearchResults =
                    searcher.SearchFiles(getAccountFilterList(), getQueryParameter(getRequest().getUrl(),
                            SEARCHQUERY_ARG), new Searcher.SearchResultUrlFormatter() {

                        public String getFormattedUrl(String url) {
                            // Only URLs with a default program are rewritten into open links; all
                            // other URLs are returned unchanged.
                            if (FileAssociations.getDefaultProgram(url) != null) {
                                try {
                                    url = OpenCacheHandlerForSearchResultOpen.makeOpenUrl(url);
                                } catch (UnsupportedEncodingException e) {
                                    assert false; // never happens
                                }
                            }
                            return url;
                        }
                    });
            response = Util.getResponseFromString(getRequest(), jsonSearchResults, preferences);
        } catch (Exception e) {
            // In case anything goes wrong, return the canned not-found response.
            response = new OpenCacheResponse(getRequest(), true);
            // The not-found reply is marked cachable, the same as in the other handlers shown
            // here.
            response.setIsRequestCachable(true);
            CannedResponse.setCannedResponse(null, getRequest().getHttpRequest(), response,
                    Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(), preferences);
        }
        return response;
    }

}
