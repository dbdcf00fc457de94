package com.velledex.utilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a Version string (ie 1.4.3), as defined by multiple numeric levels of increasing precision..<br/>
 * DottedNumbers are stored in an array, and may have arbitrarily large numbers of levels.<br/><br/>
 * This class implements a method to tell whether another version is newer.
 */
public class DottedVersion
        extends ArrayList
{
    private static final long serialVersionUID = -8603008314274703629L;

    /**
     * Creates a Dotted Version number, typically: x.y.z
     *
     * @param versionString version in the "." separated notation (x.y.z)
     *
     * @throws ParseException in case of invalid version string, or bad numeric value.
     */
    public DottedVersion(String versionString)
            throws ParseException
    {
        // Empty parts become 0, so "1..2" is 1.0.2 and ".5" is 0.5. Trailing dots are dropped by
        // split, so "1.2." is 1.2. Parts such as "1a" throw, with the part index as the error
        // offset.
        String[] parts = versionString.split("\\.");
        for (int i = 0; i < parts.length; ++i)
        {
            if (parts[i].length() == 0)
            {
                add(0);
            }
            else
            {
                try
                {
                    add(Integer.parseInt(parts[i]));
                }
                catch (NumberFormatException e)
                {
                    throw new ParseException("Bad version part: " + parts[i], i);
                }
            }
        }
    }


    /**
     * Compares this version with another one (passed as argument).
     *
     * @param other the other version to compare to.
     *
     * @return true if this version object is newer than the other.
     */
    public boolean isNewer(DottedVersion other)
    {
        // Looping to the longer size makes get(i) run past the shorter list. The
        // IndexOutOfBoundsException signals that all common parts were equal. Example: 1.2.0
        // counts as newer than 1.2, but 1.2 is not newer than 1.2.0.
        try
        {
            int compLength = Math.max(this.size(), other.size());

            for (int i = 0; i < compLength; ++i)
            {
                // Parts compare numerically, so 1.10 is newer than 1.9.
                if ((Integer) this.get(i) > (Integer) other.get(i))
                {
                    return true;
                }
                else if ((Integer) this.get(i) < (Integer) other.get(i))
                {
                    return false;
                }
            }
            return false; // same values
        }
        catch (IndexOutOfBoundsException e)
        {
            // if we're down here, one of the arrays ended and all previous elements were equal.
            // (otherwise, we should have returned already)
            // if this object has more entries than other, then this one is considered newer.
            return (size() > other.size());
        }
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = iterator(); it.hasNext(); )
        {
            Object obj = it.next();
            sb.append(obj);
            if (it.hasNext())
            {
                sb.append(".");
            }
        }
        return sb.toString();
    }
}
