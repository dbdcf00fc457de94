/*
 * Declares one lookup from account, method, host and parameters to CacheLookupResult.
 */
package com.velledex.cache.util;

import com.velledex.common.database.accounts.Account;

public interface CacheLookupAPI {
    public abstract CacheLookupResult lookup(Account user, String method, String host, String parms);
}
