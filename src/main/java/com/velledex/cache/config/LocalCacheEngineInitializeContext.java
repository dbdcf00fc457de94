/*
 * Supplies the in-process services for cache engine initialization. Account lookup, pending
 * requests, detected accounts, manager server and preferences come from static instances or
 * getInstance. The cache lookup, pending callback server and manager monitor are built anew on
 * every call, so a caller that needs one shared object must keep the first result.
 */
package com.velledex.cache.config;

import com.velledex.cache.pending.CacheEnginePendingCallbackServer;
import com.velledex.cache.util.CacheLookupAPI;
import com.velledex.cache.util.CacheLookupResult;
import com.velledex.cache.util.ManagerMonitor;
import com.velledex.cache.util.ManagerMonitorAPI;
import com.velledex.common.cache.LocalPendingCallbackServer;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AccountManagerLookupAPI;
import com.velledex.common.cache.authentication.AppDetectedAccounts;
import com.velledex.common.cache.authentication.AppDetectedAccountsAPI;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.AccountPendingRequests;
import com.velledex.common.database.cache.AccountPendingRequestsAPI;
import com.velledex.common.database.cache.PendingCallbackAPI;
import com.velledex.common.database.cache.PreferencesCache;
import com.velledex.common.database.cache.PreferencesCacheAPI;
import com.velledex.common.manager.ManagerServerAPI;
import com.velledex.manager.servers.LocalManagerServer;

public class LocalCacheEngineInitializeContext implements CacheEngineInitializeContext
{

   @Override
   public AccountManagerLookupAPI getAccountManagerLookup()
   {
      return AccountManagerLookup.getInstance();
   }

   @Override
   public AccountPendingRequestsAPI getAccountPendingRequestsAPI()
   {
      return AccountPendingRequests.INSTANCE;
   }

   @Override
   public AppDetectedAccountsAPI getAppDetectedAccounts()
   {
      return AppDetectedAccounts.INSTANCE;
   }

   @Override
   public CacheLookupAPI getCacheLookup()
   {
      // Each call yields a distinct CacheLookupResult constructed with null, null and false;
      // nothing here fills it from a real lookup.
      return new CacheLookupResult(null, null, false);
   }

   @Override
   public PendingCallbackAPI getLocalPendingCallbackServer(ManagerServerAPI server)
   {
      // Pairs the caller's manager server with a new CacheEnginePendingCallbackServer, whose
      // notifications are forwarded into the pending-requests store reached through
      // CacheEngineStatics.
      return new LocalPendingCallbackServer(server, new CacheEnginePendingCallbackServer());
   }

   @Override
   public ManagerMonitorAPI getManagerMonitor()
   {
      // A new monitor per call; nothing from earlier calls is carried over.
      return new ManagerMonitor();
   }

   @Override
   public ManagerServerAPI getManagerServer()
   {
      return LocalManagerServer.getInstance();
   }

   @Override
   public Account getNonMobolizeAccount()
   {
      // Resolves the reserved NON_MOBOLIZED entry of AccountHelper.RESERVED_UID to its Account.
      return AccountHelper.RESERVED_UID.NON_MOBOLIZED.getAccount();
   }

   @Override
   public PreferencesCacheAPI getPreferencesCache()
   {
      return PreferencesCache.INSTANCE;
   }
}
