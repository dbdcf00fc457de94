/*
 * Supplies scheduling intervals: the error interval lives in a volatile field set by the
 * constructor or setter, while the other three are read from the global configuration on every
 * call, so configuration changes show up without rebuilding this object.
 */
package com.velledex.manager.statistics;

import com.velledex.common.config.MoboConfigInstance;

public class DefaultMmcIoIntervals implements MmcIoIntervals {
    private volatile long managementConsoleErrorInterval;

    public DefaultMmcIoIntervals(final long managementConsoleErrorInterval) {
        super();
        this.managementConsoleErrorInterval = managementConsoleErrorInterval;
    }

    @Override
    public long getDynamicCacheAllocationInterval() {
        return MoboConfigInstance.get().getGlobal().getDynamicCacheAllocationInterval();
    }

    @Override
    public long getManagementConsoleErrorInterval() {
        return managementConsoleErrorInterval;
    }

    @Override
    public long getManagementConsoleRequestInterval() {
        return MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval();
    }

    @Override
    public long getMmcMinIntervalCellular() {
        // Unlike the other configured intervals this one is scaled by 1000, e.g. a configured 60
        // is returned as 60000.
        return MoboConfigInstance.get().getGlobal().getMmcMinIntervalCellular() * 1000L;
    }

    public void setManagementConsoleErrorInterval(long managementConsoleErrorInterval) {
        this.managementConsoleErrorInterval = managementConsoleErrorInterval;
    }
}
