/*
 * Reads and writes temperature readings, plus a single sync version string, in the SQLite tables
 * defined by TemperatureDatabase, whose column-name constants are imported statically. Most
 * queries treat a row as live when its Stasue column is not 'D' or is NULL. They compare dates on
 * the first 10 characters of RecordTime and order by the first 16 characters, with Id as a
 * tie-breaker. getTemperatureRecord turns each full row into a TemperatureRecord and
 * getContentValues writes one back, so both must stay in step with the table columns. Rows whose
 * UpdateState is 1 are the ones reported as not yet uploaded.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;

import static tw.com.meldarix.wghserieslibrary.database.TemperatureDatabase.*;

public class TemperatureDao extends BaseDao
{
    public TemperatureDao(TemperatureDatabase temperatureDatabase)
    {
        super(temperatureDatabase);
    }

    /**
     * 取出最新的生理數值
     * @return 成功-最新的生理數值資料，失敗-null
     */
    public TemperatureRecord getLastTemperatureRecordByDate()
    {
        TemperatureRecord temperatureRecord = null;
        // The two OR terms need no parentheses only because they form the whole WHERE clause; when
        // adding another condition, wrap them as the other queries do.
        String selection = TEMPERATURE_STATUS + " != 'D' OR " + TEMPERATURE_STATUS + " IS NULL";
        // Sorting on the first 16 characters of RecordTime ignores anything after them, so
        // readings sharing that prefix tie and the higher Id wins. For Ids 7 and 9 with the same
        // prefix, 9 comes first and is the one returned.
        String sortOrder = " SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 16) DESC, " + TEMPERATURE_ID + " DESC";
        String limit = "1";

        // Limit "1" with the descending sort leaves at most one row; an empty table or a table
        // holding only 'D' rows leaves the cursor empty, and null is returned.
        Cursor temperatureCursor = getReadableDatabase().query(TEMPERATURE_TABLE, new String[]{"*"}, selection, null, null, null, sortOrder, limit);
        if(temperatureCursor.getCount() > 0)
        {
            temperatureCursor.moveToFirst();
            temperatureRecord = getTemperatureRecord(temperatureCursor);
        }
        temperatureCursor.close();
        return temperatureRecord;
    }

    public TemperatureRecord getTemperatureRecordByRecordId(int recordId)
    {
        // Unlike getLastTemperatureRecordByDate, an Id that matches no row yields this freshly
        // constructed record rather than null, so a null check cannot detect absence.
        TemperatureRecord temperatureRecord = new TemperatureRecord();
        String selection = TEMPERATURE_ID + " = ?";
        String[] selectionArgs = {String.valueOf(recordId)};
        String limit = "1";

        Cursor temperatureCursor = getReadableDatabase().query(TEMPERATURE_TABLE, new String[]{"*"}, selection, selectionArgs, null, null, null, limit);
        if(temperatureCursor.getCount() > 0)
        {
            temperatureCursor.moveToFirst();
            temperatureRecord = getTemperatureRecord(temperatureCursor);
        }
        temperatureCursor.close();
        return temperatureRecord;
    }

    /**
     * 依照日期與種類查詢生理數據資料(日用)
     * @param date 日期
     * @param type 種類
     */
    public TemperatureRecord[] getTemperatureRecordByDay(String date, int type)
    {
        TemperatureRecord[] temperatureRecord = null;
        // The status test is parenthesised so that both the day and the location conditions apply
        // to each branch of the OR. date is compared as text with the first 10 characters of
        // RecordTime, so it must be written in the same form; type is matched against the Location
        // column.
        String selection = "SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 10) = ? AND " + TEMPERATURE_LOCATION + " = ? AND (" + TEMPERATURE_STATUS + " != 'D' OR " + TEMPERATURE_STATUS + " IS NULL)";
        String[] selectionArgs = {date, String.valueOf(type)};
        String sortOrder = " SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 16) ASC, " + TEMPERATURE_ID + " ASC";

        Cursor temperatureCursor = getReadableDatabase().query(TEMPERATURE_TABLE, new String[]{"*"}, selection, selectionArgs, null, null, sortOrder);
        int dataCount = temperatureCursor.getCount();
        if(dataCount > 0)
        {
            temperatureRecord = new TemperatureRecord[dataCount];
            // Positions run from 0 to count minus one, in the ascending order above; when nothing
            // matches, the method returns null, not an empty array.
            for(int i = 0 ; i < dataCount ; i++)
            {
                temperatureCursor.moveToPosition(i);
                temperatureRecord[i] = getTemperatureRecord(temperatureCursor);
            }
        }
        temperatureCursor.close();
        return temperatureRecord;
    }

    /**
     * 依照起始與結束查詢生理數據資料(自定義)
     * @param startDate 起始日期
     * @param endDate 結束日期
     */
    public TemperatureRecord[] getTemperatureRecordByDate(String startDate, String endDate)
    {
        TemperatureRecord[] temperatureRecord = null;
        // BETWEEN is inclusive at both ends and compares text, so both bounds must share
        // RecordTime's leading form. Unlike getTemperatureRecordByDay, no location filter is
        // applied and no ORDER BY is given, so the query does not define the row order.
        String selection = "SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 10) BETWEEN ? AND ? AND (" + TEMPERATURE_STATUS + " != 'D' OR " + TEMPERATURE_STATUS + " IS NULL)";
        String[] selectionArgs = {startDate, endDate};

        Cursor temperatureCursor = getReadableDatabase().query(TEMPERATURE_TABLE, new String[]{"*"}, selection, selectionArgs, null, null, null);
        int dataCount = temperatureCursor.getCount();
        if(dataCount > 0)
        {
            temperatureRecord = new TemperatureRecord[dataCount];
            for(int i = 0 ; i < dataCount ; i++)
            {
                temperatureCursor.moveToPosition(i);
                temperatureRecord[i] = getTemperatureRecord(temperatureCursor);
            }
        }
        temperatureCursor.close();
        return temperatureRecord;
    }

    /**
     * 依照起始與結束查詢生理數據資料，並用日期做為群組(自定義)
     * @param startDate 起始日期
     * @param endDate 結束日期
     * @param type 種類
     */
    public TemperatureRecord[] getTemperatureRecordGroupByDate(String startDate, String endDate, int type)
    {
        TemperatureRecord[] temperatureRecord = null;
        String selection = "SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 10) BETWEEN ? AND ? AND " + TEMPERATURE_LOCATION + " = ? AND (" + TEMPERATURE_STATUS + " != 'D' OR " + TEMPERATURE_STATUS + " IS NULL)";
        String[] selectionArgs = {startDate, endDate, String.valueOf(type)};
        // Only these two aliased columns are selected, so the cursor has no Id or other fields.
        // That is why the loop below builds records by hand instead of calling
        // getTemperatureRecord. The aliases reuse the RecordTime and Value names so that the
        // column lookups find them.
        String[] colums = {"SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 10) AS " + TEMPERATURE_RECORD_TIME, "AVG(" + TEMPERATURE_VALUE + ") AS " + TEMPERATURE_VALUE};
        // Grouping yields one row per day: readings of 36.5 and 37.1 on the same day come back as
        // a single row whose Value is 36.8.
        String groupBy = "SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 10)";
        // RecordTime here names the alias holding the 10-character day, so days come back in
        // ascending text order.
        String sortOrder = TEMPERATURE_RECORD_TIME + " ASC";

        Cursor temperatureCursor = getReadableDatabase().query(TEMPERATURE_TABLE, colums, selection, selectionArgs, groupBy, null, sortOrder);
        int dataCount = temperatureCursor.getCount();
        if(dataCount > 0)
        {
            temperatureRecord = new TemperatureRecord[dataCount];
            for(int i = 0 ; i < dataCount ; i++)
            {
                temperatureCursor.moveToPosition(i);

                TemperatureRecord bloodSugarTempData = new TemperatureRecord();
                // Appending " 00:00:00" turns the grouped day back into a full time string. Fields
                // not set here keep the values the TemperatureRecord constructor gave them.
                bloodSugarTempData.setRecordTime(getStringByColumnName(temperatureCursor, TEMPERATURE_RECORD_TIME, "")+ " 00:00:00");
                bloodSugarTempData.setValue(getFloatByColumnName(temperatureCursor, TEMPERATURE_VALUE, 0f));
                temperatureRecord[i] = bloodSugarTempData;
            }
        }
        temperatureCursor.close();
        return temperatureRecord;
    }

    /**
     * 查詢所有生理數值資料
     * @return 存有所有生理數值資料的 ArrayList 物件
     */
    public ArrayList<TemperatureRecord> getAllTemperatureRecord()
    {
        // Null rather than an empty list is returned when no live row exists, so callers must
        // check for null before iterating.
        ArrayList<TemperatureRecord> temperatureRecords = null;
        String selection = TEMPERATURE_STATUS + " != 'D' OR " + TEMPERATURE_STATUS + " IS NULL";
        String sortOrder = " SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 16) DESC, " + TEMPERATURE_ID + " DESC";
        Cursor temperatureCursor = getReadableDatabase().query(TEMPERATURE_TABLE, new String[]{"*"}, selection, null, null, null, sortOrder);
        int dataCount = temperatureCursor.getCount();
        if(dataCount > 0)
        {
            temperatureRecords = new ArrayList<TemperatureRecord>();
            for(int i = 0 ; i < dataCount ; i++)
            {
                temperatureCursor.moveToPosition(i);
                temperatureRecords.add(getTemperatureRecord(temperatureCursor));
            }
        }
        temperatureCursor.close();
        return temperatureRecords;
    }

    /**
     * 查詢尚未上傳雲端的生理數值資料
     * @return TemperatureRecord 陣列
     */
    public TemperatureRecord[] getNotUploadTemperatureRecord()
    {
        TemperatureRecord[] temperatureRecords = null;
        // UpdateState 1 marks a row as pending upload. This query applies no status filter, so
        // rows whose Stasue is 'D' are returned as well.
        String selection = TEMPERATURE_UPDATE + " = ?";
        String[] selectionArgs = {"1"};
        // The sort uses the literal column name, which equals TEMPERATURE_RECORD_TIME, so renaming
        // that constant would not change this string. Rows are ordered by the full RecordTime
        // text, highest first.
        Cursor temperatureCursor =  getReadableDatabase().query(TEMPERATURE_TABLE, new String[]{"*"}, selection, selectionArgs, null, null, "RecordTime DESC");
        int dataCount = temperatureCursor.getCount();
        if(dataCount > 0)
        {
            temperatureRecords = new TemperatureRecord[dataCount];
            for(int i = 0 ; i < dataCount ; i++)
            {
                temperatureCursor.moveToPosition(i);
                temperatureRecords[i] = getTemperatureRecord(temperatureCursor);
            }
        }
        temperatureCursor.close();
        return temperatureRecords;
    }

    /**
     * 查詢尚未上傳雲端的生理數值資料筆數
     * @return 尚未上傳雲端的生理數值資料筆數
     */
    public int getNotUploadTemperatureRecordCount()
    {
        int dataCount = 0;
        // COUNT over Id yields exactly one row, so the getCount check only guards the read. Like
        // getNotUploadTemperatureRecord, this count includes rows whose status is 'D'.
        String sqlString = "SELECT COUNT(" + TEMPERATURE_ID + ") AS dataCount FROM " + TEMPERATURE_TABLE + " WHERE " + TEMPERATURE_UPDATE + " = ?";
        String[] selectionArgs = {"1"};
        Cursor temperatureCursor = getReadableDatabase().rawQuery(sqlString, selectionArgs);
        if(temperatureCursor.getCount() > 0)
        {
            temperatureCursor.moveToFirst();
            dataCount = getIntByColumnName(temperatureCursor, "dataCount", 0);
        }
        temperatureCursor.close();
        return dataCount;
    }

    /**
     * 查詢生理數值資料在指定日期區間的筆數
     * @param startDate 起始日期
     * @param endDate 結束日期
     */
    public int getTemperatureRecordCountByIntervalTime(String startDate, String endDate)
    {
        int dataCount = 0;
        // The >= and <= pair makes the range inclusive at both ends, matching the BETWEEN in
        // getTemperatureRecordByDate. For the same bounds, both methods therefore cover the same
        // live rows.
        String sqlString = "SELECT COUNT(" + TEMPERATURE_ID + ") AS dataCount FROM " + TEMPERATURE_TABLE + " WHERE SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 10) >= ? AND SUBSTR(" + TEMPERATURE_RECORD_TIME + ", 1, 10) <= ? AND (" + TEMPERATURE_STATUS + " != 'D' OR " + TEMPERATURE_STATUS + " IS NULL)";
        String[] selectionArgs = {startDate, endDate};
        Cursor temperatureCursor = getReadableDatabase().rawQuery(sqlString, selectionArgs);
        if(temperatureCursor.getCount() > 0)
        {
            temperatureCursor.moveToFirst();
            dataCount = getIntByColumnName(temperatureCursor, "dataCount", 0);
        }
        temperatureCursor.close();
        return dataCount;
    }

    /**
     * 新增生理數值資料
     * @param temperatureRecord TemperatureRecord 物件
     */
    public void insertTemperatureRecord(TemperatureRecord temperatureRecord)
    {
        // getContentValues leaves Id out when it is 0 or less, so a new record gets its key from
        // AUTOINCREMENT; a record carrying a positive Id is inserted with that key.
        getWritableDatabase().insert(TEMPERATURE_TABLE, null, getContentValues(temperatureRecord));
    }

    /**
     * 依照生理數值資料主鍵更新生理數值資料
     * @param temperatureRecord 包含生理數值資料的 TemperatureRecord 物件
     */
    public void updateTemperatureRecordByRecordId(TemperatureRecord temperatureRecord)
    {
        String whereClause = TEMPERATURE_ID + " = ?";
        // Every column, including Id itself, is overwritten from the object; a record whose Id is
        // 0 or less matches no row, and nothing changes.
        String[] whereArgs = {String.valueOf(temperatureRecord.getId())};
        getWritableDatabase().update(TEMPERATURE_TABLE, getContentValues(temperatureRecord), whereClause, whereArgs);
    }

    /**
     * 批次新增或更新生理數值資料 (by ServerId)
     * @param temperatureRecords 包含生理數值資料的 TemperatureRecord 物件 List
     * @return false when the batch was rolled back and nothing was saved
     */
    public boolean insertOrUpdateTemperatureRecordsByServerId(List<TemperatureRecord> temperatureRecords)
    {
        // Upserts each record by ServerId inside one transaction. An exception skips
        // setTransactionSuccessful, so endTransaction rolls back the whole batch. The exception is
        // printed and false is returned, so the caller can tell that nothing was saved.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectSql;
        String[] selectionArgs;
        Cursor cursor;
        String selection;
        int dataCount;
        db.beginTransaction();
        try
        {
            for (TemperatureRecord temperatureRecord: temperatureRecords)
            {
                selection = TEMPERATURE_SERVER_ID + " = ?";
                // The count is rerun for each record inside the open transaction. A row inserted
                // earlier in the same batch is therefore found and updated when a later record
                // carries the same ServerId.
                selectionArgs = new String[]{String.valueOf(temperatureRecord.getServerId())};
                dataCount = 0;
                selectSql = "SELECT COUNT(" + TEMPERATURE_ID + ") AS dataCount FROM " + TEMPERATURE_TABLE + " WHERE " + selection;

                cursor = db.rawQuery(selectSql, selectionArgs);
                if(cursor.getCount()>0)
                {
                    cursor.moveToFirst();
                    dataCount = getIntByColumnName(cursor, "dataCount", 0);
                }
                cursor.close();

                ContentValues contentValues = getContentValues(temperatureRecord);
                // When several stored rows share the ServerId, the update rewrites all of them. An
                // empty list commits an empty transaction and returns true.
                if(dataCount > 0)
                {
                    db.update(TEMPERATURE_TABLE, contentValues, TEMPERATURE_SERVER_ID + " = ?", new String[]{String.valueOf(temperatureRecord.getServerId())});
                }
                else
                {
                    db.insert(TEMPERATURE_TABLE, null, contentValues);
                }

            }
            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * 查詢上次更新版次
     */
    public String getTemperatureRecordLastVersion()
    {
        String version = "";
        // Only the cursor's first row is read; an empty version table yields the empty string.
        Cursor cursor = getWritableDatabase().query(TEMPERATURE_VERSION_TABLE, new String[]{"*"}, null, null, null, null, null);
        int dataCount = cursor.getCount();
        if(dataCount > 0 )
        {
            cursor.moveToFirst();
            version = getStringByColumnName(cursor, TEMPERATURE_VER, "");
        }
        cursor.close();
        return version;
    }

    /**
     * 新增或更新生理數值版次紀錄
     * @param version The version to be inserted or updated.
     */
    public void insertOrUpdateTemperatureVersion(String version)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TEMPERATURE_VER, version);
        boolean isRecordExist = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TEMPERATURE_VERSION_TABLE, new String[]{"*"}, null, null, null, null, null);
        // The table is meant to hold one row: when any row exists, matching rows are rewritten
        // instead of a second row being added; otherwise the first row is inserted.
        if (cursor.getCount()>0)
        {
            isRecordExist = true;
        }
        if (isRecordExist)
        {
            // The where clause limits the rewrite to rows whose Version is not the empty string.
            db.update(TEMPERATURE_VERSION_TABLE, contentValues,TEMPERATURE_VER + " != ''", null);
        }
        else
        {
            db.insert(TEMPERATURE_VERSION_TABLE, null, contentValues);
        }
        cursor.close();
    }

    /**
     * 刪除所有生理數值資料及版次紀錄
     */
    public void deleteAllTable()
    {
        SQLiteDatabase db = getWritableDatabase();
        // Both tables are emptied but kept, so the schema is unchanged. AUTOINCREMENT keeps its
        // sequence, so new Ids continue past the highest one used before.
        db.delete(TEMPERATURE_TABLE, null, null);
        db.delete(TEMPERATURE_VERSION_TABLE, null, null);
    }

    /**
     * 組合生理數值資料物件的 ContentValues 物件，用於資料新增或修改
     * @param temperatureRecord 生理數值資料物件
     * @return 生理數值資料物件的 ContentValues 物件
     */
    private ContentValues getContentValues(TemperatureRecord temperatureRecord)
    {
        ContentValues contentValues = new ContentValues();
        // Leaving Id out when it is 0 or less lets SQLite assign the key on insert; for an update,
        // the column is then not written at all.
        if(temperatureRecord.getId() > 0)
        {
            contentValues.put(TEMPERATURE_ID, temperatureRecord.getId());
        }
        contentValues.put(TEMPERATURE_RECORD_TIME, temperatureRecord.getRecordTime());
        contentValues.put(TEMPERATURE_VALUE, temperatureRecord.getValue());
        contentValues.put(TEMPERATURE_LOCATION, temperatureRecord.getLocation());
        contentValues.put(TEMPERATURE_UNIT, temperatureRecord.getUnit());
        contentValues.put(TEMPERATURE_MAC_ADDRESS, temperatureRecord.getMacAddress());
        contentValues.put(TEMPERATURE_DEVICE_TYPE, temperatureRecord.getDeviceType());
        contentValues.put(TEMPERATURE_AUTO, temperatureRecord.getAuto());
        contentValues.put(TEMPERATURE_MEMO, temperatureRecord.getMemo());
        contentValues.put(TEMPERATURE_SERVER_ID, temperatureRecord.getServerId());
        contentValues.put(TEMPERATURE_UPDATE, temperatureRecord.getUpdate());
        contentValues.put(TEMPERATURE_STATUS, temperatureRecord.getStatus());
        contentValues.put(TEMPERATURE_LAST_UPDATE, temperatureRecord.getLastUpdate());
        return contentValues;
    }

    /**
     * 從資料庫查詢的結果轉換為生理數值資料物件
     * @param cursor 資料庫查詢的結果
     * @return 生理數值資料物件
     */
    private TemperatureRecord getTemperatureRecord(Cursor cursor)
    {
        // Each field is read by column name, with -1 passed as the fallback for numbers and "" for
        // text. The cursor must already be on a row, which callers ensure with moveToFirst or
        // moveToPosition.
        TemperatureRecord temperatureRecord = new TemperatureRecord();
        temperatureRecord.setId(getIntByColumnName(cursor, TEMPERATURE_ID, -1));
        temperatureRecord.setRecordTime(getStringByColumnName(cursor, TEMPERATURE_RECORD_TIME, ""));
        temperatureRecord.setValue(getFloatByColumnName(cursor, TEMPERATURE_VALUE, -1f));
        temperatureRecord.setLocation(getIntByColumnName(cursor, TEMPERATURE_LOCATION, -1));
        temperatureRecord.setUnit(getIntByColumnName(cursor, TEMPERATURE_UNIT, -1));
        temperatureRecord.setMacAddress(getStringByColumnName(cursor, TEMPERATURE_MAC_ADDRESS, ""));
        temperatureRecord.setDeviceType(getStringByColumnName(cursor, TEMPERATURE_DEVICE_TYPE, ""));
        temperatureRecord.setAuto(getStringByColumnName(cursor, TEMPERATURE_AUTO, ""));
        temperatureRecord.setMemo(getStringByColumnName(cursor, TEMPERATURE_MEMO, ""));
        temperatureRecord.setServerId(getIntByColumnName(cursor, TEMPERATURE_SERVER_ID, -1));
        temperatureRecord.setUpdate(getIntByColumnName(cursor, TEMPERATURE_UPDATE, -1));
        temperatureRecord.setStatus(getStringByColumnName(cursor, TEMPERATURE_STATUS, ""));
        temperatureRecord.setLastUpdate(getStringByColumnName(cursor, TEMPERATURE_LAST_UPDATE, ""));
        return temperatureRecord;
    }
}
