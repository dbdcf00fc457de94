/*
 * Snapshots the grouping fields of a statistics row and compares them by value, so rows that agree
 * on all of them fall into one aggregate bucket; the row itself is not kept.
 */
package com.velledex.manager.statistics;

import com.velledex.common.database.rows.DomainStatisticRow;
import com.velverex.agent.messaging.model.ConnectionType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is a "logical" key for the statistics. It is comprised of the connection type,
 * connection subtype, tunnelling flag and operating mode.
 */
class MmcStatsAggregator$StatKey {

    /**
     * Creates a new instance of StatKey
     */
    public MmcStatsAggregator$StatKey(DomainStatisticRow stat) {
        _connectionType = stat.getConnectionType();
        _connectionSubType = stat.getConnectionSubType();
        _isTunnelled = stat.isTunnelled();
        _operatingMode = stat.getOperatingMode();

    }

    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj != null) {
            if (obj == this) {
                isEqual = true;
            } else if (obj.getClass() == getClass()) {
                MmcStatsAggregator$StatKey statKey = (MmcStatsAggregator$StatKey) obj;

                // EqualsBuilder treats two null fields as equal, so rows that both lack a subtype
                // or mode still group together.
                isEqual = new EqualsBuilder().
                   append( _connectionType, statKey._connectionType ).
                   append( _connectionSubType, statKey._connectionSubType ).
                   append( _isTunnelled, statKey._isTunnelled ).
                   append( _operatingMode, statKey._operatingMode ).isEquals();
            }
        }

        return isEqual;
    }

    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal keys always share a hash; 17
        // and 37 are the builder's initial value and multiplier.
        return new HashCodeBuilder(17, 37).append(_connectionType).append(_connectionSubType).append(_isTunnelled).append(_operatingMode).toHashCode();
    }

    private ConnectionType _connectionType;
    private String _connectionSubType;
    private boolean _isTunnelled;
    private String _operatingMode;
}
