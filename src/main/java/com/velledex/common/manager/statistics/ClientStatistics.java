/*
 * Accumulates counters of pages, objects, bytes and elapsed milliseconds for one caller, split by
 * cache use, offline state and cellular, Wi-Fi or other connection. updateCounters folds one
 * StatisticResult into the counters, reading each key's AccountStat flags. add sums another
 * instance into this one field by field via reflection, resetCounters zeroes them the same way,
 * and clone gives an independent copy. The reflective methods act on every non-static, non-final
 * field, so any new field of that kind is summed and reset with no further edits.
 */
package com.velledex.common.manager.statistics;

import com.velverex.agent.messaging.model.ConnectionType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({
   "ClassNamingConvention",
   "SerializableHasSerializationMethods",
   "ProhibitedExceptionDeclared"
})
public class ClientStatistics
   implements Serializable, Cloneable
   {
   // Upper cap on any single measured duration: five minutes, which is 300000 milliseconds.
   private static final long DURATION_MAX = TimeUnit.MINUTES.toMillis(5);
   private static final long serialVersionUID = -3938199784467480705L;

   // All counters are plain long fields; add and resetCounters find them by reflection rather than
   // by name, so adding a counter here needs no other change in those two methods.
   private long _bytes;
   private long _bytesCache;
   private long _bytesCellular;
   private long _bytesCellularCache;
   private long _bytesOffline;
   private long _bytesOther;
   private long _bytesOtherCache;
   private long _bytesWifi;
   private long _bytesWifiCache;
   // Final, so add, resetCounters and setters never touch it; it identifies whose counters these
   // are.
   private final long _callerId;

   private long _objects;
   private long _objectsCache;

   private long _objectsCellular;
   private long _objectsCellularCache;
   private long _objectsCellularMillis;
   private long _objectsCellularMillisNetwork;
   private long _objectsCellularOffline;

   private long _objectsMillis;
   private long _objectsMillisNetwork;

   private long _objectsOffline;

   private long _objectsOther;
   private long _objectsOtherCache;
   private long _objectsOtherMillis;
   private long _objectsOtherMillisNetwork;
   private long _objectsOtherOffline;

   private long _objectsWifi;
   private long _objectsWifiCache;
   private long _objectsWifiMillis;
   private long _objectsWifiMillisNetwork;
   private long _objectsWifiOffline;

   private long _pages;
   private long _pagesCache;
   private long _pagesMillis;
   private long _pagesOffline;

   public ClientStatistics(int callerId)
      {
      _callerId = callerId;
      }

   // Mutates this instance and returns it so calls can be chained; the argument is only read. Sums
   // wrap silently on long overflow.
   public ClientStatistics add(ClientStatistics statistics)
      {
      // Walks from the runtime class up through each superclass, stopping before Object, so fields
      // declared in any subclass are summed too.
      for (Class cls = getClass();
           cls != Object.class;
           cls = cls.getSuperclass())
         {
         Field[] fields = cls.getDeclaredFields();
         for (Field field : fields)
            {
            try
               {
               // Skips the serial version constant, DURATION_MAX and _callerId, so the caller id
               // of this instance is kept as it is.
               if ((field.getModifiers() &
                    (Modifier.STATIC | Modifier.FINAL)) != 0)
                  {
                  continue;
                  }
               field.setAccessible(true);
               Object obj = field.get(this);
               // Reflection returns a primitive long field as a boxed Long, so this test selects
               // the counters; for example _bytes of 100 here and 50 in the argument becomes 150.
               if (obj instanceof Long)
                  {
                  field.set(this, ((Long) obj) + ((Long) field.get(statistics)));
                  }
               }
            catch (IllegalAccessException e)
               {
               assert false;
               }
            }
         }
      return this;
      }

   // Object.clone copies every field, and since all fields are primitives the copy shares no state
   // with the original. The catch cannot be reached while this class implements Cloneable.
   @Override
   public Object clone()
      {
      try
         {
         return super.clone();
         }
      catch (CloneNotSupportedException e)
         {
         throw new UnsupportedOperationException(
            "Base class is not cloneable",
            e
         );
         }
      }

   public long getBytes()
      {
      return _bytes;
      }

   public long getBytesCache()
      {
      return _bytesCache;
      }

   public long getBytesCellular()
      {
      return _bytesCellular;
      }

   public long getBytesCellularCache()
      {
      return _bytesCellularCache;
      }

   public long getBytesOffline()
      {
      return _bytesOffline;
      }

   public long getBytesOther()
      {
      return _bytesOther;
      }

   public long getBytesOtherCache()
      {
      return _bytesOtherCache;
      }

   public long getBytesWifi()
      {
      return _bytesWifi;
      }

   public long getBytesWifiCache()
      {
      return _bytesWifiCache;
      }

   public long getCallerId()
      {
      return _callerId;
      }

   public long getObjects()
      {
      return _objects;
      }

   public long getObjectsCache()
      {
      return _objectsCache;
      }

   public long getObjectsCellular()
      {
      return _objectsCellular;
      }

   public long getObjectsCellularCache()
      {
      return _objectsCellularCache;
      }

   public long getObjectsCellularMillis()
      {
      return _objectsCellularMillis;
      }

   public long getObjectsCellularMillisNetwork()
      {
      return _objectsCellularMillisNetwork;
      }

   public long getObjectsCellularOffline()
      {
      return _objectsCellularOffline;
      }

   public long getObjectsMillis()
      {
      return _objectsMillis;
      }

   public long getObjectsMillisNetwork()
      {
      return _objectsMillisNetwork;
      }

   public long getObjectsOffline()
      {
      return _objectsOffline;
      }

   public long getObjectsOther()
      {
      return _objectsOther;
      }

   public long getObjectsOtherCache()
      {
      return _objectsOtherCache;
      }

   public long getObjectsOtherMillis()
      {
      return _objectsOtherMillis;
      }

   public long getObjectsOtherMillisNetwork()
      {
      return _objectsOtherMillisNetwork;
      }

   public long getObjectsOtherOffline()
      {
      return _objectsOtherOffline;
      }

   public long getObjectsWifi()
      {
      return _objectsWifi;
      }

   public long getObjectsWifiCache()
      {
      return _objectsWifiCache;
      }

   public long getObjectsWifiMillis()
      {
      return _objectsWifiMillis;
      }

   public long getObjectsWifiMillisNetwork()
      {
      return _objectsWifiMillisNetwork;
      }

   public long getObjectsWifiOffline()
      {
      return _objectsWifiOffline;
      }

   public long getPages()
      {
      return _pages;
      }

   public long getPagesCache()
      {
      return _pagesCache;
      }

   public long getPagesMillis()
      {
      return _pagesMillis;
      }

   public long getPagesOffline()
      {
      return _pagesOffline;
      }

   // Unlike add, this reads only the fields declared by the runtime class itself, not those of its
   // superclasses.
   public void resetCounters()
      {
      Field[] fields = getClass().getDeclaredFields();
      for (Field field : fields)
         {
         try
            {
            field.setAccessible(true);
            int modifiers = field.getModifiers();
            if (((modifiers & Modifier.STATIC) == 0) &&
                ((modifiers & Modifier.FINAL) == 0))
               {
               // Field.set unboxes the Integer 0 and widens it to long, so this works for long
               // fields; the final caller id and the static fields are left untouched.
               field.set(this, 0);
               }
            }
         catch (IllegalAccessException e)
            {
            assert false;
            }
         }
      }

   public void setBytes(long bytes)
      {
      _bytes = bytes;
      }

   public void setBytesCache(long bytesCache)
      {
      _bytesCache = bytesCache;
      }

   public void setBytesCellular(long bytesCellular)
      {
      _bytesCellular = bytesCellular;
      }

   public void setBytesCellularCache(long bytesCellularCache)
      {
      _bytesCellularCache = bytesCellularCache;
      }

   public void setBytesOffline(long bytesOffline)
      {
      _bytesOffline = bytesOffline;
      }

   public void setBytesOther(long bytesOther)
      {
      _bytesOther = bytesOther;
      }

   public void setBytesOtherCache(long bytesOtherCache)
      {
      _bytesOtherCache = bytesOtherCache;
      }

   public void setBytesWifi(long bytesWifi)
      {
      _bytesWifi = bytesWifi;
      }

   public void setBytesWifiCache(long bytesWifiCache)
      {
      _bytesWifiCache = bytesWifiCache;
      }

   public void setObjects(long objects)
      {
      _objects = objects;
      }

   public void setObjectsCache(long objectsCache)
      {
      _objectsCache = objectsCache;
      }

   public void setObjectsCellular(long objectsCellular)
      {
      _objectsCellular = objectsCellular;
      }

   public void setObjectsCellularCache(long objectsCellularCache)
      {
      _objectsCellularCache = objectsCellularCache;
      }

   public void setObjectsCellularMillis(long objectsCellularMillis)
      {
      _objectsCellularMillis = objectsCellularMillis;
      }

   public void setObjectsCellularMillisNetwork(
      long objectsCellularMillisNetwork
   )
      {
      _objectsCellularMillisNetwork = objectsCellularMillisNetwork;
      }

   public void setObjectsCellularOffline(long objectsCellularOffline)
      {
      _objectsCellularOffline = objectsCellularOffline;
      }

   public void setObjectsMillis(long objectsMillis)
      {
      _objectsMillis = objectsMillis;
      }

   public void setObjectsMillisNetwork(long objectsMillisNetwork)
      {
      _objectsMillisNetwork = objectsMillisNetwork;
      }

   public void setObjectsOffline(long objectsOffline)
      {
      _objectsOffline = objectsOffline;
      }

   public void setObjectsOther(long objectsOther)
      {
      _objectsOther = objectsOther;
      }

   public void setObjectsOtherCache(long objectsOtherCache)
      {
      _objectsOtherCache = objectsOtherCache;
      }

   public void setObjectsOtherMillis(long objectsOtherMillis)
      {
      _objectsOtherMillis = objectsOtherMillis;
      }

   public void setObjectsOtherMillisNetwork(long objectsOtherMillisNetwork)
      {
      _objectsOtherMillisNetwork = objectsOtherMillisNetwork;
      }

   public void setObjectsOtherOffline(long objectsOtherOffline)
      {
      _objectsOtherOffline = objectsOtherOffline;
      }

   public void setObjectsWifi(long objectsWifi)
      {
      _objectsWifi = objectsWifi;
      }

   public void setObjectsWifiCache(long objectsWifiCache)
      {
      _objectsWifiCache = objectsWifiCache;
      }

   public void setObjectsWifiMillis(long objectsWifiMillis)
      {
      _objectsWifiMillis = objectsWifiMillis;
      }

   public void setObjectsWifiMillisNetwork(long objectsWifiMillisNetwork)
      {
      _objectsWifiMillisNetwork = objectsWifiMillisNetwork;
      }

   public void setObjectsWifiOffline(long objectsWifiOffline)
      {
      _objectsWifiOffline = objectsWifiOffline;
      }

   public void setPages(long pages)
      {
      _pages = pages;
      }

   public void setPagesCache(long pagesCache)
      {
      _pagesCache = pagesCache;
      }

   public void setPagesMillis(long pagesMillis)
      {
      _pagesMillis = pagesMillis;
      }

   public void setPagesOffline(long pagesOffline)
      {
      _pagesOffline = pagesOffline;
      }

   // Dispatches on the key type: a PageStat key counts one page, and an ObjectStat key counts each
   // Statistic in the list. Any other key type changes nothing.
   @SuppressWarnings({"MethodWithMultipleReturnPoints"})
   public void updateCounters(StatisticResult statisticResult)
      {
      // For pages this account holds for the whole call; for objects it is only the starting
      // value, and each statistic's own account can replace it.
      AccountStat accountStat = statisticResult.getStatKey().getAccountStat();

      // A page result is expected to hold a single timing statistic with no named values.
      if (statisticResult.getStatKey() instanceof PageStat)
         {
         assert statisticResult.getStatisticList().size() == 1;
         Statistic statistic =
            (Statistic) statisticResult.getStatisticList().get(0);
         assert statistic.getStatValueMap().size() == 0;

         // A duration of 420000 ms is cut to 300000 ms by the cap below, so one long page cannot
         // dominate the total.
         long millis =
            statistic.getEndTimeMillis() - statistic.getStartTimeMillis();
         assert millis > 0;
         millis = millis > DURATION_MAX ? DURATION_MAX : millis;
         _pagesMillis += millis;
         // A page counts toward _pages only if it came from cache or the account was online. A
         // page that was offline and not cached still raises _pagesOffline but not _pages.
         if (accountStat.getUsedCache() || accountStat.getIsAccountOnline())
            {
            _pages++;
            }
         if (accountStat.getUsedCache())
            {
            _pagesCache++;
            }
         if (!accountStat.getIsAccountOnline())
            {
            _pagesOffline++;
            }
         }
      else if (statisticResult.getStatKey() instanceof ObjectStat)
         {
         // The raw list is cast to LinkedList of Statistic, so every element must be a Statistic
         // or the loop throws ClassCastException.
         assert statisticResult.getStatisticList().size() >= 1;

         for (Statistic statistic :
              (LinkedList<Statistic>) statisticResult.getStatisticList())
            {
            assert statistic.getStatKey() != null
                   &&
                   statistic.getStatKey().getAccountStat() != null;
            // A statistic without its own key or account keeps the account from the previous
            // statistic, or the result's account for the first one.
            if (statistic.getStatKey() != null
                && statistic.getStatKey().getAccountStat() != null)
               {
               accountStat = statistic.getStatKey().getAccountStat();
               }

            // time related statistics
            long millis =
               statistic.getEndTimeMillis() - statistic.getStartTimeMillis();
            assert millis >= 0;
            millis = millis > DURATION_MAX ? DURATION_MAX : millis;

            // Each time total goes to the overall sum and to one bucket by connection type; any
            // value other than CELLULAR or WIFI, null included, falls into the other bucket.
            _objectsMillis += millis;
            if (accountStat.getConnectionType() == ConnectionType.CELLULAR)
               {
               _objectsCellularMillis += millis;
               }
            else if (accountStat.getConnectionType() == ConnectionType.WIFI)
               {
               _objectsWifiMillis += millis;
               }
            else
               {
               _objectsOtherMillis += millis;
               }
            // access count related statistics
            _objects++;
            if (accountStat.getConnectionType() == ConnectionType.CELLULAR)
               {
               _objectsCellular++;
               }
            else if (accountStat.getConnectionType() == ConnectionType.WIFI)
               {
               _objectsWifi++;
               }
            else
               {
               _objectsOther++;
               }
            // Cache hits and network fetches are kept apart: only non-cached objects add their
            // time to the network totals.
            if (accountStat.getUsedCache())
               {
               _objectsCache++;
               if (accountStat.getConnectionType() == ConnectionType.CELLULAR)
                  {
                  _objectsCellularCache++;
                  }
               else if (
                  accountStat.getConnectionType() == ConnectionType.WIFI)
                  {
                  _objectsWifiCache++;
                  }
               else
                  {
                  _objectsOtherCache++;
                  }
               }
            else
               {
               // Example: Wi-Fi, not cached, online, 2000 ms adds 2000 to _objectsMillis,
               // _objectsWifiMillis, _objectsMillisNetwork and _objectsWifiMillisNetwork.
               assert accountStat.getIsAccountOnline();
               _objectsMillisNetwork += millis;
               if (accountStat.getConnectionType() == ConnectionType.CELLULAR)
                  {
                  _objectsCellularMillisNetwork += millis;
                  }
               else if (
                  accountStat.getConnectionType() == ConnectionType.WIFI)
                  {
                  _objectsWifiMillisNetwork += millis;
                  }
               else
                  {
                  _objectsOtherMillisNetwork += millis;
                  }
               }
            // Offline objects are expected to have come from cache, so offline counts are a subset
            // of cache counts.
            if (!accountStat.getIsAccountOnline())
               {
               assert accountStat.getUsedCache();
               _objectsOffline++;
               if (accountStat.getConnectionType() == ConnectionType.CELLULAR)
                  {
                  _objectsCellularOffline++;
                  }
               else if (
                  accountStat.getConnectionType() == ConnectionType.WIFI)
                  {
                  _objectsWifiOffline++;
                  }
               else
                  {
                  _objectsOtherOffline++;
                  }
               }

            // size related statistics
            assert statistic.getStatValueMap().size() == 1;
            // Only the first entry is read, and the map must hold at least one; an empty map makes
            // next() throw NoSuchElementException.
            Map.Entry entry =
               (Map.Entry) statistic.getStatValueMap().entrySet().iterator()
                  .next();
            assert ((String) entry.getKey())
               .equals(StatConstants.STAT_NAME_OBJECT_SIZE_BYTES);
            try
               {
               // Example: Wi-Fi, cached, offline, value "1500" adds 1500 to _bytes, _bytesWifi,
               // _bytesWifiCache, _bytesCache and _bytesOffline. A null or non-numeric value
               // throws NumberFormatException; this statistic's time and count totals have already
               // been added by then, but its bytes are not.
               Long size = Long.parseLong((String) entry.getValue());
               _bytes += size;
               if (accountStat.getConnectionType() == ConnectionType.CELLULAR)
                  {
                  _bytesCellular += size;
                  if (accountStat.getUsedCache())
                     {
                     _bytesCellularCache += size;
                     }
                  }
               else if (
                  accountStat.getConnectionType() == ConnectionType.WIFI)
                  {
                  _bytesWifi += size;
                  if (accountStat.getUsedCache())
                     {
                     _bytesWifiCache += size;
                     }
                  }
               else
                  {
                  _bytesOther += size;
                  if (accountStat.getUsedCache())
                     {
                     _bytesOtherCache += size;
                     }
                  }
               if (accountStat.getUsedCache())
                  {
                  _bytesCache += size;
                  }
               if (!accountStat.getIsAccountOnline())
                  {
                  assert accountStat.getUsedCache();
                  _bytesOffline += size;
                  }
               }
            catch (NumberFormatException e)
               {
               assert false;
               }
            }
         }
      }
   }
