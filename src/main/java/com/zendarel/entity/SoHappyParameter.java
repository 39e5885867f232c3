/*
 * Collects the addresses and names a SOAP client needs to call the WowGo web services. The static
 * constants hold the server root, the service folder, the app name and a set of fixed serial
 * numbers and ids. Each instance field group then names one endpoint, built as WSServerURL + "/" +
 * WSServername + "/<Service>.asmx", together with pairs of strings for each call. In each pair,
 * one string is the SOAPAction (NAMESPACE + method) and the other is the bare method name. The
 * static members can be read without an instance, but every instance field needs a new
 * SoHappyParameter() before it can be read.
 */
package com.zendarel.entity;

public class SoHappyParameter {
	/**
	 * This is the scheme-and-host root shared by every *_URL field below; it carries no trailing
	 * slash, so the "/" separator is added at each use.
	 */
	public static final String WSServerURL = "https://cloud1.service-host.example";
	public static final String WSServername = "WowGoWebService";
	public static final String appName = "WowGoHealth";

	/**
	 * These serial numbers and ids are opaque strings that are compared or sent exactly as
	 * written; keep them as strings so that any leading zeros, as in LOHAS_SerialNo, are not lost.
	 */
	public static final String GSH_WowGoHealth_SerialNumber ="62167687";
	public static final String GSH_2015_SerialNo = "a415ebc4";

	public static final String BrareTia_ParentSerialNo = "7c994392";
	public static final String WangDoctor_ParentSerialNo ="9ab741b0";
	public static final String WangDoctor_NK_ParentSerialNo = "1431d53a";
	public static final String LOHAS_SerialNo = "06239c2c";
	public static final String Information_Security_SerialNo = "1a37cf30";
	/**
	 * BrareTia_SPID is a string, not an int, so callers that need a number must parse it
	 * themselves.
	 */
	public static final String BrareTia_SPID = "1478";
	/**
	 * The app's customer id sent with the login and account-by-email calls; the same value
	 * GetAccountAndPasswordActivity passes to SendEmailToResetPasswordV2.
	 */
	public final String CUSTOMER_ID = "72";


	// 飲食紀錄
	public final String NAMESPACE = "http://tempuri.org/";
	public final String DIET_URL = WSServerURL + "/" + WSServername + "/Diet.asmx";
	public final String DIET_ADDRECORD = NAMESPACE + "AddRecord";
	public final String DIET_ADDRECORD_METHOD = "AddRecord";
	public final String DIET_UPDATERECORD = NAMESPACE + "UpdateRecord";
	public final String DIET_UPDATERECORD_METHOD = "UpdateRecord";

	// 運動紀錄
	public final String SPORT_URL = WSServerURL + "/" + WSServername + "/Sport.asmx";
	/**
	 * This action string is identical to DIET_ADDRECORD, so only the endpoint URL (Sport.asmx vs
	 * Diet.asmx) decides which service receives the record.
	 */
	public final String SPORT_ADDRECORD = NAMESPACE + "AddRecord";
	public final String SPORT_ADDRECORD_METHOD = "AddRecord";
	/**
	 * The L10N variant is a separate operation on the same Sport.asmx endpoint, with its own
	 * action string.
	 */
	public final String SPORT_ADDRECORD_L10N = NAMESPACE + "AddRecord_L10N";
	public final String SPORT_ADDRECORD_L10N_METHOD = "AddRecord_L10N";
	/**
	 * The constant is named as a JSON add, but the operation it names is AddRingRecords.
	 */
	public final String SPORT_ADDRECORD_JSON = NAMESPACE + "AddRingRecords";
	public final String SPORT_ADDRECORD_JSON_METHOD = "AddRingRecords";
	public final String SPORT_UPLOADSPORTCONFIG = NAMESPACE + "UploadAutoSportConfigRecord";
	public final String SPORT_UPLOADSPORTCONFIG_METHOD = "UploadAutoSportConfigRecord";
	/**
	 * This shares the "UpdateRecord" action with DIET_UPDATERECORD, so it must be sent to
	 * SPORT_URL to reach the sport service.
	 */
	public final String SPORT_UPDATERECORD = NAMESPACE + "UpdateRecord";
	public final String SPORT_UPDATERECORD_METHOD = "UpdateRecord";
	public final String SPORT_GETSPORTBIOFIT3 = NAMESPACE + "GetSportBiofit3";
	public final String SPORT_GETSPORTBIOFIT3_METHOD = "GetSportBiofit3";

