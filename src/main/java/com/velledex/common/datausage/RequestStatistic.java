/*
 * Carries the statistics of one request: domain, source, referer and resource identity; byte
 * counts split by direction, network versus cache, and encryption; connection and server-region
 * details; a timestamp; and durations. Three constructors fill it. The first takes an explicit
 * timestamp, the second stamps the current time and delegates to the first, and the third records
 * open-connection start and end dates with every byte and length count set to zero. Each
 * constructor stores elapsedMillis in exactly one of the two duration fields and zeroes the other.
 * After construction the class only exposes getters.
 */
package com.velledex.common.datausage;

import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Date;

public class RequestStatistic
{
   private final String _domain;
   private final String _statSource;
   private final String _statSourceName;
   private final String _refererDomain;
   private final String _resource;
   /**
    * Byte counts are split by direction (out and in) and by origin (network and cache). They are
    * stored as given, with no range check.
    */
   private final long _bytesOutFromNetwork;
   private final long _bytesOutFromCache;
   private final long _bytesInFromNetwork;
   private final long _bytesInFromCache;
   private final boolean _requestCacheable;
   private final boolean _isTunnelled;
   private final String _operatingMode;
   private final boolean _isDomainCached;

   private final ConnectionType _connectionType;
   private final String _connectionSubType;
   private final int _optimizationLevel;
   private final String _serverRegionHost;
   private final int _serverRegionPort;
   /**
    * Epoch milliseconds. The second and third constructors take it from System.currentTimeMillis
    * at construction.
    */
   private final long _timestamp;

   /**
    * Set only by the first two constructors. The third constructor always stores false.
    */
   private final boolean _bytesInFromNetworkChunkedProcessed;
   /**
    * The two open-connection dates are non-null only when the third constructor was given non-null
    * dates. The other constructors store null.
    */
   private final Date _openConnectionStartTime;
   private final Date _openConnectionEndTime;
   /**
    * These two fields are not final, but nothing in the class writes them after construction.
    */
   private long durationMillisFromCache;
   private long durationMillis;    
   private final long _originalContentLengthFromNetwork;
   private final long _compressedContentLengthFromNetwork;
   private final long _bytesInEncrypted;
   private final long _bytesOutEncrypted;
   private final long _bytesInNonEncrypted;
   private final long _bytesOutNonEncrypted;
       
   /**
    * Stores every argument unchanged, with no validation. Null strings and negative counts pass
    * straight through to the getters.
    */
   public RequestStatistic(final String domain, final String statSource, 
       final String statSourceName, final String refererDomain, 
       final String resource, final long bytesOutFromNetwork, 
       final long bytesOutFromCache, final long bytesInFromNetwork, 
       final long bytesInFromCache, final boolean requestCacheable, 
       final boolean isTunnelled, final String operatingMode, 
       final boolean isDomainCached, 
       final ConnectionType connectionType, final String connectionSubType, 
       final int optimizationLevel, final String serverRegionHost, 
       final int serverRegionPort, final long timestamp, final boolean bytesInFromNetworkChunkedProcessed, 
       final long elapsedMillis, final long originalContentLengthFromNetwork, 
       final long compressedContentLengthFromNetwork,
       final long bytesInEncrypted, final long bytesOutEncrypted, 
       final long bytesInNonEncrypted, final long bytesOutNonEncrypted )
   {
      _domain = domain;
      _statSource = statSource;
      _statSourceName = statSourceName;
      _refererDomain = refererDomain;
      _resource = resource;
      _bytesOutFromNetwork = bytesOutFromNetwork;
      _bytesOutFromCache = bytesOutFromCache;
      _bytesInFromNetwork = bytesInFromNetwork;
      _bytesInFromCache = bytesInFromCache;
      _requestCacheable = requestCacheable;
      _isTunnelled = isTunnelled;
      _operatingMode = operatingMode;
      _isDomainCached = isDomainCached;
      _connectionType = connectionType;
      _connectionSubType = connectionSubType;
      _optimizationLevel = optimizationLevel;
      _serverRegionHost = serverRegionHost;
      _serverRegionPort = serverRegionPort;
      
      _timestamp = timestamp;
      _bytesInFromNetworkChunkedProcessed = bytesInFromNetworkChunkedProcessed;
      // This constructor carries byte counts, not open-connection events, so both dates stay null.
      _openConnectionStartTime = null;
      _openConnectionEndTime = null;
      // elapsedMillis is routed by isDomainCached. Example:
      // isDomainCached false with 120 gives getDurationMillis 120 and getDurationMillisFromCache
      // 0. With true, the values are swapped.
      if( _isDomainCached )
      {
          this.durationMillisFromCache = elapsedMillis;
          this.durationMillis = 0;
      }
      else
      {
          this.durationMillisFromCache = 0;
          this.durationMillis = elapsedMillis;
      }        
      // Nothing checks that the encrypted and non-encrypted counts add up to the network byte
      // counts.
      _originalContentLengthFromNetwork = originalContentLengthFromNetwork;
      _compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;   
      _bytesInEncrypted = bytesInEncrypted;
      _bytesOutEncrypted = bytesOutEncrypted;
      _bytesInNonEncrypted = bytesInNonEncrypted;
      _bytesOutNonEncrypted = bytesOutNonEncrypted;        
   }

