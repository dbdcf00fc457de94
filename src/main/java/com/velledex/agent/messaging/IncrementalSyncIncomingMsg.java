/*
 * Holds an incoming incremental sync message that Jackson builds from JSON, carrying a
 * subscription id, a message id and a message body. Equality and hashing rest only on the two ids,
 * so two instances with different bodies still count as equal, and toString likewise shows only
 * the ids.
 */
package com.velledex.agent.messaging;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class IncrementalSyncIncomingMsg {
    private final long subscriptionId;

    private final long msgId;

    private final String msg;

    /**
     * Jackson 1.x calls this constructor with the JSON fields matched by property name, which lets
     * all three fields stay final with no setters.
     */
    @JsonCreator
    public IncrementalSyncIncomingMsg(
            @JsonProperty("subscriptionId") long subscriptionId,
            @JsonProperty("msgId") long msgId,
            @JsonProperty("msg") String msg) {
        this.subscriptionId = subscriptionId;
        this.msgId = msgId;
        this.msg = msg;
    }

    @Override
    public boolean equals(Object obj) {
        // A null obj fails the instanceof test and yields false.
        if (obj instanceof IncrementalSyncIncomingMsg) {
            IncrementalSyncIncomingMsg rhs = (IncrementalSyncIncomingMsg) obj;
            EqualsBuilder eb = new EqualsBuilder();
            eb.append(subscriptionId, rhs.subscriptionId);
            eb.append(msgId, rhs.msgId);
            return eb.isEquals();
        }
        return false;
    }

    public String getMsg() {
        return msg;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(subscriptionId);
        hcb.append(msgId);
        return hcb.toHashCode();
    }

    @Override
    public String toString() {
        // SHORT_PREFIX_STYLE prints the simple class name, e.g.
        // IncrementalSyncIncomingMsg[subscriptionId=5,msgId=9].
        ToStringBuilder tsb = new ToStringBuilder(this,
                ToStringStyle.SHORT_PREFIX_STYLE);
        tsb.append("subscriptionId", subscriptionId);
        tsb.append("msgId", msgId);
        return tsb.toString();
    }
}
