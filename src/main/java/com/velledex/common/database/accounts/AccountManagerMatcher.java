package com.velledex.common.database.accounts;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlHelper;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Matches Account objects on uid and template flag through the inherited field map, and on URL,
 * host and port, app type, login user, user name, enabled state and kind of account through
 * explicit checks. A criterion left null is not tested.
 */
public class AccountManagerMatcher extends ObjectManagerMatcher
{
    public static class HostPort
    {
        private final String _host;
        private final Integer _port;
        public HostPort(final String host, final Integer port)
        {
            _host = host;
            _port = port;
        }
        public String getHost()
        {
            return(_host);
        }
        public Integer getPort()
        {
            return(_port);
        }
    }
    
    private static final long serialVersionUID = 3764133457927986236L;

    private String _appType;
    private String _url;
    private boolean _includeSubPaths = true;
    private String _host;
    private Integer _port;
    /**
     * Reserved uids are skipped unless setIncludeReservedAccounts(true) is called; no constructor
     * turns this on.
     */
    private boolean _includeReservedAccounts = false;
    private String _loginUser;
    private String _user;
    private Boolean _enabled = null;
    private Boolean _usageBasedAccount = null;

    public AccountManagerMatcher()
    {
        super();
    }

    public AccountManagerMatcher(final int uid)
    {
        this(Integer.valueOf(uid), null, null, (HostPort)null, (String)null);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
                                 final HostPort hostPort, final String appType)
    {
        this(uid, user, url, true, hostPort, appType);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
                                 final HostPort hostPort, final String appType, final String loginUser)
    {
        this(uid, user, url, hostPort, appType, loginUser, null);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
                                 final HostPort hostPort, final String appType, final String loginUser, final Boolean enabled)
    {
        // Passes false for isAccountTemplate, so account templates are excluded.
        this(uid, user, url, true, hostPort, appType, loginUser, false, enabled);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
                                 final boolean includeSubPaths, final HostPort hostPort, final String appType)
    {
        // Also passes false for isAccountTemplate, so templates are excluded here too.
        this(uid, user, url, includeSubPaths, hostPort, appType, null, false, null);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
                                 final boolean includeSubPaths, final HostPort hostPort,
                                 final String appType, final String loginUser, final Boolean isAccountTemplate)
    {
        this(uid, user, url, includeSubPaths, hostPort, appType, loginUser, isAccountTemplate, null);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
                                 final boolean includeSubPaths, final HostPort hostPort,
                                 final String appType, final String loginUser, final Boolean isAccountTemplate,
                                 final Boolean enabled)
    {
        super();
        
        // Uid and template flag go into the inherited field map; the other criteria are kept as
        // fields and checked in match(Account).
        if (uid != null)
            _fields.put("_uid", uid);

        if (isAccountTemplate != null)
            _fields.put("_isAccountTemplate", isAccountTemplate);
        
        _appType = appType;
        _url = url;
        _includeSubPaths = includeSubPaths;
        _host = (hostPort == null) ? null : hostPort.getHost();
        _port = (hostPort != null) ? hostPort.getPort() : null;
        _loginUser = loginUser;
        _user = user;
        _enabled = enabled;
    }

    public AccountManagerMatcher(final String loginUser)
    {
        this(null, null, null, true, null, null, loginUser, false, null);
    }

    public AccountManagerMatcher(final String host, final Integer port)
    {
        this(null, null, null, new HostPort(host, port), null);
    }
    
    public String getAppType()
    {
        return(_appType);
    }

    public String getUrl()
    {
        return(_url);
    }
    
     public Boolean getUsageBasedAccount()
     {
         return(_usageBasedAccount);
     }

    /**
     * Returns true if this matcher is set to include reserved accounts
     */
    public boolean isIncludeReservedAccounts()
    {
        return(_includeReservedAccounts);
    }

    /**
     * Returns true if this matcher is set to include sub-directories of the url in the matching.
     * 
     * Default is true.  But if the url is set to null then sub-directories are never included.  In the latter case getUrl()
     * can return null even if this method returns true.
     */
    public boolean isIncludeSubPaths()
    {
        return(_includeSubPaths);
    }
    