   /**
    * Same parameters as the constructor above, minus the timestamp, which is taken when this runs.
    * Many neighbouring parameters share the type long or boolean, so transposed arguments still
    * compile.
    */
   public RequestStatistic(final String domain, final String statSource,
       final String statSourceName, final String refererDomain,
       final String resource, final long bytesOutFromNetwork,
       final long bytesOutFromCache, final long bytesInFromNetwork,
       final long bytesInFromCache, final boolean requestCacheable,
       final boolean isTunnelled, final String operatingMode,
       final boolean isDomainCached,
       final ConnectionType connectionType, final String connectionSubType,
       final int optimizationLevel, final String serverRegionHost,
       final int serverRegionPort, final boolean bytesInFromNetworkChunkedProcessed,
       final long elapsedMillis, final long originalContentLengthFromNetwork,
       final long compressedContentLengthFromNetwork,
       final long bytesInEncrypted, final long bytesOutEncrypted,
       final long bytesInNonEncrypted, final long bytesOutNonEncrypted )
   {
      this(domain, statSource, statSourceName, refererDomain, resource,
          bytesOutFromNetwork, bytesOutFromCache, bytesInFromNetwork, bytesInFromCache,
          requestCacheable, isTunnelled, operatingMode, isDomainCached,
          connectionType, connectionSubType, optimizationLevel, serverRegionHost,
          serverRegionPort, System.currentTimeMillis(), bytesInFromNetworkChunkedProcessed,
          elapsedMillis, originalContentLengthFromNetwork,
          compressedContentLengthFromNetwork,
          bytesInEncrypted, bytesOutEncrypted, bytesInNonEncrypted, bytesOutNonEncrypted);
   }    

   /**
    * Builds a record for an open-connection event. The caller's dates and connection details are
    * stored, and all byte and content-length counts are fixed at zero.
    */
   public RequestStatistic(final String domain, final String statSource,
       final String statSourceName, final String refererDomain,
       final String resource, final boolean isTunnelled, final String operatingMode,
       final boolean isDomainCached,
       final ConnectionType connectionType, final String connectionSubType,
       final int optimizationLevel, final String serverRegionHost,
       final int serverRegionPort,
       final Date openConnectionStartTime,
       final Date openConnectionEndTime, 
       final long elapsedMillis)
       {
           _domain = domain;
           _statSource = statSource;
           _statSourceName = statSourceName;
           _refererDomain = refererDomain;
           _resource = resource;
           _bytesOutFromNetwork = 0;
           _bytesOutFromCache = 0;
           _bytesInFromNetwork = 0;
           _bytesInFromCache = 0;       
           _connectionType = connectionType;
           _operatingMode = operatingMode;
           _connectionSubType = connectionSubType;
           _optimizationLevel = optimizationLevel;
           _serverRegionHost = serverRegionHost;
           _serverRegionPort = serverRegionPort;
           // Taken at construction time, not from the connection dates.
           _timestamp = System.currentTimeMillis();              
           _openConnectionStartTime = openConnectionStartTime;
           _openConnectionEndTime = openConnectionEndTime;
           // Chunked processing and cacheability are fixed to false, so isRequestCacheable never
           // reports true for these records.
           _bytesInFromNetworkChunkedProcessed = false;
           _requestCacheable = false;
           _isTunnelled = isTunnelled;
           _isDomainCached = isDomainCached;
           // _bytesInFromCache was set to 0 above, so this test is false. elapsedMillis always
           // lands in durationMillis, and durationMillisFromCache stays 0.
           if( _bytesInFromCache > 0 )
           {
               this.durationMillisFromCache = elapsedMillis;
               this.durationMillis = 0;
           }
           else
           {
               this.durationMillisFromCache = 0;
               this.durationMillis = elapsedMillis;
           }        
           // Content lengths and the encryption split are zero for every open-connection record.
           _originalContentLengthFromNetwork = 0;
           _compressedContentLengthFromNetwork = 0;
           _bytesInEncrypted = 0;
           _bytesOutEncrypted = 0;
           _bytesInNonEncrypted = 0;
           _bytesOutNonEncrypted = 0;          
    }     

