package com.velledex.common.database.rows;

public class RepeatResponsesByAccountRow
{
    /**
     * The account identifier
     */
    private int accountUid = 0;

    /**
     * The repeat cacheable response total
     */
    private long repeatResponseTotalBytes = 0;

    /**
     * The repeat cacheable response count
     */
    private long repeatResponseTotalCount = 0;

    /**
     * Equality depends on accountUid only; the byte and count totals are ignored. Any object that
     * is not this type, including null, falls back to Object.equals, which returns false here.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if (obj instanceof RepeatResponsesByAccountRow == false)
        {
            result = super.equals(obj);
        }
        else
        {
            // we know its the cast type so cast it.
            RepeatResponsesByAccountRow repeatResponsesByAccountRow = (RepeatResponsesByAccountRow) obj;

            if (repeatResponsesByAccountRow.getAccountUid() == getAccountUid())
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * @return the accountUid
     */
    public int getAccountUid()
    {
        return accountUid;
    }

    /**
     * @return the repeatResponseTotalBytes
     */
    public long getRepeatResponseTotalBytes()
    {
        return repeatResponseTotalBytes;
    }

    /**
     * @return the repeatResponseTotalCount
     */
    public long getRepeatResponseTotalCount()
    {
        return repeatResponseTotalCount;
    }

    @Override
    public int hashCode()
    {
        // Returns the uid itself (uid 42 hashes to 42), matching equals. Changing accountUid while
        // the row is stored in a HashSet or used as a HashMap key leaves it in the wrong bucket.
        return this.accountUid;
    }

    /**
     * @param accountUid
     *            the accountUid to set
     */
    public void setAccountUid(int accountUid)
    {
        this.accountUid = accountUid;
    }

    /**
     * @param repeatResponseTotalBytes
     *            the repeatResponseTotalBytes to set
     */
    public void setRepeatResponseTotalBytes(long repeatResponseTotalBytes)
    {
        this.repeatResponseTotalBytes = repeatResponseTotalBytes;
    }

    /**
     * @param repeatResponseTotalCount
     *            the repeatResponseTotalCount to set
     */
    public void setRepeatResponseTotalCount(long repeatResponseTotalCount)
    {
        this.repeatResponseTotalCount = repeatResponseTotalCount;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        // Prints accountUid under the label acctUid.
        builder.append("acctUid=").append(accountUid).append(", repeatResponseTotalBytes=")
            .append(repeatResponseTotalBytes).append(", repeatResponseTotalCount=").append(repeatResponseTotalCount);

        return builder.toString();
    }
}
