/*
 * Turns a user's stored raw sleep samples into analysed sleep records. analyzeSleepRecord reads
 * the records flagged 1 from DatabaseHelper and opens a session at the first 5-minute sample at or
 * after 18:00 local time. It appends later records to that session, filling time gaps with "FF"
 * pairs. The session closes once it runs past 12:00 after more than 12 hours, or once the next
 * record starts past a 17:59:59 cutoff; each session that closes or reaches the present goes to
 * LSSleepAnalyze. Non-empty results become a JSON timeline of sleep levels with light, deep and
 * awake totals and are stored through addOrUpdateSleepRecord. Throughout, sleepArray holds two
 * characters per 5-minute sample, so a length L spans L * 150 seconds.
 */
package tw.CalneZa.gsh417;

import android.util.Log;

import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyze;
import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyzeConfig;
import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyzeResult;
import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyzeVersion;
import com.calrovia.lssleepanalyze_ndk.LSSleepStatusData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.CalneZa.CalneZaModel;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;

public class SleepAnalysisGSH417 {

    private static final String TAG = "SleepAnalysisGSH417";

    //variables
    private final DatabaseHelper dbHelper;
    /**
     * Its user id selects which records are read and which user the saved records belong to.
     */
    private final UserInfo userInfo;

    public SleepAnalysisGSH417(DatabaseHelper dbHelper, UserInfo userInfo) {
        this.dbHelper = dbHelper;
        this.userInfo = userInfo;

    }

