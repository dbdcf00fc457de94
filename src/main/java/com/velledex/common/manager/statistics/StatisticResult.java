/*
 * Groups the statistics gathered for one key into a single unit that
 * ClientStatistics.updateCounters consumes. A page result holds one statistic, and an object
 * result one or more.
 */
package com.velledex.common.manager.statistics;

import java.io.Serializable;
import java.util.LinkedList;

@SuppressWarnings({"SerializableHasSerializationMethods"})
public class StatisticResult
   implements Serializable
   {
   // Starts as an empty list, not null, so statistics can be appended at once; the getter hands
   // out this same list.
   private LinkedList statisticList = new LinkedList();
   private StatKey statKey = null;

   public StatKey getStatKey()
      {
      return statKey;
      }

   public LinkedList getStatisticList()
      {
      return statisticList;
      }

   public void setStatKey(StatKey statKey)
      {
      this.statKey = statKey;
      }

   public void setStatisticList(LinkedList statisticList)
      {
      //noinspection AssignmentToCollectionOrArrayFieldFromParameter
      this.statisticList = statisticList;
      }
   }
