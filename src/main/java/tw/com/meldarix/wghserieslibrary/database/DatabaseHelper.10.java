package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;
import tw.com.meldarix.wghserieslibrary.entity.SportClass;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportItem;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

public class DatabaseHelper extends SQLiteOpenHelper {

    public SportRecord[] getAutoSportDataByDate(int userId, String date) {
        SportRecord[] sportRecords;
        // The lock is a string literal, and Java interns literals, so every block in the process
        // that locks on "DB_LOCK" shares one monitor. That is what makes reads and writes in these
        // methods run one at a time.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {"*"};
            // ORDER BY is appended to the WHERE text. It only works because the orderBy argument
            // to query is null, so the built statement ends "WHERE ... ORDER BY sp_RecordTime
            // ASC". Passing an orderBy as well would produce two ORDER BY clauses.
            String whereClause = "sp_User = ?" +
                    " AND SUBSTR (sp_RecordTime,1,10) = ?" +
                    " AND sp_automeasure = 'Y'" +
                    " AND sp_footsteps > 0 " +
                    " ORDER BY " + " sp_RecordTime" + " ASC";
            // The date must equal the first ten characters of sp_RecordTime exactly, in the same
            // format, or no rows match.
            String[] whereArgs = new String[]{String.valueOf(userId), date};
            Cursor cursor = db.query("sp_SportRecord", columns, whereClause, whereArgs, null, null, null);

            // With no matching rows this returns an empty array, not null, unlike the other
            // getters in this class.
            int recordCount = cursor.getCount();
            sportRecords = new SportRecord[recordCount];
            SportRecord sportRecord;
            for (int i = 0; i < recordCount; i++) {
                cursor.moveToPosition(i);
                // userId is passed in rather than read from sp_User; the WHERE clause guarantees
                // they are equal. The nine nulls are fields this query does not load.
                sportRecord = new SportRecord(userId,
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
                // The row id is not a constructor argument, so it is set after construction.
                sportRecord.setSportRecordId(cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")));
                sportRecords[i] = sportRecord;
            }

            cursor.close();
        }
        return sportRecords;
    }

    /**
     * 創建運動目標設定資料表(SQL Command)
     */
    private void createSportConfigTable(SQLiteDatabase db) {
        // Dropping first means recreating this table discards every stored config row.
        db.execSQL("DROP TABLE IF EXISTS sp_SportConfig");

        String CREATE_SPORT_CONFIG_TABLE =
                "CREATE TABLE sp_SportConfig (" +
                        "spc_SportConfigId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "spc_User INTEGER NOT NULL, " +
                        "spc_TargetFootSteps INTEGER, " +
                        "spc_RemindInterval INTEGER, " +
                        "spc_RemindStartTime TEXT, " +
                        "spc_RemindEndTime TEXT, " +
                        "spc_RemindlLED TEXT, " +
                        "spc_RemindShock TEXT, " +
                        "spc_SuccessiveMeasure TEXT, " +
                        "spc_ConfigTime TEXT NOT NULL, " +
                        "FOREIGN KEY (spc_User) REFERENCES u_User (u_UserId)" +
                        ");";
        db.execSQL(CREATE_SPORT_CONFIG_TABLE);
    }

    /**
     * 新增運動目標設定資料
     */
    public void addSportConfig(SportConfig sportConfig) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("spc_User", sportConfig.getUserId());
            contentValues.put("spc_TargetFootSteps", sportConfig.getTargetFootSteps());
            contentValues.put("spc_RemindInterval", sportConfig.getRemindInterval());
            contentValues.put("spc_RemindStartTime", sportConfig.getRemindStartTime());
            contentValues.put("spc_RemindEndTime", sportConfig.getRemindEndTime());
            contentValues.put("spc_RemindlLED", sportConfig.getRemindLED());
            contentValues.put("spc_RemindShock", sportConfig.getRemindShock());
            contentValues.put("spc_SuccessiveMeasure", sportConfig.getSuccessiveMeasure());
            contentValues.put("spc_ConfigTime", sportConfig.getConfigTime());
            // Each call adds a row. Nothing here removes a user's earlier rows, so one user can
            // hold several.
            db.insert("sp_SportConfig", null, contentValues);
        }
    }

    /**
     * 使用會員ID刪除對應數據
     */
    public void deleteSportConfigByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("sp_SportConfig", "spc_User = ?", new String[]{String.valueOf(userId)});
        }
    }

    /**
     * 預設或取得使用者設定目標步數
     */
    public int getTargetFootSteps(int userId) {
        int targetFootSteps;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM sp_SportConfig WHERE spc_User = ? "
                    , new String[]{String.valueOf(userId)});

            // With no query ORDER BY, the row read here is whichever SQLite returns first when a
            // user has several. A user with no row gets 500.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                targetFootSteps = cursor.getInt(cursor.getColumnIndex("spc_TargetFootSteps"));
            } else {
                targetFootSteps = 500; //預設500
            }

            cursor.close();
        }

        return targetFootSteps;
    }

    /**
     * 取得使用者自動測量運動設定
     *
     * @param userId 使用者ID
     */
    public SportConfig[] getAutoSportConfigData(int userId) {
        SportConfig[] sportConfigs;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " +
                            "spc_User, " +
                            "spc_TargetFootSteps, " +
                            "spc_RemindInterval, " +
                            "spc_RemindStartTime, " +
                            "spc_RemindEndTime, " +
                            "spc_RemindlLED," +
                            "spc_RemindShock ," +
                            "spc_SuccessiveMeasure," +
                            "spc_ConfigTime " +
                            "FROM sp_SportConfig WHERE spc_User = ? "
                    , new String[]{String.valueOf(userId)});

            // Returns null rather than an empty array when the user has no config, so callers must
            // check for null.
            if (cursor.getCount() > 0) {
                sportConfigs = new SportConfig[cursor.getCount()];
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    sportConfigs[i] = new SportConfig(
                            cursor.getInt(cursor.getColumnIndex("spc_User")),
                            cursor.getInt(cursor.getColumnIndex("spc_TargetFootSteps")),
                            cursor.getInt(cursor.getColumnIndex("spc_RemindInterval")),
                            cursor.getString(cursor.getColumnIndex("spc_RemindStartTime")),
                            cursor.getString(cursor.getColumnIndex("spc_RemindEndTime")),
                            cursor.getString(cursor.getColumnIndex("spc_RemindlLED")),
                            cursor.getString(cursor.getColumnIndex("spc_RemindShock")),
                            cursor.getString(cursor.getColumnIndex("spc_SuccessiveMeasure")),
                            cursor.getString(cursor.getColumnIndex("spc_ConfigTime"))
                    );
                }
            } else {
                sportConfigs = null;
            }

            cursor.close();
        }

        return sportConfigs;
    }

    /**
     * 創建運動類別Table
     */
    private void createSportClassTable(SQLiteDatabase db) {
        // There is no DROP here, so running this against a database that already has sc_SportClass
        // fails.
        String CREATE_SPORT_CLASS_TABLE = "CREATE TABLE sc_SportClass (" +
                "sc_SportClassId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "sc_ClassId TEXT, " +
                "sc_ClassName TEXT, " +
                "sc_ClassOrder INTEGER" +
                ");";
        db.execSQL(CREATE_SPORT_CLASS_TABLE);
    }

    /**
     * 建立運動類別Table初始化資料
     */
    private void insertSportClassInitialData(SQLiteDatabase db) {
        List<SportClass> sportClassList = new ArrayList<>();
        // sc_ClassId has no unique constraint, so running this seed twice inserts duplicate
        // classes. The ids 700 to 707 are what si_ClassId in the item seed refers to.
        sportClassList.add(new SportClass("700", "水上運動", 0));
        sportClassList.add(new SportClass("703", "球類運動", 1));
        sportClassList.add(new SportClass("706", "家居運動", 2));
        sportClassList.add(new SportClass("707", "家事勞動", 3));
        sportClassList.add(new SportClass("704", "舞蹈體操", 4));
        sportClassList.add(new SportClass("701", "戶外運動", 5));
        sportClassList.add(new SportClass("702", "健身房運動", 6));

        for (SportClass sportClass : sportClassList) {
            insertSportClass(db, sportClass);
        }
    }

    /**
     * 建立運動類別Table初始化資料 (V6)
     */
    private void insertSportClassInitialDataV6(SQLiteDatabase db) {
        List<SportClass> sportClassList = new ArrayList<>();

        // Order 7 continues after the seven base classes (orders 0 to 6). Like the base seed, this
        // must run only once.
        sportClassList.add(new SportClass("708", "計步器", 7));

        for (SportClass sportClass : sportClassList) {
            insertSportClass(db, sportClass);
        }
    }

    /**
     * 取得所有運動類別
     */
    public SportClass[] getAllSportClass() {
        SportClass[] sportClasses;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // Rows come back newest id first. With the seed data inserted in list order (ids 1 to
            // 7) and the V6 row after it (id 8), the classes return as 708, 702, 701, 704, 707,
            // 706, 703, 700.
            Cursor cursor = db.rawQuery("SELECT " +
                            "sc_SportClassId, sc_ClassId, sc_ClassName, sc_ClassOrder " +
                            "FROM " + "sc_SportClass " +
                            "ORDER BY sc_SportClassId DESC "
                    , new String[]{});

            if (cursor.getCount() > 0) {
                sportClasses = new SportClass[cursor.getCount()];
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    // sc_ClassId is stored as TEXT but read with getInt and turned back into a
                    // string. "703" comes back as "703", but a value that is not a plain integer
                    // comes back as some other number.
                    String classId = String.valueOf(cursor.getInt(cursor.getColumnIndex("sc_ClassId")));
                    String className = cursor.getString(cursor.getColumnIndex("sc_ClassName"));

                    // Class order is not read back; every returned SportClass has order 0.
                    sportClasses[i] = new SportClass(classId, className, 0);
                }
            } else {
                sportClasses = null;
            }

            cursor.close();
        }

        return sportClasses;
    }

    /**
     * 新增運動類別
     */
    public void insertSportClass(SportClass sportClass) {
        synchronized ("DB_LOCK") {
            // Both the lock and getWritableDatabase are taken here, so callers of this overload
            // need neither.
            insertSportClass(getWritableDatabase(), sportClass);
        }
    }

    /**
     * 新增運動類別
     */
    private void insertSportClass(SQLiteDatabase db, SportClass sportClass) {
        // This takes the database as an argument and does not lock, so it can run against a
        // database that is already open, such as the one handed to the table-creation and seeding
        // methods. The public overload is the locked entry point.
        ContentValues contentValues = new ContentValues();
        contentValues.put("sc_ClassId", sportClass.getClassId());
        contentValues.put("sc_ClassName", sportClass.getClassName());
        contentValues.put("sc_ClassOrder", sportClass.getClassOrder());

        db.insert("sc_SportClass", null, contentValues);
    }

    /**
     * 創建運動項目Table
     */
    private void createSportItemTable(SQLiteDatabase db) {
        // Column names here, including si_Cofficient, are the ones every read and insert must
        // spell the same way. The same holds for spc_RemindlLED in the config table.
        String CREATE_SPORT_ITEM_TABLE = "CREATE TABLE si_SportItem (" +
                "si_SportItemId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "si_ItemId TEXT, " +
                "si_ItemName TEXT, " +
                "si_ClassId INTEGER, " +
                "si_Cofficient NUMERIC, " +
                "si_ItemImg TEXT, " +
                "si_ItemOrder INTEGER" +
                ");";
        db.execSQL(CREATE_SPORT_ITEM_TABLE);
    }

    /**
     * 建立運動項目Table初始化資料
     */
    private void insertSportItemInitialData(SQLiteDatabase db) {
        List<SportItem> sportItemList = new ArrayList<>();
        // The third argument is a class id from the class seed. Order runs 0 to 70 here, and the
        // V5 and V6 seeds continue at 71 and 72. Some names repeat under different classes, for
        // example 414/416 under 702 and 415/417 under 704.
        sportItemList.add(new SportItem("306", "伏地挺身", 706, 0.1333f, "img/icon_pushup.png", 0));
        sportItemList.add(new SportItem("321", "籃球", 703, 0.1f, "img/icon_basketball.png", 1));
        sportItemList.add(new SportItem("331", "走路", 701, 0.0583f, "img/icon_walking.png", 2));
        sportItemList.add(new SportItem("404", "家事勞動", 707, 0.046f, "img/icon_housework.png", 3));
        sportItemList.add(new SportItem("416", "高衝擊有氧舞蹈", 704, 0.1167f, "img/icon_aerobics2.png", 4));
        sportItemList.add(new SportItem("417", "有氧舞蹈", 704, 0.1f, "img/icon_aerobics2.png", 5));
        sportItemList.add(new SportItem("341", "自由式游泳", 700, 0.128f, "img/icon_swimming.png", 6));
        sportItemList.add(new SportItem("332", "快步走", 701, 0.075f, "img/icon_briskwalking.png", 7));
        sportItemList.add(new SportItem("322", "棒壘球", 703, 0.0833f, "img/icon_baseball.png", 8));
        sportItemList.add(new SportItem("307", "仰臥起坐", 706, 0.1333f, "img/icon_situps.png", 9));
        sportItemList.add(new SportItem("357", "瑜珈", 702, 0.0667f, "img/icon_yoga.png", 10));
        sportItemList.add(new SportItem("310", "舞池跳舞", 704, 0.075f, "img/icon_dance.png", 11));
        sportItemList.add(new SportItem("301", "爬樓梯", 706, 0.1333f, "img/icon_stairclimbing.png", 12));
        sportItemList.add(new SportItem("342", "蛙式游泳", 700, 0.162f, "img/icon_swimming.png", 13));
        sportItemList.add(new SportItem("412", "休閒慢跑", 701, 0.1167f, "img/icon_jogging.png", 14));
        sportItemList.add(new SportItem("414", "高衝擊有氧舞蹈", 702, 0.1167f, "img/icon_aerobics.png", 15));
        sportItemList.add(new SportItem("415", "有氧舞蹈", 702, 0.1f, "img/icon_aerobics.png", 16));
        sportItemList.add(new SportItem("343", "蝶式游泳", 700, 0.1833f, "img/icon_swimming.png", 17));
        sportItemList.add(new SportItem("302", "越野慢跑", 701, 0.1500f, "img/icon_jogging.png", 18));
        sportItemList.add(new SportItem("311", "土風舞", 704, 0.0750f, "img/icon_dance.png", 19));
        sportItemList.add(new SportItem("323", "撞球", 703, 0.0417f, "img/icon_ball.png", 20));
        sportItemList.add(new SportItem("324", "高爾夫球", 703, 0.0750f, "img/icon_golf.png", 21));
        sportItemList.add(new SportItem("333", "伸展操", 704, 0.0660f, "img/icon_stretching.png", 22));
        sportItemList.add(new SportItem("304", "跳繩", 706, 0.1500f, "img/icon_jumprope.png", 23));
        sportItemList.add(new SportItem("305", "爬山健行", 701, 0.1167f, "img/icon_climb.png", 24));
        sportItemList.add(new SportItem("358", "水中有氧", 702, 0.0667f, "img/icon_waterdance.png", 25));
        sportItemList.add(new SportItem("344", "仰式游泳", 700, 0.1333f, "img/icon_swimming.png", 26));
        sportItemList.add(new SportItem("345", "狗爬式游泳", 700, 0.1333f, "img/icon_swimming.png", 27));
        sportItemList.add(new SportItem("351", "登山", 701, 0.1333f, "img/icon_climb.png", 28));
        sportItemList.add(new SportItem("409", "固定式自行車", 706, 0.0833f, "img/icon_fixbike.png", 29));
        sportItemList.add(new SportItem("359", "登階機", 702, 0.1f, "img/icon_fitness.png", 30));
        sportItemList.add(new SportItem("360", "滑步機", 702, 0.1583f, "img/icon_fitness.png", 31));
        sportItemList.add(new SportItem("334", "單車", 701, 0.0667f, "img/icon_bike2.png", 32));
        sportItemList.add(new SportItem("410", "引體向上", 706, 0.1333f, "img/icon_horizontal.png", 33));
        sportItemList.add(new SportItem("326", "羽球", 703, 0.0750f, "img/icon_badminton.png", 34));
        sportItemList.add(new SportItem("387", "元極舞", 704, 0.0750f, "img/icon_dance.png", 35));
        sportItemList.add(new SportItem("346", "衝浪板", 700, 0.0667f, "img/icon_watersport.png", 36));
        sportItemList.add(new SportItem("347", "潛水", 700, 0.1167f, "img/icon_watersport.png", 37));
        sportItemList.add(new SportItem("388", "太極拳", 704, 0.0667f, "img/icon_stretching.png", 38));
        sportItemList.add(new SportItem("352", "攀岩", 701, 0.1833f, "img/icon_climb.png", 39));
        sportItemList.add(new SportItem("361", "划船機", 702, 0.1583f, "img/icon_fitness.png", 40));
        sportItemList.add(new SportItem("362", "一般肌力操", 702, 0.0750f, "img/icon_fitness.png", 41));
        sportItemList.add(new SportItem("320", "網球", 703, 0.1333f, "img/icon_tennis.png", 42));
        sportItemList.add(new SportItem("389", "氣功", 704, 0.0660f, "img/icon_stretching.png", 43));
        sportItemList.add(new SportItem("348", "浮潛", 700, 0.1f, "img/icon_watersport.png", 44));
        sportItemList.add(new SportItem("393", "滑板", 701, 0.0833f, "img/icon_leisure.png", 45));
        sportItemList.add(new SportItem("394", "飛盤", 701, 0.05f, "img/icon_leisure.png", 46));
        sportItemList.add(new SportItem("328", "桌球", 703, 0.0667f, "img/icon_tabletennis.png", 47));
        sportItemList.add(new SportItem("349", "滑水", 700, 0.0833f, "img/icon_watersport.png", 48));
        sportItemList.add(new SportItem("390", "外丹功", 704, 0.0660f, "img/icon_stretching.png", 49));
        sportItemList.add(new SportItem("363", "循環訓練", 702, 0.1333f, "img/icon_fitness.png", 50));
        sportItemList.add(new SportItem("364", "重量訓練器械", 702, 0.05f, "img/icon_fitness.png", 51));
        sportItemList.add(new SportItem("325", "排球", 703, 0.05f, "img/icon_volleyball.png", 52));
        sportItemList.add(new SportItem("391", "八段錦", 704, 0.0660f, "img/icon_stretching.png", 53));
        sportItemList.add(new SportItem("330", "滑輪", 701, 0.1167f, "img/icon_leisure.png", 54));
        sportItemList.add(new SportItem("413", "足球", 703, 0.1333f, "img/icon_soccer.png", 55));
        sportItemList.add(new SportItem("392", "滑冰", 701, 0.1167f, "img/icon_leisure.png", 56));
        sportItemList.add(new SportItem("365", "重量訓練槓鈴", 702, 0.1f, "img/icon_fitness.png", 57));
        sportItemList.add(new SportItem("377", "保齡球", 703, 0.05f, "img/icon_ball.png", 58));
        sportItemList.add(new SportItem("355", "滑雪", 701, 0.1167f, "img/icon_outdoor.png", 59));
        sportItemList.add(new SportItem("356", "雪橇", 701, 0.1167f, "img/icon_outdoor.png", 60));
        sportItemList.add(new SportItem("378", "躲避球", 703, 0.0833f, "img/icon_ball.png", 61));
        sportItemList.add(new SportItem("379", "艇球", 703, 0.2f, "img/icon_ball.png", 62));
        sportItemList.add(new SportItem("397", "騎馬", 701, 0.0667f, "img/icon_leisure.png", 63));
        sportItemList.add(new SportItem("399", "滑翔翼", 701, 0.0583f, "img/icon_leisure.png", 64));
        sportItemList.add(new SportItem("380", "迴力球", 703, 0.2f, "img/icon_ball.png", 65));
        sportItemList.add(new SportItem("381", "手球", 703, 0.2f, "img/icon_ball.png", 66));
        sportItemList.add(new SportItem("382", "壁球", 703, 0.1667f, "img/icon_ball.png", 67));
        sportItemList.add(new SportItem("383", "槌球", 703, 0.0417f, "img/icon_ball.png", 68));
        sportItemList.add(new SportItem("384", "水球", 703, 0.1667f, "img/icon_ball.png", 69));
        sportItemList.add(new SportItem("385", "木球", 703, 0.0500f, "img/icon_ball.png", 70));

        for (SportItem sportItem : sportItemList) {
            insertSportItem(db, sportItem);
        }
    }

    /**
     * 建立運動項目Table初始化資料 V5
     */
    private void insertSportItemInitialDataV5(SQLiteDatabase db) {
        List<SportItem> sportItemList = new ArrayList<>();

        // Order 71 continues directly after the base item list.
        sportItemList.add(new SportItem("2019", "睡眠", 706, 0.0017f, "img/icon_sleep.png", 71));

        for (SportItem sportItem : sportItemList) {
            insertSportItem(db, sportItem);
        }
    }

    /**
     * 建立運動項目Table初始化資料 (V6)
     */
    private void insertSportItemInitialDataV6(SQLiteDatabase db) {
        List<SportItem> sportItemList = new ArrayList<>();

        // This item belongs to class 708, which exists only once the V6 class seed has run.
        sportItemList.add(new SportItem("419", "計步器", 708, 0.0000084f, "img/icon_walking.png", 72));
        // Class 0 matches no seeded class id, so lookups by any seeded class never return this
        // item.
        sportItemList.add(new SportItem("420", "智慧手環", 0, 0.0000000f, "img/icon_walking.png", 73));

        for (SportItem sportItem : sportItemList) {
            insertSportItem(db, sportItem);
        }
    }

    /**
     * 依照類別ID取得所有運動項目
     */
    public SportItem[] getSportItemByClassId(String classId) {
        SportItem[] sportItems;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = new String[]{
                    "si_SportItemId",
                    "si_ItemId",
                    "si_ItemName",
                    "si_ClassId",
                    "si_Cofficient",
                    "si_ItemImg",
                    "si_ItemOrder"};
            // si_ClassId has INTEGER affinity, so SQLite converts the bound text, for example
            // "703", to the integer 703 before comparing. A string argument still matches.
            String selection = "si_ClassId = ?";
            String[] selectionArgs = new String[]{classId};
            Cursor cursor = db.query("si_SportItem", columns, selection, selectionArgs, null, null, null);

            if (cursor.getCount() > 0) {
                sportItems = new SportItem[cursor.getCount()];
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    // Only id and name are loaded. Class, coefficient, image and order are
                    // placeholders (0, 0, "", 0), and no match yields null.
                    String itemId = String.valueOf(cursor.getInt(cursor.getColumnIndex("si_ItemId")));
                    String itemName = cursor.getString(cursor.getColumnIndex("si_ItemName"));

                    sportItems[i] = new SportItem(itemId, itemName, 0, 0, "", 0);
                }
            } else {
                sportItems = null;
            }

            cursor.close();
        }

        return sportItems;
    }

    /**
     * 新增運動項目
     */
    public void insertSportItem(SportItem sportItem) {
        synchronized ("DB_LOCK") {
            insertSportItem(getWritableDatabase(), sportItem);
        }
    }

}
