package com.velverex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

/**
 * Result of one agent utility task, always reported with the AGENT_UTIL message type.
 */
public class AgentUtilTaskResult implements Message {

    private long duration;
    private String taskType;
    /**
     * Primitive long, so an unset id reads as 0, unlike the nullable Long in AgentUtilTask.
     */
    private long transactionId;
    /**
     * The text fields start as empty strings, so they read as null only if a setter passes null.
     */
    private String resultCode = "";
    private String resultData = "";
    /**
     * False until set, so a result counts as unsuccessful by default.
     */
    private boolean successFlag = false;
    private String exceptionMessage = "";
    private String agentGuid;
    /**
     * Agent-side time as a primitive, so it reads 0 if unset. The server time below is a Long and
     * stays null until set.
     */
    private long dateTimeMillis;
    private Long serverDateTimeMillis;

    /**
     * Gets the agent guid of the result
     * 
     * @return agent guid
     */
    public String getAgentGuid() {
        return agentGuid;
    }

    /**
     * Gets the date/time of the AgentUtilTaskResult message in milliseconds
     * 
     * @return date time millis
     */
    public long getDateTimeMillis() {
        return dateTimeMillis;
    }

    public long getDuration() {
        return duration;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * Gets the type of the agent message
     * 
     * @return message type
     */
    @Override
    public String getMessageType() {
        return MoboPostLogType.AGENT_UTIL.getMessageTypeString();
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultData() {
        return resultData;
    }

    /**
     * Gets the server-side date/time of the AgentUtilTaskResult message.
     * 
     * @return server-side date/time
     */
    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    public String getTaskType() {
        return taskType;
    }

    /**
     * Gets the transaction id the result is for.
     * 
     * @return transaction id
     */
    public long getTransactionId() {
        return transactionId;
    }

    /**
     * Determines whether the AgentUtilTaskResult message should be posted
     * immediately
     * 
     * @return true
     */
    @Override
    public boolean isRealTime() {
        return true;
    }

    public boolean isSuccessFlag() {
        return successFlag;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    /**
     * Despite the parameter name, this sets dateTimeMillis.
     */
    public void setDateTimeMillis(long utilTaskDateTimeMillis) {
        this.dateTimeMillis = utilTaskDateTimeMillis;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    @Override
    public void setServerDateTimeMillis(Long dateTimeMillis) {
        this.serverDateTimeMillis = dateTimeMillis;

    }

    public void setSuccessFlag(boolean successFlag) {
        this.successFlag = successFlag;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        // Only five fields appear. Transaction id, result data, duration and both times are left
        // out of the log text.
        StringBuilder sb = new StringBuilder();
        sb.append("agentGuid=").append(getAgentGuid());
        sb.append(" taskType=").append(getTaskType());
        sb.append(" successFlag=").append(isSuccessFlag());
        sb.append(" resultCode=").append(getResultCode());
        sb.append(" exceptionMsg=").append(getExceptionMessage());
        return sb.toString();
    }
}
