/*
 * Holds pending refresh requests per cache handle in one process-wide singleton. add stores an
 * account and its request list under a handle, and remove hands them back exactly once. The map is
 * synchronized, so separate threads can add and remove.
 */
package com.velledex.cache.util;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public enum RefreshRequests {
    INSTANCE;

    private static final Logger LOGGER = MoboLogger.INSTANCE
            .getLogger(RefreshRequests.class.getName());

    private final Map _requests = Collections.synchronizedMap(new HashMap());
    
    public void add(Account acct, long cacheHandle, List requests) {
        assert acct != null;
        assert requests != null;
        
        LOGGER.debug("Storing refreshes: acct=" + acct + " cacheHandle="
                + cacheHandle + " refreshes=" + requests);

        // The long handle is boxed to a Long key. Adding again for the same handle replaces the
        // earlier entry.
        _requests.put(cacheHandle, new RefreshRequests$RefreshRequest(acct, requests));
    }

    public RefreshRequests$RefreshRequest remove(long cacheHandle) throws NotFoundException {
        RefreshRequests$RefreshRequest refreshItem = (RefreshRequests$RefreshRequest) _requests
                .remove(cacheHandle);
        // A second remove for the same handle, or a remove with no prior add, ends here.
        if (refreshItem == null) {
            throw new NotFoundException("No refreshes present for cacheHandle="
                    + cacheHandle);
        }

        LOGGER.debug("Getting refreshes: cacheHandle=" + cacheHandle
                + " acct=" + refreshItem.getAcct() + " refreshes="
                + refreshItem.getRequests());

        return refreshItem;
    }
}
