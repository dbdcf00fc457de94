package com.velledex.common.database.accounts;

import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.web.net.UrlHelper;

/**
 * Matches Account objects by domain, user name and login user.
 */

public class AccountManagerDomainMatcher extends ObjectManagerMatcher
{
    /**
     * Uid and template flags are left out here, so only the user name, if given, goes through the
     * inherited field match.
     */
    private static final long serialVersionUID = 2785334946433080194L;

    private String _url;
    private String _loginUser;
    
    /**
     * 
     * @param user User name of the account. Can be null to match any user name.
     * @param url Url whose domain is used for matching an account. Can be null for all domains.
     * @param loginUser Name of the logged in OS user the account must belong to. Can be null.
     */
    public AccountManagerDomainMatcher(final String user, final String url, final String loginUser)
    {
        // A null user adds no field, so super.match does not filter on user name.
        if (user != null)
            _fields.put("_user", user);
        
        _url = url;
        
        _loginUser = loginUser;
    }
    
    public String getUrl()
    {
        return(_url);
    }
    
    /**
     * Matches the argument Account against this object.
     * @param account the Account to match with.
     * @return true if this object matches the incoming Account; false otherwise.
     */
    public final boolean match(final Account account)
    {
        boolean match = true;
        
        // A null _url skips this test, so every domain matches.
        if (   _url != null
            && !UrlHelper.isDomainMatch(_url, account.getUrl())
           )
        {
            match = false;
        }
        
        // if the _loginUser was set, make sure we are matching a account belonging to the current user
        if (_loginUser != null)
        {
            // Compares with the USERNAME environment variable of this process, not with a field of
            // the account. If the variable is unset, equalsIgnoreCase(null) is false and nothing
            // matches.
            final String current = System.getenv("USERNAME");
            if (!_loginUser.equalsIgnoreCase(current))
                match = false;   
        }
        
        try
        {
            // super.match runs even after a failure above, and its result is combined with the
            // earlier checks.
            match = super.match(account) && match;
        }
        catch (Exception e)
        {
            // A field name that Account lacks ends here. With assertions disabled, the result of
            // the checks above is returned.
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
    
    public void setUrl(final String url)
    {
        _url = url;
    }
    
    public String toString()
    {
        return("url=" + _url);
    }
}