    /**
     * Returns 3 without touching the database when the newest record's last sample started more
     * than 10 minutes ago. It returns 1 when at least one analysis run returned results, and 2
     * otherwise, including when no records come back. sbe picks the algorithm: only M2 gets V3
     * with a config whose HR switch follows isHR, while null or any other model uses V1 without a
     * config.
     */
    public int analyzeSleepRecord(CalneZaModel.CalneZaEnum sbe, boolean isHR) {

        int userId = userInfo.getUserId();
        String isAnalyzed = "1"; //not analyzed
        // Fetches the user's records still carrying flag 1, and closed sessions are later passed
        // on with "2". The merge steps below treat neighbouring array entries as neighbouring in
        // time.
        A5SleepRecord[] sleepRawRecords = dbHelper.getA5SleepRecordTemp(userId, Integer.parseInt(isAnalyzed));
        Log.d(TAG, "Not Analyzed sleep length=" + sleepRawRecords.length);

        // ----- get local timezone offset
        GregorianCalendar cal = new GregorianCalendar();
        // This is the current offset in seconds, including DST. A +5:30 zone gives 19800.
        int mGMTOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 1000;
        Log.d(TAG, "mGMTOffset=" + mGMTOffset);

        // Set correct time zone format.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(tz);

        // Checked once before the loop, so analysis runs only while the newest record is current;
        // an empty set skips this and ends up returning 2.
        if (sleepRawRecords.length > 0 && !checkLastSleepRawDataIsNow(sleepRawRecords[sleepRawRecords.length - 1])) {
            return 3;
        }

        //variables merge sleep data
        String headSleepUTC = "0";
        // strSleepId is a comma-prefixed list of every record id seen since the last close, such
        // as ",4,5,6", and is handed whole to the flag update.
        String strSleepId = "";
        String sleepArray = "";

        //variables for LSSleepAnalyze
        ArrayList<LSSleepAnalyzeResult> result = null;

        // Becomes true when checkNextSleepDataDoNotMerge finds the next record starting past the
        // cutoff, and a true value closes the session.
        boolean isSleepRawdataMerge = false;
        boolean isSleepRawdataAvailable = false;

        boolean isAnalyzeSuccess = false;

        boolean isOverWakeupTime = false;
        boolean isLastSleepRecordNow = false;

        // Counts analysis runs with non-empty results across all sessions, which alone decides
        // between returning 1 and 2.
        int analyzeResultCount = 0;

        for (int i = 0; i < sleepRawRecords.length; i++) {

            A5SleepRecord record = sleepRawRecords[i];
            Log.d(TAG, "SleepId=" + record.getSleepId() + " ServerId=" + record.getServerId() + " UTC=" + record.getSleepUTC() + "(" + dateFormat.format(new Date(Long.parseLong(record.getSleepUTC()) * 1000)) + ") Array=" + record.getSleepArray());

            A5SleepRecord searchRecord = new A5SleepRecord();
            // With no session open, each record is searched for a sample at 18:00 or later. Its id
            // joins strSleepId even when none is found, so skipped records are flagged together
            // with the next session that closes.
            if (!isSleepRawdataAvailable) {
                searchRecord = searchSleepStartTime(18, record);

                strSleepId = strSleepId + "," + String.valueOf(record.getSleepId());
                if (searchRecord.getSleepUTC() != null) {
                    Log.d(TAG, "Search StartSleepTime Success strSleepId=" + strSleepId);

                    headSleepUTC = searchRecord.getSleepUTC();
                    sleepArray = searchRecord.getSleepArray();

                    isSleepRawdataAvailable = true;
                    isSleepRawdataMerge = false;
                } else {
                    Log.d(TAG, "Search StartSleepTime fail strSleepId=" + strSleepId);
                }
            }

            if (isSleepRawdataAvailable) {
                // A UTC on searchRecord means this record just opened the session and its trimmed
                // samples are already in sleepArray; otherwise the record is appended.
                if (searchRecord.getSleepUTC() == null) {
                    // The wake-up test runs on the combined samples before the record is cut at
                    // 12:00, so a record that crosses noon closes the session on this pass.
                    isOverWakeupTime = overWakeUpTime(12, headSleepUTC, sleepArray + record.getSleepArray());

                    String newSleepArray = deleteOverWakeUpTimeSleepRawData(12, record.getSleepUTC(), record.getSleepArray());
                    // An empty result means the window did not qualify; that and an unchanged
                    // result both leave the record's samples as they are.
                    if (!record.getSleepArray().equals(newSleepArray) && !newSleepArray.equals("")) {
                        record.setSleepArray(newSleepArray);
                    }

                    // mergeSleepRawData drops a record that overlaps the session, but its id is
                    // still added below and so it is flagged when the session closes.
                    sleepArray = mergeSleepRawData(headSleepUTC, sleepArray, record);
                    strSleepId = strSleepId + "," + String.valueOf(record.getSleepId());
                    Log.d(TAG, "Merge sleep raw data strSleepId=" + strSleepId);
                } else {
                    // When this record opened the session, only its own trimmed samples are
                    // tested.
                    isOverWakeupTime = overWakeUpTime(12, headSleepUTC, sleepArray);
                }
                isLastSleepRecordNow = checkLastSleepRawDataIsNow(record);

                // The last record has no successor, so the flag keeps its value from the previous
                // step, which is false because a true value would have closed the session there.
                if (i < (sleepRawRecords.length - 1)) {
                    isSleepRawdataMerge = checkNextSleepDataDoNotMerge(record, sleepRawRecords[i + 1]);
                }

                if (isSleepRawdataMerge) {
                    // Before the closing analysis, the session is padded with "FF" pairs up to
                    // 12:00 when its end falls between 00:00 and 11:59.
                    sleepArray = mergeFFtoFull(headSleepUTC, sleepArray);
                }

                // A current record triggers analysis without closing the session, so its records
                // are not flagged here and its results are saved only by the final block.
                if (isOverWakeupTime || isLastSleepRecordNow || isSleepRawdataMerge) {
                    //---- CalroVia Analyze

                    //set sleep algorithm version by band model
                    LSSleepAnalyzeVersion version = LSSleepAnalyzeVersion.LSSleepAnalyzeVersion_V1;
                    LSSleepAnalyzeConfig config = null;
                    if (sbe != null) {
                        if (sbe == CalneZaModel.CalneZaEnum.M2) {
                            version = LSSleepAnalyzeVersion.LSSleepAnalyzeVersion_V3;  //M2

                            //the config just for M2
                            config = new LSSleepAnalyzeConfig();
                            config.setEnableHR(isHR);
                            config.setEnableMulti(false);
                            config.setEnableNap(false);
                        }
                    }
                    ArrayList<LSSleepAnalyzeResult> analyzeResult;

                    Log.d(TAG, "headSleepUTC=" + headSleepUTC + "(" + dateFormat.format(new Date(Long.parseLong(headSleepUTC) * 1000)) + ") sleepArray=" + sleepArray);
                    if (config == null) {
                        // 300 is the sample interval in seconds. The offset is already in
                        // seconds.
                        analyzeResult = LSSleepAnalyze.dataAnalysis(sleepArray, Long.parseLong(headSleepUTC), 300, mGMTOffset, version);
                    } else {
                        analyzeResult = LSSleepAnalyze.dataAnalysis(sleepArray, Long.parseLong(headSleepUTC), 300, mGMTOffset, config, version);
                    }

                    // keep the previous result when the analysis finds nothing
                    if (analyzeResult.size() > 0) {
                        // result is read only while isAnalyzeSuccess is true, which is set here
                        // and cleared on every close, so a save never uses an earlier session's
                        // output.
                        result = analyzeResult;
                        for (LSSleepAnalyzeResult r : result) {
                            Log.d(TAG, "SleepAnalyze Analyze Success  SleepTime:" + r.sleepTimeUTC + "(" + dateFormat.format(new Date(r.sleepTimeUTC * 1000)) + ") GetupTime:" + r.getupTimeUTC + "(" + dateFormat.format(new Date(r.getupTimeUTC * 1000)) + ")");
                        }
                        analyzeResultCount++;
                        isAnalyzeSuccess = true;
                    } else {
                        Log.d(TAG, "SleepAnalyze Analyze Fail");
                    }
                }

                if (isOverWakeupTime || isSleepRawdataMerge) {

                    // Flagging happens whether or not analysis succeeded, so a session that
                    // produced nothing is still passed on with "2".
                    dbHelper.updateOrDeleteA5SleepRecordTemp(strSleepId, "2");
                    Log.d(TAG, "UploadFlag = 2" + " sleepId=" + strSleepId);

                    if (isAnalyzeSuccess) {

                        if (result.size() > 0) {
                            saveAnalyzeResultSleepRecord(result);

                            for (LSSleepAnalyzeResult r : result) {
                                Log.d(TAG, "Save SleepRecord  SleepTime:" + r.sleepTimeUTC + "(" + dateFormat.format(new Date(r.sleepTimeUTC * 1000)) + ") GetupTime:" + r.getupTimeUTC + "(" + dateFormat.format(new Date(r.getupTimeUTC * 1000)) + ")");
                            }
                        }

                        // Clearing the session makes the next record start a fresh search for an
                        // 18:00 start.
                        headSleepUTC = "";
                        strSleepId = "";
                        sleepArray = "";
                        isSleepRawdataMerge = false;
                        isSleepRawdataAvailable = false;
                        isAnalyzeSuccess = false;
                    } else {
                        headSleepUTC = "";
                        strSleepId = "";
                        sleepArray = "";
                        isSleepRawdataMerge = false;
                        isSleepRawdataAvailable = false;
                    }
                    // A current-record trigger without a close leaves these flags as set, and the
                    // final block reads isLastSleepRecordNow.
                    isOverWakeupTime = false;
                    isLastSleepRecordNow = false;
                }

            }
        }

        // A session left open at the end of the loop is saved only if one of its analysis runs
        // succeeded. Its records stay unflagged while its last record is current.
        if (isAnalyzeSuccess) {
            if (!isLastSleepRecordNow) {
                dbHelper.updateOrDeleteA5SleepRecordTemp(strSleepId, "2");
                Log.d(TAG, "UploadFlag = 2" + " sleepId=" + strSleepId);
            }

            if (result.size() > 0) {
                saveAnalyzeResultSleepRecord(result);

                for (LSSleepAnalyzeResult r : result) {
                    Log.d(TAG, "Save SleepRecord  SleepTime:" + r.sleepTimeUTC + "(" + dateFormat.format(new Date(r.sleepTimeUTC * 1000)) + ") GetupTime:" + r.getupTimeUTC + "(" + dateFormat.format(new Date(r.getupTimeUTC * 1000)) + ")");
                }
            }
        }

        Log.d(TAG, "SleepAnalyze AnalyzeResultCount=" + analyzeResultCount + " strSleepId=" + strSleepId);

        int isAnalyzeSuccessInt = (analyzeResultCount > 0) ? 1 : 2;

        return isAnalyzeSuccessInt;
    }

