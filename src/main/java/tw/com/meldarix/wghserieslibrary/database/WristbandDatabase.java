/*
 * Defines and creates the SQLite file that holds wristband device rows; WristbandDao uses the
 * table, column and lock names declared here. SQLiteOpenHelper opens the file on first use and
 * calls onCreate only when the file is new. onCreate builds DEVICE_LIST with an _id key and
 * sixteen more columns. DB_LOCK_WRISTBAND is a constant string, so every synchronized block on it
 * shares one monitor. At version 1 onUpgrade does nothing, so a version bump would leave an
 * existing table as it is.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WristbandDatabase extends SQLiteOpenHelper {

  /**
   * 資料庫版本
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * 資料庫名稱
   */
  private static final String DATABASE_NAME = "bt_device.db";

  /**
   * 裝置表
   */
  public static final String DATABASE_TABLE = "DEVICE_LIST";  // 裝置表
  /**
   * 資料庫操作的鎖
   */
  public static final String DB_LOCK_WRISTBAND = "Wristband_DB_LOCK";

  /**
   * As the INTEGER PRIMARY KEY, this column gets the row id from SQLite whenever an insert leaves
   * it out.
   */
  public static final String COLUMN_ID = "_id";

  /**
   * The trailing numbers count the columns after _id, in the order createDeviceListTable declares
   * them.
   */
  public static final String COLUMN_DEVICE_NUM = "DEVICE_NUM";                           // 1
  public static final String COLUMN_DEVICE_ID = "DEVICE_ID";                             // 2
  public static final String COLUMN_DEVICE_SN = "DEVICE_SN";                             // 3
  public static final String COLUMN_DEVICE_ADDRESS = "DEVICE_ADDRESS";                   // 4
  public static final String COLUMN_DEVICE_TYPE = "DEVICE_TYPE";                         // 5
  /**
   * NOT NULL in the table, so every insert must supply a value, even an empty array.
   */
  public static final String COLUMN_DEVICE_MODEL_NUM = "DEVICE_MODELNUM";                // 6
  public static final String COLUMN_DEVICE_NAME = "DEVICE_NAME";                         // 7
  /**
   * Declared BLOB; WristbandDao stores the password's raw bytes here rather than its hex text.
   */
  public static final String COLUMN_DEVICE_PASSWORD = "DEVICE_PASSWD";                   // 8
  public static final String COLUMN_DEVICE_BROADCAST_ID = "DEVICE_BROADCASTID";          // 9
  public static final String COLUMN_DEVICE_SW_VER = "DEVICE_SWVER";                      // 10
  public static final String COLUMN_DEVICE_HW_VER = "DEVICE_HWVER";                      // 11
  public static final String COLUMN_DEVICE_MANUFACTURE_NAME = "DEVICE_MANUFNAME";        // 12
  public static final String COLUMN_DEVICE_FW_VER = "DEVICE_FWVER";                      // 13
  public static final String COLUMN_DEVICE_SYS_ID = "DEVICE_SYSID";                      // 14
  public static final String COLUMN_DEVICE_RANDOM_NUM = "DEVICE_RANDOMNUM";              // 15
  public static final String COLUMN_LAST_UPDATED = "LastUpdated";                        // 16


  /**
   * Nothing is opened here; the file is created or opened when a readable or writable database is
   * first requested.
   */
  public WristbandDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(final SQLiteDatabase db) {
    createDeviceListTable(db);
  }

  /**
   * Left empty, so raising DATABASE_VERSION would not change an existing DEVICE_LIST table.
   */
  @Override
  public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
    // not used now.
  }

  private void createDeviceListTable(SQLiteDatabase sqLiteDatabase) {
    // IF NOT EXISTS makes the statement do nothing when the table is already there.
    String sql = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + " ("
        + COLUMN_ID + " INTEGER PRIMARY KEY" + ", "              // primary key
        + COLUMN_DEVICE_NUM + " TEXT" + ", "
        + COLUMN_DEVICE_ID + " TEXT" + ", "
        + COLUMN_DEVICE_SN + " TEXT" + ", "
        + COLUMN_DEVICE_ADDRESS + " TEXT" + ", "
        + COLUMN_DEVICE_TYPE + " TEXT" + ", "                    // 裝置類別

        + COLUMN_DEVICE_MODEL_NUM + " BLOB NOT NULL" + ", "      // model num
        + COLUMN_DEVICE_NAME + " TEXT" + ", "                    // 裝置名稱
        + COLUMN_DEVICE_PASSWORD + " BLOB" + ", "                // 通訊密碼

        + COLUMN_DEVICE_BROADCAST_ID + " TEXT" + ", "            // 廣播id
        + COLUMN_DEVICE_SW_VER + " TEXT" + ", "                  // software ver
        + COLUMN_DEVICE_HW_VER + " TEXT" + ", "                  // hardware ver
        + COLUMN_DEVICE_MANUFACTURE_NAME + " BLOB" + ", "        // manufacture name
        + COLUMN_DEVICE_FW_VER + " TEXT" + ", "                  // firmware ver

        + COLUMN_DEVICE_SYS_ID + " TEXT" + ", "                  // system id
        + COLUMN_DEVICE_RANDOM_NUM + " BLOB" + ", "              // random num
        + COLUMN_LAST_UPDATED + " TEXT"                          // 最後更新日期
        + ")";

    sqLiteDatabase.execSQL(sql);
  }


}
