/*
 * Stores and reads composite HRV index rows in the ECGMeasCompositeIndex table, converting between
 * ECGMeasCompositeIndexDataEntity objects and ContentValues or cursors. Rows are added by insert
 * and rewritten by MeasurementCompositeIndexID. They are tested for existence by that same key,
 * fetched newest-first by IndexID and deleted by IndexID. Each public method opens the database
 * through the base class and closes it in finally. Every method catches and prints exceptions, so
 * a failure shows up as false, null or an unchanged table.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ECGMeasCompositeIndexDataSource extends IHealthDataSource {

    /**
     * Projection used by both queries. Because every column the read path asks for is listed here,
     * each getXByColumnName call finds its column. Their -1 or empty defaults would apply only if
     * a name were removed from this list.
     */
    private final String[] allColumns = {
            "ID",
            "RecordTime",
            "MeasurementCompositeIndexID",
            "IndexID",
            "Type",
            "SDNN",
            "SDNNRatio",
            "LF",
            "LFRatio",
            "LFPercent",
            "LFPercentRatio",
            "HF",
            "HFRatio",
            "LFHF",
            "LFHFRatio",
            "HeartRate",
            "HRVAge",
            "RRSpread",
            "AnalysisStatus",
            "AnsType",
            "VLF",
            "MeanRR",
            "IHB"
    };

    public ECGMeasCompositeIndexDataSource(Context context) {
        super(context);
    }

    /**
     * Copies every entity field except the row ID into a new row. Nothing checks for an existing
     * row with the same keys, so repeated calls add duplicates.
     */
    public void insertECGMeasCompositeIndex(ECGMeasCompositeIndexDataEntity mECGMeasCompositeIndexDataEntity) {
        try {
            super.open();
            ContentValues values = new ContentValues();
            values.put("RecordTime",
                    mECGMeasCompositeIndexDataEntity.getRecordTime());
            values.put("MeasurementCompositeIndexID",
                    mECGMeasCompositeIndexDataEntity.getMeasurementCompositeIndexId());
            values.put("IndexID",
                    mECGMeasCompositeIndexDataEntity.getIndexId());
            values.put("Type",
                    mECGMeasCompositeIndexDataEntity.getType());
            values.put("SDNN",
                    mECGMeasCompositeIndexDataEntity.getSdnn());
            values.put("SDNNRatio",
                    mECGMeasCompositeIndexDataEntity.getSdnnRatio());
            values.put("LF",
                    mECGMeasCompositeIndexDataEntity.getLF());
            values.put("LFRatio",
                    mECGMeasCompositeIndexDataEntity.getLFRatio());
            values.put("LFPercent",
                    mECGMeasCompositeIndexDataEntity.getLFPercent());
            values.put("LFPercentRatio",
                    mECGMeasCompositeIndexDataEntity.getLFPercentRatio());
            values.put("HF",
                    mECGMeasCompositeIndexDataEntity.getHF());
            values.put("HFRatio",
                    mECGMeasCompositeIndexDataEntity.getHFRatio());
            values.put("LFHF",
                    mECGMeasCompositeIndexDataEntity.getLFHF());
            values.put("LFHFRatio",
                    mECGMeasCompositeIndexDataEntity.getLFHFRatio());
            values.put("HeartRate",
                    mECGMeasCompositeIndexDataEntity.getHeartRate());
            values.put("HRVAge",
                    mECGMeasCompositeIndexDataEntity.getHRVAge());
            values.put("RRSpread",
                    mECGMeasCompositeIndexDataEntity.getRRSpread());
            values.put("VLF",
                    mECGMeasCompositeIndexDataEntity.getVLF());
            values.put("MeanRR",
                    mECGMeasCompositeIndexDataEntity.getMeanRR());
            values.put("AnalysisStatus",
                    mECGMeasCompositeIndexDataEntity.getAnalysisStatus());
            values.put("AnsType",
                    mECGMeasCompositeIndexDataEntity.getAnsType());
            values.put("IHB",
                    mECGMeasCompositeIndexDataEntity.getIhb());

            // The nullColumnHack argument can be null because values always holds columns, so
            // SQLite never receives an empty insert. The returned row id is not used.
            database.insert("ECGMeasCompositeIndex", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            super.close();
        }
    }

    /**
     * Overwrites every data column of all rows whose MeasurementCompositeIndexID equals the
     * entity's. ID and MeasurementCompositeIndexID are not written. If no row matches, nothing is
     * stored and no row is added.
     */
    public void updateECGMeasCompositeIndex(ECGMeasCompositeIndexDataEntity mECGMeasCompositeIndexDataEntity) {
        try {
            super.open();

            ContentValues values = new ContentValues();
            // The key is an int, so concatenation yields a plain number in the clause. For
            // example, 42 gives MeasurementCompositeIndexID=42, and no selection arguments are
            // needed.
            String whereClause = "MeasurementCompositeIndexID=" +
                                        mECGMeasCompositeIndexDataEntity.getMeasurementCompositeIndexId();
            values.put("RecordTime",
                        mECGMeasCompositeIndexDataEntity.getRecordTime());
            values.put("IndexID",
                        mECGMeasCompositeIndexDataEntity.getIndexId());
            values.put("Type",
                        mECGMeasCompositeIndexDataEntity.getType());
            values.put("SDNN",
                        mECGMeasCompositeIndexDataEntity.getSdnn());
            values.put("SDNNRatio",
                        mECGMeasCompositeIndexDataEntity.getSdnnRatio());
            values.put("LF",
                        mECGMeasCompositeIndexDataEntity.getLF());
            values.put("LFRatio",
                        mECGMeasCompositeIndexDataEntity.getLFRatio());
            values.put("LFPercent",
                        mECGMeasCompositeIndexDataEntity.getLFPercent());
            values.put("LFPercentRatio",
                        mECGMeasCompositeIndexDataEntity.getLFPercentRatio());
            values.put("HF",
                        mECGMeasCompositeIndexDataEntity.getHF());
            values.put("HFRatio",
                        mECGMeasCompositeIndexDataEntity.getHFRatio());
            values.put("LFHF",
                        mECGMeasCompositeIndexDataEntity.getLFHF());
            values.put("LFHFRatio",
                        mECGMeasCompositeIndexDataEntity.getLFHFRatio());
            values.put("HeartRate",
                        mECGMeasCompositeIndexDataEntity.getHeartRate());
            values.put("HRVAge",
                        mECGMeasCompositeIndexDataEntity.getHRVAge());
            values.put("RRSpread",
                        mECGMeasCompositeIndexDataEntity.getRRSpread());
            values.put("VLF",
                        mECGMeasCompositeIndexDataEntity.getVLF());
            values.put("MeanRR",
                        mECGMeasCompositeIndexDataEntity.getMeanRR());
            values.put("AnalysisStatus",
                        mECGMeasCompositeIndexDataEntity.getAnalysisStatus());
            values.put("AnsType",
                        mECGMeasCompositeIndexDataEntity.getAnsType());
            values.put("IHB",
                        mECGMeasCompositeIndexDataEntity.getIhb());

            // whereArgs is null because the clause already carries the value. The count of updated
            // rows returned by update is not used.
            database.update (
                    "ECGMeasCompositeIndex",
                    values,
                    whereClause,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            super.close();
        }
    }

    /**
     * Returns true when at least one row has the given MeasurementCompositeIndexID, for example
     * two matching rows give a count of 2 and true. A query error leaves count at 0, so an error
     * returns false just as a missing row does.
     */
    public boolean checkServerExists(int MeasurementCompositeIndexID) {
        int count = 0;
        Cursor cursorResult = null;
        try {
            super.open();

            String where = "MeasurementCompositeIndexID" + "= ?";
            // The sort order has no effect on the row count this method returns.
            String order = "RecordTime" + " desc";
            String[] selectionArgs={""+MeasurementCompositeIndexID};

            cursorResult = database.query
                    (
                            "ECGMeasCompositeIndex",
                            allColumns,
                            where, selectionArgs, null, null, order
                    );

            count = cursorResult.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The cursor is closed before the database. The null check covers the case where the
            // query threw before a cursor was assigned.
            if (cursorResult != null) cursorResult.close();
            super.close();
        }

        return count>0?true:false;
    }

    /**
     * Fetches the newest row for an IndexID and copies each selected column into a new entity.
     * Returns null when no row matches or the query fails before the entity is created.
     */
    public ECGMeasCompositeIndexDataEntity getMeasCompositeIndexDataByIndexID(int indexID){
        ECGMeasCompositeIndexDataEntity mECGMeasCompositeIndexDataEntity = null;
        Cursor cursorResult = null;
        try {
            super.open();

            String where = "IndexID" +
                    " = ?";
            String[] selectionArgs = new String[1];
            // The int is bound as a string parameter through selectionArgs, for example 7 becomes
            // "7".
            selectionArgs[0] = String.valueOf(indexID);

            String order = "RecordTime" + " desc";
            // With RecordTime descending and a limit of 1, only the row with the greatest
            // RecordTime comes back. When rows tie, SQLite picks which one.
            String limit = "1";

            cursorResult = database.query (
                    "ECGMeasCompositeIndex",
                    allColumns,
                    where,
                    selectionArgs,
                    null,
                    null,
                    order,
                    limit
            );

            if(cursorResult.getCount()>0){
                // A new cursor is positioned before its first row, so it must be moved before any
                // column is read.
                cursorResult.moveToFirst();

                mECGMeasCompositeIndexDataEntity = new ECGMeasCompositeIndexDataEntity();

                // Each column is looked up by name, so the order of allColumns does not affect
                // this mapping.
                mECGMeasCompositeIndexDataEntity.setId(
                        getIntByColumnName(cursorResult,
                                "ID", -1));
                mECGMeasCompositeIndexDataEntity.setRecordTime(
                        getStringByColumnName(cursorResult,
                                "RecordTime", ""));
                mECGMeasCompositeIndexDataEntity.setMeasurementCompositeIndexId(
                        getIntByColumnName(cursorResult,
                                "MeasurementCompositeIndexID", -1));
                mECGMeasCompositeIndexDataEntity.setIndexId(
                        getIntByColumnName(cursorResult,
                                "IndexID", -1));
                mECGMeasCompositeIndexDataEntity.setType(
                        getStringByColumnName(cursorResult,
                                "Type", ""));
                mECGMeasCompositeIndexDataEntity.setSdnn(
                        getFloatByColumnName(cursorResult,
                                "SDNN", -1));
                mECGMeasCompositeIndexDataEntity.setSdnnRatio(
                        getFloatByColumnName(cursorResult,
                                "SDNNRatio", -1));
                mECGMeasCompositeIndexDataEntity.setLF(
                        getFloatByColumnName(cursorResult,
                                "LF", -1));
                mECGMeasCompositeIndexDataEntity.setLFRatio(
                        getFloatByColumnName(cursorResult,
                                "LFRatio", -1));
                mECGMeasCompositeIndexDataEntity.setLFPercent(
                        getFloatByColumnName(cursorResult,
                                "LFPercent", -1));
                mECGMeasCompositeIndexDataEntity.setLFPercentRatio(
                        getFloatByColumnName(cursorResult,
                                "LFPercentRatio", -1));
                mECGMeasCompositeIndexDataEntity.setHF(
                        getFloatByColumnName(cursorResult,
                                "HF", -1));
                mECGMeasCompositeIndexDataEntity.setHFRatio(
                        getFloatByColumnName(cursorResult,
                                "HFRatio", -1));
                mECGMeasCompositeIndexDataEntity.setLFHF(
                        getFloatByColumnName(cursorResult,
                                "LFHF", -1));
                mECGMeasCompositeIndexDataEntity.setLFHFRatio(
                        getFloatByColumnName(cursorResult,
                                "LFHFRatio", -1));
                mECGMeasCompositeIndexDataEntity.setHeartRate(
                        getFloatByColumnName(cursorResult,
                                "HeartRate", -1));
                mECGMeasCompositeIndexDataEntity.setHRVAge(
                        getFloatByColumnName(cursorResult,
                                "HRVAge", -1));
                mECGMeasCompositeIndexDataEntity.setRRSpread(
                        getFloatByColumnName(cursorResult,
                                "RRSpread", -1));
                mECGMeasCompositeIndexDataEntity.setVLF(
                        getFloatByColumnName(cursorResult,
                                "VLF", -1));
                mECGMeasCompositeIndexDataEntity.setMeanRR(
                        getFloatByColumnName(cursorResult,
                                "MeanRR", -1));
                mECGMeasCompositeIndexDataEntity.setAnalysisStatus(
                        getStringByColumnName(cursorResult,
                                "AnalysisStatus", ""));
                mECGMeasCompositeIndexDataEntity.setAnsType(
                        getStringByColumnName(cursorResult,
                                "AnsType", ""));
                mECGMeasCompositeIndexDataEntity.setIhb(
                        getStringByColumnName(cursorResult,
                                "IHB", ""));
            }
        } catch (Exception e) {
            // If a read throws partway through the mapping, the entity already created is still
            // returned with only some of its fields set.
            e.printStackTrace();
        }
        finally {
            if (cursorResult != null) cursorResult.close();
            super.close();
        }

        return mECGMeasCompositeIndexDataEntity;
    }

    /**
     * Removes every row with this IndexID, and finding no matching rows is not treated as an
     * error. The clause is built by concatenating the int, for example 5 gives IndexID = 5.
     */
    public void deleteLocalMeasCompositeIndexDataByIndexId(int intECGIndexId) {
        try {
            super.open();
            String where = null;
            where = "IndexID" + " = " + intECGIndexId;
            database.delete("ECGMeasCompositeIndex", where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            super.close();
        }
    }
}
