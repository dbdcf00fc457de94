package com.velledex.common.manager.statistics;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.web.net.ObfuscatedUrl;

import java.io.Serializable;
import java.net.MalformedURLException;

@SuppressWarnings({"SerializableHasSerializationMethods"})
public abstract class StatKey
   implements Serializable
   {
   // stores the original url
   private String url;

   private String statUrl;

   private boolean urlObfuscated = false;

   // If the URL cannot be parsed, it is returned unchanged, so reporting falls back to the plain
   // URL.
   private String obfuscateUrl(String url)
      {
      try
         {
         ObfuscatedUrl obfuscatedUrl = new ObfuscatedUrl(url);
         url = obfuscatedUrl.toString();
         }
      catch (MalformedURLException ignore)
         {
         // nothing
         }
      return url;
      }

   private AccountStat accountStat;

   public AccountStat getAccountStat()
      {
      return accountStat;
      }

   public abstract String getPersistentKey();

   public String getStatUrl()
      {
      if (MoboConfigInstance.get().getGlobal().isObfuscateStatUrls() &&
          !urlObfuscated)
         {
         // URL should be obfuscated in 'statUrl', not in 'url'
         statUrl = obfuscateUrl(url);
         urlObfuscated = true;
         }
      return statUrl;
      }

   public abstract String getTransientKey();

   public String getUrl()
      {
      return url;
      }

   public void setAccountStat(AccountStat accountStat)
      {
      this.accountStat = accountStat;
      }

   public void setUrl(String url)
      {
      urlObfuscated = false;
      this.url = url;
      statUrl = url;
      }
   }
