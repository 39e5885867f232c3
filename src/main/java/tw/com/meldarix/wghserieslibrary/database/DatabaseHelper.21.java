package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import tw.com.meldarix.wghserieslibrary.entity.GSH420SleepDataInfo;
import tw.com.meldarix.wghserieslibrary.entity.OximeterData;

public class DatabaseHelper extends SQLiteOpenHelper{

    // Counts messages that are not deleted and not yet read
    public int getNotReadCount() {
        // The lock is a string literal, which Java interns, so every method here on every
        // instance, and any other code locking the same literal, shares one monitor; database
        // calls are serialized across all of them.
        synchronized ("DB_LOCK") {
            int count;
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            try {
                // Rows whose nm_updateStatus is NULL are not counted, since NULL != 'D' is not
                // true in SQL. Any query error yields 0 instead of an exception.
                cursor = db.query("normal_Msg", null, "nm_updateStatus != ? AND nm_isRead = ?",
                        new String[]{"D", "0"}, null, null, null);
                count = cursor.getCount();
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getNotReadCount error: " + e.toString());
                e.printStackTrace();
                count = 0;
            }

            if (cursor != null) {
                cursor.close();
            }
            return count;
        }
    }

    private void createSleepResultRecordTimeTempTable(SQLiteDatabase db) {
        // Dropping first discards every stored sleep record time.
        db.execSQL("DROP TABLE IF EXISTS sleepResultRecordTimeTemp");
        db.execSQL("CREATE TABLE sleepResultRecordTimeTemp (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "UserId INTEGER, " +
                "RecordDate TEXT, " +
                "BeginTime TEXT, " +
                "EndTime TEXT, " +
                "Status INTEGER " +
                ")");
    }

