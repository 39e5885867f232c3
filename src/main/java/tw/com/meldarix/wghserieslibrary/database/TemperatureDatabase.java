/*
 * Names the temperature database file, its tables and its columns, and builds the schema through
 * SQLiteOpenHelper. A fresh install runs onCreate, which creates the record and version tables and
 * then adds the version-2 columns. An existing version-1 file gets only those two columns, through
 * onUpgrade, so both paths end with the same schema.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TemperatureDatabase extends SQLiteOpenHelper
{

    public static String DB_NAME = "temperatureDB.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files. Each new step
     * has to be added both to onCreate and to onUpgrade so that fresh and upgraded databases
     * match.
     */
    private static final int DB_VERSION = 2;

    public static final String TEMPERATURE_TABLE = "TemperatureRecord";
    public static final String TEMPERATURE_ID = "Id";
    public static final String TEMPERATURE_RECORD_TIME = "RecordTime";
    public static final String TEMPERATURE_VALUE = "Value";
    public static final String TEMPERATURE_LOCATION = "Location";
    public static final String TEMPERATURE_UNIT = "Unit";
    public static final String TEMPERATURE_MAC_ADDRESS = "MacAddress";
    public static final String TEMPERATURE_DEVICE_TYPE = "DeviceType";
    public static final String TEMPERATURE_AUTO = "AutoMeasure";
    public static final String TEMPERATURE_MEMO = "Memo";
    public static final String TEMPERATURE_SERVER_ID = "ServerId";
    public static final String TEMPERATURE_UPDATE = "UpdateState";
    /**
     * This string is the column name stored in existing files; changing it would need a migration
     * that renames the column.
     */
    public static final String TEMPERATURE_STATUS = "Stasue";
    public static final String TEMPERATURE_LAST_UPDATE = "LastUpdate";

    public static final String TEMPERATURE_VERSION_TABLE = "TemperatureVersion";
    public static final String TEMPERATURE_VER = "Version";

    /**
     * 建立生理數值資料表
     * @param db SQLiteDatabase
     */
    private void createTemperatureRecordTable(SQLiteDatabase db)
    {
        if(db == null)
        {
            return;
        }
        String sqlString;
        // Because the table is dropped first, calling this on a populated database discards all
        // readings.
        sqlString = "DROP TABLE IF EXISTS " + TEMPERATURE_TABLE;
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE " + TEMPERATURE_TABLE + " (" +
                TEMPERATURE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TEMPERATURE_RECORD_TIME + " TEXT NOT NULL ," +
                TEMPERATURE_VALUE + " NUMERIC ," +
                TEMPERATURE_LOCATION + " INTEGER ," +
                TEMPERATURE_UNIT + " INTEGER ," +
                TEMPERATURE_MAC_ADDRESS + " TEXT ," +
                TEMPERATURE_DEVICE_TYPE + " TEXT ," +
                TEMPERATURE_AUTO + " TEXT ," +
                TEMPERATURE_MEMO + " TEXT ," +
                TEMPERATURE_SERVER_ID + " INTEGER ," +
                TEMPERATURE_UPDATE + " INTEGER ) ;";
        db.execSQL(sqlString);
    }

    /**
     * 建立生理數值版次表
     * @param db SQLiteDatabase
     */
    private void createTemperatureVersionTable(SQLiteDatabase db)
    {
        if(db == null)
        {
            return;
        }
        String sqlString;
        sqlString = "DROP TABLE IF EXISTS " + TEMPERATURE_VERSION_TABLE;
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE " + TEMPERATURE_VERSION_TABLE +" (" +
                TEMPERATURE_VER + " TEXT ) " ;
        db.execSQL(sqlString);
    }

    private void alterTemperatureRecordTableV2(SQLiteDatabase db)
    {
        String sqlString;

        // Existing rows get NULL in both new columns, and the Dao's status filter treats NULL as
        // live.
        sqlString = "ALTER TABLE " + TEMPERATURE_TABLE + " ADD " + TEMPERATURE_STATUS + " TEXT";
        db.execSQL(sqlString);

        sqlString = "ALTER TABLE " + TEMPERATURE_TABLE + " ADD " + TEMPERATURE_LAST_UPDATE + " TEXT";
        db.execSQL(sqlString);
    }

    public TemperatureDatabase(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // 建立生理數值資料表
        createTemperatureRecordTable(db);
        // 建立生理數值版次表
        createTemperatureVersionTable(db);
        // 修改生理數值資料表第二版
        alterTemperatureRecordTableV2(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The alter runs only when crossing from below version 2, because running it on a table
        // that already has these columns makes SQLite raise a duplicate-column error.
        if(newVersion >= 2 && oldVersion < 2)
        {
            alterTemperatureRecordTableV2(db);
        }
    }
}
