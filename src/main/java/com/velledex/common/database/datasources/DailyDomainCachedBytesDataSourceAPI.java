/*
 * Contract for the per-domain cached-bytes store: insert one record, sum cached bytes over a time
 * range with or without a connection-type filter, list every record, and delete them all.
 */
package com.velledex.common.database.datasources;

import com.velledex.common.database.exception.DBException;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.List;

public interface DailyDomainCachedBytesDataSourceAPI
{

    public abstract void create(String domain, long timestamp,
                                long bytesFromCache, ConnectionType connectionType) throws DBException;

    @SuppressWarnings("unchecked")
    public abstract List get(long startTime, long endTime) throws DBException;

    @SuppressWarnings("unchecked")
    public abstract List get(long startTime, long endTime,
                             ConnectionType connectionType) throws DBException;

    @SuppressWarnings("unchecked")
    public abstract List getAll() throws DBException;

    /**
     * Gives access to the open and transaction methods of the same store.
     */
    abstract DataSourceAPI getDataSource();

    public abstract void reset() throws DBException;

}
