/*
 * Filters directory entries for one cache key: it accepts names that start with the key, and the
 * file that the key's map file points to. The constructor resolves that target once through
 * CacheMapFile.dereference in the given directory. If resolving fails for any reason, only prefix
 * matching remains.
 */
package com.velledex.manager.utilities;

import com.velledex.common.database.cache.CacheMapFile;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;
import java.io.FilenameFilter;

public class CachedFilesetFilter implements FilenameFilter {

  private String _mappedFile = null;
  private final String _key;
  
  public CachedFilesetFilter(String myKey, File fileSet) {
    
    _key = myKey;
    
    // Every Throwable is caught, which leaves _mappedFile null rather than failing construction.
    try {
      _mappedFile = findMappedFilename(myKey, fileSet);           
    }
    catch (Throwable t) {
      //-- Ignore exceptions - without a mapped file only the key prefix is matched
    }
  }
  
/*******************************************************************************
 * PRIVATE METHODS                                                             *
 ******************************************************************************/
  
  private String findMappedFilename(String keyFilename, File cacheDir) 
  throws NotFoundException {
    
    // The map file is located from the key name and the directory's path string; dereference may
    // throw NotFoundException, which the constructor absorbs.
    CacheMapFile keyFile = new CacheMapFile(keyFilename, cacheDir.toString());
    String actualFilename = keyFile.dereference();

    return actualFilename; 
  }
  
  private boolean isMappedFile(String fileName) {
    // Returns false when no target was resolved. The match ignores case, while the key-prefix test
    // in accept is case-sensitive.
    return (_mappedFile != null && _mappedFile.equalsIgnoreCase(fileName));
  }

/*******************************************************************************
 * PUBLIC METHODS                                                              *
 ******************************************************************************/
  @Override
  public boolean accept(File dir, String name) {

    //-- Could be a map to the actual file, or
    //-- could be mapped to a map file (so start with the key)
    return name.startsWith(_key) || isMappedFile(name);
    
  }

}