    /**
     * Matches the argument Account against this object.
     * @param account the Account to match with.
     * @return true if this object matches the incoming Account; false otherwise.
     */
    @SuppressWarnings("deprecation")
    public final boolean match(final Account account)
    {
        boolean match = true;
        
        // check if we are to include reserved uids
        if (!_includeReservedAccounts)
        {
            // Returns early, before AccountHelper.getApp is called for the account.
            if (AccountHelper.isUidReserved(account.getUid()))
            {
                match = false;
                return(match);
            }
        }
        final AppConfig appConfig = AccountHelper.getApp(account);
        //make sure this is the appropriate type of account -- usage-based vs traditional
        if (_usageBasedAccount != null && account.isUsageBasedAccount() != _usageBasedAccount.booleanValue())
        {
            match = false;
        }

        // Accounts whose URL is a regular expression skip the URL, host and domain tests.
        if (   _url != null
            && !account.isUrlRegEx()
           )
        {
            // When sub-paths are included, UrlHelper.isSubPath decides; otherwise isUrlSame does.
            // Both use the account's site alias patterns and the app's case setting.
            if (_includeSubPaths)
            {
                if (!UrlHelper.isSubPath(account.getUrl(), account.getSiteAliasesPatterns(), _url, appConfig.isUrlIgnoreCase()))
                    match = false;
            }
            else if (!UrlHelper.isUrlSame(account.getUrl(), account.getSiteAliasesPatterns(), _url, appConfig.isUrlIgnoreCase(), true, false))
            {
                match = false;
            }
        }
        
        final boolean matchBeforeHost = match;
        if (   _host != null
            && !account.isUrlRegEx()
           )
        {
            if (!UrlHelper.matchHostPort(account.getUrl(), account.getSiteAliasesPatterns(), _host, _port))
                match = false;
        }
        
        // if only the host check failed and we are being asked to match on domains
        // then for domain matches see if we now have a match
        if (   !match && matchBeforeHost
	        && _host != null 
	        && !account.isUrlRegEx()
	        && appConfig.getIncludeSubdomains()
	        )
        {
        	final String domainPart = UrlHelper.findDomainSubstring(_host).toLowerCase();
        	URL url;
			try
			{
				// A malformed account URL leaves match false.
				url = new URL(account.getUrl());
				final String urlHost = url.getHost().toLowerCase();
				
				match = urlHost.endsWith(domainPart) ? true : false;
			}
			catch (MalformedURLException e)
			{
				// highly unlikely we won't be able to convert this to a URL
			}
        }
        
        if (_appType != null)
        {
            try
            {
                match = match && (account.getAppType().equals(_appType));
            }
            catch (NotFoundException e)
            {
                // Assume that the AppType is passed in as the appname, not the appType
                
                match = match && appConfig.getName().equals(_appType);
            }
        }
        
        // if the _loginUser was set, make sure we are matching a account belonging to the current user
        if (_loginUser != null)
        {
            // Compares with the USERNAME environment variable of this process, not with a field of
            // the account. If the variable is unset, nothing matches.
            final String current = System.getenv("USERNAME");
            if (!_loginUser.equalsIgnoreCase(current))
                match = false;   
        }
        
        if (_user != null)
        {
            if (!AccountHelper.isUsernameMatch(appConfig, account, _user))
                match = false;
        }

        // An account whose isEnabled() is null passes whichever value _enabled has.
        if (_enabled != null)
            if(account.isEnabled() != null && account.isEnabled().booleanValue() != _enabled.booleanValue())
                match = false;

        try
        {
            // Uid and template flag from the field map are compared by super.match and combined
            // with the checks above.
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
    
    public void setAppType(final String appType)
    {
        _appType = appType;
    }

    public void setIncludeReservedAccounts(final boolean includeReservedAccounts)
    {
        _includeReservedAccounts = includeReservedAccounts;
    }

    public void setIncludeSubPaths(final boolean includeSubPaths)
    {
        _includeSubPaths = includeSubPaths;
    }
    
    public void setUrl(final String url)
    {
        _url = url;
    }
    
    public void setUsageBasedAccount(final Boolean usageBasedAccount)
    {
        _usageBasedAccount = usageBasedAccount;
    }
    
    public String toString()
    {
        // Only the field map and URL are listed; the other criteria are not shown.
        return(_fields.toString() + ",url=" + _url);
    }

}
