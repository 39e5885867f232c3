/*
 * Shows the locally stored temperature records in a pull-to-refresh list with a swipe-out delete
 * button, and keeps them in step with a SOAP web service. When the intent allows it, onCreate
 * first uploads the records the DAO reports as not uploaded, one request per record and each
 * started from the previous callback. It then either fetches the last 90 days (no stored sync
 * version) or asks for changes since the stored version. Every successful download or delete
 * writes through the DAO and then rebuilds the list from the database with initialView. The static
 * TemperatureAPI.isRecordUploading flag stops a refresh or a new sync while an upload chain is
 * running.
 */
package com.meldarix.temperature.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.RefreshSwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.zendarel.utility.MainActivity;
import com.meldarix.temperature.utility.TemperatureConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.TemperatureAPI;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.TemperatureDao;
import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;
import tw.com.lanleto.R;

public class TemperatureListActivity extends MainActivity {
    private RefreshSwipeMenuListView lv_temperature;
    /**
     * Rows last read from the database by initialView; the swipe delete picks its record from here
     * by position, so it must match the adapter's data.
     */
    private ArrayList<TemperatureRecord> list;

    /**
     * Shared by the 90-day fetch and the delete; only their callbacks or onPause close it.
     */
    private ProgressDialog progressDialog;
    private final TemperatureDao recordDao = DatabaseProvider.getInstance().getTemperatureDao();
    private final TemperatureAPI temperatureAPI = SoapProvider.getInstance().getTemperatureAPI();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; its result tells the title bar
        // helper whether a custom title can be used.
        boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.temperature_sdk_list_layout);

        initTitleBarWithBackBtn(hasCustomTitle, getString(R.string.temperature_90day_record));

        findView();

        // Not cancelable by the user, so it stays up until the request's callback cancels it.
        progressDialog = new ProgressDialog(this, R.style.common_dialog);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // The extra defaults to true, so an intent without it also starts a sync; only an explicit
        // false skips it.
        if (getIntent() != null && getIntent().getBooleanExtra("NewOrEdit", true)) {
            recordUploadOrDownload();
        }
    }

    private void findView()
    {
        lv_temperature = findViewById(R.id.listView_temperature_history);
        // Only the refresh listener is attached here; the adapter and other listeners are set by
        // initialView, which onResume calls after onCreate.
        lv_temperature.setOnHeaderRefreshListener(onHeaderRefreshListener);
    }

    private void initialView()
    {
        // Reads every record again and replaces the adapter, so each call shows the current
        // database state.
        list = recordDao.getAllTemperatureRecord();

        lv_temperature.setDividerHeight(0);
        lv_temperature.setSelector(android.R.color.transparent); //觸控時不會有預設的框框
        if (list != null)
        {
            // The unit defaults to 0 and is passed on as text; the adapter writes Celsius for "0"
            // and Fahrenheit for "1", and sets no value text for any other number.
            SharedPreferences regPref = getSharedPreferences("MeasureUnit",MODE_PRIVATE);
            int temperatureUnit = regPref.getInt("temperatureUnit", 0);

            String unitType = String.valueOf(temperatureUnit);

            TemperatureListAdapter adapter = new TemperatureListAdapter( getApplicationContext(), list, unitType );

            lv_temperature.setOnItemClickListener(onItemClick);
            lv_temperature.setMenuCreator(list_swipeMenu_Creator);
            lv_temperature.setOnMenuItemClickListener(onMenuItemClickListener);
            lv_temperature.setAdapter(adapter);
        }
        else
        {
            // A null result gives a single empty placeholder row; clearing the item click listener
            // and menu creator keeps that row from opening the edit screen or offering a delete.
            ArrayList<String> array = new ArrayList<>();
            array.add("");

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, array);

            lv_temperature.setOnItemClickListener(null);
            lv_temperature.setMenuCreator(null);
            lv_temperature.setAdapter(adapter);
        }
    }

    //dp轉換為px
    private int dp2px(int dp) {
        // With a display density of 2.0, for example, 75 dp gives 150 px; the cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The cast relies on the record adapter; the placeholder branch removes this listener.
            // The local id goes to the edit screen and this activity finishes, so it is rebuilt
            // when the app comes back to it.
            TemperatureRecord record = (TemperatureRecord) parent.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.setClass(TemperatureListActivity.this, TemperatureModifyActivity.class);
            intent.putExtra(TemperatureConstant.RECORD_ID, record.getId());
            startActivity(intent);
            finish();
        }
    };

    /**
     * Builds one red delete button 75 dp wide; it is menu index 0 in onMenuItemClick.
     */
    private final SwipeMenuCreator list_swipeMenu_Creator = new SwipeMenuCreator()
    {
        @Override
        public void create(SwipeMenu menu)
        {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.RED));
            // set item width
            deleteItem.setWidth(dp2px(75));
            // set item title
            deleteItem.setTitle(getResources().getString(R.string.delete));
            // set item title fontsize
            deleteItem.setTitleSize(20);
            // set item title font color
            deleteItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };

    private final RefreshSwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new RefreshSwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
            // Index is the button's place in the swipe menu; only the delete button at 0 is
            // handled.
            switch (index) {
                case 0:
                    LayoutInflater inflater = LayoutInflater.from(TemperatureListActivity.this);
                    View dialog_view1 = inflater.inflate(R.layout.center_text_dialog, null);
                    TextView tv = (TextView) dialog_view1.findViewById(R.id.tvMessage);
                    tv.setText(getResources().getString(R.string.delete_confirm));
                    // Captured as final so the confirm callback acts on this record object even if
                    // initialView later replaces the list.
                    final TemperatureRecord record = list.get(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(TemperatureListActivity.this, R.style.common_dialog);
                    builder.setView(dialog_view1);
                    builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked when the user confirms; offline, nothing
                            // changes, even for a record that exists only locally.
                            if (commonfun.haveInternet(TemperatureListActivity.this)) {
                                // A server id of -1 means the record exists only locally, so it is
                                // marked "D" here without a request, and leaves the pending uploads.
                                // Otherwise the server delete must succeed before the local status changes.
                                if (record.getServerId() == -1) {
                                    record.setStatus("D");
                                    record.setUpdate(0);
                                    recordDao.updateTemperatureRecordByRecordId(record);
                                    initialView();
                                } else {
                                    callServiceDeleteTemperatureRecordService(record);
                                }
                            } else {
                                Toast.makeText(TemperatureListActivity.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.strCancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
            }
        }
    };

    private final RefreshSwipeMenuListView.OnHeaderRefreshListener onHeaderRefreshListener = new RefreshSwipeMenuListView.OnHeaderRefreshListener()
    {
        @Override
        public void onReFresh()
        {
            if (commonfun.haveInternet(TemperatureListActivity.this))
            {
                // The flag is set while uploadData works through its records; a refresh during
                // that time only shows a toast.
                if (!TemperatureAPI.isRecordUploading)
                {
                    // An empty stored version means nothing has been synced yet, so the full
                    // 90-day fetch runs; otherwise only changes since that version are requested.
                    if (recordDao.getTemperatureRecordLastVersion().equals(""))
                    {
                        callServiceGetTemperatureRecordByDateService();
                    }
                    else
                    {
                        callServiceSyncTemperatureRecordServiceFromList();
                    }
                }
                else
                {
                    Toast.makeText(TemperatureListActivity.this, R.string.processing, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(TemperatureListActivity.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            }
            // The code never ends the refresh elsewhere: the header closes once the request is on its way.
            lv_temperature.onHeaderRefreshComplete();
        }
    };

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // The title bar back button goes the same way as the system back key, to
        // TemperatureNewActivity.
        onBackPressed();
    }

    private void recordUploadOrDownload() {
        // Nothing happens offline or while an upload chain runs. Pending uploads go first, and the
        // download then starts from the last upload callback. If the count is positive but the
        // array comes back empty, neither upload nor download runs.
        if (commonfun.haveInternet(TemperatureListActivity.this) && !TemperatureAPI.isRecordUploading) {
            if (recordDao.getNotUploadTemperatureRecordCount() > 0) {
                uploadData();
            } else {
                if (recordDao.getTemperatureRecordLastVersion().equals("")) {
                    callServiceGetTemperatureRecordByDateService();
                } else {
                    callServiceSyncTemperatureRecordServiceFromList();
                }
            }
        }
    }

    //上傳未上傳至雲端的資料
    private void uploadData() {
        TemperatureRecord[] records = recordDao.getNotUploadTemperatureRecord();
        if (records != null && records.length != 0) {
            // Set before the first request and cleared only in the callback for the last record.
            TemperatureAPI.isRecordUploading = true;
            // The length argument is the last index: with 3 records it is 2, and current runs 0,
            // 1, 2.
            uploadData(records, userinfo.getUserName(), userinfo.getUserPwd(), records.length - 1, 0);
        }
    }

    private void uploadData(final TemperatureRecord[] records,
                            final String account,
                            final String password, final int length, final int current) {
        // One request per call. With 3 records, the callback for index 0 sees 2 != 0 and calls
        // again with 1, then 2. At index 2 it clears the flag and starts the download.
        final TemperatureRecord record = records[current];

        SoapRequestFinish callback = new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String method, String response, HashMap<String, Object> resultMap) {
                // Only a "0" response with a server id other than "-1" changes the stored record.
                // A failed record is left as it was, and the chain still moves on to the next one.
                if ("0".equals(response)) {
                    String serverIdStr = (String) resultMap.get("serverId");
                    if (serverIdStr != null) {
                        if (!"-1".equals(serverIdStr)) {
                            int serverId = Integer.parseInt(serverIdStr);
                            record.setServerId(serverId);
                            record.setUpdate(0);
                            recordDao.updateTemperatureRecordByRecordId(record);
                        }
                    }
                }

                if (length != current) {
                    uploadData(records, account, password, length, current + 1);
                } else {
                    TemperatureAPI.isRecordUploading = false;

                    if (recordDao.getTemperatureRecordLastVersion().equals("")) {
                        callServiceGetTemperatureRecordByDateService();
                    } else {
                        callServiceSyncTemperatureRecordServiceFromList();
                    }
                }
            }
        };

        // A server id of 0 or less, including -1, is sent as a new record; a positive id updates
        // the existing server record.
        if (record.getServerId() <= 0) {
            temperatureAPI.addRecordV2(account, password, record, callback);
        } else {
            temperatureAPI.updateRecordV2(account, password, record, callback);
        }
    }

    private void callServiceGetTemperatureRecordByDateService() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        // End is now and start is 90 days earlier. Calendar.add rolls over month and year
        // boundaries. Both are local times in this pattern with no zone, and Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        Date endDate = c.getTime();
        String end = sdf.format(endDate);
        c.add(Calendar.DAY_OF_MONTH, -90);
        Date startDate = c.getTime();
        String start = sdf.format(startDate);

        temperatureAPI.getTRecordByDate(userinfo.getUserName(), userinfo.getUserPwd(), start, end, "", new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String method, String response, HashMap<String, Object> resultMap) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                if ("0".equals(response)) {
                    List<TemperatureRecord> records = (List<TemperatureRecord>) resultMap.get("records");
                    if (records != null) {
                        // Records are merged by server id, so fetching again updates rows instead
                        // of duplicating them.
                        recordDao.insertOrUpdateTemperatureRecordsByServerId(records);
                    }

                    // The list is rebuilt even when no records came back. The version request that
                    // follows lets the next refresh use incremental sync instead of another 90-day
                    // fetch.
                    initialView();

                    if (commonfun.haveInternet(TemperatureListActivity.this)) {
                        callServiceGetTemperatureRecordVersionService();
                    }
                } else {
                    Toast.makeText(TemperatureListActivity.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void callServiceGetTemperatureRecordVersionService()
    {
        temperatureAPI.getTRecordVersion(userinfo.getUserName(), userinfo.getUserPwd(), new SoapRequestFinish()
        {
            @Override
            public void onRequestFinish(String method, String response, HashMap<String, Object> resultMap) {
                if ("0".equals(response)) {
                    String version = (String) resultMap.get("version");
                    // A "-1" version is not stored, so the stored version stays empty and the next
                    // sync repeats the 90-day fetch.
                    if (!"-1".equals(version)) {
                        recordDao.insertOrUpdateTemperatureVersion(version);
                    }
                }
            }
        });
    }

    private void callServiceSyncTemperatureRecordServiceFromList()
    {
        String lastVersion = recordDao.getTemperatureRecordLastVersion();
        // Callers already check for the empty string, but "0" is sent if it still occurs here.
        if (lastVersion.equals("")) lastVersion = "0";

        temperatureAPI.syncTRecord(userinfo.getUserName(), userinfo.getUserPwd(), lastVersion, new SoapRequestFinish()
        {
            @Override
            public void onRequestFinish(String method, String response, HashMap<String, Object> resultMap)
            {
                // Any response other than "0" leaves the database untouched and only shows a
                // toast.
                if (response.equals("0"))
                {
                    String version = (String) resultMap.get("version");
                    List<TemperatureRecord> records = (List<TemperatureRecord>) resultMap.get("records");
                    // The version is kept only once the records are saved, so a batch that was
                    // rolled back is fetched again.
                    if ((records == null || recordDao.insertOrUpdateTemperatureRecordsByServerId(records)) && !"-1".equals(version)) {
                        recordDao.insertOrUpdateTemperatureVersion(version);
                    }

                    initialView();
                }
                else
                {
                    Toast.makeText(TemperatureListActivity.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void callServiceDeleteTemperatureRecordService(final TemperatureRecord record)
    {
        if (progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
        }

        // The server id is sent as text; only records with a server id other than -1 get here.
        temperatureAPI.deleteRecordV2(userinfo.getUserName(), userinfo.getUserPwd(),
                String.valueOf(record.getServerId()), new SoapRequestFinish()
        {
            @Override
            public void onRequestFinish(String method, String response, HashMap<String, Object> resultMap)
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.cancel();
                }

                if ("0".equals(response))
                {
                    // The status changes only after the server confirms the delete, so a failed
                    // request leaves the row visible.
                    record.setStatus("D");
                    recordDao.updateTemperatureRecordByRecordId(record);
                    initialView();
                }
                else
                {
                    Toast.makeText(TemperatureListActivity.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always opens TemperatureNewActivity and finishes this one, whatever screen came
        // before.
        Intent intent = new Intent();
        intent.setClass(TemperatureListActivity.this, TemperatureNewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first start right after onCreate, so
        // the list shows what the database holds before any sync finishes.
        initialView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Callbacks check isShowing before cancelling, so one that arrives after this cancel does
        // nothing to the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
