/*
 * Shows the signed-in user's stored weight records in a list, syncing them with the server first
 * when the screen opens in its default new-record mode and the device is online. Records not yet
 * uploaded go first, one SOAP request at a time, each started from the previous request's
 * callback. After that, server changes since the last saved sync version are pulled. The static
 * MeasurementAPI.isRecordUploading flag marks a running upload chain so a second one is not
 * started. Every sync result ends in onMRSyncService, which subclasses override, and tapping a
 * record reopens wgt_add in edit mode.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.WgtListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.HistoryRecordAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.MeasurementAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.WeightRecordDao;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;
import tw.com.lanleto.R;

public class wgt_list extends MainActivity {

    protected WeightRecordDao recordDao;

	protected final MeasurementAPI measurementAPI = SoapProvider.getInstance()
		.getMeasurementAPI();
    private final HistoryRecordAPI historyRecordAPI = SoapProvider
	    .getInstance().getHistoryRecordAPI();
    protected ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// requestWindowFeature has to run before setContentView, and its result tells
	// initTitleBarWithBackBtn whether the custom title bar is available.
	boolean hasTabbar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.wgt_allview_pull_to_refresh);

	// Any exception during setup is caught and passed to commonfun.sendErrLog, so the screen can
	// stay open with only part of its setup done.
	try {
	    recordDao = DatabaseProvider.getInstance().getWeightRecordDao();

	    initTitleBarWithBackBtn(hasTabbar,
		    getString(R.string.str30DaysWeightRecord));

	    initSubTitleStyle((TextView) findViewById(R.id.pullDownRefreshtv));

	    final WeightRecord[] wgtDataArray = getDataList();
	    setListView(wgtDataArray);

	    // The dialog is non-cancelable so it cannot be dismissed by a tap while a request runs; it
	    // is only shown by sync and delete requests.
	    progressDialog = new ProgressDialog(wgt_list.this);
	    progressDialog.setMessage(getResources().getString(
		    R.string.processing));
	    progressDialog.setCancelable(false);
	    progressDialog.setCanceledOnTouchOutside(false);

	    // NewOrEdit defaults to true, so an intent without the extra also starts upload or sync;
	    // only an explicit false, as the item click sends, skips it.
	    if (getIntent() != null)
		if (getIntent().getBooleanExtra("NewOrEdit", true))// New
		{
		    recordUpdateOrDownload();
		}
	} catch (Exception e) {
	    commonfun.sendErrLog(e, wgt_list.this, "wgt_list onCreate Exception");
	}
    }

    @Override
    public void onPause() {
	super.onPause();
	// A dialog still showing when the activity pauses is dismissed here rather than left attached
	// to the window.
	if (progressDialog != null) {
	    if (progressDialog.isShowing()) {
		progressDialog.dismiss();
	    }
	}
    }

    /**
     * A null array, as getDataList returns on failure, is drawn as one empty, unclickable row.
     */
    protected void setListView(WeightRecord[] wgtDataArray) {

	ListView lvWgtList = (ListView) findViewById(R.id.llallGroupItems);

	if (wgtDataArray != null) {
	    WgtListAdapter adapter = new WgtListAdapter(this,
		    userinfo.getUserId(), wgtDataArray);
	    lvWgtList.setAdapter(adapter);

	    lvWgtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {

		    // The type check skips the String rows of the empty placeholder adapter.
		    Object item = parent.getItemAtPosition(position);
		    if (item instanceof WeightRecord) {
			WeightRecord it = (WeightRecord) item;
			Intent intent = new Intent();
			intent.putExtra("NewOrEdit", false);
			intent.putExtra("recordId", it.getRecordId());
			intent.putExtra("autoMeasure", it.getAutoMeasure());
			intent.putExtra("LastUpdate", it.getLastUpdate());
			intent.setClass(wgt_list.this, wgt_add.class);
			startActivity(intent);
			// This screen is closed after starting wgt_add, so the back stack holds the editor in
			// its place.
			wgt_list.this.finish();
		    }
		}
	    });

	} else {
	    // One blank row with a transparent selector and no click listener makes the list look
	    // empty and ignore taps.
	    List<String> list = new ArrayList<>();
	    list.add("");
	    ArrayAdapter<String> adapter = new ArrayAdapter<>(
		    this, android.R.layout.simple_list_item_1, list);

	    lvWgtList.setAdapter(adapter);
	    lvWgtList.setSelector(android.R.color.transparent);
	    lvWgtList.setOnItemClickListener(null);
	}
    }

    /**
     * On any exception the message is shown in an alert and null is returned, which setListView
     * turns into the placeholder row.
     */
    protected WeightRecord[] getDataList() {
	try {
	    return recordDao.getWeightRecordByIntervalTime(
		    userinfo.getUserId(), null, null);
	} catch (Exception e) {
	    AlertDialog.Builder ad = new AlertDialog.Builder(this);

	    ad.setMessage(e.toString());
	    ad.show();
	}
	return null;
    }

    private void recordUpdateOrDownload() {
	// Pending uploads take priority; in that case the sync starts from the last upload callback
	// instead of here.
	if (commonfun.haveInternet(this) && (!MeasurementAPI.isRecordUploading)) {
	    if (recordDao.getNotUploadWeightRecordCountByUserId(userinfo
		    .getUserId()) != 0) {
		uploadData();
	    } else {
		getMRecordSyncService();
	    }
	}
    }

    private void uploadData() {
	WeightRecord[] wgtDataArray = recordDao
		.getNotUploadWeightRecordByUserId(userinfo.getUserId());
	if (wgtDataArray != null && wgtDataArray.length != 0) {
	    // The flag is set before the first request and cleared only in the callback of the last
	    // one.
	    MeasurementAPI.isRecordUploading = true;
	    uploadData(wgtDataArray, userinfo.getUserName(),
		    userinfo.getUserPwd(), wgtDataArray.length - 1, 0);
	}
    }

    /**
     * count is the last index and current the record being sent, so with 3 records the calls send
     * index 0, 1, then 2, and after the callback for 2 (count == current) the flag is cleared and
     * the sync starts.
     */
    private void uploadData(final WeightRecord[] wgtDataArray,
	    final String userName, final String userPwd, final int count,
	    final int current) {

	final WeightRecord record = wgtDataArray[current];
	final SoapRequestFinish finish = new SoapRequestFinish() {
	    @Override
	    public void onRequestFinish(String requestTag, String resultCode,
		    HashMap<String, Object> object) {
		// A record is marked uploaded (update flag 0) only when the result is "0" and the server
		// id is not "-1"; otherwise it stays pending for a later run, but the chain still moves to
		// the next record.
		if ("0".equals(resultCode)) {
		    String serverId = (String) object.get("serverId");
		    if (!"-1".equals(serverId)) {
			record.setServerID(serverId);
			record.setUpdateFlag(0);
			recordDao.updateWeightRecordByRecordId(record);
		    }
		}

		if (count != current) {
		    uploadData(wgtDataArray, userName, userPwd, count,
			    current + 1);
		} else {
		    MeasurementAPI.isRecordUploading = false;
		    getMRecordSyncService();
		}
	    }
	};

	String recordServerId = record.getServerID();
	// An empty or "0" server id means the server has no copy yet, so it is added; the add call is
	// chosen by supportL10N, and any other id updates the existing server record.
	if (recordServerId.length() == 0 || "0".equals(recordServerId)) {
	    if(CustomThemeHelper.getInstance().supportL10N()) {
		measurementAPI.addRecordL10NV2(userName, userPwd, record,
			finish);
	    }else {
		measurementAPI.addRecordV7(userName, userPwd, record,
			finish);
	    }
	} else {
	    measurementAPI.updateRecordV5(userName, userPwd, record, finish);
	}
    }

    protected void getMRecordSyncService() {
	String version = dbHelper.getMeasureLastServerVersion();
	// An empty stored version is treated as a first sync: the dialog is shown and the request asks
	// from version "0".
	if (version.equals("")) {
	    if (progressDialog != null) {
		if (progressDialog.isShowing()) {
		    progressDialog.dismiss();
		}
		progressDialog.show();
	    }
	    version = "0";
	}
	historyRecordAPI.syncMRecord(userinfo.getUserId(),
		userinfo.getUserName(), userinfo.getUserPwd(), version,
		new SoapRequestFinish() {

		    @Override
		    public void onRequestFinish(String requestTag,
			    String resultCode, HashMap<String, Object> object) {
			if ("0".equals(resultCode)) {
			    String serverVersion = (String) object.get("version");
			    List<WeightRecord> recs = (List<WeightRecord>) object
				    .get("records");
			    // The version is saved only when the server returns something other than "-1",
			    // and once the records are saved, so a batch that was rolled back is fetched again.
			    if ((recs == null || recordDao.insertOrUpdateWeightRecordsByServerId(recs)) && !"-1".equals(serverVersion)) {
				dbHelper.addOrUpdateMeasureServerVersion(serverVersion);
			    }

			}
			// The dialog is dismissed whatever the result, before the result is handed to
			// onMRSyncService.
			if (progressDialog != null) {
			    if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			    }
			}
			onMRSyncService(resultCode);
		    }
		});
    }

    protected void onMRSyncService(String resultCode) {
	// "0" reloads the list from the database, "2" logs the user out, and any other code shows a
	// toast.
	if ("0".equals(resultCode)) {
	    WeightRecord[] wgtDataArray = getDataList();
	    setListView(wgtDataArray);
	} else if ("2".equals(resultCode)) {
	    userLogoutAndShowDialog();
	} else {
	    Toast.makeText(this, R.string.network_not_stable, Toast.LENGTH_SHORT)
		    .show();
	}
    }

    @Override
    protected void onTitleBackClick(View v) {
	super.onTitleBackClick(v);
	// The title bar back button acts the same as the system Back key.
	onBackPressed();
    }

    @Override
    public void onBackPressed() {
	// Back always opens wgt_add without extras and closes this list.
	Intent intent = new Intent();
	intent.setClass(wgt_list.this, wgt_add.class);
	startActivity(intent);
	finish();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    }
}
