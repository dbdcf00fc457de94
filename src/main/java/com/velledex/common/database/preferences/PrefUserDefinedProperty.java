/*
 * Holds an immutable name and friendly name pair that can be serialized and used as a key in
 * hash-based collections. Equality and hash code both look at name alone, so two instances that
 * differ only in friendly name count as the same property, and a HashSet keeps whichever was added
 * first.
 */
package com.velledex.common.database.preferences;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents a user defined property that associates a given Name and FriendlyName.
 */
public class PrefUserDefinedProperty implements Serializable
{
    /**
     * Fixed so that serialized instances stay readable after compatible class changes; changing it
     * makes previously serialized data fail to deserialize.
     */
    private static final long serialVersionUID = -1188646165851788273L;

    private final String name;
    private final String friendlyName;

    /**
     * Skips validation and leaves both fields null; two such instances are equal and both hash to
     * 629 (17 × 37 + 0 under HashCodeBuilder's null handling).
     */
    public PrefUserDefinedProperty()
    {
        this.name = null;
        this.friendlyName = null;
    }

    public PrefUserDefinedProperty(String name, String friendlyName)
    {
        // Validate.notNull throws NullPointerException with this message, so any two-argument
        // instance has both fields non-null; empty strings are accepted.
        Validate.notNull(name, "Name cannot be null.");
        Validate.notNull(friendlyName, "FriendlyName cannot be null.");

        this.name = name;
        this.friendlyName = friendlyName;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean returnValue = false;

        if (obj != null)
        {
            if (obj == this)
            {
                returnValue = true;
            }
            else if (obj.getClass() == this.getClass())
            {
                PrefUserDefinedProperty userDefinedProperty = (PrefUserDefinedProperty)obj;

                returnValue = new EqualsBuilder()
                                .append(this.name, userDefinedProperty.name)
                                .isEquals();
            }
        }

        return returnValue;
    }

    public String getFriendlyName()
    {
        return this.friendlyName;
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).append(this.name).toHashCode();
    }

    @Override
    public String toString()
    {
        return "Name: " + "\"" + this.name + "\"" + "; FriendlyName: " + "\"" + this.friendlyName + "\"";
    }
}