    /**
     * Takes the start of the record's last sample as sleepUTC + (length - 2) * 150 and reports
     * whether it lies no more than 600 seconds before the device clock. Example: sleepUTC 1000
     * with 6 characters gives 1600, which stays current until the clock reads 2200. Arrays of 2 or
     * fewer characters use sleepUTC itself, and a time ahead of the clock also counts as current.
     */
    private boolean checkLastSleepRawDataIsNow(A5SleepRecord previousRecord) {
        long newSleepStartUTC = 0;
        long differUTC = 60 * 10;

        newSleepStartUTC = Long.parseLong(previousRecord.getSleepUTC());
        if (previousRecord.getSleepArray().length() > 2) {
            newSleepStartUTC += (previousRecord.getSleepArray().length() - 2) * 150L;
        }

        Calendar calendar = Calendar.getInstance();
        long NowUTC = calendar.getTimeInMillis() / 1000;

        if ((NowUTC - newSleepStartUTC) <= differUTC) {
            Log.d(TAG, "Success checkLastSleepRecordIsNow lastSleepUTC:" + newSleepStartUTC + " Array:" + previousRecord.getSleepArray() + " NowUTC:" + NowUTC);
            return true;
        } else {
            Log.d(TAG, "Fail checkLastSleepRecordIsNow lastSleepUTC:" + newSleepStartUTC + " Array:" + previousRecord.getSleepArray() + " NowUTC:" + NowUTC);
            return false;
        }
    }

