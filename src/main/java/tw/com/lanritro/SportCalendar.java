/*
 * Shows a month calendar of the signed-in user's sport records from the local database, with a
 * list below it of the records on the picked day, and opens a detail or edit screen for a tapped
 * record depending on its sport type. The displayed month lives in `month` and the picked day in
 * `lastPickedDate`; month navigation and day taps update both and rebuild the day-list adapter.
 * When started with the NewOrEdit extra and a network connection, it offers to upload pending
 * local records and to download server records missing locally. Those transfers run in services
 * started here, and their results come back through three broadcast receivers that are registered
 * in onCreate and removed in onDestroy. Most outcomes end by restarting this activity, sometimes
 * with a message or the NewOrEdit flag, so the new instance shows fresh data and can run the
 * checks again.
 */
package tw.com.lanritro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zallaNo.adapter.CalendarAdapter;
import com.zallaNo.adapter.DayOfWeekAdapter;
import com.zendarel.service.DownLoadSportRecordService;
import com.zendarel.service.SportRecordJsonUploadService;
import com.zendarel.service.SportRecordUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.SportRecordByDateAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.HistoryRecordAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

/**
 * Relies on inherited fields userinfo, dbHelper and commonfun, and on the title-bar hooks it
 * overrides.
 */
public class SportCalendar extends MainActivity {
    /**
     * Broadcast action that the record-upload receiver listens for; the JSON-upload action is
     * written as a literal in registerFilter.
     */
    public static final String UploadSportRecordService = "WowGoHealth_UPLOAD_SPORT_RECORD_SERVICE";
    public static final String DownLoadSportRecordService = "WowGoHealth_DOWN_LOAD_SPORT_RECORD_SERVICE";
    /**
     * Calendar for the month on screen; navigation sets its day to 1, and loadGrid and the tap
     * handler read only its year and month.
     */
    private Calendar month;
    private GetDateTimeUtil getTimeUtil;
    /**
     * Compared with and replaced by strings built as yyyy/MM/dd, and cut to its first seven
     * characters by isChangeMonth.
     */
    private String lastPickedDate;
    private CalendarAdapter daysAdapter;
    private GridView gvSportRecord;
    /**
     * Grid position of the highlighted cell, kept so its colours can be reset when another day in
     * the same month is picked.
     */
    private int lastFocusedPosition = 0;
    /**
     * Shared by the upload and download flows; each receiver cancels it when a result arrives.
     */
    private ProgressDialog progressDialog;
    private final HistoryRecordAPI historyRecordAPI = SoapProvider.getInstance().getHistoryRecordAPI();
    /**
     * 點選日曆事件
     */
    private final OnItemClickListener onDaysItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Padding cells before the first day of the month have empty text and cannot be
            // picked.
            TextView txtDay = view.findViewById(R.id.tvCalendarItemDate);
            if (txtDay.getText().equals("")) {
                return;
            }

