/*
 * Declares the operations a connectivity tester offers on top of LocalObjectServer. They cover
 * starting and stopping testers and accounts, status callbacks, several status query overloads,
 * forced network and application checks, reporting of authentication and proxy errors, and tests
 * run on demand.
 */
package com.velledex.manager;

import com.velledex.common.connectivity.ConnectStatusCallback;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.LocalObjectServer;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpFileAPI;

import java.util.List;

public interface ConnectivityTestingAPI
    extends LocalObjectServer
{

    public abstract void validateAccount(Account account);

    /**
     * The List is raw, so the element type is not fixed by this declaration and callers must cast.
     */
    public abstract List listAccounts();

    public abstract void setCallback(Account account, ConnectStatusCallback connectstatuscallback);

    public abstract void clearCallback(Account account);

    public abstract void startTester(Account account);

    public abstract void stopTester(Account account);

    public abstract void resetTesters();

    /**
     * This is the only method here declared with a checked exception, so callers must catch or
     * pass on NotFoundException, unlike with the other status overloads.
     */
    public abstract boolean getStatus(int i, boolean flag) throws NotFoundException;

    public abstract boolean getStatus(Account account, boolean flag, boolean flag1, boolean flag2);

    public abstract boolean getStatus(HttpFileAPI httpfileapi, Account account, boolean flag, boolean flag1);

    public abstract boolean getStatus(HttpFileAPI httpfileapi, Account account, boolean flag, boolean flag1, boolean flag2);

    /**
     * Answers for many items in one call; the raw List types leave both argument and result
     * elements unchecked at compile time.
     */
    public abstract List getStatus(List list, boolean flag);

    public abstract void forceNetworkCheck();

    public abstract void forceNetworkCheck(int i);

    public abstract void forceNetworkCheck(int i, boolean flag);

    public abstract void forceNetworkCheck(List list);

    public abstract void forceAppCheck();

    public abstract boolean isNetworkHeartbeatConnected();

    public abstract void handleAuthErrors();

    public abstract void startAccount(Account account);

    public abstract void stopAccount(Account account);

    public abstract void addSystrayAuthError(Account account);

    public abstract void removeSystrayAuthError(Account account);

    public abstract void addSystrayProxyError();

    /**
     * Takes an array of accounts, whereas testServerNow works on a single account.
     */
    public abstract void testNow(Account aaccount[]);

    /**
     * Unlike testNow, this reports a boolean back to the caller.
     */
    public abstract boolean testNowAll();

    public abstract void testServerNow(Account account);

    public abstract boolean isUp(Account account);
}
