package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;

/**
 * Database manager <br>
 * Data Operation.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each ADD appends a nullable TEXT column, so existing rows read NULL there; SQLite rejects a
     * duplicate column name, so each of these alter steps must run only once per database.
     */
    private void alterWeightTableV7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Bone TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Muscle TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Water TEXT");
    }

    private void alterWeightTableV8(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_ServerId TEXT");
    }

    private void alterImpedanceInWeightTableV13(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Impedance TEXT");
    }

    private void alterWeightTableV16(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_BMR TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_VisceralFat TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_PhysicalAge TEXT");
    }

    private void alterWeightTableV20(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Status TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_AutoMeasure TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_MacAddress TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_DeviceType TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_LastUpdate TEXT");
    }

    private void alterWeightTableV24(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Protein TEXT");
    }

    /**
     * Rebuilds wgt_Weight through a temp table to get the NOT NULL wgt_UserId column and its
     * foreign key. The order matters: copy before drop, and drop before rename, or rows are lost
     * or the rename collides.
     */
    private void alterWeightTableV30(int userId, SQLiteDatabase db) {
        createTempWgtTable(db);
        insertWeightDataToTempTable(userId, db);
        db.execSQL("DROP TABLE wgt_Weight");

        db.execSQL("ALTER TABLE tempWgt RENAME TO wgt_Weight");
    }

    private void createTempWgtTable(SQLiteDatabase db) {
        // 暫時表格
        db.execSQL("DROP TABLE IF EXISTS tempWgt");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempWgt (wgt_WeightRecordId INTEGER PRIMARY KEY AUTOINCREMENT, wgt_UserId INTEGER NOT NULL, wgt_Date TEXT NOT NULL, wgt_Weight TEXT, wgt_BodyFat TEXT, wgt_WaistLine TEXT, wgt_Buttock TEXT, wgt_UpdateFlag INTEGER, wgt_Bone TEXT, wgt_Muscle TEXT, wgt_Water TEXT, wgt_ServerId TEXT, wgt_Impedance TEXT, wgt_BMR TEXT, wgt_VisceralFat TEXT, wgt_PhysicalAge TEXT, wgt_Status TEXT, wgt_AutoMeasure TEXT, wgt_MacAddress TEXT, wgt_DeviceType TEXT, wgt_LastUpdate TEXT, wgt_Protein TEXT,  FOREIGN KEY (wgt_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * INSERT ... SELECT without a column list maps by position, so this SELECT must list columns
     * in exactly the temp table's order. The source must already have every column from the V7 to
     * V24 steps. Existing wgt_WeightRecordId values are kept, and every row is assigned to userId.
     */
    private void insertWeightDataToTempTable(int userId, SQLiteDatabase db) {
        // 從wgt_weight資料表中copy到暫時資料表, 並在此補上u_userId
        db.execSQL("INSERT INTO tempWgt SELECT wgt_WeightRecordId, '" + userId
                + "', wgt_Date, wgt_Weight, wgt_BodyFat, wgt_WaistLine, wgt_Buttock, wgt_UpdateFlag, wgt_Bone, wgt_Muscle, wgt_Water, wgt_ServerId, wgt_Impedance, wgt_BMR, wgt_VisceralFat, wgt_PhysicalAge, wgt_Status, wgt_AutoMeasure, wgt_MacAddress, wgt_DeviceType, wgt_LastUpdate, wgt_Protein FROM wgt_Weight");
    }

    public void alterWeightTableV36(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_MetabolismPower TEXT");// V36新加項目
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_MuscleRate TEXT");// V36新加項目
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_BodyFatWeight TEXT");// V36新加項目
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_BMI TEXT");// V36新加項目
    }

    /**
     * Drops any existing bw_BasicWeight first, so calling this on a populated database discards
     * all its rows.
     */
    private void createBasicWeightTable(SQLiteDatabase db) {
        // 建立「bw_BasicWeight」表格
        db.execSQL("DROP TABLE IF EXISTS bw_BasicWeight"); // 清空table
        db.execSQL("CREATE TABLE bw_BasicWeight (bw_Id INTEGER PRIMARY KEY AUTOINCREMENT, bw_UserId INTEGER NOT NULL, bw_Weight TEXT NOT NULL, bw_BodyFat TEXT NOT NULL, bw_WaistLine TEXT NOT NULL, bw_Buttock TEXT NOT NULL, bw_Target TEXT NOT NULL,  FOREIGN KEY (bw_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * Rebuilds the basic weight table, assigning every row to the given user.
     */
    private void alterBasicWeightTableV30(int userId, SQLiteDatabase db) {
        // Unlike the weight rebuild, this one does not keep old ids: the copy passes NULL for
        // bw_Id, so each row gets a new id. Copy before drop, drop before rename.
        createTempBasicWeightTable(db);
        insertBasicWeightDataToTempTable(userId, db);
        db.execSQL("DROP TABLE bw_BasicWeight");
        db.execSQL("ALTER TABLE tempWgtBasic RENAME TO bw_BasicWeight");
    }

    private void createTempBasicWeightTable(SQLiteDatabase db) {
        // 暫時表格
        db.execSQL("DROP TABLE IF EXISTS tempWgtBasic");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempWgtBasic (bw_Id INTEGER PRIMARY KEY AUTOINCREMENT, bw_UserId INTEGER NOT NULL, bw_Weight TEXT NOT NULL, bw_BodyFat TEXT NOT NULL, bw_WaistLine TEXT NOT NULL, bw_Buttock TEXT NOT NULL, bw_Target TEXT NOT NULL,  FOREIGN KEY (bw_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * The user id is spliced in as quoted text such as '5'; the INTEGER affinity of bw_UserId
     * stores it as the integer 5.
     */
    private void insertBasicWeightDataToTempTable(int userId, SQLiteDatabase db) {
        // 第一欄位設為NULL,代表是AutoIncrement PK
        db.execSQL("INSERT INTO tempWgtBasic SELECT NULL, '" + userId
                + "', bw_Weight, bw_BodyFat, bw_WaistLine, bw_Buttock, bw_Target FROM bw_BasicWeight");
    }

    /**
     * All four measurement strings must be non-null, and bodyFat must parse as a float, or this
     * throws. One row is kept per user and target: insert when none matches, otherwise update
     * every matching row.
     */
    public void addBasicWeightRecord(int userId, String weight, String bodyFat, String waistLine, String buttock, String target) {
        // String literals are interned, so every method here that locks "DB_LOCK" shares one
        // monitor and database calls from this class run one at a time.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues newBWRecord = new ContentValues();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), target});
            int recordCounts = cursor.getCount();
            cursor.close();

            // "0.0" is stored as "0" so a zero reads the same whatever formatting produced it.
            if (weight.equals("0.0")) {
                weight = "0";
            }

            if (bodyFat.equals("0.0")) {
                bodyFat = "0";
            }

            if (waistLine.equals("0.0")) {
                waistLine = "0";
            }

            if (buttock.equals("0.0")) {
                buttock = "0";
            }

            // 如果是舊資料,將它的體脂肪乘回100,變成百分比資料
            if (Float.parseFloat(bodyFat) < 1) {
                float tempBodyFat = Float.parseFloat(bodyFat);
                bodyFat = String.valueOf(tempBodyFat * 100);
            }


            if (recordCounts == 0) {
                newBWRecord.put("bw_UserId", userId);
                newBWRecord.put("bw_Weight", weight);
                newBWRecord.put("bw_BodyFat", bodyFat);
                newBWRecord.put("bw_WaistLine", waistLine);
                newBWRecord.put("bw_Buttock", buttock);
                newBWRecord.put("bw_Target", target);
                db.insert("bw_BasicWeight", null, newBWRecord);
            } else if (recordCounts > 0) {
                String currentBWRecord = "UPDATE bw_BasicWeight SET bw_Weight = ?, "
                        + " bw_BodyFat = ?, "
                        + " bw_WaistLine = ?, "
                        + " bw_Buttock = ? " // 沒加上逗號
                        + " WHERE bw_UserId = ? AND bw_Target = ? ";
                db.execSQL(currentBWRecord, new String[]{weight, bodyFat, waistLine, buttock, String.valueOf(userId), target});
            }
        }
    }

    /**
     * With no matching row the caller gets seven "0" entries; with a row, four entries in the
     * order weight, body fat, waist line, buttock.
     */
    public String[] getBasicWeightRecord(int userId, String target) {
        String[] basicWeightData = {"0", "0", "0", "0", "0", "0", "0"};
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), target});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                basicWeightData = new String[]{
                        cursor.getString(cursor.getColumnIndex("bw_Weight")),
                        cursor.getString(cursor.getColumnIndex("bw_BodyFat")),
                        cursor.getString(cursor.getColumnIndex("bw_WaistLine")),
                        cursor.getString(cursor.getColumnIndex("bw_Buttock"))
                };
            }
            cursor.close();
        }
        return basicWeightData;
    }

    /**
     * Reads the row whose bw_Target is 'T'; returns null when the user has none, and uses only the
     * first row if several match.
     */
    public String getTargetWeight(int userId) {
        synchronized ("DB_LOCK") {
            String targetWeight = null;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = 'T' ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                targetWeight = cursor.getString(cursor.getColumnIndex("bw_Weight"));
            }

            cursor.close();
            return targetWeight;
        }
    }

    public String getTargetBodyFat(int userId) {
        synchronized ("DB_LOCK") {
            String targetBodyFat = null;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = 'T' ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                targetBodyFat = cursor.getString(cursor.getColumnIndex("bw_BodyFat"));
            }

            cursor.close();
            return targetBodyFat;
        }
    }

    /**
     * True if any user has a basic weight row.
     */
    public boolean hasBasicWeightData() {
        synchronized ("DB_LOCK") {
            boolean hasBasicWeightData = false;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight";
            Cursor cursor = db.rawQuery(sql, new String[]{});
            if (cursor.getCount() > 0) {
                hasBasicWeightData = true;
            }

            cursor.close();
            return hasBasicWeightData;
        }
    }

    private void createMealRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ml_MealRecord (ml_MealRecordId INTEGER PRIMARY KEY AUTOINCREMENT, ml_User INTEGER NOT NULL, ml_MealType TEXT, ml_MealDate TEXT, ml_MealUpdateDate TEXT, ml_MealTime TEXT, ml_Img1 BLOB, ml_Img2 BLOB, ml_Img3 BLOB, ml_Img4 BLOB, ml_Img5 BLOB, ml_Img6 BLOB, ml_Img7 BLOB, ml_Img8 BLOB, ml_Img9 BLOB, ml_Memo TEXT, ml_ServerId INTEGER, ml_MealFoodDataBase TEXT, ml_UpdateFlag INTEGER, CommentID INTEGER, HEAT NUMERIC, FOREIGN KEY (ml_User) REFERENCES u_User (u_UserId));");
    }

    private void AlterMealTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ml_MealRecord ADD ml_MealFoodDataBase TEXT");
    }

    private void AlterMealTable_V5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ml_MealRecord ADD ml_MealUpdateDate TEXT");
    }

    private void alterMealTableV10(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ml_MealRecord ADD COLUMN CommentID INTEGER");
        db.execSQL("ALTER TABLE ml_MealRecord ADD COLUMN HEAT NUMERIC");
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. A null or empty update date is
     * left out, so that column stays NULL.
     */
    public long addMealRecord(MealRecord mlRec) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("ml_User", mlRec.getUserId());
            cvMlRec.put("ml_MealType", mlRec.getMealType());
            cvMlRec.put("ml_MealDate", mlRec.getMealDate());
            cvMlRec.put("ml_MealTime", mlRec.getMealTime());
            if (mlRec.getMealUpdateDate() != null && mlRec.getMealUpdateDate().length() > 0)
                cvMlRec.put("ml_MealUpdateDate", mlRec.getMealUpdateDate());

            cvMlRec.put("ml_Img1", mlRec.getBtImg1());
            cvMlRec.put("ml_Img2", mlRec.getBtImg2());
            cvMlRec.put("ml_Img3", mlRec.getBtImg3());
            cvMlRec.put("ml_Img4", mlRec.getBtImg4());
            cvMlRec.put("ml_Img5", mlRec.getBtImg5());
            cvMlRec.put("ml_Img6", mlRec.getBtImg6());
            cvMlRec.put("ml_Img7", mlRec.getBtImg7());
            cvMlRec.put("ml_Img8", mlRec.getBtImg8());
            cvMlRec.put("ml_Img9", mlRec.getBtImg9());
            cvMlRec.put("ml_Memo", mlRec.getMemo());
            cvMlRec.put("ml_ServerId", mlRec.getServerId());
            cvMlRec.put("ml_MealFoodDataBase", mlRec.get_foodDataBase());
            cvMlRec.put("ml_UpdateFlag", mlRec.getUpdateFlag());
            cvMlRec.put("CommentID", mlRec.getCommentID());
            cvMlRec.put("HEAT", mlRec.getHeat());
            return db.insert("ml_MealRecord", null, cvMlRec);
        }
    }

    /**
     * Matches by local ml_MealRecordId and returns the number of rows changed, 0 if none. Unlike
     * addMealRecord, the update date is always written, so a null value clears it.
     */
    public int updateMealRecord(MealRecord mlRec) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("ml_User", mlRec.getUserId());
            cvMlRec.put("ml_MealType", mlRec.getMealType());
            cvMlRec.put("ml_MealDate", mlRec.getMealDate());
            cvMlRec.put("ml_MealTime", mlRec.getMealTime());
            cvMlRec.put("ml_MealUpdateDate", mlRec.getMealUpdateDate());
            cvMlRec.put("ml_Img1", mlRec.getBtImg1());
            cvMlRec.put("ml_Img2", mlRec.getBtImg2());
            cvMlRec.put("ml_Img3", mlRec.getBtImg3());
            cvMlRec.put("ml_Img4", mlRec.getBtImg4());
            cvMlRec.put("ml_Img5", mlRec.getBtImg5());
            cvMlRec.put("ml_Img6", mlRec.getBtImg6());
            cvMlRec.put("ml_Img7", mlRec.getBtImg7());
            cvMlRec.put("ml_Img8", mlRec.getBtImg8());
            cvMlRec.put("ml_Img9", mlRec.getBtImg9());
            cvMlRec.put("ml_Memo", mlRec.getMemo());
            cvMlRec.put("ml_ServerId", mlRec.getServerId());
            cvMlRec.put("ml_MealFoodDataBase", mlRec.get_foodDataBase());
            cvMlRec.put("ml_UpdateFlag", mlRec.getUpdateFlag());
            cvMlRec.put("CommentID", mlRec.getCommentID());
            cvMlRec.put("HEAT", mlRec.getHeat());

            return db.update("ml_MealRecord", cvMlRec, "ml_MealRecordId = ?", new String[]{String.valueOf(mlRec.getMealRecordId())});
        }
    }

    /**
     * Matches by server id, not local id, so it can change several rows or none.
     */
    public void updateMealCalorie(String wsMealRecordId, String calorie) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("HEAT", calorie);
            db.update("ml_MealRecord", cvMlRec, "ml_ServerId = ?", new String[]{wsMealRecordId});
        }
    }

    /**
     * The update runs only when at least one row carries this server id.
     */
    public void updateCalorieRecord(String wsMealRecordId, String calorie){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "SELECT * FROM ml_MealRecord WHERE ml_ServerId = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{wsMealRecordId});
            if (cursor.getCount() > 0) {
                ContentValues cvMlRec = new ContentValues();
                cvMlRec.put("HEAT", calorie);
                db.update("ml_MealRecord", cvMlRec, "ml_ServerId = ?", new String[]{wsMealRecordId});
            }
            cursor.close();
        }
    }

    public void updateMealCommentID(String wsMealRecordId, String CommentID) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("CommentID", CommentID);
            db.update("ml_MealRecord", cvMlRec, "ml_ServerId = ?", new String[]{wsMealRecordId});
        }
    }

    /**
     * The cutoff is 90 days before now on the device clock. Locale.US keeps the digits ASCII.
     * Zero-padded, year-first "yyyy/MM/dd" text sorts in date order, which is what makes the
     * string comparison below work.
     */
    public void deleteAgedMealRecord() {
        // 刪除超過90天範圍且已上傳的資料
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar compCal = Calendar.getInstance();
        compCal.add(Calendar.DATE, -90);
        String date = sdf.format(compCal.getTime());

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // Only rows dated strictly before the cutoff and with ml_UpdateFlag = 1 are removed;
            // the cutoff day itself is kept.
            db.delete("ml_MealRecord", "ml_MealDate < ? AND ml_UpdateFlag = 1", new String[]{date});
        }
    }

    /**
     * Compares ml_MealDate as exact text, so mealDate must use the same format the rows were
     * stored with.
     */
    public boolean getMealTypeDuplicateResult(int userId, String mealType, String mealDate) {
        synchronized ("DB_LOCK") {
            boolean mealTypeExists = false;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM ml_MealRecord WHERE ml_User = ? AND ml_MealType = ? AND ml_MealDate = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), mealType, mealDate});

            if (cursor.getCount() > 0) {
                mealTypeExists = true;
            }
            cursor.close();
            return mealTypeExists;
        }
    }

    /**
     * Uses the same 90-day cutoff as deleteAgedMealRecord. Older rows are still returned when
     * ml_ServerId is 0 or ml_UpdateFlag is 1. Image columns are not read, so the image fields of
     * each result are null.
     */
    public MealRecord[] getMealRecordByUserId(int userId) {
        synchronized ("DB_LOCK") {
            MealRecord[] mealRecArr;

            SQLiteDatabase db = getReadableDatabase();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            Calendar compCal = Calendar.getInstance();
            compCal.add(Calendar.DATE, -90);
            String date = sdf.format(compCal.getTime());

            // 不讀取 Image1~9 欄位
            String sql = "SELECT ml_MealRecordId, ml_User, ml_MealType, ml_MealDate, ml_MealUpdateDate, ml_MealTime, ml_Memo, ml_ServerId, ml_MealFoodDataBase, ml_UpdateFlag, CommentID, HEAT FROM ml_MealRecord WHERE "
                    + "ml_User = ? "
                    + " AND ( "
                    + "ml_MealDate >= ? "
                    + " OR ml_ServerId = 0 "
                    + " OR ml_UpdateFlag = 1 "
                    + ") "
                    + " ORDER BY ml_MealDate DESC, ml_MealTime ASC ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), date});

            int mealRecordCount = cursor.getCount();
            mealRecArr = new MealRecord[cursor.getCount()];

            for (int i = 0; i < mealRecordCount; i++) {
                cursor.moveToPosition(i);

                // 只保留時與分
                String mMealTime;
                // Keeps only hours and minutes: "12:30:45" becomes "12:30", while "12:30" passes
                // unchanged. A NULL ml_MealTime throws here.
                if (cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":").length < 3) {
                    mMealTime = cursor.getString(cursor.getColumnIndex("ml_MealTime"));
                } else {
                    mMealTime = cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[0] + ":"
                            + cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[1];
                }

                // userId comes from the argument rather than ml_User; the WHERE clause makes them
                // equal.
                MealRecord mealRec = new MealRecord(userId,
                        cursor.getString(cursor.getColumnIndex("ml_MealType")),
                        cursor.getString(cursor.getColumnIndex("ml_MealDate")),
                        mMealTime,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        cursor.getString(cursor.getColumnIndex("ml_Memo")),
                        cursor.getInt(cursor.getColumnIndex("ml_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("ml_UpdateFlag")),
                        null,
                        cursor.getInt(cursor.getColumnIndex("CommentID")),
                        cursor.getDouble(cursor.getColumnIndex("HEAT"))
                );
                mealRec.set_foodDataBase(cursor.getString(cursor.getColumnIndex("ml_MealFoodDataBase")));
                mealRec.setMealRecordId(cursor.getInt(cursor.getColumnIndex("ml_MealRecordId")));
                mealRec.setMealUpdateDate(cursor.getString(cursor.getColumnIndex("ml_MealUpdateDate")));
                mealRecArr[i] = mealRec;
            }

            cursor.close();
            return mealRecArr;
        }
    }
}
