/*
 * Supplies the intervals, in milliseconds, that decide when management console I/O is due.
 */
package com.velledex.manager.statistics;

public interface MmcIoIntervals {
    public long getDynamicCacheAllocationInterval();
    public long getManagementConsoleErrorInterval();
    public long getManagementConsoleRequestInterval();
    public long getMmcMinIntervalCellular();
}
