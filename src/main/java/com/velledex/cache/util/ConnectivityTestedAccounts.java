/*
 * Limits how often connectivity is tested per account. needConnectivityTest answers true for an
 * account seen for the first time, or one whose last test is older than its app's interval, and
 * records the new time. Up to MAX_ACCOUNTS uids are kept in _accounts, newest insertion first,
 * with their times in _testInfo. Both structures are guarded by the _testInfo lock.
 */
package com.velledex.cache.util;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ConnectivityTestedAccounts {

    private static final int MAX_ACCOUNTS = 20;

    private LinkedList _accounts = new LinkedList();

    private Map _testInfo = new HashMap();

    private void addAccount(Account acct) {
        synchronized (_testInfo) {
            // Eviction removes the tail, which is the uid inserted earliest. Accounts that are
            // tested again are not moved to the front, so eviction follows first insertion, not
            // last use.
            if (_accounts.size() == MAX_ACCOUNTS) {
                Integer aid = (Integer) _accounts.removeLast();
                _testInfo.remove(aid);
            }

            ConnectivityTestedAccounts$ConnectivityTestInfo testInfo = (ConnectivityTestedAccounts$ConnectivityTestInfo) _testInfo
                    .get(acct.getUid());
            // Only a new uid is pushed onto the list. An existing entry just gets a fresh
            // timestamp, so no uid appears twice.
            if (testInfo == null) {
                testInfo = new ConnectivityTestedAccounts$ConnectivityTestInfo(System.currentTimeMillis());
                _accounts.addFirst(acct.getUid());
            } else {
                testInfo.setLastTest(System.currentTimeMillis());
            }
            _testInfo.put(acct.getUid(), testInfo);
        }
    }

    private ConnectivityTestedAccounts$ConnectivityTestInfo getTestInfo(Account acct)
            throws NotFoundException {
        synchronized (_testInfo) {
            final ConnectivityTestedAccounts$ConnectivityTestInfo testInfo = (ConnectivityTestedAccounts$ConnectivityTestInfo) _testInfo
                    .get(acct.getUid());
            if (testInfo == null) {
                throw new NotFoundException("No info for acct=" + acct);
            }
            return testInfo;
        }
    }

    private void updateLastTested(Account acct) {
        synchronized (_testInfo) {
            try {
                ConnectivityTestedAccounts$ConnectivityTestInfo testInfo = getTestInfo(acct);
                testInfo.setLastTest(System.currentTimeMillis());
                _testInfo.put(acct.getUid(), testInfo);
            } catch (NotFoundException nfe) {
                assert false : "Didn't just add account?";
            }
        }
    }

    public boolean needConnectivityTest(Account acct) {
        boolean needTest = true;
        AppConfig app = AccountHelper.getApp(acct);
        try {

            // get and examine the info

            ConnectivityTestedAccounts$ConnectivityTestInfo testInfo = getTestInfo(acct);

            // The interval is configured in seconds and compared in milliseconds. With an interval
            // of 60, a test is due only when more than 60000 ms have passed; exactly 60000 ms
            // skips it.
            if (System.currentTimeMillis() - testInfo.getLastTest() > (app
                    .getCacheEngineTestInterval() * 1000)) {
                // enough time since last test
                updateLastTested(acct);
            } else {
                // skip this test
                needTest = false;
            }

        } catch (NotFoundException nfe) {
            // First sighting: needTest stays true and the account is recorded with the current
            // time as its last test.
            addAccount(acct);
        }

        return needTest;
    }
}
