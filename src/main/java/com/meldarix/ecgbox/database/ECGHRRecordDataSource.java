/*
 * Reads and writes rows of the ECGHRRecord table, one measurement (Heartbeat, Pressure,
 * VitalityAge, EmoIndex) per row, and converts between rows and ECGHRRecordDataEntity objects.
 * Every public method opens the database through the base class, runs its statements on the
 * inherited database field and closes it again in finally, so calls are independent and need no
 * set order. Each row also carries a ServerId and an UpdateState flag. New readings are stored
 * with UpdateState 1, the two "not upload" queries select on these columns, and the update methods
 * rewrite them. Errors are printed and swallowed, so on failure callers get null, a partial list,
 * false, or no change.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldarix.ecgbox.ECGBoxData;

import java.util.ArrayList;

public class ECGHRRecordDataSource extends IHealthDataSource
{
    public ECGHRRecordDataSource(Context context)
    {
        super(context);
    }

    /**
     * getEntityByCursor looks columns up by name, so rows read with this array map the same way as
     * rows read with SELECT *.
     */
    private final String[] allColumns = {"ID", "RecordTime", "Heartbeat", "Pressure", "VitalityAge", "EmoIndex", "MacAddress", "Memo", "ServerId", "UpdateState"};
    /**
     * getECGHRRecordByWeekly reads these columns by position. Index 0 is the ten-character day
     * prefix, 1 to 4 are the averages and 5 is the largest ServerId, so reordering this array
     * changes which setter gets which value.
     */
    private final String[] avgColumns = {"substr(RecordTime,1,10) ", "avg(Heartbeat)  asHeartbeat", "avg(Pressure)  asPressure", "avg(VitalityAge)  asVitalityAge", "avg(EmoIndex)  asEmoIndex", "max(ServerId)  asServerId"};

    /**
     * Returns the row with the greatest RecordTime, sorted descending and limited to one, or null
     * when the table is empty or the query fails. RecordTime is ordered as text, so this is the
     * newest row only while all times share one fixed-width format.
     */
    public ECGHRRecordDataEntity getLastECGHRRecord()
    {
        ECGHRRecordDataEntity ECGHRRecordDataEntity = null;

        Cursor cursor = null; // 資料指標
        try
        {
            super.open();
            cursor = database.query("ECGHRRecord", allColumns, null, null, null, null, "RecordTime desc", "1");

            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                ECGHRRecordDataEntity = getEntityByCursor(cursor);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return ECGHRRecordDataEntity;
    }

    /**
     * Returns every row, newest first. The list is created only after open succeeds, so a failed
     * open yields null, while an empty table yields an empty list.
     */
    public ArrayList<ECGHRRecordDataEntity> getAllECGHRRecord()
    {
        ArrayList<ECGHRRecordDataEntity> list = null;

        Cursor cursor = null; // 資料指標
        try
        {
            super.open();
            list = new ArrayList<ECGHRRecordDataEntity>();
            cursor = database.query("ECGHRRecord", allColumns, null, null, null, null, "RecordTime desc");

            // On an empty cursor, moveToFirst finds no row and isAfterLast is already true, so the
            // loop body never runs.
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                list.add(getEntityByCursor(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * Returns all rows of one day, newest first. The match is on the first ten characters of
     * RecordTime, so date must be written exactly like that prefix; a date in any other form
     * matches nothing.
     */
    public ArrayList<ECGHRRecordDataEntity> getECGHRRecordByDay(String date)
    {
        ArrayList<ECGHRRecordDataEntity> list = null;

        Cursor cursor = null; // 資料指標
        try
        {
            super.open();
            list = new ArrayList<ECGHRRecordDataEntity>();
            cursor = database.query("ECGHRRecord", allColumns, "substr(RecordTime,1,10) = ?", new String[]{date}, null, null, "RecordTime desc");

            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                list.add(getEntityByCursor(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * Builds one entity per day from startDate to endDate, both ends inclusive and compared as
     * text, each holding that day's averages rather than a single measurement.
     */
    public ArrayList<ECGHRRecordDataEntity> getECGHRRecordByWeekly(String startDate, String endDate)
    {
        ArrayList<ECGHRRecordDataEntity> list = null;

        Cursor cursor = null; // 資料指標
        try
        {
            super.open();
            list = new ArrayList<ECGHRRecordDataEntity>();
            // Daily averages of each value between the two dates, grouped by day
            cursor = database.query("ECGHRRecord", avgColumns, "substr(RecordTime,1,10) between  ? and ?", new String[]{startDate, endDate}, "substr(RecordTime,1,10) ", null, "RecordTime desc");

            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                ECGHRRecordDataEntity tmpEntity = new ECGHRRecordDataEntity();
                // After grouping only the day is known, so midnight is appended to give a full
                // date and time.
                tmpEntity.setRecordTime(cursor.getString(0) + " 00:00:00");
                // getInt drops the fraction of each average. For example, heartbeats of 70 and 73
                // average 71.5 and are set as 71.
                tmpEntity.setHeartbeat(cursor.getInt(1));
                tmpEntity.setPressure(cursor.getInt(2));
                tmpEntity.setVitalityAge(cursor.getInt(3));
                tmpEntity.setEmoIndex(cursor.getInt(4));
                // A day's ServerId is the largest among its rows, as selected by max(ServerId).
                // ID, MacAddress, Memo and UpdateState keep whatever the new entity starts with.
                tmpEntity.setServer_id(cursor.getInt(5));
                list.add(tmpEntity);
                cursor.moveToNext();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * Returns full rows whose day prefix falls between s_date and e_date inclusive, compared as
     * text. Unlike the other list methods this query has no ORDER BY, so the rows come in whatever
     * order SQLite returns them.
     */
    public ArrayList<ECGHRRecordDataEntity> getECGHRRecordByDate(String s_date, String e_date)
    {
        ArrayList<ECGHRRecordDataEntity> list = null;

        Cursor cursor = null; // 資料指標
        try
        {
            String sql;
            super.open();
            list = new ArrayList<ECGHRRecordDataEntity>();
            sql = "SELECT * FROM ECGHRRecord WHERE substr(RecordTime,1,10) BETWEEN  ? AND ?";
            String[] whereValue = {s_date, e_date};
            cursor = database.rawQuery(sql, whereValue);

            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    list.add(getEntityByCursor(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * Copies every field of data except its ID into a new row. A failed insert is only printed.
     */
    public void insertECGHRRecord(ECGHRRecordDataEntity data)
    {
        try
        {
            super.open();
            ContentValues values = new ContentValues();
            values.put("RecordTime", data.getRecordTime());
            values.put("Heartbeat", data.getHeartbeat());
            values.put("Pressure", data.getPressure());
            values.put("VitalityAge", data.getVitalityAge());
            values.put("EmoIndex", data.getEmoIndex());
            values.put("MacAddress", data.getMacAddress());
            values.put("Memo", data.getMemo());
            values.put("ServerId", data.getServer_id());
            values.put("UpdateState", data.getUpdate());
            database.insert("ECGHRRecord", null, values);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Creates a row from a fresh device reading. RecordTime comes from getNowSystemTimeZone, Memo
     * is empty, ServerId is the entity default and UpdateState is 1, which makes
     * getNotUploadECGHRRecord return the row.
     */
    public void insertECGHRRecord(ECGBoxData data, String macAddress)
    {
        try
        {
            super.open();
            ContentValues values = new ContentValues();
            values.put("RecordTime", getNowSystemTimeZone());
            values.put("Heartbeat", data.getHeartRate());
            values.put("Pressure", data.getStress());
            values.put("VitalityAge", data.getHeartAge());
            values.put("EmoIndex", data.getMood());
            values.put("MacAddress", macAddress);
            values.put("Memo", "");
            values.put("ServerId", ECGHRRecordDataEntity.DEFAULT_SERVER_ID);
            values.put("UpdateState", 1);
            database.insert("ECGHRRecord", null, values);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Returns rows whose ServerId is -1 or whose UpdateState is 1, newest first. Either condition
     * alone is enough, so a row that already holds a server id is still returned while its flag is
     * 1.
     */
    public ArrayList<ECGHRRecordDataEntity> getNotUploadECGHRRecord()
    {
        ArrayList<ECGHRRecordDataEntity> list = null;

        Cursor cursor = null; // 資料指標
        try
        {
            super.open();
            list = new ArrayList<ECGHRRecordDataEntity>();
            int server_id = -1;
            cursor = database.query("ECGHRRecord", allColumns, "ServerId = ? OR UpdateState = ?", new String[]{server_id + "", 1 + ""}, null, null, "RecordTime desc");

            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                list.add(getEntityByCursor(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * Returns true when at least one row carries server_id as its ServerId. A failed query also
     * gives false, which cannot be told apart from no match.
     */
    public boolean checkServerExists(int server_id)
    {
        Cursor cursor = null; // 資料指標
        boolean serverExists = false;
        try
        {
            super.open();
            cursor = database.query("ECGHRRecord", allColumns, "ServerId = ?", new String[]{server_id + ""}, null, null, "RecordTime desc");

            if(cursor.getCount() > 0)
            {
                serverExists = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }

            super.close();
        }
        return serverExists;
    }

    /**
     * Rows are matched on ServerId, or on ID while ServerId is -1 (not uploaded yet), and ServerId
     * itself is left unchanged. Every row sharing that id receives the same values.
     */
    public void updateECGHRRecord(ECGHRRecordDataEntity data)
    {
        try
        {
            super.open();
            ContentValues values = new ContentValues();
            // The where clause and the bound argument are chosen by the same test. An entity with
            // ServerId 42 updates the rows with ServerId 42, while one with ServerId -1 and ID 7
            // updates the row with ID 7.
            String where = data.getServer_id() == -1 ? "ID=?" : "ServerId=?";
            values.put("RecordTime", data.getRecordTime());
            values.put("Heartbeat", data.getHeartbeat());
            values.put("Pressure", data.getPressure());
            values.put("VitalityAge", data.getVitalityAge());
            values.put("EmoIndex", data.getEmoIndex());
            values.put("MacAddress", data.getMacAddress());
            values.put("Memo", data.getMemo());
            values.put("UpdateState", data.getUpdate());
            database.update("ECGHRRecord", values, where, new String[]{String.valueOf(data.getServer_id() == -1 ? data.getId() : data.getServer_id())});
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Deletes every row whose ServerId equals serverId. Passing -1 removes every row that has not
     * been uploaded yet.
     */
    public void deleteECGHRRecordByServerId(int serverId)
    {
        try
        {
            super.open();
            database.delete("ECGHRRecord", "ServerId = " + serverId, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Writes ServerId and UpdateState to the row with local ID id and leaves the measurement
     * untouched. Passing a serverID other than -1 and an update other than 1 takes the row out of
     * getNotUploadECGHRRecord.
     */
    public void updateECGHRRecordServerID(int id, int serverID, int update)
    {
        try
        {
            super.open();
            ContentValues values = new ContentValues();
            values.put("ServerId", serverID);
            values.put("UpdateState", update);
            String where = "ID=" + id;
            database.update("ECGHRRecord", values, where, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Changes only Memo and UpdateState of the row with local ID id. With update 1 and a ServerId
     * other than the entity default, the row then appears in getNotUploadECGHRRecordMemo.
     */
    public void updateECGHRRecordMemo(int id, String memo, int update)
    {
        try
        {
            super.open();
            ContentValues values = new ContentValues();
            values.put("Memo", memo);
            values.put("UpdateState", update);
            String where = "ID=" + id;
            database.update("ECGHRRecord", values, where, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Returns rows with UpdateState 1 that already hold a ServerId other than the entity default,
     * newest first.
     */
    public ArrayList<ECGHRRecordDataEntity> getNotUploadECGHRRecordMemo()
    {
        ArrayList<ECGHRRecordDataEntity> list = null;

        Cursor cursor = null; // 資料指標
        try
        {
            super.open();
            list = new ArrayList<ECGHRRecordDataEntity>();
            cursor = database.query("ECGHRRecord", allColumns, "UpdateState = ? AND ServerId  != ? ", new String[]{1 + "", ECGHRRecordDataEntity.DEFAULT_SERVER_ID + ""}, null, null, "RecordTime desc");

            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                list.add(getEntityByCursor(cursor));
                cursor.moveToNext();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * Empties ten tables over one open connection, including the version tables of every record
     * type, not only ECGHRRecord. The statements do not run in a transaction, so if one throws,
     * the tables cleared before it stay empty and the rest keep their rows.
     */
    public void deleteAllData()
    {
        try
        {
            super.open();
            database.execSQL("DELETE FROM ECGHRRecord");
            database.execSQL("DELETE FROM ECGHRVersion");
            database.execSQL("DELETE FROM ECGBreathRecord");
            database.execSQL("DELETE FROM ECGBreathVersion");
            database.execSQL("DELETE FROM ECGIndexRecord");
            database.execSQL("DELETE FROM ECGIndexVersion");
            database.execSQL("DELETE FROM ECGIndexResult");
            database.execSQL("DELETE FROM ECGIndexResultVersion");
            database.execSQL("DELETE FROM ECGMeasCompositeIndex");
            database.execSQL("DELETE FROM ECGMeasCompositeVersion");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.close();
        }
    }

    /**
     * Maps the cursor's current row to an entity without moving the cursor, so callers must
     * position it first. Columns are found by name, and -1 or an empty string is passed to the
     * helpers as each column's fallback.
     */
    private ECGHRRecordDataEntity getEntityByCursor(Cursor cursor)
    {
        ECGHRRecordDataEntity temp = new ECGHRRecordDataEntity();
        int defaultValue = -1;

        temp.setId(getIntByColumnName(cursor, "ID", defaultValue));
        temp.setRecordTime(getStringByColumnName(cursor, "RecordTime", ""));
        temp.setHeartbeat(getIntByColumnName(cursor, "Heartbeat", defaultValue));
        temp.setPressure(getIntByColumnName(cursor, "Pressure", defaultValue));
        temp.setVitalityAge(getIntByColumnName(cursor, "VitalityAge", defaultValue));
        temp.setEmoIndex(getIntByColumnName(cursor, "EmoIndex", defaultValue));
        temp.setServer_id(getIntByColumnName(cursor, "ServerId", defaultValue));
        temp.setMacAddress(getStringByColumnName(cursor, "MacAddress", ""));
        temp.setMemo(getStringByColumnName(cursor, "Memo", ""));
        temp.setUpdate(getIntByColumnName(cursor, "UpdateState", defaultValue));

        return temp;
    }
}