	// SP評論
	public final String SP_URL = WSServerURL + "/" + WSServername + "/SP.asmx";
	/**
	 * All four SP operations are posted to SP_URL and differ only in their action and method
	 * names.
	 */
	public final String SP_GETWEEKCOMMENTS = NAMESPACE + "GetWeekComments";
	public final String SP_GETWEEKCOMMENTS_METHOD = "GetWeekComments";
	public final String SP_SET_STAR_RANKING = NAMESPACE + "SetStarRanking";
	public final String SP_SET_STAR_RANKING_METHOD = "SetStarRanking";
	public final String SP_ADDSPCUSTOMER = NAMESPACE + "AddSPCustomer";
	public final String SP_ADDSPCUSTOMER_METHOD = "AddSPCustomer";
	public final String SP_REJECTSP = NAMESPACE + "RejectSP";
	public final String SP_REJECTSP_METHOD = "RejectSP";

	// 營養與運動提問
	public final String QUESTION_URL = WSServerURL + "/" + WSServername + "/NurseService.asmx";
	/**
	 * The question and QA-sync operations are both served by NurseService.asmx through
	 * QUESTION_URL.
	 */
	public final String QUESTION_SEND_V3 = NAMESPACE +"SendQuestionV3";
	public final String QUESTION_SEND_V3_METHOD = "SendQuestionV3";

	public final String SYNC_NURSE_QA = NAMESPACE +"SyncQARecord";
	public final String SYNC_NURSE_QA_METHOD = "SyncQARecord";

	// 週評
	public final String WEEK_COMMENT_URL = WSServerURL + "/" + WSServername + "/WeekComment.asmx";
	/**
	 * The week-comment sync goes to WEEK_COMMENT_URL, not SP_URL, even though SP_GETWEEKCOMMENTS
	 * also deals with week comments.
	 */
	public final String SYNC_WEEK_COMMENTS = NAMESPACE + "SyncWCRecord";
	public final String SYNC_WEEK_COMMENTS_METHOD = "SyncWCRecord";

	// DeviceToken 推播服務
	public final String TOKEN_URL = WSServerURL + "/" + WSServername + "/AndroidDeviceToken.asmx";
	/**
	 * This path segment is kept exactly as written and forms a different string from TOKEN_URL.
	 * The two token constants below do not say which of these two endpoints they belong to.
	 */
	public final String PN_TOKEN_URL = WSServerURL + "/" + WSServername + "/aNDROIDpndEVICEtOKEN.asmx";
	public final String TOKEN_UPDATETOKEN_V2 = NAMESPACE + "UpdateToken_V2";
	public final String TOKEN_UPDATETOKEN_V2_METHOD = "UpdateToken_V2";
	public final String TOKEN_DELETE_TOKEN = NAMESPACE + "DeleteToken";
	public final String TOKEN_DELETE_TOKEN_METHOD = "DeleteToken";

	// 使用者資訊
	public final String MR_URL = WSServerURL + "/" + WSServername + "/MemberRegister.asmx";
	/**
	 * Only the encrypted update is defined for MemberRegister.asmx; the payload format is set by
	 * the caller.
	 */
	public final String MR_UPDATEUSERENCRYPTEDV2 = NAMESPACE + "UpdateUserEncryptedV2";
	public final String MR_UPDATEUSERENCRYPTEDV2_METHOD = "UpdateUserEncryptedV2";

