/*
 * Downloads a shutdown hook installer and, for uninstall hooks, prepares the uninstall and may
 * offer a restart. configureTask requires SHUTDOWN_HOOK (the download source) and
 * SHUTDOWN_HOOK_TYPE, and keeps SHUTDOWN_HOOK_OPTIONS as optional JSON. processTask saves the
 * download under the Windows Temp directory. On an HTTP 200 for an UNINSTALL hook, it writes
 * clean.txt, sets the static uninstall flag that RemoteUpdateTaskDelegate checks, and may show the
 * restart dialog. The static restartWindows and showRestartDialog helpers are shared with that
 * class; restartWindows runs the shutdown command through ConsoleDrain, which uses two StreamDrain
 * threads to collect the output.
 */
package com.velledex.manager.agent;

import com.velledex.common.manager.ProductInfo;
import com.velledex.manager.ManagerUtility;
import com.velledex.utilities.JacksonUtils;
import com.velledex.utilities.MoboIcons.TrayIcons;
import com.velledex.utilities.logging.MoboLogger;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;

/**
 * Sets a shutdown hook by downloading the hook installer.
 */
public class SetShutdownHookTaskDelegate extends AbstractTaskDelegate
{

   private static final String UNINSTALL_OPT_NOTIFY_RESTART = "notifyRestart";

   private static final String UNINSTALL_OPT_DELETE_DATA = "deleteData";

   private static final String UNINSTALL_HOOK = "UNINSTALL";

   static final Logger _logger = MoboLogger.INSTANCE.getLogger(SetShutdownHookTaskDelegate.class
         .getName());

   private String _shutdownHook;

   private String _shutdownHookType;

   private String _shutdownHookOptions;

   /**
    * The flag is shared by the whole JVM. It is set only in processTask after clean.txt is
    * written, and nothing in this class clears it.
    */
   private static boolean uninstallShutdownHookSet = false;

   public static boolean checkUninstallShutdownHookSet()
   {
      return uninstallShutdownHookSet;
   }

   private void createParameterFile( String tempDir, boolean deleteData )
   {
      File output = new File( tempDir, "clean.txt" );
      try
      {
         // The file holds "1" when data is to be deleted and "0" otherwise.
         FileUtils.writeStringToFile( output, ( deleteData ? "1" : "0" ) );
      }
      catch ( IOException e )
      {
         throw new RuntimeException( "Unable to write to file: " + output, e );
      }
   }

   private void notifySystemRestart( boolean notifyRestart )
   {
      if ( notifyRestart )
      {
         showRestartDialog();
      }
   }

   public static void restartWindows()
   {
      Runtime runtime = Runtime.getRuntime();
      // Restarts at once (-r with a zero delay); each argument is its own array element, so no
      // shell parsing is involved.
      String cmd[] = new String[] { "shutdown", "-r", "-t", "0" };

      Process ps;
      try
      {
         ps = runtime.exec( cmd );
      }
      catch ( IOException e )
      {
         throw new RuntimeException( "Unable to invoke shutdown command: " + e.getMessage(), e );
      }

      // The output is drained on other threads so the command cannot block on a full pipe; the
      // wait below ends after at most 30 seconds.
      ConsoleDrain cons = new ConsoleDrain( ps );
      cons.start();

      try
      {
         cons.join( 30000 );
      }
      catch ( InterruptedException e )
      {
         _logger.warn( "Interrupted console thread: " + e.getMessage(), e );
      }

      // The output is logged only for a nonzero code, which includes the -1 that run sets when its
      // wait is interrupted.
      if ( cons.getResultCode() != 0 )
      {
         cons.dumpOutput();
      }
   }   
   
   public static void showRestartDialog()
   {
      String msg = ProductInfo.INSTANCE.getName() + " has detected a configuration change that requires a system restart. Would you like to restart now or later?";
      String[] options = new String[] { "Restart Now", "Restart Later"}; 
      int type = JOptionPane.YES_NO_OPTION;
     
     
      // Custom option strings make getValue return the chosen string. Closing the dialog gives a
      // value other than "Restart Now", so no restart follows.
      JOptionPane jop = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, type, null, options );
      JDialog jd = jop.createDialog( ProductInfo.INSTANCE.getName() );
      
      jd.setMaximumSize(new Dimension( 320, 240 ) );
      jd.setIconImage(TrayIcons.SMALL_ENABLED.getIcon().getImage());
      jd.pack();
      // The modal dialog blocks the calling thread until the user answers or closes it.
      jd.setVisible(true);
      
      Object result = jop.getValue();
      jd.dispose();

