/*
 * Builds and migrates the local SQLite store for temperature readings, which holds a record table
 * and a one-column version table. Android's open helper calls onCreate the first time the file is
 * opened, and calls onUpgrade when the stored schema number is below DB_VERSION. Both paths end at
 * the same layout. onCreate builds the first schema and then applies the same V2 column additions
 * that onUpgrade applies to older files. The column-name constants are public so that code reading
 * and writing rows can use the same names.
 */
package com.meldarix.temperature.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite helper for the temperature record database.
 */
public class IHealthSQLiteHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "IHealthSQLiteHelper";
	
	public static final String TEMPERATURE_TABLE = "TemperatureRecord";
	public static final String TEMPERATURE_VERSION_TABLE = "TemperatureVersion";

	public static final String TEMPERATURE_ID = "Id";
	public static final String TEMPERATURE_RECORD_TIME = "RecordTime";
	public static final String TEMPERATURE_VALUE = "Value";
	public static final String TEMPERATURE_LOCATION = "Location";
	public static final String TEMPERATURE_UNIT = "Unit";
	public static final String TEMPERATURE_DEVICE_TYPE = "DeviceType";
	public static final String TEMPERATURE_MACADDRESS = "MacAddress";
	public static final String TEMPERATURE_AUTO = "AutoMeasure";
	public static final String TEMPERATURE_MEMO = "Memo";
	public static final String TEMPERATURE_SERVER_ID = "ServerId";
	public static final String TEMPERATURE_UPDATE = "UpdateState";
	public static final String TEMPERATURE_VER = "Version";
	/**
	 * This column and LastUpdate are added to the record table only by the V2 alteration, not by
	 * the CREATE statement.
	 */
	public static final String TEMPERATURE_STATUS = "Stasue";
	public static final String TEMPERATURE_LASTUPDATE = "LastUpdate";
	
	public static String DB_NAME = "temperatureDB.db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing files, so each new schema
	 * step needs a matching branch there and in onCreate.
	 */
	private static final int DB_VERSION = 2;

	private void createTemperatureRecordTable(SQLiteDatabase db) {

		if (db == null) {
			return;
		}
		//temperature_table
		
		String sql_temperature_table = "DROP TABLE IF EXISTS " + TEMPERATURE_TABLE;
		db.execSQL(sql_temperature_table);
		String temperature = "CREATE TABLE "
				+ TEMPERATURE_TABLE
				+ " ("
				+ TEMPERATURE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TEMPERATURE_RECORD_TIME + " TEXT NOT NULL ,"
				+ TEMPERATURE_VALUE + " NUMERIC ,"
				+ TEMPERATURE_LOCATION + " INTEGER ,"
				+ TEMPERATURE_UNIT + " INTEGER ,"
				+ TEMPERATURE_MACADDRESS + " TEXT ,"
				+ TEMPERATURE_DEVICE_TYPE + " TEXT ,"
				+ TEMPERATURE_AUTO + " TEXT ,"
				+ TEMPERATURE_MEMO + " TEXT ,"	
				+ TEMPERATURE_SERVER_ID + " INTEGER ,"
				+ TEMPERATURE_UPDATE + " INTEGER ) ;";
		db.execSQL(temperature);
	}

	private void createTemperatureVersionTable(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		// version
		String sql_version = "DROP TABLE IF EXISTS " + TEMPERATURE_VERSION_TABLE;
		db.execSQL(sql_version);
		String version = "CREATE TABLE "
				+ TEMPERATURE_VERSION_TABLE
				+ " (" + TEMPERATURE_VER + " TEXT ) ";
		db.execSQL(version);
	}
	
	private void alterTemperatureRecordTableV2(SQLiteDatabase db) {
		// ALTER TABLE fails if the column already exists, so this must run exactly once per
		// database, which the version guard in onUpgrade and the fresh tables in onCreate provide.
		db.execSQL("ALTER TABLE " + TEMPERATURE_TABLE + " ADD " + TEMPERATURE_STATUS + " TEXT");
		db.execSQL("ALTER TABLE " + TEMPERATURE_TABLE + " ADD " + TEMPERATURE_LASTUPDATE + " TEXT");
	}
	
	public IHealthSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		Log.i(TAG, "Database creating ... DB_VERSION=" + DB_VERSION);
		
		//temperature_table
		createTemperatureRecordTable(db);

		//version
		createTemperatureVersionTable(db);
		
		// V2
		alterTemperatureRecordTableV2(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Database upgrading ... oldVersion=" + oldVersion + " newVersion=" + newVersion);
		
		// For example, a file at version 1 opened with version 2 runs the alteration once, while a
		// later upgrade from 2 to 3 skips it because oldVersion is already 2.
		if ((newVersion >= 2) && (oldVersion < 2))
			alterTemperatureRecordTableV2(db);
	}

}
