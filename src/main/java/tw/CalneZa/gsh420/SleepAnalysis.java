package tw.CalneZa.gsh420;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.entity.GSH420SleepDataInfo;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;

/**
 * Stages the GSH420 nights that are not analysed yet. The band reports when the user fell asleep
 * and got up (sleepResultRecordTimeTemp, status 1); the hourly raw activity rows (A5SleepTemp, 12
 * five-minute values per hour, "FF"/"FE" where the band recorded nothing) fill the night in: a
 * value up to 2 is deep sleep, up to 20 light sleep, above that awake; a missing value counts as
 * light. The night is saved as a sleep record with the same level curve as the GSH417 analysis
 * ("5" start and awake, "3" light, "0" deep) and marked analysed (status 0).
 */
public class SleepAnalysis {
    private static final String TAG = "SleepAnalysis";
    private static final int DEEP_MAX = 2;
    private static final int LIGHT_MAX = 20;
    private static final long SLOT_SECONDS = 300;

    private final DatabaseHelper dbHelper;
    private final UserInfo userInfo;

    public SleepAnalysis(DatabaseHelper dbHelper, UserInfo userInfo) {
        this.dbHelper = dbHelper;
        this.userInfo = userInfo;
    }

    /**
     * Analyses every pending night, then runs onDone.
     */
    public void AnalysisSleep(Runnable onDone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        ArrayList<GSH420SleepDataInfo> nights = dbHelper.getSleepResultRecordTime(userInfo.getUserId(), 1);
        for (GSH420SleepDataInfo night : nights) {
            try {
                long begin = dateFormat.parse(night.getBeginTime()).getTime() / 1000;
                long end = dateFormat.parse(night.getEndTime()).getTime() / 1000;
                if (end > begin) {
                    analyzeNight(begin, end, dateFormat);
                }
                dbHelper.updateSleepResultRecordStatus(night.getId(), 0);
            } catch (ParseException | NullPointerException e) {
                Log.w(TAG, "bad sleep time " + night, e);
            }
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    private void analyzeNight(long begin, long end, SimpleDateFormat dateFormat) {
        // Raw rows are stamped at 04:59 past their hour, so the hour holding the start is found by
        // widening the range by one hour.
        ArrayList<GSH420SleepDataInfo> hours = dbHelper.getSleepRawData(String.valueOf(begin - 3600), String.valueOf(end + 3600));
        JSONArray curve = new JSONArray();
        long light = 0, deep = 0, awake = 0;
        try {
            curve.put(point(dateFormat, begin, "5"));
            for (long t = begin; t < end; t += SLOT_SECONDS) {
                int value = valueAt(hours, t);
                String level;
                if (value < 0 || (value > DEEP_MAX && value <= LIGHT_MAX)) {
                    light += SLOT_SECONDS / 60;
                    level = "3";
                } else if (value <= DEEP_MAX) {
                    deep += SLOT_SECONDS / 60;
                    level = "0";
                } else {
                    awake += SLOT_SECONDS / 60;
                    level = "5";
                }
                curve.put(point(dateFormat, Math.min(t + SLOT_SECONDS, end), level));
            }
        } catch (JSONException e) {
            Log.w(TAG, "sleep curve", e);
        }
        dbHelper.addOrUpdateSleepRecord(userInfo.getUserId(), dateFormat.format(new Date(begin * 1000)),
                dateFormat.format(new Date(end * 1000)), light, deep, awake, curve.toString());
    }

    private static JSONObject point(SimpleDateFormat dateFormat, long utc, String level) throws JSONException {
        JSONObject point = new JSONObject();
        point.put("sleepTime", dateFormat.format(new Date(utc * 1000)));
        point.put("sleepLevel", level);
        return point;
    }

    /**
     * The raw value of the five-minute slot holding the time, or -1 when no row covers it or the
     * band recorded nothing.
     */
    private static int valueAt(ArrayList<GSH420SleepDataInfo> hours, long utc) {
        for (GSH420SleepDataInfo hour : hours) {
            long hourStart;
            try {
                hourStart = Long.parseLong(hour.getSleepUTC()) - (4 * 60 + 59);
            } catch (NumberFormatException e) {
                continue;
            }
            String array = hour.getSleepArray();
            int slot = (int) ((utc - hourStart) / SLOT_SECONDS);
            if (utc >= hourStart && slot < 12 && array != null && array.length() >= 2 * slot + 2) {
                String hex = array.substring(2 * slot, 2 * slot + 2);
                if (hex.equalsIgnoreCase("FF") || hex.equalsIgnoreCase("FE")) {
                    return -1;
                }
                return Integer.parseInt(hex, 16);
            }
        }
        return -1;
    }
}
