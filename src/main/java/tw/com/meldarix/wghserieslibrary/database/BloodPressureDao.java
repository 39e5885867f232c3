/*
 * Reads and writes blood pressure rows in the Blood_Pressure table through the database helper
 * held by BaseDao. Every public method holds the monitor of the string literal "DB_LOCK". Java
 * interns equal literals, so these methods never interleave with other code in the same process
 * that locks on that literal, such as SMSDao. Writes pass through getContentValues, which maps a
 * record to columns. Reads pass each cursor row through getBloodPressureData, which maps it back
 * with a default of -1 or an empty string per column. Rows with bp_Status 'D' are left out of the
 * interval and newest queries, but not out of the record-id or not-uploaded lookups.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;

public class BloodPressureDao extends BaseDao {

    public BloodPressureDao(DatabaseHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * delete table
     */
    public void deleteTable() {
        // A null where clause matches every row, so all rows are removed while the table itself
        // stays.
        synchronized ("DB_LOCK") {
            getWritableDatabase().delete("Blood_Pressure",
                    null,
                    null);
        }
    }

    /**
     * 新增血壓資料
     *
     * @param record BloodPressureData
     */
    public void insertBloodPressureRecord(BloodPressureData record) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getWritableDatabase();
            // When the record id is 0 or less, getContentValues leaves bp_BPRecordId out, so
            // SQLite picks the row id; a positive id is written as given. The id returned by
            // insert is not passed back to the caller.
            ContentValues cv = getContentValues(record);
            database.insert("Blood_Pressure", null, cv);
        }
    }

    /**
     * Update BloodPressure Record By Record Id
     *
     * @param record BloodPressureData
     */
    public void updateBloodPressureRecordByRecordId(BloodPressureData record) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = getContentValues(record);
            // Every column in getContentValues is rewritten from the record. The row is chosen by
            // bp_BPRecordId, so a record whose id matches no row changes nothing.
            database.update("Blood_Pressure",
                    cv,
                    "bp_BPRecordId = ?",
                    new String[]{String.valueOf(record.getRecordId())});
        }
    }

    /**
     * Inserts one record, or updates the record with the same server id.
     */
    public void insertOrUpdateBloodPressureRecordByServerId(BloodPressureData data) {
        // A single record goes through the same transaction path as a batch of one.
        insertOrUpdateBloodPressureRecordsByServerId(Collections.singletonList(data));
    }

    /**
     * 新增或更新血壓資料
     *
     * @param list List BloodPressureData
     */
    public void insertOrUpdateBloodPressureRecordsByServerId(List<BloodPressureData> list) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getWritableDatabase();
            // All rows of the list commit together. If any step throws, the exception is only
            // printed and setTransactionSuccessful is skipped. endTransaction then rolls back the
            // whole batch, so none of the list is kept and the caller is not told.
            database.beginTransaction();
            Cursor cursor;
            try {
                for (BloodPressureData data : list) {
                    // The match key is the pair of user id and server id, not bp_BPRecordId. For
                    // example, user 7 with server id 120 is updated if that pair already exists
                    // and inserted otherwise.
                    cursor = database.rawQuery(
                            "SELECT COUNT(bp_BPRecordId) AS dataCount " +
                                    "FROM Blood_Pressure " +
                                    "WHERE bp_UserId = ? " +
                                    "AND bp_ServerId = ?",
                            new String[]{String.valueOf(data.getUserId()), String.valueOf(data.getServerId())});
                    int dataCount = 0;
                    // A COUNT with no GROUP BY returns one row, so the check only guards against
                    // an empty cursor; dataCount stays 0 if the column can't be read.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        dataCount = getIntByColumnName(cursor, "dataCount", 0);
                    }
                    // The cursor is closed before the write, so no cursor stays open across loop
                    // iterations.
                    cursor.close();

                    ContentValues cv = getContentValues(data);
                    if (dataCount > 0) {
                        // Every row holding that user and server id pair is overwritten. If the
                        // record carries a positive id, bp_BPRecordId is rewritten too.
                        database.update("Blood_Pressure",
                                cv,
                                "bp_UserId = ? AND bp_ServerId = ?",
                                new String[]{String.valueOf(data.getUserId()), String.valueOf(data.getServerId())});
                    } else {
                        database.insert("Blood_Pressure", null, cv);
                    }
                }
                // This is reached only when every element was written without throwing.
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * 以搜尋時間區間取得血壓歷程資料
     *
     * @param userId    使用者Id
     * @param startDate 搜尋起始時間
     * @param endDate   搜尋結束時間
     * @return BloodPressureData
     */
    public BloodPressureData[] getBloodPressureRecordByIntervalTime(
            int userId,
            String startDate,
            String endDate) {
        BloodPressureData[] records = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getReadableDatabase();

            List<String> args = new ArrayList<>();
            // The user id is an int placed straight into the clause text. The IS NULL test is
            // needed because bp_Status != 'D' yields NULL for a NULL status, which would drop
            // those rows.
            String query = "bp_UserId = '" + userId + "' AND (bp_Status != 'D' OR bp_Status IS NULL)";
            // A null or empty date drops that bound, so passing neither returns every non-deleted
            // row of the user.
            if (startDate != null && startDate.length() > 0) {
                // The bounds compare the first ten characters of bp_Date as text. Both ends are
                // inclusive by whole day: a row whose first ten characters equal endDate is kept
                // whatever follows them.
                query += " AND SUBSTR(bp_Date, 1, 10) >= ?";
                args.add(startDate);
            }

            if (endDate != null && endDate.length() > 0) {
                query += " AND SUBSTR(bp_Date, 1, 10) <= ?";
                args.add(endDate);
            }

            // Newest first by the first sixteen characters of bp_Date. Rows that tie on that
            // prefix are ordered by higher bp_BPRecordId first.
            Cursor c = database.query("Blood_Pressure", new String[]{"*"},
                    query,
                    args.toArray(new String[0]),
                    null,
                    null,
                    "SUBSTR(bp_Date, 1, 16) DESC, bp_BPRecordId DESC");

            // With no matching rows the method returns null, not an empty array.
            if (c.getCount() > 0) {
                int dataCount = c.getCount();
                records = new BloodPressureData[dataCount];
                for (int i = 0; i < dataCount; i++) {
                    c.moveToPosition(i);
                    records[i] = getBloodPressureData(c);
                }
            }
            c.close();
        }
        return records;
    }

    /**
     * 以搜尋時間區間取得血壓歷程資料筆數
     *
     * @param userId    使用者Id
     * @param startDate 搜尋起始時間
     * @param endDate   搜尋結束時間
     * @return BloodPressureData Count
     */
    public int getBloodPressureRecordCountByIntervalTime(
            int userId,
            String startDate,
            String endDate) {
        int dataCount = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getReadableDatabase();

            // A null date drops that bound. Unlike the list query, an empty date is still bound
            // here, so the two counts agree only when both dates are non-empty or null.
            List<String> args = new ArrayList<>();
            // Unlike the list query, the user id is bound as a parameter here.
            args.add(String.valueOf(userId));
            String query = "SELECT COUNT(bp_BPRecordId) AS dataCount " +
                    "FROM Blood_Pressure " +
                    "WHERE bp_UserId = ? " +
                    "AND (bp_Status != 'D' OR bp_Status IS NULL)";
            if (startDate != null) {
                query += " AND SUBSTR(bp_Date, 1, 10) >= ?";
                args.add(startDate);
            }
            if (endDate != null) {
                query += " AND SUBSTR(bp_Date, 1, 10) <= ?";
                args.add(endDate);
            }
            Cursor c = database.rawQuery(query, args.toArray(new String[0]));

            // dataCount keeps 0 when the cursor is empty or the column can't be read.
            if (c.getCount() > 0) {
                c.moveToFirst();
                dataCount = getIntByColumnName(c, "dataCount", 0);
            }
            c.close();
        }
        return dataCount;
    }

    /**
     * 以使用者Id取得血壓歷程資料
     *
     * @param userId 使用者Id
     * @return BloodPressureData
     */
    public BloodPressureData getBloodPressureRecordNewestByUserId(int userId) {
        BloodPressureData record = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getReadableDatabase();
            // This uses the same filter and ordering as the interval list, limited to one row, so
            // it returns that list's first element, or null when the user has no non-deleted rows.
            Cursor c = database.query("Blood_Pressure", new String[]{"*"},
                    "bp_UserId = ? AND (bp_Status != 'D' OR bp_Status IS NULL)",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "SUBSTR(bp_Date, 1, 16) DESC, bp_BPRecordId DESC",
                    "1");
            if (c.getCount() > 0) {
                c.moveToFirst();
                record = getBloodPressureData(c);
            }
            c.close();
        }
        return record;
    }

    /**
     * 取得指定的血壓資料
     *
     * @param recordID bp_BPRecordId
     * @return BloodPressureData
     */
    public BloodPressureData getBloodPressureRecordByRecordId(int recordID) {
        BloodPressureData record = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getReadableDatabase();
            // No status filter applies, so rows marked 'D' are returned as well.
            Cursor c = database.query("Blood_Pressure", new String[]{"*"},
                    "bp_BPRecordId = ?",
                    new String[]{String.valueOf(recordID)},
                    null,
                    null,
                    null,
                    "1");
            if (c.getCount() > 0) {
                c.moveToFirst();
                record = getBloodPressureData(c);
            } else {
                // A missing id yields a new, empty BloodPressureData rather than null, so callers
                // can't use null to detect absence.
                record = new BloodPressureData();
            }
            c.close();
        }
        return record;
    }

    /**
     * 取出未上傳血壓資料
     *
     * @param userId 使用者Id
     * @return BloodPressureData
     */
    public BloodPressureData[] getNotUploadBloodPressureRecordByUserId(int userId) {
        BloodPressureData[] result = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getReadableDatabase();
            // Only the update flag and the user are matched, with no status filter, so rows marked
            // 'D' are included; ordering matches the interval list.
            Cursor c = database.query("Blood_Pressure", new String[]{"*"},
                    "bp_UserId = ? AND bp_UpdateFlag = ?",
                    new String[]{String.valueOf(userId), "1"},
                    null,
                    null,
                    "SUBSTR(bp_Date, 1, 16) DESC, bp_BPRecordId DESC");
            // With no flagged rows the result stays null, not an empty array.
            if (c.getCount() > 0) {
                int temperatureCount = c.getCount();
                result = new BloodPressureData[temperatureCount];

                for (int i = 0; i < temperatureCount; i++) {
                    c.moveToPosition(i);
                    result[i] = getBloodPressureData(c);
                }
            }
            c.close();
        }
        return result;
    }

    /**
     * 取出未上傳血壓資料筆數
     *
     * @param userId 使用者Id
     * @return Not Upload BloodPressure Count
     */
    public int getNotUploadBloodPressureRecordCountByUserId(int userId) {
        int dataCount = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getReadableDatabase();

            // The criteria match the not-uploaded list query, so the count equals that array's
            // length when no write happens in between.
            Cursor c = database.rawQuery(
                    "SELECT COUNT(bp_BPRecordId) AS dataCount " +
                            "FROM Blood_Pressure " +
                            "WHERE bp_UserId = ? " +
                            "AND bp_UpdateFlag = ?",
                    new String[]{String.valueOf(userId), "1"});

            if (c.getCount() > 0) {
                c.moveToFirst();
                dataCount = getIntByColumnName(c, "dataCount", 0);
            }
            c.close();
        }
        return dataCount;
    }

    private ContentValues getContentValues(BloodPressureData record) {
        ContentValues cv = new ContentValues();
        // The id is only written when positive. Inserts with id 0 let SQLite assign one, and
        // updates by server id then leave the stored id alone.
        if (record.getRecordId() > 0) {
            cv.put("bp_BPRecordId", record.getRecordId());
        }

        // All remaining columns are always put, so an insert or update writes each of them from
        // the record.
        cv.put("bp_UserId", record.getUserId());
        cv.put("bp_Date", record.getDate());
        cv.put("bp_sbp", record.getSBP());
        cv.put("bp_dbp", record.getDBP());
        cv.put("bp_pulse", record.getPulse());
        cv.put("bp_TextRemark", record.getRemark());
        cv.put("bp_ServerId", record.getServerId());
        cv.put("bp_UpdateFlag", record.getUpdateFlag());
        cv.put("bp_IRPDFlag", record.getIRPDFlag());
        cv.put("bp_Status", record.getStatus());
        cv.put("bp_autoMeasure", record.getAutoMeasure());
        cv.put("bp_MacAddress", record.getMacAddress());
        cv.put("bp_DeviceType", record.getDeviceType());
        cv.put("bp_LastUpdate", record.getLastUpdate());
        cv.put("bp_AVI", record.getAVI());
        cv.put("bp_API", record.getAPI());

        return cv;
    }

    private BloodPressureData getBloodPressureData(Cursor c) {
        BloodPressureData record = new BloodPressureData();
        // Each read passes a default: -1 for integer columns and an empty string for text columns.
        record.setRecordId(getIntByColumnName(c, "bp_BPRecordId", -1));
        record.setUserId(getIntByColumnName(c, "bp_UserId", -1));
        record.setDate(getStringByColumnName(c, "bp_Date", ""));
        record.setSBP(getStringByColumnName(c, "bp_sbp", ""));
        record.setDBP(getStringByColumnName(c, "bp_dbp", ""));
        record.setPulse(getStringByColumnName(c, "bp_pulse", ""));
        record.setRemark(getStringByColumnName(c, "bp_TextRemark", ""));
        record.setServerId(getIntByColumnName(c, "bp_ServerId", -1));
        record.setUpdateFlag(getIntByColumnName(c, "bp_UpdateFlag", -1));
        record.setIRPDFlag(getIntByColumnName(c, "bp_IRPDFlag", -1));
        record.setStatus(getStringByColumnName(c, "bp_Status", ""));
        record.setAutoMeasure(getStringByColumnName(c, "bp_autoMeasure", ""));
        record.setMacAddress(getStringByColumnName(c, "bp_MacAddress", ""));
        record.setDeviceType(getStringByColumnName(c, "bp_DeviceType", ""));
        record.setLastUpdate(getStringByColumnName(c, "bp_LastUpdate", ""));
        record.setAVI(getIntByColumnName(c, "bp_AVI", -1));
        record.setAPI(getIntByColumnName(c, "bp_API", -1));

        return record;
    }
}
