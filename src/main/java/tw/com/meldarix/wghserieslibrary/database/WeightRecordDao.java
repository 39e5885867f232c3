/*
 * Stores and queries body-measurement rows in the wgt_Weight table, found either by local record
 * id or by user plus server id. Writes turn a WeightRecord into column values through
 * getContentValues, and reads turn each cursor row back through getWeightRecord, so the two must
 * list the same columns. Every public method other than the constructor holds the monitor of the
 * string literal "DB_LOCK" for its whole body; literals are interned, so any code synchronizing on
 * that literal waits for these calls. Reads by user and date skip rows whose wgt_Status is 'D'.
 * Reads by record id and the not-uploaded reads do not skip them.
 */
package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;

public class WeightRecordDao extends BaseDao {
  public WeightRecordDao(DatabaseHelper mDbHelper) {
    super(mDbHelper);
  }

  /**
   * Removes every row of wgt_Weight, since there is no where clause; the table itself stays.
   */
  public void deleteTable() {
    synchronized ("DB_LOCK") {
      SQLiteDatabase database = this.getWritableDatabase();
      database.delete("wgt_Weight", null, null);
    }
  }

  /**
   * Adds one row. When data's record id is 0 or less, getContentValues leaves wgt_WeightRecordId
   * out, so the insert does not set that column. The row id or -1 that SQLiteDatabase.insert
   * returns is discarded.
   */
  public void insertWeightRecord(WeightRecord data) {
    synchronized ("DB_LOCK") {
      SQLiteDatabase database = this.getWritableDatabase();
      database.insert("wgt_Weight", null, getContentValues(data));
    }
  }

  /**
   * Overwrites every mapped column of the row whose wgt_WeightRecordId equals data's record id,
   * including wgt_UpdateFlag and wgt_Status, so the caller must pass a fully filled record.
   */
  public void updateWeightRecordByRecordId(WeightRecord data) {
    synchronized ("DB_LOCK") {
      SQLiteDatabase database = this.getWritableDatabase();
      database.update("wgt_Weight", getContentValues(data), "wgt_WeightRecordId = ?", new String[]{String.valueOf(data.getRecordId())});
    }
  }

