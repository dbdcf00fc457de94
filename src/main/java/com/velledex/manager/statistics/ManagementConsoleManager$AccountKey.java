/*
 * Wraps an account so that equality and hashing depend only on its URL, making two distinct
 * account objects with the same URL equal keys in a hash map.
 */
package com.velledex.manager.statistics;

import com.velledex.common.database.accounts.Account;

class ManagementConsoleManager$AccountKey
{

    public boolean equals(Object obj)
    {
        boolean b = false;
        if(obj instanceof ManagementConsoleManager$AccountKey && 
          ((ManagementConsoleManager$AccountKey)obj).getAccount().getUrl().equals(getAccount().getUrl()))
            b = true;
        return b;
    }

    public Account getAccount()
    {
        return account;
    }

    public int hashCode()
    {
        // Requires a non-null account with a non-null URL, just as equals does.
        return account.getUrl().hashCode();
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    private Account account;

    public ManagementConsoleManager$AccountKey(Account acct)
    {
        account = acct;
    }
}
