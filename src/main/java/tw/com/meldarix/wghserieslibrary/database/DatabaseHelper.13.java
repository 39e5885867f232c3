package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.GSH420SleepDataInfo;
import tw.com.meldarix.wghserieslibrary.entity.Pedometer_Object;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

public class DatabaseHelper extends SQLiteOpenHelper {

    //region Sleep
    // 取得睡眠資料(時間區間內全部，或指定時間之前/之後的一筆)
    public SleepRecord[] getSleepDataInTimeIntervalByUserId(int userId, String startTimeStr, String endTimeStr, String nowSleepTimeStr, boolean isBefore) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {"sleep_SleepId", "sleep_UserId", "sleep_StartTime",
                    "sleep_EndTime", "sleep_LightSleepMinutes"
                    , "sleep_DeepSleepMinutes", "sleep_AwakeSleepMinutes",
                    "sleep_SleepRawData", "sleep_UploadFlag",
                    "sleep_ServerId"};
            Cursor cursor;
            // If either bound is given, this returns every matching row; only when both are empty
            // does it fall through to the single-row lookups below. The bounds are compared as
            // text against the first 10 characters of sleep_EndTime, so they must use the same
            // format as that prefix.
            if (startTimeStr.length() != 0 || endTimeStr.length() != 0) {
                // ORDER BY and LIMIT ride inside the selection string, so the groupBy, having and
                // orderBy arguments must stay null, or the built SQL would carry a second ORDER
                // BY. Rows with sleep_UploadFlag 2 are left out here and in both single-row
                // lookups.
                cursor = db.query("Sleep", columns,
                        "sleep_UserId = ? AND  SUBSTR(sleep_EndTime,1 , 10) >= ?  AND SUBSTR(sleep_EndTime,1 , 10) <= ?  AND sleep_UploadFlag != ?  ORDER BY sleep_StartTime ASC",
                        new String[]{String.valueOf(userId), startTimeStr, endTimeStr, "2"}, null, null, null);
            } else {
                // With no reference time, this returns only the record with the latest start.
                if (nowSleepTimeStr.equals("")) {
                    cursor = db.query("Sleep", columns,
                            "sleep_UserId = ?  AND sleep_UploadFlag != ? ORDER BY sleep_StartTime DESC LIMIT 1",
                            new String[]{String.valueOf(userId), "2"}, null, null, null);
                } else if (isBefore) {
                    // The newest record starting strictly before nowSleepTimeStr. A record
                    // starting exactly at that time is never returned by either branch.
                    cursor = db.query("Sleep", columns,
                            "sleep_UserId = ? AND sleep_StartTime < ?  AND sleep_UploadFlag != ?  ORDER BY sleep_StartTime DESC LIMIT 1",
                            new String[]{String.valueOf(userId), nowSleepTimeStr, "2"}, null, null, null);
                } else {
                    // The oldest record starting strictly after nowSleepTimeStr.
                    cursor = db.query("Sleep", columns,
                            "sleep_UserId = ? AND sleep_StartTime > ? AND sleep_UploadFlag != ?  ORDER BY sleep_StartTime ASC LIMIT 1",
                            new String[]{String.valueOf(userId), nowSleepTimeStr, "2"}, null, null, null);
                }
            }

            // With no match this gives a zero-length array, never null.
            SleepRecord[] sleepRecordSet = new SleepRecord[cursor.getCount()];

