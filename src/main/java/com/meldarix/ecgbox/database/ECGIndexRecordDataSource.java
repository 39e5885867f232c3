/*
 * Stores ECG index records in the ECGIndexRecord table and tracks which of them still need
 * uploading. Each public method opens the inherited database, runs one insert, update, delete or
 * query through the inherited database field, and closes it again in finally, so no connection is
 * kept between calls. A row counts as pending when ServerId is -1 or UpdateState is 1, and
 * getNotUploadECGIndexRecord collects those rows. updateECGIndexRecordServerId later writes the
 * server's id and a new UpdateState onto the row by its local ID, which takes the row out of that
 * set unless UpdateState is set to 1 again. Most failures are caught and printed, leaving the
 * default result.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class ECGIndexRecordDataSource extends IHealthDataSource {

	/**
	 * Columns requested by each query built with database.query in this class; values are then
	 * fetched one by one by name through getIntByColumnName and getStringByColumnName.
	 */
	private final String[] allColumns = { "ID", "RecordTime", "Type", "R2r", "MacAddress", "Status", "Memo", "ServerId", "LastUpdate", "UpdateState", "SDT", "EDT", "TimeZone", "SMOOTH"};

	public ECGIndexRecordDataSource(final Context context) {
		super(context);
	}

	/**
	 * 新增一筆ECGIndexRecord資料
	 *
	 * @param data
	 *            ECGIndexRecordDataEntity
	 */
	public void insertECGIndexRecord(final ECGIndexRecordDataEntity data) {
		// ID is not supplied, so its value comes from the table definition; ServerId is copied as
		// given, so a record created locally should carry -1 to be picked up by
		// getNotUploadECGIndexRecord.
		try {
			this.open();
			final ContentValues values = new ContentValues();
			values.put("RecordTime", data.getRecordTime());
			values.put("Type", data.getType());
			values.put("R2r", data.getR2r());
			values.put("MacAddress", data.getMacAddress());
			values.put("Status", data.getStatus());
			values.put("Memo", data.getMemo());
			values.put("ServerId", data.getServerId());
			values.put("LastUpdate", data.getLastUpdate());
			values.put("UpdateState", data.getUpdate());
			values.put("SDT", data.getSDT());
			values.put("EDT", data.getEDT());
			values.put("TimeZone", data.getTimeZone());
			values.put("SMOOTH", data.getSmooth());
			database.insert("ECGIndexRecord", null, values);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * 更新ECGIndexRecord資料
	 *
	 * @param data
	 *            ECGIndexRecordDataEntity
	 */
	public void updateECGIndexRecord(final ECGIndexRecordDataEntity data) {
		// Only the descriptive columns plus LastUpdate and UpdateState are rewritten; ServerId,
		// SDT, EDT, TimeZone and SMOOTH keep their stored values.
		try {
			this.open();
			final ContentValues values = new ContentValues();
			// Rows are matched by ServerId. A record with ServerId -1 has not been uploaded yet, so
			// it is matched by its local ID instead.
			final String where = data.getServerId() == -1 ? "ID=?" : "ServerId=?";
			values.put("RecordTime", data.getRecordTime());
			values.put("Type", data.getType());
			values.put("R2r", data.getR2r());
			values.put("MacAddress", data.getMacAddress());
			values.put("Status", data.getStatus());
			values.put("Memo", data.getMemo());
			values.put("LastUpdate", data.getLastUpdate());
			values.put("UpdateState", data.getUpdate());
			// The bound argument follows the same choice as the where clause: with ServerId -1 and
			// local ID 7 this runs ID=? with 7, while with ServerId 42 it runs ServerId=? with 42.
			database.update("ECGIndexRecord", values, where, new String[]{String.valueOf(data.getServerId() == -1 ? data.getId() : data.getServerId())});
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * 透過server id刪除ECGIndexRecord資料
	 *
	 * @param serverId
	 *            serverId
	 */
	public void deleteECGIndexRecordByServerId(final int serverId) {
		// Removes every row whose ServerId equals the argument, so passing -1 would remove all
		// records not yet uploaded.
		try {
			this.open();
			final String where = "ServerId = " + serverId;
			database.delete("ECGIndexRecord", where, null);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * 取得尚未上傳的ECGIndexRecord陣列
	 *
	 * @return ArrayList<ECGIndexRecordDataEntity>
	 */
	public ArrayList<ECGIndexRecordDataEntity> getNotUploadECGIndexRecord() {
		// Stays null only if something throws before the list is created, such as open(); with no
		// matching rows an empty list is returned.
		ArrayList<ECGIndexRecordDataEntity> list = null;
		Cursor cursor = null;
		try {
			this.open();
			list = new ArrayList<ECGIndexRecordDataEntity>();
			// Selects rows with ServerId -1 or UpdateState 1, ordered by the RecordTime text from
			// highest to lowest.
			cursor = database.query("ECGIndexRecord", allColumns, "ServerId" + " = ? OR " + "UpdateState" + " = ?", new String[]{"-1", "1"}, null, null, "RecordTime" + " desc");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final ECGIndexRecordDataEntity data = new ECGIndexRecordDataEntity();
				data.setId(getIntByColumnName(cursor, "ID", -1));
				// The fallback argument for RecordTime is getNowSystemTimeZone() rather than an
				// empty string as for the other text columns.
				data.setRecordTime(getStringByColumnName(cursor, "RecordTime", getNowSystemTimeZone()));
				data.setType(getStringByColumnName(cursor, "Type", ""));
				data.setR2r(getStringByColumnName(cursor, "R2r", ""));
				data.setMacAddress(getStringByColumnName(cursor, "MacAddress", ""));
				data.setStatus(getStringByColumnName(cursor, "Status", ""));
				data.setMemo(getStringByColumnName(cursor, "Memo", ""));
				data.setServerId(getIntByColumnName(cursor, "ServerId", -1));
				data.setLastUpdate(getStringByColumnName(cursor, "LastUpdate", ""));
				data.setUpdate(getIntByColumnName(cursor, "UpdateState", -1));
				data.setSDT(getStringByColumnName(cursor, "SDT", ""));
				data.setEDT(getStringByColumnName(cursor, "EDT", ""));
				data.setTimeZone(getStringByColumnName(cursor, "TimeZone", ""));
				data.setSmooth(getStringByColumnName(cursor, "SMOOTH", ""));
				list.add(data);
				cursor.moveToNext();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return list;
	}

	/**
	 * 取得所有ECGIndexRecord陣列
	 *
	 * @return ArrayList<ECGIndexRecordDataEntity>
	 */
	public ArrayList<ECGIndexRecordDataEntity> getAllECGIndexRecord() {
		ArrayList<ECGIndexRecordDataEntity> list = null;
		Cursor cursor = null;
		try {
			this.open();
			list = new ArrayList<ECGIndexRecordDataEntity>();
			cursor = database.query("ECGIndexRecord", allColumns, null, null, null, null, "RecordTime" + " desc");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Unlike getNotUploadECGIndexRecord, SDT, EDT, TimeZone and SMOOTH are not copied
				// into these entities, so they keep the entity's defaults.
				final ECGIndexRecordDataEntity data = new ECGIndexRecordDataEntity();
				data.setId(getIntByColumnName(cursor, "ID", -1));
				data.setRecordTime(getStringByColumnName(cursor, "RecordTime", getNowSystemTimeZone()));
				data.setType(getStringByColumnName(cursor, "Type", ""));
				data.setR2r(getStringByColumnName(cursor, "R2r", ""));
				data.setMacAddress(getStringByColumnName(cursor, "MacAddress", ""));
				data.setStatus(getStringByColumnName(cursor, "Status", ""));
				data.setMemo(getStringByColumnName(cursor, "Memo", ""));
				data.setServerId(getIntByColumnName(cursor, "ServerId", -1));
				data.setLastUpdate(getStringByColumnName(cursor, "LastUpdate", ""));
				data.setUpdate(getIntByColumnName(cursor, "UpdateState", -1));
				list.add(data);
				cursor.moveToNext();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return list;
	}

	/**
	 * 更新ECGIndexRecord ServerID欄位, 用於伺服器回傳後改為ServerID
	 *
	 * @param recordId
	 *            local record id
	 * @param newServerId
	 *            new server id
	 * @param updateState
	 *            updateState
	 */
	public void updateECGIndexRecordServerId(final int recordId, final int newServerId, final int updateState) {
		// Matches by local ID, so it works on rows that still have ServerId -1; afterwards
		// updateECGIndexRecord and the ServerId-based deletes and checks find the row by
		// newServerId.
		try {
			this.open();
			final ContentValues values = new ContentValues();
			values.put("ServerId", newServerId);
			values.put("UpdateState", updateState);
			String where;
			where = "ID" + "=" + recordId;
			database.update("ECGIndexRecord", values, where, null);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * 取得最新一筆已有server id的ECGIndexRecord資料
	 *
	 * @return ECGIndexRecordDataEntity, 若無則為null
	 */
	public ECGIndexRecordDataEntity getNewestIndexRecordData() {
		ECGIndexRecordDataEntity data = null;
		Cursor cursor = null;
		try {
			this.open();
			cursor = database.query("ECGIndexRecord", allColumns, null, null, null, null, "RecordTime" + " desc");
			cursor.moveToFirst();
			// Rows are scanned newest first and the first one with a ServerId other than -1 is
			// copied before the loop breaks; with row A (ServerId -1) followed by row B (ServerId
			// 42), B is returned, and if no row qualifies the result stays null.
			while (!cursor.isAfterLast()) {
				if (getIntByColumnName(cursor, "ServerId", -1) != -1) {
					data = new ECGIndexRecordDataEntity();
					data.setId(getIntByColumnName(cursor, "ID", -1));
					data.setRecordTime(getStringByColumnName(cursor, "RecordTime", getNowSystemTimeZone()));
					data.setType(getStringByColumnName(cursor, "Type", ""));
					data.setR2r(getStringByColumnName(cursor, "R2r", ""));
					data.setMacAddress(getStringByColumnName(cursor, "MacAddress", ""));
					data.setStatus(getStringByColumnName(cursor, "Status", ""));
					data.setMemo(getStringByColumnName(cursor, "Memo", ""));
					data.setServerId(getIntByColumnName(cursor, "ServerId", -1));
					data.setLastUpdate(getStringByColumnName(cursor, "LastUpdate", ""));
					// As in getAllECGIndexRecord, SDT, EDT, TimeZone and SMOOTH are not filled.
					data.setUpdate(getIntByColumnName(cursor, "UpdateState", -1));
					break;
				} else {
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
		return data;
	}

	/**
	 * 清除指定server id的ECGIndexRecord Smooth資料
	 *
	 * @param serverId
	 *            serverId
	 */
	public void updateECGIndexRecordSmooth(final int serverId) {
		// Blanks SMOOTH on every row with the given ServerId; the rows and their other columns
		// stay.
		try {
			this.open();
			final ContentValues values = new ContentValues();
			final String where = "ServerId" + "=" + serverId;
			values.put("SMOOTH", "");
			database.update("ECGIndexRecord", values, where, null);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * 取得指定期間資料段的量測筆數
	 *
	 * @return 資料筆數
	 */
	public int getECGIndexRecordCountByIntervalTime(final String startTime, final String endTime) {
		// Compares only the first ten characters of RecordTime as text, with both bounds
		// inclusive, so startTime and endTime must use the same leading format for the string
		// comparison to follow time order. There is no try/catch here, so a failure in open() or
		// the query reaches the caller.
		int dataCount = 0;
		this.open();
		final String SQL = "SELECT COUNT(ID) AS dataCount FROM " + "ECGIndexRecord" + " WHERE SUBSTR(RecordTime, 1, 10) >= ? AND SUBSTR(RecordTime, 1, 10) <= ?";
		final Cursor cursor = database.rawQuery(SQL, new String[]{startTime, endTime});
		// A COUNT aggregate returns one row even when nothing matches, so dataCount is then 0.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			dataCount = getIntByColumnName(cursor, "dataCount", 0);
		}
		cursor.close();
		this.close();
		return dataCount;
	}

	/**
	 * 透過server id刪除ECGIndexRecord資料
	 *
	 * @param serverId
	 *            serverId
	 */
	public void deleteLocalECGIndexRecordBySeverId(final int serverId) {
		// Same effect as deleteECGIndexRecordByServerId: every row carrying that ServerId is
		// deleted.
		try {
			this.open();
			final String where = "ServerId" + " = " + serverId;
			database.delete("ECGIndexRecord", where, null);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * check ECGIndexRecord in server id.
	 *
	 * @param serverId
	 *            serverId
	 */
	public boolean checkServerExists(final int serverId) {
		// True when at least one row carries this ServerId; the ordering does not affect the
		// result since only the row count is read, and a caught failure yields false.
		boolean exists = false;
		Cursor cursor = null;
		try {
			this.open();
			cursor = database.query("ECGIndexRecord", allColumns, "ServerId" + " = ?", new String[]{serverId + ""}, null, null, "RecordTime" + " desc");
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
}
