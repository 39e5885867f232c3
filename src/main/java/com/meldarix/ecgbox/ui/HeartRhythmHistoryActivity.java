/*
 * Lists locally stored heart-rhythm records and keeps them in step with the server through
 * background services whose results come back as broadcasts. With no stored version, or with the
 * preference flag still 0, it fetches the last 30 days by date; success sets the flag and asks for
 * the server's row version. If a download is needed, a count query leads to a confirm dialog
 * showing the cost, then a sync whose max version is stored. Every receiver hides the progress
 * dialog, and the date and sync receivers reload the list.
 */
package com.meldarix.ecgbox.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;
import com.meldarix.ecgbox.database.ECGHRRecordDataSource;
import com.meldarix.ecgbox.database.ECGHRVersionDataSource;
import com.meldarix.ecgbox.service.GetECGHRRecordByDateService;
import com.meldarix.ecgbox.service.GetECGHRRecordCountByVersionService;
import com.meldarix.ecgbox.service.GetECGHRRecordVersionService;
import com.meldarix.ecgbox.service.SyncECGHRRecordService;
import com.meldarix.ecgbox.utility.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;

import tw.com.lanleto.R;

public class HeartRhythmHistoryActivity extends BaseActivity {
    private static final String TAG = "HR_HistoryActivity";
    private ListView lv_hr_history = null;
    /**
     * Holds the locally kept row version; the code treats an empty getLastVersions result as "no
     * version yet".
     */
    private ECGHRVersionDataSource ds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_heart_rhythm_history);
        initTitleBarWithoutIcon(
                customTitle,
                getString(R.string.ecg_hr_history_title)
        );

        findView();
        // The list is filled from local data before any network call, so stored records show even
        // offline.
        refresh();

        // The receivers read ds, so it must exist before any of them can fire.
        ds = new ECGHRVersionDataSource(this);
        initProgressDialog();

        //region registerReceiver
        IntentFilter filterGetEcgHrVersion = new IntentFilter("WowGoHealth_GET_ECG_HR_RECORD_VERSION_SERVICE");
        filterGetEcgHrVersion.addCategory(Intent.CATEGORY_DEFAULT);
        // The receivers are registered on the application context, so onDestroy must unregister
        // each of them on that same context or they outlive the screen; NOT_EXPORTED limits them
        // to broadcasts from within the app.
        ContextCompat.registerReceiver(getApplicationContext(), onGetECGHRRecordVersionService, filterGetEcgHrVersion,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filterGetEcgHrCount = new IntentFilter("WowGoHealth_GET_ECG_HR_RECORD_COUNT_BY_VERSION_SERVICE");
        filterGetEcgHrCount.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetECGHRRecordCountByVersionService, filterGetEcgHrCount,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filterSyncHr = new IntentFilter("WowGoHealth_SYNC_ECG_HR_RECORD_SERVICE_FROM_HISTORY");
        filterSyncHr.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onSyncECGHRRecordService, filterSyncHr,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filterGetECGHRRecordByDateServiceFromHistory = new IntentFilter("WowGoHealth_GET_ECG_HR_RECORD_BY_DATE_SERVICE_FROM_HISTORY");
        filterGetECGHRRecordByDateServiceFromHistory.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetECGHRRecordByDateServiceFromHistory, filterGetECGHRRecordByDateServiceFromHistory,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        //endregion

        //region LOGIC
        Log.d(TAG, "ds.getLastVersions()=" + ds.getLastVersions());
        // There are three cases: no stored version means a full date fetch; a stored version with
        // the flag still 0 means no date fetch has succeeded yet, so it is redone; otherwise only
        // the version is checked. No service is started without internet.
        if (ds.getLastVersions().equals("")) {//如果沒有資料，馬上同步(getECGHRRecordByDate)
            if (commonfun.haveInternet(this))
                CallService_GetECGHRRecordByDateService();
        } else {//check flag
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to 0 when unset; within this screen, only a successful date fetch sets it
            // to 1.
            int sync_flag = prefs.getInt("PREF_ECG_HISTORY_ROW_VERSION_FLAG", 0);

            if (sync_flag == 0) { //未同步
                if (commonfun.haveInternet(this))
                    CallService_GetECGHRRecordByDateService();
            } else {
                if (commonfun.haveInternet(this))
                    CallService_GetECGHRRecordVersion();
            }
        }
        //endregion
    }

    // 控制項初始化
    private void findView() {
        try {
            // If this fails, the field stays null and refresh returns without doing anything.
            lv_hr_history = (ListView) findViewById(R.id.lv_hr_history);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    private void refresh() {
        if (lv_hr_history == null)
            return;

        // Every stored record is reloaded, and a new adapter replaces the old one on each call.
        ArrayList<ECGHRRecordDataEntity> items = new ECGHRRecordDataSource(getApplicationContext()).getAllECGHRRecord();
        final HeartRhythmHistoryAdapter listAdapter = new HeartRhythmHistoryAdapter(getApplicationContext(), items);
        listAdapter.setEvent(this.onEditMemoClick);
        listAdapter.setListItemEvent(this.onListItemClick);

        lv_hr_history.setAdapter(listAdapter);
    }

    /**
     * Each item view carries its record as its tag. The record is sent as the "data" extra to the
     * notepad screen, and this screen finishes so it leaves the back stack.
     */
    final private OnClickListener onListItemClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ECGHRRecordDataEntity dataEntity = (ECGHRRecordDataEntity) v.getTag();

            Intent intent = new Intent();
            intent.setClass(HeartRhythmHistoryActivity.this, HeartRhythmNotepadActivity.class);
            intent.putExtra("data", dataEntity);
            startActivity(intent);
            HeartRhythmHistoryActivity.this.finish();
        }
    };

    /**
     * Performs the same action as an item click, reached from the memo edit control of an item.
     */
    final private OnClickListener onEditMemoClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ECGHRRecordDataEntity dataEntity = (ECGHRRecordDataEntity) v.getTag();

            Intent intent = new Intent();
            intent.setClass(HeartRhythmHistoryActivity.this, HeartRhythmNotepadActivity.class);
            intent.putExtra("data", dataEntity);
            startActivity(intent);
            HeartRhythmHistoryActivity.this.finish();
        }
    };

    @Override
    protected void onDestroy() {
        // All four receivers registered in onCreate are removed here, on the same application
        // context.
        getApplicationContext().unregisterReceiver(onGetECGHRRecordVersionService);
        getApplicationContext().unregisterReceiver(onGetECGHRRecordCountByVersionService);
        getApplicationContext().unregisterReceiver(onSyncECGHRRecordService);
        getApplicationContext().unregisterReceiver(onGetECGHRRecordByDateServiceFromHistory);
        super.onDestroy();
    }

    /**
     * Public with a single View parameter, the form an onClick handler named in a layout needs.
     */
    public void goToNumberMean(View view) {
        Intent intent = new Intent();
        intent.setClass(this, HeartRhythmNumberMeansActivity.class);
        startActivity(intent);
    }

    final private BroadcastReceiver onGetECGHRRecordByDateServiceFromHistory = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            // A result of "0" marks success; any other value is only passed to onApiResponse.
            String result = intent.getExtras().getString("result");
            onApiResponse(result);
            if (result.equals("0")) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HeartRhythmHistoryActivity.this);
                // Setting the flag makes later launches skip the date fetch and go straight to the
                // version check, which also runs right away.
                pref.edit().putInt("PREF_ECG_HISTORY_ROW_VERSION_FLAG", 1).apply();
                if (commonfun.haveInternet(HeartRhythmHistoryActivity.this))
                    CallService_GetECGHRRecordVersion();
            }
            // Runs whether or not the call succeeded, so the list shows whatever is stored.
            refresh();
        }
    };

    final private BroadcastReceiver onGetECGHRRecordVersionService = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String result = intent.getExtras().getString("result");
            onApiResponse(result);
            if (result.equals("0")) {
                String rowVersion = intent.getExtras().getString("version");
                // With nothing stored, the server version is saved without a download, because the
                // date fetch has already brought the data.
                if (ds.getLastVersions().equals("")) {//沒有版本資料時直接寫入
                    Log.d(TAG, "onGetECGHRRecordVersionService ds.insert rowVersion" + rowVersion);
                    ds.insert(rowVersion);
                } else if (ds.checkNeedDownload(rowVersion)) {
                    Log.i(TAG, "onGetECGHRRecordVersionService data not same, must be sync");
                    if (commonfun.haveInternet(HeartRhythmHistoryActivity.this))
                        CallService_GetECGHRRecordCountByVersionService(ds.getLastVersions());
                } else {
                    Log.i(TAG, "onGetECGHRRecordVersionService RemoteVersion=" + rowVersion + " ds.getLastVersions=" + ds.getLastVersions());
                }
            }
        }
    };

    final private BroadcastReceiver onGetECGHRRecordCountByVersionService = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String result = intent.getExtras().getString("result");
            onApiResponse(result);
            if (result.equals("0")) {
                int ecgHrCount = intent.getExtras().getInt("jsonECGHRCount");
                // The cost arrives as a double and is truncated toward zero, then raised to at
                // least 1, so 0.4 shows 1 and 2.9 shows 2.
                int rtn = (int) intent.getExtras().getDouble("jsonECGHRCost");
                rtn = Math.max(rtn, 1);
                // A count of zero shows no dialog, and the progress dialog is already hidden.
                if (ecgHrCount > 0) {
                    View textEntryView = LayoutInflater.from(HeartRhythmHistoryActivity.this).inflate(R.layout.center_text_dialog, null);
                    TextView tvMessage = (TextView) textEntryView.findViewById(R.id.tvMessage);
                    String tempMessage = getString(R.string.ecg_heart_rhythm_history_sync_message, rtn);
                    tvMessage.setText(tempMessage);
                    new AlertDialog.Builder(HeartRhythmHistoryActivity.this, R.style.common_dialog)
                            .setView(textEntryView)
                            .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                                // Sync starts only after the user confirms, using the version
                                // stored at click time; cancel just closes the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (commonfun.haveInternet(HeartRhythmHistoryActivity.this))
                                        CallService_SyncECGHRRecordService(ds.getLastVersions());
                                }
                            })
                            .setNegativeButton(R.string.strCancel, null)
                            .create()
                            .show();
                }
            }
        }
    };

    final private BroadcastReceiver onSyncECGHRRecordService = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String result = intent.getExtras().getString("result");
            onApiResponse(result);

            if (result.equals("0")) {
                //region new record MaxVersion update or insert
                String rowVersion = intent.getExtras().getString("maxVersion");
                // An empty maxVersion leaves the stored version as it is; otherwise the new
                // version is inserted when none exists or replaces the stored one.
                if (!rowVersion.equals("")) {
                    if (ds.getLastVersions().equals("")) {// empty is first download
                        Log.d(TAG, "onSyncECGHRRecordService ds.insert rowVersion" + rowVersion);
                        ds.insert(rowVersion);
                    } else {//update stored version
                        Log.d(TAG, "onSyncECGHRRecordService ds.update rowVersion" + rowVersion);
                        ds.update(rowVersion);
                    }
                }
                //endregion
            }
            refresh();
        }
    };

    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    * API
    *~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
    private void CallService_GetECGHRRecordByDateService() {
        // Each call shows the progress dialog, and the receiver for that service's broadcast
        // dismisses it.
        showProgressDialog();
        Calendar mCal = Calendar.getInstance();//現在日期

        // The end date is formatted before the calendar is moved back, because add changes mCal in
        // place.
        String endDate = DateFormatHelper.FORMAT_DATE.format(mCal.getTime());

        // For example, if today is the 31st of a 31-day month, the start falls on the 1st of that
        // month.
        mCal.add(Calendar.DAY_OF_MONTH, -30);//計算30天距離
        String startDate = DateFormatHelper.FORMAT_DATE.format(mCal.getTime());
        startDate += " 00:00:00";
        // The range covers the start day from 00:00:00 through the whole of today, written as
        // 24:00:00.
        endDate += " 24:00:00";

        Intent intent = new Intent();
        intent.setClass(this, GetECGHRRecordByDateService.class);
        // The service's reply broadcast reaches onGetECGHRRecordByDateServiceFromHistory.
        intent.putExtra("fromActivity", "HeartRhythmHistoryActivity");
        intent.putExtra("id", userinfo.getEncryptUserName());
        intent.putExtra("password", userinfo.getEncryptUserPwd());
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("strId", "");
        startService(intent);
    }

    private void CallService_GetECGHRRecordVersion() {
        showProgressDialog();
        Intent intent = new Intent();
        intent.setClass(this, GetECGHRRecordVersionService.class);
        intent.putExtra("id", userinfo.getEncryptUserName());
        intent.putExtra("password", userinfo.getEncryptUserPwd());
        startService(intent);
    }

    private void CallService_GetECGHRRecordCountByVersionService(String version) {
        showProgressDialog();
        Intent intent = new Intent();
        intent.setClass(this, GetECGHRRecordCountByVersionService.class);
        intent.putExtra("id", userinfo.getEncryptUserName());
        intent.putExtra("password", userinfo.getEncryptUserPwd());
        intent.putExtra("version", version);
        startService(intent);
    }

    /**
     * The dialog passes the stored row version here; success returns a maxVersion to
     * onSyncECGHRRecordService.
     */
    private void CallService_SyncECGHRRecordService(String version) {
        showProgressDialog();
        Intent intent = new Intent();
        intent.setClass(this, SyncECGHRRecordService.class);
        intent.putExtra("fromActivity", "HeartRhythmHistoryActivity");
        intent.putExtra("id", userinfo.getEncryptUserName());
        intent.putExtra("password", userinfo.getEncryptUserPwd());
        intent.putExtra("version", version);
        startService(intent);
    }
}
