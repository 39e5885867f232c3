/*
 * Reads and writes the Blood_Glucose table for BloodGlucoseData records. Every public method holds
 * the "DB_LOCK" monitor; because identical string literals are interned, that is one shared object
 * wherever the same literal is used in the program. Writes build rows with getContentValues and
 * reads map each row with getBloodGlucoseData, so column names must match in both. Date-range and
 * newest queries hide rows whose glu_Status is 'D', while record-id and not-uploaded queries do
 * not. Array-returning methods return null, not an empty array, when nothing matches.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

/**
 * Blood_Glucose(血糖記錄)資料表的資料存取物件
 */
public class BloodGlucoseDao extends BaseDao {
    public BloodGlucoseDao(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * 刪除資料表的所有資料
     */
    public void deleteTable() {
        synchronized ("DB_LOCK") {
            // 刪除blood_glucose(血糖值)資料表的所有資料
            SQLiteDatabase db = getWritableDatabase();
            // A null where clause deletes every row in the table.
            db.delete("Blood_Glucose", null, null);
        }
    }

    public void insertBloodGlucoseRecord(BloodGlucoseData data) {
        synchronized ("DB_LOCK") {
            // 新增blood_glucose(血糖值)資料表資料
            SQLiteDatabase db = getWritableDatabase();
            db.insert("Blood_Glucose", null, getContentValues(data));
        }
    }

    public void updateBloodGlucoseRecordByRecordId(BloodGlucoseData data) {
        synchronized ("DB_LOCK") {
            // 更新blood_glucose(血糖值ID)資料表資料
            SQLiteDatabase db = getWritableDatabase();
            // The row is located by its local record id; getContentValues also writes that id back
            // into the row when it is positive.
            db.update("Blood_Glucose", getContentValues(data), "glu_GLURecordId = ?", new String[]{String.valueOf(data.getRecordId())});
        }
    }

    /**
     * Inserts one record, or updates the record with the same server id.
     * @return false when the record was not saved
     */
    public boolean insertOrUpdateBloodGlucoseRecordByServerId(BloodGlucoseData data) {
        // Delegates to the batch version so one record gets the same transaction and error
        // handling.
        return insertOrUpdateBloodGlucoseRecordsByServerId(Collections.singletonList(data));
    }

    /**
     * Upserts keyed on the pair (userId, serverId): each record is counted first, then updated in
     * place if found or inserted otherwise, all in one transaction. An empty list commits nothing
     * and returns true.
     */
    public boolean insertOrUpdateBloodGlucoseRecordsByServerId(List<BloodGlucoseData> dataList) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // If setTransactionSuccessful is not reached, endTransaction rolls back. An exception
            // on any record therefore discards the whole batch; it is printed and false is returned.
            db.beginTransaction();

            try {
                for (BloodGlucoseData data : dataList) {
                    // 查詢此血糖記錄要新增還是要修改
                    Cursor cursor = db.rawQuery("SELECT COUNT(glu_GLURecordId) AS dataCount" +
                                    " FROM Blood_Glucose" +
                                    " WHERE glu_UserId = ? AND glu_ServerId = ?",
                            new String[]{String.valueOf(data.getUserId()), String.valueOf(data.getServerId())});

                    // 此血糖記錄是否存在(dataCount > 0 表示此血糖記錄存在)
                    int dataCount = 0;
                    // A COUNT query always returns one row, so with no match dataCount reads 0 and
                    // the record is inserted.
                    if (cursor.getCount() > 0) {
                        // 取此血糖記錄的筆數
                        cursor.moveToFirst();
                        dataCount = getIntByColumnName(cursor, "dataCount", 0);
                    }
                    // Cursor用完後要關閉
                    cursor.close();

                    ContentValues values = getContentValues(data);
                    // If several rows share the pair, the update rewrites all of them with the
                    // same values.
                    if (dataCount > 0) {
                        // 修改此血糖記錄的資料
                        db.update("Blood_Glucose", values, "glu_UserId = ? AND glu_ServerId = ?", new String[]{String.valueOf(data.getUserId()), String.valueOf(data.getServerId())});
                    } else {
                        // 新增此血糖記錄的資料
                        db.insert("Blood_Glucose", null, values);
                    }
                }
                // Reached only after every record was written, so a partial batch never commits.
                db.setTransactionSuccessful();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 由量測時段取得血糖記錄(查詢指定區間的血糖記錄)
     *
     * @param userId     User ID
     * @param typeIds    血糖記錄類型的ID們
     * @param getNewData 是否只取得各區間的各分類最新資料
     * @param startDate  查詢區間起始日期
     * @param endDate    查詢區間最後日期
     * @return 血糖記錄(BloodGlucoseData 陣列)
     */
    public BloodGlucoseData[] getBloodGlucoseRecordByIntervalTimeByTypeId(int userId, String typeIds, boolean getNewData, String startDate, String endDate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String querySql;
            String[] queryArgs;

            // Keeps one record per day: the subquery takes the latest glu_Date per day for the
            // given measure period, and the join returns the rows carrying that exact glu_Date.
            // For example, readings at 08:00 and 12:00 on one day give back only the 12:00 row.
            // The join matches on glu_Date alone, so the outer WHERE has to repeat the user and
            // period filters.
            if (getNewData) {
                querySql = "SELECT * FROM Blood_Glucose a " +
                        "JOIN (SELECT MAX(glu_Date) AS glu_Date " +
                        "FROM Blood_Glucose " +
                        "WHERE SUBSTR(glu_Date, 1, 10) >= ? AND SUBSTR(glu_Date, 1, 10) <= ? AND glu_UserId = ? " +
                        "AND (glu_Status != 'D' OR glu_Status IS NULL) " +
                        "GROUP BY SUBSTR(glu_Date, 1, 10), glu_measureperiod " +
                        "HAVING glu_measureperiod = ?) b " +
                        "ON a.glu_Date = b.glu_Date " +
                        "WHERE a.glu_UserId = ? AND a.glu_measureperiod = ? " +
                        "AND (a.glu_Status != 'D' OR a.glu_Status IS NULL) " +
                        "ORDER BY glu_Date DESC";
                // The order follows the placeholders: the subquery's start, end, user and period,
                // then the outer user and period.
                queryArgs = new String[]{startDate, endDate, String.valueOf(userId), typeIds, String.valueOf(userId), typeIds};
            } else {
                querySql = "SELECT * FROM Blood_Glucose " +
                        "WHERE glu_measureperiod = ? AND glu_UserId = ? AND SUBSTR(glu_Date, 1, 10) >= ? AND SUBSTR(glu_Date, 1, 10) <= ? " +
                        "AND (glu_Status != 'D' OR glu_Status IS NULL) " +
                        "ORDER BY SUBSTR(glu_Date, 1, 16) DESC, glu_GLURecordId DESC";
                queryArgs = new String[]{typeIds, String.valueOf(userId), startDate, endDate};
            }

            Cursor cursor = db.rawQuery(querySql, queryArgs);

            // Stays null when the cursor is empty; callers must check for null rather than for
            // length 0.
            BloodGlucoseData[] bloodGlucoseRecords = null;
            if (cursor.getCount() > 0) {
                int itemCount = cursor.getCount();
                bloodGlucoseRecords = new BloodGlucoseData[itemCount];
                for (int nIndex = 0; nIndex < itemCount; nIndex++) {
                    cursor.moveToPosition(nIndex);

                    bloodGlucoseRecords[nIndex] = getBloodGlucoseData(cursor);
                }
            }
            // Cursor用完後要關閉
            cursor.close();

            return bloodGlucoseRecords;
        }
    }

    /**
     * 取得指定區間的血糖記錄
     *
     * @param userId    User ID
     * @param startDate 查詢區間起始日期
     * @param endDate   查詢區間最後日期
     * @return 血糖記錄(BloodGlucoseData 陣列)
     */
    public BloodGlucoseData[] getBloodGlucoseRecordByIntervalTime(int userId, String startDate, String endDate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            // 取得血糖記錄
            List<String> selectionArgs = new ArrayList<>();
            String mSelection = "glu_UserId = ? AND (glu_Status != 'D' OR glu_Status IS NULL)";
            selectionArgs.add(String.valueOf(userId));
            // A null or empty bound is left out of the query; with both left out every non-deleted
            // record of the user is returned.
            if (startDate != null && startDate.length() > 0) {
                mSelection += " AND SUBSTR(glu_Date, 1, 10) >= ?";
                selectionArgs.add(startDate);
            }

            if (endDate != null && endDate.length() > 0) {
                mSelection += " AND SUBSTR(glu_Date, 1, 10) <= ?";
                selectionArgs.add(endDate);
            }

            Cursor cursor = db.query("Blood_Glucose",
                    // 所有欄位
                    new String[]{"*"},
                    // 篩選條件
                    mSelection,
                    selectionArgs.toArray(new String[0]),
                    null,
                    null,
                    "SUBSTR(glu_Date, 1, 16) DESC, glu_GLURecordId DESC",
                    null
            );

            BloodGlucoseData[] bloodGlucoseRecords = null;
            if (cursor.getCount() > 0) {
                int itemCount = cursor.getCount();
                bloodGlucoseRecords = new BloodGlucoseData[itemCount];
                for (int nIndex = 0; nIndex < itemCount; nIndex++) {
                    cursor.moveToPosition(nIndex);

                    bloodGlucoseRecords[nIndex] = getBloodGlucoseData(cursor);
                }
            }
            // Cursor用完後要關閉
            cursor.close();

            return bloodGlucoseRecords;
        }
    }

