package com.velledex.common.database.datasources;

import com.velledex.common.database.exception.DBException;

/**
 * Call order for writes is beginTransaction, the writes, setTransactionSuccessful, then
 * endTransaction. Ending without marking success rolls the transaction back.
 */
public interface DataSourceAPI {

    /**
     * Start communication with the database.
     * <p>
     * A failure to open the writable database is reported as
     * {@code DBException}.
     */
    void open() throws DBException;

    /**
     * Since it is possible this may be called without open() being called,
     * allow this to silently handle it
     */
    void close();

    /**
     * Begins a transaction on the writable database.
     *
     * @see #setTransactionSuccessful()
     * @see #endTransaction()
     */
    void beginTransaction();

    /**
     * 
     * @see #beginTransaction()
     */
    void setTransactionSuccessful();

    /**
     * 
     * @see #beginTransaction()
     */
    void endTransaction();

}