	// 使用者目標
	public final String PLAN_URL =WSServerURL + "/" + WSServername + "/Plan.asmx";
	public final String PLAN_UPDATE_MEMBER_PLAN_ENCRYPTED = NAMESPACE + "UpdateMemberPlanEncrypted";
	public final String PLAN_UPDATE_MEMBER_PLAN_ENCRYPTED_METHOD = "UpdateMemberPlanEncrypted";
	/**
	 * GetMemberPlan sits beside the encrypted update and gender calls on the same Plan.asmx
	 * endpoint.
	 */
	public final String PLAN_GETMEMBERPLAN = NAMESPACE + "GetMemberPlan";
	public final String PLAN_GETMEMBERPLAN_METHOD = "GetMemberPlan";
	public final String PLAN_GET_GENDER_ENCRYPTED = NAMESPACE + "GetGenderEncrypted";
	public final String PLAN_GET_GENDER_ENCRYPTED_METHOD = "GetGenderEncrypted";

    // 歷史資料
	public final String HIS_URL = WSServerURL + "/" + WSServername + "/HistoryRecord.asmx";
	/**
	 * The image-record action ends in "V2", and its method companion uses the identifier
	 * HIS_GETIAMGEDIETRECORD_METHOD, so look up both names when changing this pair.
	 */
	public final String HIS_GETIMAGEDIETRECORD = NAMESPACE + "GetDietImageRecordV2";
	public final String HIS_GETIAMGEDIETRECORD_METHOD = "GetDietImageRecordV2";
	public final String HIS_GETDIETRECORDCOUNT = NAMESPACE + "GetDietRecordCount";
	public final String HIS_GETDIETRECORDCOUNT_METHOD = "GetDietRecordCount";
	public final String HIS_GETIMAGESPORTRECORD = NAMESPACE + "GetSportImageRecordV2";
	public final String HIS_GETIAMGESPORTRECORD_METHOD = "GetSportImageRecordV2";
	public final String HIS_GETCALORIE = NAMESPACE + "GetCalorie";
	public final String HIS_GETCALORIE_METHOD = "GetCalorie";
	public final String HIS_GETDIETCOMMENT = NAMESPACE + "GetDietComment";
	public final String HIS_GETDIETCOMMENT_METHOD = "GetDietComment";
	public final String HIS_GETCOMMENT = NAMESPACE + "GetComments";
	public final String HIS_GETCOMMENT_METHOD = "GetComments";
	public final String HIS_GETDIETCALORIEDETAIL = NAMESPACE + "GetDietCalorieDetail";
	public final String HIS_GETDIETCALORIEDETAIL_METHOD = "GetDietCalorieDetail";
	/**
	 * Ring-record count, sport image V3 and wristband info are further operations on
	 * HistoryRecord.asmx, reached through HIS_URL.
	 */
	public final String HIS_GET_RING_RECORD_COUNT = NAMESPACE + "GetRingRecordCount";
	public final String HIS_GET_RING_RECORD_COUNT_METHOD = "GetRingRecordCount";
	public final String HIS_GET_SPORT_IMAGE_RECORD_V3 = NAMESPACE + "GetSportImageRecordV3";
	public final String HIS_GET_SPORT_IMAGE_RECORD_V3_METHOD = "GetSportImageRecordV3";
	public final String HIS_GET_WRIST_BAND_INFO = NAMESPACE + "GetWristbandInfoV2";
	public final String HIS_GET_WRIST_BAND_INFO_METHOD = "GetWristbandInfoV2";

	// Meal Record
	public final String MEAL_GET_MEALRECORD_VERSION = NAMESPACE + "GetCalorieRecordVersion";
	public final String MEAL_GET_MEALRECORD_VERSION_METHOD = "GetCalorieRecordVersion";
	public final String MEAL_SYNC_CALORIERECORD = NAMESPACE+"SyncCalorieRecord";
	public final String MEAL_SYNC_CALORIERECORD_METHOD = "SyncCalorieRecord";

