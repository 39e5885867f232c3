// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yc.pedometer.info.SleepTimeInfo;
import com.yc.pedometer.info.StepInfo;
import com.yc.pedometer.info.StepOneDayAllInfo;
import com.yc.pedometer.info.StepOneHourInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's own store of what the band synced: day totals, hourly steps and nights, by calendar
 * day "yyyyMMdd".
 */
public class UTESQLOperate extends SQLiteOpenHelper {
    private static UTESQLOperate instance;

    private UTESQLOperate(Context context) {
        super(context, "yc_pedometer.db", null, 1);
    }

    public static synchronized UTESQLOperate getInstance(Context context) {
        if (instance == null) {
            instance = new UTESQLOperate(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE step_day (calendar TEXT PRIMARY KEY, step INTEGER, distance REAL, calories REAL)");
        db.execSQL("CREATE TABLE step_hour (calendar TEXT, time INTEGER, step INTEGER, PRIMARY KEY (calendar, time))");
        db.execSQL("CREATE TABLE sleep (calendar TEXT PRIMARY KEY, begin_time INTEGER, end_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void saveStepDay(String calendar, int step, float distance, float calories) {
        ContentValues values = new ContentValues();
        values.put("calendar", calendar);
        values.put("step", step);
        values.put("distance", distance);
        values.put("calories", calories);
        getWritableDatabase().insertWithOnConflict("step_day", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void saveStepHour(String calendar, int time, int step) {
        ContentValues values = new ContentValues();
        values.put("calendar", calendar);
        values.put("time", time);
        values.put("step", step);
        getWritableDatabase().insertWithOnConflict("step_hour", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void saveSleep(String calendar, SleepTimeInfo info) {
        ContentValues values = new ContentValues();
        values.put("calendar", calendar);
        values.put("begin_time", info.getBeginTime());
        values.put("end_time", info.getEndTime());
        getWritableDatabase().insertWithOnConflict("sleep", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The day's totals, or null when the band sent none for it. */
    public StepInfo queryStepInfo(String calendar) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT step, distance, calories FROM step_day WHERE calendar = ?", new String[]{calendar})) {
            return c.moveToFirst() ? new StepInfo(c.getInt(0), c.getFloat(1), c.getFloat(2)) : null;
        }
    }

    /** Every day synced, oldest first, each with its hours. */
    public List<StepOneDayAllInfo> queryRunWalkAllDay() {
        return queryDays("SELECT calendar, step, distance, calories FROM step_day ORDER BY calendar", null);
    }

    /** One day with its hours, or null. */
    StepOneDayAllInfo queryStepOneDay(String calendar) {
        List<StepOneDayAllInfo> days = queryDays("SELECT calendar, step, distance, calories FROM step_day WHERE calendar = ?", new String[]{calendar});
        return days.isEmpty() ? null : days.get(0);
    }

    private List<StepOneDayAllInfo> queryDays(String sql, String[] args) {
        List<StepOneDayAllInfo> days = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ArrayList<StepOneHourInfo> hours = new ArrayList<>();
                try (Cursor h = db.rawQuery("SELECT time, step FROM step_hour WHERE calendar = ? ORDER BY time", new String[]{c.getString(0)})) {
                    while (h.moveToNext()) {
                        hours.add(new StepOneHourInfo(h.getInt(0), h.getInt(1)));
                    }
                }
                days.add(new StepOneDayAllInfo(c.getString(0), c.getInt(1), c.getFloat(2), c.getFloat(3), hours));
            }
        }
        return days;
    }

    /** The night that ended on the day, or null. */
    public SleepTimeInfo querySleepInfo(String calendar) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT begin_time, end_time FROM sleep WHERE calendar = ?", new String[]{calendar})) {
            return c.moveToFirst() ? new SleepTimeInfo(c.getInt(0), c.getInt(1)) : null;
        }
    }

    public boolean isDeleteAllSQLTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("step_day", null, null);
        db.delete("step_hour", null, null);
        db.delete("sleep", null, null);
        return true;
    }
}
