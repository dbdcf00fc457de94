/*
 * Wraps a MoboLoggingEvent with an agent GUID and a server timestamp, posted under the LOG_EVENT
 * type string. The create factory is the usual entry point: it rejects a null event, fills all
 * three fields and stamps the current time. Equality and hashing compare the GUID and four of the
 * event's values (message, level, logger name, thread name) and leave out the timestamp, so the
 * same log line sent at different times counts as equal.
 */
package com.velledex.agent.messaging;

import com.velledex.common.manager.MoboLoggingEvent;
import com.velverex.agent.messaging.model.Message;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MoboLoggingEventMessage implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private String agentGuid;

    private MoboLoggingEvent logEvent;

    private Long serverDateTimeMillis;

    /**
     * Throws IllegalArgumentException for a null event; a null agentGuid is accepted and stored as
     * it is.
     */
    public static MoboLoggingEventMessage create(String agentGuid, MoboLoggingEvent event) {
        MoboLoggingEventMessage logMsg = new MoboLoggingEventMessage();
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        logMsg.setAgentGuid(agentGuid);
        logMsg.setLogEvent(event);
        // The timestamp comes from this process's clock at creation, in milliseconds since the
        // epoch.
        logMsg.setServerDateTimeMillis(System.currentTimeMillis());
        return logMsg;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MoboLoggingEventMessage) {
            MoboLoggingEventMessage rhs = (MoboLoggingEventMessage) obj;
            EqualsBuilder eb = new EqualsBuilder();
            eb.append(agentGuid, rhs.agentGuid);
            // Requires logEvent to be set on both objects, because its getters are called
            // directly.
            eb.append(logEvent.getMessage(), rhs.logEvent.getMessage());
            eb.append(logEvent.getLogLevel(), rhs.logEvent.getLogLevel());
            eb.append(logEvent.getLoggerName(), rhs.logEvent.getLoggerName());
            eb.append(logEvent.getThreadName(), rhs.logEvent.getThreadName());
            return eb.isEquals();
        }
        return false;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public MoboLoggingEvent getLogEvent() {
        return logEvent;
    }

    public String getMessageType() {
        return MoboPostLogType.LOG_EVENT.getMessageTypeString();
    }

    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(agentGuid);
        hcb.append(logEvent.getMessage());
        hcb.append(logEvent.getLogLevel());
        hcb.append(logEvent.getLoggerName());
        hcb.append(logEvent.getThreadName());
        return hcb.toHashCode();
    }

	public boolean isRealTime() {
		return false;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setLogEvent(MoboLoggingEvent logEvent) {
		this.logEvent = logEvent;
	}

	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}
}