    /**
     * Steps through the samples 5 minutes at a time and returns a record whose UTC and array start
     * at the first sample with a local hour of startHour or later (18 to 23 for 18). Example: a
     * 4-character array starting at 17:55 gives the UTC of 18:00 and the last 2 characters. If no
     * sample qualifies, this method sets no UTC, and the caller takes that as not found; the
     * position past the last sample is never returned.
     */
    private A5SleepRecord searchSleepStartTime(int startHour, A5SleepRecord sleepRecord) {
        A5SleepRecord record = new A5SleepRecord();

        // Set correct time zone format.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(tz);

        String newSleepStartData = sleepRecord.getSleepArray();
        long newSleepStartUTC = Long.parseLong(sleepRecord.getSleepUTC());
        // The hour comes from formatting in the default zone and splitting "yyyy/MM/dd HH:mm:ss"
        // at the space and the colon, giving 0 to 23 in local time.
        int startTime = Integer.parseInt(dateFormat.format(new Date(newSleepStartUTC * 1000)).split(" ")[1].split(":")[0]);

        for (int i = 2; i <= sleepRecord.getSleepArray().length(); i = i + 2) {
            if (startTime >= startHour) {
                record.setSleepUTC(String.valueOf(newSleepStartUTC));
                record.setSleepArray(newSleepStartData);
                return record;
            } else {
                newSleepStartUTC += 5 * 60;
                startTime = Integer.parseInt(dateFormat.format(new Date(newSleepStartUTC * 1000)).split(" ")[1].split(":")[0]);
                newSleepStartData = sleepRecord.getSleepArray().substring(i);
            }
        }

        return record;
    }

