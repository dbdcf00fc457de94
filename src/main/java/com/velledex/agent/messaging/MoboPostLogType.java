/*
 * Maps each message type to the string that a message returns from getMessageType; the message
 * classes here pick their constant and return its string.
 */
package com.velledex.agent.messaging;

/**
 * Represents different message types to post to the server.
 *
 */
public enum MoboPostLogType {
    STATS("mobo"),
    AGENT_UTIL("agentUtil"),
    SYSTEM_INFO("systemInfo"),
    LOG_EVENT("moboLogEvent"),
    NON_MOBO_SUMMARY("nonMoboStatSummary"),
    INCREMENTAL_SYNC_PUBLISH("isyncOut"),
    INCREMENTAL_SYNC_CONFIRM("isyncAck"),
    DOMAIN_STATISTICS("domainStatistics");

    private final String msgTypeString;

    private MoboPostLogType(String msgTypeString) {
        this.msgTypeString = msgTypeString;
    }

    public String getMessageTypeString() {
        return msgTypeString;
    }
}