  /**
   * insert or update a list weight data by server id to the weight table
   *
   * @return false when the batch was rolled back and none of its rows were kept
   */
  public boolean insertOrUpdateWeightRecordsByServerId(List<WeightRecord> srcList) {
    // The whole batch runs in one transaction. Any exception is printed, false is returned, and
    // the transaction ends without being marked successful, so none of the batch's rows are kept.
    synchronized ("DB_LOCK") {
      SQLiteDatabase database = this.getWritableDatabase();
      database.beginTransaction();
      try {
        for (WeightRecord record : srcList) {
          // Reset for each record so that one record's match does not carry over to the next.
          int dataCount = 0;
          String sql = "SELECT COUNT(wgt_WeightRecordId) AS dataCount "
              + "FROM wgt_Weight "
              + "WHERE wgt_UserId = ? "
              + "AND wgt_ServerId = ?";

          // Counts existing rows with the same user and server id; this count alone decides
          // between update and insert below.
          Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(record.getUserId()), record.getServerID()});
          if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            dataCount = getIntByColumnName(cursor, "dataCount", 0);
          }
          cursor.close();

          ContentValues values = getContentValues(record);
          // Example: if a record's user and server id already occur once, dataCount is 1 and every
          // matching row is updated in place; a server id not yet stored gives 0 and a new row is
          // inserted.
          if (dataCount > 0) {
            database.update("wgt_Weight", values, "wgt_UserId = ? AND wgt_ServerId = ?",
                new String[]{String.valueOf(record.getUserId()), String.valueOf(record.getServerID())});
          } else {
            database.insert("wgt_Weight", null, values);
          }
        }
        // Reached only after every record in srcList has been written; an empty list changes
        // nothing and still returns true.
        database.setTransactionSuccessful();
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      } finally {
        // Runs after the return value is chosen. It commits or rolls back, and it releases the
        // transaction before the lock is dropped.
        database.endTransaction();
      }

    }
  }

  /**
   * get all weight data by user id and order by date
   */
  public WeightRecord[] getWeightRecordByIntervalTime(int userId, String fromDate, String toDate) {
    synchronized ("DB_LOCK") {
      WeightRecord[] result = null;

      SQLiteDatabase db = this.getReadableDatabase();
      // userId is an int, so only digits and a sign go into the text; the dates go in as bound
      // arguments. Rows with status 'D' are excluded and a NULL status is kept, since != against
      // NULL is not true in SQL.
      String selection = "wgt_UserId = '" + userId + "' "
          + "AND (wgt_Status != 'D' OR wgt_Status IS NULL) ";
      List<String> args = new ArrayList<>();
      // A null or empty bound leaves that side open; with only toDate set, for example, rows up to
      // and including that day match. The first 10 characters of wgt_Date are compared as text, so
      // this acts as a date range only while stored dates and the bounds share one fixed-width
      // format.
      if (fromDate != null && fromDate.length() > 0) {
        selection += "AND SUBSTR(wgt_Date, 1, 10) >= ? ";
        args.add(fromDate);
      }
      if (toDate != null && toDate.length() > 0) {
        selection += "AND SUBSTR(wgt_Date, 1, 10) <= ? ";
        args.add(toDate);
      }
      // query is given null when there is nothing to bind.
      String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[0]);
      // Sorts newest first by the first 16 characters of wgt_Date, then by higher record id among
      // rows sharing that prefix.
      String orderBy = "SUBSTR(wgt_Date, 1, 16) DESC, wgt_WeightRecordId DESC";
      Cursor cursor = db.query("wgt_Weight", new String[]{"*"}, selection, selectionArgs, null, null, orderBy);
      // With no match, result stays null rather than an empty array, so callers must test for
      // null.
      if (cursor.getCount() > 0) {
        result = new WeightRecord[cursor.getCount()];
        for (int index = 0; index < result.length; index++) {
          cursor.moveToPosition(index);
          result[index] = getWeightRecord(cursor);
        }
      }
      cursor.close();
      return result;
    }
  }

  /**
   * get the newest weight data by user id
   */
  public WeightRecord getWeightRecordNewestByUserId(int userId) {
    synchronized ("DB_LOCK") {
      WeightRecord result = null;

      SQLiteDatabase db = this.getReadableDatabase();
      String selection = "wgt_UserId = ? "
          + "AND (wgt_Status != 'D' OR wgt_Status IS NULL)";
      String[] selectionArgs = new String[]{String.valueOf(userId)};
      String orderBy = "SUBSTR(wgt_Date, 1, 16) DESC, wgt_WeightRecordId DESC";
      // Uses the range query's order with a limit of 1, so the single row is the newest record not
      // marked 'D'; if there is none, the result is null.
      Cursor cursor = db.query("wgt_Weight", new String[]{"*"}, selection, selectionArgs, null, null, orderBy, "1");
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        result = getWeightRecord(cursor);
      }

      cursor.close();
      return result;
    }
  }

  /**
   * get a weight data by record id
   */
  public WeightRecord getWeightRecordByRecordId(int recordId) {
    synchronized ("DB_LOCK") {
      WeightRecord result = null;

      SQLiteDatabase db = this.getReadableDatabase();
      String selection = "wgt_WeightRecordId = ?";
      String[] selectionArgs = new String[]{String.valueOf(recordId)};
      Cursor cursor = db.query("wgt_Weight", new String[]{"*"}, selection, selectionArgs, null, null, null, "1");
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        result = getWeightRecord(cursor);
      } else {
        result = new WeightRecord();
      }
      cursor.close();
      return result;
    }
  }

  /**
   * get all the weight data which have not been uploaded to server by user id and order by date
   */
  public WeightRecord[] getNotUploadWeightRecordByUserId(int userId) {
    synchronized ("DB_LOCK") {
      WeightRecord[] result = null;

      SQLiteDatabase db = this.getReadableDatabase();
      // Rows with wgt_UpdateFlag 1 are the ones this query treats as not uploaded. There is no
      // status filter, so rows marked 'D' are returned too.
      String selection = "wgt_UserId = ? "
          + "AND wgt_UpdateFlag = ?";
      String[] selectionArgs = new String[]{String.valueOf(userId), "1"};
      String orderBy = "SUBSTR(wgt_Date, 1, 16) DESC, wgt_WeightRecordId DESC";
      Cursor cursor = db.query("wgt_Weight", new String[]{"*"}, selection, selectionArgs, null, null, orderBy);
      if (cursor.getCount() > 0) {
        result = new WeightRecord[cursor.getCount()];
        for (int index = 0; index < result.length; index++) {
          cursor.moveToPosition(index);
          result[index] = getWeightRecord(cursor);
        }
      }
      cursor.close();
      return result;
    }
  }

  /**
   * Counts the same rows that getNotUploadWeightRecordByUserId returns, without reading them.
   */
  public int getNotUploadWeightRecordCountByUserId(int userId) {
    synchronized ("DB_LOCK") {
      int dataCount = 0;
      SQLiteDatabase database = this.getReadableDatabase();
      String sql = "SELECT COUNT(wgt_WeightRecordId) AS dataCount "
          + "FROM wgt_Weight "
          + "WHERE wgt_UserId = ? "
          + "AND wgt_UpdateFlag = ?";

      Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(userId), "1"});
      // COUNT always yields one row, so this branch normally runs; the starting 0 covers an empty
      // cursor.
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        dataCount = getIntByColumnName(cursor, "dataCount", 0);
      }
      cursor.close();
      return dataCount;
    }
  }

  /**
   * Maps every persisted field to its column; getWeightRecord reads the same names, so a column
   * added here must be read there too.
   */
  private ContentValues getContentValues(WeightRecord data) {
    ContentValues values = new ContentValues();
    // A record id of 0 or less is left out, so an insert does not write the key column itself.
    if (data.getRecordId() > 0) {
      values.put("wgt_WeightRecordId", data.getRecordId());
    }
    values.put("wgt_UserId", data.getUserId());
    values.put("wgt_Date", data.getDate());
    values.put("wgt_Weight", data.getWeight());
    values.put("wgt_BodyFat", data.getBodyFat());
    values.put("wgt_WaistLine", data.getWaistLine());
    values.put("wgt_Buttock", data.getButtock());
    values.put("wgt_Bone", data.getBone());
    values.put("wgt_Muscle", data.getMuscle());
    values.put("wgt_Water", data.getWater());
    values.put("wgt_UpdateFlag", data.getUpdateFlag());
    values.put("wgt_ServerId", data.getServerID());
    values.put("wgt_Impedance", data.getImpedance());
    values.put("wgt_BMR", data.getBasalMetabolism());
    values.put("wgt_VisceralFat", data.getVisceralFatLevel());
    values.put("wgt_Status", data.getStatus());
    values.put("wgt_AutoMeasure", data.getAutoMeasure());
    values.put("wgt_MacAddress", data.getMacAddress());
    values.put("wgt_DeviceType", data.getDeviceType());
    values.put("wgt_LastUpdate", data.getLastUpdate());

    values.put("wgt_Protein", data.getProtein());
    values.put("wgt_PhysicalAge", data.getPhysicalAge());
    values.put("wgt_MetabolismPower", data.getMetabolismPower());
    values.put("wgt_MuscleRate", data.getMuscleRate());
    values.put("wgt_BodyFatWeight", data.getBodyFatWeight());
    values.put("wgt_BMI", data.getBMI());
    return values;
  }

  /**
   * Builds a record from the cursor's current row, so the caller must position the cursor first.
   */
  private WeightRecord getWeightRecord(Cursor cursor) {
    WeightRecord record = new WeightRecord();
    record.setRecordId(getIntByColumnName(cursor, "wgt_WeightRecordId", -1));
    record.setUserId(getIntByColumnName(cursor, "wgt_UserId", -1));
    record.setDate(getStringByColumnName(cursor, "wgt_Date", ""));
    record.setWeight(getStringByColumnName(cursor, "wgt_Weight", ""));
    record.setBodyFat(getStringByColumnName(cursor, "wgt_BodyFat", ""));
    record.setWaistLine(getStringByColumnName(cursor, "wgt_WaistLine", ""));
    record.setButtock(getStringByColumnName(cursor, "wgt_Buttock", ""));
    record.setBone(getStringByColumnName(cursor, "wgt_Bone", ""));
    record.setMuscle(getStringByColumnName(cursor, "wgt_Muscle", ""));
    record.setWater(getStringByColumnName(cursor, "wgt_Water", ""));
    record.setUpdateFlag(getIntByColumnName(cursor, "wgt_UpdateFlag", -1));
    record.setServerID(getStringByColumnName(cursor, "wgt_ServerId", ""));
    record.setImpedance(getStringByColumnName(cursor, "wgt_Impedance", ""));
    record.setBasalMetabolism(getStringByColumnName(cursor, "wgt_BMR", ""));
    record.setVisceralFatLevel(getStringByColumnName(cursor, "wgt_VisceralFat", ""));
    record.setStatus(getStringByColumnName(cursor, "wgt_Status", ""));
    record.setAutoMeasure(getStringByColumnName(cursor, "wgt_AutoMeasure", ""));
    record.setMacAddress(getStringByColumnName(cursor, "wgt_MacAddress", ""));
    record.setDeviceType(getStringByColumnName(cursor, "wgt_DeviceType", ""));
    record.setLastUpdate(getStringByColumnName(cursor, "wgt_LastUpdate", ""));

    record.setProtein(getStringByColumnName(cursor, "wgt_Protein", ""));
    record.setPhysicalAge(getStringByColumnName(cursor, "wgt_PhysicalAge", ""));
    record.setMetabolismPower(getStringByColumnName(cursor, "wgt_MetabolismPower", ""));
    record.setMuscleRate(getStringByColumnName(cursor, "wgt_MuscleRate", ""));
    record.setBodyFatWeight(getStringByColumnName(cursor, "wgt_BodyFatWeight", ""));
    record.setBMI(getStringByColumnName(cursor, "wgt_BMI", ""));
    return record;
  }

  /**
   * get the Count of weight data by user id and interval time
   */
  public int getWeightRecordCountByIntervalTime(int userId, String fromDate, String toDate) {
    synchronized ("DB_LOCK") {
      int dataCount = 0;
      SQLiteDatabase database = this.getReadableDatabase();
      // Unlike the range read, both dates are always bound here. The count uses the same
      // day-prefix comparison and 'D' status filter.
      String sql = "SELECT COUNT(wgt_WeightRecordId) AS dataCount "
          + "FROM wgt_Weight "
          + "WHERE wgt_UserId = ? "
          + "AND SUBSTR(wgt_Date, 1, 10) >= ? "
          + "AND SUBSTR(wgt_Date, 1, 10) <= ? "
          + "AND (wgt_Status != 'D' OR wgt_Status IS NULL)";

      Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(userId), fromDate, toDate});
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        dataCount = getIntByColumnName(cursor, "dataCount", 0);
      }
      cursor.close();
      return dataCount;
    }
  }
}
