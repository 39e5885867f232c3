package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Keeps the heart-rate version in the ECGHRVersion table and answers whether a given version is
 * already stored. Each method opens the database through the base class and closes it in finally,
 * and errors are printed and swallowed.
 */
public class ECGHRVersionDataSource extends IHealthDataSource
{
    public ECGHRVersionDataSource(Context context)
    {
        super(context);
    }

    private final String[] allColumns = {"HRVersion"};

    /**
     * Returns true only when no row holds exactly this version. If the query fails it returns
     * false, the same answer as a match.
     */
    public boolean checkNeedDownload(String version)
    {
        Cursor cursor = null;

        boolean check = false;
        try
        {
            super.open();
            cursor = database.query("ECGHRVersion", allColumns, "HRVersion = ?", new String[]{version}, null, null, null);

            if(cursor.getCount() > 0)
            {
                check = false;
            }
            else
            {
                check = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }

            super.close();
        }
        return check;
    }

    /**
     * Returns HRVersion from the first row of an unordered query. It returns an empty string when
     * the table is empty or the query fails.
     */
    public String getLastVersions()
    {
        String HRVersion = "";
        Cursor cursor = null;
        try
        {
            super.open();
            cursor = database.query("ECGHRVersion", allColumns, null, null, null, null, null);
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                HRVersion = getStringByColumnName(cursor, "HRVersion", "");
            }
            else
            {
                HRVersion = "";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return HRVersion;
    }

    /**
     * Adds a row without checking the existing ones, so repeated calls leave several version rows.
     */
    public void insert(String HRVersion)
    {

        try
        {
            super.open();
            ContentValues values = new ContentValues();
            values.put("HRVersion", HRVersion);
            database.insert("ECGHRVersion", null, values);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Rewrites every row whose HRVersion is not empty. On an empty table nothing changes, so the
     * first version has to go through insert.
     */
    public void update(String HRVersion)
    {
        try
        {
            super.open();
            ContentValues values = new ContentValues();
            values.put("HRVersion", HRVersion);
            database.update("ECGHRVersion", values, "HRVersion != ''", null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }
}