      if ( "Restart Now".equals(result) )
      {
         restartWindows();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void configureTask( Map params )
   {
      _shutdownHook = (String)params.get( "SHUTDOWN_HOOK" );
      // isEmpty rejects both a missing parameter and an empty string.
      if ( StringUtils.isEmpty( _shutdownHook ) )
      {
         throw new RuntimeException( "Missing required parameter (shutdown hook)" );
      }

      _shutdownHookType = (String)params.get( "SHUTDOWN_HOOK_TYPE" );
      if ( StringUtils.isEmpty( _shutdownHookType ) )
      {
         throw new RuntimeException( "Missing required parameter (shutdown hook type)" );
      }

      // The options may be absent; they are read only for an UNINSTALL hook.
      _shutdownHookOptions = (String)params.get( "SHUTDOWN_HOOK_OPTIONS" );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String processTask( String data )
   {
      String downloadDir = System.getenv( "WINDIR" ) + "/Temp/Mobolize";
      try
      {
         FileUtils.forceMkdir( new File( downloadDir ) );
      }
      catch ( IOException e )
      {
         throw new RuntimeException( "Error creating download directory: " + downloadDir );
      }

      String module = downloadDir + "/mobolize-install.exe";

      // Only a 200 status leads to uninstall preparation; for any other type the file is only
      // downloaded.
      int code = ManagerUtility.downloadFile( _shutdownHook, module );

      if ( code == 200 && UNINSTALL_HOOK.equals( _shutdownHookType ) )
      {
         JsonNode json = JacksonUtils.readJsonObject( _shutdownHookOptions );

         // When the options give no value, data is deleted and no restart dialog is shown.
         boolean deleteData = JacksonUtils.readBooleanValue( json,
               UNINSTALL_OPT_DELETE_DATA, true );
         boolean notifyRestart = JacksonUtils.readBooleanValue( json,
               UNINSTALL_OPT_NOTIFY_RESTART, false );

         createParameterFile( downloadDir, deleteData );
         // The flag is set only after the parameter file is written, so a write failure leaves it
         // false.
         uninstallShutdownHookSet = true;

         notifySystemRestart( notifyRestart );
      }

      return null;
   }

   /**
    * Waits for a process and drains its standard output and error streams.
    */
   public static class ConsoleDrain extends Thread
   {

      private final Process process;

      private StreamDrain insTh;

      private StreamDrain errTh;

      /**
       * This field is written by run; after a join that timed out, it may not yet hold the final
       * exit code.
       */
      private int resultCode;

      public ConsoleDrain( Process p )
      {
         process = p;
      }

      private String getString( byte[] buf )
      {
         String s = null;

         try
         {
            // ISO-8859-1 maps every byte to a character, so any console output decodes without
            // error.
            s = new String( buf, "ISO-8859-1" );
         }
         catch ( UnsupportedEncodingException e )
         {
            SetShutdownHookTaskDelegate._logger.warn( "" );   
         }

         return s;
      }

      private void joinThread( Thread thread )
      {
         try
         {
            // Each join is limited to 30 seconds, so a stuck stream cannot hold up run forever.
            thread.join( 30000 );
         }
         catch ( InterruptedException e )
         {
            SetShutdownHookTaskDelegate._logger.warn( "Interrupted waiting for console thread." );
         }
      }

      public void dumpOutput()
      {
         // dumpOutput needs run to have started, because insTh and errTh are created there.
         String in = getString( insTh.getOutput() );
         SetShutdownHookTaskDelegate._logger.warn( "Console std out: " + in );

         String err = getString( errTh.getOutput() );
         SetShutdownHookTaskDelegate._logger.warn( "Console std err: " + err );
      }

      public int getResultCode()
      {
         return resultCode;
      }

      @Override
      public void run()
      {
         // Both streams are drained at the same time, so neither pipe can fill and stall waitFor.
         insTh = new StreamDrain( process.getInputStream() );
         insTh.start();

         errTh = new StreamDrain( process.getErrorStream() );
         errTh.start();

         // -1 stays as the result when waitFor is interrupted.
         resultCode = -1;

         try
         {
            resultCode = process.waitFor();
         }
         catch ( InterruptedException e )
         {
            SetShutdownHookTaskDelegate._logger.warn(
                  "Process interrupted..." + e.getMessage(), e );
         }

         // Joining after the process exits means the captured output is complete before anyone
         // reads it.
         joinThread( insTh );
         joinThread( errTh );
      }
   }

   /**
    * Copies an input stream into memory.
    */
   public static class StreamDrain extends Thread
   {

      private ByteArrayOutputStream bos;

      private final InputStream ins;

      public StreamDrain( InputStream is )
      {
         // The whole stream is kept in memory, with no size limit.
         bos = new ByteArrayOutputStream();
         ins = is;
      }

      public byte[] getOutput()
      {
         return bos.toByteArray();
      }

      @Override
      public void run()
      {
         try
         {
            // Copies until end of stream, that is, until the process closes its output.
            IOUtils.copy( ins, bos );
         }
         catch ( IOException ioe )
         {
            SetShutdownHookTaskDelegate._logger.warn( "Error reading console output: "
                  + ioe.getMessage(), ioe );
         }
         finally
         {
            // The input stream is closed whether or not the copy succeeded.
            IOUtils.closeQuietly( ins );
         }
      }
   }
}
