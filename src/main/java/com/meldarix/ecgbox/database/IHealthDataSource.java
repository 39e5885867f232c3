/*
 * Base class for the data sources. It owns the SQLiteDatabase and IHealthSQLiteHelper that
 * subclasses query, and offers cursor readers that fall back to a default when a column is absent.
 * Subclasses call open before each operation and close after it. The constructor itself also opens
 * the database once.
 */
package com.meldarix.ecgbox.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class IHealthDataSource {
    protected SQLiteDatabase database;
    protected IHealthSQLiteHelper dbHelper;

    protected Context mContext;

    public IHealthDataSource(Context context) {
        dbHelper = new IHealthSQLiteHelper(context);
        open();

        mContext = context;
    }

    /**
     * Reassigns the database field on every call, so a subclass must call this before each use of
     * the field.
     */
    protected void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes both the database and the helper. After this, database refers to a closed handle
     * until open runs again.
     */
    protected void close() {
        database.close();
        dbHelper.close();
    }

    /**
     * Sets the shared DateFormatHelper.FORMAT to the device's current default time zone and then
     * formats the present moment. The time zone setting stays on that shared formatter for its
     * other users.
     */
    protected String getNowSystemTimeZone(){
        String strNowTime = "";

        Calendar mCalendar = Calendar.getInstance();
        TimeZone timeZone = mCalendar.getTimeZone();

        DateFormatHelper.FORMAT.setTimeZone(timeZone);
        strNowTime = DateFormatHelper.FORMAT.format(new Date());

        return strNowTime;
    }

    /**
     * Reads from the cursor's current row, so the caller must have moved the cursor onto a row
     * first. The default is returned only when the column is not in the cursor, not when the
     * stored value is NULL.
     */
    protected int getIntByColumnName(Cursor dataCursor, String columnName, int defaultValue)
    {
        int index = dataCursor.getColumnIndex(columnName);
        if (index < 0) {
            return defaultValue;
        }
        return dataCursor.getInt(index);
    }

    protected float getFloatByColumnName(Cursor dataCursor, String columnName, float defaultValue)
    {
        int index = dataCursor.getColumnIndex(columnName);
        if (index < 0) {
            return defaultValue;
        }
        return dataCursor.getFloat(index);
    }

    protected String getStringByColumnName(Cursor dataCursor, String columnName, String defaultValue)
    {
        int index = dataCursor.getColumnIndex(columnName);
        if (index < 0) {
            return defaultValue;
        }
        return dataCursor.getString(index);
    }

    protected byte[] getBlobByColumnName(Cursor dataCursor, String columnName, byte[] defaultValue)
    {
        int index = dataCursor.getColumnIndex(columnName);
        if (index < 0) {
            return defaultValue;
        }
        return dataCursor.getBlob(index);
    }
}
