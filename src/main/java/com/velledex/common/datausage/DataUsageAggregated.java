/*
 * Accumulates per-domain request counts and response byte totals in AtomicLong counters, so
 * concurrent callers can add to them without locking. Instances come only from create, which
 * normalizes the domain through Utils.normalizeDomain. Per-request figures arrive through the
 * three-argument aggregateUsage, and two aggregates merge through the other overload only when
 * their domains are equal. A cacheable request updates both the totals and the cacheable counters,
 * so the cacheable figures are a subset of the totals.
 */
package com.velledex.common.datausage;

import com.velledex.common.database.core.ODBObject;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class DataUsageAggregated extends ODBObject implements Serializable, Cloneable
{
   /**
    * Changing this value makes instances serialized under the old value fail to deserialize.
    */
   private static final long serialVersionUID = -1606840513468208512L;
   
   /**
    * Each counter update is atomic on its own, but one aggregateUsage call touches several
    * counters. A reader calling several getters can therefore see some counters before that call
    * and some after it.
    */
   private final AtomicLong totalRequests = new AtomicLong();
   private final AtomicLong cacheableRequests = new AtomicLong();
   private final AtomicLong totalResponseBytesFromNetwork = new AtomicLong();
   private final AtomicLong totalResponseBytesFromCache = new AtomicLong();
   private final AtomicLong cacheableResponseBytesFromNetwork = new AtomicLong();
   private final AtomicLong cacheableResponseBytesFromCache = new AtomicLong();
   private final String domain;   

   /**
    * Private, so create is the only way in, and every stored domain has passed through
    * normalization.
    */
   private DataUsageAggregated( final String domain)
   {      
      this.domain = domain;    
   }
   
   public static DataUsageAggregated create(final String domain)
   {
      assert(domain != null );
      
      // The assert runs only when assertions are enabled. Otherwise a null domain is stored as the
      // normalized form of "UNKNOWN".
      String updated_domain = domain != null ? domain : "UNKNOWN";
      
      
      return new DataUsageAggregated( Utils.normalizeDomain(updated_domain) );
   }
   
   /**
    * Example: on a fresh instance, aggregateUsage(500, 200, true) gives totalRequests 1, network
    * bytes 500 and cache bytes 200, with the same three values in the cacheable counters. With
    * false, only the totals change.
    */
   public void aggregateUsage(final long newRespForThisRq, final long newRespForThisRqFromCache, boolean isReqCacheable )
   {
      this.totalRequests.incrementAndGet();
      
      this.totalResponseBytesFromNetwork.addAndGet(newRespForThisRq);
      
      this.totalResponseBytesFromCache.addAndGet(newRespForThisRqFromCache);
      
      if( isReqCacheable )
      {
         this.cacheableRequests.incrementAndGet();
         
         this.cacheableResponseBytesFromNetwork.addAndGet(newRespForThisRq);
         
         this.cacheableResponseBytesFromCache.addAndGet(newRespForThisRqFromCache);
      }
   }
   
   public void aggregateUsage( DataUsageAggregated other )
   {
      // only allow to agregate information if we are in the same domain.
      if ( other.getDomain().equals( this.domain ) )
      {
         // The other aggregate's counters are read one at a time. If it is being updated
         // concurrently, the values added may come from different moments.
         this.totalRequests.addAndGet(other.getTotalRequests());
         this.cacheableRequests.addAndGet(other.getCacheableRequests());
         this.totalResponseBytesFromNetwork.addAndGet(other.getTotalResponseBytesFromNetwork());
         this.totalResponseBytesFromCache.addAndGet(other.getTotalResponseBytesFromCache());
         this.cacheableResponseBytesFromNetwork.addAndGet(other.getCacheableResponseBytesFromNetwork());
         this.cacheableResponseBytesFromCache.addAndGet(other.getCacheableResponseBytesFromCache());
      }
   }

   public long getCacheableRequests()
   {
      return cacheableRequests.get();
   }

   public long getCacheableResponseBytesFromCache()
   {
      return cacheableResponseBytesFromCache.get();
   }

   public long getCacheableResponseBytesFromNetwork()
   {
      return cacheableResponseBytesFromNetwork.get();
   }

   public String getDomain()
   {
      return domain;
   }

   public long getTotalRequests()
   {
      return totalRequests.get();
   }

   public long getTotalResponseBytesFromCache()
   {
      return totalResponseBytesFromCache.get();
   }

   public long getTotalResponseBytesFromNetwork()
   {
      return totalResponseBytesFromNetwork.get();
   }  

   @Override
   public String toString()
   {
      // Reads each counter separately, so the text is not an atomic snapshot.
      StringBuilder sb = new StringBuilder("Domain=");
      sb.append(domain).append(", totalReqs=").append(totalRequests.get());
      sb.append(", cacheableReqs=").append(cacheableRequests.get()).append(", totalBytesFromNetwork=").append(
            totalResponseBytesFromNetwork.get());
      sb.append(", totalBytesFromCache=").append(totalResponseBytesFromCache.get()).append(
            ", cacheableBytesFromNetwork=").append(cacheableResponseBytesFromNetwork.get());
      sb.append(", cacheableBytesFromCache=").append(cacheableResponseBytesFromCache.get());
      return sb.toString();
   }

}
