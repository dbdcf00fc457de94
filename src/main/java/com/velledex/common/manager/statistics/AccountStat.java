/*
 * Holds per-account details that travel with each statistics key: the URL, the caller id, the
 * connection type fixed at construction, and flags for whether a cache was used and whether the
 * account was online. ClientStatistics.updateCounters reads the connection type and both flags to
 * choose which counters to raise.
 */
package com.velledex.common.manager.statistics;

import com.velverex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

@SuppressWarnings({"SerializableHasSerializationMethods"})
public class AccountStat
      implements Serializable
   {
   private String url;
   private String appType;
   private Integer uid;
   private String user;

   // Boxed Booleans start as null until their setters run; updateCounters unboxes both, so both
   // must be set before a key carrying this object is counted.
   private Boolean isAccountOnline;
   private Boolean usedCache;


   public Boolean getUsedCache()
      {
      return usedCache;
      }

   // Only uid, url and connection type are set here; every other field keeps its default until a
   // setter is called.
   public AccountStat(int uid, String url, ConnectionType connectionType)
      {
      this.uid = uid;
      this.url = url;
      this.connectionType = connectionType;
      }

   // The hash depends on url alone, so url must be non-null when hashed, and two stats with the
   // same URL hash alike whatever their uid or connection type.
   @Override
   public int hashCode()
      {
      return url.hashCode();
      }

   // Final and without a setter, so the connection type chosen at construction holds for the
   // object's life.
   private final ConnectionType connectionType;

   public String getAppType()
      {
      return appType;
      }

   public ConnectionType getConnectionType()
      {
      return connectionType;
      }

   public Boolean getIsAccountOnline()
      {
      return isAccountOnline;
      }

   public String getReadCacheMode()
      {
      return readCacheMode;
      }

   private String readCacheMode;

   public String getStatSource()
      {
      return statSource;
      }

   private String statSource;

   public Integer getUid()
      {
      return uid;
      }

   public String getUrl()
      {
      return url;
      }

   public String getUser()
      {
      return user;
      }

   public void setAppType(String appType)
      {
      this.appType = appType;
      }

   public void setIsAccountOnline(Boolean accountOnline)
      {
      isAccountOnline = accountOnline;
      }

   public void setReadCacheMode(String readCacheMode)
      {
      this.readCacheMode = readCacheMode;
      }

   public void setStatSource(String statSource)
      {
      this.statSource = statSource;
      }

   public void setUid(Integer uid)
      {
      this.uid = uid;
      }

   public void setUrl(String url)
      {
      this.url = url;
      }

   public void setUsedCache(Boolean usedCache)
      {
      this.usedCache = usedCache;
      }

   public void setUser(String user)
      {
      this.user = user;
      }

   public String getStatSourceVersion()
      {
      return statSourceVersion;
      }

   public void setStatSourceVersion(String statSourceVersion)
      {
      this.statSourceVersion = statSourceVersion;
      }

   private String statSourceVersion;
   }
