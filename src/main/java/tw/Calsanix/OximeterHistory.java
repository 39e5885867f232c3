/*
 * Lists the user's SpO2 history, syncing with the server first when a connection is available.
 * Online, onCreate shows a blocking progress dialog and starts a fetch service for a 90-day
 * window. The fetch broadcast then either starts an upload service for stored records not yet
 * uploaded, or dismisses the dialog and fills the list from the local database. The upload
 * broadcast dismisses the dialog and reloads the list only on result "0". Offline, the list is
 * filled from the database at once. Both receivers are registered on the application context in
 * onCreate and unregistered there in onDestroy.
 */
package tw.Calsanix;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.entity.OximeterData;
import tw.com.lanleto.R;

public class OximeterHistory extends MainActivity {
    private ListView lvList;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; its result is handed to the title
        // bar setup unchanged.
        boolean isURL = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.oximeter_history);
        initTitleBarWithBackBtn(isURL, getString(R.string.str90daysSpo2Record));

        lvList = findViewById(R.id.lvList);

        // Registering before the fetch service starts means its result broadcast cannot arrive
        // before a receiver is listening.
        setIntentFilter();

        boolean isOnline = commonfun.haveInternet(this);
        if (isOnline) {
            // The dialog cannot be cancelled, so it stays up until a receiver dismisses it or
            // onPause does.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.processing));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            callGetSPO2RecordByDateService();
        } else {
            // Offline, the rows come straight from local storage and the service is never called.
            ArrayList<OximeterData> list = dbHelper.getOximeterRecord(userinfo.getUserId());
            OximeterListAdapter adapter = new OximeterListAdapter(this, list);
            lvList.setAdapter(adapter);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // This keeps the dialog from outliving the visible activity; the receivers check
        // isShowing, so a later dismiss does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receivers were registered on the application context, so unregister them there
        try {
            // Each unregister has its own try, so a failure on the first one, for example a
            // receiver that was never registered, does not skip the second.
            getApplicationContext().unregisterReceiver(onAddSPO2RecordService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetSPO2RecordByDateService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        onBackPressed();
    }

    private void setIntentFilter() {
        // Receive Add SPO2Record Service
        IntentFilter filter1 = new IntentFilter("WowGoHealthADD_SPO2_RECORD_SERVICE");
        filter1.addCategory(Intent.CATEGORY_DEFAULT);// Do NOT forget add this line
        // Registering on the application context ties the receiver to the process rather than to
        // this activity, which is why onDestroy must unregister it; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from inside the app.
        ContextCompat.registerReceiver(getApplicationContext(), onAddSPO2RecordService, filter1, RECEIVER_NOT_EXPORTED);


        // Receive GetSPO2RecordByDate Service
        IntentFilter filter = new IntentFilter("WowGoHealthGET_SPO2_RECORD_BY_DATE_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);// Do NOT forget add this line
        ContextCompat.registerReceiver(getApplicationContext(), onGetSPO2RecordByDateService, filter, RECEIVER_NOT_EXPORTED);
    }


    //region ****Call Service****
    private void callGetSPO2RecordByDateService() {
        // End is today at 23:59:59 and Start is 90 days earlier at 00:00:00, so the window covers
        // 91 calendar dates; Locale.US keeps the digits ASCII whatever the device locale.
        Calendar cl = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String strEnd = sdf.format(cl.getTime());
        strEnd += "T23:59:59";
        // cl is changed in place, so End must be formatted before this subtraction.
        cl.add(Calendar.DATE, -90);
        String strStart = sdf.format(cl.getTime());
        strStart += "T00:00:00";

        Intent service = new Intent(this, GetSPO2RecordByDateService.class);
        service.putExtra("Start", strStart);
        service.putExtra("End", strEnd);
        // Class.toString gives "class " followed by the full class name, which is the value sent
        // here.
        service.putExtra("FromActivity", OximeterHistory.class.toString());
        startService(service);
    }

    private void callAddSPO2RecordService() {
        Intent service = new Intent(this, AddSPO2RecordService.class);
        service.putExtra("FromActivity", OximeterHistory.class.toString());
        startService(service);
    }
    //endregion

    //region ****Receive Broadcasts****
    // Receive Add SPO2Record Service
    private final BroadcastReceiver onAddSPO2RecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is dismissed whatever the result, but a result other than "0" leaves the
            // list as it was.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                ArrayList<OximeterData> list = dbHelper.getOximeterRecord(userinfo.getUserId());
                OximeterListAdapter adapter = new OximeterListAdapter(OximeterHistory.this, list);
                lvList.setAdapter(adapter);
            }
        }
    };

    // Receive GetSPO2Record service
    private final BroadcastReceiver onGetSPO2RecordByDateService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Add success or Fail
            String result = intent.getStringExtra("result");
            // Records not yet uploaded are sent first. The dialog stays up until the add
            // broadcast dismisses it and reloads the list. A failed fetch shows what is stored.
            if ("0".equals(result) && dbHelper.getNotUploadSPO2Data(userinfo.getUserId()).size() > 0) {
                callAddSPO2RecordService();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Reached when the fetch fails or nothing is waiting to upload; either way the
                // stored records are shown.
                ArrayList<OximeterData> list = dbHelper.getOximeterRecord(userinfo.getUserId());
                OximeterListAdapter adapter = new OximeterListAdapter(OximeterHistory.this, list);
                lvList.setAdapter(adapter);
            }
        }
    };
    //endregion
}
