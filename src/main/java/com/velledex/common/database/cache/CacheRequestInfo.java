package com.velledex.common.database.cache;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Map of cache request info, keyed by cache handle.
 */
public enum CacheRequestInfo {
    /**
     * The single enum constant gives one shared handle-to-info map for every caller in the class
     * loader.
     */
    INSTANCE;
    private final static Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(CacheRequestInfo.class.getName());
    /**
     * Keys are boxed Long handles and values are RequestInfo; add with a handle already present
     * replaces the earlier entry.
     */
    private final Map _requestInfo = new HashMap();
    
    /**
     * Adds info for a request
     * @param cacheHandle cachehandle for a request
     * @param acct account for the request
     */
    public void add(long cacheHandle, Account acct) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Storing info: cacheHandle=" + cacheHandle + 
                         " acct=" + acct);
        }
        // A null account is stored as given and only rejected later, when getAcct is called.
        _requestInfo.put(cacheHandle, new RequestInfo(acct));
    }
    
    /**
     * Gets the info for a request
     * @param cacheHandle cachehandle for the request
     * @return respinfo for the request
     * @throws NotFoundException if no info available for the request
     */
    public RequestInfo get(long cacheHandle) throws NotFoundException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Getting info: cacheHandle=" + cacheHandle);
        }
        // The long handle autoboxes to Long, the same key type add stores, so the lookup matches.
        RequestInfo info = (RequestInfo) _requestInfo.get(cacheHandle);
        if (info == null) {
            throw new NotFoundException("No request info for cacheHandle=" +
                                        cacheHandle);
        }
        if (LOGGER.isTraceEnabled()) {
            // With trace enabled, getAcct throws NotFoundException for an entry holding a null
            // account; with trace off the same entry is returned.
            LOGGER.trace("Request info: cacheHandle=" + cacheHandle + 
                         " acct=" + info.getAcct());
        }
        return info;
    }
    
    /**
     * Gets and removes the info for a request
     * @param cacheHandle cachehandle for the request
     * @return respinfo for the request
     * @throws NotFoundException if no info available for the request
     */
    public RequestInfo remove(long cacheHandle) throws NotFoundException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Getting info: cacheHandle=" + cacheHandle);
        }
        RequestInfo info = 
            (RequestInfo) _requestInfo.remove(Long.valueOf(cacheHandle));
        if (info == null) {
            throw new NotFoundException("No request info for cacheHandle=" +
                                        cacheHandle);
        }
        // The entry is already removed here, so a NotFoundException thrown by getAcct under trace
        // still loses the entry.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Request info: cacheHandle=" + cacheHandle + 
                         " acct=" + info.getAcct());
        }
        return info;
    }

    /**
     * Request info stored for a cache handle.
     */
    public static class RequestInfo {
        private final Account _acct;

        /**
         * Constructs a new request info
         * @param acct account associated with the request
         */
        public RequestInfo(Account acct) {
            _acct = acct;
        }

        /**
         * Get account
         * @return account
         * @throws NotFoundException if no account stored
         */
        public Account getAcct() throws NotFoundException {
            if (_acct == null) {
                throw new NotFoundException("No account stored");
            }
            return _acct;
        }
    }
}
