/*
 * Provides the connectivity testing service through one shared object that callers get from
 * getInstance, which creates it on first use and returns that same object afterwards. The class
 * keeps no state of its own. Its start, stop, tester, callback, check and error methods have no
 * effect, and each boolean query answers false. getMyName, listAccounts and the list form of
 * getStatus answer null, so a caller that iterates a returned list must check for null first.
 */
package com.velledex.manager;

import com.velledex.common.connectivity.ConnectStatusCallback;
import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpFileAPI;

import java.util.List;

public class ConnectivityTesting
    implements ConnectivityTestingAPI
{
    /**
     * Holds the shared instance and stays null until the first getInstance call.
     */
    private static ConnectivityTestingAPI INSTANCE = null;


    public static ConnectivityTestingAPI getInstance()
    {
        // Creates the instance only when none exists yet, so repeated calls hand back the same
        // object.
        if(INSTANCE == null)
            INSTANCE = new ConnectivityTesting();

        return INSTANCE;
    }

    public String getMyName()
    {
        return null;
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public void startTester(Account account)
    {
    }

    public void stopTester(Account account)
    {
    }

    public void startAccount(Account account)
    {
    }

    public void stopAccount(Account account)
    {
    }

    public void resetTesters()
    {
    }

    public void setCallback(Account account, ConnectStatusCallback callback)
    {
    }

    public void clearCallback(Account account)
    {
    }

    /**
     * Answers false for every account, including null, because the argument is never read.
     */
    public boolean isUp(Account account)
    {
        return false;
    }

    public boolean getStatus(int i, boolean flag)
    {
        return false;
    }

    public boolean getStatus(Account account, boolean flag, boolean flag1, boolean flag2)
    {
        return false;
    }

    public boolean getStatus(HttpFileAPI httpfileapi, Account account, boolean flag, boolean flag1)
    {
        return false;
    }

    public boolean getStatus(HttpFileAPI httpfileapi, Account account, boolean flag, boolean flag1, boolean flag2)
    {
        return false;
    }

    /**
     * Returns null rather than an empty list, whatever list is passed in.
     */
    public List getStatus(List list, boolean flag)
    {
        return null;
    }

    public boolean isNetworkHeartbeatConnected()
    {
        return false;
    }

    public void forceNetworkCheck()
    {
    }

    public void forceNetworkCheck(int i)
    {
    }

    public void forceNetworkCheck(int i, boolean flag)
    {
    }

    public void forceNetworkCheck(List list)
    {
    }

    public void forceAppCheck()
    {
    }

    public void handleAuthErrors()
    {
    }

    public void addSystrayAuthError(Account account)
    {
    }

    public void removeSystrayAuthError(Account account)
    {
    }

    public void addSystrayProxyError()
    {
    }

    public void testServerNow(Account account)
    {
    }

    public void testNow(Account aaccount[])
    {
    }

    /**
     * Reports false and runs no tests.
     */
    public boolean testNowAll()
    {
        return false;
    }

    public List listAccounts()
    {
        return null;
    }

    public void validateAccount(Account account)
    {
    }
}
