/*
 * Base for request-body parsers: subclasses call addNVPair while parsing, building a map from each
 * name to its values in arrival order. Callers read values by exact name, or get the list for a
 * key whose whole name matches a regex.
 */
package com.velledex.cache.util;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class PostBodyParser
{
    private final Map _nvPairs = new HashMap();

    protected void addNVPair(String name, String value)
    {
        // Values are HTML-escaped on entry and null stays null. & is replaced first so the later
        // entities are not escaped twice, e.g. Tom & "J" becomes Tom &amp; &quot;J&quot;.
        value = encodeEntities(value);
        // A repeated name appends to its existing list, so e.g. a=1 then a=2 gives [1, 2].
        List values = (List) _nvPairs.get(name);
        if (values == null)
        {
            values = new ArrayList();
        }
        values.add(value);
        _nvPairs.put(name, values);
    }

    protected String encodeEntities(String input)
    {
        String result = null;
        if (input != null)
        {
            result = input.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").
                replace("<","&lt;").replace(">","&gt;");
        }
        return result;
    }

    public Set getKeys()
    {
        // Returns the HashMap's live key view, not a copy.
        return _nvPairs.keySet();
    }

    public List getValue(String key)
    {
        // Returns null for a name that was never added.
        return (List) _nvPairs.get(key);
    }

    /**
     * Keys are scanned in HashMap order, so when several match, which list is returned is
     * unspecified; no match throws NotFoundException with the pattern text.
     */
    public List getValue(Pattern nameRegex) throws NotFoundException
    {
        for (Map.Entry entry : (Set<Map.Entry>) _nvPairs.entrySet())
        {
            if (nameRegex.matcher((CharSequence) entry.getKey()).matches())
            {
                return (List) entry.getValue();
            }
        }
        throw new NotFoundException(nameRegex.toString());
    }
}
