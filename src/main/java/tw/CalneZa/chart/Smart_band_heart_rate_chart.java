/*
 * Shows the current user's heart-rate history as a line chart for one day, week or month, drawn by
 * a JavaScript page loaded into a WebView. On creation it sends unsent records through
 * HeartRateRecordUploadService, then asks HeartRateRecordCountService how many records wait to be
 * downloaded, offers a dialog, and on confirmation runs DownLoadHeartRateRecordService; the
 * broadcast receivers registered here react to each service's result and start the next step.
 * Charting runs loadChart, then getStartEndDate, getLinesVales and drawChart, and the page's
 * onPageFinished passes the built strings to the script. resultCalendar is a shared cursor that
 * both date methods move, and the previous and next buttons depend on where loadChart leaves it.
 */
package tw.CalneZa.chart;

import android.annotation.SuppressLint;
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

import com.zendarel.service.DownLoadHeartRateRecordService;
import com.zendarel.service.HeartRateRecordCountService;
import com.zendarel.service.HeartRateRecordUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.CalneZa.CalneZaModel;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.lanleto.R;

/**
 * 心率歷史
 *
 */
public class Smart_band_heart_rate_chart extends MainActivity {

    private static final String TAG = Smart_band_heart_rate_chart.class.getSimpleName();
    /**
     * Public action name that the download-result receiver's IntentFilter listens for in
     * registerReceivers.
     */
    public final static String DownLoadJsonHeartRateRecordService = "WowGoHealth_DOWN_LOAD_JSON_HEART_RATE_RECORD_SERVICE";

    /**
     * The three chart ranges; each one moves resultCalendar differently and groups the stored
     * values differently in getLinesVales.
     */
    private enum ActionMode {
        DAY_MODE, WEEK_MODE, MONTH_MODE
    }

    private ActionMode currentMode = ActionMode.DAY_MODE;             // 目前動作模式
    private Button btnDay, btnWeek, btnMonth;                       // 模式切換
    private Drawable selectDrawable, unselectDrawable;              // 按鈕選擇背景
    private int selectTextColor;                                    // 按鈕選擇字體顏色
    private int unselectTextColor;                                  // 按鈕未選擇顏色

    /**
     * Both dates are formatted with dateFormat and passed as-is to the database range query; in
     * day mode they are the same date.
     */
    private String strStartDate, strEndDate;                        // 畫圖開始時間, 結束時間
    private Button leftBtn, rightBtn;                               // 左右按鈕
    private TextView dateTv;                                        // 日期
    private WebView myWebView;

    private ProgressBar mProgressBar;

    private String title;                                           // 標題
    private String xLabel;                                          // x 軸 label
    private String yLabel;                                          // y 軸 label
    /**
     * Body of a JavaScript array: comma-separated numbers with the literal word null for slots
     * that have no valid reading, so the chart can show gaps.
     */
    private String linesValue;                                      // 線段資料數值
    /**
     * Holds its own single quotes so that, placed inside brackets in refreshLine, it becomes a
     * one-element JavaScript string array.
     */
    private String color_2;                         // 線條顏色
    /**
     * The defaults 180 and 60 are restored at the start of every getLinesVales run and stay in use
     * when no valid data is found.
     */
    private int maxValue = 180;                                        // y軸最大值
    private int minValue = 60;                                        // y軸最小值
    /**
     * Reused between charts and emptied at the start of getLinesVales; each entry is a
     * single-quoted JavaScript string, and a blank label is a single space.
     */
    private final StringBuilder xAxisName = new StringBuilder();                         // x軸名稱
    /**
     * Cursor for the period on screen; getStartEndDate and getLinesVales both move it, so its
     * value after loadChart depends on the mode.
     */
    private Calendar resultCalendar;
    /**
     * Set to -60 in week mode, where the labels are full month/day dates, and to 0 in day and
     * month modes.
     */
    private int angle = 0;                                          // 文字旋轉角度

    /**
     * Locale.US keeps the digits ASCII, so split("/") and the string comparison with
     * getHeartRateDate do not depend on the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Used only by refreshLine to queue the JavaScript call that draws the chart.
     */
    private final Handler handler = new Handler();

    private ProgressDialog progressDialog;                          // 讀取圖表資料表時顯示

    private boolean appInBackground = false;                        // APP是否執行於背景
    /**
     * Set when a count broadcast reports more than zero records and cleared by showDownLoadDialog,
     * so a prompt that arrives while the activity is stopped is shown in onResume.
     */
    private boolean needShowingDownloadDialog = false;