            for (int i = 0; i < sleepRecordSet.length; i++) {
                cursor.moveToPosition(i);
                // userId comes from the argument rather than the column; the WHERE clause makes
                // them equal. The constructor takes ServerId before UploadFlag, the reverse of the
                // column list.
                sleepRecordSet[i] = new SleepRecord(
                        cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("sleep_StartTime")),
                        cursor.getString(cursor.getColumnIndex("sleep_EndTime")),
                        cursor.getInt(cursor.getColumnIndex("sleep_LightSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_DeepSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_AwakeSleepMinutes")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepRawData")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag"))
                );
            }


            // 關閉資源
            cursor.close();

            return sleepRecordSet;
        }
    }

    // 取得指定User ID的所有睡眠資料
    public SleepRecord[] getAllSleepRecordByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {"sleep_SleepId", "sleep_UserId", "sleep_StartTime", "sleep_EndTime", "sleep_LightSleepMinutes"
                    , "sleep_DeepSleepMinutes", "sleep_AwakeSleepMinutes", "sleep_SleepRawData", "sleep_UploadFlag", "sleep_ServerId"};

            // Unlike the interval lookup, this keeps rows whose sleep_UploadFlag is 2.
            Cursor cursor = db.query("Sleep", columns, "sleep_UserId = ? ORDER BY sleep_StartTime ASC", new String[]{String.valueOf(userId)}, null, null, null);

            SleepRecord[] sleepRecordSet = new SleepRecord[cursor.getCount()];

            for (int i = 0; i < sleepRecordSet.length; i++) {
                cursor.moveToPosition(i);
                sleepRecordSet[i] = new SleepRecord(cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("sleep_StartTime")),
                        cursor.getString(cursor.getColumnIndex("sleep_EndTime")),
                        cursor.getInt(cursor.getColumnIndex("sleep_LightSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_DeepSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_AwakeSleepMinutes")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepRawData")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag")));
            }

            // 關閉資源
            cursor.close();

            return sleepRecordSet;
        }
    }

    /** 更新睡眠資料的server id與上傳狀態 */
    public void updateJsonSleepRecord(String sleepId, String rawDataId, String updateFlag) {
        synchronized ("DB_LOCK") {
            // 取得SQLiteDatabase物件
            SQLiteDatabase db = getWritableDatabase();
            // 準備ContentValues物件，設定要修改的欄位資料
            ContentValues values = new ContentValues();
            // Both values go in as strings and are matched by sleep_SleepId only, whatever the
            // current upload state.
            values.put("sleep_ServerId", rawDataId);
            values.put("sleep_UploadFlag", updateFlag);
            // 更新資料
            db.update("Sleep", values, "sleep_SleepId = ?", new String[]{sleepId});
        }
    }
    //endregion

    //region sleep暫存資料表
    private void createSleepTempTableV11(SQLiteDatabase db) {
        // 刪除舊資料表
        db.execSQL("DROP TABLE IF EXISTS SleepTemp");

        // 新增資料表
        db.execSQL("CREATE TABLE SleepTemp (sleep_SleepId INTEGER PRIMARY KEY AUTOINCREMENT, sleep_UserId INTEGER NOT NULL, sleep_Time TEXT, sleep_Status INTEGER, sleep_IntensityLevel INTEGER, sleep_Steps INTEGER, FOREIGN KEY (sleep_UserId) REFERENCES u_User (u_UserId));");
    }

    // 新增睡眠暫存資料
    public void addSleepRecordTemp( int userId, String sleepTime, int sleepStatus, int intensityLevel, int steps) {
        // The string literal is interned, so every method in this class locks the same monitor and
        // database calls here never overlap.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("sleep_UserId", userId);
            values.put("sleep_Time", sleepTime);
            values.put("sleep_Status", sleepStatus);
            values.put("sleep_IntensityLevel", intensityLevel);
            values.put("sleep_Steps", steps);
            // 新增一筆資料
            db.insert("SleepTemp", null, values);
        }
    }

    // 取得未上傳Server的睡眠暫存資料
    public List<Pedometer_Object> getNotUploadSleepRecordTempByUserId(int userId) {
        // The list is built outside the lock and comes back empty, not null, when the user has no
        // rows.
        List<Pedometer_Object> pedometer_objects = new ArrayList<>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("SleepTemp", new String[]{"sleep_SleepId", "sleep_Time", "sleep_Status",
                            "sleep_IntensityLevel", "sleep_Steps"},
                    "sleep_UserId = ? ORDER BY sleep_Time ASC", new String[]{String.valueOf(userId)}, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Pedometer_Object pedometer_object = new Pedometer_Object();
                pedometer_object.setDate(cursor.getString(cursor.getColumnIndex("sleep_Time")));
                pedometer_object.setWalksteps(cursor.getInt(cursor.getColumnIndex("sleep_Steps")));
                // SleepTemp only holds time, steps, status and intensity, so the other pedometer
                // fields are set to zero.
                pedometer_object.setRunsteps(0);
                pedometer_object.setDistance(0);
                pedometer_object.setCalories(0.0);
                pedometer_object.setExamount(0.0);
                pedometer_object.setExerciseTime(0);
                pedometer_object.setSleepStatus(cursor.getInt(cursor.getColumnIndex("sleep_Status")));
                pedometer_object.setIntensityLevel(cursor.getInt(cursor.getColumnIndex("sleep_IntensityLevel")));
                pedometer_objects.add(pedometer_object);
            }

            // 關閉資源
            cursor.close();
        }


        return pedometer_objects;
    }

    /* 刪除指定User的睡眠暫存資料 */
    public void deleteSleepRecordTemp(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            // Removes every temp row of the user, whatever its state.
            db.execSQL("DELETE FROM SleepTemp WHERE sleep_UserId = " + userId);
        }
    }
    //endregion

    //region A5睡眠暫存資料表
    private void createA5SleepTempTableV15(SQLiteDatabase db) {
        // 刪除舊資料表
        db.execSQL("DROP TABLE IF EXISTS A5SleepTemp");

        // 新增資料表
        db.execSQL("CREATE TABLE A5SleepTemp (sleep_SleepId INTEGER PRIMARY KEY AUTOINCREMENT, sleep_UserId INTEGER NOT NULL, sleep_SleepUTC TEXT, sleep_SleepArray TEXT, sleep_ServerId INTEGER, sleep_UploadFlag INTEGER, FOREIGN KEY (sleep_UserId) REFERENCES u_User (u_UserId));");
    }

    // 新增或更新A5睡眠暫存資料
    public void addOrUpdateA5SleepRecordTemp( A5SleepRecord record) {
        synchronized ("DB_LOCK") {
            ContentValues values = new ContentValues();
            values.put("sleep_UserId", record.getUserId());
            values.put("sleep_ServerId", record.getServerId());
            values.put("sleep_UploadFlag", record.getUploadFlag());
            values.put("sleep_SleepUTC", record.getSleepUTC());
            values.put("sleep_SleepArray", record.getSleepArray());

            SQLiteDatabase db = this.getReadableDatabase();
            String[] whereArgs = new String[]{String.valueOf(record.getUserId()), record.getSleepUTC()};
            // The table has no unique key on (sleep_UserId, sleep_SleepUTC), so this lookup is
            // what keeps that pair unique. The check and the write run under one lock, so two
            // callers here cannot both insert the same pair.
            Cursor cursor = db.rawQuery("SELECT * FROM A5SleepTemp WHERE sleep_UserId = ? AND sleep_SleepUTC = ?", whereArgs);

            if (cursor.getCount() == 0) { // insert
                db.insert("A5SleepTemp", null, values);
            } else { // update
                // An update overwrites ServerId and UploadFlag with the record's values, not just
                // the sleep array.
                db.update("A5SleepTemp", values,
                        "sleep_UserId = ? AND sleep_SleepUTC = ?", whereArgs);
            }
            cursor.close();
        }
    }

    // 新增睡眠暫存資料已上傳sleep resource id
    public void updateA5SleepRecordTempServerId(int id, String serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // Within one statement, a flag of 1 becomes 0 once a server id is stored, and any
            // other flag is kept.
            db.execSQL("UPDATE A5SleepTemp SET sleep_ServerId = ?, sleep_UploadFlag = CASE WHEN sleep_UploadFlag = ? THEN ? ELSE sleep_UploadFlag END  WHERE sleep_SleepId = ?",
                    new String[]{serverId, "1", "0", String.valueOf(id)});
        }
    }

    // 變更睡眠暫存資料更新狀態
    public void updateOrDeleteA5SleepRecordTemp(String sleepRecordIdStr, String updateFlag) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // sleepRecordIdStr is a comma-separated list of ids. Rows already at flag 3 are never
            // changed.
            String[] sleepRecordIdArray = sleepRecordIdStr.split(",");
            for (String singleId : sleepRecordIdArray) {
                ContentValues values = new ContentValues();
                values.put("sleep_UploadFlag", updateFlag);
                db.update("A5SleepTemp", values, "sleep_SleepId = ? AND sleep_UploadFlag != ?", new String[]{String.valueOf(singleId), "3"});
            }
        }
    }

    public void deleteA5SleepRecordTempByServerId(int userId, String serverIdStr) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // A single character is used as-is, and anything longer is split on commas. An id of
            // "0" is skipped either way, since 0 marks a row with no server id.
            if (serverIdStr.length() > 1) {
                String[] serverIdArray = serverIdStr.split(",");
                for (String serverId : serverIdArray) {
                    if (!serverId.equals("0"))
                        db.delete("A5SleepTemp", "sleep_UserId = ? AND sleep_ServerId = ?",
                                new String[]{String.valueOf(userId), serverId});
                }
            } else {
                if (!serverIdStr.equals("0"))
                    db.delete("A5SleepTemp", "sleep_UserId = ? AND sleep_ServerId = ?",
                            new String[]{String.valueOf(userId), serverIdStr});
            }
        }
    }

    /* 清除指定時間以前、已有server id且上傳狀態為0或3的睡眠暫存資料 */
    public void deleteA5SleepRecordTempBeforeTimestamp(long timestamp) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // This applies to all users. The timestamp is bound as text against a TEXT column, so
            // it orders correctly only while stored values have the same number of digits as the
            // timestamp. Rows with no server id are always kept.
            db.delete("A5SleepTemp", "sleep_SleepUTC < ? AND sleep_ServerId != ? AND sleep_UploadFlag IN(?, ?)",
                    new String[]{String.valueOf(timestamp), "0", "0", "3"});
        }
    }

    // 取得睡眠暫存資料數
    public int getA5SleepRecordTempCount(int userId, int status) {
        // Any status other than 0 or 1 leaves the cursor null and returns 0.
        int count = 0;
        Cursor cursor = null;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // Counts rows with no server id, whatever their upload flag.
            if (status == 0) { //未上傳
                cursor = db.query("A5SleepTemp",
                        new String[]{"COUNT(sleep_SleepId) as amount"},
                        "sleep_UserId = ? AND sleep_ServerId = ?", new String[]{String.valueOf(userId), "0"}, null, null, null);

            } else if (status == 1) { //資料異常
                cursor = db.query("A5SleepTemp",
                        new String[]{"COUNT(sleep_SleepId) as amount"},
                        "sleep_UserId = ? AND sleep_ServerId != ? AND sleep_UploadFlag = ?", new String[]{String.valueOf(userId), "0", "2"}, null, null, null);
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(cursor.getColumnIndex("amount"));
                }
                cursor.close();
            }
        }
        return count;
    }

    // 依狀態取得睡眠暫存資料
    public A5SleepRecord[] getA5SleepRecordTemp(int userId, int status) {
        A5SleepRecord[] a5SleepRecordSet;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "";

            // Only status 0 to 4 build a query. Status 1 also includes rows that have no server id
            // yet.
            if (status == 0) { //Table未上傳也沒有serve id
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND sleep_ServerId = 0 ORDER BY sleep_SleepUTC ASC";
            } else if (status == 1) { //上傳狀態不是2或3
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND sleep_UploadFlag NOT IN(2, 3)  ORDER BY sleep_SleepUTC ASC";
            } else if (status == 2) {  //有serve id
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND sleep_ServerId != 0 ORDER BY sleep_SleepUTC ASC";
            } else if (status == 3) { //有serve id且上傳狀態為2
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND ( sleep_ServerId != 0 AND sleep_UploadFlag = 2 ) ORDER BY sleep_SleepUTC ASC";
            } else if (status == 4) { //Table全部
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId='" + userId + "' ORDER BY sleep_SleepUTC ASC";
            }

            Cursor cursor = db.rawQuery(query, null);

            // Rows come back in ascending sleep_SleepUTC order, and an empty result gives a
            // zero-length array.
            a5SleepRecordSet = new A5SleepRecord[cursor.getCount()];
            for (int i = 0; i < a5SleepRecordSet.length; i++) {
                cursor.moveToPosition(i);
                A5SleepRecord a5SleepRecord = new A5SleepRecord(
                        cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UserId")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepUTC")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepArray")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag")));

                a5SleepRecordSet[i] = a5SleepRecord;
            }
            cursor.close();
        }
        return a5SleepRecordSet;
    }

    /* 取得時間區間內、睡眠陣列長度為24的暫存資料 */
    public ArrayList<GSH420SleepDataInfo> getSleepRawData(String startTimeStr, String endTimeStr) {
        ArrayList<GSH420SleepDataInfo> GSH420SleepDataSet = new ArrayList<>();
        synchronized("DB_LOCK") {

            SQLiteDatabase db = getWritableDatabase();

            // Not filtered by user, so rows of every user in range come back. Only rows whose
            // sleep array is exactly 24 characters long are included, and the bounds are compared
            // as text.
            Cursor cursor = db.rawQuery("SELECT * FROM A5SleepTemp WHERE sleep_SleepUTC >= ? AND sleep_SleepUTC <= ? AND LENGTH(sleep_SleepArray) = 24 ORDER BY sleep_SleepUTC ASC",
                    new String[]{startTimeStr, endTimeStr});

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    GSH420SleepDataInfo info = new GSH420SleepDataInfo(
                            cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                            cursor.getString(cursor.getColumnIndex("sleep_SleepUTC")),
                            cursor.getString(cursor.getColumnIndex("sleep_SleepArray")));
                    GSH420SleepDataSet.add(info);
                }
            }
            cursor.close();
        }
        return GSH420SleepDataSet;
    }

    // 清空Table所有資料
    public void deleteA5SleepTempTable() {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // A null where clause deletes every row of every user but keeps the table.
            db.delete("A5SleepTemp", null, null);
        }
    }
    //endregion

    //region 運動紀錄暫存資料表
    private void createSportRecordTempTableV11(SQLiteDatabase db) {
        // 刪除舊資料表
        db.execSQL("DROP TABLE IF EXISTS sp_SportRecordTemp");

        // 新增資料表
        db.execSQL("CREATE TABLE sp_SportRecordTemp (sp_SportRecordId INTEGER PRIMARY KEY AUTOINCREMENT, sp_User INTEGER NOT NULL, sp_SportType TEXT, sp_SportTypeName TEXT, sp_TextRemark TEXT, sp_Calorie NUMERIC, sp_RunMinutes INTEGER, sp_RecordTime TEXT NOT NULL, sp_distance TEXT, sp_footsteps INTEGER, sp_automeasure TEXT, sp_Img1 BLOB, sp_Img2 BLOB, sp_Img3 BLOB, sp_Img4 BLOB, sp_Img5 BLOB, sp_Img6 BLOB, sp_Img7 BLOB, sp_Img8 BLOB, sp_Img9 BLOB, sp_ServerId INTEGER, sp_UpdateFlag INTEGER, FOREIGN KEY (sp_User) REFERENCES u_User (u_UserId));");
    }

    // 新增運動暫存紀錄
    public void addSportRecordTemp(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sp_User", sportRecord.getUserId());
            values.put("sp_SportType", sportRecord.getSportType());
            values.put("sp_SportTypeName", sportRecord.getSportTypeName());
            values.put("sp_TextRemark", sportRecord.getTextRemark());
            values.put("sp_Calorie", sportRecord.getCalorie());
            values.put("sp_RunMinutes", sportRecord.getRunMinutes());
            values.put("sp_RecordTime", sportRecord.getRecordTime());
            values.put("sp_distance", sportRecord.getdistance());
            values.put("sp_footsteps", sportRecord.getfootsteps());
            values.put("sp_automeasure", sportRecord.getautomeasure());
            values.put("sp_Img1", sportRecord.getBtImg1());
            values.put("sp_Img2", sportRecord.getBtImg2());
            values.put("sp_Img3", sportRecord.getBtImg3());
            values.put("sp_Img4", sportRecord.getBtImg4());
            values.put("sp_Img5", sportRecord.getBtImg5());
            values.put("sp_Img6", sportRecord.getBtImg6());
            values.put("sp_Img7", sportRecord.getBtImg7());
            values.put("sp_Img8", sportRecord.getBtImg8());
            values.put("sp_Img9", sportRecord.getBtImg9());
            values.put("sp_ServerId", sportRecord.getServerId());
            values.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
            // There is no duplicate check, so each call adds a new row with its own id.
            db.insert("sp_SportRecordTemp", null, values);
        }
    }
    //endregion

}
