/*
 * Applies the settings a management server pushes to this agent. configureTask must run first: it
 * parses the JSON settings, which processTask then reads. processTask may download and install a
 * new YAML configuration file, with a backup that is restored on failure. It then reconciles local
 * managed accounts against the server's account list in updateSites and applies global preferences
 * in updateConfiguration. Accounts are matched through ServerAccountUniqueKey, falling back to a
 * key whose site-config oid is zero. The static yamlUpdateCount is shared by every instance.
 */
package com.velledex.manager.agent;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.accounts.AccountTemplateMatcher;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.database.preferences.Preferences.CacheModeOptions;
import com.velledex.common.manager.Manager;
import com.velledex.common.manager.ManagerGUI;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.common.manager.ProductInfo;
import com.velledex.manager.ConnectivityTesting;
import com.velledex.manager.ImplementationVersion;
import com.velledex.manager.ManagerUtility;
import com.velledex.manager.SystemTrayIcon;
import com.velledex.manager.SystemTrayIconAPI;
import com.velledex.manager.utilities.LicenseHelper;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.JacksonUtils;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.net.UrlHelper;
import com.velverex.agent.messaging.model.AgentConfigTemplate;
import com.velverex.agent.messaging.model.CacheMode;
import com.velverex.agent.messaging.model.ConfigurationSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UpdateSettingsTaskDelegate extends AbstractTaskDelegate {
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(UpdateSettingsTaskDelegate.class.getName());
	
    /* Incremented on every YAML update. The tray notice for a successful update is only
      shown once this is greater than 1.
    */
    private static int yamlUpdateCount = 0; 
    
    private static final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(UpdateSettingsTaskDelegate.class);
    /**
     * Null until configureTask runs. processTask, updateSites and updateConfiguration all
     * dereference it without a check.
     */
    private ConfigurationSettings configurationSettings;
    /**
     * If either this flag or the global config's skip flag is set, processTask does not download
     * the YAML file.
     */
    private boolean skipYamlUpdate;
    /**
     * Optional. When it stays null, cache-mode changes in updateConfiguration never touch the
     * debug mode.
     */
    private MobolizeSharedPrefsApi androidSharedPrefs = null;

    /**
     * Copies the active YAML file from the bin directory to a new, uniquely named temp file in the
     * user directory and returns it so restoreYamlFile can copy it back. The temp file is not
     * deleted here.
     */
    public static File backupYamlFile() throws IOException {
    	File backup = File.createTempFile("mobo_config_", ".yml", new File(MoboPaths.USER_DIR.toString()));
        org.apache.commons.io.FileUtils.copyFile(new File(MoboPaths.BIN_DIR + MoboConfigInstance.getName()), backup);
        return backup;
    }

    /**
     * Stops at the first remote account that either has identical oids or matches by URL and name.
     * On a URL/name match the local oids are replaced by the remote ones, so the key lookups later
     * in updateSites find the account. Either kind of match marks the account confirmed. With no
     * match the account is left unchanged and false is returned.
     */
    private boolean confirmMmcSiteConfig(Account acct, List serverAccts) {
        assert AccountHelper.isManagedAccount(acct);
        boolean foundMatch = false;
        Iterator accountIter = serverAccts.iterator();
        while (accountIter.hasNext()) {
            com.velverex.agent.messaging.model.Account remoteAcct = (com.velverex.agent.messaging.model.Account) accountIter.next();
            if (isSameSiteConfig(remoteAcct, acct)) {
                foundMatch = true;
                acct.setMmcConfirmedSiteConfig(true);
                break;
            } else if (isMatchingSiteConfig(remoteAcct, acct)) {
                foundMatch = true;
                acct.setMmcConfirmedSiteConfig(true);
                acct.setServerOid(remoteAcct.getServerOid());
                acct.setSiteConfigOid(remoteAcct.getSiteConfigOid());
                break;
            }
        }

        return foundMatch;
    }

    private ServerAccountUniqueKey genKey(Account a) {
        return new ServerAccountUniqueKey(a.getSiteConfigOid(), a.getServerOid());
    }

    private ServerAccountUniqueKey genKey(com.velverex.agent.messaging.model.Account a) {
        return new ServerAccountUniqueKey(a.getSiteConfigOid(), a.getServerOid());
    }

    /**
     * The site-config oid is fixed at 0, so a record stored with site-config oid 0 can still be
     * matched by server oid alone. Example: remote (siteConfigOid=7, serverOid=12) falls back to
     * key (0, 12).
     */
    private ServerAccountUniqueKey genOldKey(Account a) {
        return new ServerAccountUniqueKey(0, a.getServerOid());
    }

    private ServerAccountUniqueKey genOldKey(com.velverex.agent.messaging.model.Account a) {
        return new ServerAccountUniqueKey(0, a.getServerOid());
    }

    private boolean isMatchingName(com.velverex.agent.messaging.model.Account remoteAcct, Account acct) {

        boolean matched = false;

        // A NotFoundException from the local getName means the local account has no name. That
        // counts as a match only when the remote name is null or empty.
        try {
            matched = acct.getName().equals(remoteAcct.getName());
        } catch (NotFoundException nfe) {
            if (remoteAcct.getName() == null || remoteAcct.getName().length() == 0) {
                matched = true;
            }
        }

        return matched;
    }

    private boolean isMatchingSiteConfig(com.velverex.agent.messaging.model.Account remoteAcct, Account acct) {
    	// Prefers the site-config URL, which setUrl stores verbatim from the server, and falls
    	// back to the account URL when none is stored.
    	String url = acct.getSiteConfigUrl() != null ? acct.getSiteConfigUrl() : acct.getUrl();
        return UrlHelper.isUrlSame(remoteAcct.getUrl(), url)
                && isMatchingName(remoteAcct, acct);
    }

    private boolean isSameSiteConfig(com.velverex.agent.messaging.model.Account remoteAcct, Account acct) {
        return remoteAcct.getServerOid() == acct.getServerOid()
                && remoteAcct.getSiteConfigOid() == acct.getSiteConfigOid();
    }

    /**
     * Copies server-controlled fields onto a local account. The user-customisable groups (enabled
     * state, location, connectivity test, cache size) are overwritten on an existing account only
     * when the server forbids user edits or the user has not customised them. A new account, with
     * server oid 0 before mapping, takes every group from the server.
     */
    public static void mapAccount(boolean allowLocalAccounts, com.velverex.agent.messaging.model.Account remoteAcct,
                                  Account acct) {

        // checked before the server oid is overwritten below
        boolean newAcct = acct.getServerOid() == 0;
        
        acct.setSiteConfigOid(remoteAcct.getSiteConfigOid());
        acct.setServerOid(remoteAcct.getServerOid());
        acct.setViewSeq(remoteAcct.getViewSeq());
        acct.setUserEditable(remoteAcct.isUserEditable());
        acct.setUserDisableable(remoteAcct.isUserDisableable());
        acct.setUserSyncable(remoteAcct.isUserSyncable());
        acct.setUserCanEditCacheDetails(remoteAcct.isUserCanEditCacheDetails());
        acct.setUserCanEditConnectivity(remoteAcct.isUserCanEditConnectivity());
        acct.setUserCanEditLocation(remoteAcct.isUserCanEditLocation());
        acct.setUserCanEditSyncSchedule(remoteAcct.isUserCanEditSyncSchedule());
        acct.setUserCanPurgeCache(remoteAcct.isUserCanPurgeCache());

        // A user's own disable survives later updates as long as the server lets users disable the
        // account.
        if (newAcct || !remoteAcct.isUserDisableable()) {
            acct.setEnabled(remoteAcct.isEnabled());
        }

        // Example: if the server allows location edits and locationCustomized is true, the name,
        // URL, template flag and aliases are all kept. Applying the block resets the customised
        // flag.
        if (newAcct || (!remoteAcct.isUserCanEditLocation() || !acct.isLocationCustomized())) {
            setUrl(remoteAcct, acct);
            String name = remoteAcct.getName();
            if (!StringUtils.isBlank(name)) {
                acct.setName(name);
            } else {
                acct.setName(null);
            }
            acct.setAccountTemplate(remoteAcct.isAccountTemplate());
            acct.setAutoBaseUrl(remoteAcct.isAutoBaseUrl());
            // A null or empty alias list from the server keeps the existing aliases rather than
            // clearing them.
            if (remoteAcct.getHostAliases() != null && remoteAcct.getHostAliases().size() > 0) {
                acct.setHostAliases(safeArrayConversion(remoteAcct.getHostAliases()));
            }
            acct.setLocationCustomized(false);
        } else {
            LOGGER.info("Acct: oid=" + acct.getServerOid() + " url/location customized, not updating");
        }

        acct.setPwRequired(remoteAcct.isPwRequired());
        // When the server no longer requires a password, the stored user and password are cleared.
        if (!remoteAcct.isPwRequired()) {
            acct.setUser(null);
            acct.clearPw();
        }

        acct.setIwaEnabled(remoteAcct.isIwaEnabled());
        // The form-auth name is only written when form auth is on. Turning it off on the server
        // does not clear an existing name.
        if (remoteAcct.isUseFormBasedAuth()) {
            acct.setFormAuthName(remoteAcct.getFormBasedAuthConfigName());
        }

        if (newAcct || (!remoteAcct.isUserCanEditConnectivity() || !acct.isConnectivityCustomized())) {
            acct.setTestModeAuto(remoteAcct.isTestModeAuto());
            acct.setTestInterval(remoteAcct.getTestInterval());
            acct.setTestTimeout(remoteAcct.getTestTimeout());
            acct.setTestType(safeEnumGet(remoteAcct.getTestType()));
            Integer tcpPort = remoteAcct.getTestTcpPort();
            // A null test port from the server keeps the current port.
            if (tcpPort != null)
                acct.setTestTcpPort(tcpPort.intValue());
            acct.setTestHttpUrl(remoteAcct.getTestHttpUrl());
            acct.setConnectivityCustomized(false);
        } else {
            LOGGER.info("Acct: oid=" + acct.getServerOid() + " connectivity test customized, not updating");
        }

        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        // && binds tighter than ||, so this reads newAcct || (notCustomised && percentDefault <=
        // 0). Example: an existing, uncustomised account with a dynamic cache percent of 20 keeps
        // its cache max and logs the "customized" message.
        if (newAcct || (!remoteAcct.isUserCanEditCacheDetails() || !acct.isCacheDetailsCustomized()) && global.getDynamicCacheTotalSizePercentDefault() <= 0) {
            acct.setCacheMax(remoteAcct.getCacheMax(), global.getMaxSize());
            acct.setCacheDetailsCustomized(false);
        } else {
            LOGGER.info("Acct: oid=" + acct.getServerOid() + " cache size customized, not updating");
        }
        acct.setAppTypeForce(remoteAcct.getAppTypeForce());
    }

    /**
     * The counter rises before the attempt, whatever the outcome. Only IOException is caught and
     * turned into a tray error, and only in admin or debug mode; other exceptions propagate to the
     * caller.
     */
    public static void processYamlUpdate() {
    	yamlUpdateCount++;
    	
        try {
            boolean updated = processYamlUpdateInternal();
            // Example: on the first call the count is 1, so a successful update shows no notice.
            // From the second call on, a success is announced.
            if (updated && yamlUpdateCount > 1) {
	            if (DebugHelper.IS_ADMIN_MODE || DebugHelper.IS_DEBUG) {
	                SystemTrayIconAPI mgrIcon = SystemTrayIcon.getInstance();
	                mgrIcon.displayMessage(ProductInfo.INSTANCE.getName() + " Notice",
	                        "Configuration file successfully updated", SystemTrayIcon.MessageLevel.INFO);
	            }
            } 
        } catch (IOException ioExc) {
            if (DebugHelper.IS_ADMIN_MODE || DebugHelper.IS_DEBUG) {
                SystemTrayIconAPI mgrIcon = SystemTrayIcon.getInstance();
                mgrIcon.displayMessage(ProductInfo.INSTANCE.getName() + " Error",
                        ioExc.getMessage(), SystemTrayIcon.MessageLevel.ERROR);
            }
        }
    }

    /**
     * Runs download, backup, write and reload in that order. Returns false when the server has no
     * custom file and true after a successful reload. Every failure is logged locally and to MMC,
     * then rethrown as an IOException carrying the same message.
     */
    private static boolean processYamlUpdateInternal() throws IOException {
    	String serverVersion = null;
    	try {
    		// The server version is only used in the download log line, so failing to get it is
    		// not fatal.
    		serverVersion = ImplementationVersion.INSTANCE.getLatest().toString();
    	} catch (Exception e) {
    		LOGGER.info("Unable to verify resource group client version for yaml update: "+e.getMessage());
    	}
    	String clientVersion = Manager.class.getPackage().getImplementationVersion();
        String url = null;
        byte[] contents = null;
        url = ImplementationVersion.INSTANCE.getYMLUrl();
        try {
            contents = ManagerUtility.downloadData(url);
            LOGGER.info("YML Download complete: clientVer="+ clientVersion+",serverVer="+serverVersion);
        } catch (FileNotFoundException e) {
            LOGGER.info("No custom YML at: " + url);
            //no new config file from server, nothing to do here
            return false;
        } catch (IOException e) {
        	String message = "Error downloading YML file: url=" + url + " reason=" + e.getMessage();
            LOGGER.info(message);
            MMC.log(message);
            throw new IOException(message, e);
        }

        File backupYml = null;
        try {
            // The backup is taken before anything is overwritten. If it fails, nothing has been
            // written yet, so there is nothing to restore.
            backupYml = backupYamlFile();
        } catch (IOException e) {
        	String message = "Unable to backup YML file: " + e.getMessage();
            LOGGER.warn(message, e);
            MMC.log(message);
            throw new IOException(message, e);
        }

        File ymlFile = new File(MoboPaths.BIN_DIR + MoboConfigInstance.getName());
        try {
            try {
                // The inner catch absorbs any failure of the bin write, so only an exception from
                // the user-directory write reaches the outer handlers.
                org.apache.commons.io.FileUtils.writeByteArrayToFile(ymlFile, contents);
            } catch (IOException e) {
                //the bin copy could not be overwritten, write to the user directory instead
                ymlFile = new File(MoboPaths.USER_DIR + MoboConfigInstance.getName());
                LOGGER.warn("Unable to overwrite yaml file, retrying to" + ymlFile + " cause=" + e.getMessage());
                org.apache.commons.io.FileUtils.writeByteArrayToFile(ymlFile, contents);
            }
        } catch (FileNotFoundException e) {
        	String message = "Error overwriting YML file: path=" + ymlFile.getAbsolutePath() + ", err=" + e.getMessage();
            LOGGER.error(message);
            MMC.log(message);
            throw new IOException(message, e);
        } catch (IOException e) {
        	String message = "Error overwriting yaml file, restoring it: path=" + ymlFile.getAbsolutePath() + ", err=" + e.getMessage();
            LOGGER.error(message, e);
            MMC.log(message);
            restoreYamlFile(backupYml);
            throw new IOException(message, e);
        }

        try {
            // Reloading parses the new file, and forceAppCheck then re-runs the connectivity check
            // under it. A RuntimeException from either step triggers the rollback below.
            MoboConfigInstance.reload();
            MMC.log("Successfully loaded new YML configuration");

            ConnectivityTesting.getInstance().forceAppCheck();
        } catch (RuntimeException e) {
        	String message = "Error loading new YML: " + e.getMessage();
            LOGGER.warn(message, e);
            MMC.log(message, e);
            // Restoring and reloading puts the running configuration back on the previous file
            // before the error is rethrown.
            restoreYamlFile(backupYml);
            MoboConfigInstance.reload();
            
            throw new IOException(message, e);
        }
        return true;
    }

    /**
     * Always writes to the bin directory. Copy failures are only logged, so the caller's own
     * exception is still the one that propagates.
     */
    public static void restoreYamlFile(File backupYml) {
        File dest = new File(MoboPaths.BIN_DIR + MoboConfigInstance.getName());
        try {
            org.apache.commons.io.FileUtils.copyFile(backupYml, dest);
        } catch (IOException e) {
            LOGGER.error("Unable to restore yaml file: from=" + backupYml.getAbsolutePath() + ", to=" + dest.getAbsolutePath(), e);
            MMC.log("Unable to restore yaml file: from=" + backupYml.getAbsolutePath() + ", to=" + dest.getAbsolutePath(), e);
        }
    }

    /**
     * A null list gives an empty array. Every element must be a String, or toArray throws
     * ArrayStoreException.
     */
    public static String[] safeArrayConversion(List l) {
        if (l == null) {
            return new String[0];
        }
        return (String[]) l.toArray(new String[0]);
    }

    /**
     * Maps the remote constant to the local one by name. If the local enum lacks that name,
     * valueOf throws IllegalArgumentException; updateSites catches it and skips only that account.
     */
    public static Account.ConnectTestType safeEnumGet(com.velverex.agent.messaging.model.Account.ConnectTestType t) {
        if (t == null) {
            return null;
        }
        return Account.ConnectTestType.valueOf(t.name());
    }

    /**
     * The site-config URL is stored before parsing, so it is kept even when parsing fails. The
     * regex flag picks which setter parses the URL.
     */
    public static void setUrl(com.velverex.agent.messaging.model.Account remoteAcct, Account acct) {
        acct.setSiteConfigUrl(remoteAcct.getUrl());
        try {
            String siteConfigUrl = remoteAcct.getUrl();
            if (remoteAcct.isUrlRegEx()) {
                acct.setUrl(true, true, siteConfigUrl);
                acct.setUrlRegEx(true);
            } else {
                acct.setUrl(siteConfigUrl);
                acct.setUrlRegEx(false);
            }
        } catch (MalformedURLException mue) {
            LOGGER.error("Validation mismatch for url", mue);
            // This RuntimeException is caught per account in updateSites, so a bad URL skips only
            // that account.
            throw new RuntimeException("Validation mismatch for url.");
        }
    }

    /**
     * Scout flags are always applied, but template-driven preferences only when a template is
     * present. Preferences are saved once, and cache encryption runs only after that save. The
     * tray is then shown, and sync schedules are reset if the effective scout state flipped.
     */
    private void updateConfiguration() {
        Preferences prefs = ManagerUtility.getActualPreference();

        boolean settingEncryptCache = false;

        boolean isScout = BooleanUtils.isTrue(configurationSettings.getIsScout());
        boolean isGroupScout = BooleanUtils.isTrue(configurationSettings.getIsGroupScoutEnabled());

        // True when "scout and group scout both on" differs between the new and the stored
        // settings. Example: stored scout=true, group=false (effectively off) with new both true
        // gives true, so schedules are reset.
        boolean scoutSwitch = (isScout && isGroupScout) ^ (prefs.isScout() && prefs.isGroupScoutEnabled());
        prefs.setScout(isScout);
        prefs.setGroupScoutEnabled(isGroupScout);

        AgentConfigTemplate ct = configurationSettings.getConfigTemplate();
        if (ct != null) {
            LOGGER.warn("Got settings: " + ct.toString());
            prefs.setHeadless(!ct.isGuiEnabled());

            prefs.setIeToolbarEnabled(ct.isIeToolbarEnabled());
            prefs.setRemoveIcon(!ct.isSystrayEnabled());
            prefs.setConfirmPwUpdate(ct.isConfirmPwUpdate());
            prefs.setStatsEnabled(ct.isStatsEnabled());
            ManagerUtility.setDisabledMode(ct.isClientsDisabled());
            prefs.setOfflineEnabled(LicenseHelper.isOfflineLicensed() && ct.isOffline());
            // Captured before setCacheMode so the debug-mode logic can detect a transition.
            final CacheModeOptions previousMode = prefs.getCacheMode();
            CacheMode m = ct.getCacheMode();
            	
            if (m != null) {
                try {
                    prefs.setCacheMode(CacheModeOptions.valueOf(m.name()));

                    if(androidSharedPrefs != null) {
	                    // MEASURE_ONLY forces passthrough on every update but logs only on a
	                    // change. Leaving MEASURE_ONLY restores NORMAL; other transitions leave
	                    // the debug mode alone.
	                    if(prefs.getCacheMode() == CacheModeOptions.MEASURE_ONLY) {
		                    androidSharedPrefs.setDebugMode(DebugMode.PASSTHROUGH_ONLY);
	                    	if(!previousMode.equals(prefs.getCacheMode())) {
	                    		LOGGER.warn("Set DEBUG_MODE to PASSTHROUGH_ONLY");
	                    	}
	                    }
	                    else {
	                    	if(!previousMode.equals(prefs.getCacheMode())
	                    			&& previousMode == CacheModeOptions.MEASURE_ONLY) {
			                    androidSharedPrefs.setDebugMode(DebugMode.NORMAL);                    	
			                    LOGGER.warn("Set DEBUG_MODE to NORMAL");
	                    	}
	                    }
                    }
                } catch (IllegalArgumentException iae) {
                    LOGGER.warn("No cache mode value of: " + m.name());
                }
            }
            // Encryption is only switched on here, never off. If the cache is already encrypted or
            // the template says false, the local flag is unchanged, while the MMC flag always
            // mirrors the template.
            settingEncryptCache = !prefs.isEncryptCache() && ct.isEncryptCache();
            if (settingEncryptCache) {
                prefs.setEncryptCache(ct.isEncryptCache());
            }
            prefs.setEncryptCacheMMC(ct.isEncryptCache());

            ManagerGUI.getManagerGUI().clearSliderSelection();
        }

        try {
            ManagerUtility.savePreferences(prefs);
        } catch (ObjectManagerException e) {
            LOGGER.fatal("Unable to update global preferences", e);
        }

        // settingEncryptCache can only be true inside the template block, so ct is non-null here.
        if(settingEncryptCache) {
            ManagerUtility.encryptCache(ct.isEncryptCache(), false);
        }

        try {
            // UnsatisfiedLinkError is rethrown, so scout rescheduling below does not run in that
            // case.
            SystemTrayIcon.getInstance().showSystemTray();
        } catch (UnsatisfiedLinkError e) {
            LOGGER.error(e);
            throw e;
        }

        // A failure on one account is logged and the loop continues with the rest.
        if (scoutSwitch) {
            try {
                List accounts = _accountStore.getAll();
                Iterator aItr = accounts.iterator();
                while (aItr.hasNext()) {
                    Account acct = (Account) aItr.next();
                    try {
                        ManagerUtility.resetSyncSchedule(acct);
                    } catch (RuntimeException e) {
                        LOGGER.warn("Unable to reschedule account url=" + acct.getUrl() + ". msg=" + e.getMessage(), e);
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Unable to get accounts for scout mode change rescheduling. msg=" + e.getMessage(), e);
            }
        }
    }

    /**
     * Works in phases: the allow-local toggle, confirming unconfirmed accounts, applying server
     * accounts, removing server accounts that were not sent, and optionally deleting local user
     * sites. The finally block refreshes the store and marks site configs as received even when a
     * phase throws.
     */
    private void updateSites() {
        Preferences prefs = ManagerUtility.getActualPreference();
        List serverAccts = null;
        boolean accountsConfirmed = false;
        try {

            // Acts only when the server sends a value that differs from the stored one. A null
            // means no change.
            if (configurationSettings.getSiteConfigAllowUserSites() != null
                    && prefs.isAllowLocalAccounts() != configurationSettings.getSiteConfigAllowUserSites()) {
                LOGGER.warn("Allow local sites: " + configurationSettings.getSiteConfigAllowUserSites());
                prefs.setAllowLocalAccounts(configurationSettings.getSiteConfigAllowUserSites());
                try {
                    ManagerUtility.savePreferences(prefs);
                } catch (ObjectManagerException e) {
                    LOGGER.fatal("Unable to update global preferences", e);
                }
                ManagerGUI.getManagerGUI().setServerPanelButtonsStatus();
            }
            serverAccts = configurationSettings.getServerAccounts();
            // A null list is treated as empty. Every unconfirmed account and every server-managed
            // local account is then removed below.
            if (serverAccts == null) {
                serverAccts = new ArrayList();
            }

            List oldAccts = _accountStore.getAll(new AccountTemplateMatcher());
            Iterator oldAccIter = oldAccts.iterator();
            while (oldAccIter.hasNext()) {
                Account acct = (Account) oldAccIter.next();
                try {
                    // Accounts that are already confirmed are skipped. Each unconfirmed account is
                    // either confirmed, with its oids possibly rewritten, or removed.
                    if (!acct.isMmcConfirmedSiteConfig()) {
                        if (confirmMmcSiteConfig(acct, serverAccts)) {
                            LOGGER.info("Confirmed account " + acct.toString() + " as managed account: siteConfigOid="
                                    + acct.getSiteConfigOid() + " serverOid=" + acct.getServerOid());
                            _accountStore.update(acct, null, oldAccts);
                        } else {
                            LOGGER.warn("Removing unconfirmed account: " + acct.toString());
                            _accountStore.remove(acct, oldAccts);
                        }
                        accountsConfirmed = true;
                    }
                } catch (NotFoundException nfe) {
                    continue;
                }
            }
            if (accountsConfirmed) {
                // The list is re-read because confirmation may have removed accounts or changed
                // their oids, which the keys below depend on.
                oldAccts = _accountStore.getAll(new AccountTemplateMatcher());
            }

            Map oldAcctMap = new HashMap();
            for (int i = 0; i < oldAccts.size(); i++) {
                Account acct = (Account) oldAccts.get(i);
                // Local accounts sharing a key collapse: the later one in the list replaces the
                // earlier in the map.
                oldAcctMap.put(genKey(acct), acct);
            }
            Set seen = new HashSet();

            boolean allowLocalAccounts = prefs.isAllowLocalAccounts();

            for (int serverIdx = 0; serverIdx < serverAccts.size(); serverIdx++) {
                com.velverex.agent.messaging.model.Account remoteAcct = (com.velverex.agent.messaging.model.Account) serverAccts
                        .get(serverIdx);

                // The exact key is tried first, then the zero-site-config key. Example: remote (7,
                // 12) with a local (0, 12) hits on the second lookup, and mapAccount then writes 7
                // onto it.
                Account oldAcct = (Account) oldAcctMap.get(genKey(remoteAcct));
                try {
                    if (oldAcct == null) {
                        //try with old match
                        oldAcct = (Account) oldAcctMap.get(genOldKey(remoteAcct));
                        if (oldAcct == null) {
                            LOGGER.warn("Received new account: " + remoteAcct);
                            Account acct = new Account();
                            AccountHelper.setAccountDefaultFromConfigFile(acct);
                            mapAccount(allowLocalAccounts, remoteAcct, acct);
                            // With a positive dynamic cache percent, a new account starts
                            // disabled, overriding the enabled state mapAccount copied.
                            if (MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault() > 0) {
                                acct.setEnabled(false);
                            }
                            _accountStore.add(acct);

                        } else {
                            LOGGER.debug("Received existing account: " + remoteAcct);
                            // The clone taken before mapping lets update compare the old and new
                            // states.
                            Account prevAcct = (Account) oldAcct.clone();
                            mapAccount(allowLocalAccounts, remoteAcct, oldAcct);
                            _accountStore.update(oldAcct, prevAcct, oldAccts);
                        }
                    } else {
                        LOGGER.debug("Received existing account: " + remoteAcct);
                        Account prevAcct = (Account) oldAcct.clone();
                        mapAccount(allowLocalAccounts, remoteAcct, oldAcct);
                        _accountStore.update(oldAcct, prevAcct, oldAccts);
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("Error processing incoming account: " + remoteAcct.getServerOid(), e);
                }
                // Recorded even when processing failed, so a failed account is not removed by the
                // loop below.
                seen.add(genKey(remoteAcct));
            }

            for (int oldIdx = 0; oldIdx < oldAccts.size(); oldIdx++) {
                Account oldAcct = (Account) oldAccts.get(oldIdx);
                // oldAccts holds the same objects mapAccount updated in place, so matched accounts
                // now carry the remote oids. Accounts with server oid 0 are local-only and never
                // removed here.
                if (oldAcct.getServerOid() > 0 && !seen.contains(genKey(oldAcct))
                        && !seen.contains(genOldKey(oldAcct))) {
                    LOGGER.warn("Removing account: " + oldAcct);
                    _accountStore.remove(oldAcct, oldAccts);
                }
            }

            // Deletes user-created sites (server oid 0 and no template uid) only when local
            // accounts are disallowed and the server asks for the deletion.
            if (!prefs.isAllowLocalAccounts()
                    && BooleanUtils.isTrue(configurationSettings.getSiteConfigDeleteDisallowedUserSites())) {

                oldAccIter = oldAccts.iterator();

                while (oldAccIter.hasNext()) {
                    Account acct = (Account) oldAccIter.next();
                    int templateUid = 0;
                    try {
                        templateUid = acct.getTemplateUid();
                    } catch (NotFoundException nfe) {
                        // no template: treated as uid 0
                    }
                    if (acct.getServerOid() == 0 && templateUid == 0) {
                        _accountStore.remove(acct, oldAccts);
                    }
                }
            }
        } finally {
            // Runs even if a phase threw, so the store is refreshed and the received flag saved
            // either way.
            _accountStore.refreshAll();
            prefs.setSiteConfigsReceived(true);
            try {
                ManagerUtility.savePreferences(prefs);
            } catch (ObjectManagerException e) {
                LOGGER.fatal("Unable to update global preferences", e);
                MMC.log("Unable to update global preferences", e);
            }
        }
    }

    @Override
    public void configureTask(Map parameters) {
        // The "CT_JSON" parameter must hold a String of JSON, or the cast fails.
        configurationSettings = (ConfigurationSettings) JacksonUtils.deserialize(ConfigurationSettings.class, (String) parameters.get("CT_JSON"));

    }

    public void setSkipYamlUpdate(boolean skipYamlUpdate) {
        this.skipYamlUpdate = skipYamlUpdate;
    }

    /**
     * Perform the task.
     *
     * @param stateObj the current state of the task; not used.
     * @return always null.
     */
    @Override
    public String processTask(String stateObj) {
        LOGGER.info("Non-template config settings: " + configurationSettings.toString());

        // The YAML update runs before updateSites because mapAccount and updateSites read global
        // values from the possibly reloaded configuration.
        if (!skipYamlUpdate && ! MoboConfigInstance.get().getGlobal().isSkipYamlUpdate()) {
            processYamlUpdate();
        }

        updateSites();
        updateConfiguration();
        return null;
    }

    /**
     * The stored API is used only by updateConfiguration's cache-mode handling.
     */
    public void setAndroidDebugMode(MobolizeSharedPrefsApi androidSharedPrefs) {
        this.androidSharedPrefs = androidSharedPrefs;
    }
}
