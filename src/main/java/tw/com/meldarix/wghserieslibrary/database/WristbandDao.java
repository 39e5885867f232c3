/*
 * Keeps paired wristband details in the DEVICE_LIST table of WristbandDatabase: it reads one row
 * into a DeviceInfo and writes a DeviceInfo as a new row. Each public method holds the monitor of
 * WristbandDatabase.DB_LOCK_WRISTBAND, which is a different string from the weight table's
 * "DB_LOCK". The password is stored as a byte blob. insertWristbandInfo parses its hex text with
 * hexStringToByteArray. getUserWristbandInfo turns the bytes back into hex through
 * byteArrayToHexString and then passwordLittleEndian, and for a four-byte value the two reversals
 * cancel.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;

public class WristbandDao extends BaseDao {

  public WristbandDao(SQLiteOpenHelper dbHelper) {
    super(dbHelper);
  }


  /**
   * get the stored wristband info, or null if there is none
   */
  public DeviceInfo getUserWristbandInfo() {
    synchronized (WristbandDatabase.DB_LOCK_WRISTBAND) {
      DeviceInfo result = null;
      SQLiteDatabase db = this.getReadableDatabase();
      String[] columns = new String[]{"*"};
      // Limit 1 with no ordering, so when several rows exist this query does not fix which one is
      // returned; an empty table gives null.
      Cursor cursor = db.query(WristbandDatabase.DATABASE_TABLE, columns, null, null, null, null, null, "1");
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        result = new DeviceInfo();
        result.setId(getIntByColumnName(cursor, WristbandDatabase.COLUMN_ID, -1));
        result.setDeviceId(getStringByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_ID, ""));
        result.setSerialNumber(getStringByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_SN, ""));
        result.setMacAddress(getStringByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_ADDRESS, ""));
        result.setType(getStringByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_TYPE, ""));
        byte[] shortPassword = getBlobByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_PASSWORD, new byte[0]);
        // Worked example: stored bytes 12 34 AB CD become "cdab3412" here, and
        // passwordLittleEndian turns that into "1234abcd", the hex of the bytes in stored order. A
        // blob that is not four bytes long ends as an empty password.
        String longPassword = byteArrayToHexString(shortPassword);
        result.setPassword(passwordLittleEndian(longPassword));
        result.setBroadcastId(getStringByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_BROADCAST_ID, ""));
        result.setHardwareVersion(getStringByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_HW_VER, ""));
        result.setManufactureName(getBlobByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_MANUFACTURE_NAME, new byte[0]));
        result.setFirmwareVersion(getStringByColumnName(cursor, WristbandDatabase.COLUMN_DEVICE_FW_VER, ""));
        result.setLastUpdated(getStringByColumnName(cursor, WristbandDatabase.COLUMN_LAST_UPDATED, ""));
      }
      cursor.close();
      return result;

    }
  }

  /**
   * insertWristbandInfo adds a row without removing any, so calling this first keeps the table to
   * one entry.
   */
  public void deleteTable() {
    synchronized (WristbandDatabase.DB_LOCK_WRISTBAND) {
      SQLiteDatabase database = this.getWritableDatabase();
      database.delete(WristbandDatabase.DATABASE_TABLE, null, null);
    }
  }

  public void insertWristbandInfo(DeviceInfo data) {
    synchronized (WristbandDatabase.DB_LOCK_WRISTBAND) {
      SQLiteDatabase database = this.getWritableDatabase();

      ContentValues values = new ContentValues();
      values.put(WristbandDatabase.COLUMN_DEVICE_ID, data.getDeviceId());
      values.put(WristbandDatabase.COLUMN_DEVICE_SN, data.getSerialNumber());
      values.put(WristbandDatabase.COLUMN_DEVICE_ADDRESS, data.getMacAddress());
      values.put(WristbandDatabase.COLUMN_DEVICE_TYPE, data.getType());
      // DEVICE_MODELNUM is declared BLOB NOT NULL, so an empty array is stored to let the insert
      // succeed.
      values.put(WristbandDatabase.COLUMN_DEVICE_MODEL_NUM, new byte[]{});
      // Example: "1234abcd" becomes bytes 12 34 AB CD, which getUserWristbandInfo reverses twice
      // to get the same text back in lower case.
      byte[] shortPassword = hexStringToByteArray(data.getPassword());
      values.put(WristbandDatabase.COLUMN_DEVICE_PASSWORD, shortPassword);
      values.put(WristbandDatabase.COLUMN_DEVICE_BROADCAST_ID, data.getBroadcastId());
      values.put(WristbandDatabase.COLUMN_DEVICE_HW_VER, data.getHardwareVersion());
      values.put(WristbandDatabase.COLUMN_DEVICE_MANUFACTURE_NAME, data.getManufactureName());
      values.put(WristbandDatabase.COLUMN_DEVICE_FW_VER, data.getFirmwareVersion());
      values.put(WristbandDatabase.COLUMN_LAST_UPDATED, data.getLastUpdated());
      // _id is not set; as an INTEGER PRIMARY KEY it receives the next row id from SQLite.
      database.insert(WristbandDatabase.DATABASE_TABLE, null, values);
    }
  }

  /**
   * reverses the byte order of an 8-digit hex password; other lengths give an empty string
   */
  private String passwordLittleEndian(String password) {
    final int PASSWORD_LENGTH = 8;
    StringBuilder result = new StringBuilder();
    int j;
    if (password.length() == PASSWORD_LENGTH) {
      // Walks the pairs from last to first, so "cdab3412" yields "12", "34", "ab", "cd".
      for (int i = password.length() - 2; i >= 0; i -= 2) {
        // j is always i + 2, since each substring taken is two characters long.
        j = password.substring(i, i + 2).length() + i;
        result.append(password.substring(i, j));
      }
    }
    return result.toString();
  }


  /**
   * hex string of the bytes, last byte first
   */
  private String byteArrayToHexString(byte[] bytes) {
    char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    // A single two-character buffer is reused. append copies its contents, so later writes do not
    // change text already added.
    char[] hexChars = new char[1 * 2];

    StringBuilder sb = new StringBuilder();

    for (int i = bytes.length - 1; i >= 0; i--) {
      // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibble lookups stay
      // within 0 to 15.
      int v = bytes[i] & 0xFF;
      hexChars[0] = hexArray[v >> 4];
      hexChars[1] = hexArray[v & 0x0F];
      sb.append(hexChars);
    }

    return sb.toString();
  }

  /**
   * converts a hex string to bytes, ignoring a trailing odd digit
   */
  private static byte[] hexStringToByteArray(String s) {

    int len = 0;

    // An odd length drops the last digit, so "abc" gives the single byte AB.
    if (s.length() % 2 == 0) {
      len = s.length();
    } else {
      len = s.length() - 1;
    }

    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
          + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

}
