package tw.com.meldarix.wghserieslibrary.database;

import android.database.sqlite.SQLiteOpenHelper;

// Constant names for the database file, its tables and their columns, used by the SQLite helper.
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	/**
	 * SQLiteOpenHelper opens or creates this file in the app's database directory. Renaming it
	 * starts a new empty database, and the existing data stays behind in the old file.
	 */
	private static final String DATABASE_NAME = "SoHappyDB.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file each time
	 * the file is opened. A higher number runs onUpgrade, and a lower one runs onDowngrade, which
	 * by default throws SQLiteException. So the number may only go up. Any change to a table or
	 * column name below also needs a bump and a migration, or existing installs keep their old
	 * schema.
	 */
	private static final int DATABASE_VERSION = 39;
	
	/**
	 * SQL uses the string values, not the constant names. These strings are already part of the
	 * schema of installed databases. Changing one without a migration makes queries against old
	 * files fail with "no such column" or "no such table".
	 */
	private static final String alarmClockTable = "AlarmClock";
	private static final String MessageReminderTable = "MessageReminder";
	private static final String ScreenModeTable = "ScreenMode";
	private static final String WearingStyleTable = "WearingStyle";
	private static final String SedentaryReminderTable = "SedentaryReminder";
	private static final String colclock_Id = "clock_Id";
	private static final String colclock_IsOpen = "clock_IsOpen";
	private static final String colclock_Hour = "clock_Hour";
	private static final String colclock_Minute = "clock_Minute";
	private static final String colclock_Weeks = "clock_Weeks";
	private static final String colclock_ShockTime = "clock_ShockTime";
	private static final String colclock_Number = "clock_Number";
	private static final String colclock_Uploaded = "clock_Uploaded";
	private static final String colreminder_Id = "reminder_Id";
	private static final String colreminder_IsOpen = "reminder_IsOpen";
	private static final String colreminder_Uploaded = "reminder_Uploaded";
	private static final String colMessageReminder_Id = "MessageReminder_Id";
	private static final String colMessageReminder_IsOpen = "MessageReminder_IsOpen";
	private static final String colMessageReminder_Uploaded = "MessageReminder_Uploaded";
	private static final String colScreenMode_Id = "ScreenMode_Id";
	private static final String colScreenMode_IsOpen = "ScreenMode_IsOpen";
	private static final String colScreenMode_Uploaded = "ScreenMode_Uploaded";
	private static final String colWearingStyle_Id = "WearingStyle_Id";
	private static final String colWearingStyle_IsOpen = "WearingStyle_IsOpen";
	private static final String colWearingStyle_Uploaded = "WearingStyle_Uploaded";

	private static final String colSedentaryReminder_Id = "SedentaryReminder_Id";
	private static final String colSedentaryReminder_StartTime = "SedentaryReminder_StartTime";
	private static final String colSedentaryReminder_EndTime = "SedentaryReminder_EndTime";
	private static final String colSedentaryReminder_Interval = "SedentaryReminder_Interval";
	private static final String colSedentaryReminder_ShockTime = "SedentaryReminder_ShockTime";
	private static final String colSedentaryReminder_Weeks = "SedentaryReminder_Weeks";
	private static final String colSedentaryReminder_IsOpen = "SedentaryReminder_IsOpen";
	private static final String colSedentaryReminder_Uploaded = "SedentaryReminder_Uploaded";
	
	private static final String colu_DisplayName = "u_DisplayName";
	private static final String colu_IsLogin = "u_IsLogin";
	private static final String colu_Email = "u_Email";
	private static final String colu_NowWeight = "u_NowWeight";
	private static final String colu_NowHeight = "u_NowHeight";
	private static final String colu_Gender = "u_Gender";
	private static final String colu_Birthday = "u_Birthday";
	private static final String colu_HasGroup = "u_HasGroup";
	//BP
	public static final String BPTable = "Blood_Pressure";
	/**
	 * The BP and glucose names are public so other classes can build their own queries. The
	 * private names can only be used inside this class.
	 */
	public static final String colbp_BPRecordId = "bp_BPRecordId";
	public static final String colbp_UserId = "bp_UserId";
	public static final String colbp_UserName = "bp_UserName";
	public static final String colbp_MacAddress = "bp_MacAddress";
	public static final String colbp_sbp = "bp_sbp";
	public static final String colbp_dbp = "bp_dbp";
	public static final String colbp_pulse = "bp_pulse";
	public static final String colbp_autoMeasure = "bp_autoMeasure";
	public static final String colbp_TextRemark = "bp_TextRemark";
	public static final String colbp_Status = "bp_Status";
	public static final String colbp_DeviceType = "bp_DeviceType";
	public static final String colbp_Date = "bp_Date";
	public static final String colbp_LastUpdate = "bp_LastUpdate";
	public static final String colbp_IRPDFlag = "bp_IRPDFlag";
	public static final String colbp_AVI = "bp_AVI";
	public static final String colbp_API = "bp_API";
	public static final String colbp_ServerId = "bp_ServerId";
	public static final String colbp_UpdateFlag = "bp_UpdateFlag";
	//Glu
	public static final String GLUTable = "Blood_Glucose";
	public static final String colglu_GLURecordId = "glu_GLURecordId";
	public static final String colglu_UserId = "glu_UserId";
	public static final String colglu_MacAddress = "glu_MacAddress";
	public static final String colglu_glu = "glu_glu";
	public static final String colglu_measureperiod = "glu_measureperiod";
	public static final String colglu_autoMeasure = "glu_autoMeasure";
	public static final String colglu_TextRemark = "glu_TextRemark";
	public static final String colglu_Status = "glu_Status";
	public static final String colglu_DeviceType = "glu_DeviceType";
	public static final String colglu_Date = "glu_Date";
	public static final String colglu_LastUpdate = "glu_LastUpdate";
	public static final String colglu_ServerId = "glu_ServerId";
	public static final String colglu_UpdateFlag = "glu_UpdateFlag";
	//Oximeter
	private static final String OximeterRecordTable = "OximeterRecord";
	/**
	 * "_id" is the column name that CursorAdapter and related Android cursor helpers require to be
	 * present in a cursor.
	 */
	private static final String Oximeter_id = "_id";
	private static final String Oximeter_recordTime = "recordTime";
	private static final String Oximeter_heartRate = "heartRate";
	private static final String Oximeter_mac = "mac";
	private static final String Oximeter_userID = "userID";
	private static final String Oximeter_serverID = "serverID";
	private static final String Oximeter_spo2 = "Spo2";
	private static final String Oximeter_memo = "memo";
	private static final String Oximeter_deviceType = "deviceType";
	private static final String Oximeter_version = "version";
	private static final String Oximeter_status = "status";
	//Concern
	private static final String CONTable = "Concern_List";
	private static final String colcon_Id = "con_Id";
	private static final String colcon_UserId = "con_UserId";
	private static final String colcon_BsDay = "con_BsDay";//血糖天數
	private static final String colcon_BsDayFlag = "con_BsDayFlag";//血糖天數提醒開關
	private static final String colcon_BsHighFlag = "con_BsHighFlag";//血糖太高
	private static final String colcon_BsMeassureFlag = "con_BsMeassureFlag";//血糖超久沒量測
	private static final String colcon_BpDay = "con_BpDay";//血壓天數
	private static final String colcon_BpDayFlag = "con_BpDayFlag";//血壓天數提醒開關
	private static final String colcon_BpHighFlag = "con_BpHighFlag";//血壓太高
	private static final String colcon_BpMeassureFlag = "con_BpMeassureFlag";//血壓超久沒量測
  private static final String colcon_Email1 = "con_Email1";//E-mail1
	private static final String colcon_EmailFlag1 = "con_EmailFlag1";//E-mail1flag
  private static final String colcon_Email2 = "con_Email2";//E-mail2
	private static final String colcon_EmailFlag2 = "con_EmailFlag2";//E-mail2 flag
	private static final String colcon_Phone1 = "con_Phone1";//電話1
	private static final String colcon_PhoneFlag1 = "con_PhoneFlag1";//電話1 flag
	private static final String colcon_Phone2 = "con_Phone2";//電話2
	private static final String colcon_PhoneFlag2 = "con_PhoneFlag2";//電話2 flag
	//MealRecord
	private static final String colml_ServerId = "ml_ServerId";
	private static final String colml_MealDate = "ml_MealDate";
	private static final String colml_Memo = "ml_Memo";
	private static final String colml_MealType = "ml_MealType";
	private static final String colml_User = "ml_User";
	private static final String colml_MealTime = "ml_MealTime";
	private static final String colml_Img1 = "ml_Img1";
	private static final String colml_Img2 = "ml_Img2";
	private static final String colml_Img3 = "ml_Img3";
	private static final String colml_Img4 = "ml_Img4";
	private static final String colml_Img5 = "ml_Img5";
	private static final String colml_Img6 = "ml_Img6";
	private static final String colml_Img7 = "ml_Img7";
	private static final String colml_Img8 = "ml_Img8";
	private static final String colml_Img9 = "ml_Img9";
	/**
	 * "HEAT" differs from colmc_Heat's "Heat" only in case. SQLite compares identifiers without
	 * regard to case, so the two are the same name. That only matters if both ever sit in one
	 * table or one result.
	 */
	private static final String colml_heat= "HEAT";
	private static final String colml_commentId = "CommentID";
	private static final String colml_MealFoodDataBase = "ml_MealFoodDataBase";
	private static final String colml_MealRecordId = "ml_MealRecordId";
	private static final String colml_MealUpdateDate = "ml_MealUpdateDate";
	private static final String colml_UpdateFlag = "ml_UpdateFlag";
	//SportRecord
	private static final String colsp_TextRemark = "sp_TextRemark";
	private static final String colsp_SportTypeName = "sp_SportTypeName";
	private static final String colsp_RunMinutes = "sp_RunMinutes";
	private static final String colsp_Calorie = "sp_Calorie";
	private static final String colsp_distance = "sp_distance";
	private static final String colsp_footsteps = "sp_footsteps";
	private static final String colsp_User = "sp_User";
	private static final String colsp_RecordTime = "sp_RecordTime";
	private static final String colsp_Img1 = "sp_Img1";
	private static final String colsp_Img2 = "sp_Img2";
	private static final String colsp_Img3 = "sp_Img3";
	private static final String colsp_Img4 = "sp_Img4";
	private static final String colsp_Img5 = "sp_Img5";
	private static final String colsp_Img6 = "sp_Img6";
	private static final String colsp_Img7 = "sp_Img7";
	private static final String colsp_Img8 = "sp_Img8";
	private static final String colsp_Img9 = "sp_Img9";
	private static final String colsp_ServerId = "sp_ServerId";
	private static final String colsp_SportType = "sp_SportType";
	private static final String colsp_SportRecordId = "sp_SportRecordId";
	private static final String colsp_UpdateFlag = "sp_UpdateFlag";	
	private static final String colsp_automeasure = "sp_automeasure";
	//TargetSport
	private static final String colspc_SportConfigId = "spc_SportConfigId";
	private static final String colspc_User = "spc_User";
	private static final String colspc_ConfigTime ="spc_ConfigTime";
	private static final String colspc_RemindStartTime ="spc_RemindStartTime";
	private static final String colspc_RemindEndTime ="spc_RemindEndTime";
	private static final String colspc_RemindInterval = "spc_RemindInterval";
	private static final String colspc_RemindShock ="spc_RemindShock";
	/**
	 * The column name is this value exactly as written, and it does not match the constant's name
	 * letter for letter. Queries must go through the constant rather than a retyped column name.
	 */
	private static final String colspc_RemindLED ="spc_RemindlLED";
	private static final String colspc_TargetFootSteps = "spc_TargetFootSteps"; 
	private static final String colspc_SuccessiveMeasure = "spc_SuccessiveMeasure";
	//footcoin
	private static final String coexp_Id = "_Id";
	private static final String coexp_EXPDate = "EXPDate";
	private static final String coexp_Points = "Points";
	//goldcoin
	private static final String colpi_Id = "_Id";
	/**
	 * This holds the same value as Oximeter_recordTime, and colpi_serverID matches
	 * Oximeter_serverID. Joins over these tables must qualify the columns with the table name.
	 */
	private static final String colpi_RecordTime = "recordTime";
	private static final String colpi_RuleID = "ruleID";
	private static final String colpi_TypeID = "typeID";
	private static final String colpi_serverID = "serverID";
	private static final String colpi_Point = "point";
	private static final String colpi_PurchaseOrderNumber = "purchaseOrderNumber";
	/**
	 * This holds the same value as coexp_EXPDate, so the two constants name the same column
	 * wherever both tables share a query.
	 */
	private static final String colpi_EXPDate = "EXPDate";
	private static final String colpi_VersionCol = "versionCol";
	//points record
	private static final String colpr_Id = "pr_Id";
	private static final String colpr_UserId = "pr_UserId";
	private static final String colpr_Date = "pr_Date";
	private static final String colpr_Points = "pr_Points";
	private static final String colpr_Redeem = "pr_Redeem";
	private static final String colpr_Reward = "pr_Reward";
	private static final String colpr_RuleID = "pr_RuleID";
	private static final String colpr_TypeID = "pr_TypeID";
	//points rule
	private static final String colpri_Id = "_Id";
	private static final String colpri_Language = "language";
	private static final String colpri_RuleDesc = "ruleDesc";
	private static final String colpri_RuleID = "ruleID";
	private static final String colpri_UpdateTime = "updateTime";
	
	private static final String colu_NoPrefixName = "colu_NoPrefixName";
	//SMSErrCode
	public static final String SMSErrCodeTransTable = "SMSErrCodeTrans";
	//SMS
	public static final String SMSResultTable = "SMSResult";
	//SMSVerificationTable
	public static final String SMSVerificationTable = "SMSVerification";
	//Online Help for ME
	public static final String HtmlTagMe = "ol_MeHtml";
	/**
	 * Each HtmlTag constant holds the same value as one of the colol_ columns below. Either
	 * constant reaches the same column, so changing one value without the other points them at
	 * different columns.
	 */
	public static final String HtmlTagMeAward = "ol_MeAwardHtml";
	//Online Help for Sport
	public static final String HtmlTagSport = "ol_SportHtml";
	//Online Help for Diet
	public static final String HtmlTagMeal = "ol_MealHtml";
	//Online Help for Weight
	public static final String HtmlTagWeight = "ol_WeightHtml";
	
	public static final String WghLanguagesTable = "WghLanguages";
	//ReminderTable
	private static final String callReminderTable = "CallReminder";
	private static final String colReminderId = "ReminderId";
	private static final String colType = "Type";
	private static final String colTimes = "Times";
	private static final String colUploaded = "Uploaded";
	//Ranking
	private static final String colsr_Id = "_id"; 
	private static final String colsr_Steps = "Steps"; 
	private static final String colsr_StartDate = "StartDate";
	private static final String colsr_EndDate = "EndDate";
	private static final String colsr_GroupIdF = "GroupIdF";
	private static final String colsr_UserName = "UserName";
	private static final String colsr_JoinState = "JoinState";
	private static final String colsr_LastUpdated = "LastUpdated";
	//weightbasic
	private static final String colbw_Id = "bw_Id";
	private static final String basicweightTable = "bw_BasicWeight";
	private static final String colbw_UserId = "bw_UserId";
	private static final String colbw_Weight = "bw_Weight";
	private static final String colbw_BodyFat = "bw_BodyFat";
	private static final String colbw_WaistLine = "bw_WaistLine";
	private static final String colbw_Buttock = "bw_Buttock";
	private static final String colbw_Target = "bw_Target";
	//Message
	private static final String colc_CommentId= "CommentId";
	private static final String colc_ServerId= "ServerId";
	private static final String colc_Content= "Content";
	private static final String colc_Comment = "Comment";
	private static final String colc_DisplayName = "DisplayName";
	private static final String colc_DetailDietIdList = "DetailDietIdList";
	private static final String colc_CommentDate = "CommentDate";
	//MealCalories
	private static final String colmc_CalorieId= "CalorieId";
	private static final String colmc_MealId= "MealId";
	private static final String colmc_Vegetables = "Vegetables";
	private static final String colmc_Fruits = "Fruits";
	private static final String colmc_ProteinMid = "ProteinMid";
	private static final String colmc_ProteinHigh = "ProteinHigh";
	private static final String colmc_ProteinLow = "ProteinLow";
	private static final String colmc_MilkFull= "MilkFull";
	private static final String colmc_MilkSkim= "MilkSkim";
	private static final String colmc_MilkLow= "MilkLow";
	private static final String colmc_Oil= "Oil";
	private static final String colmc_Sugar= "Sugar";
	private static final String colmc_MainFood= "MainFood";
	private static final String colmc_Feedback= "Feedback";
	private static final String colmc_Heat= "Heat";
	//MealLimit
	private static final String colmll_MealType = "mll_MealType";
	private static final String colmll_MealLimitId = "mll_MealLimitId";
	private static final String colmll_BeginTime = "mll_BeginTime";
	private static final String colmll_EndTime = "mll_EndTime";
	//SixCategoryOfFood
	private static final String colscf_SixCategoryOfFoodId = "scf_SixCategoryOfFoodId";
	private static final String colscf_Category1 = "scf_Category1";
	private static final String colscf_Category2 = "scf_Category2";
	private static final String colscf_Category3 = "scf_Category3";
	private static final String colscf_Category4 = "scf_Category4";
	private static final String colscf_Category5 = "scf_Category5";
	private static final String colscf_Category6 = "scf_Category6";
	private static final String colscf_Calories = "scf_Calories";
	//FoodType
	private static final String colft_FoodTypeId = "ft_FoodTypeId";
	private static final String colft_Name = "ft_Name";
	private static final String colft_Icon = "ft_Icon";
	//FoodCalorie
	private static final String colfc_FoodCalorieId = "fc_FoodCalorieId";
	private static final String colfc_FoodTypeId = "fc_FoodTypeId";
	private static final String colfc_FoodName = "fc_FoodName";
	private static final String colfc_UnitCount = "fc_UnitCount";
	private static final String colfc_UnitName = "fc_UnitName";
	private static final String colfc_CalorieValue = "fc_CalorieValue";
	private static final String colfc_CalorieUnit = "fc_CalorieUnit";
	//MealType
	private static final String colmt_MealTypeId = "mt_MealTypeId";
	private static final String colmt_Name = "mt_Name";
	private static final String colmt_IconLegal = "mt_IconLegal";
	private static final String colmt_IconIllegal = "mt_IconIllegal";
	//publicclass
	private static final String colpc_Id = "pc_Id";
	private static final String colpc_Name = "pc_Name";
	private static final String colpc_Picture= "pc_Picture";
	private static final String colpc_UserName= "pc_UserName";
	//sportClass
	private static final String colsc_SportClassId = "sc_SportClassId";
	private static final String colsc_ClassId = "sc_ClassId";
	private static final String colsc_ClassName = "sc_ClassName";
	private static final String colsc_ClassOrder = "sc_ClassOrder";
	//sportItem
	private static final String colsi_SportItemId = "si_SportItemId";
	private static final String colsi_ClassId = "si_ClassId";
	private static final String colsi_ItemId = "si_ItemId";
	private static final String colsi_ItemName = "si_ItemName";
	private static final String colsi_ItemImg = "si_ItemImg";
	private static final String colsi_ItemOrder = "si_ItemOrder";
	private static final String colsi_Cofficient = "si_Cofficient";
	
	//Online Help for ME
	private static final String colol_MeHtml= "ol_MeHtml";
	private static final String colol_SportHtml= "ol_SportHtml";
	private static final String colol_MealHtml= "ol_MealHtml";
	private static final String colol_WeightHtml= "ol_WeightHtml";
	private static final String colol_MeAwardHtml= "ol_MeAwardHtml";
	private static final String colol_Id= "ol_Id";
	private static final String colol_UserId= "ol_UserId";
	
	private static final String colheartrate_Id = "heartrate_Id";
	private static final String colheartrate_UserId = "heartrate_UserId";
	private static final String colheartrate_Date = "heartrate_Date";
	private static final String colheartrate_ValueArray = "heartrate_ValueArray";
	private static final String colheartrate_UploadFlag = "heartrate_UploadFlag";
	private static final String colheartrate_ServerId = "heartrate_ServerId";
	private static final String colheartrate_LastUpdate = "heartrate_LastUpdate";
	
	/**
	 * Every temp name carries a temp_ infix, so none matches its counterpart in the heartrate_
	 * group. A query reading both groups therefore gets no duplicate column names.
	 */
	private static final String colheartrate_temp_Id = "heartrate_temp_Id";
	private static final String colheartrate_temp_UserId = "heartrate_temp_UserId";
	private static final String colheartrate_temp_Date = "heartrate_temp_Date";
	private static final String colheartrate_temp_ValueArray = "heartrate_temp_ValueArray";
	private static final String colheartrate_temp_UploadFlag = "heartrate_temp_UploadFlag";
	private static final String colheartrate_temp_ServerId = "heartrate_temp_ServerId";
	private static final String colheartrate_temp_LastUpdate = "heartrate_temp_LastUpdate";
	
	private static final String HeartRateEnTable = "HeartRateEn";
	private static final String colHeartRateEn_Id = "HeartRateEn_Id";
	private static final String colHeartRateEn_IsOpen = "HeartRateEn_IsOpen";
	private static final String colHeartRateEn_Uploaded = "HeartRateEn_Uploaded";
	
	private static final String C2DMTable = "cm_C2DM";
	private static final String colcm_RegId ="cm_RegId";
	private static final String colcm_RingtoneActive ="cm_RingtoneActive";
	private static final String colcm_RingtoneSelectedIndex ="cm_RingtoneSelectedIndex";
	private static final String colcm_RingtoneUri ="cm_RingtoneUri";
	
	private static final String A5sleepTempTable = "A5SleepTemp";
	
	private static final String colsleep_SleepId = "sleep_SleepId";
	private static final String colsleep_Time = "sleep_Time";
	private static final String colsleep_SleepUTC = "sleep_SleepUTC";
	private static final String colsleep_Status = "sleep_Status";
	private static final String colsleep_Steps = "sleep_Steps";
	private static final String colsleep_StartTime = "sleep_StartTime";
	private static final String colsleep_EndTime = "sleep_EndTime";
	private static final String colsleep_LightSleepMinutes = "sleep_LightSleepMinutes";
	private static final String colsleep_DeepSleepMinutes = "sleep_DeepSleepMinutes";
	private static final String colsleep_AwakeSleepMinutes = "sleep_AwakeSleepMinutes";
	private static final String colsleep_SleepArray = "sleep_SleepArray";
	private static final String colsleep_IntensityLevel = "sleep_IntensityLevel";
	private static final String colsleep_SleepRawData = "sleep_SleepRawData";
	private static final String colsleep_ServerId = "sleep_ServerId";
	private static final String colsleep_UserId = "sleep_UserId";
	private static final String colsleep_UploadFlag = "sleep_UploadFlag";

	//member plan
	public static final String MemberPlanTable = "MemberPlan";

	/**
	 * The MemberPlan columns carry no table prefix, unlike most groups here. Names such as
	 * "UserId" and "Height" can clash with columns of the same name in another table. Qualify them
	 * with MemberPlanTable in any join.
	 */
	public static final String MemberPlan_RowId = "RowId";
	public static final String MemberPlan_PlanId = "PlanId";
	public static final String MemberPlan_UserId = "UserId";
	public static final String MemberPlan_InitialWeight = "InitialWeight";
	public static final String MemberPlan_TargetWeight = "TargetWeight";
	public static final String MemberPlan_InitialBodyFat = "InitialBodyFat";
	public static final String MemberPlan_TargetBodyFat = "TargetBodyFat";
	public static final String MemberPlan_InitialWaist = "InitialWaist";
	public static final String MemberPlan_TargetWaist = "TargetWaist";
	public static final String MemberPlan_InitialHip = "InitialHip";
	public static final String MemberPlan_TargetHip = "TargetHip";
	public static final String MemberPlan_BreakfastStart = "BreakfastStart";
	public static final String MemberPlan_BreakfastEnd = "BreakfastEnd";
	public static final String MemberPlan_LunchStart = "LunchStart";
	public static final String MemberPlan_LunchEnd = "LunchEnd";
	public static final String MemberPlan_DinnerStart = "DinnerStart";
	public static final String MemberPlan_DinnerEnd = "DinnerEnd";
	public static final String MemberPlan_ForbiddenStart = "ForbiddenStart";
	public static final String MemberPlan_ForbiddenEnd = "ForbiddenEnd";
	public static final String MemberPlan_PlanStartDate = "PlanStartDate";
	public static final String MemberPlan_PlanFinishDate = "PlanFinishDate";
	public static final String MemberPlan_Male = "Male";
	public static final String MemberPlan_Age = "Age";
	public static final String MemberPlan_Height = "Height";
	public static final String MemberPlan_ReducedCalorie = "ReducedCalorie";
	public static final String MemberPlan_WorkLoad = "WorkLoad";
	public static final String MemberPlan_ExerciseTimes = "ExerciseTimes";
	public static final String MemberPlan_ExerciseMinutes = "ExerciseMinutes";
	
	//Lock for Database
	public static final String DB_LOCK = "DB_LOCK";

}