   public long getBytesInEncrypted()
   {
      return _bytesInEncrypted;
   }

   public long getBytesInFromCache()
   {
      return _bytesInFromCache;
   }

   public long getBytesInFromNetwork()
   {
      return _bytesInFromNetwork;
   }

   public long getBytesInNonEncrypted()
   {
      return _bytesInNonEncrypted;
   }

   public long getBytesOutEncrypted()
   {
      return _bytesOutEncrypted;
   }

   public long getBytesOutFromCache()
   {
      return _bytesOutFromCache;
   }

   public long getBytesOutFromNetwork()
   {
      return _bytesOutFromNetwork;
   }

   public long getBytesOutNonEncrypted()
   {
      return _bytesOutNonEncrypted;
   }

   public long getCompressedContentLengthFromNetwork()
   {
      return _compressedContentLengthFromNetwork;
   }

   public String getConnectionSubType()
   {
      return _connectionSubType;
   }

   public ConnectionType getConnectionType()
   {
      return _connectionType;
   }

   public String getDomain()
   {
      return _domain;
   }

   /**
    * Depends on the constructor: the first two place elapsedMillis here only when isDomainCached
    * is false, and the third always places it here.
    */
   public long getDurationMillis()
   {
      return this.durationMillis;
   }

   /**
    * Non-zero only for records built by the first two constructors with isDomainCached true.
    */
   public long getDurationMillisFromCache()
   {
      return this.durationMillisFromCache;
   }

   /**
    * Returns the stored Date object itself. Date is mutable, so a caller that changes it changes
    * this record.
    */
   public Date getOpenConnectionEndTime()
   {
      return _openConnectionEndTime;
   }

   public Date getOpenConnectionStartTime()
   {
      return _openConnectionStartTime;
   }

   public String getOperatingMode()
   {
      return _operatingMode;
   }

   public int getOptimizationLevel()
   {
      return _optimizationLevel;
   }

   public long getOriginalContentLengthFromNetwork()
   {
      return _originalContentLengthFromNetwork;
   }

   public String getRefererDomain()
   {
      return _refererDomain;
   }

   public String getResource()
   {
      return _resource;
   }

   public String getServerRegionHost()
   {
      return _serverRegionHost;
   }

   public int getServerRegionPort()
   {
      return _serverRegionPort;
   }

   public String getStatSource()
   {
      return _statSource;
   }

   public String getStatSourceName()
   {
      return _statSourceName;
   }

   /**
    * Epoch milliseconds, either supplied by the caller or taken at construction.
    */
   public long getTimestamp()
   {
      return _timestamp;
   }

   public boolean isBytesInFromNetworkChunkedProcessed()
   {
      return _bytesInFromNetworkChunkedProcessed;
   }

   public boolean isDomainCached()
   {
      return _isDomainCached;
   }

   public boolean isRequestCacheable()
   {
      return _requestCacheable;
   }

   public boolean isTunnelled()
   {
      return _isTunnelled;
   }



   @Override
   public String toString()
   {
      // Includes only the domain and resource, not the counts or durations.
      StringBuilder sb = new StringBuilder("domain=");
      sb.append(this._domain).append(", resource=").append(this._resource);
      return sb.toString();
   }
}
