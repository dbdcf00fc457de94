/*
 * Mutable holder for one day's cached-byte total for a domain and connection type, filled through
 * setters and read through getters.
 */
package com.velledex.common.database.rows;

import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Date;

public class DailyDomainCachedBytesRow
{
    /**
     * The date
     */
    private long date;

    /**
     * The domain 
     */
    private String domain;

    private ConnectionType connectionType;

    /**
     * The total bytes from cache for that day
     */
    private long bytesFromCache;

    public long getBytesFromCache()
    {
        return bytesFromCache;
    }

    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    public long getDate()
    {
        return date;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setBytesFromCache(long bytesFromCache)
    {
        this.bytesFromCache = bytesFromCache;
    }

    public void setConnectionType(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Treats date as epoch milliseconds and formats it in the JVM default time zone; domain
        // and connectionType are left out, so rows for different domains can print identically.
        builder.append("date=").append(new Date(date).toString()).append(", bytesFromCache=").append(bytesFromCache);
        return builder.toString();
    }
}
