/*
 * Routes traffic through a proxy by editing the telephony APN content provider. enableProxy copies
 * the currently preferred APN into a new row named MOBILIZE_APN that carries the proxy host and
 * port. It then makes that row the preferred one. Before switching, saveId records the previously
 * preferred id in the port column of a second row named BACKUP_APN. disableProxy reads that id
 * back through loadId, makes it preferred again and then deletes both rows. Every method reads
 * APN_TABLE_URI and APN_PREFER_URI when it is called, so a subclass that reassigns them redirects
 * all of this logic.
 */
package com.velledex.androidproxylib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class SQLite extends ProxyMethod {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SQLite.class.getName());
    private static final String REASON_NODEFAULT = "No default apn";

    /**
     * These fields are not final, so a subclass constructor can point every query in this class at
     * another provider.
     */
    protected Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
    protected Uri APN_PREFER_URI = Uri.parse("content://telephony/carriers/preferapn");
    /**
     * Row names matched by findAPN; when several rows share a name, only the first one returned is
     * ever used.
     */
    protected String MOBILIZE_APN = "mobolize";
    protected String BACKUP_APN = "moboback";

    /**
     * Returns true only when the provider reports a non-zero delete count; a zero count (no row
     * with that _id) or a SQLException gives false and is only logged.
     */
    protected boolean deleteAPN(Context context, int id) {
        boolean succeeded = false;
        ContentResolver cr = context.getContentResolver();
        try {
            int c = cr.delete(APN_TABLE_URI, "_id=" + id, null);
            if (c == 0) {
                Log.e("ProxyMethod", "Can't delete, ID not found: " + id);
            } else {
                Log.d("ProxyMethod", "Deleted APN: " + id);
                succeeded = true;
            }
        } catch (SQLException e) {
            Log.d("ProxyMethod", e.getMessage());
        }

        return succeeded;
    }

    @Override
    public ProxyResult disableProxy(Context context) {
        LOGGER.warn("disableProxy");
        ProxyResult result = new ProxyResult();
        // loadId gives -1 when there is no backup row or its port value is missing; that case
        // counts as success and the APN table is left untouched.
        int id = loadId(context);
        if (id == -1) {
            result.succeed("Proxy already set: ");
        } else if (!setDefaultAPN(context, id)) {
            result.Reason = "Proxy not set";
        } else {
            result.succeed("Proxy set: " + id);

            // Both rows are removed only after setDefaultAPN reported success; a failed delete is
            // logged, but the result stays successful.
            int mob = findAPN(context, MOBILIZE_APN);
            int bak = findAPN(context, BACKUP_APN);

            if (mob != -1 && !deleteAPN(context, mob)) {
                Log.e("ProxyMethod", "Can't delete Mobo APN");
            }

            if (bak != -1 && !deleteAPN(context, bak)) {
                Log.e("ProxyMethod", "Can't delete Backup APN");
            }
        }
        return result;
    }

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
        ProxyResult result = new ProxyResult();

        // The first column of the preferapn query is taken as the selected APN id; -1 means no APN
        // is preferred, so nothing is changed.
        int def = getFirstId(context, APN_PREFER_URI);
        if (def == -1) {
            result.Reason = REASON_NODEFAULT;
        } else {
            int mob = findAPN(context, MOBILIZE_APN);
            int bak = findAPN(context, BACKUP_APN);

            // If the proxy row is already preferred, there is nothing to do; if the backup row is
            // preferred, the call fails instead of recording that row's own id as the one to
            // restore.
            if (mob == def) {
                result.succeed("Proxy already set: " + mob);
            } else if (bak == def) {
                result.Reason = "Backup apn is selected: " + bak;
            } else if (!saveId(context, def)) {
                result.Reason = "Can't save old apn";
            } else {
                // The proxy row is created only when none exists; an existing MOBILIZE_APN row is
                // selected with the proxy and port it already holds.
                if (mob == -1) {
                    ContentValues row = getAPN(context, def);
                    if (row == null) {
                        result.Reason = "Can't get old apn";
                    } else {
                        // Nulling _id lets the provider assign a new id on insert; name, proxy and
                        // port are replaced, and every other column keeps the string value copied
                        // from the preferred row.
                        row.putNull("_id");
                        row.put("name", MOBILIZE_APN);
                        row.put("proxy", host);
                        row.put("port", port);

                        mob = insertAPN(context, row);
                        if (mob == -1) {
                            result.Reason = "Can't create mobolize apn";
                        } else {
                            Log.d("ProxyMethod", "Created mobolize APN " + mob);
                        }
                    }
                }

                // mob is still -1 here only when creation failed, and Reason was already set, so
                // no switch is attempted.
                if (mob != -1) {
                    if (!setDefaultAPN(context, mob)) {
                        result.Reason = "Proxy not set";
                    } else {
                        result.succeed("Proxy set: " + mob);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first column of the first row whose name matches, or -1; any exception is logged
     * and also yields -1, the same as finding no match.
     */
    protected int findAPN(Context context, String name) {
        Cursor cr = null;
        int id = -1;
        try {
            cr = context.getContentResolver().query(APN_TABLE_URI, null, "name=\"" + name + "\"", null, null);
            if (cr != null && cr.moveToFirst()) {
                id = cr.getInt(0);
            }
            return id;
        } catch (Exception e) {
            Log.e("ProxyMethod", e.getMessage(), e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return -1;
    }

    /**
     * Copies every column of the row with this _id into ContentValues as strings, or returns null
     * when no row matches; exceptions are not caught here and reach the caller.
     */
    protected ContentValues getAPN(Context context, int id) {
        ContentValues row = null;
        Cursor cr = null;
        try {
            cr = context.getContentResolver().query(APN_TABLE_URI, null, "_id=" + id, null, null);
            if (cr != null && cr.moveToFirst()) {
                row = new ContentValues();
                String[] columns = cr.getColumnNames();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], cr.getString(i));
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return row;
    }

    /**
     * Returns the first column of the first row at uri, or -1 when the cursor is null or empty;
     * used with APN_PREFER_URI to read the selected APN.
     */
    protected int getFirstId(Context context, Uri uri) {
        Cursor cr = null;
        try {
            cr = context.getContentResolver().query(uri, null, null, null, null);
            if (cr != null && cr.moveToFirst()) {
                return cr.getInt(0);
            }
            return -1;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

    }

    @Override
    public ProxyResult getProxy(Context context) {
        ProxyResult result = new ProxyResult();
        Cursor cr = null;
        try {
            cr = context.getContentResolver().query(APN_PREFER_URI, null, null, null, null);
            if (cr != null) {
                String[] columns = cr.getColumnNames();

                int nameColumn = findColumn(columns, "name");
                int apnColumn = findColumn(columns, "apn");
                int proxyColumn = findColumn(columns, "proxy");
                int portColumn = findColumn(columns, "port");

                if (nameColumn != -1 && apnColumn != -1 && proxyColumn != -1 && portColumn != -1) {
                    if (cr.moveToFirst()) {
                        result.succeed(cr.getInt(0) + "|" + cr.getString(nameColumn) + "|" + cr.getString(proxyColumn) + ":" + cr.getInt(portColumn));
                    }
                }
            }
        } catch (Exception e) {
            result.Reason = e.getMessage();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return result;
    }

    private int findColumn(String[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (name.equals(columns[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts the row, then queries the returned row URI to read its _id column; a null URI or a
     * SQLException gives -1.
     */
    protected int insertAPN(Context context, ContentValues row) {
        Cursor cr = null;
        int id;
        short temp;
        ContentResolver cr2 = context.getContentResolver();
        try {
            Uri u_result = cr2.insert(APN_TABLE_URI, row);
            if (u_result == null) {
                id = -1;
            } else {
                cr = cr2.query(u_result, null, null, null, null);
                int idx = cr.getColumnIndex("_id");
                cr.moveToFirst();
                temp = cr.getShort(idx);
                id = (int) temp;
            }
        } catch (SQLException e) {
            Log.e("ProxyMethod", e.getMessage());
            id = -1;
        }
        if (cr != null) {
            cr.close();
        }
        return id;
    }

    /**
     * Returns the id stored in the backup row, or -1 when there is no backup row or no usable
     * stored value.
     */
    protected int loadId(Context context) {
        int id;

        int n = findAPN(context, BACKUP_APN);
        if (n == -1) {
            id = -1;
        } else {
            // The backup APN keeps the id of the previous default APN in its port column
            ContentValues bckRow = getAPN(context, n);
            // getAPN stored the value as a string; getAsInteger parses it and gives null when the
            // value is null or not numeric.
            Integer oldId = bckRow.getAsInteger("port");
            if (oldId == null) {
                Log.e("ProxyMethod", "Old id not found");
                id = -1;
            } else {
                id = oldId;
            }
        }
        return id;
    }

    /**
     * Debug helper that logs every row at uri column by column, with a "*" line after each row.
     */
    protected void printAllUriContents(Context context, Uri uri) {
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uri, null, null, null, null);
            String[] columns = cur.getColumnNames();

            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                Log.d("ProxyMethod", "Row: " + cur.getPosition());
                for (int i = 0; i < columns.length; i++) {
                    Log.d("ProxyMethod", columns[i] + ": " + cur.getString(i));
                }
                Log.d("ProxyMethod", "*");
                cur.moveToNext();
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

    }

    /**
     * Records id in the backup row's port column: it updates the existing backup row, or creates a
     * new one by copying the row with that id.
     */
    protected boolean saveId(Context context, int id) {
        boolean succeeded = false;

        int bak = findAPN(context, BACKUP_APN);
        if (bak != -1) {
            int def = getFirstId(context, APN_PREFER_URI);
            // If the backup row is currently preferred, the preferred APN is first moved to id;
            // that outcome is only logged and does not affect the return value.
            if (def == bak) {
                if (setDefaultAPN(context, id)) {
                    Log.d("ProxyMethod", "Backup apn is default, setting temp apn: " + id);
                } else {
                    Log.e("ProxyMethod", "Can't set temp apn: " + id);
                }
            }

            int result = -1;
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("port", id);

            try {
                result = cr.update(APN_TABLE_URI, values, "_id=" + bak, null);
                // Only an update count of exactly one counts as success; a count above one is
                // neither logged nor treated as success.
                if (result == 0) {
                    Log.e("ProxyMethod", "Can't update backup apn: " + bak);
                } else if (result == 1) {
                    Log.d("ProxyMethod", "Backup apn updated with Id: " + id);
                    succeeded = true;
                }
            } catch (SQLException e) {
                Log.e("ProxyMethod", e.getMessage());
            }
        } else {
            // For example, saving id 7 copies row 7 into a new row named BACKUP_APN whose port is
            // 7.
            ContentValues row = getAPN(context, id);
            if (row == null) {
                Log.e("ProxyMethod", "Can't get old apn");
            } else {
                row.putNull("_id");
                row.put("name", BACKUP_APN);
                row.put("port", id);

                if ((bak = insertAPN(context, row)) != -1) {
                    succeeded = true;
                    Log.d("ProxyMethod", "Created backup APN " + bak);
                } else {
                    Log.e("ProxyMethod", "Can't create backup apn");
                }
            }
        }

        return succeeded;
    }

    /**
     * Writes apn_id to the preferapn URI and then queries it; true means only that the query
     * returned a cursor, since its rows are never checked, and a SQLException gives false.
     */
    protected boolean setDefaultAPN(Context context, int id) {
        boolean result = false;
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("apn_id", id);
        try {
            cr.update(APN_PREFER_URI, values, null, null);
            Cursor cur = cr.query(APN_PREFER_URI, new String[]{
                    "name",
                    "apn"
            }, "_id=" + id, null, null);
            if (cur != null) {
                result = true;
                cur.close();
            }
        } catch (SQLException e) {
            Log.e("ProxyMethod", e.getMessage());
        }
        return result;
    }
}
