/*
 * Base for table access objects: it keeps one SQLiteOpenHelper and hands subclasses readable or
 * writable databases from it. Its typed getters read a column by name from the cursor's current
 * row and return the caller's default when the column is not in the result set, so subclasses can
 * map rows without looking up indexes themselves.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 資料表的基礎資料存取物件
 */
public abstract class BaseDao {
    private final SQLiteOpenHelper dbHelper;

    public BaseDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    protected SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    protected int getIntByColumnName(Cursor cursor, String columnName, int defValue) {
        int index = cursor.getColumnIndex(columnName);

        // getColumnIndex returns -1 for an absent column; the default covers only that case, not a
        // column that is present but holds SQL NULL.
        return index < 0 ? defValue : cursor.getInt(index);
    }

    protected long getLongByColumnName(Cursor cursor, String columnName, long defValue) {
        int index = cursor.getColumnIndex(columnName);

        return index < 0 ? defValue : cursor.getLong(index);
    }

    protected float getFloatByColumnName(Cursor cursor, String columnName, float defValue) {
        int index = cursor.getColumnIndex(columnName);

        return index < 0 ? defValue : cursor.getFloat(index);
    }

    protected String getStringByColumnName(Cursor cursor, String columnName, String defValue) {
        int index = cursor.getColumnIndex(columnName);

        // Unlike the numeric getters, a present NULL value comes back as null here rather than as
        // defValue.
        return index < 0 ? defValue : cursor.getString(index);
    }

    protected byte[] getBlobByColumnName(Cursor cursor, String columnName, byte[] defValue) {
        int index = cursor.getColumnIndex(columnName);

        return index < 0 ? defValue : cursor.getBlob(index);
    }
}
