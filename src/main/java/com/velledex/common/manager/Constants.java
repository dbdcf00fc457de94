/*
 * Static settings: integer process exit codes and preference node paths, with both preference
 * nodes resolved under the user preferences root when the class loads.
 */
package com.velledex.common.manager;

import java.util.prefs.Preferences;

public class Constants {

    public static final int SYSEXIT_RVAL_ODB = 3;
    public static final int SYSEXIT_RVAL_OOM = 2; // Out of memory
    public static final String NATIVE_PREFS_NODE_BASE = "Software\\JavaSoft\\Prefs";
    public static final String NATIVE_PREFS_DISABLED = "Disabled";
    public static final String NATIVE_PREFS_NODE_SUBPATH = "\\com\\/Mobolize\\/Mobolize";
    /**
     * Removing every backslash leaves a slash-separated relative path, so node() opens that node,
     * or creates it if absent, beneath the user root.
     */
    public static final Preferences NATIVE_PREFS_NODE = Preferences.userRoot().node(
        NATIVE_PREFS_NODE_SUBPATH.replace("\\", ""));
    /**
     * Keeps the backslash form; only the node built below strips it, giving a child node named
     * SecurityZones under the node above.
     */
    public static final String NATIVE_PREFS_SECURITY_ZONES_SUBPATH =
        NATIVE_PREFS_NODE_SUBPATH + "\\/SecurityZones";
    public static final Preferences NATIVE_PREFS_SECURITY_ZONES_NODE = Preferences.userRoot().node(
        NATIVE_PREFS_SECURITY_ZONES_SUBPATH.replace("\\", ""));

}
