/*
 * Reads and writes rows of the TemperatureRecord table through the database handle that the base
 * class provides. Each public method calls super.open(), runs one query or write, then closes its
 * cursor and calls super.close() in finally, so no method holds the connection open between calls.
 * Read methods copy each cursor row into a TemperatureRecordDataEntity by column name. The list
 * reads and the latest-record read leave out rows whose Stasue is 'D', while the lookups by Id and
 * ServerId and the pending-sync read do not. Exceptions are printed and swallowed: list readers
 * then return null, and writers just return.
 */
package com.meldarix.temperature.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Relies on the inherited open(), close() and database members. Every method must call open()
 * before it touches database, because close() runs at the end of each call.
 */
public class TemperatureRecordDataSource extends IHealthDataSource {
    /**
     * Projection used by every full-row read. Values are fetched through getColumnIndex by name,
     * so the order here does not matter, but every name must match the schema exactly, including
     * the spelling Stasue.
     */
    private final String[] allColumns = {"Id", "RecordTime",
            "Value", "Location", "Unit",
            "MacAddress", "DeviceType", "AutoMeasure",
            "Memo", "ServerId", "UpdateState",
            "Stasue", "LastUpdate"};
    /**
     * Aggregate projection for grouped reads. The aliases RecordTime and Value reuse the same
     * names that getColumnIndex looks up, so the grouped rows map onto the entity setters. The
     * first 10 characters of RecordTime serve as the day key, and for example readings of 36.5 and
     * 37.1 on one day produce a single Value of 36.8.
     */
    private final String[] avgColumns = {"substr(RecordTime,1,10) as RecordTime",
            "avg(Value)  as Value",};

    /**
     * Hands the context to the base class, which uses it when opening the database.
     */
    public TemperatureRecordDataSource(Context Context) {
        super(Context);
    }

