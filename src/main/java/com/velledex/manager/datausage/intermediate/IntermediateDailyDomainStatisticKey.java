/*
 * Map key that groups statistics by domain, normalized timestamp and connection type. The
 * constructor stores the timestamp after Utils.normalizeTimestamp, so raw times that normalize to
 * the same value produce equal keys. equals and hashCode use the same three fields and ignore the
 * connection subtype, so keys differing only in subtype are equal and their stats merge. equals
 * also requires the exact same class, so an instance of a subclass is never equal to an instance
 * of this class.
 */
package com.velledex.manager.datausage.intermediate;

import com.velledex.common.datausage.Utils;
import com.velverex.agent.messaging.model.ConnectionType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IntermediateDailyDomainStatisticKey {
    private final String _domain;
    private final long _timestamp;
    private final ConnectionType _connectionType;
    private final String _connectionSubType;

    public IntermediateDailyDomainStatisticKey(String domain, long timestamp, ConnectionType connectionType, String connectionSubType) {
        _domain = domain;
        _timestamp = Utils.normalizeTimestamp(timestamp);
        _connectionType = connectionType;
        _connectionSubType = connectionSubType;
    }

    public boolean equals(Object other) {
        boolean result = false;

        if (other != null) {
            if (other == this) {
                result = true;
            } else if (other.getClass() == this.getClass()) {
                IntermediateDailyDomainStatisticKey otherKey = (IntermediateDailyDomainStatisticKey)other;

                EqualsBuilder equalsBuilder = new EqualsBuilder().append(_domain, otherKey._domain)
                        .append(_timestamp, otherKey._timestamp)
                        .append(_connectionType, otherKey._connectionType);

                result = equalsBuilder.isEquals();
            }
        }

        return result;
    }

    public ConnectionType getConnectionType() {
        return _connectionType;
    }

    public String getDomain() {
        return _domain;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public String get_connectionSubType() {
        return _connectionSubType;
    }

    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(_domain)
                                          .append(_timestamp)
                                          .append(_connectionType)
                                          .toHashCode();
    }


}
