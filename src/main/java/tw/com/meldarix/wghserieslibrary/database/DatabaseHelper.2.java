package tw.com.meldarix.wghserieslibrary.database;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * These strings are the column names stored in existing database files. Changing a value
     * without a matching schema change breaks reads and writes against databases created earlier.
     */
    public static final String smsverification_ID = "ID";
    public static final String smsverification_time = "Time";
    public static final String smsverification_mobilephonenumber = "MobilePhoneNumber";
    public static final String smsverification_countrycallingcode = "CountryCallingCode";
    public static final String smsverification_code = "Code";
    public static final String smsverification_utcdatetime = "UTCDateTime";

    /**
     * Several tables share the same column names. "ID" is used here and in smsverification, "Code"
     * in four tables, and "CDT", "MDT" and "DDT" in three. The constants produce identical SQL
     * text, so a query joining these tables has to qualify each column with its table name.
     */
    public static final String smsresult_ID = "ID";
    public static final String smsresult_smsverificationID = "SMSVerificationID";
    public static final String smsresult_supplier = "Supplier";
    public static final String smsresult_utcdatetime = "UTCDateTime";
    public static final String smsresult_code = "Code";
    public static final String smsresult_message = "Message";
    public static final String smsresult_detail = "Detail";

    public static final String wghlanguages_LUID = "LUID";
    public static final String wghlanguages_seqno = "SeqNo";
    public static final String wghlanguages_vercol = "VerCol";
    public static final String wghlanguages_isdeleted = "IsDeleted";
    public static final String wghlanguages_code = "Code";

    public static final String smserrcodetrans_ID = "ID";
    public static final String smserrcodetrans_luID = "LUID";
    public static final String smserrcodetrans_type = "Type";
    public static final String smserrcodetrans_code = "Code";
    public static final String smserrcodetrans_descripition = "Descripition";
    public static final String smserrcodetrans_message = "Message";

    public static final String smsresult_cdt = "CDT";

    public static final String smsresult_mdt = "MDT";

    public static final String smsresult_ddt = "DDT";

    public static final String smserrcodetrans_cdt = "CDT";

    public static final String smserrcodetrans_mdt = "MDT";

    public static final String smserrcodetrans_ddt = "DDT";

    public static final String smsverification_cdt = "CDT";

    public static final String smsverification_mdt = "MDT";

    public static final String smsverification_ddt = "DDT";

    private static final String normalMsgTable = "normal_Msg";

    private static final String msg_id = "nm_id";
    private static final String msg_serverId = "nm_serverId";
    private static final String msg_content = "nm_content";
    private static final String msg_title = "nm_title";
    private static final String msg_isRead = "nm_isRead";
    private static final String msg_recordDate = "nm_recordDate";
    private static final String msg_uploadStatus = "nm_uploadStatus";
    private static final String msg_updateStatus = "nm_updateStatus";
    private static final String msg_lastUpdate = "nm_lastUpdate";

    private static final String colversion_Type = "TYPE";
    private static final String colversion_Version = "VERSION";

    private static final String userTable = "u_User";

    private static final String colu_SerialNo = "colu_SerialNo";
    private static final String colu_UserId = "u_UserId";
    private static final String colu_UserPwd = "u_UserPwd";
    private static final String colu_UserName = "u_UserName";
    private static final String colu_ShortName = "u_ShortName";
    private static final String colu_ProfileImgUrl = "u_ProfileImgUrl";
    private static final String colu_ServerUserId = "u_Server_UserId";
    private static final String colu_PhoneNumber = "u_PhoneNumber";
    private static final String colu_Spid = "u_Spid";
    private static final String colu_ParentSerialNo = "u_ParentSerialNo";
    private static final String colu_Prefix = "colu_Prefix";

    private static final String colu_mobileVerification = "u_mobileVerification";

    private static final String pointsRecordTable = "PointsRecord";

    /**
     * "_id" is the column name Android's CursorAdapter expects, so a cursor over this table can
     * back one directly.
     */
    private static final String srr_id = "_id";
    private static final String srr_recordDate = "RecordDate";
    private static final String srr_BeginTime = "BeginTime";
    private static final String srr_EndTime = "EndTime";
    private static final String srr_UserId = "UserId";
    private static final String srr_Status = "Status";

    private static final String pointsRuleTable = "PointsRule";

    private static final String pointInfoTable = "PointInfo";

    private static final String pointEXPInfoTable = "PointEXPInfo";

    private static final String prefixInfoTable = "PrefixInfo";

    private static final String pf_prefix = "prefix";

    private static final String pf_spid = "spid";

    private static final String pf_serialnumber = "serialnumber";

    private static final String pf_spname = "spname";

    private static final String weekCommentTable = "WeekComment";

    private static final String wc_commentId = "CommentId";

    private static final String wc_starRanking = "StarRanking";

    private static final String wc_comment = "Comment";

    private static final String wc_txDate = "TxDate";

    private static final String wc_quickSearchId = "QuickSearchId";

    private static final String wc_spUserId = "SPUserId";

    private static final String wc_abstract = "Abstract";

    private static final String wc_commentDate = "CommentDate";

    private static final String wc_displayName = "DisplayName";

    private static final String wc_profileImgUrl = "ProfileImgUrl";

    private static final String nurseQATable = "NurseQA";

    private static final String nqa_nurseQAId = "NurseQAId";

    private static final String nqa_answerUserId = "AnswerUserId";

    private static final String nqa_quickSearchId = "QuickSearchId";

    private static final String nqa_question = "Question";

    private static final String nqa_answer = "Answer";

    private static final String nqa_questionDate = "QuestionDate";

    private static final String nqa_answerDate = "AnswerDate";

    private static final String nqa_displayName = "DisplayName";

    private static final String nqa_profileImgUrl = "ProfileImgUrl";

    private static final String nqa_headerNurseQAId = "HeaderNurseQAId";

    private static final String nqa_ancestorNurseQAId = "AncestorNurseQAId";

    private static final String nqa_ancestorCommentId = "AncestorCommentId";

    private static final String nqa_headerCommentId = "HeaderCommentId";

    private static final String nurseQATempTable = "NurseQATemp";

    public static final String nqat_createDate = "CreateDate";

    private static final String nqat_headerIsWeekComment = "HeaderIsWeekComment";

    public static final String nqat_isUploading = "IsUploading";

    public static final String nqat_question = "Question";

    private static final String nqat_serverId = "ServerId";

    private static final String sleepResultRecordTimeTempTable = "sleepResultRecordTimeTemp";

    private static final String sleepTable = "Sleep";
    private static final String sleepTempTable = "SleepTemp";
    private static final String sportrecordTempTable = "sp_SportRecordTemp";

    private static final String urgeMessageInfoTable = "UrgeMessageInfo";
    private static final String columi_Id = "_id";
    private static final String columi_MessId = "MessId";
    private static final String columi_GroupIdF = "GroupIdF";
    private static final String columi_SenderName = "SenderName";
    private static final String columi_Message = "Message";
    private static final String columi_CreateDate = "CreateDate";
    private static final String columi_Flag = "Flag";
    private static final String columi_HaveDays = "HaveDays";
    private static final String columi_HaveMark1 = "HaveMark1";
    private static final String columi_HaveMark2 = "HaveMark2";
    private static final String columi_HaveMark3 = "HaveMark3";
    private static final String columi_Mark1Count = "Mark1Count";
    private static final String columi_Mark2Count = "Mark2Count";
    private static final String columi_Mark3Count = "Mark3Count";
    private static final String columi_RelayCount = "RelayCount";
    private static final String columi_LastUpdated = "LastUpdated";

    private static final String urgeMessageReplyInfoTable = "UrgeMessageReplyInfo";
    private static final String columr_Id = "_id";
    private static final String columr_MessId = "MessId";
    private static final String columr_SenderName = "SenderName";
    private static final String columr_Message = "Message";
    private static final String columr_CreateDate = "CreateDate";
    private static final String columr_LastUpdated = "LastUpdated";

    private static final String urgePartnerInfoTable = "UrgePartnerInfo";
    private static final String colupi_Id = "_id";
    private static final String colupi_GroupIdF = "GroupIdF";
    private static final String colupi_UserName = "UserName";
    private static final String colupi_HaveDays = "HaveDays";
    private static final String colupi_FirstWeight = "FirstWeight";
    private static final String colupi_LastWeight = "LastWeight";
    private static final String colupi_TargetWeight = "TargetWeight";
    private static final String colupi_Reduction = "Reduction";
    private static final String colupi_ReachedRate = "ReachedRate";
    private static final String colupi_TodaySteps = "TodaySteps";
    private static final String colupi_TodayStepsReachedRate = "TodayStepsReachedRate";
    private static final String colupi_WeekSteps = "WeekSteps";
    private static final String colupi_WeekStepsReachedRate = "WeekStepsReachedRate";
    private static final String colupi_JoinState = "JoinState";
    private static final String colupi_BpReachedRate = "BpReachedRate";
    private static final String colupi_BgReachedRate = "BgReachedRate";
    private static final String colupi_LastUpdated = "LastUpdated";

    private static final String urgeFriendProfileTable = "FriendProfile";
    private static final String colufp_Id = "_id";
    private static final String colufp_GroupIdF = "GroupIdF";
    private static final String colufp_UserName = "UserName";
    private static final String colufp_DisplayName = "DisplayName";
    private static final String colufp_ProfileImgUrl = "ProfileImgUrl";
    private static final String colufp_JoinState = "JoinState";
    private static final String colufp_LastUpdated = "LastUpdated";

    private static final String urgeGroupInfoTable = "UrgeGroupInfo";
    private static final String colugi_Id = "_id";
    private static final String colugi_GroupIdF = "GroupIdF";
    private static final String colugi_GroupName = "GroupName";
    private static final String colugi_Pwd = "Pwd";
    private static final String colugi_CreateDate = "CreateDate";
    private static final String colugi_JoinState = "JoinState";
    private static final String colugi_MemberCount = "MemberCount";
    private static final String colugi_LastUpdated = "LastUpdated";

    private static final String stepRankTable = "StepRank";

    private static final String urgeLastUpdatedTable = "UrgeLastUpdated";
    private static final String colulu_Id = "_id";
    private static final String colulu_GroupIdF = "GroupIdF";
    private static final String colulu_ItemName = "ItemName";
    private static final String colulu_StartDate = "StartDate";
    private static final String colulu_EndDate = "EndDate";
    private static final String colulu_LastUpdated = "LastUpdated";

    private static final String reminderSettingTable = "ReminderSetting";

    private static final String lastServerVersionTable = "lastSetverVersion";

    private static final String mealrecordTable = "ml_MealRecord";
    private static final String meallimitTable = "mll_MealLimit";
    private static final String mealtypeTable = "mt_MealType";
    private static final String foodtypeTable = "ft_FoodType";
    private static final String foodcalorieTable = "fc_FoodCalorie";
    private static final String sixcategoryoffoodTable = "scf_SixCategoryOfFood";
    private static final String sportrecordTable = "sp_SportRecord";
    private static final String sportconfigTable = "sp_SportConfig";
    private static final String sportclassTable = "sc_SportClass";
    private static final String sportitemTable = "si_SportItem";
    private static final String outlineTable = "ol_OutLine";
    private static final String picTable = "pc_Pic";
    private static final String mealCalorieTable = "MealCalorieData";
    private static final String commentTable = "CommentData";
    private static final String heartRateTable = "HeartRate";
    private static final String heartRateTempTable = "HeartRateTemp";

    /**
     * The weight table and its column names are public, so code outside this class builds SQL with
     * them. Renaming one changes every such query.
     */
    public static final String weightTable = "wgt_Weight";
    public static final String colwgt_WeightRecordId = "wgt_WeightRecordId";
    public static final String colwgt_UserId = "wgt_UserId";
    public static final String colwgt_MacAddress = "wgt_MacAddress";
    public static final String colwgt_DeviceType = "wgt_DeviceType";
    public static final String colwgt_Date = "wgt_Date";
    public static final String colwgt_AutoMeasure = "wgt_AutoMeasure";
    public static final String colwgt_ServerId = "wgt_ServerId";
    public static final String colwgt_UpdateFlag = "wgt_UpdateFlag";
    public static final String colwgt_LastUpdate = "wgt_LastUpdate";
    public static final String colwgt_Status = "wgt_Status";
    public static final String colwgt_Weight = "wgt_Weight";
    public static final String colwgt_MuscleRate = "wgt_MuscleRate";
    public static final String colwgt_BMI = "wgt_BMI";
    public static final String colwgt_BodyFat = "wgt_BodyFat";
    public static final String colwgt_Buttock = "wgt_Buttock";
    public static final String colwgt_WaistLine = "wgt_WaistLine";
    public static final String colwgt_Water = "wgt_Water";
    public static final String colwgt_Impedance = "wgt_Impedance";
    public static final String colwgt_BMR = "wgt_BMR";
    public static final String colwgt_Protein = "wgt_Protein";
    public static final String colwgt_BodyFatWeight = "wgt_BodyFatWeight";
    public static final String colwgt_VisceralFat = "wgt_VisceralFat";
    public static final String colwgt_MetabolismPower = "wgt_MetabolismPower";
    public static final String colwgt_Muscle = "wgt_Muscle";
    public static final String colwgt_Bone = "wgt_Bone";
    public static final String colwgt_PhysicalAge = "wgt_PhysicalAge";

    /**
     * Lets a caller choose the file name and version. A null factory gives the default cursor
     * type.
     */
    public DatabaseHelper(Context ctx, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        super(ctx, dbName, factory, version);
    }

    public DatabaseHelper(Context ctx) {
        // SQLiteOpenHelper compares this version with the one stored in the file. A missing file
        // runs onCreate, and a lower stored version runs the upgrade path instead. A schema change
        // needs this number raised, and onCreate must then build the same schema an upgraded
        // install ends with.
        super(ctx, "SoHappyDB.db", null, 39);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createUserTable(database);
        // Runs after createUserTable because it alters u_User. The later u_User alters follow in
        // version order for the same reason.
        alterBirthdayAndGenderInUserTableV14(database);
        alterUserTableV25(database);
        alterUserTableV28(database);
        alterUserTableV33(database);
        alterUserTableV34(database);
        alterUserTableV38(database);
        createWeightTable(database);
        createBasicWeightTable(database);
        createMealRecordTable(database);
        createMealLimitTable(database);
        // Meal windows are zero-padded HH:mm strings, and each end is the last minute of its
        // window; for example, 05:59 is followed by 06:00. Type "0" gets two rows, 00:00-05:59 and
        // 20:00-23:59, so that type covers 20:00 through 05:59 across midnight. The hours
        // 08:00-10:59 and 13:00-16:59 fall in no row.
        insertMealLimit(database, "0", "00:00", "05:59");
        insertMealLimit(database, "0", "20:00", "23:59");
        insertMealLimit(database, "1", "06:00", "07:59");
        insertMealLimit(database, "2", "11:00", "12:59");
        insertMealLimit(database, "3", "17:00", "19:59");
        createMealTypeTable(database);
        // Each meal type row holds a display name and two icon paths. Like the meal limits above,
        // these rows are written only when the database file is first created. Editing them here
        // changes new installs only, never databases that already exist.
        insertMealType(database, "早餐", "img/icon_food1_l.png", "img/icon_food1_i.png");
        insertMealType(database, "午餐", "img/icon_food2_l.png", "img/icon_food2_i.png");
        insertMealType(database, "晚餐 ", "img/icon_food3_l.png", "img/icon_food3_i.png");
        insertMealType(database, "含糖飲料", "img/icon_food4_l.png", "img/icon_food4_i.png");
        insertMealType(database, "點心", "img/icon_food5_l.png", "img/icon_food5_i.png");
        createFoodTypeTable(database);
        createFoodCalorieTable(database);
        createSixCategoryOfFoodTable(database);
        // The fk_sportuser_userid trigger created right after this call names both sp_SportRecord
        // and u_User, so both tables must already exist. u_User is built at the top of onCreate.
        // The trigger also aborts an insert whose sp_User is NULL, because the equality lookup
        // then matches no row and the subquery yields NULL.
        createSportRecordTable(database);
        // Rejects sport records whose user does not exist in u_User.
        database.execSQL("CREATE TRIGGER fk_sportuser_userid "
                + " BEFORE INSERT " + " ON sp_SportRecord" + " FOR EACH ROW"
                + " BEGIN" + " SELECT CASE"
                + " WHEN ((SELECT u_UserId FROM u_User WHERE u_UserId = new.sp_User ) IS NULL)"
                + " THEN RAISE (ABORT, 'Foreign Key Violation')"
                + " END;" + " END;");
        createSportConfigTable(database);
        createSportClassTable(database);
        // Sport class seed data runs base set first, then the V6 additions. A new seed set that
        // extends earlier rows has to go after them.
        insertSportClassInitialData(database);
        insertSportClassInitialDataV6(database);
        createSportItemTable(database);
        // Sport items follow the same order: base set, then V5, then V6.
        insertSportItemInitialData(database);
        insertSportItemInitialDataV5(database);
        insertSportItemInitialDataV6(database);
        createOutlineTable(database);
        createPicTable(database);
        createC2DMTable(database);
        // Both inserts need the C2DM table from the line above, so they stay after it.
        InsertC2DMRingtoneSelectedIndex(database, "0"); // Add Ringtone index record.
        InsertC2DMRingtoneActive(database, "Y"); // Add Ringtone active record.
        createBPRecordTable(database);
        createGLURecordTable(database);
        createConcernListTable(database);
        createSleepTableV9(database);
        // Alters the Sleep table, so it must come after createSleepTableV9.
        alterAwakeInSleepTableV15(database);
        // Sleep temporary table. SportRecord temp table.
        createSleepTempTableV11(database);
        createA5SleepTempTableV15(database);
        createSportRecordTempTableV11(database);
        // Add Calorie adjust table.
        createMealCalorieDataTable(database);
        // Add CommentDataTable.
        createCommentDataTable(database);
        // UrgeMessageInfo
        createUrgeMessageInfoTable(database);
        createUrgeMessageReplyInfoTable(database);
        // UrgePartnerInfo
        createUrgePartnerInfoTable(database);
        // These alters change UrgePartnerInfo and must follow its create call. The same rule holds
        // for the FriendProfile, UrgeGroupInfo and StepRank alters below.
        alterJoinStateInUrgePartnerInfoTableV13(database);
        alterBpBgReachedRateInUrgePartnerInfoTableV18(database);
        // UrgeFriendProfile
        createUrgeFriendProfileTable(database);
        alterJoinStateInFriendProfileTableV13(database);
        // UrgeGroupInfo
        createUrgeGroupInfoTable(database);
        alterJoinStateMemberCountInUrgeGroupInfoTableV13(database);
        // StepRank
        createStepRankTable(database);
        alterJoinStateInStepRankTableV13(database);
        // UrgeLastUpdated
        createLastUpdatedTableV13(database);
        createHeartRateTableV15(database);
        createCallReminderTableV17(database);
        createAlarmClockTableV17(database);
        createReminderSettingTableV18(database);
        createLastServerVersionTable(database);
        createScreenModeTableV22(database);
        createMessageReminderTableV22(database);
        createWearingStyleTableV22(database);
        createHeartRateEnTableV22(database);
        createSedentaryReminderTableV22(database);
        // Add Table: PointsRecord、PointsRule、PointInfo、PointEXPInfo、PrefixInfo.
        createPointsRecordTable(database);
        createPointsRuleTable(database);
        createPointInfoTable(database);
        createPointEXPInfoTable(database);
        createPrefixInfoTable(database);
        createWeekCommentTableV28(database);
        createNurseQATableV28(database);
        createNurseQATempTableV29(database);
        createOximeterRecordTableV32(database);
        createSleepResultRecordTimeTempTable(database);
        createSMSResultTable(database);
        createSMSVerificationTable(database);
        createWghLanguagesTable(database);
        createSMSErrCodeTransTable(database);
        createMemberMemberPlanTable(database);
    }

}
