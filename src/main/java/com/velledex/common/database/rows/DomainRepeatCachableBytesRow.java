package com.velledex.common.database.rows;

/**
 * Mutable bean. repeatBytes starts at 0 and domain is null until set. There is no equals or
 * hashCode.
 */
public class DomainRepeatCachableBytesRow
{
    /**
     * The domain 
     */
    private String domain;

    /**
     * The total bytes of responses flagged as repeat cachable
     * for a given domain
     */
    private long repeatBytes = 0L;

    public String getDomain()
    {
        return domain;
    }

    public long getRepeatBytes()
    {
        return repeatBytes;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setRepeatBytes(long repeatBytes)
    {
        this.repeatBytes = repeatBytes;
    }
}
