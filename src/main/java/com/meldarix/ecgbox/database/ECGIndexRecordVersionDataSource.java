/*
 * Keeps a stored version string in the ECGIndexVersion table. getLastVersions reads IndexVersion
 * from the first row returned, or an empty string when there is no row or the read fails; insert
 * adds a row and update rewrites IndexVersion on every row whose value is not empty.
 */
package com.meldarix.ecgbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ECGIndexRecordVersionDataSource extends IHealthDataSource {
	
	private final String[] allColumns = {
			"IndexVersion"
	};
	
	public ECGIndexRecordVersionDataSource(Context context) {
		super(context);
	} 
	
	public String getLastVersions() {
		String returnVersion = "";
		Cursor cursor = null;
		try {
			this.open();
			cursor = database.query("ECGIndexVersion", allColumns, null, null, null, null, null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				returnVersion = getStringByColumnName(cursor, "IndexVersion", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
			this.close();
		}
		return returnVersion;
	}
	
	public void insert(String version) {
		try {
			this.open();
			ContentValues values = new ContentValues();
			values.put("IndexVersion", version);
			database.insert("ECGIndexVersion", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}
	
	public void update(String version) {
		try{
			this.open();
			ContentValues values = new ContentValues();
			values.put("IndexVersion", version);
			// Rows whose IndexVersion is empty or NULL do not match, so on an empty table this
			// changes nothing and insert is needed first.
			database.update("ECGIndexVersion", values, "IndexVersion" + " != ''", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}
}
