/*
 * Base IntentService for the ECG sync services. It loads the logged-in user when created, gives
 * subclasses a fresh data-source object for each of the five local record tables, and offers
 * shared helpers for reading floats from JSON and for showing the security-expired dialog on the
 * main thread. Subclasses override onHandleIntent, which IntentService runs on a worker thread,
 * one intent at a time. Subclasses share the result-code strings and action strings declared here;
 * an action string names the broadcast a subclass sends back with its results.
 */
package com.meldarix.ecgbox.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.database.ECGHRRecordDataSource;
import com.meldarix.ecgbox.database.ECGIndexRecordDataSource;
import com.meldarix.ecgbox.database.ECGIndexResultDataSource;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import tw.com.meldarix.commonlibrary.helper.SSLCheckHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;

public class ECGService extends IntentService {
    /**
     * SOAP namespace, operation names and endpoints; each service instance gets its own object.
     */
    protected ECGServiceParamete pars = new ECGServiceParamete();
    protected UserInfo userInfo;
    /**
     * Bound to the main looper, so work posted from the worker thread runs on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    public ECGService() {
        super("ECGService");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Read once per service instance, before any intent is handled, so subclasses can use
        // userInfo inside onHandleIntent.
        userInfo = DatabaseProvider.getInstance(this).getDatabaseHelper().getLoginUserInfo();
    }

    /**
     * Does nothing here; each subclass supplies the work for its intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {}

    /**
     * Each of these getters builds a new data-source object on every call, with the service as its
     * context, so callers should not expect state to carry over between calls.
     */
    protected ECGBreathRecordDataSource getBreathDBHelper() {
        ECGBreathRecordDataSource dbHelper = new ECGBreathRecordDataSource(this);
        return dbHelper;
    }

    protected ECGHRRecordDataSource getDBHelper() {
        ECGHRRecordDataSource dbHelper = new ECGHRRecordDataSource(this);
        return dbHelper;
    }
    protected ECGIndexRecordDataSource getIndexDBHelper() {
        ECGIndexRecordDataSource dbHelper = new ECGIndexRecordDataSource(this);
        return dbHelper;
    }

    protected ECGIndexResultDataSource getIndexResultDBHelper() {
        ECGIndexResultDataSource dbHelper = new ECGIndexResultDataSource(this);
        return dbHelper;
    }

    protected ECGMeasCompositeIndexDataSource getMeasCompositeIndexDBHelper() {
        ECGMeasCompositeIndexDataSource dbHelper = new ECGMeasCompositeIndexDataSource(this);
        return dbHelper;
    }

    protected void showSecurityExpiredDialog() {
        // Posted to the main thread because onHandleIntent, the usual caller, runs on a worker
        // thread.
        mHandler.post(() -> SSLCheckHelper.getInstance().showSecurityExpiredDialog());
    }