    /**
     * Returns true when the time just after the last sample, headSleepUTC + length * 150, falls at
     * wakeupHour or later and the array is longer than wakeupHour * 24 characters, that is, more
     * than wakeupHour hours. With 12, a session from 18:00 with 216 samples ends at 12:00 after 18
     * hours and gives true, while 145 samples end at 06:05 and give false.
     */
    private boolean overWakeUpTime(int wakeupHour, String headSleepUTC, String sleepArray) {

        // Set correct time zone format.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(tz);

        long LastSleepUTC = Long.parseLong(headSleepUTC) + sleepArray.length() * 150;
        int LasthSleepHour = Integer.parseInt(dateFormat.format(new Date(LastSleepUTC * 1000)).split(" ")[1].split(":")[0]);

        if (LasthSleepHour >= wakeupHour && sleepArray.length() > (wakeupHour * 12 * 2)) {
            Log.d(TAG, "Over WakeUpTime success LastUTC=" + LastSleepUTC + " LastHour=" + LasthSleepHour);
            return true;
        } else {
            Log.d(TAG, "Over WakeUpTime fail LastUTC=" + LastSleepUTC + " LastHour=" + LasthSleepHour);
            return false;
        }
    }

    /**
     * Keeps only the samples that start before wakeupHour local time. For a start of 11:50 with
     * samples at 11:50, 11:55, 12:00 and 12:05, it returns the first 4 characters. When the first
     * sample already starts at or after that hour, it keeps samples until that hour is reached
     * again after an earlier hour. If no sample reaches that hour,
     * or the window does not qualify, the whole array or "" comes back.
     */
    private String deleteOverWakeUpTimeSleepRawData(int wakeupHour, String headSleepUTCString, String sleepArray) {

        // Set correct time zone format.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(tz);

        long newSleepStartUTC = Long.parseLong(headSleepUTCString);
        // (length / 2) * 5 minutes equals length * 150 seconds for even lengths; an odd last
        // character is left out.
        long EndSleepUTC = Long.parseLong(headSleepUTCString) + ((sleepArray.length() / 2) * 5) * 60;
        int startTime = Integer.parseInt(dateFormat.format(new Date(newSleepStartUTC * 1000)).split(" ")[1].split(":")[0]);
        int endTime = Integer.parseInt(dateFormat.format(new Date(EndSleepUTC * 1000)).split(" ")[1].split(":")[0]);

        String newSleepArray = "";
        boolean isBeforeWakeup = startTime < wakeupHour;
        // The window qualifies when it starts no later than wakeupHour and ends at or after it, or
        // ends at or after it and is at least wakeupHour hours long. A record from 20:00 to 23:00
        // fails both tests and gets "".
        if ((startTime <= wakeupHour && endTime >= wakeupHour) || (endTime >= wakeupHour && sleepArray.length() >= wakeupHour * 12 * 2)) {
            for (int i = 2; i <= sleepArray.length(); i = i + 2) {
                // isBeforeWakeup notes that some sample so far lay before wakeupHour, so a record
                // starting at 12:30 is cut only once the hour comes back to 12 after midnight.
                if (startTime >= wakeupHour && isBeforeWakeup) {
                    Log.d(TAG, "searchWakeUpTime Success StartHour:" + Integer.valueOf(dateFormat.format(new Date(Long.parseLong(headSleepUTCString) * 1000)).split(" ")[1].split(":")[0]) + " EndHour:" + endTime + " array=" + sleepArray + " newArray=" + newSleepArray);
                    return newSleepArray;
                } else {
                    newSleepStartUTC += 5 * 60;
                    startTime = Integer.parseInt(dateFormat.format(new Date(newSleepStartUTC * 1000)).split(" ")[1].split(":")[0]);
                    isBeforeWakeup = isBeforeWakeup || startTime < wakeupHour;
                    // newSleepArray trails the walk by one step: when the test at i succeeds it
                    // holds the first i - 2 characters, the samples before the one at wakeupHour.
                    newSleepArray = sleepArray.substring(0, i);
                }
            }
        }

        Log.d(TAG, "searchWakeUpTime Fail StartHour:" + Integer.valueOf(dateFormat.format(new Date(Long.parseLong(headSleepUTCString) * 1000)).split(" ")[1].split(":")[0]) + " EndHour:" + endTime);

        return newSleepArray;
    }

