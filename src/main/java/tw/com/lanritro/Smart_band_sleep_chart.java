/*
 * Shows a user's sleep records as a bar chart, drawn by a bundled HTML page in a WebView, in three
 * views: one sleep session per day, or stacked daily totals for a week or a month. On creation it
 * starts an upload of unsent records, or a count of records still to download, and three broadcast
 * receivers bring the results back. A nonzero count raises a confirm dialog that starts the
 * download service, and a finished download redraws the newest chart. Every redraw runs loadChart,
 * which sets the date range from resultCalendar, rebuilds the shared string buffers from database
 * queries and loads the page; the WebView client then injects those buffers through a JavaScript
 * call. The date range, buffers and merge state are fields shared by these steps, so
 * getStartEndDate and getLinesValues must fill them before the page callbacks read them.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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

import com.zendarel.dao.WristbandDatabaseHelper;
import com.zendarel.service.SleepAnalyzeRecordUploadService;
import com.zendarel.service.SleepRecordCountService;
import com.zendarel.service.SleepRecordDownloadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.calrovia.ble.bean.LsDeviceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.CalneZa.gsh420.NewCalneZaGSH420;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.lanleto.R;

/**
 * All state below is read and written on the main thread: lifecycle callbacks, button handlers,
 * receivers registered without a handler and the runnable posted by the WebView client all run
 * there.
 */
public class Smart_band_sleep_chart extends MainActivity {
    private static final String TAG = Smart_band_sleep_chart.class.getSimpleName();
    private ProgressBar mProgressBar;
    private WebView myWebView;
    /**
     * Selects which of the three query and drawing paths loadChart follows; it starts at DAY_MODE
     * to match the Day button that initSwitchBar highlights.
     */
    private ActionMode currentMode = ActionMode.DAY_MODE;

    private String strStartDate;//圖的起始日
    private String strEndDate;//圖的截止日
    /**
     * Anchor date for the week and month views. A load moves it forward, so afterwards it sits on
     * the first day of the following week or month, provided the range query returned an array;
     * the previous and next handlers step from there.
     */
    private Calendar resultCalendar;
    /**
     * Scratch calendar used only to add one day to a parsed date; it carries nothing between
     * calls.
     */
    private Calendar chartDateCalendar;
    /**
     * Day view: comma-separated stripe lengths in the form [value],... sent to the chart. Week and
     * month views: set to the deep series, so that loadChart takes a non-empty string as data to
     * draw.
     */
    private String linesValue;
    /**
     * Per-day hour totals for the week and month views, one comma-separated number per day, in the
     * same day order as xAxisName.
     */
    private final StringBuilder deepValue = new StringBuilder();
    private final StringBuilder lightValue = new StringBuilder();
    private final StringBuilder awakeValue = new StringBuilder();
    private final StringBuilder xAxisName = new StringBuilder();
    /**
     * Comma-separated quoted colour list; in the day view it holds one entry per linesValue
     * stripe, in the same order, and legendLabel keeps the same count.
     */
    private String color;
    private String legendLabel;
    private String xLabel;

    /**
     * Id of the record shown in the day view, or -1 when the latest query found none; loadChart
     * blanks the page on an empty result only when this is not -1 or a reload is forced.
     */
    private int chartSleepId = -1;
    //rotation of the x axis labels passed to the chart
    private int angle = 0;

    /**
     * Day-precision format shared by the range strings, the labels and the date header.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * activity; refreshLine uses it to issue the JavaScript calls.
     */
    private final Handler handler = new Handler();

    /**
     * Direction passed to the day query together with querySleepDate: true for the previous
     * button, false for the next; it also picks which end-of-records toast is shown.
     */
    private boolean queryLeft = true;
    /**
     * Start time of the record shown in the day view, used as the reference point of the next day
     * query; it is empty before the first record and after setNewestChartByMode resets it.
     */
    private String querySleepDate = "";
    /**
     * Run being built by mergeSameSleepType: its type letter D, L or A (empty before the first
     * reading) and its length so far; the run is written out only when the type changes, when a
     * gap splits it, or after the last reading.
     */
    private String preSleepType = "";
    private float preLinesValue = 0;
    /**
     * Upper bound of the y axis for the week and month charts, reset to 0 on each load.
     */
    private float yMax = 0;
    private ProgressDialog progressDialog;
    private TextView dateTv;
    private Button leftBtn;
    private Button rightBtn;
    private Button btnWeek;
    private Button btnDay;
    private Button btnMonth;
    private Drawable selectDrawable;
    private int selectTextColor;
    private Drawable unselectDrawable;
    private int unselectTextColor;

