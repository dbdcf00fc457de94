/*
 * Defines the collaborators the cache engine's initialization obtains, so the initialization logic
 * stays separate from where each service comes from. One implementation supplies all of them, and
 * a caller can obtain the manager server and hand it to the pending-callback factory.
 */
package com.velledex.cache.config;

import com.velledex.cache.util.CacheLookupAPI;
import com.velledex.cache.util.ManagerMonitorAPI;
import com.velledex.common.cache.authentication.AccountManagerLookupAPI;
import com.velledex.common.cache.authentication.AppDetectedAccountsAPI;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.AccountPendingRequestsAPI;
import com.velledex.common.database.cache.PendingCallbackAPI;
import com.velledex.common.database.cache.PreferencesCacheAPI;
import com.velledex.common.manager.ManagerServerAPI;

/*
 * Implemented to provide context for logic specific to the Cache Engine initialization.
 */
public abstract interface CacheEngineInitializeContext
{
   AccountManagerLookupAPI getAccountManagerLookup();

   AccountPendingRequestsAPI getAccountPendingRequestsAPI();

   AppDetectedAccountsAPI getAppDetectedAccounts();

   CacheLookupAPI getCacheLookup();

   /**
    * Builds a pending-callback service bound to the supplied manager server rather than to one
    * chosen by the implementation.
    */
   PendingCallbackAPI getLocalPendingCallbackServer(ManagerServerAPI server);

   ManagerMonitorAPI getManagerMonitor();

   ManagerServerAPI getManagerServer();

   Account getNonMobolizeAccount();

   PreferencesCacheAPI getPreferencesCache();
}
