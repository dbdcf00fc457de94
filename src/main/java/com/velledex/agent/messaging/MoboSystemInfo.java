/*
 * Collects a client's system details, namely GUIDs, client version, a license map, OS and software
 * versions, site accounts, preferences and a file size, as a serializable bean filled through
 * setters. dumpInfo renders all of them as a multi-line text report with labelled lines, plus
 * nested lines for each license entry and each account. Null values are handled field by field:
 * some print as null, some as a placeholder, and some sections are skipped.
 */
package com.velledex.agent.messaging;

import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulates information about a client's system.
 *
 */
public class MoboSystemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String agentGuid;

    private String ownerGuid;

    private String clientVersion;

    /**
     * Raw Map; dumpInfo casts every key and value to String, so non-String entries throw
     * ClassCastException there.
     */
    private Map licenseInfo;

    private String loginUserName;

    private String osName;

    private String osArch;

    private String osVersion;

    private String javaVersion;

    private String ieVersion;

    private String officeVersion;

    /**
     * dumpInfo renders one block per element: URL, cache size, app type, auth flag and last sync
     * status.
     */
    private Account[] accounts;

    private Preferences preferences;

    /**
     * Printed as a plain number in dumpInfo; it stays 0 when never set.
     */
    private long odbSize;

    /**
     * Builds the report in a fixed order: identity, license info, environment, sites, optional
     * preferences and finally the ODB file size, with blank lines between the groups.
     */
    public String dumpInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Agent Guid: " );
        // StringBuilder.append of a null String writes the text null, so unset GUIDs and versions
        // appear literally as null.
        sb.append(agentGuid);
        sb.append("\n");
        sb.append("Owner Guid: ");
        sb.append(ownerGuid);
        sb.append("\n");
        sb.append("Client Verrsion: ");
        sb.append(clientVersion);
        sb.append("\n");

        sb.append("License Info: \n");
        // A null map prints "- N/A", while an empty map prints nothing under the heading.
        if (licenseInfo != null) {
            for (Iterator i = licenseInfo.entrySet().iterator(); i.hasNext();) {
                Map.Entry next = (Map.Entry) i.next();

                sb.append(" ");
                sb.append((String) next.getKey());
                sb.append(": ");
                sb.append((String) next.getValue());
                sb.append("\n");
            }
        } else {
            sb.append("- N/A\n");
        }
        sb.append("\n");

        sb.append("Username: ");
        // Only the user name is defaulted here: a null becomes an empty string instead of the text
        // null.
        sb.append(StringUtils.defaultString(loginUserName));
        sb.append("\n");
        sb.append("OS Name: ");
        sb.append(osName);
        sb.append("\n");
        sb.append("OS Arch: ");
        sb.append(osArch);
        sb.append("\n");
        sb.append("OS Version: ");
        sb.append(osVersion);
        sb.append("\n");
        sb.append("Java Version: ");
        sb.append(javaVersion);
        sb.append("\n");
        sb.append("IE Version: ");
        sb.append(ieVersion);
        sb.append("\n");

        sb.append("Office Version: ");
        sb.append(officeVersion);
        sb.append("\n");
        sb.append("\n");

        sb.append("Sites\n");
        // A null array prints only the Sites heading; the elements themselves must be non-null,
        // since getUrl is called on each one.
        if (accounts != null) {
            for (int i = 0; i < accounts.length; i++) {
                Account nextAcnt = accounts[i];
                sb.append("- Url: ");
                sb.append(nextAcnt.getUrl());
                sb.append("\n");
                sb.append("  Cache Size: ");
                sb.append(nextAcnt.getCacheSize());
                sb.append("\n");
                sb.append("  App Type: ");
                String appType = null;
                // A NotFoundException from getAppType leaves appType null, which then prints as
                // null.
                try {
                    appType = nextAcnt.getAppType();
                } catch (NotFoundException e) {}
                sb.append(appType);
                sb.append("\n");
                sb.append("  Auth Required: ");
                sb.append(nextAcnt.isPwRequired());
                sb.append("\n");
                sb.append("  Last Sync Status: ");

                // A NotFoundException leaves status null, which ObjectUtils.toString turns into
                // N/A; otherwise the status's own toString is used.
                CrawlStatus status = null;
                try {
                    status = nextAcnt.getSyncStatusLast();
                } catch (NotFoundException e) {
                    // no-op
                }

                sb.append(ObjectUtils.toString(status, "N/A"));
                sb.append("\n");
            }
        }

        // The cache-encryption line appears only when preferences are set.
        if (preferences != null) {
            sb.append("\n");
            sb.append("Cache encrypted: ");
            sb.append(preferences.isEncryptCache());
            sb.append("\n");
        }

        sb.append("\n");
        sb.append("ODB File Size: ");
        sb.append(odbSize);
        sb.append("\n");

        return sb.toString();
    }

    public Account[] getAccounts() {
        return accounts;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getIeVersion() {
        return ieVersion;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public Map getLicenseInfo() {
        return licenseInfo;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public long getOdbSize() {
        return odbSize;
    }

    public String getOfficeVersion() {
        return officeVersion;
    }

    public String getOsArch() {
        return osArch;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOwnerGuid() {
        return ownerGuid;
    }

    public Preferences getPreferences() {
        return preferences;
    }

	/**
	 * The array is stored as given, and getAccounts returns that same reference.
	 */
	public void setAccounts(Account[] accounts) {
		this.accounts = accounts;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setIeVersion(String ieVersion) {
		this.ieVersion = ieVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	/**
	 * Stores the reference given, so later changes to the caller's map show up in dumpInfo.
	 */
	public void setLicenseInfo(Map licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public void setOdbSize(long odbSize) {
		this.odbSize = odbSize;
	}

	public void setOfficeVersion(String officeVersion) {
		this.officeVersion = officeVersion;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setOwnerGuid(String ownerGuid) {
		this.ownerGuid = ownerGuid;
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}

}
