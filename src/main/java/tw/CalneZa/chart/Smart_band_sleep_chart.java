/*
 * Shows a user's stored sleep records as bar charts in a WebView, in day, week or month mode, and
 * uploads and downloads records through three background services. On start it either uploads
 * unsent records or asks how many records wait to be downloaded; broadcasts from those services
 * drive the next step, a confirmation prompt and then a download, after which the newest chart is
 * redrawn. Each chart build goes through loadChart, which fixes the date range, turns database
 * records into JavaScript array text held in shared fields, and loads an HTML page whose load
 * callbacks pass that text to the page's drawing functions. The mode buttons and the previous/next
 * buttons move resultCalendar or the day-mode record cursor before each rebuild.
 */
package tw.CalneZa.chart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.service.SleepAnalyzeRecordUploadService;
import com.zendarel.service.SleepRecordCountService;
import com.zendarel.service.SleepRecordDownloadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.CalneZa.CalneZaModel;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.lanleto.R;

public class Smart_band_sleep_chart extends MainActivity {
    private static final String TAG = "Smart_band_sleep_chart";

    /**
     * Action of the download service's result broadcast; registerReceivers filters on it for
     * onDownloadJsonSleepRecordService. Being public, other classes can refer to the same value.
     */
    public static final String DownloadJsonSleepRecordService = "WowGoHealth_DOWNLOAD_JSON_SLEEP_RECORD_SERVICE";

    /**
     * The three chart views: DAY_MODE draws one sleep record as a run of coloured segments, the
     * other two draw three value lists with one entry per calendar day.
     */
    private enum ActionMode {
        DAY_MODE, WEEK_MODE, MONTH_MODE
    }

    /**
     * Starts as DAY_MODE, matching the button that initSwitchBar marks as selected.
     */
    private ActionMode currentMode = ActionMode.DAY_MODE;
    private TextView dateTv;
    private Button btnDay, btnWeek, btnMonth;
    private ProgressBar mProgressBar;
    private WebView myWebView;
    private Button leftBtn, rightBtn;
    private Drawable selectDrawable, unselectDrawable;
    private int selectTextColor, unselectTextColor;
    /**
     * resultCalendar is the cursor for week and month mode; the builders leave it on the first day
     * of the following period, and the previous/next handlers rely on that. chartDateCalendar is
     * scratch space for adding one day to parsed dates.
     */
    private Calendar resultCalendar, chartDateCalendar;
    /**
     * Bounds of the current week or month as yyyy/MM/dd text, set by getStartEndDate; day mode
     * leaves them unchanged.
     */
    private String strStartDate, strEndDate;

    /**
     * These builders and the fields below are state shared between the chart builders and the
     * WebView callback: each build clears and refills them, and refreshLine reads them later when
     * the page loads. These three hold comma-joined hours per day for the week and month charts,
     * one list per sleep stage.
     */
    private final StringBuilder deepValue = new StringBuilder();
    private final StringBuilder lightValue = new StringBuilder();
    private final StringBuilder awakeValue = new StringBuilder();

    /**
     * Body of a JavaScript array of x-axis labels, each a bracketed entry such as [0,"23"] in day
     * mode or ["MM/dd"] in week mode.
     */
    private final StringBuilder xAxisName = new StringBuilder();
    /**
     * Id of the record shown in day mode, or -1 when none was found for the current request;
     * loadChart(false) uses it to decide whether to clear the page.
     */
    private int chartSleepId = -1;
    /**
     * First argument to the page's gotData and gotData2 calls; day mode sets 0 or -60, week -60,
     * month 0.
     */
    private int angle = 0;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private final Handler handler = new Handler();
    /**
     * Direction for the day-mode record query: true from the Previous button, false from Next.
     * Week and month queries pass whatever value was last set.
     */
    private boolean queryLeft = true;
    /**
     * Start time of the record shown in day mode, the reference point for the next day-mode query;
     * empty asks for the newest record.
     */
    private String querySleepDate = "";

    /**
     * The open segment while day-mode samples are merged: its stage letter D, L or A (empty before
     * the first sample) and its length so far.
     */
    private String preSleepType = "";
    private float preLinesValue = 0f;
    /**
     * linesValue, color_2 and legendLabel are bodies of JavaScript arrays joined with commas; an
     * empty linesValue after a build means there is nothing to draw.
     */
    private String linesValue, xLabel, legendLabel, color_2;
    /**
     * Upper bound for the week and month y axis, in hours.
     */
    private float yMax = 0f;

