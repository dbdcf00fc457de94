/*
 * Status message for incremental sync carrying a subscription id and a message id, typed through
 * MoboPostLogType.INCREMENTAL_SYNC_CONFIRM. Equality and hashing use both ids, while ordering uses
 * only msgId, so sorting arranges status messages by message id regardless of subscription.
 */
package com.velledex.agent.messaging;

import com.velverex.agent.messaging.model.Message;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class IncrementalSyncStatusMsg implements Message, Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    private final long subscriptionId;

    private final long msgId;

    public IncrementalSyncStatusMsg(long subscriptionId, long msgId) {
        this.subscriptionId = subscriptionId;
        this.msgId = msgId;
    }

    /**
     * Compares by msgId alone; for example, ids 3 and 7 give a negative result. Two messages with
     * the same msgId but different subscriptionId compare as 0 even though equals returns false
     * for them.
     */
    public int compareTo(IncrementalSyncStatusMsg rhs) {
        return new Long(msgId).compareTo(new Long(rhs.getMsgId()));
    }

    /**
     * Bridge for raw Comparable callers; an argument that is not an IncrementalSyncStatusMsg
     * throws ClassCastException from the cast.
     */
    public int compareTo(Object rhs) {
        return compareTo((IncrementalSyncStatusMsg)rhs);
    }

    public boolean equals(Object obj) {
        if (obj instanceof IncrementalSyncStatusMsg) {
            IncrementalSyncStatusMsg rhs = (IncrementalSyncStatusMsg)obj;
            EqualsBuilder eb = new EqualsBuilder();
            eb.append(subscriptionId, rhs.subscriptionId);
            eb.append(msgId, rhs.msgId);
            return eb.isEquals();
        }
        return false;
    }

    public String getMessageType() {
        return MoboPostLogType.INCREMENTAL_SYNC_CONFIRM.getMessageTypeString();
    }

    public long getMsgId() {
        return msgId;
    }

    /**
     * No server timestamp is kept; the setter below ignores its value.
     */
    public Long getServerDateTimeMillis() {
        return null;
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

	public boolean isRealTime() {
		return false;
	}

	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
	}

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this,
                ToStringStyle.SHORT_PREFIX_STYLE);
        tsb.append("subscriptionId", subscriptionId);
        tsb.append("msgId", msgId);
        return tsb.toString();
    }
}
