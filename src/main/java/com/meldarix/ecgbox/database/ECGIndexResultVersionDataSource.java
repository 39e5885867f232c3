/*
 * Keeps a version string in the ECGIndexResultVersion table and lets callers read it, add it or
 * replace it. Each method opens the database through the base class, runs one query, insert or
 * update, and closes the database again in finally, so no connection is held between calls.
 * Exceptions are printed and swallowed. Callers therefore see an empty result or an unchanged
 * table rather than an error.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ECGIndexResultVersionDataSource extends IHealthDataSource {

    private final String[] allColumns = { "IndexResultVersion" };

    public ECGIndexResultVersionDataSource(Context context) {
        super(context);
    }

    /**
     * Reads only the first row the query returns. No ordering is given, so if several rows exist,
     * SQLite decides which one comes first. Returns the empty default when the table has no rows
     * or the query throws.
     */
    public String getLastVersions() {
        String strLastVersions = "";
        Cursor verCursor = null;
        try {
            super.open();
            verCursor = database.query
                    (
                    "ECGIndexResultVersion",
                    allColumns, null, null, null, null, null
                    );

            if (verCursor.getCount() > 0) {
                verCursor.moveToFirst();
                strLastVersions = getStringByColumnName(verCursor, "IndexResultVersion", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (verCursor != null) verCursor.close();
            super.close();
        }

        return strLastVersions;
    }

    /**
     * Adds a new row and does not check whether one already exists, so calling it twice leaves two
     * rows.
     */
    public void insert(String strIndexResultVersion) {
        try {
            super.open();
            ContentValues values = new ContentValues();

            values.put("IndexResultVersion", strIndexResultVersion);

            database.insert("ECGIndexResultVersion", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            super.close();
        }
    }

    /**
     * Rewrites every row whose stored version is not the empty string. With no rows, or only
     * empty-string rows, nothing changes, so insert must have stored a value first.
     */
    public void update(String strIndexResultVersion) {
        try {
            super.open();

            ContentValues values = new ContentValues();
            values.put("IndexResultVersion", strIndexResultVersion);
            database.update (
                    "ECGIndexResultVersion",
                    values,
                    "IndexResultVersion != ''",
                    null
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            super.close();
        }
    }
}
