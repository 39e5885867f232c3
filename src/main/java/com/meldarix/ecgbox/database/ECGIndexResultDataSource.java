/*
 * Reads and writes per-parameter ECG index results in the ECGIndexResult table, with the same
 * open, single statement, close-in-finally pattern as the record data source. Rows are located
 * either by IndexResultID, which update and checkServerExists match on, or by IndexID, whose rows
 * getIndexResultDataByIndexID gathers into a map keyed by IndexParamTypeID. Caught failures are
 * printed and leave the default result.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Map;
import java.util.TreeMap;

public class ECGIndexResultDataSource extends IHealthDataSource {

    private final String[] allColumns = {"ID", "RecordTime", "IndexResultID", "IndexID", "IndexParamTypeID", "IndexTypeName", "IndexName", "IndexValue", "IndexUnit"};

    public ECGIndexResultDataSource(final Context context) {
        super(context);
    }

    /**
     * 新增一筆ECGIndexResult資料
     *
     * @param data ECGIndexResultDataEntity
     */
    public void insertECGIndexResult(final ECGIndexResultDataEntity data) {
        // ID is not supplied, so its value comes from the table definition; IndexValue is stored
        // from the float getter.
        try {
            this.open();
            final ContentValues values = new ContentValues();
            values.put("RecordTime", data.getRecordTime());
            values.put("IndexResultID", data.getIndexResultId());
            values.put("IndexID", data.getIndexId());
            values.put("IndexParamTypeID", data.getIndexParamTypeId());
            values.put("IndexTypeName", data.getIndexTypeName());
            values.put("IndexName", data.getIndexName());
            values.put("IndexValue", data.getIndexValue());
            values.put("IndexUnit", data.getIndexUnit());
            database.insert("ECGIndexResult", null, values);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }
    }

    /**
     * 更新ECGIndexResultDataEntity資料
     *
     * @param data ECGIndexResultDataEntity
     */
    public void updateECGIndexResult(final ECGIndexResultDataEntity data) {
        // IndexResultID selects the rows to change and is itself not rewritten; every row with
        // that id receives the same values.
        try {
            this.open();
            final ContentValues values = new ContentValues();
            final String where = "IndexResultID" + "=" + data.getIndexResultId();
            values.put("RecordTime", data.getRecordTime());
            values.put("IndexID", data.getIndexId());
            values.put("IndexParamTypeID", data.getIndexParamTypeId());
            values.put("IndexTypeName", data.getIndexTypeName());
            values.put("IndexName", data.getIndexName());
            values.put("IndexValue", data.getIndexValue());
            values.put("IndexUnit", data.getIndexUnit());
            database.update("ECGIndexResult", values, where, null);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }
    }

    /**
     * check ECGIndexResult in server id.
     *
     * @param serverId serverId
     */
    public boolean checkServerExists(final int serverId) {
        // The parameter is compared with IndexResultID, not with a ServerId column; true means at
        // least one row matches, and the ordering has no effect on the count.
        boolean exists = false;
        Cursor cursor = null;
        try {
            this.open();
            cursor = database.query("ECGIndexResult", allColumns, "IndexResultID" + " = ?", new String[]{serverId + ""}, null, null, "RecordTime" + ", " + "IndexParamTypeID" + " desc");
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return exists;
    }


    /**
     * Get ECGIndexResultDataEntity with index id.
     *
     * @param indexId indexId
     */
    public Map<Integer, ECGIndexResultDataEntity> getIndexResultDataByIndexID(final int indexId) {
        // Stays null when no row has this IndexID or the query fails, so callers get null rather
        // than an empty map.
        Map<Integer, ECGIndexResultDataEntity> indexResultList = null;
        Cursor cursor = null;
        try {
            this.open();
            // Ascending IndexParamTypeID only fixes the insertion order; the TreeMap orders its
            // keys by itself anyway.
            cursor = database.query("ECGIndexResult", allColumns, "IndexID" + " = ?", new String[]{String.valueOf(indexId)}, null, null, "IndexParamTypeID" + " asc");
            if (cursor.getCount() > 0) {
                indexResultList = new TreeMap<Integer, ECGIndexResultDataEntity>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final ECGIndexResultDataEntity data = new ECGIndexResultDataEntity();
                    data.setId(getIntByColumnName(cursor, "ID", -1));
                    data.setRecordTime(getStringByColumnName(cursor, "RecordTime", ""));
                    data.setIndexResultId(getIntByColumnName(cursor, "IndexResultID", -1));
                    data.setIndexId(getIntByColumnName(cursor, "IndexID", -1));
                    data.setIndexParamTypeId(getIntByColumnName(cursor, "IndexParamTypeID", -1));
                    data.setIndexTypeName(getStringByColumnName(cursor, "IndexTypeName", ""));
                    data.setIndexName(getStringByColumnName(cursor, "IndexName", ""));
                    // The fallbacks passed are -1 for the ids, -1.0F for the value and an empty
                    // string for the text columns.
                    data.setIndexValue(getFloatByColumnName(cursor, "IndexValue", -1.0F));
                    data.setIndexUnit(getStringByColumnName(cursor, "IndexUnit", ""));
                    // Keyed by IndexParamTypeID, so rows sharing a parameter type collapse into
                    // one entry and the row read later replaces the earlier one; rows with types
                    // 3, 1, 3 give keys 1 and 3, two entries in all.
                    indexResultList.put(data.getIndexParamTypeId(), data);

                    cursor.moveToNext();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return indexResultList;
    }

}
