/*
 * configureTask requires a non-empty LICENSE_KEY and throws a RuntimeException otherwise, so a
 * task with no key fails at configuration. processTask ignores both the stored key and its input
 * and always returns a fixed message.
 */
package com.velledex.manager.agent;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * License task delegate that skips license processing.
 */
public class LicenseClientTaskDelegate extends AbstractTaskDelegate
{

   /**
    * Date of an already expired license
    */
   private static final String EXPIRED_LICENSE_DATE = "2000-01-01";

   /**
    * Our license key
    */
   private String _licenseKey;

   /**
    * {@inheritDoc}
    */
   @Override
   public void configureTask( Map params )
   {
      _licenseKey = (String)params.get( "LICENSE_KEY" );
      // isEmpty treats a missing key (null) the same as an empty string.
      if ( StringUtils.isEmpty( _licenseKey ) )
      {
         throw new RuntimeException( "License key is empty." );
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String processTask( String data )
   {
      return "Skipping license processing";
   }

}
