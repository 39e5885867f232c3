package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;

/**
 * Helper for u_User and related tables. Every method locks on the string literal "DB_LOCK".
 * Literals are interned, so this is one monitor shared with any code in the process that locks on
 * the same literal. Reads and writes that take it run one at a time.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Returns "" when no row has this id; otherwise the decrypted u_Birthday of the first match.
     */
    public String getBirthdayInUserTable(int userId) {
        String birthday = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "u_User" +
                    " WHERE " + "u_UserId" + " = ? ", new String[]{String.valueOf(userId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String birthdayField = cursor.getString(cursor.getColumnIndex("u_Birthday"));
                birthday = CryptoUtil.getInstance().decrypt(birthdayField);
            }
            cursor.close();
        }
        return birthday;
    }

    /**
     * Stores the gender encrypted. Nothing changes when no row has this id.
     */
    public void updateGenderInUserTable(int userId, String studentGender) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("u_Gender", CryptoUtil.getInstance().encrypt(studentGender));
            db.update("u_User", values, "u_UserId" + " = '" + userId + "'", null);
        }
    }


    public String getGenderInUserTable(int userId) {
        String gender = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "u_User" + " WHERE " + "u_UserId" + " = ? ", new String[]{String.valueOf(userId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                gender = cursor.getString(cursor.getColumnIndex("u_Gender"));
                gender = CryptoUtil.getInstance().decrypt(gender);
            }
            cursor.close();
        }
        return gender;
    }

    /**
     * The weight is encrypted before it is placed in the SQL text, so the column never holds the
     * plain value.
     */
    public void updateUserWeight(int userId, String latestWeight) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE " + "u_User" + " SET " + "u_NowWeight" + " = '" + CryptoUtil.getInstance().encrypt(latestWeight) + "' WHERE " + "u_UserId" + " = '" + userId + "'");
        }
    }

    /**
     * Falls back to "60" when the row is missing or its decrypted value is null. Unlike
     * getUserHeight, an empty string is returned as is.
     */
    public String getUserWeight(int userId) {
        String weight = "60";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("u_User", new String[]{"u_NowWeight"},
                    "u_UserId" + " = ?", new String[]{String.valueOf(userId)},
                    null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                weight = cursor.getString(cursor.getColumnIndex("u_NowWeight"));
                weight = CryptoUtil.getInstance().decrypt(weight);
            }
            if (weight == null) weight = "60";
            cursor.close();
        }
        return weight;
    }

    public void updateUserHeight(int userId, String latestHeight) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE " + "u_User" + " SET " + "u_NowHeight" + " = '" + CryptoUtil.getInstance().encrypt(latestHeight) + "' WHERE " + "u_UserId" + " = '" + userId + "'");
        }
    }

    /**
     * Falls back to "170" when the row is missing or the decrypted value is null or empty.
     */
    public String getUserHeight(int userId) {
        String height = "170";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("u_User", new String[]{"u_NowHeight"},
                    "u_UserId" + " = ?", new String[]{String.valueOf(userId)},
                    null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                height = cursor.getString(cursor.getColumnIndex("u_NowHeight"));
                height = CryptoUtil.getInstance().decrypt(height);
            }
            if (height == null || height.equals("")) height = "170";
            cursor.close();
        }
        return height;
    }

    /**
     * Name and password are encrypted before the lookup because u_UserName holds ciphertext. The
     * match works only while encrypt returns the same output for the same input.
     */
    public void insertUser(String uu_UserName, String uu_UserPwd, String serialNo, String parentSerialNo) {
        Log.d("~~~!", "Step7");
        uu_UserName = CryptoUtil.getInstance().encrypt(uu_UserName);
        uu_UserPwd = CryptoUtil.getInstance().encrypt(uu_UserPwd);
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor nameCursor = db.rawQuery("SELECT * FROM " + "u_User" + " WHERE " + "u_UserName" + " = ? ", new String[]{uu_UserName});
            int nameObserverCount = nameCursor.getCount();
            nameCursor.close();

            Cursor allCursor = db.rawQuery("SELECT * FROM " + "u_User", new String[]{});
            int allObserverCount = allCursor.getCount();
            allCursor.close();

            // An existing name keeps its row and its u_HasGroup. Only the password, the login flag
            // and both serial numbers are overwritten. Other rows keep their login flag, so more
            // than one row can be marked as logged in.
            if (nameObserverCount != 0) {
                ContentValues values = new ContentValues();
                values.put("u_UserPwd", uu_UserPwd);
                values.put("u_IsLogin", CryptoUtil.getInstance().encrypt("Y"));
                values.put("colu_SerialNo", CryptoUtil.getInstance().encrypt(serialNo));
                values.put("u_ParentSerialNo", CryptoUtil.getInstance().encrypt(parentSerialNo));
                db.update("u_User", values, "u_UserName" + " = ?", new String[]{uu_UserName});
            } else if (allObserverCount > 0) {
                ContentValues values = new ContentValues();
                values.put("u_UserName", uu_UserName);
                values.put("u_UserPwd", uu_UserPwd);
                values.put("u_IsLogin", CryptoUtil.getInstance().encrypt("Y"));
                values.put("u_HasGroup", CryptoUtil.getInstance().encrypt("N"));
                values.put("colu_SerialNo", CryptoUtil.getInstance().encrypt(serialNo));
                values.put("u_ParentSerialNo", CryptoUtil.getInstance().encrypt(parentSerialNo));
                db.insert("u_User", null, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("u_UserName", uu_UserName);
                values.put("u_UserPwd", uu_UserPwd);
                values.put("u_IsLogin", CryptoUtil.getInstance().encrypt("Y"));
                values.put("u_HasGroup", CryptoUtil.getInstance().encrypt("N"));
                values.put("colu_SerialNo", CryptoUtil.getInstance().encrypt(serialNo));
                values.put("u_ParentSerialNo", CryptoUtil.getInstance().encrypt(parentSerialNo));
                db.insert("u_User", null, values);
            }
        }
    }

    /**
     * Clears the stored user data under one lock. Each statement commits on its own, so a failure
     * partway leaves the earlier tables already empty. Java monitors are reentrant, so helpers
     * called here that lock the same literal on this thread do not wait.
     */
    public void deleteUserData() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + "u_User");
            DatabaseProvider.getInstance().getWeightRecordDao().deleteTable();
            db.execSQL("DELETE FROM " + "bw_BasicWeight");
            db.execSQL("DELETE FROM " + "ml_MealRecord");
            db.execSQL("DELETE FROM " + "sp_SportRecord");
            db.execSQL("DELETE FROM " + "ol_OutLine");
            db.execSQL("DELETE FROM " + "pc_Pic");
            DatabaseProvider.getInstance().getBloodPressureDao().deleteTable();
            DatabaseProvider.getInstance().getBloodGlucoseDao().deleteTable();
            db.execSQL("DELETE FROM " + "Sleep");
            db.execSQL("DELETE FROM " + "SleepTemp");
            db.execSQL("DELETE FROM " + "A5SleepTemp");
            db.execSQL("DELETE FROM " + "sp_SportRecordTemp");
            db.execSQL("DELETE FROM " + "MealCalorieData");
            db.execSQL("DELETE FROM " + "CommentData");
            db.execSQL("DELETE FROM " + "UrgeMessageInfo");
            db.execSQL("DELETE FROM " + "UrgeMessageReplyInfo");
            db.execSQL("DELETE FROM " + "UrgePartnerInfo");
            db.execSQL("DELETE FROM " + "FriendProfile");
            db.execSQL("DELETE FROM " + "UrgeGroupInfo");
            db.execSQL("DELETE FROM " + "StepRank");
            db.execSQL("DELETE FROM " + "UrgeLastUpdated");
            db.execSQL("DELETE FROM " + "HeartRate");
            db.execSQL("DELETE FROM " + "HeartRateTemp");
            db.execSQL("DELETE FROM " + "ReminderSetting");
            db.execSQL("DELETE FROM " + "lastSetverVersion");
            createScreenModeTableV22(db);
            createMessageReminderTableV22(db);
            createWearingStyleTableV22(db);
            createHeartRateEnTableV22(db);
            createSedentaryReminderTableV22(db);
            //Point Table
            db.execSQL("DELETE FROM " + "PointsRecord");
            db.execSQL("DELETE FROM " + "PointsRule");
            db.execSQL("DELETE FROM " + "PointInfo");
            db.execSQL("DELETE FROM " + "PointEXPInfo");
            //WeekComment
            db.execSQL("DELETE FROM " + "WeekComment");

            //NurseQA
            db.execSQL("DELETE FROM " + "NurseQA");
            //NurseQATemp
            db.execSQL("DELETE FROM " + "NurseQATemp");

            //OximeterRecord
            db.execSQL("DELETE FROM " + "OximeterRecord");

            //sleepResultRecordTimeTemp
            db.execSQL("DELETE FROM " + "sleepResultRecordTimeTemp");

            //Ringtone
            InsertC2DMRingtoneActive("Y");
            // Together with the line above, this resets the ringtone settings to active, index "0"
            // and no uri instead of deleting them.
            InsertC2DMRingtoneSelectedIndex("0");
            InsertC2DMRingtoneUri(null);

            db.execSQL("DELETE FROM " + "MemberPlan");
        }
    }

    /**
     * Only the password changes; the login flag and serial numbers stay as they are.
     */
    public void updateUserPwdByUserId(int UserId, String newPwd) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("u_UserPwd", CryptoUtil.getInstance().encrypt(newPwd));
            db.update("u_User", values, "u_UserId" + " = ?", new String[]{String.valueOf(UserId)});
        }
    }

    /**
     * Clears the login flag on every row, not only the current user's.
     */
    public void logoutUser() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE " + "u_User" + " SET " + "u_IsLogin" + " = '" + CryptoUtil.getInstance().encrypt("N") + "'");
        }
    }

    /**
     * The lookup compares against encrypt("Y"), so it relies on the same ciphertext that
     * insertUser wrote. With no logged-in row, the returned UserInfo is freshly constructed and
     * unfilled. With several, only the first is read.
     */
    public UserInfo getLoginUserInfo() {
        UserInfo userInfo = new UserInfo();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "u_User" + " WHERE " + "u_IsLogin" + " = ?", new String[]{CryptoUtil.getInstance().encrypt("Y")});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                userInfo.setUserId(cursor.getInt(cursor.getColumnIndex("u_UserId")));

                String encryptUserName = cursor.getString(cursor.getColumnIndex("u_UserName"));
                userInfo.setUserName(CryptoUtil.getInstance().decrypt(encryptUserName));

                String encryptUserPwd = cursor.getString(cursor.getColumnIndex("u_UserPwd"));
                userInfo.setUserPwd(CryptoUtil.getInstance().decrypt(encryptUserPwd));

                String encryptUserDisplayName = cursor.getString(cursor.getColumnIndex("u_DisplayName"));
                userInfo.setUserDisplayName(CryptoUtil.getInstance().decrypt(encryptUserDisplayName));

                String encryptUserProfileImgUrl = cursor.getString(cursor.getColumnIndex("u_ProfileImgUrl"));
                userInfo.setUserProfileImgUrl(CryptoUtil.getInstance().decrypt(encryptUserProfileImgUrl));

                // u_mobileVerification is read as stored, without decrypt, unlike the fields
                // around it.
                userInfo.setMobileVerification(cursor.getString(cursor.getColumnIndex("u_mobileVerification")));

                // The encrypted name and password are kept as stored, alongside the decrypted
                // copies.
                userInfo.setEncryptUserName(encryptUserName);
                userInfo.setEncryptUserPwd(encryptUserPwd);

                String encryptUserEmail = cursor.getString(cursor.getColumnIndex("u_Email"));
                userInfo.setEmail(CryptoUtil.getInstance().decrypt(encryptUserEmail));

                String encryptPhoneNumber = cursor.getString(cursor.getColumnIndex("u_PhoneNumber"));
                userInfo.setPhoneNumber(CryptoUtil.getInstance().decrypt(encryptPhoneNumber));
            }
            cursor.close();
        }
        return userInfo;
    }

    /**
     * 讀取第一筆使用者的帳號密碼，不論是否已登入
     */
    public UserInfo getPreLoginUserInfo() {
        UserInfo userInfo = new UserInfo();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            // Takes the first row in table order, with no filter on u_IsLogin.
            Cursor cursor = db.rawQuery("SELECT * FROM " + "u_User", new String[]{});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String encryptUserName = cursor.getString(cursor.getColumnIndex("u_UserName"));
                userInfo.setUserName(CryptoUtil.getInstance().decrypt(encryptUserName));

                String encryptUserPwd = cursor.getString(cursor.getColumnIndex("u_UserPwd"));
                userInfo.setUserPwd(CryptoUtil.getInstance().decrypt(encryptUserPwd));
            }
            cursor.close();
        }
        return userInfo;
    }

    public void updateSerialNo(int userId, String serialNo) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("colu_SerialNo", CryptoUtil.getInstance().encrypt(serialNo));
            db.update("u_User", values, "u_UserId" + "= ?", new String[]{String.valueOf(userId)});
        }
    }

    /**
     * Reads the first row of u_User, not a row for a given user, and returns "" when the table is
     * empty.
     */
    public String getSerialNo() {
        String serialNo = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM " + "u_User", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                serialNo = cursor.getString(cursor.getColumnIndex("colu_SerialNo"));
                serialNo = CryptoUtil.getInstance().decrypt(serialNo);
            }
            cursor.close();
        }
        return serialNo;
    }

    /**
     * Same first-row rule as getSerialNo.
     */
    public String getParentSerialNo() {
        String parentSerialno = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM " + "u_User", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                parentSerialno = cursor.getString(cursor.getColumnIndex("u_ParentSerialNo"));
                parentSerialno = CryptoUtil.getInstance().decrypt(parentSerialno);
            }
            cursor.close();
        }
        return parentSerialno;
    }

    /**
     * Writes the same encrypted value as updateServerUserID. Here the id is placed in the WHERE
     * text instead of being bound.
     */
    public void updateUserTable_ServerUserId(int userId, int serverUserId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("u_Server_UserId", CryptoUtil.getInstance().encrypt(String.valueOf(serverUserId)));
            db.update("u_User", values, "u_UserId" + "='" + userId + "'", null);
        }
    }

    public void updateServerUserID(int userId, int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("u_Server_UserId", CryptoUtil.getInstance().encrypt(String.valueOf(serverId)));
            db.update("u_User", values, "u_UserId" + "= ?", new String[]{String.valueOf(userId)});
        }
    }

    /**
     * Returns 0 when no row matches. Integer.parseInt throws NumberFormatException if the
     * decrypted text is null or not a whole number.
     */
    public int getServerUserID(int userId) {
        int serverUserId = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT u_Server_UserId FROM " + "u_User" + " WHERE " + "u_UserId" + " = ?", new String[]{String.valueOf(userId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String strServerUserId = cursor.getString(cursor.getColumnIndex("u_Server_UserId"));
                strServerUserId = CryptoUtil.getInstance().decrypt(strServerUserId);
                serverUserId = Integer.parseInt(strServerUserId);
            }
            cursor.close();
        }
        return serverUserId;
    }

    /**
     * The name is encrypted before matching because u_UserName holds ciphertext. Exceptions are
     * logged and the method returns normally either way.
     */
    public void updateUserProfileImgUrlByUserName(String userName, String profileImgUrl) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("u_ProfileImgUrl", CryptoUtil.getInstance().encrypt(profileImgUrl));
                db.update("u_User", values, "u_UserName" + " = ?", new String[]{CryptoUtil.getInstance().encrypt(userName)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateUserProfileImgUrlByUserName error: " + e.toString());
            }
        }
    }

    /**
     * Exceptions are logged and the method returns normally, as in
     * updateUserProfileImgUrlByUserName.
     */
    public void updateUserDisplayNameByUserId(int userId, String userDisplayName) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("u_DisplayName", CryptoUtil.getInstance().encrypt(userDisplayName));
                db.update("u_User", values, "u_UserId" + " = ?", new String[]{String.valueOf(userId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateUserDisplayNameByUserId error: " + e.toString());
            }
        }
    }

    public void updateHasGroup(int userId, String hasGroup) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE " + "u_User" + " SET " + "u_HasGroup" + " = '" + CryptoUtil.getInstance().encrypt(hasGroup) + "' WHERE " + "u_UserId" + " = '" + userId + "'");
        }
    }


    /**
     * Returns "0" when no row matches. insertUser stores "N" for new rows.
     */
    public String getHasGroup(int userId) {
        String hasGroup = "0";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("u_User", new String[]{"u_HasGroup"},
                    "u_UserId" + " = ?", new String[]{String.valueOf(userId)},
                    null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                hasGroup = cursor.getString(cursor.getColumnIndex("u_HasGroup"));
                hasGroup = CryptoUtil.getInstance().decrypt(hasGroup);
            }
            cursor.close();
        }
        return hasGroup;
    }

    /**
     * Uses the caller's open handle and returns 0 for an empty table. The lock is reentrant, so a
     * caller already holding it does not block.
     */
    private int getUserIdByLimitOne(SQLiteDatabase db) {
        int userId = 0;
        synchronized ("DB_LOCK") {
            Cursor cursor = db.query("u_User", new String[]{"u_UserId"}, null, null, null, null, null, "1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                userId = cursor.getInt(cursor.getColumnIndex("u_UserId"));
            }
            cursor.close();
        }
        return userId;
    }

    public void updatePhoneNumberInUserTable(int userId, String phoneNumber) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("u_PhoneNumber", CryptoUtil.getInstance().encrypt(phoneNumber));
            db.update("u_User", values, "u_UserId" + " = '" + userId + "'", null);
        }
    }

    public void updateEmailInUserTable(int userId, String email) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("u_Email", CryptoUtil.getInstance().encrypt(email));
            db.update("u_User", values, "u_UserId" + " = '" + userId + "'", null);
        }
    }

    /**
     * The existence check and the update key use the userId argument, while the stored UserId
     * column comes from memberPlan.getUserId(). If the two differ, the updated or inserted row
     * carries memberPlan's id.
     */
    public void InsertOrUpdateMemberPlan(MemberPlan memberPlan, int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "MemberPlan" + " WHERE " +
                    "UserId" + " = " + userId, new String[]{});
            ContentValues values = new ContentValues();
            values.put("UserId", memberPlan.getUserId());
            values.put("PlanId", memberPlan.getMemberPlanId());
            values.put("Male", memberPlan.getGender());
            values.put("Age", memberPlan.getAge());
            values.put("Height", memberPlan.getHeight());
            values.put("InitialWeight", memberPlan.getFtWeight());
            values.put("TargetWeight", memberPlan.getTgWeight());
            values.put("InitialBodyFat", memberPlan.getFtBodyFat());
            values.put("TargetBodyFat", memberPlan.getTgBodyFat());
            values.put("InitialWaist", memberPlan.getFtWaistline());
            values.put("TargetWaist", memberPlan.getTgWaistline());
            values.put("InitialHip", memberPlan.getFtButtocks());
            values.put("TargetHip", memberPlan.getTgButtocks());
            values.put("BreakfastStart", memberPlan.getBreakfastST());
            values.put("BreakfastEnd", memberPlan.getBreakfastET());
            values.put("LunchStart", memberPlan.getLunchST());
            values.put("LunchEnd", memberPlan.getLunchET());
            values.put("DinnerStart", memberPlan.getDinnerST());
            values.put("DinnerEnd", memberPlan.getDinnerET());
            values.put("ForbiddenStart", memberPlan.getForbiddenST1());
            values.put("ForbiddenEnd", memberPlan.getForbiddenET2());
            values.put("ExerciseTimes", memberPlan.getSportCount());
            values.put("ExerciseMinutes", memberPlan.getSportOneMin());
            values.put("PlanStartDate", memberPlan.getStartDate());
            values.put("PlanFinishDate", memberPlan.getEndDate());
            values.put("WorkLoad", memberPlan.getActivity());
            values.put("ReducedCalorie", memberPlan.getReducingCalorie());
            if (cursor.getCount() > 0) {
                db.update("MemberPlan", values, "UserId" + " = " + userId, null);
            } else {
                db.insert("MemberPlan", null, values);
            }
            cursor.close();
        }
    }

    /**
     * Drops the table first, so every stored weight record is lost. SQLite enforces the cascade on
     * u_User only when foreign key support is enabled on the connection.
     */
    private void createWeightTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "wgt_Weight");
        String sCreateTableWeight = "CREATE TABLE " +
                "wgt_Weight" + " (" +
                "wgt_WeightRecordId" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "wgt_UserId" + " INTEGER NOT NULL, " +
                "wgt_Date" + " TEXT NOT NULL, " +
                "wgt_Weight" + " TEXT, " +
                "wgt_BodyFat" + " TEXT, " +
                "wgt_WaistLine" + " TEXT, " +
                "wgt_Buttock" + " TEXT, " +
                "wgt_UpdateFlag" + " INTEGER, " +
                "wgt_Bone" + " TEXT, " +
                "wgt_Muscle" + " TEXT, " +
                "wgt_Water" + " TEXT, " +
                "wgt_ServerId" + " TEXT, " +
                "wgt_Impedance" + " TEXT, " +
                "wgt_BMR" + " TEXT, " +
                "wgt_VisceralFat" + " TEXT, " +
                "wgt_PhysicalAge" + " TEXT, " +
                "wgt_Status" + " TEXT, " +
                "wgt_AutoMeasure" + " TEXT, " +
                "wgt_MacAddress" + " TEXT, " +
                "wgt_DeviceType" + " TEXT, " +
                "wgt_LastUpdate" + " TEXT, " +
                "wgt_Protein" + " TEXT, " +
                "wgt_MetabolismPower" + " TEXT, " +
                "wgt_MuscleRate" + " TEXT, " +
                "wgt_BodyFatWeight" + " TEXT, " +
                "wgt_BMI" + " TEXT, " +
                " FOREIGN KEY (" + "wgt_UserId" + ") REFERENCES " + "u_User" + "(" + "u_UserId" + ") ON DELETE CASCADE ON UPDATE NO ACTION" +
                ")";
        db.execSQL(sCreateTableWeight);
    }

}
