/*
 * Keeps a version string in the ECGMeasCompositeVersion table and lets callers read it, add it or
 * replace it. Each method opens the database through the base class, runs one statement and closes
 * the database in finally. Exceptions are printed and swallowed, so callers see an empty string or
 * an unchanged table instead.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ECGMeasCompositeVersionDataSource extends IHealthDataSource {

    private final String[] allColumns = { "MeasCompositeVersion" };

    public ECGMeasCompositeVersionDataSource(Context context) {
        super(context);
    }

    /**
     * Returns the first row's value with no ordering applied, so when several rows exist SQLite
     * decides which one is read. The empty default comes back when there are no rows or an error
     * occurs.
     */
    public String getLastVersions() {
        String strLastVersions = "";
        Cursor verCursor = null;
        try {
            super.open();
            verCursor = database.query
                    (
                            "ECGMeasCompositeVersion",
                            allColumns, null, null, null, null, null
                    );

            if (verCursor.getCount() > 0) {
                verCursor.moveToFirst();
                strLastVersions = getStringByColumnName(verCursor, "MeasCompositeVersion", "");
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
     * The parameter name is shared with the index-result version source, but the value goes into
     * MeasCompositeVersion. The method always inserts, so calling it again adds another row.
     */
    public void insert(String strIndexResultVersion) {
        try {
            super.open();
            ContentValues values = new ContentValues();

            values.put("MeasCompositeVersion", strIndexResultVersion);

            database.insert("ECGMeasCompositeVersion", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            super.close();
        }
    }

    /**
     * Changes only rows whose stored value is not the empty string. When the table has no such
     * row, nothing is written, so insert must be used first.
     */
    public void update(String strIndexResultVersion) {
        try {
            super.open();

            ContentValues values = new ContentValues();
            values.put("MeasCompositeVersion", strIndexResultVersion);
            database.update (
                    "ECGMeasCompositeVersion",
                    values,
                    "MeasCompositeVersion != ''",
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
