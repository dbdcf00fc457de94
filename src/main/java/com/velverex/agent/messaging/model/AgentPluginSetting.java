/*
 * Holds one parameterised task for an agent plugin: a task type string plus a map of named
 * property values. Callers set the task type with setTaskType and feed AgentPluginSettingProperty
 * objects through addAgentPluginSettingProperty, which stores each value under its name. Readers
 * fetch the values back through getPropertyMap. The string constants give the known property names
 * and task type values, but nothing in this class checks that a stored name or task type matches
 * one of them.
 */
package com.velverex.agent.messaging.model;

import java.util.HashMap;
import java.util.Map;

public class AgentPluginSetting {

    // properties
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_ODB = "ODB";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_COMMAND = "COMMAND";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_COMMAND_TIMEOUT = "COMMAND_TIMEOUT";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_FILE_NAME = "FILE_NAME";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_SERVICE_TIMEOUT = "SERVICE_TIMEOUT";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_SERVICE_NAME = "SERVICE_NAME";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_SHUTDOWN_HOOK = "SHUTDOWN_HOOK";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_SHUTDOWN_HOOK_TYPE = "SHUTDOWN_HOOK_TYPE";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_SHUTDOWN_HOOK_OPTIONS = "SHUTDOWN_HOOK_OPTIONS";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_CT_JSON = "CT_JSON";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_OWNER_GUID = "OWNER_GUID";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_REMOTE_UPDATE_OPTIONS = "REMOTE_UPDATE_OPTIONS";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_PROBLEM_REPORT_OPTIONS = "PROBLEM_REPORT_OPTIONS";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_LICENSE_KEY = "LICENSE_KEY";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_ACCOUNT_USER = "ACCOUNT_USER";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_ACCOUNT_BASEURL = "ACCOUNT_BASEURL";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_EX_SETTING = "EX_SETTING";
    public static final String PLUGIN_SETTING_PROPERTY_CONSTANT_ALL_ACCOUNTS = "ALL";
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_CHUNK_SIZE = "CHUNK_SIZE";
    /**
     * The stored string is FLUSH_CACHE_ACCOUNT, which differs both from this constant's name and
     * from the FLUSH_CACHE task type value. Lookups match on the string, so refer to this constant
     * rather than retyping a literal based on its name.
     */
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_FLUSH_CACHE = "FLUSH_CACHE_ACCOUNT";
    /**
     * As with the flush constant, the string value INCREMENTAL_SYNC_BATCH, not the constant's
     * name, is what any comparison sees.
     */
    public static final String PLUGIN_SETTING_PROPERTY_TYPE_ISYNC_INCOMING = "INCREMENTAL_SYNC_BATCH";

    /**
     * Raw HashMap from property name to value, starting empty. It keeps one entry per name, so a
     * lookup for a property never added returns null.
     */
    private Map agentPluginSettingPropertyMap = new HashMap();
    /**
     * Null until setTaskType is called. Any string is accepted, including ones not among the task
     * type constants below.
     */
    private String taskType;

    /**
     * Constants representing types of tasks. Each task type is a parameterized
     * AgentPluginSetting
     */
    // task types
    public static final String PLUGIN_SETTING_TASK_TYPE_INVOKE_COMMAND = "INVOKE_COMMAND";
    public static final String PLUGIN_SETTING_TASK_TYPE_STOP_SERVICE = "STOP_SERVICE";
    public static final String PLUGIN_SETTING_TASK_TYPE_START_SERVICE = "START_SERVICE";
    public static final String PLUGIN_SETTING_TASK_TYPE_RESTART_SERVICE = "RESTART_SERVICE";
    public static final String PLUGIN_SETTING_TASK_TYPE_CLEAR_CACHE = "CLEAR_CACHE";
    public static final String PLUGIN_SETTING_TASK_TYPE_FLUSH_CACHE = "FLUSH_CACHE";
    public static final String PLUGIN_SETTING_TASK_TYPE_GET_FILE = "GET_FILE";
    public static final String PLUGIN_SETTING_TASK_TYPE_SET_SHUTDOWN_HOOK = "SET_SHUTDOWN_HOOK";
    public static final String PLUGIN_SETTING_TASK_TYPE_CLIENT_CONTEXT_PROPERTIES = "CLIENT_CONTEXT_PROPERTIES";
    public static final String PLUGIN_SETTING_TASK_TYPE_OVERRIDE_ODB = "OVERRIDE_ODB";
    public static final String PLUGIN_SETTING_TASK_TYPE_SET_OWNER_GUID = "SET_OWNER_GUID";
    public static final String PLUGIN_SETTING_TASK_TYPE_REMOTE_UPDATE = "REMOTE_UPDATE";
    public static final String PLUGIN_SETTING_TASK_TYPE_REQUEST_PROBLEM_REPORT = "REQUEST_PROBLEM_REPORT";
    public static final String PLUGIN_SETTING_TASK_TYPE_GET_LICENSE = "GET_LICENSE";
    public static final String PLUGIN_SETTING_TASK_TYPE_APPLY_EX_SETTING = "APPLY_EX_SETTING";
    public static final String PLUGIN_SETTING_TASK_TYPE_INCREMENTAL_SYNC = "INCREMENTAL_SYNC";

    /**
     * Adds an agent plugin setting property to the agent plugin setting map of
     * properties.
     * 
     * @param agentPluginSettingProperty
     *            property to be added for a agent plugin setting
     */
    public void addAgentPluginSettingProperty(AgentPluginSettingProperty agentPluginSettingProperty) {
        // Keyed by getName(), so adding a second property with the same name replaces the earlier
        // value. HashMap also accepts a null name or a null value here.
        agentPluginSettingPropertyMap.put(agentPluginSettingProperty.getName(),
                agentPluginSettingProperty.getValue());
    }

    /**
     * Gets the properties map for an agent plugin setting
     * 
     * @return map of agent plugin setting properties.
     */
    public Map getPropertyMap() {
        // Returns the live field rather than a copy, so entries a caller puts or removes change
        // this setting directly.
        return agentPluginSettingPropertyMap;
    }

    /**
     * Gets the task type
     * 
     * @return task type of the agentPluginSetting
     */
    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
