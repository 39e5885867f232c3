/*
 * Shows the locally stored ECG index records as a list and opens a detail screen for a tapped
 * record. onCreate picks one of two list views from the parent serial number, fills it from the
 * local database through refreshListView, and, when the device is online, shows a progress dialog
 * and asks ECGIndexAPIHelper to download remote index data. The helper's download callback
 * dismisses the dialog, passes the result to onApiResponse and rebuilds the list from the
 * database. The helper's receivers are registered in onResume and unregistered in onStop. Tapping
 * a row writes its id, record time and memo to default shared preferences and passes the same
 * values as extras to IndexDetailRecordActivity.
 */
package com.meldarix.ecgbox.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.ecgbox.database.ECGIndexRecordDataEntity;
import com.meldarix.ecgbox.database.ECGIndexRecordDataSource;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;
import com.meldarix.ecgbox.utility.BaseActivity;
import com.meldarix.ecgbox.utility.ECGIndexAPIHelper;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.lanleto.R;

public class IndexHistoryActivity extends BaseActivity {
    private static final String TAG = "Index_HistoryActivity";
    private ListView lv_index_history = null;            //健康數值歷史CustomListView
    /**
     * Swipe-capable list used instead of lv_index_history when isWangDoctor is true; the adapter
     * inflates TravelingListViewItem rows for this mode, which this list casts its children to.
     */
    private TravelingListView lv_index_history_traveling = null;
    /**
     * Set once in onCreate; it selects the visible list view, the adapter's row layout and the
     * click handler, so it must be computed before findView and refreshListView run.
     */
    private boolean isWangDoctor = false;
    private ECGIndexAPIHelper apiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features must be; the returned flag tells
        // initTitleBarWithBackBtn whether the custom title could be enabled.
        boolean isCustomTitleEnable = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_index_history);

        // The flag becomes true when the parent serial number equals either of two fixed strings;
        // the second comparison runs only when the first fails.
        isWangDoctor = "9ab741b0".equals(dbHelper.getParentSerialNo());
        if (!isWangDoctor)
            isWangDoctor = "1431d53a".equals(dbHelper.getParentSerialNo());

        String headTitle = getString(R.string.ecg_six_index);
        initTitleBarWithBackBtn(isCustomTitleEnable, headTitle);
        // findView must run before refreshListView, which sets adapters and click listeners on the
        // views looked up here.
        findView();
        refreshListView();
        initProgressDialog();
        // The listener is attached before the download starts, so the download result reaches
        // onDownloadResult.
        apiHelper = new ECGIndexAPIHelper(this, "IndexHistoryActivity");
        apiHelper.setOnECGIndexAPIListener(onECGIndexAPIListener);


        // 執行下載遠端ECG指數資料
        if (commonfun.haveInternet(IndexHistoryActivity.this)) {
            // Without internet no download starts and the list keeps only the local records; with
            // it, the dialog is closed in onDownloadResult or onStop.
            showProgressDialog();
            apiHelper.downloadECGIndexData();
        }
    }

    @Override
    protected void onResume() {
        // apiHelper is created in onCreate, which runs before onResume, so it is set here;
        // registration here is paired with unregistration in onStop.
        apiHelper.registerReceivers();
        super.onResume();;
    }


    @Override
    protected void backActivity() {
        // Back navigation starts HeartRhythmNewActivity explicitly and finishes this activity
        // rather than returning through the back stack.
        Intent intent = new Intent();
        intent.setClass(IndexHistoryActivity.this, HeartRhythmNewActivity.class);
        startActivity(intent);
        finish();
    }

    private void findView() {
        // A failed lookup is logged and leaves the list fields as they were, possibly null.
        try {
            lv_index_history = findViewById(R.id.lv_index_history);
            lv_index_history_traveling = findViewById(R.id.lv_index_history_traveling);
            // Exactly one of the two list views is visible, matching the adapter that
            // refreshListView attaches.
            if (isWangDoctor){
                lv_index_history.setVisibility(View.GONE);
                lv_index_history_traveling.setVisibility(View.VISIBLE);
            }else{
                lv_index_history.setVisibility(View.VISIBLE);
                lv_index_history_traveling.setVisibility(View.GONE);
            }
        } catch (Exception findViewException) {
            findViewException.printStackTrace();
            Log.e(TAG, findViewException.toString());
        }
    }

    /**
     * Builds one map per stored index record under the adapter's key constants, pairing each
     * record with its composite measurement. Called from onCreate and again after each download
     * result, each time with a new adapter.
     */
    private void refreshListView() {
        ArrayList<HashMap<String, Object>> values = new ArrayList<>();
        ECGIndexRecordDataSource datasource = new ECGIndexRecordDataSource(this);
        // 取回完整的健康數值紀錄
        ArrayList<ECGIndexRecordDataEntity> ecgIndexRecordList = datasource.getAllECGIndexRecord();
        ECGMeasCompositeIndexDataSource meascompositeindexDataSource = new ECGMeasCompositeIndexDataSource(this);

        if (ecgIndexRecordList != null) {
            for (int i = 0; i < ecgIndexRecordList.size(); i++) {
                ECGMeasCompositeIndexDataEntity measEntity;
                // The record's server id links it to its composite index row; when this yields
                // null, the adapter shows dash placeholders and tapping the row shows the
                // no-detail dialog.
                measEntity = meascompositeindexDataSource.getMeasCompositeIndexDataByIndexID(ecgIndexRecordList.get(i).getServerId());
                HashMap<String, Object> item = new HashMap<>();
                // Stored as a String so the click handlers can cast it back with (String).
                item.put(IndexHistoryAdapter.key_indexId, String.valueOf(ecgIndexRecordList.get(i).getServerId()));
                item.put(IndexHistoryAdapter.key_recordTime, ecgIndexRecordList.get(i).getRecordTimeHistory());
                item.put(IndexHistoryAdapter.key_memo, ecgIndexRecordList.get(i).getMemo());
                item.put(IndexHistoryAdapter.key_measEntity, measEntity);
                values.add(item);
            }
        }

        //顯示ListView
        if (values.size() > 0) {
            dbHelper.getBirthdayInUserTable(userinfo.getUserId());
            // The adapter gets the same flag so its row layout matches the list view it is
            // attached to.
            IndexHistoryAdapter adapter = new IndexHistoryAdapter(this, values,isWangDoctor);
            if (isWangDoctor){
                lv_index_history_traveling.setAdapter(adapter);
                // A transparent selector removes the pressed highlight on rows.
                lv_index_history_traveling.setSelector(android.R.color.transparent);
                lv_index_history_traveling.setOnItemClickListener((adapterView, view, index, id) -> {
                    String indexId = null;
                    String recordTime = null;
                    String memo = null;
                    ECGMeasCompositeIndexDataEntity measEntity = null;

                    // Only a HashMap item is read; any other item leaves all four values null and
                    // ends in the no-detail dialog.
                    if (adapterView.getItemAtPosition(index) instanceof HashMap) {

                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(index);
                        indexId = (String) map.get(IndexHistoryAdapter.key_indexId);
                        recordTime = (String) map.get(IndexHistoryAdapter.key_recordTime);
                        memo = (String) map.get(IndexHistoryAdapter.key_memo);
                        measEntity = (ECGMeasCompositeIndexDataEntity) map.get(IndexHistoryAdapter.key_measEntity);
                    }


                    // Any missing value, including a record with no stored measurement, stops
                    // navigation and shows the dialog instead.
                    if (indexId == null || recordTime == null || memo == null || measEntity == null) {
                        showNoDetailDataDialog();
                        return;
                    }

                    Intent intent = new Intent();
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IndexHistoryActivity.this);

                    // 永久紀錄存放資料
                    sharedPreferences.edit().putString("ECG_INDEX_ID", indexId).apply();
                    // Each key is written through its own editor and apply call, so the three
                    // values are saved as separate asynchronous commits.
                    sharedPreferences.edit().putString("ECG_RECORD_TIME", recordTime).apply();
                    sharedPreferences.edit().putString("ECG_MEMO", memo).apply();

                    intent.setClass(IndexHistoryActivity.this, IndexDetailRecordActivity.class);
                    // The same three values also travel as extras, so the detail screen can read
                    // them from either place.
                    intent.putExtra("indexId", indexId);
                    intent.putExtra("recordTime", recordTime);
                    intent.putExtra("memo", memo);
                    startActivity(intent);
                });

            }else{
                lv_index_history.setAdapter(adapter);
                lv_index_history.setSelector(android.R.color.transparent);
                // Same extraction, check and navigation as the traveling list's handler.
                lv_index_history.setOnItemClickListener((adapterView, view, index, l) -> {
                    String indexId = null;
                    String recordTime = null;
                    String memo = null;
                    ECGMeasCompositeIndexDataEntity measEntity = null;

                    if (adapterView.getItemAtPosition(index) instanceof HashMap) {

                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(index);
                        indexId = (String) map.get(IndexHistoryAdapter.key_indexId);
                        recordTime = (String) map.get(IndexHistoryAdapter.key_recordTime);
                        memo = (String) map.get(IndexHistoryAdapter.key_memo);
                        measEntity = (ECGMeasCompositeIndexDataEntity) map.get(IndexHistoryAdapter.key_measEntity);
                    }

                    if (indexId == null || recordTime == null || memo == null || measEntity == null) {
                        showNoDetailDataDialog();
                        return;
                    }

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IndexHistoryActivity.this);

                    // 永久紀錄存放資料
                    sharedPreferences.edit().putString("ECG_INDEX_ID", indexId).apply();
                    sharedPreferences.edit().putString("ECG_RECORD_TIME", recordTime).apply();
                    sharedPreferences.edit().putString("ECG_MEMO", memo).apply();

                    Intent intent = new Intent();
                    intent.setClass(IndexHistoryActivity.this, IndexDetailRecordActivity.class);
                    intent.putExtra("indexId", indexId);
                    intent.putExtra("recordTime", recordTime);
                    intent.putExtra("memo", memo);
                    startActivity(intent);
                });
            }

        }

        // Runs whether or not rows were built; when no rows are built no adapter is set, so a list
        // view keeps any adapter from an earlier call.
        dismissProgressDialog();
    }

    private final ECGIndexAPIHelper.OnECGIndexAPIListener onECGIndexAPIListener = new ECGIndexAPIHelper.OnECGIndexAPIListener() {
        @Override
        public void onDownloadResult(String result) {
            // The dialog is closed first, the result is handed to onApiResponse, and only then is
            // the list rebuilt from the database so downloaded records appear; onAddResult does
            // nothing here.
            dismissProgressDialog();
            onApiResponse(result);
            refreshListView();
        }

        @Override
        public void onAddResult(String result) {

        }
    };


    @Override
    protected void onStop() {
        // Unregistering here mirrors onResume, and the dialog is dismissed so it does not stay
        // open once the activity is stopped.
        apiHelper.unregisterReceivers();
        dismissProgressDialog();
        super.onStop();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        backActivity();
    }


    private void showNoDetailDataDialog(){
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(IndexHistoryActivity.this).inflate(R.layout.center_text_dialog,null);
        final TextView textView = view.findViewById(R.id.tvMessage);
        textView.setText(R.string.ecg_no_detail_data);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(IndexHistoryActivity.this, R.style.common_dialog);
        alertDialog.setView(view);
        // The OK button has a null listener, so it only closes the dialog.
        alertDialog.setPositiveButton(R.string.submit, null);
        alertDialog.create().show();

    }
}
