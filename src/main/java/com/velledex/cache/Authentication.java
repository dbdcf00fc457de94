package com.velledex.cache;

import com.velledex.common.cache.authentication.AuthenticatedSites;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.cache.authentication.ClientCredentials;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlHelper;

public class Authentication
{
    /**
     * Returns normally when access is allowed and throws on a credential mismatch.
     * needsServerAuth[0] is only ever set to true and never cleared, so the caller must start it
     * at false.
     */
    protected static void authenticateUser(Account acct, AppConfig config, ClientCredentials creds, String url, boolean isXhr, boolean mobilized, boolean[] needsServerAuth) throws AuthenticationFailedException
    {
        try
        {
            // A form-auth account skips all credential checks here. A NotFoundException from
            // getFormAuth counts as "no form auth" and falls through.
            if(AccountHelper.getFormAuth(acct) != null && !acct.isFormAuthDisabled())
            {
                // account uses form auth, nothing to check here
                return;
            }
        }
        catch (NotFoundException nfe)
        {
            // No form auth for this account
        }

        // A mobilized request with no client username against an account that has a user asks for
        // server auth instead of failing. A null or empty needsServerAuth skips this branch and
        // goes on to the credential check below.
        if(mobilized
            && acct.getUser().length() > 0
            && creds.getUsername().length() == 0
            && (needsServerAuth != null) && (needsServerAuth.length > 0)) // boolean array only has one element, used for pass-by-ref
        {
            // request did not specify credentials, using account

            // check if we've already authenticated
            if(!AuthenticatedSites.INSTANCE.isAuthenticated(url)
                    || config.isReauthenticateAllRequests())
            {
                // Set only for a url not yet authenticated, or on every request when the config
                // forces reauthentication.
                needsServerAuth[0] = true;
                CacheEngine.getLogger().debug("Setting needServerAuth, acct=" + acct);
            }

        }
        else if( (acct.getUser().length() > 0) // authentication required
            && (UrlHelper.isSameHost(acct.getUrl(), acct.getSiteAliasesPatterns(), url))
            && (!creds.isUserSame(acct) || !acct.isPwSame(creds.getPassword()))) // invalid credentials
        {
            // Reached only when the account has a user, the url is on the account's host or one of
            // its aliases, and the username or password differs. Other hosts pass unchecked.
            throw new AuthenticationFailedException(acct, isXhr, mobilized);
        }
    }
}
