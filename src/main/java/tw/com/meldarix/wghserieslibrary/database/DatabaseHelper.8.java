package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import tw.com.meldarix.wghserieslibrary.entity.FoodCalorie;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

/**
 * Every public method here opens the database inside a block locked on the same "DB_LOCK" literal,
 * which serialises reads and writes made through this helper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * 依食物類別Id取得食物熱量表清單
     */
    public List<FoodCalorie> getFoodCalorieListByFoodType(int foodTypeId) {
        List<FoodCalorie> list = new ArrayList<FoodCalorie>();

        // A string literal is interned, so every block that locks "DB_LOCK" shares one monitor, in
        // this class and anywhere else in the process that uses the same literal.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Results are sorted by calorie value, lowest first. An unknown type id yields an
            // empty list, not null.
            Cursor cursor = db.rawQuery("SELECT * FROM fc_FoodCalorie WHERE fc_FoodTypeId = " + foodTypeId + " ORDER BY fc_CalorieValue ASC", new String[]{});
            while (cursor.moveToNext()) {
                list.add(new FoodCalorie(
                        cursor.getInt(cursor.getColumnIndex("fc_FoodCalorieId")),
                        cursor.getInt(cursor.getColumnIndex("fc_FoodTypeId")),
                        cursor.getString(cursor.getColumnIndex("fc_FoodName")),
                        cursor.getFloat(cursor.getColumnIndex("fc_UnitCount")),
                        cursor.getString(cursor.getColumnIndex("fc_UnitName")),
                        cursor.getFloat(cursor.getColumnIndex("fc_CalorieValue")),
                        cursor.getString(cursor.getColumnIndex("fc_CalorieUnit"))
                ));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * The drop comes first, so calling this again discards the table and reloads the fixed rows.
     * The table has 17 rows for 1200 to 2800 in steps of 100.
     */
    private void createSixCategoryOfFoodTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " +
                "scf_SixCategoryOfFood");

        db.execSQL("CREATE TABLE scf_SixCategoryOfFood (" +
                "scf_SixCategoryOfFoodId INTEGER PRIMARY KEY, " +
                "scf_Calories INTEGER, " +
                "scf_Category1 NUMERIC, " +
                "scf_Category2 NUMERIC, " +
                "scf_Category3 NUMERIC, " +
                "scf_Category4 NUMERIC, " +
                "scf_Category5 NUMERIC, " +
                "scf_Category6 NUMERIC);");

        //每日食物所需份量表
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(1,'1200',1.5,3,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(2,'1300',2,3,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(3,'1400',2,4,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(4,'1500',2.5,4,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(5,'1600',2.5,4.5,1.5,1.5,2,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(6,'1700',3,4.5,1.5,1.5,2,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(7,'1800',3,5,1.5,1.5,2,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(8,'1900',3,5.5,1.5,2,3,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(9,'2000',3,6,1.5,2,3,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(10,'2100',3,6,1.5,2,3.5,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(11,'2200',3.5,6,1.5,2,3.5,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(12,'2300',3.5,7,1.5,2,3.5,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(13,'2400',3.8,7,1.5,2.5,4,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(14,'2500',4,7,1.5,2.5,4,7);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(15,'2600',4,8,2,2.5,4,7);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(16,'2700',4,8,2,2.5,4,8);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(17,'2800',4.5,8,2,2.5,4,8);");
    }

    //透過標準熱量取得所需六大類食物陣列
    public String[] getSixCategoryOfFoodNobyHealthNeedKal(String healthNeedKal) {
        // Returned unchanged as six "0" strings when no row matches the given calorie value.
        String[] data = {"0", "0", "0", "0", "0", "0"};
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;
            // scf_Calories was inserted as text such as '1200', but its INTEGER affinity stores it
            // as a number, and the bound text is converted before comparing. So "1500" matches row
            // 4 and returns {"2.5","4","1.5","1.5","2","4"}. Values outside 1200..2800, or not a
            // multiple of 100, match nothing.
            cursor = db.rawQuery("SELECT * FROM scf_SixCategoryOfFood WHERE scf_Calories = ? ", new String[]{
                    healthNeedKal});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // getString on NUMERIC columns gives "3" for a stored integer and "1.5" for a
                // stored real, so callers receive the number's text form.
                data = new String[]{
                        cursor.getString(cursor.getColumnIndex("scf_Category1")),
                        cursor.getString(cursor.getColumnIndex("scf_Category2")),
                        cursor.getString(cursor.getColumnIndex("scf_Category3")),
                        cursor.getString(cursor.getColumnIndex("scf_Category4")),
                        cursor.getString(cursor.getColumnIndex("scf_Category5")),
                        cursor.getString(cursor.getColumnIndex("scf_Category6"))};
            }

            cursor.close();
        }
        return data;
    }

    /**
     * Dropping first means calling this on an existing database deletes all stored sport records.
     */
    private void createSportRecordTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sp_SportRecord");
        db.execSQL("CREATE TABLE sp_SportRecord (" +
                "sp_SportRecordId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "sp_User INTEGER NOT NULL, " +
                "sp_SportType TEXT, " +
                "sp_SportTypeName TEXT, " +
                "sp_TextRemark TEXT, " +
                "sp_Calorie NUMERIC, " +
                "sp_RunMinutes INTEGER, " +
                "sp_RecordTime TEXT NOT NULL, " +
                "sp_distance TEXT, " +
                "sp_footsteps INTEGER, " +
                "sp_automeasure TEXT, " +
                "sp_Img1 BLOB, " +
                "sp_Img2 BLOB, " +
                "sp_Img3 BLOB, " +
                "sp_Img4 BLOB, " +
                "sp_Img5 BLOB, " +
                "sp_Img6 BLOB, " +
                "sp_Img7 BLOB, " +
                "sp_Img8 BLOB, " +
                "sp_Img9 BLOB, " +
                "sp_ServerId INTEGER, " +
                "sp_UpdateFlag INTEGER, " +
                "FOREIGN KEY (sp_User) REFERENCES u_User (u_UserId));");
    }

    /**
     * Only valid on a sp_SportRecord table that lacks these three columns. The table created above
     * already has them, and adding an existing column makes SQLite throw.
     */
    private void alterSportTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE sp_SportRecord ADD sp_distance TEXT");
        db.execSQL("ALTER TABLE sp_SportRecord ADD sp_footsteps Integer");
        db.execSQL("ALTER TABLE sp_SportRecord ADD sp_automeasure TEXT");
    }

    public void copySportRecordTempToSportRecord(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // Rows are read oldest first, so among rows inside this batch, the first one for a
            // given time and step count is the one kept.
            Cursor cursor = db.query("sp_SportRecordTemp",
                    new String[]{
                            "sp_SportRecordId",
                            "sp_SportType",
                            "sp_SportTypeName",
                            "sp_TextRemark",
                            "sp_Calorie",
                            "sp_RunMinutes",
                            "sp_RecordTime",
                            "sp_distance",
                            "sp_footsteps",
                            "sp_automeasure",
                            "sp_ServerId",
                            "sp_UpdateFlag"},
                    "sp_User = ? ORDER BY sp_RecordTime ASC",
                    new String[]{
                            String.valueOf(userId)},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            // An empty temp result skips the loop, so nothing is copied.
            if (cursor.moveToFirst()) {
                do {
                    //檢查步數紀錄是否已經存在
                    Cursor cursorTemp = db.query("sp_SportRecord",
                            new String[]{"sp_SportRecordId"},
                            "sp_RecordTime = ? AND sp_footsteps = ?",
                            new String[]{cursor.getString(cursor.getColumnIndex("sp_RecordTime")),
                                    cursor.getString(cursor.getColumnIndex("sp_footsteps"))},
                            null,
                            null,
                            null);

                    if (cursorTemp.getCount() == 0) {
                        ContentValues insertValues = new ContentValues();
                        insertValues.put("sp_User", userId);
                        insertValues.put("sp_SportType", cursor.getString(cursor.getColumnIndex("sp_SportType")));
                        insertValues.put("sp_SportTypeName", cursor.getString(cursor.getColumnIndex("sp_SportTypeName")));
                        insertValues.put("sp_TextRemark", cursor.getString(cursor.getColumnIndex("sp_TextRemark")));
                        insertValues.put("sp_Calorie", cursor.getFloat(cursor.getColumnIndex("sp_Calorie")));
                        insertValues.put("sp_RunMinutes", cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")));
                        insertValues.put("sp_RecordTime", cursor.getString(cursor.getColumnIndex("sp_RecordTime")));
                        insertValues.put("sp_distance", cursor.getString(cursor.getColumnIndex("sp_distance")));
                        insertValues.put("sp_footsteps", cursor.getInt(cursor.getColumnIndex("sp_footsteps")));
                        insertValues.put("sp_automeasure", cursor.getString(cursor.getColumnIndex("sp_automeasure")));
                        // Image columns are not read from the temp table, so copied rows always
                        // carry empty strings here, never image data.
                        insertValues.put("sp_Img1", "");
                        insertValues.put("sp_Img2", "");
                        insertValues.put("sp_Img3", "");
                        insertValues.put("sp_Img4", "");
                        insertValues.put("sp_Img5", "");
                        insertValues.put("sp_Img6", "");
                        insertValues.put("sp_Img7", "");
                        insertValues.put("sp_Img8", "");
                        insertValues.put("sp_Img9", "");
                        insertValues.put("sp_ServerId", cursor.getInt(cursor.getColumnIndex("sp_ServerId")));
                        insertValues.put("sp_UpdateFlag", cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag")));
                        db.insert(
                                "sp_SportRecord",
                                null,
                                insertValues);
                    }
                    cursorTemp.close();
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Unlike the method above, rows are visited in whatever order SQLite returns them. Later rows
     * with the same time overwrite earlier ones.
     */
    public void copySportRecordTempToSportRecordV2(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // sp_SportRecordTemp must already exist. This class never creates it.
            String sql = "SELECT * FROM sp_SportRecordTemp WHERE sp_User = " + userId;
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    String fromTime = cursor.getString(cursor.getColumnIndex("sp_RecordTime"));
                    // Upsert is keyed on user and record time only. When a row exists, every
                    // listed column is overwritten, including the images, which are reset to empty
                    // strings.
                    String sql1 = "SELECT * FROM sp_SportRecord WHERE sp_User = " + userId + " and sp_RecordTime =?";
                    String[] params = new String[]{fromTime};

                    //判斷資料是否存在不存在則新增存在則更新
                    Cursor cursorTemp = db.rawQuery(sql1, params);

                    //資料移轉
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("sp_User", userId);
                    insertValues.put("sp_SportType", cursor.getString(cursor.getColumnIndex("sp_SportType")));
                    insertValues.put("sp_SportTypeName", cursor.getString(cursor.getColumnIndex("sp_SportTypeName")));
                    insertValues.put("sp_TextRemark", cursor.getString(cursor.getColumnIndex("sp_TextRemark")));
                    insertValues.put("sp_Calorie", cursor.getFloat(cursor.getColumnIndex("sp_Calorie")));
                    insertValues.put("sp_RunMinutes", cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")));
                    insertValues.put("sp_RecordTime", cursor.getString(cursor.getColumnIndex("sp_RecordTime")));
                    insertValues.put("sp_distance", cursor.getString(cursor.getColumnIndex("sp_distance")));
                    insertValues.put("sp_footsteps", cursor.getInt(cursor.getColumnIndex("sp_footsteps")));
                    insertValues.put("sp_automeasure", cursor.getString(cursor.getColumnIndex("sp_automeasure")));
                    insertValues.put("sp_Img1", "");
                    insertValues.put("sp_Img2", "");
                    insertValues.put("sp_Img3", "");
                    insertValues.put("sp_Img4", "");
                    insertValues.put("sp_Img5", "");
                    insertValues.put("sp_Img6", "");
                    insertValues.put("sp_Img7", "");
                    insertValues.put("sp_Img8", "");
                    insertValues.put("sp_Img9", "");
                    insertValues.put("sp_ServerId", cursor.getInt(cursor.getColumnIndex("sp_ServerId")));
                    insertValues.put("sp_UpdateFlag", cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag")));

                    if (cursorTemp.getCount() > 0) {
                        // Every row matching user and time is updated. If duplicates already
                        // exist, all of them receive the same values.
                        db.update("sp_SportRecord", insertValues, "sp_User = ? AND sp_RecordTime = ?", new String[]{String.valueOf(userId), fromTime});
                    } else {
                        db.insert("sp_SportRecord", null, insertValues);
                    }
                    cursorTemp.close();
                }
            }
            cursor.close();
        }
    }

    /**
     * Returns the existing sp_SportRecordId as text when a row for this user and time is found and
     * updated. After a fresh insert it returns "0", because the new id is not read back. "0" is
     * also returned if the lookup throws before a match.
     */
    public String addOrUpdateSportRecord(SportRecord sportRecord) {
        String sportRecordId = "0";
        synchronized ("DB_LOCK")
        {
            try
            {
                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.query(
                        "sp_SportRecord",
                        new String[]{
                                "sp_SportRecordId",
                                "sp_footsteps"
                        },
                        "sp_User = ? AND sp_RecordTime = ?",
                        new String[]{String.valueOf(sportRecord.getUserId()), sportRecord.getRecordTime()},
                        null,
                        null,
                        null);
                if (cursor.getCount() > 0)
                {
                    // If several rows share the user and time, only the first returned one is
                    // updated, by its id.
                    cursor.moveToFirst();
                    sportRecordId = cursor.getString(cursor.getColumnIndex("sp_SportRecordId"));
                    int steps = cursor.getInt(cursor.getColumnIndex("sp_footsteps"));
                    Log.d("DatabaseHelper", "addOrUpdateSportRecord Update Time=" + sportRecord.getRecordTime() + " sportRecordId=" + sportRecordId + " Steps=" + steps + "->" + sportRecord.getfootsteps() );
                }
                cursor.close();

                // AUTOINCREMENT ids start at 1, so "0" reliably means no existing row was found.
                if (sportRecordId.equals("0")) {
                    Log.d("DatabaseHelper", "addOrUpdateSportRecord Insert Time=" + sportRecord.getRecordTime() + " Steps=" + sportRecord.getfootsteps());
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("sp_User", sportRecord.getUserId());
                    insertValues.put("sp_SportType", sportRecord.getSportType());
                    insertValues.put("sp_SportTypeName", sportRecord.getSportTypeName());
                    insertValues.put("sp_TextRemark", sportRecord.getTextRemark());
                    insertValues.put("sp_Calorie", sportRecord.getCalorie());
                    insertValues.put("sp_RunMinutes", sportRecord.getRunMinutes());
                    insertValues.put("sp_RecordTime", sportRecord.getRecordTime());
                    insertValues.put("sp_distance", sportRecord.getdistance());
                    insertValues.put("sp_footsteps", sportRecord.getfootsteps());
                    insertValues.put("sp_automeasure", sportRecord.getautomeasure());
                    insertValues.put("sp_Img1", sportRecord.getBtImg1());
                    insertValues.put("sp_Img2", sportRecord.getBtImg2());
                    insertValues.put("sp_Img3", sportRecord.getBtImg3());
                    insertValues.put("sp_Img4", sportRecord.getBtImg4());
                    insertValues.put("sp_Img5", sportRecord.getBtImg5());
                    insertValues.put("sp_Img6", sportRecord.getBtImg6());
                    insertValues.put("sp_Img7", sportRecord.getBtImg7());
                    insertValues.put("sp_Img8", sportRecord.getBtImg8());
                    insertValues.put("sp_Img9", sportRecord.getBtImg9());
                    insertValues.put("sp_ServerId", sportRecord.getServerId());
                    insertValues.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
                    db.insert(
                            "sp_SportRecord",
                            null,
                            insertValues);
                } else
                {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("sp_User", sportRecord.getUserId());
                    updateValues.put("sp_SportType", sportRecord.getSportType());
                    updateValues.put("sp_SportTypeName", sportRecord.getSportTypeName());
                    updateValues.put("sp_TextRemark", sportRecord.getTextRemark());
                    updateValues.put("sp_Calorie", sportRecord.getCalorie());
                    updateValues.put("sp_RunMinutes", sportRecord.getRunMinutes());
                    updateValues.put("sp_RecordTime", sportRecord.getRecordTime());
                    updateValues.put("sp_distance", sportRecord.getdistance());
                    updateValues.put("sp_footsteps", sportRecord.getfootsteps());
                    updateValues.put("sp_automeasure", sportRecord.getautomeasure());
                    updateValues.put("sp_Img1", sportRecord.getBtImg1());
                    updateValues.put("sp_Img2", sportRecord.getBtImg2());
                    updateValues.put("sp_Img3", sportRecord.getBtImg3());
                    updateValues.put("sp_Img4", sportRecord.getBtImg4());
                    updateValues.put("sp_Img5", sportRecord.getBtImg5());
                    updateValues.put("sp_Img6", sportRecord.getBtImg6());
                    updateValues.put("sp_Img7", sportRecord.getBtImg7());
                    updateValues.put("sp_Img8", sportRecord.getBtImg8());
                    updateValues.put("sp_Img9", sportRecord.getBtImg9());
                    updateValues.put("sp_ServerId", sportRecord.getServerId());
                    updateValues.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
                    db.update("sp_SportRecord", updateValues, "sp_SportRecordId = ?", new String[]{sportRecordId});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sportRecordId;
    }

    /**
     * Always inserts, with no check for an existing row at the same user and time. Repeated calls
     * create duplicate records.
     */
    public void addSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK")
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues insertValues = new ContentValues();
            insertValues.put("sp_User", sportRecord.getUserId());
            insertValues.put("sp_SportType", sportRecord.getSportType());
            insertValues.put("sp_SportTypeName", sportRecord.getSportTypeName());
            insertValues.put("sp_TextRemark", sportRecord.getTextRemark());
            insertValues.put("sp_Calorie", sportRecord.getCalorie());
            insertValues.put("sp_RunMinutes", sportRecord.getRunMinutes());
            insertValues.put("sp_RecordTime", sportRecord.getRecordTime());
            insertValues.put("sp_distance", sportRecord.getdistance());
            insertValues.put("sp_footsteps", sportRecord.getfootsteps());
            insertValues.put("sp_automeasure", sportRecord.getautomeasure());
            insertValues.put("sp_Img1", sportRecord.getBtImg1());
            insertValues.put("sp_Img2", sportRecord.getBtImg2());
            insertValues.put("sp_Img3", sportRecord.getBtImg3());
            insertValues.put("sp_Img4", sportRecord.getBtImg4());
            insertValues.put("sp_Img5", sportRecord.getBtImg5());
            insertValues.put("sp_Img6", sportRecord.getBtImg6());
            insertValues.put("sp_Img7", sportRecord.getBtImg7());
            insertValues.put("sp_Img8", sportRecord.getBtImg8());
            insertValues.put("sp_Img9", sportRecord.getBtImg9());
            insertValues.put("sp_ServerId", sportRecord.getServerId());
            insertValues.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
            db.insert(
                    "sp_SportRecord",
                    null,
                    insertValues);
        }
    }

    //取得近90天、尚未上傳或待更新的運動記錄
    public SportRecord[] getSportRecordByUserId(int userId) {
        SportRecord[] returnResult = null;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            //取得計算的日期字串
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            // The cutoff is 90 days before the device's current local time. Locale.US keeps the
            // digits ASCII so they compare correctly with stored text.
            Calendar calendarLastYearMonth = Calendar.getInstance();
            calendarLastYearMonth.add(Calendar.DATE, -90);
            String lastYearMonth = dateFormat.format(calendarLastYearMonth.getTime());

            // The date filter compares the first 10 characters of sp_RecordTime as text against a
            // "yyyy/MM/dd" string, so it only matches calendar order if stored times begin with a
            // zero-padded yyyy/MM/dd date. Rows with sp_ServerId = 0 or sp_UpdateFlag = 1 are
            // returned whatever their age. Results are sorted by date, then by everything from
            // character 12 onward, both newest first.
            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_User, sp_SportType, sp_SportTypeName, sp_TextRemark, sp_Calorie, sp_RunMinutes, sp_RecordTime, sp_distance, sp_footsteps, sp_automeasure, sp_ServerId, sp_UpdateFlag " +
                            " FROM sp_SportRecord " +
                            "WHERE sp_User = ?  " +
                            "AND ( SUBSTR(sp_RecordTime,1 , 10) >= ?  OR sp_ServerId = 0  OR sp_UpdateFlag = 1 ) " +
                            "ORDER BY SUBSTR(sp_RecordTime,1 , 10) DESC,  SUBSTR(sp_RecordTime,12 , 16) DESC",
                    new String[]{
                            String.valueOf(userId),
                            lastYearMonth});

            // With no matching rows this is an empty array, not null.
            returnResult = new SportRecord[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // Image fields are passed as null because the query does not select the BLOB
                // columns. Returned records carry no images.
                SportRecord sportRecord = new SportRecord(
                        userId,
                        cursor.getString(cursor.getColumnIndex("sp_SportType")),
                        cursor.getString(cursor.getColumnIndex("sp_SportTypeName")),
                        cursor.getString(cursor.getColumnIndex("sp_TextRemark")),
                        cursor.getFloat(cursor.getColumnIndex("sp_Calorie")),
                        cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")),
                        cursor.getString(cursor.getColumnIndex("sp_RecordTime")),
                        cursor.getString(cursor.getColumnIndex("sp_distance")),
                        cursor.getInt(cursor.getColumnIndex("sp_footsteps")),
                        cursor.getString(cursor.getColumnIndex("sp_automeasure")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        cursor.getInt(cursor.getColumnIndex("sp_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag")));
                // The row id is not a constructor argument and is set separately, so it must be
                // assigned before the record is stored in the array.
                sportRecord.setSportRecordId(cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")));
                returnResult[i] = sportRecord;
            }

            cursor.close();
        }
        return returnResult;
    }

}
