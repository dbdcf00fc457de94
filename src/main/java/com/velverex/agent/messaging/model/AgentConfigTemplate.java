/*
 * Serializable set of agent-wide switches, mostly booleans plus a CacheMode. By default they
 * enable the GUI, offline mode, stats and site and reading-list sync, and leave cache encryption,
 * password-update confirmation and client disabling off. equals and hashCode are value-based over
 * all fourteen fields, so two templates with the same settings are equal and hash alike. Because
 * every field is mutable, changing a template held as a map key or in a hash set changes its hash
 * and strands the entry.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;

public class AgentConfigTemplate implements Serializable {

	/**
	 * Changing this value makes previously serialized templates fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -5663391914698298094L;
	/**
	 * Defaults to STANDARD; setCacheMode may set it to null, which equals and hashCode both
	 * handle.
	 */
	private CacheMode cacheMode = CacheMode.STANDARD;
	/**
	 * clientsDisabled, encryptCache and isConfirmPwUpdate are the only switches that start false;
	 * all the others start true.
	 */
	private boolean clientsDisabled = false;
	private boolean encryptCache = false;
	private boolean guiCategoryEnabled = true;
	private boolean guiEnabled = true;
	private boolean ieToolbarEnabled = true;
	private boolean isConfirmPwUpdate = false;

	private boolean offline = true;
	private boolean readingListEnabled = true;
	private boolean readingListGuiEnabled = true;
	private boolean readingListSyncEnabled = true;
	private boolean siteSyncEnabled = true;
	private boolean statsEnabled = true;
	private boolean systrayEnabled = true;

	@Override
	public boolean equals(Object obj) {
		// The same reference is equal without any field checks.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a plain
		// AgentConfigTemplate even with identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AgentConfigTemplate other = (AgentConfigTemplate) obj;
		// Compared with !=, so templates match only when both hold the same CacheMode instance or
		// both hold null.
		if (cacheMode != other.cacheMode) {
			return false;
		}
		// The checks below cover every remaining field; a field added to the class must be added
		// here and in hashCode together, or the two methods stop agreeing on which templates
		// match.
		if (encryptCache != other.encryptCache) {
			return false;
		}
		if (guiCategoryEnabled != other.guiCategoryEnabled) {
			return false;
		}
		if (guiEnabled != other.guiEnabled) {
			return false;
		}
		if (ieToolbarEnabled != other.ieToolbarEnabled) {
			return false;
		}
		if (isConfirmPwUpdate != other.isConfirmPwUpdate) {
			return false;
		}
		if (offline != other.offline) {
			return false;
		}
		if (siteSyncEnabled != other.siteSyncEnabled) {
			return false;
		}
		if (readingListEnabled != other.readingListEnabled) {
			return false;
		}
		if (readingListGuiEnabled != other.readingListGuiEnabled) {
			return false;
		}
		if (readingListSyncEnabled != other.readingListSyncEnabled) {
			return false;
		}
		if (statsEnabled != other.statsEnabled) {
			return false;
		}
		if (systrayEnabled != other.systrayEnabled) {
			return false;
		}
		if (clientsDisabled != other.clientsDisabled) {
			return false;
		}
		return true;
	}

	public CacheMode getCacheMode() {
		return cacheMode;
	}

	@Override
	public int hashCode() {
		// Folds the same fields that equals checks, multiplying by 31 each step and using 1231 for
		// true and 1237 for false as Boolean.hashCode does; with a null cacheMode and encryptCache
		// false, the result goes from 1 to 31*1+0=31, then to 31*31+1237=2198.
		final int prime = 31;
		int result = 1;
		// A null cacheMode contributes 0, so an unset mode does not throw.
		result = prime * result + (cacheMode == null ? 0 : cacheMode.hashCode());
		result = prime * result + (encryptCache ? 1231 : 1237);
		result = prime * result + (guiCategoryEnabled ? 1231 : 1237);
		result = prime * result + (guiEnabled ? 1231 : 1237);
		result = prime * result + (ieToolbarEnabled ? 1231 : 1237);
		result = prime * result + (isConfirmPwUpdate ? 1231 : 1237);
		result = prime * result + (offline ? 1231 : 1237);
		result = prime * result + (siteSyncEnabled ? 1231 : 1237);
		result = prime * result + (readingListEnabled ? 1231 : 1237);
		result = prime * result + (readingListGuiEnabled ? 1231 : 1237);
		result = prime * result + (readingListSyncEnabled ? 1231 : 1237);
		result = prime * result + (statsEnabled ? 1231 : 1237);
		result = prime * result + (systrayEnabled ? 1231 : 1237);
		result = prime * result + (clientsDisabled ? 1231 : 1237);
		return result;
	}

	public boolean isClientsDisabled() {
		return clientsDisabled;
	}

	public boolean isConfirmPwUpdate() {
		return isConfirmPwUpdate;
	}

	public boolean isEncryptCache() {
		return encryptCache;
	}

	public boolean isGuiCategoryEnabled() {
		return guiCategoryEnabled;
	}

	public boolean isGuiEnabled() {
		return guiEnabled;
	}

	public boolean isIeToolbarEnabled() {
		return ieToolbarEnabled;
	}

	public boolean isOffline() {
		return offline;
	}

	public boolean isReadingListEnabled() {
		return readingListEnabled;
	}

	public boolean isReadingListGuiEnabled() {
		return readingListGuiEnabled;
	}

	public boolean isReadingListSyncEnabled() {
		return readingListSyncEnabled;
	}

	public boolean isSiteSyncEnabled() {
		return siteSyncEnabled;
	}

	public boolean isStatsEnabled() {
		return statsEnabled;
	}

	public boolean isSystrayEnabled() {
		return systrayEnabled;
	}

	/**
	 * Accepts null; equals then matches only another template whose cacheMode is also null.
	 */
	public void setCacheMode(CacheMode cacheMode) {
		this.cacheMode = cacheMode;
	}

	/**
	 * Setters store values as given; calling one on a template already in a hash-based collection
	 * changes its hashCode.
	 */
	public void setClientsDisabled(boolean clientsDisabled) {
		this.clientsDisabled = clientsDisabled;
	}

	public void setConfirmPwUpdate(boolean isConfirmPwUpdate) {
		this.isConfirmPwUpdate = isConfirmPwUpdate;
	}

	public void setEncryptCache(boolean encryptCache) {
		this.encryptCache = encryptCache;
	}

	public void setGuiCategoryEnabled(boolean guiCategoryEnabled) {
		this.guiCategoryEnabled = guiCategoryEnabled;
	}

	public void setGuiEnabled(boolean guiEnabled) {
		this.guiEnabled = guiEnabled;
	}

	public void setIeToolbarEnabled(boolean ieToolbarEnabled) {
		this.ieToolbarEnabled = ieToolbarEnabled;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public void setReadingListEnabled(boolean readingListEnabled) {
		this.readingListEnabled = readingListEnabled;
	}

	public void setReadingListGuiEnabled(boolean readingListGuiEnabled) {
		this.readingListGuiEnabled = readingListGuiEnabled;
	}

	public void setReadingListSyncEnabled(boolean readingListSyncEnabled) {
		this.readingListSyncEnabled = readingListSyncEnabled;
	}

	public void setSiteSyncEnabled(boolean siteSyncEnabled) {
		this.siteSyncEnabled = siteSyncEnabled;
	}

	public void setStatsEnabled(boolean statsEnabled) {
		this.statsEnabled = statsEnabled;
	}

	public void setSystrayEnabled(boolean systrayEnabled) {
		this.systrayEnabled = systrayEnabled;
	}

	@Override
	public String toString() {
		// Lists all fourteen fields, but in a different order from their declarations.
		return "AgentConfigTemplate[" + "offline=" + offline + ", guiEnabled=" + guiEnabled + ", ieToolbarEnabled=" + ieToolbarEnabled
				+ ", systrayEnabled=" + systrayEnabled + ", isConfirmPwUpdate=" + isConfirmPwUpdate + ", statsEnabled=" + statsEnabled
				+ ", siteSyncEnabled=" + siteSyncEnabled + ", readingListEnabled=" + readingListEnabled + ", readingListSyncEnabled="
				+ readingListSyncEnabled + ", readingListGuiEnabled=" + readingListGuiEnabled + ", guiCategoryEnabled=" + guiCategoryEnabled
				+ ", , cacheMode=" + cacheMode + ", encryptCache=" + encryptCache + ", clientsDisabled=" + clientsDisabled + "]";
	}

}
