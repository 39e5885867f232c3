/*
 * Shows the signed-in user's meal records from the local database in a grid, with a header row
 * before each date, and keeps them in step with a server through a chain of background services.
 * Each step starts a service and waits for a broadcast whose action is one of the constants below.
 * The chain runs: upload unsent records, ask how many records are not yet downloaded, download
 * them, fetch or sync calorie data, then fetch diet comments. The grid is reloaded along the way.
 * One shared progress dialog is shown when the chain starts and is dismissed when it ends or a
 * step fails. Back navigation returns to NewOrEditMealRecord in new-record mode.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.service.DownLoadMealRecordService;
import com.zendarel.service.GetCalorieService;
import com.zendarel.service.GetCalorieSyncRecordService;
import com.zendarel.service.GetDietCommentService;
import com.zendarel.service.GetMealRecordCountService;
import com.zendarel.service.GetMealRecordVersionService;
import com.zendarel.service.NewMealRecordUploadService;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyMealBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.entity.CommentData;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;
import tw.com.lanleto.R;

public class ViewMealRecord extends MainActivity {

    /**
     * Receivers are matched to broadcasts only by these action strings, so any change to a value
     * must also be made wherever that broadcast is sent.
     */
    public final static String DownLoadMealRecordService = "WowGoHealth_DOWN_LOAD_MEAL_RECORD_SERVICE";
    public final static String UploadMealRecordService = "WowGoHealth_UPLOAD_MEAL_RECORD_SERVICE";
    public final static String GetMealRecordCountService = "WowGoHealth_GET_MEAL_RECORD_COUNT_SERVICE";
    public final static String GetCalorieService = "WowGoHealth_GET_CALORIE_SERVICE";
    public final static String GetDietCommentService = "WowGoHealth_GET_DIET_COMMENT_SERVICE";
    public final static String GetMealRecordVersionService = "WowGoHealth_GET_MEAL_RECORD_VERSION_SERVICE";
    public final static String SyncCalorieRecordService = "WowGoHealth_SYNC_CALORIE_RECORD_SERVICE";
    private static final String TAG = "ViewMealRecord";
    /**
     * Runs parallel to the grid's items: -1 marks a date header, and any other value is the
     * record's index in the array loadGrid read. loadGrid replaces it, and the click handler reads
     * it by grid position.
     */
    private List<Integer> CheckType = new ArrayList<>();
    private GridView grid;
    private ProgressDialog progressDialog;
    /**
     * Checks the upload result with substring tests, so the first match wins. For example, a
     * result containing both "2" and "0" takes the logout branch, not the success branch.
     */
    private final BroadcastReceiver onUploadMealRecordService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            Bundle bundle = intent.getExtras();
            // A broadcast without extras or without a "result" key throws NullPointerException
            // here.
            String result = bundle.getString("result").trim();
            if (result.contains("A5")) {
                loadGrid();
                showMessageDialog(getString(R.string.meal_add_havecomment));
            } else if (result.contains("2")) {
                userLogoutAndShowDialog();
            } else if (result.contains("0")) {
                loadGrid();
                // On success the chain continues to the download check, which shows the progress
                // dialog again.
                checkNotDownLoadData();
            }else if (result.contains("A3")) {
                loadGrid();
                showRecordHasBeenExistDialog();
            }
            else {
                loadGrid();
                showMessageDialog(getString(R.string.upload_meal_data_failed));
            }
        }
    };
    /**
     * Any result other than "0" only dismisses the dialog and ends the chain. With records
     * waiting, the user is asked before downloading; with none, the chain skips straight to the
     * calorie step.
     */
    private final BroadcastReceiver onGetMealRecordCountService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String result = intent.getStringExtra("result");
            if (result.equals("0")) {
                int count = intent.getIntExtra("count", 0);
                double cost = intent.getDoubleExtra("cost", 0);
                if (count > 0) {
                    // Math.round gives a long that widens to the double parameter. For example,
                    // cost 0.3 rounds to 0, showDownloadDialog raises it to 1, and the title shows
                    // "1.0".
                    showDownloadDialog(count, Math.round(cost), getString(R.string.photo_spend_lots_of_time));
                } else {
                    showProgressDialog(getString(R.string.processing));
                    // An empty stored server version means calories were never synced, so a full
                    // fetch runs for meals with empty calories. Otherwise only an incremental sync
                    // runs.
                    String strVersion = dbHelper.getMealLastServerVersion();
                    if (strVersion.equals("")) {
                        downloadCalorieRecordService();
                    } else {
                        syncCalorieRecordService();
                    }
                }
            }
        }
    };
    /**
     * Follows the same calorie branch as the no-records case of the count receiver, after
     * reloading the grid so downloaded records appear. A failed download shows a toast, and the
     * chain stops there.
     */
    private final BroadcastReceiver onDownLoadMealRecordService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String result = intent.getStringExtra("result");
            if (result.equals("0")) {
                loadGrid();
                showProgressDialog(getString(R.string.processing));
                String strVersion = dbHelper.getMealLastServerVersion();
                if (strVersion.equals("")) {
                    downloadCalorieRecordService();
                } else {
                    syncCalorieRecordService();
                }
            } else {
                Toast.makeText(ViewMealRecord.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * The progress dialog stays open on success because the chain goes on to fetch the version. It
     * is dismissed only on failure.
     */
    private final BroadcastReceiver onGetCalorieService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            Log.d(TAG, "onGetCalorieService, result = " + result);
            if (result.equals("0")) {
                getMealRecordVersionService();
            } else {
                dismissProgressDialog();
            }
        }
    };
    /**
     * Storing the version makes later runs take the sync branch instead of the full calorie fetch.
     */
    private final BroadcastReceiver onGetMealRecordVersionService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if (result.equals("0")) {
                String version = intent.getStringExtra("version");
                Log.d(TAG, "onGetMealRecordVersionService, version: " + version);
                dbHelper.addOrUpdateMealServerVersion(version);
                getDietCommentService();
            } else {
                dismissProgressDialog();
            }
        }
    };
    /**
     * Saves the server's new version so the next sync starts from it, then moves to the comment
     * step.
     */
    private final BroadcastReceiver onSyncCalorieRecordService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if (result.equals("0")) {
                String version = intent.getStringExtra("version");
                dbHelper.addOrUpdateMealServerVersion(version);
                Log.d(TAG, "onSyncCalorieRecordService, Sync calorie success");
                getDietCommentService();
            } else {
                dismissProgressDialog();
            }
        }
    };
    /**
     * Last step of the chain, so it always dismisses the dialog. The grid is reloaded only on
     * success, so new comments show up.
     */
    private final BroadcastReceiver onGetDietCommentService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String result = intent.getStringExtra("result");
            if (result.equals("0")) {
                loadGrid();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws. Its result
        // tells the title-bar setup whether the custom title was granted.
        boolean featureResult = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.meal_allview);
        try {
            initTitleBarWithBackBtn(featureResult, getString(R.string.str30DaysMealRecord));
            // Receivers are registered before any service is started so no reply is missed. grid
            // and the progress dialog are created before loadGrid and showProgressDialog use them.
            registerFilter();
            initGridView();
            initProgressDialog();
            loadGrid();
            // The upload and download checks run at creation only when the caller passed
            // NewOrEdit=true. onRestart runs them without that check.
            if (getIntent().getBooleanExtra("NewOrEdit", false)) {
                if (commonfun.haveInternet(this)) {
                    if (checkNotUploadData()) {
                        showUploadDataDialog();
                    } else
                        checkNotDownLoadData();
                } else
                    showMessageDialog(getString(R.string.network_not_connect));
            }
        } catch (Exception e) {
            // Any setup exception is reported through commonfun.sendErrLog, and the activity stays
            // open.
            commonfun.sendErrLog(e, this, "ViewMealRecord onCreate Exception");
        }
    }

    private void initGridView() {
        grid = findViewById(R.id.gvMealRecord);
        try {
            // Header rows (-1 in CheckType) are ignored. A record row opens the editor in edit
            // mode with its record id and closes this screen.
            grid.setOnItemClickListener((parent, clickedView, position, id) -> {
                if (CheckType.get(position) != -1) {
                    try {
                        // The cast is valid only because CheckType marks this position as a
                        // record. Header positions hold date strings.
                        MealRecord mer = (MealRecord) parent.getItemAtPosition(position);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("NewOrEdit", false);
                        intent.putExtra("mealRecordId", mer.getMealRecordId());
                        intent.putExtras(bundle);
                        intent.setClass(this, NewOrEditMealRecord.class);
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        new AlertDialog.Builder(this).setMessage(ex.toString()).show();
                    }
                } else {
                    Log.i(TAG, "position = " + CheckType.get(position));
                }
            });
        } catch (Exception ex) {
            new AlertDialog.Builder(this).setMessage(ex.toString()).show();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reloads the grid and reruns the upload or download check each time the user comes back,
        // for example from the editor.
        loadGrid();
        if (commonfun.haveInternet(this)) {
            if (checkNotUploadData()) {
                showUploadDataDialog();
            } else
                checkNotDownLoadData();
        } else
            showMessageDialog(getString(R.string.network_not_connect));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers live on the application context, which outlives this activity, so they
        // must be unregistered here. The dialog is dismissed so no showing window is left behind.
        unregisterFilter();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All receivers use the application context and RECEIVER_NOT_EXPORTED, so only broadcasts from
     * inside the app reach them.
     */
    private void registerFilter() {
        IntentFilter UploadFilter = new IntentFilter(UploadMealRecordService);
        UploadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onUploadMealRecordService, UploadFilter, RECEIVER_NOT_EXPORTED);
        IntentFilter DownFilter = new IntentFilter(DownLoadMealRecordService);
        DownFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onDownLoadMealRecordService, DownFilter, RECEIVER_NOT_EXPORTED);
        IntentFilter mealCountFilter = new IntentFilter(GetMealRecordCountService);
        mealCountFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetMealRecordCountService, mealCountFilter, RECEIVER_NOT_EXPORTED);
        IntentFilter calorieFilter = new IntentFilter(GetCalorieService);
        calorieFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetCalorieService, calorieFilter, RECEIVER_NOT_EXPORTED);
        IntentFilter commentFilter = new IntentFilter(GetDietCommentService);
        commentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetDietCommentService, commentFilter, RECEIVER_NOT_EXPORTED);
        IntentFilter getVersionFilter = new IntentFilter(GetMealRecordVersionService);
        getVersionFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetMealRecordVersionService, getVersionFilter, RECEIVER_NOT_EXPORTED);
        IntentFilter syncFilter = new IntentFilter(SyncCalorieRecordService);
        syncFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onSyncCalorieRecordService, syncFilter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each unregister has its own try, so one failure (for example, a receiver that was never
     * registered) does not skip the rest.
     */
    private void unregisterFilter() {
        try {
            getApplicationContext().unregisterReceiver(onUploadMealRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onDownLoadMealRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetMealRecordCountService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetCalorieService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetDietCommentService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetMealRecordVersionService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onSyncCalorieRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadMealRecordService(MealRecord[] mer) {
        Intent intent = new Intent();
        intent.setClass(this, NewMealRecordUploadService.class);
        // The class string has the form "class tw.com.lanritro.ViewMealRecord".
        intent.putExtra("FromActivity", ViewMealRecord.class.toString());
        // Sends the whole record array in one intent. The upload receiver dismisses the dialog
        // shown next.
        intent.putExtra("MelDatas", mer);
        startService(intent);
        showProgressDialog(getString(R.string.processing));
    }

    /**
     * Starts the download side of the chain. The count receiver dismisses this dialog.
     */
    private void checkNotDownLoadData() {
        showProgressDialog(getString(R.string.processing));
        Intent intent = new Intent();
        intent.setClass(this, GetMealRecordCountService.class);
        startService(intent);
    }

    private void downLoadMealRecordService() {
        Intent intent = new Intent();
        intent.setClass(this, DownLoadMealRecordService.class);
        startService(intent);
        showProgressDialog(getString(R.string.downloading_meal_data));
    }

    private void downloadCalorieRecordService() {
        // The ids of meals missing calories go to the service as a single string extra in the form
        // dbHelper produces.
        String strIds = dbHelper.getAllEmptyMealCalorieIds();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GetCalorieService.class);
        intent.putExtra("strId", strIds);
        startService(intent);
    }

    private void getMealRecordVersionService() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GetMealRecordVersionService.class);
        startService(intent);
    }

    private void syncCalorieRecordService() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GetCalorieSyncRecordService.class);
        startService(intent);
    }

    private void getDietCommentService() {
        // Aged comments are deleted first, so the id list sent to the service covers only the
        // comments kept.
        dbHelper.deleteAgedCommentData();
        String strId = dbHelper.getAllCommentDataIds();
        Log.i(TAG, "GetDietCommentService strIds = " + strId);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GetDietCommentService.class);
        intent.putExtra("strId", strId);
        startService(intent);
    }

    /**
     * Builds one flat list: a date string, then that date's records. A header is added once per
     * distinct date, found by a linear contains over the list. Each DateComment keeps the last
     * non-zero comment id among its date's records. Its isContinued flag is set when that id
     * equals the previous date's id; the check runs when the loop leaves a date. Trace for
     * D1(comment 5), D2(comment 5), D3(comment 0): entering D3 finds D2 and D1 both at 5, so D2 is
     * continued; D3 stays 0.
     */
    private void loadGrid() {
        try {
            MealRecord[] mr = dbHelper.getMealRecordByUserId(userinfo.getUserId());
            int size = mr.length;
            List<Object> GridViewItem = new ArrayList<>();
            // -1 marks a date header, otherwise the index into mr
            List<Integer> typeList = new ArrayList<>();
            HashMap<String, DateComment> map = new HashMap<>();
            DateComment current = new DateComment();
            DateComment before = new DateComment();
            for (int i = 0; i < size; i++) {
                MealRecord mealRecord = mr[i];
                String mentDate = mealRecord.getMealDate();
                if (!GridViewItem.contains(mentDate)) {
                    GridViewItem.add(mentDate);
                    typeList.add(-1);
                    if (current.CommentId > 0 && current.CommentId == before.CommentId) {
                        current.isContinued = true;
                    }
                    DateComment date = new DateComment();
                    map.put(mentDate, date);
                    before = current;
                    current = date;
                }
                GridViewItem.add(mealRecord);
                typeList.add(i);
                if (mealRecord.getCommentID() > 0) {
                    current.CommentId = mealRecord.getCommentID();
                }
            }
            // The last date is never left inside the loop, so its continuation check is repeated
            // here.
            if (current.CommentId > 0 && current.CommentId == before.CommentId) {
                current.isContinued = true;
            }
            List<MealLimit> mealLimits = dbHelper.getAllMealLimit();
            // CheckType is replaced only once the list is complete, so click positions match the
            // adapter being set.
            CheckType = typeList;
            HashMap<Integer, CommentData> commentDatas = dbHelper.getAllCommentData();
            MyMealBaseAdapter gridViewBaseAdapter = new MyMealBaseAdapter(ViewMealRecord.this, GridViewItem, typeList, mealLimits, commentDatas, map);
            grid.setAdapter(gridViewBaseAdapter);
        } catch (Exception e) {
            // Any failure while loading is shown to the user as raw exception text in a dialog.
            new AlertDialog.Builder(this).setMessage(e.toString()).show();
        }
    }

    private boolean checkNotUploadData() {
        int count = dbHelper.getNotUploadMealRecordCountByUserId(userinfo.getUserId());
        // True when at least one of the user's records is not yet uploaded.
        return count != 0;
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot close it during the chain. Only the receivers or
        // onDestroy close it.
        progressDialog.setCancelable(false);
    }

    /**
     * The single dialog is reused. A second call while it is showing only changes the message.
     */
    private void showProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Exceptions are swallowed, for example when the window is already gone.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.center_text_dialog,
                null);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        builder.setView(view);
        builder.setPositiveButton(R.string.submit, null);
        builder.create().show();
    }

    private void showUploadDataDialog() {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(
                R.layout.center_titled_on_dialog, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        String strTitle = getString(R.string.upload_confirm);
        tvTitle.setText(strTitle);
        TextView tvMessage = view.findViewById(R.id.tvLine2);
        String message = getString(R.string.photo_spend_lots_of_time);
        tvMessage.setText(message);
        mAlertDialog.setView(view);
        // Confirm uploads every unsent record for the user. Cancel skips the upload and goes
        // straight to the download check.
        mAlertDialog.setPositiveButton(R.string.upload_confirm, (dialog, which) -> {
            if (commonfun.haveInternet(this)) {
                MealRecord[] mer = dbHelper.getNotUploadMealRecordByUserId(userinfo.getUserId(), null);
                uploadMealRecordService(mer);
            } else {
                showMessageDialog(getString(R.string.network_not_connect));
            }
        });
        mAlertDialog.setNegativeButton(R.string.strCancel,
                (dialog, which) -> checkNotDownLoadData());
        AlertDialog dialog = mAlertDialog.create();
        dialog.show();
        // getButton returns the buttons only after show(). Both buttons are set to the measured
        // height of a TextView with the same text and size, plus 5 pixels. The negative button is
        // assumed to exist whenever the positive one does.
        Button positive = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        Button Nagatice = dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        if (positive != null) {
            String BtnName = positive.getText().toString();
            TextView textView = new TextView(this);
            textView.setText(BtnName);
            textView.setTextSize(positive.getTextSize());
            textView.measure(0, 0);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positive.getLayoutParams();
            layoutParams.height = textView.getMeasuredHeight() + 5;
            positive.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams) Nagatice.getLayoutParams();
            layoutParams.height = textView.getMeasuredHeight() + 5;
            Nagatice.setLayoutParams(layoutParams);
        }
    }

    private void showDownloadDialog(int count, double cost, String strMessage) {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(
                R.layout.center_titled_on_dialog, null);
        // The estimated time shown is never below 1.
        if (cost < 1) {
            cost = 1;
        }
        String strCount = getString(R.string.confirm_download_total) + count
                + getString(R.string.how_many_data_spend) + cost + getString(R.string.second) + "？";
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(strCount);
        TextView tvMessage = view.findViewById(R.id.tvLine2);
        tvMessage.setText(strMessage);
        String btConfirm;
        // The button caps the number offered at 200, while the title still shows the full count.
        // For example, count 350 gives a button reading 200, and count 50 gives 50.
        if (count > 200) {
            btConfirm = getString(R.string.download_confirm) + "200" + getString(R.string.download_count);
        } else {
            btConfirm = getString(R.string.download_confirm) + count + getString(R.string.download_count);
        }
        mAlertDialog.setView(view);
        mAlertDialog.setPositiveButton(btConfirm, (dialog, which) -> {
            if (commonfun.haveInternet(this)) {
                downLoadMealRecordService();
            } else {
                showMessageDialog(getString(R.string.network_not_connect));
            }
        });
        // Cancel ends the chain. The count receiver has already dismissed the progress dialog.
        mAlertDialog.setNegativeButton(R.string.strCancel, null);
        mAlertDialog.create().show();
    }

    private void showRecordHasBeenExistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(
                R.layout.center_text_dialog, null);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        String message = getString(R.string.data_exists_please_see_fooddata_again);
        tvMessage.setText(message);
        builder.setView(view);
        // The dialog cannot be dismissed without confirming. Confirming restarts the download
        // check only when a connection exists; otherwise nothing happens.
        builder.setPositiveButton(R.string.submit, (dialog, which) -> {
            if (commonfun.haveInternet(this)){
                checkNotDownLoadData();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Comment details for one date header, passed to the adapter in a map keyed by the date
     * string.
     */
    public static class DateComment {
        public int CommentId;
        public boolean isContinued;
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // The title-bar back button behaves the same as the system back button.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back always opens the editor in new-record mode and closes this screen, instead of
        // returning to the previous activity.
        Intent intent = new Intent();
        intent.setClass(this, NewOrEditMealRecord.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }
}
