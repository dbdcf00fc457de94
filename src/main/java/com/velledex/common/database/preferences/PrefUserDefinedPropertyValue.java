/*
 * Wraps a string value with the wall-clock time, in epoch milliseconds, at which the instance was
 * built; neither can change afterwards.
 */
package com.velledex.common.database.preferences;

import java.io.Serializable;

/**
 * Represents a value associated with a user defined property.
 */
@SuppressWarnings("serial")
public class PrefUserDefinedPropertyValue implements Serializable
{
    private final String value;
    private final long dateTimeMillis;

    public PrefUserDefinedPropertyValue(String value)
    {
        this.value = value;
        // Taken at construction, so it records creation time, not the time of any later use; value
        // itself may be null.
        this.dateTimeMillis = System.currentTimeMillis();
    }

    public long getDateTimeMillis()
    {
        return this.dateTimeMillis;
    }

    public String getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return "Value: " + "\"" + this.value + "\"" + "; DateTimeMillis: " + this.dateTimeMillis;
    }
}
