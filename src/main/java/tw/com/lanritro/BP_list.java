/*
 * Shows the signed-in user's locally stored blood pressure records in a list and keeps them in
 * step with a SOAP web service. On creation the list is filled from the local DAO. Then, when the
 * intent asks for it, recordUpdateOrDownload picks one path: upload pending records, download the
 * last 90 days, or sync from the stored server version. Each network call is asynchronous, and its
 * callback writes results to the DAO, stores the server version through dbHelper and redraws the
 * list through setListView(getDataList()). The static BloodPressureAPI.isRecordUploading flag is
 * set while the upload chain runs and stops other syncs from starting.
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
import android.widget.Toast;

import com.zendarel.utility.BpListAdapter;
import com.zendarel.utility.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodPressureAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.BloodPressureDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;
import tw.com.lanleto.R;

/**
 * Subclasses can override setListView and onDownloadComplete to add their own list behaviour,
 * since both are called again from the network callbacks here.
 */
public class BP_list extends MainActivity {

    protected final BloodPressureAPI bloodPressureAPI;//血壓服務 API

    protected BloodPressureDao recordDao;
    protected ProgressDialog progressDialog;

    public BP_list() {
        // Obtained once per activity instance from the shared SoapProvider, and every request
        // below goes through it.
        this.bloodPressureAPI = SoapProvider.getInstance().getBloodPressureAPI();
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // The custom-title feature must be requested before setContentView or Android throws; the
        // returned flag tells initTitleBarWithBackBtn whether the feature was granted.
        boolean flag = this.requestWindowFeature((int) Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.bp_allview_new);

        try {
            // recordDao must be set before getDataList and the sync methods, which all read it.
            this.recordDao = DatabaseProvider.getInstance().getBloodPressureDao();

            this.initTitleBarWithBackBtn(flag, getString(R.string.str90DaysBPRecord));

            // Local records are shown at once, before any network call finishes; if getDataList
            // fails it returns null and the list shows one blank row.
            this.setListView(this.getDataList());

            // The dialog is built before any download starts because downloadBPRecordService shows
            // it, and the user cannot dismiss it by touch or back.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.processing));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            // A missing extra counts as true, so a plain launch syncs, while NewOrEdit set to
            // false skips all network work.
            if (this.getIntent() != null && this.getIntent().getBooleanExtra("NewOrEdit", true)) {
                recordUpdateOrDownload();
            }

        } catch (Exception exception) {
            // Any failure during setup is only logged, and the activity stays open with whatever
            // was set up before the exception.
            this.commonfun.sendErrLog(exception, this, "BP_list onCreate Exception");
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Dismissing here keeps a showing dialog from outliving the paused activity; the network
        // callbacks can still run and redraw the list later.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called on creation and again after each successful download, sync or delete, so it replaces
     * the adapter and click listener every time. A null array means loading failed.
     */
    protected void setListView(BloodPressureData[] list) {

        ListView lvBpRecords = findViewById(R.id.llallGroupItems);

        // 修改分隔線粗細
        lvBpRecords.setDividerHeight(0);
        // 修改點選後反應的顏色
        lvBpRecords.setSelector(android.R.color.transparent);

        if (list != null) {

            lvBpRecords.setAdapter(new BpListAdapter(this, list));

            // Tapping a record opens the editor in edit mode with the record's ids and last-update
            // value, and closes this list.
            lvBpRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {

                    Object selectedObj = adapterView.getItemAtPosition(position);

                    if (selectedObj instanceof BloodPressureData) {

                        BloodPressureData selectedBpRecord = (BloodPressureData) selectedObj;

                        Intent intent = new Intent();
                        intent.putExtra("NewOrEdit", false);
                        intent.putExtra("recordId", selectedBpRecord.getRecordId());
                        intent.putExtra("autoMeasure", selectedBpRecord.getAutoMeasure());
                        intent.putExtra("LastUpdate", selectedBpRecord.getLastUpdate());

                        intent.setClass(BP_list.this, NewOrEditBloodPressure.class);
                        BP_list.this.startActivity(intent);
                        BP_list.this.finish();
                    }
                }
            });

        } else {

            // A single empty string gives one blank row, and the click listener is cleared so that
            // row cannot open the editor.
            ArrayList<String> dataList = new ArrayList<>();
            dataList.add("");

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, // 使用android內建的layout
                    dataList);

            lvBpRecords.setAdapter(adapter);
            lvBpRecords.setSelector(android.R.color.transparent);
            lvBpRecords.setOnItemClickListener(null);
        }
    }

    protected BloodPressureData[] getDataList() {

        try {
            int userId = this.userinfo.getUserId();
            return this.recordDao.getBloodPressureRecordByIntervalTime(userId, null, null);

        } catch (Exception e) {
            // On any DAO error the exception text is shown in a plain dialog and null is returned,
            // which setListView turns into the blank row.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(e.toString());
            builder.show();
            return null;
        }
    }

    //--------------------------- Recods [Start] ---------------------------

    protected void recordUpdateOrDownload() {

        // Nothing happens offline or while an upload chain is running, so a second chain is never
        // started from here.
        if (commonfun.haveInternet(this) && !BloodPressureAPI.isRecordUploading) {

            int userId = this.userinfo.getUserId();
            int notUploadCount = this.recordDao.getNotUploadBloodPressureRecordCountByUserId(userId);

            // Pending uploads go first, and the upload chain downloads or syncs after its last
            // record, so local edits reach the server before server data is merged in.
            if (notUploadCount != 0) {
                // 有未上傳血壓記錄
                this.uploadData();

            } else {
                // An empty stored server version means none has ever been saved, so a full 90-day
                // download is done instead of a sync.
                if (this.dbHelper.getBPLastServerVersion().equals("")) {
                    // 沒有同步過血壓記錄(表示從沒有下載過血壓記錄)
                    this.downloadBPRecordService();

                } else {
                    // 有下載過血壓記錄，同步一次
                    this.syncBPRecordService();
                }
            }
        }
    }

    //--------------------------- Record API [Start] ---------------------------

    protected void downloadBPRecordService() {

        // Dismissing before showing restarts the spinner if it is already up.
        if (progressDialog != null) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.show();
        }

        // Locale.US keeps digits and separators ASCII whatever the device locale. endDate is now
        // and beginDate is exactly 90 days earlier at the same time of day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();

        String endDate = format.format(calendar.getTime());
        calendar.add(Calendar.DATE, -90);
        String beginDate = format.format(calendar.getTime());

        this.bloodPressureAPI.getBloodPressureByDate(
                this.userinfo.getUserId(),
                this.userinfo.getUserName(),
                this.userinfo.getUserPwd(),
                beginDate, endDate, "", new SoapRequestFinish() {

                    @Override
                    public void onRequestFinish(String program, String statusCode, HashMap<String, Object> data) {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Status 0 means success and 2 logs the user out; any other code only
                        // shows the unstable-network toast.
                        if ("0".equals(statusCode)) {

                            List<BloodPressureData> list = (List<BloodPressureData>) data.get("records");

                            if (list != null) {
                                recordDao.insertOrUpdateBloodPressureRecordsByServerId(list);
                            }
                            setListView(getDataList());
                            // The version is requested only after the records are stored; once it
                            // is saved, later refreshes take the sync path instead of downloading
                            // again.
                            getBPVersionService();

                        } else if ("2".equals(statusCode)) {
                            userLogoutAndShowDialog();

                        } else {
                            Toast.makeText(BP_list.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Failures here are silent: with no version saved, the next refresh downloads the full 90 days
     * again. A version of -1 is never saved.
     */
    private void getBPVersionService() {

        this.bloodPressureAPI.getBPRecordVersion(
                this.userinfo.getUserName(),
                this.userinfo.getUserPwd(), new SoapRequestFinish() {

                    @Override
                    public void onRequestFinish(String program, String statusCode, HashMap<String, Object> data) {

                        if ("0".equals(statusCode)) {
                            String version = (String) data.get("version");
                            if (!"-1".equals(version)) {
                                dbHelper.addOrUpdateBPServerVersion(version);
                            }
                        }
                    }
                });
    }

    protected void syncBPRecordService() {
        String lastUpdate = this.dbHelper.getBPLastServerVersion();

        // With no stored version the sync starts from 0.
        if (lastUpdate.equals("")) {
            lastUpdate = "0";
        }

        this.bloodPressureAPI.syncBloodPressure(
                this.userinfo.getUserId(),
                this.userinfo.getUserName(),
                this.userinfo.getUserPwd(),
                lastUpdate,
                new SoapRequestFinish() {

                    @Override
                    public void onRequestFinish(String program, String statusCode, HashMap<String, Object> data) {

                        // A returned version of -1 leaves the stored version unchanged, while the
                        // returned records are still merged.
                        if ("0".equals(statusCode)) {
                            String version = (String) data.get("version");

                            if (!"-1".equals(version)) {
                                dbHelper.addOrUpdateBPServerVersion(version);
                            }

                            List<BloodPressureData> records = (List<BloodPressureData>) data.get("records");

                            if (records != null) {
                                recordDao.insertOrUpdateBloodPressureRecordsByServerId(records);
                            }
                        }
                        // 不論成功與否都要呼叫 handler
                        onDownloadComplete(statusCode);
                    }
                });
    }

    /**
     * Called after every sync response, whatever its status; the swipe-list subclass overrides it
     * to also end its pull-to-refresh header.
     */
    protected void onDownloadComplete(String statusCode) {

        if ("0".equals(statusCode)) {
            this.setListView(this.getDataList());

        } else if ("2".equals(statusCode)) {
            userLogoutAndShowDialog();

        } else {
            Toast.makeText(BP_list.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the sequential upload of the records the DAO reports as not uploaded; with none it
     * does nothing and the flag is left untouched.
     */
    private void uploadData() {

        BloodPressureData[] records = this.recordDao.getNotUploadBloodPressureRecordByUserId(this.userinfo.getUserId());

        if (records != null && records.length != 0) {
            //正在上傳，設定Falg為true(讓設定檔無法進行下載)
            BloodPressureAPI.isRecordUploading = true;
            // total is the last index, not the count: for 3 records the chain runs with current 0,
            // 1 and 2 and stops when current equals 2.
            this.uploadData(records, this.userinfo.getUserName(), this.userinfo.getUserPwd(),
                    records.length - 1, 0
            );
        }
    }

    /**
     * Uploads records[current], then starts the next one from its callback, so only one request is
     * in flight at a time and records go in array order. Status 2 stops the chain; any other
     * non-zero status moves on without marking the record, leaving it pending for a later run.
     */
    private void uploadData(final BloodPressureData[] records, final String userName, final String userPwd, final int total, final int current) {

        final BloodPressureData record = records[current];

        final SoapRequestFinish handler = new SoapRequestFinish() {

            @Override
            public void onRequestFinish(String program, String statusCode, HashMap<String, Object> data) {

                if ("2".equals(statusCode)) {
                    BloodPressureAPI.isRecordUploading = false;
                    userLogoutAndShowDialog();
                    return;

                } else if ("0".equals(statusCode)) {

                    //有接上且是返回成功，將伺服器回傳的 serverId 回寫到資料
                    String uploadServerId = (String) data.get("serverId");
                    // Only a real server id marks the record as uploaded: the id is written back
                    // and updateFlag cleared, so a later upload sends it as an update rather than
                    // a new record.
                    if (uploadServerId != null && !"-1".equals(uploadServerId)) {
                        record.setServerId(Integer.parseInt(uploadServerId));
                        record.setUpdateFlag(0);
                        recordDao.updateBloodPressureRecordByRecordId(record);
                    }
                }
                // After the last record the flag is cleared before the follow-up download or sync,
                // so later refreshes are not blocked.
                if (total != current) {
                    uploadData(records, userName, userPwd, total, (current + 1));

                } else {

                    //上傳結束，設定Falg為false(讓設定檔可以進行下載)
                    BloodPressureAPI.isRecordUploading = false;

                    //上傳完後，下載或同步血壓記錄
                    if ("".equals(DatabaseProvider.getInstance().getDatabaseHelper().getBPLastServerVersion())) {
                        downloadBPRecordService();
                    } else {
                        syncBPRecordService();
                    }
                }
            }
        };

        // Server id 0 marks a record the server has never accepted, so it is added; any other id
        // is updated in place.
        if (record.getServerId() == 0) {
            // server ID 為0，表示為 新增
            this.bloodPressureAPI.addRecordV4(userName, userPwd, record, handler);

        } else {
            // server ID 不為0，表示為 修改
            this.bloodPressureAPI.updateRecordV3(userName, userPwd, record, handler);
        }
    }

    //--------------------------- Record API [End] ---------------------------

    //--------------------------- Recods [End] ---------------------------

    @Override
    protected void onTitleBackClick(View v) {

        super.onTitleBackClick(v);
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // Back, from the device or the title bar, always opens the editor with no extras and
        // closes the list.
        Intent intent = new Intent();
        intent.setClass(BP_list.this, NewOrEditBloodPressure.class);
        BP_list.this.startActivity(intent);
        BP_list.this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
