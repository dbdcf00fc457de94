/*
 * Lists every enabled account as hand-built JSON and marks whether each one is selected. Selection
 * depends on the accounts matched to a page_source query parameter. handleRequest fetches all
 * accounts, and makeResponseString calls isAccountSelected for each enabled one. isAccountSelected
 * resolves the selected accounts once per handler instance and caches them. When no account is
 * enabled, or any other error occurs, the reply is a cachable canned not-found response.
 */
package com.velledex.cache;

import static com.velledex.cache.config.Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.Util;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class OpenCacheHandlerForEnumSites extends OpenCacheHandler{

    private static final String PAGE_SOURCE_PARAM = "page_source";
    private static Logger LOGGER = MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForEnumSites.class.getName());
    /**
     * Null until first use; an empty array afterwards means either no page_source or a failed
     * lookup, and both make every account count as selected.
     */
    private Account[] _serverAccounts = null;

    public OpenCacheHandlerForEnumSites(OpenCacheRequest request, AppExtender appExtender, CacheEngineAPI api, String path) {
        super(request, appExtender, api);
    }

    /**
     * Returns 1 or 0 rather than a boolean because the value is written straight into the JSON
     * text.
     */
    private synchronized int isAccountSelected(Account acct, Preferences preferences) {
        if(_serverAccounts == null) {
            // The empty array is set before the lookup so that a failure below still leaves the
            // cache filled and the lookup is not retried for later accounts.
            _serverAccounts = new Account[0];
            try {
                // A missing query string or a missing page_source parameter surfaces as the
                // NullPointerException caught below.
                String encodedPageSource = (String) getQueryMap(new URL(getRequest().getUrl()).getQuery()).get(PAGE_SOURCE_PARAM);
                // Decoded with the platform default charset, so the result can differ between
                // hosts with different defaults.
                String pageSource = URLDecoder.decode(encodedPageSource, Charset.defaultCharset().name());
                _serverAccounts = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getServerAccounts(pageSource, Util.isService());
            } catch (UnsupportedEncodingException e) {
                assert(false);
            } catch (MalformedURLException e) {
                LOGGER.warn("Invalid url: " + getRequest().getUrl());
            } catch (NullPointerException e) {
                //ignore, due to null or missing query string
            } catch (RemoteException e) {
                LOGGER.error("Error retrieving accounts", e);
            } catch (ObjectManagerException e ) {
                LOGGER.error("Error retrieving accounts", e);
            }
        }
        if(_serverAccounts.length > 0) {
            for(Account accountInEnum : _serverAccounts) {
                if(accountInEnum.equals(acct)) {
                    return 1;
                }
            }
            return 0;
        }else {
            // no server accounts given: every account counts as selected
            return 1;
        }
    }

    /**
     * Builds the JSON by string concatenation without escaping, so a quote in a display name or
     * URL ends up unescaped in the output.
     */
    private String makeResponseString(List accountList, Preferences preferences) throws NotFoundException {
        assert(accountList != null);
        StringBuilder sb = new StringBuilder();

        for(Iterator i = accountList.iterator(); i.hasNext(); ) {
            Account acct = (Account) i.next();
            if(acct.isEnabled()) {
                sb.append("{\"uid\": \"");
                sb.append(acct.getUid());
                sb.append("\",");
                sb.append("\"site_name\": \"");
                sb.append(acct.getDisplayName());
                sb.append("\",");
                sb.append("\"site_url\": \"");
                sb.append(acct.getUrl());
                sb.append("\",");
                sb.append("\"selected\": \"");
                // The selection flag is written as a quoted string such as "1" or "0", not as a
                // JSON number or boolean.
                sb.append(isAccountSelected(acct, preferences));
                sb.append("\"},");
            }
        }

        // Removes the trailing comma left by the last entry; for two enabled accounts the result
        // is {"items":[{...},{...}]}.
        if(sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }else {
            // Reached when the list is empty or every account is disabled; handleRequest turns
            // this into the canned not-found response without logging.
            throw new NotFoundException("No accounts");
        }
        sb.insert(0, "{\"items\":[");
        sb.append("]}");
        return sb.toString();
}

    @Override
    public OpenCacheResponse handleRequest(CacheStats stats, Account account,
            Preferences preferences) {
        OpenCacheResponse response = null;
        try {
            List accountsList =
                CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAllAccounts(Util.isService());
            response = Util.getResponseFromString(getRequest(), makeResponseString(accountsList, preferences), preferences);
        } catch (Exception e) {
            if(e instanceof NotFoundException) {
                //no warning
            }else {
                LOGGER.warn("Error retrieving accounts", e);
            }
            response = new OpenCacheResponse(getRequest(), true);
            response.setIsRequestCachable(true);
            CannedResponse.setCannedResponse(null, getRequest().getHttpRequest(), response, CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(),preferences);
        }
        return response;
    }
}