    private ProgressDialog progressDialog;
    /**
     * appInBackground is true between onStop and onResume; needShowingDownloadDialog remembers a
     * download prompt that arrived while in the background; isShowingDownloadDialog keeps a second
     * count request from starting until a download succeeds.
     */
    private boolean appInBackground = false;
    private boolean needShowingDownloadDialog = false;
    private boolean isShowingDownloadDialog = false;
    /**
     * Pending record count and the cost value rounded to a whole number, as reported by the count
     * service, kept so onResume can show the prompt later.
     */
    private int downloadCount = 0;
    private double downloadCast = 0D;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; its result tells
        // initTitleBarWithBackBtn whether the custom title is in place.
        boolean hasCustomTitleSet = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_band_sleep_chart);
        // Any exception while building the screen is passed to sendErrLog instead of ending the
        // activity.
        try {
            initTitleBarWithBackBtn(hasCustomTitleSet, getString(R.string.smart_band_sleep_chart_title));
            initSwitchBar();
            mProgressBar = findViewById(R.id.progressBar);
            dateTv = findViewById(R.id.textView_date);
            myWebView = findViewById(R.id.wvCalneZaSportChart);
            myWebView.setBackgroundColor(Color.WHITE);
            leftBtn = findViewById(R.id.button_left);
            // Swaps the arrow image on press and release; returning false leaves the event
            // unconsumed, so the button's normal click handling still runs.
            leftBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        leftBtn.setBackgroundResource(R.drawable.btn_previous_0);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        leftBtn.setBackgroundResource(R.drawable.btn_previous);
                    }
                    return false;
                }
            });
            rightBtn = findViewById(R.id.button_right);
            // Same pressed/released image swap for the Next button.
            rightBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        rightBtn.setBackgroundResource(R.drawable.btn_next_0);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        rightBtn.setBackgroundResource(R.drawable.btn_next);
                    }
                    return false;
                }
            });

            // The progress dialog and the receivers are set up before any service is started
            // below, so the first result broadcast already has a receiver.
            initProgressDialog();
            registerReceivers();

            // Sync runs only with a connection and when the upload service reports no upload in
            // progress. Unsent records are uploaded first and the upload receiver then asks for
            // the download count, so counting follows uploading; with nothing to upload the count
            // is requested directly.
            if (commonfun.haveInternet(this) && !SleepAnalyzeRecordUploadService.isUploading) {
                SleepRecord[] srs = dbHelper.getNotUploadSleepRecordByUserId(userinfo.getUserId());
                if (srs.length != 0) {
                    uploadJsonSleepRecordService();
                } else {
                    checkNotDownLoadSleepData();
                }
            }

            // 初始化 日期
            resultCalendar = Calendar.getInstance();// 目前日期
            chartDateCalendar = Calendar.getInstance();
            // Today's date is shown until the first loadChart finds a record and replaces it with
            // that record's time span; querySleepDate is still empty, so the query starts from the
            // newest record.
            dateTv.setText(dateFormat.format(resultCalendar.getTime()));
            loadChart(true);
        } catch (Exception e) {
            commonfun.sendErrLog(e, this, TAG + " onCreate Exception");
        }
    }

    private void initSwitchBar() {
        // Theme colours come from the helper under fixed keys, falling back to app resources. The
        // selected and unselected drawables and text colours are kept in fields and reused each
        // time a mode button is pressed.
        CustomThemeHelper themeHelper = CustomThemeHelper.getInstance();
        int switchColor = themeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        findViewById(R.id.tableRow1).setBackground(commonfun.getRectDrawable(getResources(), switchColor, 1, 100, false));

        selectDrawable = commonfun.getRectDrawable(getResources(), switchColor, 0, 100, true);
        selectTextColor = themeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        // Day starts selected and the other two unselected, matching the initial currentMode.
        btnDay = findViewById(R.id.btnSportDayMode);
        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);

        btnWeek = findViewById(R.id.btnSportWeekMode);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);

        btnMonth = findViewById(R.id.btnSportMonthMode);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a count result arrived while the screen was stopped, the prompt deferred then is
        // shown now with the stored values.
        appInBackground = false;
        if (needShowingDownloadDialog) {
            showDownLoadDialog(downloadCount, downloadCast);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marking the screen as in the background defers new download prompts; the progress dialog
        // is closed as well.
        appInBackground = true;
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers were registered on the application context, so they are removed from it
        // here; left there they would outlive this activity.
        unregisterReceivers();
    }

    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back always opens NewCalneZaRecord and finishes this screen.
        CalneZaModel.getCalneZaTypeByDevice(DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo());
        // Leaves by explicitly starting the record activity and finishing this one instead of the
        // default back navigation.
        Intent it = new Intent();
        it.setClass(Smart_band_sleep_chart.this, NewCalneZaRecord.class);
        startActivity(it);
        finish();
    }

    private void registerReceivers() {
        // 註冊上傳睡眠資料Receiver
        IntentFilter filter1 = new IntentFilter("WowGoHealth_SLEEP_ANALYZE_RECORD_UPLOAD_SERVICE");
        // Each filter adds the default category and is registered with RECEIVER_NOT_EXPORTED, so
        // only broadcasts from within the app reach these receivers.
        filter1.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onUploadJsonSleepRecordService, filter1, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 註冊取得待下載資料筆數Receiver
        IntentFilter filter2 = new IntentFilter("WowGoHealth_SLEEP_RECORD_COUNT_SERVICE");
        filter2.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onSleepRecordCountService, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 註冊下載JSON睡眠資料Receiver
        IntentFilter filter3 = new IntentFilter(DownloadJsonSleepRecordService);
        filter3.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onDownloadJsonSleepRecordService, filter3, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceivers() {
        // Each unregister has its own try, so a receiver that fails to unregister does not stop
        // the others from being removed.
        try {
            getApplicationContext().unregisterReceiver(onUploadJsonSleepRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onSleepRecordCountService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onDownloadJsonSleepRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadJsonSleepRecordService() {
        Intent it = new Intent();
        // The outcome comes back through onUploadJsonSleepRecordService.
        it.setClass(this, SleepAnalyzeRecordUploadService.class);
        startService(it);
    }

    private void checkNotDownLoadSleepData() {
        // The flag keeps a second count request, and so a second prompt, from starting; it is
        // cleared only after a successful download.
        if (!isShowingDownloadDialog) {
            isShowingDownloadDialog = true;
            Intent it = new Intent();
            it.setClass(this, SleepRecordCountService.class);
            startService(it);
        }
    }

    private void downLoadSleepRecordService() {
        // The progress dialog stays up until onDownloadJsonSleepRecordService or onStop closes it.
        showProgressDialog();
        Intent it = new Intent();
        it.setClass(this, SleepRecordDownloadService.class);
        startService(it);
    }

    public void onClickBtnPrevious(View view) {
        // Day mode finds the record before querySleepDate; chartSleepId is reset first, so if no
        // record exists in that direction it stays -1 and the current chart stays on screen. Week
        // and month move resultCalendar back from where the last build left it, the first day of
        // the next period.
        switch (currentMode) {
            case DAY_MODE:
                chartSleepId = -1;
                queryLeft = true;
                loadChart(false);
                break;
            case WEEK_MODE:
                // Example: the shown week runs from the 8th to the 14th, so the cursor is on the
                // 15th; two weeks back gives the 1st, the start of the week before the one shown.
                resultCalendar.add(Calendar.WEEK_OF_YEAR, -2);
                loadChart(true);
                break;
            case MONTH_MODE:
                // The cursor is on day 1 of the next month: one day back lands on the shown
                // month's last day, setting day 1 reaches its start, and one month back gives day
                // 1 of the month before.
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                resultCalendar.add(Calendar.MONTH, -1);
                loadChart(true);
                break;
        }
    }

    public void onClickBtnNext(View view) {
        // Week and month need no move here, since the last build already left resultCalendar on
        // the first day of the following period. Day mode searches forward from the shown record.
        switch (currentMode) {
            case DAY_MODE:
                chartSleepId = -1;
                queryLeft = false;
                loadChart(false);
                break;
            case WEEK_MODE:
            case MONTH_MODE:
                loadChart(true);
                break;
        }
    }

    public void onClickBtnDayMode(View view) {
        // Each mode button restyles all three buttons, then reloads the newest period for the new
        // mode.
        currentMode = ActionMode.DAY_MODE;
        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);

        setNewestChartByMode(currentMode);
    }

    public void onClickBtnWeekMode(View view) {
        currentMode = ActionMode.WEEK_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(selectDrawable);
        btnWeek.setTextColor(selectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);

        setNewestChartByMode(currentMode);
    }

    public void onClickBtnMonthMode(View view) {
        currentMode = ActionMode.MONTH_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(selectDrawable);
        btnMonth.setTextColor(selectTextColor);

        setNewestChartByMode(currentMode);
    }

    /**
     * Result of the upload service: 0 moves on to the download count check, 2 logs the user out
     * with a notice, and any other value is only logged.
     */
    private final BroadcastReceiver onUploadJsonSleepRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            Log.d(TAG, "onUploadJsonSleepRecordService " + result);
            if ("0".equals(result)) {
                checkNotDownLoadSleepData();
            } else if ("2".equals(result)) {
                // 登出使用者並顯示提示
                userLogoutAndShowDialog();
            }
        }
    };

    /**
     * Result of the count service. Count and cost arrive as strings, and a parse failure is caught
     * and leaves no prompt. A count of zero does not set the flag; in the background the prompt is
     * only flagged, for onResume to show.
     */
    private final BroadcastReceiver onSleepRecordCountService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                String countStr = intent.getStringExtra("count");
                String costStr = intent.getStringExtra("cost");
                if (countStr != null && costStr != null) {
                    try {
                        downloadCount = Integer.parseInt(countStr);
                        // Rounded to the nearest whole number but stored as a double, so 2.6
                        // becomes 3.0.
                        downloadCast = Math.round(Double.parseDouble(costStr));
                        if (downloadCount > 0) {
                            needShowingDownloadDialog = true;
                        }
                        if (!appInBackground && needShowingDownloadDialog) {
                            showDownLoadDialog(downloadCount, downloadCast);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private void showDownLoadDialog(int downloadCount, double downloadCast) {
        // Cleared first so onResume does not open a second copy of this prompt.
        needShowingDownloadDialog = false;
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(Smart_band_sleep_chart.this);
        LayoutInflater localView = LayoutInflater.from(Smart_band_sleep_chart.this);
        View dialogview = localView.inflate(R.layout.center_titled_on_dialog, null);
        TextView mlabel = dialogview.findViewById(R.id.tvTitle);

        double downloadCastCircles;// 單位秒
        // Costs below 1 are shown as 1; because the value is a double it prints with a decimal,
        // e.g. 3.0.
        if (downloadCast < 1D) {
            downloadCastCircles = 1D;
        } else {
            downloadCastCircles = downloadCast;
        }

        // The message is built from resource strings with the count and the seconds placed between
        // them, ending in a full-width question mark.
        String hintMessage = getResources().getString(R.string.confirm_download_total) + downloadCount + getResources().getString(R.string.how_many_data_spend) + downloadCastCircles + getResources().getString(R.string.second) + "？";
        mlabel.setText(hintMessage);

        String confirmText = getResources().getString(R.string.download_confirm);
        downloadDialog.setView(dialogview);
        downloadDialog.setPositiveButton(confirmText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The connection is checked again when confirming, since it can drop after
                        // the prompt appears; without one a notice is shown and no download
                        // starts.
                        if (commonfun.haveInternet(Smart_band_sleep_chart.this)) {
                            downLoadSleepRecordService();
                        } else { //顯示有網路才能同步的Dialog
                            AlertDialog dlg = getAlertMessageDialog(getResources().getString(R.string.network_not_connect));
                            dlg.show();
                        }
                    }
                });
        downloadDialog.setNegativeButton(R.string.strCancel, null);
        AlertDialog alertDialog = downloadDialog.create();
        // The prompt can be closed only with its buttons; Cancel just closes it and leaves
        // isShowingDownloadDialog set.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Builds, but does not show, a dialog with one message and a single positive button that only
     * closes it.
     */
    private AlertDialog getAlertMessageDialog(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(Smart_band_sleep_chart.this);
        LayoutInflater factory = LayoutInflater.from(Smart_band_sleep_chart.this);
        View textEntryView = factory.inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = textEntryView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        adb.setView(textEntryView);
        adb.setPositiveButton(R.string.submit, null);
        return adb.create();
    }

    private final BroadcastReceiver onDownloadJsonSleepRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is closed on every result. On success the chart is redrawn for
            // the current mode and, once the guard flag is cleared, the count is requested again,
            // so another prompt follows if more records are waiting.
            dismissProgressDialog();
            String status = intent.getStringExtra("result");
            Log.d(TAG, "onDownloadJsonSleepRecordService " + status);
            if ("0".equals(status)) {
                Toast.makeText(Smart_band_sleep_chart.this, R.string.finish_download, Toast.LENGTH_SHORT).show();
                setNewestChartByMode(currentMode);
                isShowingDownloadDialog = false;
                checkNotDownLoadSleepData();
            } else {
                Toast.makeText(Smart_band_sleep_chart.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void initProgressDialog() {
        // Indeterminate and not cancellable; only downLoadSleepRecordService shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    private void showProgressDialog() {
        // Guarded so repeated calls do not show a dialog that is already showing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Any exception while closing the dialog is logged and ignored.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "dismissProgressDialog error");
        }
    }

    /**
     * 依模式取得最新的圖表
     */
    private void setNewestChartByMode(ActionMode modeType) {
        // Resets the cursor to now before a fresh load. Day mode clears querySleepDate so the
        // query starts from the newest record; week mode moves to midnight on the first day of the
        // locale's week and month mode to day 1 of this month, which getStartEndDate expects as
        // the period start.
        switch (modeType) {
            case DAY_MODE:// 設定成同步後當天的日期，顯示圖表使用
                resultCalendar = Calendar.getInstance();// 目前日期
                querySleepDate = "";// 取最新一筆睡眠紀錄
                chartSleepId = -1;
                loadChart(true);
                break;
            case WEEK_MODE:
                resultCalendar = Calendar.getInstance();// 目前日期
                resultCalendar.set(Calendar.HOUR_OF_DAY, 0);
                resultCalendar.clear(Calendar.MINUTE);
                resultCalendar.clear(Calendar.SECOND);
                resultCalendar.clear(Calendar.MILLISECOND);
                // Setting DAY_OF_WEEK to the first day of the week moves back within the same
                // week; with weeks starting on Sunday, a Wednesday becomes the Sunday before it.
                resultCalendar.set(Calendar.DAY_OF_WEEK, resultCalendar.getFirstDayOfWeek());// 設定成週的開始日期
                loadChart(true);
                break;
            case MONTH_MODE:
                resultCalendar = Calendar.getInstance();// 目前日期
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);// 設定成月的開始日期
                loadChart(true);
                break;
        }
    }

    /**
     * 執行圖表查詢
     *
     * @param resetWhenEmpty true 無資料時清空圖表
     *                       false 無資料時僅在已取得睡眠紀錄id時清空圖表
     */
    private void loadChart(boolean resetWhenEmpty) {
        // getStartEndDate has to run first: the week and month builders parse the bounds it stores
        // and expect resultCalendar where it leaves it. A non-empty linesValue means there is
        // something to draw; drawChart then loads the page and the bars are sent from the
        // page-load callbacks, which hide the progress bar. With nothing to draw it is hidden
        // right away.
        mProgressBar.setVisibility(View.VISIBLE);
        getStartEndDate(currentMode);
        getLinesValues(currentMode);
        if (linesValue.length() != 0) {
            drawChart();
            try {
                // Pauses the calling thread for 100 ms after the page load is requested.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            // With resetWhenEmpty false, as from day-mode previous/next, the page is cleared only
            // when a record was found but produced no bars; with no record the old chart stays.
            if (resetWhenEmpty) {
                myWebView.loadUrl("about:blank");
            } else {
                if (chartSleepId != -1) {
                    myWebView.loadUrl("about:blank");
                }
            }
        }
    }

    /**
     * Installed by drawChart. Page start and page finish both post refreshLine, so the data calls
     * run twice per load, each using the field values current when its task runs.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            refreshLine();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            refreshLine();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows a short toast for load errors, then defers to the default handling.
            Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        private void refreshLine() {
            // Posted through the handler created with the activity on the main thread, so the
            // WebView and progress bar are touched there.
            handler.post(new Runnable() {
                public void run() {
                    // Day mode passes colours, labels, segment lengths and legend in matching
                    // order to gotData, then calls drawBar; Locale.US keeps numbers in dot-decimal
                    // form.
                    if (currentMode == ActionMode.DAY_MODE) {// 日期模式
                        xLabel = getResources().getString(R.string.hour_label);
                        // 呼叫JS函式，畫柱狀圖
                        myWebView.loadUrl(String.format(
                                Locale.US,
                                "javascript:gotData(%d, [%s], [%s], [%s], [%s], '%s');drawBar();",
                                angle,
                                color_2,// 柱狀圖顏色設定
                                xAxisName.toString(),// X座標標籤名稱
                                linesValue,// 顯示圖表資料
                                legendLabel,// 說明標籤
                                xLabel));// X座標單位說明
                    } else {// 週或月模式
                        // Week and month pass three per-day value lists to gotData2, with yMax
                        // through %f, which under Locale.US prints six decimals with a dot, e.g.
                        // 11.000000.
                        xLabel = getResources().getString(R.string.date);
                        String tmpStr2 = getResources().getString(R.string.hour);
                        // 呼叫JS函式，畫柱狀圖
                        myWebView.loadUrl(String.format(
                                Locale.US,
                                "javascript:gotData2(%d, '%s', '%s', [%s], [%s], [%s], [%s], [%s], [%s], %f);drawBar2();",
                                angle,// 顯示角度
                                xLabel,// X軸標題說明
                                tmpStr2,// Y軸標題說明
                                color_2,// 顏色
                                xAxisName.toString(),// X座標標籤名稱
                                deepValue.toString(),// 深眠圖表資料
                                lightValue.toString(),// 淺眠圖表資料
                                awakeValue.toString(),// 醒眠圖表資料
                                legendLabel,// 說明標籤
                                yMax));
                    }
                    // Hidden once the script is sent, ending the wait that loadChart started.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    // 依模式取得該區間的時間字串
    private void getStartEndDate(ActionMode modeType) {
        // Turns resultCalendar from the period's first day into its last day. For a week starting
        // on the 8th: the start text is the 8th, one week on is the 15th, one day back is the
        // 14th. Day mode changes nothing, and the old bounds stay in the fields.
        switch (modeType) {
            case WEEK_MODE:
                // 取得本週的第一天與最後一天日期
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                break;
            case MONTH_MODE:
                // 取得此月的第一天與最後一天日期
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.MONTH, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());

                // Month label built from the start text: year and month joined with a hyphen, then
                // the month suffix string.
                String nowMonth = strStartDate.split("/")[0] + "-" + strStartDate.split("/")[1] + getResources().getString(R.string.month);
                dateTv.setText(nowMonth);// 顯示 月份
                break;
        }

        Log.d(TAG, "strStartDate=" + strStartDate + " strEndDate=" + strEndDate);
    }

    // 依模式取得該區間的資料值
    private void getLinesValues(ActionMode modeType) {
        // Every shared output is reset before the builder for the mode runs, so nothing from the
        // previous chart carries over; for week and month, calAvgSleepTimes later replaces color_2
        // and legendLabel.
        preSleepType = "";
        preLinesValue = 0f;
        xAxisName.setLength(0);
        linesValue = "";
        color_2 = "";
        deepValue.setLength(0);
        lightValue.setLength(0);
        awakeValue.setLength(0);
        legendLabel = "";
        yMax = 0f;// 每增加一個圖表重置yMax的值

        int userId = userinfo.getUserId();
        switch (modeType) {
            case DAY_MODE:
                getOneDayLineValues(userId);
                break;
            case WEEK_MODE:
                getWeekLineValues(userId);
                break;
            case MONTH_MODE:
                getMonthLineValues(userId);
                break;
        }
    }

    // 取得一天睡眠資訊
    private void getOneDayLineValues(int userId) {
        // Reads records around querySleepDate in the queryLeft direction and uses the last element
        // of the result. Storing its id and start time makes it the reference point for the next
        // Previous or Next.
        SleepRecord[] srs = dbHelper.getSleepDataInTimeIntervalByUserId(userId, "", "", querySleepDate, queryLeft);
        if (srs.length != 0) {
            SleepRecord sr = srs[srs.length - 1];
            chartSleepId = sr.getSleepRecordId();
            querySleepDate = sr.getSleepStartTime();
            Log.d(TAG, "sr.getSleepStartTime()=" + sr.getSleepStartTime() + " sr.getSleepEndTime()=" + sr.getSleepEndTime());
            // Stage labels show minutes as whole hours plus remainder: 135 deep minutes give 2
            // hours and 15 minutes in the legend.
            String deepLabel = getResources().getString(R.string.deep_sleep) + ": " + sr.getDeepMinutes() / 60 + getResources().getString(R.string.hour) + " " + sr.getDeepMinutes() % 60 + getResources().getString(R.string.minute);
            String lightLabel = getResources().getString(R.string.light_sleep) + ": " + sr.getLightMinutes() / 60 + getResources().getString(R.string.hour) + " " + sr.getLightMinutes() % 60 + getResources().getString(R.string.minute);
            String awakeLabel = getResources().getString(R.string.awake_sleep) + ": " + sr.getAwakeMinutes() / 60 + getResources().getString(R.string.hour) + " " + sr.getAwakeMinutes() % 60 + getResources().getString(R.string.minute);
            // Records lacking either a start or an end time produce no bars and leave linesValue
            // empty.
            if (sr.getSleepStartTime().length() != 0 && sr.getSleepEndTime().length() != 0) {
                // 顯示睡覺起始、結束時間
                String tmpStr1 = sr.getSleepStartTime().split(":")[0] + ":" + sr.getSleepStartTime().split(":")[1] + "~" + sr.getSleepEndTime().split("/")[1] + "/" + sr.getSleepEndTime().split(":")[0].split("/")[2] + ":" + sr.getSleepEndTime().split(":")[1];
                // Times are in yyyy/MM/dd HH:mm:ss form. The start keeps date, hour and minute,
                // the end only month/day and hour:minute, so 23:14:05 to 06:40:10 shows as
                // yyyy/MM/dd 23:14~MM/dd 06:40.
                dateTv.setText(tmpStr1);
                int totalSleepM = sr.getDeepMinutes() + sr.getLightMinutes() + sr.getAwakeMinutes(); // 總睡眠時間
                Log.d(TAG, "chartSleepId=" + chartSleepId + " totalSleepMinutes=" + totalSleepM);
                // Over an hour, the axis counts whole hours and segment lengths are in hours;
                // otherwise it counts 5-minute steps.
                if (totalSleepM > 60) {// 當超過一個小時
                    angle = 0;
                    // 以睡眠起迄的小時作為X軸標籤
                    int startHours = Integer.parseInt(sr.getSleepStartTime().split(" ")[1].split(":")[0]);// 起始小時
                    int endHours = Integer.parseInt(sr.getSleepEndTime().split(" ")[1].split(":")[0]); // 結束小時
                    int count = 0;// 計次數用
                    // Labels each hour from start to end, wrapping 23 to 0, then one extra hour
                    // past the end to leave room on the axis. Example: 23:14 to 06:40 gives 23, 0
                    // to 6 and 7, indexed 0 to 8. Equal start and end hours skip the loop and give
                    // two labels.
                    while (startHours != endHours) {
                        xAxisName.append("[").append(count).append(",\"").append(startHours).append("\"]").append(",");// ex:[0,"2"],
                        count++;
                        startHours += 1;
                        if (startHours > 23) {
                            startHours = 0;
                        }
                    }
                    xAxisName.append("[").append(count).append(",\"").append(startHours).append("\"]").append(",");// 結束小時
                    count++;
                    startHours += 1;
                    if (startHours > 23) {
                        startHours = 0;
                    }
                    xAxisName.append("[").append(count).append(",\"").append(startHours).append("\"]").append(",");// 結束後一小時 (用來佔用X軸數值使用)
                    // Drops the trailing comma.
                    xAxisName.deleteCharAt(xAxisName.length() - 1);
                    Log.d(TAG, "xAxisName=" + xAxisName.toString());
                    // 起始與結束分鐘換算成5分鐘刻度
                    int firstScale = (Integer.parseInt(sr.getSleepStartTime().split(" ")[1].split(":")[1]) + 1) / 5;
                    int lastScale = (Integer.parseInt(sr.getSleepEndTime().split(" ")[1].split(":")[1]) + 1) / 5;
                    Log.d(TAG, "firstScale=" + firstScale + " lastScale=" + lastScale);
                    // The first bar is the offset from the first hour label to the sleep start, in
                    // hours at 12 steps per hour, e.g. 3/12 = 0.25; it gets a near-white colour
                    // and the legend entry 'Y'.
                    linesValue += "[" + ((float) firstScale / 12) + "],";// ex:[0],
                    color_2 += "'#FFFDF6',";
                    legendLabel += "'Y',";
                    String sleepRawData = sr.getSleepRawData();

                    try {
                        // The raw data has to be a JSON array of objects with string fields
                        // sleepTime and sleepLevel. A JSONException ends the parsing, keeping
                        // whatever bars were already added.
                        JSONArray sleepArray = (JSONArray) new JSONTokener(sleepRawData).nextValue();
                        // Each sample is paired with the one before it; their gap in 5-minute
                        // steps goes to mergeSameSleepType with divisor 12, so lengths come out in
                        // hours. A pair counts only when both samples are at or after the record's
                        // start time.
                        for (int i = 1; i < sleepArray.length(); i++) {
                            JSONObject preJsonObject = sleepArray.getJSONObject(i - 1);
                            JSONObject jsonObject = sleepArray.getJSONObject(i);
                            // levelStatus
                            int levelStatus = Integer.parseInt(jsonObject.getString("sleepLevel"));

                            // 比較此筆的sleepTime是否大於設定的sleepStartTime, 如果是才進行圖表時間計算
                            if (checkSleepRawDate(sr.getSleepStartTime(), preJsonObject.getString("sleepTime"))
                                    && checkSleepRawDate(sr.getSleepStartTime(), jsonObject.getString("sleepTime"))) {
                                long timeDiff = dateDiffScale(jsonObject.getString("sleepTime"), preJsonObject.getString("sleepTime"));
                                // 比對levelStatus相同的資料進行合併 計算時間
                                mergeSameSleepType(levelStatus, timeDiff, 12, deepLabel, lightLabel, awakeLabel);
                            }
                        }
                        // The last open segment is written only here, after the loop, because
                        // mergeSameSleepType writes a segment only when a different stage begins.
                        if (!preSleepType.equals("")) {
                            switch (preSleepType) {
                                case "D":
                                    linesValue += "[" + preLinesValue + "],";
                                    color_2 += "'#0099FF',";
                                    legendLabel += "'" + deepLabel + "',";
                                    break;
                                case "L":
                                    linesValue += "[" + preLinesValue + "],";
                                    color_2 += "'#33FFFF',";
                                    legendLabel += "'" + lightLabel + "',";
                                    break;
                                case "A":
                                    linesValue += "[" + preLinesValue + "],";
                                    color_2 += "'#FFCC00',";
                                    legendLabel += "'" + awakeLabel + "',";
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {// 小於一個小時
                    // Under an hour, labels are 5-minute steps and segment lengths stay in steps,
                    // using divisor 1.
                    angle = -60;
                    // Ten extra minutes give two spare labels past the sleep time: 20 minutes
                    // become 30, and the loop writes labels for count 0 to 5.
                    totalSleepM += 10;
                    // 以5分鐘為單位產生X軸標籤
                    int startMinutes = Integer.parseInt(sr.getSleepStartTime().split(" ")[1].split(":")[1]) + 1;
                    int startHours = Integer.parseInt(sr.getSleepStartTime().split(" ")[1].split(":")[0]);
                    int count = 0;

                    // Example from 23:58: the first label is 23:59; adding 5 gives 64, which
                    // resets to hour 0 minute 0, then 0:05, 0:10 and on. Minutes print with two
                    // digits, hours without padding.
                    while (count * 5 < totalSleepM) {
                        // 分鐘滿60進位一小時
                        if (startMinutes >= 60) {
                            startHours += 1;
                            if (startHours >= 24) {
                                startHours = 0;
                            }
                            startMinutes = 0;
                        }
                        // 每5分鐘一個X軸標籤
                        xAxisName.append("[").append(count).append(",\"").append(startHours).append(":").append(String.format(Locale.US, "%02d", startMinutes)).append("\"]").append(",");

                        count++;
                        startMinutes += 5;
                        if (startMinutes >= 60) {
                            startHours += 1;
                            if (startHours >= 24) {
                                startHours = 0;
                            }
                            startMinutes = 0;
                        }

                    }
                    // Removes the trailing comma when at least one label was written.
                    if (xAxisName.length() > 1) {
                        xAxisName.deleteCharAt(xAxisName.length() - 1);
                    }
                    Log.d(TAG, "xAxisName=" + xAxisName.toString());
                    String sleepRawData = sr.getSleepRawData();
                    try {
                        JSONArray sleepArray = (JSONArray) new JSONTokener(sleepRawData).nextValue();
                        // Unlike the long branch, no offset bar is added, and only the earlier
                        // sample of each pair has to be at or after the start time.
                        for (int i = 1; i < sleepArray.length(); i++) {
                            JSONObject preJsonObject = sleepArray.getJSONObject(i - 1);
                            JSONObject jsonObject = sleepArray.getJSONObject(i);
                            // levelStatus
                            int levelStatus = Integer.parseInt(jsonObject.getString("sleepLevel"));
                            // 比較前一筆的sleepTime是否大於設定的sleepStartTime, 如果是才進行圖表時間計算
                            if (checkSleepRawDate(sr.getSleepStartTime(), preJsonObject.getString("sleepTime"))) {
                                long timeDiff = dateDiffScale(jsonObject.getString("sleepTime"), preJsonObject.getString("sleepTime"));
                                // 比對levelStatus相同的資料進行合併 計算時間
                                mergeSameSleepType(levelStatus, timeDiff, 1, deepLabel, lightLabel, awakeLabel);
                            }
                        }// end for
                        if (!preSleepType.equals("")) {
                            switch (preSleepType) {
                                case "D":
                                    linesValue += "[" + preLinesValue + "],";
                                    color_2 += "'#0099FF',";
                                    legendLabel += "'" + deepLabel + "',";
                                    break;
                                case "L":
                                    linesValue += "[" + preLinesValue + "],";
                                    color_2 += "'#33FFFF',";
                                    legendLabel += "'" + lightLabel + "',";
                                    break;
                                case "A":
                                    linesValue += "[" + preLinesValue + "],";
                                    color_2 += "'#FFCC00',";
                                    legendLabel += "'" + awakeLabel + "',";
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Trailing commas are removed so the strings fit straight into the JavaScript
                // array brackets.
                if (linesValue.length() > 1) {
                    linesValue = linesValue.substring(0, linesValue.length() - 1);
                }
                if (color_2.length() > 1) {
                    color_2 = color_2.substring(0, color_2.length() - 1);
                }
                if (legendLabel.length() > 1) {
                    legendLabel = legendLabel.substring(0, legendLabel.length() - 1);
                }
                Log.d(TAG, "linesValue=" + linesValue);
                Log.d(TAG, "color=" + color_2);
                Log.d(TAG, "legendLabel=" + legendLabel);
            }
        } else {
            // No record in that direction: today's date is shown and a toast says the end was
            // reached, with one message per direction. querySleepDate is unchanged, so the next
            // press searches from the same record.
            dateTv.setText(dateFormat.format(new Date()));
            // Toast提示沒有更多紀錄
            if (queryLeft) {
                Toast.makeText(Smart_band_sleep_chart.this, R.string.the_latest_record, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Smart_band_sleep_chart.this, R.string.the_newest_record, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 取得一星期睡眠資訊
    private void getWeekLineValues(int userId) {
        // Week mode passes angle -60 to the page.
        angle = -60;
        String userUseDate = "";
        String userUseDateEnd = "";
        try {
            // The range query uses each bound moved one day later; its result is only tested for
            // null, and the daily totals come from the per-day queries below.
            Date start = dateFormat.parse(strStartDate);
            Date end = dateFormat.parse(strEndDate);
            if (start != null && end != null) {
                chartDateCalendar.setTime(end);
                chartDateCalendar.add(Calendar.DATE, 1);
                userUseDateEnd = dateFormat.format(chartDateCalendar.getTime());
                chartDateCalendar.setTime(start);
                chartDateCalendar.add(Calendar.DATE, 1);
                userUseDate = dateFormat.format(chartDateCalendar.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SleepRecord[] srs = dbHelper.getSleepDataInTimeIntervalByUserId(userId, userUseDate, userUseDateEnd, "", queryLeft);

        Log.e("sleepChart", "start = " + userUseDate);
        Log.e("sleepChart", "end = " + userUseDateEnd);
        if (srs != null) {
            // 儲存一星期的睡眠資料初始化
            float[] deepMinutes = new float[7];// 深眠
            float[] lightMinutes = new float[7];// 淺眠
            float[] awakeMinutes = new float[7];// 醒來
            int[] deepMinutesCount = new int[7];// 深眠 Time
            int[] lightMinutesCount = new int[7];// 淺眠 Time
            int[] awakeMinutesCount = new int[7];// 醒來 Time
            // 回到此星期的第一天

            resultCalendar.add(Calendar.WEEK_OF_YEAR, -1);
            resultCalendar.add(Calendar.DAY_OF_YEAR, 1);

            // Shown range is first day ~ last day, both in yyyy/MM/dd.
            String tmpStr2 = dateFormat.format(resultCalendar.getTime()) + "~" + strEndDate;
            dateTv.setText(tmpStr2);

            int count = 0;
            String sucJiStr = "";
            while (count < 7) {// Range 7 天
                // sucJiStr becomes the day after checkDate; a parse failure leaves the previous
                // value.
                String checkDate = dateFormat.format(resultCalendar.getTime());
                try {
                    Date check = dateFormat.parse(checkDate);
                    if (check != null) {
                        chartDateCalendar.setTime(check);
                        chartDateCalendar.add(Calendar.DATE, 1);
                        sucJiStr = dateFormat.format(chartDateCalendar.getTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.d("7天", "strCheck=" + sucJiStr);
                Log.d(TAG, "checkDate=" + checkDate);

                xAxisName.append("[\"").append(checkDate.split("/")[1]).append("/").append(checkDate.split("/")[2]).append("\"]").append(",");// ex:["05/01"]

                deepMinutes[count] = 0f;
                lightMinutes[count] = 0f;
                awakeMinutes[count] = 0f;

                // A night counts from hour 18 on checkDate to hour 12 on the next day, given as
                // text bounds to the query.
                SleepRecord[] srs2 = dbHelper.getSleepDataInTimeIntervalByUserId(userId, checkDate + " 18", sucJiStr + " 12", "", queryLeft);
                String preSleepEndTime = "";
                for (SleepRecord sleepRecord : srs2) {
                    // A record whose end time equals the one just before it is skipped, so
                    // adjacent duplicates count once; equal end times that are not adjacent are
                    // both counted.
                    if (preSleepEndTime.equals("") || !preSleepEndTime.equals(sleepRecord.getSleepEndTime())) {
                        Log.d(TAG, "preSleepEndTime = " + preSleepEndTime + "sr.getSleepEndTime() = " + sleepRecord.getSleepEndTime());
                        deepMinutes[count] += sleepRecord.getDeepMinutes() / 60f; // 深眠 H
                        lightMinutes[count] += sleepRecord.getLightMinutes() / 60f; // 淺眠 H
                        awakeMinutes[count] += sleepRecord.getAwakeMinutes() / 60f; // 醒來 H
                        // time
                        deepMinutesCount[count] += sleepRecord.getDeepMinutes();
                        lightMinutesCount[count] += sleepRecord.getLightMinutes();
                        awakeMinutesCount[count] += sleepRecord.getAwakeMinutes();
                    }
                    preSleepEndTime = sleepRecord.getSleepEndTime();// 暫存前一筆結束時間
                }

                // yMax only grows within one chart; getLinesValues resets it. It is 1.5 times the
                // day's total hours, truncated to a whole number once it reaches 1. Example: 7.8 h
                // gives 11.7, stored as 11; 0.4 h gives 0.6, kept as is. The test and the stored
                // value both count deep, light and awake.
                if ((double) yMax < (deepMinutes[count] + lightMinutes[count] + awakeMinutes[count]) * 1.5) {// 最大值*1.5 predict
                    float predict = (deepMinutes[count] + lightMinutes[count] + awakeMinutes[count]) * 1.5F;// 取得該區間最大值(小數點)
                    if (predict < 1) {
                        // 最大值小於1(會出現小於1的值 EX:0.xx)
                        yMax = predict;
                    } else {
                        // 最大值大於1(只要小數點的整數值)
                        yMax = (int) predict;
                    }
                }
                // Values print as Java float text, e.g. 7.5 or 0.0, one per day.
                deepValue.append(deepMinutes[count]).append(",");
                lightValue.append(lightMinutes[count]).append(",");
                awakeValue.append(awakeMinutes[count]).append(",");
                // The cursor moves one day per pass, so after seven passes it rests on the first
                // day of the next week.
                resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                ++count;
            }
            if (xAxisName.length() > 1) {
                xAxisName.deleteCharAt(xAxisName.length() - 1);
            }
            if (deepValue.length() > 1) {
                deepValue.deleteCharAt(deepValue.length() - 1);
            }
            if (lightValue.length() > 1) {
                lightValue.deleteCharAt(lightValue.length() - 1);
            }
            if (awakeValue.length() > 1) {
                awakeValue.deleteCharAt(awakeValue.length() - 1);
            }

            // linesValue 用於判斷是否有圖表資料
            linesValue = deepValue.toString();

            Log.d(TAG, "WEEK_MODE xAxisName=" + xAxisName.toString() + "deepValue=" + deepValue.toString() + " lightValue=" + lightValue.toString() + " awakeValue=" + awakeValue.toString());

            // 計算週平均睡眠時數
            calAvgSleepTimes(7, deepMinutesCount, lightMinutesCount, awakeMinutesCount);
        }
    }

    // 取得一個月睡眠資訊
    private void getMonthLineValues(int userId) {
        // Month mode passes angle 0 to the page.
        angle = 0;
        String userUseDate = "";
        String userUseDateEnd = "";
        try {
            Date start = dateFormat.parse(strStartDate);
            Date end = dateFormat.parse(strEndDate);
            if (start != null && end != null) {
                chartDateCalendar.setTime(end);
                chartDateCalendar.add(Calendar.DATE, 1);
                userUseDateEnd = dateFormat.format(chartDateCalendar.getTime());
                chartDateCalendar.setTime(start);
                chartDateCalendar.add(Calendar.DATE, 1);
                userUseDate = dateFormat.format(chartDateCalendar.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SleepRecord[] srs = dbHelper.getSleepDataInTimeIntervalByUserId(userId, userUseDate, userUseDateEnd, "", queryLeft);

        Log.d("30天", "start = " + userUseDate);
        Log.d("30天", "end = " + userUseDateEnd);
        if (srs != null) {
            // resultCalendar is still on the month's last day here, so this gives that month's
            // length, 28 to 31, which sizes the arrays and the loop.
            int monthLength = resultCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);// 當月最大天數
            // 儲存一整月的資料暫存器設定
            float[] deepMinutes = new float[monthLength];// 深眠
            float[] lightMinutes = new float[monthLength];// 淺眠
            float[] awakeMinutes = new float[monthLength];// 醒來
            int[] deepMinutesCount = new int[monthLength];
            int[] lightMinutesCount = new int[monthLength];
            int[] awakeMinutesCount = new int[monthLength];

            int count = 0;// 當月計次天數 0~n-1

            // Back to day 1; after the loop the cursor is on day 1 of the next month.
            resultCalendar.set(Calendar.DAY_OF_MONTH, 1);// 設定成月的開始日期

            String sucJiStr = "";
            while (count < monthLength) {
                String checkDate = dateFormat.format(resultCalendar.getTime());
                try {
                    Date check = dateFormat.parse(checkDate);
                    if (check != null) {
                        chartDateCalendar.setTime(check);
                        chartDateCalendar.add(Calendar.DATE, 1);
                        sucJiStr = dateFormat.format(chartDateCalendar.getTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.d("30天", "startCheck=" + sucJiStr);
                Log.d("30天", "checkDate=" + checkDate);

                // Only day 1 and multiples of 5 get a number, with a leading zero removed; other
                // days get an empty label. A 31-day month is labelled 1, 5, 10, 15, 20, 25, 30.
                if ((Integer.parseInt(checkDate.split("/")[2])) % 5 != 0) {
                    if (Integer.parseInt(checkDate.split("/")[2]) == 1) {// 每月第一天上圖表
                        xAxisName.append("[\"").append(checkDate.split("/")[2].replaceAll("^0", "")).append("\"]").append(",");// ex:["1"]
                    } else {
                        xAxisName.append("[\"\"]").append(",");// ex:[""]
                    }
                } else {
                    xAxisName.append("[\"").append(checkDate.split("/")[2].replaceAll("^0", "")).append("\"]").append(",");// ex:["5"]
                }

                deepMinutes[count] = 0f; // 設定成 0 HH
                lightMinutes[count] = 0f; // 設定成 0 HH
                awakeMinutes[count] = 0f; // 設定成 0 HH

                // Same 18-to-12 night window and adjacent duplicate check as the week view.
                SleepRecord[] srs2 = dbHelper.getSleepDataInTimeIntervalByUserId(userId, checkDate + " 18", sucJiStr + " 12", "", queryLeft);
                String preSleepEndTime = "";
                for (SleepRecord sleepRecord : srs2) {
                    if (preSleepEndTime.equals("") || !preSleepEndTime.equals(sleepRecord.getSleepEndTime())) {
                        Log.e(TAG, "preSleepEndTime = " + preSleepEndTime + "sr.getSleepEndTime() =  " + sleepRecord.getSleepEndTime());
                        deepMinutes[count] += (sleepRecord.getDeepMinutes() / 60f); // 深眠 H
                        lightMinutes[count] += (sleepRecord.getLightMinutes() / 60f); // 淺眠 H
                        awakeMinutes[count] += (sleepRecord.getAwakeMinutes() / 60f); // 醒來 H
                        // time
                        deepMinutesCount[count] += sleepRecord.getDeepMinutes();
                        lightMinutesCount[count] += sleepRecord.getLightMinutes();
                        awakeMinutesCount[count] += sleepRecord.getAwakeMinutes();
                    }
                    preSleepEndTime = sleepRecord.getSleepEndTime();// 暫存前一筆結束時間
                }

                // 最大值*1.5 predict
                float predict = (deepMinutes[count] + lightMinutes[count] + awakeMinutes[count]) * 1.5F;// 取得該區間最大值(小數點)

                // Same rule as the week view: the test uses the full total, awake included.
                if (yMax < predict) {
                    if (predict < 1) {// 最大值小於1
                        yMax = predict;
                    } else {// 最大值大於1(只要小數點的整數值)
                        yMax = (int) predict;
                    }
                }

                deepValue.append(deepMinutes[count]).append(",");// 設定深眠座標值
                lightValue.append(lightMinutes[count]).append(",");
                awakeValue.append(awakeMinutes[count]).append(",");
                resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                ++count;// 儲存有幾天的資料
            }
            if (xAxisName.length() > 1) {
                xAxisName.deleteCharAt(xAxisName.length() - 1);
            }
            if (deepValue.length() > 1) {
                deepValue.deleteCharAt(deepValue.length() - 1);
            }
            if (lightValue.length() > 1) {
                lightValue.deleteCharAt(lightValue.length() - 1);
            }
            if (awakeValue.length() > 1) {
                awakeValue.deleteCharAt(awakeValue.length() - 1);
            }

            // linesValue 用於判斷是否有圖表資料
            linesValue = deepValue.toString();

            Log.d(TAG, "MONTH_MODE xAxisName=" + xAxisName.toString() + "deepValue=" + deepValue.toString() + " lightValue=" + lightValue.toString());

            // 計算月平均睡眠時數
            calAvgSleepTimes(monthLength, deepMinutesCount, lightMinutesCount, awakeMinutesCount);
        }
    }

    /**
     * Returns true when now is at or after start, both parsed as yyyy/MM/dd HH:mm:ss. An empty
     * string on either side skips the test and returns true; an unparseable one returns false.
     * Example: start 23:14:00 and now 23:10:00 on the same day give false, so that sample is left
     * out.
     */
    private boolean checkSleepRawDate(String start, String now) {
        boolean timeIn = true;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        if (start.length() != 0 && now.length() != 0) {
            Date dateStart;
            try {
                dateStart = simpleDateFormat.parse(start);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            Date dateNow;
            try {
                dateNow = simpleDateFormat.parse(now);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            if (dateStart != null && dateNow != null) {
                long dateNowMill, dateStartMill;
                dateNowMill = dateNow.getTime();
                dateStartMill = dateStart.getTime();
                timeIn = dateNowMill >= dateStartMill;
            } else {
                return false;
            }
        }
        return timeIn;
    }

    /**
     * Absolute gap in 5-minute steps: both times are cut to whole minutes, the smaller is taken
     * from the larger, and the result is divided by 5 and truncated. Example: 23:15:00 and
     * 23:27:30 give 12 minutes, so 2. Argument order does not matter; empty or unparseable input
     * gives 0.
     */
    private long dateDiffScale(String today, String preday) {
        long dateDiff = 0L;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        if (today.length() != 0 && preday.length() != 0) {
            Date dateToday;
            try {
                dateToday = simpleDateFormat.parse(today);
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
            Date datePreday;
            try {
                datePreday = simpleDateFormat.parse(preday);
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
            if (dateToday != null && datePreday != null) {
                long dateThismillis, dateThatmillis;
                if (dateToday.getTime() / (1000 * 60) > datePreday.getTime() / (1000 * 60)) {
                    dateThismillis = dateToday.getTime() / (1000 * 60);
                    dateThatmillis = datePreday.getTime() / (1000 * 60);
                } else {
                    dateThismillis = datePreday.getTime() / (1000 * 60);
                    dateThatmillis = dateToday.getTime() / (1000 * 60);
                }
                // 相差分鐘數換算成5分鐘刻度
                dateDiff = (dateThismillis - dateThatmillis) / 5;
            }
        }
        return dateDiff;
    }

    /**
     * Extends or closes the open day-mode segment for one sample. Levels under 3 are deep (D), 3
     * and 4 light (L), 5 awake (A); higher levels are ignored. Lengths are gaps divided by
     * compare: 12 turns 5-minute steps into hours, 1 keeps steps. Each closed segment appends one
     * entry to linesValue, color_2 and legendLabel together, keeping the three lists aligned.
     */
    private void mergeSameSleepType(int levelStatus, long timeDiff, int compare, String deepLabel, String lightLabel, String awakeLabel) {
        // A deep sample adds its whole gap to an open deep segment; after light or awake, that
        // segment is written if longer than zero, and a new deep one starts with the gap.
        if (levelStatus < 3) {
            if (preSleepType.equals("")) {
                preSleepType = "D";
                preLinesValue = (float) timeDiff / compare;
            } else if (preSleepType.equals("D")) {
                preLinesValue += (float) timeDiff / compare;
            } else {
                if (preSleepType.equals("L")) {
                    if (preLinesValue > 0f) {
                        linesValue += "[" + preLinesValue + "],";
                        color_2 += "'#33FFFF',";
                        legendLabel += "'" + lightLabel + "',";
                    }
                } else {
                    if (preLinesValue > 0f) {
                        linesValue += "[" + preLinesValue + "],";
                        color_2 += "'#FFCC00',";
                        legendLabel += "'" + awakeLabel + "',";
                    }
                }
                preSleepType = "D";
                preLinesValue = (float) timeDiff / compare;
            }
        } else if (levelStatus < 5) {
            // A light sample counts as one step of light, and the gap minus that step goes to the
            // segment before it. With no open segment, that remainder is written as a deep bar
            // when positive.
            if (preSleepType.equals("")) {
                float tmp = (float) (timeDiff - 1) / compare;// 轉成小時單位的小數
                if (tmp > 0f) {
                    linesValue += "[" + tmp + "],";// 設定深眠圖表的pixels值
                    color_2 += "'#0099FF',";// 根據深眠圖表的pixels, 設定該長條的顏色
                    legendLabel += "'" + deepLabel + "',";
                }
                preSleepType = "L";// 設定此睡眠類型
                preLinesValue = 1f / compare;// 設定淺眠1HH
            } else if (preSleepType.equals("D")) {
                // Example with divisor 12: open deep 0.5 and a gap of 3 steps give 0.5 + 2/12 ≈
                // 0.667, which is written, then light starts at 1/12.
                preLinesValue += (float) (timeDiff - 1) / compare;
                if (preLinesValue > 0f) {
                    linesValue += "[" + preLinesValue + "],";
                    color_2 += "'#0099FF',";
                    legendLabel += "'" + deepLabel + "',";
                }
                preSleepType = "L";// 設定此睡眠類型
                preLinesValue = 1f / compare;// 設定淺眠1HH
            } else if (preSleepType.equals("A")) {
                preLinesValue += (float) (timeDiff - 1) / compare;
                if (preLinesValue > 0f) {
                    linesValue += "[" + preLinesValue + "],";
                    color_2 += "'#FFCC00',";
                    legendLabel += "'" + awakeLabel + "',";
                }
                preSleepType = "L";// 設定此睡眠類型
                preLinesValue = 1f / compare;// 設定淺眠1HH
            } else {
                // Light after light: a gap of more than one step closes the light segment and
                // writes the gap minus one step as a deep bar, then restarts light at one step; a
                // one-step gap just adds a step. Example: light 0.25 and a 3-step gap give bars
                // 0.25 light and 2/12 deep, then light 1/12.
                float tmp = (float) (timeDiff - 1) / compare;// 轉成小時單位的小數
                if (tmp > 0f) {
                    if (preLinesValue > 0f) {
                        linesValue += "[" + preLinesValue + "],";
                        color_2 += "'#33FFFF',";
                        legendLabel += "'" + lightLabel + "',";
                    }
                    linesValue += "[" + tmp + "],";// 設定深眠圖表的pixels值
                    color_2 += "'#0099FF',";// 根據深眠圖表的pixels, 設定該長條的顏色
                    legendLabel += "'" + deepLabel + "',";
                    preSleepType = "L";// 設定此睡眠類型
                    preLinesValue = 1f / compare;// 設定淺眠1HH
                } else {
                    preSleepType = "L";// 設定此睡眠類型
                    preLinesValue += 1f / compare;// 設定淺眠1HH
                }
            }
        } else if (levelStatus == 5) {
            // Awake samples follow the same rules as light samples, with stage A and the awake
            // colour and label.
            if (preSleepType.equals("")) {
                float tmp = (float) (timeDiff - 1) / compare;
                if (tmp > 0f) {
                    linesValue += "[" + tmp + "],";
                    color_2 += "'#0099FF',";
                    legendLabel += "'" + deepLabel + "',";
                }
                preSleepType = "A";
                preLinesValue = 1f / compare;
            } else if (preSleepType.equals("D")) {
                preLinesValue += (float) (timeDiff - 1) / compare;
                if (preLinesValue > 0f) {
                    linesValue += "[" + preLinesValue + "],";
                    color_2 += "'#0099FF',";
                    legendLabel += "'" + deepLabel + "',";
                }
                preSleepType = "A";
                preLinesValue = 1f / compare;
            } else if (preSleepType.equals("L")) {
                preLinesValue += (float) (timeDiff - 1) / compare;
                if (preLinesValue > 0f) {
                    linesValue += "[" + preLinesValue + "],";
                    color_2 += "'#33FFFF',";
                    legendLabel += "'" + lightLabel + "',";
                }
                preSleepType = "A";
                preLinesValue = 1f / compare;
            } else {
                float tmp = (float) (timeDiff - 1) / compare;
                if (tmp > 0f) {
                    if (preLinesValue > 0f) {
                        linesValue += "[" + preLinesValue + "],";
                        color_2 += "'#FFCC00',";
                        legendLabel += "'" + awakeLabel + "',";
                    }
                    linesValue += "[" + tmp + "],";
                    color_2 += "'#0099FF',";
                    legendLabel += "'" + deepLabel + "',";
                    preSleepType = "A";
                    preLinesValue = 1f / compare;
                } else {
                    preSleepType = "A";
                    preLinesValue += 1f / compare;
                }
            }
        }
    }

    /**
     * Averages minutes per stage over the days with any sleep, so empty days do not lower the
     * average; two nights with 120 and 90 deep minutes give 105, shown as 1 hour 45 minutes. With
     * no such day x is 0, the float divisions give NaN and Math.round turns it into 0. color_2 and
     * legendLabel are replaced with three fixed colours and the three average labels.
     */
    private void calAvgSleepTimes(int count, int[] deepMinutes, int[] lightMinutes, int[] awakeMinutes) {
        int x = 0;
        float deepAvg = 0;
        float lightAvg = 0;
        float awakeAvg = 0;
        for (int i = 0; i < count; i++) {
            if (deepMinutes[i] != 0 || lightMinutes[i] != 0 || awakeMinutes[i] != 0) {
                ++x;
                deepAvg += deepMinutes[i];
                lightAvg += lightMinutes[i];
                awakeAvg += awakeMinutes[i];
            }
        }
        int deepAvgMinutes = Math.round(deepAvg / x);
        int lightAvgMinutes = Math.round(lightAvg / x);
        int awakeAvgMinutes = Math.round(awakeAvg / x);

        color_2 = "'#0099FF','#33FFFF','#FFCC00'";// 顯示深、淺、醒眠顏色
        legendLabel = "'"// 加入下方圖例說明
                + getResources().getString(R.string.avg_deep_sleep) + ": "
                + deepAvgMinutes / 60 + getResources().getString(R.string.hour) + " "
                + deepAvgMinutes % 60 + getResources().getString(R.string.minute) + "','"
                + getResources().getString(R.string.avg_light_sleep) + ": "
                + lightAvgMinutes / 60 + getResources().getString(R.string.hour) + " "
                + lightAvgMinutes % 60 + getResources().getString(R.string.minute) + "','"
                + getResources().getString(R.string.avg_awake_sleep) + ": "
                + awakeAvgMinutes / 60 + getResources().getString(R.string.hour) + " "
                + awakeAvgMinutes % 60 + getResources().getString(R.string.minute) + "'";
    }

    /**
     * Turns on JavaScript so the later loadUrl calls can reach the page, disables caching, and
     * installs a fresh MyWebViewClient before loading the bundled page, so its load callbacks send
     * the data current at that moment.
     */
    private void drawChart() {
        myWebView.getSettings().setJavaScriptEnabled(true);// 加入JS支援
        mProgressBar.setVisibility(View.VISIBLE);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.getSettings().setNeedInitialFocus(false);
        // 經由子類別來作畫面等待-開始
        myWebView.setWebViewClient(new MyWebViewClient());
        // 加入utf-8編碼
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // 載入html檔
        myWebView.loadUrl("file:///android_asset/sleepBarChart.html");
    }
}
