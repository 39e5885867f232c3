package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.StepRank;

public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * The constant's name is stored as the ItemName text in UrgeLastUpdated. Renaming a constant
     * leaves its old rows unmatched.
     */
    public enum UrgeDataItem {
        UrgeMessageList,
        UrgeFriendList,
        UrgeStepRank
    }

    /**
     * Encrypts every UserName in StepRank in place. It must run only on rows that still hold plain
     * names, because running it again would encrypt them twice and decrypt would no longer return
     * the name.
     */
    private void encryptStepRankTableV30(SQLiteDatabase db) {
        Cursor cursor = db.query("StepRank", new String[]{BaseColumns._ID, "UserName",
                        },
                null, null, null, null, BaseColumns._ID);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                ContentValues values = new ContentValues();

                String userName = cursor.getString(cursor.getColumnIndex("UserName"));
                userName = CryptoUtil.getInstance().encrypt(userName);
                values.put("UserName", userName);

                // which row to update, based on the ID
                String selection = BaseColumns._ID + " = ?";

                db.update("StepRank", values, selection,
                        new String[]{cursor.getString(cursor.getColumnIndex(BaseColumns._ID))});


                cursor.moveToNext();
            }
        }

        cursor.close();
    }

    public List<StepRank> getUrgeStepRanks(String groupId, String startDate, String endDate){

        List<StepRank> stepRanks = new ArrayList<>();

        // Every method locks on the literal "DB_LOCK". Java interns string literals, so this is
        // one shared object across the whole process, and these calls run one at a time.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            // 先取出該 groupid 的好友頭像網址
            Map<String, String> friendImgUrls = new HashMap<String, String>();
            Map<String, String> friendDisplayNames = new HashMap<String, String>();

            // Query friend profile
            String sql = "SELECT UserName, DisplayName, ProfileImgUrl FROM FriendProfile WHERE GroupIdF = ?";
            Cursor cursor_friendProfile = db.rawQuery(sql, new String[]{String.valueOf(groupId)});

            if (cursor_friendProfile.getCount() > 0) {
                for (int i = 0; i < cursor_friendProfile.getCount(); i++) {

                    cursor_friendProfile.moveToPosition(i);
                    String UserName = cursor_friendProfile.getString(cursor_friendProfile.getColumnIndex("UserName"));
                    UserName = CryptoUtil.getInstance().decrypt(UserName);

                    String DisplayName = cursor_friendProfile.getString(cursor_friendProfile.getColumnIndex("DisplayName"));
                    DisplayName = CryptoUtil.getInstance().decrypt(DisplayName);

                    String ProfileImgUrl = cursor_friendProfile.getString(cursor_friendProfile.getColumnIndex("ProfileImgUrl"));
                    ProfileImgUrl = CryptoUtil.getInstance().decrypt(ProfileImgUrl);

                    // Keys are the decrypted names, so the StepRank lookups below must also
                    // decrypt before get(). If two profiles share a name, the later row wins.
                    friendImgUrls.put(UserName, ProfileImgUrl);
                    friendDisplayNames.put(UserName, DisplayName);
                }
            }
            cursor_friendProfile.close();

            String query = "SELECT * FROM StepRank WHERE GroupIdF = ? AND StartDate = ? AND EndDate = ? ORDER BY StepRank.Steps DESC";
            Cursor cursor = db.rawQuery (query, new String[]{String.valueOf(groupId), String.valueOf(startDate),
                    String.valueOf(endDate)});

            for(int i=0;i < cursor.getCount();i++) {

                cursor.moveToPosition(i);
                StepRank stepRank = new StepRank();

                String UserName = cursor.getString(cursor.getColumnIndex("UserName"));
                UserName = CryptoUtil.getInstance().decrypt(UserName);
                stepRank.setUserName(UserName);
                stepRank.setSteps(cursor.getInt(cursor.getColumnIndex("Steps")));

                stepRank.setJoinState(cursor.getString(cursor.getColumnIndex("JoinState")));

                stepRank.setProfileImgUrl(friendImgUrls.get(UserName));

                // When a ranked user has no profile in this group, the display name falls back to
                // the user name and the image URL stays null.
                String displayName = friendDisplayNames.get(UserName);
                if (displayName == null) {
                    displayName = UserName;
                }
                stepRank.setDisplayName(displayName);

                stepRanks.add(stepRank);
            }

            cursor.close();
        }
        return stepRanks;
    }


    public String getUrgeStepRankLastUpdated(String groupId, String startDate, String endDate){

        // Returned when no StepRank row matches, so callers always get a timestamp string, never
        // null.
        String lastUpdated = "2009-01-01T00:00:00";

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT LastUpdated FROM StepRank WHERE GroupIdF = ? AND StartDate = ? AND EndDate = ? ORDER BY LastUpdated DESC LIMIT 1";

            Cursor cursor = db.rawQuery (query, new String[]{String.valueOf(groupId), String.valueOf(startDate),
                    String.valueOf(endDate)});

            if ( cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            }

            cursor.close();
        }
        return lastUpdated;
    }

    public void updateUrgeStepRanks(String groupId, String startDate, String endDate, List<StepRank> stepRanks, String lastUpdated) {

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            for (StepRank stepRank : stepRanks) {

                // Each rank row is written with the same lastUpdated stamp. Steps are sent as
                // text.
                String query = "INSERT OR REPLACE INTO StepRank (GroupIdF, UserName, Steps, StartDate, EndDate, JoinState, LastUpdated) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)";

                // Names are stored encrypted, matching encryptStepRankTableV30, so that
                // getUrgeStepRanks can decrypt them and match them to the FriendProfile keys.
                String encryptedUserName = CryptoUtil.getInstance().encrypt(stepRank.userName);
                db.execSQL(query, new String[]{groupId, encryptedUserName, stepRank.steps + "",
                        startDate, endDate, stepRank.joinState, lastUpdated});

            }
        }
    }


    public void deleteAgedStepRank() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());

        Calendar calendar = Calendar.getInstance();
        // Dates are formatted as yyyy-MM-dd, so comparing EndDate as text orders them the same way
        // as by date. The cutoff is 90 days before now.
        calendar.add(Calendar.DATE, -90); // 刪除 90 天以前的紀錄
        String YearAgo = dateFormat.format(calendar.getTime());

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("StepRank", "EndDate < ? ", new String[] {YearAgo});
        }
    }

    /**
     * Dropping first discards every stored timestamp, so every item looks never fetched afterward.
     */
    private void createLastUpdatedTableV13(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS UrgeLastUpdated");

        String createUrgeLastUpdated = "CREATE TABLE UrgeLastUpdated(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "GroupIdF" + " TEXT, " +
                "ItemName" + " TEXT, " +
                "StartDate" + " TEXT DEFAULT NULL, " +
                "EndDate" + " TEXT DEFAULT NULL, " +
                "LastUpdated" + " TEXT, " +
                "UNIQUE (GroupIdF, ItemName, StartDate, EndDate) ON CONFLICT REPLACE" +
                ")";

        db.execSQL(createUrgeLastUpdated);

    }

    public String getUrgeLastUpdated(String groupId, UrgeDataItem itemname, String startDate, String endDate) {

        // Returned as "" when nothing has been recorded for this key, unlike the fixed default in
        // getUrgeStepRankLastUpdated.
        String lastUpdated = "";

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT LastUpdated FROM UrgeLastUpdated WHERE GroupIdF = ? AND ItemName = ?" +
                    " AND StartDate = ? AND EndDate = ? ORDER BY LastUpdated DESC LIMIT 1";

            Log.i("urgentinfo", itemname.toString());

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(groupId), itemname + "",
                    String.valueOf(startDate), String.valueOf(endDate)});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            }

            cursor.close();

        }

        return lastUpdated;
    }

    public void updateUrgeLastUpdated(String groupId, UrgeDataItem itemname, String startDate, String endDate, String lastUpdated) {

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String query = "INSERT OR REPLACE INTO UrgeLastUpdated (GroupIdF, ItemName, StartDate, EndDate, LastUpdated) VALUES (?, ?, ?, ?, ?)";
            db.execSQL(query, new String[]{groupId, itemname + "", startDate, endDate, lastUpdated});
        }
    }

    /**
     * Drops both heart-rate tables, so all stored records are lost. HeartRateTemp mirrors
     * HeartRate column for column with a heartrate_temp_ prefix, and
     * copyHeartRateTempToHeartRateRecord depends on that mapping.
     */
    private void createHeartRateTableV15(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS HeartRate");
        String createHeartRate = "CREATE TABLE HeartRate (" +
                "heartrate_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "heartrate_UserId INTEGER NOT NULL, " +
                "heartrate_Date TEXT, " +
                "heartrate_ValueArray TEXT, " +
                "heartrate_UploadFlag INTEGER, " +
                "heartrate_ServerId INTEGER, " +
                "heartrate_LastUpdate TEXT, " +
                "FOREIGN KEY (heartrate_UserId) REFERENCES u_User (u_UserId)" +
                ");";
        db.execSQL(createHeartRate);

        db.execSQL("DROP TABLE IF EXISTS HeartRateTemp");
        String createHeartRateTemp = "CREATE TABLE HeartRateTemp (" +
                "heartrate_temp_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "heartrate_temp_UserId INTEGER NOT NULL, " +
                "heartrate_temp_Date TEXT, " +
                "heartrate_temp_ValueArray TEXT, " +
                "heartrate_temp_UploadFlag INTEGER, " +
                "heartrate_temp_ServerId INTEGER, " +
                "heartrate_temp_LastUpdate TEXT, " +
                "FOREIGN KEY (heartrate_temp_UserId) REFERENCES u_User (u_UserId)" +
                ");";
        db.execSQL(createHeartRateTemp);

    }

    public void addOrUpdateHeartRateRecord(HeartRateRecord heartRateRecord) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = getReadableDatabase();

            String sql = "SELECT * FROM HeartRate" +
                    " WHERE heartrate_UserId ='" + heartRateRecord.getUserId() + "'" +
                    " AND heartrate_Date = ?";

            try {
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(heartRateRecord.getHeartRateDate())});
                if (cursor.getCount() > 0) {

                    //This item already exists in the database.
                    //There is no need to insert it. Just merge the values into the existing row.

                    cursor.moveToFirst();
                    String origin_HeartRateValueArray = cursor.getString(cursor.getColumnIndex("heartrate_ValueArray"));
                    String[] origin_Values = origin_HeartRateValueArray.split(",");
                    String[] new_Values = heartRateRecord.getHeartRateValueArray().split(",");

                    StringBuilder builder = new StringBuilder();
                    // Values merge slot by slot: a new entry of "-1" keeps the stored one,
                    // anything else replaces it. For example stored "70,72,75" and new "-1,80,-1"
                    // give "70,80,75". The stored array sets the length, so extra new entries are
                    // dropped, and a shorter new array throws ArrayIndexOutOfBoundsException,
                    // which the catch below only prints.
                    for (int i = 0; i < origin_Values.length; i++) {

                        if (!new_Values[i].equals("-1")) {
                            if (builder.length() == 0)
                                builder = new StringBuilder(new_Values[i]);
                            else
                                builder.append(",").append(new_Values[i]);
                        } else {
                            if (builder.length() == 0)
                                builder = new StringBuilder(origin_Values[i]);
                            else
                                builder.append(",").append(origin_Values[i]);
                        }
                    }

                    // New values for the row
                    ContentValues heartRate_values = new ContentValues();
                    heartRate_values.put("heartrate_ValueArray", builder.toString());
                    heartRate_values.put("heartrate_ServerId", heartRateRecord.getServerId());
                    heartRate_values.put("heartrate_LastUpdate", heartRateRecord.getLastUpdate());

                    // Which row to update, based on the Date
                    String heartRate_selection = "heartrate_Date = ?";
                    int count = db.update("HeartRate", heartRate_values, heartRate_selection,
                            new String[]{heartRateRecord.getHeartRateDate()});
                    Log.d("DatabaseHelper", "HR DB update result=" + count + " " + heartRateRecord.getHeartRateDate() + " " + builder);

                } else {
                    // Gather data
                    ContentValues heartRate_values = new ContentValues();
                    heartRate_values.put("heartrate_UserId", heartRateRecord.getUserId());
                    heartRate_values.put("heartrate_Date", heartRateRecord.getHeartRateDate());
                    heartRate_values.put("heartrate_ValueArray", heartRateRecord.getHeartRateValueArray());
                    heartRate_values.put("heartrate_ServerId", heartRateRecord.getServerId());
                    heartRate_values.put("heartrate_UploadFlag", heartRateRecord.getUploadFlag());
                    heartRate_values.put("heartrate_LastUpdate", heartRateRecord.getLastUpdate());

                    // Insert the new row
                    db.insert("HeartRate", null, heartRate_values);
                    Log.d("DatabaseHelper", "HR DB insert " +  heartRateRecord.getHeartRateDate() +  " " + heartRateRecord.getHeartRateValueArray() );
                }
                cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void copyHeartRateTempToHeartRateRecord(int userId, boolean bReplaceBlankValue) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = getReadableDatabase();

            String sql = "SELECT * FROM HeartRateTemp" +
                            " WHERE heartrate_temp_UserId ='" + userId + "'" +
                            " ORDER BY heartrate_temp_Date DESC";

            Cursor cursor = db.rawQuery (sql, null);
            // Temp rows are visited newest date first, each merged into or inserted into
            // HeartRate. The temp rows themselves are left in place.
            if ( cursor.moveToFirst() )
            {
                do
                {
                    String santa_hrDate = cursor.getString(cursor.getColumnIndex("heartrate_temp_Date"));

                    String sql_find = "SELECT * FROM HeartRate" +
                                        " WHERE heartrate_UserId ='" + userId + "'" +
                                        " AND heartrate_Date = ?";
                    Cursor cursor_find = db.rawQuery(sql_find, new String[]{String.valueOf(santa_hrDate)});

                    if (cursor_find.getCount() > 0) {

                        //This item already exists in the database.
                        //There is no need to insert it. Just merge the values into the existing row.

                        cursor_find.moveToFirst();
                        String origin_HeartRateValueArray = cursor_find.getString(cursor_find.getColumnIndex("heartrate_ValueArray"));
                        String[] origin_Values = origin_HeartRateValueArray.split(",");

                        String new_HeartRateValueArray = cursor.getString(cursor.getColumnIndex("heartrate_temp_ValueArray"));
                        String[] new_Values = new_HeartRateValueArray.split(",");

                        StringBuilder builder = new StringBuilder();
                        // The flag picks which entry counts as blank: "-1" when true, "0" when
                        // false. For example, with false, stored "70,72" and temp "0,90" merge to
                        // "70,90". A blank temp entry keeps the stored value, and the stored array
                        // sets the length as in the other merges.
                        String skipString = bReplaceBlankValue ? "-1" : "0";
                        for (int i = 0; i < origin_Values.length; i++) {

                            if (!new_Values[i].equals(skipString)) {
                                if (builder.length() == 0)
                                    builder = new StringBuilder(new_Values[i]);
                                else
                                    builder.append(",").append(new_Values[i]);
                            } else {
                                if (builder.length() == 0)
                                    builder = new StringBuilder(origin_Values[i]);
                                else
                                    builder.append(",").append(origin_Values[i]);
                            }
                        }

                        // New values for the row
                        ContentValues heartRate_values = new ContentValues();
                        heartRate_values.put("heartrate_ValueArray", builder.toString());
                        heartRate_values.put("heartrate_UploadFlag", cursor.getString(cursor.getColumnIndex("heartrate_temp_UploadFlag")));

                        heartRate_values.put("heartrate_LastUpdate", cursor.getString(cursor.getColumnIndex("heartrate_temp_LastUpdate")));

                        // Which row to update, based on the Date
                        String heartRate_selection = "heartrate_Date = ?";
                        int count = db.update("HeartRate", heartRate_values, heartRate_selection,
                                new String[]{cursor.getString(cursor.getColumnIndex("heartrate_temp_Date"))});
                        Log.d("DatabaseHelper", "HR DB update result=" + count + " " + cursor.getString(cursor.getColumnIndex("heartrate_temp_Date"))
                                + " " + cursor.getString(cursor.getColumnIndex("heartrate_temp_ValueArray")));

                    } else {

                        // Gather data
                        ContentValues heartRate_values = new ContentValues();
                        heartRate_values.put("heartrate_UserId", cursor.getString(cursor.getColumnIndex("heartrate_temp_UserId")));
                        heartRate_values.put("heartrate_Date", cursor.getString(cursor.getColumnIndex("heartrate_temp_Date")));
                        heartRate_values.put("heartrate_ValueArray", cursor.getString(cursor.getColumnIndex("heartrate_temp_ValueArray")));
                        heartRate_values.put("heartrate_ServerId", cursor.getString(cursor.getColumnIndex("heartrate_temp_ServerId")));
                        heartRate_values.put("heartrate_UploadFlag", cursor.getString(cursor.getColumnIndex("heartrate_temp_UploadFlag")));
                        heartRate_values.put("heartrate_LastUpdate", cursor.getString(cursor.getColumnIndex("heartrate_temp_LastUpdate")));

                        // Insert the new row
                        db.insert("HeartRate", null, heartRate_values);
                        Log.d("DatabaseHelper", "HR DB insert " + cursor.getString(cursor.getColumnIndex("heartrate_temp_Date"))
                                + " " + cursor.getString(cursor.getColumnIndex("heartrate_temp_ValueArray")) );
                    }
                    cursor_find.close();
                } while ( cursor.moveToNext() );
            }
            cursor.close();
        }
    }

    public int getNotUploadHeartRateRecordCountByUserId(int userId) {

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("HeartRate", new String[]{"heartrate_Id"
                            },
                    "heartrate_UserId = ?"
                            + " AND ( heartrate_ServerId = 0"
                            + " OR heartrate_UploadFlag = 1 )",
                    new String[]{String.valueOf(userId)},
                    null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
    }

    public HeartRateRecord[] getNotUploadHeartRateRecordByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "SELECT * FROM HeartRate" +
                    " WHERE heartrate_UserId = " + userId
                    + " AND ( heartrate_ServerId = 0"
                    + " OR heartrate_UploadFlag = 1 )"
                    + " ORDER BY heartrate_Date ASC ";
            Cursor cursor = db.rawQuery(sql, null);
            HeartRateRecord[] heartRateRecords = new HeartRateRecord[cursor.getCount()];

            for (int i = 0; i < heartRateRecords.length; i++) {
                cursor.moveToPosition(i);
                HeartRateRecord record = new HeartRateRecord(
                        cursor.getInt(cursor.getColumnIndex("heartrate_Id")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("heartrate_Date")),
                        cursor.getString(cursor.getColumnIndex("heartrate_ValueArray")),
                        cursor.getInt(cursor.getColumnIndex("heartrate_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("heartrate_UploadFlag")),
                        cursor.getString(cursor.getColumnIndex("heartrate_LastUpdate"))
                );
                heartRateRecords[i] = record;
            }
            cursor.close();
            return heartRateRecords;
        }
    }

    public void updateJsonHeartRateRecord(String rowId, String serverId, String uploadFlag) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            // New values for the row
            ContentValues values = new ContentValues();
            // Rows are addressed by heartrate_Id, the id handed out in the records that
            // getNotUploadHeartRateRecordByUserId returns.
            values.put("heartrate_ServerId", serverId);
            values.put("heartrate_UploadFlag", uploadFlag);

            // Which row to update, based on the ID
            String selection = "heartrate_Id = ?";
            db.update("HeartRate", values, selection,
                    new String[]{rowId});
        }
    }

    public void updateJsonHeartRateRecordLastUpdate(String rowId, String serverId, String uploadFlag, String lastUpdate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            // New values for the row
            ContentValues values = new ContentValues();
            values.put("heartrate_ServerId", serverId);
            values.put("heartrate_UploadFlag", uploadFlag);
            values.put("heartrate_LastUpdate", lastUpdate);

            // Which row to update, based on the ID
            String selection = "heartrate_Id = ?";
            db.update("HeartRate", values, selection,
                    new String[]{rowId});
        }
    }


    public HeartRateRecord[] getHeartRateDataInTimeIntervalByUserId(int userId, String startDate, String endDate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder sql = new StringBuilder();
            List<String> args = new ArrayList<>();
            sql.append("heartrate_UserId").append(" ='").append(userId).append("'");
            // A bound applies only when it has exactly 10 characters. Any other length leaves that
            // side open, so two such values return every row for the user. Both bounds are
            // inclusive and compared as text. A null date throws NullPointerException.
            if (startDate.length() == 10) {
                sql.append(" AND heartrate_Date >= ?");
                args.add(startDate);
            }
            if (endDate.length() == 10) {
                sql.append(" AND heartrate_Date <= ?");
                args.add(endDate);
            }

            // the ordering is appended to the selection clause
            sql.append(" ORDER BY heartrate_Date ASC");
            Cursor cursor = db.query("HeartRate",
                    new String[]{"*"}, sql.toString(), args.toArray(new String[0]), null, null, null);
            HeartRateRecord[] heartRateRecords = new HeartRateRecord[cursor.getCount()];
            for (int i = 0; i < heartRateRecords.length; i++) {
                cursor.moveToPosition(i);
                HeartRateRecord record = new HeartRateRecord(
                        cursor.getInt(cursor.getColumnIndex("heartrate_Id")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("heartrate_Date")),
                        cursor.getString(cursor.getColumnIndex("heartrate_ValueArray")),
                        cursor.getInt(cursor.getColumnIndex("heartrate_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("heartrate_UploadFlag")),
                        cursor.getString(cursor.getColumnIndex("heartrate_LastUpdate"))
                );
                heartRateRecords[i] = record;
                Log.d("DatabaseHelper", record.getHeartRateDate() + " " + record.getHeartRateValueArray());
            }

            cursor.close();
            return heartRateRecords;
        }
    }



    public void addOrUpdateHeartRateRecordTemp(HeartRateRecord heartRateRecord) {

        synchronized ("DB_LOCK") {

            String origin_HeartRateValueArray = "";
            boolean hasRecord = false;
            SQLiteDatabase db = getReadableDatabase();

            String sql = "SELECT heartrate_temp_ValueArray FROM HeartRateTemp" +
                    " WHERE heartrate_temp_Date = ?" +
                    " AND heartrate_temp_UserId ='" + heartRateRecord.getUserId() + "'";

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(heartRateRecord.getHeartRateDate())});
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                origin_HeartRateValueArray = cursor.getString(cursor.getColumnIndex("heartrate_temp_ValueArray"));
                hasRecord = true;
            }
            // The existing values are copied out before the cursor is closed, so the update below
            // needs no open cursor.
            cursor.close(); //important!

            if (hasRecord) {

                //This item already exists in the database.
                //There is no need to insert it. Just merge the values into the existing row.
                String[] origin_Values = origin_HeartRateValueArray.split(",");

                String[] new_Values = heartRateRecord.getHeartRateValueArray().split(",");
                StringBuilder builder = new StringBuilder();
                // Same per-slot merge as in HeartRate: "-1" keeps the stored entry. The temp row's
                // length sets the result's length, and fewer new entries than stored ones throw
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < origin_Values.length; i++) {

                    if (!new_Values[i].equals("-1")) { // -1 代表空值
                        if (builder.length() == 0)
                            builder = new StringBuilder(new_Values[i]);
                        else
                            builder.append(",").append(new_Values[i]);
                    } else {
                        if (builder.length() == 0)
                            builder = new StringBuilder(origin_Values[i]);
                        else
                            builder.append(",").append(origin_Values[i]);

                    }
                }

                // The merged string is written back into the caller's record, so after this call
                // the record holds the merged values, not the ones passed in.
                heartRateRecord.setHeartRateValueArray(builder.toString());

                // New values for the row
                ContentValues heartRate_values = new ContentValues();
                heartRate_values.put("heartrate_temp_ValueArray", heartRateRecord.getHeartRateValueArray());
                heartRate_values.put("heartrate_temp_UploadFlag", heartRateRecord.getUploadFlag());
                heartRate_values.put("heartrate_temp_LastUpdate", heartRateRecord.getLastUpdate());

                // Which row to update, based on the Date
                String heartRate_selection = "heartrate_temp_Date = ?";
                int count = db.update("HeartRateTemp", heartRate_values, heartRate_selection,
                        new String[]{heartRateRecord.getHeartRateDate()});
                Log.d("DatabaseHelper", "HR TEMP DB update result=" + count + " " + heartRateRecord.getHeartRateDate()
                        + " " + heartRateRecord.getHeartRateValueArray() );

            } else {
                // Gather data
                ContentValues heartRate_values = new ContentValues();
                heartRate_values.put("heartrate_temp_UserId", heartRateRecord.getUserId());
                heartRate_values.put("heartrate_temp_Date", heartRateRecord.getHeartRateDate());
                heartRate_values.put("heartrate_temp_ValueArray", heartRateRecord.getHeartRateValueArray());
                heartRate_values.put("heartrate_temp_ServerId", heartRateRecord.getServerId());
                heartRate_values.put("heartrate_temp_UploadFlag", heartRateRecord.getUploadFlag());
                heartRate_values.put("heartrate_temp_LastUpdate", heartRateRecord.getLastUpdate());

                // Insert the new row
                db.insert("HeartRateTemp", null, heartRate_values);
                Log.d("DatabaseHelper", "HR TEMP DB insert " + heartRateRecord.getHeartRateDate()
                        + " " + heartRateRecord.getHeartRateValueArray() );
            }
        }
    }

}
