package com.velledex.common.database.accounts;

import com.velledex.common.database.core.ObjectManagerMatcher;

/**
 * Matches non-reserved, non-template Accounts that were created from a template
 * or are managed accounts.
 */
public class IncrementalSyncAccountManagerMatcher extends ObjectManagerMatcher
{
    private static final long serialVersionUID = 6391164294490423563L;

    /**
     * Matches the argument Account against this object.
     * @param account the Account to match with.
     * @return true if this object matches the incoming Account; false otherwise.
     */
    public final boolean match(final Account account)
    {
        // Reserved, template, neither created from a template nor managed: any one of these gives
        // no match.
        boolean match = true;

        // reserved uids never match
        if (AccountHelper.isUidReserved(account.getUid()))
            return(false);

        // Put on every call, so super.match always requires the account not to be a template.
        _fields.put("_isAccountTemplate", Boolean.FALSE);

        if (   !account.isAccountCreatedFromTemplate()
            && !AccountHelper.isManagedAccount(account))
        {
           match = false;
        }

        try
        {
            match = super.match(account) && match;
        }
        catch (Exception e)
        {
            // A field name that Account lacks ends here. With assertions disabled, the earlier
            // result is returned.
            assert(false);
        }

        return(match);
    }

    /**
     * Matches the argument object against this object.
     * @param o the Object to match with.
     * @return true if this object matches the incoming Object; false otherwise.
     * @see com.velledex.common.database.core.ObjectManagerMatcher#match(java.lang.Object)
     */
    public boolean match(final Object o)
    {
        // Any argument that is not an Account throws ClassCastException.
        return(match((Account) o));
    }
    
}
