package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.CommentData;
import tw.com.meldarix.wghserieslibrary.entity.MealCalorieData;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.meldarix.wghserieslibrary.entity.UrgeRecentlyMsgInfo;

/**
 * Local SQLite store for temporary sport records, meal calorie data, comment data and group urge
 * messages. Every public method locks on the literal "DB_LOCK". Java interns string literals, so
 * all of these methods share one monitor with any other code that locks on the same literal.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Upsert keyed on (sp_User, sp_RecordTime). A matching row is overwritten column by column
     * through its sp_SportRecordId; otherwise a new row is inserted. Any exception is only
     * printed, so the caller cannot tell whether the write happened.
     */
    public void addOrUpdateSportRecordTemp(SportRecord sport) {
        synchronized ("DB_LOCK") {
            try {
                SQLiteDatabase db = getWritableDatabase();
                Cursor c = db.query("sp_SportRecordTemp", new String[]{"sp_SportRecordId", "sp_footsteps"}
                        , "sp_User = ? AND sp_RecordTime = ? "
                        , new String[]{String.valueOf(sport.getUserId()), sport.getRecordTime()}
                        , null, null, null);
                // Stays empty when no row matches, and that empty value is what selects the insert
                // branch below.
                String sportRecordId = "";
                // If several rows share the same user and time, only the first one returned is
                // updated.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    sportRecordId = c.getString(c.getColumnIndex("sp_SportRecordId"));
                    int temp = c.getInt(c.getColumnIndex("sp_footsteps"));
                    Log.d("DatabaseHelper", "Update Time=" + sport.getRecordTime() + " sportRecordId=" + sportRecordId + " Steps=" + temp);
                }
                c.close();
                if (sportRecordId.equals("")) {
                    Log.d("DatabaseHelper", "Insert Time=" + sport.getRecordTime() + " Steps=" + sport.getfootsteps());
                    ContentValues InsContentValues = new ContentValues();
                    InsContentValues.put("sp_User", sport.getUserId());
                    InsContentValues.put("sp_SportType", sport.getSportType());
                    InsContentValues.put("sp_SportTypeName", sport.getSportTypeName());
                    InsContentValues.put("sp_TextRemark", sport.getTextRemark());
                    InsContentValues.put("sp_Calorie", sport.getCalorie());
                    InsContentValues.put("sp_RunMinutes", sport.getRunMinutes());
                    InsContentValues.put("sp_RecordTime", sport.getRecordTime());
                    InsContentValues.put("sp_distance", sport.getdistance());
                    InsContentValues.put("sp_footsteps", sport.getfootsteps());
                    InsContentValues.put("sp_automeasure", sport.getautomeasure());
                    InsContentValues.put("sp_Img1", sport.getBtImg1());
                    InsContentValues.put("sp_Img2", sport.getBtImg2());
                    InsContentValues.put("sp_Img3", sport.getBtImg3());
                    InsContentValues.put("sp_Img4", sport.getBtImg4());
                    InsContentValues.put("sp_Img5", sport.getBtImg5());
                    InsContentValues.put("sp_Img6", sport.getBtImg6());
                    InsContentValues.put("sp_Img7", sport.getBtImg7());
                    InsContentValues.put("sp_Img8", sport.getBtImg8());
                    InsContentValues.put("sp_Img9", sport.getBtImg9());
                    InsContentValues.put("sp_ServerId", sport.getServerId());
                    InsContentValues.put("sp_UpdateFlag", sport.getUpdateFlag());
                    db.insert("sp_SportRecordTemp", null, InsContentValues);
                } else {
                    ContentValues UpdateContentValues = new ContentValues();
                    UpdateContentValues.put("sp_User", sport.getUserId());
                    UpdateContentValues.put("sp_SportType", sport.getSportType());
                    UpdateContentValues.put("sp_SportTypeName", sport.getSportTypeName());
                    UpdateContentValues.put("sp_TextRemark", sport.getTextRemark());
                    UpdateContentValues.put("sp_Calorie", sport.getCalorie());
                    UpdateContentValues.put("sp_RunMinutes", sport.getRunMinutes());
                    UpdateContentValues.put("sp_RecordTime", sport.getRecordTime());
                    UpdateContentValues.put("sp_distance", sport.getdistance());
                    UpdateContentValues.put("sp_footsteps", sport.getfootsteps());
                    UpdateContentValues.put("sp_automeasure", sport.getautomeasure());
                    UpdateContentValues.put("sp_Img1", sport.getBtImg1());
                    UpdateContentValues.put("sp_Img2", sport.getBtImg2());
                    UpdateContentValues.put("sp_Img3", sport.getBtImg3());
                    UpdateContentValues.put("sp_Img4", sport.getBtImg4());
                    UpdateContentValues.put("sp_Img5", sport.getBtImg5());
                    UpdateContentValues.put("sp_Img6", sport.getBtImg6());
                    UpdateContentValues.put("sp_Img7", sport.getBtImg7());
                    UpdateContentValues.put("sp_Img8", sport.getBtImg8());
                    UpdateContentValues.put("sp_Img9", sport.getBtImg9());
                    UpdateContentValues.put("sp_ServerId", sport.getServerId());
                    UpdateContentValues.put("sp_UpdateFlag", sport.getUpdateFlag());
                    db.update("sp_SportRecordTemp", UpdateContentValues, "sp_SportRecordId = ?"
                            , new String[] {sportRecordId});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the temporary sport rows for one user. The ORDER BY inside the selection does not
     * change the count.
     */
    public int getSportRecordTempCountByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursorSport = db.query("sp_SportRecordTemp", new String[]{"sp_SportRecordId"}
                    , "sp_User = ? ORDER BY sp_RecordTime ASC", new String[]{String.valueOf(userId)}, null, null, null);
            int count = cursorSport.getCount();
            cursorSport.close();
            return count;
        }
    }

    /**
     * An empty lastAPITime deletes every temporary row for the user. Otherwise only rows strictly
     * older than the given time are deleted.
     */
    public void deleteSportRecordTemp(int userId, String lastAPITime) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // A null lastAPITime throws here before any delete runs.
            if(lastAPITime.length() == 0)
                db.execSQL("DELETE FROM sp_SportRecordTemp WHERE sp_User = " + userId);
            else
                db.execSQL("DELETE FROM sp_SportRecordTemp WHERE sp_User = " + userId + " AND sp_RecordTime <?"
                        , new Object[]{lastAPITime.replaceAll("-", "/").substring(0,19)});
        }
    }

    /**
     * MealId is UNIQUE, so the INSERT OR REPLACE in updateMealCalorieData keeps at most one row
     * per meal. CalorieId is an INTEGER PRIMARY KEY, so SQLite assigns it on insert.
     */
    private void createMealCalorieDataTable(SQLiteDatabase db) {
        String CALORIEDATA_TABLE = "CREATE TABLE MealCalorieData ("
                + "CalorieId INTEGER PRIMARY KEY DEFAULT NULL, "
                + "MealId INTEGER DEFAULT NULL UNIQUE, "
                + "Heat NUMERIC, "
                + "MainFood NUMERIC, "
                + "ProteinLow NUMERIC, "
                + "ProteinMid NUMERIC, "
                + "ProteinHigh NUMERIC, "
                + "Sugar NUMERIC, "
                + "Fruits NUMERIC, "
                + "Vegetables NUMERIC, "
                + "Oil NUMERIC, "
                + "MilkLow NUMERIC, "
                + "MilkFull NUMERIC, "
                + "MilkSkim NUMERIC, "
                + "Feedback TEXT DEFAULT NULL)";
        db.execSQL(CALORIEDATA_TABLE);
    }

    /**
     * Returns null when no row exists for mealId. MealId is unique, so the loop runs at most once.
     */
    public MealCalorieData getMealCalorieData(int mealId) {
        MealCalorieData MealCalorieData = null;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT * FROM MealCalorieData WHERE MealId = " + mealId;

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    int CalorieId = cursor.getInt(cursor.getColumnIndex("CalorieId"));
                    double Heat = cursor.getDouble(cursor.getColumnIndex("Heat"));
                    double MainFood = cursor.getDouble(cursor.getColumnIndex("MainFood"));
                    double ProteinLow = cursor.getDouble(cursor.getColumnIndex("ProteinLow"));
                    double ProteinMid = cursor.getDouble(cursor.getColumnIndex("ProteinMid"));
                    double ProteinHigh = cursor.getDouble(cursor.getColumnIndex("ProteinHigh"));
                    double Sugar = cursor.getDouble(cursor.getColumnIndex("Sugar"));
                    double Fruits = cursor.getDouble(cursor.getColumnIndex("Fruits"));
                    double Vegetables = cursor.getDouble(cursor.getColumnIndex("Vegetables"));
                    double Oil = cursor.getDouble(cursor.getColumnIndex("Oil"));
                    double MilkLow = cursor.getDouble(cursor.getColumnIndex("MilkLow"));
                    double MilkFull = cursor.getDouble(cursor.getColumnIndex("MilkFull"));
                    double MilkSkim = cursor.getDouble(cursor.getColumnIndex("MilkSkim"));
                    String Feedback = cursor.getString(cursor.getColumnIndex("Feedback"));

                    MealCalorieData = new MealCalorieData(CalorieId ,mealId, Heat, MainFood, ProteinLow, ProteinMid, ProteinHigh, Sugar, Fruits,
                                                    Vegetables, Oil, MilkLow, MilkFull, MilkSkim, Feedback);
                }
            }
            cursor.close();
        }
        return MealCalorieData;
    }

    /**
     * All values are bound as text. The NUMERIC columns convert numeric-looking strings to numbers
     * on storage.
     */
    public void updateMealCalorieData(String mealId, String heat, String mainFood, String proteinLow, String proteinMid, String proteinHigh, String sugar,
                                      String fruits, String vegetables, String oil, String milkLow, String milkFull, String milkSkim, String feedback) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            // A replace deletes the existing row for this MealId and inserts a new one, so the row
            // gets a new CalorieId.
            db.execSQL("INSERT OR REPLACE INTO MealCalorieData ("
                    + "MealId, "
                    + "Heat, "
                    + "MainFood, "
                    + "ProteinLow, "
                    + "ProteinMid, "
                    + "ProteinHigh, "
                    + "Sugar, "
                    + "Fruits, "
                    + "Vegetables, "
                    + "Oil, "
                    + "MilkLow, "
                    + "MilkFull, "
                    + "MilkSkim, "
                    + "Feedback) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]
                            {mealId, heat, mainFood, proteinLow, proteinMid, proteinHigh, sugar, fruits, vegetables, oil,
                                    milkLow, milkFull, milkSkim, feedback});
        }
    }

    /**
     * Drops any existing CommentData first, so calling this discards every stored comment.
     * ServerId UNIQUE is the key that updateCommentData replaces on.
     */
    private void createCommentDataTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS CommentData");
        db.execSQL("CREATE TABLE CommentData ("
                + "CommentId INTEGER PRIMARY KEY DEFAULT NULL, "
                + "ServerId INTEGER DEFAULT NULL UNIQUE, "
                + "CommentDate TEXT DEFAULT NULL, "
                + "DisplayName TEXT DEFAULT NULL, "
                + "Comment TEXT DEFAULT NULL, "
                + "DetailDietIdList TEXT DEFAULT NULL, "
                + "Content TEXT DEFAULT NULL)");
    }

    /**
     * Encrypts every DisplayName in place. Whatever is stored gets encrypted again, so this must
     * run only once, over rows that still hold plain names. It takes no lock and works on the
     * database handed in.
     */
    private void encryptCommentDataTableV30(SQLiteDatabase db) {
        Cursor cursor = db.query("CommentData", new String[]{"CommentId", "DisplayName"}, null, null, null, null, "CommentId");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                ContentValues userValues = new ContentValues();

                String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                userValues.put("DisplayName", CryptoUtil.getInstance().encrypt(displayName));

                db.update("CommentData"
                        , userValues, "CommentId = ?"
                        , new String[]{cursor.getString(cursor.getColumnIndex("CommentId"))});

                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Returns the ServerIds joined by commas, for example rows 3 and 7 give "3,7". It returns an
     * empty string when the table has no rows.
     */
    public String getAllCommentDataIds() {

        StringBuilder Ids = new StringBuilder();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT ServerId FROM CommentData";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    Ids.append(cursor.getString(0));
                    Ids.append(",");
                }
                // Removes the trailing comma appended after the last id.
                Ids.setLength(Ids.length() - 1);
            }
            cursor.close();
        }
        return Ids.toString();
    }

    /**
     * Insert or replace keyed on the UNIQUE ServerId. Content is not in the column list, so
     * replacing an existing comment resets its Content to NULL. DisplayName is stored encrypted
     * and decrypted again in getAllCommentData.
     */
    public void updateCommentData(String serverId, String date, String displayName, String comment, String idList) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            db.execSQL("INSERT OR REPLACE INTO CommentData ("
                    + "ServerId, "
                    + "CommentDate, "
                    + "DisplayName, "
                    + "Comment, "
                    + "DetailDietIdList) VALUES (?, ?, ?, ?, ?)"
                    , new String[] {serverId, date, CryptoUtil.getInstance().encrypt(displayName), comment, idList});
        }
    }

    /**
     * Only sets Content on a row that already exists. If no row has this ServerId, nothing
     * changes.
     */
    public void updateCommentData(int id, String content) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("Content", content);
            db.update("CommentData", values, "ServerId = " + id, null);
        }
    }

    /**
     * Deletes comments whose CommentDate sorts before the day 90 days ago. The comparison is on
     * text, so CommentDate must begin with the same yyyy-MM-dd form. A stored date with a time
     * part on the cutoff day sorts after the bare date and is kept.
     */
    public void deleteAgedCommentData() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -90);
        String now = dateFormat.format(cal.getTime());

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("CommentData", "CommentDate < ?"
                    , new String[]{now});
        }
    }

    /**
     * Keyed by ServerId. That column is UNIQUE, so no entry overwrites another.
     */
    public HashMap<Integer, CommentData> getAllCommentData() {
        HashMap<Integer, CommentData> dataSet = new HashMap<>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT * FROM CommentData";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int id = cursor.getInt(cursor.getColumnIndex("CommentId"));
                    int serverId = cursor.getInt(cursor.getColumnIndex("ServerId"));
                    String date = cursor.getString(cursor.getColumnIndex("CommentDate"));
                    // Names are stored encrypted by updateCommentData and the V30 migration, so
                    // they are decrypted here.
                    String displayName = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("DisplayName")));
                    String commentText = cursor.getString(cursor.getColumnIndex("Comment"));
                    String idList = cursor.getString(cursor.getColumnIndex("DetailDietIdList"));
                    String content = cursor.getString(cursor.getColumnIndex("Content"));
                    CommentData item = new CommentData(id, serverId, date, displayName, commentText, idList, content);
                    
                    dataSet.put(serverId, item);
                }
            }
            cursor.close();
        }
        return dataSet;
    }
    
    /**
     * Drops any existing table first. MessId UNIQUE is the key that updateUrgeRecentlyMsgInfo
     * replaces on.
     */
    private void createUrgeMessageInfoTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS UrgeMessageInfo");
        String TABLE_CREATE = "CREATE TABLE UrgeMessageInfo("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "GroupIdF TEXT NOT NULL, "
                + "MessId INTEGER NOT NULL UNIQUE, "
                + "SenderName TEXT NOT NULL, "
                + "HaveDays INTEGER NOT NULL, "
                + "Message TEXT, "
                + "CreateDate TEXT, "
                + "Flag INTEGER, "
                + "HaveMark1 INTEGER, "
                + "HaveMark2 INTEGER, "
                + "HaveMark3 INTEGER, "
                + "Mark1Count INTEGER, "
                + "Mark2Count INTEGER, "
                + "Mark3Count INTEGER, "
                + "RelayCount INTEGER, "
                + "LastUpdated TEXT)";

        db.execSQL(TABLE_CREATE);
    }

    /**
     * Encrypts every SenderName in place. As with the comment migration, rows already encrypted
     * would be encrypted again, so this must run once over plain names.
     */
    private void encryptUrgeMessageInfoTableV30(SQLiteDatabase db) {
        Cursor cursor = db.query("UrgeMessageInfo", new String[]{"_id", "SenderName"}, null, null, null, null, "_id");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                ContentValues userValues = new ContentValues();

                String senderName = cursor.getString(cursor.getColumnIndex("SenderName"));
                userValues.put("SenderName", CryptoUtil.getInstance().encrypt(senderName));

                db.update("UrgeMessageInfo"
                        , userValues, "_id = ?"
                        , new String[]{cursor.getString(cursor.getColumnIndex("_id"))});

                cursor.moveToNext();
            }
        }
        cursor.close();
    }
    

    /**
     * Messages for one group, newest CreateDate first by text order. FriendProfile is read first
     * so each sender can be matched to a profile by decrypted account name.
     */
    public List<Parcelable> getUrgeRecentlyMsgInfoList(String groupId) {
        List<Parcelable> dataSet = new ArrayList<>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            HashMap<String, String> profileUrl = new HashMap<>();
            HashMap<String, String> displayName = new HashMap<>();

            String query = "SELECT UserName, DisplayName, ProfileImgUrl FROM FriendProfile WHERE GroupIdF =?";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String account = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("UserName")));
                    String name = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("DisplayName")));
                    String url = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("ProfileImgUrl")));
                    // Keyed by the decrypted UserName, so a lookup only matches a sender whose
                    // decrypted SenderName is equal.
                    profileUrl.put(account, url);
                    displayName.put(account, name);
                }
            }
            cursor.close();

            query = "SELECT * FROM UrgeMessageInfo WHERE GroupIdF = ? ORDER BY CreateDate DESC";

            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    UrgeRecentlyMsgInfo temp = new UrgeRecentlyMsgInfo();
                    temp.setMessId(cursor.getInt(cursor.getColumnIndex("MessId")));
                    temp.setSenderName(CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("SenderName"))));
                    temp.setHaveDays(cursor.getInt(cursor.getColumnIndex("HaveDays")));
                    temp.setMessage(cursor.getString(cursor.getColumnIndex("Message")));
                    temp.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
                    temp.setFlag(cursor.getInt(cursor.getColumnIndex("Flag")));
                    temp.setHaveMark1(cursor.getInt(cursor.getColumnIndex("HaveMark1")) == 1);
                    temp.setHaveMark2(cursor.getInt(cursor.getColumnIndex("HaveMark2")) == 1);
                    temp.setHaveMark3(cursor.getInt(cursor.getColumnIndex("HaveMark3")) == 1);
                    temp.setMark1Count(cursor.getInt(cursor.getColumnIndex("Mark1Count")));
                    temp.setMark2Count(cursor.getInt(cursor.getColumnIndex("Mark2Count")));
                    temp.setMark3Count(cursor.getInt(cursor.getColumnIndex("Mark3Count")));
                    temp.setRelayCount(cursor.getInt(cursor.getColumnIndex("RelayCount")));

                    // The URL stays null when the sender has no FriendProfile row in this group.
                    temp.setProfileImgUrl(profileUrl.get(temp.getSenderName()));
                    Log.i("urgentinfo!!!!", "old"+cursor.getString(cursor.getColumnIndex("Message")));
                    // The sender name is the fallback when no friend display name is found.
                    temp.setDisplayName(temp.getSenderName());
                    String name = displayName.get(temp.getSenderName());
                    if (name != null)
                        temp.setDisplayName(name);

                    dataSet.add(temp);
                }
            }
            cursor.close();
        }
        return dataSet;
    }

    /**
     * Returns the newest LastUpdated for the group. If the group has no rows, it returns the time
     * 90 days ago in yyyy-MM-dd'T'HH:mm:ss form. The ORDER BY is on text, so stored values must
     * share that zero-padded form to sort correctly.
     */
    public String getUrgeRecentlyMsgLastUpdated(String groupId) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -90);
        String lastUpdated = dateFormat.format(cal.getTime());

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT LastUpdated FROM UrgeMessageInfo WHERE GroupIdF = ? ORDER BY LastUpdated DESC LIMIT 1";
            Cursor cursor =  db.rawQuery(query, new String[]{String.valueOf(groupId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            }
            cursor.close();
        }
        return lastUpdated;
    }

    public void updateUrgeRecentlyMsgInfo(String groupId, UrgeRecentlyMsgInfo urgeChatItem, String lastUpdated) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            // Replace keyed on MessId. Booleans are written as "1"/"0", which matches the "== 1"
            // check when reading. SenderName is encrypted before storage.
            db.execSQL("INSERT OR REPLACE INTO UrgeMessageInfo ("
                    + "GroupIdF, "
                    + "MessId, "
                    + "SenderName, "
                    + "HaveDays, "
                    + "Message, "
                    + "CreateDate, "
                    + "Flag, "
                    + "HaveMark1, "
                    + "HaveMark2, "
                    + "HaveMark3, "
                    + "Mark1Count, "
                    + "Mark2Count, "
                    + "Mark3Count, "
                    + "RelayCount, "
                    + "LastUpdated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]
                    {groupId, "" + urgeChatItem.getMessId(), CryptoUtil.getInstance().encrypt(urgeChatItem.getSenderName()), "" + urgeChatItem.getHaveDays(), urgeChatItem.getMessage(), 
                            urgeChatItem.getCreateDate(),
                            "" + urgeChatItem.getFlag(), 
                            (urgeChatItem.getHaveMark1() ? "1" : "0"),
                            (urgeChatItem.getHaveMark2() ? "1" : "0"), 
                            (urgeChatItem.getHaveMark3() ? "1" : "0"), 
                            "" + urgeChatItem.getMark1Count(),
                            "" + urgeChatItem.getMark2Count(),
                            "" + urgeChatItem.getMark3Count(),
                            "" + urgeChatItem.getRelayCount(),
                            lastUpdated});
        }
    }

    /**
     * The cutoff is a bare yyyy-MM-dd, while LastUpdated carries a time. On the cutoff day the
     * stored value sorts after the cutoff, so rows from that day are kept and only earlier days
     * are deleted.
     */
    public void deleteAgedUrgeRecentlyMsgInfo() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -90);
        String now = dateFormat.format(cal.getTime());

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("UrgeMessageInfo"
                    , "LastUpdated < ?"
                    , new String[]{now});
        }
    }
    

    /**
     * Drops any existing table first. A plain INSERT that repeats (MessId, SenderName, CreateDate)
     * replaces the earlier row. SQLite treats NULLs as distinct in UNIQUE constraints, so rows
     * with a NULL CreateDate never replace each other.
     */
    private void createUrgeMessageReplyInfoTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS UrgeMessageReplyInfo");
        String TABLE_CREATE = "CREATE TABLE UrgeMessageReplyInfo ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "MessId INTEGER NOT NULL, "
                + "SenderName TEXT NOT NULL, "
                + "Message TEXT NOT NULL, "
                + "CreateDate TEXT, "
                + "LastUpdated TEXT, "
                + "UNIQUE (MessId, SenderName, CreateDate) ON CONFLICT REPLACE)";

        db.execSQL(TABLE_CREATE);
    }
    
}
