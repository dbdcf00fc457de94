package com.velledex.cache.protocol;

/**
 * HandleDatafileExtensionResponse indicates whether the datafile name
 * already exists in the cache, and contains the new datafile name.
 *
 */
public class HandleDatafileExtensionResponse 
{
    /** the datafile name */
    private final String _datafileName;
    
    /** indicates if the datafile already exists in the cache 
     * */ 
    private final boolean _datafileExists;

    /**
     * constructor for HandleDatafileExtensionResponse
     * 
     * @param datafileName the datafile name
     * @param datafileExists true if the datafileName already exists in the 
     *      cache, false otherwise
     */
    public HandleDatafileExtensionResponse
    (String datafileName, boolean datafileExists)
    {
        _datafileName = datafileName;
        _datafileExists = datafileExists;
    }
    
    /**
     * Builds a new datafile name from the given file name: its extension, if
     * it has one, is replaced with the given extension, otherwise the given
     * extension is appended.
     *
     * @param origFileName the original file name
     * @param origFileNameExt the extension to put on the file name
     * @return the new datafile name
     */
    public static String makeNewDatafileName
    (String origFileName, String origFileNameExt)
    {
        // If either argument is null, the file name is returned unchanged.
        String newDatafileName = origFileName;
        if (origFileName != null && origFileNameExt != null)
        {
            // Only the text after the last dot is replaced, e.g. "report.doc","docx" gives
            // "report.docx" and "archive.tar.gz","zip" gives "archive.tar.zip".
            int dotIdx = origFileName.lastIndexOf('.');
            if (dotIdx != -1)
            {
                newDatafileName = origFileName.substring(0,dotIdx);
            }

            // With no dot the extension is appended, e.g. "readme","txt" gives "readme.txt".
            newDatafileName += "." + origFileNameExt;
        }
        
        return newDatafileName;
    }
    
    /**
     * Returns true if the datafile result already exists.
     * @return true if the datafile result already exists. Otherwise returns false
     */
    public boolean getDatafileExists()
    {
        return _datafileExists;
    }
    
    /**
     * Returns the name for the datafile.
     * @return The name for the datafile
     */
    public String getDatafileName()
    {
        return _datafileName;
    }
}
