/*
 * Reads and writes breathing-training records in the ECGBreathRecord SQLite table through the
 * database handle inherited from IHealthDataSource. Each public method calls super.open(), runs
 * one query or write, and in finally closes any cursor and calls super.close(), so no cursor
 * outlives a call. Rows become entities through getEntityByCursor. Errors are printed and
 * swallowed, so callers get a blank entity, an empty or null list, or false rather than an
 * exception. Upload state lives in ServerId and UpdateState: getNotUploadECGBreathRecord reads
 * these columns and the ServerId update methods write them back.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class ECGBreathRecordDataSource extends IHealthDataSource {
    private final String[] allColumns = new String[] { "ID", "RecordTime",
            "Level", "TrainingTime", "AvgHR", "MaxHR", "MinHR", "HRDetail",
            "MacAddress", "Memo", "ServerId", "UpdateState", "TrainingPlan",
            "FullR2R", "RSAScore", "FigureImg" };

    public ECGBreathRecordDataSource(Context context) {
        super(context);
    }

    /**
     * Returns the record with the greatest RecordTime. The ordering compares text, which matches
     * time order only while RecordTime keeps a fixed-width, zero-padded pattern such as
     * DateFormatHelper.FORMAT. On an empty table or a failure it returns a new blank entity whose
     * server id is -1 and whose other fields are zero or null, rather than null.
     */
    public ECGBreathRecordDataEntity getLastECGBreathRecordByDate() {
        Cursor cursor = null;
        ECGBreathRecordDataEntity recordEntity = new ECGBreathRecordDataEntity();
        try {
            super.open();
            String orderBy = "RecordTime desc";
            String limit = "1";
            cursor = database.query("ECGBreathRecord", allColumns, null, null,
                    null, null, orderBy, limit);
            // On an empty cursor moveToFirst fails and isAfterLast reports true, so the blank
            // entity is kept.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                recordEntity = getEntityByCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            super.close();
        }
        return recordEntity;
    }

    /**
     * 获取ID最大的一条记录
     */
    public ECGBreathRecordDataEntity getLastECGBreathRecordById() {
        Cursor cursor = null;
        ECGBreathRecordDataEntity recordEntity = new ECGBreathRecordDataEntity();
        try {
            super.open();
            // This is the same single-row query as getLastECGBreathRecordByDate, ranked by local
            // ID instead of time, with the same blank-entity result on an empty table or an error.
            String orderBy = "ID desc";
            String limit = "1";
            cursor = database.query("ECGBreathRecord", allColumns, null, null,
                    null, null, orderBy, limit);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                recordEntity = getEntityByCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            super.close();
        }
        return recordEntity;
    }

    /**
     * Looks up a record by local ID, and the limit of 1 keeps only the newest row if several
     * match. A missing ID yields a blank entity whose getId() is 0, not -1, because
     * getEntityByCursor never runs.
     */
    public ECGBreathRecordDataEntity getECGBreathRecordByRecordId(int recordId) {
        Cursor cursor = null;
        ECGBreathRecordDataEntity recordEntity = new ECGBreathRecordDataEntity();
        try {
            super.open();
            String selection = "ID = ?";
            String[] selectionArgs = { String.valueOf(recordId) };
            String orderBy = "RecordTime desc";
            String limit = "1";
            cursor = database.query("ECGBreathRecord", allColumns, selection,
                    selectionArgs, null, null, orderBy, limit);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                recordEntity = getEntityByCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            super.close();
        }
        return recordEntity;
    }

    /**
     * Matches records whose first ten RecordTime characters equal date. So date must use the
     * stored prefix layout, for example yyyy.MM.dd when times follow FORMAT. Results come newest
     * first. Nothing matching gives an empty list, and null comes back only if open() throws
     * before the list is created.
     */
    public ArrayList<ECGBreathRecordDataEntity> getECGBreathRecordByDay(
            String date) {
        Cursor cursor = null;
        ArrayList<ECGBreathRecordDataEntity> list = null;

        try {
            super.open();
            list = new ArrayList<ECGBreathRecordDataEntity>();
            String selection = "substr(RecordTime,1,10) = ?";
            String[] selectionArgs = { date };
            String orderBy = "RecordTime desc";
            cursor = database.query("ECGBreathRecord", allColumns, selection,
                    selectionArgs, null, null, orderBy);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ECGBreathRecordDataEntity entity = getEntityByCursor(cursor);
                list.add(entity);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            super.close();
        }
        return list;
    }
    
    /**
     * Selects an inclusive text range on the ten-character date prefix. Both bounds must share the
     * stored layout, and if dateStart sorts after dateEnd no rows match. With no ORDER BY, rows
     * come in whatever order SQLite returns them.
     */
    public ArrayList<ECGBreathRecordDataEntity> getECGBreathRecordByDate(
            String dateStart, String dateEnd) {
        Cursor cursor = null;
        ArrayList<ECGBreathRecordDataEntity> list = null;

        try {
            super.open();
            list = new ArrayList<ECGBreathRecordDataEntity>();
            // SELECT * returns every table column rather than allColumns. getEntityByCursor still
            // works because it reads each value by column name.
            String selectSQL = "SELECT * FROM ECGBreathRecord WHERE substr(RecordTime,1,10) BETWEEN  ? AND ?";
            String [] selectionArg = {dateStart, dateEnd};
            cursor = database.rawQuery(selectSQL,selectionArg);
            int count=cursor.getCount();
            if (count>0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ECGBreathRecordDataEntity entity = getEntityByCursor(cursor);
                    list.add(entity);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * Writes every field except ID, leaving that column to the database. The entity's own id is
     * ignored, and the id of the new row is not copied back into the entity.
     */
    public void insertECGBreathRecord(ECGBreathRecordDataEntity entity) {
        try {
            super.open();

            ContentValues values = new ContentValues();

            values.put("RecordTime", entity.getRecordTime());
            values.put("Level", entity.getLevel());
            values.put("TrainingTime", entity.getTrainingTime());
            values.put("AvgHR", entity.getAvgHr());
            values.put("MaxHR", entity.getMaxHr());
            values.put("MinHR", entity.getMinHr());
            values.put("HRDetail", entity.getHrDetail());
            values.put("MacAddress", entity.getMacAddress());
            values.put("Memo", entity.getMemo());
            values.put("ServerId", entity.getServerId());
            values.put("UpdateState", entity.getUpdate());
            values.put("TrainingPlan", entity.getTrainingPlan());
            values.put("FullR2R", entity.getFullR2R());
            values.put("RSAScore", entity.getRSAScore());
            values.put("FigureImg", entity.getFigureImg());

            database.insert("ECGBreathRecord", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    /**
     * 获取所有需要上传服务器的数据
     */
    public ArrayList<ECGBreathRecordDataEntity> getNotUploadECGBreathRecord() {
        Cursor cursor = null;
        ArrayList<ECGBreathRecordDataEntity> list = null;

        try {
            super.open();
            list = new ArrayList<ECGBreathRecordDataEntity>();
            // Picks rows never uploaded (ServerId -1) or with UpdateState 1. A row meeting both
            // tests is still returned once, and results come newest first.
            String selection = "ServerId = ? OR UpdateState = ?";
            String[] selectionArgs = new String[] { "-1", "1" };
            String orderBy = "RecordTime desc";
            cursor = database.query("ECGBreathRecord", allColumns, selection,
                    selectionArgs, null, null, orderBy);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ECGBreathRecordDataEntity entity = getEntityByCursor(cursor);
                list.add(entity);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            super.close();
        }
        return list;
    }

    /**
     * 检查该服务器的数据是否已存在
     */
    public boolean checkServerExists(int serverId) {
        Cursor cursor = null;
        boolean bExist = false;

        try {
            super.open();
            String selection = "ServerId = ?";
            String[] selectionArgs = { "" + serverId };
            String orderBy = "RecordTime desc";
            cursor = database.query("ECGBreathRecord", allColumns, selection,
                    selectionArgs, null, null, orderBy);

            // Any row with that ServerId counts as a match. Zero rows or a failed query give
            // false. Passing -1 reports whether any record is still un-uploaded.
            if (cursor.getCount() > 0) {
                bExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            super.close();
        }
        return bExist;
    }

    /**
     * Matches rows by ServerId and does not rewrite it. A record with ServerId -1 has not been
     * uploaded yet, so it is matched by its local ID instead.
     */
    public void updateECGBreathRecord(ECGBreathRecordDataEntity entity) {
        try {
            super.open();
            ContentValues values = new ContentValues();

            // For example, ServerId -1 with local ID 7 gives "ID=?" with argument "7", and
            // ServerId 120 gives "ServerId=?" with "120". The argument in the update call repeats
            // the same test, so placeholder and value always pair up.
            String where = entity.getServerId() == -1 ? "ID=?" : "ServerId=?";

            values.put("RecordTime", entity.getRecordTime());
            values.put("Level", entity.getLevel());
            values.put("TrainingTime", entity.getTrainingTime());
            values.put("AvgHR", entity.getAvgHr());
            values.put("MaxHR", entity.getMaxHr());
            values.put("MinHR", entity.getMinHr());
            values.put("HRDetail", entity.getHrDetail());
            values.put("MacAddress", entity.getMacAddress());
            values.put("Memo", entity.getMemo());
            values.put("UpdateState", entity.getUpdate());
            values.put("TrainingPlan", entity.getTrainingPlan());
            values.put("FullR2R", entity.getFullR2R());
            values.put("RSAScore", entity.getRSAScore());
            values.put("FigureImg", entity.getFigureImg());

            database.update("ECGBreathRecord", values, where, new String[]{String.valueOf(entity.getServerId() == -1 ? entity.getId() : entity.getServerId())});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    /**
     * Removes every row with that ServerId. Passing -1 deletes all records that have not been
     * uploaded.
     */
    public void deleteECGBreathRecordByServerId(int serverId) {
        try {
            super.open();
            String where = "ServerId = " + serverId;
            database.delete("ECGBreathRecord", where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    /**
     * Stores serverID and updateState on the row whose local ID is id. After this,
     * getNotUploadECGBreathRecord returns that row only if serverID is -1 or updateState is 1.
     */
    public void updateECGBreathRecordServerID(int id, int serverID,
            int updateState) {
        try {
            super.open();
            ContentValues values = new ContentValues();
            values.put("ServerId", serverID);
            values.put("UpdateState", updateState);
            String where = "ID" + "=" + id;
            database.update("ECGBreathRecord", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }
    
    /**
     * Works like updateECGBreathRecordServerID and is keyed by local ID, but it also replaces
     * RSAScore and FigureImg. record_id is written into the ServerId column.
     */
    public void updateECGBreathRecord(int id, int record_id, int update,
            String rsa, byte [] img) {
        try {
            super.open();

            ContentValues values = new ContentValues();

            values.put("ServerId", record_id);
            values.put("UpdateState", update);
            values.put("RSAScore", rsa);
            values.put("FigureImg", img);

            String where = "ID" + "=" + id;
            database.update("ECGBreathRecord", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.close();
        }
    }

    /**
     * Builds an entity from the cursor's current row without moving the cursor. Each helper gets a
     * fallback value: -1 for most numbers, 0 for Level, empty strings for text and null for the
     * image.
     */
    private ECGBreathRecordDataEntity getEntityByCursor(Cursor cursor) {
        ECGBreathRecordDataEntity entity = new ECGBreathRecordDataEntity();
        entity.setId(getIntByColumnName(cursor, "ID", -1));
        // The getNowSystemTimeZone() fallback is evaluated on every call, even when the column
        // holds a value, because Java evaluates arguments before the call.
        entity.setRecordTime(getStringByColumnName(cursor, "RecordTime",
                getNowSystemTimeZone()));
        entity.setLevel(getIntByColumnName(cursor, "Level", 0));
        entity.setTrainingTime(getIntByColumnName(cursor, "TrainingTime", -1));
        entity.setAvgHr(getIntByColumnName(cursor, "AvgHR", -1));
        entity.setMaxHr(getIntByColumnName(cursor, "MaxHR", -1));
        entity.setMinHr(getIntByColumnName(cursor, "MinHR", -1));
        entity.setHrDetail(getStringByColumnName(cursor, "HRDetail", ""));
        entity.setMacAddress(getStringByColumnName(cursor, "MacAddress", ""));
        entity.setMemo(getStringByColumnName(cursor, "Memo", ""));
        entity.setServerId(getIntByColumnName(cursor, "ServerId", -1));
        entity.setUpdate(getIntByColumnName(cursor, "UpdateState", -1));
        entity.setTrainingPlan(getStringByColumnName(cursor,"TrainingPlan",""));
        entity.setFullR2R(getStringByColumnName(cursor,"FullR2R",""));
        entity.setRSAScore(getStringByColumnName(cursor,"RSAScore",""));
        entity.setFigureImg(getBlobByColumnName(cursor,"FigureImg",null));
        
        return entity;
    }

}
