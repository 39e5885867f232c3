/*
 * Shows a wristband user's automatically recorded step counts as a bar chart for one day, week or
 * month, and keeps the local records in step with a web service before drawing. On creation it
 * uploads unsent records through one service. A success broadcast leads to a record-count query,
 * whose answer may prompt the user to download, and a finished download redraws the chart and
 * queries again. Charts are built by reading records from the database for the range held in
 * resultCalendar, turning them into JavaScript array literals, loading a bundled HTML page into a
 * WebView and handing the arrays to the page's functions once it has loaded. The builders move
 * resultCalendar as a side effect, and the previous and next buttons depend on where they leave
 * it.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.dao.WristbandDatabaseHelper;
import com.zendarel.service.DownLoadAutoSportRecordService;
import com.zendarel.service.GetRingRecordCountService;
import com.zendarel.service.SportRecordJsonUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.calrovia.ble.bean.LsDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.CalneZa.gsh420.NewCalneZaGSH420;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.lanleto.R;

public class Smart_band_sport_chart extends MainActivity
{
    /**
     * Action string for the broadcast that reports a finished download; registerReceivers listens
     * for it with the default category.
     */
    public static final String DownLoadAutoSportRecordServiceString = "WowGoHealth_DOWN_LOAD_AUTO_SPORT_RECORD_SERVICE";
    private static final String TAG = "Smart_band_sport_chart";

    /**
     * Starts as day mode, which matches the button that initSwitchBar highlights.
     */
    private ActionMode currentMode = ActionMode.DAY_MODE;
    private TextView dateTv;
    private Button leftBtn,rightBtn,btnDay,btnWeek,btnMonth;
    private ProgressBar mProgressBar;
    private WebView myWebView;
    /**
     * Date bounds in yyyy/MM/dd form for the database query, plus the chart's value array body and
     * the axis captions handed to the page.
     */
    private String strStartDate,strEndDate,linesValue,xLabel,yLabel;
    /**
     * Upper bound for the value axis; 30 is the floor restored at the start of every build. The
     * data raises it, and outside day mode the step target can raise it too.
     */
    private int maxValue = 30 , selectTextColor , unselectTextColor;
    /**
     * Comma-separated JavaScript array contents, cleared and refilled on every build, with one
     * color entry and one label entry per bar.
     */
    private final StringBuilder color = new StringBuilder() , xAxisName = new StringBuilder();
    /**
     * Passed to the page as the fourth argument of gotData: -60 in week mode, 0 in day and month
     * modes.
     */
    private int angle = 0 ;
    /**
     * Record times are compared with strings made by this pattern, so it must match the date part
     * stored with each record; Locale.US keeps the digits ASCII.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Anchor of the shown period. The chart builders move it forward while they work, and the
     * previous and next handlers rely on where it ends up.
     */
    private Calendar resultCalendar ;
    /**
     * Created on the main thread, so work posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays 0 when the user has no auto sport config.
     */
    private int targetFootSteps = 0;
    private Drawable selectDrawable , unselectDrawable;
    /**
     * appInBackground is true between onStop and onResume. needShowingDownloadDialog holds a
     * download prompt that arrived while in the background. isShowingDownloadDialog blocks a
     * second count query until a download succeeds.
     */
    private boolean appInBackground = false , needShowingDownloadDialog = false
            , isShowingDownloadDialog = false;
    /**
     * Last record count and estimated seconds from the count service, kept so that a deferred
     * prompt can be shown in onResume.
     */
    private int downloadCount = 0;
    private double downloadCost = 0;
    private ProgressDialog progressDialog;

    /**
     * Builds the views and registers the receivers before any service is started, so the services'
     * replies have somewhere to arrive. It then starts the sync chain when online and draws
     * today's chart. Any exception goes to commonfun.sendErrLog instead of escaping.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean isHasWindowFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_band_sport_chart);

        try
        {
            initTitleBarWithoutIcon(isHasWindowFeature, getString(R.string.smart_band_sport_chart_title));
            initSwitchBar();

            mProgressBar = findViewById(R.id.progressBar);
            dateTv = findViewById(R.id.textView_date);
            myWebView = findViewById(R.id.wvCalneZaSportChart);

            leftBtn = findViewById(R.id.button_left);
            // The touch listeners only swap the pressed and released artwork. Returning false
            // leaves the event unconsumed, so the button's normal click handling still runs.
            leftBtn.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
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
            rightBtn.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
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
            registerReceivers();

            // Runs only when online and no upload is in progress. Unsent records are uploaded
            // first, and the download check follows from the upload broadcast; with nothing to
            // upload, the check starts at once.
            if (commonfun.haveInternet(Smart_band_sport_chart.this)
                    && !SportRecordJsonUploadService.isUploading)
            {
                SportRecord[] notUploadAutoSportRecord = dbHelper.getNotUploadSportRecordByUserId
                        (userinfo.getUserId(), null, "Y");
                if (notUploadAutoSportRecord.length != 0)
                    uploadJsonSportRecordService(notUploadAutoSportRecord);
                else
                    checkNotDownLoadAutoSportData();
            }

            // Reloads the logged-in user. Only the first auto sport config supplies the step
            // target.
            userinfo = dbHelper.getLoginUserInfo();
            SportConfig[] sportConfigs = dbHelper.getAutoSportConfigData(userinfo.getUserId());
            if (sportConfigs != null)
                targetFootSteps = sportConfigs[0].getTargetFootSteps();

            // Starts at the current moment, so the first chart is today's.
            resultCalendar = Calendar.getInstance();
            loadChart();
        }
        catch (Exception e) {
            commonfun.sendErrLog(e, Smart_band_sport_chart.this, "Smart_band_sport_chart onCreate Exception");
        }
    }

    /**
     * Colors the day/week/month switch: a rounded, stroked outline for the row, a filled drawable
     * for the selected button and a plain color for the others. Theme colors fall back to resource
     * colors.
     */
    private void initSwitchBar() {
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();

        int strokeColor = customThemeHelper.getColor("color_switcher_drawable",
                ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        findViewById(R.id.tableRow1).setBackground(commonfun.getRectDrawable(
                getResources(), strokeColor, 1, 100, false));

        selectDrawable = commonfun.getRectDrawable(getResources(), strokeColor, 0, 100, true);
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
        // A count reply that arrived while stopped only set needShowingDownloadDialog; the prompt
        // is shown here once the activity is visible again.
        appInBackground = false;
        if(needShowingDownloadDialog)
            showDownLoadDialog(downloadCount, downloadCost);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, count replies defer their prompt instead of opening a dialog on a stopped
        // activity.
        appInBackground = true;
        dismissProgressDialog();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * Returns to one of two record screens, chosen by whether the paired wristband's firmware
     * version contains GSH420R when upper-cased, and finishes this screen.
     */
    public void onBackPressed()
    {
        LsDeviceInfo lsDeviceInfo = new WristbandDatabaseHelper(this)
                .getUserWristbandInfo();

        Intent intent = new Intent();

        if(lsDeviceInfo != null
                && lsDeviceInfo.getFirmwareVersion().toUpperCase().contains("GSH420R")){
            intent.setClass(this, NewCalneZaGSH420.class);
        }else{
            intent.setClass(this, NewCalneZaRecord.class);
        }

        startActivity(intent);
        finish();
    }

    // 註冊接收service回應之廣播 ==================================================
    private void registerReceivers()
    {
        // The three filters match the actions broadcast by the upload, count and download
        // services; each receiver stays registered until onDestroy.
        IntentFilter uploadJsonSportRecordServiceIntentFilter
                = new IntentFilter("WowGoHealth_UPLOAD_JSON_SPORT_RECORD_SERVICE");
        uploadJsonSportRecordServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onUploadJsonSportRecordService, uploadJsonSportRecordServiceIntentFilter);

        IntentFilter getRingRecordCountServiceIntentFilter
                = new IntentFilter("WowGoHealth_GET_RING_RECORD_COUNT_SERVICE");
        getRingRecordCountServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onGetRingRecordCountService, getRingRecordCountServiceIntentFilter);

        IntentFilter downLoadAutoSportRecordServiceIntentFilter
                = new IntentFilter(DownLoadAutoSportRecordServiceString);
        downLoadAutoSportRecordServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onDownLoadAutoSportRecordService, downLoadAutoSportRecordServiceIntentFilter);
    }

    private void unregisterReceivers()
    {
        // Each unregister call has its own try, so one failure does not leave the remaining
        // receivers registered. unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered.
        try{ unregisterReceiver(onUploadJsonSportRecordService); }
        catch (Exception e) { e.printStackTrace(); }

        try{ unregisterReceiver(onDownLoadAutoSportRecordService);}
        catch (Exception e) { e.printStackTrace(); }

        try{ unregisterReceiver(onGetRingRecordCountService);}
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Handles the upload result: "0" continues the chain with the count query, "2" logs the user
     * out, and any other value is only logged.
     */
    private final BroadcastReceiver onUploadJsonSportRecordService = new BroadcastReceiver ()
    {
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            String result = bundle.getString("result");
            Log.d(TAG, "onUploadJsonSportRecordService " + result);

            if ("0".equals(result))
                checkNotDownLoadAutoSportData(); //上傳成功後才去從api下載資料
            else if ("2".equals(result)) {
                // The user is read before logoutUser so that the name can still be passed to the
                // login screen under the "name" extra.
                UserInfo userInfo = dbHelper.getLoginUserInfo();
                dbHelper.logoutUser();

                final Intent intent1=new Intent();
                intent1.putExtra("name",userInfo.getUserName());
                intent1.setClass(Smart_band_sport_chart.this, login.class);
                AlertDialog.Builder builder = new AlertDialog.Builder(Smart_band_sport_chart.this);
                View dialogView = LayoutInflater.from(Smart_band_sport_chart.this)
                        .inflate(R.layout.center_text_dialog, null);
                TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
                tvMessage.setText(getString(R.string.cert_error));
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        startActivity(intent1);
                        Smart_band_sport_chart.this.finish();
                    }
                });
                AlertDialog alert = builder.create();
                // The dialog cannot be dismissed by touching outside or pressing back. The only
                // way out is its button, which opens the login screen and finishes this one.
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
                alert.show();
            }
        }
    };


    /**
     * Handles the count reply. It is used only when the result is "0" and both count and cost are
     * present; the cost is rounded to whole seconds, so "2.6" becomes 3.0.
     */
    private final BroadcastReceiver onGetRingRecordCountService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String getRingRecordFromWebAPIResponse = intent.getStringExtra("result");
            if(!"0".equals(getRingRecordFromWebAPIResponse))
                return;

            String countString = intent.getStringExtra("count");
            String costString = intent.getStringExtra("cost");

            if(countString != null && costString != null)
            {
                try
                {
                    downloadCount = Integer.parseInt(countString);
                    downloadCost =  Math.round(Double.parseDouble(costString));

                    // A count of zero leaves any pending prompt as it was and shows nothing.
                    if(downloadCount > 0)
                        needShowingDownloadDialog = true;

                    // While stopped, the prompt waits in needShowingDownloadDialog for onResume.
                    if(!appInBackground && needShowingDownloadDialog)
                        showDownLoadDialog(downloadCount, downloadCost);

                }
                catch (Exception e) { e.printStackTrace(); }
            }
        }
    };

    /**
     * Runs when the download service finishes; the progress dialog is dismissed in both outcomes.
     */
    private final BroadcastReceiver onDownLoadAutoSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            dismissProgressDialog();

            Bundle bundle = intent.getExtras();
            boolean result = bundle.getBoolean("result");
            Log.d(TAG, "onDownLoadAutoSportRecordService " + result);

            if(result) {
                Toast.makeText(Smart_band_sport_chart.this,R.string.finish_download, Toast.LENGTH_SHORT).show();
                // Redraws the newest period of the current mode, then clears the guard so the
                // follow-up count query can run. On failure the guard stays set, so
                // checkNotDownLoadAutoSportData returns early on later calls until a download
                // succeeds.
                setNewestChartByMode(currentMode);
                isShowingDownloadDialog = false;
                checkNotDownLoadAutoSportData(); //若有大於200筆則持續下載
            }
            else
                Toast.makeText(Smart_band_sport_chart.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Only the sport type and auto-measure flag of the first record are sent to the service. The
     * caller guarantees the array is not empty.
     */
    private void uploadJsonSportRecordService(SportRecord[] notUploadSportRecords)
    {
        String sportType = notUploadSportRecords[0].getSportType();
        String automeasure = notUploadSportRecords[0].getautomeasure();
        Intent i = new Intent();
        i.setClass(Smart_band_sport_chart.this, SportRecordJsonUploadService.class);
        i.putExtra("SportType", sportType);
        i.putExtra("AutoMeasure", automeasure);
        startService(i);
    }

    /**
     * Asks the count service how many records wait for download; the answer comes back through
     * onGetRingRecordCountService.
     */
    private void checkNotDownLoadAutoSportData()
    {
        if(isShowingDownloadDialog) //若有大於200筆則持續下載，不顯示重複的dialog
            return;

        // Set before the service starts, and cleared only after a successful download.
        isShowingDownloadDialog=true;
        Intent intent = new Intent();
        intent.setClass(Smart_band_sport_chart.this, GetRingRecordCountService.class);
        startService(intent);
    }

    /**
     * Shows the blocking progress dialog, which onDownLoadAutoSportRecordService or onStop
     * dismisses.
     */
    private void downLoadAutoSportRecordService()
    {
        showProgressDialog();

        Intent i = new Intent();
        i.setClass(this, DownLoadAutoSportRecordService.class);
        startService(i);
    }

    /**
     * Moves to the previous period. Week and month builds leave resultCalendar on the first day of
     * the following period, so these steps also undo that. For a week starting on day S, the build
     * ends on S+7, and minus two weeks gives S-7.
     */
    public void onClickBtnLast(View v)
    {
        switch (currentMode)
        {
            case DAY_MODE: resultCalendar.add(Calendar.DAY_OF_YEAR, -1); break;
            case WEEK_MODE: resultCalendar.add(Calendar.WEEK_OF_YEAR, -2); break;
            // In a 30-day month the build ends on the 1st of the next month. Minus one day lands
            // on day 30 of the shown month, setting day 1 returns to its start, and minus one
            // month reaches the 1st of the month before.
            case MONTH_MODE: resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
                             resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                             resultCalendar.add(Calendar.MONTH, -1); break;
        }
        loadChart();
    }

    /**
     * Only day mode moves the calendar here. In week and month modes the previous build already
     * left it on the first day of the next period, so reloading shows that period. Nothing stops
     * moving past today.
     */
    public void onClickBtnNext(View v)
    {
        switch (currentMode)
        {
            case DAY_MODE: resultCalendar.add(Calendar.DAY_OF_YEAR, 1); break;
        }
        loadChart();
    }

    /**
     * Each mode button highlights itself, dims the other two and jumps to the newest period of its
     * mode.
     */
    public void onClickBtnDayMode(View v)
    {
        currentMode = ActionMode.DAY_MODE;
        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
        setNewestChartByMode(currentMode);
    }

    public void onClickBtnWeekMode(View v)
    {
        currentMode = ActionMode.WEEK_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(selectDrawable);
        btnWeek.setTextColor(selectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
        setNewestChartByMode(currentMode);
    }

    public void onClickBtnMonthMode(View v)
    {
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
     * The parameters shadow the fields of the same names. Clearing the pending flag first keeps
     * onResume from showing the same prompt again.
     */
    private void showDownLoadDialog(int downloadCount, double downloadCost)
    {
        needShowingDownloadDialog = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.center_titled_on_dialog, null);

        // Estimates under one second are shown as 1.0.
        if(downloadCost < 1.0) downloadCost = 1.0;

        String titleString = getResources().getString(R.string.confirm_download_total) +
                downloadCount + getResources().getString(R.string.how_many_data_spend) + downloadCost +
                getResources().getString(R.string.second) + "？";

        TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(titleString);

        TextView tvLine2 = dialogView.findViewById(R.id.tvLine2);
        tvLine2.setText("");

        String confirmString = "";
        // The button label caps the count at 200 while the title keeps the full count: 350 records
        // read 350 in the title and 200 on the button.
        if(downloadCount > 200)
            confirmString = getResources().getString(R.string.download_confirm) + "200" +
                    getResources().getString(R.string.download_count);
        else
            confirmString = getResources().getString(R.string.download_confirm) + downloadCount +
                    getResources().getString(R.string.download_count);

        builder.setView(dialogView);
        builder.setPositiveButton(confirmString, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The connection is checked again at tap time, not only when the count was
                        // fetched.
                        if(commonfun.haveInternet(Smart_band_sport_chart.this))
                            downLoadAutoSportRecordService();
                        else {
                            AlertDialog alert = getAlertMessageDialog(getResources().getString(R.string.network_not_connect));
                            alert.show();
                        }
                    }
                })
                .setNegativeButton(R.string.strCancel,null);

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Returns the dialog unshown; the caller decides when to show it.
     */
    private AlertDialog getAlertMessageDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.submit, null);
        AlertDialog alert = builder.create();
        return alert;
    }

    /**
     * Built once in onCreate and reused. Because it is non-cancelable, it closes only through
     * dismissProgressDialog.
     */
    private void initProgressDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    private void showProgressDialog()
    {
        // Skips the call when the dialog is already showing, so repeated download requests do not
        // stack dialogs.
        if(progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Exceptions are printed and logged, so onStop and the download receiver carry on.
     */
    private void dismissProgressDialog()
    {
        try{
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "dismissProgressDialog error");
        }
    }

    /**
     * Resets resultCalendar to the period that contains now, then redraws.
     */
    private void setNewestChartByMode(Smart_band_sport_chart.ActionMode mode) {
        switch (mode)
        {
            case DAY_MODE:
                resultCalendar = Calendar.getInstance();
                loadChart();
                break;
            case WEEK_MODE:
                // Week mode starts at midnight on the locale's first day of the week within the
                // current week.
                resultCalendar = Calendar.getInstance();
                resultCalendar.set(Calendar.HOUR_OF_DAY, 0);
                resultCalendar.clear(Calendar.MINUTE);
                resultCalendar.clear(Calendar.SECOND);
                resultCalendar.clear(Calendar.MILLISECOND);
                resultCalendar.set(Calendar.DAY_OF_WEEK, resultCalendar.getFirstDayOfWeek());
                loadChart();
                break;
            case MONTH_MODE:
                resultCalendar = Calendar.getInstance();
                // Month mode starts on day 1 of the current month; the time of day is left
                // unchanged.
                resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
                loadChart();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the range, then the values; an empty value string blanks the WebView instead of
     * drawing. linesValue stays empty only when the query returns null, because a non-null result
     * always yields one entry per hour or per day.
     */
    private void loadChart(){
        getStartEndDate(currentMode);
        getLinesVales(currentMode);

        if (linesValue.length() != 0) {
            drawChart();
            try {
                // Pauses the calling thread for 100 ms after the page load has been started.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else
            myWebView.loadUrl("about:blank");
    }

    /**
     * Sets the two date strings for the query. Week and month modes move resultCalendar to the
     * period's last day, which getLinesVales depends on; day mode leaves it untouched.
     */
    private void getStartEndDate(Smart_band_sport_chart.ActionMode mode) {
        switch (mode)
        {
            case DAY_MODE:
                // Day mode sets the date text here; week mode sets it later in getLinesVales.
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
                resultCalendar.add(Calendar.MONTH,1);
                resultCalendar.add(Calendar.DAY_OF_YEAR,-1);
                strEndDate = dateFormat.format(resultCalendar.getTime());
                // The title is year and month from the start date plus the month resource: a start
                // of yyyy/MM/01 gives yyyy-MM followed by that string.
                String title = strStartDate.split("/")[0] + "-" + strStartDate.split("/")[1] +
                        getResources().getString(R.string.month);
                dateTv.setText(title);
                break;
            default:
                break;
        }
        Log.d(TAG, "strStartDate = " + strStartDate + " strEndDate = " + strEndDate);
    }

    /**
     * Queries the range and fills linesValue, xAxisName and color with single-quoted,
     * comma-separated entries. It also sets the axis captions, angle and maxValue for the page.
     */
    private void getLinesVales(Smart_band_sport_chart.ActionMode mode) {
        maxValue = 30;
        xAxisName.setLength(0);
        color.setLength(0);
        StringBuilder valueSB = new StringBuilder();
        linesValue = "";

        SportRecord[] records = dbHelper.getSportAutoRecordInTimeIntervalByUserId
                (userinfo.getUserId(), strStartDate, strEndDate);

        switch (mode) {
            case DAY_MODE:
                angle = 0;
                // One slot per hour, indexed by the hour field of the record time's second
                // space-separated part. A later record for the same hour overwrites an earlier
                // one.
                int[] hoursSteps = new int[24];
                xLabel = getResources().getString(R.string.hour_label);
                yLabel = getResources().getString(R.string.steps);
                int sumSteps = 0;
                if (records != null) {
                    for (SportRecord record : records) {
                        Log.d(TAG, record.getRecordTime() + " " + record.getfootsteps());
                        hoursSteps[Integer.parseInt(record.getRecordTime().split(" ")[1].split(":")[0])] = record.getfootsteps();
                    }

                    for (int hour = 0; hour < 24; hour++) {

                        color.append("'#4291F1'").append(",");

                        // Only every third hour is labelled (0, 3, … 21). The other hours get a
                        // blank label, so the label count still matches the bar count.
                        if (hour % 3 == 0) {
                            xAxisName.append("'").append(hour).append("'").append(",");
                        } else {
                            xAxisName.append("' '").append(",");
                        }

                        // A zero hour shows 0 and leaves sumSteps unchanged.
                        if (hoursSteps[hour] == 0)
                        {
                            valueSB.append("'");
                            valueSB.append(hoursSteps[hour]);
                            valueSB.append("'");
                            valueSB.append(",");
                        }
                        else {
                            // Readings are running totals, so each bar is the growth since the
                            // last non-zero hour, and a drop below that total shows the raw
                            // reading. For example, hours 8, 9 and 10 with 1000, 2500 and 300 give
                            // bars of 1000, 1500 and 300.
                            if ((hoursSteps[hour] - sumSteps) < 0) {
                                valueSB.append("'");
                                valueSB.append(hoursSteps[hour]);
                                valueSB.append("'");
                                valueSB.append(",");
                            } else {
                                valueSB.append("'");
                                valueSB.append(hoursSteps[hour] - sumSteps);
                                valueSB.append("'");
                                valueSB.append(",");
                            }
                            // The bound becomes 1.2 times the largest increase, so 1500 gives
                            // 1800; a negative difference never raises it.
                            if ((int) ((hoursSteps[hour] - sumSteps) * 1.2) > maxValue)
                                maxValue = (int) ((hoursSteps[hour] - sumSteps) * 1.2);
                            sumSteps = hoursSteps[hour];
                        }
                    }

                    // Drops the trailing comma so the text forms a valid array body.
                    if (xAxisName.length() > 1)
                        xAxisName.deleteCharAt(xAxisName.length() - 1);

                    if (color.length() > 1)
                        color.deleteCharAt(color.length() - 1);

                    if (valueSB.length() > 1) {
                        valueSB.deleteCharAt(valueSB.length() - 1);
                        linesValue = valueSB.toString();
                    }
                    Log.d(TAG, "DAY_MODE linesValue=" + linesValue);
                }
                break;

            case WEEK_MODE:
                angle = -60;

                if (records != null) {
                    xLabel = getResources().getString(R.string.date);
                    yLabel = getResources().getString(R.string.steps);
                    int[] stepsPerDay = new int[7];

                    // getStartEndDate left the calendar on the week's last day, S+6. Minus a week
                    // and plus a day returns it to S, and the text then shows S to strEndDate.
                    resultCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                    resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    String realTimePeriodTitle = dateFormat.format(resultCalendar.getTime()) + "~" + strEndDate;
                    dateTv.setText(realTimePeriodTitle);

                    for (int day = 0; day < 7; day++) {
                        String checkDate = dateFormat.format(resultCalendar.getTime());
                        Log.d(TAG, "checkDate=" + checkDate);
                        // Each bar is labelled MM/dd, taken from the day's yyyy/MM/dd string.
                        xAxisName.append("'").append(checkDate.split("/")[1]).append("/").append(checkDate.split("/")[2]).append("'").append(",");
                        color.append("'#4291F1'").append(",");
                        String exactDate = dateFormat.format(resultCalendar.getTime());

                        // The slot is reset on every pass, and the loop stops at the first record
                        // whose date part matches the day. That record's value is used and later
                        // ones for the same day are ignored; with no match the slot stays 0.
                        for (SportRecord record : records) {
                            stepsPerDay[day] = 0;
                            if (record.getRecordTime().split(" ")[0].equals(exactDate)) {
                                stepsPerDay[day] = record.getfootsteps();
                                // The bound rises to 1.2 times a day's steps only when the steps
                                // exceed the current bound: 5000 lifts 30 to 6000, while a later
                                // 5500 leaves 6000.
                                if (record.getfootsteps() > maxValue)
                                    maxValue = (int) ((record.getfootsteps()) * 1.2);
                                break;
                            }
                        }

                        valueSB.append("'");
                        valueSB.append(stepsPerDay[day]);
                        valueSB.append("'");
                        valueSB.append(",");
                        // After seven passes the calendar sits on S+7, the first day of the next
                        // week.
                        resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    if (xAxisName.length() > 1)
                        xAxisName.deleteCharAt(xAxisName.length() - 1);

                    if (color.length() > 1)
                        color.deleteCharAt(color.length() - 1);

                    if (valueSB.length() > 1) {
                        valueSB.deleteCharAt(valueSB.length() - 1);
                        linesValue = valueSB.toString();
                    }
                    Log.d(TAG, "WEEK_MODE xAxisName=" + xAxisName.toString() + " color=" + color.toString() + " linesValue=" + linesValue);
                }
                break;

            case MONTH_MODE:
                angle = 0;
                if (records != null) {
                    xLabel = getResources().getString(R.string.date);
                    yLabel = getResources().getString(R.string.steps);
                    // resultCalendar is on the month's last day here, so this gives the length of
                    // the shown month.
                    int daysInMonth = resultCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int[] footsteps = new int[daysInMonth];
                    resultCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    for (int day = 0; day < daysInMonth; day++) {
                        String checkDate = dateFormat.format(resultCalendar.getTime());
                        Log.d(TAG, "checkDate=" + checkDate);
                        color.append("'#4291F1'").append(",");
                        // Day 1 and each multiple of 5 are labelled, with the leading zero removed
                        // ("05" becomes "5"); other days get a blank label.
                        if (Integer.parseInt(checkDate.split("/")[2]) % 5 == 0)
                            xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");
                        else {
                            if (Integer.parseInt(checkDate.split("/")[2]) == 1)
                                xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");
                            else
                                xAxisName.append("' '").append(",");
                        }

                        String exactDate = dateFormat.format(resultCalendar.getTime());
                        for (SportRecord record : records) {
                            footsteps[day] = 0;
                            if (record.getRecordTime().split(" ")[0].equals(exactDate)) {
                                footsteps[day] = record.getfootsteps();
                                if (record.getfootsteps() > maxValue)
                                    maxValue = (int) ((record.getfootsteps()) * 1.2);
                                break;
                            }
                        }

                        valueSB.append("'");
                        valueSB.append(footsteps[day]);
                        valueSB.append("'");
                        valueSB.append(",");
                        // After the last pass the calendar is on the 1st of the next month.
                        resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    if (xAxisName.length() > 1)
                        xAxisName.deleteCharAt(xAxisName.length() - 1);

                    if (color.length() > 1)
                        color.deleteCharAt(color.length() - 1);

                    if (valueSB.length() > 1) {
                        valueSB.deleteCharAt(valueSB.length() - 1);
                        linesValue = valueSB.toString();
                    }
                    Log.d(TAG, "MONTH_MODE xAxisName=" + xAxisName.toString() + " color=" + color.toString() + " linesValue=" + linesValue);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Chooses the date range, the bar layout and which draw function the page is told to run.
     */
    private enum ActionMode {
        DAY_MODE, WEEK_MODE, MONTH_MODE
    }

    /**
     * Bounds with three or more digits are rounded up to the next hundred, so 1234 becomes 1300
     * and 6000 stays 6000; smaller bounds are kept. The progress bar shown here is hidden in
     * refreshLine once the data has been passed.
     */
    private void drawChart() {
        if (String.valueOf(maxValue).length() > 2)
            maxValue = ((int) Math.ceil(maxValue / 100.0)) * 100;

        mProgressBar.setVisibility(View.VISIBLE);
        // JavaScript must be on because the data is delivered through javascript: URLs after the
        // bundled page loads.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setNeedInitialFocus(false);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        myWebView.loadUrl("file:///android_asset/sportBarChart.html");
    }

    /**
     * Passes the built arrays to the page only after it has finished loading, since the page's
     * functions exist only from then on.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);
            refreshLine();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
            // A load error only shows a short toast.
            Toast.makeText(getApplicationContext(),"error", Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        private void refreshLine() {
            // Posted to the main-thread handler so that the WebView is touched on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentMode != ActionMode.DAY_MODE) {
                        // Outside day mode, a target above the bound raises the bound to 1.2 times
                        // the target, so the target fits on the axis. A target of 8000 over a
                        // bound of 6000 gives 9600, and this value is not rounded again.
                        if (targetFootSteps > maxValue)
                            maxValue = (int) (targetFootSteps * 1.2);
                        // gotData receives the labels, values, bound, angle and colors, and
                        // gotData2 receives the axis captions and the target. Day mode then calls
                        // drawBarNoTarget instead of drawBar.
                        myWebView.loadUrl(String.format("javascript:gotData([%s],[%s],%s,%s,[%s]);gotData2('%s','%s', %s);drawBar();", xAxisName.toString(), linesValue, maxValue, angle, color.toString(), xLabel, yLabel, targetFootSteps));
                    } else
                        myWebView.loadUrl(String.format("javascript:gotData([%s],[%s],%s,%s,[%s]);gotData2('%s','%s', %s);drawBarNoTarget();", xAxisName.toString(), linesValue, maxValue, angle, color.toString(), xLabel, yLabel, targetFootSteps));

                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