    public void insertOrUpdateSleepResultRecordTime(int userId, String beginTime, String endTime, int status, String recordDate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            String sql = "SELECT * FROM sleepResultRecordTimeTemp" +
                    " WHERE UserId = ? " +
                    "AND RecordDate = ?";

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), recordDate});
            ContentValues cv = new ContentValues();

            cv.put("UserId", userId);
            cv.put("BeginTime", beginTime);
            cv.put("EndTime", endTime);
            cv.put("Status", status);
            cv.put("RecordDate", recordDate);

            // UserId plus RecordDate acts as the key. The table does not enforce it, so rows stay
            // unique only while writes go through this method.
            if (cursor.getCount() == 0) {
                db.insert("sleepResultRecordTimeTemp", null, cv);
            } else {
                cursor.moveToFirst();
                String recordDateDB = cursor.getString(cursor.getColumnIndex("EndTime"));

                // Only a changed EndTime triggers a write. A call that changes BeginTime or Status
                // but keeps the same EndTime leaves the stored row as it was. recordDateDB holds
                // the stored EndTime.
                if (!recordDateDB.equals(endTime)) {
                    // This updates every row with this UserId and RecordDate, although only the
                    // first was compared.
                    db.update("sleepResultRecordTimeTemp", cv, "UserId = ? AND RecordDate = ?",
                            new String[]{String.valueOf(userId), recordDate});
                }
            }

            cursor.close();
        }
    }

    public int getSleepResultRecordNotAnalyzeCount(int userId){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            // COUNT always yields exactly one row, so the check below always passes, and a user
            // with no Status 1 rows gets 0.
            Cursor cursor = db.query("sleepResultRecordTimeTemp", new String[]{"COUNT(_id) AS amount"},
                    "UserId = ? AND Status = ?",
                    new String[]{String.valueOf(userId), "1"}, null, null, null);
            int amount = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                amount = cursor.getInt(cursor.getColumnIndex("amount"));
            }

            cursor.close();
            return amount;
        }
    }

    public ArrayList<GSH420SleepDataInfo> getSleepResultRecordTime(int userId, int status) {
        synchronized ("DB_LOCK") {
            ArrayList<GSH420SleepDataInfo> dataInfoList = new ArrayList<>();
            SQLiteDatabase db = getWritableDatabase();

            String sql = "SELECT * FROM sleepResultRecordTimeTemp"
                    + " WHERE UserId = " + userId;

            // Only 0 and 1 filter by status. Any other value returns the user's rows of every
            // status, in no set order.
            if(status == 0)
                sql += " AND Status = 0";
            else if(status == 1)
                sql += " AND Status = 1";

            Cursor cursor = db.rawQuery(sql, new String[]{});

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    GSH420SleepDataInfo dataInfo = new GSH420SleepDataInfo(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("RecordDate")),
                            cursor.getString(cursor.getColumnIndex("BeginTime")),
                            cursor.getString(cursor.getColumnIndex("EndTime")));

                    dataInfoList.add(dataInfo);
                }
            }

            cursor.close();
            return dataInfoList;
        }
    }

    public void updateSleepResultRecordStatus(int id, int status){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            String sql = "UPDATE sleepResultRecordTimeTemp" +
                    " SET status = " + status +
                    " WHERE _id = ?";

            // SQLite column names are case-insensitive, so "status" reaches the Status column.
            db.execSQL(sql, new String[]{String.valueOf(id)});
        }
    }

    public void deleteSleepResultRecordTempTable(){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("sleepResultRecordTimeTemp", null, null);
        }
    }

    public void deleteSleepResultRecordTempBeforeTimestamp(long timestamp){
        synchronized ("DB_LOCK") {
            // timestamp is in seconds, hence the factor of 1000. It becomes a yyyyMMdd day in the
            // device's default time zone. Rows whose RecordDate sorts before it as text are
            // removed, and that day's own rows are kept. The text comparison follows date order
            // only while RecordDate is stored as yyyyMMdd.
            String RecordDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(timestamp * 1000));
            SQLiteDatabase db = getWritableDatabase();

            db.delete("sleepResultRecordTimeTemp",
                    "RecordDate < ?", new String[]{RecordDate});
        }
    }

    private void createSMSVerificationTable(SQLiteDatabase db) {
        // There is no DROP first, unlike the neighbouring builders, so this fails if
        // SMSVerification already exists.
        db.execSQL("CREATE TABLE SMSVerification(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "UTCDateTime TEXT," +
                "Time REAL," +
                "CountryCallingCode TEXT DEFAULT ''," +
                "MobilePhoneNumber TEXT DEFAULT ''," +
                "Code TEXT DEFAULT ''," +
                "CDT TEXT," +
                "MDT TEXT," +
                "DDT TEXT DEFAULT ''" +
                ");");
    }

    private void createSMSResultTable(SQLiteDatabase db) {
        // Dropping first discards all SMS results.
        db.execSQL("DROP TABLE IF EXISTS SMSResult");
        db.execSQL("CREATE TABLE SMSResult(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "SMSVerificationID INTEGER default null," +
                "Supplier TEXT," +
                "UTCDateTime TEXT," +
                "Message TEXT DEFAULT ''," +
                "Code TEXT DEFAULT ''," +
                "Detail TEXT," +
                "CDT TEXT," +
                "MDT TEXT," +
                "DDT TEXT DEFAULT ''," +
                " FOREIGN KEY (SMSVerificationID) REFERENCES SMSVerification (ID)" +
                ");");
    }


    private void createWghLanguagesTable(SQLiteDatabase db) {
        // There is no DROP first, so this runs only where the table is absent. LUID values 1028
        // and 2052 are the ones the SMSErrCodeTrans rows use.
        db.execSQL("CREATE TABLE WghLanguages(" +
                "SeqNo INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "LUID INTEGER NOT NULL," +
                "Code TEXT NOT NULL," +
                "VerCol TEXT NOT NULL," +
                "IsDeleted INTEGER DEFAULT 0" +
                ");");

        db.execSQL("INSERT INTO WghLanguages(LUID,Code,VerCol) VALUES(1028, 'zh-tw', '0x00000000C45DE825');");
        db.execSQL("INSERT INTO WghLanguages(LUID,Code,VerCol) VALUES(1033, 'en-us', '0x00000000C45DE826');");
        db.execSQL("INSERT INTO WghLanguages(LUID,Code,VerCol) VALUES(1054, 'th-th', '0x00000000C45DE827');");
        db.execSQL("INSERT INTO WghLanguages(LUID,Code,VerCol) VALUES(2052, 'zh-cn', '0x00000000C45DE828');");
    }

    private void createSMSErrCodeTransTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SMSErrCodeTrans");
        // Code is not unique. The same code appears once per limit message and once per LUID, so a
        // lookup by Code alone returns several rows. Message keeps the simplified text for both
        // LUIDs, and only Descripition differs by language. Queries must use that column spelling.
        db.execSQL("CREATE TABLE SMSErrCodeTrans(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "Type INTEGER," +
                "Code TEXT DEFAULT ''," +
                "Message TEXT DEFAULT ''," +
                "Descripition TEXT DEFAULT ''," +
                "LUID INTEGER NOT NULL," +
                "CDT TEXT," +
                "MDT TEXT," +
                "DDT TEXT DEFAULT ''" +
                ");");

        //'isv.BUSINESS_LIMIT_CONTROL', 'trigger minute-level flow control Permits:1'
        db.execSQL("INSERT INTO SMSErrCodeTrans(Type,Code,Message,Descripition,LUID,CDT,MDT) VALUES" +
                "( '1','isv.BUSINESS_LIMIT_CONTROL', '触发分钟级流控Permits:1', '触发分钟级流控Permits:1', 2052, '2020-09-04 00:00:00', '2020-09-04 00:00:00');");

        //'isv.BUSINESS_LIMIT_CONTROL', 'trigger hourly-level flow control Permits:5'
        db.execSQL("INSERT INTO SMSErrCodeTrans(Type,Code,Message,Descripition,LUID,CDT,MDT) VALUES" +
                "( '1','isv.BUSINESS_LIMIT_CONTROL', '触发小时级流控Permits:5', '触发小时级流控Permits:5', 2052, '2020-09-04 00:00:00', '2020-09-04 00:00:00');");

        //'isv.BUSINESS_LIMIT_CONTROL', 'trigger day-level flow control Permits:10'
        db.execSQL("INSERT INTO SMSErrCodeTrans(Type,Code,Message,Descripition,LUID,CDT,MDT) VALUES" +
                "( '1','isv.BUSINESS_LIMIT_CONTROL', '触发天级流控Permits:10', '触发天级流控Permits:10', 2052, '2020-09-04 00:00:00', '2020-09-04 00:00:00');");

        //'isv.BUSINESS_LIMIT_CONTROL', '觸發分鐘級流控Permits:1'
        db.execSQL("INSERT INTO SMSErrCodeTrans(Type,Code,Message,Descripition,LUID,CDT,MDT) VALUES" +
                "( '1','isv.BUSINESS_LIMIT_CONTROL', '触发分钟级流控Permits:1', '觸發分鐘級流控Permits:1', 1028, '2020-09-04 00:00:00', '2020-09-04 00:00:00');");

        //'isv.BUSINESS_LIMIT_CONTROL', '觸發小時級流控Permits:5'
        db.execSQL("INSERT INTO SMSErrCodeTrans(Type,Code,Message,Descripition,LUID,CDT,MDT) VALUES" +
                "( '1','isv.BUSINESS_LIMIT_CONTROL', '触发小时级流控Permits:5', '觸發小時級流控Permits:5', 1028, '2020-09-04 00:00:00', '2020-09-04 00:00:00');");

        //'isv.BUSINESS_LIMIT_CONTROL', '觸發天級流控Permits:10'
        db.execSQL("INSERT INTO SMSErrCodeTrans(Type,Code,Message,Descripition,LUID,CDT,MDT) VALUES" +
                "( '1','isv.BUSINESS_LIMIT_CONTROL', '触发天级流控Permits:10', '觸發天級流控Permits:10', 1028, '2020-09-04 00:00:00', '2020-09-04 00:00:00');");
    }

    private void createMemberMemberPlanTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE MemberPlan(" +
                "RowId INTEGER PRIMARY KEY AUTOINCREMENT," +
                "UserId INTEGER ," +
                "PlanId INTEGER," +
                "Male TEXT," +
                "Age INTEGER," +
                "Height REAL," +
                "InitialWeight REAL," +
                "TargetWeight REAL," +
                "InitialBodyFat REAL," +
                "TargetBodyFat REAL," +
                "InitialWaist REAL," +
                "TargetWaist REAL," +
                "InitialHip REAL," +
                "TargetHip REAL," +
                "BreakfastStart TEXT," +
                "BreakfastEnd TEXT," +
                "LunchStart TEXT," +
                "LunchEnd TEXT," +
                "DinnerStart TEXT," +
                "DinnerEnd TEXT," +
                "ForbiddenStart TEXT," +
                "ForbiddenEnd TEXT," +
                "ExerciseTimes INTEGER," +
                "ExerciseMinutes INTEGER," +
                "PlanStartDate TEXT," +
                "PlanFinishDate TEXT," +
                "WorkLoad INTEGER," +
                "ReducedCalorie INTEGER" +
                ");");
    }

    private void createOximeterRecordTableV32(SQLiteDatabase db){
        // Dropping first discards every stored oximeter reading.
        db.execSQL("DROP TABLE IF EXISTS OximeterRecord");
        db.execSQL("CREATE TABLE OximeterRecord ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "userID INTEGER, "
                + "recordTime TEXT, "
                + "Spo2 INTEGER, "
                + "heartRate INTEGER, "
                + "mac TEXT, "
                + "version TEXT, "
                + "deviceType TEXT, "
                + "memo TEXT, "
                + "serverID TEXT, "
                + "status TEXT "
                + ")");
    }

    public void insertOximeterRecord(OximeterData oximeterData, int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("userID", userId);
            cv.put("recordTime", oximeterData.getRecordTime());
            cv.put("Spo2", oximeterData.getSpo2());
            cv.put("heartRate", oximeterData.getHeartRate());
            cv.put("status", oximeterData.getStatus());
            cv.put("serverID", oximeterData.getServerID());
            cv.put("mac", oximeterData.getMac());
            // version is not set here, so it stays NULL until updateOximeterData or
            // insertOrUpdateOximeterRecord writes it.
            cv.put("deviceType", "");
            cv.put("memo", "");
            db.insert("OximeterRecord", null, cv);
        }
    }

    public ArrayList<OximeterData> getOximeterRecord(int userId){
        synchronized ("DB_LOCK") {
            ArrayList<OximeterData> list = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            // Results come newest first by the text order of recordTime. Only Spo2, heartRate and
            // recordTime are filled in.
            Cursor cursor = db.rawQuery("SELECT * FROM OximeterRecord" +
                    " WHERE userid = " + userId +
                    " ORDER BY recordTime DESC", null);

            if (cursor.getCount() > 0) {
                for (int i=0; i<cursor.getCount(); i++){
                    cursor.moveToPosition(i);
                    OximeterData data = new OximeterData();
                    data.setSpo2(cursor.getInt(cursor.getColumnIndex("Spo2")));
                    data.setHeartRate(cursor.getInt(cursor.getColumnIndex("heartRate")));
                    data.setRecordTime(cursor.getString(cursor.getColumnIndex("recordTime")));

                    list.add(data);
                }
            }

            cursor.close();
            return list;
        }
    }

    //获取一天的数据
    public ArrayList<OximeterData> getOximeterRecordByDay(int userId, String day){
        synchronized ("DB_LOCK") {
            ArrayList<OximeterData> list = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM OximeterRecord" +
                    " WHERE userid = " + userId +
                    " AND SUBSTR(recordTime,1 , 10) = ?" +
                    " ORDER BY recordTime asc";
            Cursor cursor = db.rawQuery(sql, new String[]{day});
            if (cursor.getCount() > 0) {
                for (int i=0; i<cursor.getCount(); i++){
                    cursor.moveToPosition(i);
                    OximeterData data = new OximeterData();
                    data.setSpo2(cursor.getInt(cursor.getColumnIndex("Spo2")));
                    data.setHeartRate(cursor.getInt(cursor.getColumnIndex("heartRate")));
                    data.setRecordTime(cursor.getString(cursor.getColumnIndex("recordTime")));

                    list.add(data);
                }
            }
            cursor.close();
            return list;
        }
    }

    //获取一段时间的平均值
    public ArrayList<OximeterData> getOximeterRecordByStartAndEnd(int userId,String start,String end){
        synchronized ("DB_LOCK") {
            ArrayList<OximeterData> list = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            // This gives one row per day in the inclusive range. Each row's recordTime comes from
            // one of that day's records, not a fixed one.
            String sql = "SELECT AVG(Spo2) AS Spo2, " +
                    "AVG(heartRate) AS heartRate, " +
                    "recordTime" +
                    " FROM OximeterRecord" +
                    " WHERE userid = " + userId +
                    " AND SUBSTR(recordTime,1 , 10) >= ?" +
                    " AND SUBSTR(recordTime,1 , 10) <= ?" +
                    "GROUP BY substr(recordTime, 1, 10)";
            Cursor cursor = db.rawQuery(sql, new String[]{start, end});
            if (cursor.getCount() > 0) {
                for (int i=0; i<cursor.getCount(); i++){
                    cursor.moveToPosition(i);
                    OximeterData data = new OximeterData();
                    // getInt drops the fraction of the average, so 97.6 becomes 97.
                    data.setSpo2(cursor.getInt(cursor.getColumnIndex("Spo2")));
                    data.setHeartRate(cursor.getInt(cursor.getColumnIndex("heartRate")));
                    data.setRecordTime(cursor.getString(cursor.getColumnIndex("recordTime")));

                    list.add(data);
                }
            }
            cursor.close();
            return list;
        }
    }
    //返没有上传的数据,狀態=1是尚未上傳的
    public ArrayList<OximeterData> getNotUploadSPO2Data(int userId){
        synchronized ("DB_LOCK") {
            ArrayList<OximeterData> list = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            // status is a TEXT column, so the literal 1 is compared as '1' under the column's text
            // affinity.
            String sql = "SELECT * FROM OximeterRecord" +
                     " WHERE userid = " + userId +
                    " AND status = 1";


            Cursor cursor = db.rawQuery(sql, new String[]{});

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    OximeterData data = new OximeterData();

                    data.setSpo2(cursor.getInt(cursor.getColumnIndex("Spo2")));
                    data.setHeartRate(cursor.getInt(cursor.getColumnIndex("heartRate")));
                    data.setRecordTime(cursor.getString(cursor.getColumnIndex("recordTime")));
                    // mac is read only here, for upload. The other readers leave it unset.
                    data.setMac(cursor.getString(cursor.getColumnIndex("mac")));

                    list.add(data);
                }
            }

            cursor.close();
            return list;
        }
    }

    //更新數據
    public void updateOximeterData(int userId,String serverID,String status,String recordTime,
                                     String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("serverID", serverID);
            cv.put("status", status);
            cv.put("version", version);
            // Matching is by recordTime, so every reading of this user with the same recordTime
            // gets the same serverID, status and version.
            db.update("OximeterRecord", cv, "userID = ? AND " +
                            "recordTime = ?",
                    new String[]{String.valueOf(userId), recordTime});
        }
    }

    //获取最大版本
    public String getOximeterMaxVersion(int userId, String startDate, String endDate){
        synchronized ("DB_LOCK") {
            String maxVersion = "0";
            SQLiteDatabase db = getReadableDatabase();

            String sql = "SELECT * FROM OximeterRecord" +
                    " WHERE userid = " + userId +
                    " AND SUBSTR(recordTime,1 , 10) >= ?" +
                    " AND SUBSTR(recordTime,1 , 10) <= ?" +
                    " ORDER BY version DESC";

            Cursor cursor = db.rawQuery(sql, new String[]{startDate, endDate});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                maxVersion = cursor.getString(cursor.getColumnIndex("version"));
            }

            cursor.close();
            return maxVersion;
        }
    }


    /**
     * 新增或修改血氧資料
     */
    public void insertOrUpdateOximeterRecord(int userId, ArrayList<OximeterData> oximeterData) {

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            for (int i = 0; i < oximeterData.size(); i++) {
                // Each element is matched by serverID alone within the user. Found rows are
                // overwritten, and missing ones are inserted with userID and serverID added.
                // Status is forced to "0", so these rows never come back from
                // getNotUploadSPO2Data. No transaction wraps the loop, so a failure partway leaves
                // the earlier elements written.
                Cursor cursor = db.rawQuery("SELECT * FROM OximeterRecord" +
                        " WHERE userid = " + userId +
                        " AND serverID = ?", new String[]{oximeterData.get(i).getServerID()});

                ContentValues cv = new ContentValues();

                cv.put("recordTime", oximeterData.get(i).getRecordTime());
                cv.put("Spo2", oximeterData.get(i).getSpo2());
                cv.put("heartRate", oximeterData.get(i).getHeartRate());
                cv.put("status", "0");
                cv.put("mac", oximeterData.get(i).getMac());
                cv.put("deviceType", "");
                cv.put("memo", "");
                cv.put("version", oximeterData.get(i).getVersion());

                if (cursor.getCount() > 0) {
                    db.update("OximeterRecord", cv, "userID = ? AND " +
                            "serverID = ?", new String[]{String.valueOf(userId), oximeterData.get(i).getServerID()});
                } else {
                    cv.put("userID", userId);
                    cv.put("serverID", oximeterData.get(i).getServerID());
                    db.insert("OximeterRecord", null, cv);
                }

                cursor.close();
            }
        }
    }


    public enum UrgeDataItem {
        UrgeMessageList,
        UrgeFriendList,
        UrgeStepRank
    }

}
