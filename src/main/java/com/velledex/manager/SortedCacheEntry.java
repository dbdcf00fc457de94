/*
 * Holds a cache file's base name, length and modification time as read at construction, so later
 * changes to the file are not reflected in it.
 */
package com.velledex.manager;

import com.velledex.utilities.FileHelper;

import java.io.File;

class SortedCacheEntry {
    String _key;
    long _size;
    long _timestamp;

    public SortedCacheEntry(File file) {
        _key = FileHelper.getBaseName(file);
        _size = file.length();
        _timestamp = file.lastModified();
    }

    public String getKey() {
        return _key;
    }

    public long getSize() {
        return _size;
    }

    public long getTimestamp() {
        return _timestamp;
    }
}
