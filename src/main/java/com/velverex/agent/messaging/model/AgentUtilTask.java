/*
 * Agent utility task whose task name is always agentUtil. It carries an ordered list of plugin
 * settings, a transaction id and a timeout, and defines result code strings for reporting how a
 * run ended.
 */
package com.velverex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public class AgentUtilTask extends AgentTask {

    private List agentPluginSettingList = new ArrayList();
    /**
     * Boxed so that null means no transaction id has been set. getTransactionId returns null until
     * setTransactionId is called.
     */
    private Long transactionId = null;
    /**
     * Defaults to 0 until setTimeout is called. No unit or range is enforced here.
     */
    private int timeout;

    public static final String TASK_AGENT_UTIL = "agentUtil";

    /**
     * Constants representing result codes of possible agent utility task
     * execution final status.
     */
    public static final String RESULT_CODE_OK = "OK";
    public static final String RESULT_CODE_MISCONFIGURED = "MISCONFIGURED";
    public static final String RESULT_CODE_TIMEDOUT = "TIMEDOUT";
    public static final String RESULT_CODE_FAILED = "FAILED";

    /**
     * Creates a new AgentUtilTask with a task enum of "agentUtil".
     */
    public AgentUtilTask() {
        super(TASK_AGENT_UTIL);
    }

    public void addAgentPluginSetting(AgentPluginSetting agentPluginSetting) {
        agentPluginSettingList.add(agentPluginSetting);
    }

    public List getAgentPluginSettingList() {
        return agentPluginSettingList;
    }

    public int getTimeout() {
        return timeout;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }
}
