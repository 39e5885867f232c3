package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

/**
 * Every method locks on the string literal "DB_LOCK". Java interns equal string literals, so all
 * of these blocks share one monitor and run one at a time, including across instances.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public SportRecord getSportRecordByRecordId(int sportRecoredId)
    {
        SportRecord sportRecord = null;

        // Returns null when no row has this id. The nine image slots are always left null here;
        // the pictures are read separately through the three getSportPicturesBySportRecordIdPart
        // methods.
        synchronized("DB_LOCK")
        {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT sp_SportRecordId, sp_User, sp_SportType, sp_SportTypeName, sp_TextRemark, " +
                            "sp_Calorie, sp_RunMinutes, sp_RecordTime, sp_distance, sp_footsteps, " +
                            "sp_automeasure, sp_ServerId, sp_UpdateFlag  FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ?  LIMIT 1",

                    new String[]{String.valueOf(sportRecoredId)}
            );

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                sportRecord = new SportRecord(
                        cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")),
                        cursor.getInt(cursor.getColumnIndex("sp_User")),
                        cursor.getString(cursor.getColumnIndex("sp_SportType")),
                        cursor.getString(cursor.getColumnIndex("sp_SportTypeName")),
                        cursor.getString(cursor.getColumnIndex("sp_TextRemark")),
                        cursor.getFloat(cursor.getColumnIndex("sp_Calorie")),
                        cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")),
                        cursor.getString(cursor.getColumnIndex("sp_RecordTime")),
                        cursor.getString(cursor.getColumnIndex("sp_distance")),
                        cursor.getInt(cursor.getColumnIndex("sp_footsteps")),
                        cursor.getString(cursor.getColumnIndex("sp_automeasure")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        cursor.getInt(cursor.getColumnIndex("sp_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                );
            }

            cursor.close();
        }

        return sportRecord;
    }

    /**
     * Returns one day's records for a user, newest first. Rows older than 90 days are kept only
     * while they still need uploading (sp_ServerId 0 or sp_UpdateFlag 1).
     */
    public List<SportRecord> getSportRecordByDate(int userId, String recordDate) {
        List<SportRecord> list = new ArrayList<SportRecord>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // The cutoff is compared as text against the first 10 characters of sp_RecordTime. It
            // has to use the same zero-padded yyyy/MM/dd shape, or the string comparison would not
            // follow date order. Locale.US keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            Calendar ca = Calendar.getInstance();
            ca.add(Calendar.DATE, -90);

            // The first WHERE term already pins the date, so the date sort key is constant. Order
            // within the day comes from the time part: up to 16 characters starting at character
            // 12.
            Cursor cursor = db.rawQuery(
                    "SELECT sp_SportRecordId, sp_User, sp_SportType, sp_SportTypeName, sp_TextRemark, " +
                            "sp_Calorie, sp_RunMinutes, sp_RecordTime, sp_distance, sp_footsteps, " +
                            "sp_automeasure, sp_ServerId, sp_UpdateFlag  FROM sp_SportRecord " +
                            "WHERE sp_User = ? and SUBSTR(sp_RecordTime,1 , 10)=? and (" +
                            " SUBSTR(sp_RecordTime,1 , 10)>=? OR sp_ServerId = 0 " +
                            " OR sp_UpdateFlag = 1 ) ORDER BY SUBSTR(sp_RecordTime,1 , 10) DESC" +
                            ",  SUBSTR(sp_RecordTime,12 , 16) DESC", new String[]{String.valueOf(userId), recordDate, String.valueOf(sdf.format(ca.getTime()))});

            int count = cursor.getCount();

            // only the first record of sport type 420 is taken
            boolean OnlyOne = false;

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                // The rows arrive newest first, so the 420 record that is kept is the latest one
                // that day. Records of every other type are all kept.
                if (!OnlyOne || !cursor.getString(cursor.getColumnIndex("sp_SportType")).equals("420")) {
                    list.add(new SportRecord(
                            cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")),
                            cursor.getInt(cursor.getColumnIndex("sp_User")),
                            cursor.getString(cursor.getColumnIndex("sp_SportType")),
                            cursor.getString(cursor.getColumnIndex("sp_SportTypeName")),
                            cursor.getString(cursor.getColumnIndex("sp_TextRemark")),
                            cursor.getFloat(cursor.getColumnIndex("sp_Calorie")),
                            cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")),
                            cursor.getString(cursor.getColumnIndex("sp_RecordTime")),
                            cursor.getString(cursor.getColumnIndex("sp_distance")),
                            cursor.getInt(cursor.getColumnIndex("sp_footsteps")),
                            cursor.getString(cursor.getColumnIndex("sp_automeasure")),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            cursor.getInt(cursor.getColumnIndex("sp_ServerId")),
                            cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                    ));
                    if (cursor.getString(cursor.getColumnIndex("sp_SportType")).equals("420")) {
                        OnlyOne = true;
                    }
                }

            }

            cursor.close();
        }

        return list;
    }

    /**
     * Matches on the exact full sp_RecordTime and on auto-measured rows only. Every auto row with
     * that time gets the same server id and flag.
     */
    public void updateJsonSportRecord(String RecordTime, String ServerID, String Flag) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("sp_ServerId", ServerID);
            values.put("sp_UpdateFlag", Flag);

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_RecordTime = ? AND sp_automeasure = 'Y'",
                    new String[]{RecordTime});
        }
    }

    /**
     * The row is found by sp_SportRecordId, and every other column is overwritten with what the
     * getters return. A null image getter therefore replaces the stored picture with NULL. If no
     * row has the id, nothing is written and no row is inserted.
     */
    public void updateSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("sp_User", sportRecord.getUserId());
            values.put("sp_SportType", sportRecord.getSportType());
            values.put("sp_SportTypeName", sportRecord.getSportTypeName());
            values.put("sp_TextRemark", sportRecord.getTextRemark());
            values.put("sp_Calorie", sportRecord.getCalorie());
            values.put("sp_RunMinutes", sportRecord.getRunMinutes());
            values.put("sp_RecordTime", sportRecord.getRecordTime());
            values.put("sp_distance", sportRecord.getdistance());
            values.put("sp_footsteps", sportRecord.getfootsteps());
            values.put("sp_automeasure", sportRecord.getautomeasure());
            values.put("sp_Img1", sportRecord.getBtImg1());
            values.put("sp_Img2", sportRecord.getBtImg2());
            values.put("sp_Img3", sportRecord.getBtImg3());
            values.put("sp_Img4", sportRecord.getBtImg4());
            values.put("sp_Img5", sportRecord.getBtImg5());
            values.put("sp_Img6", sportRecord.getBtImg6());
            values.put("sp_Img7", sportRecord.getBtImg7());
            values.put("sp_Img8", sportRecord.getBtImg8());
            values.put("sp_Img9", sportRecord.getBtImg9());
            values.put("sp_ServerId", sportRecord.getServerId());
            values.put("sp_UpdateFlag", sportRecord.getUpdateFlag());

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_SportRecordId = ?",
                    new String[]{String.valueOf(sportRecord.getSportRecordId())}
            );
        }
    }

    /**
     * This is keyed by user, calendar day, auto-measure 'Y' and type name rather than by id, so it
     * rewrites every auto row sharing those values. sp_ServerId is not written, so an existing
     * server id survives.
     */
    public void updateAutoSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("sp_User", sportRecord.getUserId());
            values.put("sp_SportType", sportRecord.getSportType());
            values.put("sp_SportTypeName", sportRecord.getSportTypeName());
            values.put("sp_TextRemark", sportRecord.getTextRemark());
            values.put("sp_Calorie", sportRecord.getCalorie());
            values.put("sp_RunMinutes", sportRecord.getRunMinutes());
            values.put("sp_RecordTime", sportRecord.getRecordTime());
            values.put("sp_distance", sportRecord.getdistance());
            values.put("sp_footsteps", sportRecord.getfootsteps());
            values.put("sp_automeasure", sportRecord.getautomeasure());
            values.put("sp_Img1", sportRecord.getBtImg1());
            values.put("sp_Img2", sportRecord.getBtImg2());
            values.put("sp_Img3", sportRecord.getBtImg3());
            values.put("sp_Img4", sportRecord.getBtImg4());
            values.put("sp_Img5", sportRecord.getBtImg5());
            values.put("sp_Img6", sportRecord.getBtImg6());
            values.put("sp_Img7", sportRecord.getBtImg7());
            values.put("sp_Img8", sportRecord.getBtImg8());
            values.put("sp_Img9", sportRecord.getBtImg9());
            values.put("sp_UpdateFlag", sportRecord.getUpdateFlag());

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_User = ? AND SUBSTR (sp_RecordTime,1,10) = ? AND sp_automeasure = 'Y' "
                            + " AND sp_SportTypeName=?",
                    new String[]{String.valueOf(sportRecord.getUserId()), sportRecord.getRecordTime().substring(0, 10), sportRecord.getSportTypeName()}
            );
        }
    }

    public void deleteSportRecord(SportRecord sportRecord) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete(
                    "sp_SportRecord",
                    "sp_SportRecordId = ?",
                    new String[]{String.valueOf(sportRecord.getSportRecordId())}
            );
        }
    }

    /**
     * The nine pictures are fetched three per query, which keeps the blob data held by a single
     * cursor row smaller. The id must exist, because the blobs are read from the first row without
     * checking that one was found.
     */
    public byte[][] getSportPicturesBySportRecordIdPart1(int sportRecoredId) {
        byte[][] img = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_Img1, sp_Img2, sp_Img3 " +
                            "FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ? ",
                    new String[]{String.valueOf(sportRecoredId)}
            );

            cursor.moveToFirst();

            img[0] = cursor.getBlob(cursor.getColumnIndex("sp_Img1"));
            img[1] = cursor.getBlob(cursor.getColumnIndex("sp_Img2"));
            img[2] = cursor.getBlob(cursor.getColumnIndex("sp_Img3"));

            cursor.close();
        }
        return img;
    }

    public byte[][] getSportPicturesBySportRecordIdPart2(int sportRecoredId) {
        byte[][] img = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_Img4, sp_Img5, sp_Img6 " +
                            "FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ? ",
                    new String[]{String.valueOf(sportRecoredId)}
            );

            cursor.moveToFirst();

            img[0] = cursor.getBlob(cursor.getColumnIndex("sp_Img4"));
            img[1] = cursor.getBlob(cursor.getColumnIndex("sp_Img5"));
            img[2] = cursor.getBlob(cursor.getColumnIndex("sp_Img6"));

            cursor.close();
        }
        return img;
    }

    public byte[][] getSportPicturesBySportRecordIdPart3(int sportRecoredId) {
        byte[][] img = new byte[3][];

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT sp_SportRecordId, sp_Img7, sp_Img8, sp_Img9 " +
                            "FROM sp_SportRecord " +
                            "WHERE sp_SportRecordId = ? ",
                    new String[]{String.valueOf(sportRecoredId)}
            );

            cursor.moveToFirst();

            img[0] = cursor.getBlob(cursor.getColumnIndex("sp_Img7"));
            img[1] = cursor.getBlob(cursor.getColumnIndex("sp_Img8"));
            img[2] = cursor.getBlob(cursor.getColumnIndex("sp_Img9"));

            cursor.close();
        }
        return img;
    }

    /**
     * True when any row of any user has a sport type inside one of the four ranges. The ranges
     * must stay the same as the ones in getBiofitCalorie_Week. Any exception is logged, and the
     * method then reports false.
     */
    public boolean hasBioFitData() {
        boolean result = false;

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = null;
            try {
                // The bounds are bound as strings. With four-digit codes, text order and numeric
                // order agree, so a three-digit type such as 420 never falls inside these ranges.
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"sp_SportType"},
                        "(sp_SportType >= ? AND sp_SportType <= ?) OR " +
                                "(sp_SportType >= ? AND sp_SportType <= ?) OR " +
                                "(sp_SportType >= ? AND sp_SportType <= ?) OR " +
                                "(sp_SportType >= ? AND sp_SportType <= ?)",
                        new String[]{"2027", "2034", "2115", "2123", "2134", "2145", "2157", "2168"}, null, null, null
                );

                if (cursor.getCount() > 0) {
                    result = true;
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "hsaBioFitData error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return result;

    }

    /**
     * Every row carrying this server id is updated. A ServerId of 0 matches every row that has not
     * yet received a server id.
     */
    public void updateSportTextRemark(String sportTextRemark, int ServerId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("sp_TextRemark", sportTextRemark);

            db.update(
                    "sp_SportRecord",
                    values,
                    "sp_ServerId=" + ServerId, null);
        }
    }

    /**
     * Both date bounds are inclusive and are compared as text against the yyyy/MM/dd prefix. There
     * is no user filter. Each returned record carries only the sport type and calorie.
     */
    public List<SportRecord> getBiofitCalorie_Week(String dateBegin, String dateEnd) {
        List<SportRecord> list = new ArrayList<SportRecord>();

        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM sp_SportRecord "
                            + "WHERE "
                            + "SUBSTR(sp_RecordTime,1,10) >= ? AND SUBSTR(sp_RecordTime,1,10) <= ? "
                            + "AND "
                            + "((sp_SportType >= ? AND sp_SportType <= ?) OR "
                            + "(sp_SportType >= ? AND sp_SportType <= ?) OR "
                            + "(sp_SportType >= ? AND sp_SportType <= ?) OR "
                            + "(sp_SportType >= ? AND sp_SportType <= ?))",
                    new String[]{dateBegin, dateEnd, "2027", "2034", "2115", "2123", "2134", "2145", "2157", "2168"}
            );

            if (cursor.getCount() > 0) {
                int count = cursor.getCount();

                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);

                    list.add(new SportRecord(
                            cursor.getString(cursor.getColumnIndex("sp_SportType")),
                            cursor.getFloat(cursor.getColumnIndex("sp_Calorie"))
                    ));
                }
            }

            cursor.close();
        }
        return list;
    }

    /**
     * With notAuto "Y", the user's auto-measured rows that still need uploading are returned
     * oldest first, and record is ignored. Otherwise the manual rows are returned newest first. If
     * record is non-null it occupies index 0 and the rows shift up by one. For example, 3 rows
     * plus a record give an array of 4: the record at [0] and the rows at [1] to [3].
     */
    public SportRecord[] getNotUploadSportRecordByUserId(int userId, SportRecord record, String notAuto) {
        SportRecord[] sportRecords;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = null;

            boolean needLastOne = true;
            if (notAuto.equals("Y")) {
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"*"},
                        "sp_User = ? AND sp_automeasure = ? AND ( sp_ServerId = 0 OR " +
                                "sp_UpdateFlag = 1 ) ORDER BY sp_RecordTime ASC",
                        new String[]{String.valueOf(userId), notAuto}, null, null, null
                );
                needLastOne = false;

            } else {
                // A row whose sp_automeasure is NULL fails "!= 'Y'" under SQL rules, so such rows
                // are returned by neither branch.
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"*"},
                        "sp_User = ? AND sp_automeasure != ? AND ( sp_ServerId = 0 OR " +
                                "sp_UpdateFlag = 1 ) ORDER BY sp_RecordTime DESC",
                        new String[]{String.valueOf(userId), "Y"}, null, null, null
                );
            }
            int count = cursor.getCount();

            if (notAuto.equals("Y")) {
                sportRecords = new SportRecord[count];
            } else {
                if (record == null) {
                    needLastOne = false;
                }
                sportRecords = new SportRecord[needLastOne ? count + 1 : count];
            }

            if (needLastOne) {
                sportRecords[0] = record;
            } // 以上把計步器的最新一筆加入到資料裡

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                // The user id comes from the parameter, not the column. The row id is set
                // afterwards because this constructor takes none.
                SportRecord tmpRecord = new SportRecord(
                        userId,
                        cursor.getString(cursor.getColumnIndex("sp_SportType")),
                        cursor.getString(cursor.getColumnIndex("sp_SportTypeName")),
                        cursor.getString(cursor.getColumnIndex("sp_TextRemark")),
                        cursor.getFloat(cursor.getColumnIndex("sp_Calorie")),
                        cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")),
                        cursor.getString(cursor.getColumnIndex("sp_RecordTime")),
                        cursor.getString(cursor.getColumnIndex("sp_distance")),
                        cursor.getInt(cursor.getColumnIndex("sp_footsteps")),
                        cursor.getString(cursor.getColumnIndex("sp_automeasure")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        cursor.getInt(cursor.getColumnIndex("sp_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                );
                tmpRecord.setSportRecordId(cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")));

                if (needLastOne) {
                    sportRecords[i + 1] = tmpRecord;
                } else {
                    sportRecords[i] = tmpRecord;
                }
            }

            cursor.close();
        }

        return sportRecords;
    }

    /**
     * Counts auto and manual rows together. The total can exceed the length of either array from
     * getNotUploadSportRecordByUserId, and it never includes the extra record.
     */
    public int getNotUploadSportRecordCountByUserId(int userId) {
        int count = 0;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(
                    "sp_SportRecord",
                    new String[]{"*"},
                    "sp_User = ? AND ( sp_ServerId = 0 OR sp_UpdateFlag = 1 ) ORDER BY sp_RecordTime DESC",
                    new String[]{String.valueOf(userId)}, null, null, null
            );
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public SportRecord[] getSportAutoRecordInTimeIntervalByUserId(int userId, String dateStart, String dateEnd) {
        SportRecord[] record;
        synchronized ("DB_LOCK") {

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor;

            // The alias keeps the column name sp_footsteps, so the same getColumnIndex lookup
            // works for both queries. With max() as the only aggregate, SQLite takes sp_RecordTime
            // from the row holding that maximum.
            String[] column =
                    {"max(sp_footsteps) as sp_footsteps", "sp_RecordTime"};

            // For a single day, every auto row of that day is returned in time order. For a longer
            // span, one row per day is returned.
            if (dateStart.equals(dateEnd)) {
                cursor = db.query(
                        "sp_SportRecord",
                        new String[]{"sp_footsteps", "sp_RecordTime"},
                        "sp_User = ? AND SUBSTR (sp_RecordTime,1,10) >= ? AND SUBSTR (" +
                                "sp_RecordTime,1,10) <= ? AND sp_automeasure = 'Y' ",
                        new String[]{String.valueOf(userId), dateStart, dateEnd}, null, null,
                        "sp_RecordTime ASC");

            } else {
                // one row per day, holding the day's highest step count
                cursor = db.query(
                        "sp_SportRecord",
                        column,
                        "sp_User = ? AND SUBSTR (sp_RecordTime,1,10) >= ? AND SUBSTR (" +
                                "sp_RecordTime,1,10) <= ? AND sp_automeasure = 'Y' " + " Group BY SUBSTR (" +
                                "sp_RecordTime,1,10)",
                        new String[]{String.valueOf(userId), dateStart, dateEnd}, null, null,
                        "sp_RecordTime ASC");
            }

            int count = cursor.getCount();

            record = new SportRecord[count];

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                int sumFootStep = cursor.getInt(cursor.getColumnIndex("sp_footsteps"));
                Log.i("SportAuto", "sumFoodStep=" + sumFootStep);

                String sportRecoredTime = cursor.getString(cursor.getColumnIndex("sp_RecordTime"));
                Log.i("SportAuto", "sportRecoredTime=" + sportRecoredTime);

                // Only the record time and step count are filled in. The ids are 0 and the
                // remaining fields are null or zero.
                SportRecord tmpRecord = new SportRecord(
                        0, null, null, null, 0.0F, 0, sportRecoredTime, null, sumFootStep,
                        null, null, null, null, null, null, null, null, null, null, 0, 0);

                record[i] = tmpRecord;
            }

            cursor.close();
        }
        return record;

    }

    /**
     * Returns the user's auto-measured rows, newest first. A bound is applied only when its string
     * has at least 10 characters; a shorter one leaves that side of the range open, and when both
     * are short every auto row of the user is returned.
     */
    public SportRecord[] getAutoSportDataInTimeIntervalByUserId(int userId, String dateStart, String dateEnd) {

        SportRecord[] record;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            StringBuilder SB = new StringBuilder();
            List<String> args = new ArrayList<String>();

            SB.append("sp_User = '" + userId + "'");
            if (dateStart.length() >= 10) {
                SB.append(" AND SUBSTR (sp_RecordTime, 1, 10) >= ?");
                args.add(dateStart);
            }
            if (dateEnd.length() >= 10) {
                SB.append(" AND SUBSTR (sp_RecordTime, 1, 10) <= ?");
                args.add(dateEnd);
            }

            SB.append(" AND sp_automeasure = 'Y' ORDER BY sp_RecordTime DESC");

            // The selection arguments are passed as null when no date bound was added, because the
            // selection then has no placeholders to fill.
            Cursor cursor = db.query(
                    "sp_SportRecord",
                    new String[]{"*"},
                    SB.toString(),
                    args.isEmpty() ? null : args.toArray(new String[0]), null, null, null
            );

            int count = cursor.getCount();

            record = new SportRecord[count];

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                SportRecord tmpRecord = new SportRecord(
                        userId,
                        cursor.getString(cursor.getColumnIndex("sp_SportType")),
                        cursor.getString(cursor.getColumnIndex("sp_SportTypeName")),
                        cursor.getString(cursor.getColumnIndex("sp_TextRemark")),
                        cursor.getFloat(cursor.getColumnIndex("sp_Calorie")),
                        cursor.getInt(cursor.getColumnIndex("sp_RunMinutes")),
                        cursor.getString(cursor.getColumnIndex("sp_RecordTime")),
                        cursor.getString(cursor.getColumnIndex("sp_distance")),
                        cursor.getInt(cursor.getColumnIndex("sp_footsteps")),
                        cursor.getString(cursor.getColumnIndex("sp_automeasure")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        cursor.getInt(cursor.getColumnIndex("sp_ServerId")),
                        cursor.getInt(cursor.getColumnIndex("sp_UpdateFlag"))
                );
                tmpRecord.setSportRecordId(cursor.getInt(cursor.getColumnIndex("sp_SportRecordId")));

                record[i] = tmpRecord;
            }

            cursor.close();

        }
        return record;
    }

}
