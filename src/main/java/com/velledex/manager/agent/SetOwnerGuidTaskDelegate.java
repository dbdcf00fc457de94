/*
 * Replaces the management console owner GUID in the agent's preferences. configureTask requires a
 * non-empty OWNER_GUID and throws a RuntimeException otherwise. processTask logs the new value,
 * sets it on the preferences, saves them through ManagerUtility and returns a confirmation that
 * contains the GUID.
 */
package com.velledex.manager.agent;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ManagerUtility;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Delegate class for processing request to set ownerguid.
 */
public class SetOwnerGuidTaskDelegate extends AbstractTaskDelegate
{
   private static final String MCOG = "MCOG";

   private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger( SetOwnerGuidTaskDelegate.class.getName() );

   /**
    * OWNER_GUID is stored in this string. Assigned in {@link #configureTask(Map)} method.
    */
   private String _ownerGuid;

   /**
    * {@inheritDoc}
    */
   @Override
   public void configureTask( Map params )
   {
      _ownerGuid = (String)params.get( "OWNER_GUID" );
      if ( StringUtils.isEmpty( _ownerGuid ) )
      {
         throw new RuntimeException( "Missing required parameter (owner guid)" );
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String processTask( String data ) throws ObjectManagerException
   {
      LOGGER.info( "New Owner GUID: " + _ownerGuid );

      Preferences prefs = ManagerUtility.getActualPreference();
      prefs.setManagementConsoleOwnerGuid( _ownerGuid );
      // Saving is the step that stores the change. If it throws ObjectManagerException, the
      // exception reaches the caller and no confirmation is returned.
      ManagerUtility.savePreferences( prefs );

      return "Owner GUID: " + _ownerGuid;
   }
}
