/*
 * Reads and writes a version string in the TemperatureVersion table. Each method opens the
 * connection through the base class, works on the inherited database field, and closes it in a
 * finally block, so callers never open or close anything themselves.
 */
package com.meldarix.temperature.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TemperatureVersionDataSource extends IHealthDataSource {
	
	private final String[] allColumns = 
	{
		"Version"
	};
	
	public TemperatureVersionDataSource(Context context) 
	{
	    super(context);	    
	}
	
	public String getLastVersions()
	{
		// An empty string is returned both when the table has no rows and when the query throws,
		// so callers cannot tell those two cases apart.
		String version = "";
		
		Cursor cursor = null;
		
		try
		{
			super.open();
			cursor = database.query("TemperatureVersion", allColumns, null, null, null, null, null);
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				version = cursor.getString(cursor.getColumnIndex("Version"));		
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			super.close();
		}
		
		return version;
	}
	
	public void insert(String version)
	{
		try
		{
			super.open();
			ContentValues values = new ContentValues();
			values.put("Version", version);
			database.insert("TemperatureVersion", null, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			super.close();
		}
	}
	
	public void update(String version)
	{
		try
		{
			super.open();
			ContentValues values = new ContentValues();
			values.put("Version", version);
			// Only rows whose Version is not the empty string are rewritten, so a table that holds
			// just an empty-string row is left unchanged.
			database.update("TemperatureVersion", values, "Version != ''", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			super.close();
		}
	}
}
