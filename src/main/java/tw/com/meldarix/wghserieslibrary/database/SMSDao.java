/*
 * Stores SMS verification sends and their delivery results. It answers whether a number may be
 * sent another code, whether an entered code matches, and how an error code reads in a language.
 * Phone numbers are encrypted with CryptoUtil both when stored and when looked up, so rows only
 * match when encrypting the same number gives the same text. addRecord returns the new row id,
 * which addResult then stores as SMSVerificationID. The resend and verify checks only count
 * records joined to a result whose Message is 'OK'. Every method runs under the "DB_LOCK"
 * literal's monitor.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.SMSEntity;
import tw.com.meldarix.wghserieslibrary.entity.SMSResultEntity;

public class SMSDao extends BaseDao {

    public SMSDao(DatabaseHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * 新增簡訊紀錄
     *
     * @param _entity SMSEntity
     * @return SMSVerificationID
     */
    public long addRecord(SMSEntity _entity) {
        long result = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getWritableDatabase();

            // CDT and MDT are both set by SQLite to the current UTC time. A conflict on a unique
            // key replaces the old row.
            String SQL = " INSERT OR REPLACE INTO SMSVerification(UTCDateTime, Time, CountryCallingCode, MobilePhoneNumber, Code, CDT, MDT) " +
                    " VALUES(?,?,?,?,?," +
                    "(SELECT DATETIME('now') as utcNow)," +
                    "(SELECT DATETIME('now') as utcNow))";

            // Each value passes through String.valueOf, so an object value that is null is stored
            // as the text "null" rather than SQL NULL.
            database.execSQL(SQL, new Object[]{
                    String.valueOf(_entity.getUTCDateTime()),
                    String.valueOf(_entity.getTime()),
                    String.valueOf(_entity.getCountryCallingCode()),
                    String.valueOf(CryptoUtil.getInstance().encrypt(_entity.getMobilePhoneNumber())),
                    String.valueOf(_entity.getCode())});

            // 取得此次 AddRecord ID
            Cursor cursor = database.rawQuery("SELECT last_insert_rowid() as ID FROM SMSVerification", null);
            // last_insert_rowid gives the row id of this connection's latest insert. The FROM
            // clause repeats that value once per table row, so only the first row is read. Holding
            // the lock keeps other code locking on the same literal from inserting in between.
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                // The method returns 0 when no id can be read.
                result = getLongByColumnName(cursor, "ID", 0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 新增簡訊紀錄結果
     *
     * @param _entity SMSResultEntity
     */
    public void addResult(SMSResultEntity _entity) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getWritableDatabase();

            // Links the delivery result to its send through SMSVerificationID; CDT and MDT are set
            // to current UTC time as in addRecord.
            String SQL = " INSERT OR REPLACE INTO SMSResult(SMSVerificationID, Supplier, UTCDateTime, Message, Code, Detail, CDT, MDT) " +
                    " VALUES(?,?,?,?,?,?," +
                    "(SELECT DATETIME('now') as utcNow)," +
                    "(SELECT DATETIME('now') as utcNow))";

            database.execSQL(SQL, new Object[]{
                    String.valueOf(_entity.getSMSVerificationID()),
                    String.valueOf(_entity.getSupplier()),
                    String.valueOf(_entity.getUTCDateTime()),
                    String.valueOf(_entity.getMessage()),
                    String.valueOf(_entity.getCode()),
                    String.valueOf(_entity.getDetail())});
        }
    }

    /**
     * 取出簡訊錯誤訊息
     *
     * @param _code         Error Code
     * @param _message      Message
     * @param _languageCode Language Code
     * @return 錯誤訊息
     */
    public String getErrMsgTrans(String _code, String _message, String _languageCode) {
        String message = null;
        synchronized ("DB_LOCK") {
            // The lookup runs in two steps: the language code is turned into a LUID through
            // WghLanguages, then LUID, code and message select a Descripition in SMSErrCodeTrans.
            SQLiteDatabase database = getWritableDatabase();
            String SQL = " SELECT " +
                    " *  FROM WghLanguages WHERE Code IN " +
                    " (?) ;";

            Cursor languageCursor = database.rawQuery(SQL, new String[]{String.valueOf(_languageCode)});
            String luid = null;

            if (languageCursor.getCount() > 0) {
                languageCursor.moveToFirst();
                luid = getStringByColumnName(languageCursor, "LUID", null);
            }

            Cursor messageCursor = database.rawQuery("SELECT LUID,Code,Message,Descripition FROM SMSErrCodeTrans WHERE LUID = ? AND Code = ? AND Message = ? ;",
                    new String[]{String.valueOf(luid), String.valueOf(_code), String.valueOf(_message)});

            if (messageCursor.getCount() > 0) {
                messageCursor.moveToFirst();
                message = getStringByColumnName(messageCursor, "Descripition", null);
            }

            messageCursor.close();
            languageCursor.close();
        }
        return message;
    }

    /**
     * 檢測是否得再次發送簡訊
     *
     * @param _countryCallingCode 國別碼
     * @param _mobilePhoneNumber  手機號碼
     * @param _intervalMinutes    距離上次發送簡訊需間隔的分鐘數
     * @return Status ==============================================================<br/>
     * 0 沒有簡訊紀錄, 或已通過所有檢查<br/>
     * 2 距離上次發送簡訊未超過指定分鐘數<br/>
     * 3 一小時內已發送5次以上<br/>
     * 4 一天內已發送10次以上<br/>
     * 5 最近一筆成功的簡訊仍在期限內
     */
    public int checkResendSMS(String _countryCallingCode, String _mobilePhoneNumber, int _intervalMinutes) {
        int dailySendLimitCount = 10;
        int hourlySendLimitCount = 5;

        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getWritableDatabase();
            String SQL;

            // 將手機號碼加密
            String encryptedMobilePhoneNumber = CryptoUtil.getInstance().encrypt(_mobilePhoneNumber);
            String[] phoneArgs = new String[]{String.valueOf(_countryCallingCode), String.valueOf(encryptedMobilePhoneNumber)};

            // **************************************************
            // 1. 檢查目前是否有簡訊記錄
            // 2. 檢查所有成功的簡訊是否都過期
            // **************************************************
            int status = -1;
            // Looks only at the most recent send for this number by CDT, and only if it has an
            // 'OK' result. The CASE gives 1 for a NULL send time, 0 when the send's UTC date is
            // after today's, and 2 otherwise. If the latest send has no 'OK' result, no row comes
            // back and status stays -1.
            SQL = " SELECT " +
                    " Date(record.UTCDateTime, '+1 days'), date('now'), " +
                    " CASE WHEN record.UTCDateTime IS NULL THEN 1 " +
                    " WHEN Date(record.UTCDateTime) > date('now') THEN 0  " +
                    " ELSE 2 " +
                    " END AS status " +
                    " FROM SMSVerification AS record INNER JOIN SMSResult AS result " +
                    " ON record.ID = result.SMSVerificationID " +
                    " WHERE record.ID IN ( " +
                    " SELECT ID " +
                    " FROM SMSVerification WHERE CountryCallingCode = ? AND MobilePhoneNumber = ? " +
                    " ORDER BY CDT DESC LIMIT 1) " +
                    " AND result.Message = 'OK'";

            Cursor statusCursor = database.rawQuery(SQL, phoneArgs);

            if (statusCursor.getCount() > 0) {
                // Every row is read and the last one's status is kept.
                while (statusCursor.moveToNext()) {
                    status = getIntByColumnName(statusCursor, "status", 0);
                }
            }

            statusCursor.close();

            // Statuses -1 and 1 allow a send at once, 0 returns 5, and only 2 goes on to the count
            // checks. The CASE can yield no other value.
            switch (status) {
                // 沒有任何簡訊歷程
                case -1:
                case 1:
                    return 0;

                // 允許重發的簡訊
                case 2:
                    break;

                // 目前所有的成功的簡訊都在有限期限內
                case 0:
                    return 5;

                // 其他情況不可以重發簡訊
                default:
                    return 0;
            }

            // **************************************************
            // 檢查一天是否有超過指定簡訊發送限制
            // **************************************************
            int dailyCount = 0;
            // Counts today's 'OK' sends by UTC date. Grouping by that single date yields at most
            // one row.
            SQL = " SELECT " +
                    " Date(record.UTCDateTime), Count(Date(record.UTCDateTime)) AS totalCount " +
                    " FROM SMSVerification AS record INNER JOIN SMSResult AS result " +
                    " ON record.ID = result.SMSVerificationID " +
                    " WHERE record.CountryCallingCode = ? " +
                    " AND record.MobilePhoneNumber = ? " +
                    " AND Date(record.UTCDateTime) = Date('now') " +
                    " AND result.Message = 'OK' GROUP BY Date(record.UTCDateTime)";

            Cursor dailyCursor = database.rawQuery(SQL, phoneArgs);

            if (dailyCursor.getCount() > 0) {
                while (dailyCursor.moveToNext()) {
                    dailyCount = getIntByColumnName(dailyCursor, "totalCount", 0);
                }
            }

            dailyCursor.close();

            // **************************************************
            // 檢查一個小時是否有超過指定簡訊發送限制
            // **************************************************
            int hourlyCount = 0;
            // The last hour is found by comparing UTCDateTime as text with datetime output, so
            // stored times must use the same "YYYY-MM-DD HH:MM:SS" form. Grouping by date can
            // split the hour across midnight into two rows, which is why the loop below adds them
            // up.
            SQL = " SELECT " +
                    " Date(record.UTCDateTime), Count(record.ID)  AS totalCount " +
                    " FROM SMSVerification AS record INNER JOIN SMSResult AS result" +
                    " ON record.ID = result.SMSVerificationID " +
                    " WHERE record.CountryCallingCode = ? " +
                    " AND record.MobilePhoneNumber = ?" +
                    " AND record.UTCDateTime >= datetime('now', '-1 hours') " +
                    " AND record.UTCDateTime <= datetime('now') " +
                    " AND result.Message = 'OK' GROUP BY date(record.UTCDateTime)";

            Cursor hourlyCursor = database.rawQuery(SQL, phoneArgs);

            if (hourlyCursor.getCount() > 0) {
                while (hourlyCursor.moveToNext()) {
                    hourlyCount += getIntByColumnName(hourlyCursor, "totalCount", 0);
                }
            }

            hourlyCursor.close();

            // **************************************************
            // 檢查距離上次發送簡訊是否超過指定時間
            // **************************************************
            boolean isMoreThanHour = false;
            // _intervalMinutes is written into the modifier text; for 3 it becomes '+3 minutes'. A
            // row comes back only when the latest send's 'OK' time plus that interval is at or
            // before now.
            SQL = " SELECT record.UTCDateTime, Datetime(record.UTCDateTime, '+" + _intervalMinutes + " minutes'), " +
                    " Datetime('now') FROM SMSVerification AS record " +
                    " INNER JOIN SMSResult AS result ON record.ID = result.SMSVerificationID " +
                    " WHERE record.ID IN ( " +
                    " SELECT ID FROM " +
                    " SMSVerification WHERE CountryCallingCode = ? " +
                    " AND MobilePhoneNumber = ? " +
                    " ORDER BY CDT DESC LIMIT 1 ) " +
                    " AND Datetime(record.UTCDateTime, '+" + _intervalMinutes + " minutes') <= Datetime('now') AND result.Message = 'OK'";

            Cursor timeoutCursor = database.rawQuery(SQL, phoneArgs);

            if (timeoutCursor.getCount() > 0) {
                while (timeoutCursor.moveToNext()) {
                    isMoreThanHour = true;
                }
            }

            timeoutCursor.close();

            // The daily limit wins over the hourly one, which wins over the interval. For example,
            // 10 sends today and 2 in the last hour return 4. With 4 sends today, 5 in the last
            // hour return 3. Below both limits, the result is 0 once the interval has passed and 2
            // before.
            if (!(dailyCount >= dailySendLimitCount)) {
                if (!(hourlyCount >= hourlySendLimitCount)) {
                    if (isMoreThanHour) {
                        return 0;
                    } else {
                        return 2;
                    }
                } else {
                    return 3;
                }
            } else {
                return 4;
            }
        }
    }

    /**
     * 驗證簡訊驗證碼是否正確
     *
     * @param _code               驗證碼
     * @param _countryCallingCode 國別碼
     * @param _mobilePhoneNumber  手機號碼
     * @return 驗證碼是否正確
     */
    public boolean doVerificationCode(String _code, String _countryCallingCode, String _mobilePhoneNumber) {
        boolean isCheckCode = false;
        synchronized ("DB_LOCK") {
            SQLiteDatabase database = getWritableDatabase();

            // Takes the newest 'OK' send for this number whose result time lies from five minutes
            // ago up to now. An older code, or one sent after a newer send, is not considered.
            String SQL = "SELECT record.ID," +
                    "record.Code " +
                    "FROM SMSVerification AS record " +
                    "INNER JOIN SMSResult AS result " +
                    "ON record.ID = result.SMSVerificationID " +
                    "WHERE datetime('now') >= result.UTCDateTime " +
                    "AND datetime('now') <= datetime(result.UTCDateTime, '+5 minutes') " +
                    "AND record.CountryCallingCode = ? " +
                    "AND record.MobilePhoneNumber = ? " +
                    "AND result.Message = 'OK' " +
                    "ORDER BY record.CDT DESC LIMIT 1";

            String code = null;
            Cursor cursor = database.rawQuery(SQL, new String[]{
                    String.valueOf(_countryCallingCode),
                    String.valueOf(CryptoUtil.getInstance().encrypt(_mobilePhoneNumber))});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                code = getStringByColumnName(cursor, "Code", code);
            }
            cursor.close();

            // The match is exact and case-sensitive. A null _code never matches, and neither does
            // a missing or expired record.
            if (code != null && code.equals(_code)) {
                isCheckCode = true;
            }
        }
        return isCheckCode;
    }
}
