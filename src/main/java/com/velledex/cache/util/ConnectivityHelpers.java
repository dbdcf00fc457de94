/*
 * Static wrappers around the manager server API from CacheEngineStatics. One reads the network
 * heartbeat state; the other starts an immediate connectivity test for an account.
 */
package com.velledex.cache.util;

import com.velledex.cache.CacheEngine;
import com.velledex.common.database.accounts.Account;

public class ConnectivityHelpers {

    public static boolean isSystemConnected() {
        return CacheEngineStatics.getInstance().getManagerServerAPI()
                .isNetworkHeartbeatConnected();
    }

    public static void testConnectivityNow(Account acct) {
        // Any Throwable from the test is logged and swallowed, so callers never see a failure.
        try {
            CacheEngineStatics.getInstance().getManagerServerAPI()
                    .testConnectivityNow(acct);
        } catch (Throwable tt) {
            CacheEngine.getLogger().warn(
                    "Error testing connectivity: acct=" + acct, tt);
        }
    }

}
