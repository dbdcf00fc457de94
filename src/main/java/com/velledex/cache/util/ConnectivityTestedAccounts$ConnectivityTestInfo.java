/*
 * Mutable holder for the time of an account's last connectivity test, as set by
 * ConnectivityTestedAccounts.
 */
package com.velledex.cache.util;

public class ConnectivityTestedAccounts$ConnectivityTestInfo {

    private long _lastTest;

    public ConnectivityTestedAccounts$ConnectivityTestInfo(long lastTest) {
        setLastTest(lastTest);
    }

    public long getLastTest() {
        return _lastTest;
    }

    public void setLastTest(long lastTest) {
        _lastTest = lastTest;
    }
}
