/*
 * Wraps a SharedPreferences editor and passes each call straight through to it. The one exception
 * is putLong, which refuses to write the two quota-related keys. Each put, remove and clear
 * returns the wrapper instead of the inner editor, so chained calls keep going through the check.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Set;

/**
 * This class is a wrapper class for Editor. It rejects writes to the calculated
 * values "max_server_quota" and "total_bytes_in_out_server", which are read only.
 * 
 *
 */
public class MobolizeEditor implements SharedPreferences.Editor{

    /**
     * All reads of staged changes and all commits happen on this inner editor.
     */
    private SharedPreferences.Editor editor;
    
    protected MobolizeEditor(Editor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public void apply() {
        editor.apply();
    }

    @Override
    public Editor clear() {
        editor.clear();
        // Returning this rather than the inner editor keeps later chained puts guarded.
        return this;
    }

    @Override
    public boolean commit() {
        return editor.commit();
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    @Override
    public Editor putFloat(String key, float value) {
        editor.putFloat(key, value);
        return this;
    }

    @Override
    public Editor putInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    @Override
    public Editor putLong(String key, long value) {
        // The comparison ignores case, so "MAX_SERVER_QUOTA" is rejected too. Only putLong checks
        // these keys.
        if ((key.equalsIgnoreCase("max_server_quota")) || 
                key.equalsIgnoreCase("total_bytes_in_out_server")){
            throw new IllegalArgumentException("the value for " + key + " is read only and cannot be changed");
        }else{
            editor.putLong(key, value);
        }
        
        return this;
    }

    @Override
    public Editor putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    @Override
    public Editor putStringSet(String key, Set<String> values) {
        editor.putStringSet(key, values);
        return this;
    }

    @Override
    public Editor remove(String key) {
        editor.remove(key);
        return this;
    }

}
