/*
 * Matches a test path against one regular expression, subPath, compiled on the first isMatch call
 * and cached in subPathPattern for later calls. A null subPath matches every path, including a
 * null one. Subclasses can reach both fields directly.
 */
package com.velledex.common.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SubPathConfigAbstract
implements MoboConfigBase
{
    private static final long serialVersionUID = -1463682072646993042L;
    
    protected String subPath;
    protected Pattern subPathPattern;
    
    public String getSubPath()
    {
        return subPath;
    }
    
    public boolean isMatch(String subpathForTest, boolean useCaseInsensitiveMatching)
    {
        boolean result = false;
        
        if(subPath == null)
        {
            result = true;
        }
        else
        {
            if(subPathPattern == null)
            {
                // Double-checked compile, locking on the subPath string so concurrent first calls
                // compile only once; the case flag of the call that compiles is fixed into the
                // cached pattern, and later calls' flags are ignored.
                synchronized(subPath)
                {
                    if(subPathPattern == null)
                    {
                        try
                        {
                            subPathPattern = (useCaseInsensitiveMatching) ? Pattern.compile(subPath, Pattern.CASE_INSENSITIVE) : Pattern.compile(subPath);
                        }
                        catch(PatternSyntaxException thrown)
                        {
                            System.err.println("Invalid eventable path, skipping it: subpath=" + subpathForTest + " : " + thrown.getMessage());
                            // A bad expression returns false and leaves subPathPattern null, so
                            // every later call tries the compile again and fails the same way.
                            return result;
                        }
                    }
                }
            }
            
            if((subPathPattern != null) && (subpathForTest != null))
            {
                try
                {
                    Matcher m = subPathPattern.matcher(subpathForTest);
                    // matches() needs the whole path to match, not just a part of it; a null path
                    // gives false.
                    result = m.matches();
                }
                catch(Exception e)
                {
                    // A failed match counts as no match.
                }
            }
        }
        
        return result;
    }
    
    public void setSubPath(String subPath)
    {
        this.subPath = subPath;
    }
    
    public void validate()
    {
    }
}