            // Midnight of the tapped day in the displayed month; seconds and milliseconds keep
            // their current values.
            Calendar pickedDate = Calendar.getInstance();
            pickedDate.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH),
                    Integer.parseInt(txtDay.getText().toString()), 0, 0);

            // Only days that start before now are accepted, so today is selectable but any later
            // day is ignored.
            if (!pickedDate.before(Calendar.getInstance())) {
                return;
            }

            // Built with zero padding, so month index 2 and day 5 give YYYY/03/05, the same shape
            // refreshCalendar writes.
            String selectedDate = month.get(Calendar.YEAR) + "/"
                    + String.format(Locale.US, "%02d", month.get(Calendar.MONTH) + 1)
                    + "/" + String.format(Locale.US, "%02d", Integer.parseInt(txtDay.getText().toString()));


            // Tapping the day that is already picked does nothing.
            if (lastPickedDate.equals(selectedDate)) {
                return;
            }

            // Both flags are computed from the previous pick before lastPickedDate is overwritten
            // below.
            boolean isLastDateToday = getTimeUtil.isToday(lastPickedDate);
            // isChangeMonth returns true when both dates share the same year and month prefix.
            boolean isChangeMonth = isChangeMonth(lastPickedDate, selectedDate);

            // Highlights the tapped cell with the adapter's selection colours.
            txtDay.setTextColor(daysAdapter.getSelectTextColor());
            view.setBackgroundColor(daysAdapter.getSelectBackgroundColor());
            lastPickedDate = selectedDate;

            //同月份內切換選取時，還原上次選取的日期格
            if (isChangeMonth) {
                //是否是初次選擇
                if (daysAdapter.isFirstPick()) {
                    //上次選取的是否是今天
                    if (isLastDateToday) {
                        // On the first pick no position has been recorded here yet, so the adapter
                        // supplies the cell of today or of its initial selection.
                        lastFocusedPosition = daysAdapter.getTodayPosition();
                    } else {
                        lastFocusedPosition = daysAdapter.getLastFocusedPosition();
                    }
                }
                // getChildAt indexes the currently laid-out children, and the stored adapter
                // position is used directly as that index.
                View lastFocus = parent.getChildAt(lastFocusedPosition);
                TextView tv = lastFocus.findViewById(R.id.tvCalendarItemDate);
                // If the previous pick was today, the cell keeps the selection background and gets
                // the today text colour, so today stays marked.
                if (isLastDateToday) {
                    lastFocus.setBackgroundColor(daysAdapter.getSelectBackgroundColor());
                    tv.setTextColor(ContextCompat.getColor(SportCalendar.this, R.color.calendar_day_text_today_color));
                } else {
                    lastFocus.setBackgroundColor(ContextCompat.getColor(SportCalendar.this, R.color.calendar_day_background_default_color));
                    tv.setTextColor(ContextCompat.getColor(SportCalendar.this, R.color.calendar_day_text_default_color));
                }
            }

            // Remembered so the next tap in this month can reset this cell.
            lastFocusedPosition = position;

            //點選日期載入運動記錄清單
            SportRecordByDateAdapter spAdapter = new SportRecordByDateAdapter(SportCalendar.this, selectedDate, userinfo.getUserId());
            gvSportRecord.setAdapter(spAdapter);
        }

    };
    /**
     * 點選運動記錄
     */
    private final OnItemClickListener onSportItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list adapter returns SportRecord items; a null item is ignored.
            SportRecord sptRecord = (SportRecord) parent.getItemAtPosition(position);
            try {
                if (sptRecord != null) {
                    // The sport type string selects the screen: two groups of codes open two
                    // different detail activities, "420" opens nothing, and every other code opens
                    // the edit screen by record id.
                    switch (sptRecord.getSportType()) {
                        case "2115":
                        case "2116":
                        case "2117":
                        case "2118":
                        case "2119":
                        case "2120":
                        case "2121":
                        case "2122":
                        case "2123":
                        case "2134":
                        case "2135":
                        case "2136":
                        case "2137":
                        case "2138":
                        case "2139":
                        case "2140":
                        case "2141":
                        case "2142":
                        case "2143":
                        case "2144":
                        case "2145":
                        case "2157":
                        case "2158":
                        case "2159":
                        case "2160":
                        case "2161":
                        case "2162":
                        case "2163":
                        case "2164":
                        case "2165":
                        case "2166":
                        case "2167":
                        case "2168": {
                            Intent intent = new Intent();
                            // Passes the whole record under "spData", then finishes so this
                            // calendar is not left on the back stack.
                            intent.putExtra("spData", sptRecord);
                            intent.setClass(SportCalendar.this, SportBiofitDetailActivity.class);
                            startActivity(intent);
                            SportCalendar.this.finish();
                            break;
                        }
                        case "2027":
                        case "2028":
                        case "2029":
                        case "2030":
                        case "2031":
                        case "2032":
                        case "2033":
                        case "2034": {
                            Intent intent = new Intent();
                            intent.putExtra("spData", sptRecord);
                            intent.setClass(SportCalendar.this, SportBiofit3DetailActivity.class);
                            startActivity(intent);
                            SportCalendar.this.finish();
                            break;
                        }
                        case "420": {
                            break;
                        }
                        default: {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            // NewOrEdit false tells the edit screen to load an existing record
                            // instead of creating one.
                            bundle.putBoolean("NewOrEdit", false);
                            intent.putExtra("sportRecordId", sptRecord.getSportRecordId());
                            intent.putExtras(bundle);
                            intent.setClass(SportCalendar.this, NewOrEditSportRecord.class);
                            startActivity(intent);
                            SportCalendar.this.finish();
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while starting the next screen is shown to the user in a dialog.
                showMessageDialog(ex.toString());
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
            }
        }

    };
    /**
     * 上傳運動記錄結果
     */
    private final BroadcastReceiver onUploadSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the processing dialog opened when the upload service was started.
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.cancel();
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String result = bundle.getString("result");
                // Result "0" from the first upload chains into the JSON upload; a missing extras
                // bundle leaves the screen as it is.
                if ("0".equals(result)) {
                    //未上傳Json類型資料
                    uploadJsonSportRecordService();
                    return;
                }
                // Any other result restarts the calendar with the upload-failed message.
                Back(getResources().getString(R.string.exerciseRecord_upload_failed));
            }
        }
    };
    private final BroadcastReceiver onUploadJsonSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.cancel();
            }

            String result = intent.getStringExtra("result");

            // "0" restarts the calendar, "2" logs the user out, and every other value restarts it
            // with the upload-failed message.
            if ("0".equals(result)) {
                Back();
            } else if ("2".equals(result)) {
                userLogoutAndShowDialog();
            } else {
                Back(getResources().getString(R.string.exerciseRecord_upload_failed));
            }
        }
    };
    /**
     * 下載運動記錄結果
     */
    private final BroadcastReceiver onDownLoadSportRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.cancel();
            }

            String result = intent.getStringExtra("result");
            // After a successful download the calendar restarts with NewOrEdit set, so the upload
            // and download checks run again on the new instance.
            if ("0".equals(result)) {
                Toast.makeText(SportCalendar.this, R.string.finish_download, Toast.LENGTH_SHORT).show();
                BackAndCheck();
            } else {
                Toast.makeText(SportCalendar.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                // On failure a toast is shown and the calendar restarts without the checks.
                Back();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; its result tells the
        // title-bar setup whether the custom title was applied.
        boolean isLoadProgressBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.calendar);

        try {
            initTitleBarWithBackAndRightBtn(isLoadProgressBar, getString(R.string.str30DaysSportRecord), getString(R.string.strToday));

            month = Calendar.getInstance();
            getTimeUtil = new GetDateTimeUtil();
            // Today is picked at start, which initCalendar and initSportData both read.
            lastPickedDate = getTimeUtil.getToDayWithoutHHmm();

            //切換月份按鈕-自訂主題
            Bitmap preBitmap = CustomThemeHelper.getInstance().getBitmap("calendar_PreviousArrow", R.drawable.calendar_previous_arrow);
            ImageView pre = findViewById(R.id.ivPrevious);
            pre.setImageBitmap(preBitmap);

            Bitmap nexBitmap = CustomThemeHelper.getInstance().getBitmap("calendar_NextArrow", R.drawable.calendar_next_arrow);
            ImageView next = findViewById(R.id.ivNext);
            next.setImageBitmap(nexBitmap);

            // Order matters: initCalendar needs month and lastPickedDate, and initSportData sets
            // gvSportRecord, which refreshCalendar uses.
            initHeader();
            initCalendar();
            initSportData();
            // Receivers are registered before the checks below can start any upload or download
            // service.
            registerFilter();

            // A message carried over from the previous instance by Back(String) is shown once.
            if (getIntent().getStringExtra("upload_msg") != null) {
                showMessageDialog(getIntent().getStringExtra("upload_msg"));
            }

            // The checks run only when the launching intent sets NewOrEdit, which BackAndCheck and
            // the edit-screen return path do.
            if (getIntent().getBooleanExtra("NewOrEdit", false)) {
                if (commonfun.haveInternet(this)) {
                    //檢查未上傳資料筆數
                    checkNotUploadData();
                    //檢查未下載資料筆數
                    checkNotDownLoadData();
                } else {
                    // Without a connection the calendar restarts with a not-connected message and
                    // no NewOrEdit flag, so it does not loop.
                    Back(getResources().getString(R.string.network_not_connect));
                }
            }
        } catch (Exception ex) {
            // Setup failures are sent to the error log instead of crashing the activity.
            commonfun.sendErrLog(ex, this, "SportCalendar onCreate Exception");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers are registered on the application context, so they must be removed here or
        // they outlive this activity.
        unregisterFilter();
    }

    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        // The title-bar back arrow follows the same route as the system back key.
        this.onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View view) {
        super.onClickTitleBarButton(view);
        // The right title button restarts the activity, which resets the view to the current month
        // with today picked.
        Intent intent = new Intent();
        intent.setClass(SportCalendar.this,SportCalendar.class);
        startActivity(intent);
        finish();
    }

    private void initHeader() {
        //加入日期列頭
        GridView gvDayOfWeek = findViewById(R.id.gvDayOfWeek);
        DayOfWeekAdapter dayOfWeekAdapter = new DayOfWeekAdapter(this);
        gvDayOfWeek.setAdapter(dayOfWeekAdapter);

        int titleColor = CustomThemeHelper.getInstance().getColor("color_calendar_title_month_text", ContextCompat.getColor(this, R.color.calendar_month_title));

        //顯示今日月份
        TextView txtDate = findViewById(R.id.title);
        // The first title uses the yyyy-MMMM pattern; refreshCalendar later switches it to MMMM
        // yyyy.
        txtDate.setText(DateFormat.format("yyyy-MMMM", month));
        txtDate.setTextColor(titleColor);

        // The calendar opens on the current month, so there is no later month to move to.
        findViewById(R.id.ivNext).setVisibility(View.INVISIBLE);
    }

    private void initCalendar() {
        //加入日期
        GridView gvDays = findViewById(R.id.gvDays);
        // The adapter gets the month and picked date, and loadGrid supplies the days that have
        // records.
        daysAdapter = new CalendarAdapter(this, month, lastPickedDate);
        daysAdapter.setItems(loadGrid());
        gvDays.setAdapter(daysAdapter);
        gvDays.setOnItemClickListener(onDaysItemClickListener);
    }

    /**
     * Returns the distinct day strings of the displayed month that have at least one local record,
     * or null after showing an error dialog.
     */
    private ArrayList<String> loadGrid() {
        ArrayList<String> items = null;

        try {
            items = new ArrayList<>();
            // The local month variable declared below shadows the field, so the field is reached
            // as this.month.
            int authToken = userinfo.getUserId();
            SportRecord[] sports = dbHelper.getSportRecordByUserId(authToken);
            for (SportRecord sport : sports) {
                String recordTime = sport.getRecordTime();

                // 時間部分要去掉，只取日期部分
                String[] date_and_clock = recordTime.split(" ");
                String year, month, day;
                if (date_and_clock.length > 0) {
                    year = date_and_clock[0].split("/")[0];
                    month = date_and_clock[0].split("/")[1];
                    day = date_and_clock[0].split("/")[2];
                } else {
                    year = recordTime.split("/")[0];
                    month = recordTime.split("/")[1];
                    day = recordTime.split("/")[2];
                }

                // Calendar months are zero-based, so one is added before comparing with the stored
                // month.
                if (Integer.parseInt(year) == this.month.get(Calendar.YEAR)
                        && Integer.parseInt(month) == (this.month.get(Calendar.MONTH) + 1)) {
                    // Several records on the same day add that day once; days are kept as written
                    // in the record, with leading zeros.
                    if (!items.contains(day)) {
                        items.add(day);
                    }
                }
            }
        } catch (Exception ex) {
            showMessageDialog(ex.toString());
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            // A parse failure in any record discards the whole list.
            items = null;
        }

        return items;
    }

    public void onPreviousClick(View view) {
        //判斷是否一月，是-->跳入去年十二月，否-->跳入上個月
        if (this.month.get(Calendar.MONTH) == 0) {
            this.month.set((this.month.get(Calendar.YEAR) - 1), this.month.getActualMaximum(Calendar.MONTH), 1);
        } else {
            this.month.set(this.month.get(Calendar.YEAR), this.month.get(Calendar.MONTH) - 1, 1);

        }

        // Shows the Next arrow when the displayed year is earlier than this year or the displayed
        // month index is at most the current one minus one.
        if (this.month.get(Calendar.YEAR) < Calendar.getInstance().get(Calendar.YEAR)
                || this.month.get(Calendar.MONTH) <= Calendar.getInstance().get(Calendar.MONTH) - 1) {
            findViewById(R.id.ivNext).setVisibility(View.VISIBLE);
        }
        refreshCalendar();
    }

    public void onNextClick(View view) {
        // From December it moves to January of the next year; otherwise only the month field
        // advances.
        if (this.month.get(Calendar.MONTH) == 11) {
            this.month.set(this.month.get(Calendar.YEAR) + 1, this.month.getActualMinimum(Calendar.MONTH), 1);
        } else {
            this.month.set(Calendar.MONTH, this.month.get(Calendar.MONTH) + 1);
        }

        // view is the Next arrow itself, kept visible while the displayed month is still before
        // the current one and hidden once it is reached.
        if (this.month.get(Calendar.YEAR) < Calendar.getInstance().get(Calendar.YEAR)
                || this.month.get(Calendar.MONTH) < Calendar.getInstance().get(Calendar.MONTH)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);

        }

        refreshCalendar();
    }

    /**
     * 切換月份後預設選取日期
     */
    private void refreshCalendar() {
        int day;
        // In the current month today is picked; in any other month the first day is.
        if (this.month.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                && (this.month.get(Calendar.MONTH) + 1) == (Calendar.getInstance().get(Calendar.MONTH) + 1)) {
            //與本月同月份時選取今日
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        } else {
            day = 1;
        }

        // Month index 0 and day 1 give YYYY/01/01, the shape the tap handler compares against.
        lastPickedDate =
                String.format(Locale.US, "%04d/%02d/%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, day);
        SportRecordByDateAdapter spAdapter =
                new SportRecordByDateAdapter(this, lastPickedDate, userinfo.getUserId());
        // Needs gvSportRecord, which initSportData sets during onCreate.
        gvSportRecord.setAdapter(spAdapter);

        TextView txtDate = findViewById(R.id.title);
        txtDate.setText(DateFormat.format("MMMM yyyy", month));
        // The adapter is told the new pick and day list before it redraws.
        daysAdapter.refreshData(lastPickedDate);
        daysAdapter.setItems(loadGrid());
        daysAdapter.notifyDataSetChanged();
    }

    private boolean isChangeMonth(String lastPickedDate, String selectedDate) {
        // The first seven characters hold yyyy/MM, so the result is true when both dates are in
        // the same month; shorter strings throw.
        String lastMonth = lastPickedDate.substring(0, 7);
        String selectedMonth = selectedDate.substring(0, 7);
        return lastMonth.equals(selectedMonth);
    }

    /**
     * 初始化運動記錄清單
     */
    private void initSportData() {
        //顯示運動記錄
        gvSportRecord = findViewById(R.id.gvSportRecord);
        SportRecordByDateAdapter spAdapter =
                new SportRecordByDateAdapter(this, lastPickedDate, userinfo.getUserId());
        // Lists the records of the initial pick, which is today.
        gvSportRecord.setAdapter(spAdapter);
        // Record taps are handled by onSportItemClickListener.
        gvSportRecord.setOnItemClickListener(onSportItemClickListener);
    }

    /**
     * 上傳運動記錄
     *
     * @param datas 未上傳的運動記錄
     */
    private void uploadSportRecordService(SportRecord[] datas) {
        Intent intent = new Intent();
        intent.setClass(this, SportRecordUploadService.class);
        // The service receives the sending class name and the records to upload.
        intent.putExtra("FromActivity", SportCalendar.class.toString());
        intent.putExtra("SptDatas", datas);
        startService(intent);

        // Indeterminate and not cancelable; only a result broadcast closes it.
        progressDialog = ProgressDialog.show(this, "",
                this.getResources().getString(R.string.processing), true, false);
    }

    /**
     * 上傳JSON類型運動記錄
     */
    private void uploadJsonSportRecordService() {
        int authToken = userinfo.getUserId();
        // Uses flag "Y", while the first upload step queries with "N"; an empty result restarts
        // the calendar at once.
        SportRecord[] datas = dbHelper.getNotUploadSportRecordByUserId(authToken, null, "Y");
        if (datas.length == 0) {
            this.Back();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, SportRecordJsonUploadService.class);
        // Only the first pending record's sport type and auto-measure value go to the service.
        intent.putExtra("SportType", datas[0].getSportType());
        intent.putExtra("AutoMeasure", datas[0].getautomeasure());
        startService(intent);

        // No dialog is shown for an activity that is already finishing, which would fail.
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, "",
                    this.getResources().getString(R.string.processing), true, false);
        }
    }

    /**
     * 下載運動記錄
     */
    private void downLoadSportRecordService() {
        Intent intent = new Intent();
        intent.setClass(this, DownLoadSportRecordService.class);
        startService(intent);
        // Closed by onDownLoadSportRecordService when the service reports back.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.downloading_exercise_data), true, false);
    }

    /**
     * 註冊廣播紀錄
     */
    private void registerFilter() {
        // Each receiver is registered on the application context as not exported, under the
        // category DEFAULT.
        IntentFilter intentFilter = new IntentFilter(UploadSportRecordService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        ContextCompat.registerReceiver(this.getApplicationContext(), onUploadSportRecordService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        intentFilter = new IntentFilter("WowGoHealth_UPLOAD_JSON_SPORT_RECORD_SERVICE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(this.getApplicationContext(), onUploadJsonSportRecordService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        intentFilter = new IntentFilter(DownLoadSportRecordService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(this.getApplicationContext(), onDownLoadSportRecordService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 取消註冊廣播
     */
    private void unregisterFilter() {
        // Each unregister is wrapped separately so a receiver that was never registered, for
        // example after an early failure in onCreate, does not stop the other two from being
        // removed.
        try {
            getApplicationContext().unregisterReceiver(onUploadSportRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onUploadJsonSportRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getApplicationContext().unregisterReceiver(onDownLoadSportRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single-message dialog whose OK button only dismisses it.
     */
    private void showMessageDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.center_text_dialog, null);
        TextView tv = view.findViewById(R.id.tvMessage);
        tv.setText(msg);
        builder.setView(view);
        builder.setPositiveButton(R.string.submit, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void checkNotDownLoadData() {
        // Collects the server ids of all local records as a comma list, e.g. ids 7 and 9 give
        // "7,9", or an empty string when there are none.
        StringBuilder sportIds = new StringBuilder();
        try {
            int authToken = userinfo.getUserId();
            SportRecord[] sports = dbHelper.getSportRecordByUserId(authToken);
            if (sports != null) {
                for (int i = 0; i < sports.length; i++) {
                    sportIds.append(sports[i].getServerId());
                    if (i != sports.length - 1) {
                        sportIds.append(",");
                    }
                }
            }
        } catch (Exception ex) {
            // If reading fails, whatever ids were gathered so far are still sent.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
        }

        //檢查是否有下載資料
        historyRecordAPI.getSportRecordCount(userinfo.getUserName(), userinfo.getUserPwd(), sportIds.toString(), (timeStamp, result, data) -> {
        if (result.equals("0")) {
            int downloadCount;
            Object objDownloadCount = data.get("sportCount");
            if (objDownloadCount == null) {
                downloadCount = 0;
            } else {
                // sportCount must be an Integer and sportCost a Double, or the casts throw.
                downloadCount = (int) objDownloadCount;
            }

            double estimatedWaitTime;
            Object objEstimatedTime = data.get("sportCost");
            if (objEstimatedTime == null) {
                estimatedWaitTime = 0;
            } else {
                estimatedWaitTime = (double) objEstimatedTime;
            }
            // The download prompt appears only when at least one record is waiting.
            if (downloadCount > 0) {
                getDownLoadDialog(downloadCount, Math.round(estimatedWaitTime),
                        getString(R.string.photo_spend_lots_of_time)).show();
            }
        }
    });
    }

    @SuppressLint("InflateParams")
    private AlertDialog getDownLoadDialog(int totalCount, double estimatedWaitTime, String desc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.center_titled_on_dialog, null);
        TextView tvTitleMessage = view.findViewById(R.id.tvTitle);

        // The estimate is shown as at least one second.
        if (estimatedWaitTime < 1)
            estimatedWaitTime = 1;

        // The estimate is a double, so it prints with a decimal, e.g. 3.0.
        String text = getResources().getString(R.string.confirm_download_total) + totalCount +
                getResources().getString(R.string.how_many_data_spend) + estimatedWaitTime + getResources().getString(R.string.second) + "？";
        tvTitleMessage.setText(text);

        TextView tvDesc = view.findViewById(R.id.tvLine2);
        tvDesc.setText(desc);

        String msg;
        // Only the button label is capped at 200; the download service is started without a count.
        if (totalCount > 200) {
            msg = getResources().getString(R.string.download_confirm) + "200" + getResources().getString(R.string.download_count);
        } else {
            msg = getResources().getString(R.string.download_confirm) + totalCount + getResources().getString(R.string.download_count);
        }

        builder.setView(view);
        builder.setPositiveButton(msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The connection is checked again when the user confirms.
                if (commonfun.haveInternet(SportCalendar.this)) {
                    downLoadSportRecordService();
                } else {
                    Back(getResources().getString(R.string.network_not_connect));
                }
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);

        return builder.create();
    }

    /**
     * 檢查未上傳資料筆數
     */
    private void checkNotUploadData() {
        int authToken = userinfo.getUserId();
        // The upload prompt appears only when the local database holds unsent records.
        int count = dbHelper.getNotUploadSportRecordCountByUserId(authToken);
        if (count != 0) {
            getAlertDialog(getResources().getString(R.string.upload_confirm),
                    getResources().getString(R.string.photo_spend_lots_of_time)).show();
        }
    }

    @SuppressLint("InflateParams")
    private AlertDialog getAlertDialog(String title, String desc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.center_titled_on_dialog, null);
        TextView tvTitleMessage = view.findViewById(R.id.tvTitle);
        tvTitleMessage.setText(title);
        TextView tvDesc = view.findViewById(R.id.tvLine2);
        tvDesc.setText(desc);
        builder.setView(view);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (commonfun.haveInternet(SportCalendar.this)) {
                    int authToken = userinfo.getUserId();
                    // Records found with flag "N" go to the first upload service, whose success
                    // chains into the JSON upload; with none, the JSON upload starts directly.
                    SportRecord[] datas = dbHelper.getNotUploadSportRecordByUserId(authToken, null, "N");
                    if (datas.length > 0) {
                        uploadSportRecordService(datas);
                    } else {
                        uploadJsonSportRecordService();
                    }
                } else {
                    Back(getResources().getString(R.string.network_not_connect));
                }
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);

        return builder.create();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(this, NewOrEditSportRecord.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }

    /**
     * Plain restart with no message and no checks.
     */
    private void Back() {
        Intent intent = new Intent();
        intent.setClass(this, SportCalendar.class);
        startActivity(intent);
        finish();
    }

    /**
     * Restart with NewOrEdit set, so onCreate runs the upload and download checks again.
     */
    private void BackAndCheck() {
        Intent intent = new Intent();
        intent.setClass(this, SportCalendar.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        finish();
    }

    /**
     * Restart that shows msg in a dialog on the new instance.
     */
    private void Back(String msg) {
        Intent intent = new Intent();
        intent.setClass(this, SportCalendar.class);
        intent.putExtra("upload_msg", msg);
        startActivity(intent);
        finish();
    }

}
