/*
 * Key for one page, tied to a browser handle, with a persistent key from the URL and a transient
 * key from the handle.
 */
package com.velledex.common.manager.statistics;

@SuppressWarnings({"SerializableHasSerializationMethods"})
public class PageStat
   extends StatKey
   {
   private Long browserHandle = null;

   public PageStat()
      {
      // nothing
      }

   // Rejects a null handle. The no-argument constructor bypasses this check and leaves the handle
   // null.
   public PageStat(Long browserHandle)
      {
      if (browserHandle == null)
         {
         throw new AssertionError("BrowserHandle is null");
         }
      this.browserHandle = browserHandle;
      }

   public Long getBrowserHandle()
      {
      return browserHandle;
      }

   // Starts with "class " and the full class name, because the Class object itself is
   // concatenated.
   public String getPersistentKey()
      {
      return PageStat.class + "-" + getUrl();
      }

   public String getTransientKey()
      {
      return PageStat.class.getName() + "-" + browserHandle;
      }
   }
