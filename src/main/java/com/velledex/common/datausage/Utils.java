/*
 * Static helpers for normalizing data-usage keys. getTimeInMillis shifts a start date by months,
 * weeks and days, then overwrites time-of-day fields. normalizeDomain shortens a host to its last
 * two or three labels using Guava's InternetDomainName. normalizeResource hashes a resource string
 * to hex text. normalizeTimestamp truncates a timestamp to local midnight. The Calendar-based
 * methods use the JVM's default time zone.
 */
package com.velledex.common.datausage;

import com.google.common.net.InternetDomainName;
import com.velledex.utilities.ApacheDigestUtils;

import java.util.Calendar;
import java.util.Date;

public class Utils
{
        

  /**
   * Months, weeks and days are added as offsets, in that order, while hours through millis are set
   * as absolute values. Example: a start at 15:40:12 with days=1 and hours=0 gives 00:40:12 on the
   * next day.
   */
  public static long getTimeInMillis(final Date startDate, Integer months, Integer weeks, Integer days, Integer hours, Integer minutes, Integer seconds, Integer millis)
  {
    final Calendar currentTime = Calendar.getInstance();
    
    // A null start date means the current time.
    if (startDate == null)    
      currentTime.setTime(new Date());
    else
      currentTime.setTime(startDate);
    
    if (months != null)    
      currentTime.add(Calendar.MONTH, months.intValue());

    if (weeks != null)    
      currentTime.add(Calendar.WEEK_OF_MONTH, weeks.intValue());
    
    if (days != null)    
      currentTime.add(Calendar.DAY_OF_MONTH, days.intValue());

    if (hours != null)    
      currentTime.set(Calendar.HOUR_OF_DAY, hours.intValue());
    
    if (minutes != null)    
      currentTime.set(Calendar.MINUTE, minutes.intValue());
    
    if (seconds != null)    
      currentTime.set(Calendar.SECOND, seconds.intValue());
    
    if (millis != null)    
      currentTime.set(Calendar.MILLISECOND, millis.intValue());
    
    return currentTime.getTimeInMillis();
  }
    
    
  public static String normalizeDomain( final String host )
  {
    assert( host != null );
      
    String domain = host;
      
      
    try
    {
      InternetDomainName domObj = InternetDomainName.from(host);
        
      // Hosts with one or two labels skip trimming, so example.com stays example.com.
      if ( domObj.parts().size() > 2 )
      {
          // A top-level domain longer than two letters keeps two labels;
          // a shorter one (such as a country code) keeps three.
          final String topDomain = domObj.parts().get(domObj.parts().size()-1); 
          // Example: a.b.example.com has top label "com" (three letters), so it is trimmed to
          // example.com.
          if( topDomain.length() > 2 )
          {                 
            while( domObj.parts().size() > 2)
                domObj = domObj.parent();
              
              domain = domObj.toString();
          }
            else
          {
              while( domObj.parts().size() > 3 )
                  domObj = domObj.parent();
                  
              domain = domObj.toString();
            }
        }
      else
          domain = domObj.toString();
    }
    catch( IllegalArgumentException iaExp )
    {
        // the host is not a valid domain name; it is returned unchanged.
    }
      catch ( final Throwable error )
      {
          // any other failure also leaves the host unchanged.
      }
  
    // On success this is InternetDomainName's lowercased form. On any exception the original host
    // comes back unchanged.
    return domain;
  }

  public static String normalizeResource( final String resource )
  {
      assert ( resource != null );
      
      // hex MD5 of the trimmed, lower-cased resource.
      final byte [] rawDigest = ApacheDigestUtils.md5(resource.trim().toLowerCase());
      
      final String result = ApacheDigestUtils.encodeHexString(rawDigest);
      
      return result;
  }
    
  /**
   * Maps every timestamp within one local calendar day to that day's midnight, so records from the
   * same day share one key.
   */
  public static long normalizeTimestamp( final long sourceTimestamp )
  {
      final Calendar cal = Calendar.getInstance();
      
      cal.setTimeInMillis( sourceTimestamp );
      
      cal.set(Calendar.HOUR_OF_DAY, 0 );
      cal.set(Calendar.MINUTE, 0 );
      cal.set(Calendar.SECOND, 0 );
      cal.set(Calendar.MILLISECOND, 0 );
    
      return cal.getTimeInMillis();  
    }

}
