package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.UrgeGroup;
import tw.com.meldarix.wghserieslibrary.entity.UrgeMessageReplyInfo;
import tw.com.meldarix.wghserieslibrary.entity.UrgePartnerInfo;

public class DatabaseHelper extends SQLiteOpenHelper {

    //加密UrgeMessageReplyInfo資料
    private void encryptUrgeMessageReplyInfoTableV30(SQLiteDatabase db){
        // Reads every row and writes the encrypted value back by _id. Running this twice would
        // encrypt the stored text again, so it must run only once per database.
        Cursor cursor = db.query("UrgeMessageReplyInfo", new String[]{"_id", "SenderName"}, null, null, null, null, BaseColumns._ID);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                ContentValues cv = new ContentValues();
                String SenderName = cursor.getString(cursor.getColumnIndex("SenderName"));
                cv.put("SenderName", CryptoUtil.getInstance().encrypt(SenderName));
                db.update("UrgeMessageReplyInfo",cv,"_id = ?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * 取得留言回應最後更新時間
     */
    public String getUrgeMessageReplyLastUpdated(String messId) {
        // Returned when no reply exists for this message, so the first sync asks for everything
        // newer than this fixed early timestamp.
        String lastUpdated = "2009-01-01T00:00:00";
        // A string literal is interned, so every method that locks on "DB_LOCK" shares one
        // monitor, and so does any other code in the process that locks on the same literal.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 查詢回應
            Cursor cursor = db.rawQuery(
                    "SELECT LastUpdated FROM UrgeMessageReplyInfo WHERE MessId = ? ORDER BY LastUpdated DESC LIMIT 1",
                    new String[]{String.valueOf(messId)}
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            }
            cursor.close();
        }
        return lastUpdated;
    }


    /**
     * 取得留言回應資料
     */
    public List<Parcelable> getUrgeMessageReplyInfos(String messId, String groupId) {
        List<Parcelable> list = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 查詢成員資料
            HashMap<String, String> urgeImgUrls = new HashMap<>();
            HashMap<String, String> urgeDisNames = new HashMap<>();
            Cursor cursor = db.rawQuery(
                    "SELECT UserName, DisplayName, ProfileImgUrl FROM FriendProfile WHERE GroupIdF = ?",
                    new String[]{String.valueOf(groupId)}
            );
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    //解密
                    String cname  = cursor.getString(cursor.getColumnIndex("UserName"));
                    String cuname = CryptoUtil.getInstance().decrypt(cname);
                    String dname  = cursor.getString(cursor.getColumnIndex("DisplayName"));
                    String duname = CryptoUtil.getInstance().decrypt(dname);
                    String iname  = cursor.getString(cursor.getColumnIndex("ProfileImgUrl"));
                    String iuname = CryptoUtil.getInstance().decrypt(iname);
                    urgeImgUrls.put(cuname, iuname);
                    urgeDisNames.put(cuname, duname);
                }
            }
            cursor.close();
            // 查詢回應
            cursor = db.rawQuery(
                    "SELECT * FROM UrgeMessageReplyInfo WHERE MessId = ? ORDER BY CreateDate DESC",
                    new String[]{String.valueOf(messId)}
            );
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    UrgeMessageReplyInfo info = new UrgeMessageReplyInfo();
                    String cname  = cursor.getString(cursor.getColumnIndex("SenderName"));
                    String cuname = CryptoUtil.getInstance().decrypt(cname);
                    info.setSenderName(cuname);
                    info.setMessage(cursor.getString(cursor.getColumnIndex("Message")));
                    info.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
                    // Null when the sender has no FriendProfile row in this group.
                    info.setProfileImgUrl(urgeImgUrls.get(info.getSenderName()));
                    // Falls back to the sender name, and is replaced only when a profile supplies
                    // a display name.
                    info.setDisplayName(info.getSenderName());
                    String name = urgeDisNames.get(info.getSenderName());
                    if (name != null) {
                        info.setDisplayName(name);
                    }
                    list.add(info);
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 更新留言回應資料
     */
    public void updateUrgeMessageReplyInfo(String messId, UrgeMessageReplyInfo data, String lastUpdated) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            db.execSQL(
                    "INSERT OR REPLACE INTO UrgeMessageReplyInfo " +
                            "(MessId, SenderName, Message, CreateDate, LastUpdated) VALUES (?, ?, ?, ?, ?)",
                    new String[]{
                            messId,
                            CryptoUtil.getInstance().encrypt(data.getSenderName()),
                            data.getMessage(),
                            data.getCreateDate(),
                            lastUpdated
                    }
            );
        }
    }

    /**
     * 清除舊的留言回應資料(只保留最近90天)
     */
    public void deleteAgedUrgeMessageReplyInfo(){
        // The cutoff has only a date and is compared as text with LastUpdated. A stored value that
        // starts with the cutoff date is longer, so it compares greater and rows from that day are
        // kept.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        // Calendar.add carries into the month and year, so 90 days back crosses month and year
        // boundaries correctly.
        cal.add(Calendar.DAY_OF_MONTH, -90);
        String latestdate = df.format(cal.getTime());
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("UrgeMessageReplyInfo", "LastUpdated < ?", new String[]{latestdate});
        }
    }

    /**
     * 建立夥伴資料表
     */
    private void createUrgePartnerInfoTable(SQLiteDatabase db) {
        // Dropping first means calling this on an existing database erases all partner rows.
        db.execSQL("DROP TABLE IF EXISTS UrgePartnerInfo");
        String sql = "CREATE TABLE UrgePartnerInfo(";
        sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sql += "GroupIdF TEXT NOT NULL, ";
        sql += "UserName TEXT NOT NULL, ";
        sql += "HaveDays INTEGER NOT NULL, ";
        sql += "FirstWeight NUMERIC, ";
        sql += "TargetWeight NUMERIC, ";
        sql += "LastWeight NUMERIC, ";
        sql += "Reduction NUMERIC, ";
        sql += "ReachedRate NUMERIC, ";
        sql += "TodaySteps INTEGER, ";
        sql += "TodayStepsReachedRate NUMERIC, ";
        sql += "WeekSteps INTEGER, ";
        sql += "WeekStepsReachedRate NUMERIC, ";
        sql += "LastUpdated TEXT, ";
        // ON CONFLICT REPLACE on the constraint makes even a plain INSERT overwrite the existing
        // row for the same group and user.
        sql += "UNIQUE (GroupIdF, UserName) ON CONFLICT REPLACE)";
        db.execSQL(sql);
    }

    /**
     * 新增參加狀態欄位
     * @param db The database.
     */
    private void alterJoinStateInUrgePartnerInfoTableV13(SQLiteDatabase db) {
        // ALTER TABLE ADD fails if the column already exists, so this must run exactly once on the
        // upgrade path. Existing rows get NULL.
        String alter = "ALTER TABLE UrgePartnerInfo ADD JoinState TEXT";
        db.execSQL(alter);
    }
    /**
     * 新增血壓/血糖達標率欄位
     * @param db The database.
     */
    private void alterBpBgReachedRateInUrgePartnerInfoTableV18(SQLiteDatabase db) {
        // Both columns are added as separate statements because SQLite's ALTER TABLE adds one
        // column at a time.
        String bp = "ALTER TABLE UrgePartnerInfo ADD BpReachedRate NUMERIC";
        db.execSQL(bp);
        String bg = "ALTER TABLE UrgePartnerInfo ADD BgReachedRate NUMERIC";
        db.execSQL(bg);
    }

    //加密UrgePartnerInfo資料
    private void encryptUrgePartnerInfoTableV30(SQLiteDatabase db){
        // Same one-time rule as the other V30 steps: a second pass would encrypt ciphertext.
        Cursor cursor = db.query("UrgePartnerInfo", new String[]{"_id", "UserName"}, null, null, null, null, BaseColumns._ID);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                ContentValues cv = new ContentValues();
                //１．UserName
                String UserName = cursor.getString(cursor.getColumnIndex("UserName"));
                cv.put("UserName", CryptoUtil.getInstance().encrypt(UserName));
                db.update("UrgePartnerInfo",cv,"_id = ?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                cursor.moveToNext();
            }
        }
        cursor.close();
    }


    /**
     * 取得夥伴資料
     */
    public List<Parcelable> getUrgePartnerInfoList(String groupIdF) {
        List<Parcelable> list = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 查詢成員資料
            HashMap<String, String> urgeImgUrls = new HashMap<>();
            HashMap<String, String> urgeDisNames = new HashMap<>();
            Cursor cursor = db.rawQuery(
                    "SELECT UserName, DisplayName, ProfileImgUrl FROM FriendProfile WHERE GroupIdF = ?",
                    new String[]{String.valueOf(groupIdF)}
            );
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    //解密
                    String cname  = cursor.getString(cursor.getColumnIndex("UserName"));
                    String cuname = CryptoUtil.getInstance().decrypt(cname);
                    String dname  = cursor.getString(cursor.getColumnIndex("DisplayName"));
                    String duname = CryptoUtil.getInstance().decrypt(dname);
                    String iname  = cursor.getString(cursor.getColumnIndex("ProfileImgUrl"));
                    String iuname = CryptoUtil.getInstance().decrypt(iname);
                    urgeImgUrls.put(cuname, iuname);
                    urgeDisNames.put(cuname, duname);
                }
            }
            cursor.close();
            // 查詢夥伴
            cursor = db.rawQuery(
                    "SELECT * FROM UrgePartnerInfo " +
                            "WHERE GroupIdF = ? " +
                            "AND (JoinState = 'A' OR JoinState ISNULL) " +
                            "ORDER BY TodaySteps DESC, WeekSteps DESC, UserName DESC",
                    new String[]{String.valueOf(groupIdF)}
            );
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    UrgePartnerInfo info = new UrgePartnerInfo();
                    String cname = cursor.getString(cursor.getColumnIndex("UserName"));
                    String cuname = CryptoUtil.getInstance().decrypt(cname);
                    info.setUserName(cuname);
                    info.setHaveDays(cursor.getInt(cursor.getColumnIndex("HaveDays")));
                    // SQLite's getFloat reads a NULL NUMERIC as 0, so partners missing a
                    // measurement show 0.
                    info.setFirstWeight(cursor.getFloat(cursor.getColumnIndex("FirstWeight")));
                    info.setTargetWeight(cursor.getFloat(cursor.getColumnIndex("TargetWeight")));
                    info.setLastWeight(cursor.getFloat(cursor.getColumnIndex("LastWeight")));
                    info.setReduction(cursor.getFloat(cursor.getColumnIndex("Reduction")));
                    info.setReachedRate(cursor.getFloat(cursor.getColumnIndex("ReachedRate")));
                    info.setTodaySteps(cursor.getInt(cursor.getColumnIndex("TodaySteps")));
                    info.setTodayStepsReachedRate(cursor.getFloat(cursor.getColumnIndex("TodayStepsReachedRate")));
                    info.setWeekSteps(cursor.getInt(cursor.getColumnIndex("WeekSteps")));
                    info.setWeekStepsReachedRate(cursor.getFloat(cursor.getColumnIndex("WeekStepsReachedRate")));
                    info.setJoinState(cursor.getString(cursor.getColumnIndex("JoinState")));
                    info.setProfileImgUrl(urgeImgUrls.get(info.getUserName()));
                    // Rows that existed before the V18 columns were added have NULL here and read
                    // as 0.
                    info.setBpReachedRate(cursor.getFloat(cursor.getColumnIndex("BpReachedRate")));
                    info.setBgReachedRate(cursor.getFloat(cursor.getColumnIndex("BgReachedRate")));
                    info.setDisplayName(info.getUserName());
                    String name = urgeDisNames.get(info.getUserName());
                    if (name != null) {
                        info.setDisplayName(name);
                    }
                    list.add(info);
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 取得夥伴最後更新時間
     */
    public String getUrgePartnerLastUpdated(String groupIdF) {
        String lastUpdated = "2009-01-01T00:00:00";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 查詢更新時間
            Cursor cursor = db.rawQuery(
                    "SELECT LastUpdated FROM UrgePartnerInfo WHERE GroupIdF = ? ORDER BY LastUpdated DESC LIMIT 1",
                    new String[]{String.valueOf(groupIdF)}
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            }
            cursor.close();
        }
        return lastUpdated;
    }

    /**
     * 更新夥伴資料
     */
    public void updateUrgePartnerInfo(String groupIdF, UrgePartnerInfo data, String lastUpdated) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // UNIQUE (GroupIdF, UserName) makes this replace the partner's existing row. That
            // works only when encrypt returns the same text for the same name; otherwise each
            // update adds a row.
            db.execSQL(
                    "INSERT OR REPLACE INTO UrgePartnerInfo " +
                            "(GroupIdF, UserName, HaveDays, FirstWeight, TargetWeight, LastWeight, Reduction, ReachedRate, TodaySteps, " +
                            "TodayStepsReachedRate, WeekSteps, WeekStepsReachedRate, JoinState, LastUpdated, BpReachedRate, BgReachedRate) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new String[]{
                            groupIdF,
                            CryptoUtil.getInstance().encrypt(data.getUserName()),
                            data.getHaveDays() + "",
                            data.getFirstWeight() + "",
                            data.getTargetWeight() + "",
                            data.getLastWeight() + "",
                            data.getReduction() + "",
                            data.getReachedRate() + "",
                            data.getTodaySteps() + "",
                            data.getTodayStepsReachedRate() + "",
                            data.getWeekSteps() + "",
                            data.getWeekStepsReachedRate() + "",
                            data.getJoinState(),
                            lastUpdated,
                            data.getBpReachedRate() + "",
                            data.getBgReachedRate() + ""
                    }
            );
        }
    }

    /**
     * 建立好友資料表
     */
    private void createUrgeFriendProfileTable(SQLiteDatabase db) {
        // Dropping first erases all stored friend profiles.
        db.execSQL("DROP TABLE IF EXISTS FriendProfile");
        String sql = "CREATE TABLE FriendProfile(";
        sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sql += "GroupIdF TEXT NOT NULL, ";
        sql += "UserName TEXT NOT NULL, ";
        sql += "DisplayName TEXT, ";
        sql += "ProfileImgUrl TEXT, ";
        sql += "LastUpdated TEXT, ";
        sql += "UNIQUE (GroupIdF, UserName) ON CONFLICT REPLACE)";
        db.execSQL(sql);
    }

    /**
     * 新增參加狀態欄位
     * @param db The database.
     */
    private void alterJoinStateInFriendProfileTableV13(SQLiteDatabase db) {
        String alter = "ALTER TABLE FriendProfile ADD JoinState TEXT";
        db.execSQL(alter);
    }

    //加密FriendProfile資料
    private void encryptFriendProfileTableV30(SQLiteDatabase db){
        // All three columns are re-encrypted in one update per row, so a row never holds a mix of
        // encrypted and plain fields after this step.
        Cursor cursor = db.query("FriendProfile", new String[]{"_id","UserName","DisplayName", "ProfileImgUrl"}, null, null, null, null, BaseColumns._ID);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                ContentValues cv = new ContentValues();
                //１．UserName
                String UserName = cursor.getString(cursor.getColumnIndex("UserName"));
                cv.put("UserName", CryptoUtil.getInstance().encrypt(UserName));
                //2.DisplayName
                String DisplayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                cv.put("DisplayName", CryptoUtil.getInstance().encrypt(DisplayName));
                //3.ProfileImgUrl
                String ProfileImgUrl = cursor.getString(cursor.getColumnIndex("ProfileImgUrl"));
                cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(ProfileImgUrl));
                db.update("FriendProfile",cv,"_id = ?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * 取得好友資料最後更新時間
     */
    public String getUrgeFriendProfileLastUpdated(String groupIdF) {
        String lastUpdated = "2009-01-01T00:00:00";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 查詢資料
            Cursor cursor = db.rawQuery(
                    "SELECT LastUpdated FROM FriendProfile WHERE GroupIdF = ? ORDER BY LastUpdated DESC LIMIT 1",
                    new String[]{String.valueOf(groupIdF)}
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            }
            cursor.close();
        }
        return lastUpdated;
    }

    /**
     * 更新好友資料
     */
    public void updateUrgeFriendProfile(String groupIdF, String userName, String displayName, String profileImgUrl, String joinState, String lastUpdated) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // The replace relies on UNIQUE (GroupIdF, UserName), so the same rule applies: a
            // repeat write replaces the row only if encrypting the user name yields the same text
            // each time.
            db.execSQL(
                    "INSERT OR REPLACE INTO FriendProfile (GroupIdF, UserName, DisplayName, ProfileImgUrl, JoinState, LastUpdated) VALUES (?, ?, ?, ?, ?, ?)",
                    new String[]{
                            groupIdF,
                            CryptoUtil.getInstance().encrypt(userName),
                            CryptoUtil.getInstance().encrypt(displayName),
                            CryptoUtil.getInstance().encrypt(profileImgUrl),
                            joinState,
                            lastUpdated
                    }
            );
        }
    }

    /**
     * 建立群組資料表
     */
    private void createUrgeGroupInfoTable(SQLiteDatabase db) {
        // Dropping first erases all stored groups.
        db.execSQL("DROP TABLE IF EXISTS UrgeGroupInfo");
        String sql = "CREATE TABLE UrgeGroupInfo(";
        sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        // UNIQUE here has no conflict clause, so a plain INSERT of a duplicate group fails. The
        // INSERT OR REPLACE writes above replace the row instead.
        sql += "GroupIdF TEXT NOT NULL UNIQUE, ";
        sql += "GroupName TEXT NOT NULL, ";
        sql += "Pwd TEXT, ";
        sql += "CreateDate TEXT, ";
        sql += "LastUpdated TEXT)";
        db.execSQL(sql);
    }

    //加密UrgeGroupInfo資料
    private void encryptUrgeGroupInfoTableV30(SQLiteDatabase db){
        // No ordering is needed because each update targets its row by _id.
        Cursor cursor = db.query("UrgeGroupInfo", new String[]{"_id", "Pwd"}, null, null, null, null, null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                ContentValues cv = new ContentValues();
                //１．Pwd
                String Pwd = cursor.getString(cursor.getColumnIndex("Pwd"));
                cv.put("Pwd", CryptoUtil.getInstance().encrypt(Pwd));
                db.update("UrgeGroupInfo",cv,"_id = ?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * 新增參加狀態欄位及群組人數欄位
     * @param db The database.
     */
    private void alterJoinStateMemberCountInUrgeGroupInfoTableV13(SQLiteDatabase db) {
        // Existing groups get NULL for both columns. getInt then reads MemberCount as 0.
        String joinState = "ALTER TABLE UrgeGroupInfo ADD JoinState TEXT";
        db.execSQL(joinState);
        String memberCount = "ALTER TABLE UrgeGroupInfo ADD MemberCount INTEGER";
        db.execSQL(memberCount);
    }

    /**
     * 更新已參加群組資料
     */
    public void updateUrgeGroupInfo(List<UrgeGroup> list) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            for (UrgeGroup s : list) {
                db.execSQL(
                        "INSERT OR REPLACE INTO UrgeGroupInfo " +
                                "(GroupIdF, GroupName, Pwd, CreateDate, JoinState, MemberCount, LastUpdated) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?)",
                        new String[]{
                                s.GroupIdF,
                                s.GroupName,
                                CryptoUtil.getInstance().encrypt(s.Pwd),
                                s.CreateDate,
                                s.JoinState,
                                s.MemberCount + "",
                                s.LastUpdated
                        }
                );
                // JoinState must not be null here, or equals throws partway through the list. Rows
                // for earlier groups in the list have already been written when that happens.
                if (s.JoinState.equals("D")) {
                    // 刪除群組相關資料
                    db.execSQL("DELETE FROM UrgeMessageInfo WHERE GroupIdF = ?", new String[]{String.valueOf(s.GroupIdF)});
                    db.execSQL("DELETE FROM UrgePartnerInfo WHERE GroupIdF = ?", new String[]{String.valueOf(s.GroupIdF)});
                    db.execSQL("DELETE FROM FriendProfile WHERE GroupIdF = ?", new String[]{String.valueOf(s.GroupIdF)});
                    db.execSQL("DELETE FROM StepRank WHERE GroupIdF = ?", new String[]{String.valueOf(s.GroupIdF)});
                }
            }
        }
    }

    /**
     * 取得已參加群組資料
     */
    public List<UrgeGroup> getUrgeGroupInfoList() {
        List<UrgeGroup> list = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM UrgeGroupInfo " +
                            "WHERE (JoinState = 'A' OR JoinState ISNULL) " +
                            "ORDER BY GroupName ASC",
                    null
            );
            // The loop also covers an empty result, so no count check is needed.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                UrgeGroup s = new UrgeGroup();
                s.GroupIdF = cursor.getString(cursor.getColumnIndex("GroupIdF"));
                s.GroupName = cursor.getString(cursor.getColumnIndex("GroupName"));
                String pwd = cursor.getString(cursor.getColumnIndex("Pwd"));
                s.Pwd = CryptoUtil.getInstance().decrypt(pwd);
                s.CreateDate = cursor.getString(cursor.getColumnIndex("CreateDate"));
                s.JoinState = cursor.getString(cursor.getColumnIndex("JoinState"));
                s.MemberCount = cursor.getInt(cursor.getColumnIndex("MemberCount"));
                s.LastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
                list.add(s);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 取得最後更新時間(全部群組)
     */
    public String getUrgeGroupLastUpdated() {
        // Unlike the per-group getters, this takes the newest time across all groups, including
        // ones marked 'D'.
        String lastUpdated = "2009-01-01T00:00:00";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // 查詢更新時間
            Cursor cursor = db.rawQuery(
                    "SELECT LastUpdated FROM UrgeGroupInfo ORDER BY LastUpdated DESC LIMIT 1",
                    null
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"));
            }
            cursor.close();
        }
        return lastUpdated;
    }

    /**
     * 將群組標記為已退出(JoinState = 'D')
     */
    public void deleteUrgeGroup(String groupIdF) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // Only flags the group. Its partner, profile, rank and message rows are removed when
            // updateUrgeGroupInfo later receives this group with JoinState "D".
            db.execSQL("UPDATE UrgeGroupInfo SET JoinState = 'D' WHERE GroupIdF = ?", new String[]{String.valueOf(groupIdF)});
        }
    }

    /**
     * 建立步數排名資料表
     */
    private void createStepRankTable(SQLiteDatabase db) {
        // Dropping first erases all stored rankings.
        db.execSQL("DROP TABLE IF EXISTS StepRank");
        String sql = "CREATE TABLE StepRank(";
        sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sql += "GroupIdF TEXT NOT NULL, ";
        sql += "UserName TEXT, ";
        sql += "Steps INTEGER, ";
        sql += "StartDate TEXT, ";
        sql += "EndDate TEXT, ";
        sql += "LastUpdated TEXT, ";
        // UserName may be NULL, and SQLite treats NULLs as distinct in UNIQUE, so rows with a NULL
        // UserName never replace each other.
        sql += "UNIQUE (GroupIdF, UserName, StartDate, EndDate) ON CONFLICT REPLACE)";
        db.execSQL(sql);
    }

    /**
     * 新增參加狀態欄位
     * @param db The database.
     */
    private void alterJoinStateInStepRankTableV13(SQLiteDatabase db) {
        String alter = "ALTER TABLE StepRank ADD JoinState TEXT";
        db.execSQL(alter);
    }
}
