/*
 * Holds the "DataUsageAggregatedManager" name constant; the private constructor prevents
 * instances.
 */
package com.velledex.common.datausage;

public final class DataUsageAggregatedManagerBase
{

   public final static String NAME = "DataUsageAggregatedManager";
   
   private DataUsageAggregatedManagerBase()
   {
   
   }
}
