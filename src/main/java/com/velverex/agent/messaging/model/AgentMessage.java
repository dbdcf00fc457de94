package com.velverex.agent.messaging.model;

import java.util.List;

/**
 * Plain holder for an agent configuration, its task list and an error. All three start null, and
 * nothing here checks that they agree with each other.
 */
public class AgentMessage {

    private AgentConfig agentConfig;
    /**
     * Raw list, so the element type is not enforced here.
     */
    private List agentTaskList;
    private Throwable error;

    /**
     * Gets the agent configuration
     * 
     * @return agent configuration
     */
    public AgentConfig getAgentConfig() {
        return agentConfig;
    }

    /**
     * Gets the list of agent tasks
     * 
     * @return list of agent tasks
     */
    public List getAgentTaskList() {
        return agentTaskList;
    }

    /**
     * Gets the throwable if an error occurred
     * 
     * @return error
     */
    public Throwable getError() {
        return error;
    }

    public void setAgentConfig(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }

    public void setAgentTaskList(List agentTaskList) {
        this.agentTaskList = agentTaskList;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