    /**
     * 取得指定區間的血糖記錄筆數
     *
     * @param userId    User ID
     * @param startDate 查詢區間起始日期
     * @param endDate   查詢區間最後日期
     * @return 血糖記錄筆數(int)
     */
    public int getBloodGlucoseRecordCountByIntervalTime(int userId, String startDate, String endDate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            // 取得血糖記錄的筆數
            int count = 0;
            // Unlike getBloodGlucoseRecordByIntervalTime, both date bounds are always bound here,
            // so this count needs both dates supplied.
            Cursor cursor = db.rawQuery("SELECT COUNT(glu_GLURecordId) AS dataCount" +
                            " FROM Blood_Glucose" +
                            " WHERE glu_UserId = ? AND SUBSTR(glu_Date, 1, 10) >= ? AND SUBSTR(glu_Date, 1, 10) <= ?" +
                            " AND (glu_Status != 'D' OR glu_Status IS NULL)",
                    new String[]{String.valueOf(userId), startDate, endDate});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = getIntByColumnName(cursor, "dataCount", 0);
            }
            // Cursor用完後要關閉
            cursor.close();

            return count;
        }
    }

    /**
     * 由日期時間問題取得最後一筆血糖記錄
     *
     * @param userId : User ID
     * @return 血糖記錄
     */
    public BloodGlucoseData getBloodGlucoseRecordNewestByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 取得血糖記錄
            Cursor cursor = db.query("Blood_Glucose",
                    // 所有欄位
                    new String[]{"*"},
                    // 篩選條件
                    "glu_UserId = ? AND (glu_Status != 'D' OR glu_Status IS NULL)",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "SUBSTR(glu_Date, 1, 16) DESC, glu_GLURecordId DESC",
                    "1"
            );

            BloodGlucoseData bloodGlucoseRecord = null;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                bloodGlucoseRecord = getBloodGlucoseData(cursor);
            }
            // Cursor用完後要關閉
            cursor.close();

            return bloodGlucoseRecord;
        }
    }

    /**
     * 由血糖記錄流水號取得血糖記錄
     *
     * @param recordId : 血糖記錄流水號
     * @return 血糖記錄
     */
    public BloodGlucoseData getBloodGlucoseRecordByRecordId(int recordId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 取得血糖記錄
            Cursor cursor = db.query("Blood_Glucose",
                    // 所有欄位
                    new String[]{"*"},
                    // 篩選條件
                    "glu_GLURecordId = ?",
                    new String[]{String.valueOf(recordId)},
                    null,
                    null,
                    null,
                    "1"
            );

            // A missing id returns a freshly constructed BloodGlucoseData rather than null, unlike
            // getBloodGlucoseRecordNewestByUserId.
            BloodGlucoseData bloodGlucoseRecord = new BloodGlucoseData();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                bloodGlucoseRecord = getBloodGlucoseData(cursor);
            }
            // Cursor用完後要關閉
            cursor.close();

            return bloodGlucoseRecord;
        }
    }

    /**
     * 取得血糖記錄中未上傳的資料
     *
     * @param userId User ID
     * @return 血糖記錄
     */
    public BloodGlucoseData[] getNotUploadBloodGlucoseRecordByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            // 取得血糖記錄
            Cursor cursor = db.query("Blood_Glucose",
                    // 所有欄位
                    new String[]{"*"},
                    // 篩選條件
                    "glu_UserId = ? AND glu_UpdateFlag = ?",
                    new String[]{String.valueOf(userId), "1"},
                    null,
                    null,
                    "SUBSTR(glu_Date, 1, 16) DESC, glu_GLURecordId DESC",
                    null
            );

            BloodGlucoseData[] bloodGlucoseRecords = null;
            if (cursor.getCount() > 0) {
                int itemCount = cursor.getCount();
                bloodGlucoseRecords = new BloodGlucoseData[itemCount];
                for (int nIndex = 0; nIndex < itemCount; nIndex++) {
                    cursor.moveToPosition(nIndex);

                    bloodGlucoseRecords[nIndex] = getBloodGlucoseData(cursor);
                }
            }
            // Cursor用完後要關閉
            cursor.close();

            return bloodGlucoseRecords;
        }
    }

    /**
     * 取得血糖記錄中未上傳的資料的筆數
     *
     * @param userId User ID
     * @return 血糖記錄筆數(int)
     */
    public int getNotUploadBloodGlucoseRecordCountByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            // 取得血糖記錄的筆數
            int count = 0;
            Cursor cursor = db.rawQuery("SELECT COUNT(glu_GLURecordId) AS dataCount" +
                            " FROM Blood_Glucose" +
                            " WHERE glu_UserId = ? AND glu_UpdateFlag = ?",
                    new String[]{String.valueOf(userId), "1"});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = getIntByColumnName(cursor, "dataCount", 0);
            }
            // Cursor用完後要關閉
            cursor.close();

            return count;
        }
    }

    /**
     * 取得ContentValues資料
     *
     * @param data 血糖資料
     * @return ContentValues
     */
    private ContentValues getContentValues(BloodGlucoseData data) {
        ContentValues values = new ContentValues();
        // An id of 0 or less leaves glu_GLURecordId out of the values, so an insert does not set
        // it and an update does not change it.
        if (data.getRecordId() > 0) {
            values.put("glu_GLURecordId", data.getRecordId());
        }
        values.put("glu_UserId", data.getUserId());
        values.put("glu_Date", data.getDate());
        // The period is stored as its index string and read back through setMeasurePeriod as a
        // string.
        values.put("glu_measureperiod", data.getMeasurePeriodIndexString());
        values.put("glu_glu", data.getGLU());
        values.put("glu_TextRemark", data.getRemark());
        values.put("glu_ServerId", data.getServerId());
        values.put("glu_UpdateFlag", data.getUpdateFlag());
        values.put("glu_Status", data.getStatus());
        values.put("glu_autoMeasure", data.getAutoMeasure());
        values.put("glu_MacAddress", data.getMacAddress());
        values.put("glu_DeviceType", data.getDeviceType());
        values.put("glu_LastUpdate", data.getLastUpdate());

        return values;
    }

    /**
     * 取得一筆血糖資料
     *
     * @param cursor Cursor(的當前目標作位置)血糖資料
     * @return BloodGlucoseData
     */
    private BloodGlucoseData getBloodGlucoseData(Cursor cursor) {
        // Columns absent from the result fall back to -1 for integers and "" for text, so a
        // partial projection still yields a filled object.
        BloodGlucoseData data = new BloodGlucoseData();
        // 取出資料
        data.setRecordId(getIntByColumnName(cursor, "glu_GLURecordId", -1));
        data.setUserId(getIntByColumnName(cursor, "glu_UserId", -1));
        data.setDate(getStringByColumnName(cursor, "glu_Date", ""));
        data.setMeasurePeriod(getStringByColumnName(cursor, "glu_measureperiod", ""));
        data.setGLU(getStringByColumnName(cursor, "glu_glu", ""));
        // CHOL固定設為空字串
        data.setCHOL("");
        data.setRemark(getStringByColumnName(cursor, "glu_TextRemark", ""));
        data.setServerId(getIntByColumnName(cursor, "glu_ServerId", -1));
        data.setUpdateFlag(getIntByColumnName(cursor, "glu_UpdateFlag", -1));
        data.setStatus(getStringByColumnName(cursor, "glu_Status", ""));
        data.setAutoMeasure(getStringByColumnName(cursor, "glu_autoMeasure", ""));
        data.setMacAddress(getStringByColumnName(cursor, "glu_MacAddress", ""));
        data.setDeviceType(getStringByColumnName(cursor, "glu_DeviceType", ""));
        data.setLastUpdate(getStringByColumnName(cursor, "glu_LastUpdate", ""));

        return data;
    }
}