	// 睡眠紀錄
	public final String SLEEP_URL = WSServerURL + "/" + WSServername + "/Sleep.asmx";
	/**
	 * The add call is pinned to the V4 operation, while the update call below has no version
	 * suffix.
	 */
	public final String SLEEP_ADDRECORD_JSON_V4 = NAMESPACE + "AddSleepRecordsV4";
	public final String SLEEP_ADDRECORD_JSON_METHOD_V4 = "AddSleepRecordsV4";
	public final String SLEEP_UPDATERECORD_JSON = NAMESPACE + "UpdateSleepRecords";
	public final String SLEEP_UPDATERECORD_JSON_METHOD = "UpdateSleepRecords";
	public final String SLEEP_GET_SLEEP_RECORD_COUNT = NAMESPACE + "GetSleepRecordCount";
	public final String SLEEP_GET_SLEEP_RECORD_COUNT_METHOD = "GetSleepRecordCount";
	public final String SLEEP_GET_SLEEP_RECORDS_V2 =NAMESPACE + "GetSleepRecordsV2";
	public final String SLEEP_GET_SLEEP_RECORDS_METHOD_V2 = "GetSleepRecordsV2";
	/**
	 * The original-sleep-record get, add and delete calls all use SLEEP_URL and differ only in
	 * operation name.
	 */
	public final String SLEEP_GET_ORIGINAL_SLEEP_RECORDS = NAMESPACE + "GetOriginalSleepRecords";
	public final String SLEEP_GET_ORIGINAL_SLEEP_RECORDS_METHOD = "GetOriginalSleepRecords";
	public final String SLEEP_ADD_ORIGINAL_SLEEP_RECORDS = NAMESPACE + "AddOriginalSleepRecords";
	public final String SLEEP_ADD_ORIGINAL_SLEEP_RECORDS_METHOD = "AddOriginalSleepRecords";
	public final String SLEEP_DELETE_ORIGINAL_SLEEP_RECORDS = NAMESPACE + "DeleteOriginalSleepRecords";
	public final String SLEEP_DELETE_ORIGINAL_SLEEP_RECORDS_METHOD = "DeleteOriginalSleepRecords";

	// 心跳紀錄
	public final String HEART_RATE_URL = WSServerURL + "/" + WSServername + "/HeartRate.asmx";
	/**
	 * All four heart-rate operations go to HEART_RATE_URL.
	 */
	public final String HEART_RATE_ADD_RECORD_JSON = NAMESPACE + "AddHeartRateRecord";
	public final String HEART_RATE_ADD_RECORD_JSON_METHOD = "AddHeartRateRecord";
	public final String HEART_RATE_UPDATE_RECORD_JSON = NAMESPACE + "UpdateHeartRateRecord";
	public final String HEART_RATE_UPDATE_RECORD_JSON_METHOD = "UpdateHeartRateRecord";
	public final String HEART_RATE_RECORD_COUNT_JSON = NAMESPACE + "HeartRateRecordCount";
	public final String HEART_RATE_RECORD_COUNT_JSON_METHOD = "HeartRateRecordCount";
	public final String HEART_RATE_DOWNLOAD_RECORD_JSON = NAMESPACE + "DownloadHeartRateRecord";
	public final String HEART_RATE_DOWNLOAD_RECORD_JSON_METHOD = "DownloadHeartRateRecord";


	//商場Shop
	public final String SHOP_URL = WSServerURL + "/" + WSServername + "/Shop.asmx";
	public final String SHOP_GETSHOPURL = NAMESPACE + "GetShopUrl";
	public final String SHOP_GETSHOPURL_METHOD = "GetShopUrl";
	/**
	 * This is a relative path with no scheme or host, so it must be joined to a base address
	 * before a request can be made.
	 */
	public final String SHOP_LOGIN_URL = "ws/auth.asmx";
	public final String SHOP_NAMESPACE = "http://www.shop-vendor.example/";
	public final String SHOP_LOGIN_ENCRYPTED = SHOP_NAMESPACE + "LoginEncrypted";
	public final String SHOP_LOGIN_ENCRYPTED_METHOD = "LoginEncrypted";

