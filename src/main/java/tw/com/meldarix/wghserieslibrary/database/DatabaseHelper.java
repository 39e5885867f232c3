package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;
import tw.com.meldarix.wghserieslibrary.entity.CommentData;
import tw.com.meldarix.wghserieslibrary.entity.FoodCalorie;
import tw.com.meldarix.wghserieslibrary.entity.FoodType;
import tw.com.meldarix.wghserieslibrary.entity.GSH420SleepDataInfo;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.MealCalorieData;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;
import tw.com.meldarix.wghserieslibrary.entity.MessageInfo;
import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;
import tw.com.meldarix.wghserieslibrary.entity.OximeterData;
import tw.com.meldarix.wghserieslibrary.entity.Pedometer_Object;
import tw.com.meldarix.wghserieslibrary.entity.PointInfo;
import tw.com.meldarix.wghserieslibrary.entity.PointRecord;
import tw.com.meldarix.wghserieslibrary.entity.SedentaryRecord;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportClass;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportItem;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.meldarix.wghserieslibrary.entity.StepRank;
import tw.com.meldarix.wghserieslibrary.entity.SuggestionListEntity;
import tw.com.meldarix.wghserieslibrary.entity.UrgeGroup;
import tw.com.meldarix.wghserieslibrary.entity.UrgeMessageReplyInfo;
import tw.com.meldarix.wghserieslibrary.entity.UrgePartnerInfo;
import tw.com.meldarix.wghserieslibrary.entity.UrgeRecentlyMsgInfo;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.meldarix.wghserieslibrary.entity.WeekCommentEntity;

public class DatabaseHelper extends SQLiteOpenHelper {
    // Constant names for the database file, its tables and their columns, used by the SQLite helper.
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
        insertMealType(database, "晚餐", "img/icon_food3_l.png", "img/icon_food3_i.png");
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

