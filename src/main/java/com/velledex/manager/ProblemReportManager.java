/*
 * Gathers diagnostic files into a support zip and posts a problem report to a configured server as
 * a multipart form. createProblemReportFileList scans three sources: fixed directory/regex tables,
 * a per-account cache table and fixed Windows temp paths. createProblemReportZip can first write a
 * system-info dump into the logs directory so that the scan picks it up, then zips the list into
 * SUPPORT_ZIP_FILE. createFormParams turns a ProblemReportParameters into ordered form fields, and
 * sendProblemReport appends the owner and agent GUIDs to the post URL before submitting.
 * submitProblemReport runs the whole chain: it fills the parameters, builds the zip, attaches it
 * only if building succeeded, then sends.
 */
package com.velledex.manager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.common.manager.Manager;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velverex.commons.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class ProblemReportManager
{
    // connection timeout in ms
    private static final int CONNECTION_TIMEOUT = 1000 * 60 * 20;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ProblemReportManager.class.getName());

    /**
     * Each row starts with a directory, followed by regexes that must match a file's whole name
     * (String.matches), not just part of it. For example, ".*\\.log" takes app.log in the bin
     * directory but not app.log.1. The logs and database rows use ".*", so they take every regular
     * file under the size limit.
     */
    private static final String[][] DEBUG_FILE_INCLUDES = { { MoboPaths.BIN_DIR.toString(), ".*mobo_config\\.yml",
        ".*\\.dmp",
        ".*\\.log" }, { MoboPaths.USER_DIR.toString(), "mobolize.odb.bkup" }, { MoboPaths
            .USER_DIR.toString()
            + "/logs", ".*" }, { MoboPaths.DATABASE_DIR.toString(), ".*" } };

    /**
     * Each row is read as a pair: first a suffix appended to each account's cache directory path,
     * or null for none, then a regex for entry names. Only the first two elements of a row are
     * used.
     */
    private static final String[][] DEBUG_FILE_CACHE_INCLUDES = new String[0][];

    /**
     * These paths are taken as they are, with no size limit or pattern. If WINDIR is unset, getenv
     * returns null and each path starts with the text null, so it resolves against the working
     * directory and is normally not a file.
     */
    private static final String[] DEBUG_FILE_EXPLICIT_INCLUDES = { System.getenv("WINDIR") + "\\Temp\\nsi.log",
        System.getenv("WINDIR") + "\\Temp\\msi.log",
        System.getenv("WINDIR") + "\\Temp\\gpresult.html",
        System.getenv("WINDIR") + "\\Temp\\filecleaner.log",
        System.getenv("WINDIR") + "\\Temp\\jre32.log",
        System.getenv("WINDIR") + "\\Temp\\jre64.log" };

    /**
     * createProblemReportZip writes here and submitProblemReport attaches this file; every
     * successful build overwrites the same path.
     */
    public static final File SUPPORT_ZIP_FILE = new File(MoboPaths.USER_DIR + "error.zip");

    private ProblemReportManager()
    {
    }

    /**
     * Create Map of form parameters.
     * 
     * @param param the ProblemReportParameters over which to build the form parameters
     * @return the Map of parameters
     */
    public static Map createFormParams(final ProblemReportParameters param)
    {
        // LinkedHashMap keeps insertion order, so the fields are posted in this order. Nulls
        // become empty strings, so every text field is always present.
        final Map map = new LinkedHashMap();
        map.put("name", StringUtils.defaultString(param.name));
        map.put("email", StringUtils.defaultString(param.email));
        map.put("requestingUser", StringUtils.defaultString(param.requestingUser));
        // Taken from the JVM's user.name property, not from param, so it names the account running
        // this process.
        map.put("username", StringUtils.defaultString(System.getProperty("user.name")));
        map.put("desc", StringUtils.defaultString(param.description));
        map.put("moreinfo", StringUtils.defaultString(param.moreInfo));

        // When there is no zip, the errorzip entry is left out entirely rather than sent empty.
        if (param.zipfile != null)
        {
            map.put("errorzip", param.zipfile);
        }

        return map;
    }

    /**
     * Creates a list of files that we will attach to our problem report.
     * 
     * @return the absolute paths of the files to attach
     */
    public static List createProblemReportFileList()
    {
        final List list = new ArrayList();
        for (int i = 0; i < DEBUG_FILE_INCLUDES.length; ++i)
        {
            // listFiles returns null when the directory is missing or is not a directory; that row
            // is then skipped with no log entry.
            final File[] filesInDir = new File(DEBUG_FILE_INCLUDES[i][0]).listFiles();
            if (filesInDir != null)
            {
                for (int j = 0; j < filesInDir.length; ++j)
                {
                    if (filesInDir[j].isFile())
                    {
                        // Only for files below the configured maximum size
                        if (filesInDir[j].length() < MoboConfigInstance.get().getGlobal().getProblemReportMaxFileSize())
                        {
                            // The size check above is strict, so a file exactly at the configured
                            // maximum is left out. Index 0 holds the directory, so patterns start
                            // at 1. A file matching two patterns of one row would be added twice.
                            for (int k = 1; k < DEBUG_FILE_INCLUDES[i].length; ++k)
                            {
                                try
                                {
                                    if (filesInDir[j].getName().matches(DEBUG_FILE_INCLUDES[i][k]))
                                    {
                                        list.add(filesInDir[j].getAbsolutePath());
                                    }
                                }
                                catch (PatternSyntaxException e)
                                {
                                    // A bad pattern only skips that pattern for the current file,
                                    // so the warning repeats for every file in the directory.
                                    LOGGER.warn("Pattern syntax error: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < DEBUG_FILE_CACHE_INCLUDES.length; ++i)
        {
            final String[] dirStrs = DEBUG_FILE_CACHE_INCLUDES[i];
            try
            {
                // Any failure here skips the cache files of every account for this row.
                final Account[] accounts = Manager.getInstance().getAccountManager().getAll();
                for (int j = 0; j < accounts.length; ++j)
                {
                    // The suffix is concatenated as it is; no separator is added between it and
                    // the cache directory path.
                    String path = CacheDir.getAcctCacheDir(accounts[j]);

                    if (dirStrs[0] != null)
                    {
                        path += dirStrs[0];
                    }

                    final File dir = new File(path);
                    if (dir.exists())
                    {
                        // The filter is used only for its side effect. It adds each matching entry
                        // to the list, whether a file or a directory, then returns false, so
                        // listFiles' own result is empty and is discarded. No size limit applies
                        // here.
                        dir.listFiles(new FileFilter()
                        {
                            @Override
                            public boolean accept(final File f)
                            {
                                if (f.getName().matches(dirStrs[1]))
                                {
                                    list.add(f.getAbsolutePath());
                                }

                                return false;
                            }
                        });
                    }
                }
            }
            catch (final Exception e)
            {
                LOGGER.error("Unable to get accounts, skipping cache includes", e);
            }
        }

        for (int i = 0; i < DEBUG_FILE_EXPLICIT_INCLUDES.length; ++i)
        {
            try
            {
                // Any exception from building or checking this path only drops this one entry.
                final File f = new File(DEBUG_FILE_EXPLICIT_INCLUDES[i]);
                if (f.isFile())
                    list.add(f.getAbsolutePath());
            }
            catch (final Exception e)
            {
                LOGGER.warn("Couldn't add " + DEBUG_FILE_EXPLICIT_INCLUDES[i] + " to problem report: " + e.getMessage());
            }
        }

        // The list may be empty; createProblemReportZip treats that as failure.
        return list;
    }

    /**
     * Creates a zipped archive containing log files and the server-configuration.
     * 
     * @param includeServerDump if {@code true} the system info is dumped into the logs directory first for inclusion
     * in the generated zip file
     * 
     * @return true if successful.
     */
    public static boolean createProblemReportZip(final boolean includeServerDump)
    {
        boolean rslt = true;

        // Create the system info dump first
        if (includeServerDump)
        {
            try
            {
                // The dump is written before the file list is built so that the logs row, whose
                // pattern is .*, picks it up. If the dump fails, the error is logged and the zip
                // is still built without it.
                ManagementConsoleManager.dumpSystemInfo(MoboPaths.USER_DIR.getValue() + "/logs");
            }
            catch (final Exception e)
            {
                LOGGER.error("Unable to create system info", e);
            }
        }

        try
        {
            final List<String> list = createProblemReportFileList();

            // With no files, no zip is written and any earlier SUPPORT_ZIP_FILE is left untouched,
            // but the method returns false.
            if (list.size() > 0)
            {
                ZipUtil.zipFiles(SUPPORT_ZIP_FILE, list, true);
            }
            else
            {
                rslt = false;
                LOGGER.error("There are no files to attach");
            }
        }
        catch (final Throwable e)
        {
            // Catching Throwable, not just Exception, means errors thrown while listing or zipping
            // also end as a false result instead of propagating.
            rslt = false;
            LOGGER.error("Error creating zip", e);
        }

        return rslt;
    }

    /**
     * @see #createProblemReportZip(boolean)
     */
    public static boolean createProblemReportZip()
    {
        // Defaults to including the system-info dump.
        return createProblemReportZip(true);
    }

    /**
     * Returns the hostname retrieved from the InetAddress object.
     * 
     * @return The hostname as a String.
     */
    public static String getHostname()
    {
        InetAddress localInetAddress = null;

        try
        {
            localInetAddress = InetAddress.getLocalHost();
        }
        catch (final UnknownHostException exception)
        {
        }

        // Returns an empty string, not null, when the local host name cannot be resolved.
        return (localInetAddress != null) ? localInetAddress.getHostName() : "";
    }

    /**
     * Returns username from system properties.
     * 
     * @return The username as a String.
     */
    public static String getUsername()
    {
        // submitProblemReport stores this value as the report's name.
        return System.getProperty("user.name");
    }

    /**
     * Logs both GUIDs and the six text fields at debug level; the zip entry is not printed.
     */
    private static void printProblemReport(final Map<String, Object> formParams, final String managementConsoleOwnerGuid,
        final String managementConsoleAgentGuid)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Owner GUID: ").append(managementConsoleOwnerGuid).append("  ");
        sb.append("Agent GUID: ").append(managementConsoleAgentGuid).append("\n");

        sb.append("name: ").append(formParams.get("name")).append("\n");

        sb.append("email: ").append(formParams.get("email")).append("\n");

        sb.append("requestingUser: ").append(formParams.get("requestingUser")).append("\n");

        sb.append("username: ").append(formParams.get("username")).append("\n");

        sb.append("desc: ").append(formParams.get("desc")).append("\n");

        sb.append("moreinfo: ").append(formParams.get("moreinfo")).append("\n");

        LOGGER.debug(sb.toString());
    }

    /**
     * Send problem report
     * 
     * @return the result of the post.
     */
    public static SupportRequestDialog.PostResult sendProblemReport(final ProblemReportParameters param)
    {
        // Reads the owner and agent GUIDs from the current preferences. If either is null or
        // empty, it is left out of the URL.
        return sendProblemReport(param, ManagerUtility.getActualPreference().getManagementConsoleOwnerGuid(),
            ManagerUtility.getActualPreference().getManagementConsoleAgentGuid());
    }

    public static SupportRequestDialog.PostResult sendProblemReport(final ProblemReportParameters param,
        final String managementConsoleOwnerGuid, final String managementConsoleAgentGuid)
    {
        final Map formParams = createFormParams(param);
        String server = MoboConfigInstance.get().getGlobal().getProblemReportServerPostUrl();

        // GUIDs are appended as extra path segments, owner first. A base URL U with owner A and
        // agent B gives U/A/B; with an empty owner and agent B it gives U/B.
        if (managementConsoleOwnerGuid != null && managementConsoleOwnerGuid.length() > 0)
        {
            server = server + "/" + managementConsoleOwnerGuid;
        }

        if (managementConsoleAgentGuid != null && managementConsoleAgentGuid.length() > 0)
        {
            server = server + "/" + managementConsoleAgentGuid;
        }

        LOGGER.info("Sending support request to " + server);

        // This guard means the report text is only built when debug logging is on.
        if (LOGGER.isDebugEnabled())
        {
            printProblemReport(formParams, managementConsoleOwnerGuid, managementConsoleAgentGuid);
        }

        // The timeout is 1000 * 60 * 20 = 1,200,000 ms, that is twenty minutes.
        return MultiPartFormSubmitter.submit(server, formParams, CONNECTION_TIMEOUT);
    }

    /**
     * Gather info and submit the problem report.
     * 
     * @param description description of the problem.
     */
    public static void submitProblemReport(final String description)
    {
        final ProblemReportParameters parameters = new ProblemReportParameters();
        // The name field carries the OS user name and the email field carries the host name.
        // requestingUser is left null and is posted as an empty string.
        parameters.name = getUsername();
        parameters.email = getHostname();
        parameters.description = description;

        // Builds the zip including the system-info dump. The zip is attached only on success, and
        // moreInfo tells the receiver which case applied.
        if (ProblemReportManager.createProblemReportZip())
        {
            parameters.zipfile = SUPPORT_ZIP_FILE;
            parameters.moreInfo = "Support zip file should be included.";
        }
        else
        {
            parameters.moreInfo = "Support zip file not included.";
        }

        // The post result is discarded, so the caller never learns whether the submission failed.
        ProblemReportManager.sendProblemReport(parameters);
    }

    /** This class represent the parameters passed in by the user to submit a Problem Report. */
    public static class ProblemReportParameters
    {
        /**
         * All fields are public and may be left null. createFormParams posts null text fields as
         * empty strings and omits a null zipfile.
         */
        public String name;

        public String email;

        public String requestingUser;

        public String description;

        public String moreInfo;

        public File zipfile;
    }
}
