/*
 * Holds a serializable set of agent settings: offline mode, interface toggles, password update
 * confirmation, statistics and cache options. Each setting has a field default and a plain getter
 * and setter, and toString renders the settings as comma-separated name:value pairs.
 */
package com.velledex.common.config;

import com.velledex.common.database.preferences.Preferences;

import java.io.Serializable;

public class AgentConfigTemplate implements Serializable {

    private static final long serialVersionUID = -5663391914698298094L;
    /**
     * Every boolean starts true except encryptCache, so a fresh template has each toggle on and
     * cache encryption off.
     */
    private boolean offline = true;
    private boolean guiEnabled = true;
    private boolean ieToolbarEnabled = true;
    private boolean systrayEnabled = true;
    private boolean isConfirmPwUpdate = true;
    private boolean statsEnabled = true;
    /**
     * Kept as the enum constant's name string, so setCacheMode accepts any string without checking
     * it against Preferences.CacheModeOptions.
     */
    private String cacheMode = Preferences.CacheModeOptions.STANDARD.name();
    private boolean encryptCache = false;

    public String getCacheMode() {
        return cacheMode;
    }

    public boolean isConfirmPwUpdate() {
        return isConfirmPwUpdate;
    }

    public boolean isEncryptCache() {
        return encryptCache;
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

    public boolean isStatsEnabled() {
        return statsEnabled;
    }

    public boolean isSystrayEnabled() {
        return systrayEnabled;
    }

    public void setCacheMode(String v) {
        this.cacheMode = v;
    }

    public void setConfirmPwUpdate(boolean v) {
        this.isConfirmPwUpdate = v;
    }

    public void setEncryptCache(boolean v) {
        this.encryptCache = v;
    }

    public void setGuiEnabled(boolean v) {
        this.guiEnabled = v;
    }

    public void setIeToolbarEnabled(boolean v) {
        this.ieToolbarEnabled = v;
    }

    public void setOffline(boolean v) {
        this.offline = v;
    }

    public void setStatsEnabled(boolean v) {
        this.statsEnabled = v;
    }

    public void setSystrayEnabled(boolean v) {
        this.systrayEnabled = v;
    }

    /**
     * Lists every field except ieToolbarEnabled, in declaration order otherwise; a default
     * instance yields
     * offline:true,guiEnabled:true,systrayEnabled:true,isConfirmPwUpdate:true,statsEnabled:true,cacheMode:STANDARD,encryptCache:false.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("offline").append(":").append(offline).append(",");
        s.append("guiEnabled").append(":").append(guiEnabled).append(",");
        s.append("systrayEnabled").append(":").append(systrayEnabled).append(",");
        s.append("isConfirmPwUpdate").append(":").append(isConfirmPwUpdate).append(",");
        s.append("statsEnabled").append(":").append(statsEnabled).append(",");
        s.append("cacheMode").append(":").append(cacheMode).append(",");
        s.append("encryptCache").append(":").append(encryptCache);
        return s.toString();
    }

}
