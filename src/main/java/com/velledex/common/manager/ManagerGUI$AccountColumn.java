/*
 * Columns of an account table, each with a header label, the name of an accessor to read the value
 * (null where there is none) and a width. The widths are fixed when the enum loads.
 */
package com.velledex.common.manager;

import com.velledex.utilities.DebugHelper;

public enum ManagerGUI$AccountColumn {
    /**
     * UID is 80 wide only in debug or admin mode, else 0, as is USER_DISABLEABLE; USERNAME takes
     * the two-argument constructor, so "User" (4 characters) gets 4 × 10 = 40.
     */
    IS_ENABLED("On", "isEnabled", 30), URL("Name/URL", "getUrl", 200), USERNAME("User", "getUser"), CONNECTIVITY("Up?", null, 35), TYPE("App Type",
            "getAppType", 60), SYNC_NEXT("Next Sync", "getSyncTimeNext", 140), SYNC_LAST("Last Sync", "getSyncTimeLast", 160), CACHE_USAGE("Cache usage", null,
            140), UID("UID", "getUid", DebugHelper.IS_DEBUG || DebugHelper.IS_ADMIN_MODE ? 80 : 0), USER_DISABLEABLE("UserDisableable", "isUserDisableable", 0);

    public final String _name;
    /**
     * Null for CONNECTIVITY and CACHE_USAGE, so any code that reads values through this name must
     * handle a missing accessor.
     */
    public final String _field;
    public final int _width;

    /**
     * Derives the width as ten per label character.
     */
    private ManagerGUI$AccountColumn(String name, String field) {
        this(name, field, name.length() * 10);
    }

    private ManagerGUI$AccountColumn(String name, String field, int width) {
        this._name = name;
        this._field = field;
        this._width = width;
    }
}
