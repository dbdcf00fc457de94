/*
 * Mutable holder of agent configuration values: a config template, scout and site flags, server
 * accounts and two reading list interval choices. Every field starts null and is filled through
 * its setter. Nothing here validates values or supplies defaults. toString summarises the template
 * and the four flags on one line.
 */
package com.velverex.agent.messaging.model;

import java.util.List;

public class ConfigurationSettings {

    private AgentConfigTemplate configTemplate;
    /**
     * These flags are Boolean wrappers rather than boolean, so each has three states and null
     * means not set. Unboxing a null getter result into a boolean throws NullPointerException.
     */
    private Boolean isScout;
    private Boolean isGroupScoutEnabled;
    private Boolean siteConfigAllowUserSites;
    private Boolean siteConfigDeleteDisallowedUserSites;
    /**
     * Raw List held and returned as given. Later changes the caller makes to the passed list show
     * through getServerAccounts.
     */
    private List serverAccounts;
    /**
     * Free-form strings. No allowed set of choices is checked here.
     */
    private String readingListFollowedIntervalChoice;
    private String readingListPinnedIntervalChoice;

    /**
     * Gets the configuration template to be used for the agent
     * 
     * @return configuration template
     */
    public AgentConfigTemplate getConfigTemplate() {
        return configTemplate;
    }

    /**
     * Gets whether or not group scout mode is enabled
     * 
     * @return isGroupScoutEnabled flag
     */
    public Boolean getIsGroupScoutEnabled() {
        return isGroupScoutEnabled;
    }

    /**
     * Gets whether or not the agent should run in scout mode
     * 
     * @return isScout flag
     */
    public Boolean getIsScout() {
        return isScout;
    }

    public String getReadingListFollowedIntervalChoice() {
        return readingListFollowedIntervalChoice;
    }

    public String getReadingListPinnedIntervalChoice() {
        return readingListPinnedIntervalChoice;
    }

    /**
     * Gets the list of server accounts to be used by the agent
     * 
     * @return list of server accounts
     */
    public List getServerAccounts() {
        return serverAccounts;
    }

    public Boolean getSiteConfigAllowUserSites() {
        return siteConfigAllowUserSites;
    }

    public Boolean getSiteConfigDeleteDisallowedUserSites() {
        return siteConfigDeleteDisallowedUserSites;
    }

    public void setConfigTemplate(AgentConfigTemplate configTemplate) {
        this.configTemplate = configTemplate;
    }

    public void setIsGroupScoutEnabled(Boolean isGroupScoutEnabled) {
        this.isGroupScoutEnabled = isGroupScoutEnabled;
    }

    public void setIsScout(Boolean isScout) {
        this.isScout = isScout;
    }

    public void setReadingListFollowedIntervalChoice(String readingListFollowedIntervalChoice) {
        this.readingListFollowedIntervalChoice = readingListFollowedIntervalChoice;
    }

    public void setReadingListPinnedIntervalChoice(String readingListPinnedIntervalChoice) {
        this.readingListPinnedIntervalChoice = readingListPinnedIntervalChoice;
    }

    public void setServerAccounts(List serverAccounts) {
        this.serverAccounts = serverAccounts;
    }

    public void setSiteConfigAllowUserSites(Boolean siteConfigAllowUserSites) {
        this.siteConfigAllowUserSites = siteConfigAllowUserSites;
    }

    public void setSiteConfigDeleteDisallowedUserSites(Boolean siteConfigDeleteDisallowedUserSites) {
        this.siteConfigDeleteDisallowedUserSites = siteConfigDeleteDisallowedUserSites;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The output leaves out serverAccounts and both reading list choices, so two instances
        // that differ only in those fields print the same text.
        sb.append("ConfigurationSettings[");
        // Appends the template through its toString, or the text null when it is unset.
        sb.append("configTemplate=").append(configTemplate).append(", ");
        sb.append("isScout=").append(isScout).append(", ");
        sb.append("isGroupScoutEnabled=").append(isGroupScoutEnabled).append(", ");
        sb.append("siteConfigAllowUserSites=").append(siteConfigAllowUserSites).append(", ");
        sb.append("siteConfigDeleteDisallowedUserSites=").append(siteConfigDeleteDisallowedUserSites);
        sb.append("]");
        return sb.toString();
    }
}
