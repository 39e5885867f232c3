package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.util.ArrayList;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;

/**
 * SQLite helper for the app's local data. Schema changes go through onUpgrade, and u_User writes
 * are serialized on the "DB_LOCK" literal.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        // Each block runs when the stored version is below its number and the target is at or
        // above it. A jump from 1 to 39 therefore runs every block in ascending order. A new
        // version needs a new block appended at the end, and earlier blocks must stay as they are
        // because older installs still pass through them.
        if (newVersion >= 2 && oldVersion < 2) {
            createFoodTypeTable(db);
            createFoodCalorieTable(db);
            createSixCategoryOfFoodTable(db);

            // 1.Copy the original table data
            //--------------------------------------------------------------------------------------
            ArrayList<ContentValues> originalSportRecordTableData = new ArrayList<>();
            // The whole table is held in memory before the table is rebuilt, so every old row must
            // fit at once. Columns are looked up by name, so each one listed here must exist in
            // the old table.
            Cursor sportRecordCursor = db.rawQuery("SELECT * FROM sp_SportRecord", new String[]{});
            while (sportRecordCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("sp_SportRecordId", sportRecordCursor.getInt(sportRecordCursor.getColumnIndex("sp_SportRecordId")));
                values.put("sp_User", sportRecordCursor.getInt(sportRecordCursor.getColumnIndex("sp_User")));
                values.put("sp_SportType", sportRecordCursor.getString(sportRecordCursor.getColumnIndex("sp_SportType")));
                values.put("sp_SportTypeName", sportRecordCursor.getString(sportRecordCursor.getColumnIndex("sp_SportTypeName")));
                values.put("sp_TextRemark", sportRecordCursor.getString(sportRecordCursor.getColumnIndex("sp_TextRemark")));
                values.put("sp_Calorie", sportRecordCursor.getFloat(sportRecordCursor.getColumnIndex("sp_Calorie")));
                values.put("sp_RunMinutes", sportRecordCursor.getInt(sportRecordCursor.getColumnIndex("sp_RunMinutes")));
                values.put("sp_RecordTime", sportRecordCursor.getString(sportRecordCursor.getColumnIndex("sp_RecordTime")));
                values.put("sp_distance", sportRecordCursor.getString(sportRecordCursor.getColumnIndex("sp_distance")));
                values.put("sp_footsteps", sportRecordCursor.getInt(sportRecordCursor.getColumnIndex("sp_footsteps")));
                values.put("sp_automeasure", sportRecordCursor.getString(sportRecordCursor.getColumnIndex("sp_automeasure")));
                values.put("sp_ServerId", sportRecordCursor.getInt(sportRecordCursor.getColumnIndex("sp_ServerId")));
                values.put("sp_UpdateFlag", sportRecordCursor.getInt(sportRecordCursor.getColumnIndex("sp_UpdateFlag")));
                originalSportRecordTableData.add(values);
            }
            sportRecordCursor.close();
            //--------------------------------------------------------------------------------------

            // 2.Create a new table from source table
            //--------------------------------------------------------------------------------------
            createSportRecordTable(db);
            //--------------------------------------------------------------------------------------

            // 3.Save the data to the source column
            //--------------------------------------------------------------------------------------
            for (ContentValues values : originalSportRecordTableData) {
                // insert returns -1 on failure instead of throwing, so a row the new table rejects
                // is lost without notice.
                db.insert("sp_SportRecord", null, values);
            }
            //--------------------------------------------------------------------------------------
            // Finish copying data


            // 1.Copy the original table data
            //--------------------------------------------------------------------------------------
            ArrayList<ContentValues> originalOutLineTableData = new ArrayList<>();
            // Only these five columns are carried over. Any other outline column comes back empty
            // or at its default after the rebuild.
            Cursor outLineCursor = db.rawQuery("SELECT * FROM ol_OutLine", new String[]{});
            while (outLineCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("ol_UserId", outLineCursor.getString(outLineCursor.getColumnIndex("ol_UserId")));
                values.put("ol_MeHtml", outLineCursor.getString(outLineCursor.getColumnIndex("ol_MeHtml")));
                values.put("ol_MealHtml", outLineCursor.getString(outLineCursor.getColumnIndex("ol_MealHtml")));
                values.put("ol_SportHtml", outLineCursor.getString(outLineCursor.getColumnIndex("ol_SportHtml")));
                values.put("ol_WeightHtml", outLineCursor.getString(outLineCursor.getColumnIndex("ol_WeightHtml")));
                originalOutLineTableData.add(values);
            }
            outLineCursor.close();
            //--------------------------------------------------------------------------------------

            // 2.Create a new table from source table
            //--------------------------------------------------------------------------------------
            createOutlineTable(db);
            //--------------------------------------------------------------------------------------

            // 3.Save the data to the source column
            //--------------------------------------------------------------------------------------
            for (ContentValues values : originalOutLineTableData)
                db.insert("ol_OutLine", null, values);
            //--------------------------------------------------------------------------------------
            // Finish copying data


        }
        if (newVersion >= 3 && oldVersion < 3) {

            createBPRecordTable(db);
            createGLURecordTable(db);
        }
        // From here on each step adds to what earlier steps created, so their order must not
        // change.
        if (newVersion >= 4 && oldVersion < 4) {
            AlterMealTable(db);
        }
        if (newVersion >= 5 && oldVersion < 5) {
            alterSportTable(db);
            insertSportItemInitialDataV5(db);
            createSportConfigTable(db);
            AlterMealTable_V5(db);
        }

        if (newVersion >= 6 && oldVersion < 6) {
            insertSportClassInitialDataV6(db);
            insertSportItemInitialDataV6(db);
        }

        if (newVersion >= 7 && oldVersion < 7) {
            alterWeightTableV7(db);
        }

        if (newVersion >= 8 && oldVersion < 8) {
            alterWeightTableV8(db);
        }

        if (newVersion >= 9 && oldVersion < 9) {
            createSleepTableV9(db);
        }
        if (newVersion >= 10 && oldVersion < 10) {
            alterMealTableV10(db);
            createMealCalorieDataTable(db);
            createCommentDataTable(db);
        }
        if (newVersion >= 11 && oldVersion < 11) {
            createSleepTempTableV11(db);
            createSportRecordTempTableV11(db);
        }

        if (newVersion >= 12 && oldVersion < 12) {
            createUrgeMessageInfoTable(db);
            createUrgeMessageReplyInfoTable(db);
            createUrgePartnerInfoTable(db);
            createUrgeFriendProfileTable(db);
            createUrgeGroupInfoTable(db);
            createStepRankTable(db);
        }

        if (newVersion >= 13 && oldVersion < 13) {
            alterImpedanceInWeightTableV13(db);
            createLastUpdatedTableV13(db);
            alterJoinStateInUrgePartnerInfoTableV13(db);
            alterJoinStateInFriendProfileTableV13(db);
            alterJoinStateMemberCountInUrgeGroupInfoTableV13(db);
            alterJoinStateInStepRankTableV13(db);
        }

        if (newVersion >= 14 && oldVersion < 14) {
            alterIRPDFlagInBPTableV14(db);
            alterBirthdayAndGenderInUserTableV14(db);
        }

        if (newVersion >= 15 && oldVersion < 15) {
            createHeartRateTableV15(db);
            createA5SleepTempTableV15(db);
            alterAwakeInSleepTableV15(db);
        }

        if (newVersion >= 16 && oldVersion < 16) {
            alterWeightTableV16(db);
        }

        if (newVersion >= 17 && oldVersion < 17) {
            createCallReminderTableV17(db);
            createAlarmClockTableV17(db);
        }

        if (newVersion >= 18 && oldVersion < 18) {
            createReminderSettingTableV18(db);
            alterBpBgReachedRateInUrgePartnerInfoTableV18(db);
        }

        if (newVersion >= 19 && oldVersion < 19) {
            // Blood_Pressure was first created in the version 3 step, so this step expects that
            // table to exist.
            copyAndCreateBPRecordTableV19(db);
        }

        if (newVersion >= 20 && oldVersion < 20) {
            alterWeightTableV20(db);
            createLastServerVersionTable(db);
        }

        if (newVersion >= 21 && oldVersion < 21) {
            alterBPTableV21(db);
            alterGLUTableV21(db);
        }

        if (newVersion >= 22 && oldVersion < 22) {
            createScreenModeTableV22(db);
            createMessageReminderTableV22(db);
            createWearingStyleTableV22(db);
            createHeartRateEnTableV22(db);
            createSedentaryReminderTableV22(db);
        }

        if (newVersion >= 23 && oldVersion < 23) {
            createPointsRecordTable(db);
        }

        if (newVersion >= 24 && oldVersion < 24) {
            createPointsRuleTable(db);
            createPointInfoTable(db);
            createPointEXPInfoTable(db);
            alterWeightTableV24(db);
            alterPointsRecordTableV24(db);
        }

        if (newVersion >= 25 && oldVersion < 25) {
            alterUserTableV25(db);
        }

        if (newVersion >= 26 && oldVersion < 26) {
            createPrefixInfoTable(db);
        }

        if (newVersion >= 27 && oldVersion < 27) {
            alterBPTableV27(db);
        }
        if (newVersion >= 28 && oldVersion < 28) {
            createWeekCommentTableV28(db);
            createNurseQATableV28(db);
            alterUserTableV28(db);
        }

        if (newVersion >= 29 && oldVersion < 29) {
            createNurseQATempTableV29(db);
        }

        if (newVersion >= 30 && oldVersion < 30) {
            // Encrypts u_User, which reads columns added in versions 14, 25 and 28. It must
            // therefore stay after those steps.
            upgradeForV30(db);
        }

        if (newVersion >= 31 && oldVersion < 31) {
            upgradeForV31(db);
        }

        if (newVersion >= 32 && oldVersion < 32) {
            createSleepResultRecordTimeTempTable(db);
            createOximeterRecordTableV32(db);
        }

        if (newVersion >= 33 && oldVersion < 33) {
            createSMSVerificationTable(db);
            createWghLanguagesTable(db);
            alterUserTableV33(db);
        }

        if (newVersion >= 34 && oldVersion < 34) {
            alterUserTableV34(db);
            createMemberMemberPlanTable(db);
        }

        if (newVersion >= 35 && oldVersion < 35) {
            createSMSErrCodeTransTable(db);
            createSMSResultTable(db);

            // These tables are removed outright, and no data from them is kept.
            db.execSQL("DROP TABLE IF EXISTS SMSResultEvery8D");
            db.execSQL("DROP TABLE IF EXISTS Item");
            db.execSQL("DROP TABLE IF EXISTS ItemDetail");
            db.execSQL("DROP TABLE IF EXISTS InternationalTelephoneCode");
            db.execSQL("DROP TABLE IF EXISTS Country");
            db.execSQL("DROP TABLE IF EXISTS CountryTrans");
            db.execSQL("DROP TABLE IF EXISTS CompanyCountry");
        }

        if (newVersion >= 36 && oldVersion < 36) {
            alterWeightTableV36(db);
        }

        if (newVersion >= 37 && oldVersion < 37) {
            // Existing rows in both tables are discarded, not migrated, before pc_Pic is altered.
            db.execSQL("DELETE FROM FriendProfile");
            db.execSQL("DELETE FROM pc_Pic");
            alterPicTableV37(db);
        }

        if (newVersion >= 38 && oldVersion < 38) {
            alterUserTableV38(db);
        }

        if (newVersion >= 39 && oldVersion < 39) {
            // Version 39 empties both SMS tables. The tables themselves are kept.
            db.execSQL("DELETE FROM SMSVerification");
            db.execSQL("DELETE FROM SMSResult");
        }

    }

    private void upgradeForV30(SQLiteDatabase db) {

        // onUpgrade already runs inside the helper's transaction, so this one is nested. With
        // SQLiteDatabase, an inner transaction that ends without setTransactionSuccessful also
        // makes the enclosing transaction roll back.
        db.beginTransaction();

        try {

            // The id is read once and shared by every per-user step below.
            int userId = getUserIdByLimitOne(db);
            alterWeightTableV30(userId, db);
            alterBasicWeightTableV30(userId, db);
            alterOutlineTableV30(userId, db);
            alterBPTableV30(userId, db);
            alterGLUTableV30(userId, db);
            alterConcernListTableV30(userId, db);
            alterPointsRecordTableV30(userId, db);
            updateUserTableV30(db);
            alterPicTableV30(db);

            // These steps encrypt rows in place. Running them a second time on the same data would
            // encrypt ciphertext again, so they belong only to the version 30 step.
            encryptFriendProfileTableV30(db);
            encryptUrgePartnerInfoTableV30(db);
            encryptUrgeMessageInfoTableV30(db);
            encryptUrgeMessageReplyInfoTableV30(db);
            encryptStepRankTableV30(db);
            encryptCommentDataTableV30(db);
            encryptPrefixInfoTableV30(db);
            encryptWeekCommentTableV30(db);
            encryptNurseQATableV30(db);
            encryptUrgeGroupInfoTableV30(db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is swallowed here, and onUpgrade goes on to the later version steps.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    // Recreates each table that still lacks its per-user column.
    private void upgradeForV31(SQLiteDatabase db) {

        // One cursor variable is reused by every check below. Each query sits in its own try, so a
        // missing table or a failed rebuild does not stop the remaining checks.
        Cursor c = null;

        try {
            c = db.query("wgt_Weight", new String[]{"*"}, null, null, null, null, null);

            // The query is used only to read column names. An empty table still reports them, and
            // -1 means the per-user column is absent.
            int index = c.getColumnIndex("wgt_UserId");
            if (index == -1) {
                createWeightTable(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            c = db.query("bw_BasicWeight", new String[]{"*"}, null, null, null, null, null);

            int index = c.getColumnIndex("bw_UserId");
            if (index == -1) {
                createBasicWeightTable(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            c = db.query("ol_OutLine", new String[]{"*"}, null, null, null, null, null);

            int index = c.getColumnIndex("ol_UserId");
            if (index == -1) {
                createOutlineTable(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            c = db.query("Blood_Pressure", new String[]{"*"}, null, null, null, null, null);

            int index = c.getColumnIndex("bp_UserId");
            if (index == -1) {
                createBPRecordTable(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            c = db.query("Blood_Glucose", new String[]{"*"}, null, null, null, null, null);

            int index = c.getColumnIndex("glu_UserId");
            if (index == -1) {
                createGLURecordTable(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            c = db.query("Concern_List", new String[]{"*"}, null, null, null, null, null);

            int index = c.getColumnIndex("con_UserId");
            if (index == -1) {
                createConcernListTable(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            c = db.query("PointsRecord", new String[]{"*"}, null, null, null, null, null);

            int index = c.getColumnIndex("pr_UserId");
            if (index == -1) {
                createPointsRecordTable(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Both calls also run in earlier steps. Any change to them must still work when they run
        // again here.
        alterPicTableV30(db);
        createPrefixInfoTable(db);

    }

    private void createUserTable(SQLiteDatabase db) {
        // Every non-key column is TEXT, including weight and height. The version 30 step and the
        // update methods store encrypted strings in these columns.
        String sql = "CREATE TABLE u_User ("
                + "u_UserId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "u_UserName TEXT NOT NULL, "
                + "u_UserPwd TEXT NOT NULL, "
                + "u_IsLogin TEXT NOT NULL,"
                + "u_NowWeight TEXT, "
                + "u_NowHeight TEXT, "
                + "u_HasGroup TEXT) ";
        db.execSQL(sql);
    }

    private void alterBirthdayAndGenderInUserTableV14(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE u_User ADD u_Birthday TEXT ");
        db.execSQL("ALTER TABLE u_User ADD u_Gender TEXT ");
    }

    private void alterUserTableV25(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE u_User ADD u_Spid TEXT");
        db.execSQL("ALTER TABLE u_User ADD u_ShortName TEXT");
        db.execSQL("ALTER TABLE u_User ADD colu_SerialNo TEXT");
        db.execSQL("ALTER TABLE u_User ADD colu_Prefix TEXT");
        db.execSQL("ALTER TABLE u_User ADD colu_NoPrefixName TEXT");
        db.execSQL("ALTER TABLE u_User ADD u_Server_UserId INTEGER");
    }

    private void alterUserTableV28(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE u_User ADD u_ProfileImgUrl TEXT");
        db.execSQL("ALTER TABLE u_User ADD u_DisplayName TEXT");
    }

    private void updateUserTableV30(SQLiteDatabase db) {

        // Only the first row is read and encrypted, because of the limit "1". Any further user
        // rows keep their old values.
        Cursor c = db.query("u_User", new String[]{"*"}, null, null, null, null, null, "1");

        // On an empty table nothing is written, and the cursor is still closed below.
        if (c.getCount() > 0) {

            c.moveToFirst();

            ContentValues values = new ContentValues();

            String value;

            value = c.getString(c.getColumnIndex("u_UserName"));
            values.put("u_UserName", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_UserPwd"));
            values.put("u_UserPwd", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_IsLogin"));
            values.put("u_IsLogin", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_NowWeight"));
            values.put("u_NowWeight", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_NowHeight"));
            values.put("u_NowHeight", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_HasGroup"));
            values.put("u_HasGroup", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_Birthday"));
            values.put("u_Birthday", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_Gender"));
            values.put("u_Gender", CryptoUtil.getInstance().encrypt(value));

            // u_Server_UserId was added as INTEGER. It is read as a string and written back
            // encrypted.
            value = c.getString(c.getColumnIndex("u_Server_UserId"));
            values.put("u_Server_UserId", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_Spid"));
            values.put("u_Spid", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_ShortName"));
            values.put("u_ShortName", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("colu_Prefix"));
            values.put("colu_Prefix", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("colu_SerialNo"));
            values.put("colu_SerialNo", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("colu_NoPrefixName"));
            values.put("colu_NoPrefixName", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_ProfileImgUrl"));
            values.put("u_ProfileImgUrl", CryptoUtil.getInstance().encrypt(value));

            value = c.getString(c.getColumnIndex("u_DisplayName"));
            values.put("u_DisplayName", CryptoUtil.getInstance().encrypt(value));

            // The row is matched by its own u_UserId, so only the row that was read is updated.
            db.update("u_User", values, "u_UserId = ?", new String[]{String.valueOf(c.getInt(c.getColumnIndex("u_UserId")))});

        }

        c.close();

    }

    public void alterUserTableV33(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE u_User ADD u_mobileVerification INTEGER");
    }

    public void alterUserTableV34(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE u_User ADD u_PhoneNumber TEXT ");
        db.execSQL("ALTER TABLE u_User ADD u_Email TEXT ");
    }

    public void alterUserTableV38(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE u_User ADD u_ParentSerialNo TEXT ");
    }

    public void updateUserInfo(int u_userId, MemberData user) {
        // The lock is an interned string literal. Any code in the process that synchronizes on the
        // same "DB_LOCK" text shares this monitor.
        synchronized ("DB_LOCK") {
            ContentValues values = new ContentValues();
            // These four fields are written encrypted, matching how the version 30 step left the
            // existing row.
            values.put("colu_SerialNo", CryptoUtil.getInstance().encrypt(user.getSerialNumber()));
            values.put("u_Birthday", CryptoUtil.getInstance().encrypt(user.getBirthDay()));
            values.put("u_DisplayName", CryptoUtil.getInstance().encrypt(user.getNickname()));
            values.put("u_ProfileImgUrl", CryptoUtil.getInstance().encrypt(user.getProfileImg()));
            // getMobileVerification() must not return null, or isEmpty throws. An empty value
            // leaves the stored column unchanged. A non-empty value is stored as given, without
            // encryption.
            if (!user.getMobileVerification().isEmpty())
                values.put("u_mobileVerification", user.getMobileVerification());
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("u_User", values, "u_UserId= ?", new String[]{String.valueOf(u_userId)});
        }
    }

    public void updateMobileVerification(int userid, String mobileverify) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("u_mobileVerification", mobileverify);
            // The id is put in quotes, but it still matches the integer key because the column's
            // integer affinity turns '7' into 7. No row changes when the id is absent.
            db.update("u_User", values, "u_UserId = '" + userid + "'", null);
        }
    }

    /**
     * 更新資料庫生日
     */
    public void updateBirthdayInUserTable(int u_userId, String birthday){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Encrypted like the other profile fields, so readers decrypt u_Birthday the same way
            // whichever method wrote it.
            values.put("u_Birthday", CryptoUtil.getInstance().encrypt(birthday));
            db.update("u_User", values, "u_UserId = '" + u_userId + "'", null);
        }
    }

}