    /**
     * Returns the newest record not marked 'D', or null when there is none or the query fails.
     * Rows are sorted on the first 16 characters of RecordTime and then by Id descending, so two
     * readings with the same 16-character prefix resolve to the one with the higher Id, and the
     * limit "1" keeps only that row.
     */
    public TemperatureRecordDataEntity getLastTemperatureRecordByDate() {
        Cursor cursor = null;
        TemperatureRecordDataEntity TemperatureRecordDataEntity = null;
        try {
            super.open();
            // 查询时间最晚的最后一条
            cursor = database.query("TemperatureRecord", allColumns,
                    "Stasue != 'D' OR Stasue IS NULL", null, null,
                    null, "SUBSTR(RecordTime, 1, 16) desc, Id desc",
                    "1");
            // On an empty result moveToFirst leaves the cursor after the last row, so the check
            // below skips the mapping and the method returns null.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                TemperatureRecordDataEntity = new TemperatureRecordDataEntity();
                TemperatureRecordDataEntity.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                TemperatureRecordDataEntity.setRecordTime(cursor.getString(cursor.getColumnIndex("RecordTime")));
                TemperatureRecordDataEntity.setValue(cursor.getFloat(cursor.getColumnIndex("Value")));
                TemperatureRecordDataEntity.setLocation(cursor.getInt(cursor.getColumnIndex("Location")));
                TemperatureRecordDataEntity.setUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                TemperatureRecordDataEntity.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
                TemperatureRecordDataEntity.setDeviceType(cursor.getString(cursor.getColumnIndex("DeviceType")));
                // AutoMeasure is read as a string and passed to setAuto, not read as a number.
                TemperatureRecordDataEntity.setAuto(cursor.getString(cursor.getColumnIndex("AutoMeasure")));
                TemperatureRecordDataEntity.setMemo(cursor.getString(cursor.getColumnIndex("Memo")));
                TemperatureRecordDataEntity.setServerId(cursor.getInt(cursor.getColumnIndex("ServerId")));
                TemperatureRecordDataEntity.setUpdate(cursor.getInt(cursor.getColumnIndex("UpdateState")));
                TemperatureRecordDataEntity.setStatus(cursor.getString(cursor.getColumnIndex("Stasue")));
                TemperatureRecordDataEntity.setLastUpdate(cursor.getString(cursor.getColumnIndex("LastUpdate")));
            }
        } catch (Exception e) {
            // Only logs the error. If an exception is thrown after the entity was created, the
            // partly filled entity is still returned.
            e.printStackTrace();
        } finally {
            // The cursor is still null if open() or query() threw, and the null check keeps the
            // finally block from throwing in that case.
            if (cursor != null)
                cursor.close();
            // Runs on every path, so the next call starts from a closed database.
            super.close();
        }
        return TemperatureRecordDataEntity;
    }

    /**
     * Returns every record not marked 'D', newest first, using the same two-key ordering as the
     * single latest read. An empty table gives an empty list, while any exception gives null, so
     * callers must check for null before they iterate.
     */
    public ArrayList<TemperatureRecordDataEntity> getAllTemperatureRecord() {
        Cursor cursor = null;
        ArrayList<TemperatureRecordDataEntity> TemperatureRecordDataEntities = null;
        TemperatureRecordDataEntity TemperatureRecordDataEntity;
        try {
            super.open();
            TemperatureRecordDataEntities = new ArrayList<TemperatureRecordDataEntity>();
            // No limit is passed, so the whole matching table is loaded into memory at once.
            cursor = database.query("TemperatureRecord", allColumns,
                    "Stasue != 'D' OR Stasue IS NULL", null, null,
                    null, "SUBSTR(RecordTime, 1, 16) desc, Id desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TemperatureRecordDataEntity = new TemperatureRecordDataEntity();
                TemperatureRecordDataEntity.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                TemperatureRecordDataEntity.setRecordTime(cursor.getString(cursor.getColumnIndex("RecordTime")));
                TemperatureRecordDataEntity.setValue(cursor.getFloat(cursor.getColumnIndex("Value")));
                TemperatureRecordDataEntity.setLocation(cursor.getInt(cursor.getColumnIndex("Location")));
                TemperatureRecordDataEntity.setUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                TemperatureRecordDataEntity.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
                TemperatureRecordDataEntity.setDeviceType(cursor.getString(cursor.getColumnIndex("DeviceType")));
                TemperatureRecordDataEntity.setAuto(cursor.getString(cursor.getColumnIndex("AutoMeasure")));
                TemperatureRecordDataEntity.setMemo(cursor.getString(cursor.getColumnIndex("Memo")));
                TemperatureRecordDataEntity.setServerId(cursor.getInt(cursor.getColumnIndex("ServerId")));
                TemperatureRecordDataEntity.setUpdate(cursor.getInt(cursor.getColumnIndex("UpdateState")));
                TemperatureRecordDataEntity.setStatus(cursor.getString(cursor.getColumnIndex("Stasue")));
                TemperatureRecordDataEntity.setLastUpdate(cursor.getString(cursor.getColumnIndex("LastUpdate")));
                TemperatureRecordDataEntities.add(TemperatureRecordDataEntity);
                // Advancing the cursor is what ends the loop. Without this call isAfterLast never
                // turns true and the loop never stops.
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Discards any rows gathered before the failure, so a caller never receives a partial
            // list.
            TemperatureRecordDataEntities = null;
        } finally {
            if (cursor != null)
                cursor.close();
            super.close();
        }
        return TemperatureRecordDataEntities;
    }

    /**
     * Looks up one row by Id, including rows marked 'D'. It never returns null: when no row
     * matches, or the query fails, the caller gets the entity created below with its fields left
     * at their defaults.
     */
    public TemperatureRecordDataEntity getTemperatureRecordByRecordId(int recordID) {
        Cursor cursor = null;
        TemperatureRecordDataEntity TemperatureRecordDataEntity = new TemperatureRecordDataEntity();
        try {
            super.open();
            // The Id is passed as a bound argument, so it is matched as a parameter rather than
            // spliced into the SQL.
            cursor = database.query("TemperatureRecord", allColumns, "Id = ?",
                    new String[]{String.valueOf(recordID)}, null, null, "RecordTime desc",
                    "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                TemperatureRecordDataEntity.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                TemperatureRecordDataEntity.setRecordTime(cursor.getString(cursor.getColumnIndex("RecordTime")));
                TemperatureRecordDataEntity.setValue(cursor.getFloat(cursor.getColumnIndex("Value")));
                TemperatureRecordDataEntity.setLocation(cursor.getInt(cursor.getColumnIndex("Location")));
                TemperatureRecordDataEntity.setUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                TemperatureRecordDataEntity.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
                TemperatureRecordDataEntity.setDeviceType(cursor.getString(cursor.getColumnIndex("DeviceType")));
                TemperatureRecordDataEntity.setAuto(cursor.getString(cursor.getColumnIndex("AutoMeasure")));
                TemperatureRecordDataEntity.setMemo(cursor.getString(cursor.getColumnIndex("Memo")));
                TemperatureRecordDataEntity.setServerId(cursor.getInt(cursor.getColumnIndex("ServerId")));
                TemperatureRecordDataEntity.setUpdate(cursor.getInt(cursor.getColumnIndex("UpdateState")));
                TemperatureRecordDataEntity.setStatus(cursor.getString(cursor.getColumnIndex("Stasue")));
                TemperatureRecordDataEntity.setLastUpdate(cursor.getString(cursor.getColumnIndex("LastUpdate")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            super.close();
        }
        return TemperatureRecordDataEntity;
    }

    // 根据测量时间查询天数据
    public ArrayList<TemperatureRecordDataEntity> getTemperatureRecordByDay(String date, int location) {
        // Returns the non-deleted records for one location whose first 10 characters of RecordTime
        // equal date exactly. The argument must therefore use the same format as the stored
        // prefix, or nothing matches. Results come newest first; an empty match gives an empty
        // list and an error gives null.
        Cursor cursor = null;
        ArrayList<TemperatureRecordDataEntity> TemperatureRecordDataEntities = null;
        TemperatureRecordDataEntity TemperatureRecordDataEntity;
        try {
            super.open();
            TemperatureRecordDataEntities = new ArrayList<TemperatureRecordDataEntity>();
            // The parentheses around the Stasue test are needed. Without them AND binds tighter
            // than OR, and every row with a null Stasue would be returned, whatever its day or
            // location.
            cursor = database
                    .query("TemperatureRecord",
                            allColumns,
                            "substr(RecordTime,1,10) = ? AND Location = ? AND (Stasue != 'D' OR Stasue IS NULL)",
                            new String[]{date, String.valueOf(location)}, null, null,
                            "SUBSTR(RecordTime, 1, 16) desc, Id desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TemperatureRecordDataEntity = new TemperatureRecordDataEntity();
                TemperatureRecordDataEntity.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                TemperatureRecordDataEntity.setRecordTime(cursor.getString(cursor.getColumnIndex("RecordTime")));
                TemperatureRecordDataEntity.setValue(cursor.getFloat(cursor.getColumnIndex("Value")));
                TemperatureRecordDataEntity.setLocation(cursor.getInt(cursor.getColumnIndex("Location")));
                TemperatureRecordDataEntity.setUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                TemperatureRecordDataEntity.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
                TemperatureRecordDataEntity.setDeviceType(cursor.getString(cursor.getColumnIndex("DeviceType")));
                TemperatureRecordDataEntity.setAuto(cursor.getString(cursor.getColumnIndex("AutoMeasure")));
                TemperatureRecordDataEntity.setMemo(cursor.getString(cursor.getColumnIndex("Memo")));
                TemperatureRecordDataEntity.setServerId(cursor.getInt(cursor.getColumnIndex("ServerId")));
                TemperatureRecordDataEntity.setUpdate(cursor.getInt(cursor.getColumnIndex("UpdateState")));
                TemperatureRecordDataEntity.setStatus(cursor.getString(cursor.getColumnIndex("Stasue")));
                TemperatureRecordDataEntity.setLastUpdate(cursor.getString(cursor.getColumnIndex("LastUpdate")));
                TemperatureRecordDataEntities.add(TemperatureRecordDataEntity);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            TemperatureRecordDataEntities = null;
        } finally {
            if (cursor != null)
                cursor.close();
            super.close();
        }
        return TemperatureRecordDataEntities;
    }

    // 根据日期区间查询天数据
    public ArrayList<TemperatureRecordDataEntity> getTemperatureRecordByDate(String fromdate, String todate) {
        // Returns the non-deleted records whose first 10 characters of RecordTime fall in the
        // inclusive range fromdate to todate, for all locations. The bounds are compared as text,
        // so they must share the stored format to sort correctly.
        Cursor cursor = null;
        ArrayList<TemperatureRecordDataEntity> TemperatureRecordDataEntities = null;
        TemperatureRecordDataEntity TemperatureRecordDataEntity;
        try {
            super.open();
            TemperatureRecordDataEntities = new ArrayList<TemperatureRecordDataEntity>();
            String[] selectionArgs = new String[]{fromdate, todate};
            // There is no ORDER BY, so the row order is whatever SQLite produces, unlike the other
            // list reads, which sort newest first.
            String sql = "SELECT * FROM TemperatureRecord WHERE " + "substr(RecordTime,1,10) between  ? and ? and (Stasue != 'D' OR Stasue IS NULL)";
            cursor = database.rawQuery(sql, selectionArgs);
            // When nothing matches, the empty list created above is returned as is.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TemperatureRecordDataEntity = new TemperatureRecordDataEntity();
                    TemperatureRecordDataEntity.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                    TemperatureRecordDataEntity.setRecordTime(cursor.getString(cursor.getColumnIndex("RecordTime")));
                    TemperatureRecordDataEntity.setValue(cursor.getFloat(cursor.getColumnIndex("Value")));
                    TemperatureRecordDataEntity.setLocation(cursor.getInt(cursor.getColumnIndex("Location")));
                    TemperatureRecordDataEntity.setUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                    TemperatureRecordDataEntity.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
                    TemperatureRecordDataEntity.setDeviceType(cursor.getString(cursor.getColumnIndex("DeviceType")));
                    TemperatureRecordDataEntity.setAuto(cursor.getString(cursor.getColumnIndex("AutoMeasure")));
                    TemperatureRecordDataEntity.setMemo(cursor.getString(cursor.getColumnIndex("Memo")));
                    TemperatureRecordDataEntity.setServerId(cursor.getInt(cursor.getColumnIndex("ServerId")));
                    TemperatureRecordDataEntity.setUpdate(cursor.getInt(cursor.getColumnIndex("UpdateState")));
                    TemperatureRecordDataEntity.setStatus(cursor.getString(cursor.getColumnIndex("Stasue")));
                    TemperatureRecordDataEntity.setLastUpdate(cursor.getString(cursor.getColumnIndex("LastUpdate")));
                    TemperatureRecordDataEntities.add(TemperatureRecordDataEntity);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TemperatureRecordDataEntities = null;
        } finally {
            if (cursor != null)
                cursor.close();
            super.close();
        }
        return TemperatureRecordDataEntities;
    }

    // 根据日期区间查询按天分组的平均值数据
    public ArrayList<TemperatureRecordDataEntity> getTemperatureRecordByWeekly(String fromdate, String todate, int location) {
        // Returns one entity per day in the inclusive range for one location, holding that day's
        // average Value. Only RecordTime and Value are set, and the other fields stay at the
        // entity's defaults. Days are ordered newest first, because the ORDER BY refers to the
        // RecordTime alias, which is the day key.
        Cursor cursor = null;
        ArrayList<TemperatureRecordDataEntity> TemperatureRecordDataEntities = null;
        TemperatureRecordDataEntity TemperatureRecordDataEntity;
        try {
            super.open();
            TemperatureRecordDataEntities = new ArrayList<TemperatureRecordDataEntity>();
            // The groupBy argument groups on the same 10-character day key as the projection, so
            // each output row covers exactly one day. The trailing space in it has no effect on
            // the SQL.
            cursor = database
                    .query("TemperatureRecord",
                            avgColumns,
                            "substr(RecordTime,1,10) between  ? and ? AND Location = ? AND (Stasue != 'D' OR Stasue IS NULL)",
                            new String[]{fromdate, todate, String.valueOf(location)},
                            "substr(RecordTime,1,10) ", null,
                            "RecordTime desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TemperatureRecordDataEntity = new TemperatureRecordDataEntity();
                // Appends " 00:00:00" so the day key reads as a midnight timestamp, matching the
                // full RecordTime values that other reads return.
                TemperatureRecordDataEntity.setRecordTime(cursor.getString(cursor.getColumnIndex("RecordTime")) + " 00:00:00");
                // avg yields a floating value, which getFloat narrows to float. For readings 36.5
                // and 37.1 the stored Value becomes 36.8.
                TemperatureRecordDataEntity.setValue(cursor.getFloat(cursor.getColumnIndex("Value")));
                TemperatureRecordDataEntities.add(TemperatureRecordDataEntity);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            TemperatureRecordDataEntities = null;
        } finally {
            if (cursor != null)
                cursor.close();
            super.close();
        }
        return TemperatureRecordDataEntities;
    }

    // 插入数据库
    public void insertTemperatureRecord(TemperatureRecordDataEntity TemperatureRecordDataEntity) {
        // Writes every entity field except Id, so the new row's Id comes from the table
        // definition. The row id that insert returns is not used, and a failed insert is only
        // logged, so callers get no signal of success.
        try {
            super.open();
            ContentValues values = new ContentValues();
            values.put("RecordTime", TemperatureRecordDataEntity.getRecordTime());
            values.put("Value", TemperatureRecordDataEntity.getValue());
            values.put("Location", TemperatureRecordDataEntity.getLocation());
            values.put("Unit", TemperatureRecordDataEntity.getUnit());
            values.put("MacAddress", TemperatureRecordDataEntity.getMacAddress());
            values.put("DeviceType", TemperatureRecordDataEntity.getDeviceType());
            values.put("AutoMeasure", TemperatureRecordDataEntity.getAuto());
            values.put("Memo", TemperatureRecordDataEntity.getMemo());
            values.put("ServerId", TemperatureRecordDataEntity.getServerId());
            values.put("UpdateState", TemperatureRecordDataEntity.getUpdate());
            // The status is stored as given. A null status keeps the row visible to every read
            // that filters on Stasue.
            values.put("Stasue", TemperatureRecordDataEntity.getStatus());
            values.put("LastUpdate", TemperatureRecordDataEntity.getLastUpdate());
            database.insert("TemperatureRecord", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    // 获取未上传数据
    public ArrayList<TemperatureRecordDataEntity> getNotUploadTemperatureRecord() {
        // Returns rows whose ServerId equals -1 or whose UpdateState equals 1, newest first. Rows
        // marked 'D' are not excluded, so they come back as well. An error gives null.
        Cursor cursor = null;
        ArrayList<TemperatureRecordDataEntity> TemperatureRecordDataEntities = null;
        TemperatureRecordDataEntity TemperatureRecordDataEntity;
        try {
            super.open();
            TemperatureRecordDataEntities = new ArrayList<TemperatureRecordDataEntity>();
            cursor = database.query("TemperatureRecord", allColumns,
                    "ServerId = ? OR UpdateState = ?", new String[]{"-1", "1"},
                    null, null, "RecordTime desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TemperatureRecordDataEntity = new TemperatureRecordDataEntity();
                TemperatureRecordDataEntity.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                TemperatureRecordDataEntity.setRecordTime(cursor.getString(cursor.getColumnIndex("RecordTime")));
                TemperatureRecordDataEntity.setValue(cursor.getFloat(cursor.getColumnIndex("Value")));
                TemperatureRecordDataEntity.setLocation(cursor.getInt(cursor.getColumnIndex("Location")));
                TemperatureRecordDataEntity.setUnit(cursor.getInt(cursor.getColumnIndex("Unit")));
                TemperatureRecordDataEntity.setMacAddress(cursor.getString(cursor.getColumnIndex("MacAddress")));
                TemperatureRecordDataEntity.setDeviceType(cursor.getString(cursor.getColumnIndex("DeviceType")));
                TemperatureRecordDataEntity.setAuto(cursor.getString(cursor.getColumnIndex("AutoMeasure")));
                TemperatureRecordDataEntity.setMemo(cursor.getString(cursor.getColumnIndex("Memo")));
                TemperatureRecordDataEntity.setServerId(cursor.getInt(cursor.getColumnIndex("ServerId")));
                TemperatureRecordDataEntity.setUpdate(cursor.getInt(cursor.getColumnIndex("UpdateState")));
                TemperatureRecordDataEntity.setStatus(cursor.getString(cursor.getColumnIndex("Stasue")));
                TemperatureRecordDataEntity.setLastUpdate(cursor.getString(cursor.getColumnIndex("LastUpdate")));
                TemperatureRecordDataEntities.add(TemperatureRecordDataEntity);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            TemperatureRecordDataEntities = null;
        } finally {
            if (cursor != null)
                cursor.close();
            super.close();
        }
        return TemperatureRecordDataEntities;
    }

    // 查询ServerID是否存在
    public boolean checkServerExists(int serverID) {
        // Reports whether any row, deleted or not, carries the given ServerId. A query failure
        // also yields false, so false means either absent or unreadable.
        boolean flag = false;
        Cursor cursor = null;
        try {
            super.open();
            // Only the row count is used, so the projection and the ordering do not change the
            // result.
            cursor = database.query("TemperatureRecord", allColumns, "ServerId = ?",
                    new String[]{"" + serverID}, null, null, "RecordTime desc");
            if (cursor.getCount() > 0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            super.close();
        }
        return flag;
    }

    // 更新单条数据
    public void updateTemperatureRecordById(TemperatureRecordDataEntity TemperatureRecordDataEntity) {
        // Overwrites every column except Id on the row whose Id matches the entity's Id. If no row
        // matches, nothing changes and no error is raised.
        try {
            super.open();
            ContentValues values = new ContentValues();
            // The integer Id is concatenated into the filter, so the comparison is numeric.
            String strFilter = "Id=" + TemperatureRecordDataEntity.getId();
            values.put("RecordTime", TemperatureRecordDataEntity.getRecordTime());
            values.put("Value", TemperatureRecordDataEntity.getValue());
            values.put("Location", TemperatureRecordDataEntity.getLocation());
            values.put("Unit", TemperatureRecordDataEntity.getUnit());
            values.put("MacAddress", TemperatureRecordDataEntity.getMacAddress());
            values.put("DeviceType", TemperatureRecordDataEntity.getDeviceType());
            values.put("AutoMeasure", TemperatureRecordDataEntity.getAuto());
            values.put("Memo", TemperatureRecordDataEntity.getMemo());
            values.put("ServerId", TemperatureRecordDataEntity.getServerId());
            values.put("UpdateState", TemperatureRecordDataEntity.getUpdate());
            values.put("Stasue", TemperatureRecordDataEntity.getStatus());
            values.put("LastUpdate", TemperatureRecordDataEntity.getLastUpdate());
            database.update("TemperatureRecord", values, strFilter, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    // 更新单条数据
    public void updateTemperatureRecordByServerId(TemperatureRecordDataEntity TemperatureRecordDataEntity) {
        // Overwrites every column except Id and ServerId on all rows whose ServerId matches the
        // entity's. ServerId is left out of values, so the key being matched is never changed.
        try {
            super.open();
            ContentValues values = new ContentValues();
            String strFilter = "ServerId=" + TemperatureRecordDataEntity.getServerId();
            values.put("RecordTime", TemperatureRecordDataEntity.getRecordTime());
            values.put("Value", TemperatureRecordDataEntity.getValue());
            values.put("Location", TemperatureRecordDataEntity.getLocation());
            values.put("Unit", TemperatureRecordDataEntity.getUnit());
            values.put("MacAddress", TemperatureRecordDataEntity.getMacAddress());
            values.put("DeviceType", TemperatureRecordDataEntity.getDeviceType());
            values.put("AutoMeasure", TemperatureRecordDataEntity.getAuto());
            values.put("Memo", TemperatureRecordDataEntity.getMemo());
            values.put("UpdateState", TemperatureRecordDataEntity.getUpdate());
            values.put("Stasue", TemperatureRecordDataEntity.getStatus());
            values.put("LastUpdate", TemperatureRecordDataEntity.getLastUpdate());
            database.update("TemperatureRecord", values, strFilter, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    /**
     * Removes the rows from the table outright. This differs from a 'D' status, which only hides a
     * row from the filtered reads. Every row with that ServerId is removed.
     */
    public void deleteTemperatureRecordByServerId(int serverId) {
        try {
            super.open();
            database.delete("TemperatureRecord", "ServerId = " + serverId, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    // 更新单条数据
    public void updateTemperatureRecorServerID(int recordID, int serverID, int update) {
        // Changes only ServerId and UpdateState on the row with the given Id. For example,
        // recordID 5, serverID 120 and update 0 leave row 5 with ServerId 120 and UpdateState 0,
        // so it no longer matches the -1 or 1 test in getNotUploadTemperatureRecord.
        try {
            super.open();
            ContentValues values = new ContentValues();
            values.put("ServerId", serverID);
            values.put("UpdateState", update);
            String strFilter = "Id=" + recordID;
            database.update("TemperatureRecord", values, strFilter, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    /**
     * Clears both tables. The two statements are not wrapped in a transaction, so if the second
     * one fails, the records stay deleted while TemperatureVersion keeps its rows.
     */
    public void deleteAllData() {
        try {
            super.open();
            database.execSQL("DELETE FROM TemperatureRecord");
            // Clears TemperatureVersion together with the records on each call.
            database.execSQL("DELETE FROM TemperatureVersion");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

}
