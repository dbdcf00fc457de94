/*
 * Works out whether the server offers a newer build than the one running, and keeps the local
 * installer download folder in line with that answer. Every URL is built from the global download
 * or console settings plus the owner GUID from the active preferences. isUpdateAvailable is the
 * entry point: it fetches the latest version string and compares it with the version captured when
 * the enum was created. It then either drops downloaded installers whose MD5 no longer matches the
 * server, or empties the download folder.
 */
package com.velledex.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.DottedVersion;
import com.velledex.utilities.FileHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.apache.log4j.Logger;

public enum ImplementationVersion {

	INSTANCE;
	
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ImplementationVersion.class.getName());
	public static final String DOWNLOAD_DIR = System.getenv("WINDIR") + "/Temp/Mobolize";
	public static final String DOWNLOAD_PATH_NSI = DOWNLOAD_DIR + "/mobolize-install.exe";
	public static final String DOWNLOAD_PATH_YML = DOWNLOAD_DIR + "/mobo_config.yml";
	public static final String DOWNLOAD_PATH_MSI = DOWNLOAD_DIR + "/mobolize.msi";
	/**
	 * Read once when the enum constant is created, so later config changes are not seen. A version
	 * that fails to parse throws during class initialisation.
	 */
	private final DottedVersion _manager_implementation_version = getCurrentVersion();

	/**
	 * Compares, ignoring case, the server's MD5 for each installer with the MD5 of the local file,
	 * and deletes the local file on any mismatch. Only the MSI MD5 is keyed to the given version.
	 * A failed delete is only logged.
	 */
	private void checkDownloads(final String latest)
	{
		// delete downloaded msi
		if (!getMsiMd5(latest).equalsIgnoreCase(FileHelper.getMD5(DOWNLOAD_PATH_MSI))) {
			try {
				new File(DOWNLOAD_PATH_MSI).delete();
			} catch (Exception ex) {
				LOGGER.error("Unable to delete old download: " + DOWNLOAD_PATH_MSI, ex);
			}
		}

		// delete downloaded nsi
		if (!getNsiMd5().equalsIgnoreCase(FileHelper.getMD5(DOWNLOAD_PATH_NSI))) {
			try {
				new File(DOWNLOAD_PATH_NSI).delete();
			} catch (Exception ex) {
				LOGGER.error("Unable to delete old download: " + DOWNLOAD_PATH_NSI, ex);
			}
		}
	}

	public static DottedVersion getCurrentVersion() {
		final String currentVersion = MoboConfig.getCurrentVersion();
		try {
			return new DottedVersion(currentVersion);
		} catch (ParseException ex) {
			throw new IllegalStateException("Unexpected error parsing version", ex);
		}
	}

	public String getDownloadUrl()
	{
		return MoboConfigInstance.get().getGlobal().getDownloadUrl() +
			"msi/" + ManagerUtility.getActualPreference().getManagementConsoleOwnerGuid();
	}

	public DottedVersion getLatest()
			throws IOException, ParseException
	{
		return getLatest(getVersionUrl());
	}

	public DottedVersion getLatest(String url)
			throws IOException, ParseException
	{
		// An IOException from the download, or a ParseException when the body is not a dotted
		// version, reaches the caller unchanged.
		String versionStr = ManagerUtility.downloadString(url);
		return new DottedVersion(versionStr);
	}

	public String getMD5Url() {
		return MoboConfigInstance.get().getGlobal().getDownloadUrl() +
			"md5/" + ManagerUtility.getActualPreference().getManagementConsoleOwnerGuid();
	}

	public String getMsiMd5(String latest) {
		String msiMd5;
		try {
			msiMd5 = ManagerUtility.downloadString(INSTANCE.getMD5Url() + "/msi/" + latest);
		} catch (IOException ex) {
			LOGGER.error("Error fetching md5 for msi", ex);
			msiMd5 = "";
		}
		return msiMd5;
	}

	public String getNsiMd5() {
		String nsiMd5;
		try {
			nsiMd5 = ManagerUtility.downloadString(INSTANCE.getMD5Url());
		} catch (IOException ex) {
			LOGGER.error("Error fetching md5 for nsi", ex);
			nsiMd5 = "";
		}
		return nsiMd5;
	}

	public String getVersionUrl() {
		final String ownerguid = ManagerUtility.getActualPreference().getManagementConsoleOwnerGuid();
		return getVersionUrl(ownerguid);
	}
	
	public String getVersionUrl(String ownerguid) {
			return MoboConfigInstance.get().getGlobal().getDownloadUrl() +
					"ver/" + ownerguid;
	}

	public String getYMLUrl() {
		return (MoboConfigInstance.get().getGlobal().getUseSSL() ? "https://" : "http://") +
			MoboConfigInstance.get().getGlobal().getManagementConsoleAddress() +
			":" +
			(MoboConfigInstance.get().getGlobal().getUseSSL() ?
				MoboConfigInstance.get().getGlobal().getManagementConsoleSSLPort() :
				MoboConfigInstance.get().getGlobal().getManagementConsolePort()) +
			"/resourceGroupProperty/yamlFile/" +
			ManagerUtility.getActualPreference().getManagementConsoleOwnerGuid();
	}

	public final boolean isUpdateAvailable(boolean force)
			throws IOException, ParseException
	{
		LOGGER.info("Checking for new version...");
		DottedVersion latester = getLatest();
		boolean isNew = latester.isNewer(_manager_implementation_version);
		LOGGER.info("Version: current=" + _manager_implementation_version + " latest=" + latester + " isNew=" + isNew);

		if (isNew) {
			LOGGER.warn("New version available: " + latester);
			checkDownloads(latester.toString());
		} else {
			LOGGER.warn("Current mobolize version is equal to or newer than server, cleaning WINDIR/Temp/Mobolize.");
			try {
				// Clears the same directory as DOWNLOAD_DIR. Any failure is logged, and the method
				// still reports no update.
				FileHelper.deleteFolderContents(System.getenv("WINDIR") + "/Temp/Mobolize", false);
			} catch (Exception ex) {
				LOGGER.error(ex, ex);
			}
		}

		return isNew;
	}
}
