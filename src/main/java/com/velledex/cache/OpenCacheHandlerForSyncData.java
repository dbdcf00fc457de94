/*
 * Serves the sync-history data folder. The constructor picks a delegate from the URL path:
 * ListingHandler for "/listing", OpenCacheHandlerForFiles for a path that normalizes to somewhere
 * inside SyncHistoryManager.FOLDER_PATH, and none otherwise. handleRequest forwards to that
 * delegate or returns a cachable canned not-found response. ListingHandler renders an HTML list of
 * sync history entries, either all of them or those for one account given as a numeric query, and
 * links entries under the data folder to the sync viewer.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.config.Configuration;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.Util;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.crawl.SyncHistoryManager;
import com.velledex.common.crawl.SyncHistoryManager.SyncHistoryInfo;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.ProductInfo;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpDate;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class OpenCacheHandlerForSyncData extends OpenCacheHandler {
    private static final String LISTING_URLPATH = "/listing";

    /**
     * Null when the requested path falls outside the data folder; handleRequest checks for this
     * before delegating.
     */
    private OpenCacheHandler _handler;

    public OpenCacheHandlerForSyncData(OpenCacheRequest request, AppExtender appExtender, CacheEngineAPI engine,
            String urlPath) {
        super(request, appExtender, engine);
        File syncDataDir = new File(SyncHistoryManager.FOLDER_PATH);
        if (urlPath.equals(LISTING_URLPATH)) {
            _handler = new ListingHandler(getRequest(), getExtender(), getCacheEngine(), syncDataDir.getAbsolutePath());
        } else {
            // The URL path is appended directly to the folder path. For folder /data/sync,
            // "/a/b.json" gives /data/sync/a/b.json, while "/../x" normalizes to /data/x and is
            // rejected below.
            String filePath = syncDataDir.getAbsolutePath() + urlPath;
            if (isInsideFolder(syncDataDir, filePath)) {
                _handler = new OpenCacheHandlerForFiles(getRequest(), getExtender(), getCacheEngine(), filePath);
            } else {
                _handler = null;
            }
        }
    }

    /**
     * Normalizing removes "." and ".." segments before the prefix test. Path.startsWith compares
     * whole name elements, so /data/sync2 is not inside /data/sync. A path that cannot be parsed
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, String path) {
        try {
            Path base = folder.toPath().toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public OpenCacheResponse handleRequest(CacheStats stats, Account account, Preferences preferences)
            throws AuthenticationFailedException, IOException, NoSuchAlgorithmException {
        if (_handler == null) {
            OpenCacheResponse response = new OpenCacheResponse(getRequest(), true);
            response.setIsRequestCachable(true);
            CannedResponse.setCannedResponse(null, getRequest().getHttpRequest(), response,
                    Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(), preferences);
            return response;
        }
        return _handler.handleRequest(stats, account, preferences);
    }

    /**
     * Class that handles the crawl listing
     */
    static class ListingHandler extends OpenCacheHandler {
        /**
         * The base of the viewer link; the file's path relative to the data folder is appended
         * after the sync-data base name.
         */
        private static final String SYNCVIEWER_URLBASE =
            "http://" + InternalUrl.SYNC.getBaseUrl() + "/syncviewer.html?f=";

        /**
         * The absolute data folder path, used to recognize entries stored inside the folder and to
         * cut them down to relative paths.
         */
        private final String _basePath;

        public ListingHandler(OpenCacheRequest request, AppExtender appExtender, CacheEngineAPI engine, String basePath) {
            super(request, appExtender, engine);
            _basePath = basePath;
        }

        /**
         * Builds one list item per sync, linking the account name to viewJsonUrl and showing the
         * actions and the formatted end time; only the name and the actions pass through
         * escapeHtml.
         */
        private String formatHtml(String viewJsonUrl, String accountName, String actions, long timestamp) {
            String html =
                    "<li class='search_result'><h3><a href='" + viewJsonUrl + "'>" + escapeHtml(accountName)
                            + "</a></h3><div class='search_context'><span class='result_url'>" + escapeHtml(actions)
                            + "</span><br/><span class='result_time'>" + HttpDate.getTimeString(timestamp)
                            + "</span><br/></div></li><br/>";
            return html;
        }

        // Escapes request text before it is echoed into the HTML page
        private static String escapeHtml(String text) {
            if (text == null) {
                return null;
            }
            // "&" is replaced first so the entities added by the later replacements are not
            // escaped a second time; null input is returned as null.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                    .replace("'", "&#39;");
        }

        public OpenCacheResponse handleRequest(CacheStats stats, Account account, Preferences preferences)
                throws MalformedURLException {
            StringBuilder builder = new StringBuilder();
            List<SyncHistoryInfo> syncs = null;
            // A malformed request URL throws MalformedURLException out of this method instead of
            // rendering an error page.
            URL requestUrl = new URL(getRequest().getUrl());
            try {

                // A query such as "?42" gives getQuery() == "42", which is parsed as the account
                // UID; with no query, every sync is listed.
                if (requestUrl.getQuery() != null) {
                    // the query string is expected to be the numeric site UID
                    assert (account == null);
                    try {
                        Account accountForSearch = AccountHelper.getAccount(Integer.parseInt(requestUrl.getQuery()));
                        syncs = SyncHistoryManager.INSTANCE.getByAccount(accountForSearch);
                    } catch (NumberFormatException e) {
                        builder.append("<h1>ERROR: Invalid site UID=" + escapeHtml(requestUrl.getQuery()) + "</h1>");
                    } catch (NotFoundException e) {
                        builder.append("<h1>ERROR: No site found for UID=" + escapeHtml(requestUrl.getQuery())
                                + "</h1>");
                    }
                } else {
                    syncs = SyncHistoryManager.INSTANCE.getAll();
                }
            } catch (Exception e) {
                // Any other failure also becomes an error heading with syncs left null, so a page
                // is always returned.
                builder.append("<h1>ERROR: " + e.getMessage() + "</h1>");
            }
            // Error headings appended earlier appear above this title.
            builder.append("<H1>" + ProductInfo.INSTANCE.getName() + " Sync History</H1>");
            builder.append("<ul>");
            if (syncs == null) {
                builder.append("No syncs were found.");
            } else {
                for (SyncHistoryInfo sync : syncs) {
                    String viewUrl = sync._path;
                    // For base /data/sync and path /data/sync/x.json, the link becomes the viewer
                    // URL followed by the sync-data base name and "/x.json". Paths outside the
                    // base are used unchanged as the link.
                    if (viewUrl.startsWith(_basePath)) {
                        viewUrl =
                                SYNCVIEWER_URLBASE + InternalUrl.SYNC_DATA.getBaseName()
                                        + viewUrl.substring(_basePath.length());
                    }
                    // An entry with no account is listed as "UNKNOWN ACCOUNT" so the list item
                    // still renders.
                    builder.append(formatHtml(viewUrl, sync._acct == null ? "UNKNOWN ACCOUNT"
                            : sync._acct.getDisplayName(), sync._actions, sync._endTime));
                }
            }
            builder.append("</ul>");
            return Util.getResponseFromString(getRequest(), builder.toString(), preferences);
        }
    }
}