    /**
     * Download prompt state: appInBackground defers the dialog while the activity is stopped,
     * needShowingDownloadDialog holds a pending prompt for onResume, isShowingDownloadDialog stops
     * a second count request, and the last count and rounded cost supply the dialog text.
     */
    private boolean appInBackground = false;
    private boolean needShowingDownloadDialog = false;
    private boolean isShowingDownloadDialog = false;
    private int downloadCount = 0;
    private double downloadCast = 0.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; its result tells
        // initTitleBarWithoutIcon whether the custom title is available.
        boolean supportWindowFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_band_sleep_chart);
        try {
            initTitleBarWithoutIcon(supportWindowFeature, getString(R.string.smart_band_sleep_chart_title));

            this.initSwitchBar();
            mProgressBar = findViewById(R.id.progressBar);
            dateTv = findViewById(R.id.textView_date);
            myWebView = findViewById(R.id.wvCalneZaSportChart);
            leftBtn = findViewById(R.id.button_left);
            // Swaps to the pressed image on touch down and back on touch up; returning false
            // leaves the event to the button's normal click handling.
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
            // Same pressed-image swap for the next button.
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

            this.initProgressDialog();
            // The receivers are registered before any service is started, so the services' result
            // broadcasts reach this activity.
            this.registerReceivers();

            // Pending uploads go first, and the download count is requested only after the upload
            // receiver reports success; when nothing waits to upload, the count is requested at
            // once. With no connection, or while an upload is already running, neither service is
            // started.
            if (commonfun.haveInternet(this) && !SleepAnalyzeRecordUploadService.isUploading) {
                if (dbHelper.getNotUploadSleepRecordByUserId(userinfo.getUserId()).length != 0) {
                    this.uploadJsonSleepRecordService();
                } else {
                    this.checkNotDownLoadSleepData();
                }
            }

            // Both calendars start at the current time; the date text shows today until the day
            // query replaces it with the record's time range.
            resultCalendar = Calendar.getInstance();
            chartDateCalendar = Calendar.getInstance();
            dateTv.setText(dateFormat.format(resultCalendar.getTime()));

            // Forced reload: if the day query finds nothing, the WebView is set to a blank page.
            this.loadChart(true);
        } catch (Exception ex) {
            // An exception anywhere in setup is reported through sendErrLog, and the remaining
            // setup steps are skipped.
            commonfun.sendErrLog(ex, this, "Smart_band_sleep_chart onCreate Exception");
        }
    }

    /**
     * Builds the three-way mode switch from theme colours, falling back to the app's colour
     * resources, and marks Day as selected to match the initial currentMode; the mode click
     * handlers reuse the stored drawables and colours.
     */
    private void initSwitchBar() {
        final CustomThemeHelper themeHelper = CustomThemeHelper.getInstance();
        int switchDrawableColor = themeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));

        View tab = findViewById(R.id.tableRow1);
        tab.setBackground(commonfun.getRectDrawable(getResources(), switchDrawableColor, 1, 100, false));

        selectDrawable = commonfun.getRectDrawable(getResources(), switchDrawableColor, 0, 100, true);
        selectTextColor = themeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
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
        // Shows a download prompt whose count arrived while the activity was stopped.
        if (needShowingDownloadDialog)
            this.showDownLoadDialog(downloadCount, downloadCast);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While stopped, a count result only sets needShowingDownloadDialog and opens no dialog.
        appInBackground = true;
        // The processing dialog is dropped here; a later download broadcast calls
        // dismissProgressDialog again, which does nothing if the dialog is not showing.
        this.dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are unregistered only here, so results that arrive while the activity is
        // stopped but not destroyed are still handled.
        this.unregisterReceivers();
    }

    @Override
    public void onBackPressed() {
        // The stored wristband is read each time back is pressed, and this activity finishes after
        // starting the target screen.
        WristbandDatabaseHelper wristbandDb = new WristbandDatabaseHelper(this);
        LsDeviceInfo deviceInfo = wristbandDb.getUserWristbandInfo();
        Intent it = new Intent();
        // A firmware version containing "GSH420R", in any letter case, returns to that screen.
        // Missing device info or any other version goes to NewCalneZaRecord.
        if (deviceInfo != null && deviceInfo.getFirmwareVersion().toUpperCase().contains("GSH420R"))
            it.setClass(this, NewCalneZaGSH420.class);
        else
            it.setClass(this, NewCalneZaRecord.class);
        startActivity(it);
        this.finish();
    }

    /**
     * Registers one receiver per service result action; they stay registered until onDestroy.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("WowGoHealth_SLEEP_ANALYZE_RECORD_UPLOAD_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onUploadJsonSleepRecordService, filter);

        filter = new IntentFilter("WowGoHealth_SLEEP_RECORD_COUNT_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onSleepRecordCountService, filter);

        filter = new IntentFilter(Smart_band_sleep_chart.DownloadJsonSleepRecordService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onDownloadJsonSleepRecordService, filter);
    }

    /**
     * Each receiver is unregistered in its own try block, so a failure on one, for example one
     * never registered because onCreate threw first, does not skip the others.
     */
    private void unregisterReceivers() {
        try {
            unregisterReceiver(onUploadJsonSleepRecordService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            unregisterReceiver(onSleepRecordCountService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            unregisterReceiver(onDownloadJsonSleepRecordService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the upload service; its outcome comes back through onUploadJsonSleepRecordService.
     */
    private void uploadJsonSleepRecordService() {
        Intent it = new Intent();
        it.setClass(this, SleepAnalyzeRecordUploadService.class);
        startService(it);
    }

    /**
     * Upload result: "0" moves on to the download count. "2" logs the user out and leads to the
     * login screen through a dialog that offers only the submit button. Any other value is only
     * logged.
     */
    private final BroadcastReceiver onUploadJsonSleepRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentFromService) {
            String result = intentFromService.getStringExtra("result");
            Log.d(TAG, "onUploadJsonSleepRecordService " + result);
            if ("0".equals(result)) {
                checkNotDownLoadSleepData();
            } else if ("2".equals(result)) {
                dbHelper.logoutUser();
                final Intent it = new Intent();
                it.putExtra("name", userinfo.getUserName());
                it.setClass(Smart_band_sleep_chart.this, login.class);
                AlertDialog.Builder builder = new AlertDialog.Builder(Smart_band_sleep_chart.this);
                View layout = LayoutInflater.from(Smart_band_sleep_chart.this).inflate(R.layout.center_text_dialog, null);
                TextView titleTv = layout.findViewById(R.id.tvMessage);
                titleTv.setText(getString(R.string.cert_error));
                builder.setView(layout);
                builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(it);
                        finish();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    };

    /**
     * Guarded by isShowingDownloadDialog: once set, it is cleared only after a successful
     * download, so until then later calls start no count request.
     */
    private void checkNotDownLoadSleepData() {
        if (isShowingDownloadDialog)
            return;
        isShowingDownloadDialog = true;

        Intent it = new Intent();
        it.setClass(this, SleepRecordCountService.class);
        startService(it);
    }

    /**
     * Reads the pending record count and cost strings. The cost is rounded to a whole number, so
     * "3.6" becomes 4.0. A zero count leaves the prompt off, and a parse failure is printed and
     * ignored.
     */
    private final BroadcastReceiver onSleepRecordCountService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentFromService) {
            String result = intentFromService.getStringExtra("result"); // 0=success
            if ("0".equals(result)) {
                String count = intentFromService.getStringExtra("count");
                String cast = intentFromService.getStringExtra("cost");
                if (count != null && cast != null) {
                    try {
                        downloadCount = Integer.parseInt(count);
                        downloadCast = Math.round(Double.parseDouble(cast));
                        if (downloadCount > 0)
                            needShowingDownloadDialog = true;
                        // In the background the prompt waits in needShowingDownloadDialog until
                        // onResume.
                        if (!appInBackground && needShowingDownloadDialog)
                            showDownLoadDialog(downloadCount, downloadCast);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Shows the non-cancelable processing dialog, which the download receiver dismisses whatever
     * the result.
     */
    private void downLoadSleepRecordService() {
        showProgressDialog();

        Intent it = new Intent();
        it.setClass(this, SleepRecordDownloadService.class);
        startService(it);
    }

    public static final String DownloadJsonSleepRecordService = "WowGoHealth_DOWNLOAD_JSON_SLEEP_RECORD_SERVICE";
    /**
     * Download result: on success the newest chart of the current mode is redrawn and the count
     * check runs again, so further pending records bring another prompt. On failure, or when the
     * extra is missing and defaults to false, only a toast is shown and isShowingDownloadDialog
     * stays set.
     */
    private final BroadcastReceiver onDownloadJsonSleepRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentFromService) {
            dismissProgressDialog();

            boolean result = intentFromService.getBooleanExtra("result", false);
            Log.d(TAG, "onDownloadJsonSleepRecordService " + result);
            if (result) {
                Toast.makeText(Smart_band_sleep_chart.this, R.string.finish_download, Toast.LENGTH_SHORT).show();
                setNewestChartByMode(currentMode);
                isShowingDownloadDialog = false;
                checkNotDownLoadSleepData();
            } else {
                Toast.makeText(Smart_band_sleep_chart.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The three chart views, each with its own date stepping and query path.
     */
    private enum ActionMode {DAY_MODE, WEEK_MODE, MONTH_MODE}

    // 往前一次
    public void onClickBtnPrevious(View view) {
        switch (currentMode) {
            // The day view steps by record, not by date: the query uses the shown record's start
            // time and queryLeft. chartSleepId is cleared first, so an empty result keeps the
            // current chart and header on screen.
            case DAY_MODE:
                chartSleepId = -1;
                queryLeft = true;
                this.loadChart(false);
                break;
            case WEEK_MODE:
                // After a week load resultCalendar already sits on the next week's first day, so
                // two weeks back reaches the previous week: from the week starting on day S the
                // calendar holds S+7 and becomes S-7.
                resultCalendar.add(Calendar.WEEK_OF_YEAR, -2);
                this.loadChart(true);
                break;
            case MONTH_MODE:
                // Reaches the first day of the previous month whether the calendar is on the next
                // month's first day or still inside the shown month. After a March load it holds
                // April 1; one day back gives March 31, day 1 gives March 1, and one month back
                // gives February 1.
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                resultCalendar.add(Calendar.MONTH, -1);
                this.loadChart(true);
                break;
        }
    }

    //往後一次
    public void onClickBtnNext(View view) {
        switch (currentMode) {
            // Same record stepping as the previous button, with the direction reversed.
            case DAY_MODE:
                chartSleepId = -1;
                queryLeft = false;
                this.loadChart(false);
                break;
            case WEEK_MODE:
            // A week or month load leaves resultCalendar on the start of the following period, so
            // the next period loads without moving the calendar first.
            case MONTH_MODE:
                this.loadChart(true);
                break;
        }
    }

    /**
     * Each mode button highlights itself, greys the other two and reloads the newest chart for
     * that mode.
     */
    public void onClickBtnDayMode(View view) {
        currentMode = ActionMode.DAY_MODE;
        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
        this.setNewestChartByMode(currentMode);
    }

    public void onClickBtnWeekMode(View view) {
        currentMode = ActionMode.WEEK_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(selectDrawable);
        btnWeek.setTextColor(selectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
        this.setNewestChartByMode(currentMode);
    }

    public void onClickBtnMonthMode(View view) {
        currentMode = ActionMode.MONTH_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(selectDrawable);
        btnMonth.setTextColor(selectTextColor);
        this.setNewestChartByMode(currentMode);
    }

    private void showDownLoadDialog(int count, double cast) {
        // Clearing the pending flag first keeps onResume from opening the same prompt again.
        needShowingDownloadDialog = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.center_titled_on_dialog, null);
        String info;
        // Any cost under 1 is shown as 1.0. The cost is a double joined into the text, so a
        // rounded cost of 4 appears as 4.0.
        if (cast < 1)
            cast = 1.0;
        info = getResources().getString(R.string.confirm_download_total) + count
                + getResources().getString(R.string.how_many_data_spend) + cast
                + getResources().getString(R.string.second) + "？";

        TextView titleTv = layout.findViewById(R.id.tvTitle);
        titleTv.setText(info);
        String yesButton = getResources().getString(R.string.download_confirm);
        builder.setView(layout);
        // Add the buttons
        builder.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The connection is checked again when the user confirms; without one only a
                // message dialog appears, and isShowingDownloadDialog stays set.
                if (commonfun.haveInternet(Smart_band_sleep_chart.this))
                    downLoadSleepRecordService();
                else {//網路有問題時show message
                    AlertDialog dialog_status = getAlertMessageDialog(getResources().getString(R.string.network_not_connect));
                    dialog_status.show();
                }
            }
        });
        // Cancel closes the prompt without clearing isShowingDownloadDialog, so no further count
        // request starts from this activity.
        builder.setNegativeButton(R.string.strCancel, null);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        // Neither back nor an outside tap closes it; one of the two buttons must be pressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Plain message dialog with one submit button; the caller shows it.
     */
    private AlertDialog getAlertMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.center_text_dialog, null);
        TextView titleTv = layout.findViewById(R.id.tvMessage);
        titleTv.setText(message);
        builder.setView(layout);
        builder.setPositiveButton(R.string.submit, null);

        return builder.create();
    }

    /**
     * Indeterminate and not cancelable by back, so it stays until dismissProgressDialog runs.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Does nothing when the dialog is absent or hidden; an exception from cancel is logged and
     * swallowed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "dismissProgressDialog error");
        }
    }

    /**
     * Resets the view to the period that contains today and forces a reload.
     */
    private void setNewestChartByMode(ActionMode mode) {
        switch (mode) {
            case DAY_MODE:
                // Day: clearing querySleepDate and chartSleepId makes the day query start with no
                // reference record; queryLeft keeps its last value.
                resultCalendar = Calendar.getInstance();
                querySleepDate = "";
                chartSleepId = -1;
                this.loadChart(true);
                break;
            case WEEK_MODE:
                resultCalendar = Calendar.getInstance();
                // Week: midnight on the locale's first day of the current week, for example Sunday
                // under a US locale; getStartEndDate builds the range from here.
                resultCalendar.set(Calendar.HOUR_OF_DAY, 0);//the start of day
                resultCalendar.clear(Calendar.MINUTE);
                resultCalendar.clear(Calendar.SECOND);
                resultCalendar.clear(Calendar.MILLISECOND);
                resultCalendar.set(Calendar.DAY_OF_WEEK, resultCalendar.getFirstDayOfWeek());
                this.loadChart(true);
                break;
            case MONTH_MODE:
                resultCalendar = Calendar.getInstance();
                // Month: the first day of the current month; the time of day is left as it is,
                // because only the date is formatted.
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                this.loadChart(true);
                break;
        }
    }

    /**
     * Common redraw path: date range, then data buffers, then either the chart page or a blank
     * page. forceReloadByQuery is false only for day-view stepping.
     */
    private void loadChart(boolean forceReloadByQuery) {
        mProgressBar.setVisibility(View.VISIBLE);
        this.getStartEndDate(currentMode);//change update by mode
        this.getLinesValues(currentMode);

        // An empty linesValue means that no day record gave stripes, or that the week or month
        // range query returned null.
        if (linesValue.length() != 0) {
            this.drawChart();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            // With no result, day stepping keeps the old chart because chartSleepId was reset to
            // -1; a record that was found but gave no stripes blanks the page.
            if (forceReloadByQuery)
                myWebView.loadUrl("about:blank");
            else if (chartSleepId != -1) {
                myWebView.loadUrl("about:blank");
            }
        }
    }

    //update chart start and end date
    private void getStartEndDate(ActionMode mode) {
        // The day view uses no date range. Week and month ranges are formatted as yyyy/MM/dd and
        // leave resultCalendar on the last day of the range, which the line-value methods rely on.
        switch (mode) {
            case DAY_MODE:
                break;
            case WEEK_MODE:
                // Example: a week starting on day S ends on S+6, one week forward and one day
                // back.
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                break;
            case MONTH_MODE:
                strStartDate = dateFormat.format(resultCalendar.getTime());
                resultCalendar.add(Calendar.MONTH, 1);
                // The month end is the month's last day: March 1 gives March 31, and in a leap
                // year February 1 gives February 29.
                resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                // The header shows year-month followed by the localized month word.
                String showDateText = strStartDate.split("/")[0] + "-" + strStartDate.split("/")[1]
                        + getResources().getString(R.string.month);
                dateTv.setText(showDateText);
                break;
        }

        Log.d(TAG, "strStartDate=" + this.strStartDate + " strEndDate=" + this.strEndDate);
    }

    @SuppressWarnings("all")
    private void getLinesValues(ActionMode mode) {
        // Every buffer and the merge state are cleared before each load, because the mode methods
        // only append; without this the previous chart's values would carry into the next.
        preSleepType = "";
        preLinesValue = 0;
        xAxisName.setLength(0);
        linesValue = "";
        color = "";
        deepValue.setLength(0);
        lightValue.setLength(0);
        awakeValue.setLength(0);
        legendLabel = "";
        yMax = 0;

        final int userId = userinfo.getUserId();

        switch (mode) {
            case DAY_MODE:
                this.getOneDayLineValues(userId);
                break;
            case WEEK_MODE:
                this.getWeekLineValues(userId);
                break;
            case MONTH_MODE:
                this.getMonthLineValues(userId);
                break;
        }
    }

    @SuppressWarnings("all")
    private void getOneDayLineValues(int userId) {
        // Empty range strings: querySleepDate and queryLeft drive this query. Only the last
        // element of the result is drawn, and its start time becomes the reference for the next
        // step.
        SleepRecord[] sleepRecordArray = dbHelper.getSleepDataInTimeIntervalByUserId(userId,
                "", "", querySleepDate, queryLeft);

        if (sleepRecordArray.length != 0) {
            int position = sleepRecordArray.length - 1;
            SleepRecord sr = sleepRecordArray[position];
            chartSleepId = sr.getSleepRecordId();
            querySleepDate = sr.getSleepStartTime();
            Log.d(TAG, "sr.getSleepStartTime()=" + sr.getSleepStartTime()
                    + " sr.getSleepEndTime()=" + sr.getSleepEndTime());
            // Legend text splits minutes into hours and minutes: 135 deep minutes give 2 hours 15
            // minutes, with the localized unit words.
            String deepStr = getResources().getString(R.string.deep_sleep) + ": "
                    + sr.getDeepMinutes() / 60
                    + getResources().getString(R.string.hour) + " "
                    + sr.getDeepMinutes() % 60
                    + getResources().getString(R.string.minute) + "";//display deep sleep lable and y value info
            String lightStr = getResources().getString(R.string.light_sleep) + ": "
                    + sr.getLightMinutes() / 60
                    + getResources().getString(R.string.hour) + " "
                    + sr.getLightMinutes() % 60
                    + getResources().getString(R.string.minute) + "";//display light sleep lable and y value info
            String awakeStr = getResources().getString(R.string.awake_sleep) + ": "
                    + sr.getAwakeMinutes() / 60
                    + getResources().getString(R.string.hour) + " "
                    + sr.getAwakeMinutes() % 60
                    + getResources().getString(R.string.minute) + "";//display awake sleep lable and y value info

            // Times are expected as yyyy/MM/dd HH:mm:ss. A record missing either time draws
            // nothing and leaves linesValue empty.
            if (sr.getSleepStartTime().length() != 0 && sr.getSleepEndTime().length() != 0) {
                // The header is the full start date with HH:mm, then the end month/day with HH:mm,
                // as in yyyy/MM/dd 23:10~MM/dd 06:40.
                String showDateText = sr.getSleepStartTime().split(":")[0] + ":"
                        + sr.getSleepStartTime().split(":" )[1] + "~"
                        + sr.getSleepEndTime().split("/" )[1] + "/"
                        + sr.getSleepEndTime().split(":" )[0].split("/" )[2] + ":"
                        + sr.getSleepEndTime().split(":" )[1];
                dateTv.setText(showDateText);

                int xAxisGroup;
                // The three stage totals, not the raw data, decide between the hourly and the
                // five-minute axis.
                int totalSleepMinutes = sr.getDeepMinutes() + sr.getLightMinutes() + sr.getAwakeMinutes();
                Log.d(TAG, "chartSleepId=" + chartSleepId + " totalSleepMinutes=" + totalSleepMinutes);
                //set x Axis
                //longer than an hour: one x axis label per hour, otherwise one per 5 minutes
                if (totalSleepMinutes > 60) {
                    // Hourly labels are drawn unrotated.
                    angle = 0;
                    int count;
                    int startZone;
                    int endZone;
                    startZone = Integer.parseInt(sr.getSleepStartTime().split(" " )[1].split(":" )[0]);
                    endZone = Integer.parseInt(sr.getSleepEndTime().split(" " )[1].split(":" )[0]);
                    count = 0;
                    // Hour labels run from the start hour, wrapping 23 to 0, until the end hour is
                    // reached; then two more are added. From 23:10 to 06:40 this gives labels
                    // 23,0,1,2,3,4,5,6,7 at indexes 0 to 8; equal start and end hours give only
                    // two labels.
                    while (startZone != endZone) {//x Axis time
                        xAxisName.append("[" ).append(count).append(",\"" ).append(startZone).append("\"]" ).append(",");
                        count++;
                        startZone++;
                        if (startZone > 23) startZone = 0;
                    }
                    //get the last 2 x Axis
                    xAxisName.append("[" ).append(count).append(",\"" ).append(startZone).append("\"]" ).append(",");
                    count++;
                    startZone++;
                    if (startZone > 23) startZone = 0;
                    xAxisName.append("[" ).append(count).append(",\"" ).append(startZone).append("\"]" ).append(",");
                    xAxisName.deleteCharAt(xAxisName.length() - 1);//delete last ,
                    Log.d(TAG, "xAxisName=" + xAxisName.toString());

                    //offset of the sleep start and end inside their hour, in 5-minute units
                    int firstOffset = ((Integer.parseInt(sr.getSleepStartTime().split(" " )[1].split(":" )[1]) + 1) / 5);
                    int lastOffset = ((Integer.parseInt(sr.getSleepEndTime().split(" " )[1].split(":" )[1]) + 1) / 5);
                    Log.d(TAG, "firstScale=" + firstOffset + " lastScale=" + lastOffset);
                    // The first stripe is a spacer of five-minute units converted to hours, drawn
                    // near-white with the label Y. A start minute of 10 gives (10+1)/5 = 2 units,
                    // written as 2/12, about 0.1667.
                    linesValue += "[" + (firstOffset / 12.0F) + "],";//mins stripe offset from left x axis
                    color += "'#FFFDF6'" + ",";//white to hidden stripe start offset
                    legendLabel += "'" + "Y" + "',";//white to hidden stripe start offset

                    String rawRecord = sr.getSleepRawData();

                    try {
                        // The raw data is read as a JSON array of objects with string fields
                        // sleepLevel and sleepTime; a JSONException is printed and leaves the
                        // stripes built so far.
                        JSONTokener tokener = new JSONTokener(rawRecord);
                        JSONArray sleepArray = (JSONArray) tokener.nextValue();
                        JSONObject firstObj;
                        JSONObject lastObj;
                        String firstObjectTimeStr;
                        String lastObjectTimeStr;

                        //------------------long sleep record format---------------------------//
                        //get every sleep minute through each stripe of sleep log
                        for (int i = 1, j = sleepArray.length(); i < j; i++) {
                            firstObj = sleepArray.getJSONObject(i - 1);//sleep record first part
                            lastObj = sleepArray.getJSONObject(i);//sleep record last part
                            // Each pair of neighbouring readings forms one interval: the level of
                            // the later reading and the gap in five-minute units go to
                            // mergeSameSleepType, with 12 units to an hour.
                            int sleepLevel = Integer.parseInt(lastObj.getString("sleepLevel"));

                            // Both times must be at or after the record start; checkSleepRawDate
                            // counts an empty time as in range.
                            firstObjectTimeStr = firstObj.getString("sleepTime");
                            lastObjectTimeStr = lastObj.getString("sleepTime");
                            //make sure sleep array record time range is fit and normal(normal>=sleepStartTime<sleepEndTime)
                            if (this.checkSleepRawDate(sr.getSleepStartTime(), firstObjectTimeStr)
                                    && this.checkSleepRawDate(sr.getSleepStartTime(), lastObjectTimeStr)) {
                                //計算每兩筆睡眠品質之間有幾個時間單位
                                long timeUnits = dateDiffScale(lastObjectTimeStr, firstObjectTimeStr);

                                //檢查現在這筆是否和前一筆是相同的，若相同，則計次加1，且不加到linesValue，需等到跟前一筆不同時再加入；若不同，則將前一筆和其次數加到linesValue再重設計次。但pre_LinesValue=0時不加入字串(Android only)
                                //12 units of 5 minutes per hour
                                this.mergeSameSleepType(sleepLevel, timeUnits, 12, deepStr, lightStr, awakeStr);
                            }
                        }

                        //sleep end stripe type and values
                        if (!preSleepType.equals("" )) {
                            // The last run is still pending after the loop, because
                            // mergeSameSleepType writes a run only when the type changes or a gap
                            // splits it.
                            switch (preSleepType) {
                                case "D":
                                    linesValue += "[" + preLinesValue + "],";
                                    color += "'#0099FF'" + ",";
                                    legendLabel += "'" + deepStr + "',";
                                    break;
                                case "L":
                                    linesValue += "[" + preLinesValue + "],";
                                    color += "'#33FFFF'" + ",";
                                    legendLabel += "'" + lightStr + "',";
                                    break;
                                case "A":
                                    linesValue += "[" + preLinesValue + "],";
                                    color += "'#FFCC00'" + ",";
                                    legendLabel += "'" + awakeStr + "',";
                                    break;
                            }
                        }
                        //------------------end of long sleep record format---------------------------//
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Short sessions use five-minute labels rotated by 60 degrees.
                    angle = -60;
                    int totalHour = totalSleepMinutes + 10;//總共幾分鐘//睡眠時間包含起始結束時間
                    // Labels start one minute after the start minute and step by 5. A minute at 60
                    // or more restarts at :00 of the next hour instead of carrying the remainder,
                    // and hour 24 wraps to 0. A start of 23:54 with 30 minutes gives a 40-minute
                    // span and 8 labels: 23:55, 0:00, 0:05 up to 0:30.
                    int sleepStartMinutes = Integer.parseInt(sr.getSleepStartTime().split(" " )[1].split(":" )[1]) + 1;
                    int startHour = Integer.parseInt(sr.getSleepStartTime().split(" " )[1].split(":" )[0]);//目前時間
                    xAxisGroup = 0;

                    //start with 00~05~10~... time interval
                    while (xAxisGroup * 5 < totalHour) {
                        // Covers a start minute of 59, whose first label would otherwise read :60.
                        if (sleepStartMinutes == 60) {
                            startHour++;
                            if (startHour >= 24) {
                                startHour = sleepStartMinutes = 0;
                            } else {
                                sleepStartMinutes = 0;
                            }
                        }

                        xAxisName.append("[" ).append(xAxisGroup).append(",\"" ).append(startHour).append(":" )
                                .append(String.format(Locale.US, "%02d", sleepStartMinutes)).append("\"]" ).append(",");
                        xAxisGroup++;//如果沒超過60分鐘，繼續排
                        sleepStartMinutes += 5;
                        if (sleepStartMinutes >= 60) {
                            startHour++;//來到下一個小時
                            if (startHour >= 24) {
                                startHour = sleepStartMinutes = 0;
                            } else {
                                sleepStartMinutes = 0;
                            }
                        }//來到下一個小時的00分
                    }
                    // The length check keeps deleteCharAt off an empty buffer.
                    if (xAxisName.length() > 1) xAxisName.deleteCharAt(xAxisName.length() - 1);//delete last comma
                    Log.d(TAG, "xAxisName=" + xAxisName.toString());

                    String rawRecord = sr.getSleepRawData();

                    try {
                        JSONTokener tokener = new JSONTokener(rawRecord);
                        JSONArray sleepArray = (JSONArray) tokener.nextValue();
                        JSONObject firstObj;
                        JSONObject lastObj;
                        String firstObjectTimeStr;

                        //get every sleep minute through each stripe of sleep log
                        for (int i = 1, j = sleepArray.length(); i < j; i++) {
                            firstObj = sleepArray.getJSONObject(i - 1);//sleep record first part
                            lastObj = sleepArray.getJSONObject(i);//sleep record last part
                            int sleepLevel = Integer.parseInt(lastObj.getString("sleepLevel"));
                            firstObjectTimeStr = firstObj.getString("sleepTime");

                            //make sure sleep array record time range is fit and normal(normal>=sleepStartTime<sleepEndTime)
                            if (this.checkSleepRawDate(sr.getSleepStartTime(), firstObjectTimeStr)) {
                                //計算每兩筆睡眠品質之間有幾個時間單位
                                long timeUnits = dateDiffScale(lastObj.getString("sleepTime"), firstObj.getString("sleepTime"));

                                //檢查現在這筆是否和前一筆是相同的，若相同，則計次加1，且不加到linesValue，需等到跟前一筆不同時再加入；若不同，則將前一筆和其次數加到linesValue再重設計次。但pre_LinesValue=0時不加入字串(Android only)
                                this.mergeSameSleepType(sleepLevel, timeUnits, 1, deepStr, lightStr, awakeStr);
                            }
                        }

                        //sleep end stripe type and values
                        if (!preSleepType.equals("" )) {
                            switch (preSleepType) {
                                case "D":
                                    linesValue += "[" + preLinesValue + "],";
                                    color += "'#0099FF'" + ",";
                                    legendLabel += "'" + deepStr + "',";
                                    break;
                                case "L":
                                    linesValue += "[" + preLinesValue + "],";
                                    color += "'#33FFFF'" + ",";
                                    legendLabel += "'" + lightStr + "',";
                                    break;
                                case "A":
                                    linesValue += "[" + preLinesValue + "],";
                                    color += "'#FFCC00'" + ",";
                                    legendLabel += "'" + awakeStr + "',";
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Drops the trailing comma that each append left; the three lists then hold the
                // same number of entries.
                if (linesValue.length() > 1) linesValue = linesValue.substring(0, linesValue.length() - 1);
                if (color.length() > 1) color = color.substring(0, color.length() - 1);
                if (legendLabel.length() > 1) legendLabel = legendLabel.substring(0, legendLabel.length() - 1);

                Log.d(TAG, "linesValue=" + linesValue);
                Log.d(TAG, "color=" + color);
                Log.d(TAG, "legendLabel=" + legendLabel);
            }
        } else {
            // No record in the requested direction: the toast depends on queryLeft, and linesValue
            // stays empty, so loadChart draws nothing new.
            if (queryLeft) {
                Toast.makeText(this, R.string.the_latest_record, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.the_newest_record, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressWarnings("all")
    private void getWeekLineValues(int userId) {
        angle = -60;

        String startTimeString = "";
        String endTimeString = "";
        Date startTime;
        Date endTime;
        try {
            startTime = dateFormat.parse(strStartDate);
            endTime = dateFormat.parse(strEndDate);
            if (startTime != null && endTime != null) {
                // Each bound is shifted one day later, so a week from S to S+6 is queried as S+1
                // to S+7; a parse failure leaves both strings empty.
                chartDateCalendar.setTime(startTime);
                chartDateCalendar.add(Calendar.DATE, 1);
                startTimeString = dateFormat.format(chartDateCalendar.getTime());
                chartDateCalendar.setTime(endTime);
                chartDateCalendar.add(Calendar.DATE, 1);
                endTimeString = dateFormat.format(chartDateCalendar.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This result is used only for the null check; the daily queries below supply every value.
        SleepRecord[] sleepRecordArray = dbHelper.getSleepDataInTimeIntervalByUserId(userId,
                startTimeString, endTimeString, "", queryLeft);
        Log.e("sleepChart", "start = " + startTimeString);
        Log.e("sleepChart", "end = " + endTimeString);
        //---------------------------------
        if (sleepRecordArray != null) {
            final float[] deepHour = new float[7];
            final float[] lightHour = new float[7];
            final float[] awakeHour = new float[7];
            final int[] deepMinutes = new int[7];
            final int[] lightMinutes = new int[7];
            final int[] awakeMinutes = new int[7];

            //back to the first day of the week
            resultCalendar.add(Calendar.WEEK_OF_YEAR, -1);
            resultCalendar.add(Calendar.DAY_OF_YEAR, +1);
            String showDateText = dateFormat.format(resultCalendar.getTime()) + "~" + strEndDate;
            dateTv.setText(showDateText);
            String checkDate = "";
            String strCheck = "";
            // Seven days are read one at a time; the calendar moves one day per pass and ends on
            // S+7, where the next button expects it.
            for (int i = 0; i < 7; i++) {
                checkDate = dateFormat.format(resultCalendar.getTime());
                try {
                    Date date = dateFormat.parse(checkDate);
                    if (date != null) {
                        chartDateCalendar.setTime(date);
                        chartDateCalendar.add(Calendar.DATE, 1);
                        strCheck = dateFormat.format(chartDateCalendar.getTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.d("7天", "strCheck=" + strCheck);
                Log.d(TAG, "checkDate=" + checkDate);

                // Week labels are bare MM/dd strings, without the index that day-view labels
                // carry.
                xAxisName.append("[\"" ).append(checkDate.split("/" )[1]).append("/" ).append(checkDate.split("/" )[2]).append("\"]" ).append(",");

                String preEndTime = "";
                //當日到當日必集合在一起，填入資料
                deepHour[i] = (float) 0;
                lightHour[i] = (float) 0;
                awakeHour[i] = (float) 0;
                // Each day is queried with its own window strings, the date plus hour 18 through
                // the next date plus hour 12; the month view uses the same window form.
                SleepRecord[] sleepRecordArrayTmp = dbHelper.getSleepDataInTimeIntervalByUserId(userId,
                        checkDate + " 18", strCheck + " 12", "", queryLeft);
                for (SleepRecord sr : sleepRecordArrayTmp) {
                    // Records are summed, but one whose end time equals that of the record just
                    // before it is skipped. Only neighbours are compared, so the order the query
                    // returns matters.
                    if (preEndTime.equals("" ) || !preEndTime.equals(sr.getSleepEndTime())) {
                        Log.d(TAG, "preSleepEndTime = " + preEndTime + "sr.getSleepEndTime() = " + sr.getSleepEndTime());
                        deepHour[i] += (sr.getDeepMinutes() / 60.0F);//later render hide datum line of float value of deep x bar piece
                        lightHour[i] += (sr.getLightMinutes() / 60.0F);//later render hide datum line of float value of light x bar piece
                        awakeHour[i] += (sr.getAwakeMinutes() / 60.0F);//later render hide datum line of float value of awake x bar piece

                        deepMinutes[i] += sr.getDeepMinutes();//separate avg
                        lightMinutes[i] += sr.getLightMinutes();
                        awakeMinutes[i] += sr.getAwakeMinutes();
                    }
                    preEndTime = sr.getSleepEndTime();
                }

                // yMax only grows, to 1.5 times the tallest day's whole stack, truncated as in the
                // month view.
                if (yMax < ((deepHour[i] + lightHour[i] + awakeHour[i]) * 1.5F)) {//set max y grid and range value
                    float stackHour = (deepHour[i] + lightHour[i] + awakeHour[i]) * 1.5F;
                    yMax = stackHour < 1 ? stackHour : (int) stackHour;
                }

                // One value per day, in day order, so index i lines up with the i-th label.
                this.deepValue.append(deepHour[i]).append(",");
                this.lightValue.append(lightHour[i]).append(",");
                this.awakeValue.append(awakeHour[i]).append(",");

                resultCalendar.add(Calendar.DAY_OF_YEAR, +1);
            }
            if (xAxisName.length() > 1) xAxisName.deleteCharAt(xAxisName.length() - 1);//delete last ,
            if (deepValue.length() > 1) deepValue.deleteCharAt(deepValue.length() - 1);//delete,
            if (lightValue.length() > 1) lightValue.deleteCharAt(lightValue.length() - 1);//delete,
            if (awakeValue.length() > 1) awakeValue.deleteCharAt(awakeValue.length() - 1);//delete,
            // linesValue only tells loadChart that there is something to draw; the chart is fed
            // from deepValue, lightValue and awakeValue.
            linesValue = deepValue.toString();
            Log.d(TAG, "WEEK_MODE xAxisName=" + xAxisName.toString() + "deepValue="
                    + deepValue.toString() + " lightValue=" + lightValue.toString() + " awakeValue=" + awakeValue.toString());

            // Replaces color and legendLabel with the three averaged entries.
            this.calAvgSleepTimes(7, deepMinutes, lightMinutes, awakeMinutes);
        }
    }

    @SuppressWarnings("all")
    private void getMonthLineValues(int userId) {
        angle = 0;

        String startTimeString = "";
        String endTimeString = "";
        Date startTime;
        Date endTime;
        try {
            startTime = dateFormat.parse(strStartDate);
            endTime = dateFormat.parse(strEndDate);
            if (startTime != null && endTime != null) {
                chartDateCalendar.setTime(startTime);
                chartDateCalendar.add(Calendar.DATE, 1);
                startTimeString = dateFormat.format(chartDateCalendar.getTime());
                chartDateCalendar.setTime(endTime);
                chartDateCalendar.add(Calendar.DATE, 1);
                endTimeString = dateFormat.format(chartDateCalendar.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SleepRecord[] sleepRecordArray = dbHelper.getSleepDataInTimeIntervalByUserId(userId,
                startTimeString, endTimeString, "", queryLeft);//query sleep record db cols with userId and time scope
        Log.d("30天", "start = " + startTimeString);
        Log.d("30天", "end = " + endTimeString);
        //---------------------------------

        if (sleepRecordArray != null) {
            // resultCalendar is on the month's last day here, so getActualMaximum gives the month
            // length, 28 or 29 for February, and each array gets one slot per day.
            int dayCount = resultCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            final float[] deepHour = new float[dayCount];
            final float[] lightHour = new float[dayCount];
            final float[] awakeHour = new float[dayCount];

            final int[] deepMinutes = new int[dayCount];
            final int[] lightMinutes = new int[dayCount];
            final int[] awakeMinutes = new int[dayCount];

            resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
            String checkDate = "";
            String strCheck = "";
            for (int i = 0, len = dayCount; i < len; i++) {
                checkDate = dateFormat.format(resultCalendar.getTime());
                try {
                    Date date = dateFormat.parse(checkDate);
                    if (date != null) {
                        chartDateCalendar.setTime(date);
                        chartDateCalendar.add(Calendar.DATE, 1);
                        strCheck = dateFormat.format(chartDateCalendar.getTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.d("30天", "startCheck=" + strCheck);
                Log.d("30天", "checkDate=" + checkDate);

                // Only day 1 and multiples of 5 get a visible number, with the leading zero
                // removed so that 05 becomes 5; other days get an empty label. A 31-day month
                // shows 1, 5, 10, 15, 20, 25 and 30.
                if (Integer.parseInt(checkDate.split("/")[2]) % 5 != 0) {
                    if (Integer.parseInt(checkDate.split("/")[2]) == 1) {
                        xAxisName.append("[\"" ).append(checkDate.split("/" )[2].replaceAll("^0", "")).append("\"]" ).append(",");
                    } else {
                        xAxisName.append("[\"" ).append("\"]" ).append(",");//影藏標示，以免和其他說重疊
                    }
                } else
                    xAxisName.append("[\"" ).append(checkDate.split("/" )[2].replaceAll("^0", "")).append("\"]" ).append(",");

                String preEndTime = "";

                deepHour[i] = (float) 0;
                lightHour[i] = (float) 0;
                awakeHour[i] = (float) 0;
                //當日到當日必集合在一起，填入資料
                SleepRecord[] sleepRecordArrayTmp = dbHelper.getSleepDataInTimeIntervalByUserId(userId,
                        checkDate + " 18", strCheck + " 12", "", queryLeft);//query every day sleep data and sum
                for (SleepRecord sr : sleepRecordArrayTmp) {
                    // Same neighbour end-time check as in the week view.
                    if (preEndTime.equals("" ) || !preEndTime.equals(sr.getSleepEndTime())) {
                        Log.e(TAG, "preSleepEndTime = " + preEndTime + "sr.getSleepEndTime() =  " + sr.getSleepEndTime());
                        deepHour[i] += (sr.getDeepMinutes() / 60.0F);//later render hide datum line of float value of deep x bar piece
                        lightHour[i] += (sr.getLightMinutes() / 60.0F);//later render hide datum line of float value of light x bar piece
                        awakeHour[i] += (sr.getAwakeMinutes() / 60.0F);//later render hide datum line of float value of awake x bar piece

                        deepMinutes[i] += sr.getDeepMinutes();//separate avg
                        lightMinutes[i] += sr.getLightMinutes();
                        awakeMinutes[i] += sr.getAwakeMinutes();
                    }
                    preEndTime = sr.getSleepEndTime();
                }

                // Same grow-only yMax rule as in the week view: a 7.5-hour stack gives 11.25,
                // truncated to 11, while a 0.5-hour stack gives 0.75, kept as is.
                if (yMax < ((deepHour[i] + lightHour[i] + awakeHour[i]) * 1.5F)) {//set max y grid and range value
                    float stackHour = (deepHour[i] + lightHour[i] + awakeHour[i]) * 1.5F;
                    yMax = stackHour < 1 ? stackHour : (int) stackHour;
                }

                this.deepValue.append(deepHour[i]).append(",");//利用deep高度把整個堆疊起來
                this.lightValue.append(lightHour[i]).append(",");
                this.awakeValue.append(awakeHour[i]).append(",");

                // After the last day the calendar sits on the next month's first day, which the
                // previous and next handlers step from.
                resultCalendar.add(Calendar.DAY_OF_YEAR, +1);
            }
            if (xAxisName.length() > 1) xAxisName.deleteCharAt(xAxisName.length() - 1);//delete,
            if (deepValue.length() > 1) deepValue.deleteCharAt(deepValue.length() - 1);//delete,
            if (lightValue.length() > 1) lightValue.deleteCharAt(lightValue.length() - 1);//delete,
            if (awakeValue.length() > 1) awakeValue.deleteCharAt(awakeValue.length() - 1);//delete,
            linesValue = deepValue.toString();
            Log.d(TAG, "MONTH_MODE xAxisName=" + xAxisName.toString() + "deepValue=" + deepValue.toString() + " lightValue=" + lightValue.toString());

            this.calAvgSleepTimes(dayCount, deepMinutes, lightMinutes, awakeMinutes);
        }
    }

    /**
     * Returns true when the checked time is at or after the start, both read as yyyy/MM/dd
     * HH:mm:ss. An empty string on either side counts as in range, and a parse failure as out of
     * range; on the same date, start 23:10:00 and check 23:05:00 give false.
     */
    private boolean checkSleepRawDate(String startTime, String checkTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        if (startTime.length() != 0 && checkTime.length() != 0) {//some sleep record time is ""
            Date date;
            Date date2;
            try {
                date = dateFormat.parse(startTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            try {
                date2 = dateFormat.parse(checkTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }

            if (date != null && date2 != null)
                return date2.getTime() >= date.getTime();
            else
                return false;
        } else {
            return true;
        }
    }

    /**
     * Absolute gap between two yyyy/MM/dd HH:mm:ss times in whole five-minute units: each time is
     * truncated to whole minutes, and the minute difference is divided by 5 with the remainder
     * dropped. 23:10:00 and 23:27:30 differ by 17 minutes, giving 3. Empty or unparsable input
     * gives 0.
     */
    private long dateDiffScale(String dateTime1, String dateTime2) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        if (dateTime1.length() != 0 && dateTime2.length() != 0) {//some sleep record time is ""
            Date date;
            Date date2;
            try {
                date = dateFormat.parse(dateTime1);
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
            try {
                date2 = dateFormat.parse(dateTime2);
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
            if (date != null && date2 != null) {
                long time1 = date.getTime() / 60000;//get min
                long time2 = date2.getTime() / 60000;//get min
                long diff;
                if (time2 > time1) {
                    diff = (time2 - time1) / 5;//scale of 5 min for one time units
                } else {
                    diff = (time1 - time2) / 5;//scale of 5 min for one time units
                }
                return diff;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Folds one interval into the stripe list. sleepType below 3 counts as deep (D), 3 or 4 as
     * light (L), 5 as awake (A), and any other level is ignored. scale is the gap in five-minute
     * units and xAxisGroup its divisor (12 for hours, 1 for five-minute units). A stripe is always
     * appended to linesValue, color and legendLabel together, keeping the three lists parallel.
     */
    @SuppressWarnings("all")
    private void mergeSameSleepType(int sleepType, long scale, int xAxisGroup,
                                    String deepStr, String lightStr, String awakeStr) {
        //表示本次是量測到深睡資料
        if (sleepType < 3) {
            // A deep interval adds its whole length to a deep run. After light or awake it first
            // writes out the pending stripe, if any, then starts a new deep run. With divisor 12,
            // deep gaps of 3 and 6 units merge into one stripe of 0.75.
            if (preSleepType.equals("" )) {
                preSleepType = "D";
                preLinesValue = (float) scale / (float) xAxisGroup;
            } else if (preSleepType.equals("D")) {
                //前一次分類==深睡
                preLinesValue += (float) scale / (float) xAxisGroup;//deep sleep merge during group linear algebra,because linear only interval one point
            } else if (preSleepType.equals("L")) {
                //前一次分類==輕睡
                if (preLinesValue > 0) {
                    linesValue += "[" + preLinesValue + "],";
                    color += "'#33FFFF'" + ",";
                    legendLabel += "'" + lightStr + "',";
                }
                preSleepType = "D";
                preLinesValue = (float) scale / (float) xAxisGroup;
            } else {
                //前一次分類==非睡眠或清醒: preSleepType.equals("A")
                if (preLinesValue > 0) {
                    linesValue += "[" + preLinesValue + "],";
                    color += "'#FFCC00'" + ",";
                    legendLabel += "'" + awakeStr + "',";
                }
                preSleepType = "D";
                preLinesValue = (float) scale / (float) xAxisGroup;
            }
        } else if (sleepType < 5) {
            //表示本次是量測到睡眠資料(sleep light)
            if (preSleepType.equals("" )) {
                // For a light reading, all but the last unit of the gap is credited to what came
                // before, and the last unit starts the new run. With no prior run those units
                // become a deep stripe: divisor 1 and a gap of 4 write [3.0] as deep and start
                // light at 1.0.
                float deepLinearAlgebra = (float) (scale - 1) / (float) xAxisGroup;
                if (deepLinearAlgebra > 0) {
                    linesValue += "[" + deepLinearAlgebra + "],";
                    color += "'#0099FF'" + ",";
                    legendLabel += "'" + deepStr + "',";
                }
                preSleepType = "L";
                preLinesValue = (float) 1 / (float) xAxisGroup;
            } else if (preSleepType.equals("D")) {
                //前一次分類==深睡:到這裡算切換睡眠型態一次
                preLinesValue += (float) (scale - 1) / (float) xAxisGroup;//deep sleep linear algebra
                if (preLinesValue > 0) {
                    linesValue += "[" + preLinesValue + "],";
                    color += "'#0099FF'" + ",";
                    legendLabel += "'" + deepStr + "',";
                }
                preSleepType = "L";
                preLinesValue = (float) 1 / (float) xAxisGroup;
            } else if (preSleepType.equals("A")) {
                //前一次分類==非睡眠或清醒
                preLinesValue += (float) (scale - 1) / (float) xAxisGroup;
                if (preLinesValue > 0) {
                    linesValue += "[" + preLinesValue + "],";
                    color += "'#FFCC00'" + ",";
                    legendLabel += "'" + awakeStr + "',";
                }
                preSleepType = "L";
                preLinesValue = (float) 1 / (float) xAxisGroup;
            } else {
                //前一次分類==輕睡: preSleepType.equals("L")
                float deepLinearAlgebra2L = (float) (scale - 1) / (float) xAxisGroup;
                if (deepLinearAlgebra2L > 0) {
                    if (preLinesValue > 0) {
                        linesValue += "[" + preLinesValue + "],";
                        color += "'#33FFFF'" + ",";
                        legendLabel += "'" + lightStr + "',";
                    }
                    linesValue += "[" + deepLinearAlgebra2L + "],";
                    color += "'#0099FF'" + ",";
                    legendLabel += "'" + deepStr + "',";

                    preSleepType = "L";
                    preLinesValue = (float) 1 / (float) xAxisGroup;
                } else {
                    preSleepType = "L";
                    preLinesValue += (float) 1 / (float) xAxisGroup;
                }
            }
        } else if (sleepType == 5) {
            //表示本次是量測到非睡眠或清醒資料
            if (preSleepType.equals("" )) {
                // Awake readings follow the same rules as light ones, with the pending run type
                // set to A.
                float deepLinearAlgebra = (float) (scale - 1) / (float) xAxisGroup;
                if (deepLinearAlgebra > 0) {
                    linesValue += "[" + deepLinearAlgebra + "],";
                    color += "'#0099FF'" + ",";
                    legendLabel += "'" + deepStr + "',";
                }
                preSleepType = "A";
                preLinesValue = (float) 1 / (float) xAxisGroup;
            } else if (preSleepType.equals("D")) {
                //前一次分類==深睡:到這裡算切換睡眠型態一次
                preLinesValue += (float) (scale - 1) / (float) xAxisGroup;//deep sleep linear algebra
                if (preLinesValue > 0) {
                    linesValue += "[" + preLinesValue + "],";
                    color += "'#0099FF'" + ",";
                    legendLabel += "'" + deepStr + "',";
                }
                preSleepType = "A";
                preLinesValue = (float) 1 / (float) xAxisGroup;
            } else if (preSleepType.equals("L")) {
                //前一次分類==輕睡
                preLinesValue += (float) (scale - 1) / (float) xAxisGroup;
                if (preLinesValue > 0) {
                    linesValue += "[" + preLinesValue + "],";
                    color += "'#33FFFF'" + ",";
                    legendLabel += "'" + lightStr + "',";
                }
                preSleepType = "A";
                preLinesValue = (float) 1 / (float) xAxisGroup;
            } else {
                //前一次分類==非睡or清: preSleepType.equals("A")
                float deepLinearAlgebra2A = (float) (scale - 1) / (float) xAxisGroup;
                if (deepLinearAlgebra2A > 0) {
                    if (preLinesValue > 0) {
                        linesValue += "[" + preLinesValue + "],";
                        color += "'#FFCC00'" + ",";
                        legendLabel += "'" + awakeStr + "',";
                    }
                    linesValue += "[" + deepLinearAlgebra2A + "],";
                    color += "'#0099FF'" + ",";
                    legendLabel += "'" + deepStr + "',";

                    preSleepType = "A";
                    preLinesValue = (float) 1 / (float) xAxisGroup;
                } else {
                    preSleepType = "A";
                    preLinesValue += (float) 1 / (float) xAxisGroup;
                }
            }
        }
    }

    @SuppressWarnings("all")
    private void calAvgSleepTimes(int dayCount, int[] deepMinutes, int[] lightMinutes, int[] awakeMinutes) {
        // Averages only over days with some recorded minutes: deep minutes of 120, 0 and 90 over
        // three days average over two days to 105, shown as 1 hour 45 minutes. With no such day
        // the float division is 0/0, NaN, which Math.round turns into 0.
        int totalDays = 0;
        float avgDeepMinutes = 0;
        float avgLightMinutes = 0;
        float avgAwakeMinutes = 0;
        //only days with sleep data count towards the average
        for (int i = 0; i < dayCount; i++) {
            if (!(deepMinutes[i] == 0 && lightMinutes[i] == 0 && awakeMinutes[i] == 0)) {
                totalDays++;
                avgDeepMinutes += deepMinutes[i];
                avgLightMinutes += lightMinutes[i];
                avgAwakeMinutes += awakeMinutes[i];
            }
        }
        int iAvgDeep = Math.round(avgDeepMinutes / totalDays);
        int iAvgLight = Math.round(avgLightMinutes / totalDays);
        int iAvgAwake = Math.round(avgAwakeMinutes / totalDays);
        // Week and month charts always get exactly three legend entries, in deep, light, awake
        // order, replacing whatever color and legendLabel held.
        color = "'#0099FF','#33FFFF','#FFCC00'";
        legendLabel = "'" + getResources().getString(R.string.avg_deep_sleep) +
                ": " + iAvgDeep / 60 + getResources().getString(R.string.hour) + " " +
                iAvgDeep % 60 + getResources().getString(R.string.minute) + "','" +
                getResources().getString(R.string.avg_light_sleep) + ": " +
                iAvgLight / 60 + getResources().getString(R.string.hour) + " " +
                iAvgLight % 60 + getResources().getString(R.string.minute) + "','" +
                getResources().getString(R.string.avg_awake_sleep) + ": " +
                iAvgAwake / 60 + getResources().getString(R.string.hour) + " " +
                iAvgAwake % 60 + getResources().getString(R.string.minute) + "'";//display y label info
    }

    @SuppressWarnings("all")
    private void drawChart() {
        // Only loads the page; MyWebViewClient injects the data once loading starts and again when
        // it finishes, and JavaScript must be enabled for those calls.
        myWebView.getSettings().setJavaScriptEnabled(true);

        mProgressBar.setVisibility(View.VISIBLE);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.getSettings().setNeedInitialFocus(false);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        myWebView.loadUrl("file:///android_asset/sleepBarChart.html");
    }

    /**
     * Pushes the current buffers into the page. onPageStarted and onPageFinished both call
     * refreshLine, so every load sends the data twice.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            refreshLine();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            refreshLine();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Any load error shows a short, untranslated "error" toast.
            Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        private void refreshLine() {
            // Posted through handler, so the JavaScript call runs after the current callback
            // returns, on the thread that owns handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The day view sends the angle, colours, indexed labels, stripe lengths,
                    // legend and axis unit to gotData. Values are written into the script text as
                    // literal arrays, with the legend strings inside single quotes.
                    if (currentMode == ActionMode.DAY_MODE) {
                        xLabel = getResources().getString(R.string.hour_label);//display x axis label unit
                        myWebView.loadUrl(String.format(Locale.US,
                                "javascript:gotData(%d, [%s], [%s], [%s], [%s], '%s');" +
                                        "drawBar();",
                                angle, color, xAxisName.toString(), linesValue, legendLabel,
                                xLabel));
                    } else {
                        xLabel = getResources().getString(R.string.date);//display x axis label unit
                        String leftGridLabel = getResources().getString(R.string.hour);//display y axis label unit

                        // Week and month views send the three per-day series and yMax to gotData2;
                        // %f writes yMax with six decimals, and Locale.US keeps a dot as the
                        // decimal separator, as in 11.000000.
                        myWebView.loadUrl(String.format(Locale.US,
                                "javascript:gotData2(%d, '%s', '%s', [%s], [%s], [%s], [%s], [%s], [%s], %f);" +
                                        "drawBar2();",
                                angle, xLabel, leftGridLabel, color, xAxisName.toString(), deepValue.toString(),
                                lightValue.toString(), awakeValue.toString(), legendLabel, yMax));
                    }
                    // The spinner is hidden as soon as the script call is issued.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
