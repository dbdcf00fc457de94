/*
 * Installs an available update in the background and may then restart the machine. configureTask
 * reads the optional JSON in REMOTE_UPDATE_OPTIONS for promptRestart (default true) and
 * forceRestart (default false). processTask does nothing while the uninstall flag from
 * SetShutdownHookTaskDelegate is set. Otherwise, when an update is available, it starts a thread
 * that runs a silent update to the latest version and then shows the restart dialog or forces a
 * restart. processTask returns null at once and does not wait for the thread.
 */
package com.velledex.manager.agent;

import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ImplementationVersion;
import com.velledex.manager.ManagerUtility;
import com.velledex.utilities.JacksonUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;

public class RemoteUpdateTaskDelegate extends AbstractTaskDelegate
{
   private static final String FORCE_RESTART = "forceRestart";

   private static final String PROMPT_RESTART = "promptRestart";

   static final Logger LOGGER = Logger.getLogger(RemoteUpdateTaskDelegate.class.getName());
      
   /**
    * These starting values equal the defaults that configureTask applies when no options are
    * given.
    */
   private boolean _promptRestart = true;

   private boolean _forceRestart = false;

   @Override
   public void configureTask( Map configParams )
   {
      String options = (String)configParams.get("REMOTE_UPDATE_OPTIONS");

      if ( !StringUtils.isBlank(options) )
      {
         JsonNode json = JacksonUtils.readJsonObject(options);
         _promptRestart = JacksonUtils.readBooleanValue(json, PROMPT_RESTART, true);
         _forceRestart = JacksonUtils.readBooleanValue(json, FORCE_RESTART, false);
      }
      else
      {
         // Both flags are reset here, so configuring again with blank options drops values from an
         // earlier configuration.
         _promptRestart = true;
         _forceRestart = false;
      }
   }

   @Override
   public String processTask( String processedMessages ) throws IOException, ParseException
   {
      // This static flag is set only after an uninstall hook has been downloaded and prepared.
      if (SetShutdownHookTaskDelegate.checkUninstallShutdownHookSet() )
      {
         //ignore any updates while we are uninstalling.
         return null;
      }

      final Preferences prefs = ManagerUtility.getActualPreference();
      // The update check receives true unless the preferences say the icon is removed.
      boolean update = ImplementationVersion.INSTANCE.isUpdateAvailable(!prefs.isRemoveIcon());

      if (update)
      {
         // The flags are copied into final locals, so the thread uses the values present when the
         // update starts; a later configureTask does not change them.
         final boolean promptRestart = _promptRestart;
         final boolean forceRestart = _forceRestart;
         Thread updateThread = new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               // On success the prompt follows promptRestart and forcing follows forceRestart. On
               // failure both stay false, so nothing happens. On an exception promptResd already
               // holds promptRestart, so with both options true the dialog is shown.
               boolean promptResd = false;
               boolean forceResd = false;

               try
               {
                  //setup for req.
                  promptResd = promptRestart;
                  String newVers = ImplementationVersion.INSTANCE.getLatest().toString();
                  boolean success = ManagerUtility.silentUpdate(newVers);
                  if (!success)
                  {
                     //we failed, don't bother restarting.
                     promptResd =false;
                  }
                  else
                  {
                     //we succeeded, restart if requested.
                     forceResd = forceRestart;
                  }
               }
               catch (Exception e)
               {
                  //we would like to restart in case of an error.
                  LOGGER.error("SilentUpdate error", e);
                  forceResd = forceRestart;
               }

               // The prompt takes precedence: a forced restart happens only when no dialog is
               // shown.
               if (promptResd)
               {
                  //gives the user the choice whether or not to kick off a restart...
                  SetShutdownHookTaskDelegate.showRestartDialog();
               }
               else if (forceResd)
               {
                  //otherwise restart the system if forced...
                  SetShutdownHookTaskDelegate.restartWindows();
               }

            }
         });

         // run it in a separate thread...
         updateThread.start();         
      }
      
      return null;
   }

}
