/*
 * Key for a single fetched object, tied to an optional handle. The persistent key is built from
 * the URL and the transient key from the handle.
 */
package com.velledex.common.manager.statistics;

@SuppressWarnings({"SerializableHasSerializationMethods"})
public class ObjectStat
   extends StatKey
   {
   private Long hInternetHandle = null;

   public ObjectStat()
      {
      // nothing
      }

   public ObjectStat(Long hInternetHandle)
      {
      this.hInternetHandle = hInternetHandle;
      }

   public Long getHInternetHandle()
      {
      return hInternetHandle;
      }

   // Throws when no URL is set. Concatenating the Class object adds its toString form, giving
   // "class " plus the full class name, a dash, then the URL.
   public String getPersistentKey()
      {
      if (getUrl() == null)
         {
         throw new AssertionError(
            "Url is null for hInternetHandle: " + getHInternetHandle()
         );
         }
      return ObjectStat.class + "-" + getUrl();
      }

   // A key made with the no-argument constructor ends in "-null".
   public String getTransientKey()
      {
      return ObjectStat.class.getName() + "-" + hInternetHandle;
      }
   }