    /**
     * SQLite helper for the app's local data. Schema changes go through onUpgrade, and u_User writes
     * are serialized on the "DB_LOCK" literal.
     */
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
            if (oldVersion >= 3) {
                // A table made by the version 3 step already has this and the later columns.
                alterIRPDFlagInBPTableV14(db);
            }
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
            // table to exist, with the ten columns it had until this version.
            if (oldVersion >= 3) {
                copyAndCreateBPRecordTableV19(db);
            }
        }

        if (newVersion >= 20 && oldVersion < 20) {
            alterWeightTableV20(db);
            createLastServerVersionTable(db);
        }

        if (newVersion >= 21 && oldVersion < 21 && oldVersion >= 3) {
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
            if (oldVersion >= 23) {
                // A table made by the version 23 step above already has both columns.
                alterPointsRecordTableV24(db);
            }
        }

        if (newVersion >= 25 && oldVersion < 25) {
            alterUserTableV25(db);
        }

        if (newVersion >= 26 && oldVersion < 26) {
            createPrefixInfoTable(db);
        }

        if (newVersion >= 27 && oldVersion < 27 && oldVersion >= 3) {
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
            // The exception is passed on, so the upgrade fails as a whole instead of going on
            // while the nested transaction rolls back.
            e.printStackTrace();
            throw e;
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

    /**
     * Helper for u_User and related tables. Every method locks on the string literal "DB_LOCK".
     * Literals are interned, so this is one monitor shared with any code in the process that locks on
     * the same literal. Reads and writes that take it run one at a time.
     */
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

    /**
     * Database manager <br>
     * Data Operation.
     */
    /**
     * Each ADD appends a nullable TEXT column, so existing rows read NULL there; SQLite rejects a
     * duplicate column name, so each of these alter steps must run only once per database.
     */
    private void alterWeightTableV7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Bone TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Muscle TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Water TEXT");
    }

    private void alterWeightTableV8(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_ServerId TEXT");
    }

    private void alterImpedanceInWeightTableV13(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Impedance TEXT");
    }

    private void alterWeightTableV16(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_BMR TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_VisceralFat TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_PhysicalAge TEXT");
    }

    private void alterWeightTableV20(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Status TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_AutoMeasure TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_MacAddress TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_DeviceType TEXT");
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_LastUpdate TEXT");
    }

    private void alterWeightTableV24(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_Protein TEXT");
    }

    /**
     * Rebuilds wgt_Weight through a temp table to get the NOT NULL wgt_UserId column and its
     * foreign key. The order matters: copy before drop, and drop before rename, or rows are lost
     * or the rename collides.
     */
    private void alterWeightTableV30(int userId, SQLiteDatabase db) {
        createTempWgtTable(db);
        insertWeightDataToTempTable(userId, db);
        db.execSQL("DROP TABLE wgt_Weight");

        db.execSQL("ALTER TABLE tempWgt RENAME TO wgt_Weight");
    }

    private void createTempWgtTable(SQLiteDatabase db) {
        // 暫時表格
        db.execSQL("DROP TABLE IF EXISTS tempWgt");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempWgt (wgt_WeightRecordId INTEGER PRIMARY KEY AUTOINCREMENT, wgt_UserId INTEGER NOT NULL, wgt_Date TEXT NOT NULL, wgt_Weight TEXT, wgt_BodyFat TEXT, wgt_WaistLine TEXT, wgt_Buttock TEXT, wgt_UpdateFlag INTEGER, wgt_Bone TEXT, wgt_Muscle TEXT, wgt_Water TEXT, wgt_ServerId TEXT, wgt_Impedance TEXT, wgt_BMR TEXT, wgt_VisceralFat TEXT, wgt_PhysicalAge TEXT, wgt_Status TEXT, wgt_AutoMeasure TEXT, wgt_MacAddress TEXT, wgt_DeviceType TEXT, wgt_LastUpdate TEXT, wgt_Protein TEXT,  FOREIGN KEY (wgt_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * INSERT ... SELECT without a column list maps by position, so this SELECT must list columns
     * in exactly the temp table's order. The source must already have every column from the V7 to
     * V24 steps. Existing wgt_WeightRecordId values are kept, and every row is assigned to userId.
     */
    private void insertWeightDataToTempTable(int userId, SQLiteDatabase db) {
        // 從wgt_weight資料表中copy到暫時資料表, 並在此補上u_userId
        db.execSQL("INSERT INTO tempWgt SELECT wgt_WeightRecordId, '" + userId
                + "', wgt_Date, wgt_Weight, wgt_BodyFat, wgt_WaistLine, wgt_Buttock, wgt_UpdateFlag, wgt_Bone, wgt_Muscle, wgt_Water, wgt_ServerId, wgt_Impedance, wgt_BMR, wgt_VisceralFat, wgt_PhysicalAge, wgt_Status, wgt_AutoMeasure, wgt_MacAddress, wgt_DeviceType, wgt_LastUpdate, wgt_Protein FROM wgt_Weight");
    }

    public void alterWeightTableV36(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_MetabolismPower TEXT");// V36新加項目
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_MuscleRate TEXT");// V36新加項目
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_BodyFatWeight TEXT");// V36新加項目
        db.execSQL("ALTER TABLE wgt_Weight ADD wgt_BMI TEXT");// V36新加項目
    }

    /**
     * Drops any existing bw_BasicWeight first, so calling this on a populated database discards
     * all its rows.
     */
    private void createBasicWeightTable(SQLiteDatabase db) {
        // 建立「bw_BasicWeight」表格
        db.execSQL("DROP TABLE IF EXISTS bw_BasicWeight"); // 清空table
        db.execSQL("CREATE TABLE bw_BasicWeight (bw_Id INTEGER PRIMARY KEY AUTOINCREMENT, bw_UserId INTEGER NOT NULL, bw_Weight TEXT NOT NULL, bw_BodyFat TEXT NOT NULL, bw_WaistLine TEXT NOT NULL, bw_Buttock TEXT NOT NULL, bw_Target TEXT NOT NULL,  FOREIGN KEY (bw_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * Rebuilds the basic weight table, assigning every row to the given user.
     */
    private void alterBasicWeightTableV30(int userId, SQLiteDatabase db) {
        // Unlike the weight rebuild, this one does not keep old ids: the copy passes NULL for
        // bw_Id, so each row gets a new id. Copy before drop, drop before rename.
        createTempBasicWeightTable(db);
        insertBasicWeightDataToTempTable(userId, db);
        db.execSQL("DROP TABLE bw_BasicWeight");
        db.execSQL("ALTER TABLE tempWgtBasic RENAME TO bw_BasicWeight");
    }

    private void createTempBasicWeightTable(SQLiteDatabase db) {
        // 暫時表格
        db.execSQL("DROP TABLE IF EXISTS tempWgtBasic");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempWgtBasic (bw_Id INTEGER PRIMARY KEY AUTOINCREMENT, bw_UserId INTEGER NOT NULL, bw_Weight TEXT NOT NULL, bw_BodyFat TEXT NOT NULL, bw_WaistLine TEXT NOT NULL, bw_Buttock TEXT NOT NULL, bw_Target TEXT NOT NULL,  FOREIGN KEY (bw_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * The user id is spliced in as quoted text such as '5'; the INTEGER affinity of bw_UserId
     * stores it as the integer 5.
     */
    private void insertBasicWeightDataToTempTable(int userId, SQLiteDatabase db) {
        // 第一欄位設為NULL,代表是AutoIncrement PK
        db.execSQL("INSERT INTO tempWgtBasic SELECT NULL, '" + userId
                + "', bw_Weight, bw_BodyFat, bw_WaistLine, bw_Buttock, bw_Target FROM bw_BasicWeight");
    }

    /**
     * All four measurement strings must be non-null, and bodyFat must parse as a float, or this
     * throws. One row is kept per user and target: insert when none matches, otherwise update
     * every matching row.
     */
    public void addBasicWeightRecord(int userId, String weight, String bodyFat, String waistLine, String buttock, String target) {
        // String literals are interned, so every method here that locks "DB_LOCK" shares one
        // monitor and database calls from this class run one at a time.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues newBWRecord = new ContentValues();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), target});
            int recordCounts = cursor.getCount();
            cursor.close();

            // "0.0" is stored as "0" so a zero reads the same whatever formatting produced it.
            if (weight.equals("0.0")) {
                weight = "0";
            }

            if (bodyFat.equals("0.0")) {
                bodyFat = "0";
            }

            if (waistLine.equals("0.0")) {
                waistLine = "0";
            }

            if (buttock.equals("0.0")) {
                buttock = "0";
            }

            // 如果是舊資料,將它的體脂肪乘回100,變成百分比資料
            if (Float.parseFloat(bodyFat) < 1) {
                float tempBodyFat = Float.parseFloat(bodyFat);
                bodyFat = String.valueOf(tempBodyFat * 100);
            }


            if (recordCounts == 0) {
                newBWRecord.put("bw_UserId", userId);
                newBWRecord.put("bw_Weight", weight);
                newBWRecord.put("bw_BodyFat", bodyFat);
                newBWRecord.put("bw_WaistLine", waistLine);
                newBWRecord.put("bw_Buttock", buttock);
                newBWRecord.put("bw_Target", target);
                db.insert("bw_BasicWeight", null, newBWRecord);
            } else if (recordCounts > 0) {
                String currentBWRecord = "UPDATE bw_BasicWeight SET bw_Weight = ?, "
                        + " bw_BodyFat = ?, "
                        + " bw_WaistLine = ?, "
                        + " bw_Buttock = ? " // 沒加上逗號
                        + " WHERE bw_UserId = ? AND bw_Target = ? ";
                db.execSQL(currentBWRecord, new String[]{weight, bodyFat, waistLine, buttock, String.valueOf(userId), target});
            }
        }
    }

    /**
     * With no matching row the caller gets seven "0" entries; with a row, four entries in the
     * order weight, body fat, waist line, buttock.
     */
    public String[] getBasicWeightRecord(int userId, String target) {
        String[] basicWeightData = {"0", "0", "0", "0", "0", "0", "0"};
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), target});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                basicWeightData = new String[]{
                        cursor.getString(cursor.getColumnIndex("bw_Weight")),
                        cursor.getString(cursor.getColumnIndex("bw_BodyFat")),
                        cursor.getString(cursor.getColumnIndex("bw_WaistLine")),
                        cursor.getString(cursor.getColumnIndex("bw_Buttock"))
                };
            }
            cursor.close();
        }
        return basicWeightData;
    }

    /**
     * Reads the row whose bw_Target is 'T'; returns null when the user has none, and uses only the
     * first row if several match.
     */
    public String getTargetWeight(int userId) {
        synchronized ("DB_LOCK") {
            String targetWeight = null;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = 'T' ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                targetWeight = cursor.getString(cursor.getColumnIndex("bw_Weight"));
            }

            cursor.close();
            return targetWeight;
        }
    }

    public String getTargetBodyFat(int userId) {
        synchronized ("DB_LOCK") {
            String targetBodyFat = null;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight WHERE bw_UserId = ? AND bw_Target = 'T' ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                targetBodyFat = cursor.getString(cursor.getColumnIndex("bw_BodyFat"));
            }

            cursor.close();
            return targetBodyFat;
        }
    }

    /**
     * True if any user has a basic weight row.
     */
    public boolean hasBasicWeightData() {
        synchronized ("DB_LOCK") {
            boolean hasBasicWeightData = false;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM bw_BasicWeight";
            Cursor cursor = db.rawQuery(sql, new String[]{});
            if (cursor.getCount() > 0) {
                hasBasicWeightData = true;
            }

            cursor.close();
            return hasBasicWeightData;
        }
    }

    private void createMealRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ml_MealRecord (ml_MealRecordId INTEGER PRIMARY KEY AUTOINCREMENT, ml_User INTEGER NOT NULL, ml_MealType TEXT, ml_MealDate TEXT, ml_MealUpdateDate TEXT, ml_MealTime TEXT, ml_Img1 BLOB, ml_Img2 BLOB, ml_Img3 BLOB, ml_Img4 BLOB, ml_Img5 BLOB, ml_Img6 BLOB, ml_Img7 BLOB, ml_Img8 BLOB, ml_Img9 BLOB, ml_Memo TEXT, ml_ServerId INTEGER, ml_MealFoodDataBase TEXT, ml_UpdateFlag INTEGER, CommentID INTEGER, HEAT NUMERIC, FOREIGN KEY (ml_User) REFERENCES u_User (u_UserId));");
    }

    private void AlterMealTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ml_MealRecord ADD ml_MealFoodDataBase TEXT");
    }

    private void AlterMealTable_V5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ml_MealRecord ADD ml_MealUpdateDate TEXT");
    }

    private void alterMealTableV10(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ml_MealRecord ADD COLUMN CommentID INTEGER");
        db.execSQL("ALTER TABLE ml_MealRecord ADD COLUMN HEAT NUMERIC");
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. A null or empty update date is
     * left out, so that column stays NULL.
     */
    public long addMealRecord(MealRecord mlRec) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("ml_User", mlRec.getUserId());
            cvMlRec.put("ml_MealType", mlRec.getMealType());
            cvMlRec.put("ml_MealDate", mlRec.getMealDate());
            cvMlRec.put("ml_MealTime", mlRec.getMealTime());
            if (mlRec.getMealUpdateDate() != null && mlRec.getMealUpdateDate().length() > 0)
                cvMlRec.put("ml_MealUpdateDate", mlRec.getMealUpdateDate());

            cvMlRec.put("ml_Img1", mlRec.getBtImg1());
            cvMlRec.put("ml_Img2", mlRec.getBtImg2());
            cvMlRec.put("ml_Img3", mlRec.getBtImg3());
            cvMlRec.put("ml_Img4", mlRec.getBtImg4());
            cvMlRec.put("ml_Img5", mlRec.getBtImg5());
            cvMlRec.put("ml_Img6", mlRec.getBtImg6());
            cvMlRec.put("ml_Img7", mlRec.getBtImg7());
            cvMlRec.put("ml_Img8", mlRec.getBtImg8());
            cvMlRec.put("ml_Img9", mlRec.getBtImg9());
            cvMlRec.put("ml_Memo", mlRec.getMemo());
            cvMlRec.put("ml_ServerId", mlRec.getServerId());
            cvMlRec.put("ml_MealFoodDataBase", mlRec.get_foodDataBase());
            cvMlRec.put("ml_UpdateFlag", mlRec.getUpdateFlag());
            cvMlRec.put("CommentID", mlRec.getCommentID());
            cvMlRec.put("HEAT", mlRec.getHeat());
            return db.insert("ml_MealRecord", null, cvMlRec);
        }
    }

    /**
     * Matches by local ml_MealRecordId and returns the number of rows changed, 0 if none. Unlike
     * addMealRecord, the update date is always written, so a null value clears it.
     */
    public int updateMealRecord(MealRecord mlRec) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("ml_User", mlRec.getUserId());
            cvMlRec.put("ml_MealType", mlRec.getMealType());
            cvMlRec.put("ml_MealDate", mlRec.getMealDate());
            cvMlRec.put("ml_MealTime", mlRec.getMealTime());
            cvMlRec.put("ml_MealUpdateDate", mlRec.getMealUpdateDate());
            cvMlRec.put("ml_Img1", mlRec.getBtImg1());
            cvMlRec.put("ml_Img2", mlRec.getBtImg2());
            cvMlRec.put("ml_Img3", mlRec.getBtImg3());
            cvMlRec.put("ml_Img4", mlRec.getBtImg4());
            cvMlRec.put("ml_Img5", mlRec.getBtImg5());
            cvMlRec.put("ml_Img6", mlRec.getBtImg6());
            cvMlRec.put("ml_Img7", mlRec.getBtImg7());
            cvMlRec.put("ml_Img8", mlRec.getBtImg8());
            cvMlRec.put("ml_Img9", mlRec.getBtImg9());
            cvMlRec.put("ml_Memo", mlRec.getMemo());
            cvMlRec.put("ml_ServerId", mlRec.getServerId());
            cvMlRec.put("ml_MealFoodDataBase", mlRec.get_foodDataBase());
            cvMlRec.put("ml_UpdateFlag", mlRec.getUpdateFlag());
            cvMlRec.put("CommentID", mlRec.getCommentID());
            cvMlRec.put("HEAT", mlRec.getHeat());

            return db.update("ml_MealRecord", cvMlRec, "ml_MealRecordId = ?", new String[]{String.valueOf(mlRec.getMealRecordId())});
        }
    }

    /**
     * Matches by server id, not local id, so it can change several rows or none.
     */
    public void updateMealCalorie(String wsMealRecordId, String calorie) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("HEAT", calorie);
            db.update("ml_MealRecord", cvMlRec, "ml_ServerId = ?", new String[]{wsMealRecordId});
        }
    }

    /**
     * The update runs only when at least one row carries this server id.
     */
    public void updateCalorieRecord(String wsMealRecordId, String calorie){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "SELECT * FROM ml_MealRecord WHERE ml_ServerId = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{wsMealRecordId});
            if (cursor.getCount() > 0) {
                ContentValues cvMlRec = new ContentValues();
                cvMlRec.put("HEAT", calorie);
                db.update("ml_MealRecord", cvMlRec, "ml_ServerId = ?", new String[]{wsMealRecordId});
            }
            cursor.close();
        }
    }

    public void updateMealCommentID(String wsMealRecordId, String CommentID) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues cvMlRec = new ContentValues();
            cvMlRec.put("CommentID", CommentID);
            db.update("ml_MealRecord", cvMlRec, "ml_ServerId = ?", new String[]{wsMealRecordId});
        }
    }

    /**
     * The cutoff is 90 days before now on the device clock. Locale.US keeps the digits ASCII.
     * Zero-padded, year-first "yyyy/MM/dd" text sorts in date order, which is what makes the
     * string comparison below work.
     */
    public void deleteAgedMealRecord() {
        // 刪除超過90天範圍且已上傳的資料
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar compCal = Calendar.getInstance();
        compCal.add(Calendar.DATE, -90);
        String date = sdf.format(compCal.getTime());

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // Only rows dated strictly before the cutoff and with ml_UpdateFlag = 1 are removed;
            // the cutoff day itself is kept.
            db.delete("ml_MealRecord", "ml_MealDate < ? AND ml_UpdateFlag = 1", new String[]{date});
        }
    }

    /**
     * Compares ml_MealDate as exact text, so mealDate must use the same format the rows were
     * stored with.
     */
    public boolean getMealTypeDuplicateResult(int userId, String mealType, String mealDate) {
        synchronized ("DB_LOCK") {
            boolean mealTypeExists = false;
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM ml_MealRecord WHERE ml_User = ? AND ml_MealType = ? AND ml_MealDate = ? ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), mealType, mealDate});

            if (cursor.getCount() > 0) {
                mealTypeExists = true;
            }
            cursor.close();
            return mealTypeExists;
        }
    }

    /**
     * Uses the same 90-day cutoff as deleteAgedMealRecord. Older rows are still returned when
     * ml_ServerId is 0 or ml_UpdateFlag is 1. Image columns are not read, so the image fields of
     * each result are null.
     */
    public MealRecord[] getMealRecordByUserId(int userId) {
        synchronized ("DB_LOCK") {
            MealRecord[] mealRecArr;

            SQLiteDatabase db = getReadableDatabase();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            Calendar compCal = Calendar.getInstance();
            compCal.add(Calendar.DATE, -90);
            String date = sdf.format(compCal.getTime());

            // 不讀取 Image1~9 欄位
            String sql = "SELECT ml_MealRecordId, ml_User, ml_MealType, ml_MealDate, ml_MealUpdateDate, ml_MealTime, ml_Memo, ml_ServerId, ml_MealFoodDataBase, ml_UpdateFlag, CommentID, HEAT FROM ml_MealRecord WHERE "
                    + "ml_User = ? "
                    + " AND ( "
                    + "ml_MealDate >= ? "
                    + " OR ml_ServerId = 0 "
                    + " OR ml_UpdateFlag = 1 "
                    + ") "
                    + " ORDER BY ml_MealDate DESC, ml_MealTime ASC ";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId), date});

            int mealRecordCount = cursor.getCount();
            mealRecArr = new MealRecord[cursor.getCount()];

            for (int i = 0; i < mealRecordCount; i++) {
                cursor.moveToPosition(i);

                // 只保留時與分
                String mMealTime;
                // Keeps only hours and minutes: "12:30:45" becomes "12:30", while "12:30" passes
                // unchanged. A NULL ml_MealTime throws here.
                if (cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":").length < 3) {
                    mMealTime = cursor.getString(cursor.getColumnIndex("ml_MealTime"));
                } else {
                    mMealTime = cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[0] + ":"
                            + cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[1];
                }

                // userId comes from the argument rather than ml_User; the WHERE clause makes them
                // equal.
                MealRecord mealRec = new MealRecord(userId,
                        cursor.getString(cursor.getColumnIndex("ml_MealType")),
                        cursor.getString(cursor.getColumnIndex("ml_MealDate")),
                        mMealTime,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        cursor.getString(cursor.getColumnIndex("ml_Memo")),
                        cursor.getInt(cursor.getColumnIndex("ml_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("ml_UpdateFlag")),
                        null,
                        cursor.getInt(cursor.getColumnIndex("CommentID")),
                        cursor.getDouble(cursor.getColumnIndex("HEAT"))
                );
                mealRec.set_foodDataBase(cursor.getString(cursor.getColumnIndex("ml_MealFoodDataBase")));
                mealRec.setMealRecordId(cursor.getInt(cursor.getColumnIndex("ml_MealRecordId")));
                mealRec.setMealUpdateDate(cursor.getString(cursor.getColumnIndex("ml_MealUpdateDate")));
                mealRecArr[i] = mealRec;
            }

            cursor.close();
            return mealRecArr;
        }
    }

    /**
     * SQLite helper for meal records, meal time limits, meal types and food types. Every public method
     * that opens the database does its work inside synchronized ("DB_LOCK").
     */
    public MealRecord getMealRecordByRecordId(int _mealRecordId) {
        MealRecord mealRecord = null;
        // Java interns string literals, so every block that locks "DB_LOCK" shares one monitor,
        // including blocks in other classes that use the same literal. Renaming the literal in one
        // place would stop that method from being serialized with the rest.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(""
                    + "SELECT ml_MealRecordId, ml_User, ml_MealType, ml_MealDate, ml_MealUpdateDate, ml_MealTime, ml_Memo, ml_ServerId, ml_MealFoodDataBase, ml_UpdateFlag, CommentID, HEAT "
                    + "FROM ml_MealRecord "
                    + "WHERE ml_MealRecordId = ?  "
                    + "LIMIT 1",
                    new String[]{
                            String.valueOf(_mealRecordId)
                    });

            // The result stays null when no row has this id.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                /** 時間格式從資料庫拿到的時候有可能是 13:30:00, 要挑出前兩個當小時 第二個當分鐘 後面不需要 */
                String[] time_array = cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":");
                String time;
                // Only a value with seconds is trimmed: "13:30:00" splits into three parts and
                // becomes "13:30". "13:30" splits into two parts and is kept as stored.
                if (time_array.length < 3)
                    time = cursor.getString(cursor.getColumnIndex("ml_MealTime"));
                else
                    time = cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[0] + ":" + cursor.getString(cursor.getColumnIndex("ml_MealTime")).split(":")[1];

                // The nine images are passed as null so the record is built without blobs. They
                // are read separately through getMealPicturesByMealRecordIdPart1 to Part3.
                mealRecord = new MealRecord(
                        cursor.getInt(cursor.getColumnIndex("ml_User")),
                        cursor.getString(cursor.getColumnIndex("ml_MealType")),
                        cursor.getString(cursor.getColumnIndex("ml_MealDate")),
                        time,
                        null, // Image1
                        null, // Image2
                        null, // Image3
                        null, // Image4
                        null, // Image5
                        null, // Image6
                        null, // Image7
                        null, // Image8
                        null, // Image9
                        cursor.getString(cursor.getColumnIndex("ml_Memo")),
                        cursor.getInt(cursor.getColumnIndex("ml_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("ml_UpdateFlag")),
                        null,
                        cursor.getInt(cursor.getColumnIndex("CommentID")),
                        cursor.getDouble(cursor.getColumnIndex("HEAT")));

                // These three fields are not constructor arguments, so they are set after
                // construction.
                mealRecord.set_foodDataBase(cursor.getString(cursor.getColumnIndex("ml_MealFoodDataBase")));
                mealRecord.setMealRecordId(cursor.getInt(cursor.getColumnIndex("ml_MealRecordId")));
                mealRecord.setMealUpdateDate(cursor.getString(cursor.getColumnIndex("ml_MealUpdateDate")));
            }

            cursor.close();
            return mealRecord;
        }
    }

    public String getMealRecordIdByServerId(String serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("ml_MealRecord",
                    new String[]{"ml_MealRecordId"},
                    "ml_ServerId = ?",
                    new String[]{serverId},
                    null, null, null);
            // Precondition: a record with this server id must exist. Only the first matching row
            // is read, and the id is returned as text.
            cursor.moveToFirst();
            String result = cursor.getString(cursor.getColumnIndex("ml_MealRecordId"));
            cursor.close();
            return result;
        }
    }

    /**
     * Delete meal record
     *
     * @param _mealRecordId
     */
    public void deleteMealRecord(int _mealRecordId) {

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();


            // Deleting an id that is not present changes nothing.
            db.delete("ml_MealRecord",
                    "ml_MealRecordId = ?",
                    new String[]{
                            _mealRecordId + ""
                    });
        }
    }

    /**
     * 依據飲食紀錄ID取得第1至3張圖片
     *
     * @param _mealRecordId
     * @return
     */
    public byte[][] getMealPicturesByMealRecordIdPart1(int _mealRecordId) {

        // Images are read three columns per query: Part1 covers ml_Img1 to ml_Img3, Part2 covers 4
        // to 6, and Part3 covers 7 to 9. A slot is null where the blob column is NULL. The record
        // id must exist.
        byte[][] result = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_MealRecordId, ml_Img1, ml_Img2, ml_Img3 "
                            + "FROM ml_MealRecord "
                            + "WHERE ml_MealRecordId = ? "
                    , new String[]{String.valueOf(_mealRecordId)});

            cursor.moveToFirst();

            result[0] = cursor.getBlob(cursor.getColumnIndex("ml_Img1"));
            result[1] = cursor.getBlob(cursor.getColumnIndex("ml_Img2"));
            result[2] = cursor.getBlob(cursor.getColumnIndex("ml_Img3"));

            cursor.close();
        }

        return result;
    }

    public byte[][] getMealPicturesByMealRecordIdPart2(int _mealRecordId) {

        byte[][] result = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_MealRecordId, ml_Img4, ml_Img5, ml_Img6 "
                            + "FROM ml_MealRecord "
                            + "WHERE ml_MealRecordId = ? "
                    , new String[]{String.valueOf(_mealRecordId)});

            cursor.moveToFirst();
            result[0] = cursor.getBlob(cursor.getColumnIndex("ml_Img4"));
            result[1] = cursor.getBlob(cursor.getColumnIndex("ml_Img5"));
            result[2] = cursor.getBlob(cursor.getColumnIndex("ml_Img6"));

            cursor.close();
        }

        return result;
    }

    public byte[][] getMealPicturesByMealRecordIdPart3(int _mealRecordId) {

        byte[][] result = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_MealRecordId, ml_Img7, ml_Img8, ml_Img9 "
                            + "FROM ml_MealRecord "
                            + "WHERE ml_MealRecordId = ? "
                    , new String[]{String.valueOf(_mealRecordId)});

            cursor.moveToFirst();
            result[0] = cursor.getBlob(cursor.getColumnIndex("ml_Img7"));
            result[1] = cursor.getBlob(cursor.getColumnIndex("ml_Img8"));
            result[2] = cursor.getBlob(cursor.getColumnIndex("ml_Img9"));

            cursor.close();
        }

        return result;
    }

    /**
     * Get All Empty Meal Calorie Ids
     *
     * @return comma-separated server ids of meal records whose calories are unknown (HEAT = -1)
     */
    public String getAllEmptyMealCalorieIds() {

        StringBuilder result = new StringBuilder();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT "
                            + "ml_ServerId "
                            + "FROM ml_MealRecord "
                            + "WHERE HEAT = -1"
                    , null);

            // With no matching rows the result is "". Otherwise each id is followed by a comma and
            // the last comma is cut off, so server ids 12 and 15 give "12,15".
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result.append(cursor.getString(0)).append(",");
                }
                result.setLength(result.length() - 1);
            }
            cursor.close();
        }

        return result.toString();
    }

    /**
     * 取得所有尚未上傳的飲食紀錄資料
     *
     * @param _userId
     * @param result0 若不為 null 則放在結果的第一筆
     */
    public MealRecord[] getNotUploadMealRecordByUserId(int _userId, MealRecord result0) {
        // A record counts as not uploaded if it has no server id yet (ml_ServerId = 0) or if
        // ml_UpdateFlag = 1.
        MealRecord[] result;

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            // The ORDER BY clause travels inside the selection text while groupBy, having and
            // orderBy stay null. Passing any of them would place its clause after this ORDER BY
            // and make the SQL invalid.
            Cursor cursor = db.query("ml_MealRecord",
                    new String[]{"*"},
                    "ml_User = ? "
                            + "AND ( "
                            + "ml_ServerId = 0 "
                            + "OR "
                            + "ml_UpdateFlag = 1 ) "
                            + "ORDER BY ml_MealDate DESC, ml_MealTime ASC",
                    new String[]{String.valueOf(_userId)},
                    null, null, null);

            int count = cursor.getCount();

            // When result0 is given, the array gets one extra slot and it goes first. For example,
            // 4 rows plus result0 give length 5, and the rows fill indexes 1 to 4.
            result = new MealRecord[result0 == null ? count : (count + 1)];

            if (null != result0)
                result[0] = result0;

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                // The user id comes from the argument, which equals ml_User by the WHERE clause.
                // Unlike getMealRecordByRecordId, ml_MealTime is passed through untrimmed, so
                // seconds may remain.
                MealRecord mealRecord = new MealRecord(
                        _userId,
                        cursor.getString(cursor.getColumnIndex("ml_MealType")),
                        cursor.getString(cursor.getColumnIndex("ml_MealDate")),
                        cursor.getString(cursor.getColumnIndex("ml_MealTime")),
                        null, // Image1
                        null, // Image2
                        null, // Image3
                        null, // Image4
                        null, // Image5
                        null, // Image6
                        null, // Image7
                        null, // Image8
                        null, // Image9
                        cursor.getString(cursor.getColumnIndex("ml_Memo")),
                        cursor.getInt(cursor.getColumnIndex("ml_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("ml_UpdateFlag")),
                        null,
                        cursor.getInt(cursor.getColumnIndex("CommentID")),
                        cursor.getDouble(cursor.getColumnIndex("HEAT")));

                mealRecord.set_foodDataBase(cursor.getString(cursor.getColumnIndex("ml_MealFoodDataBase")));
                mealRecord.setMealRecordId(cursor.getInt(cursor.getColumnIndex("ml_MealRecordId")));
                mealRecord.setMealUpdateDate(cursor.getString(cursor.getColumnIndex("ml_MealUpdateDate")));

                // Shift by one when result0 holds index 0.
                result[i + (result0 == null ? 0 : 1)] = mealRecord;
            }

            cursor.close();
        }

        return result;
    }

    /**
     * 取得所有尚未上傳的飲食紀錄總數
     *
     * @param _userId
     * @return
     */
    public int getNotUploadMealRecordCountByUserId(int _userId) {
        int result;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            // This filter must stay identical to the one in getNotUploadMealRecordByUserId, or the
            // count will disagree with the returned array's length.
            Cursor cursor = db.query("ml_MealRecord",
                    new String[]{"*"},
                    "ml_User = ? "
                            + "AND ( "
                            + "ml_ServerId = 0 "
                            + "OR "
                            + "ml_UpdateFlag = 1 ) "
                            + "ORDER BY ml_MealDate DESC, ml_MealTime ASC",
                    new String[]{String.valueOf(_userId)},
                    null, null, null);

            result = cursor.getCount();

            cursor.close();
        }

        return result;
    }

    /**
     * Get Max Meal RecordId (the id of the last row returned)
     *
     * @return
     */
    public int getMaxMealRecordId() {
        // There is no ORDER BY and no MAX(). The result is the id of the last row in the cursor's
        // order, or 0 when the table is empty.
        int result = 0;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT ml_MealRecordId FROM ml_MealRecord"
                    , new String[]{});

            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getInt(0);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Create the table that stores the meal time limits
     *
     * @param _db
     */
    private void createMealLimitTable(SQLiteDatabase _db) {
        // updateMealLimit and resetMealLimit address rows by ids 1 to 5. With AUTOINCREMENT, those
        // are the ids of the first five rows inserted into a fresh table.
        _db.execSQL("CREATE TABLE mll_MealLimit (" +
                "mll_MealLimitId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "mll_MealType TEXT, " +
                "mll_BeginTime TEXT, " +
                "mll_EndTime TEXT);");
    }

    private void insertMealLimit(SQLiteDatabase _db, String _mealType, String _begintime, String _endtime) {

        ContentValues insertValues = new ContentValues();
        insertValues.put("mll_MealType", _mealType);
        insertValues.put("mll_BeginTime", _begintime);
        insertValues.put("mll_EndTime", _endtime);

        _db.insert("mll_MealLimit", null, insertValues);

    }

    /**
     * 依Id更新MealLimit
     *
     * @param _mealLimits
     */
    public void updateMealLimit(MealLimit[] _mealLimits) {
        // Precondition: the array holds at least five entries. Entry i is written to row id i + 1,
        // and entries beyond index 4 are ignored. Updating an id that has no row changes nothing.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues updatedValues = new ContentValues();

            updatedValues.put("mll_MealType", _mealLimits[0].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[0].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[0].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(1))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[1].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[1].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[1].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(2))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[2].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[2].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[2].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(3))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[3].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[3].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[3].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(4))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", _mealLimits[4].getMealType());
            updatedValues.put("mll_BeginTime", _mealLimits[4].getBeginTime());
            updatedValues.put("mll_EndTime", _mealLimits[4].getEndTime());
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(5))});

            updatedValues.clear();
        }
    }

    /**
     * 回復用餐時段的時間為預設值
     */
    public void resetMealLimit() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues updatedValues = new ContentValues();

            // Defaults are "HH:mm" strings with the end minute inclusive. Type "0" owns two rows,
            // 00:00–05:59 and 20:00–23:59. Types "1", "2" and "3" own 06:00–07:59, 11:00–12:59 and
            // 17:00–19:59. Times between these ranges, such as 08:00–10:59, belong to no row.
            updatedValues.put("mll_MealType", "0");
            updatedValues.put("mll_BeginTime", "00:00");
            updatedValues.put("mll_EndTime", "05:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(1))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "0");
            updatedValues.put("mll_BeginTime", "20:00");
            updatedValues.put("mll_EndTime", "23:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(2))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "1");
            updatedValues.put("mll_BeginTime", "06:00");
            updatedValues.put("mll_EndTime", "07:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(3))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "2");
            updatedValues.put("mll_BeginTime", "11:00");
            updatedValues.put("mll_EndTime", "12:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(4))});

            updatedValues.clear();

            updatedValues.put("mll_MealType", "3");
            updatedValues.put("mll_BeginTime", "17:00");
            updatedValues.put("mll_EndTime", "19:59");
            db.update("mll_MealLimit", updatedValues,
                    "mll_MealLimitId = ?", new String[]{(String.valueOf(5))});
        }
    }

    /**
     * 取得所有MealLimit LIST
     * @return
     */
    public List<MealLimit> getAllMealLimit() {
        List<MealLimit> mealLimits = new ArrayList<>();

        synchronized ("DB_LOCK"){
            SQLiteDatabase db = this.getWritableDatabase();

            // There is no ORDER BY, so the list follows the cursor's row order. Only type and
            // times are copied, not the row id.
            Cursor cursor = db.rawQuery("SELECT * FROM mll_MealLimit", null);
            for(int i = 0; i < cursor.getCount(); i++){
                cursor.moveToPosition(i);
                String mealType = cursor.getString(cursor.getColumnIndex("mll_MealType"));
                String beginTime = cursor.getString(cursor.getColumnIndex("mll_BeginTime"));
                String endTime = cursor.getString(cursor.getColumnIndex("mll_EndTime"));

                mealLimits.add(new MealLimit(mealType, beginTime, endTime));
            }

            cursor.close();
        }

        return mealLimits;
    }

    /**
     * Create the table that stores the meal types
     *
     * @param _db
     */
    private void createMealTypeTable(SQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE mt_MealType (" +
                "mt_MealTypeId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "mt_Name TEXT, " +
                "mt_IconLegal TEXT, " +
                "mt_IconIllegal TEXT);");
    }

    private void insertMealType(SQLiteDatabase _db, String _name, String _iconLegal, String _iconIllegal) {

        ContentValues insertValues = new ContentValues();
        insertValues.put("mt_Name", _name);
        insertValues.put("mt_IconLegal", _iconLegal);
        insertValues.put("mt_IconIllegal", _iconIllegal);

        _db.insert("mt_MealType", null, insertValues);

    }

    public String getNameByMealTypeId(String _mealTypeId) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query("mt_MealType",
                    new String[]{"mt_MealTypeId", "mt_Name"},
                    "mt_MealTypeId = ?",
                    new String[]{_mealTypeId},
                    null, null, null);

            // Precondition: the meal type id must exist. The same holds for the two icon lookups
            // below.
            cursor.moveToFirst();

            String result = cursor.getString(cursor.getColumnIndex("mt_Name"));

            cursor.close();

            // Every space is removed from the name, not only leading and trailing ones.
            return result.replace(" ", "");
        }
    }

    public String getMealTypeLegalIconByMealTypeId(String _mealTypeId) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query("mt_MealType",
                    new String[]{"mt_MealTypeId", "mt_IconLegal"},
                    "mt_MealTypeId = ?",
                    new String[]{_mealTypeId},
                    null, null, null);

            cursor.moveToFirst();

            String result = cursor.getString(cursor.getColumnIndex("mt_IconLegal"));

            cursor.close();

            return result;
        }
    }

    public String getMealTypeIllegalIconByMealTypeId(String _mealTypeId) {

        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query("mt_MealType",
                    new String[]{"mt_MealTypeId", "mt_IconIllegal"},
                    "mt_MealTypeId = ?",
                    new String[]{_mealTypeId},
                    null, null, null);

            cursor.moveToFirst();

            String result = cursor.getString(cursor.getColumnIndex("mt_IconIllegal"));

            cursor.close();

            return result;
        }
    }

    /**
     * Recreate the food type table and fill it with the default food types
     *
     * @param _db
     */
    private void createFoodTypeTable(SQLiteDatabase _db) {
        // The table is dropped first so that running this again leaves exactly the six default
        // rows. Any other food type rows are lost.
        _db.execSQL("DROP TABLE IF EXISTS ft_FoodType");

        // ft_FoodTypeId has no AUTOINCREMENT because the inserts below set ids 1 to 6 explicitly.
        _db.execSQL("CREATE TABLE ft_FoodType (" +
                "ft_FoodTypeId INTEGER PRIMARY KEY, " +
                "ft_Name TEXT, " +
                "ft_Icon TEXT);");

        _db.execSQL("INSERT INTO ft_FoodType VALUES(1,'早餐類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(2,'正餐飯類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(3,'正餐麵類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(4,'便當簡餐','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(5,'點心類','');");
        _db.execSQL("INSERT INTO ft_FoodType VALUES(6,'飲料類','');");
    }

    public List<FoodType> getFoodTypeList() {
        List<FoodType> result = new ArrayList<>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("" +
                    "SELECT * FROM ft_FoodType " +
                    "ORDER BY ft_FoodTypeId ASC" +
                    ""
                    , new String[]{});

            // A fresh cursor starts before the first row, so the first moveToNext lands on row 0.
            while (cursor.moveToNext()) {
                result.add(new FoodType(cursor.getInt(cursor.getColumnIndex("ft_FoodTypeId")),
                        cursor.getString(cursor.getColumnIndex("ft_Name")),

                        cursor.getString(cursor.getColumnIndex("ft_Icon"))));
            }

            cursor.close();
        }

        return result;
    }

    /**
     * SQLiteOpenHelper subclass for this library's database; this part builds and seeds the
     * fc_FoodCalorie lookup table.
     */
    /**
     * Drops and rebuilds fc_FoodCalorie, then reseeds it, so each call discards every row in the
     * table, including any added after seeding. The DROP must run first because the CREATE TABLE
     * has no IF NOT EXISTS and would fail on an existing table. The inserts give no column list,
     * so each VALUES tuple must stay in the CREATE TABLE column order: id, type id, name, unit
     * count, unit name, calorie value, calorie unit. Adding, removing or reordering a column means
     * editing every insert, or execSQL throws. fc_FoodCalorieId is the INTEGER PRIMARY KEY, so a
     * repeated id throws a constraint error and stops seeding at that row. Rows inserted before it
     * remain.
     */
    private void createFoodCalorieTable(SQLiteDatabase db) {
        //刪除舊的資料表
        db.execSQL("DROP TABLE IF EXISTS fc_FoodCalorie");

        //建立食物熱量資料表
        db.execSQL("CREATE TABLE fc_FoodCalorie (fc_FoodCalorieId INTEGER PRIMARY KEY, " +
                "fc_FoodTypeId INTEGER, fc_FoodName TEXT, " +
                "fc_UnitCount NUMERIC, fc_UnitName TEXT, " +
                "fc_CalorieValue NUMERIC, fc_CalorieUnit TEXT);"
        );

        //預設食物資料，依 fc_FoodTypeId 分組
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1001,1,'火腿蛋三明治',1,'份',361,'大卡');");
        // Ids follow typeId * 1000 + item number, so 1002 is item 2 of type 1. Keep new ids inside
        // their group's thousand block. The numbering is not contiguous (3004, 4016, 5027 and 6010
        // are absent), so a row count can't be read off the highest id.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1002,1,'蛋餅',1,'份',347,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1003,1,'豬肉漢堡蛋',1,'份',354,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1004,1,'燒餅夾蛋',1,'份',480,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1005,1,'饅頭夾蛋',1,'份',374,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1006,1,'傳統飯糰',1,'份',450,'大卡');");
        // fc_CalorieValue covers fc_UnitCount units of fc_UnitName, not one unit. Here 420 kcal is
        // for 2 slices, so one slice is 420 / 2 = 210 kcal.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1007,1,'煎蘿蔔糕',2,'片',420,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1008,1,'花生厚片',1,'份',303,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1009,1,'巧克力厚片',1,'份',294,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1010,1,'鐵板麵',1,'份',562,'大卡');");
        // Per-piece value is 347 / 6 ≈ 57.8 kcal. Unit counts above 1 must be divided out before
        // scaling by a user's quantity.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1011,1,'煎餃',6,'個',347,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1012,1,'蔥抓餅加蛋',1,'份',609,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1013,1,'菠蘿麵包',1,'個',312,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1014,1,'紅豆麵包',1,'個',281,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1015,1,'奶酥麵包',1,'個',225,'大卡');");
        // Drinks in type 1 are measured in 'cc' with a count of 360, so 230 kcal is for 360 cc,
        // about 0.64 kcal per cc.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1016,1,'甜豆漿',360,'cc',230,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1017,1,'米漿',360,'cc',220,'大卡');");
        // The name 紅茶 also appears as 6002 under type 6 with a different size and value. Names are
        // not unique across types, so rows must be looked up by id, not by name.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1018,1,'紅茶',360,'cc',140,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1019,1,'奶茶',360,'cc',179,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(1020,1,'咖啡',360,'cc',140,'大卡');");

        // Type 2 rows mix '碗', '份' and '個' units. Code that sums or compares these must keep the
        // unit name with the value.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2001,2,'滷肉飯',1,'碗',535,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2002,2,'雞肉飯',1,'碗',713,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2003,2,'豬腳飯',1,'碗',630,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2004,2,'咖哩飯',1,'碗',640,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2005,2,'炸蝦飯',1,'碗',736,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2006,2,'滷排骨飯',1,'份',500,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2007,2,'滷雞腿飯',1,'份',550,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2008,2,'煎魚肚飯',1,'份',560,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2009,2,'烤雞腿飯',1,'份',490,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2010,2,'韓式烤肉飯',1,'份',580,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2011,2,'鱈魚飯',1,'份',650,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2012,2,'炒飯',1,'份',510,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2013,2,'雞絲炒飯',1,'份',486,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2014,2,'什錦炒飯',1,'份',800,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2015,2,'咖哩肉片燴飯',1,'份',638,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2016,2,'宮保雞丁燴飯',1,'份',597,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2017,2,'梅干扣肉燴飯',1,'份',627,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2018,2,'沙茶牛肉燴飯',1,'份',595,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2019,2,'黑胡椒肉燴飯',1,'份',631,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2020,2,'海鮮什錦燴飯',1,'份',623,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2021,2,'石鍋拌飯',1,'份',527,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2022,2,'肉粽',1,'個',460,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2023,2,'豬肉粥',1,'碗',410,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2024,2,'雞肉粥',1,'碗',410,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2025,2,'魚片粥',1,'碗',410,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2026,2,'皮蛋瘦肉粥',1,'碗',340,'大卡');");
        // The sushi rows are per single piece (count 1, '個'), so their values are far smaller than
        // the bowl and plate rows in this group.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2027,2,'海苔壽司',1,'個',75,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2028,2,'豆皮壽司',1,'個',97,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2029,2,'花壽司',1,'個',69,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(2030,2,'蝦握壽司',1,'個',37,'大卡');");

        // Type 3 starts at 3001. No 3004 row is seeded, so code must not assume every id in the
        // block exists.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3001,3,'牛肉麵',1,'碗',570,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3002,3,'牛肉湯麵',1,'碗',385,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3003,3,'陽春麵',1,'碗',300,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3005,3,'沙茶乾麵',1,'碗',540,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3006,3,'粿仔條',1,'碗',450,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3007,3,'餛飩麵',1,'碗',460,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3008,3,'麻醬麵',1,'碗',390,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3009,3,'炸醬麵',1,'碗',385,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3010,3,'肝連麵',1,'碗',495,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3011,3,'粉腸麵',1,'碗',470,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3012,3,'鱔魚麵',1,'碗',535,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3013,3,'魷魚羹麵',1,'碗',420,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3014,3,'麻油麵線',1,'碗',435,'大卡');");
        // Same name and values as 5028 under type 5. The two rows are independent, and changing
        // one does not change the other.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3015,3,'蚵仔麵線',1,'碗',220,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3016,3,'榨菜肉絲麵',1,'碗',390,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3017,3,'鍋燒烏龍麵',1,'碗',452,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3018,3,'鍋燒意麵',1,'碗',450,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3019,3,'炒烏龍麵',1,'碗',550,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3020,3,'貢丸麵',1,'碗',530,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3021,3,'海鮮麵 ',1,'碗',553,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3022,3,'咖哩麵',1,'碗',630,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3023,3,'排骨酥麵',1,'碗',550,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3024,3,'牛肉炒麵',1,'碗',550,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3025,3,'肉絲炒麵',1,'碗',570,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3026,3,'什錦炒麵',1,'碗',768,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3027,3,'味噌拉麵',1,'碗',410,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3028,3,'豚骨拉麵',1,'碗',410,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3029,3,'義大利肉醬麵',1,'碗',849,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(3030,3,'奶油培根麵',1,'碗',940,'大卡');");

        // Type 4 rows are all counted as one '份', so fc_CalorieValue is already the per-serving
        // figure.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4001,4,'滷雞腿便當',1,'份',798,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4002,4,'糖醋排骨便當',1,'份',866,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4003,4,'京醬肉絲便當',1,'份',778,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4004,4,'蠔油豬柳便當',1,'份',691,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4005,4,'鐵板牛肉便當',1,'份',762,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4006,4,'黑胡椒肉排便當',1,'份',746,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4007,4,'蒲燒鰻魚便當',1,'份',695,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4008,4,'蒜香雞丁便當',1,'份',751,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4009,4,'泡菜豬肉便當',1,'份',735,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4010,4,'花枝排便當',1,'份',737,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4011,4,'鱈魚排便當',1,'份',816,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4012,4,'檸檬雞柳便當',1,'份',874,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4013,4,'海南雞便當',1,'份',838,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4014,4,'起司雞排便當',1,'份',802,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4015,4,'咖哩雞排便當',1,'份',700,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4017,4,'奶香肉片便當',1,'份',817,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4018,4,'三杯雞便當',1,'份',767,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4019,4,'紅燒牛腩餐盒',1,'份',691,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4020,4,'紅燒魚片餐盒',1,'份',634,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4021,4,'鼓汁肉片餐盒',1,'份',639,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4022,4,'清蒸鱈魚餐盒',1,'份',653,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4023,4,'日式烤雞腿餐盒',1,'份',656,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4024,4,'黑胡椒烤雞雞腿餐盒',1,'份',644,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4025,4,'里肌排簡餐',1,'份',698,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4026,4,'卡啦雞排簡餐',1,'份',695,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4027,4,'台南蝦捲簡餐',1,'份',627,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4028,4,'日式魚排簡餐',1,'份',613,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4029,4,'香酥雞排簡餐',1,'份',770,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(4030,4,'烤無骨雞腿簡餐',1,'份',735,'大卡');");

        // Type 5 mixes weight-based rows ('公克') with count-based ones ('顆', '支', '份', '碗'). For
        // weight rows the value is for the stated grams: 193 kcal for 78 g is about 2.47 kcal per
        // gram.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5001,5,'雞塊(四塊)',78,'公克',193,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5002,5,'雞米花',85,'公克',186,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5003,5,'可樂餅',70,'公克',176,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5004,5,'烤雞翅',40,'公克',93,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5005,5,'薯餅',49,'公克',111,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5006,5,'薯條(小)',90,'公克',267,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5007,5,'原味蛋塔',52,'公克',182,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5008,5,'筍香肉包',70,'公克',167,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5009,5,'銀絲卷',70,'公克',191,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5010,5,'熱狗',100,'公克',245,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5011,5,'碗粿',100,'公克',143,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5012,5,'鍋貼',100,'公克',201,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5013,5,'茶葉蛋',100,'公克',188,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5014,5,'糯米腸',100,'公克',211,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5015,5,'地瓜薯條',100,'公克',169,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5016,5,'大腸包小腸',100,'公克',199,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5017,5,'麻辣臭豆腐',100,'公克',101,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5018,5,'叉燒肉包',100,'公克',230,'大卡');");
        // From here type 5 switches from gram amounts to piece and serving counts, so per-unit
        // math divides by 1.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5019,5,'炸花枝丸',1,'顆',133,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5020,5,'肉圓',1,'顆',175,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5021,5,'豬血糕',1,'支',170,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5022,5,'麥脆雞',1,'份',660,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5023,5,'刈包',1,'份',261,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5024,5,'蚵仔煎',1,'份',370,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5025,5,'蔥抓餅',1,'份',550,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5026,5,'牛肉捲餅',1,'份',619,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5028,5,'蚵仔麵線',1,'碗',220,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5029,5,'原味豆花',1,'碗',447,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(5030,5,'紅豆豆花',1,'碗',516,'大卡');");

        // Type 6 uses 'ml' where type 1 uses 'cc'. The unit strings differ even though the volumes
        // are comparable, so matching on fc_UnitName treats them as different units.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6001,6,'珍珠奶茶',700,'ml',588,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6002,6,'紅茶',700,'ml',234,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6003,6,'綠茶',700,'ml',234,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6004,6,'蜜茶',700,'ml',292,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6005,6,'奶茶',700,'ml',393,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6006,6,'鮮奶茶',700,'ml',384,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6007,6,'珍珠鮮奶茶',700,'ml',579,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6008,6,'多多綠茶',700,'ml',370,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6009,6,'日式抹茶',700,'ml',117,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6011,6,'拿鐵紅茶',700,'ml',358,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6012,6,'鮮奶蓋綠茶',700,'ml',358,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6013,6,'拿鐵冰咖啡',700,'ml',562,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6014,6,'百香果多多',700,'ml',304,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6015,6,'仙草凍奶茶',700,'ml',300,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6016,6,'蜂蜜檸檬蘆薈',700,'ml',251,'大卡');");
        // Type 6 sizes vary (700, 590, 500 … 330 ml). Compare drinks on value / count: 259 / 590 ≈
        // 0.44 kcal per ml here versus 588 / 700 = 0.84 for 6001.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6017,6,'蔓越莓',590,'ml',259,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6018,6,'水果茶',500,'ml',152,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6019,6,'西瓜牛奶',500,'ml',339,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6020,6,'木瓜牛奶',500,'ml',375,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6021,6,'綠豆牛奶冰沙',500,'ml',321,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6022,6,'糙米漿',450,'ml',300,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6023,6,'仙草蜜',425,'ml',200,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6024,6,'果菜汁',400,'ml',180,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6025,6,'柳丁原汁',360,'ml',336,'大卡');");
        // Lowest calorie value in type 6. At 40 / 360 ≈ 0.11 kcal per ml, it is an example where
        // the per-unit result is well below 1.
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6026,6,'美式咖啡',360,'ml',40,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6027,6,'綜合蔬果汁',360,'ml',108,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6028,6,'可口可樂',350,'ml',134,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6029,6,'蘋果西打',330,'ml',138,'大卡');");
        db.execSQL("INSERT INTO fc_FoodCalorie VALUES(6030,6,'黑松沙士',330,'ml',136,'大卡');");
    }

    /**
     * Every public method here opens the database inside a block locked on the same "DB_LOCK" literal,
     * which serialises reads and writes made through this helper.
     */
    /**
     * 依食物類別Id取得食物熱量表清單
     */
    public List<FoodCalorie> getFoodCalorieListByFoodType(int foodTypeId) {
        List<FoodCalorie> list = new ArrayList<FoodCalorie>();

        // A string literal is interned, so every block that locks "DB_LOCK" shares one monitor, in
        // this class and anywhere else in the process that uses the same literal.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Results are sorted by calorie value, lowest first. An unknown type id yields an
            // empty list, not null.
            Cursor cursor = db.rawQuery("SELECT * FROM fc_FoodCalorie WHERE fc_FoodTypeId = " + foodTypeId + " ORDER BY fc_CalorieValue ASC", new String[]{});
            while (cursor.moveToNext()) {
                list.add(new FoodCalorie(
                        cursor.getInt(cursor.getColumnIndex("fc_FoodCalorieId")),
                        cursor.getInt(cursor.getColumnIndex("fc_FoodTypeId")),
                        cursor.getString(cursor.getColumnIndex("fc_FoodName")),
                        cursor.getFloat(cursor.getColumnIndex("fc_UnitCount")),
                        cursor.getString(cursor.getColumnIndex("fc_UnitName")),
                        cursor.getFloat(cursor.getColumnIndex("fc_CalorieValue")),
                        cursor.getString(cursor.getColumnIndex("fc_CalorieUnit"))
                ));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * The drop comes first, so calling this again discards the table and reloads the fixed rows.
     * The table has 17 rows for 1200 to 2800 in steps of 100.
     */
    private void createSixCategoryOfFoodTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " +
                "scf_SixCategoryOfFood");

        db.execSQL("CREATE TABLE scf_SixCategoryOfFood (" +
                "scf_SixCategoryOfFoodId INTEGER PRIMARY KEY, " +
                "scf_Calories INTEGER, " +
                "scf_Category1 NUMERIC, " +
                "scf_Category2 NUMERIC, " +
                "scf_Category3 NUMERIC, " +
                "scf_Category4 NUMERIC, " +
                "scf_Category5 NUMERIC, " +
                "scf_Category6 NUMERIC);");

        //每日食物所需份量表
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(1,'1200',1.5,3,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(2,'1300',2,3,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(3,'1400',2,4,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(4,'1500',2.5,4,1.5,1.5,2,4);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(5,'1600',2.5,4.5,1.5,1.5,2,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(6,'1700',3,4.5,1.5,1.5,2,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(7,'1800',3,5,1.5,1.5,2,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(8,'1900',3,5.5,1.5,2,3,5);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(9,'2000',3,6,1.5,2,3,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(10,'2100',3,6,1.5,2,3.5,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(11,'2200',3.5,6,1.5,2,3.5,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(12,'2300',3.5,7,1.5,2,3.5,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(13,'2400',3.8,7,1.5,2.5,4,6);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(14,'2500',4,7,1.5,2.5,4,7);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(15,'2600',4,8,2,2.5,4,7);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(16,'2700',4,8,2,2.5,4,8);");
        db.execSQL("INSERT INTO scf_SixCategoryOfFood VALUES(17,'2800',4.5,8,2,2.5,4,8);");
    }

    //透過標準熱量取得所需六大類食物陣列
    public String[] getSixCategoryOfFoodNobyHealthNeedKal(String healthNeedKal) {
        // Returned unchanged as six "0" strings when no row matches the given calorie value.
        String[] data = {"0", "0", "0", "0", "0", "0"};
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;
            // scf_Calories was inserted as text such as '1200', but its INTEGER affinity stores it
            // as a number, and the bound text is converted before comparing. So "1500" matches row
            // 4 and returns {"2.5","4","1.5","1.5","2","4"}. Values outside 1200..2800, or not a
            // multiple of 100, match nothing.
            cursor = db.rawQuery("SELECT * FROM scf_SixCategoryOfFood WHERE scf_Calories = ? ", new String[]{
                    healthNeedKal});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // getString on NUMERIC columns gives "3" for a stored integer and "1.5" for a
                // stored real, so callers receive the number's text form.
                data = new String[]{
                        cursor.getString(cursor.getColumnIndex("scf_Category1")),
                        cursor.getString(cursor.getColumnIndex("scf_Category2")),
                        cursor.getString(cursor.getColumnIndex("scf_Category3")),
                        cursor.getString(cursor.getColumnIndex("scf_Category4")),
                        cursor.getString(cursor.getColumnIndex("scf_Category5")),
                        cursor.getString(cursor.getColumnIndex("scf_Category6"))};
            }

            cursor.close();
        }
        return data;
    }

    /**
     * Dropping first means calling this on an existing database deletes all stored sport records.
     */
    private void createSportRecordTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sp_SportRecord");
        db.execSQL("CREATE TABLE sp_SportRecord (" +
                "sp_SportRecordId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "sp_User INTEGER NOT NULL, " +
                "sp_SportType TEXT, " +
                "sp_SportTypeName TEXT, " +
                "sp_TextRemark TEXT, " +
                "sp_Calorie NUMERIC, " +
                "sp_RunMinutes INTEGER, " +
                "sp_RecordTime TEXT NOT NULL, " +
                "sp_distance TEXT, " +
                "sp_footsteps INTEGER, " +
                "sp_automeasure TEXT, " +
                "sp_Img1 BLOB, " +
                "sp_Img2 BLOB, " +
                "sp_Img3 BLOB, " +
                "sp_Img4 BLOB, " +
                "sp_Img5 BLOB, " +
                "sp_Img6 BLOB, " +
                "sp_Img7 BLOB, " +
                "sp_Img8 BLOB, " +
                "sp_Img9 BLOB, " +
                "sp_ServerId INTEGER, " +
                "sp_UpdateFlag INTEGER, " +
                "FOREIGN KEY (sp_User) REFERENCES u_User (u_UserId));");
    }

    /**
     * Only valid on a sp_SportRecord table that lacks these three columns. The table created above
     * already has them, and adding an existing column makes SQLite throw.
     */
    private void alterSportTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE sp_SportRecord ADD sp_distance TEXT");
        db.execSQL("ALTER TABLE sp_SportRecord ADD sp_footsteps Integer");
        db.execSQL("ALTER TABLE sp_SportRecord ADD sp_automeasure TEXT");
    }

    public void copySportRecordTempToSportRecord(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // Rows are read oldest first, so among rows inside this batch, the first one for a
            // given time and step count is the one kept.
            Cursor cursor = db.query("sp_SportRecordTemp",
                    new String[]{
                            "sp_SportRecordId",
                            "sp_SportType",
                            "sp_SportTypeName",
                            "sp_TextRemark",
                            "sp_Calorie",
                            "sp_RunMinutes",
                            "sp_RecordTime",
                            "sp_distance",
                            "sp_footsteps",
                            "sp_automeasure",
                            "sp_ServerId",
                            "sp_UpdateFlag"},
                    "sp_User = ? ORDER BY sp_RecordTime ASC",
                    new String[]{
                            String.valueOf(userId)},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            // An empty temp result skips the loop, so nothing is copied.
            if (cursor.moveToFirst()) {
                do {
                    //檢查步數紀錄是否已經存在
                    Cursor cursorTemp = db.query("sp_SportRecord",
                            new String[]{"sp_SportRecordId"},
                            "sp_RecordTime = ? AND sp_footsteps = ?",
                            new String[]{cursor.getString(cursor.getColumnIndex("sp_RecordTime")),
                                    cursor.getString(cursor.getColumnIndex("sp_footsteps"))},
                            null,
                            null,
                            null);

                    if (cursorTemp.getCount() == 0) {
                        ContentValues insertValues = new ContentValues();
                        insertValues.put("sp_User", userId);
                        insertValues.put("sp_SportType", cursor.getString(cursor.getColumnIndex("sp_SportType")));
                        insertValues.put("sp_SportTypeName", cursor.getString(cursor.getColumnIndex("sp_SportTypeName")));
                        insertValues.put("sp_TextRemark", cursor.getString(cursor.getColumnIndex("sp_TextRemark")));
                        insertValues.put("sp_Calorie", cursor.getFloat(cursor.getColumnIndex("sp_Calorie")));
                        insertValues.put("sp_RunMinutes", cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")));
                        insertValues.put("sp_RecordTime", cursor.getString(cursor.getColumnIndex("sp_RecordTime")));
                        insertValues.put("sp_distance", cursor.getString(cursor.getColumnIndex("sp_distance")));
                        insertValues.put("sp_footsteps", cursor.getInt(cursor.getColumnIndex("sp_footsteps")));
                        insertValues.put("sp_automeasure", cursor.getString(cursor.getColumnIndex("sp_automeasure")));
                        // Image columns are not read from the temp table, so copied rows always
                        // carry empty strings here, never image data.
                        insertValues.put("sp_Img1", "");
                        insertValues.put("sp_Img2", "");
                        insertValues.put("sp_Img3", "");
                        insertValues.put("sp_Img4", "");
                        insertValues.put("sp_Img5", "");
                        insertValues.put("sp_Img6", "");
                        insertValues.put("sp_Img7", "");
                        insertValues.put("sp_Img8", "");
                        insertValues.put("sp_Img9", "");
                        insertValues.put("sp_ServerId", cursor.getInt(cursor.getColumnIndex("sp_ServerId")));
                        insertValues.put("sp_UpdateFlag", cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag")));
                        db.insert(
                                "sp_SportRecord",
                                null,
                                insertValues);
                    }
                    cursorTemp.close();
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Unlike the method above, rows are visited in whatever order SQLite returns them. Later rows
     * with the same time overwrite earlier ones.
     */
    public void copySportRecordTempToSportRecordV2(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // sp_SportRecordTemp must already exist. This class never creates it.
            String sql = "SELECT * FROM sp_SportRecordTemp WHERE sp_User = " + userId;
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    String fromTime = cursor.getString(cursor.getColumnIndex("sp_RecordTime"));
                    // Upsert is keyed on user and record time only. When a row exists, every
                    // listed column is overwritten, including the images, which are reset to empty
                    // strings.
                    String sql1 = "SELECT * FROM sp_SportRecord WHERE sp_User = " + userId + " and sp_RecordTime =?";
                    String[] params = new String[]{fromTime};

                    //判斷資料是否存在不存在則新增存在則更新
                    Cursor cursorTemp = db.rawQuery(sql1, params);

                    //資料移轉
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("sp_User", userId);
                    insertValues.put("sp_SportType", cursor.getString(cursor.getColumnIndex("sp_SportType")));
                    insertValues.put("sp_SportTypeName", cursor.getString(cursor.getColumnIndex("sp_SportTypeName")));
                    insertValues.put("sp_TextRemark", cursor.getString(cursor.getColumnIndex("sp_TextRemark")));
                    insertValues.put("sp_Calorie", cursor.getFloat(cursor.getColumnIndex("sp_Calorie")));
                    insertValues.put("sp_RunMinutes", cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")));
                    insertValues.put("sp_RecordTime", cursor.getString(cursor.getColumnIndex("sp_RecordTime")));
                    insertValues.put("sp_distance", cursor.getString(cursor.getColumnIndex("sp_distance")));
                    insertValues.put("sp_footsteps", cursor.getInt(cursor.getColumnIndex("sp_footsteps")));
                    insertValues.put("sp_automeasure", cursor.getString(cursor.getColumnIndex("sp_automeasure")));
                    insertValues.put("sp_Img1", "");
                    insertValues.put("sp_Img2", "");
                    insertValues.put("sp_Img3", "");
                    insertValues.put("sp_Img4", "");
                    insertValues.put("sp_Img5", "");
                    insertValues.put("sp_Img6", "");
                    insertValues.put("sp_Img7", "");
                    insertValues.put("sp_Img8", "");
                    insertValues.put("sp_Img9", "");
                    insertValues.put("sp_ServerId", cursor.getInt(cursor.getColumnIndex("sp_ServerId")));
                    insertValues.put("sp_UpdateFlag", cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag")));

                    if (cursorTemp.getCount() > 0) {
                        // Every row matching user and time is updated. If duplicates already
                        // exist, all of them receive the same values.
                        db.update("sp_SportRecord", insertValues, "sp_User = ? AND sp_RecordTime = ?", new String[]{String.valueOf(userId), fromTime});
                    } else {
                        db.insert("sp_SportRecord", null, insertValues);
                    }
                    cursorTemp.close();
                }
            }
            cursor.close();
        }
    }

    /**
     * Returns the existing sp_SportRecordId as text when a row for this user and time is found and
     * updated. After a fresh insert it returns "0", because the new id is not read back. "0" is
     * also returned if the lookup throws before a match.
     */
    public String addOrUpdateSportRecord(SportRecord sportRecord) {
        String sportRecordId = "0";
        synchronized ("DB_LOCK")
        {
            try
            {
                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.query(
                        "sp_SportRecord",
                        new String[]{
                                "sp_SportRecordId",
                                "sp_footsteps"
                        },
                        "sp_User = ? AND sp_RecordTime = ?",
                        new String[]{String.valueOf(sportRecord.getUserId()), sportRecord.getRecordTime()},
                        null,
                        null,
                        null);
                if (cursor.getCount() > 0)
                {
                    // If several rows share the user and time, only the first returned one is
                    // updated, by its id.
                    cursor.moveToFirst();
                    sportRecordId = cursor.getString(cursor.getColumnIndex("sp_SportRecordId"));
                    int steps = cursor.getInt(cursor.getColumnIndex("sp_footsteps"));
                    Log.d("DatabaseHelper", "addOrUpdateSportRecord Update Time=" + sportRecord.getRecordTime() + " sportRecordId=" + sportRecordId + " Steps=" + steps + "->" + sportRecord.getfootsteps() );
                }
                cursor.close();

                // AUTOINCREMENT ids start at 1, so "0" reliably means no existing row was found.
                if (sportRecordId.equals("0")) {
                    Log.d("DatabaseHelper", "addOrUpdateSportRecord Insert Time=" + sportRecord.getRecordTime() + " Steps=" + sportRecord.getfootsteps());
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("sp_User", sportRecord.getUserId());
                    insertValues.put("sp_SportType", sportRecord.getSportType());
                    insertValues.put("sp_SportTypeName", sportRecord.getSportTypeName());
                    insertValues.put("sp_TextRemark", sportRecord.getTextRemark());
                    insertValues.put("sp_Calorie", sportRecord.getCalorie());
                    insertValues.put("sp_RunMinutes", sportRecord.getRunMinutes());
                    insertValues.put("sp_RecordTime", sportRecord.getRecordTime());
                    insertValues.put("sp_distance", sportRecord.getdistance());
                    insertValues.put("sp_footsteps", sportRecord.getfootsteps());
                    insertValues.put("sp_automeasure", sportRecord.getautomeasure());
                    insertValues.put("sp_Img1", sportRecord.getBtImg1());
                    insertValues.put("sp_Img2", sportRecord.getBtImg2());
                    insertValues.put("sp_Img3", sportRecord.getBtImg3());
                    insertValues.put("sp_Img4", sportRecord.getBtImg4());
                    insertValues.put("sp_Img5", sportRecord.getBtImg5());
                    insertValues.put("sp_Img6", sportRecord.getBtImg6());
                    insertValues.put("sp_Img7", sportRecord.getBtImg7());
                    insertValues.put("sp_Img8", sportRecord.getBtImg8());
                    insertValues.put("sp_Img9", sportRecord.getBtImg9());
                    insertValues.put("sp_ServerId", sportRecord.getServerId());
                    insertValues.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
                    db.insert(
                            "sp_SportRecord",
                            null,
                            insertValues);
                } else
                {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("sp_User", sportRecord.getUserId());
                    updateValues.put("sp_SportType", sportRecord.getSportType());
                    updateValues.put("sp_SportTypeName", sportRecord.getSportTypeName());
                    updateValues.put("sp_TextRemark", sportRecord.getTextRemark());
                    updateValues.put("sp_Calorie", sportRecord.getCalorie());
                    updateValues.put("sp_RunMinutes", sportRecord.getRunMinutes());
                    updateValues.put("sp_RecordTime", sportRecord.getRecordTime());
                    updateValues.put("sp_distance", sportRecord.getdistance());
                    updateValues.put("sp_footsteps", sportRecord.getfootsteps());
                    updateValues.put("sp_automeasure", sportRecord.getautomeasure());
                    updateValues.put("sp_Img1", sportRecord.getBtImg1());
                    updateValues.put("sp_Img2", sportRecord.getBtImg2());
                    updateValues.put("sp_Img3", sportRecord.getBtImg3());
                    updateValues.put("sp_Img4", sportRecord.getBtImg4());
                    updateValues.put("sp_Img5", sportRecord.getBtImg5());
                    updateValues.put("sp_Img6", sportRecord.getBtImg6());
                    updateValues.put("sp_Img7", sportRecord.getBtImg7());
                    updateValues.put("sp_Img8", sportRecord.getBtImg8());
                    updateValues.put("sp_Img9", sportRecord.getBtImg9());
                    updateValues.put("sp_ServerId", sportRecord.getServerId());
                    updateValues.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
                    db.update("sp_SportRecord", updateValues, "sp_SportRecordId = ?", new String[]{sportRecordId});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sportRecordId;
    }

    /**
     * Always inserts, with no check for an existing row at the same user and time. Repeated calls
     * create duplicate records.
     */
    public void addSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK")
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues insertValues = new ContentValues();
            insertValues.put("sp_User", sportRecord.getUserId());
            insertValues.put("sp_SportType", sportRecord.getSportType());
            insertValues.put("sp_SportTypeName", sportRecord.getSportTypeName());
            insertValues.put("sp_TextRemark", sportRecord.getTextRemark());
            insertValues.put("sp_Calorie", sportRecord.getCalorie());
            insertValues.put("sp_RunMinutes", sportRecord.getRunMinutes());
            insertValues.put("sp_RecordTime", sportRecord.getRecordTime());
            insertValues.put("sp_distance", sportRecord.getdistance());
            insertValues.put("sp_footsteps", sportRecord.getfootsteps());
            insertValues.put("sp_automeasure", sportRecord.getautomeasure());
            insertValues.put("sp_Img1", sportRecord.getBtImg1());
            insertValues.put("sp_Img2", sportRecord.getBtImg2());
            insertValues.put("sp_Img3", sportRecord.getBtImg3());
            insertValues.put("sp_Img4", sportRecord.getBtImg4());
            insertValues.put("sp_Img5", sportRecord.getBtImg5());
            insertValues.put("sp_Img6", sportRecord.getBtImg6());
            insertValues.put("sp_Img7", sportRecord.getBtImg7());
            insertValues.put("sp_Img8", sportRecord.getBtImg8());
            insertValues.put("sp_Img9", sportRecord.getBtImg9());
            insertValues.put("sp_ServerId", sportRecord.getServerId());
            insertValues.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
            db.insert(
                    "sp_SportRecord",
                    null,
                    insertValues);
        }
    }

    //取得近90天、尚未上傳或待更新的運動記錄
    public SportRecord[] getSportRecordByUserId(int userId) {
        SportRecord[] returnResult = null;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            //取得計算的日期字串
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            // The cutoff is 90 days before the device's current local time. Locale.US keeps the
            // digits ASCII so they compare correctly with stored text.
            Calendar calendarLastYearMonth = Calendar.getInstance();
            calendarLastYearMonth.add(Calendar.DATE, -90);
            String lastYearMonth = dateFormat.format(calendarLastYearMonth.getTime());

            // The date filter compares the first 10 characters of sp_RecordTime as text against a
            // "yyyy/MM/dd" string, so it only matches calendar order if stored times begin with a
            // zero-padded yyyy/MM/dd date. Rows with sp_ServerId = 0 or sp_UpdateFlag = 1 are
            // returned whatever their age. Results are sorted by date, then by everything from
            // character 12 onward, both newest first.
            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_User, sp_SportType, sp_SportTypeName, sp_TextRemark, sp_Calorie, sp_RunMinutes, sp_RecordTime, sp_distance, sp_footsteps, sp_automeasure, sp_ServerId, sp_UpdateFlag " +
                            " FROM sp_SportRecord " +
                            "WHERE sp_User = ?  " +
                            "AND ( SUBSTR(sp_RecordTime,1 , 10) >= ?  OR sp_ServerId = 0  OR sp_UpdateFlag = 1 ) " +
                            "ORDER BY SUBSTR(sp_RecordTime,1 , 10) DESC,  SUBSTR(sp_RecordTime,12 , 16) DESC",
                    new String[]{
                            String.valueOf(userId),
                            lastYearMonth});

            // With no matching rows this is an empty array, not null.
            returnResult = new SportRecord[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // Image fields are passed as null because the query does not select the BLOB
                // columns. Returned records carry no images.
                SportRecord sportRecord = new SportRecord(
                        userId,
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
                // The row id is not a constructor argument and is set separately, so it must be
                // assigned before the record is stored in the array.
                sportRecord.setSportRecordId(cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")));
                returnResult[i] = sportRecord;
            }

            cursor.close();
        }
        return returnResult;
    }

    /**
     * Every method locks on the string literal "DB_LOCK". Java interns equal string literals, so all
     * of these blocks share one monitor and run one at a time, including across instances.
     */
    public SportRecord getSportRecordByRecordId(int sportRecoredId)
    {
        SportRecord sportRecord = null;

        // Returns null when no row has this id. The nine image slots are always left null here;
        // the pictures are read separately through the three getSportPicturesBySportRecordIdPart
        // methods.
        synchronized("DB_LOCK")
        {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT sp_SportRecordId, sp_User, sp_SportType, sp_SportTypeName, sp_TextRemark, " +
                            "sp_Calorie, sp_RunMinutes, sp_RecordTime, sp_distance, sp_footsteps, " +
                            "sp_automeasure, sp_ServerId, sp_UpdateFlag  FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ?  LIMIT 1",

                    new String[]{String.valueOf(sportRecoredId)}
            );

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                sportRecord = new SportRecord(
                        cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")),
                        cursor.getInt(cursor.getColumnIndex("sp_User")),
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
                        cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                );
            }

            cursor.close();
        }

        return sportRecord;
    }

    /**
     * Returns one day's records for a user, newest first. Rows older than 90 days are kept only
     * while they still need uploading (sp_ServerId 0 or sp_UpdateFlag 1).
     */
    public List<SportRecord> getSportRecordByDate(int userId, String recordDate) {
        List<SportRecord> list = new ArrayList<SportRecord>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // The cutoff is compared as text against the first 10 characters of sp_RecordTime. It
            // has to use the same zero-padded yyyy/MM/dd shape, or the string comparison would not
            // follow date order. Locale.US keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            Calendar ca = Calendar.getInstance();
            ca.add(Calendar.DATE, -90);

            // The first WHERE term already pins the date, so the date sort key is constant. Order
            // within the day comes from the time part: up to 16 characters starting at character
            // 12.
            Cursor cursor = db.rawQuery(
                    "SELECT sp_SportRecordId, sp_User, sp_SportType, sp_SportTypeName, sp_TextRemark, " +
                            "sp_Calorie, sp_RunMinutes, sp_RecordTime, sp_distance, sp_footsteps, " +
                            "sp_automeasure, sp_ServerId, sp_UpdateFlag  FROM sp_SportRecord " +
                            "WHERE sp_User = ? and SUBSTR(sp_RecordTime,1 , 10)=? and (" +
                            " SUBSTR(sp_RecordTime,1 , 10)>=? OR sp_ServerId = 0 " +
                            " OR sp_UpdateFlag = 1 ) ORDER BY SUBSTR(sp_RecordTime,1 , 10) DESC" +
                            ",  SUBSTR(sp_RecordTime,12 , 16) DESC", new String[]{String.valueOf(userId), recordDate, String.valueOf(sdf.format(ca.getTime()))});

            int count = cursor.getCount();

            // only the first record of sport type 420 is taken
            boolean OnlyOne = false;

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                // The rows arrive newest first, so the 420 record that is kept is the latest one
                // that day. Records of every other type are all kept.
                if (!OnlyOne || !cursor.getString(cursor.getColumnIndex("sp_SportType")).equals("420")) {
                    list.add(new SportRecord(
                            cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")),
                            cursor.getInt(cursor.getColumnIndex("sp_User")),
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
                            cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                    ));
                    if (cursor.getString(cursor.getColumnIndex("sp_SportType")).equals("420")) {
                        OnlyOne = true;
                    }
                }

            }

            cursor.close();
        }

        return list;
    }

    /**
     * Matches on the exact full sp_RecordTime and on auto-measured rows only. Every auto row with
     * that time gets the same server id and flag.
     */
    public void updateJsonSportRecord(String RecordTime, String ServerID, String Flag) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("sp_ServerId", ServerID);
            values.put("sp_UpdateFlag", Flag);

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_RecordTime = ? AND sp_automeasure = 'Y'",
                    new String[]{RecordTime});
        }
    }

    /**
     * The row is found by sp_SportRecordId, and every other column is overwritten with what the
     * getters return. A null image getter therefore replaces the stored picture with NULL. If no
     * row has the id, nothing is written and no row is inserted.
     */
    public void updateSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("sp_User", sportRecord.getUserId());
            values.put("sp_SportType", sportRecord.getSportType());
            values.put("sp_SportTypeName", sportRecord.getSportTypeName());
            values.put("sp_TextRemark", sportRecord.getTextRemark());
            values.put("sp_Calorie", sportRecord.getCalorie());
            values.put("sp_RunMinutes", sportRecord.getRunMinutes());
            values.put("sp_RecordTime", sportRecord.getRecordTime());
            values.put("sp_distance", sportRecord.getdistance());
            values.put("sp_footsteps", sportRecord.getfootsteps());
            values.put("sp_automeasure", sportRecord.getautomeasure());
            values.put("sp_Img1", sportRecord.getBtImg1());
            values.put("sp_Img2", sportRecord.getBtImg2());
            values.put("sp_Img3", sportRecord.getBtImg3());
            values.put("sp_Img4", sportRecord.getBtImg4());
            values.put("sp_Img5", sportRecord.getBtImg5());
            values.put("sp_Img6", sportRecord.getBtImg6());
            values.put("sp_Img7", sportRecord.getBtImg7());
            values.put("sp_Img8", sportRecord.getBtImg8());
            values.put("sp_Img9", sportRecord.getBtImg9());
            values.put("sp_ServerId", sportRecord.getServerId());
            values.put("sp_UpdateFlag", sportRecord.getUpdateFlag());

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_SportRecordId = ?",
                    new String[]{String.valueOf(sportRecord.getSportRecordId())}
            );
        }
    }

    /**
     * This is keyed by user, calendar day, auto-measure 'Y' and type name rather than by id, so it
     * rewrites every auto row sharing those values. sp_ServerId is not written, so an existing
     * server id survives.
     */
    public void updateAutoSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("sp_User", sportRecord.getUserId());
            values.put("sp_SportType", sportRecord.getSportType());
            values.put("sp_SportTypeName", sportRecord.getSportTypeName());
            values.put("sp_TextRemark", sportRecord.getTextRemark());
            values.put("sp_Calorie", sportRecord.getCalorie());
            values.put("sp_RunMinutes", sportRecord.getRunMinutes());
            values.put("sp_RecordTime", sportRecord.getRecordTime());
            values.put("sp_distance", sportRecord.getdistance());
            values.put("sp_footsteps", sportRecord.getfootsteps());
            values.put("sp_automeasure", sportRecord.getautomeasure());
            values.put("sp_Img1", sportRecord.getBtImg1());
            values.put("sp_Img2", sportRecord.getBtImg2());
            values.put("sp_Img3", sportRecord.getBtImg3());
            values.put("sp_Img4", sportRecord.getBtImg4());
            values.put("sp_Img5", sportRecord.getBtImg5());
            values.put("sp_Img6", sportRecord.getBtImg6());
            values.put("sp_Img7", sportRecord.getBtImg7());
            values.put("sp_Img8", sportRecord.getBtImg8());
            values.put("sp_Img9", sportRecord.getBtImg9());
            values.put("sp_UpdateFlag", sportRecord.getUpdateFlag());

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_User = ? AND SUBSTR (sp_RecordTime,1,10) = ? AND sp_automeasure = 'Y' "
                            + " AND sp_SportTypeName=?",
                    new String[]{String.valueOf(sportRecord.getUserId()), sportRecord.getRecordTime().substring(0, 10), sportRecord.getSportTypeName()}
            );
        }
    }

    public void deleteSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete(
                    "sp_SportRecord",
                    "sp_SportRecordId = ?",
                    new String[]{String.valueOf(sportRecord.getSportRecordId())}
            );
        }
    }

    /**
     * The nine pictures are fetched three per query, which keeps the blob data held by a single
     * cursor row smaller. The id must exist, because the blobs are read from the first row without
     * checking that one was found.
     */
    public byte[][] getSportPicturesBySportRecordIdPart1(int sportRecoredId) {
        byte[][] img = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_Img1, sp_Img2, sp_Img3 " +
                            "FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ? ",
                    new String[]{String.valueOf(sportRecoredId)}
            );

            cursor.moveToFirst();

            img[0] = cursor.getBlob(cursor.getColumnIndex("sp_Img1"));
            img[1] = cursor.getBlob(cursor.getColumnIndex("sp_Img2"));
            img[2] = cursor.getBlob(cursor.getColumnIndex("sp_Img3"));

            cursor.close();
        }
        return img;
    }

    public byte[][] getSportPicturesBySportRecordIdPart2(int sportRecoredId) {
        byte[][] img = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_Img4, sp_Img5, sp_Img6 " +
                            "FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ? ",
                    new String[]{String.valueOf(sportRecoredId)}
            );

            cursor.moveToFirst();

            img[0] = cursor.getBlob(cursor.getColumnIndex("sp_Img4"));
            img[1] = cursor.getBlob(cursor.getColumnIndex("sp_Img5"));
            img[2] = cursor.getBlob(cursor.getColumnIndex("sp_Img6"));

            cursor.close();
        }
        return img;
    }

    public byte[][] getSportPicturesBySportRecordIdPart3(int sportRecoredId) {
        byte[][] img = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_Img7, sp_Img8, sp_Img9 " +
                            "FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ? ",
                    new String[]{String.valueOf(sportRecoredId)}
            );

            cursor.moveToFirst();

            img[0] = cursor.getBlob(cursor.getColumnIndex("sp_Img7"));
            img[1] = cursor.getBlob(cursor.getColumnIndex("sp_Img8"));
            img[2] = cursor.getBlob(cursor.getColumnIndex("sp_Img9"));

            cursor.close();
        }
        return img;
    }

    /**
     * True when any row of any user has a sport type inside one of the four ranges. The ranges
     * must stay the same as the ones in getBiofitCalorie_Week. Any exception is logged, and the
     * method then reports false.
     */
    public boolean hasBioFitData() {
        boolean result = false;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = null;
            try {
                // The bounds are bound as strings. With four-digit codes, text order and numeric
                // order agree, so a three-digit type such as 420 never falls inside these ranges.
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"sp_SportType"},
                        "(sp_SportType >= ? AND sp_SportType <= ?) OR " +
                                "(sp_SportType >= ? AND sp_SportType <= ?) OR " +
                                "(sp_SportType >= ? AND sp_SportType <= ?) OR " +
                                "(sp_SportType >= ? AND sp_SportType <= ?)",
                        new String[]{"2027", "2034", "2115", "2123", "2134", "2145", "2157", "2168"}, null, null, null
                );

                if (cursor.getCount() > 0) {
                    result = true;
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "hsaBioFitData error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return result;

    }

    /**
     * Every row carrying this server id is updated. A ServerId of 0 matches every row that has not
     * yet received a server id.
     */
    public void updateSportTextRemark(String sportTextRemark, int ServerId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("sp_TextRemark", sportTextRemark);

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_ServerId=" + ServerId, null);
        }
    }

    /**
     * Both date bounds are inclusive and are compared as text against the yyyy/MM/dd prefix. There
     * is no user filter. Each returned record carries only the sport type and calorie.
     */
    public List<SportRecord> getBiofitCalorie_Week(String dateBegin, String dateEnd) {
        List<SportRecord> list = new ArrayList<SportRecord>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM sp_SportRecord "
                            + "WHERE "
                            + "SUBSTR(sp_RecordTime,1,10) >= ? AND SUBSTR(sp_RecordTime,1,10) <= ? "
                            + "AND "
                            + "((sp_SportType >= ? AND sp_SportType <= ?) OR "
                            + "(sp_SportType >= ? AND sp_SportType <= ?) OR "
                            + "(sp_SportType >= ? AND sp_SportType <= ?) OR "
                            + "(sp_SportType >= ? AND sp_SportType <= ?))",
                    new String[]{dateBegin, dateEnd, "2027", "2034", "2115", "2123", "2134", "2145", "2157", "2168"}
            );

            if (cursor.getCount() > 0) {
                int count = cursor.getCount();

                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);

                    list.add(new SportRecord(
                            cursor.getString(cursor.getColumnIndex("sp_SportType")),
                            cursor.getFloat(cursor.getColumnIndex("sp_Calorie"))
                    ));
                }
            }

            cursor.close();
        }
        return list;
    }

    /**
     * With notAuto "Y", the user's auto-measured rows that still need uploading are returned
     * oldest first, and record is ignored. Otherwise the manual rows are returned newest first. If
     * record is non-null it occupies index 0 and the rows shift up by one. For example, 3 rows
     * plus a record give an array of 4: the record at [0] and the rows at [1] to [3].
     */
    public SportRecord[] getNotUploadSportRecordByUserId(int userId, SportRecord record, String notAuto) {
        SportRecord[] sportRecords;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;

            boolean needLastOne = true;
            if (notAuto.equals("Y")) {
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"*"},
                        "sp_User = ? AND sp_automeasure = ? AND ( sp_ServerId = 0 OR " +
                                "sp_UpdateFlag = 1 ) ORDER BY sp_RecordTime ASC",
                        new String[]{String.valueOf(userId), notAuto}, null, null, null
                );
                needLastOne = false;

            } else {
                // A row whose sp_automeasure is NULL fails "!= 'Y'" under SQL rules, so such rows
                // are returned by neither branch.
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"*"},
                        "sp_User = ? AND sp_automeasure != ? AND ( sp_ServerId = 0 OR " +
                                "sp_UpdateFlag = 1 ) ORDER BY sp_RecordTime DESC",
                        new String[]{String.valueOf(userId), "Y"}, null, null, null
                );
            }
            int count = cursor.getCount();

            if (notAuto.equals("Y")) {
                sportRecords = new SportRecord[count];
            } else {
                if (record == null) {
                    needLastOne = false;
                }
                sportRecords = new SportRecord[needLastOne ? count + 1 : count];
            }

            if (needLastOne) {
                sportRecords[0] = record;
            } // 以上把計步器的最新一筆加入到資料裡

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                // The user id comes from the parameter, not the column. The row id is set
                // afterwards because this constructor takes none.
                SportRecord tmpRecord = new SportRecord(
                        userId,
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
                        cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                );
                tmpRecord.setSportRecordId(cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")));

                if (needLastOne) {
                    sportRecords[i + 1] = tmpRecord;
                } else {
                    sportRecords[i] = tmpRecord;
                }
            }

            cursor.close();
        }

        return sportRecords;
    }

    /**
     * Counts auto and manual rows together. The total can exceed the length of either array from
     * getNotUploadSportRecordByUserId, and it never includes the extra record.
     */
    public int getNotUploadSportRecordCountByUserId(int userId) {
        int count = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(
                    "sp_SportRecord",
                    new String[]{"*"},
                    "sp_User = ? AND ( sp_ServerId = 0 OR sp_UpdateFlag = 1 ) ORDER BY sp_RecordTime DESC",
                    new String[]{String.valueOf(userId)}, null, null, null
            );
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public SportRecord[] getSportAutoRecordInTimeIntervalByUserId(int userId, String dateStart, String dateEnd) {
        SportRecord[] record;
        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor;

            // The alias keeps the column name sp_footsteps, so the same getColumnIndex lookup
            // works for both queries. With max() as the only aggregate, SQLite takes sp_RecordTime
            // from the row holding that maximum.
            String[] column =
                    {"max(sp_footsteps) as sp_footsteps", "sp_RecordTime"};

            // For a single day, every auto row of that day is returned in time order. For a longer
            // span, one row per day is returned.
            if (dateStart.equals(dateEnd)) {
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"sp_footsteps", "sp_RecordTime"},
                        "sp_User = ? AND SUBSTR (sp_RecordTime,1,10) >= ? AND SUBSTR (" +
                                "sp_RecordTime,1,10) <= ? AND sp_automeasure = 'Y' ",
                        new String[]{String.valueOf(userId), dateStart, dateEnd}, null, null,
                        "sp_RecordTime ASC");

            } else {
                // one row per day, holding the day's highest step count
                cursor = db.query(
                        "sp_SportRecord",
                        column,
                        "sp_User = ? AND SUBSTR (sp_RecordTime,1,10) >= ? AND SUBSTR (" +
                                "sp_RecordTime,1,10) <= ? AND sp_automeasure = 'Y' " + " Group BY SUBSTR (" +
                                "sp_RecordTime,1,10)",
                        new String[]{String.valueOf(userId), dateStart, dateEnd}, null, null,
                        "sp_RecordTime ASC");
            }

            int count = cursor.getCount();

            record = new SportRecord[count];

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                int sumFootStep = cursor.getInt(cursor.getColumnIndex("sp_footsteps"));
                Log.i("SportAuto", "sumFoodStep=" + sumFootStep);

                String sportRecoredTime = cursor.getString(cursor.getColumnIndex("sp_RecordTime"));
                Log.i("SportAuto", "sportRecoredTime=" + sportRecoredTime);

                // Only the record time and step count are filled in. The ids are 0 and the
                // remaining fields are null or zero.
                SportRecord tmpRecord = new SportRecord(
                        0, null, null, null, 0.0F, 0, sportRecoredTime, null, sumFootStep,
                        null, null, null, null, null, null, null, null, null, null, 0, 0);

                record[i] = tmpRecord;
            }

            cursor.close();
        }
        return record;

    }

    /**
     * Returns the user's auto-measured rows, newest first. A bound is applied only when its string
     * has at least 10 characters; a shorter one leaves that side of the range open, and when both
     * are short every auto row of the user is returned.
     */
    public SportRecord[] getAutoSportDataInTimeIntervalByUserId(int userId, String dateStart, String dateEnd) {

        SportRecord[] record;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            StringBuilder SB = new StringBuilder();
            List<String> args = new ArrayList<String>();

            SB.append("sp_User = '" + userId + "'");
            if (dateStart.length() >= 10) {
                SB.append(" AND SUBSTR (sp_RecordTime, 1, 10) >= ?");
                args.add(dateStart);
            }
            if (dateEnd.length() >= 10) {
                SB.append(" AND SUBSTR (sp_RecordTime, 1, 10) <= ?");
                args.add(dateEnd);
            }

            SB.append(" AND sp_automeasure = 'Y' ORDER BY sp_RecordTime DESC");

            // The selection arguments are passed as null when no date bound was added, because the
            // selection then has no placeholders to fill.
            Cursor cursor = db.query(
                    "sp_SportRecord",
                    new String[]{"*"},
                    SB.toString(),
                    args.isEmpty() ? null : args.toArray(new String[0]), null, null, null
            );

            int count = cursor.getCount();

            record = new SportRecord[count];

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                SportRecord tmpRecord = new SportRecord(
                        userId,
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
                        cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                );
                tmpRecord.setSportRecordId(cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")));

                record[i] = tmpRecord;
            }

            cursor.close();

        }
        return record;
    }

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

    /**
     * SQLiteOpenHelper implementation for creating database using sql scripts and
     * converting data in database complying with version.
     */
	private void insertSportItem(SQLiteDatabase db, SportItem sportItem) {
		ContentValues cv = new ContentValues();
		cv.put("si_ItemId", sportItem.getItemId());
		cv.put("si_ItemName", sportItem.getItemName());
		cv.put("si_ClassId", sportItem.getClassId());
		// The column really is spelled si_Cofficient, and every key here must match the table
		// exactly.
		cv.put("si_Cofficient", sportItem.getCofficient());
		cv.put("si_ItemImg", sportItem.getItemImg());
		cv.put("si_ItemOrder", sportItem.getItemOrder());

		// This uses the caller's db and takes no lock, so it is meant to run inside code that
		// already owns the database.
		db.insert("si_SportItem", null, cv);
	}

	/**
	 * delete all SportItem records
	 */
	public void deleteSportItem() {
		// The literal "DB_LOCK" is interned, so every method that locks on it shares one monitor.
		// Reads and writes through this helper therefore run one at a time across threads.
		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			// A null where clause removes every row in the table.
			db.delete("si_SportItem", null, null);

		}
	}

	/**
	 * Get the coefficient of a SportItem by ItemId
	 * 
	 * @param itemid
	 */
	public float getCoefficientByItemId(String itemid) {

		synchronized ("DB_LOCK") {
			float result = 0;

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("si_SportItem", new String[] {
					"si_ItemId", "si_Cofficient" }, "si_ItemId = ?",
					new String[] { itemid }, null, null, null);

			cursor.moveToFirst();

			result = cursor.getFloat(cursor
					.getColumnIndex("si_Cofficient"));
			cursor.close();

			return result;
		}

	}

	/**
	 * update the coefficient of a SportItem by ItemId
	 * 
	 * @param itemid
	 * @param coefficient
	 */
	public int updateSportItem(String itemid, float coefficient) {

		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("si_Cofficient", coefficient);

			// An unknown itemid updates nothing and returns 0. No row is inserted.
			int affectedRows = db.update("si_SportItem", cv, "si_ItemId = ?",
					new String[] { itemid });

			return affectedRows;
		}
	}

	/**
	 * Get SportItem ClassId by ItemId, "702" when the item is not found
	 * 
	 * @param itemid
	 */
	public String getClassIdByItemId(String itemid) {
		synchronized ("DB_LOCK") {
			// "702" is returned unchanged when no row matches itemid.
			String result = "702";

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("si_SportItem", new String[] {
					"si_ItemId", "si_ClassId" }, "si_ItemId = ?",
					new String[] { itemid }, null, null, null);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				result = cursor.getString(cursor
						.getColumnIndex("si_ClassId"));
			}
			cursor.close();

			return result;
		}

	}

	/**
	 * Get SportItem ItemImg by ItemId
	 * 
	 * @param itemid
	 */
	public String getItemImgByItemId(String itemid) {
		synchronized ("DB_LOCK") {
			String result = "";

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("si_SportItem", new String[] {
					"si_ItemId", "si_ItemImg" }, "si_ItemId = ?",
					new String[] { itemid }, null, null, null);

			cursor.moveToFirst();

			result = cursor.getString(cursor.getColumnIndex("si_ItemImg"));
			cursor.close();

			return result;
		}

	}

	private void createOutlineTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS ol_OutLine");
		// ON DELETE CASCADE takes effect only when SQLite foreign key support is enabled on the
		// connection.
		db.execSQL("CREATE TABLE ol_OutLine("
				+ "ol_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ol_UserId INTEGER NOT NULL, "
				+ "ol_MeHtml TEXT, "
				+ "ol_MeAwardHtml TEXT, "
				+ "ol_MealHtml TEXT, "
				+ "ol_SportHtml TEXT, "
				+ "ol_WeightHtml TEXT, " + " FOREIGN KEY ("
				+ "ol_UserId) REFERENCES u_User("
				+ "u_UserId) " + "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

	private void alterOutlineTableV30(int userId, SQLiteDatabase db) {

		createTempOutlineTable(db);
		insertOutlineDataToTempTable(userId, db);

		// The old table is dropped only after its data has been copied into tempOutLine. Renaming
		// keeps the name the rest of the class queries.
		db.execSQL("DROP TABLE ol_OutLine");
		db.execSQL("ALTER TABLE tempOutLine RENAME TO ol_OutLine");
	}

	private void createTempOutlineTable(SQLiteDatabase db) {
		// Dropping first ensures no rows are left over from an earlier run, so IF NOT EXISTS below
		// always creates a fresh table.
		db.execSQL("DROP TABLE IF EXISTS tempOutLine");
		db.execSQL("CREATE TABLE IF NOT EXISTS tempOutLine ("
				+ "ol_Id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ol_UserId"
				+ " INTEGER NOT NULL, "
				+ "ol_MeHtml TEXT, "
				+ "ol_MeAwardHtml TEXT, "
				+ "ol_MealHtml TEXT, "
				+ "ol_SportHtml TEXT, "
				+ "ol_WeightHtml TEXT, "
				+ " FOREIGN KEY (ol_UserId"
				+ ") " + " REFERENCES u_User("
				+ "u_UserId) " + "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

	private void insertOutlineDataToTempTable(int userId, SQLiteDatabase db) {

		// Only the first outline row is read (limit "1"). It is re-keyed to the given user and its
		// html columns are encrypted on the way in. Any further rows are not carried over.
		Cursor c = db.query("ol_OutLine", new String[]{"*"}, null, null, null, null, null, "1");
		if (c.getCount() > 0) {
			c.moveToFirst();

			// insert old data to Temp Table
			String meHtml = c.getString(c.getColumnIndex("ol_MeHtml"));
			String meAwardHtml = c.getString(c.getColumnIndex("ol_MeAwardHtml"));
			String mealHtml  = c.getString(c.getColumnIndex("ol_MealHtml"));
			String sportHtml = c.getString(c.getColumnIndex("ol_SportHtml"));
			String weightHtml = c.getString(c.getColumnIndex("ol_WeightHtml"));

			ContentValues cv = new ContentValues();
			cv.put("ol_UserId", userId);
			cv.put("ol_MeHtml", CryptoUtil.getInstance().encrypt(meHtml));
			cv.put("ol_MeAwardHtml", CryptoUtil.getInstance().encrypt(meAwardHtml));
			cv.put("ol_MealHtml", CryptoUtil.getInstance().encrypt(mealHtml));
			cv.put("ol_SportHtml", CryptoUtil.getInstance().encrypt(sportHtml));
			cv.put("ol_WeightHtml", CryptoUtil.getInstance().encrypt(weightHtml));

			db.insert("tempOutLine", null, cv);
		}

		c.close();
	}

	/**
	 * update OutLine by userId
	 * 
	 * @param userId
	 * @param columHtml
	 * @param html
	 */
	public void UpdateHtml(int userId, String columHtml, String html) {

		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM ol_OutLine"
					+ " WHERE ol_UserId = ? ", new String[] { String.valueOf(userId) });
			if (c.getCount() > 0) {
				// columHtml is placed into the SQL text as a column name, so it must be one of the
				// ol_ html columns of ol_OutLine. Only the value and the user id are bound.
				db.execSQL("UPDATE ol_OutLine SET " + columHtml
						+ " = ?  WHERE ol_UserId = ? ", new String[] { CryptoUtil.getInstance().encrypt(html) , String.valueOf(userId) });
			} else {
				ContentValues cv = new ContentValues();
				cv.put("ol_UserId", userId);
				cv.put(columHtml, CryptoUtil.getInstance().encrypt(html));
				db.insert("ol_OutLine", null, cv);
			}

			c.close();
		}

	}

	/**
	 * GetHtml By Id
	 * 
	 * @param userId
	 * @param columHtml
	 * @return the decrypted html, or an empty string when none is stored
	 */
	public String GetHtmlData(int userId, String columHtml) {

		String outLine = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = null;
			try {
				c = db.rawQuery("SELECT * FROM ol_OutLine"
						+ " WHERE ol_UserId = ? ",
						new String[] { String.valueOf(userId) });
				// Any failure, including an unknown column name or a failed decrypt, leaves the
				// result as "".
				if (c.getCount() > 0) {
					c.moveToFirst();
					String encryptedOutLine = c.getString(c.getColumnIndex(columHtml));
					if (encryptedOutLine != null) {
						outLine = CryptoUtil.getInstance().decrypt(encryptedOutLine);
					}
				}
			} catch (Exception e) {
				// fall back to the empty string
			} finally {
				if (c != null)
					c.close();
			}

		}

		return outLine;
	}

	private void createPicTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE pc_Pic ( "
				+ "pc_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "pc_Name TEXT NOT NULL, "
				+ "pc_Picture TEXT NOT NULL, "
				+ "pc_UserName TEXT NOT NULL)");
	}

	private void alterPicTableV30(SQLiteDatabase db) {
		// The table is recreated rather than altered, so every stored picture is discarded and
		// pc_UserName is removed.
		db.execSQL("DROP TABLE pc_Pic");
		db.execSQL("CREATE TABLE pc_Pic ( "
				+ "pc_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "pc_Name TEXT NOT NULL, "
				+ "pc_Picture TEXT NOT NULL)");
	}

	/**
	 * Add the user name column to the picture table
	 * @param db
	 */
	private void alterPicTableV37(SQLiteDatabase db) {
		// SQLite requires a non-null default when ALTER TABLE adds a NOT NULL column. Existing
		// rows receive ''.
		db.execSQL("ALTER TABLE pc_Pic ADD "
				+ "pc_UserName NOT NULL DEFAULT ''");
	}

	/**
	 * insert or update the picture of a user
	 * 
	 * @param userId
	 * @param picBytes
	 */
	public void insertOrUpdatePic(String userId, byte[] picBytes) {

		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();

			Cursor c = null;

			// Rows are keyed by the encrypted user id. A later lookup matches only if encrypt
			// returns the same text for the same input.
			String encryptedUserId = CryptoUtil.getInstance().encrypt(userId);
			try {
				ContentValues values = new ContentValues();
				values.put("pc_UserName", encryptedUserId);
				values.put("pc_Name", "");
				values.put("pc_Picture", picBytes);

				// Check if a picture of this user already exists
				c = db.query("pc_Pic", new String[] { "pc_UserName" },
						"pc_UserName = ?", new String[] { encryptedUserId }, null, null, null, null);

				if (c.getCount() > 0) {
					db.update("pc_Pic", values, "pc_UserName = ?",
							new String[] { encryptedUserId });
				} else {
					db.insert("pc_Pic", null, values);
				}
			} catch (Exception e) {
				Log.d("DatabaseHelper", "InsertOrUpdatePic error: " + e);

			}

			// The cursor is closed after the try block, so it is also released when the query or
			// write throws.
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * get picture data by userName
	 * 
	 * @param userName
	 */
	public byte[] getPictureByUserName(String userName) {

		synchronized ("DB_LOCK") {
			byte[] result = null;

			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			try {
				c = db.query("pc_Pic",
						new String[] { "pc_Picture" },
						"pc_UserName = ?", new String[] { CryptoUtil.getInstance().encrypt(userName) }, null,
						null, null, null);
	
				if (c.getCount() > 0) {
					c.moveToFirst();
					result = c.getBlob(c
							.getColumnIndex("pc_Picture"));
				}
	
	
			} catch (Exception e) {
				Log.d("DatabaseHelper", "getPicBytes error: " + e.toString());
			} 
	
			if(c != null){
				c.close();
			}

			return result;
		}
	}

	/**
	 * whether a picture is stored under this file name
	 */
	public boolean CheckPicExist(String picName) {
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query("pc_Pic", new String[] { "pc_Name" },
					"pc_Name = ?", new String[] { picName }, null, null, null, "1");
			boolean exists = c.getCount() > 0;
			c.close();
			return exists;
		}
	}

	/**
	 * insert or update a picture (Base64 text) stored under its file name
	 */
	public void InsertOrUpdatePic(String picName, String picture) {
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("pc_Name", picName);
			values.put("pc_Picture", picture);
			if (db.update("pc_Pic", values, "pc_Name = ?", new String[] { picName }) == 0) {
				values.put("pc_UserName", "");
				db.insert("pc_Pic", null, values);
			}
		}
	}

	private void createC2DMTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cm_C2DM ("
				+ "cm_RegId TEXT, "
				+ "cm_RingtoneUri TEXT, "
				+ "cm_RingtoneSelectedIndex TEXT DEFAULT '0' , "
				+ "cm_RingtoneActive TEXT DEFAULT 'Y'" + ");");
	}

	/**
	 * Get C2DM registration id
	 * @return the stored registration id, or an empty string when there is none
	 */
	public String GetC2DMRegId() {

		String regId = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				// This returns null, not "", when a row exists but cm_RegId was never set, for
				// example after only a ringtone value was saved.
				regId = c.getString(c.getColumnIndex("cm_RegId"));
			}
			c.close();
		}

		return regId;
	}

	/**
	 * update c2dm registration id
	 * 
	 * @param regId
	 */
	public void InsertC2DMRegId(String regId) {

		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				// cm_C2DM holds a single row. The UPDATE has no WHERE clause, and an insert
				// happens only when the table is empty.
				db.execSQL("UPDATE cm_C2DM SET cm_RegId"
						+ " = ? ", new String[] { regId });
			} else {
				ContentValues values = new ContentValues();
				values.put("cm_RegId", regId);
				// A fresh row gets the column defaults: index '0' and active 'Y'. Its ringtone uri
				// stays null.
				db.insert("cm_C2DM", null, values);
			}

			c.close();
		}

	}

	/**
	 * Get C2DM RingtoneUri
	 * @return the stored ringtone uri, or an empty string when there is none
	 */
	public String GetC2DMRingtoneUri() {

		String c2dmRingtoneUri = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				c2dmRingtoneUri = c.getString(c.getColumnIndex("cm_RingtoneUri"));
			}

			c.close();
		}
		return c2dmRingtoneUri;
	}

	/**
	 * Save C2DM RingtoneUri for Push notice
	 * 
	 * @param c2dmRingtoneUri
	 */
	public void InsertC2DMRingtoneUri(String c2dmRingtoneUri) {

		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				db.execSQL("UPDATE cm_C2DM SET cm_RingtoneUri"
						+ " = ? ", new String[] { c2dmRingtoneUri });
			} else {
				ContentValues values = new ContentValues();
				values.put("cm_RingtoneUri", c2dmRingtoneUri);
				db.insert("cm_C2DM", null, values);
			}

			c.close();
		}

	}

	/**
	 * Get C2DM RingtoneSelectedIndex
	 */
	public int GetC2DMRingtoneSelectedIndex() {

		String selectedindex = "0";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				selectedindex = c.getString(c.getColumnIndex("cm_RingtoneSelectedIndex"));
			}

			c.close();

			// Default to the first index when no value is stored.
			if (selectedindex == null) {
				selectedindex = "0";
			}
		}
		// The index is stored as TEXT. A non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(selectedindex);
	}
	
	/**
	 * Get C2DM RingtoneActive Status
	 */
	public String GetC2DMRingtoneActive() {

		String selectedindex = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				selectedindex = c.getString(c
						.getColumnIndex("cm_RingtoneActive"));
			}

			c.close();
		}
		return selectedindex;
	}
	public void InsertC2DMRingtoneActive(String active) {
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();
			// The private overload runs the select-then-update-or-insert on the already opened db.
			InsertC2DMRingtoneActive(db, active);
		}
	}
	
    private void InsertC2DMRingtoneActive(SQLiteDatabase db, String active) {
		// Java monitors are reentrant, so taking "DB_LOCK" again here does not block when the
		// public overload already holds it.
		synchronized ("DB_LOCK") {
	        Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
	        if (c.getCount() > 0) {
	            db.execSQL("UPDATE cm_C2DM SET cm_RingtoneActive = ? ", new String[] { active });
	        } else {
	            ContentValues values = new ContentValues();
	            values.put("cm_RingtoneActive", active);
	            db.insert("cm_C2DM", null, values);
	        }

	        c.close();
		}
    }
	
	/**
	 * Save C2DM RingtoneSelectedIndex
	 * 
	 * @param selectedindex
	 */
	public void InsertC2DMRingtoneSelectedIndex(String selectedindex) {

		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();
			InsertC2DMRingtoneSelectedIndex(db, selectedindex);
			
		}

	}
	
	private void InsertC2DMRingtoneSelectedIndex(SQLiteDatabase db, String selectedindex) {
		
		Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
		if (c.getCount() > 0) {
			db.execSQL("UPDATE cm_C2DM SET "
					+ "cm_RingtoneSelectedIndex"
					+ " = ? ", new String[] { selectedindex });
		} else {
			ContentValues values = new ContentValues();
			values.put("cm_RingtoneSelectedIndex",
					selectedindex);
			db.insert("cm_C2DM", null, values);
		}
		
		c.close();
	}

	private void createBPRecordTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Blood_Pressure");
		db.execSQL("CREATE TABLE Blood_Pressure ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserId INTEGER NOT NULL, "
				+ "bp_Date TEXT, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0, "
				+ "bp_MacAddress TEXT, "
				+ "bp_autoMeasure TEXT, "
				+ "bp_DeviceType TEXT, "
				+ "bp_Status TEXT, "
				+ "bp_LastUpdate TEXT, "
				+ "bp_AVI INTEGER DEFAULT 0, "
				+ "bp_API INTEGER DEFAULT 0, "
				+ " FOREIGN KEY (bp_UserId) REFERENCES u_User(u_UserId) "
				+ "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}
	
	/**
	 * The new column is appended last. The V19 copy relies on bp_IRPDFlag being the tenth column.
	 */
	private void alterIRPDFlagInBPTableV14(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_IRPDFlag INTEGER DEFAULT 0");
	}
	
	private void copyAndCreateBPRecordTableV19(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Blood_Pressure2 ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserName INTEGER NOT NULL, "
				+ "bp_Date TEXT NOT NULL UNIQUE, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0"
				+ ")");
		
		// SELECT * copies by position, so the old table must have exactly these ten columns in
		// this order. Every existing bp_Date must be distinct, because Blood_Pressure2 declares it
		// UNIQUE.
		db.execSQL("INSERT INTO Blood_Pressure2 SELECT * FROM Blood_Pressure");
		db.execSQL("DROP TABLE IF EXISTS Blood_Pressure");
		// The rebuilt table drops the UNIQUE constraint on bp_Date that the staging copy had.
		db.execSQL("CREATE TABLE Blood_Pressure ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserName INTEGER NOT NULL, "
				+ "bp_Date TEXT, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0"
				+ ")");
		db.execSQL("INSERT INTO Blood_Pressure SELECT * FROM Blood_Pressure2");
		db.execSQL("DROP TABLE IF EXISTS Blood_Pressure2");
	}
	
	/**
	 * ALTER TABLE appends these in order, matching the column order of createBPRecordTable.
	 */
	private void alterBPTableV21(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_MacAddress TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_autoMeasure TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_DeviceType TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_Status TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_LastUpdate TEXT");
	}

	private void alterBPTableV27(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_AVI INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_API INTEGER DEFAULT 0");
	}

	/**
	 * The same order applies as for the outline: copy into tempBP, drop the old table, then rename
	 * the copy into place.
	 */
	private void alterBPTableV30(int userId, SQLiteDatabase db) {
		createTempBpTable(db);
		insertBPDataToTempTable(userId, db);

		db.execSQL("DROP TABLE Blood_Pressure");
		db.execSQL("ALTER TABLE tempBP RENAME TO Blood_Pressure");
	}

	private void createTempBpTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tempBP");
		db.execSQL("CREATE TABLE IF NOT EXISTS tempBP ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserId INTEGER NOT NULL, "
				+ "bp_Date TEXT, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0, "
				+ "bp_MacAddress TEXT, "
				+ "bp_autoMeasure TEXT, "
				+ "bp_DeviceType TEXT, "
				+ "bp_Status TEXT, "
				+ "bp_LastUpdate TEXT, "
				+ "bp_AVI INTEGER DEFAULT 0, "
				+ "bp_API INTEGER DEFAULT 0, "
				+ " FOREIGN KEY (bp_UserId) REFERENCES u_User(u_UserId) "
				+ "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

	private void insertBPDataToTempTable(int userId, SQLiteDatabase db) {

		// copy every record, assigning it to the given user id
		db.execSQL("INSERT INTO tempBP SELECT bp_BPRecordId, '" + userId + "', bp_Date"
				+ ", bp_sbp, bp_dbp, bp_pulse"
				+ ", bp_TextRemark, bp_ServerId, bp_UpdateFlag"
				+ ", bp_IRPDFlag, bp_MacAddress, bp_autoMeasure"
				+ ", bp_DeviceType, bp_Status, bp_LastUpdate"
				+ ", bp_AVI, bp_API"
				+ " FROM Blood_Pressure");
	}

	private void createGLURecordTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Blood_Glucose");
		db.execSQL("CREATE TABLE Blood_Glucose ("
				+ "glu_GLURecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "glu_UserId INTEGER NOT NULL, "
				+ "glu_Date TEXT NOT NULL, "
				+ "glu_measureperiod TEXT, "
				+ "glu_glu TEXT, "
				+ "glu_TextRemark TEXT, "
				+ "glu_ServerId INTEGER, "
				+ "glu_UpdateFlag INTEGER, "
				+ "glu_MacAddress TEXT, "
				+ "glu_autoMeasure TEXT, "
				+ "glu_DeviceType TEXT, "
				+ "glu_Status TEXT, "
				+ "glu_LastUpdate TEXT, "
				+ " FOREIGN KEY (glu_UserId) REFERENCES u_User(u_UserId) "
				+ "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

    /**
     * Holds the schema steps for the glucose, Concern_List and Sleep tables and the row access for
     * Concern_List and Sleep. Every public method here runs inside the same "DB_LOCK" block.
     */
    // v2.1 血糖資料表新增欄位
    private void alterGLUTableV21(SQLiteDatabase db){
        // 裝置 MAC 位址
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_MacAddress TEXT");
        // 是否自動量測
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_autoMeasure TEXT");
        // 裝置類型
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_DeviceType TEXT");
        // 狀態
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_Status TEXT");
        // 上次更新時間
        db.execSQL("ALTER TABLE Blood_Glucose ADD glu_LastUpdate TEXT");
    }

    // v3.0 血糖資料表加入userid欄位
    private void alterGLUTableV30(int userId, SQLiteDatabase db) {
        // 1. 建立暫存 BG table
        createTempGLUTable(db);
        // 2. 原 BG 資料表加上 userid，存入 暫存 GLU table
        insertGLUDataToTempTable(userId, db);
        // 3. del Blood_Glucose
        db.execSQL("DROP TABLE Blood_Glucose");
        // 4. rename tempBG to Blood_Glucose
        db.execSQL("ALTER TABLE tempBG RENAME TO Blood_Glucose");
    }
    /**
     * An old tempBG is dropped first, so an interrupted earlier run can't leave stale rows behind.
     * The CREATE then always makes a new table. The column list must stay in step with
     * insertGLUDataToTempTable.
     */
    private void createTempGLUTable(SQLiteDatabase db) {
        // 建立暫存 Table
        db.execSQL("DROP TABLE IF EXISTS tempBG");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempBG ("
                + "glu_GLURecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "glu_UserId INTEGER NOT NULL, "
                + "glu_Date TEXT NOT NULL, "
                + "glu_measureperiod TEXT, "
                + "glu_glu TEXT, "
                + "glu_TextRemark TEXT, "
                + "glu_ServerId INTEGER, "
                + "glu_UpdateFlag INTEGER, "
                + "glu_MacAddress TEXT, "
                + "glu_autoMeasure TEXT, "
                + "glu_DeviceType TEXT, "
                + "glu_Status TEXT, "
                + "glu_LastUpdate TEXT, "
                + " FOREIGN KEY (glu_UserId) REFERENCES u_User(u_UserId)"
                + " ON DELETE CASCADE ON UPDATE NO ACTION"
                + ")");
    }
    /**
     * INSERT without a column list fills columns by position, so this SELECT must list values in
     * exactly the same order as the tempBG definition. The user id is spliced in as quoted text,
     * which SQLite stores as an integer under the column's INTEGER affinity. Every existing row
     * gets the same user id, and glu_GLURecordId values are kept.
     */
    private void insertGLUDataToTempTable(int userId, SQLiteDatabase db) {
        // 原 BG 資料表加上 userid，存入tempBG
        db.execSQL("INSERT INTO tempBG "
                + "SELECT glu_GLURecordId, "
                + "'" + userId + "', "
                + "glu_Date, "
                + "glu_measureperiod, "
                + "glu_glu, "
                + "glu_TextRemark, "
                + "glu_ServerId, "
                + "glu_UpdateFlag, "
                + "glu_MacAddress, "
                + "glu_autoMeasure, "
                + "glu_DeviceType, "
                + "glu_Status, "
                + "glu_LastUpdate"
                + " FROM Blood_Glucose"
        );
    }

    private void createConcernListTable(SQLiteDatabase db) {
        // 建立禁忌表，外鍵u_User的u_UserId,刪除時，禁忌表的禁忌連續刪除。
        String drop_ConcernListTable = "DROP TABLE IF EXISTS Concern_List";
        db.execSQL(drop_ConcernListTable);
        String CREATE_COM_TABLE = "CREATE TABLE Concern_List ("
                + "con_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "con_UserId INTEGER NOT NULL, "
                + "con_Email1 TEXT, "
                + "con_Email2 TEXT, "
                + "con_EmailFlag1 INTEGER NOT NULL, "
                + "con_EmailFlag2 INTEGER NOT NULL, "
                + "con_Phone1 TEXT, "
                + "con_Phone2 TEXT, "
                + "con_PhoneFlag1 INTEGER NOT NULL, "
                + "con_PhoneFlag2 INTEGER NOT NULL, "
                + "con_BpDay INTEGER NOT NULL, "
                + "con_BpDayFlag INTEGER NOT NULL, "
                + "con_BpHighFlag INTEGER NOT NULL, "
                + "con_BpMeassureFlag INTEGER NOT NULL, "
                + "con_BsDay INTEGER NOT NULL, "
                + "con_BsDayFlag INTEGER NOT NULL, "
                + "con_BsHighFlag INTEGER NOT NULL, "
                + "con_BsMeassureFlag INTEGER NOT NULL, "
                + " FOREIGN KEY (con_Id) REFERENCES u_User(u_UserId)"
                + " ON DELETE CASCADE ON UPDATE NO ACTION"
                + ")";
        // 禁忌表的外鍵依賴在user表
        db.execSQL(CREATE_COM_TABLE);
    }
    // v3.0 禁忌表加入USERID
    private void alterConcernListTableV30(int userId, SQLiteDatabase db) {
        // 1. 建立暫存 Concern_List table
        createTempConcernListTable(db);
        // 2. 原 Concern_List 資料表取出，存入暫存Concern_List
        insertConcernListDataToTempTable(userId, db);
        // 3. 原 Concern_List table
        db.execSQL("DROP TABLE Concern_List");
        // 4. rename tempConcernList to Concern_List
        db.execSQL("ALTER TABLE tempConcernList RENAME TO Concern_List");
    }
    private void createTempConcernListTable(SQLiteDatabase db) {
        // 建立暫存 Table
        db.execSQL("DROP TABLE IF EXISTS tempConcernList");
        db.execSQL("CREATE TABLE IF NOT EXISTS tempConcernList ("
                + "con_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "con_UserId INTEGER NOT NULL, "
                + "con_Email1 TEXT, "
                + "con_Email2 TEXT, "
                + "con_EmailFlag1 INTEGER NOT NULL, "
                + "con_EmailFlag2 INTEGER NOT NULL, "
                + "con_Phone1 TEXT, "
                + "con_Phone2 TEXT, "
                + "con_PhoneFlag1 INTEGER NOT NULL, "
                + "con_PhoneFlag2 INTEGER NOT NULL, "
                + "con_BpDay INTEGER NOT NULL, "
                + "con_BpDayFlag INTEGER NOT NULL, "
                + "con_BpHighFlag INTEGER NOT NULL, "
                + "con_BpMeassureFlag INTEGER NOT NULL, "
                + "con_BsDay INTEGER NOT NULL, "
                + "con_BsDayFlag INTEGER NOT NULL, "
                + "con_BsHighFlag INTEGER NOT NULL, "
                + "con_BsMeassureFlag INTEGER NOT NULL, "
                + " FOREIGN KEY (con_Id) REFERENCES u_User(u_UserId)"
                + " ON DELETE CASCADE ON UPDATE NO ACTION"
                + ")");
    }
    /**
     * NULL in the INTEGER PRIMARY KEY AUTOINCREMENT slot makes SQLite assign fresh ids, so con_Id
     * values are renumbered during the copy. Every row gets the given user id. Column order must
     * match tempConcernList because the INSERT has no column list.
     */
    private void insertConcernListDataToTempTable(int userId, SQLiteDatabase db) {
        // 原 Concern_List 資料表取出，存入暫存Concern_List
        db.execSQL("INSERT INTO tempConcernList "
                + "SELECT "
                + "NULL" + ", "
                + "'" + userId + "', "
                + "con_Email1, "
                + "con_Email2, "
                + "con_EmailFlag1, "
                + "con_EmailFlag2, "
                + "con_Phone1, "
                + "con_Phone2, "
                + "con_PhoneFlag1, "
                + "con_PhoneFlag2, "
                + "con_BpDay, "
                + "con_BpDayFlag, "
                + "con_BpHighFlag, "
                + "con_BpMeassureFlag, "
                + "con_BsDay, "
                + "con_BsDayFlag, "
                + "con_BsHighFlag, "
                + "con_BsMeassureFlag"
                + " FROM Concern_List"
        );
    }
    /**
     * 新增通知資料
     * @param intUserId 使用者id
     * @param member 繼承至MemberData
     * @return 新增禁忌用假如有禁忌資料則是回傳 0
     */
    public int addConcernList(int intUserId, MemberData member) {
        // Java interns string literals, so every block that locks "DB_LOCK" shares one monitor.
        // Reads, writes and the upsert's check-then-write all run one at a time, for any code in
        // the process that locks the same literal.
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // 確定是否有禁忌資料
            Cursor cursor = db.query("Concern_List", null, "con_UserId = ?",
                    new String[]{String.valueOf(intUserId)}, null, null, null);

            // 假如有使用者資料則回傳0
            if(cursor.getCount() != 0){
                cursor.close();
                return 0;
            }

            ContentValues values = new ContentValues();
            values.put("con_UserId",intUserId);
            values.put("con_Email1",member.getNoticeMail_1());
            values.put("con_Email2",member.getNoticeMail_2());
            values.put("con_EmailFlag1",member.getNoticeMailFlag_1());
            values.put("con_EmailFlag2",member.getNoticeMailFlag_2());
            values.put("con_Phone1",member.getNoticePhone_1());
            values.put("con_Phone2",member.getNoticePhone_2());
            values.put("con_PhoneFlag1", member.getNoticePhoneFlag_1());
            values.put("con_PhoneFlag2", member.getNoticePhoneFlag_2());
            values.put("con_BpDay", member.getBpDay());
            values.put("con_BpDayFlag", member.getBpDayFlag());
            values.put("con_BpHighFlag", member.getBpHighFlag());
            values.put("con_BpMeassureFlag", member.getBpMeasureFlag());
            values.put("con_BsDay", member.getBsDay());
            values.put("con_BsDayFlag", member.getBsDayFlag());
            values.put("con_BsHighFlag", member.getBsHighFlag());
            values.put("con_BsMeassureFlag", member.getBsMeasureFlag());

            long row = 0;
            // Inserting Row
            row = db.insert("Concern_List", null, values);
            cursor.close();

            // 假如有新增資料，則回傳 1
            if(row != -1) return 1;
        }
        // Reached only when the insert returned -1. A 0 here cannot be told apart from the
        // already-exists case.
        return 0;
    }
    /**
     * 取得禁忌資料
     * @param intUserId 使用者id
     * @param member 繼承自MemberData
     */
    public void getConcernList(int intUserId, MemberData member) {
        synchronized("DB_LOCK") {
            // 取得禁忌資料
            SQLiteDatabase db = this.getReadableDatabase();

            // Only the first matching row is read. With no row, member is left unchanged.
            Cursor cursor = db.query("Concern_List", null, "con_UserId = ?",
                    new String[]{String.valueOf(intUserId)}, null, null, null);
            // 假如有資料，填入member
            if (cursor.getCount() >= 1) {
                cursor.moveToFirst();
                member.setNoticeMail_1(cursor.getString(cursor.getColumnIndex("con_Email1")));
                member.setNoticeMail_2(cursor.getString(cursor.getColumnIndex("con_Email2")));
                member.setNoticeMailFlag_1(cursor.getInt(cursor.getColumnIndex("con_EmailFlag1")));
                member.setNoticeMailFlag_2(cursor.getInt(cursor.getColumnIndex("con_EmailFlag2")));
                member.setNoticePhone_1(cursor.getString(cursor.getColumnIndex("con_Phone1")));
                member.setNoticePhone_2(cursor.getString(cursor.getColumnIndex("con_Phone2")));
                member.setNoticePhoneFlag_1(cursor.getInt(cursor.getColumnIndex("con_PhoneFlag1")));
                member.setNoticePhoneFlag_2(cursor.getInt(cursor.getColumnIndex("con_PhoneFlag2")));
                // con_BpDay is an INTEGER column but is read as text. SQLite returns the number in
                // decimal form, e.g. 3 as "3".
                member.setBpDay(cursor.getString(cursor.getColumnIndex("con_BpDay")));
                member.setBpDayFlag(cursor.getInt(cursor.getColumnIndex("con_BpDayFlag")));
                member.setBpHighFlag(cursor.getInt(cursor.getColumnIndex("con_BpHighFlag")));
                member.setBpMeasureFlag(cursor.getInt(cursor.getColumnIndex("con_BpMeassureFlag")));
                member.setBsDay(cursor.getString(cursor.getColumnIndex("con_BsDay")));
                member.setBsDayFlag(cursor.getInt(cursor.getColumnIndex("con_BsDayFlag")));
                member.setBsHighFlag(cursor.getInt(cursor.getColumnIndex("con_BsHighFlag")));
                member.setBsMeasureFlag(cursor.getInt(cursor.getColumnIndex("con_BsMeassureFlag")));
            }
            cursor.close();
        }
    }
    /**
     * 更新通知資料
     * @param intUserId 使用者id
     * @param member 繼承自MemberData
     */
    public void updateConcernList(int intUserId, MemberData member) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            // Bind values are positional and must follow the SET order, with the user id last.
            // Every row for the user is updated. If none exists, nothing is written and no row is
            // created.
            db.execSQL("UPDATE Concern_List SET "
                            + "con_Email1 = ? , "
                            + "con_Email2 = ? , "
                            + "con_EmailFlag1 = ? , "
                            + "con_EmailFlag2 = ? , "
                            + "con_Phone1 = ? , "
                            + "con_Phone2 = ? , "
                            + "con_PhoneFlag1 = ? , "
                            + "con_PhoneFlag2 = ? , "
                            + "con_BpDay = ? , "
                            + "con_BpDayFlag = ? , "
                            + "con_BpHighFlag = ? , "
                            + "con_BpMeassureFlag = ? ,"
                            + "con_BsDay = ? , "
                            + "con_BsDayFlag = ? , "
                            + "con_BsHighFlag = ? , "
                            + "con_BsMeassureFlag = ? "
                            + " WHERE con_UserId = ? ",
                    new Object[]{
                            member.getNoticeMail_1()
                            , member.getNoticeMail_2()
                            , member.getNoticeMailFlag_1()
                            , member.getNoticeMailFlag_2()
                            , member.getNoticePhone_1()
                            , member.getNoticePhone_2()
                            , member.getNoticePhoneFlag_1()
                            , member.getNoticePhoneFlag_2()
                            , member.getBpDay()
                            , member.getBpDayFlag()
                            , member.getBpHighFlag()
                            , member.getBpMeasureFlag()
                            , member.getBsDay()
                            , member.getBsDayFlag()
                            , member.getBsHighFlag()
                            , member.getBsMeasureFlag()
                            , intUserId
                    });
        }
    }

    //Create sleep table
    private void createSleepTableV9(SQLiteDatabase db) {
        // The Sleep table is created without ON DELETE CASCADE, unlike the glucose and
        // Concern_List tables.
        db.execSQL("CREATE TABLE Sleep ("
                + "sleep_SleepId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sleep_UserId INTEGER NOT NULL, "
                + "sleep_StartTime TEXT, "
                + "sleep_EndTime TEXT, "
                + "sleep_LightSleepMinutes INTEGER, "
                + "sleep_DeepSleepMinutes INTEGER, "
                + "sleep_UploadFlag INTEGER, "
                + "sleep_ServerId INTEGER, "
                + "sleep_SleepRawData TEXT, "
                + "FOREIGN KEY (sleep_UserId) REFERENCES u_User (u_UserId)" + ");");

    }

    //add colume sleep_AwakeSleepMinutes
    private void alterAwakeInSleepTableV15(SQLiteDatabase db) {
        // Rows that existed before this column was added hold NULL here.
        db.execSQL("ALTER TABLE Sleep ADD sleep_AwakeSleepMinutes INTEGER");
    }

    /**
     * 睡眠 新增or 更新
     */
    public void addOrUpdateSleepRecord(int userId, String start, String end, long light,
                                       long deep, long awake, String rawData) {
        synchronized("DB_LOCK") {
            Cursor cursor = null;
            int sleepId = 0;
            int serverSleepId = 0;
            ContentValues values;
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // The start time plus the user id identify a session. If several rows match, only
                // the first is updated.
                cursor = db.query("Sleep", new String[]{"sleep_SleepId", "sleep_ServerId"},
                        "sleep_StartTime = ? AND sleep_UserId = ?",
                        new String[]{start, String.valueOf(userId)}, null, null,
                        null);
                int count = cursor.getCount();
                if (count != 0) {
                    cursor.moveToFirst();
                    sleepId = cursor.getInt(cursor.getColumnIndex("sleep_SleepId"));
                    serverSleepId = cursor.getInt(cursor.getColumnIndex("sleep_ServerId"));
                }
                values = new ContentValues();
                values.put("sleep_UserId", userId);
                values.put("sleep_StartTime", start);
                values.put("sleep_EndTime", end);
                values.put("sleep_LightSleepMinutes", light);
                values.put("sleep_DeepSleepMinutes", deep);
                values.put("sleep_AwakeSleepMinutes", awake);
                // Every write through this overload marks the row for upload. A new row also gets
                // server id 0, so it shows up as pending in both filters.
                values.put("sleep_UploadFlag", 1);
                // On update the existing server id is written back unchanged. On insert it is 0.
                values.put("sleep_ServerId", serverSleepId);
                values.put("sleep_SleepRawData", rawData);
                if (count == 0) {
                    db.insert("Sleep", null, values);
                } else {
                    db.update("Sleep", values, "sleep_SleepId = ?",
                            new String[]{String.valueOf(sleepId)});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 新增 睡眠資訊
     * ======
     * 判斷是否有資料，依 start time 判斷
     * 有：檢查 server side id 是否被清空 / 更新
     * 無：single insert
     *
     * @param sleepRecord sleepRecord
     */
    public void addOrUpdateSleepRecord(SleepRecord sleepRecord) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] column = {"sleep_SleepId", "sleep_UserId", "sleep_StartTime", "sleep_EndTime",
                    "sleep_LightSleepMinutes", "sleep_DeepSleepMinutes", "sleep_AwakeSleepMinutes", "sleep_SleepRawData",
                    "sleep_UploadFlag", "sleep_ServerId"};
            Cursor cursor = db.query(
                    "Sleep",
                    column,
                    "sleep_StartTime = ? "
                            + " AND sleep_UserId = ?",
                    new String[]{sleepRecord.getSleepStartTime(), String.valueOf(sleepRecord.getUserId())},
                    null,
                    null,
                    null
            );
            int count = cursor.getCount();
            boolean isInsert = false;
            ContentValues values = new ContentValues();
            values.put("sleep_UserId", sleepRecord.getUserId());
            values.put("sleep_StartTime", sleepRecord.getSleepStartTime());
            values.put("sleep_EndTime", sleepRecord.getSleepEndTime());
            values.put("sleep_LightSleepMinutes", sleepRecord.getLightMinutes());
            values.put("sleep_DeepSleepMinutes", sleepRecord.getDeepMinutes());
            values.put("sleep_AwakeSleepMinutes", sleepRecord.getAwakeMinutes());
            values.put("sleep_SleepRawData", sleepRecord.getSleepRawData());
            // Rows written from this overload default to uploaded (flag 0) and take the server id
            // from the record.
            values.put("sleep_UploadFlag", 0);
            values.put("sleep_ServerId", sleepRecord.getServerId());
            // Only a row whose non-zero server id equals the record's server id counts as a match.
            // A row with the same start time but a zero or different server id is not updated, and
            // a second row is inserted.
            if (count != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int serverSleepId = cursor.getInt(cursor.getColumnIndex("sleep_ServerId"));
                    if (serverSleepId != 0
                            && serverSleepId == sleepRecord.getServerId()) {
                        int localSleepId = cursor.getInt(cursor.getColumnIndex("sleep_SleepId"));
                        String end_time = cursor.getString(cursor.getColumnIndex("sleep_EndTime"));
                        // The record's end time must not be null here. The row is marked for
                        // re-upload only when the end time changed; otherwise the flag stays 0 as
                        // set above.
                        if (!sleepRecord.getSleepEndTime().equals(end_time))
                            values.put("sleep_UploadFlag", 1);
                        db.update("Sleep", values, "sleep_SleepId = ?",
                                new String[]{String.valueOf(localSleepId)});
                        // 已更新既有資料，不再新增
                        isInsert = false;
                        break;
                    } else {
                        isInsert = true;
                        cursor.moveToNext();
                    }
                }
            } else {
                isInsert = true;
            }
            if (isInsert) {
                db.insert("Sleep", null, values);
            }
            cursor.close();

        }
    }

    /*
     * 取得尚未上傳資料數
     */
    public int getNotUploadSleepRecordCountByUserId(int userId) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // This filter must match getNotUploadSleepRecordByUserId, so the count equals the
            // length of the array returned there. Pending means no server id yet (0), or flagged
            // for re-upload (1).
            Cursor cursor = db.query(
                    "Sleep",
                    new String[]{"sleep_SleepId"},
                    "sleep_UserId = ? "
                            + "AND (sleep_ServerId = 0 OR sleep_UploadFlag = 1 )",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    null
            );
            int result = cursor.getCount();
            cursor.close();
            return result;
        }
    }

    /*
     * 取得未上傳或修改之要上傳的資料
     */
    public SleepRecord[] getNotUploadSleepRecordByUserId(int userId) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] column = {
                    "sleep_SleepId",
                    "sleep_UserId",
                    "sleep_StartTime",
                    "sleep_EndTime",
                    "sleep_LightSleepMinutes",
                    "sleep_DeepSleepMinutes",
                    "sleep_AwakeSleepMinutes",
                    "sleep_SleepRawData",
                    "sleep_UploadFlag",
                    "sleep_ServerId",
            };
            // ORDER BY is written inside the selection. This works only because groupBy, having
            // and orderBy are null, so nothing is appended after it.
            Cursor cursor = db.query(
                    "Sleep",
                    column,
                    "sleep_UserId = ? "
                            + "AND (sleep_ServerId = 0 OR sleep_UploadFlag = 1 ) "
                            + "ORDER BY sleep_StartTime ASC",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    null
            );
            int resultCount = cursor.getCount();
            // The array is sized from getCount, so an empty result gives an empty array, never
            // null.
            SleepRecord[] sleepRecords = new SleepRecord[resultCount];
            for (int i = 0; i < resultCount; i++) {
                cursor.moveToPosition(i);
                // The user id comes from the argument, not the row; the query already restricts
                // rows to it.
                sleepRecords[i] = new SleepRecord(
                        cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("sleep_StartTime")),
                        cursor.getString(cursor.getColumnIndex("sleep_EndTime")),
                        cursor.getInt(cursor.getColumnIndex("sleep_LightSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_DeepSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_AwakeSleepMinutes")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepRawData")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag"))

                );
            }
            cursor.close();
            return sleepRecords;
        }
    }

    /*
     * 取已上傳且結束日期不早於指定日期之資料
     */
    public SleepRecord[] getSleepDataUploadedInTimeIntervalByUserId(int userId,
                                                                    String startTime) {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] column = {
                    "sleep_SleepId",
                    "sleep_UserId",
                    "sleep_StartTime",
                    "sleep_EndTime",
                    "sleep_LightSleepMinutes",
                    "sleep_DeepSleepMinutes",
                    "sleep_AwakeSleepMinutes",
                    "sleep_SleepRawData",
                    "sleep_UploadFlag",
                    "sleep_ServerId",
            };
            // Only the first 10 characters of the end time are compared, as text, against
            // startTime. If stored times begin with a zero-padded year-month-day, this keeps rows
            // whose end day is on or after the given day. The bound "1" is compared numerically
            // because the column has INTEGER affinity. Rows whose flag is NULL fail the != test
            // and are left out.
            Cursor cursor = db.query(
                    "Sleep",
                    column,
                    "sleep_UserId = ?"
                            + " AND "
                            + " SUBSTR(sleep_EndTime,1 , 10) >= ? "
                            + " AND sleep_UploadFlag != ? "
                            + " ORDER BY sleep_StartTime ASC",
                    new String[]{String.valueOf(userId), startTime, "1"},
                    null,
                    null,
                    null
            );
            int resultCount = cursor.getCount();
            SleepRecord[] sleepRecords = new SleepRecord[resultCount];
            for (int i = 0; i < resultCount; i++) {
                cursor.moveToPosition(i);
                // Same row mapping as getNotUploadSleepRecordByUserId; the constructor arguments
                // must stay in this order.
                sleepRecords[i] = new SleepRecord(
                        cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("sleep_StartTime")),
                        cursor.getString(cursor.getColumnIndex("sleep_EndTime")),
                        cursor.getInt(cursor.getColumnIndex("sleep_LightSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_DeepSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_AwakeSleepMinutes")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepRawData")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag"))
                );
            }
            cursor.close();
            return sleepRecords;
        }
    }

    //region Sleep
    // 取得睡眠資料(時間區間內全部，或指定時間之前/之後的一筆)
    public SleepRecord[] getSleepDataInTimeIntervalByUserId(int userId, String startTimeStr, String endTimeStr, String nowSleepTimeStr, boolean isBefore) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {"sleep_SleepId", "sleep_UserId", "sleep_StartTime",
                    "sleep_EndTime", "sleep_LightSleepMinutes"
                    , "sleep_DeepSleepMinutes", "sleep_AwakeSleepMinutes",
                    "sleep_SleepRawData", "sleep_UploadFlag",
                    "sleep_ServerId"};
            Cursor cursor;
            // If either bound is given, this returns every matching row; only when both are empty
            // does it fall through to the single-row lookups below. The bounds are compared as
            // text against the first 10 characters of sleep_EndTime, so they must use the same
            // format as that prefix.
            if (startTimeStr.length() != 0 || endTimeStr.length() != 0) {
                // ORDER BY and LIMIT ride inside the selection string, so the groupBy, having and
                // orderBy arguments must stay null, or the built SQL would carry a second ORDER
                // BY. Rows with sleep_UploadFlag 2 are left out here and in both single-row
                // lookups.
                cursor = db.query("Sleep", columns,
                        "sleep_UserId = ? AND  SUBSTR(sleep_EndTime,1 , 10) >= ?  AND SUBSTR(sleep_EndTime,1 , 10) <= ?  AND sleep_UploadFlag != ?  ORDER BY sleep_StartTime ASC",
                        new String[]{String.valueOf(userId), startTimeStr, endTimeStr, "2"}, null, null, null);
            } else {
                // With no reference time, this returns only the record with the latest start.
                if (nowSleepTimeStr.equals("")) {
                    cursor = db.query("Sleep", columns,
                            "sleep_UserId = ?  AND sleep_UploadFlag != ? ORDER BY sleep_StartTime DESC LIMIT 1",
                            new String[]{String.valueOf(userId), "2"}, null, null, null);
                } else if (isBefore) {
                    // The newest record starting strictly before nowSleepTimeStr. A record
                    // starting exactly at that time is never returned by either branch.
                    cursor = db.query("Sleep", columns,
                            "sleep_UserId = ? AND sleep_StartTime < ?  AND sleep_UploadFlag != ?  ORDER BY sleep_StartTime DESC LIMIT 1",
                            new String[]{String.valueOf(userId), nowSleepTimeStr, "2"}, null, null, null);
                } else {
                    // The oldest record starting strictly after nowSleepTimeStr.
                    cursor = db.query("Sleep", columns,
                            "sleep_UserId = ? AND sleep_StartTime > ? AND sleep_UploadFlag != ?  ORDER BY sleep_StartTime ASC LIMIT 1",
                            new String[]{String.valueOf(userId), nowSleepTimeStr, "2"}, null, null, null);
                }
            }

            // With no match this gives a zero-length array, never null.
            SleepRecord[] sleepRecordSet = new SleepRecord[cursor.getCount()];

            for (int i = 0; i < sleepRecordSet.length; i++) {
                cursor.moveToPosition(i);
                // userId comes from the argument rather than the column; the WHERE clause makes
                // them equal. The constructor takes ServerId before UploadFlag, the reverse of the
                // column list.
                sleepRecordSet[i] = new SleepRecord(
                        cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("sleep_StartTime")),
                        cursor.getString(cursor.getColumnIndex("sleep_EndTime")),
                        cursor.getInt(cursor.getColumnIndex("sleep_LightSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_DeepSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_AwakeSleepMinutes")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepRawData")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag"))
                );
            }


            // 關閉資源
            cursor.close();

            return sleepRecordSet;
        }
    }

    // 取得指定User ID的所有睡眠資料
    public SleepRecord[] getAllSleepRecordByUserId(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            String[] columns = {"sleep_SleepId", "sleep_UserId", "sleep_StartTime", "sleep_EndTime", "sleep_LightSleepMinutes"
                    , "sleep_DeepSleepMinutes", "sleep_AwakeSleepMinutes", "sleep_SleepRawData", "sleep_UploadFlag", "sleep_ServerId"};

            // Unlike the interval lookup, this keeps rows whose sleep_UploadFlag is 2.
            Cursor cursor = db.query("Sleep", columns, "sleep_UserId = ? ORDER BY sleep_StartTime ASC", new String[]{String.valueOf(userId)}, null, null, null);

            SleepRecord[] sleepRecordSet = new SleepRecord[cursor.getCount()];

            for (int i = 0; i < sleepRecordSet.length; i++) {
                cursor.moveToPosition(i);
                sleepRecordSet[i] = new SleepRecord(cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        userId,
                        cursor.getString(cursor.getColumnIndex("sleep_StartTime")),
                        cursor.getString(cursor.getColumnIndex("sleep_EndTime")),
                        cursor.getInt(cursor.getColumnIndex("sleep_LightSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_DeepSleepMinutes")),
                        cursor.getInt(cursor.getColumnIndex("sleep_AwakeSleepMinutes")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepRawData")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag")));
            }

            // 關閉資源
            cursor.close();

            return sleepRecordSet;
        }
    }

    /** 更新睡眠資料的server id與上傳狀態 */
    public void updateJsonSleepRecord(String sleepId, String rawDataId, String updateFlag) {
        synchronized ("DB_LOCK") {
            // 取得SQLiteDatabase物件
            SQLiteDatabase db = getWritableDatabase();
            // 準備ContentValues物件，設定要修改的欄位資料
            ContentValues values = new ContentValues();
            // Both values go in as strings and are matched by sleep_SleepId only, whatever the
            // current upload state.
            values.put("sleep_ServerId", rawDataId);
            values.put("sleep_UploadFlag", updateFlag);
            // 更新資料
            db.update("Sleep", values, "sleep_SleepId = ?", new String[]{sleepId});
        }
    }
    //endregion

    //region sleep暫存資料表
    private void createSleepTempTableV11(SQLiteDatabase db) {
        // 刪除舊資料表
        db.execSQL("DROP TABLE IF EXISTS SleepTemp");

        // 新增資料表
        db.execSQL("CREATE TABLE SleepTemp (sleep_SleepId INTEGER PRIMARY KEY AUTOINCREMENT, sleep_UserId INTEGER NOT NULL, sleep_Time TEXT, sleep_Status INTEGER, sleep_IntensityLevel INTEGER, sleep_Steps INTEGER, FOREIGN KEY (sleep_UserId) REFERENCES u_User (u_UserId));");
    }

    // 新增睡眠暫存資料
    public void addSleepRecordTemp( int userId, String sleepTime, int sleepStatus, int intensityLevel, int steps) {
        // The string literal is interned, so every method in this class locks the same monitor and
        // database calls here never overlap.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("sleep_UserId", userId);
            values.put("sleep_Time", sleepTime);
            values.put("sleep_Status", sleepStatus);
            values.put("sleep_IntensityLevel", intensityLevel);
            values.put("sleep_Steps", steps);
            // 新增一筆資料
            db.insert("SleepTemp", null, values);
        }
    }

    // 取得未上傳Server的睡眠暫存資料
    public List<Pedometer_Object> getNotUploadSleepRecordTempByUserId(int userId) {
        // The list is built outside the lock and comes back empty, not null, when the user has no
        // rows.
        List<Pedometer_Object> pedometer_objects = new ArrayList<>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("SleepTemp", new String[]{"sleep_SleepId", "sleep_Time", "sleep_Status",
                            "sleep_IntensityLevel", "sleep_Steps"},
                    "sleep_UserId = ? ORDER BY sleep_Time ASC", new String[]{String.valueOf(userId)}, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Pedometer_Object pedometer_object = new Pedometer_Object();
                pedometer_object.setDate(cursor.getString(cursor.getColumnIndex("sleep_Time")));
                pedometer_object.setWalksteps(cursor.getInt(cursor.getColumnIndex("sleep_Steps")));
                // SleepTemp only holds time, steps, status and intensity, so the other pedometer
                // fields are set to zero.
                pedometer_object.setRunsteps(0);
                pedometer_object.setDistance(0);
                pedometer_object.setCalories(0.0);
                pedometer_object.setExamount(0.0);
                pedometer_object.setExerciseTime(0);
                pedometer_object.setSleepStatus(cursor.getInt(cursor.getColumnIndex("sleep_Status")));
                pedometer_object.setIntensityLevel(cursor.getInt(cursor.getColumnIndex("sleep_IntensityLevel")));
                pedometer_objects.add(pedometer_object);
            }

            // 關閉資源
            cursor.close();
        }


        return pedometer_objects;
    }

    /* 刪除指定User的睡眠暫存資料 */
    public void deleteSleepRecordTemp(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();

            // Removes every temp row of the user, whatever its state.
            db.execSQL("DELETE FROM SleepTemp WHERE sleep_UserId = " + userId);
        }
    }
    //endregion

    //region A5睡眠暫存資料表
    private void createA5SleepTempTableV15(SQLiteDatabase db) {
        // 刪除舊資料表
        db.execSQL("DROP TABLE IF EXISTS A5SleepTemp");

        // 新增資料表
        db.execSQL("CREATE TABLE A5SleepTemp (sleep_SleepId INTEGER PRIMARY KEY AUTOINCREMENT, sleep_UserId INTEGER NOT NULL, sleep_SleepUTC TEXT, sleep_SleepArray TEXT, sleep_ServerId INTEGER, sleep_UploadFlag INTEGER, FOREIGN KEY (sleep_UserId) REFERENCES u_User (u_UserId));");
    }

    // 新增或更新A5睡眠暫存資料
    public void addOrUpdateA5SleepRecordTemp( A5SleepRecord record) {
        synchronized ("DB_LOCK") {
            ContentValues values = new ContentValues();
            values.put("sleep_UserId", record.getUserId());
            values.put("sleep_ServerId", record.getServerId());
            values.put("sleep_UploadFlag", record.getUploadFlag());
            values.put("sleep_SleepUTC", record.getSleepUTC());
            values.put("sleep_SleepArray", record.getSleepArray());

            SQLiteDatabase db = this.getReadableDatabase();
            String[] whereArgs = new String[]{String.valueOf(record.getUserId()), record.getSleepUTC()};
            // The table has no unique key on (sleep_UserId, sleep_SleepUTC), so this lookup is
            // what keeps that pair unique. The check and the write run under one lock, so two
            // callers here cannot both insert the same pair.
            Cursor cursor = db.rawQuery("SELECT * FROM A5SleepTemp WHERE sleep_UserId = ? AND sleep_SleepUTC = ?", whereArgs);

            if (cursor.getCount() == 0) { // insert
                db.insert("A5SleepTemp", null, values);
            } else { // update
                // An update overwrites ServerId and UploadFlag with the record's values, not just
                // the sleep array.
                db.update("A5SleepTemp", values,
                        "sleep_UserId = ? AND sleep_SleepUTC = ?", whereArgs);
            }
            cursor.close();
        }
    }

    // 新增睡眠暫存資料已上傳sleep resource id
    public void updateA5SleepRecordTempServerId(int id, String serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // Within one statement, a flag of 1 becomes 0 once a server id is stored, and any
            // other flag is kept.
            db.execSQL("UPDATE A5SleepTemp SET sleep_ServerId = ?, sleep_UploadFlag = CASE WHEN sleep_UploadFlag = ? THEN ? ELSE sleep_UploadFlag END  WHERE sleep_SleepId = ?",
                    new String[]{serverId, "1", "0", String.valueOf(id)});
        }
    }

    // 變更睡眠暫存資料更新狀態
    public void updateOrDeleteA5SleepRecordTemp(String sleepRecordIdStr, String updateFlag) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // sleepRecordIdStr is a comma-separated list of ids. Rows already at flag 3 are never
            // changed.
            String[] sleepRecordIdArray = sleepRecordIdStr.split(",");
            for (String singleId : sleepRecordIdArray) {
                ContentValues values = new ContentValues();
                values.put("sleep_UploadFlag", updateFlag);
                db.update("A5SleepTemp", values, "sleep_SleepId = ? AND sleep_UploadFlag != ?", new String[]{String.valueOf(singleId), "3"});
            }
        }
    }

    public void deleteA5SleepRecordTempByServerId(int userId, String serverIdStr) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // A single character is used as-is, and anything longer is split on commas. An id of
            // "0" is skipped either way, since 0 marks a row with no server id.
            if (serverIdStr.length() > 1) {
                String[] serverIdArray = serverIdStr.split(",");
                for (String serverId : serverIdArray) {
                    if (!serverId.equals("0"))
                        db.delete("A5SleepTemp", "sleep_UserId = ? AND sleep_ServerId = ?",
                                new String[]{String.valueOf(userId), serverId});
                }
            } else {
                if (!serverIdStr.equals("0"))
                    db.delete("A5SleepTemp", "sleep_UserId = ? AND sleep_ServerId = ?",
                            new String[]{String.valueOf(userId), serverIdStr});
            }
        }
    }

    /* 清除指定時間以前、已有server id且上傳狀態為0或3的睡眠暫存資料 */
    public void deleteA5SleepRecordTempBeforeTimestamp(long timestamp) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // This applies to all users. The timestamp is bound as text against a TEXT column, so
            // it orders correctly only while stored values have the same number of digits as the
            // timestamp. Rows with no server id are always kept.
            db.delete("A5SleepTemp", "sleep_SleepUTC < ? AND sleep_ServerId != ? AND sleep_UploadFlag IN(?, ?)",
                    new String[]{String.valueOf(timestamp), "0", "0", "3"});
        }
    }

    // 取得睡眠暫存資料數
    public int getA5SleepRecordTempCount(int userId, int status) {
        // Any status other than 0 or 1 leaves the cursor null and returns 0.
        int count = 0;
        Cursor cursor = null;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // Counts rows with no server id, whatever their upload flag.
            if (status == 0) { //未上傳
                cursor = db.query("A5SleepTemp",
                        new String[]{"COUNT(sleep_SleepId) as amount"},
                        "sleep_UserId = ? AND sleep_ServerId = ?", new String[]{String.valueOf(userId), "0"}, null, null, null);

            } else if (status == 1) { //資料異常
                cursor = db.query("A5SleepTemp",
                        new String[]{"COUNT(sleep_SleepId) as amount"},
                        "sleep_UserId = ? AND sleep_ServerId != ? AND sleep_UploadFlag = ?", new String[]{String.valueOf(userId), "0", "2"}, null, null, null);
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(cursor.getColumnIndex("amount"));
                }
                cursor.close();
            }
        }
        return count;
    }

    // 依狀態取得睡眠暫存資料
    public A5SleepRecord[] getA5SleepRecordTemp(int userId, int status) {
        A5SleepRecord[] a5SleepRecordSet;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "";

            // Only status 0 to 4 build a query. Status 1 also includes rows that have no server id
            // yet.
            if (status == 0) { //Table未上傳也沒有serve id
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND sleep_ServerId = 0 ORDER BY sleep_SleepUTC ASC";
            } else if (status == 1) { //上傳狀態不是2或3
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND sleep_UploadFlag NOT IN(2, 3)  ORDER BY sleep_SleepUTC ASC";
            } else if (status == 2) {  //有serve id
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND sleep_ServerId != 0 ORDER BY sleep_SleepUTC ASC";
            } else if (status == 3) { //有serve id且上傳狀態為2
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId ='" + userId +
                        "' AND ( sleep_ServerId != 0 AND sleep_UploadFlag = 2 ) ORDER BY sleep_SleepUTC ASC";
            } else if (status == 4) { //Table全部
                query = "SELECT * FROM A5SleepTemp WHERE sleep_UserId='" + userId + "' ORDER BY sleep_SleepUTC ASC";
            }

            Cursor cursor = db.rawQuery(query, null);

            // Rows come back in ascending sleep_SleepUTC order, and an empty result gives a
            // zero-length array.
            a5SleepRecordSet = new A5SleepRecord[cursor.getCount()];
            for (int i = 0; i < a5SleepRecordSet.length; i++) {
                cursor.moveToPosition(i);
                A5SleepRecord a5SleepRecord = new A5SleepRecord(
                        cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UserId")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepUTC")),
                        cursor.getString(cursor.getColumnIndex("sleep_SleepArray")),
                        cursor.getInt(cursor.getColumnIndex("sleep_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sleep_UploadFlag")));

                a5SleepRecordSet[i] = a5SleepRecord;
            }
            cursor.close();
        }
        return a5SleepRecordSet;
    }

    /* 取得時間區間內、睡眠陣列長度為24的暫存資料 */
    public ArrayList<GSH420SleepDataInfo> getSleepRawData(String startTimeStr, String endTimeStr) {
        ArrayList<GSH420SleepDataInfo> GSH420SleepDataSet = new ArrayList<>();
        synchronized("DB_LOCK") {

            SQLiteDatabase db = getWritableDatabase();

            // Not filtered by user, so rows of every user in range come back. Only rows whose
            // sleep array is exactly 24 characters long are included, and the bounds are compared
            // as text.
            Cursor cursor = db.rawQuery("SELECT * FROM A5SleepTemp WHERE sleep_SleepUTC >= ? AND sleep_SleepUTC <= ? AND LENGTH(sleep_SleepArray) = 24 ORDER BY sleep_SleepUTC ASC",
                    new String[]{startTimeStr, endTimeStr});

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    GSH420SleepDataInfo info = new GSH420SleepDataInfo(
                            cursor.getInt(cursor.getColumnIndex("sleep_SleepId")),
                            cursor.getString(cursor.getColumnIndex("sleep_SleepUTC")),
                            cursor.getString(cursor.getColumnIndex("sleep_SleepArray")));
                    GSH420SleepDataSet.add(info);
                }
            }
            cursor.close();
        }
        return GSH420SleepDataSet;
    }

    // 清空Table所有資料
    public void deleteA5SleepTempTable() {
        synchronized("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            // A null where clause deletes every row of every user but keeps the table.
            db.delete("A5SleepTemp", null, null);
        }
    }
    //endregion

    //region 運動紀錄暫存資料表
    private void createSportRecordTempTableV11(SQLiteDatabase db) {
        // 刪除舊資料表
        db.execSQL("DROP TABLE IF EXISTS sp_SportRecordTemp");

        // 新增資料表
        db.execSQL("CREATE TABLE sp_SportRecordTemp (sp_SportRecordId INTEGER PRIMARY KEY AUTOINCREMENT, sp_User INTEGER NOT NULL, sp_SportType TEXT, sp_SportTypeName TEXT, sp_TextRemark TEXT, sp_Calorie NUMERIC, sp_RunMinutes INTEGER, sp_RecordTime TEXT NOT NULL, sp_distance TEXT, sp_footsteps INTEGER, sp_automeasure TEXT, sp_Img1 BLOB, sp_Img2 BLOB, sp_Img3 BLOB, sp_Img4 BLOB, sp_Img5 BLOB, sp_Img6 BLOB, sp_Img7 BLOB, sp_Img8 BLOB, sp_Img9 BLOB, sp_ServerId INTEGER, sp_UpdateFlag INTEGER, FOREIGN KEY (sp_User) REFERENCES u_User (u_UserId));");
    }

    // 新增運動暫存紀錄
    public void addSportRecordTemp(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sp_User", sportRecord.getUserId());
            values.put("sp_SportType", sportRecord.getSportType());
            values.put("sp_SportTypeName", sportRecord.getSportTypeName());
            values.put("sp_TextRemark", sportRecord.getTextRemark());
            values.put("sp_Calorie", sportRecord.getCalorie());
            values.put("sp_RunMinutes", sportRecord.getRunMinutes());
            values.put("sp_RecordTime", sportRecord.getRecordTime());
            values.put("sp_distance", sportRecord.getdistance());
            values.put("sp_footsteps", sportRecord.getfootsteps());
            values.put("sp_automeasure", sportRecord.getautomeasure());
            values.put("sp_Img1", sportRecord.getBtImg1());
            values.put("sp_Img2", sportRecord.getBtImg2());
            values.put("sp_Img3", sportRecord.getBtImg3());
            values.put("sp_Img4", sportRecord.getBtImg4());
            values.put("sp_Img5", sportRecord.getBtImg5());
            values.put("sp_Img6", sportRecord.getBtImg6());
            values.put("sp_Img7", sportRecord.getBtImg7());
            values.put("sp_Img8", sportRecord.getBtImg8());
            values.put("sp_Img9", sportRecord.getBtImg9());
            values.put("sp_ServerId", sportRecord.getServerId());
            values.put("sp_UpdateFlag", sportRecord.getUpdateFlag());
            // There is no duplicate check, so each call adds a new row with its own id.
            db.insert("sp_SportRecordTemp", null, values);
        }
    }
    //endregion

    /**
     * Local SQLite store for temporary sport records, meal calorie data, comment data and group urge
     * messages. Every public method locks on the literal "DB_LOCK". Java interns string literals, so
     * all of these methods share one monitor with any other code that locks on the same literal.
     */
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

    /**
     * Every accessor below locks on the string literal "DB_LOCK". Java interns string literals, so all
     * these methods share one monitor and run one at a time. The create methods take the database as a
     * parameter and do not lock.
     */
    /**
     * Counts only the rows for this user. The result is 0 when there are none.
     */
    public int getHeartRateRecordTempCountByUserId(int userId) {
        int result = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("HeartRateTemp"
                    , new String[]{"heartrate_temp_Id"}, "heartrate_temp_UserId" + " = ? "
                    , new String[]{String.valueOf(userId)}, null, null, null);
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Removes every temp heart-rate row for the user. It does nothing if the user has none.
     */
    public void deleteHeartRateRecordTemp(int deleteUserId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + "HeartRateTemp"
                    + " WHERE " + "heartrate_temp_UserId" + " = " + deleteUserId);
        }
    }

    /**
     * *******************
     * Call remind
     * *******************
     */
    public void createCallReminderTableV17(SQLiteDatabase db) {
        // Dropping first makes the method re-runnable, but any stored setting is replaced by the
        // seeded default.
        db.execSQL("DROP TABLE IF EXISTS " + "CallReminder");
        db.execSQL("CREATE TABLE " + "CallReminder"
                + " (" + "reminder_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "reminder_IsOpen" + " INTEGER,"
                + "reminder_Uploaded" + " INTEGER);");
        // Seeds the single row with id 1, switched on (1) and Uploaded 0. The update method
        // targets only id 1, so without this row updates change nothing.
        db.execSQL("INSERT INTO " + "CallReminder" + " VALUES(1,1,0);");
    }

    /**
     * Every change resets reminder_Uploaded to 0. If row 1 is missing, nothing is written and
     * nothing is inserted.
     */
    public void updateCallReminderSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("reminder_IsOpen", isOpen);
            values.put("reminder_Uploaded", 0);
            db.update("CallReminder", values, "reminder_Id" + " = ? ", new String[]{"1"});
        }
    }

    public int getCallReminderSetting() { //預設是開啟
        // This default is returned only when the table has no rows. It matches the IsOpen value
        // seeded at creation.
        int result = 1;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "CallReminder", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("reminder_IsOpen"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * *******************
     * AlarmClock Table
     * *******************
     */
    public void createAlarmClockTableV17(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "AlarmClock");
        db.execSQL("CREATE TABLE " + "AlarmClock"
                + " ("+ "clock_Id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"+ "clock_Number"
                + " INTEGER,"+ "clock_IsOpen"
                + " INTEGER,"+ "clock_ShockTime"
                + " INTEGER,"+ "clock_Weeks"
                + " TEXT,"+ "clock_Hour"
                + " INTEGER,"+ "clock_Minute"
                + " INTEGER,"+ "clock_Uploaded"
                + " INTEGER);");
        // Seeds clock numbers 1 to 3. Each row starts closed (0), with 30 in clock_ShockTime, the
        // weeks list "1,2,3,4,5,6,7" and the time 8:00. The read and update methods look up rows
        // by these clock numbers.
        db.execSQL("INSERT INTO " + "AlarmClock" + " VALUES(1,1,0,30,'1,2,3,4,5,6,7',8,0,0);");
        db.execSQL("INSERT INTO " + "AlarmClock" + " VALUES(2,2,0,30,'1,2,3,4,5,6,7',8,0,0);");
        db.execSQL("INSERT INTO " + "AlarmClock" + " VALUES(3,3,0,30,'1,2,3,4,5,6,7',8,0,0);");
    }
    /**
     * Returns null when no row has this clock_Number, so any number outside the seeded 1 to 3
     * yields null. If several rows match, the first one is used.
     */
    public AlarmClockRecord getAlarmClockSetting(int clockNumber) {
        AlarmClockRecord alarmClockRecord = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "AlarmClock"
                    + " WHERE "+"clock_Number"+" = ?", new String[]{String.valueOf(clockNumber)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                alarmClockRecord = new AlarmClockRecord(
                        cursor.getInt(cursor.getColumnIndex("clock_Number")),
                        cursor.getInt(cursor.getColumnIndex(("clock_IsOpen"))),
                        cursor.getInt(cursor.getColumnIndex("clock_ShockTime")),
                        cursor.getString(cursor.getColumnIndex("clock_Weeks")),
                        cursor.getInt(cursor.getColumnIndex("clock_Hour")),
                        cursor.getInt(cursor.getColumnIndex("clock_Minute")),
                        cursor.getInt(cursor.getColumnIndex("clock_Uploaded"))
                );
            }
            cursor.close();
        }
        return alarmClockRecord;
    }

    /**
     * Rows are matched by clock_Number, not clock_Id, and clock_Number itself is never changed.
     * Unlike the switch settings, the Uploaded value comes from the record instead of being forced
     * to 0. An unknown number updates nothing.
     */
    public void updateAlarmClockSetting(AlarmClockRecord alarmClockRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("clock_IsOpen", alarmClockRecord.getClockIsOpen());
            values.put("clock_ShockTime", alarmClockRecord.getClockShockTime());
            values.put("clock_Weeks", alarmClockRecord.getClockWeeks());
            values.put("clock_Hour", alarmClockRecord.getClockHour());
            values.put("clock_Minute", alarmClockRecord.getClockMinute());
            values.put("clock_Uploaded", alarmClockRecord.getClockUploaded());
            db.update("AlarmClock", values, "clock_Number" + " = ? ", new String[]{String.valueOf(alarmClockRecord.getClockNumber())});
        }
    }

    /**
     * *******************
     * Reminder Setting
     * *******************
     */
    private void createReminderSettingTableV18(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "ReminderSetting");
        // No rows are seeded, so getReminderSetting returns 0 for every type until
        // addOrUpdateReminderSetting stores one.
        db.execSQL("CREATE TABLE " + "ReminderSetting" + " ("
                + "ReminderId" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Type" + " TEXT,"
                + "Times" + " INTEGER,"
                + "Uploaded" + " INTEGER"
                + ");");
    }

    /**
     * Returns 0 when no row has this type. If several rows match, Times is taken from the first.
     */
    public int getReminderSetting(String type) {
        int result = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "ReminderSetting"
                    + " WHERE " + "Type" + " = ?", new String[]{String.valueOf(type)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("Times"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Type has no unique constraint. The check before insert, done under the shared lock, is what
     * keeps one row per type. An existing row is updated by its ReminderId, so only the first
     * match changes.
     */
    public void addOrUpdateReminderSetting(String type, int times, int uploaded) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "ReminderSetting"
                    + " WHERE " + "Type" + " = ?", new String[]{String.valueOf(type)});

            if (cursor.getCount() > 0) {
                Log.d("DatabaseHelper", "addReminderSetting update type=" + type + " times=" + times);
                cursor.moveToFirst();
                int reminderId = cursor.getInt(cursor.getColumnIndex("ReminderId"));
                // The cursor is closed in both branches before writing, because the id has already
                // been read.
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("Times", times);
                values.put("Uploaded", uploaded);
                db.update("ReminderSetting", values, "ReminderId" + " = ? ", new String[]{String.valueOf(reminderId)});
            } else {
                cursor.close();
                Log.d("DatabaseHelper", "addReminderSetting insert type=" + type + " times=" + times);
                ContentValues values = new ContentValues();
                values.put("Type", type);
                values.put("Times", times);
                values.put("Uploaded", uploaded);
                db.insert("ReminderSetting", null, values);
            }
        }
    }

    /**
     * *******************
     * Last Server Version
     * *******************
     */

    private void createLastServerVersionTable(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + "lastSetverVersion");
        // The table has no key or unique constraint on TYPE. The one-row-per-TYPE rule is kept
        // only by the check-then-insert setters, which run under the shared lock.
        String dropSyncDataTimestampTable = "CREATE TABLE " + "lastSetverVersion" + " ("
                + "TYPE" + " TEXT,"
                + "VERSION" + " TEXT);";
        db.execSQL(dropSyncDataTimestampTable);
    }

    public void addOrUpdateMeasureServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "MeasureRecord";
            // The type key is matched with SQLite's default case-sensitive comparison, so each key
            // string must be spelled exactly the same in the setter and its getter.
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                // Updates every row whose TYPE matches. Because the setter inserts only when none
                // exists, this is normally one row.
                db.update("lastSetverVersion", values, "TYPE" + "= ?", new String[]{type});
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
            }
            cursor.close();
        }
    }

    public String getMeasureLastServerVersion() {
        // Returns "" when no MeasureRecord row has been stored yet.
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "MeasureRecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateBPServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "BPRecord";
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                db.update("lastSetverVersion", values, "TYPE" + "= ?", new String[]{type});
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
            }
            cursor.close();
        }
    }

    public String getBPLastServerVersion() {
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "BPRecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateGLUServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "GLURecord";
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                // The result is the number of rows changed. It is 0 if the row vanished between
                // the check and the update.
                int result = db.update("lastSetverVersion", values, "TYPE" + " = ?", new String[]{type});
                Log.d("DatabaseHelper", "GLUVersion update result: " + result);
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
                Log.d("DatabaseHelper", "GLUVersion insert");
            }
            cursor.close();
        }
    }

    public String getGLULastServerVersion() {
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "GLURecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateMealServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            // The key starts with a lowercase "m", unlike the other keys. getMealLastServerVersion
            // uses the same spelling, and it must stay that way for the pair to find each other.
            String type = "mealRecord";
            Cursor cursor = db.rawQuery("SELECT * FROM " + "lastSetverVersion" + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("VERSION", version);
                db.update("lastSetverVersion", values, "TYPE" + " = ?", new String[]{type});
            } else {
                ContentValues values = new ContentValues();
                values.put("TYPE",type);
                values.put("VERSION", version);
                db.insert("lastSetverVersion", null, values);
            }
            cursor.close();
        }
    }

    public String getMealLastServerVersion() {
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            String type = "mealRecord";
            Cursor cursor = db.rawQuery("SELECT "
                    + "VERSION" + " FROM "
                    + "lastSetverVersion"
                    + " WHERE " + "TYPE" + " ='" + type + "'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("VERSION"));
            }
            cursor.close();
        }
        return result;
    }

    public void addOrUpdateWeekCommentLastServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = null;
            // TYPE is put into the same values used by the update branch. Rewriting TYPE with the
            // value it already has is harmless.
            ContentValues contentValues = new ContentValues();
            contentValues.put("TYPE", "WeekCommentRecord");
            contentValues.put("VERSION", version);
            try {
                // The limit of "1" is enough, because only whether any row exists matters here.
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"WeekCommentRecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    db.update("lastSetverVersion", contentValues, "TYPE" + " = ?", new String[]{"WeekCommentRecord"});
                } else {
                    db.insert("lastSetverVersion", null, contentValues);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addOrUpdateWeekCommentLastServerVersion error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    public String getWeekCommentLastServerVersion() {
        // Returns "0" when no row exists or the query throws. The Measure, BP, GLU and meal
        // getters return "" instead, so callers must handle both empty values.
        String result = "0";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"WeekCommentRecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor.getColumnIndex("VERSION"));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getWeekCommentLastServerVersion error: " + e.toString());
            }

            // The cursor is closed after the try block, so it is also closed when the query itself
            // succeeded but reading failed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    //----NurseQA version----
    public String getNurseQALastServerVersion() {
        // Returns "0" when no NurseQARecord row exists or the query throws.
        String result = "0";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"NurseQARecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor.getColumnIndex("VERSION"));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getNurseQaLastServerVersion error: " + e.toString());
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    public void addOrUpdateNurseQALastServerVersion(String version){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = null;
            ContentValues contentValues = new ContentValues();
            contentValues.put("TYPE", "NurseQARecord");
            contentValues.put("VERSION", version);
            try {
                // Only existence matters, so at most one row is fetched. The update then rewrites
                // every row with this TYPE.
                cursor = db.query("lastSetverVersion", new String[]{"VERSION"}, "TYPE" + " = ?", new String[]{"NurseQARecord"}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    db.update("lastSetverVersion", contentValues, "TYPE" + " = ?", new String[]{"NurseQARecord"});
                } else {
                    db.insert("lastSetverVersion", null, contentValues);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addOrUpdateNurseQALastServerVersion error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * *******************
     * 螢幕掃描設定
     * *******************
     */
    private void createScreenModeTableV22(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + "ScreenMode");
        db.execSQL("CREATE TABLE " + "ScreenMode"
                + " (" + "ScreenMode_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ScreenMode_IsOpen" + " INTEGER,"
                + "ScreenMode_Uploaded" + " INTEGER);");
        // Seeds row 1 as on (1). The update and the default in getScreenModeSetting both rely on
        // this row.
        db.execSQL("INSERT INTO " + "ScreenMode" + " VALUES(1,1,0);");
    }
    public void updateScreenModeSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ScreenMode_IsOpen", isOpen);
            // Every change resets the Uploaded flag to 0. Only row 1 is touched.
            values.put("ScreenMode_Uploaded", 0);
            db.update("ScreenMode", values, "ScreenMode_Id" + " = ? ", new String[]{"1"});
        }
    }
    public int getScreenModeSetting() { //預設是開啟
        int result = 1;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "ScreenMode", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("ScreenMode_IsOpen"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * *******************
     * 手環留言設定
     * *******************
     */
    private void createMessageReminderTableV22(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "MessageReminder");
        db.execSQL("CREATE TABLE " + "MessageReminder"
                + " (" + "MessageReminder_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "MessageReminder_IsOpen" + " INTEGER,"
                + "MessageReminder_Uploaded" + " INTEGER);");
        // Seeds row 1 as on (1). updateMessageReminderSetting writes only to id 1.
        db.execSQL("INSERT INTO " + "MessageReminder" + " VALUES(1,1,0);");
    }
    public void updateMessageReminderSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("MessageReminder_IsOpen", isOpen);
            values.put("MessageReminder_Uploaded", 0);
            db.update("MessageReminder", values, "MessageReminder_Id" + " = ? ", new String[]{"1"});
        }
    }
    public int getMessageReminderSetting() { //預設是開啟
        int result = 1;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + "MessageReminder", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("MessageReminder_IsOpen"));
            }
            cursor.close();
        }
        return result;
    }


    /**
     * *******************
     * 配戴方式設定
     * *******************
     */
    private void createWearingStyleTableV22(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + "WearingStyle");
        db.execSQL("CREATE TABLE " + "WearingStyle"
                + " (" + "WearingStyle_Id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "WearingStyle_IsOpen" + " INTEGER,"
                + "WearingStyle_Uploaded" + " INTEGER);");
        // Seeds row 1 as on (1). updateWearingStyleSetting writes only to id 1, so without this
        // row updates change nothing.
        db.execSQL("INSERT INTO " + "WearingStyle" + " VALUES(1,1,0);");
    }
    public void updateWearingStyleSetting(int isOpen) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("WearingStyle_IsOpen", isOpen);
            values.put("WearingStyle_Uploaded", 0);
            db.update("WearingStyle", values, "WearingStyle_Id" + " = ? ", new String[]{"1"});
        }
    }

    /**
     * Local SQLite store for device settings and points data. Every public method locks on the string
     * literal "DB_LOCK". Java interns string literals, so all these blocks share one monitor and never
     * run at the same time.
     */
    //get wearing style
    public int getWearingStyleSetting(){
        // Returns 1 when the WearingStyle table has no rows. Only the first row is read.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            int status = 1;
            Cursor c = db.rawQuery("SELECT * FROM WearingStyle", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                status = c.getInt(c.getColumnIndex("WearingStyle_IsOpen"));
            }
            c.close();
            return status;
        }
    }

    //create HeartRateEn Table
    private void createHeartRateEnTableV22(SQLiteDatabase db) {
        //heart rate
        db.execSQL("DROP TABLE IF EXISTS HeartRateEn");
        // The seed row below has id 1, and updateHeartRateEnSetting writes only to that id.
        // Dropping first means any stored setting is lost when this runs.
        db.execSQL("CREATE TABLE HeartRateEn" +
                " (HeartRateEn_Id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", HeartRateEn_IsOpen INTEGER" //heart rate模式是否启用
                + ", HeartRateEn_Uploaded INTEGER" //heart rate en是否上传
                + ");");
        // Values are id 1, IsOpen 1, Uploaded 0, in table column order.
        db.execSQL("INSERT INTO HeartRateEn" +
                " VALUES(1,1,0);");
    }

    //update HeartRateEn
    public void updateHeartRateEnSetting(int status){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put("HeartRateEn_IsOpen", status);
            // Every change sets the uploaded flag back to 0, whatever status is passed in.
            initialValues.put("HeartRateEn_Uploaded", 0);
            // Updates only the row with id 1. If that row is missing, nothing is written and no
            // error is raised.
            db.update("HeartRateEn", initialValues, "HeartRateEn_Id = ? ", new String[]{"1"});
        }
    }

    //get HeartRateEn
    public int getHeartRateEnSetting(){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Returns 1 when the table is empty, which matches the seeded IsOpen value.
            int status = 1;
            Cursor c = db.rawQuery("SELECT * FROM HeartRateEn", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                status = c.getInt(c.getColumnIndex("HeartRateEn_IsOpen"));
            }
            c.close();
            return status;
        }
    }

    //create SedentaryReminder Table
    private void createSedentaryReminderTableV22(SQLiteDatabase db) {
        //sedentary-reminder
        db.execSQL("DROP TABLE IF EXISTS SedentaryReminder");
        // The seed row below has id 1, and updateSedentaryReminderSetting writes only to that id.
        // Dropping first discards earlier settings.
        db.execSQL("CREATE TABLE SedentaryReminder" +
                " (SedentaryReminder_Id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",SedentaryReminder_IsOpen INTEGER" //sedentary-reminder状态
                + ", SedentaryReminder_StartTime INTEGER" //sedentary-reminder开始时间
                + ", SedentaryReminder_EndTime INTEGER" //sedentary-reminder结束时间
                + ", SedentaryReminder_Interval INTEGER" //sedentary-reminder间隔
                + ", SedentaryReminder_ShockTime INTEGER" //sedentary-reminder震动时长
                + ", SedentaryReminder_Weeks TEXT" //sedentary-reminder星期
                + ", SedentaryReminder_Uploaded INTEGER" //sedentary-reminder是否上传
                + ");");
        // Values are id 1, closed (0), start 6, end 23, interval 30, shock time 30, weeks
        // "1,2,3,4,5,6,7", not uploaded (0).
        db.execSQL("INSERT INTO SedentaryReminder" +
                " VALUES(1,0,6,23,30,30,'1,2,3,4,5,6,7',0);");
    }

    //更新 SedentaryReminder
    public void updateSedentaryReminderSetting(SedentaryRecord sedentaryReminderRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put("SedentaryReminder_IsOpen", sedentaryReminderRecord.getIsOpen());
            initialValues.put("SedentaryReminder_StartTime", sedentaryReminderRecord.getStartTime());
            initialValues.put("SedentaryReminder_EndTime", sedentaryReminderRecord.getEndTime());
            initialValues.put("SedentaryReminder_Interval", sedentaryReminderRecord.getIntervalTime());
            initialValues.put("SedentaryReminder_ShockTime", sedentaryReminderRecord.getShockTime());
            initialValues.put("SedentaryReminder_Weeks", sedentaryReminderRecord.getWeeks());
            // Any edit sets the uploaded flag back to 0.
            initialValues.put("SedentaryReminder_Uploaded", 0);
            // Updates only row id 1. Nothing is written if that row is missing.
            db.update("SedentaryReminder", initialValues, "SedentaryReminder_Id = ? ", new String[]{"1"});
        }
    }

    //get SedentaryReminder
    public SedentaryRecord getSedentaryReminderSetting() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM SedentaryReminder", null);
            // This fallback repeats the seed row's values, so an empty table reads the same as a
            // freshly created one.
            SedentaryRecord record = new SedentaryRecord(0, 6, 23, 30, 30, "1,2,3,4,5,6,7", 0); //默认0
            if (c.getCount() > 0) {
                c.moveToFirst();
                record = new SedentaryRecord(c.getInt(c.getColumnIndex("SedentaryReminder_IsOpen")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_StartTime")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_EndTime")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_Interval")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_ShockTime")),
                        c.getString(c.getColumnIndex("SedentaryReminder_Weeks")),
                        c.getInt(c.getColumnIndex("SedentaryReminder_Uploaded")));
            }
            c.close();
            return record;
        }
    }

    private void createPointsRecordTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS PointsRecord");
        // pr_Reward and pr_Redeem are already part of this schema. The ON DELETE CASCADE on u_User
        // rows only takes effect while SQLite foreign key enforcement is on.
        db.execSQL("CREATE TABLE PointsRecord (pr_Id INTEGER PRIMARY KEY AUTOINCREMENT,pr_UserId INTEGER NOT NULL, "
                + "pr_Date TEXT, pr_RuleID INTEGER, pr_TypeID INTEGER, pr_Points INTEGER, pr_Reward TEXT, pr_Redeem TEXT, "
                + " FOREIGN KEY (pr_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * ALTER TABLE ADD fails if the column already exists. Run this only on a PointsRecord that
     * lacks both columns, never after createPointsRecordTable.
     */
    private void alterPointsRecordTableV24(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE PointsRecord ADD pr_Reward TEXT");
        db.execSQL("ALTER TABLE PointsRecord ADD pr_Redeem TEXT");
    }

    /**
     * The order matters. The old table must be read into the temp table before it is dropped, and
     * the rename must come last so the result ends up named PointsRecord.
     */
    private void alterPointsRecordTableV30(int userId, SQLiteDatabase db) {
        createTempPointsRecordTable(db);
        insertPointsRecordToTempTable(userId, db);

        //Drop the PointsRecord table
        db.execSQL("DROP TABLE PointsRecord");

        //rename the temporary tempPointsRecord table to PointsRecord
        db.execSQL("ALTER TABLE tempPointsRecord RENAME TO PointsRecord");
    }

    private void createTempPointsRecordTable(SQLiteDatabase db) {
        // Drops any temp table left over from an earlier run, so the CREATE below cannot fail on
        // an existing name.
        db.execSQL("DROP TABLE IF EXISTS tempPointsRecord");
        db.execSQL("CREATE TABLE tempPointsRecord (pr_Id INTEGER PRIMARY KEY AUTOINCREMENT,pr_UserId INTEGER NOT NULL, "
                + "pr_Date TEXT, pr_RuleID INTEGER, pr_TypeID INTEGER, pr_Points INTEGER, pr_Reward TEXT, pr_Redeem TEXT, "
                + " FOREIGN KEY (pr_UserId) REFERENCES u_User(u_UserId) ON DELETE CASCADE ON UPDATE NO ACTION)");
    }

    /**
     * Merges every PointsRecord row into at most one row for userId. Because rows are read in
     * ascending pr_Date order, each column keeps the last non-null, non-empty value it saw. If the
     * source table is empty, nothing is inserted, and the migrated table ends up empty.
     */
    private void insertPointsRecordToTempTable(int userId, SQLiteDatabase db) {
        Cursor cursor = db.query("PointsRecord", new String[]{"*"}, null, null, null, null, "pr_Date ASC");
        String[] dataArray = new String[6];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            //keep the last non-empty value of each column
            while (!cursor.isAfterLast()) {
                String date = cursor.getString(cursor.getColumnIndex("pr_Date"));
                if (null != date && !date.equals(""))
                    dataArray[0] = date; //update date

                // Values are read as strings so that null and "" can be skipped the same way for
                // every column.
                String rule = cursor.getString(cursor.getColumnIndex("pr_RuleID"));
                if (null != rule && !rule.equals(""))
                    dataArray[1] = rule; //update rule

                String type = cursor.getString(cursor.getColumnIndex("pr_TypeID"));
                if (null != type && !type.equals(""))
                    dataArray[2] = type; //update type

                String points = cursor.getString(cursor.getColumnIndex("pr_Points"));
                if (null != points && !points.equals(""))
                    dataArray[3] = points; //update points

                String reward = cursor.getString(cursor.getColumnIndex("pr_Reward"));
                if (null != reward && !reward.equals(""))
                    dataArray[4] = reward; //update reward

                String redeem = cursor.getString(cursor.getColumnIndex("pr_Redeem"));
                if (null != redeem && !redeem.equals(""))
                    dataArray[5] = redeem; //update redeem

                cursor.moveToNext();
            }

            //Insert new value into tempPointsRecord
            ContentValues initialValues = new ContentValues();
            initialValues.put("pr_UserId", userId);
            initialValues.put("pr_Date", dataArray[0]);
            initialValues.put("pr_RuleID", dataArray[1]);
            initialValues.put("pr_TypeID", dataArray[2]);
            initialValues.put("pr_Points", dataArray[3]);
            initialValues.put("pr_Reward", dataArray[4]);
            initialValues.put("pr_Redeem", dataArray[5]);
            // pr_Id is not copied, so the merged row gets a new AUTOINCREMENT id.
            db.insert("tempPointsRecord", null, initialValues);
        }
        cursor.close();
    }

    //insert points record data
    public void insertPoints(PointRecord pointsRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put("pr_UserId", pointsRecord.getUserId());
            initialValues.put("pr_RuleID", pointsRecord.getRuleID());
            initialValues.put("pr_TypeID", pointsRecord.getTypeID());
            initialValues.put("pr_Points", pointsRecord.getPoints());
            initialValues.put("pr_Date", pointsRecord.getDate());
            db.insert("PointsRecord", null, initialValues);
        }
    }

    public PointRecord selectLastPoints(int userId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // The highest pr_Id is the row inserted last. Returns null when this user has no rows.
            Cursor c = db.rawQuery("select * from PointsRecord where pr_UserId = ?  order by pr_Id desc", new String[]{String.valueOf(userId)});

            PointRecord pointRecord = null;
            if (c.getCount() > 0) {
                c.moveToFirst();
                pointRecord = new PointRecord(c.getInt(c.getColumnIndex("pr_UserId")),
                        c.getInt(c.getColumnIndex("pr_RuleID")),
                        c.getInt(c.getColumnIndex("pr_TypeID")),
                        c.getInt(c.getColumnIndex("pr_Points")),
                        c.getString(c.getColumnIndex("pr_Date")));
            }
            c.close();
            return pointRecord;
        }
    }

    /**
     * This acts as an upsert keyed on userId. If the user has any rows, all of them are
     * overwritten with these values. Otherwise one row is inserted. pr_RuleID and pr_TypeID are
     * not set here.
     */
    public void addPointsRecord(int userId, String points, String reward, String redeem, String date) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("pr_UserId", userId);
            values.put("pr_Points", points);
            values.put("pr_Reward", reward);
            values.put("pr_Redeem", redeem);
            values.put("pr_Date", date);

            Cursor cursor = null;
            try {
                cursor = db.query("PointsRecord", new String[]{"*"}, "pr_UserId = ?", new String[]{String.valueOf(userId)}, null, null, null);
                if (cursor.getCount() > 0) {
                    db.update("PointsRecord", values, "pr_UserId = ?", new String[]{String.valueOf(userId)});
                } else {
                    db.insert("PointsRecord", null, values);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addPointsRecord exception: " + e.toString());
            }

            // The cursor stays null if the query itself threw, hence this check.
            if (cursor != null)
                cursor.close();
        }
    }

    //get points from record
    public ArrayList<String> getPointsRecord() {
        ArrayList<String> record = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Uses the row with the greatest pr_Date, compared as text. The list holds points,
            // reward, redeem and date in that order, or is empty when the table has no rows.
            Cursor cursor = db.rawQuery("SELECT * FROM PointsRecord ORDER BY pr_Date DESC", new String[0]);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                record.add(cursor.getString(cursor.getColumnIndex("pr_Points")));
                record.add(cursor.getString(cursor.getColumnIndex("pr_Reward")));
                record.add(cursor.getString(cursor.getColumnIndex("pr_Redeem")));
                record.add(cursor.getString(cursor.getColumnIndex("pr_Date")));
            }
            cursor.close();
            return record;
        }
    }

    //delete records
    public void deletePointRecord() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where-clause deletes every row for every user.
            db.delete("PointsRecord", null, new String[0]);
        }
    }

    private void createPointsRuleTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS PointsRule");
        db.execSQL("CREATE TABLE PointsRule (_Id INTEGER PRIMARY KEY AUTOINCREMENT, ruleID TEXT, ruleDesc TEXT, updateTime TEXT, language TEXT);");
    }

    /**
     * A rule is identified by the pair (ruleID, language). An existing pair gets its description
     * and updateTime replaced; a new pair is inserted.
     */
    public void addOrUpdatePointRule(String ruleID, String ruleDesc, String updateTime, String language) {
        synchronized ("DB_LOCK") {
            Log.d("jsonRewards =!", language);
            SQLiteDatabase db = this.getWritableDatabase();
            boolean exists = false;
            Cursor cursor = db.rawQuery("SELECT * FROM PointsRule WHERE ruleID = ? AND language = ?", new String[]{ruleID, language});
            if (cursor.getCount() > 0) {
                exists = true;
            }
            ContentValues values = new ContentValues();
            if (exists) {
                values.put("ruleDesc", ruleDesc);
                values.put("updateTime", updateTime);
                db.update("PointsRule", values, "ruleID = ? AND language = ?", new String[]{ruleID, language});
            } else {
                values.put("ruleID", ruleID);
                values.put("ruleDesc", ruleDesc);
                values.put("updateTime", updateTime);
                values.put("language", language);
                db.insert("PointsRule", null, values);
            }
            cursor.close();
        }
    }

    public String selectLastDateByPointRule() {
        synchronized ("DB_LOCK") {
            String lastDate = "";
            SQLiteDatabase db = this.getReadableDatabase();
            // updateTime is TEXT, so "latest" means greatest in text order. Returns "" when the
            // table is empty.
            Cursor c = db.rawQuery("SELECT * FROM PointsRule ORDER BY updateTime DESC", new String[0]);
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastDate = c.getString(c.getColumnIndex("updateTime"));
            }
            c.close();
            return lastDate;
        }
    }

    public String getRuleDesc(String ruleId, String record) {
        Log.d("DatabaseHelper", "record =~~! " + record);
        synchronized ("DB_LOCK") {
            String ruleDesc = "";
            SQLiteDatabase db = this.getReadableDatabase();
            // Looks up the requested language first (the second parameter holds a language code).
            // If there is no match, it retries with "en-us". Returns "" when neither exists.
            Cursor cursor = db.rawQuery("SELECT * FROM PointsRule WHERE ruleID = ? AND language = ? ", new String[]{ruleId, record});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ruleDesc = cursor.getString(cursor.getColumnIndex("ruleDesc"));
            } else { //default read descriptions information under en-us
                // The first cursor is closed before the variable is reassigned, so only the second
                // one needs closing below.
                cursor.close();
                cursor = db.rawQuery("SELECT * FROM PointsRule WHERE ruleID = ? AND language = ? ", new String[]{ruleId, "en-us"});
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ruleDesc = cursor.getString(cursor.getColumnIndex("ruleDesc"));
                }
            }
            cursor.close();
            return ruleDesc;
        }
    }

    private void createPointInfoTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS PointInfo");
        //Point Information table
        db.execSQL("CREATE TABLE PointInfo (_Id INTEGER PRIMARY KEY AUTOINCREMENT,serverID INTEGER, typeID TEXT, ruleID TEXT, "
                + "recordTime TEXT, point TEXT, EXPDate TEXT, purchaseOrderNumber TEXT, versionCol TEXT);");
    }

    public void insertOrUpdatePointInfo(PointInfo pointInfo) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // serverID is the key. A matching row is overwritten in place; otherwise a new row is
            // inserted. Only the first branch leaves serverID itself unchanged.
            Cursor cursor = db.rawQuery("SELECT * FROM PointInfo WHERE serverID = " + pointInfo.getServerID(), new String[0]);
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("typeID", pointInfo.getTypeID());
                values.put("ruleID", pointInfo.getRuleID());
                values.put("recordTime", pointInfo.getRecordTime());
                values.put("point", pointInfo.getPoint());
                values.put("EXPDate", pointInfo.getEXPDate());
                values.put("purchaseOrderNumber", pointInfo.getPurchaseOrderNumber());
                values.put("versionCol", pointInfo.getVersionCol());
                db.update("PointInfo", values, "serverID = " + pointInfo.getServerID(), null);
            } else {
                ContentValues values = new ContentValues();
                values.put("serverID", pointInfo.getServerID());
                values.put("typeID", pointInfo.getTypeID());
                values.put("ruleID", pointInfo.getRuleID());
                values.put("recordTime", pointInfo.getRecordTime());
                values.put("point", pointInfo.getPoint());
                values.put("EXPDate", pointInfo.getEXPDate());
                values.put("purchaseOrderNumber", pointInfo.getPurchaseOrderNumber());
                values.put("versionCol", pointInfo.getVersionCol());
                db.insert("PointInfo", null, values);
            }
            cursor.close();
        }
    }

    public ArrayList<PointInfo> getPointRecord(String yyyyMM, String typeID) {
        ArrayList<PointInfo> pointInfo = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // Matches on the first seven characters of recordTime. yyyyMM must therefore be
            // exactly seven characters in the same format as the start of recordTime, or nothing
            // matches.
            Cursor c = db.rawQuery("select * from PointInfo where substr(recordTime, 1, 7) = ? AND "
                    + "typeID = ? order by recordTime desc", new String[]{yyyyMM, typeID});
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    pointInfo.add(new PointInfo(c.getString(c.getColumnIndex("typeID")),
                            c.getString(c.getColumnIndex("ruleID")),
                            c.getString(c.getColumnIndex("recordTime")),
                            c.getString(c.getColumnIndex("point")),
                            c.getString(c.getColumnIndex("EXPDate")),
                            c.getString(c.getColumnIndex("purchaseOrderNumber")),
                            c.getString(c.getColumnIndex("versionCol")),
                            c.getInt(c.getColumnIndex("serverID"))));
                }
            }
            c.close();
            return pointInfo;
        }
    }

    public ArrayList<PointInfo> getPointRecord() {
        ArrayList<PointInfo> pointInfo = new ArrayList<>();
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM PointInfo ORDER BY EXPDate DESC", new String[0]);
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    pointInfo.add(new PointInfo(c.getString(c.getColumnIndex("typeID")),
                            c.getString(c.getColumnIndex("ruleID")),
                            c.getString(c.getColumnIndex("recordTime")),
                            c.getString(c.getColumnIndex("point")),
                            c.getString(c.getColumnIndex("EXPDate")),
                            c.getString(c.getColumnIndex("purchaseOrderNumber")),
                            c.getString(c.getColumnIndex("versionCol")),
                            c.getInt(c.getColumnIndex("serverID"))));
                }
            }
            c.close();
            return pointInfo;
        }
    }

    public String selectVersionByPointInfo(String yyyyMM, int typeID) {
        synchronized ("DB_LOCK") {
            String version = "0";
            SQLiteDatabase db = this.getReadableDatabase();
            // typeID is a TEXT column. The integer written into the SQL is converted to text
            // before comparing, so 3 matches '3'. versionCol is also ordered as text. Returns "0"
            // when there are no rows.
            Cursor c = db.rawQuery("SELECT * FROM PointInfo WHERE SUBSTR(recordTime, 1, 7) = ?  AND typeID = " + typeID
                    + " ORDER BY versionCol DESC", new String[]{yyyyMM});
            if (c.getCount() > 0) {
                c.moveToFirst();
                version = c.getString(c.getColumnIndex("versionCol"));
            }
            c.close();
            return version;
        }
    }

    //count the point records earlier than the given time
    public int recordMoreByPointInfo(String yyyyMM, int typeID) {
        synchronized ("DB_LOCK") {
            int count = 0;
            SQLiteDatabase db = this.getReadableDatabase();
            // recordTime is compared as text with the given prefix. Any time that begins with the
            // prefix is longer and sorts after it, so only records from earlier periods are
            // counted.
            Cursor c = db.rawQuery("SELECT * FROM PointInfo WHERE recordTime < ? AND typeID = " + typeID
                    + " ORDER BY recordTime DESC", new String[]{yyyyMM});
            count = c.getCount();
            c.close();
            return count;
        }

    }

    //latest record time not later than the given time
    public String lastMonthTimeByPointInfo(String yyyyMM, int typeID) {
        synchronized ("DB_LOCK") {
            String lastTime = "";
            SQLiteDatabase db = this.getReadableDatabase();
            // The same text comparison applies here. With "<=", a time inside the given period
            // only matches if it equals the prefix exactly, so the result is normally the newest
            // earlier time. Returns "" when there is none.
            Cursor c = db.rawQuery("SELECT * FROM PointInfo WHERE recordTime <= ? AND typeID = " + typeID + " ORDER BY recordTime DESC", new String[]{yyyyMM});
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastTime =  c.getString(c.getColumnIndex("recordTime"));
            }
            c.close();
            return lastTime;
        }
    }

    private void createPointEXPInfoTable(SQLiteDatabase db) {
        // Recreating this table drops all existing point expiry rows.
        db.execSQL("DROP TABLE IF EXISTS PointEXPInfo");
        db.execSQL("CREATE TABLE PointEXPInfo (_Id INTEGER PRIMARY KEY AUTOINCREMENT,EXPDate TEXT, Points TEXT);");
    }

    public void addPointEXPInfo(ArrayList<String> EXPDate, ArrayList<String> points){
        // The lock is the interned string literal "DB_LOCK", so every block in the process that
        // synchronizes on that same literal shares one monitor. This keeps the locked methods here
        // from running at the same time as each other.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // The whole table is replaced on every call, so passing empty lists leaves it empty.
            String deleteTable = "DELETE FROM PointEXPInfo";
            db.execSQL(deleteTable);
            ContentValues values;
            // Entries are paired by index. points must have at least as many items as EXPDate, and
            // any extra points are ignored.
            for (int i=0; i<EXPDate.size(); i++){
                values = new ContentValues();
                values.put("EXPDate", EXPDate.get(i));
                values.put("Points", points.get(i));
                db.insert("PointEXPInfo", null, values);
            }
        }
    }

    public ArrayList<PointInfo> getPointEXPInfo(String today){
        ArrayList<PointInfo> list = new ArrayList<PointInfo>();
        PointInfo pointInfo;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // EXPDate is compared and sorted as text. The today argument and the stored dates must
            // share one fixed-width format for the comparison to follow the calendar. Rows
            // expiring on today itself are excluded because the test is strict.
            Cursor cursor = db.rawQuery("SELECT * FROM PointEXPInfo WHERE EXPDate > ?  ORDER BY EXPDate DESC", new String[]{today});
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    pointInfo = new PointInfo(cursor.getString(cursor.getColumnIndex("EXPDate")), cursor.getString(cursor.getColumnIndex("Points")));
                    list.add(pointInfo);
                }
            }
            cursor.close();
        }
        return list;
    }

    private void createPrefixInfoTable(SQLiteDatabase db) {
        // Dropping first throws away any existing rows, so this always rebuilds the table empty.
        db.execSQL("DROP TABLE IF EXISTS PrefixInfo");
        db.execSQL("CREATE TABLE PrefixInfo (spid TEXT, spname TEXT, serialnumber TEXT, prefix TEXT);");
    }

    // 將既有資料的敏感欄位加密
    private void encryptPrefixInfoTableV30(SQLiteDatabase db) {
        // Encrypts every serialnumber that is present, so it must run once, on plaintext rows;
        // running it again would encrypt the ciphertext a second time. spid is read only as the
        // update key and stays plaintext.
        String[] columns = new String[]{"spid", "serialnumber"};
        Cursor cursor = db.query("PrefixInfo", columns, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();

                String serialnumber = cursor.getString(cursor.getColumnIndex("serialnumber"));
                cv.put("serialnumber", CryptoUtil.getInstance().encrypt(serialnumber));

                db.update("PrefixInfo", cv, "spid = ?", new String[]{cursor.getString(cursor.getColumnIndex("spid"))});
            }
        }
        cursor.close();
    }

    /**
     * Rows are always appended, never replaced. Adding the same serial number twice gives two
     * rows, and getPrefix returns whichever one the cursor yields first.
     */
    public void addPrefixInfoData(String spid, String spname, String serialNumber, String prefix){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("spid", spid);
            cv.put("spname", spname);
            cv.put("serialnumber", CryptoUtil.getInstance().encrypt(serialNumber));
            cv.put("prefix", prefix);
            db.insert("PrefixInfo", null, cv);
        }
    }

    /**
     * Returns the prefix from the first matching row, or "" when no row matches.
     */
    public String getPrefix(String serialNumber){
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // The lookup compares stored ciphertext with freshly encrypted input. It finds a row
            // only if encrypt gives the same output every time for the same serial number, the
            // same way addPrefixInfoData and the migration wrote it.
            Cursor cursor = db.rawQuery("select * from PrefixInfo where serialnumber =?", new String[]{CryptoUtil.getInstance().encrypt(serialNumber)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("prefix"));
            }
            cursor.close();
        }
        return result;
    }

    public void cleanPrefixInfoTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM PrefixInfo");
    }

    private void createWeekCommentTableV28(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS WeekComment");
        // CommentId INTEGER PRIMARY KEY makes the server's comment id the row key, so each id can
        // appear only once.
        db.execSQL("CREATE TABLE WeekComment (CommentId INTEGER PRIMARY KEY, Comment TEXT, Abstract TEXT, QuickSearchId TEXT, CommentDate TEXT, TxDate TEXT, SPUserId TEXT, DisplayName TEXT, ProfileImgUrl TEXT, StarRanking TEXT)");
    }

    // 將既有資料的敏感欄位加密
    private void encryptWeekCommentTableV30(SQLiteDatabase db) {
        // The same run-once rule applies here. Comment, DisplayName and ProfileImgUrl are
        // encrypted in place; these are exactly the columns addOrUpdateWeekComment encrypts and
        // getWeekCommentByServerId decrypts.
        String[] columns = new String[] {"CommentId", "Comment", "DisplayName", "ProfileImgUrl"};
        Cursor cursor = db.query("WeekComment", columns, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();

                String comment = cursor.getString(cursor.getColumnIndex("Comment"));
                cv.put("Comment", CryptoUtil.getInstance().encrypt(comment));

                String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                cv.put("DisplayName", CryptoUtil.getInstance().encrypt(displayName));

                String profileImgUrl = cursor.getString(cursor.getColumnIndex("ProfileImgUrl"));
                cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(profileImgUrl));

                db.update("WeekComment", cv, "CommentId = ?", new String[]{cursor.getString(cursor.getColumnIndex("CommentId"))});
            }
        }

        cursor.close();
    }

    public void addOrUpdateWeekComment(WeekCommentEntity newEntity) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("CommentId", newEntity.getCommentId());
            // Comment, DisplayName and ProfileImgUrl are the encrypted columns; the rest are
            // stored as given. Readers must decrypt exactly these three.
            cv.put("Comment", CryptoUtil.getInstance().encrypt(newEntity.getComment()));
            cv.put("Abstract", newEntity.getAbstract());
            cv.put("QuickSearchId", newEntity.getQuickSearchId());
            cv.put("CommentDate", newEntity.getCommentDate());
            cv.put("TxDate", newEntity.getTxDate());
            cv.put("SPUserId", newEntity.getSpUserId());
            cv.put("DisplayName", CryptoUtil.getInstance().encrypt(newEntity.getDisplayName()));
            cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(newEntity.getProfileImgUrl()));
            cv.put("StarRanking", newEntity.getStarRanking());

            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"CommentId"};

                String selection = "CommentId = ?";

                String[] selectionArgs = new String[] {String.valueOf(newEntity.getCommentId())};

                // CommentId is the INTEGER PRIMARY KEY, so a plain insert of an existing id would
                // fail; checking first turns this into an upsert. Holding DB_LOCK keeps the check
                // and the write from interleaving with other locked calls.
                cursor = db.query("WeekComment", tableColumnsName, selection, selectionArgs, null, null, null, "1");

                if (cursor.getCount() > 0) {
                    db.update("WeekComment", cv, "CommentId = ?", new String[] {String.valueOf(newEntity.getCommentId())});
                } else {
                    db.insert("WeekComment", null, cv);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addOrUpdateWeekComment error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public WeekCommentEntity getWeekCommentByServerId(int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            // Stays null when no row has this id or the read fails.
            WeekCommentEntity weekCommentEntity = null;
            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"CommentId", "Comment", "Abstract", "QuickSearchId", "CommentDate", "TxDate", "SPUserId", "DisplayName", "ProfileImgUrl", "StarRanking"};

                String selection = "CommentId = ?";

                String[] selectionArgs = new String[] {String.valueOf(serverId)};

                cursor = db.query("WeekComment", tableColumnsName, selection, selectionArgs, null, null, null, "1");

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int mCommentId = cursor.getInt(cursor.getColumnIndex("CommentId"));
                    // Comment, DisplayName and ProfileImgUrl are decrypted because only these
                    // three are stored encrypted; every other column is read as stored.
                    String mComment = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("Comment")));
                    String mAbstract = cursor.getString(cursor.getColumnIndex("Abstract"));
                    String mQuickSearchId = cursor.getString(cursor.getColumnIndex("QuickSearchId"));
                    String mCommentDate = cursor.getString(cursor.getColumnIndex("CommentDate"));
                    String mTxDate = cursor.getString(cursor.getColumnIndex("TxDate"));
                    String mSPUserId = cursor.getString(cursor.getColumnIndex("SPUserId"));
                    String mDisplayName = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("DisplayName")));
                    String mProfileImgUrl = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("ProfileImgUrl")));
                    String mStarRanking = cursor.getString(cursor.getColumnIndex("StarRanking"));

                    weekCommentEntity = new WeekCommentEntity(mCommentId, mComment, mAbstract, mQuickSearchId, mCommentDate,
                            mTxDate, mSPUserId, mDisplayName, mProfileImgUrl, mStarRanking);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getWeekCommentByServerId error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return weekCommentEntity;
        }
    }

    public void updateWeekCommentStarRankingByServerId(int serverId, int starRanking) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            // The int goes into a TEXT column, and SQLite's text affinity stores it as text, which
            // is how getWeekCommentByServerId reads it back. An id with no matching row updates
            // nothing.
            cv.put("StarRanking", starRanking);

            try {
                db.update("WeekComment", cv, "CommentId = ?", new String[] {String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateWeekCommentStarRankingByServerId error: " + e.toString());
            }
        }
    }

    /**
     * Returns null, not an empty list, when there are no rows or the query fails.
     */
    public List<SuggestionListEntity> getSuggestionList(String serverDisplayName, String serverUserName) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            List<SuggestionListEntity> suggestionListEntityList = null;
            Cursor cursor = null;

            try {
                String selectWeekCommentTable = "SELECT " +
                        "CommentId AS id, " +
                        "Abstract AS title, " +
                        "TxDate AS date, " +
                        "DisplayName AS displayName, " +
                        "DisplayName AS userName, " +
                        "'1' AS isWeekComment, " +
                        "StarRanking AS ranking " +
                        "FROM WeekComment";

                String selectNurseQATable = "SELECT " +
                        "NurseQAId AS id, " +
                        "Question AS title, " +
                        "QuestionDate AS date, " +
                        "'" + CryptoUtil.getInstance().encrypt(serverDisplayName) + "' AS displayName, " +
                        "'" + CryptoUtil.getInstance().encrypt(serverUserName) + "' AS userName, " +
                        "'0' AS isWeekComment, " +
                        "'-1' AS ranking " +
                        "FROM NurseQA" +
                        " WHERE AncestorCommentId = 0 AND AncestorNurseQAId = 0";

                String orderByDate = " ORDER BY date DESC";

                // UNION, unlike UNION ALL, drops rows that are identical in every column. Rows
                // from both tables are sorted together by the text in date, so both tables must
                // use one date format for the order to be chronological.
                String sql = selectWeekCommentTable + " UNION " + selectNurseQATable + orderByDate;

                cursor = db.rawQuery(sql, null);

                if (cursor.getCount() > 0) {
                    suggestionListEntityList = new ArrayList<>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()){
                        SuggestionListEntity suggestionListEntity = new SuggestionListEntity();
                        suggestionListEntity.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        suggestionListEntity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        suggestionListEntity.setDate(cursor.getString(cursor.getColumnIndex("date")));
                        suggestionListEntity.setDisplayName(CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("displayName"))));
                        suggestionListEntity.setUserName(CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("userName"))));
                        suggestionListEntity.setIsWeekComment(cursor.getString(cursor.getColumnIndex("isWeekComment")));
                        suggestionListEntity.setRanking(cursor.getString(cursor.getColumnIndex("ranking")));
                        suggestionListEntityList.add(suggestionListEntity);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e){
                Log.d("DatabaseHelper", "getSuggestionList error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return suggestionListEntityList;
        }
    }

    private void createNurseQATableV28(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS NurseQA");
        db.execSQL("CREATE TABLE NurseQA (NurseQAId INTEGER PRIMARY KEY, Question TEXT, QuestionDate TEXT, Answer TEXT, QuickSearchId TEXT, AnswerDate TEXT, AnswerUserId TEXT, DisplayName TEXT, ProfileImgUrl TEXT, AncestorNurseQAId TEXT, AncestorCommentId TEXT, HeaderNurseQAId TEXT, HeaderCommentId TEXT)");
    }

    // 將既有資料的敏感欄位加密
    private void encryptNurseQATableV30(SQLiteDatabase db) {
        // Only DisplayName and ProfileImgUrl are encrypted here; Question and Answer stay
        // plaintext, matching addOrUpdateNurseQA and the readers. Like the other migrations, this
        // must run only once.
        String[] columns = new String[] {"NurseQAId", "DisplayName", "ProfileImgUrl"};
        Cursor cursor = db.query("NurseQA", columns, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();

                String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                cv.put("DisplayName", CryptoUtil.getInstance().encrypt(displayName));

                String profileImgUrl = cursor.getString(cursor.getColumnIndex("ProfileImgUrl"));
                cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(profileImgUrl));

                db.update("NurseQA", cv, "NurseQAId = ?", new String[] {cursor.getString(cursor.getColumnIndex("NurseQAId"))});
            }
        }

        cursor.close();
    }

    public void addOrUpdateNurseQA(NurseQAEntity newEntity) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("NurseQAId", newEntity.getNurseQAId());
            cv.put("Question", newEntity.getQuestion());
            cv.put("QuestionDate", newEntity.getQuestionDate());
            cv.put("Answer", newEntity.getAnswer());
            cv.put("QuickSearchId", newEntity.getQuickSearchId());
            cv.put("AnswerDate", newEntity.getAnswerDate());
            cv.put("AnswerUserId", newEntity.getAnswerUserId());
            cv.put("DisplayName", CryptoUtil.getInstance().encrypt(newEntity.getDisplayName()));
            cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(newEntity.getProfileImgUrl()));
            cv.put("AncestorNurseQAId", newEntity.getAncestorNurseQAId());
            cv.put("AncestorCommentId", newEntity.getAncestorCommentId());
            cv.put("HeaderNurseQAId", newEntity.getHeaderNurseQAId());
            cv.put("HeaderCommentId", newEntity.getHeaderCommentId());

            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"NurseQAId"};
                String selection = "NurseQAId = ?";
                String[] selectionArgs = new String[] {String.valueOf(newEntity.getNurseQAId())};
                // NurseQAId is the INTEGER PRIMARY KEY, so this existence check decides between
                // update and insert, as in addOrUpdateWeekComment.
                cursor = db.query("NurseQA", tableColumnsName, selection, selectionArgs, null, null, null, "1");

                if (cursor.getCount() > 0) {
                    db.update("NurseQA", cv, "NurseQAId = ?", new String[] {String.valueOf(newEntity.getNurseQAId())});
                } else {
                    db.insert("NurseQA", null, cv);
                }
            } catch (Exception e){
                Log.d("DatabaseHelper", "addOrUpdateNurseQA error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public List<NurseQAEntity> getNurseQAListByHeaderCommentId(int headerCommentId){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            // Stays null, not an empty list, when nothing matches or the read fails.
            List<NurseQAEntity> nurseQAListEntityList = null;
            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"NurseQAId", "Question", "QuestionDate", "Answer", "QuickSearchId", "AnswerDate", "AnswerUserId", "DisplayName", "ProfileImgUrl", "AncestorNurseQAId", "AncestorCommentId", "HeaderNurseQAId", "HeaderCommentId"};
                String selection = "HeaderCommentId = ?";
                // HeaderCommentId is a TEXT column, so only values stored in plain decimal form
                // match. For example, 42 matches "42" but not "042".
                String[] selectionArgs = new String[] {String.valueOf(headerCommentId)};
                // Replies come back in id order, so a thread is ordered by the ids the server
                // assigned, not by date.
                String orderBy = "NurseQAId ASC";
                cursor = db.query("NurseQA", tableColumnsName, selection, selectionArgs, null, null, orderBy);

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nurseQAListEntityList = new ArrayList<>();
                    while (!cursor.isAfterLast()){
                        NurseQAEntity entity = new NurseQAEntity(
                                cursor.getInt(cursor.getColumnIndex("NurseQAId")),
                                cursor.getString(cursor.getColumnIndex("Question")),
                                cursor.getString(cursor.getColumnIndex("QuestionDate")),
                                cursor.getString(cursor.getColumnIndex("Answer")),
                                cursor.getString(cursor.getColumnIndex("QuickSearchId")),
                                cursor.getString(cursor.getColumnIndex("AnswerDate")),
                                cursor.getString(cursor.getColumnIndex("AnswerUserId")),
                                CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("DisplayName"))),
                                CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("ProfileImgUrl"))),
                                cursor.getString(cursor.getColumnIndex("AncestorNurseQAId")),
                                cursor.getString(cursor.getColumnIndex("AncestorCommentId")),
                                cursor.getString(cursor.getColumnIndex("HeaderNurseQAId")),
                                cursor.getString(cursor.getColumnIndex("HeaderCommentId")));
                        nurseQAListEntityList.add(entity);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e){
                Log.d("DatabaseHelper", "getNurseQAList error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return nurseQAListEntityList;
        }
    }

    /**
     * Returns the rows sharing headerNurseQAId, ordered by NurseQAId. It returns null, not an
     * empty list, when no row matches or any step fails. DisplayName and ProfileImgUrl are stored
     * encrypted and are decrypted here.
     */
    public List<NurseQAEntity> getNurseQAListByHeaderNurseQAId(int headerNurseQAId) {
        List<NurseQAEntity> nurseQAList = null;
        Cursor c = null;
        // The lock is a string literal, and Java interns literals, so every method here and any
        // other code that synchronizes on "DB_LOCK" share one monitor, across all helper
        // instances.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] colums = new String[]{"NurseQAId",
                        "Question",
                        "QuestionDate",
                        "Answer",
                        "QuickSearchId",
                        "AnswerDate",
                        "AnswerUserId",
                        "DisplayName",
                        "ProfileImgUrl",
                        "AncestorNurseQAId",
                        "AncestorCommentId",
                        "HeaderNurseQAId",
                        "HeaderCommentId"};
                c = db.query("NurseQA",
                        colums,
                        "HeaderNurseQAId = ?",
                        new String[]{String.valueOf(headerNurseQAId)},
                        null,
                        null,
                        "NurseQAId ASC");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // The list is only handed out once every row was read
                    List<NurseQAEntity> entities = new ArrayList<>();
                    while (!c.isAfterLast()) {
                        // If decrypt throws on either field, the catch drops every row read so far
                        // and the method returns null.
                        NurseQAEntity nurseQAEntity = new NurseQAEntity(c.getInt(c.getColumnIndex("NurseQAId")),
                                c.getString(c.getColumnIndex("Question")),
                                c.getString(c.getColumnIndex("QuestionDate")),
                                c.getString(c.getColumnIndex("Answer")),
                                c.getString(c.getColumnIndex("QuickSearchId")),
                                c.getString(c.getColumnIndex("AnswerDate")),
                                c.getString(c.getColumnIndex("AnswerUserId")),
                                CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("DisplayName"))),
                                CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("ProfileImgUrl"))),
                                c.getString(c.getColumnIndex("AncestorNurseQAId")),
                                c.getString(c.getColumnIndex("AncestorCommentId")),
                                c.getString(c.getColumnIndex("HeaderNurseQAId")),
                                c.getString(c.getColumnIndex("HeaderCommentId")));
                        entities.add(nurseQAEntity);
                        c.moveToNext();
                    }
                    nurseQAList = entities;
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getNurseQAList error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return nurseQAList;
        }
    }

    /**
     * Reads at most one row. Returns null when the id is absent or the read fails.
     */
    public NurseQAEntity getNurseQAById(int nurseQAId) {
        NurseQAEntity nurseQA = null;
        Cursor c = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] colums = new String[]{"NurseQAId",
                        "Question",
                        "QuestionDate",
                        "Answer",
                        "QuickSearchId",
                        "AnswerDate",
                        "AnswerUserId",
                        "DisplayName",
                        "ProfileImgUrl",
                        "AncestorNurseQAId",
                        "AncestorCommentId",
                        "HeaderNurseQAId",
                        "HeaderCommentId"};
                c = db.query("NurseQA",
                        colums,
                        "NurseQAId = ?",
                        new String[]{String.valueOf(nurseQAId)},
                        null,
                        null,
                        null,
                        "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    nurseQA = new NurseQAEntity(c.getInt(c.getColumnIndex("NurseQAId")),
                            c.getString(c.getColumnIndex("Question")),
                            c.getString(c.getColumnIndex("QuestionDate")),
                            c.getString(c.getColumnIndex("Answer")),
                            c.getString(c.getColumnIndex("QuickSearchId")),
                            c.getString(c.getColumnIndex("AnswerDate")),
                            c.getString(c.getColumnIndex("AnswerUserId")),
                            CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("DisplayName"))),
                            CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("ProfileImgUrl"))),
                            c.getString(c.getColumnIndex("AncestorNurseQAId")),
                            c.getString(c.getColumnIndex("AncestorCommentId")),
                            c.getString(c.getColumnIndex("HeaderNurseQAId")),
                            c.getString(c.getColumnIndex("HeaderCommentId")));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getNurseQAById error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return nurseQA;
        }
    }

    /**
     * 形成NurseQA_TEMP資料表
     *
     * @param db {@link SQLiteDatabase}
     */
    private void createNurseQATempTableV29(SQLiteDatabase db) {
        // Any existing NurseQATemp is dropped first, so its pending rows are lost on every call.
        // CreateDate is the primary key, so each creation stamp holds one row.
        String sb;
        sb = "DROP TABLE IF EXISTS NurseQATemp";
        db.execSQL(sb);
        sb = "CREATE TABLE NurseQATemp (" +
                "CreateDate TEXT PRIMARY KEY, " +
                "HeaderIsWeekComment TEXT, " +
                "ServerId INTEGER, " +
                "Question TEXT, " +
                "IsUploading TEXT" +
                ")";
        db.execSQL(sb);
    }

    /**
     * 儲存問答資料表單筆資料
     *
     * @param createDate          createDate
     * @param headerIsWeekComment headerIsWeekComment
     * @param serverId            serverId
     * @param question            question
     * @param isUploading         isUploading
     */
    public void addNurseQATemp(String createDate, String headerIsWeekComment, int serverId, String question, String isUploading) {
        synchronized ("DB_LOCK") {
            Cursor c = null;
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("CreateDate", createDate);
            values.put("HeaderIsWeekComment", headerIsWeekComment);
            values.put("ServerId", serverId);
            values.put("Question", question);
            values.put("IsUploading", isUploading);
            try {
                String[] columns = new String[]{"CreateDate"};
                // A row that already has this createDate is left as it is, and the new values are
                // dropped rather than merged. The check and the insert are atomic only among
                // callers that hold DB_LOCK.
                c = db.query("NurseQATemp", columns, "CreateDate = ?", new String[]{createDate}, null, null, null, null);
                if (c.getCount() == 0) {
                    db.insert("NurseQATemp", null, values);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addNurseQATemp error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * @param createDate  createDate
     * @param isUploading isUploading
     */
    public void updateNurseQAStatusByCreateDate(String createDate, String isUploading) {
        // Only IsUploading changes. An unknown createDate updates nothing and raises nothing.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("IsUploading", isUploading);
            try {
                db.update("NurseQATemp", values, "CreateDate = ?", new String[]{createDate});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateNurseQAStatusByCreateDate error: " + e.toString());
            }
        }
    }

    public void deleteNurseQATempByCreateDate(String createDate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete("NurseQATemp", "CreateDate = ?", new String[]{createDate});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "deleteNurseQATempByCreateDate error: " + e.toString());
            }
        }
    }

    public void deleteNurseQATempByData(String createDate, String question, String headerIsWeekComment, String serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // CreateDate is TEXT, so "<=" compares strings. Older copies are removed only when
                // createDate values sort as text in time order, for example zero-padded stamps of
                // equal length. Bound arguments carry no affinity, so the INTEGER ServerId column
                // turns a serverId of "12" into 12 before comparing.
                db.delete("NurseQATemp",
                        "HeaderIsWeekComment = ? AND " +
                                "ServerId = ? AND " +
                                "Question = ? AND " +
                                "CreateDate <= ?",
                        new String[]{headerIsWeekComment,
                                serverId,
                                question,
                                createDate});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "deleteNurseQATempByData error: " + e.toString());
            }
        }
    }

    /**
     * Returns every row for the pair whatever its IsUploading value, oldest CreateDate first in
     * text order. Returns null when none match or the read fails.
     */
    public List<HashMap<String, String>> getNotUploadQuestionListByServerId(String headerIsWeekComment, int serverId) {
        List<HashMap<String, String>> dataList = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            String[] colums = new String[]{"CreateDate", "Question", "IsUploading"};
            c = db.query("NurseQATemp", colums, "HeaderIsWeekComment = ? AND ServerId = ?", new String[]{headerIsWeekComment, String.valueOf(serverId)}, null, null, "CreateDate ASC");
            if (c.getCount() > 0) {
                // The list is only handed out once every row was read
                List<HashMap<String, String>> rows = new ArrayList<>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("CreateDate", c.getString(c.getColumnIndex("CreateDate")));
                    data.put("Question", c.getString(c.getColumnIndex("Question")));
                    data.put("IsUploading", c.getString(c.getColumnIndex("IsUploading")));
                    rows.add(data);
                    c.moveToNext();
                }
                dataList = rows;
            }
        } catch (Exception e) {
            Log.d("DatabaseHelper", "getNotUploadQuestionListByServerId error: " + e.toString());
        }
        if (null != c) {
            c.close();
        }
        return dataList;
    }

    private void createNormalMsgTable(SQLiteDatabase db) {
        // Dropping normal_Msg discards all local read and delete state. nm_serverId is not unique,
        // so the schema allows several rows per server id, and the single-row lookups below take
        // whichever row comes first.
        String sb = "DROP TABLE IF EXISTS normal_Msg";
        db.execSQL(sb);
        sb = "CREATE TABLE normal_Msg (" +
                "nm_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "nm_recordDate TEXT, " +
                "nm_serverId INTEGER, " +
                "nm_title TEXT, " +
                "nm_content TEXT, " +
                "nm_lastUpdate TEXT, " +
                "nm_updateStatus TEXT, " +
                "nm_isRead INTEGER, " +
                "nm_uploadStatus INTEGER " +
                ")";
        db.execSQL(sb);
    }

    /**
     * Returns the server ids as JSON array text; for example, ids 12 and 15 give "[12,15]".
     * Returns "[]" when none match or the read fails.
     */
    public String getMsgReadServerId() {
        JSONArray idArray = new JSONArray();
        Cursor c = null;
        String idData = "[]";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] columns = new String[]{"nm_serverId"};
                // In SQL, "!=" is never true when nm_updateStatus is NULL, so such rows are never
                // reported. The INTEGER affinity of nm_isRead makes '> "0"' a numeric comparison.
                String selection = "nm_uploadStatus = ? AND nm_isRead > ? AND nm_updateStatus != ?";
                String[] selectionArgs = new String[]{"1", "0", "D"};
                c = db.query("normal_Msg", columns, selection, selectionArgs, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        idArray.put(c.getInt(c.getColumnIndex("nm_serverId")));
                        c.moveToNext();
                    }
                    idData = idArray.toString();
                }
            } catch (Exception e) {
                idData = "[]";
                Log.d("DatabaseHelper", "getMsgReadServerId error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return idData;
        }
    }

    public void updateUploadStatus(String upStatus) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                // The text "0" is stored as 0 by the INTEGER column. This takes the rows out of
                // both upload queries, which need nm_uploadStatus 1.
                values.put("nm_uploadStatus", "0");
                String whereClause = "nm_updateStatus = ? AND nm_isRead = ?";
                String[] whereArgs = new String[]{upStatus, "1"};
                db.update("normal_Msg", values, whereClause, whereArgs);
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateUploadStatus error: " + e.toString());
            }
        }
    }

    public String getMsgDeleteServerId() {
        Cursor c = null;
        JSONArray idArray = new JSONArray();
        String idData = "[]";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] columns = new String[]{"nm_serverId"};
                // Only rows with nm_isRead exactly 1 count. A row marked "D" while still unread is
                // never reported here.
                String selection = "nm_updateStatus = ? AND nm_uploadStatus = ? AND nm_isRead = ?";
                String[] selectionArgs = new String[]{"D", "1", "1"};
                c = db.query("normal_Msg", columns, selection, selectionArgs, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        idArray.put(c.getInt(c.getColumnIndex("nm_serverId")));
                        c.moveToNext();
                    }
                    idData = idArray.toString();
                }
            } catch (Exception e) {
                idData = "[]";
                Log.d("DatabaseHelper", "getMsgDeleteServerId error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return idData;
        }
    }

    public String getLastUpdate() {
        Cursor c = null;
        // Returns "00" for an empty table or on failure. Otherwise it returns the greatest
        // nm_lastUpdate in string order.
        String lastUpdate = "00";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                c = db.query("normal_Msg", new String[]{"nm_lastUpdate"}, null, null, null, null, "nm_lastUpdate DESC", "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    lastUpdate = c.getString(c.getColumnIndex("nm_lastUpdate"));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getLastUpdate error: " + e.toString());
                lastUpdate = "00";
            }
            if (null != c) {
                c.close();
            }
            return lastUpdate;
        }
    }

    /**
     * True when at least one row carries serverId.
     */
    public boolean selectServerId(int serverId) {
        Cursor c = null;
        boolean flag = false;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                c = db.query("normal_Msg", null, "nm_serverId = ?", new String[]{String.valueOf(serverId)}, null, null, null, "1");
                if (c.getCount() > 0) {
                    flag = true;
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "selectServerId error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return flag;
        }
    }

    /**
     * Returns null when no row has serverId.
     */
    public MessageInfo selectIsRead(int serverId) {
        Cursor c = null;
        MessageInfo message = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                String[] columns = new String[]{"nm_serverId", "nm_isRead", "nm_uploadStatus", "nm_recordDate", "nm_title", "nm_content", "nm_lastUpdate", "nm_updateStatus"};
                c = db.query("normal_Msg", columns, "nm_serverId = ?", new String[]{String.valueOf(serverId)}, null, null, null, "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    message = new MessageInfo(c.getInt(c.getColumnIndex("nm_serverId")), c.getInt(c.getColumnIndex("nm_isRead")), c.getInt(c.getColumnIndex("nm_uploadStatus")), c.getString(c.getColumnIndex("nm_recordDate")), c.getString(c.getColumnIndex("nm_title")), c.getString(c.getColumnIndex("nm_content")), c.getString(c.getColumnIndex("nm_lastUpdate")), c.getString(c.getColumnIndex("nm_updateStatus")));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "selectIsRead error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return message;
        }
    }

    /**
     * Rows are matched on the serverId argument, not on msgInfo's server id, and nm_serverId
     * itself is left unchanged.
     */
    public void updateMsg(MessageInfo msgInfo, int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {

                ContentValues values = new ContentValues();
                values.put("nm_recordDate", msgInfo.getRecordDate());
                values.put("nm_title", msgInfo.getTitle());
                values.put("nm_content", msgInfo.getContent());
                values.put("nm_updateStatus", msgInfo.getUPdateStatus());
                values.put("nm_lastUpdate", msgInfo.getLastUpdate());
                values.put("nm_isRead", msgInfo.getIsRead());
                values.put("nm_uploadStatus", msgInfo.getUploadStatus());
                db.update("normal_Msg", values, "nm_serverId = ?", new String[]{String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateMsg error: " + e.toString());
            }
        }
    }

    /**
     * There is no existence check, so two calls for one server id store two rows.
     */
    public void insertMsg(MessageInfo msgInfo) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("nm_serverId", msgInfo.getServerId());
                values.put("nm_isRead", msgInfo.getIsRead());
                values.put("nm_uploadStatus", msgInfo.getUploadStatus());
                values.put("nm_recordDate", msgInfo.getRecordDate());
                values.put("nm_title", msgInfo.getTitle());
                values.put("nm_content", msgInfo.getContent());
                values.put("nm_lastUpdate", msgInfo.getLastUpdate());
                values.put("nm_updateStatus", msgInfo.getUPdateStatus());
                db.insert("normal_Msg", null, values);
            } catch (Exception e) {
                Log.d("DatabaseHelper", "insertMsg error: " + e.toString());
            }
        }
    }

    public ArrayList<MessageInfo> getMessage() {
        ArrayList<MessageInfo> dataList = new ArrayList<>();
        Cursor c = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            try {
                String[] columns = new String[]{"nm_serverId", "nm_isRead", "nm_uploadStatus", "nm_recordDate", "nm_title", "nm_content", "nm_lastUpdate", "nm_updateStatus"};
                // "!=" is never true for a NULL nm_updateStatus, so such rows are left out along
                // with the "D" rows.
                String selection = "nm_updateStatus != ?";
                c = db.query("normal_Msg", columns, selection, new String[]{"D"}, null, null, "nm_serverId DESC");
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        // Rows are added as they are read, so a failure partway through returns
                        // the rows read so far. The list is never null; it is empty when nothing
                        // matches.
                        dataList.add(new MessageInfo(c.getInt(c.getColumnIndex("nm_serverId")), c.getInt(c.getColumnIndex("nm_isRead")), c.getInt(c.getColumnIndex("nm_uploadStatus")), c.getString(c.getColumnIndex("nm_recordDate")), c.getString(c.getColumnIndex("nm_title")), c.getString(c.getColumnIndex("nm_content")), c.getString(c.getColumnIndex("nm_lastUpdate")), c.getString(c.getColumnIndex("nm_updateStatus"))));
                        c.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getMessage error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return dataList;
        }
    }

    /**
     * Returns "" when no row matches or the read fails. A stored NULL content comes back as null.
     */
    public String getMsgContentByMsgId(int serverId) {
        Cursor c = null;
        String msgContent = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] columns = new String[]{"nm_content"};
                String selection = "nm_serverId = ? ";
                String[] selectArgs = new String[]{String.valueOf(serverId)};
                c = db.query("normal_Msg", columns, selection, selectArgs, null, null, null, "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    msgContent = c.getString(c.getColumnIndex("nm_content"));
                }
            } catch (Exception ex) {
                msgContent = "";
                Log.d("DatabaseHelper", "getMsgContentByMsgId error: " + ex.toString());
                ex.printStackTrace();
            }
            if (c != null)
                c.close();
            return msgContent;
        }
    }

    /**
     * Setting nm_uploadStatus to 1 queues this id for getMsgReadServerId until updateUploadStatus
     * clears it.
     */
    public void updateRead(int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nm_isRead", 1);
            values.put("nm_uploadStatus", 1);
            try {
                db.update("normal_Msg", values, "nm_serverId = ?", new String[]{String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateRead error: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * This is a soft delete. The row stays, but getMessage stops returning it, and
     * getMsgDeleteServerId reports it only if it was already read.
     */
    public void updateMsgStatusByServerId(int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nm_updateStatus", "D");
            values.put("nm_uploadStatus", 1);
            try {
                db.update("normal_Msg", values, "nm_serverId = ?", new String[]{String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateMsgStatusByServerId error: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only read rows still marked "A" change, so unread rows keep their status.
     */
    public void updateMsgAllStatus() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nm_updateStatus", "D");
            values.put("nm_uploadStatus", "1");
            try {
                String whereClause = "nm_updateStatus = ? AND nm_isRead = ?";
                String[] whereArgs = new String[]{"A", "1"};

                db.update("normal_Msg", values, whereClause, whereArgs);
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateMsgAllStatus error: " + e.toString());
                e.printStackTrace();
            }

        }
    }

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
}
