package com.velledex.common.database.rows;

/**
 * Links the id of a response hash row to the request count that we've seen associated with that response id.
 */
public class ResponseHashRequestRow
{
    /**
     * Both values start at 0. There is no equals or hashCode, so rows compare by identity.
     */
    private long requestCount = 0;

    private long rowId = 0;

    public long getRequestCount()
    {
        return requestCount;
    }

    public long getRowId()
    {
        return rowId;
    }

    public void setRequestCount(long requestCount)
    {
        this.requestCount = requestCount;
    }

    public void setRowId(long rowId)
    {
        this.rowId = rowId;
    }
}