    /**
     * Appends the record's samples when it starts exactly where the session ends, headSleepUTC +
     * length * 150. A later start first inserts one "FF" pair per whole 5 minutes of gap, rounded
     * down: a session from 0 with 24 characters ends at 3600, and a record at 4500 gets 3 pairs. A
     * record starting before that end is dropped, and sleepArray comes back unchanged.
     */
    private String mergeSleepRawData(String headSleepUTCString, String sleepArray, A5SleepRecord sleepRecord) {
        long newSleepStartUTC = Long.parseLong(headSleepUTCString) + sleepArray.length() * 150;

        if (Long.parseLong(sleepRecord.getSleepUTC()) > newSleepStartUTC) {
            int differ = (int) (Long.parseLong(sleepRecord.getSleepUTC()) - newSleepStartUTC) / (5 * 60);

            StringBuilder newSleepArray = new StringBuilder(sleepArray);
            for (int i = 0; i < differ; ++i) {
                newSleepArray.append("FF");
            }
            sleepArray = newSleepArray.toString() + sleepRecord.getSleepArray();

            Log.d(TAG, "sleep data insert " + differ + " 0xFF");
        } else if (Long.parseLong(sleepRecord.getSleepUTC()) < newSleepStartUTC) {
            int differ = (int) (newSleepStartUTC - Long.parseLong(sleepRecord.getSleepUTC())) / (5 * 60);
            Log.d(TAG, "duplicate sleep, do not merge diff=" + differ);
        } else if (Long.parseLong(sleepRecord.getSleepUTC()) == newSleepStartUTC) {
            Log.d(TAG, "sleep data merge ok");
            sleepArray = sleepArray + sleepRecord.getSleepArray();
        }

        return sleepArray;
    }

    /**
     * Returns true when sNextRecord starts after a cutoff taken from sRecord's start: 17:59:59 of
     * the same local day if sRecord starts before 18:00, otherwise 17:59:59 of the next day.
     * Example: sRecord at 22:00 and the next at 19:00 the day after give a cutoff 19 h 59 min 59 s
     * away against a 21 h gap, so true. A parse failure gives false.
     */
    private boolean checkNextSleepDataDoNotMerge(A5SleepRecord sRecord, A5SleepRecord sNextRecord) {
        boolean isSleepRawdataMerge = false;

        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(tz);

        long sRecord_utc = Long.parseLong(sRecord.getSleepUTC());
        long sNextRecord_utc = Long.parseLong(sNextRecord.getSleepUTC());

        String date_day = (dateFormat.format(new Date(1000 * sRecord_utc))).split(" ")[0];
        int int_hour = Integer.parseInt((dateFormat.format(new Date(1000 * sRecord_utc))).split(" ")[1].split(":")[0]);

        long minute_utc = 0;
        long heightest_point_utc = 0;
        long plus_utc = 0;
        boolean isParseErrorFlag = false;
        // The 18 here is fixed in the code and agrees with the startHour that analyzeSleepRecord
        // passes to searchSleepStartTime.
        if (int_hour < 18) {

            // -- set measurement boundary.
            // 計測日 17:59:59
            try {
                Date boundaryPoint = dateFormat.parse(date_day + " 17:59:59");
                if (boundaryPoint != null) {
                    heightest_point_utc = (boundaryPoint.getTime()) / 1000;
                    plus_utc = heightest_point_utc - sRecord_utc;
                } else {
                    isParseErrorFlag = true;
                }
            } catch (ParseException e) {
                Log.d(TAG, "checkNextSleepDataDoNotMerge Parse Error");
                isParseErrorFlag = true;
            }

        } else {

            // -- set measurement boundary.
            // 次の日　17:59:59
            try {
                Date boundaryPoint = dateFormat.parse(date_day + " 23:59:59");
                if (boundaryPoint != null) {
                    // 23:59:59 plus 18 hours lands on 17:59:59 of the following day.
                    heightest_point_utc = (boundaryPoint.getTime()) / 1000 + (3600 * 18);
                    plus_utc = heightest_point_utc - sRecord_utc;
                } else {
                    isParseErrorFlag = true;
                }
            } catch (ParseException e) {
                Log.d(TAG, "checkNextSleepDataDoNotMerge Parse Error");
                isParseErrorFlag = true;
            }
        }

        if (!isParseErrorFlag) {

            // minute_utc holds seconds, the gap between the two record starts, and plus_utc the
            // seconds from sRecord's start to the cutoff.
            minute_utc = sNextRecord_utc - sRecord_utc;

            if (minute_utc > plus_utc) {
                isSleepRawdataMerge = true;
            }

            Log.d(TAG, "sRecord utc = " + sRecord_utc + " sNextRecord utc = " + sNextRecord_utc + " 計算後的基準 utc = " + heightest_point_utc + " 相減後的 utc = " + minute_utc + " 差異 utc = " + plus_utc + " result = " + isSleepRawdataMerge);
        }

        return isSleepRawdataMerge;
    }

