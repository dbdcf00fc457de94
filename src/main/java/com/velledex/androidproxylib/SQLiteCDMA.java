/*
 * Runs every SQLite APN operation against the CDMA APN provider by repointing both table URIs when
 * constructed.
 */
package com.velledex.androidproxylib;

import android.net.Uri;

public class SQLiteCDMA extends SQLite {
    public SQLiteCDMA() {
        APN_TABLE_URI = Uri.parse("content://cdmaapn/carriers");
        APN_PREFER_URI = Uri.parse("content://cdmaapn/carriers/preferapn");
    }
}
