package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;
import tw.com.meldarix.wghserieslibrary.entity.FoodType;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;

/**
 * SQLite helper for meal records, meal time limits, meal types and food types. Every public method
 * that opens the database does its work inside synchronized ("DB_LOCK").
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public MealRecord getMealRecordByRecordId(int _mealRecordId) {
        MealRecord mealRecord = null;
        // Java interns string literals, so every block that locks "DB_LOCK" shares one monitor,
        // including blocks in other classes that use the same literal. Renaming the literal in one
        // place would stop that method from being serialized with the rest.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(""
                    + "SELECT ml_MealRecordId, ml_User, ml_MealType, ml_MealDate, ml_MealUpdateDate, ml_MealTime, ml_Memo, ml_ServerId, ml_MealFoodDataBase, ml_UpdateFlag, CommentID, HEAT "
                    + "FROM ml_MealRecord "
                    + "WHERE ml_MealRecordId = ?  "
                    + "LIMIT 1",
                    new String[]{
                            String.valueOf(_mealRecordId)
                    });

            // The result stays null when no row has this id.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                /** 時間格式從資料庫拿到的時候有可能是 13:30:00, 要挑出前兩個當小時 第二個當分鐘 後面不需要 */
                String[] time_array = cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":");
                String time;
                // Only a value with seconds is trimmed: "13:30:00" splits into three parts and
                // becomes "13:30". "13:30" splits into two parts and is kept as stored.
                if (time_array.length < 3)
                    time = cursor.getString(cursor.getColumnIndex("ml_MealTime"));
                else
                    time = cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[0] + ":" + cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[1];

                // The nine images are passed as null so the record is built without blobs. They
                // are read separately through getMealPicturesByMealRecordIdPart1 to Part3.
                mealRecord = new MealRecord(
                        cursor.getInt(cursor.getColumnIndex("ml_User")),
                        cursor.getString(cursor.getColumnIndex("ml_MealType")),
                        cursor.getString(cursor.getColumnIndex("ml_MealDate")),
                        time,
                        null, // Image1
                        null, // Image2
                        null, // Image3
                        null, // Image4
                        null, // Image5
                        null, // Image6
                        null, // Image7
                        null, // Image8
                        null, // Image9
                        cursor.getString(cursor.getColumnIndex("ml_Memo")),
                        cursor.getInt(cursor.getColumnIndex("ml_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("ml_UpdateFlag")),
                        null,
                        cursor.getInt(cursor.getColumnIndex("CommentID")),
                        cursor.getDouble(cursor.getColumnIndex("HEAT")));

                // These three fields are not constructor arguments, so they are set after
                // construction.
                mealRecord.set_foodDataBase(cursor.getString(cursor.getColumnIndex("ml_MealFoodDataBase")));
                mealRecord.setMealRecordId(cursor.getInt(cursor.getColumnIndex("ml_MealRecordId")));
                mealRecord.setMealUpdateDate(cursor.getString(cursor.getColumnIndex("ml_MealUpdateDate")));
            }

            cursor.close();
            return mealRecord;
        }
    }

    public String getMealRecordIdByServerId(String serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("ml_MealRecord",
                    new String[]{"ml_MealRecordId"},
                    "ml_ServerId = ?",
                    new String[]{serverId},
                    null, null, null);
            // Precondition: a record with this server id must exist. Only the first matching row
            // is read, and the id is returned as text.
            cursor.moveToFirst();
            String result = cursor.getString(cursor.getColumnIndex("ml_MealRecordId"));
            cursor.close();
            return result;
        }
    }

    /**
     * Delete meal record
     *
     * @param _mealRecordId
     */
    public void deleteMealRecord(int _mealRecordId) {

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();


            // Deleting an id that is not present changes nothing.
            db.delete("ml_MealRecord",
                    "ml_MealRecordId = ?",
                    new String[]{
                            _mealRecordId + ""
                    });
        }
    }

    /**
     * 依據飲食紀錄ID取得第1至3張圖片
     *
     * @param _mealRecordId
     * @return
     */
    public byte[][] getMealPicturesByMealRecordIdPart1(int _mealRecordId) {

        // Images are read three columns per query: Part1 covers ml_Img1 to ml_Img3, Part2 covers 4
        // to 6, and Part3 covers 7 to 9. A slot is null where the blob column is NULL. The record
        // id must exist.
        byte[][] result = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_MealRecordId, ml_Img1, ml_Img2, ml_Img3 "
                            + "FROM ml_MealRecord "
                            + "WHERE ml_MealRecordId = ? "
                    , new String[]{String.valueOf(_mealRecordId)});

            cursor.moveToFirst();

            result[0] = cursor.getBlob(cursor.getColumnIndex("ml_Img1"));
            result[1] = cursor.getBlob(cursor.getColumnIndex("ml_Img2"));
            result[2] = cursor.getBlob(cursor.getColumnIndex("ml_Img3"));

            cursor.close();
        }

        return result;
    }

    public byte[][] getMealPicturesByMealRecordIdPart2(int _mealRecordId) {

        byte[][] result = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_MealRecordId, ml_Img4, ml_Img5, ml_Img6 "
                            + "FROM ml_MealRecord "
                            + "WHERE ml_MealRecordId = ? "
                    , new String[]{String.valueOf(_mealRecordId)});

            cursor.moveToFirst();
            result[0] = cursor.getBlob(cursor.getColumnIndex("ml_Img4"));
            result[1] = cursor.getBlob(cursor.getColumnIndex("ml_Img5"));
            result[2] = cursor.getBlob(cursor.getColumnIndex("ml_Img6"));

            cursor.close();
        }

        return result;
    }

    public byte[][] getMealPicturesByMealRecordIdPart3(int _mealRecordId) {

        byte[][] result = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_MealRecordId, ml_Img7, ml_Img8, ml_Img9 "
                            + "FROM ml_MealRecord "
                            + "WHERE ml_MealRecordId = ? "
                    , new String[]{String.valueOf(_mealRecordId)});

            cursor.moveToFirst();
            result[0] = cursor.getBlob(cursor.getColumnIndex("ml_Img7"));
            result[1] = cursor.getBlob(cursor.getColumnIndex("ml_Img8"));
            result[2] = cursor.getBlob(cursor.getColumnIndex("ml_Img9"));

            cursor.close();
        }

        return result;
    }

    /**
     * Get All Empty Meal Calorie Ids
     *
     * @return comma-separated server ids of meal records whose calories are unknown (HEAT = -1)
     */
    public String getAllEmptyMealCalorieIds() {

        StringBuilder result = new StringBuilder();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_ServerId "
                            + "FROM ml_MealRecord "
                            + "WHERE HEAT = -1"
                    , null);

            // With no matching rows the result is "". Otherwise each id is followed by a comma and
            // the last comma is cut off, so server ids 12 and 15 give "12,15".
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result.append(cursor.getString(0)).append(",");
                }
                result.setLength(result.length() - 1);
            }
            cursor.close();
        }

        return result.toString();
    }

    /**
     * 取得所有尚未上傳的飲食紀錄資料
     *
     * @param _userId
     * @param result0 若不為 null 則放在結果的第一筆
     */
    public MealRecord[] getNotUploadMealRecordByUserId(int _userId, MealRecord result0) {
        // A record counts as not uploaded if it has no server id yet (ml_ServerId = 0) or if
        // ml_UpdateFlag = 1.
        MealRecord[] result;

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            // The ORDER BY clause travels inside the selection text while groupBy, having and
            // orderBy stay null. Passing any of them would place its clause after this ORDER BY
            // and make the SQL invalid.
            Cursor cursor = db.query("ml_MealRecord",
                    new String[]{"*"},
                    "ml_User = ? "
                            + "AND ( "
                            + "ml_ServerId = 0 "
                            + "OR "
                            + "ml_UpdateFlag = 1 ) "
                            + "ORDER BY ml_MealDate DESC, ml_MealTime ASC",
                    new String[]{String.valueOf(_userId)},
                    null, null, null);

            int count = cursor.getCount();

            // When result0 is given, the array gets one extra slot and it goes first. For example,
            // 4 rows plus result0 give length 5, and the rows fill indexes 1 to 4.
            result = new MealRecord[result0 == null ? count : (count + 1)];

            if (null != result0)
                result[0] = result0;

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                // The user id comes from the argument, which equals ml_User by the WHERE clause.
                // Unlike getMealRecordByRecordId, ml_MealTime is passed through untrimmed, so
                // seconds may remain.
                MealRecord mealRecord = new MealRecord(
                        _userId,
                        cursor.getString(cursor.getColumnIndex("ml_MealType")),
                        cursor.getString(cursor.getColumnIndex("ml_MealDate")),
                        cursor.getString(cursor.getColumnIndex("ml_MealTime")),
                        null, // Image1
                        null, // Image2
                        null, // Image3
                        null, // Image4
                        null, // Image5
                        null, // Image6
                        null, // Image7
                        null, // Image8
                        null, // Image9
                        cursor.getString(cursor.getColumnIndex("ml_Memo")),
                        cursor.getInt(cursor.getColumnIndex("ml_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("ml_UpdateFlag")),
                        null,
                        cursor.getInt(cursor.getColumnIndex("CommentID")),
                        cursor.getDouble(cursor.getColumnIndex("HEAT")));

                mealRecord.set_foodDataBase(cursor.getString(cursor.getColumnIndex("ml_MealFoodDataBase")));
                mealRecord.setMealRecordId(cursor.getInt(cursor.getColumnIndex("ml_MealRecordId")));
                mealRecord.setMealUpdateDate(cursor.getString(cursor.getColumnIndex("ml_MealUpdateDate")));

                // Shift by one when result0 holds index 0.
                result[i + (result0 == null ? 0 : 1)] = mealRecord;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * 取得所有尚未上傳的飲食紀錄總數
     *
     * @param _userId
     * @return
     */
    public int getNotUploadMealRecordCountByUserId(int _userId) {
        int result;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            // This filter must stay identical to the one in getNotUploadMealRecordByUserId, or the
            // count will disagree with the returned array's length.
            Cursor cursor = db.query("ml_MealRecord",
                    new String[]{"*"},
                    "ml_User = ? "
                            + "AND ( "
                            + "ml_ServerId = 0 "
                            + "OR "
                            + "ml_UpdateFlag = 1 ) "
                            + "ORDER BY ml_MealDate DESC, ml_MealTime ASC",
                    new String[]{String.valueOf(_userId)},
                    null, null, null);

            result = cursor.getCount();

            cursor.close();
        }

        return result;
    }

    /**
     * Get Max Meal RecordId (the id of the last row returned)
     *
     * @return
     */
    public int getMaxMealRecordId() {
        // There is no ORDER BY and no MAX(). The result is the id of the last row in the cursor's
        // order, or 0 when the table is empty.
        int result = 0;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT ml_MealRecordId FROM ml_MealRecord"
                    , new String[]{});

            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getInt(0);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Create the table that stores the meal time limits
     *
     * @param _db
     */
    private void createMealLimitTable(SQLiteDatabase _db) {
        // updateMealLimit and resetMealLimit address rows by ids 1 to 5. With AUTOINCREMENT, those
        // are the ids of the first five rows inserted into a fresh table.
        _db.execSQL("CREATE TABLE mll_MealLimit (" +
                "mll_MealLimitId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "mll_MealType TEXT, " +
                "mll_BeginTime TEXT, " +
                "mll_EndTime TEXT);");
    }

    private void insertMealLimit(SQLiteDatabase _db, String _mealType, String _begintime, String _endtime) {

        ContentValues insertValues = new ContentValues();
        insertValues.put("mll_MealType", _mealType);
        insertValues.put("mll_BeginTime", _begintime);
        insertValues.put("mll_EndTime", _endtime);

        _db.insert("mll_MealLimit", null, insertValues);

    }

    /**
     * 依Id更新MealLimit
     *
     * @param _mealLimits
     */
    public void updateMealLimit(MealLimit[] _mealLimits) {
        // Precondition: the array holds at least five entries. Entry i is written to row id i + 1,
        // and entries beyond index 4 are ignored. Updating an id that has no row changes nothing.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues updatedValues = new ContentValues();

            updatedValues.put("mll_MealType", _mealLimits[0].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[0].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[0].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(1))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[1].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[1].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[1].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(2))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[2].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[2].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[2].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(3))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[3].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[3].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[3].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(4))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[4].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[4].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[4].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(5))});

            updatedValues.clear();
        }
    }

    /**
     * 回復用餐時段的時間為預設值
     */
    public void resetMealLimit() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues updatedValues = new ContentValues();

            // Defaults are "HH:mm" strings with the end minute inclusive. Type "0" owns two rows,
            // 00:00–05:59 and 20:00–23:59. Types "1", "2" and "3" own 06:00–07:59, 11:00–12:59 and
            // 17:00–19:59. Times between these ranges, such as 08:00–10:59, belong to no row.
            updatedValues.put("mll_MealType", "0");
            updatedValues.put("mll_BeginTime", "00:00");
            updatedValues.put("mll_EndTime", "05:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(1))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "0");
            updatedValues.put("mll_BeginTime", "20:00");
            updatedValues.put("mll_EndTime", "23:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(2))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "1");
            updatedValues.put("mll_BeginTime", "06:00");
            updatedValues.put("mll_EndTime", "07:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(3))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "2");
            updatedValues.put("mll_BeginTime", "11:00");
            updatedValues.put("mll_EndTime", "12:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(4))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "3");
            updatedValues.put("mll_BeginTime", "17:00");
            updatedValues.put("mll_EndTime", "19:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(5))});
        }
    }

    /**
     * 取得所有MealLimit LIST
     * @return
     */
    public List<MealLimit> getAllMealLimit() {
        List<MealLimit> mealLimits = new ArrayList<>();

        synchronized ("DB_LOCK"){
            SQLiteDatabase db = this.getWritableDatabase();

            // There is no ORDER BY, so the list follows the cursor's row order. Only type and
            // times are copied, not the row id.
            Cursor cursor = db.rawQuery("SELECT * FROM mll_MealLimit", null);
            for(int i = 0; i < cursor.getCount(); i++){
                cursor.moveToPosition(i);
                String mealType = cursor.getString(cursor.getColumnIndex("mll_MealType"));
                String beginTime = cursor.getString(cursor.getColumnIndex("mll_BeginTime"));
                String endTime = cursor.getString(cursor.getColumnIndex("mll_EndTime"));

                mealLimits.add(new MealLimit(mealType, beginTime, endTime));
            }

            cursor.close();
        }

        return mealLimits;
    }

    /**
     * Create the table that stores the meal types
     *
     * @param _db
     */
    private void createMealTypeTable(SQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE mt_MealType (" +
                "mt_MealTypeId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "mt_Name TEXT, " +
                "mt_IconLegal TEXT, " +
                "mt_IconIllegal TEXT);");
    }

    private void insertMealType(SQLiteDatabase _db, String _name, String _iconLegal, String _iconIllegal) {

        ContentValues insertValues = new ContentValues();
        insertValues.put("mt_Name", _name);
        insertValues.put("mt_IconLegal", _iconLegal);
        insertValues.put("mt_IconIllegal", _iconIllegal);

        _db.insert("mt_MealType", null, insertValues);

    }

    public String getNameByMealTypeId(String _mealTypeId) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query("mt_MealType",
                    new String[]{"mt_MealTypeId", "mt_Name"},
                    "mt_MealTypeId = ?",
                    new String[]{_mealTypeId},
                    null, null, null);

            // Precondition: the meal type id must exist. The same holds for the two icon lookups
            // below.
            cursor.moveToFirst();

            String result = cursor.getString(cursor.getColumnIndex("mt_Name"));

            cursor.close();

            // Every space is removed from the name, not only leading and trailing ones.
            return result.replace(" ", "");
        }
    }

    public String getMealTypeLegalIconByMealTypeId(String _mealTypeId) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query("mt_MealType",
                    new String[]{"mt_MealTypeId", "mt_IconLegal"},
                    "mt_MealTypeId = ?",
                    new String[]{_mealTypeId},
                    null, null, null);

            cursor.moveToFirst();

            String result = cursor.getString(cursor.getColumnIndex("mt_IconLegal"));

            cursor.close();

            return result;
        }
    }

    public String getMealTypeIllegalIconByMealTypeId(String _mealTypeId) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query("mt_MealType",
                    new String[]{"mt_MealTypeId", "mt_IconIllegal"},
                    "mt_MealTypeId = ?",
                    new String[]{_mealTypeId},
                    null, null, null);

            cursor.moveToFirst();

            String result = cursor.getString(cursor.getColumnIndex("mt_IconIllegal"));

            cursor.close();

            return result;
        }
    }

    /**
     * Recreate the food type table and fill it with the default food types
     *
     * @param _db
     */
    private void createFoodTypeTable(SQLiteDatabase _db) {
        // The table is dropped first so that running this again leaves exactly the six default
        // rows. Any other food type rows are lost.
        _db.execSQL("DROP TABLE IF EXISTS ft_FoodType");

        // ft_FoodTypeId has no AUTOINCREMENT because the inserts below set ids 1 to 6 explicitly.
        _db.execSQL("CREATE TABLE ft_FoodType (" +
                "ft_FoodTypeId INTEGER PRIMARY KEY, " +
                "ft_Name TEXT, " +
                "ft_Icon TEXT);");

        _db.execSQL("INSERT INTO ft_FoodType VALUES(1,'早餐類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(2,'正餐飯類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(3,'正餐麵類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(4,'便當簡餐','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(5,'點心類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(6,'飲料類','');");
    }

    public List<FoodType> getFoodTypeList() {
        List<FoodType> result = new ArrayList<>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("" +
                    "SELECT * FROM ft_FoodType " +
                    "ORDER BY ft_FoodTypeId ASC" +
                    ""
                    , new String[]{});

            // A fresh cursor starts before the first row, so the first moveToNext lands on row 0.
            while (cursor.moveToNext()) {
                result.add(new FoodType(cursor.getInt(cursor.getColumnIndex("ft_FoodTypeId")),
                        cursor.getString(cursor.getColumnIndex("ft_Name")),

                        cursor.getString(cursor.getColumnIndex("ft_Icon"))));
            }

            cursor.close();
        }

        return result;
    }
}
