package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;

/**
 * Holds the schema steps for the glucose, Concern_List and Sleep tables and the row access for
 * Concern_List and Sleep. Every public method here runs inside the same "DB_LOCK" block.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    // v2.1 血糖資料表新增欄位
    private void alterGLUTableV21(SQLiteDatabase db){
        // 裝置 MAC 位址
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_MacAddress TEXT");
        // 是否自動量測
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_autoMeasure TEXT");
        // 裝置類型
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_DeviceType TEXT");
        // 狀態
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_Status TEXT");
        // 上次更新時間
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_LastUpdate TEXT");
    }

    // v3.0 血糖資料表加入userid欄位
    private void alterGLUTableV30(int userId, SQLiteDatabase db) {
        // 1. 建立暫存 BG table
        createTempGLUTable(db);
        // 2. 原 BG 資料表加上 userid，存入 暫存 GLU table
        insertGLUDataToTempTable(userId, db);
        // 3. del Blood_Glucose
        db.execSQL("DROP TABLE Blood_Glucose");
        // 4. rename tempBG to Blood_Glucose
        db.execSQL("ALTER TABLE tempBG RENAME TO Blood_Glucose");
    }
    /**
     * An old tempBG is dropped first, so an interrupted earlier run can't leave stale rows behind.
     * The CREATE then always makes a new table. The column list must stay in step with
     * insertGLUDataToTempTable.
     */
    private void createTempGLUTable(SQLiteDatabase db) {
        // 建立暫存 Table
        db.execSQL("DROP TABLE IF EXISTS tempBG");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempBG ("
                + "glu_GLURecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "glu_UserId INTEGER NOT NULL, "
                + "glu_Date TEXT NOT NULL, "
                + "glu_measureperiod TEXT, "
                + "glu_glu TEXT, "
                + "glu_TextRemark TEXT, "
                + "glu_ServerId INTEGER, "
                + "glu_UpdateFlag INTEGER, "
                + "glu_MacAddress TEXT, "
                + "glu_autoMeasure TEXT, "
                + "glu_DeviceType TEXT, "
                + "glu_Status TEXT, "
                + "glu_LastUpdate TEXT, "
                + " FOREIGN KEY (glu_UserId) REFERENCES u_User(u_UserId)"
                + " ON DELETE CASCADE ON UPDATE NO ACTION"
                + ")");
    }
    /**
     * INSERT without a column list fills columns by position, so this SELECT must list values in
     * exactly the same order as the tempBG definition. The user id is spliced in as quoted text,
     * which SQLite stores as an integer under the column's INTEGER affinity. Every existing row
     * gets the same user id, and glu_GLURecordId values are kept.
     */
    private void insertGLUDataToTempTable(int userId, SQLiteDatabase db) {
        // 原 BG 資料表加上 userid，存入tempBG
        db.execSQL("INSERT INTO tempBG "
                + "SELECT glu_GLURecordId, "
                + "'" + userId + "', "
                + "glu_Date, "
                + "glu_measureperiod, "
                + "glu_glu, "
                + "glu_TextRemark, "
                + "glu_ServerId, "
                + "glu_UpdateFlag, "
                + "glu_MacAddress, "
                + "glu_autoMeasure, "
                + "glu_DeviceType, "
                + "glu_Status, "
                + "glu_LastUpdate"
                + " FROM Blood_Glucose"
        );
    }

    private void createConcernListTable(SQLiteDatabase db) {
        // 建立禁忌表，外鍵u_User的u_UserId,刪除時，禁忌表的禁忌連續刪除。
        String drop_ConcernListTable = "DROP TABLE IF EXISTS Concern_List";
        db.execSQL(drop_ConcernListTable);
        String CREATE_COM_TABLE = "CREATE TABLE Concern_List ("
                + "con_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "con_UserId INTEGER NOT NULL, "
                + "con_Email1 TEXT, "
                + "con_Email2 TEXT, "
                + "con_EmailFlag1 INTEGER NOT NULL, "
                + "con_EmailFlag2 INTEGER NOT NULL, "
                + "con_Phone1 TEXT, "
                + "con_Phone2 TEXT, "
                + "con_PhoneFlag1 INTEGER NOT NULL, "
                + "con_PhoneFlag2 INTEGER NOT NULL, "
                + "con_BpDay INTEGER NOT NULL, "
                + "con_BpDayFlag INTEGER NOT NULL, "
                + "con_BpHighFlag INTEGER NOT NULL, "
                + "con_BpMeassureFlag INTEGER NOT NULL, "
                + "con_BsDay INTEGER NOT NULL, "
                + "con_BsDayFlag INTEGER NOT NULL, "
                + "con_BsHighFlag INTEGER NOT NULL, "
                + "con_BsMeassureFlag INTEGER NOT NULL, "
                + " FOREIGN KEY (con_Id) REFERENCES u_User(u_UserId)"
                + " ON DELETE CASCADE ON UPDATE NO ACTION"
                + ")";
        // 禁忌表的外鍵依賴在user表
        db.execSQL(CREATE_COM_TABLE);
    }
    // v3.0 禁忌表加入USERID
    private void alterConcernListTableV30(int userId, SQLiteDatabase db) {
        // 1. 建立暫存 Concern_List table
        createTempConcernListTable(db);
        // 2. 原 Concern_List 資料表取出，存入暫存Concern_List
        insertConcernListDataToTempTable(userId, db);
        // 3. 原 Concern_List table
        db.execSQL("DROP TABLE Concern_List");
        // 4. rename tempConcernList to Concern_List
        db.execSQL("ALTER TABLE tempConcernList RENAME TO Concern_List");
    }
    private void createTempConcernListTable(SQLiteDatabase db) {
        // 建立暫存 Table
        db.execSQL("DROP TABLE IF EXISTS tempConcernList");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempConcernList ("
                + "con_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "con_UserId INTEGER NOT NULL, "
                + "con_Email1 TEXT, "
                + "con_Email2 TEXT, "
                + "con_EmailFlag1 INTEGER NOT NULL, "
                + "con_EmailFlag2 INTEGER NOT NULL, "
                + "con_Phone1 TEXT, "
                + "con_Phone2 TEXT, "
                + "con_PhoneFlag1 INTEGER NOT NULL, "
                + "con_PhoneFlag2 INTEGER NOT NULL, "
                + "con_BpDay INTEGER NOT NULL, "
                + "con_BpDayFlag INTEGER NOT NULL, "
                + "con_BpHighFlag INTEGER NOT NULL, "
                + "con_BpMeassureFlag INTEGER NOT NULL, "
                + "con_BsDay INTEGER NOT NULL, "
                + "con_BsDayFlag INTEGER NOT NULL, "
                + "con_BsHighFlag INTEGER NOT NULL, "
                + "con_BsMeassureFlag INTEGER NOT NULL, "
                + " FOREIGN KEY (con_Id) REFERENCES u_User(u_UserId)"
                + " ON DELETE CASCADE ON UPDATE NO ACTION"
                + ")");
    }
    /**
     * NULL in the INTEGER PRIMARY KEY AUTOINCREMENT slot makes SQLite assign fresh ids, so con_Id
     * values are renumbered during the copy. Every row gets the given user id. Column order must
     * match tempConcernList because the INSERT has no column list.
     */
    private void insertConcernListDataToTempTable(int userId, SQLiteDatabase db) {
        // 原 Concern_List 資料表取出，存入暫存Concern_List
        db.execSQL("INSERT INTO tempConcernList "
                + "SELECT "
                + "NULL" + ", "
                + "'" + userId + "', "
                + "con_Email1, "
                + "con_Email2, "
                + "con_EmailFlag1, "
                + "con_EmailFlag2, "
                + "con_Phone1, "
                + "con_Phone2, "
                + "con_PhoneFlag1, "
                + "con_PhoneFlag2, "
                + "con_BpDay, "
                + "con_BpDayFlag, "
                + "con_BpHighFlag, "
                + "con_BpMeassureFlag, "
                + "con_BsDay, "
                + "con_BsDayFlag, "
                + "con_BsHighFlag, "
                + "con_BsMeassureFlag"
                + " FROM Concern_List"
        );
    }
    /**
     * 新增通知資料
     * @param intUserId 使用者id
     * @param member 繼承至MemberData
     * @return 新增禁忌用假如有禁忌資料則是回傳 0
     */
    public int addConcernList(int intUserId, MemberData member) {
        // Java interns string literals, so every block that locks "DB_LOCK" shares one monitor.
        // Reads, writes and the upsert's check-then-write all run one at a time, for any code in
        // the process that locks the same literal.
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // 確定是否有禁忌資料
            Cursor cursor = db.query("Concern_List", null, "con_UserId = ?",
                    new String[]{String.valueOf(intUserId)}, null, null, null);

            // 假如有使用者資料則回傳0
            if(cursor.getCount() != 0){
                cursor.close();
                return 0;
            }

            ContentValues values = new ContentValues();
            values.put("con_UserId",intUserId);
            values.put("con_Email1",member.getNoticeMail_1());
            values.put("con_Email2",member.getNoticeMail_2());
            values.put("con_EmailFlag1",member.getNoticeMailFlag_1());
            values.put("con_EmailFlag2",member.getNoticeMailFlag_2());
            values.put("con_Phone1",member.getNoticePhone_1());
            values.put("con_Phone2",member.getNoticePhone_2());
            values.put("con_PhoneFlag1", member.getNoticePhoneFlag_1());
            values.put("con_PhoneFlag2", member.getNoticePhoneFlag_2());
            values.put("con_BpDay", member.getBpDay());
            values.put("con_BpDayFlag", member.getBpDayFlag());
            values.put("con_BpHighFlag", member.getBpHighFlag());
            values.put("con_BpMeassureFlag", member.getBpMeasureFlag());
            values.put("con_BsDay", member.getBsDay());
            values.put("con_BsDayFlag", member.getBsDayFlag());
            values.put("con_BsHighFlag", member.getBsHighFlag());
            values.put("con_BsMeassureFlag", member.getBsMeasureFlag());

            long row = 0;
            // Inserting Row
            row = db.insert("Concern_List", null, values);
            cursor.close();

            // 假如有新增資料，則回傳 1
            if(row != -1) return 1;
        }
        // Reached only when the insert returned -1. A 0 here cannot be told apart from the
        // already-exists case.
        return 0;
    }
    /**
     * 取得禁忌資料
     * @param intUserId 使用者id
     * @param member 繼承自MemberData
     */
    public void getConcernList(int intUserId, MemberData member) {
        synchronized("DB_LOCK") {
            // 取得禁忌資料
            SQLiteDatabase db = this.getReadableDatabase();

            // Only the first matching row is read. With no row, member is left unchanged.
            Cursor cursor = db.query("Concern_List", null, "con_UserId = ?",
                    new String[]{String.valueOf(intUserId)}, null, null, null);
            // 假如有資料，填入member
            if (cursor.getCount() >= 1) {
                cursor.moveToFirst();
                member.setNoticeMail_1(cursor.getString(cursor.getColumnIndex("con_Email1")));
                member.setNoticeMail_2(cursor.getString(cursor.getColumnIndex("con_Email2")));
                member.setNoticeMailFlag_1(cursor.getInt(cursor.getColumnIndex("con_EmailFlag1")));
                member.setNoticeMailFlag_2(cursor.getInt(cursor.getColumnIndex("con_EmailFlag2")));
                member.setNoticePhone_1(cursor.getString(cursor.getColumnIndex("con_Phone1")));
                member.setNoticePhone_2(cursor.getString(cursor.getColumnIndex("con_Phone2")));
                member.setNoticePhoneFlag_1(cursor.getInt(cursor.getColumnIndex("con_PhoneFlag1")));
                member.setNoticePhoneFlag_2(cursor.getInt(cursor.getColumnIndex("con_PhoneFlag2")));
                // con_BpDay is an INTEGER column but is read as text. SQLite returns the number in
                // decimal form, e.g. 3 as "3".
                member.setBpDay(cursor.getString(cursor.getColumnIndex("con_BpDay")));
                member.setBpDayFlag(cursor.getInt(cursor.getColumnIndex("con_BpDayFlag")));
                member.setBpHighFlag(cursor.getInt(cursor.getColumnIndex("con_BpHighFlag")));
                member.setBpMeasureFlag(cursor.getInt(cursor.getColumnIndex("con_BpMeassureFlag")));
                member.setBsDay(cursor.getString(cursor.getColumnIndex("con_BsDay")));
                member.setBsDayFlag(cursor.getInt(cursor.getColumnIndex("con_BsDayFlag")));
                member.setBsHighFlag(cursor.getInt(cursor.getColumnIndex("con_BsHighFlag")));
                member.setBsMeasureFlag(cursor.getInt(cursor.getColumnIndex("con_BsMeassureFlag")));
            }
            cursor.close();
        }
    }
    /**
     * 更新通知資料
     * @param intUserId 使用者id
     * @param member 繼承自MemberData
     */
    public void updateConcernList(int intUserId, MemberData member) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // Bind values are positional and must follow the SET order, with the user id last.
            // Every row for the user is updated. If none exists, nothing is written and no row is
            // created.
            db.execSQL("UPDATE Concern_List SET "
                            + "con_Email1 = ? , "
                            + "con_Email2 = ? , "
                            + "con_EmailFlag1 = ? , "
                            + "con_EmailFlag2 = ? , "
                            + "con_Phone1 = ? , "
                            + "con_Phone2 = ? , "
                            + "con_PhoneFlag1 = ? , "
                            + "con_PhoneFlag2 = ? , "
                            + "con_BpDay = ? , "
                            + "con_BpDayFlag = ? , "
                            + "con_BpHighFlag = ? , "
                            + "con_BpMeassureFlag = ? ,"
                            + "con_BsDay = ? , "
                            + "con_BsDayFlag = ? , "
                            + "con_BsHighFlag = ? , "
                            + "con_BsMeassureFlag = ? "
                            + " WHERE con_UserId = ? ",
                    new Object[]{
                            member.getNoticeMail_1()
                            , member.getNoticeMail_2()
                            , member.getNoticeMailFlag_1()
                            , member.getNoticeMailFlag_2()
                            , member.getNoticePhone_1()
                            , member.getNoticePhone_2()
                            , member.getNoticePhoneFlag_1()
                            , member.getNoticePhoneFlag_2()
                            , member.getBpDay()
                            , member.getBpDayFlag()
                            , member.getBpHighFlag()
                            , member.getBpMeasureFlag()
                            , member.getBsDay()
                            , member.getBsDayFlag()
                            , member.getBsHighFlag()
                            , member.getBsMeasureFlag()
                            , intUserId
                    });
        }
    }

    //Create sleep table
    private void createSleepTableV9(SQLiteDatabase db) {
        // The Sleep table is created without ON DELETE CASCADE, unlike the glucose and
        // Concern_List tables.
        db.execSQL("CREATE TABLE Sleep ("
                + "sleep_SleepId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sleep_UserId INTEGER NOT NULL, "
                + "sleep_StartTime TEXT, "
                + "sleep_EndTime TEXT, "
                + "sleep_LightSleepMinutes INTEGER, "
                + "sleep_DeepSleepMinutes INTEGER, "
                + "sleep_UploadFlag INTEGER, "
                + "sleep_ServerId INTEGER, "
                + "sleep_SleepRawData TEXT, "
                + "FOREIGN KEY (sleep_UserId) REFERENCES u_User (u_UserId)" + ");");

    }

    //add colume sleep_AwakeSleepMinutes
    private void alterAwakeInSleepTableV15(SQLiteDatabase db) {
        // Rows that existed before this column was added hold NULL here.
        db.execSQL("ALTER TABLE Sleep ADD sleep_AwakeSleepMinutes INTEGER");
    }

    /**
     * 睡眠 新增or 更新
     */
    public void addOrUpdateSleepRecord(int userId, String start, String end, long light,
                                       long deep, long awake, String rawData) {
        synchronized("DB_LOCK") {
            Cursor cursor = null;
            int sleepId = 0;
            int serverSleepId = 0;
            ContentValues values;
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // The start time plus the user id identify a session. If several rows match, only
                // the first is updated.
                cursor = db.query("Sleep", new String[]{"sleep_SleepId", "sleep_ServerId"},
                        "sleep_StartTime = ? AND sleep_UserId = ?",
                        new String[]{start, String.valueOf(userId)}, null, null,
                        null);
                int count = cursor.getCount();
                if (count != 0) {
                    cursor.moveToFirst();
                    sleepId = cursor.getInt(cursor.getColumnIndex("sleep_SleepId"));
                    serverSleepId = cursor.getInt(cursor.getColumnIndex("sleep_ServerId"));
                }
                values = new ContentValues();
                values.put("sleep_UserId", userId);
                values.put("sleep_StartTime", start);
                values.put("sleep_EndTime", end);
                values.put("sleep_LightSleepMinutes", light);
                values.put("sleep_DeepSleepMinutes", deep);
                values.put("sleep_AwakeSleepMinutes", awake);
                // Every write through this overload marks the row for upload. A new row also gets
                // server id 0, so it shows up as pending in both filters.
                values.put("sleep_UploadFlag", 1);
                // On update the existing server id is written back unchanged. On insert it is 0.
                values.put("sleep_ServerId", serverSleepId);
                values.put("sleep_SleepRawData", rawData);
                if (count == 0) {
                    db.insert("Sleep", null, values);
                } else {
                    db.update("Sleep", values, "sleep_SleepId = ?",
                            new String[]{String.valueOf(sleepId)});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 新增 睡眠資訊
     * ======
     * 判斷是否有資料，依 start time 判斷
     * 有：檢查 server side id 是否被清空 / 更新
     * 無：single insert
     *
     * @param sleepRecord sleepRecord
     */
    public void addOrUpdateSleepRecord(SleepRecord sleepRecord) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] column = {"sleep_SleepId", "sleep_UserId", "sleep_StartTime", "sleep_EndTime",
                    "sleep_LightSleepMinutes", "sleep_DeepSleepMinutes", "sleep_AwakeSleepMinutes", "sleep_SleepRawData",
                    "sleep_UploadFlag", "sleep_ServerId"};
            Cursor cursor = db.query(
                    "Sleep",
                    column,
                    "sleep_StartTime = ? "
                            + " AND sleep_UserId = ?",
                    new String[]{sleepRecord.getSleepStartTime(), String.valueOf(sleepRecord.getUserId())},
                    null,
                    null,
                    null
            );
            int count = cursor.getCount();
            boolean isInsert = false;
            ContentValues values = new ContentValues();
            values.put("sleep_UserId", sleepRecord.getUserId());
            values.put("sleep_StartTime", sleepRecord.getSleepStartTime());
            values.put("sleep_EndTime", sleepRecord.getSleepEndTime());
            values.put("sleep_LightSleepMinutes", sleepRecord.getLightMinutes());
            values.put("sleep_DeepSleepMinutes", sleepRecord.getDeepMinutes());
            values.put("sleep_AwakeSleepMinutes", sleepRecord.getAwakeMinutes());
            values.put("sleep_SleepRawData", sleepRecord.getSleepRawData());
            // Rows written from this overload default to uploaded (flag 0) and take the server id
            // from the record.
            values.put("sleep_UploadFlag", 0);
            values.put("sleep_ServerId", sleepRecord.getServerId());
            // Only a row whose non-zero server id equals the record's server id counts as a match.
            // A row with the same start time but a zero or different server id is not updated, and
            // a second row is inserted.
            if (count != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int serverSleepId = cursor.getInt(cursor.getColumnIndex("sleep_ServerId"));
                    if (serverSleepId != 0
                            && serverSleepId == sleepRecord.getServerId()) {
                        int localSleepId = cursor.getInt(cursor.getColumnIndex("sleep_SleepId"));
                        String end_time = cursor.getString(cursor.getColumnIndex("sleep_EndTime"));
                        // The record's end time must not be null here. The row is marked for
                        // re-upload only when the end time changed; otherwise the flag stays 0 as
                        // set above.
                        if (!sleepRecord.getSleepEndTime().equals(end_time))
                            values.put("sleep_UploadFlag", 1);
                        db.update("Sleep", values, "sleep_SleepId = ?",
                                new String[]{String.valueOf(localSleepId)});
                        // 已更新既有資料，不再新增
                        isInsert = false;
                        break;
                    } else {
                        isInsert = true;
                        cursor.moveToNext();
                    }
                }
            } else {
                isInsert = true;
            }
            if (isInsert) {
                db.insert("Sleep", null, values);
            }
            cursor.close();

        }
    }

    /*
     * 取得尚未上傳資料數
     */
    public int getNotUploadSleepRecordCountByUserId(int userId) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // This filter must match getNotUploadSleepRecordByUserId, so the count equals the
            // length of the array returned there. Pending means no server id yet (0), or flagged
            // for re-upload (1).
            Cursor cursor = db.query(
                    "Sleep",
                    new String[]{"sleep_SleepId"},
                    "sleep_UserId = ? "
                            + "AND (sleep_ServerId = 0 OR sleep_UploadFlag = 1 )",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    null
            );
            int result = cursor.getCount();
            cursor.close();
            return result;
        }
    }

    /*
     * 取得未上傳或修改之要上傳的資料
     */
    public SleepRecord[] getNotUploadSleepRecordByUserId(int userId) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] column = {
                    "sleep_SleepId",
                    "sleep_UserId",
                    "sleep_StartTime",
                    "sleep_EndTime",
                    "sleep_LightSleepMinutes",
                    "sleep_DeepSleepMinutes",
                    "sleep_AwakeSleepMinutes",
                    "sleep_SleepRawData",
                    "sleep_UploadFlag",
                    "sleep_ServerId",
            };
            // ORDER BY is written inside the selection. This works only because groupBy, having
            // and orderBy are null, so nothing is appended after it.
            Cursor cursor = db.query(
                    "Sleep",
                    column,
                    "sleep_UserId = ? "
                            + "AND (sleep_ServerId = 0 OR sleep_UploadFlag = 1 ) "
                            + "ORDER BY sleep_StartTime ASC",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    null
            );
            int resultCount = cursor.getCount();
            // The array is sized from getCount, so an empty result gives an empty array, never
            // null.
            SleepRecord[] sleepRecords = new SleepRecord[resultCount];
            for (int i = 0; i < resultCount; i++) {
                cursor.moveToPosition(i);
                // The user id comes from the argument, not the row; the query already restricts
                // rows to it.
                sleepRecords[i] = new SleepRecord(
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
            cursor.close();
            return sleepRecords;
        }
    }

    /*
     * 取已上傳且結束日期不早於指定日期之資料
     */
    public SleepRecord[] getSleepDataUploadedInTimeIntervalByUserId(int userId,
                                                                    String startTime) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] column = {
                    "sleep_SleepId",
                    "sleep_UserId",
                    "sleep_StartTime",
                    "sleep_EndTime",
                    "sleep_LightSleepMinutes",
                    "sleep_DeepSleepMinutes",
                    "sleep_AwakeSleepMinutes",
                    "sleep_SleepRawData",
                    "sleep_UploadFlag",
                    "sleep_ServerId",
            };
            // Only the first 10 characters of the end time are compared, as text, against
            // startTime. If stored times begin with a zero-padded year-month-day, this keeps rows
            // whose end day is on or after the given day. The bound "1" is compared numerically
            // because the column has INTEGER affinity. Rows whose flag is NULL fail the != test
            // and are left out.
            Cursor cursor = db.query(
                    "Sleep",
                    column,
                    "sleep_UserId = ?"
                            + " AND "
                            + " SUBSTR(sleep_EndTime,1 , 10) >= ? "
                            + " AND sleep_UploadFlag != ? "
                            + " ORDER BY sleep_StartTime ASC",
                    new String[]{String.valueOf(userId), startTime, "1"},
                    null,
                    null,
                    null
            );
            int resultCount = cursor.getCount();
            SleepRecord[] sleepRecords = new SleepRecord[resultCount];
            for (int i = 0; i < resultCount; i++) {
                cursor.moveToPosition(i);
                // Same row mapping as getNotUploadSleepRecordByUserId; the constructor arguments
                // must stay in this order.
                sleepRecords[i] = new SleepRecord(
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
            cursor.close();
            return sleepRecords;
        }
    }

}
