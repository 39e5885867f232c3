package com.meldarix.temperature.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base for the temperature table data sources, on the temperature database (IHealthSQLiteHelper).
 * The constructor opens once; subclass methods then call open() and close() around each operation,
 * and close() shuts both the database and the helper.
 */
public class IHealthDataSource {
	protected SQLiteDatabase database;
	protected IHealthSQLiteHelper dbHelper;

	public IHealthDataSource(Context context) {
		dbHelper = new IHealthSQLiteHelper(context);
		open();
	}

	protected void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	protected void close() {
		database.close();
		dbHelper.close();
	}
}
