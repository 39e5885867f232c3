/*
 * Shows a user's automatically recorded step counts as a bar chart for one day, week or month,
 * drawn by a local HTML page inside a WebView. The mode buttons and the previous/next buttons move
 * one shared Calendar. loadChart then turns that Calendar into a start and end date, reads the
 * matching records from the local database, and builds JavaScript array text that is injected once
 * the page has loaded. On creation the screen also chains background services through broadcasts:
 * pending records are uploaded first, then the count of downloadable records is fetched, and after
 * the user confirms a download the chart is refreshed and the count is checked again. Flags carry
 * a pending download prompt across the time the screen is stopped.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.service.DownLoadAutoSportRecordService;
import com.zendarel.service.GetRingRecordCountService;
import com.zendarel.service.SportRecordJsonUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.CalneZa.CalneZaModel;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

public class Smart_band_sport_chart extends MainActivity {
    private static final String TAG = "Smart_band_sport_chart";
    private TextView dateTv;
    private WebView myWebView;
    private ProgressBar mProgressBar;//进度条

    /**
     * Both are yyyy/MM/dd strings set by getStartEndDate and passed to the database query in
     * getLinesVales; in day mode they are equal.
     */
    private String strStartDate;
    private String strEndDate;
    /**
     * The cursor all navigation works on. Where it ends up after a load depends on the mode, and
     * the previous/next handlers rely on that position.
     */
    private Calendar resultCalendar;

    /**
     * The mode selects how the date range is derived, how records are bucketed into bars and which
     * JavaScript draw call is made.
     */
    private enum ActionMode {
        DAY_MODE, WEEK_MODE, MONTH_MODE
    }

    private Button btnDay;
    private Button btnWeek;
    private Button btnMonth;
    /**
     * Built once in initSwitchBar and reused by the three mode handlers, so exactly one button
     * shows the selected style.
     */
    private Drawable selectDrawable;
    private int selectTextColor;
    private Drawable unselectDrawable;
    private int unselectTextColor;
    /**
     * Starts as DAY_MODE to match initSwitchBar, which styles the day button as selected.
     */
    private ActionMode currentMode = ActionMode.DAY_MODE;

    /**
     * Y-axis ceiling passed to the page. getLinesVales resets it to 30 and raises it from the
     * data, drawChart rounds it, and refreshLine may raise it again.
     */
    private int maxValue = 30;
    /**
     * Both hold the body of a JavaScript array literal, such as 'a','b', with one quoted entry per
     * bar; they are cleared at the start of each getLinesVales call.
     */
    private final StringBuilder color_2 = new StringBuilder();
    private final StringBuilder xAxisName = new StringBuilder();
    /**
     * Comma-separated quoted bar values. An empty string makes loadChart blank the WebView instead
     * of drawing.
     */
    private String linesValue;
    private String xLabel;
    private String yLabel;
    /**
     * Passed as the fourth gotData argument; getLinesVales sets it to -60 in week mode and to 0
     * otherwise.
     */
    private int angle = 0;

    /**
     * Locale.US keeps the digits ASCII, so the split("/") parsing and the comparisons with the
     * date part of record times work on these strings.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    // 建立Handler物件
    private final Handler handler = new Handler();

    /**
     * Read in onCreate from the first sport config; refreshLine passes it to the page and, outside
     * day mode, uses it to raise maxValue.
     */
    private int targetFootSteps = 0;

    /**
     * Set in onStop and cleared in onResume.
     */
    private boolean appInBackground = false;//app是否進入背景,是的話,就不顯示dialog

    /**
     * Set when a count broadcast reports records while the screen is stopped; onResume then shows
     * the deferred prompt.
     */
    private boolean needShowingDownloadDialog = false;
    /**
     * Guards checkNotDownLoadAutoSportData so the count service is not started again while a
     * prompt is in progress. Only a successful download resets it.
     */
    private boolean isShowingDownloadDialog = false;
    /**
     * The last reported count and rounded cost, kept so onResume can show the deferred prompt with
     * the same numbers.
     */
    private int downloadCount = 0;
    private double downloadCost = 0.0;

    private ProgressDialog progressDialog;

    private Button leftBtn;//左
    private Button rightBtn;//右

    /**
     * Action of the download result broadcast; the receiver registered with this filter only gets
     * intents carrying this action.
     */
    public static final String DownLoadAutoSportRecordServiceString = "WowGoHealth_DOWN_LOAD_AUTO_SPORT_RECORD_SERVICE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds the content.
        boolean show_custom_title = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_band_sport_chart);
        // Any exception during setup is only sent to the error log, so the screen can be left
        // partly initialised.
        try {
            initTitleBarWithBackBtn(show_custom_title, getString(R.string.smart_band_sport_chart_title));

            initSwitchBar();

            mProgressBar = findViewById(R.id.progressBar);

            dateTv = findViewById(R.id.textView_date);

            myWebView = findViewById(R.id.wvCalneZaSportChart);
            myWebView.setBackgroundColor(Color.WHITE);

            leftBtn = findViewById(R.id.button_left);
            // Swaps to the pressed image on ACTION_DOWN and back on ACTION_UP. Returning false
            // leaves the event unconsumed, so normal click handling still runs.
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

            initProgressDialog();

            // Receivers are registered before any service is started below, so their result
            // broadcasts cannot arrive unheard.
            registerReceivers();

            // With a connection and no upload already running, pending records are uploaded first;
            // the upload receiver then starts the count check. With nothing to upload, the count
            // is checked directly.
            if (commonfun.haveInternet(this)) {
                if (!SportRecordJsonUploadService.isUploading) {
                    SportRecord[] sportRecords = dbHelper.getNotUploadSportRecordByUserId(
                            userinfo.getUserId(), null, "Y");
                    if (sportRecords.length != 0) {
                        uploadJsonSportRecordService(sportRecords);
                    } else {
                        checkNotDownLoadAutoSportData();
                    }
                }
            }

            //取目標步數
            userinfo = dbHelper.getLoginUserInfo();
            // When the returned array is non-null, only its first entry supplies the step target;
            // otherwise the target stays 0.
            SportConfig[] sportConfigs = dbHelper.getAutoSportConfigData(userinfo.getUserId());
            if (sportConfigs != null) {
                targetFootSteps = sportConfigs[0].getTargetFootSteps();
            }

            //取日曆
            resultCalendar = Calendar.getInstance();

            //載入圖表
            loadChart();
        } catch (Exception e) {
            commonfun.sendErrLog(e, this, "Smart_band_sport_chart onCreate Exception");
        }
    }

    /**
     * Theme colors fall back to the app's color resources when the helper has none. The day button
     * starts selected and the other two unselected.
     */
    private void initSwitchBar() {
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        TableRow tableRow1 = findViewById(R.id.tableRow1);
        int switchBarColor = customThemeHelper.getColor("color_switcher_drawable",
                ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        tableRow1.setBackground(commonfun.getRectDrawable(getResources(), switchBarColor, 1, 100, false));

        selectDrawable = commonfun.getRectDrawable(getResources(), switchBarColor, 0, 100, true);
        selectTextColor = customThemeHelper.getColor("color_switcher_text",
                ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

        unselectDrawable = new ColorDrawable(
                ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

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
        appInBackground = false;
        // Shows a prompt that arrived while the screen was stopped; showDownLoadDialog clears the
        // flag, so it is shown only once.
        if (needShowingDownloadDialog) {
            showDownLoadDialog(downloadCount, downloadCost);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        appInBackground = true;
        // Any download progress dialog is closed when the screen stops. The download receiver
        // stays registered and will still refresh the chart.
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers live on the application context, so they must be removed here or they outlive
        // the activity.
        unregisterReceivers();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Before returning to the record screen, the user's wristband info is fetched and handed
        // to CalneZaModel; the result of that call is not kept.
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance();
        CalneZaModel.getCalneZaTypeByDevice(databaseProvider.getWristbandDao().getUserWristbandInfo());
        Intent intent = new Intent();
        intent.setClass(this, NewCalneZaRecord.class);
        startActivity(intent);
        finish();
    }

    /**
     * All three receivers use the application context and are not exported. They match only their
     * action strings plus the default category.
     */
    private void registerReceivers() {
        IntentFilter uploadJsonSportRecordServiceFilter = new IntentFilter("WowGoHealth_UPLOAD_JSON_SPORT_RECORD_SERVICE");
        uploadJsonSportRecordServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onUploadJsonSportRecordService,
                uploadJsonSportRecordServiceFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filter = new IntentFilter("WowGoHealth_GET_RING_RECORD_COUNT_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onGetRingRecordCountService,
                filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //下載齊步資料
        IntentFilter downloadFilter = new IntentFilter(DownLoadAutoSportRecordServiceString);
        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onDownLoadAutoSportRecordService,
                downloadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each receiver is removed in its own try block, so a failure on one does not skip the others.
     */
    private void unregisterReceivers() {
        try {
            getApplicationContext().unregisterReceiver(onUploadJsonSportRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onDownLoadAutoSportRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onGetRingRecordCountService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the sport type and auto-measure value of the first record are sent; the service is not
     * given the records themselves.
     */
    private void uploadJsonSportRecordService(SportRecord[] records) {
        String sportType = records[0].getSportType();
        String autoMeasure = records[0].getautomeasure();

        final Intent intent = new Intent();
        intent.setClass(this, SportRecordJsonUploadService.class);
        intent.putExtra("SportType", sportType);
        intent.putExtra("AutoMeasure", autoMeasure);
        startService(intent);
    }

    /**
     * Starts the count service at most once while the guard flag is set; the answer arrives
     * through onGetRingRecordCountService.
     */
    private void checkNotDownLoadAutoSportData() {
        if (isShowingDownloadDialog)
            return;
        isShowingDownloadDialog = true;
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, GetRingRecordCountService.class);
        startService(serviceIntent);
    }

    private final BroadcastReceiver onUploadJsonSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent in ) {
            Bundle bundle = in.getExtras();
            String result = bundle.getString("result");
            Log.d(TAG,"onUploadJsonSportRecordService "+result);
            // Result "0" continues the chain to the count check. "2" logs the user out, and any
            // other result ends the chain here.
            if ("0".equals(result)) {
                checkNotDownLoadAutoSportData();
            } else if ("2".equals(result)) {
                //token錯誤,token過期
                userLogoutAndShowDialog();
            }
        }
    };

    private void downLoadAutoSportRecordService() {
        showProgressDialog();
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, DownLoadAutoSportRecordService.class);
        startService(serviceIntent);
    }

    private final BroadcastReceiver onGetRingRecordCountService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent in ) {
            // Only a "0" result with both count and cost present is used. A parse failure is
            // logged and ignores the broadcast.
            String result = in.getStringExtra("result");
            if ("0".equals(result)) {
                String count = in.getStringExtra("count");
                String cost = in.getStringExtra("cost");
                if (count != null && cost != null) {
                    try {
                        downloadCount = Integer.parseInt(count);
                        // Cost is rounded to whole seconds, for example "2.6" becomes 3.0, which
                        // the prompt then shows.
                        downloadCost = (double)Math.round(Double.parseDouble(cost));
                        if (downloadCount> 0) {
                            needShowingDownloadDialog = true;
                        }
                        // A positive count in the background only sets the pending flag; onResume
                        // shows the prompt later.
                        if ((!appInBackground) && needShowingDownloadDialog) {
                            showDownLoadDialog(downloadCount, downloadCost);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver onDownLoadAutoSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent in ) {
            dismissProgressDialog();
            String result = in.getStringExtra("result");
            Log.d(TAG,"onDownLoadAutoSportRecordService "+result);
            if ("0".equals(result)) {
                //更新成功關閉Dialog,並通知更新圖表為最新
                Toast.makeText(Smart_band_sport_chart.this, R.string.finish_download, Toast.LENGTH_SHORT).show();
                // On success the calendar is reset to the current period of the active mode before
                // redrawing. The guard is then cleared so the count can be checked again, which
                // repeats until nothing is left to download.
                setNewestChartByMode(currentMode);
                isShowingDownloadDialog = false;
                checkNotDownLoadAutoSportData();
            } else {
                Toast.makeText(Smart_band_sport_chart.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * In day mode this steps back one day. In week mode the previous load left the calendar on the
     * first day of the next week, so going back two weeks lands on the first day of the previous
     * week. In month mode, going back one day and then setting day 1 always gives the first of the
     * shown month, whatever position the load left, and one more month back gives the previous
     * month.
     */
    public void onClickBtnLast(View v) {
        switch (currentMode) {
            case DAY_MODE:
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case WEEK_MODE:
                resultCalendar.add(Calendar.WEEK_OF_YEAR, -2);
                break;
            case MONTH_MODE:
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                //將日期設為1號
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                //減1個月
                resultCalendar.add(Calendar.MONTH, -1);
                break;
        }
        loadChart();
    }

    /**
     * Only day mode moves the calendar here. In week and month modes, a load that found records
     * has already left the calendar on the first day of the following period, so reloading alone
     * advances one period.
     */
    public void onClickBtnNext(View v) {
        switch (currentMode) {
            case DAY_MODE:
                resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case WEEK_MODE:
                break;
            case MONTH_MODE:
                break;
        }
        loadChart();
    }

    /**
     * Each mode handler restyles all three buttons and resets the calendar to the current day,
     * week or month through setNewestChartByMode.
     */
    public void onClickBtnDayMode(View v) {
        currentMode = ActionMode.DAY_MODE;
        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
        setNewestChartByMode(ActionMode.DAY_MODE);
    }

    public void onClickBtnWeekMode(View v) {
        currentMode = ActionMode.WEEK_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(selectDrawable);
        btnWeek.setTextColor(selectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
        setNewestChartByMode(ActionMode.WEEK_MODE);
    }

    public void onClickBtnMonthMode(View v) {
        currentMode = ActionMode.MONTH_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(selectDrawable);
        btnMonth.setTextColor(selectTextColor);
        setNewestChartByMode(ActionMode.MONTH_MODE);
    }

    /**
     * Clears the pending flag first so onResume does not show the same prompt again. The dialog
     * cannot be dismissed by Back or an outside touch, so the user must choose.
     */
    private void showDownLoadDialog(int dataCount,double searchCostTime) {
        needShowingDownloadDialog = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.center_titled_on_dialog,null);
        double cost;
        // Costs under one second are shown as 1, for example 0.0 shows as 1.0.
        if (searchCostTime < 1) {
            cost = 1;
        } else {
            cost = searchCostTime;
        }
        String line1 = getResources().getString(R.string.confirm_download_total)+ dataCount
                +getResources().getString(R.string.how_many_data_spend)+cost
                +getResources().getString(R.string.second)+"？";
        TextView tvLine1 = textEntryView.findViewById(R.id.tvTitle);
        tvLine1.setText(line1);
        TextView tvLine2 = textEntryView.findViewById(R.id.tvLine2);
        tvLine2.setText("");

        String downLoad;
        // The confirm label never states more than 200; a count of 350 reads as 200, while the
        // first line still shows 350.
        if (dataCount > 200) {
            downLoad = getResources().getString(R.string.download_confirm)+"200"
                    +getResources().getString(R.string.download_count);
        } else {
            downLoad = getResources().getString(R.string.download_confirm)+ dataCount
                    +getResources().getString(R.string.download_count);
        }
        builder.setView(textEntryView);
        builder.setPositiveButton(downLoad,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Connectivity is checked again when the user confirms, because time may have
                // passed since the prompt appeared.
                if ( commonfun.haveInternet(Smart_band_sport_chart.this)) {
                    downLoadAutoSportRecordService();
                } else {
                    getAlertMessageDialog(getResources().getString(R.string.network_not_connect)).show();
                }
            }
        });
        // Cancelling only closes the dialog. isShowingDownloadDialog stays set, so this activity
        // makes no further count checks until a download succeeds.
        builder.setNegativeButton(R.string.strCancel, null);
        AlertDialog seversErrorDialog = builder.create();
        seversErrorDialog.setCanceledOnTouchOutside(false);
        seversErrorDialog.setCancelable(false);
        seversErrorDialog.show();
    }

    /**
     * Returns the dialog without showing it; the caller calls show().
     */
    private AlertDialog getAlertMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.center_text_dialog,null);
        ((TextView)textEntryView.findViewById(R.id.tvMessage)).setText(message);
        builder.setView(textEntryView);
        builder.setPositiveButton(R.string.submit, null);
        return builder.create();
    }

    /**
     * One indeterminate, non-cancelable dialog is created per activity and reused by every
     * download.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    /**
     * Both helpers check for null and for the current showing state, so repeated or out-of-order
     * calls are harmless. dismiss also swallows exceptions from cancel.
     */
    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG ,"dismissProgressDialog error");
        }
    }

    /**
     * Resets the calendar to now and aligns it for the mode. Week mode clears the time and moves
     * to the locale's first day of the current week, so a Wednesday with Sunday first becomes the
     * preceding Sunday. Month mode moves to day 1.
     */
    private void setNewestChartByMode(ActionMode mode) {
        switch (mode) {
            case DAY_MODE:
                resultCalendar = Calendar.getInstance();
                loadChart();
                break;
            case WEEK_MODE:
                resultCalendar = Calendar.getInstance();
                // 把時間設成全天 00：00：00
                resultCalendar.set(Calendar.HOUR_OF_DAY, 0);
                resultCalendar.clear(Calendar.MINUTE);
                resultCalendar.clear(Calendar.SECOND);
                resultCalendar.clear(Calendar.MILLISECOND);
                resultCalendar.set(Calendar.DAY_OF_WEEK,  resultCalendar.getFirstDayOfWeek());
                loadChart();
                break;
            case MONTH_MODE:
                resultCalendar = Calendar.getInstance();
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                loadChart();
                break;
        }
    }

    /**
     * 根據mode從資料庫提出資料重算圖表
     */
    private void loadChart() {
        // getStartEndDate must run first: getLinesVales queries with its dates and continues
        // moving the calendar from where it left off.
        getStartEndDate(currentMode);
        getLinesVales(currentMode);
        if (linesValue.length() != 0) {
            // 將圖表畫出來
            drawChart();
            try {
                // Blocks the calling thread for 100 ms after the page load starts.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            myWebView.loadUrl("about:blank");
        }
    }

    /**
     * 取得現在要產生測量圖表的開始日期,結束日期
     */
    private void getStartEndDate(ActionMode mode) {
        // Day mode leaves the calendar untouched. Week and month modes advance it to the last day
        // of the period, and getLinesVales then walks it from there.
        switch (mode) {
            case DAY_MODE:
                strStartDate = dateFormat.format(resultCalendar.getTime());
                strEndDate = dateFormat.format(resultCalendar.getTime());
                dateTv.setText(strStartDate);
                break;
            case WEEK_MODE:
                //獲取本周第一天 yyyy/MM/dd
                strStartDate = dateFormat.format(resultCalendar.getTime());
                //加6天  獲取本周最後一天
                resultCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                break;
            case MONTH_MODE:
                //處理第幾月資料
                strStartDate = dateFormat.format(resultCalendar.getTime());
                //下個月
                resultCalendar.add(Calendar.MONTH, 1);
                //減1天回本月底
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                // The label takes the year and month fields of the start date, giving yyyy-MM plus
                // the localized month suffix.
                String month = strStartDate.split("/")[0]+"-"+strStartDate.split("/")[1] + getResources().getString(R.string.month);
                dateTv.setText(month);
                break;
        }
        Log.d(TAG ,"strStartDate = " + strStartDate + " strEndDate = " + strEndDate);
    }

    /**
     * 取出所需要產生圖表的資料
     */
    private void getLinesVales(ActionMode mode) {
        // All chart state is reset first, so a mode with no records leaves linesValue empty and
        // the WebView is blanked.
        maxValue = 30;
        xAxisName.setLength(0);
        color_2.setLength(0);
        StringBuilder lineValue = new StringBuilder();
        linesValue = "";

        // A null result skips bucketing in every mode. In day mode a non-null but empty array
        // still yields 24 zero bars.
        SportRecord[] NumberOfStepsRecords = dbHelper.getSportAutoRecordInTimeIntervalByUserId(userinfo.getUserId(), strStartDate, strEndDate);
        switch (mode) {
            case DAY_MODE: {
                angle = 0;
                xLabel = getResources().getString(R.string.hour_label);
                yLabel = getResources().getString(R.string.steps);

                int[] firstDayOfFootsteps = new int[24];
                // Records hold running totals per hour, so each non-zero hour is shown as its
                // increase over the last non-zero hour. For example, 500 at 08 and 1200 at 09 give
                // bars of 500 and 700.
                int lastValue = 0;//由於每小時,只有寫入該小時的累計成數,最後一筆資料需扣除前一筆資料
                if (NumberOfStepsRecords != null) {
                    for (SportRecord partition : NumberOfStepsRecords) {
                        Log.d(TAG ,partition.getRecordTime() + " " + partition.getfootsteps());
                        // The hour is taken from the time part after the space in the record time,
                        // and it must be 0 to 23 to index the array. A later record for the same
                        // hour overwrites an earlier one.
                        int hour = Integer.parseInt(partition.getRecordTime().split(" ")[1].split(":")[0]);
                        firstDayOfFootsteps[hour] = partition.getfootsteps();
                    }
                    for (int i = 0; i < 24; i++) {
                        color_2.append("'#4291F1'").append(",");
                        // Only every third hour gets a label (0, 3, 6 ... 21); the rest get a
                        // blank so the bar count stays at 24.
                        if ((i % 3) == 0) {
                            xAxisName.append("'").append(i).append("'").append(",");
                        } else {
                            xAxisName.append("' '").append(",");
                        }
                        // Hours with no total show 0 and do not change lastValue, so the next
                        // non-zero hour is measured against the last real total.
                        if (firstDayOfFootsteps[i] == 0) {
                            lineValue.append("'");
                            lineValue.append(firstDayOfFootsteps[i]);
                            lineValue.append("',");
                        } else {
                            // A total below the previous one gives a negative difference, so the
                            // raw total is shown instead.
                            if ((firstDayOfFootsteps[i] - lastValue) < 0) {
                                lineValue.append("'");
                                lineValue.append(firstDayOfFootsteps[i]);
                                lineValue.append("',");
                            } else {
                                lineValue.append("'");
                                lineValue.append(firstDayOfFootsteps[i] - lastValue);
                                lineValue.append("',");
                            }
                            // The ceiling follows the largest hourly increase plus 20 percent,
                            // truncated; a 700-step increase gives 840. Negative differences never
                            // raise it.
                            if ((int)((firstDayOfFootsteps[i] - lastValue) * 1.2) > maxValue) {
                                maxValue = (int)((firstDayOfFootsteps[i] - lastValue) * 1.2);//繪製圖表時,需調整比例
                            }
                            lastValue = firstDayOfFootsteps[i];
                        }
                    }
                    // Each builder ends with a comma from the loop, and the last one is removed to
                    // form a valid array body.
                    if (xAxisName.length() > 1) {
                        xAxisName.deleteCharAt(xAxisName.length() - 1);
                    }
                    if (color_2.length() > 1) {
                        color_2.deleteCharAt(color_2.length() - 1);
                    }
                    if (lineValue.length() > 1) {
                        lineValue.deleteCharAt(lineValue.length() - 1);
                        linesValue = lineValue.toString();
                    }
                    Log.d(TAG ,"DAY_MODE linesValue=" + linesValue);
                }
                break;
            }
            case WEEK_MODE:
                angle = -60;
                if (NumberOfStepsRecords != null) {
                    xLabel = getResources().getString(R.string.date);
                    yLabel = getResources().getString(R.string.steps);
                    int[] firstDayOfFootsteps = new int[7];
                    //扣回星期一
                    resultCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                    resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    String date = dateFormat.format(resultCalendar.getTime()) + "~" + strEndDate;
                    dateTv.setText(date);
                    for (int i = 0; i < 7; i++) {
                        String checkDate = dateFormat.format(resultCalendar.getTime());
                        Log.d(TAG ,"checkDate=" + checkDate);
                        xAxisName.append("'").append(checkDate.split("/")[1]).append("/").append(checkDate.split("/")[2]).append("'").append(",");
                        color_2.append("'#4291F1'").append(",");
                        String compareDate = dateFormat.format(resultCalendar.getTime());
                        // Each day takes the step count of the first record whose date part
                        // matches, and the break stops the scan there.
                        for (SportRecord partition : NumberOfStepsRecords) {
                            firstDayOfFootsteps[i] = 0;
                            String date_time = partition.getRecordTime().split(" ")[0];
                            if (date_time.equals(compareDate)) {
                                firstDayOfFootsteps[i] = partition.getfootsteps();
                                // A larger day count sets the ceiling to that count times 1.2, so
                                // 5000 steps give 6000.
                                if (partition.getfootsteps() > maxValue) {
                                    maxValue = (int)(partition.getfootsteps() * 1.2);
                                }
                                break;
                            }
                        }
                        lineValue.append("'");
                        lineValue.append(firstDayOfFootsteps[i]);
                        lineValue.append("',");
                        // After seven steps the calendar sits on the first day of the next week,
                        // which onClickBtnLast and onClickBtnNext rely on.
                        resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    if (xAxisName.length() > 1) {
                        xAxisName.deleteCharAt(xAxisName.length() - 1);
                    }
                    if (color_2.length() > 1) {
                        color_2.deleteCharAt(color_2.length() - 1);
                    }
                    if (lineValue.length() > 1) {
                        lineValue.deleteCharAt(lineValue.length() - 1);
                        linesValue = lineValue.toString();
                    }
                    Log.d(TAG,"WEEK_MODE xAxisName=" + xAxisName.toString() + " color=" + color_2.toString() +
                            " linesValue=" + linesValue);
                }
                break;
            case MONTH_MODE:
                angle = 0;
                if (NumberOfStepsRecords != null) {
                    xLabel = getResources().getString(R.string.date);
                    yLabel = getResources().getString(R.string.steps);
                    //取得本月最大天數
                    int days = resultCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int[] firstDayOfFootsteps = new int[days];
                    resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    for (int j = 0; j < days; j++) {
                        String checkDate = dateFormat.format(resultCalendar.getTime());
                        Log.d(TAG ,"checkDate=" + checkDate);
                        color_2.append("'#4291F1'").append(",");
                        // Day 1 and every multiple of 5 get a label with its leading zero removed,
                        // so "05" shows as "5"; other days get a blank.
                        if ((Integer.parseInt(checkDate.split("/")[2]) % 5) != 0) {
                            if (Integer.parseInt(checkDate.split("/")[2]) == 1) {
                                xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");
                            } else {
                                xAxisName.append("' '").append(",");
                            }
                        } else {
                            xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");
                        }
                        for (SportRecord partition : NumberOfStepsRecords) {
                            firstDayOfFootsteps[j] = 0;
                            String date_time = partition.getRecordTime().split(" ")[0];
                            if (date_time.equals(checkDate)) {
                                firstDayOfFootsteps[j] = partition.getfootsteps();
                                if (partition.getfootsteps() > maxValue) {
                                    maxValue = (int)(partition.getfootsteps() * 1.2);
                                }
                                break;
                            }
                        }
                        lineValue.append("'");
                        lineValue.append(firstDayOfFootsteps[j]);
                        lineValue.append("',");
                        // After the loop the calendar is on the first day of the next month.
                        resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    if (xAxisName.length() > 1) {
                        xAxisName.deleteCharAt(xAxisName.length() - 1);
                    }
                    if (color_2.length() > 1) {
                        color_2.deleteCharAt(color_2.length() - 1);
                    }
                    if (lineValue.length() > 1) {
                        lineValue.deleteCharAt(lineValue.length() - 1);
                        linesValue = lineValue.toString();
                    }
                    Log.d(TAG,"MONTH_MODE xAxisName=" + xAxisName.toString() + " color=" + color_2.toString() +
                            " linesValue=" + linesValue);
                }
                break;
        }
    }


    private void drawChart() {
        // Ceilings of three or more digits are rounded up to the next hundred; 840 becomes 900,
        // while 1000 stays 1000.
        if (String.valueOf(maxValue).length() > 2) {
            maxValue = (int)Math.ceil(maxValue / 100.0) * 100;
        }
        // 先讓進度條顯示
        mProgressBar.setVisibility(View.VISIBLE);
        // 使用setJavaScriptEnabled()呼叫js
        myWebView.getSettings().setJavaScriptEnabled(true);
        //不使用快取
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //不取得初始焦點
        myWebView.getSettings().setNeedInitialFocus(false);
        // The client triggers refreshLine once the page finishes, so the data is injected only
        // after the page's script functions exist.
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        //使用loadUrl載入本機資料夾assets中的檔案
        myWebView.loadUrl("file:///android_asset/sportBarChart.html");
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            refreshLine();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(
                    getApplicationContext(), "error",
                    Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        //畫圖表
        private void refreshLine() {
            // 主執行緒來變更khChart圖表內容
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Day mode calls drawBarNoTarget. The other modes call drawBar, after raising
                    // the ceiling so a target above the data fits, for example 8000 raising 900 to
                    // 9600. That raise happens after drawChart's rounding, so it is not rounded.
                    if (currentMode == ActionMode.DAY_MODE) {
                        myWebView.loadUrl(String.format("javascript:gotData([%s],[%s],%s,%s,[%s]);gotData2('%s','%s', %s);drawBarNoTarget();",
                                xAxisName.toString(), linesValue, maxValue,angle,color_2.toString(),xLabel,yLabel,targetFootSteps));
                    } else {
                        if (targetFootSteps > maxValue) {
                            maxValue = (int)(targetFootSteps * 1.2);
                        }
                        myWebView.loadUrl(String.format("javascript:gotData([%s],[%s],%s,%s,[%s]);gotData2('%s','%s', %s);drawBar();",
                                xAxisName.toString(), linesValue, maxValue,angle,color_2.toString(),xLabel,yLabel,targetFootSteps));
                    }
                    // The progress bar shown in drawChart is hidden once the drawing script has
                    // been submitted.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