    /**
     * Reads key as a string and parses it as a float. A missing key, an empty string or a value
     * that fails to parse all give 0, so 0 cannot tell absence from a real zero. For example
     * "12.5" gives 12.5f, while "abc" throws NumberFormatException, which is caught and printed,
     * and 0 is returned.
     */
    protected float getFloatValueByKey(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                String temp = object.getString(key);
                return ("".equals(temp)) ? 0 : Float.parseFloat(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Result codes a subclass puts in its result field when its call throws: SECURITY_EXCEPTION
     * for an SSL handshake failure, which leads to the security-expired dialog instead of a
     * broadcast, and EXCEPTION for any other exception.
     */
    protected final String EXCEPTION = "-1";
    protected final String SECURITY_EXCEPTION = "-2";

    /**
     * Broadcast action strings; a subclass sets one as the action of the intent carrying its
     * results, so receivers must register for the same string.
     */
    public static final String SyncECGHRRecordServiceFromNew = "WowGoHealth_SYNC_ECG_HR_RECORD_SERVICE_FROM_NEW";
    public static final String SyncECGHRRecordServiceFromHistory = "WowGoHealth_SYNC_ECG_HR_RECORD_SERVICE_FROM_HISTORY";
    public static final String AddECGHRRecordServiceFromNew = "WowGoHealth_ADD_ECG_HR_RECORD_SERVICE_FROM_NEW";
    public static final String AddECGHRRecordServiceFromMemo = "WowGoHealth_ADD_ECG_HR_RECORD_SERVICE_FROM_MEMO";
    public static final String AddECGHRRecordServiceFromHistory = "WowGoHealth_ADD_ECG_HR_RECORD_SERVICE_FROM_HISTORY";
    public static final String GetECGHRRecordByDateServiceFromHistory = "WowGoHealth_GET_ECG_HR_RECORD_BY_DATE_SERVICE_FROM_HISTORY";
    public static final String GetECGHRRecordByDateServiceFromChart = "WowGoHealth_GET_ECG_HR_RECORD_BY_DATE_SERVICE_FROM_CHART";
    public static final String GetECGHRRecordVersionService = "WowGoHealth_GET_ECG_HR_RECORD_VERSION_SERVICE";
    public static final String GetECGHRRecordCountByVersionService = "WowGoHealth_GET_ECG_HR_RECORD_COUNT_BY_VERSION_SERVICE";
    public static final String GetECGHRRecordCountByDateService = "WowGoHealth_GET_ECG_HR_RECORD_COUNT_BY_DATE_SERVICE";
    public static final String AddECGBreathRecordServiceFromBreathNew = "WowGoHealth_AddECGBreathRecordServiceFromBreathNew";
    public static final String GetECGBreathRecordCountByDateService = "WowGoHealth_GetECGBreathRecordCountByDateService";
    public static final String GetECGBreathRecordService = "WowGoHealth_GetECGBreathRecordService";
    public static final String AddECGBreathRecordServiceFromHeartNew = "WowGoHealth_AddECGBreathRecordServiceFromHeartNew";

    public static final String AddECGIndexRecordServiceFromNew = "WowGoHealth_AddECGIndexRecordServiceFromNew";
    public static final String SyncECGIndexRecordServiceFromHistory = "WowGoHealth_SyncECGIndexRecordServiceFromHistory";
    public static final String SyncECGIndexRecordServiceFromNew = "WowGoHealth_SyncECGIndexRecordServiceFromNew";
    public static final String GetECGIndexRecordByDateServiceFromHistory = "WowGoHealth_GetECGIndexRecordByDateServiceFromHistory";
    public static final String GetECGIndexRecordByDateServiceFromNew = "WowGoHealth_GetECGIndexRecordByDateServiceFromNew";
    public static final String GetECGIndexRecordVersionServiceFromNew = "WowGoHealth_GetECGIndexRecordVersionServiceFromNew";
    public static final String GetECGIndexRecordVersionServiceFromHistory = "WowGoHealth_GetECGIndexRecordVersionServiceFromHistory";
    public static final String SyncECGIndexResultServiceFromHistory = "WowGoHealth_SyncECGIndexResultServiceFromHistory";
    public static final String SyncECGIndexResultServiceFromNew = "WowGoHealth_SyncECGIndexResultServiceFromNew";
    public static final String SyncECGMeasCompositeIndexServiceFromHistory = "WowGoHealth_SyncECGMeasCompositeIndexServiceFromHistory";
    public static final String SyncECGMeasCompositeIndexServiceFromNew = "WowGoHealth_SyncECGMeasCompositeIndexServiceFromNew";
    public static final String GetECGIndexResultByDateServiceFromHistory = "WowGoHealth_GetECGIndexResultByDateServiceFromHistory";
    public static final String GetECGIndexResultByDateServiceFromNew = "WowGoHealth_GetECGIndexResultByDateServiceFromNew";
    public static final String GetECGIndexResultVersionServiceFromHistory = "WowGoHealth_GetECGIndexResultVersionServiceFromHistory";
    public static final String GetECGIndexResultVersionServiceFromNew = "WowGoHealth_GetECGIndexResultVersionServiceFromNew";
    public static final String GetECGMeasCompositeIndexByDateServiceFromHistory = "WowGoHealth_GetECGMeasCompositeIndexByDateServiceFromHistory";
    public static final String GetECGMeasCompositeIndexByDateServiceFromNew = "WowGoHealth_GetECGMeasCompositeIndexByDateServiceFromNew";

    /**
     * Formats a Date as local time in the pattern yyyy-MM-ddTHH:mm:ss, with no zone offset, which
     * is the form the request dates are sent in.
     */
    public static SimpleDateFormat FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
}
