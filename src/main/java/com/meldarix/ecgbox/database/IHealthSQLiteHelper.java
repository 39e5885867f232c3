/*
 * Builds and migrates a local SQLite database of record tables, each paired with a one-column
 * version table. Each table has a private builder that runs DROP TABLE IF EXISTS and then CREATE
 * TABLE. Later schema changes sit in separate methods whose suffix names the database version that
 * introduced them. SQLiteOpenHelper calls onCreate for a new file, which runs every builder and
 * every column-adding step, so a fresh install ends with the same schema as an upgraded one. For
 * an existing file, onUpgrade replays only the steps between the stored version and the new one,
 * in ascending order.
 */
package com.meldarix.ecgbox.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class IHealthSQLiteHelper extends SQLiteOpenHelper {
	public static String DB_NAME = "iHealthDB.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and a higher value
	 * triggers onUpgrade. Each bump therefore needs a matching gated block in onUpgrade and the
	 * same change in onCreate, or new installs and upgraded installs end up with different
	 * schemas.
	 */
	private static final int DB_VERSION = 10;

	private static final String TAG = "IHealthSQLiteHelper";
	
	/**
	 * Table and column names are public so other code can build queries from them. Several tables
	 * share the same column strings, such as ID, RecordTime, MacAddress and UpdateState. Changing
	 * a string here renames nothing in an existing database file, because onUpgrade only adds
	 * columns and never renames them.
	 */
	public static final String ECG_HR_TABLE = "ECGHRRecord";
	public static final String ECG_HR_ID = "ID";
	public static final String ECG_HR_RECORD_TIME = "RecordTime";
	public static final String ECG_HR_HEART_BEAT = "Heartbeat";
	public static final String ECG_HR_PRESSURE = "Pressure";
	public static final String ECG_HR_VITALITY_AGE = "VitalityAge";
	public static final String ECG_HR_EMO_INDEX = "EmoIndex";
	public static final String ECG_HR_MAC_ADDRESS = "MacAddress";
	public static final String ECG_HR_MEMO = "Memo";
	public static final String ECG_HR_SERVER_ID = "ServerId";
	public static final String ECG_HR_UPDATE = "UpdateState";
	
	/**
	 * Version tables hold one TEXT column each, with no key, so nothing in the schema limits them
	 * to a single row.
	 */
	public static final String ECG_HRV_TABLE = "ECGHRVersion";
	public static final String ECG_HRV_VER = "HRVersion";
	
	public static final String ECG_BREATH_TABLE = "ECGBreathRecord";
	public static final String ECG_BREATH_ID = "ID";
	public static final String ECG_BREATH_RECORD_TIME = "RecordTime";
	public static final String ECG_BREATH_LEVEL = "Level";
	public static final String ECG_BREATH_TRAINING_TIME = "TrainingTime";
	/**
	 * TrainingPlan, FullR2R, RSAScore and FigureImg are absent from the breath CREATE statement
	 * and exist only after alterECGBreathRecordTableV8 runs.
	 */
	public static final String ECG_BREATH_TRAINING_PLAN = "TrainingPlan";
	public static final String ECG_BREATH_AVG_HR = "AvgHR";
	public static final String ECG_BREATH_MAX_HR = "MaxHR";
	public static final String ECG_BREATH_MIN_HR = "MinHR";
	public static final String ECG_BREATH_FULL_R2R = "FullR2R";
	public static final String ECG_BREATH_RSA_SCORE = "RSAScore";
	public static final String ECG_BREATH_FIGURE_IMG = "FigureImg";
	public static final String ECG_BREATH_HRDETAIL = "HRDetail";
	public static final String ECG_BREATH_MAC_ADDRESS = "MacAddress";
	public static final String ECG_BREATH_MEMO = "Memo";
	public static final String ECG_BREATH_SERVER_ID = "ServerId";
	public static final String ECG_BREATH_UPDATE = "UpdateState";
	
	public static final String ECG_BREATH_VERSION_TABLE = "ECGBreathVersion";
	public static final String ECG_BREATH_VER = "BreathVersion";
	
	public static final String ECG_INDEX_TABLE = "ECGIndexRecord";
	public static final String ECG_INDEX_ID = "ID";
	public static final String ECG_INDEX_RECORD_TIME = "RecordTime";
	public static final String ECG_INDEX_TYPE = "Type";
	/**
	 * SDT, EDT, SMOOTH and TimeZone are not part of createECGIndexRecordTableV3. They are added by
	 * alterECGIndexTableV4.
	 */
	public static final String ECG_INDEX_SDT = "SDT";
	public static final String ECG_INDEX_EDT = "EDT";
	public static final String ECG_INDEX_SMOOTH = "SMOOTH";
	public static final String ECG_INDEX_TZ = "TimeZone";
	public static final String ECG_INDEX_R2R = "R2r";
	public static final String ECG_INDEX_MAC_ADDRESS = "MacAddress";
	public static final String ECG_INDEX_STATUS = "Status";
	public static final String ECG_INDEX_MEMO = "Memo";
	public static final String ECG_INDEX_SERVER_ID = "ServerId";
	public static final String ECG_INDEX_LAST_UPDATE = "LastUpdate";
	public static final String ECG_INDEX_UPDATE = "UpdateState";
	
	public static final String ECG_INDEX_VERSION_TABLE = "ECGIndexVersion";
	public static final String ECG_INDEX_VER = "IndexVersion";
	
	public static final String ECG_INDEX_RESULT_TABLE = "ECGIndexResult";
	public static final String ECG_INDEX_RESULT_ID = "ID";
	public static final String ECG_INDEX_RESULT_RECORD_TIME = "RecordTime";
	public static final String ECG_INDEX_RESULT_INDEX_RESULT_ID = "IndexResultID";
	public static final String ECG_INDEX_RESULT_INDEX_ID = "IndexID";
	public static final String ECG_INDEX_RESULT_INDEX_PARAM_TYPE_ID = "IndexParamTypeID";
	public static final String ECG_INDEX_RESULT_INDEX_TYPE_NAME = "IndexTypeName";
	public static final String ECG_INDEX_RESULT_INDEX_NAME = "IndexName";
	public static final String ECG_INDEX_RESULT_INDEX_VALUE = "IndexValue";
	public static final String ECG_INDEX_RESULT_INDEX_UNIT = "IndexUnit";
	
	public static final String ECG_INDEX_RESULT_VERSION_TABLE = "ECGIndexResultVersion";
	public static final String ECG_INDEX_RESULT_VER = "IndexResultVersion";
	
	public static final String ECG_MEASCOMPOSITE_INDEX_TABLE = "ECGMeasCompositeIndex";
	public static final String ECG_MEASCOMPOSITE_INDEX_ID = "ID";
	public static final String ECG_MEASCOMPOSITE_INDEX_RECORD_TIME = "RecordTime";
	public static final String ECG_MEASCOMPOSITE_INDEX_MEASUREMENT_COMPOSITE_INDEX_ID = "MeasurementCompositeIndexID";
	public static final String ECG_MEASCOMPOSITE_INDEX_INDEX_ID = "IndexID";
	public static final String ECG_MEASCOMPOSITE_INDEX_TYPE = "Type";
	public static final String ECG_MEASCOMPOSITE_INDEX_SDNN = "SDNN";
	public static final String ECG_MEASCOMPOSITE_INDEX_SDNN_RATIO = "SDNNRatio";
	public static final String ECG_MEASCOMPOSITE_INDEX_LF = "LF";
	public static final String ECG_MEASCOMPOSITE_INDEX_LF_RATIO = "LFRatio";
	public static final String ECG_MEASCOMPOSITE_INDEX_LF_PERCENT = "LFPercent";
	public static final String ECG_MEASCOMPOSITE_INDEX_LF_PERCENT_RATIO = "LFPercentRatio";
	public static final String ECG_MEASCOMPOSITE_INDEX_HF = "HF";
	public static final String ECG_MEASCOMPOSITE_INDEX_HF_RATIO = "HFRatio";
	public static final String ECG_MEASCOMPOSITE_INDEX_LFHF = "LFHF";
	public static final String ECG_MEASCOMPOSITE_INDEX_LFHF_RATIO = "LFHFRatio";
	public static final String ECG_MEASCOMPOSITE_INDEX_HEART_RATE = "HeartRate";
	public static final String ECG_MEASCOMPOSITE_INDEX_HRV_AGE = "HRVAge";
	public static final String ECG_MEASCOMPOSITE_INDEX_RR_SPREAD = "RRSpread";
	public static final String ECG_MEASCOMPOSITE_INDEX_ANALYSIS_STATUS = "AnalysisStatus";
	public static final String ECG_MEASCOMPOSITE_INDEX_ANS_TYPE = "AnsType";
	/**
	 * VLF and MeanRR are added by the version 7 step and IHB by the version 10 step, not by
	 * createECGMeasCompositeIndexTableV3.
	 */
	public static final String ECG_MEASCOMPOSITE_INDEX_VLF = "VLF";
	public static final String ECG_MEASCOMPOSITE_INDEX_MEAN_RR = "MeanRR";
	public static final String ECG_MEASCOMPOSITE_INDEX_IHB = "IHB";
	
	/**
	 * This version table is created by the version 6 step, not alongside the other version 3
	 * tables.
	 */
	public static final String ECG_MEASCOMPOSITE_INDEX_VERSION_TABLE = "ECGMeasCompositeVersion";
	public static final String ECG_MEASCOMPOSITE_INDEX_VER = "MeasCompositeVersion";
	
	
	/**
	 * A null db is silently ignored. Only onCreate calls this method, so the table is never
	 * dropped and rebuilt during an upgrade.
	 */
	private void createECGHRRecordTable(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_HR_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_HR_TABLE);
		sb.append(" (");
		sb.append(ECG_HR_ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// Inserts that omit RecordTime are rejected by the NOT NULL constraint.
		sb.append(ECG_HR_RECORD_TIME).append(" TEXT NOT NULL ,");
		sb.append(ECG_HR_HEART_BEAT).append(" INTEGER ,");
		sb.append(ECG_HR_PRESSURE).append(" INTEGER ,");
		sb.append(ECG_HR_VITALITY_AGE).append(" INTEGER ,");
		sb.append(ECG_HR_EMO_INDEX).append(" INTEGER ,");
		sb.append(ECG_HR_MAC_ADDRESS).append(" TEXT ,");
		sb.append(ECG_HR_MEMO).append(" TEXT ,");
		sb.append(ECG_HR_SERVER_ID).append(" INTEGER ,");
		sb.append(ECG_HR_UPDATE).append(" INTEGER ");
		sb.append(") ;");
		db.execSQL(sb.toString());
	}
	
	/**
	 * The DROP means any existing breath rows are discarded. The version 2 upgrade step calls this
	 * only when oldVersion is below 2, which is before the table was created.
	 */
	private void createECGBreathRecordTableV2(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_BREATH_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_BREATH_TABLE);
		sb.append(" (");
		sb.append(ECG_BREATH_ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(ECG_BREATH_RECORD_TIME).append(" TEXT NOT NULL ,");
		sb.append(ECG_BREATH_LEVEL).append(" INTEGER ,");
		sb.append(ECG_BREATH_TRAINING_TIME).append(" INTEGER ,");
		sb.append(ECG_BREATH_AVG_HR).append(" INTEGER ,");
		sb.append(ECG_BREATH_MAX_HR).append(" INTEGER ,");
		sb.append(ECG_BREATH_MIN_HR).append(" INTEGER ,");
		sb.append(ECG_BREATH_HRDETAIL).append(" TEXT ,");
		sb.append(ECG_BREATH_MAC_ADDRESS).append(" TEXT ,");
		sb.append(ECG_BREATH_MEMO).append(" TEXT ,");
		sb.append(ECG_BREATH_SERVER_ID).append(" INTEGER ,");
		sb.append(ECG_BREATH_UPDATE).append(" INTEGER ");
		sb.append(")");
		db.execSQL(sb.toString());
	}
	
	/**
	 * Each ALTER TABLE ADD adds one column, hence four statements. SQLite rejects adding a column
	 * that already exists, so this must run exactly once per database: once in onCreate for new
	 * files, or once in the version 8 step for upgraded ones. Unlike the builders, it has no null
	 * check, so db must be non-null. Existing rows read '' in the three TEXT columns and NULL in
	 * FigureImg.
	 */
	private void alterECGBreathRecordTableV8(SQLiteDatabase db) {
		StringBuffer sbTP = new StringBuffer();
		StringBuffer sbFR = new StringBuffer();
		StringBuffer sbRSAS = new StringBuffer();
		StringBuffer sbFI = new StringBuffer();

		sbTP.append("ALTER TABLE ").append(ECG_BREATH_TABLE).append(" ADD ").append(ECG_BREATH_TRAINING_PLAN).append(" TEXT ").append("DEFAULT ''");
		sbFR.append("ALTER TABLE ").append(ECG_BREATH_TABLE).append(" ADD ").append(ECG_BREATH_FULL_R2R).append(" TEXT ").append("DEFAULT ''");
		sbRSAS.append("ALTER TABLE ").append(ECG_BREATH_TABLE).append(" ADD ").append(ECG_BREATH_RSA_SCORE).append(" TEXT ").append("DEFAULT ''");
		sbFI.append("ALTER TABLE ").append(ECG_BREATH_TABLE).append(" ADD ").append(ECG_BREATH_FIGURE_IMG).append(" BLOB ").append("DEFAULT NULL");
		
		db.execSQL(sbTP.toString());
		db.execSQL(sbFR.toString());
		db.execSQL(sbRSAS.toString());
		db.execSQL(sbFI.toString());
	}

	/**
	 * The version table is dropped and recreated together with the record table it sits beside.
	 */
	private void createECGBreathVersionTableV2(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_BREATH_VERSION_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_BREATH_VERSION_TABLE);
		sb.append(" (");
		sb.append(ECG_BREATH_VER).append(" TEXT ");
		sb.append(") ");
		db.execSQL(sb.toString());
	}
	
	private void createECGHRVersionTable(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_HRV_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_HRV_TABLE);
		sb.append(" (");
		sb.append(ECG_HRV_VER).append(" TEXT ");
		sb.append(") ");
		db.execSQL(sb.toString());
	}
	
	/**
	 * This index table is dropped and rebuilt by both onCreate and the version 3 upgrade step.
	 */
	private void createECGIndexRecordTableV3(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_INDEX_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_INDEX_TABLE);
		sb.append(" (");
		sb.append(ECG_INDEX_ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(ECG_INDEX_RECORD_TIME).append(" TEXT NOT NULL, ");
		sb.append(ECG_INDEX_TYPE).append(" INTEGER, ");
		sb.append(ECG_INDEX_R2R).append(" TEXT, ");
		sb.append(ECG_INDEX_MAC_ADDRESS).append(" TEXT, ");
		sb.append(ECG_INDEX_STATUS).append(" TEXT, ");
		sb.append(ECG_INDEX_MEMO).append(" TEXT, ");
		sb.append(ECG_INDEX_SERVER_ID).append(" INTEGER, ");
		sb.append(ECG_INDEX_LAST_UPDATE).append(" TEXT, ");
		sb.append(ECG_INDEX_UPDATE).append(" INTEGER ");
		sb.append(")");
		db.execSQL(sb.toString());
	}

	private void createECGIndexVersionTableV3(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_INDEX_VERSION_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_INDEX_VERSION_TABLE);
		sb.append(" (");
		sb.append(ECG_INDEX_VER).append(" TEXT ");
		sb.append(")");
		db.execSQL(sb.toString());
	}
	
	/**
	 * Added without a DEFAULT, so rows present at upgrade time hold NULL in all four columns. Must
	 * follow createECGIndexRecordTableV3, since the table has to exist before it can be altered.
	 */
	private void alterECGIndexTableV4(SQLiteDatabase db) {
		StringBuffer sbSDT = new StringBuffer();
		StringBuffer sbEDT = new StringBuffer();
		StringBuffer sbSmooth = new StringBuffer();
		StringBuffer sbTZ = new StringBuffer();

		sbSDT.append("ALTER TABLE ").append(ECG_INDEX_TABLE).append(" ADD ").append(ECG_INDEX_SDT).append(" TEXT");
		sbEDT.append("ALTER TABLE ").append(ECG_INDEX_TABLE).append(" ADD ").append(ECG_INDEX_EDT).append(" TEXT");
		sbSmooth.append("ALTER TABLE ").append(ECG_INDEX_TABLE).append(" ADD ").append(ECG_INDEX_SMOOTH).append(" TEXT");
		sbTZ.append("ALTER TABLE ").append(ECG_INDEX_TABLE).append(" ADD ").append(ECG_INDEX_TZ).append(" TEXT");
		
		db.execSQL(sbSDT.toString());
		db.execSQL(sbEDT.toString());
		db.execSQL(sbSmooth.toString());
		db.execSQL(sbTZ.toString());
	}
	
	/**
	 * Runs only from the version 9 upgrade step. It is not called from onCreate, where the table
	 * is freshly created and empty.
	 */
	private void deleteLocalECGIndexRecordTimeBySeverIdTableV9(SQLiteDatabase db){
		StringBuffer sbDel = new StringBuffer();
		sbDel.append("DELETE FROM ").append(ECG_INDEX_TABLE).append(" Where ").append(ECG_INDEX_SERVER_ID).append(" = ?");
		
		db.execSQL(sbDel.toString());
	}
	
	private void createECGIndexResultTableV3(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_INDEX_RESULT_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_INDEX_RESULT_TABLE);
		sb.append(" (");
		sb.append(ECG_INDEX_RESULT_ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(ECG_INDEX_RESULT_RECORD_TIME).append(" TEXT NOT NULL, ");
		sb.append(ECG_INDEX_RESULT_INDEX_RESULT_ID).append(" INTEGER, ");
		sb.append(ECG_INDEX_RESULT_INDEX_ID).append(" INTEGER, ");
		sb.append(ECG_INDEX_RESULT_INDEX_PARAM_TYPE_ID).append(" INTEGER, ");
		sb.append(ECG_INDEX_RESULT_INDEX_TYPE_NAME).append(" TEXT, ");
		sb.append(ECG_INDEX_RESULT_INDEX_NAME).append(" TEXT, ");
		sb.append(ECG_INDEX_RESULT_INDEX_VALUE).append(" INTEGER, ");
		sb.append(ECG_INDEX_RESULT_INDEX_UNIT).append(" TEXT ");
		sb.append(")");
		db.execSQL(sb.toString());
	}
	
	private void createECGIndexResultVersionTableV3(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_INDEX_RESULT_VERSION_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_INDEX_RESULT_VERSION_TABLE);
		sb.append(" (");
		sb.append(ECG_INDEX_RESULT_VER).append(" TEXT ");
		sb.append(")");
		db.execSQL(sb.toString());
	}
	
	/**
	 * With no WHERE clause this removes every row but keeps the table. Only the version 5 upgrade
	 * step calls it.
	 */
	private void deleteECGIndexResultVersionTableDataV5(SQLiteDatabase db) {
		StringBuffer strDelete = new StringBuffer();
		strDelete.append("DELETE FROM ").append(ECG_INDEX_RESULT_VERSION_TABLE);
		db.execSQL(strDelete.toString());
	}
	
	/**
	 * The numeric measures are REAL columns, while AnalysisStatus and AnsType are TEXT.
	 */
	private void createECGMeasCompositeIndexTableV3(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_MEASCOMPOSITE_INDEX_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_MEASCOMPOSITE_INDEX_TABLE);
		sb.append(" (");
		sb.append(ECG_MEASCOMPOSITE_INDEX_ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_RECORD_TIME).append(" TEXT NOT NULL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_MEASUREMENT_COMPOSITE_INDEX_ID).append(" INTEGER, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_INDEX_ID).append(" INTEGER, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_TYPE).append(" INTEGER, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_SDNN).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_SDNN_RATIO).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_LF).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_LF_RATIO).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_LF_PERCENT).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_LF_PERCENT_RATIO).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_HF).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_HF_RATIO).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_LFHF).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_LFHF_RATIO).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_HEART_RATE).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_HRV_AGE).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_RR_SPREAD).append(" REAL, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_ANALYSIS_STATUS).append(" TEXT, ");
		sb.append(ECG_MEASCOMPOSITE_INDEX_ANS_TYPE).append(" TEXT ");
		sb.append(")");
		db.execSQL(sb.toString());
	}
	
	/**
	 * Both columns are added without a DEFAULT, so older rows read NULL. Like the other ALTER
	 * steps, it fails if a column already exists, so it must run once per database.
	 */
	private void alterECGMeasCompositeIndexTableV7(SQLiteDatabase db){
		StringBuffer sbVLF = new StringBuffer();
		StringBuffer sbMeanRR = new StringBuffer();
		
		sbVLF.append("ALTER TABLE ").append(ECG_MEASCOMPOSITE_INDEX_TABLE).append(" ADD ").append(ECG_MEASCOMPOSITE_INDEX_VLF).append(" REAL");
		sbMeanRR.append("ALTER TABLE ").append(ECG_MEASCOMPOSITE_INDEX_TABLE).append(" ADD ").append(ECG_MEASCOMPOSITE_INDEX_MEAN_RR).append(" REAL");
		
		db.execSQL(sbVLF.toString());
		db.execSQL(sbMeanRR.toString());
	}
	
	/**
	 * IHB is added as TEXT with DEFAULT '', so rows written before version 10 read an empty string
	 * rather than NULL.
	 */
	private void alterECGMeasCompositeIndexTableV10(SQLiteDatabase db){
		StringBuffer sbIHB = new StringBuffer();
		
		sbIHB.append("ALTER TABLE ").append(ECG_MEASCOMPOSITE_INDEX_TABLE).append(" ADD ").append(ECG_MEASCOMPOSITE_INDEX_IHB).append(" TEXT ").append("DEFAULT ''");
		db.execSQL(sbIHB.toString());
	}
	
	/**
	 * onCreate calls this before the version 10 column step. During an upgrade it runs at step 6,
	 * so an install upgraded from version 3 to 5 has the composite table but not this one.
	 */
	private void createECGMeasCompositeVersionTableV6(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS " + IHealthSQLiteHelper.ECG_MEASCOMPOSITE_INDEX_VERSION_TABLE);

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(IHealthSQLiteHelper.ECG_MEASCOMPOSITE_INDEX_VERSION_TABLE);
		sb.append(" (");
		sb.append(ECG_MEASCOMPOSITE_INDEX_VER).append(" TEXT ");
		sb.append(")");
		db.execSQL(sb.toString());
	}
	
	/**
	 * Only the version 9 upgrade step calls this method.
	 */
	private void deleteLocalMeasCompositeIndexDataByIndexIdTableV9(SQLiteDatabase db) {
		StringBuffer sbCompIndex = new StringBuffer();
		sbCompIndex.append("DELETE FROM ").append(ECG_MEASCOMPOSITE_INDEX_TABLE).append(" Where ").append(ECG_MEASCOMPOSITE_INDEX_INDEX_ID).append(" = ?");
		db.execSQL(sbCompIndex.toString());
	}
	
	/**
	 * The constructor only records the name and version. SQLiteOpenHelper opens or creates the
	 * file lazily, and runs onCreate or onUpgrade on the first getWritableDatabase or
	 * getReadableDatabase call.
	 */
	public IHealthSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Each create is followed by its later ALTER steps in version order, so the resulting schema
	 * matches one that went through every onUpgrade step. Each ALTER must come after the create
	 * for its table, because it needs that table to exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Database creating ... DB_VERSION=" + DB_VERSION);
		// 1
		createECGHRRecordTable(db);
		createECGHRVersionTable(db);
		// 2
		createECGBreathRecordTableV2(db);
		// Runs here immediately after the breath table is built, because
		// createECGBreathRecordTableV2 lacks the version 8 columns.
		alterECGBreathRecordTableV8(db);
		createECGBreathVersionTableV2(db);
		// 3
		createECGIndexRecordTableV3(db);
		createECGIndexVersionTableV3(db);
		// Placed after createECGIndexRecordTableV3 so the four version 4 columns are added to the
		// freshly built index table.
		alterECGIndexTableV4(db);
		createECGIndexResultTableV3(db);
		createECGIndexResultVersionTableV3(db);
		createECGMeasCompositeIndexTableV3(db);
		alterECGMeasCompositeIndexTableV7(db);
		createECGMeasCompositeVersionTableV6(db);
        // The version 10 column is added last, matching the order in onUpgrade, where step 10
        // follows step 7.
        alterECGMeasCompositeIndexTableV10(db);
	}

	/**
	 * Each block runs when oldVersion < N <= newVersion, and the blocks are checked in ascending
	 * N. For example, oldVersion 7 and newVersion 10 runs steps 8, 9 and 10 and skips steps 2
	 * through 7. Upgrading from 1 runs every step, in the same order as onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Database upgrading ... oldVersion=" + oldVersion + " newVersion=" + newVersion);
		if (newVersion >= 2 && oldVersion < 2) {
			createECGBreathRecordTableV2(db);
			createECGBreathVersionTableV2(db);
		}
		// These builders drop and recreate their tables. They run only when upgrading from below
		// 3, before those tables existed.
		if (newVersion >= 3 && oldVersion < 3) {
			createECGIndexRecordTableV3(db);
			createECGIndexVersionTableV3(db);
			createECGIndexResultTableV3(db);
			createECGIndexResultVersionTableV3(db);
			createECGMeasCompositeIndexTableV3(db);
		}
		if (newVersion >= 4 && oldVersion < 4) {
			alterECGIndexTableV4(db);
		}
		if (newVersion >= 5 && oldVersion < 5) {
			deleteECGIndexResultVersionTableDataV5(db);
		}
		if (newVersion >= 6 && oldVersion < 6) {
			createECGMeasCompositeVersionTableV6(db);
		}
		if (newVersion >= 7 && oldVersion < 7) {
			alterECGMeasCompositeIndexTableV7(db);
		}
		if (newVersion >= 8 && oldVersion < 8) {
			alterECGBreathRecordTableV8(db);
		}
		// The composite-index delete runs before the index-record delete.
		if (newVersion >= 9 && oldVersion < 9) {
			deleteLocalMeasCompositeIndexDataByIndexIdTableV9(db);
			deleteLocalECGIndexRecordTimeBySeverIdTableV9(db);
		}
		if (newVersion >= 10 && oldVersion < 10) {
		    alterECGMeasCompositeIndexTableV10(db);
        }
	}
}
