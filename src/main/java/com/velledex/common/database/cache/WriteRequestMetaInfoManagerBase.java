package com.velledex.common.database.cache;

/**
 * Holds the name constant for write request meta info managers
 */
public final class WriteRequestMetaInfoManagerBase
{
    /** A handle to name our write request meta info managers */
    public static final String NAME = "WriteRequestMetaInfoManager";
    
    /**
     * Disable the default constructor
     */
    private WriteRequestMetaInfoManagerBase()
    {
    }
}
