/*
 * Flushes cached files for the accounts named in a serialized list of flush requests.
 * configureTask must run first, because it fills _flushRequests from the JSON in
 * FLUSH_CACHE_ACCOUNT. processTask then loads all accounts through _accountStore and finds each
 * request's account by server oid. A template account is replaced by the accounts whose template
 * uid equals its uid. For every URL pattern in the request that compiles as a regular expression,
 * CacheUsage flushes the matching cache files of each resolved account.
 */
package com.velledex.manager.agent;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountTemplateMatcher;
import com.velledex.manager.CacheUsage;
import com.velledex.utilities.JacksonUtils;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velverex.agent.messaging.model.AccountCacheFlushRequest;
import com.velverex.agent.messaging.model.CacheFlushUrl;
import com.velverex.agent.messaging.model.UrlExpiration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;

/**
 * Flushes caches for the specified accounts.
 */
public class FlushCacheTaskDelegate extends AbstractTaskDelegate
{

   /**
    * Our logger.
    */
   private static final Logger LOGGER = Logger.getLogger(FlushCacheTaskDelegate.class.getName());

   /**
    * List of objects representing each account to flush the cache for.
    */
   private List _flushRequests;

   /**
    * Perform the flush for the specified account
    * 
    * @param account Account to flush cache file for.
    * @param data Flush data object representing the urls and expirations.
    */
   private void doFlush(Account account, AccountCacheFlushRequest data)
   {
      // Only the pattern of each entry's UrlExpiration is read here; nothing else in the
      // expiration takes part in the flush.
      for ( CacheFlushUrl cacheFlushUrl : data.getCacheUrls() )
      {
         UrlExpiration urlExpiration = cacheFlushUrl.getUrlExpiration();

         // skip url patterns that are not valid regular expressions
         try
         {
            // The compiled Pattern is thrown away: compiling only checks the syntax, and the raw
            // pattern string is what gets passed on.
            Pattern.compile(urlExpiration.getUrlPattern());
         }
         catch ( PatternSyntaxException ex )
         {
            // A bad pattern skips only this entry; the remaining URLs of the same request are
            // still flushed.
            continue;
         }

         CacheUsage.INSTANCE.flushMatchingCacheFiles(account, urlExpiration.getUrlPattern());
      }
   }

   /**
    * Return the account with the specified server oid.
    * 
    * @param accounts List of accounts
    * @param serverOid Server oid to find
    * @return Account that matches or null
    */
   public static Account findAccountByServerOid(List accounts, long serverOid)
   {
      // Linear scan where the first account with the oid wins if several share it; null means the
      // caller skips the request.
      Iterator it = accounts.iterator();

      while ( it.hasNext() )
      {
         Account account = (Account)it.next();

         if ( account.getServerOid() == serverOid )
         {
            return account;
         }
      }

      return null;
   }

   /**
    * Return list of non-template account for the template.
    * 
    * @param accounts List of accounts with templates
    * @param parentUid Parent uid to match
    * @return List of non-template accounts
    */
   public static List findAccountsByParentUid(List accounts, int parentUid)
   {
      List list = new ArrayList();

      for ( Account account : (List<Account>)accounts )
      {
         try
         {
            // An account whose getTemplateUid throws NotFoundException is left out of the result
            // rather than ending the search.
            if ( account.getTemplateUid() == parentUid )
            {
               list.add(account);
            }
         }
         catch ( NotFoundException e )
         {
            // swallow
         }
      }

      return list;
   }

   /**
    * Configure the task delegate.
    * 
    * @param params Map with configuration parameters.
    */
   @Override
   public void configureTask(Map params)
   {
      String managerParam = (String)params.get("FLUSH_CACHE_ACCOUNT");

      // The anonymous TypeReference subclass keeps the generic element type, so the list holds
      // AccountCacheFlushRequest objects that processTask can cast to.
      _flushRequests = (List)JacksonUtils.deserialize(new TypeReference<List<AccountCacheFlushRequest>>()
      {
      }, managerParam);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String processTask(String data)
   {
      // get the accounts
      List allAccounts = _accountStore.getAll(new AccountTemplateMatcher());

      // process the flush requests
      for ( AccountCacheFlushRequest request : (List<AccountCacheFlushRequest>)_flushRequests )
      {
         Account account = findAccountByServerOid(allAccounts, request.getAccountServerOid());

         // A request whose server oid matches no loaded account is dropped without logging or
         // error.
         if ( account == null )
         {
            continue;
         }

         // A template itself is never flushed, only its children; for example, a template with uid
         // 7 and two accounts with template uid 7 gives two doFlush calls with the same request.
         if ( account.isAccountTemplate() )
         {
            List children = findAccountsByParentUid(allAccounts, account.getUid());

            for ( Account child : (List<Account>)children )
            {
               doFlush(child, request);
            }
         }
         else
         {
            doFlush(account, request);
         }
      }

      // The task produces no result text.
      return null;
   }
}
