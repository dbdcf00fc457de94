/*
 * Records one timed measurement: start and end times, named string values, and the key it belongs
 * to. begin and end stamp the times, and getDurationMillis derives their difference.
 */
package com.velledex.common.manager.statistics;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"SerializableHasSerializationMethods"})
public class Statistic
   implements Serializable
   {
   private Long endTimeMillis;

   private Long startTimeMillis;

   // Left null until the first value is added or a map is set, so a statistic without values costs
   // no map.
   private Map statValueMap = null;

   private StatKey statKey = null;

   public static long currentTimeMillis()
      {
      return System.currentTimeMillis();
      }

   // A second call with the same name replaces the earlier value.
   public void addStatValue(String name, String value)
      {
      if (statValueMap == null)
         {
         statValueMap = new HashMap();
         }
      //noinspection unchecked
      statValueMap.put(name, value);
      }

   public void begin()
      {
      startTimeMillis = currentTimeMillis();
      }

   // Passing null stamps the current time; otherwise the given value is used, for example an end
   // time measured elsewhere.
   public void end(Long millis)
      {
      endTimeMillis = millis == null ? currentTimeMillis() : millis;
      }

   // Returns null unless both times are set; with start 1000 and end 3500 it returns 2500.
   public Long getDurationMillis()
      {
      return startTimeMillis != null && endTimeMillis != null ?
             endTimeMillis - startTimeMillis :
             null;
      }

   public Long getEndTimeMillis()
      {
      return endTimeMillis;
      }

   public Long getStartTimeMillis()
      {
      return startTimeMillis;
      }

   public StatKey getStatKey()
      {
      return statKey;
      }

   // When no map exists, this returns the shared immutable empty map, so callers must not put into
   // it; otherwise the stored map itself is returned and changes to it are visible here.
   public Map getStatValueMap()
      {
      //noinspection ReturnOfCollectionOrArrayField
      return statValueMap == null ? Collections.emptyMap() : statValueMap;
      }

   public void setEndTimeMillis(Long endTimeMillis)
      {
      this.endTimeMillis = endTimeMillis;
      }

   public void setStartTimeMillis(Long startTimeMillis)
      {
      this.startTimeMillis = startTimeMillis;
      }

   public void setStatKey(StatKey statKey)
      {
      this.statKey = statKey;
      }

   public void setStatValueMap(Map statValueMap)
      {
      //noinspection AssignmentToCollectionOrArrayFieldFromParameter
      this.statValueMap = statValueMap;
      }
   }
