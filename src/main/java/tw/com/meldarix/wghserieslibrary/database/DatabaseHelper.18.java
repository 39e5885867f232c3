package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.util.ArrayList;
import tw.com.meldarix.wghserieslibrary.entity.PointInfo;
import tw.com.meldarix.wghserieslibrary.entity.PointRecord;
import tw.com.meldarix.wghserieslibrary.entity.SedentaryRecord;

/**
 * Local SQLite store for device settings and points data. Every public method locks on the string
 * literal "DB_LOCK". Java interns string literals, so all these blocks share one monitor and never
 * run at the same time.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    //get wearing style
    public int getWearingStyleSetting(){
        // Returns 1 when the WearingStyle table has no rows. Only the first row is read.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            int status = 1;
            Cursor c = db.rawQuery("SELECT * FROM WearingStyle", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                status = c.getInt(c.getColumnIndex("WearingStyle_IsOpen"));
            }
            c.close();
            return status;
        }
    }

    //create HeartRateEn Table
    private void createHeartRateEnTableV22(SQLiteDatabase db) {
        //heart rate
        db.execSQL("DROP TABLE IF EXISTS HeartRateEn");
        // The seed row below has id 1, and updateHeartRateEnSetting writes only to that id.
        // Dropping first means any stored setting is lost when this runs.
        db.execSQL("CREATE TABLE HeartRateEn" +
                " (HeartRateEn_Id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", HeartRateEn_IsOpen INTEGER" //heart rate模式是否启用
                + ", HeartRateEn_Uploaded INTEGER" //heart rate en是否上传
                + ");");
        // Values are id 1, IsOpen 1, Uploaded 0, in table column order.
        db.execSQL("INSERT INTO HeartRateEn" +
                " VALUES(1,1,0);");
    }

    //update HeartRateEn
    public void updateHeartRateEnSetting(int status){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put("HeartRateEn_IsOpen", status);
            // Every change sets the uploaded flag back to 0, whatever status is passed in.
            initialValues.put("HeartRateEn_Uploaded", 0);
            // Updates only the row with id 1. If that row is missing, nothing is written and no
            // error is raised.
            db.update("HeartRateEn", initialValues, "HeartRateEn_Id = ? ", new String[]{"1"});
        }
    }

    //get HeartRateEn
    public int getHeartRateEnSetting(){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Returns 1 when the table is empty, which matches the seeded IsOpen value.
            int status = 1;
            Cursor c = db.rawQuery("SELECT * FROM HeartRateEn", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                status = c.getInt(c.getColumnIndex("HeartRateEn_IsOpen"));
            }
            c.close();
            return status;
        }
    }

    //create SedentaryReminder Table
    private void createSedentaryReminderTableV22(SQLiteDatabase db) {
        //sedentary-reminder
        db.execSQL("DROP TABLE IF EXISTS SedentaryReminder");
        // The seed row below has id 1, and updateSedentaryReminderSetting writes only to that id.
        // Dropping first discards earlier settings.
        db.execSQL("CREATE TABLE SedentaryReminder" +
                " (SedentaryReminder_Id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",SedentaryReminder_IsOpen INTEGER" //sedentary-reminder状态
                + ", SedentaryReminder_StartTime INTEGER" //sedentary-reminder开始时间
                + ", SedentaryReminder_EndTime INTEGER" //sedentary-reminder结束时间
                + ", SedentaryReminder_Interval INTEGER" //sedentary-reminder间隔
                + ", SedentaryReminder_ShockTime INTEGER" //sedentary-reminder震动时长
                + ", SedentaryReminder_Weeks TEXT" //sedentary-reminder星期
                + ", SedentaryReminder_Uploaded INTEGER" //sedentary-reminder是否上传
                + ");");
        // Values are id 1, closed (0), start 6, end 23, interval 30, shock time 30, weeks
        // "1,2,3,4,5,6,7", not uploaded (0).
        db.execSQL("INSERT INTO SedentaryReminder" +
                " VALUES(1,0,6,23,30,30,'1,2,3,4,5,6,7',0);");
    }

    //更新 SedentaryReminder
    public void updateSedentaryReminderSetting(SedentaryRecord sedentaryReminderRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put("SedentaryReminder_IsOpen", sedentaryReminderRecord.getIsOpen());
            initialValues.put("SedentaryReminder_StartTime", sedentaryReminderRecord.getStartTime());
            initialValues.put("SedentaryReminder_EndTime", sedentaryReminderRecord.getEndTime());
            initialValues.put("SedentaryReminder_Interval", sedentaryReminderRecord.getIntervalTime());
            initialValues.put("SedentaryReminder_ShockTime", sedentaryReminderRecord.getShockTime());
            initialValues.put("SedentaryReminder_Weeks", sedentaryReminderRecord.getWeeks());
            // Any edit sets the uploaded flag back to 0.
            initialValues.put("SedentaryReminder_Uploaded", 0);
            // Updates only row id 1. Nothing is written if that row is missing.
            db.update("SedentaryReminder", initialValues, "SedentaryReminder_Id = ? ", new String[]{"1"});
        }
    }

    //get SedentaryReminder
    public SedentaryRecord getSedentaryReminderSetting() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM SedentaryReminder", null);
            // This fallback repeats the seed row's values, so an empty table reads the same as a
            // freshly created one.
            SedentaryRecord record = new SedentaryRecord(0, 6, 23, 30, 30, "1,2,3,4,5,6,7", 0); //默认0
            if (c.getCount() > 0) {
                c.moveToFirst();
                record = new SedentaryRecord(c.getInt(c.getColumnIndex("SedentaryReminder_IsOpen")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_StartTime")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_EndTime")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_Interval")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_ShockTime")),
                        c.getString(c.getColumnIndex("SedentaryReminder_Weeks")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_Uploaded")));
            }
            c.close();
            return record;
        }
    }

    private void createPointsRecordTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS PointsRecord");
        // pr_Reward and pr_Redeem are already part of this schema. The ON DELETE CASCADE on u_User
        // rows only takes effect while SQLite foreign key enforcement is on.
        db.execSQL("CREATE TABLE PointsRecord (pr_Id INTEGER PRIMARY KEY AUTOINCREMENT,pr_UserId INTEGER NOT NULL, "
                + "pr_Date TEXT, pr_RuleID INTEGER, pr_TypeID INTEGER, pr_Points INTEGER, pr_Reward TEXT, pr_Redeem TEXT, "
                + " FOREIGN KEY (pr_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * ALTER TABLE ADD fails if the column already exists. Run this only on a PointsRecord that
     * lacks both columns, never after createPointsRecordTable.
     */
    private void alterPointsRecordTableV24(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE PointsRecord ADD pr_Reward TEXT");
        db.execSQL("ALTER TABLE PointsRecord ADD pr_Redeem TEXT");
    }

    /**
     * The order matters. The old table must be read into the temp table before it is dropped, and
     * the rename must come last so the result ends up named PointsRecord.
     */
    private void alterPointsRecordTableV30(int userId, SQLiteDatabase db) {
        createTempPointsRecordTable(db);
        insertPointsRecordToTempTable(userId, db);

        //Drop the PointsRecord table
        db.execSQL("DROP TABLE PointsRecord");

        //rename the temporary tempPointsRecord table to PointsRecord
        db.execSQL("ALTER TABLE tempPointsRecord RENAME TO PointsRecord");
    }

    private void createTempPointsRecordTable(SQLiteDatabase db) {
        // Drops any temp table left over from an earlier run, so the CREATE below cannot fail on
        // an existing name.
        db.execSQL("DROP TABLE IF EXISTS tempPointsRecord");
        db.execSQL("CREATE TABLE tempPointsRecord (pr_Id INTEGER PRIMARY KEY AUTOINCREMENT,pr_UserId INTEGER NOT NULL, "
                + "pr_Date TEXT, pr_RuleID INTEGER, pr_TypeID INTEGER, pr_Points INTEGER, pr_Reward TEXT, pr_Redeem TEXT, "
                + " FOREIGN KEY (pr_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * Merges every PointsRecord row into at most one row for userId. Because rows are read in
     * ascending pr_Date order, each column keeps the last non-null, non-empty value it saw. If the
     * source table is empty, nothing is inserted, and the migrated table ends up empty.
     */
    private void insertPointsRecordToTempTable(int userId, SQLiteDatabase db) {
        Cursor cursor = db.query("PointsRecord", new String[]{"*"}, null, null, null, null, "pr_Date ASC");
        String[] dataArray = new String[6];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            //keep the last non-empty value of each column
            while (!cursor.isAfterLast()) {
                String date = cursor.getString(cursor.getColumnIndex("pr_Date"));
                if (null != date && !date.equals(""))
                    dataArray[0] = date; //update date

                // Values are read as strings so that null and "" can be skipped the same way for
                // every column.
                String rule = cursor.getString(cursor.getColumnIndex("pr_RuleID"));
                if (null != rule && !rule.equals(""))
                    dataArray[1] = rule; //update rule

                String type = cursor.getString(cursor.getColumnIndex("pr_TypeID"));
                if (null != type && !type.equals(""))
                    dataArray[2] = type; //update type

                String points = cursor.getString(cursor.getColumnIndex("pr_Points"));
                if (null != points && !points.equals(""))
                    dataArray[3] = points; //update points

                String reward = cursor.getString(cursor.getColumnIndex("pr_Reward"));
                if (null != reward && !reward.equals(""))
                    dataArray[4] = reward; //update reward

                String redeem = cursor.getString(cursor.getColumnIndex("pr_Redeem"));
                if (null != redeem && !redeem.equals(""))
                    dataArray[5] = redeem; //update redeem

                cursor.moveToNext();
            }

            //Insert new value into tempPointsRecord
            ContentValues initialValues = new ContentValues();
            initialValues.put("pr_UserId", userId);
            initialValues.put("pr_Date", dataArray[0]);
            initialValues.put("pr_TypeID", dataArray[1]);
            initialValues.put("pr_RuleID", dataArray[2]);
            initialValues.put("pr_Points", dataArray[3]);
            initialValues.put("pr_Reward", dataArray[4]);
            initialValues.put("pr_Redeem", dataArray[5]);
            // pr_Id is not copied, so the merged row gets a new AUTOINCREMENT id.
            db.insert("tempPointsRecord", null, initialValues);
        }
        cursor.close();
    }

    //insert points record data
    public void insertPoints(PointRecord pointsRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put("pr_UserId", pointsRecord.getUserId());
            initialValues.put("pr_RuleID", pointsRecord.getRuleID());
            initialValues.put("pr_TypeID", pointsRecord.getTypeID());
            initialValues.put("pr_Points", pointsRecord.getPoints());
            initialValues.put("pr_Date", pointsRecord.getDate());
            db.insert("PointsRecord", null, initialValues);
        }
    }

    public PointRecord selectLastPoints(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // The highest pr_Id is the row inserted last. Returns null when this user has no rows.
            Cursor c = db.rawQuery("select * from PointsRecord where pr_UserId = ?  order by pr_Id desc", new String[]{String.valueOf(userId)});

            PointRecord pointRecord = null;
            if (c.getCount() > 0) {
                c.moveToFirst();
                pointRecord = new PointRecord(c.getInt(c.getColumnIndex("pr_UserId")),
                        c.getInt(c.getColumnIndex("pr_RuleID")),
                        c.getInt(c.getColumnIndex("pr_TypeID")),
                        c.getInt(c.getColumnIndex("pr_Points")),
                        c.getString(c.getColumnIndex("pr_Date")));
            }
            c.close();
            return pointRecord;
        }
    }

    /**
     * This acts as an upsert keyed on userId. If the user has any rows, all of them are
     * overwritten with these values. Otherwise one row is inserted. pr_RuleID and pr_TypeID are
     * not set here.
     */
    public void addPointsRecord(int userId, String points, String reward, String redeem, String date) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("pr_UserId", userId);
            values.put("pr_Points", points);
            values.put("pr_Reward", reward);
            values.put("pr_Redeem", redeem);
            values.put("pr_Date", date);

            Cursor cursor = null;
            try {
                cursor = db.query("PointsRecord", new String[]{"*"}, "pr_UserId = ?", new String[]{String.valueOf(userId)}, null, null, null);
                if (cursor.getCount() > 0) {
                    db.update("PointsRecord", values, "pr_UserId = ?", new String[]{String.valueOf(userId)});
                } else {
                    db.insert("PointsRecord", null, values);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addPointsRecord exception: " + e.toString());
            }

            // The cursor stays null if the query itself threw, hence this check.
            if (cursor != null)
                cursor.close();
        }
    }

    //get points from record
    public ArrayList<String> getPointsRecord() {
        ArrayList<String> record = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Uses the row with the greatest pr_Date, compared as text. The list holds points,
            // reward, redeem and date in that order, or is empty when the table has no rows.
            Cursor cursor = db.rawQuery("SELECT * FROM PointsRecord ORDER BY pr_Date DESC", new String[0]);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                record.add(cursor.getString(cursor.getColumnIndex("pr_Points")));
                record.add(cursor.getString(cursor.getColumnIndex("pr_Reward")));
                record.add(cursor.getString(cursor.getColumnIndex("pr_Redeem")));
                record.add(cursor.getString(cursor.getColumnIndex("pr_Date")));
            }
            cursor.close();
            return record;
        }
    }

    //delete records
    public void deletePointRecord() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where-clause deletes every row for every user.
            db.delete("PointsRecord", null, new String[0]);
        }
    }

    private void createPointsRuleTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS PointsRule");
        db.execSQL("CREATE TABLE PointsRule (_Id INTEGER PRIMARY KEY AUTOINCREMENT, ruleID TEXT, ruleDesc TEXT, updateTime TEXT, language TEXT);");
    }

    /**
     * A rule is identified by the pair (ruleID, language). An existing pair gets its description
     * and updateTime replaced; a new pair is inserted.
     */
    public void addOrUpdatePointRule(String ruleID, String ruleDesc, String updateTime, String language) {
        synchronized ("DB_LOCK") {
            Log.d("jsonRewards =!", language);
            SQLiteDatabase db = this.getWritableDatabase();
            boolean exists = false;
            Cursor cursor = db.rawQuery("SELECT * FROM PointsRule WHERE ruleID = ? AND language = ?", new String[]{ruleID, language});
            if (cursor.getCount() > 0) {
                exists = true;
            }
            ContentValues values = new ContentValues();
            if (exists) {
                values.put("ruleDesc", ruleDesc);
                values.put("updateTime", updateTime);
                db.update("PointsRule", values, "ruleID = ? AND language = ?", new String[]{ruleID, language});
            } else {
                values.put("ruleID", ruleID);
                values.put("ruleDesc", ruleDesc);
                values.put("updateTime", updateTime);
                values.put("language", language);
                db.insert("PointsRule", null, values);
            }
            cursor.close();
        }
    }

    public String selectLastDateByPointRule() {
        synchronized ("DB_LOCK") {
            String lastDate = "";
            SQLiteDatabase db = this.getReadableDatabase();
            // updateTime is TEXT, so "latest" means greatest in text order. Returns "" when the
            // table is empty.
            Cursor c = db.rawQuery("SELECT * FROM PointsRule ORDER BY updateTime DESC", new String[0]);
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastDate = c.getString(c.getColumnIndex("updateTime"));
            }
            c.close();
            return lastDate;
        }
    }

    public String getRuleDesc(String ruleId, String record) {
        Log.d("DatabaseHelper", "record =~~! " + record);
        synchronized ("DB_LOCK") {
            String ruleDesc = "";
            SQLiteDatabase db = this.getReadableDatabase();
            // Looks up the requested language first (the second parameter holds a language code).
            // If there is no match, it retries with "en-us". Returns "" when neither exists.
            Cursor cursor = db.rawQuery("SELECT * FROM PointsRule WHERE ruleID = ? AND language = ? ", new String[]{ruleId, record});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ruleDesc = cursor.getString(cursor.getColumnIndex("ruleDesc"));
            } else { //default read descriptions information under en-us
                // The first cursor is closed before the variable is reassigned, so only the second
                // one needs closing below.
                cursor.close();
                cursor = db.rawQuery("SELECT * FROM PointsRule WHERE ruleID = ? AND language = ? ", new String[]{ruleId, "en-us"});
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ruleDesc = cursor.getString(cursor.getColumnIndex("ruleDesc"));
                }
            }
            cursor.close();
            return ruleDesc;
        }
    }

    private void createPointInfoTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS PointInfo");
        //Point Information table
        db.execSQL("CREATE TABLE PointInfo (_Id INTEGER PRIMARY KEY AUTOINCREMENT,serverID INTEGER, typeID TEXT, ruleID TEXT, "
                + "recordTime TEXT, point TEXT, EXPDate TEXT, purchaseOrderNumber TEXT, versionCol TEXT);");
    }

    public void insertOrUpdatePointInfo(PointInfo pointInfo) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // serverID is the key. A matching row is overwritten in place; otherwise a new row is
            // inserted. Only the first branch leaves serverID itself unchanged.
            Cursor cursor = db.rawQuery("SELECT * FROM PointInfo WHERE serverID = " + pointInfo.getServerID(), new String[0]);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("typeID", pointInfo.getTypeID());
                values.put("ruleID", pointInfo.getRuleID());
                values.put("recordTime", pointInfo.getRecordTime());
                values.put("point", pointInfo.getPoint());
                values.put("EXPDate", pointInfo.getEXPDate());
                values.put("purchaseOrderNumber", pointInfo.getPurchaseOrderNumber());
                values.put("versionCol", pointInfo.getVersionCol());
                db.update("PointInfo", values, "serverID = " + pointInfo.getServerID(), null);
            } else {
                ContentValues values = new ContentValues();
                values.put("serverID", pointInfo.getServerID());
                values.put("typeID", pointInfo.getTypeID());
                values.put("ruleID", pointInfo.getRuleID());
                values.put("recordTime", pointInfo.getRecordTime());
                values.put("point", pointInfo.getPoint());
                values.put("EXPDate", pointInfo.getEXPDate());
                values.put("purchaseOrderNumber", pointInfo.getPurchaseOrderNumber());
                values.put("versionCol", pointInfo.getVersionCol());
                db.insert("PointInfo", null, values);
            }
            cursor.close();
        }
    }

    public ArrayList<PointInfo> getPointRecord(String yyyyMM, String typeID) {
        ArrayList<PointInfo> pointInfo = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Matches on the first seven characters of recordTime. yyyyMM must therefore be
            // exactly seven characters in the same format as the start of recordTime, or nothing
            // matches.
            Cursor c = db.rawQuery("select * from PointInfo where substr(recordTime, 1, 7) = ? AND "
                    + "typeID = ? order by recordTime desc", new String[]{yyyyMM, typeID});
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    pointInfo.add(new PointInfo(c.getString(c.getColumnIndex("typeID")),
                            c.getString(c.getColumnIndex("ruleID")),
                            c.getString(c.getColumnIndex("recordTime")),
                            c.getString(c.getColumnIndex("point")),
                            c.getString(c.getColumnIndex("EXPDate")),
                            c.getString(c.getColumnIndex("purchaseOrderNumber")),
                            c.getString(c.getColumnIndex("versionCol")),
                            c.getInt(c.getColumnIndex("serverID"))));
                }
            }
            c.close();
            return pointInfo;
        }
    }

    public ArrayList<PointInfo> getPointRecord() {
        ArrayList<PointInfo> pointInfo = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM PointInfo ORDER BY EXPDate DESC", new String[0]);
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    pointInfo.add(new PointInfo(c.getString(c.getColumnIndex("typeID")),
                            c.getString(c.getColumnIndex("ruleID")),
                            c.getString(c.getColumnIndex("recordTime")),
                            c.getString(c.getColumnIndex("point")),
                            c.getString(c.getColumnIndex("EXPDate")),
                            c.getString(c.getColumnIndex("purchaseOrderNumber")),
                            c.getString(c.getColumnIndex("versionCol")),
                            c.getInt(c.getColumnIndex("serverID"))));
                }
            }
            c.close();
            return pointInfo;
        }
    }

    public String selectVersionByPointInfo(String yyyyMM, int typeID) {
        synchronized ("DB_LOCK") {
            String version = "0";
            SQLiteDatabase db = this.getReadableDatabase();
            // typeID is a TEXT column. The integer written into the SQL is converted to text
            // before comparing, so 3 matches '3'. versionCol is also ordered as text. Returns "0"
            // when there are no rows.
            Cursor c = db.rawQuery("SELECT * FROM PointInfo WHERE SUBSTR(recordTime, 1, 7) = ?  AND typeID = " + typeID
                    + " ORDER BY versionCol DESC", new String[]{yyyyMM});
            if (c.getCount() > 0) {
                c.moveToFirst();
                version = c.getString(c.getColumnIndex("versionCol"));
            }
            c.close();
            return version;
        }
    }

    //count the point records earlier than the given time
    public int recordMoreByPointInfo(String yyyyMM, int typeID) {
        synchronized ("DB_LOCK") {
            int count = 0;
            SQLiteDatabase db = this.getReadableDatabase();
            // recordTime is compared as text with the given prefix. Any time that begins with the
            // prefix is longer and sorts after it, so only records from earlier periods are
            // counted.
            Cursor c = db.rawQuery("SELECT * FROM PointInfo WHERE recordTime < ? AND typeID = " + typeID
                    + " ORDER BY recordTime DESC", new String[]{yyyyMM});
            count = c.getCount();
            c.close();
            return count;
        }

    }

    //latest record time not later than the given time
    public String lastMonthTimeByPointInfo(String yyyyMM, int typeID) {
        synchronized ("DB_LOCK") {
            String lastTime = "";
            SQLiteDatabase db = this.getReadableDatabase();
            // The same text comparison applies here. With "<=", a time inside the given period
            // only matches if it equals the prefix exactly, so the result is normally the newest
            // earlier time. Returns "" when there is none.
            Cursor c = db.rawQuery("SELECT * FROM PointInfo WHERE recordTime <= ? AND typeID = " + typeID + " ORDER BY recordTime DESC", new String[]{yyyyMM});
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastTime =  c.getString(c.getColumnIndex("recordTime"));
            }
            c.close();
            return lastTime;
        }
    }

    private void createPointEXPInfoTable(SQLiteDatabase db) {
        // Recreating this table drops all existing point expiry rows.
        db.execSQL("DROP TABLE IF EXISTS PointEXPInfo");
        db.execSQL("CREATE TABLE PointEXPInfo (_Id INTEGER PRIMARY KEY AUTOINCREMENT,EXPDate TEXT, Points TEXT);");
    }
}