    /**
     * Guard that stops checkNotDownLoadHeartRateData from starting the count service again; it is
     * set there and cleared only after a download result of "0".
     */
    private boolean isShowingDownloadDialog = false;
    /**
     * The last count and rounded cost from the count broadcast, kept so that onResume can rebuild
     * the delayed dialog.
     */
    private int downloadCount = 0;
    private double downloadCast = 0;

    /**
     * Builds the screen, registers the receivers, starts the upload or download-check chain and
     * draws today's chart; any exception in this sequence goes to commonfun.sendErrLog.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        boolean isUseCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_band_heart_rate_chart);
        try {
            initTitleBarWithBackBtn(isUseCustomTitle, getString(R.string.heart_rate));
            // 切換按鈕
            initSwitchBar();
            // UI
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            dateTv = (TextView) findViewById(R.id.textView_date);
            myWebView = (WebView) findViewById(R.id.wvCalneZaChart);
            myWebView.setBackgroundColor(Color.WHITE);

            leftBtn = (Button) findViewById(R.id.button_left);
            // Only swaps the pressed and normal background images; returning false leaves the
            // event unconsumed, so the layout's click handler still runs.
            leftBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        leftBtn.setBackgroundResource(R.drawable.btn_previous_0);
                    }
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        leftBtn.setBackgroundResource(R.drawable.btn_previous);
                    }
                    return false;
                }
            });
            rightBtn = (Button) findViewById(R.id.button_right);
            rightBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        rightBtn.setBackgroundResource(R.drawable.btn_next_0);
                    }
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        rightBtn.setBackgroundResource(R.drawable.btn_next);
                    }
                    return false;
                }
            });
            // 初始化 ProgressDialog 書面
            initProgressDialog();
            // 註冊 BroadcastReceiver
            registerReceivers();
            // Uploading comes before downloading: with pending local records the upload service
            // runs first, and its result receiver starts the download check. With none pending,
            // the check starts here. If an upload is already running, neither step starts here.
            if (commonfun.haveInternet(this)) {
                //有網路
                //檢查是否有資料要上傳
                if (!HeartRateRecordUploadService.isUploading) {
                    // 尚未開始上傳
                    HeartRateRecord[] heartRateRecords = dbHelper.getNotUploadHeartRateRecordByUserId(userinfo.getUserId());
                    if (heartRateRecords.length != 0) {
                        // 還有資料未上傳 進行上傳
                        uploadJsonHeartRateRecordService();
                    } else {
                        //已經上傳完畢 去確認是否有資料需要下載的
                        checkNotDownLoadHeartRateData();
                    }
                }
            }
            // A fresh calendar at the current time with currentMode still DAY_MODE, so the first
            // chart is today's.
            resultCalendar = Calendar.getInstance();
            loadChart();
        } catch (Exception e) {
            String description = "Smart_band_heart_rate_chart onCreate Exception";
            commonfun.sendErrLog(e, this, description);
        }
    }

    /**
     * Colours the mode switcher from the theme, falling back to app colours, and marks the day
     * button as selected to match the starting currentMode.
     */
    private void initSwitchBar() {
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        int buttonBarDrawable = customThemeHelper.getColor("color_switcher_drawable",
                ContextCompat.getColor(Smart_band_heart_rate_chart.this, R.color.switch_bar_select_bg_color));
        findViewById(R.id.llButtonGroups).setBackground(
                commonfun.getRectDrawable(getResources(), buttonBarDrawable,1, 100,false));

        selectDrawable = commonfun.getRectDrawable(getResources(), buttonBarDrawable,
                0, 100, true);
        selectTextColor = customThemeHelper.getColor("color_switcher_text",
                ContextCompat.getColor(Smart_band_heart_rate_chart.this, R.color.switch_bar_select_text_color));

        unselectDrawable = new ColorDrawable(ContextCompat.getColor(Smart_band_heart_rate_chart.this,
                R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(Smart_band_heart_rate_chart.this,
                R.color.switch_bar_unselect_text_color);

        btnDay = (Button) findViewById(R.id.btnDayMode);
        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek = (Button) findViewById(R.id.btnWeekMode);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth = (Button) findViewById(R.id.btnMonthMode);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInBackground = false;
        if (needShowingDownloadDialog){
            showDownLoadDialog(downloadCount,downloadCast);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        appInBackground = true;
        // 關閉 ProgressDialog
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 註銷 BroadcastReceiver
        unregisterReceivers();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        CalneZaModel.getCalneZaTypeByDevice(DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo());
        Intent intent = new Intent();
        intent.setClass(this, NewCalneZaRecord.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * 心率紀錄上傳服務 Receiver
     */
    private final BroadcastReceiver onUploadJsonHeartRateRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String temp = intent.getExtras().getString("result");
            Log.d(TAG, "onUploadJsonSportRecordService " + temp);
            // Results "0" and "5" both lead on to the download check, "2" and "6" log the user
            // out, and any other result is ignored.
            if ("0".equals(temp) || "5".equals(temp)) {
                // No.0, 上傳完畢
                //接下來檢查是否有資料需要下載
                checkNotDownLoadHeartRateData();
            } else if ("2".equals(temp) || "6".equals(temp)) {
                // 使用者 ID 或 MAC ID 不存在
                userLogoutAndShowDialog();
            }
        }
    };
    /**
     * Reads the pending record count and estimated cost. It marks a dialog as needed only when the
     * count is positive, and shows it now only while the activity is in the foreground.
     */
    private final BroadcastReceiver onHeartRateRecordCountService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                String count = intent.getStringExtra("count");
                String cost = intent.getStringExtra("cost");
                // A missing count or cost, or a non-"0" result, does nothing, so
                // isShowingDownloadDialog stays true and later checks in this activity are
                // skipped.
                if (count != null && cost != null) {
                    try {
                        downloadCount = Integer.parseInt(count);
                        // The cost is rounded to a whole number, e.g. "3.6" becomes 4.0;
                        // showDownLoadDialog later raises values below 1 to 1.
                        downloadCast = Math.round(Double.parseDouble(cost));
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
    /**
     * 心率資料下載服務 Receiver
     */
    private final BroadcastReceiver onDownLoadJsonHeartRateRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Closes the progress dialog opened by downLoadHeartRateRecordService for every
            // result, including errors.
            dismissProgressDialog();
            String temp = intent.getExtras().getString("result");
            Log.d(TAG, "onDownLoadJsonHeartRateRecordService " + temp);
            if ("0".equals(temp)) {
                // No.0, 下載完畢
                Toast.makeText(Smart_band_heart_rate_chart.this, R.string.finish_download, Toast.LENGTH_SHORT).show(); // 資料下載完成
                // 重新讀取圖表
                setNewestChartByMode(currentMode);
                // Clearing the guard before the next check lets it start the count service again,
                // so any remaining records produce another prompt.
                isShowingDownloadDialog = false;
                //再次檢查是否還需要下載
                checkNotDownLoadHeartRateData();

            } else if ("2".equals(temp) || "6".equals(temp)) {
                // 使用者 ID 或 MAC ID 不存在
                userLogoutAndShowDialog();
            } else {
                // 網路不穩定，請稍後再試
                Toast.makeText(Smart_band_heart_rate_chart.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 註冊各服務 Receiver
     */
    private void registerReceivers() {
        // Each receiver is registered for its own action with the default category and is not
        // exported, so it gets only broadcasts from within the app.
        IntentFilter filter = new IntentFilter("WowGoHealth_UPLOAD_JSON_HEART_RATE_RECORD_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the application context rather than the activity, so unregisterReceivers must use
        // the same context.
        ContextCompat.registerReceiver(getApplicationContext(), onUploadJsonHeartRateRecordService, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter("WowGoHealth_HEART_RATE_RECORD_COUNT_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onHeartRateRecordCountService, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(Smart_band_heart_rate_chart.DownLoadJsonHeartRateRecordService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onDownLoadJsonHeartRateRecordService, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 註銷所有 Receiver
     */
    private void unregisterReceivers() {
        // Each unregister is in its own try block, so a failure on one receiver does not stop the
        // others being unregistered.
        try {
            getApplicationContext().unregisterReceiver(onUploadJsonHeartRateRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onHeartRateRecordCountService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onDownLoadJsonHeartRateRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 將尚未上傳之心率資料進行上傳
     */
    private void uploadJsonHeartRateRecordService() {
        Intent intent = new Intent();
        intent.setClass(this, HeartRateRecordUploadService.class);
        startService(intent);
    }

    /**
     * Starts the count service at most once while the guard is set; the count receiver then
     * decides whether to show the dialog.
     */
    private void checkNotDownLoadHeartRateData() {
        //若已經顯示中則跳過
        if (isShowingDownloadDialog) {
            return;
        }
        isShowingDownloadDialog = true;
        Intent intent = new Intent();
        intent.setClass(this, HeartRateRecordCountService.class);
        startService(intent);
    }

    /**
     * 下載 Json 心率資料
     */
    private void downLoadHeartRateRecordService() {
        // 等待書面; 防止同時多 Task 下載資料並上傳
        showProgressDialog();

        Intent intent = new Intent();
        intent.setClass(this, DownLoadHeartRateRecordService.class);
        startService(intent);
    }

    /**
     * 回上一頁
     *
     * @param view
     */
    public void onClickBtnLast(View view) {
        // The shifts depend on where loadChart left resultCalendar. Day mode did not move it, so
        // one day back is enough. Week mode left it on the first day of the next week, so it goes
        // back two weeks. Month mode left it on the first of the next month, so the code steps one
        // day back, sets day 1, then goes back one month.
        switch (currentMode) {
            case DAY_MODE:
                resultCalendar.add(Calendar.DATE, -1);
                break;
            case WEEK_MODE:
                // Example: after showing the week starting 2 March, the cursor is on 9 March, and
                // minus two weeks gives 23 February, the week before.
                resultCalendar.add(Calendar.WEEK_OF_YEAR, -2);
                break;
            case MONTH_MODE:
                // Example: after showing April, the cursor is on 1 May; minus one day gives 30
                // April, day 1 gives 1 April, minus one month gives 1 March.
                resultCalendar.add(Calendar.DATE, -1);
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                resultCalendar.add(Calendar.MONTH, -1);
                break;
        }
        loadChart();
    }

    /**
     * 回下一頁
     *
     * @param view
     */
    public void onClickBtnNext(View view) {
        // Only day mode needs a shift. In week and month mode the previous loadChart already left
        // the cursor on the first day of the following period, so redrawing alone shows the next
        // one.
        switch (currentMode) {
            case DAY_MODE:
                resultCalendar.add(Calendar.DATE, 1);
                break;
        }
        loadChart();
    }

    /**
     * 設為日期模式
     *
     * @param view
     */
    public void onClickBtnDayMode(View view) {
        // Each mode button sets currentMode, highlights itself, dims the other two and jumps to
        // the current period of the new mode.
        currentMode = ActionMode.DAY_MODE;
        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);

        setNewestChartByMode(currentMode);
    }

    /**
     * 設為周模式
     *
     * @param view
     */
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

    /**
     * 設為月模式
     *
     * @param view
     */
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
     * 選則下載資料
     */
    private void showDownLoadDialog(int downloadCount, double downloadCast) {
        // Clearing the flag first keeps onResume from showing the same prompt a second time.
        needShowingDownloadDialog = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(Smart_band_heart_rate_chart.this);
        LayoutInflater inflater = LayoutInflater.from(Smart_band_heart_rate_chart.this);
        View view = inflater.inflate(R.layout.center_titled_on_dialog, null);
        // A rounded cost of 0 is shown as 1 second.
        if (downloadCast < 1) {
            downloadCast = 1;
        }
        String temp = getResources().getString(R.string.confirm_download_total) + downloadCount +
                getResources().getString(R.string.how_many_data_spend) + downloadCast +
                getResources().getString(R.string.second) + "?";
        TextView titleTextView = (TextView) view.findViewById(R.id.tvTitle);
        titleTextView.setText(temp);
        TextView line2TextView = (TextView) view.findViewById(R.id.tvLine2);
        line2TextView.setText("");
        String positiveText;
        // The confirm label shows at most 30, e.g. a count of 45 reads as 30, while the title
        // still shows the full count.
        if (downloadCount > 30) {
            positiveText = getResources().getString(R.string.download_confirm) + "30" +
                    getResources().getString(R.string.download_count);
        } else {
            positiveText = getResources().getString(R.string.download_confirm) + downloadCount +
                    getResources().getString(R.string.download_count);
        }
        builder.setView(view);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Internet access is checked again at tap time, because the connection may have
                // dropped since the dialog was built.
                if (commonfun.haveInternet(Smart_band_heart_rate_chart.this)) {
                    downLoadHeartRateRecordService();
                } else {
                    // 網路錯誤，請重新檢查
                    AlertDialog alertDialog = getAlertMessageDialog(getResources().getString(R.string.network_not_connect));
                    alertDialog.show();
                }
            }
        });
        // Cancel only closes the dialog and leaves isShowingDownloadDialog set, so no new count
        // check starts until a download succeeds.
        builder.setNegativeButton(R.string.strCancel, null);
        AlertDialog alertDialog = builder.create();
        // The dialog can be closed only with one of its two buttons, not by back or an outside
        // tap.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 產生一簡易 Dialog
     *
     * @param message AlertDialog 的訊息
     * @return AlertDialog 物件
     */
    private AlertDialog getAlertMessageDialog(String message) {
        // Returns the dialog without showing it; the caller calls show().
        AlertDialog.Builder builder = new AlertDialog.Builder(Smart_band_heart_rate_chart.this);
        LayoutInflater inflater = LayoutInflater.from(Smart_band_heart_rate_chart.this);
        View view = inflater.inflate(R.layout.center_text_dialog, null);
        TextView tvMessageDialog = (TextView) view.findViewById(R.id.tvMessage);
        tvMessageDialog.setText(message);
        builder.setView(view);
        builder.setPositiveButton(R.string.submit, null);
        return builder.create();
    }

    /**
     * 產生 ProgressDialog
     */
    private void initProgressDialog() {
        // Created once in onCreate and reused; setCancelable(false) means back cannot close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing)); // 資料處理中. 請稍候.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    /**
     * 顯示 ProgressDialog
     */
    private void showProgressDialog() {
        // The isShowing check stops a second show() call on a dialog that is already open.
        if ((progressDialog != null) && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 消除 ProgressDialog
     */
    private void dismissProgressDialog() {
        try {
            // Uses cancel() inside a try block, so a failure while closing the window is only
            // logged.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "dismissProgressDialog error");
        }
    }

    /**
     * 依據 mode 顯示目前時間的圖表
     *
     * @param mode
     */
    private void setNewestChartByMode(ActionMode mode) {
        // Resets the cursor to the start of the current period: now for day mode, the first day of
        // this week at midnight for week mode, and the 1st of this month for month mode.
        switch (mode) {
            case DAY_MODE:
                resultCalendar = Calendar.getInstance();
                loadChart();
                break;
            case WEEK_MODE:
                resultCalendar = Calendar.getInstance();
                // The time is zeroed so that the week's start date is formatted as a clean day
                // boundary.
                resultCalendar.set(Calendar.HOUR_OF_DAY, 0);
                resultCalendar.clear(Calendar.MINUTE);
                resultCalendar.clear(Calendar.SECOND);
                resultCalendar.clear(Calendar.MILLISECOND);
                // The first day of the week follows the calendar's default locale, e.g. Sunday for
                // a US locale.
                resultCalendar.set(Calendar.DAY_OF_WEEK, resultCalendar.getFirstDayOfWeek()); //一周第一天
                loadChart();
                break;
            case MONTH_MODE:
                // Only the day is set; the time of day remains, which does not change the
                // formatted dates.
                resultCalendar = Calendar.getInstance();
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                loadChart();
                break;
        }
    }

    /**
     * 依據目前 mode 開始讀取圖表
     */
    private void loadChart() {
        // getStartEndDate must run first, because it sets the query dates and positions the cursor
        // that getLinesVales reads and moves again.
        getStartEndDate(currentMode);
        getLinesVales(currentMode);
        // An empty series loads a blank page instead of the chart page.
        if (0 != linesValue.length()) {
            drawChart();
            try {
                // Pauses the calling thread for 100 ms after the page load starts; an interrupt is
                // only printed.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            myWebView.loadUrl("about:blank");
        }
    }

    /**
     * 取得開始, 結束日期
     *
     * @param mode
     */
    private void getStartEndDate(ActionMode mode) {
        // Day mode leaves the cursor alone. Week and month modes advance it to the last day of the
        // period to compute the end date, e.g. from 1 April, plus one month minus one day gives 30
        // April.
        switch (mode) {
            case DAY_MODE:
                strStartDate = dateFormat.format(resultCalendar.getTime());
                strEndDate = dateFormat.format(resultCalendar.getTime());
                dateTv.setText(strStartDate);
                break;
            case WEEK_MODE:
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                break;
            case MONTH_MODE:
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.MONTH, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                // Month mode shows year-month plus the month word, e.g. 2024/04/01 becomes
                // "2024-04" followed by that string.
                dateTv.setText(strStartDate.split("/")[0] + "-"
                        + strStartDate.split("/")[1] + getResources().getString(R.string.month));
                break;
        }
        Log.d(TAG, "strStartDate=" + strStartDate + " strEndDate=" + strEndDate);

    }

    /**
     * 取得圖表資料內容
     *
     * @param mode
     */
    private void getLinesVales(ActionMode mode) {
        // Rebuilds every chart field from the records between strStartDate and strEndDate.
        // Readings of 0 and -1 are treated as missing. Day mode plots raw slots, while week and
        // month modes plot one rounded average per day; title and y-axis limits change only when
        // valid data was found.
        title = "";
        maxValue = 180;
        minValue = 60;
        xAxisName.setLength(0);
        color_2 = "'#4291F1'";

        StringBuilder vividSB = new StringBuilder();

        //開始取得圖表資料
        linesValue = "";
        int userId = userinfo.getUserId();
        // The query uses the dates just computed by getStartEndDate; the week and month branches
        // match days by comparing getHeartRateDate with dateFormat output.
        HeartRateRecord[] heartRateRecords = dbHelper.getHeartRateDataInTimeIntervalByUserId(userId, strStartDate, strEndDate);
        switch (mode) {
            case DAY_MODE:
                angle = 0;
                xLabel = getResources().getString(R.string.hour_label);
                yLabel = getResources().getString(R.string.heart_rate);
                //每三小時顯示一個刻度
                int index = 0;
                int sum = 0;
                int max = 0;
                int min = 0;
                int count = 0;
                // 288 slots, which at the five-minute interval noted below covers 24 hours; only
                // the first record returned is read.
                for (int i = 0; i < 288; i++) {
                    // Every 36th slot, i.e. every three hours, gets a label i/12: 0, 3, 6 and so
                    // on up to 21; all other slots get a blank label.
                    if (i % 36 == 0) {
                        xAxisName.append("'").append(i / 12).append("'").append(",");
                    } else {
                        xAxisName.append("' '").append(",");
                    }
                    if (heartRateRecords.length > 0) {
                        // An empty value string, no record, or a string shorter than the slot
                        // index all give null for that slot, so the series always has 288 entries.
                        if (!heartRateRecords[0].getHeartRateValueArray().equals("")) {
                            String[] value = heartRateRecords[0].getHeartRateValueArray().split(",");
                            if (value.length > i) {
                                // Example: "0,72,75,-1" gives null,72,75,null for the first four
                                // slots; count becomes 2 and sum 147, so the title average is
                                // Math.round(73.5f) = 74.
                                if (Integer.parseInt(value[i]) == 0 || Integer.parseInt(value[i]) == -1) {
                                    vividSB.append("null,");
                                } else {
                                    // 以每五分鐘為單位 取得心律數值
                                    vividSB.append(value[i]);
                                    vividSB.append(",");
                                    // 紀錄心律極值
                                    count++;
                                    sum += Integer.parseInt(value[i]);
                                    // The first valid reading sets both extremes, so min is never
                                    // left at its initial 0.
                                    if (count == 1) {// 找到第一個有效資料
                                        max = Integer.parseInt(value[i]);
                                        min = Integer.parseInt(value[i]);
                                    } else {
                                        if (Integer.parseInt(value[i]) > max) {
                                            max = Integer.parseInt(value[i]);
                                        }
                                        if (Integer.parseInt(value[i]) < min) {
                                            min = Integer.parseInt(value[i]);
                                        }
                                    }
                                }
                            } else {
                                vividSB.append("null,");
                            }
                        } else {
                            vividSB.append("null,");
                        }
                    } else {
                        vividSB.append("null,");
                    }
                }
                // Removes the trailing comma from the label list, and the next block removes it
                // from the value list.
                if (xAxisName.length() > 1) {
                    xAxisName.deleteCharAt(xAxisName.length() - 1);
                }
                if (vividSB.length() > 1) {
                    linesValue = vividSB.substring(0, vividSB.length() - 1);
                }

                if (heartRateRecords.length > 0) {
                    // 若有資料, 則增加敘述及 maxValue, minValue 值; 沒資料設成 title = "",避免顯示 heart rate: 0
                    if (sum > 0) {
                        title = getResources().getString(R.string.heart_rate_average) + "=" + Math.round((float) sum / count) + ", " +
                                getResources().getString(R.string.heart_rate_maxmum) + "=" + max + ", " +
                                getResources().getString(R.string.heart_rate_minimum) + "=" + min;
                        // Pads 10% below the minimum, and makes the range above it a multiple of 5
                        // rounded down. Example: min 62 and max 140 give minValue (int)55.8 = 55,
                        // (154 - 55) / 5 * 5 = 95, so maxValue 150.
                        minValue = (int) (min * 0.9);
                        maxValue = minValue
                                + (((int) ((max * 1.1)) - minValue) / 5) * 5; //間距為5的倍數
                    }
                }
                Log.d(TAG, "DAY_MODE linesValue=" + linesValue
                        + "\nxAxisName=" + xAxisName.toString());
                break;
            case WEEK_MODE:
                // On entry the cursor is on the week's last day. One week back plus one day puts
                // it on the first day, which is used for the "start~end" header.
                angle = -60;
                xLabel = getResources().getString(R.string.date);
                yLabel = getResources().getString(R.string.heart_rate);
                resultCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                dateTv.setText(dateFormat.format(resultCalendar.getTime()) + "~" + strEndDate);
                //取得一周資料
                index = 0;
                sum = 0;
                max = 0;
                min = 0;
                count = 0;
                // Walks seven days from the first day of the week, adding a "MM/dd" label and one
                // value per day; the loop ends with the cursor on the first day of the next week.
                while (index < 7) {
                    String checkDate = dateFormat.format(resultCalendar.getTime());
                    Log.d(TAG, "checkDate=" + checkDate);
                    xAxisName.append("'").append(checkDate.split("/")[1]).append("/").append(checkDate.split("/")[2]).append("'").append(",");
                    boolean hasFoundValue = false;
                    // Uses the first record whose date matches and whose value string is not
                    // empty; a matching day with no valid reading still counts as found but plots
                    // null.
                    for (HeartRateRecord heartRecord : heartRateRecords) {
                        //尋找是否有對應日期且有數值的資料
                        if (heartRecord.getHeartRateDate().equals(checkDate)
                                && !heartRecord.getHeartRateValueArray().equals("")) {
                            String[] value = heartRecord.getHeartRateValueArray().split(",");
                            Log.d(TAG, "value.length=" + value.length);
                            int availableCount = 0;
                            int availableSum = 0;
                            for (String aValue : value) {
                                // Example: "70,0,80" gives availableCount 2 and availableSum 150,
                                // so the day plots 75; empty pieces from doubled commas are
                                // skipped before parsing.
                                if (!aValue.equals("") && Integer.parseInt(aValue) != 0 && Integer.parseInt(aValue) != -1) {
                                    availableCount++;
                                    availableSum += Integer.parseInt(aValue);
                                }
                            }

                            // The week's title average is the mean of the rounded daily averages,
                            // not of the raw readings.
                            if (availableSum > 0) {
                                count++;
                                float average = availableSum / (float) availableCount;
                                vividSB.append(Math.round(average));
                                vividSB.append(",");
                                sum += Math.round(average);
                                if (count == 1) {// 找到第一個有效資料
                                    max = Math.round(average);
                                    min = Math.round(average);
                                } else {
                                    if (Math.round(average) > max) {
                                        max = Math.round(average);
                                    }
                                    if (Math.round(average) < min) {
                                        min = Math.round(average);
                                    }
                                }
                            } else {
                                vividSB.append("null,");
                            }
                            hasFoundValue = true;
                            break;
                        }
                    }
                    //沒有找到日期資料 填入null
                    if (!hasFoundValue) {
                        vividSB.append("null,");
                    }
                    index++;
                    resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                if (xAxisName.length() > 1) {
                    xAxisName.deleteCharAt(xAxisName.length() - 1);
                }
                if (vividSB.length() > 1) {
                    linesValue = vividSB.substring(0, vividSB.length() - 1);
                }
                // Needs at least one day with valid data; otherwise the empty title and default
                // range stay.
                if (heartRateRecords.length > 0 && count > 0) {
                    title = getResources().getString(R.string.heart_rate_average) + "=" + Math.round((float) sum / count) + ", " +
                            getResources().getString(R.string.heart_rate_maxmum) + "=" + max + ", " +
                            getResources().getString(R.string.heart_rate_minimum) + "=" + min;
                    minValue = (int) (min * 0.9);
                    maxValue = minValue
                            + (((int) ((max * 1.1)) - minValue) / 5) * 5;//間距為5的倍數
                }
                Log.d(TAG, "WEEK_MODE xAxisName=" + xAxisName.toString() + "\n"
                        + "linesValue=" + linesValue);
                break;
            case MONTH_MODE:
                angle = 0;
                xLabel = getResources().getString(R.string.date);
                yLabel = getResources().getString(R.string.heart_rate);
                //取得一個月資料
                int totalDate = resultCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                int[] heartRates = new int[totalDate];
                index = 0;
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                sum = 0;
                max = 0;
                min = 0;
                count = 0;
                while (index < totalDate) {
                    String checkDate = dateFormat.format(resultCalendar.getTime());
                    Log.d(TAG, "checkDate=" + checkDate);
                    // 每月1日及5的倍數日顯示
                    if (Integer.parseInt(checkDate.split("/")[2]) % 5 != 0) {//非5倍數
                        if (Integer.parseInt(checkDate.split("/")[2]) == 1) {//每月1日
                            // replaceAll("^0", "") drops one leading zero, so "01" shows as 1 and
                            // "05" as 5, while "10" is unchanged.
                            xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");
                        } else {
                            xAxisName.append("' '").append(",");
                        }
                    } else {
                        xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");
                    }
                    boolean hasFoundValue = false;
                    // Same per-day averaging as week mode. The loop ends with the cursor on the
                    // 1st of the next month, which onClickBtnLast and onClickBtnNext rely on.
                    for (HeartRateRecord heartRecord : heartRateRecords) {
                        //尋找是否有對應日期且有數值的資料
                        if (heartRecord.getHeartRateDate().equals(checkDate)
                                && !heartRecord.getHeartRateValueArray().equals("")) {
                            String[] value = heartRecord.getHeartRateValueArray().split(",");
                            int availableCount = 0;
                            int availableSum = 0;
                            for (String aValue : value) {
                                if (!aValue.equals("") && Integer.parseInt(aValue) != 0 && Integer.parseInt(aValue) != -1) {
                                    availableCount++;
                                    availableSum += Integer.parseInt(aValue);
                                }
                            }
                            if (availableSum > 0) {

                                count++;
                                float average = availableSum / (float) availableCount;
                                vividSB.append(Math.round(average));
                                vividSB.append(",");
                                sum += Math.round(average);
                                if (count == 1) {// 找到第一個有效資料
                                    max = Math.round(average);
                                    min = Math.round(average);
                                } else {
                                    if (Math.round(average) > max) {
                                        max = Math.round(average);
                                    }
                                    if (Math.round(average) < min) {
                                        min = Math.round(average);
                                    }
                                }
                            } else {
                                vividSB.append("null,");
                            }
                            hasFoundValue = true;
                            break;
                        }
                    }
                    //沒有找到日期資料 填入null
                    if (!hasFoundValue) {
                        vividSB.append("null,");
                    }
                    index++;
                    resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                if (xAxisName.length() > 1) {
                    xAxisName.deleteCharAt(xAxisName.length() - 1);
                }
                if (vividSB.length() > 1) {
                    linesValue = vividSB.substring(0, vividSB.length() - 1);
                }

                // Same y-axis rule as the other modes, e.g. min 62 and max 140 give the range 55
                // to 150.
                if (heartRateRecords.length > 0 && count > 0) {
                    // 若有資料, 則增加敘述及 maxValue, minValue 值; 沒資料設成 title = "", 避免顯示 heart rate: 0
                    title = getResources().getString(R.string.heart_rate_average) + "=" + Math.round((float) sum / count) + ", " +
                            getResources().getString(R.string.heart_rate_maxmum) + "=" + max + ", " +
                            getResources().getString(R.string.heart_rate_minimum) + "=" + min;
                    minValue = (int) (min * 0.9);
                    maxValue = minValue
                            + (((int) ((max * 1.1)) - minValue) / 5) * 5;
                }
                Log.d(TAG, "MONTH_MODE xAxisName=" + xAxisName.toString()
                        + "\n" + "linesValue=" + linesValue);
                break;
        }
    }

    /**
     * 【呼叫繪圖介面】
     */
    private void drawChart() {
        // The progress bar stays visible until refreshLine has sent the data to the page.
        mProgressBar.setVisibility(View.VISIBLE);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.getSettings().setNeedInitialFocus(false);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Loading the asset page only starts the process; the data reaches the page when
        // MyWebViewClient sees the load finish.
        myWebView.loadUrl("file:///android_asset/heartRateChart.html");
    }

    /**
     * Waits for the chart page to finish loading before calling its drawing functions, and shows a
     * short toast when a load error is reported.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Every finished load calls refreshLine, including reloads caused by drawChart on
            // later mode or date changes.
            refreshLine();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        //在html 畫圖
        private void refreshLine() {
            // Posting to the handler runs the JavaScript call in a later message, and the strings
            // are read at that moment, not when the load finished.
            handler.post(new Runnable() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run() {
                    // Builds a javascript: URL that calls gotData with the labels, values, y
                    // minimum and maximum, label angle, one-colour array, axis labels and title,
                    // then calls drawLine.
                    myWebView.loadUrl(String.format("javascript:gotData([%s],[%s],%s,%s,%s,[%s],'%s','%s','%s');drawLine();",
                            xAxisName.toString(),
                            linesValue,                                     // 線段資料
                            minValue, maxValue,                             // y軸最小, 最大值
                            angle,
                            color_2,                           // 線段顏色
                            xLabel, yLabel, title));                        // 標題
                    // Hidden right after the script call is issued, without waiting for drawLine
                    // to finish.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
