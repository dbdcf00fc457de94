/*
 * Pairs an account with the refresh requests stored for it. The constructor copies the given list
 * into its own list, so later changes to the caller's list are not seen.
 */
package com.velledex.cache.util;

import com.velledex.common.database.accounts.Account;

import java.util.ArrayList;
import java.util.List;

public class RefreshRequests$RefreshRequest {

    private final List _requests = new ArrayList();

    private final Account _acct;

    public RefreshRequests$RefreshRequest(final Account acct, final List requests) {
        _acct = acct;
        _requests.addAll(requests);
    }

    public Account getAcct() {
        return _acct;
    }

    public List getRequests() {
        return _requests;
    }

}
