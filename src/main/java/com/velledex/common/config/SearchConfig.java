/*
 * Decides whether an item string passes a filter built from two lists of regular expressions,
 * excludes and includes. isItemIncluded asks the two private getters for compiled patterns. Each
 * getter compiles its string list on first need into a cached Pattern array, and recompiles it
 * only when the requested case sensitivity differs from the cached one. Exclude patterns are tried
 * first and any full match rejects the item; only then are include patterns consulted.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;

public class SearchConfig implements MoboConfigBase
{
    private static final long serialVersionUID = 7265007065615698343L;
    
    private String[] filterExcludes;
    private String[] filterIncludes;
    
    /**
     * Compiled forms of the two string arrays, filled by the getters below and null until first
     * use.
     */
    private Pattern[] filterExcludePatterns;
    private Pattern[] filterIncludePatterns;
    
    /**
     * Compiles the exclude strings on the first call that finds them set, and returns that
     * cached array on later calls unless the case flag differs, in which case they are compiled
     * again. Returns null when no excludes are configured.
     */
    private Pattern[] getFilterExcludePatterns(boolean caseInsensitive)
    {
        Pattern[] result;
        
        // Recompile when nothing is cached yet, or when the case-insensitive flag on the first
        // cached pattern differs from the one requested; checking one pattern is enough because
        // the loop compiles all of them with the same flag.
        if((filterExcludes != null) && ((filterExcludePatterns == null) || ((filterExcludePatterns.length > 0) && (((filterExcludePatterns[0].flags() & Pattern.CASE_INSENSITIVE) != 0) != caseInsensitive))))
        {
            filterExcludePatterns = new Pattern[filterExcludes.length];
            
            for(int filterLctr = 0; filterLctr < filterExcludes.length; filterLctr++)
            {
                filterExcludePatterns[filterLctr] = (caseInsensitive) ? Pattern.compile(filterExcludes[filterLctr], Pattern.CASE_INSENSITIVE) : Pattern.compile(filterExcludes[filterLctr]);
            }
        }
        
        result = filterExcludePatterns;
        
        return result;
    }
    
    /**
     * Works like getFilterExcludePatterns on the include list: compiled on first need, recompiled
     * when the case flag changes, and null when no includes are configured.
     */
    private Pattern[] getFilterIncludePatterns(boolean caseInsensitive)
    {
        Pattern[] result;
        
        if((filterIncludes != null) && ((filterIncludePatterns == null) || ((filterIncludePatterns.length > 0) && (((filterIncludePatterns[0].flags() & Pattern.CASE_INSENSITIVE) != 0) != caseInsensitive))))
        {
            filterIncludePatterns = new Pattern[filterIncludes.length];
            
            for(int filterLctr = 0; filterLctr < filterIncludes.length; filterLctr++)
            {
                filterIncludePatterns[filterLctr] = (caseInsensitive) ? Pattern.compile(filterIncludes[filterLctr], Pattern.CASE_INSENSITIVE) : Pattern.compile(filterIncludes[filterLctr]);
            }
        }
        
        result = filterIncludePatterns;
        
        return result;
    }
    
    public String[] getFilterExcludes()
    {
        return filterExcludes;
    }
    
    public String[] getFilterIncludes()
    {
        return filterIncludes;
    }
    
    /**
     * Matching uses the whole string. For excludes {"tmp.*"} and includes {".*\\.jpg"}: "tmp1.jpg"
     * is rejected by the exclude before includes are looked at, "a.jpg" is accepted, and "a.png"
     * is rejected because no include matches.
     */
    public boolean isItemIncluded(String itemChksum, boolean caseInsensitive)
    {
        boolean result = false;
        
        Pattern[] filterExcludePatterns = getFilterExcludePatterns(caseInsensitive);
        
        if(filterExcludePatterns != null)
        {
            for(Pattern pattern : filterExcludePatterns)
            {
                if(pattern.matcher(itemChksum).matches())
                {
                    return false;
                }
            }
        }
        
        Pattern[] filterIncludePatterns = getFilterIncludePatterns(caseInsensitive);
        
        // A null include list accepts everything that survived the excludes, but an empty include
        // array compiles to an empty, non-null array, so result stays false and every item is
        // rejected.
        if(filterIncludePatterns != null)
        {
            for(Pattern pattern : filterIncludePatterns)
            {
                if(pattern.matcher(itemChksum).matches())
                {
                    result = true;
                    break;
                }
            }
        }
        else
        {
            result = true;
        }
        
        return result;
    }
    
    public void setFilterExcludes(String[] filterExcludes)
    {
        this.filterExcludes = filterExcludes;
    }
    
    public void setFilterIncludes(String[] filterIncludes)
    {
        this.filterIncludes = filterIncludes;
    }
    
    public void validate()
    {
    }
}
