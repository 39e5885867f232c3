package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;

/**
 * Every accessor below locks on the string literal "DB_LOCK". Java interns string literals, so all
 * these methods share one monitor and run one at a time. The create methods take the database as a
 * parameter and do not lock.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Counts only the rows for this user. The result is 0 when there are none.
     */
    public int getHeartRateRecordTempCountByUserId(int userId) {
        int result = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("HeartRateTemp"
                    , new String[]{"heartrate_temp_Id"}, "heartrate_temp_UserId" + " = ? "
                    , new String[]{String.valueOf(userId)}, null, null, null);
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Removes every temp heart-rate row for the user. It does nothing if the user has none.
     */
    public void deleteHeartRateRecordTemp(int deleteUserId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + "HeartRateTemp"
                    + " WHERE " + "heartrate_temp_UserId" + " = " + deleteUserId);
        }
    }

    /**
     * *******************
     * Call remind
     * *******************
     */
    public void createCallReminderTableV17(SQLiteDatabase db) {
        // Dropping first makes the method re-runnable, but any stored setting is replaced by the
        // seeded default.
        db.execSQL("DROP TABLE IF EXISTS " + "CallReminder");
        db.execSQL("CREATE TABLE " + "CallReminder"
                + " (" + "reminder_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "reminder_IsOpen" + " INTEGER,"
                + "reminder_Uploaded" + " INTEGER);");
        // Seeds the single row with id 1, switched on (1) and Uploaded 0. The update method
        // targets only id 1, so without this row updates change nothing.
        db.execSQL("INSERT INTO " + "CallReminder" + " VALUES(1,1,0);");
    }

    /**
     * Every change resets reminder_Uploaded to 0. If row 1 is missing, nothing is written and
     * nothing is inserted.
     */
    public void updateCallReminderSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("reminder_IsOpen", isOpen);
            values.put("reminder_Uploaded", 0);
            db.update("CallReminder", values, "reminder_Id" + " = ? ", new String[]{"1"});
        }
    }

    public int getCallReminderSetting() { //預設是開啟
        // This default is returned only when the table has no rows. It matches the IsOpen value
        // seeded at creation.
        int result = 1;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "CallReminder", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("reminder_IsOpen"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * *******************
     * AlarmClock Table
     * *******************
     */
    public void createAlarmClockTableV17(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "AlarmClock");
        db.execSQL("CREATE TABLE " + "AlarmClock"
                + " ("+ "clock_Id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"+ "clock_Number"
                + " INTEGER,"+ "clock_IsOpen"
                + " INTEGER,"+ "clock_ShockTime"
                + " INTEGER,"+ "clock_Weeks"
                + " TEXT,"+ "clock_Hour"
                + " INTEGER,"+ "clock_Minute"
                + " INTEGER,"+ "clock_Uploaded"
                + " INTEGER);");
        // Seeds clock numbers 1 to 3. Each row starts closed (0), with 30 in clock_ShockTime, the
        // weeks list "1,2,3,4,5,6,7" and the time 8:00. The read and update methods look up rows
        // by these clock numbers.
        db.execSQL("INSERT INTO " + "AlarmClock" + " VALUES(1,1,0,30,'1,2,3,4,5,6,7',8,0,0);");
        db.execSQL("INSERT INTO " + "AlarmClock" + " VALUES(2,2,0,30,'1,2,3,4,5,6,7',8,0,0);");
        db.execSQL("INSERT INTO " + "AlarmClock" + " VALUES(3,3,0,30,'1,2,3,4,5,6,7',8,0,0);");
    }
    /**
     * Returns null when no row has this clock_Number, so any number outside the seeded 1 to 3
     * yields null. If several rows match, the first one is used.
     */
    public AlarmClockRecord getAlarmClockSetting(int clockNumber) {
        AlarmClockRecord alarmClockRecord = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "AlarmClock"
                    + " WHERE "+"clock_Number"+" = ?", new String[]{String.valueOf(clockNumber)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                alarmClockRecord = new AlarmClockRecord(
                        cursor.getInt(cursor.getColumnIndex("clock_Number")),
                        cursor.getInt(cursor.getColumnIndex(("clock_IsOpen"))),
                        cursor.getInt(cursor.getColumnIndex("clock_ShockTime")),
                        cursor.getString(cursor.getColumnIndex("clock_Weeks")),
                        cursor.getInt(cursor.getColumnIndex("clock_Hour")),
                        cursor.getInt(cursor.getColumnIndex("clock_Minute")),
                        cursor.getInt(cursor.getColumnIndex("clock_Uploaded"))
                );
            }
            cursor.close();
        }
        return alarmClockRecord;
    }

    /**
     * Rows are matched by clock_Number, not clock_Id, and clock_Number itself is never changed.
     * Unlike the switch settings, the Uploaded value comes from the record instead of being forced
     * to 0. An unknown number updates nothing.
     */
    public void updateAlarmClockSetting(AlarmClockRecord alarmClockRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("clock_IsOpen", alarmClockRecord.getClockIsOpen());
            values.put("clock_ShockTime", alarmClockRecord.getClockShockTime());
            values.put("clock_Weeks", alarmClockRecord.getClockWeeks());
            values.put("clock_Hour", alarmClockRecord.getClockHour());
            values.put("clock_Minute", alarmClockRecord.getClockMinute());
            values.put("clock_Uploaded", alarmClockRecord.getClockUploaded());
            db.update("AlarmClock", values, "clock_Number" + " = ? ", new String[]{String.valueOf(alarmClockRecord.getClockNumber())});
        }
    }

    /**
     * *******************
     * Reminder Setting
     * *******************
     */
    private void createReminderSettingTableV18(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "ReminderSetting");
        // No rows are seeded, so getReminderSetting returns 0 for every type until
        // addOrUpdateReminderSetting stores one.
        db.execSQL("CREATE TABLE " + "ReminderSetting" + " ("
                + "ReminderId" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Type" + " TEXT,"
                + "Times" + " INTEGER,"
                + "Uploaded" + " INTEGER"
                + ");");
    }

    /**
     * Returns 0 when no row has this type. If several rows match, Times is taken from the first.
     */
    public int getReminderSetting(String type) {
        int result = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "ReminderSetting"
                    + " WHERE " + "Type" + " = ?", new String[]{String.valueOf(type)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("Times"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Type has no unique constraint. The check before insert, done under the shared lock, is what
     * keeps one row per type. An existing row is updated by its ReminderId, so only the first
     * match changes.
     */
    public void addOrUpdateReminderSetting(String type, int times, int uploaded) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "ReminderSetting"
                    + " WHERE " + "Type" + " = ?", new String[]{String.valueOf(type)});

            if (cursor.getCount() > 0) {
                Log.d("DatabaseHelper", "addReminderSetting update type=" + type + " times=" + times);
                cursor.moveToFirst();
                int reminderId = cursor.getInt(cursor.getColumnIndex("ReminderId"));
                // The cursor is closed in both branches before writing, because the id has already
                // been read.
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("Times", times);
                values.put("Uploaded", uploaded);
                db.update("ReminderSetting", values, "ReminderId" + " = ? ", new String[]{String.valueOf(reminderId)});
            } else {
                cursor.close();
                Log.d("DatabaseHelper", "addReminderSetting insert type=" + type + " times=" + times);
                ContentValues values = new ContentValues();
                values.put("Type", type);
                values.put("Times", times);
                values.put("Uploaded", uploaded);
                db.insert("ReminderSetting", null, values);
            }
        }
    }

    /**
     * *******************
     * Last Server Version
     * *******************
     */

    private void createLastServerVersionTable(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + "lastSetverVersion");
        // The table has no key or unique constraint on TYPE. The one-row-per-TYPE rule is kept
        // only by the check-then-insert setters, which run under the shared lock.
        String dropSyncDataTimestampTable = "CREATE TABLE " + "lastSetverVersion" + " ("
                + "TYPE" + " TEXT,"
                + "VERSION" + " TEXT);";
        db.execSQL(dropSyncDataTimestampTable);
    }

    public void addOrUpdateMeasureServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "MeasureRecord";
            // The type key is matched with SQLite's default case-sensitive comparison, so each key
            // string must be spelled exactly the same in the setter and its getter.
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                // Updates every row whose TYPE matches. Because the setter inserts only when none
                // exists, this is normally one row.
                db.update("lastSetverVersion", values, "TYPE" + "= ?", new String[]{type});
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
            }
            cursor.close();
        }
    }

    public String getMeasureLastServerVersion() {
        // Returns "" when no MeasureRecord row has been stored yet.
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "MeasureRecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateBPServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "BPRecord";
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                db.update("lastSetverVersion", values, "TYPE" + "= ?", new String[]{type});
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
            }
            cursor.close();
        }
    }

    public String getBPLastServerVersion() {
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "BPRecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateGLUServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "GLURecord";
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                // The result is the number of rows changed. It is 0 if the row vanished between
                // the check and the update.
                int result = db.update("lastSetverVersion", values, "TYPE" + " = ?", new String[]{type});
                Log.d("DatabaseHelper", "GLUVersion update result: " + result);
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
                Log.d("DatabaseHelper", "GLUVersion insert");
            }
            cursor.close();
        }
    }

    public String getGLULastServerVersion() {
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "GLURecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateMealServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // The key starts with a lowercase "m", unlike the other keys. getMealLastServerVersion
            // uses the same spelling, and it must stay that way for the pair to find each other.
            String type = "mealRecord";
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                db.update("lastSetverVersion", values, "TYPE" + " = ?", new String[]{type});
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
            }
            cursor.close();
        }
    }

    public String getMealLastServerVersion() {
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "mealRecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateWeekCommentLastServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = null;
            // TYPE is put into the same values used by the update branch. Rewriting TYPE with the
            // value it already has is harmless.
            ContentValues contentValues = new ContentValues();
            contentValues.put("TYPE", "WeekCommentRecord");
            contentValues.put("VERSION", version);
            try {
                // The limit of "1" is enough, because only whether any row exists matters here.
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"WeekCommentRecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    db.update("lastSetverVersion", contentValues, "TYPE" + " = ?", new String[]{"WeekCommentRecord"});
                } else {
                    db.insert("lastSetverVersion", null, contentValues);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addOrUpdateWeekCommentLastServerVersion error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    public String getWeekCommentLastServerVersion() {
        // Returns "0" when no row exists or the query throws. The Measure, BP, GLU and meal
        // getters return "" instead, so callers must handle both empty values.
        String result = "0";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"WeekCommentRecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor.getColumnIndex("VERSION"));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getWeekCommentLastServerVersion error: " + e.toString());
            }

            // The cursor is closed after the try block, so it is also closed when the query itself
            // succeeded but reading failed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    //----NurseQA version----
    public String getNurseQALastServerVersion() {
        // Returns "0" when no NurseQARecord row exists or the query throws.
        String result = "0";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"NurseQARecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor.getColumnIndex("VERSION"));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getNurseQaLastServerVersion error: " + e.toString());
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    public void addOrUpdateNurseQALastServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = null;
            ContentValues contentValues = new ContentValues();
            contentValues.put("TYPE", "NurseQARecord");
            contentValues.put("VERSION", version);
            try {
                // Only existence matters, so at most one row is fetched. The update then rewrites
                // every row with this TYPE.
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"NurseQARecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    db.update("lastSetverVersion", contentValues, "TYPE" + " = ?", new String[]{"NurseQARecord"});
                } else {
                    db.insert("lastSetverVersion", null, contentValues);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addOrUpdateNurseQALastServerVersion error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * *******************
     * 螢幕掃描設定
     * *******************
     */
    private void createScreenModeTableV22(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + "ScreenMode");
        db.execSQL("CREATE TABLE " + "ScreenMode"
                + " (" + "ScreenMode_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ScreenMode_IsOpen" + " INTEGER,"
                + "ScreenMode_Uploaded" + " INTEGER);");
        // Seeds row 1 as on (1). The update and the default in getScreenModeSetting both rely on
        // this row.
        db.execSQL("INSERT INTO " + "ScreenMode" + " VALUES(1,1,0);");
    }
    public void updateScreenModeSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ScreenMode_IsOpen", isOpen);
            // Every change resets the Uploaded flag to 0. Only row 1 is touched.
            values.put("ScreenMode_Uploaded", 0);
            db.update("ScreenMode", values, "ScreenMode_Id" + " = ? ", new String[]{"1"});
        }
    }
    public int getScreenModeSetting() { //預設是開啟
        int result = 1;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "ScreenMode", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("ScreenMode_IsOpen"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * *******************
     * 手環留言設定
     * *******************
     */
    private void createMessageReminderTableV22(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "MessageReminder");
        db.execSQL("CREATE TABLE " + "MessageReminder"
                + " (" + "MessageReminder_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "MessageReminder_IsOpen" + " INTEGER,"
                + "MessageReminder_Uploaded" + " INTEGER);");
        // Seeds row 1 as on (1). updateMessageReminderSetting writes only to id 1.
        db.execSQL("INSERT INTO " + "MessageReminder" + " VALUES(1,1,0);");
    }
    public void updateMessageReminderSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("MessageReminder_IsOpen", isOpen);
            values.put("MessageReminder_Uploaded", 0);
            db.update("MessageReminder", values, "MessageReminder_Id" + " = ? ", new String[]{"1"});
        }
    }
    public int getMessageReminderSetting() { //預設是開啟
        int result = 1;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "MessageReminder", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("MessageReminder_IsOpen"));
            }
            cursor.close();
        }
        return result;
    }


    /**
     * *******************
     * 配戴方式設定
     * *******************
     */
    private void createWearingStyleTableV22(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + "WearingStyle");
        db.execSQL("CREATE TABLE " + "WearingStyle"
                + " (" + "WearingStyle_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "WearingStyle_IsOpen" + " INTEGER,"
                + "WearingStyle_Uploaded" + " INTEGER);");
        // Seeds row 1 as on (1). updateWearingStyleSetting writes only to id 1, so without this
        // row updates change nothing.
        db.execSQL("INSERT INTO " + "WearingStyle" + " VALUES(1,1,0);");
    }
    public void updateWearingStyleSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("WearingStyle_IsOpen", isOpen);
            values.put("WearingStyle_Uploaded", 0);
            db.update("WearingStyle", values, "WearingStyle_Id" + " = ? ", new String[]{"1"});
        }
    }

}
