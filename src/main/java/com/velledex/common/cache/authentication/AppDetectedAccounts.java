/*
 * Keeps a process-wide set of account uids that have already been checked, shared through the
 * single enum constant; a configuration callback empties the set so every account is checked
 * again.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.config.MoboConfig;

import java.util.concurrent.ConcurrentSkipListSet;

public enum AppDetectedAccounts implements AppDetectedAccountsAPI {

    INSTANCE;

    private ConcurrentSkipListSet appDetectedAccountUids = new ConcurrentSkipListSet();

	public void callback(MoboConfig appConfig) {
        appDetectedAccountUids.clear();
    }

    @Override
    public void callback(Object obj) {
    	// The cast is unconditional, so any argument that is not a MoboConfig throws
    	// ClassCastException.
    	callback((MoboConfig) obj);
    }

    @Override
    public boolean isAccountChecked(int uid) {
        return appDetectedAccountUids.contains(uid);
    }

    @Override
    public void setAccountChecked(int uid) {
        appDetectedAccountUids.add(uid);
    }
}
