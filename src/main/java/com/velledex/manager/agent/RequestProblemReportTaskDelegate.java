/*
 * Builds and sends a problem report on remote request. configureTask reads the optional JSON in
 * PROBLEM_REPORT_OPTIONS for admin notes (default empty) and the requesting user (default
 * "Administrator"). processTask fills ProblemReportParameters with a description built from the
 * console agent and owner GUIDs, plus text naming the requester, the notes and the creation time.
 * It dumps system info into the logs folder, creates the support zip and sends the report. If
 * zipping fails, it sends the report without the zip and throws.
 */
package com.velledex.manager.agent;

import com.velledex.manager.ManagerUtility;
import com.velledex.manager.ProblemReportManager;
import com.velledex.manager.ProblemReportManager.ProblemReportParameters;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.utilities.JacksonUtils;
import com.velledex.utilities.paths.MoboPaths;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;

public class RequestProblemReportTaskDelegate extends AbstractTaskDelegate
{
   private static final String REQUESTING_USER = "requestingUser";

   private static final String ADMIN_NOTES = "adminNotes";

   private String _adminNotes = "";

   private String _requestingUser = "";

   private String getDescription()
   {
      String ownerGuid = ManagerUtility.getActualPreference().getManagementConsoleOwnerGuid();

      // The preferences are fetched twice, once for the owner GUID and once for the agent GUID.
      return "MMC problem report for client "
            + ManagerUtility.getActualPreference().getManagementConsoleAgentGuid() + " of owner "
            + ownerGuid;
   }

   private String getMoreInfo()
   {
      StringBuilder sb = new StringBuilder();

      // With the defaults and no notes, the text is "This problem report was remotely requested by
      // Administrator.", a blank line, then "Created on: " and the current date.
      sb.append("This problem report was remotely requested by " + _requestingUser + ".\n");
      sb.append("\n");

      // Notes that are only whitespace are left out entirely, along with their trailing newline.
      if (!StringUtils.isBlank(_adminNotes))
      {
         sb.append(_adminNotes);
         sb.append("\n");
      }
      
      sb.append("Created on: " + new Date().toString());
      
      return sb.toString();
   }

   private void handleError(ProblemReportParameters parameters, String error)
   {
      // The error is appended to the description and zipfile stays unset, so this report goes out
      // without the zip. The throw keeps processTask from sending it a second time.
      parameters.description += error;
      ProblemReportManager.sendProblemReport(parameters);
      throw new RuntimeException(error);
   }

   @Override
   public void configureTask( Map configParams )
   {
      String options = (String)configParams.get("PROBLEM_REPORT_OPTIONS");

      if ( !StringUtils.isBlank(options) )
      {
         JsonNode json = JacksonUtils.readJsonObject(options);
         _adminNotes = JacksonUtils.readStringValue( json, ADMIN_NOTES, "" );
         _requestingUser = JacksonUtils.readStringValue( json, REQUESTING_USER, "Administrator" );
      }
      else
      {
         _adminNotes = "";
         // Both fields are reset here, so earlier options do not survive a configuration with
         // blank options.
         _requestingUser = "Administrator";
      }
   }

   @Override
   public String processTask( String processedMessages )
   {
      ProblemReportParameters parameters = new ProblemReportParameters();
      parameters.name = ProblemReportManager.getUsername();
      parameters.email = ProblemReportManager.getHostname();

      parameters.description = getDescription();
      parameters.moreInfo = getMoreInfo();

      // The system info is written under the user directory's logs folder before the zip is
      // created.
      ManagementConsoleManager.dumpSystemInfo( MoboPaths.USER_DIR.getValue() + "/logs");

      if ( ProblemReportManager.createProblemReportZip() )
      {
         // set the properties of the problem report
         parameters.zipfile = ProblemReportManager.SUPPORT_ZIP_FILE;
      }
      else
      {
         // could not create zip file
         handleError(parameters, "There was an error zipping the log files.");
      }

      // Reached only when the zip was created, so the report always carries SUPPORT_ZIP_FILE here.
      ProblemReportManager.sendProblemReport(parameters);
      return null;
   }
}
