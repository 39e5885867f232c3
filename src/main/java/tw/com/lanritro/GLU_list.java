/*
 * Lists the user's locally stored blood-glucose records and keeps them in step with the server.
 * onCreate shows the local list first. Then, when the NewOrEdit extra is true or absent, it starts
 * a sync. Records not yet uploaded are sent one at a time through chained callbacks. After that
 * comes either a full 90-day download, when no server version is stored, or an incremental sync
 * from the stored version, and the list is reloaded on success. The static
 * BloodSugarAPI.isRecordUploading flag stops a second sync from starting while an upload chain is
 * running, and result code "2" logs the user out. Tapping a row opens NewOrEditBloodglucose2 in
 * edit mode for that record.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zendarel.utility.GluListAdapter;
import com.zendarel.utility.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodSugarAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.HistoryRecordAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.BloodGlucoseDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;
import tw.com.lanleto.R;

public class GLU_list extends MainActivity {
	protected BloodGlucoseDao recordDao;
	protected ProgressDialog progressDialog;
	/**
	 * Both SOAP APIs are taken from the SoapProvider singleton when the activity object is
	 * constructed.
	 */
	protected final BloodSugarAPI bloodSugarAPI = SoapProvider.getInstance().getBloodSugarAPI();
	private final HistoryRecordAPI historyRecordAPI = SoapProvider.getInstance().getHistoryRecordAPI();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.glu_allview_new);
		try {
			recordDao = DatabaseProvider.getInstance().getBloodGlucoseDao();
			initTitleBarWithBackBtn(isCustomTitle, getString(R.string.str90DaysGLURecord));

			// Non-cancelable; shown only while the full download in downloadBGRecordService is
			// running.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.processing));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			// Local data is shown right away, before any network work.
			setListView(getDataList());
			//On create Intent not null and is first time come to this Activity
			if (getIntent() != null && getIntent().getBooleanExtra("NewOrEdit", true)) {
				// The extra defaults to true, so a launch that carries no NewOrEdit extra also
				// syncs.
				recordUploadAndDownload();
			}
		} catch (Exception e) {
			commonfun.sendErrLog(e, this, "GLU_list onCreate Exception");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed on pause so the dialog is not left showing once the activity leaves the
		// foreground.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected void recordUploadAndDownload() {
		// Skips all network work when offline or while an upload chain is in progress.
		if (commonfun.haveInternet(this) && !BloodSugarAPI.isRecordUploading) {
			// if isRecordUploading is true => upload is still not finished, can't get version yet.
			if (recordDao.getNotUploadBloodGlucoseRecordCountByUserId(userinfo.getUserId()) != 0) {
				// upload each record
				// when currentIndex & targetIndex equal, update version
				uploadData();
			} else {
				// An empty stored version means there is no sync baseline yet, so a full download
				// is done instead of an incremental sync.
				if (dbHelper.getGLULastServerVersion().equals("")) {
					downloadBGRecordService();
				} else {
					getBGRecordSyncService();
				}
			}
		}
	}

	/**
	 * A null array shows one blank row with no click handler. A non-null array, even an empty one,
	 * gets a GluListAdapter with row clicks enabled.
	 */
	protected void setListView(BloodGlucoseData[] datas) {
		ListView llallItems = (ListView) findViewById(R.id.llallGroupItems);
		llallItems.setDividerHeight(0);
		llallItems.setSelector(android.R.color.transparent);
		if (datas != null) {
			llallItems.setAdapter(new GluListAdapter(GLU_list.this, datas));
			llallItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
										final View view, final int position, final long id) {
					Object obj = parent.getItemAtPosition(position);
					if (obj instanceof BloodGlucoseData) {
						BloodGlucoseData data = (BloodGlucoseData) obj;
						Intent intent = new Intent();
						// Opens the editor in edit mode with the record's identity fields and
						// finishes this list, so the list is not kept behind the editor.
						intent.putExtra("NewOrEdit", false);
						intent.putExtra("recordId", data.getRecordId());
						intent.putExtra("autoMeasure", data.getAutoMeasure());
						intent.putExtra("LastUpdate", data.getLastUpdate());
						intent.setClass(GLU_list.this, NewOrEditBloodglucose2.class);
						startActivity(intent);
						finish();
					}
				}
			});
		} else {
			ArrayList arrayList = new ArrayList<>();
			arrayList.add("");
			ListAdapter llnullTitle = new ArrayAdapter(
					GLU_list.this,
					android.R.layout.simple_list_item_1,
					arrayList);
			llallItems.setAdapter(llnullTitle);
			llallItems.setSelector(android.R.color.transparent);
			llallItems.setOnItemClickListener(null);
		}
	}

	/**
	 * On any exception the message is shown in an alert and null is returned, which setListView
	 * turns into the single blank row.
	 */
	protected BloodGlucoseData[] getDataList() {
		try {
			return recordDao.getBloodGlucoseRecordByIntervalTime(userinfo.getUserId(), null, null);
		} catch (Exception e) {
			AlertDialog.Builder alert = new AlertDialog.Builder(GLU_list.this);
			alert.setMessage(e.toString());
			alert.show();
			return null;
		}
	}

	/**
	 * The flag is set before the first request and cleared only at the end of the chain or on
	 * logout. With 3 pending records, targetIndex is 2 and records 0, 1 and 2 are sent in order.
	 */
	private void uploadData() {
		BloodGlucoseData[] datas = recordDao.getNotUploadBloodGlucoseRecordByUserId(userinfo.getUserId());
		if (datas != null && datas.length != 0) {
			BloodSugarAPI.isRecordUploading = true;
			uploadData(datas, userinfo.getUserName(), userinfo.getUserPwd(), datas.length - 1, 0);
		}
	}

	/**
	 * Sends one record per call. The next call starts only from this request's callback, so only
	 * one request is in flight and records go out in array order.
	 */
	private void uploadData(final BloodGlucoseData[] records, final String account, final String password, final int targetIndex, final int currentIndex) {
		final BloodGlucoseData record = records[currentIndex];

		// 上傳單筆資料
		SoapRequestFinish soapRequestFinish = new SoapRequestFinish() {
			@Override
			public void onRequestFinish(String requestName, String resultCode, HashMap<String, Object> data) {
				// "2" ends the chain at once: the flag is cleared and the user is logged out.
				if ("2".equals(resultCode)) {
					BloodSugarAPI.isRecordUploading = false;
					userLogoutAndShowDialog();
				} else {
					// 0 成功 有serverId -1 更新失敗
					if ("0".equals(resultCode)) {
						String serverId = (String) data.get("serverId");
						if (serverId != null && !"-1".equals(serverId)) {
							record.setServerId(Integer.parseInt(serverId));
							record.setUpdateFlag(0);
							recordDao.updateBloodGlucoseRecordByRecordId(record);
						}
					}
					if (targetIndex != currentIndex) {
						uploadData(records, account, password, targetIndex, currentIndex + 1);
					} else {
						// After the last record, the same empty-version rule as
						// recordUploadAndDownload picks a full download or an incremental sync.
						BloodSugarAPI.isRecordUploading = false;
						if ("".equals(DatabaseProvider.getInstance().getDatabaseHelper().getGLULastServerVersion())) {
							downloadBGRecordService();
						} else {
							getBGRecordSyncService();
						}
					}
				}
			}
		};
		// A serverId of 0 marks a record the server has never seen, so it is added; otherwise the
		// existing server record is updated.
		if (record.getServerId() == 0) {
			bloodSugarAPI.addRecordV2(account, password, record, soapRequestFinish);
		} else {
			bloodSugarAPI.updateRecordV2(account, password, record, soapRequestFinish);
		}
	}

	/**
	 * 取得血糖資料列表
	 */
	protected void downloadBGRecordService() {
		// Any dialog already showing is dismissed and then shown again.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog.show();
		}
		// The window runs from 90 days before now up to now. Locale.US keeps the formatted digits
		// ASCII on any device locale.
		SimpleDateFormat sdformate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		Calendar thisDate = Calendar.getInstance();
		String endTime = sdformate.format(thisDate.getTime());
		thisDate.add(Calendar.DATE, -90);
		String startTime = sdformate.format(thisDate.getTime());

		historyRecordAPI.getSugarRecordV2(userinfo.getUserId(), userinfo.getUserName(), userinfo.getUserPwd(), startTime, endTime,
				new SoapRequestFinish() {
					@SuppressWarnings("unchecked")
					@Override
					public void onRequestFinish(String requestName, String resultCode, HashMap<String, Object> data) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						if ("0".equals(resultCode)) {
							List<BloodGlucoseData> bloodGlucoseDatas = (List<BloodGlucoseData>) data.get("records");
							if (bloodGlucoseDatas != null) {
								// Downloaded records are merged into the local table by server id.
								recordDao.insertOrUpdateBloodGlucoseRecordsByServerId(bloodGlucoseDatas);
							}

							setListView(getDataList());
							// After a full download, the current server version is fetched and
							// stored, so later syncs use the incremental path.
							getBGRecordVersionService();
						} else {
							if ("2".equals(resultCode)) {
								userLogoutAndShowDialog();
							} else {
								Toast.makeText(GLU_list.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * 取得血糖同步版本
	 */
	private void getBGRecordVersionService() {
		bloodSugarAPI.getBSRecordVersion(userinfo.getUserName(), userinfo.getUserPwd(), new SoapRequestFinish() {
			@Override
			public void onRequestFinish(String requestName, String resultCode, HashMap<String, Object> data) {
				if ("0".equals(resultCode)) {
					String version = (String) data.get("version");

					// A version of "-1" is not stored, so the next sync still runs as a full
					// download.
					if (!"-1".equals(version)) {
						dbHelper.addOrUpdateGLUServerVersion(version);
					}
				}
			}
		});
	}

	/**
	 * 以同步作業取得血糖資料列表
	 */
	protected void getBGRecordSyncService() {
		String lastServerVersion = dbHelper.getGLULastServerVersion();
		// With no stored version, the sync starts from "0".
		lastServerVersion = lastServerVersion.equals("") ? "0" : lastServerVersion;

		historyRecordAPI.syncBSRecord(userinfo.getUserId(), userinfo.getUserName(), userinfo.getUserPwd(), lastServerVersion,
				new SoapRequestFinish() {
					@SuppressWarnings("unchecked")
					@Override
					public void onRequestFinish(String requestName, String resultCode, HashMap<String, Object> data) {
						if ("0".equals(resultCode)) {
							String version = (String) data.get("version");
							List<BloodGlucoseData> bloodGlucoseDatas = (List<BloodGlucoseData>) data.get("records");
							// The version is kept only once the records are saved, so a batch that
							// was rolled back is fetched again.
							if ((bloodGlucoseDatas == null || recordDao.insertOrUpdateBloodGlucoseRecordsByServerId(bloodGlucoseDatas)) && !"-1".equals(version)) {
								dbHelper.addOrUpdateGLUServerVersion(version);
							}
						}
						// Runs for every result code; only "0" reloads the list.
						onBGRecordSync(resultCode);
					}
				});
	}

	/**
	 * after BGRecordSync or Load BGRecordList
	 *
	 * @param resultCode result code
	 */
	protected void onBGRecordSync(String resultCode) {
		if ("0".equals(resultCode)) {
			setListView(getDataList());
		} else if ("2".equals(resultCode)) {
			userLogoutAndShowDialog();
		} else {
			Toast.makeText(this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		onBackPressed();
	}

	/**
	 * Starts NewOrEditBloodglucose2 without extras and finishes this activity rather than
	 * returning to the previous screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(GLU_list.this, NewOrEditBloodglucose2.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
