/*
 * Holds the name under which an object's size in bytes is stored.
 */
package com.velledex.common.manager.statistics;

@SuppressWarnings({
   "UtilityClass",
   "ClassNamingConvention",
   "InterfaceNamingConvention"
})
public class StatConstants
   {
   public static final String STAT_NAME_OBJECT_SIZE_BYTES = "OBJECT_SIZE_BYTES";
   }