	//點數Loyalty
	public final String LOYALTY_URL = WSServerURL + "/" + WSServername + "/Loyalty.asmx";
	/**
	 * All four loyalty calls share LOYALTY_URL and the default NAMESPACE.
	 */
	public final String LOYALTY_GETPOINTS = NAMESPACE + "GetPoints";
	public final String LOYALTY_GETPOINTS_METHOD = "GetPoints";
	public final String LOYALTY_GETPOINTINFO = NAMESPACE + "GetPointInfo";
	public final String LOYALTY_GETPOINTINFO_METHOD = "GetPointInfo";
	public final String LOYALTY_GETRULEINFO = NAMESPACE + "GetRuleInfo";
	public final String LOYALTY_GETRULEINFO_METHOD = "GetRuleInfo";
	public final String LOYALTY_GETRULEURL = NAMESPACE + "GetRuleURL";
	public final String LOYALTY_GETRULEURL_METHOD = "GetRuleURL";

	//資訊欄FuncitonBoard
	public final String FUNCTIONBOARD_URL = WSServerURL + "/" + WSServername + "/FunctionBoard.asmx";
	public final String FUNCTIONBOARD_GETBUTTONLIST = NAMESPACE + "GetButtonListForFunctionBoard";
	public final String FUNCTIONBOARD_GETBUTTONLIST_METHOD = "GetButtonListForFunctionBoard";
	//ErrorLog
	public final String ERRORLOG_URL = WSServerURL + "/" + WSServername + "/ErrorLog.asmx";
	/**
	 * Here the method name is declared before its action; the order does not matter because
	 * neither field refers to the other.
	 */
	public final String ERRORLOG_ADDAPPLOG_METHOD = "AddAppLog";
	public final String ERRORLOG_ADDAPPLOG = NAMESPACE + "AddAppLog";
	//Device
	public final String DEVICE_URL = WSServerURL + "/" + WSServername + "/Device.asmx";
	public final String DEVICE_STOREPHONEINFO_METHOD = "StorePhoneInfo";
	public final String DEVICE_STOREPHONEINFO = NAMESPACE + "StorePhoneInfo";

	//Message
	public final String MESSAGE_URL = WSServerURL + "/" + WSServername + "/Message.asmx";
	/**
	 * The message read, delete and sync operations are posted to MESSAGE_URL.
	 */
	public final String SET_MESSAGE_IS_READ = NAMESPACE+"SetMessageRead";
	public final String SET_MESSAGE_IS_READ_METHOD = "SetMessageRead";
	public final String SET_MESSAGE_DELETED = NAMESPACE+"SetMessageDeleted";
	public final String SET_MESSAGE_DELETED_METHOD = "SetMessageDeleted";
	public final String SYNC_MESSAGE_BY_USER = NAMESPACE+"SyncMessageByUser";
	public final String SYNC_MESSAGE_BY_USER_METHOD = "SyncMessageByUser";

	//血氧紀錄
	public final String OXIMETER_URL = WSServerURL + "/" + WSServername + "/Oximeter.asmx";
	/**
	 * The SpO2 add and get-by-date operations both go to OXIMETER_URL.
	 */
	public final String ADD_SPO2RECORD = NAMESPACE+"AddSPO2Record";
	public final String ADD_SPO2RECORD_METHOD = "AddSPO2Record";
	public final String GET_SPO2RECORDBYDATE = NAMESPACE+"GetSPO2RecordByDate";
	public final String GET_SPO2RECORDBYDATE_METHOD = "GetSPO2RecordByDate";


}
