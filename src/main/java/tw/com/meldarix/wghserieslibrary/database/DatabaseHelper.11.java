package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.SportItem;

/**
 * SQLiteOpenHelper implementation for creating database using sql scripts and
 * converting data in database complying with version.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private void insertSportItem(SQLiteDatabase db, SportItem sportItem) {
		ContentValues cv = new ContentValues();
		cv.put("si_ItemId", sportItem.getItemId());
		cv.put("si_ItemName", sportItem.getItemName());
		cv.put("si_ClassId", sportItem.getClassId());
		// The column really is spelled si_Cofficient, and every key here must match the table
		// exactly.
		cv.put("si_Cofficient", sportItem.getCofficient());
		cv.put("si_ItemImg", sportItem.getItemImg());
		cv.put("si_ItemOrder", sportItem.getItemOrder());

		// This uses the caller's db and takes no lock, so it is meant to run inside code that
		// already owns the database.
		db.insert("si_SportItem", null, cv);
	}

	/**
	 * delete all SportItem records
	 */
	public void deleteSportItem() {
		// The literal "DB_LOCK" is interned, so every method that locks on it shares one monitor.
		// Reads and writes through this helper therefore run one at a time across threads.
		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			// A null where clause removes every row in the table.
			db.delete("si_SportItem", null, null);

		}
	}

	/**
	 * Get the coefficient of a SportItem by ItemId
	 * 
	 * @param itemid
	 */
	public float getCoefficientByItemId(String itemid) {

		synchronized ("DB_LOCK") {
			float result = 0;

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("si_SportItem", new String[] {
					"si_ItemId", "si_Cofficient" }, "si_ItemId = ?",
					new String[] { itemid }, null, null, null);

			cursor.moveToFirst();

			result = cursor.getFloat(cursor
					.getColumnIndex("si_Cofficient"));
			cursor.close();

			return result;
		}

	}

	/**
	 * update the coefficient of a SportItem by ItemId
	 * 
	 * @param itemid
	 * @param coefficient
	 */
	public int updateSportItem(String itemid, float coefficient) {

		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("si_Cofficient", coefficient);

			// An unknown itemid updates nothing and returns 0. No row is inserted.
			int affectedRows = db.update("si_SportItem", cv, "si_ItemId = ?",
					new String[] { itemid });

			return affectedRows;
		}
	}

	/**
	 * Get SportItem ClassId by ItemId, "702" when the item is not found
	 * 
	 * @param itemid
	 */
	public String getClassIdByItemId(String itemid) {
		synchronized ("DB_LOCK") {
			// "702" is returned unchanged when no row matches itemid.
			String result = "702";

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("si_SportItem", new String[] {
					"si_ItemId", "si_ClassId" }, "si_ItemId = ?",
					new String[] { itemid }, null, null, null);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				result = cursor.getString(cursor
						.getColumnIndex("si_ClassId"));
			}
			cursor.close();

			return result;
		}

	}

	/**
	 * Get SportItem ItemImg by ItemId
	 * 
	 * @param itemid
	 */
	public String getItemImgByItemId(String itemid) {
		synchronized ("DB_LOCK") {
			String result = "";

			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("si_SportItem", new String[] {
					"si_ItemId", "si_ItemImg" }, "si_ItemId = ?",
					new String[] { itemid }, null, null, null);

			cursor.moveToFirst();

			result = cursor.getString(cursor.getColumnIndex("si_ItemImg"));
			cursor.close();

			return result;
		}

	}

	private void createOutlineTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS ol_OutLine");
		// ON DELETE CASCADE takes effect only when SQLite foreign key support is enabled on the
		// connection.
		db.execSQL("CREATE TABLE ol_OutLine("
				+ "ol_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ol_UserId INTEGER NOT NULL, "
				+ "ol_MeHtml TEXT, "
				+ "ol_MeAwardHtml TEXT, "
				+ "ol_MealHtml TEXT, "
				+ "ol_SportHtml TEXT, "
				+ "ol_WeightHtml TEXT, " + " FOREIGN KEY ("
				+ "ol_UserId) REFERENCES u_User("
				+ "u_UserId) " + "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

	private void alterOutlineTableV30(int userId, SQLiteDatabase db) {

		createTempOutlineTable(db);
		insertOutlineDataToTempTable(userId, db);

		// The old table is dropped only after its data has been copied into tempOutLine. Renaming
		// keeps the name the rest of the class queries.
		db.execSQL("DROP TABLE ol_OutLine");
		db.execSQL("ALTER TABLE tempOutLine RENAME TO ol_OutLine");
	}

	private void createTempOutlineTable(SQLiteDatabase db) {
		// Dropping first ensures no rows are left over from an earlier run, so IF NOT EXISTS below
		// always creates a fresh table.
		db.execSQL("DROP TABLE IF EXISTS tempOutLine");
		db.execSQL("CREATE TABLE IF NOT EXISTS tempOutLine ("
				+ "ol_Id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ol_UserId"
				+ " INTEGER NOT NULL, "
				+ "ol_MeHtml TEXT, "
				+ "ol_MeAwardHtml TEXT, "
				+ "ol_MealHtml TEXT, "
				+ "ol_SportHtml TEXT, "
				+ "ol_WeightHtml TEXT, "
				+ " FOREIGN KEY (ol_UserId"
				+ ") " + " REFERENCES u_User("
				+ "u_UserId) " + "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

	private void insertOutlineDataToTempTable(int userId, SQLiteDatabase db) {

		// Only the first outline row is read (limit "1"). It is re-keyed to the given user and its
		// html columns are encrypted on the way in. Any further rows are not carried over.
		Cursor c = db.query("ol_OutLine", new String[]{"*"}, null, null, null, null, null, "1");
		if (c.getCount() > 0) {
			c.moveToFirst();

			// insert old data to Temp Table
			String meHtml = c.getString(c.getColumnIndex("ol_MeHtml"));
			String meAwardHtml = c.getString(c.getColumnIndex("ol_MeAwardHtml"));
			String mealHtml  = c.getString(c.getColumnIndex("ol_MealHtml"));
			String sportHtml = c.getString(c.getColumnIndex("ol_SportHtml"));
			String weightHtml = c.getString(c.getColumnIndex("ol_WeightHtml"));

			ContentValues cv = new ContentValues();
			cv.put("ol_UserId", userId);
			cv.put("ol_MeHtml", CryptoUtil.getInstance().encrypt(meHtml));
			cv.put("ol_MeAwardHtml", CryptoUtil.getInstance().encrypt(meAwardHtml));
			cv.put("ol_MealHtml", CryptoUtil.getInstance().encrypt(mealHtml));
			cv.put("ol_SportHtml", CryptoUtil.getInstance().encrypt(sportHtml));
			cv.put("ol_WeightHtml", CryptoUtil.getInstance().encrypt(weightHtml));

			db.insert("tempOutLine", null, cv);
		}

		c.close();
	}

	/**
	 * update OutLine by userId
	 * 
	 * @param userId
	 * @param columHtml
	 * @param html
	 */
	public void UpdateHtml(int userId, String columHtml, String html) {

		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM ol_OutLine"
					+ " WHERE ol_UserId = ? ", new String[] { String.valueOf(userId) });
			if (c.getCount() > 0) {
				// columHtml is placed into the SQL text as a column name, so it must be one of the
				// ol_ html columns of ol_OutLine. Only the value and the user id are bound.
				db.execSQL("UPDATE ol_OutLine SET " + columHtml
						+ " = ?  WHERE ol_UserId = ? ", new String[] { CryptoUtil.getInstance().encrypt(html) , String.valueOf(userId) });
			} else {
				ContentValues cv = new ContentValues();
				cv.put("ol_UserId", userId);
				cv.put(columHtml, CryptoUtil.getInstance().encrypt(html));
				db.insert("ol_OutLine", null, cv);
			}

			c.close();
		}

	}

	/**
	 * GetHtml By Id
	 * 
	 * @param userId
	 * @param columHtml
	 * @return the decrypted html, or an empty string when none is stored
	 */
	public String GetHtmlData(int userId, String columHtml) {

		String outLine = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = null;
			try {
				c = db.rawQuery("SELECT * FROM ol_OutLine"
						+ " WHERE ol_UserId = ? ",
						new String[] { String.valueOf(userId) });
				// Any failure, including an unknown column name or a failed decrypt, leaves the
				// result as "".
				if (c.getCount() > 0) {
					c.moveToFirst();
					String encryptedOutLine = c.getString(c.getColumnIndex(columHtml));
					if (encryptedOutLine != null) {
						outLine = CryptoUtil.getInstance().decrypt(encryptedOutLine);
					}
				}
			} catch (Exception e) {
				// fall back to the empty string
			} finally {
				if (c != null)
					c.close();
			}

		}

		return outLine;
	}

	private void createPicTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE pc_Pic ( "
				+ "pc_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "pc_Name TEXT NOT NULL, "
				+ "pc_Picture TEXT NOT NULL, "
				+ "pc_UserName TEXT NOT NULL)");
	}

	private void alterPicTableV30(SQLiteDatabase db) {
		// The table is recreated rather than altered, so every stored picture is discarded and
		// pc_UserName is removed.
		db.execSQL("DROP TABLE pc_Pic");
		db.execSQL("CREATE TABLE pc_Pic ( "
				+ "pc_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "pc_Name TEXT NOT NULL, "
				+ "pc_Picture TEXT NOT NULL)");
	}

	/**
	 * Add the user name column to the picture table
	 * @param db
	 */
	private void alterPicTableV37(SQLiteDatabase db) {
		// SQLite requires a non-null default when ALTER TABLE adds a NOT NULL column. Existing
		// rows receive ''.
		db.execSQL("ALTER TABLE pc_Pic ADD "
				+ "pc_UserName NOT NULL DEFAULT ''");
	}

	/**
	 * insert or update the picture of a user
	 * 
	 * @param userId
	 * @param picBytes
	 */
	public void insertOrUpdatePic(String userId, byte[] picBytes) {

		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();

			Cursor c = null;

			// Rows are keyed by the encrypted user id. A later lookup matches only if encrypt
			// returns the same text for the same input.
			String encryptedUserId = CryptoUtil.getInstance().encrypt(userId);
			try {
				ContentValues values = new ContentValues();
				values.put("pc_UserName", encryptedUserId);
				values.put("pc_Name", "");
				values.put("pc_Picture", picBytes);

				// Check if a picture of this user already exists
				c = db.query("pc_Pic", new String[] { "pc_UserName" },
						"pc_UserName = ?", new String[] { encryptedUserId }, null, null, null, null);

				if (c.getCount() > 0) {
					db.update("pc_Pic", values, "pc_UserName = ?",
							new String[] { encryptedUserId });
				} else {
					db.insert("pc_Pic", null, values);
				}
			} catch (Exception e) {
				Log.d("DatabaseHelper", "InsertOrUpdatePic error: " + e);

			}

			// The cursor is closed after the try block, so it is also released when the query or
			// write throws.
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * get picture data by userName
	 * 
	 * @param userName
	 */
	public byte[] getPictureByUserName(String userName) {

		synchronized ("DB_LOCK") {
			byte[] result = null;

			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			try {
				c = db.query("pc_Pic",
						new String[] { "pc_Picture" },
						"pc_UserName = ?", new String[] { CryptoUtil.getInstance().encrypt(userName) }, null,
						null, null, null);
	
				if (c.getCount() > 0) {
					c.moveToFirst();
					result = c.getBlob(c
							.getColumnIndex("pc_Picture"));
				}
	
	
			} catch (Exception e) {
				Log.d("DatabaseHelper", "getPicBytes error: " + e.toString());
			} 
	
			if(c != null){
				c.close();
			}

			return result;
		}
	}

	private void createC2DMTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cm_C2DM ("
				+ "cm_RegId TEXT, "
				+ "cm_RingtoneUri TEXT, "
				+ "cm_RingtoneSelectedIndex TEXT DEFAULT '0' , "
				+ "cm_RingtoneActive TEXT DEFAULT 'Y'" + ");");
	}

	/**
	 * Get C2DM registration id
	 * @return the stored registration id, or an empty string when there is none
	 */
	public String GetC2DMRegId() {

		String regId = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				// This returns null, not "", when a row exists but cm_RegId was never set, for
				// example after only a ringtone value was saved.
				regId = c.getString(c.getColumnIndex("cm_RegId"));
			}
			c.close();
		}

		return regId;
	}

	/**
	 * update c2dm registration id
	 * 
	 * @param regId
	 */
	public void InsertC2DMRegId(String regId) {

		synchronized ("DB_LOCK") {

			SQLiteDatabase db = getWritableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				// cm_C2DM holds a single row. The UPDATE has no WHERE clause, and an insert
				// happens only when the table is empty.
				db.execSQL("UPDATE cm_C2DM SET cm_RegId"
						+ " = ? ", new String[] { regId });
			} else {
				ContentValues values = new ContentValues();
				values.put("cm_RegId", regId);
				// A fresh row gets the column defaults: index '0' and active 'Y'. Its ringtone uri
				// stays null.
				db.insert("cm_C2DM", null, values);
			}

			c.close();
		}

	}

	/**
	 * Get C2DM RingtoneUri
	 * @return the stored ringtone uri, or an empty string when there is none
	 */
	public String GetC2DMRingtoneUri() {

		String c2dmRingtoneUri = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				c2dmRingtoneUri = c.getString(c.getColumnIndex("cm_RingtoneUri"));
			}

			c.close();
		}
		return c2dmRingtoneUri;
	}

	/**
	 * Save C2DM RingtoneUri for Push notice
	 * 
	 * @param c2dmRingtoneUri
	 */
	public void InsertC2DMRingtoneUri(String c2dmRingtoneUri) {

		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				db.execSQL("UPDATE cm_C2DM SET cm_RingtoneUri"
						+ " = ? ", new String[] { c2dmRingtoneUri });
			} else {
				ContentValues values = new ContentValues();
				values.put("cm_RingtoneUri", c2dmRingtoneUri);
				db.insert("cm_C2DM", null, values);
			}

			c.close();
		}

	}

	/**
	 * Get C2DM RingtoneSelectedIndex
	 */
	public int GetC2DMRingtoneSelectedIndex() {

		String selectedindex = "0";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				selectedindex = c.getString(c.getColumnIndex("cm_RingtoneSelectedIndex"));
			}

			c.close();

			// Default to the first index when no value is stored.
			if (selectedindex == null) {
				selectedindex = "0";
			}
		}
		// The index is stored as TEXT. A non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(selectedindex);
	}
	
	/**
	 * Get C2DM RingtoneActive Status
	 */
	public String GetC2DMRingtoneActive() {

		String selectedindex = "";
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
			if (c.getCount() > 0) {
				c.moveToFirst();
				selectedindex = c.getString(c
						.getColumnIndex("cm_RingtoneActive"));
			}

			c.close();
		}
		return selectedindex;
	}
	public void InsertC2DMRingtoneActive(String active) {
		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();
			// The private overload runs the select-then-update-or-insert on the already opened db.
			InsertC2DMRingtoneActive(db, active);
		}
	}
	
    private void InsertC2DMRingtoneActive(SQLiteDatabase db, String active) {
		// Java monitors are reentrant, so taking "DB_LOCK" again here does not block when the
		// public overload already holds it.
		synchronized ("DB_LOCK") {
	        Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
	        if (c.getCount() > 0) {
	            db.execSQL("UPDATE cm_C2DM SET cm_RingtoneActive = ? ", new String[] { active });
	        } else {
	            ContentValues values = new ContentValues();
	            values.put("cm_RingtoneActive", active);
	            db.insert("cm_C2DM", null, values);
	        }

	        c.close();
		}
    }
	
	/**
	 * Save C2DM RingtoneSelectedIndex
	 * 
	 * @param selectedindex
	 */
	public void InsertC2DMRingtoneSelectedIndex(String selectedindex) {

		synchronized ("DB_LOCK") {
			SQLiteDatabase db = getWritableDatabase();
			InsertC2DMRingtoneSelectedIndex(db, selectedindex);
			
		}

	}
	
	private void InsertC2DMRingtoneSelectedIndex(SQLiteDatabase db, String selectedindex) {
		
		Cursor c = db.rawQuery("SELECT * FROM cm_C2DM", new String[0]);
		if (c.getCount() > 0) {
			db.execSQL("UPDATE cm_C2DM SET "
					+ "cm_RingtoneSelectedIndex"
					+ " = ? ", new String[] { selectedindex });
		} else {
			ContentValues values = new ContentValues();
			values.put("cm_RingtoneSelectedIndex",
					selectedindex);
			db.insert("cm_C2DM", null, values);
		}
		
		c.close();
	}

	private void createBPRecordTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Blood_Pressure");
		db.execSQL("CREATE TABLE Blood_Pressure ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserId INTEGER NOT NULL, "
				+ "bp_Date TEXT, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0, "
				+ "bp_MacAddress TEXT, "
				+ "bp_autoMeasure TEXT, "
				+ "bp_DeviceType TEXT, "
				+ "bp_Status TEXT, "
				+ "bp_LastUpdate TEXT, "
				+ "bp_AVI INTEGER DEFAULT 0, "
				+ "bp_API INTEGER DEFAULT 0, "
				+ " FOREIGN KEY (bp_UserId) REFERENCES u_User(u_UserId) "
				+ "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}
	
	/**
	 * The new column is appended last. The V19 copy relies on bp_IRPDFlag being the tenth column.
	 */
	private void alterIRPDFlagInBPTableV14(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_IRPDFlag INTEGER DEFAULT 0");
	}
	
	private void copyAndCreateBPRecordTableV19(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Blood_Pressure2 ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserName INTEGER NOT NULL, "
				+ "bp_Date TEXT NOT NULL UNIQUE, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0"
				+ ")");
		
		// SELECT * copies by position, so the old table must have exactly these ten columns in
		// this order. Every existing bp_Date must be distinct, because Blood_Pressure2 declares it
		// UNIQUE.
		db.execSQL("INSERT INTO Blood_Pressure2 SELECT * FROM Blood_Pressure");
		db.execSQL("DROP TABLE IF EXISTS Blood_Pressure");
		// The rebuilt table drops the UNIQUE constraint on bp_Date that the staging copy had.
		db.execSQL("CREATE TABLE Blood_Pressure ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserName INTEGER NOT NULL, "
				+ "bp_Date TEXT, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0"
				+ ")");
		db.execSQL("INSERT INTO Blood_Pressure SELECT * FROM Blood_Pressure2");
		db.execSQL("DROP TABLE IF EXISTS Blood_Pressure2");
	}
	
	/**
	 * ALTER TABLE appends these in order, matching the column order of createBPRecordTable.
	 */
	private void alterBPTableV21(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_MacAddress TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_autoMeasure TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_DeviceType TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_Status TEXT");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_LastUpdate TEXT");
	}

	private void alterBPTableV27(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_AVI INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE Blood_Pressure ADD bp_API INTEGER DEFAULT 0");
	}

	/**
	 * The same order applies as for the outline: copy into tempBP, drop the old table, then rename
	 * the copy into place.
	 */
	private void alterBPTableV30(int userId, SQLiteDatabase db) {
		createTempBpTable(db);
		insertBPDataToTempTable(userId, db);

		db.execSQL("DROP TABLE Blood_Pressure");
		db.execSQL("ALTER TABLE tempBP RENAME TO Blood_Pressure");
	}

	private void createTempBpTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS tempBP");
		db.execSQL("CREATE TABLE IF NOT EXISTS tempBP ("
				+ "bp_BPRecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "bp_UserId INTEGER NOT NULL, "
				+ "bp_Date TEXT, "
				+ "bp_sbp TEXT, "
				+ "bp_dbp TEXT, "
				+ "bp_pulse TEXT, "
				+ "bp_TextRemark TEXT, "
				+ "bp_ServerId INTEGER, "
				+ "bp_UpdateFlag INTEGER, "
				+ "bp_IRPDFlag INTEGER DEFAULT 0, "
				+ "bp_MacAddress TEXT, "
				+ "bp_autoMeasure TEXT, "
				+ "bp_DeviceType TEXT, "
				+ "bp_Status TEXT, "
				+ "bp_LastUpdate TEXT, "
				+ "bp_AVI INTEGER DEFAULT 0, "
				+ "bp_API INTEGER DEFAULT 0, "
				+ " FOREIGN KEY (bp_UserId) REFERENCES u_User(u_UserId) "
				+ "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

	private void insertBPDataToTempTable(int userId, SQLiteDatabase db) {

		// copy every record, assigning it to the given user id
		db.execSQL("INSERT INTO tempBP SELECT bp_BPRecordId, '" + userId + "', bp_Date"
				+ ", bp_sbp, bp_dbp, bp_pulse"
				+ ", bp_TextRemark, bp_ServerId, bp_UpdateFlag"
				+ ", bp_IRPDFlag, bp_MacAddress, bp_autoMeasure"
				+ ", bp_DeviceType, bp_Status, bp_LastUpdate"
				+ ", bp_AVI, bp_API"
				+ " FROM Blood_Pressure");
	}

	private void createGLURecordTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Blood_Glucose");
		db.execSQL("CREATE TABLE Blood_Glucose ("
				+ "glu_GLURecordId INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "glu_UserId INTEGER NOT NULL, "
				+ "glu_Date TEXT NOT NULL, "
				+ "glu_measureperiod TEXT, "
				+ "glu_glu TEXT, "
				+ "glu_TextRemark TEXT, "
				+ "glu_ServerId INTEGER, "
				+ "glu_UpdateFlag INTEGER, "
				+ "glu_MacAddress TEXT, "
				+ "glu_autoMeasure TEXT, "
				+ "glu_DeviceType TEXT, "
				+ "glu_Status TEXT, "
				+ "glu_LastUpdate TEXT, "
				+ " FOREIGN KEY (glu_UserId) REFERENCES u_User(u_UserId) "
				+ "ON DELETE CASCADE ON UPDATE NO ACTION)");
	}

}