    /**
     * Pads the session with "FF" pairs, one per 5 minutes, while its end (headSleepUTC + length *
     * 150) falls before 12:00 local time. A session ending at 07:00 gains 60 pairs and then ends
     * at 12:00; one ending at 20:00 comes back unchanged.
     */
    private String mergeFFtoFull(String headSleepUTCString, String sleepArray) {
        // Set correct time zone format.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(tz);

        long EndSleepUTC = Long.parseLong(headSleepUTCString) + sleepArray.length() * 150;
        int endTime = Integer.parseInt(dateFormat.format(new Date(EndSleepUTC * 1000)).split(" ")[1].split(":")[0]);

        StringBuilder newSleepArray = new StringBuilder(sleepArray);
        while (endTime < 12) {
            newSleepArray.append("FF");
            EndSleepUTC += 5 * 60;
            endTime = Integer.parseInt(dateFormat.format(new Date(EndSleepUTC * 1000)).split(" ")[1].split(":")[0]);

            if (endTime >= 12) {
                break;
            }
        }

        return newSleepArray.toString();
    }

    //region save analyze result of sleep record to DB
    private void saveAnalyzeResultSleepRecord(ArrayList<LSSleepAnalyzeResult> result) {
        // Set correct time zone format.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(tz);

        // Each result becomes one stored record: a JSON array of sleepTime and sleepLevel points
        // in local "yyyy/MM/dd HH:mm:ss" time, opening with level "5" at the sleep start, plus
        // totals per state.
        for (LSSleepAnalyzeResult r : result) {

            String dateStart = dateFormat.format(new Date(r.sleepTimeUTC * 1000));
            String dateEnd = dateFormat.format(new Date(r.getupTimeUTC * 1000));
            Log.d(TAG, "awakeCount:" + r.awakeCount);
            Log.d(TAG, "awakeSleepTime:" + r.awakeSleepTime);
            Log.d(TAG, "deepSleepTime:" + r.deepSleepTime);
            Log.d(TAG, "getupTimeUTC:" + r.getupTimeUTC + "(" + dateFormat.format(new Date(r.getupTimeUTC * 1000)) + ")");
            Log.d(TAG, "lightSleepTime:" + r.lightSleepTime);
            Log.d(TAG, "sleepTimeUTC:" + r.sleepTimeUTC + "(" + dateFormat.format(new Date(r.sleepTimeUTC * 1000)) + ")");


            JSONArray jsonArray = new JSONArray();

            // add one point at the sleep start
            JSONObject startjsonObject = new JSONObject();
            try {
                startjsonObject.put("sleepTime", dateStart);
                startjsonObject.put("sleepLevel", "5");
                jsonArray.put(startjsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            //add duration to DB field
            long light = 0, deep = 0, awake = 0;
            // Points depend on the status ordinal. Ordinal 3 gives one level "0" point at the
            // segment end, while 2 gives a level "3" point and 1 a level "5" point every 5
            // minutes. Any other ordinal is handled like 3.
            for (LSSleepStatusData d : r.sleepStatus) {
                Log.d(TAG, "\n\nduration:" + d.duration);
                Log.d(TAG, "startTime:" + d.startTime + "(" + dateFormat.format(new Date(d.startTime * 1000)) + ")");
                Log.d(TAG, "endTime:" + d.endTime + "(" + dateFormat.format(new Date(d.endTime * 1000)) + ")");
                Log.d(TAG, "status:" + d.status);

                // add the sleep status of json
                //Note : D < -- > Deep Sleep
                if (d.status.ordinal() == 3) {
                    deep += d.duration;
                    JSONObject jsonObjectDeep = new JSONObject();
                    try {
                        jsonObjectDeep.put("sleepTime", dateFormat.format(new Date(d.endTime * 1000)));
                        jsonObjectDeep.put("sleepLevel", "0");
                        jsonArray.put(jsonObjectDeep);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //Note : L < -- > Light Sleep
                } else if (d.status.ordinal() == 2) {
                    light += d.duration;
                    // The loop treats duration as minutes: i counts minutes from startTime and i *
                    // 60 turns them into seconds. A 12-minute segment yields points at +5 and +10;
                    // one under 5 minutes yields none, though its duration still joins the total.
                    for (int i = 5; i <= d.duration; i = i + 5) {
                        JSONObject jsonObjectLight = new JSONObject();
                        try {
                            jsonObjectLight.put("sleepTime", dateFormat.format(new Date((d.startTime + i * 60) * 1000)));
                            jsonObjectLight.put("sleepLevel", "3");
                            jsonArray.put(jsonObjectLight);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    //Note : A < -- > Awake
                } else if (d.status.ordinal() == 1) {
                    awake += d.duration;
                    for (int i = 5; i <= d.duration; i = i + 5) {
                        JSONObject jsonObjectAwak = new JSONObject();
                        try {
                            jsonObjectAwak.put("sleepTime", dateFormat.format(new Date((d.startTime + i * 60) * 1000)));
                            jsonObjectAwak.put("sleepLevel", "5");
                            jsonArray.put(jsonObjectAwak);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    deep += d.duration;
                    JSONObject jsonObjectDeep = new JSONObject();
                    try {
                        jsonObjectDeep.put("sleepTime", dateFormat.format(new Date(d.endTime * 1000)));
                        jsonObjectDeep.put("sleepLevel", "0");
                        jsonArray.put(jsonObjectDeep);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            Log.d(TAG, dateStart + " " + dateEnd + " L:" + light + " D:" + deep + " A:" + awake + " " + jsonArray);
            // The totals are plain sums of segment durations, and the JSON array is stored in its
            // string form.
            saveSleepRecordToDB(dateStart, dateEnd, light, deep, awake, jsonArray.toString());

        }
    }

    /**
     * Exceptions from addOrUpdateSleepRecord are caught and printed, so one failed save does not
     * stop the remaining results in saveAnalyzeResultSleepRecord.
     */
    public void saveSleepRecordToDB(String dateStart, String dateEnd, long light, long deep, long awake, String data) {
        Log.i(TAG, "saveSleepRecordToDB " + dateStart + " " + dateEnd + " " + light + " " + deep + " " + data);

        // skip records of the same time or shorter than 5 minutes
        if (!dateStart.equals(dateEnd) && dateDiffMinutes(dateStart, dateEnd) >= 5) {
            int userId = userInfo.getUserId();
            try {
                dbHelper.addOrUpdateSleepRecord(userId, dateStart, dateEnd, light, deep, awake, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    public long dateDiffMinutes(String dateA, String dateB) {
        // No zone is set, so parsing uses the default zone, the same one the other formatters take
        // from Calendar.getInstance().
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Date startDate = null, endDate = null;
        // Stays 0 for an empty string or one that fails to parse.
        long minutes = 0;
        if (dateA.length() == 0 || dateB.length() == 0)
            return minutes;

        try {
            startDate = dateFormat.parse(dateA);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            endDate = dateFormat.parse(dateB);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (endDate != null && startDate != null) {
            // Gives the absolute difference of the two times cut down to whole minutes, so order
            // does not matter; 10:00:59 and 10:05:00 give 5 although they are 4 min 1 s apart.
            minutes = endDate.getTime() / 60000 > startDate.getTime() / 60000 ? endDate.getTime() / 60000 - startDate.getTime() / 60000 : startDate.getTime() / 60000 - endDate.getTime() / 60000;
        }

        return minutes;
    }
}
