/*
 * Shows wristband sport, sleep and heart-rate summaries on three ViewPager pages, keeps the page
 * switch buttons and the Bluetooth status in step with them, and reacts to server results through
 * the CalneZaAPIResultCallback methods. onCreate builds every view before it creates calneZaModel
 * and calneZaA2, which the unpair, upload and callback code then uses. Concrete subclasses supply
 * how each page is filled, how the device connects and what clearing a device means. setView
 * dispatches to them using currentPageNumber, which changes only through setViewPageNumber.
 * Pairing results replace the stored wristband info before showPairedDialogAndConnect, and
 * successful unpair results stop the receive service and clear the device. callUploadAPIs pushes
 * pending records, and each service's static isUploading flag keeps it from starting twice.
 */
package tw.CalneZa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.circleprogress.DonutProgress;
import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.service.AddOriginalSleepRecordsService;
import com.zendarel.service.DeleteOriginalSleepRecordsService;
import com.zendarel.service.HeartRateRecordUploadService;
import com.zendarel.service.SleepAnalyzeRecordUploadService;
import com.zendarel.service.SportRecordJsonUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;

import tw.CalneZa.chart.Smart_band_heart_rate_chart;
import tw.CalneZa.chart.Smart_band_sleep_chart;
import tw.CalneZa.chart.Smart_band_sport_chart;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.CalneZa.gsh420.NewCalneZaGSH420;
import tw.com.lanritro.MyMainPage;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

/**
 * Abstract, so the OnPageChangeListener methods and the abstract hooks below must come from
 * concrete subclasses. Those subclasses decide how pages are filled, how the band connects and how
 * a device is cleared.
 */
@SuppressWarnings("FieldCanBeLocal")
public abstract class CalneZaBaseActivity extends MainActivity implements ViewPager.OnPageChangeListener, CalneZaAPIResultCallback {

    /**
     * Preference key that is set to true once a sport-config download returns "0". It is written
     * in onDownloadSportConfig and read by isDownloadStepTarget, which defaults to false.
     */
    public static final String PREF_SPORT_TARGET = "sport_target_downloaded";

    /**
     * Log tag used for the pending-record counts printed in callUploadAPIs.
     */
    private static final String TAG = "CalneZaBaseActivity";
    //Record's text color
    private int recordTextColor;

    /**
     * Bluetooth link button. Its background image and flicking are how updateBluetoothStatus shows
     * the connection state.
     */
    private ImageButton btnBtLink;
    private TextView bleStatusTv;
    /**
     * Device-name label. It also acts as a hidden trigger: the fifth tap sends the sleep log (see
     * initHeaderViews).
     */
    private TextView tvDisplayDevice;

    /**
     * Page switch buttons. updateSwitchButton gives exactly one of them selectDrawable and
     * selectTextColor at a time.
     */
    private Button btnSport;
    private Button btnSleep;
    private Button btnHeartRate;

    //btnSport、btnSleep、btnHeartRate's drawable
    private Drawable selectDrawable;
    private Drawable unselectDrawable;

    //btnSport、btnSleep、btnHeartRate's text color
    private int selectTextColor;
    private int unselectTextColor;

    /**
     * Holds viewSport, viewSleep and viewHeartRate at positions 0, 1 and 2, which are the ViewType
     * points.
     */
    private ViewPager mViewPager;
    private View viewSport;
    private View viewSleep;
    private View viewHeartRate;


    /******************** Sport view start ********************/
    private DonutProgress sportTargetProgress;
    private TextView sportTargetTv;
    private LinearLayout sportLayoutStep;
    private View sportDivideStep;
    private TextView sportTodayStepsTv;
    private TextView sportDistanceTv;
    private TextView sportCalorieTv;
    private TextView sportExerciseTimeTv;
    private TextView sportReachingRateTv;
    /******************** Sport view end ********************/


    /******************** Sleep view start ********************/
    private TextView sleepDateTv;
    private TextView sleepTotalTimeTv;
    private TextView deepSleepTv;
    private TextView awakeSleepTv;
    private TextView lightSleepTv;
    private TextView sleepTimeTv;
    private TextView wakeUpTimeTv;
    private TextView tvSleepHint;
    /******************** Sleep view end ********************/


    /******************** HeartRate view start ********************/
    protected TextView heartRateTimeTv;
    protected TextView heartRateTv;
    private TextView averageHeartRateTv;
    private TextView maximumHeartRateTv;
    private TextView minimumHeartRateTv;
    /******************** HeartRate view end ********************/

    private int currentPageNumber = ViewType.SPORT.getPoint();

    /**
     * Protected so subclasses share one instance. It runs the server requests, local
     * wristband-info storage and upload services that the callback methods react to.
     */
    protected CalneZaModel calneZaModel;
    /**
     * In this class it is used only to show the unpair dialog for the A2 device type.
     */
    protected CalneZaA2 calneZaA2;

    /**
     * The single processing dialog. It is built once in initProgressDialog and shown or dismissed
     * around server calls.
     */
    private ProgressDialog progressDialog;

    /**
     * Counts taps on the device-name label. The sleep log is sent when the count reaches exactly
     * 5, and the count goes back to 0 only in onAddSleepLog.
     */
    private int uploadSleepLogCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Return True if the window feature was set
        boolean requestResult = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom-title feature is requested before setContentView because Android refuses
        // window features requested after content has been added.
        setContentView(R.layout.smart_band_manager);

        // initTitleBar function implement in MainActivity
        initTitleBar(requestResult, getString(R.string.smart_band), "", true, false, true, true, false);

        //Set smart band's record text color.
        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        // The themed colour falls back to the resource colour. It must be read before initViews,
        // because the find...Views methods apply it to the record labels.
        recordTextColor = customThemeHelper.getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));

        initViews();
        initProgressDialog();

        calneZaModel = new CalneZaModel(this);
        calneZaA2 = new CalneZaA2(this);

        // On Android 9 and later the window is flagged for hardware acceleration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Back always opens the main page and finishes this screen instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        goToMain();
    }

    /**
     * Page identifiers. Each point is the ViewPager index of its page, so the viewlist order in
     * initViewPager must stay SPORT, SLEEP, HEART_RATE.
     */
    public enum ViewType {

        SPORT(0),
        SLEEP(1),
        HEART_RATE(2);

        ViewType(int point) {
            this.point = point;
        }

        private final int point;

        public int getPoint() {
            return point;
        }

    }

    /**
     * Order matters. initViewPager inflates the three page views that the find...Views calls
     * search, so those calls must follow it.
     */
    protected void initViews() {
        // initBottomTabBar function implement in MainActivity
        LinearLayout LLTabbar = (LinearLayout) findViewById(R.id.ll_tabbar);
        initBottomTabBar(LLTabbar);

        initHeaderViews();

        //Init ViewPager.
        initViewPager();

        //Find sport views.
        findSportViews();

        //Find sleep views.
        findSleepViews();

        //Find heart rate views.
        findHeartRateViews();
    }

    /**
     * Builds the header. Sport starts selected, matching the initial currentPageNumber of SPORT
     * (0), and the switch, link, unbind and hidden-tap handlers are all bound here.
     */
    private void initHeaderViews() {

        CustomThemeHelper customThemeHelper = CustomThemeHelper.getInstance();
        int skinBackgroundColorSwitcherSelected = customThemeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));

        //Set switch button group background(btnSport, btnSleep, btnHeartRate)
        View rlBottonSp = findViewById(R.id.rv_Bottonsp1);
        // The button-group background and the unbind button get the same themed outline. The
        // selected-button drawable uses the same colour with different arguments.
        rlBottonSp.setBackground(commonfun.getRectDrawable(getResources(), skinBackgroundColorSwitcherSelected, 1, 100, false));

        //Set select button drawable
        selectDrawable = commonfun.getRectDrawable(getResources(), skinBackgroundColorSwitcherSelected, 0, 100, true);

        //Set select button text color
        int skinTextColorSwitcherSelected = customThemeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        selectTextColor = skinTextColorSwitcherSelected;

        //Set unselect button drawable
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        // Unselected buttons use fixed resource colours rather than themed ones.
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        //Set btnSport parameter
        btnSport = (Button) findViewById(R.id.sportBtn);
        btnSport.setBackground(selectDrawable);
        btnSport.setTextColor(selectTextColor);
        btnSport.setVisibility(View.VISIBLE);
        btnSport.setOnClickListener(this::onClickSport);

        //Set btnSleep parameter
        btnSleep = (Button) findViewById(R.id.sleepBtn);
        btnSleep.setBackground(unselectDrawable);
        btnSleep.setTextColor(unselectTextColor);
        btnSleep.setVisibility(View.VISIBLE);
        btnSleep.setOnClickListener(this::onClickSleep);

        //Set btnHeartRate parameter
        btnHeartRate = (Button) findViewById(R.id.heartRateBtn);
        btnHeartRate.setBackground(unselectDrawable);
        btnHeartRate.setTextColor(unselectTextColor);
        btnHeartRate.setVisibility(View.VISIBLE);
        btnHeartRate.setOnClickListener(this::onClickHeartRate);

        //Set bluetooth button parameter
        btnBtLink = (ImageButton) findViewById(R.id.bt_link);
        btnBtLink.setOnClickListener(this::onCallBTLink);

        // Tapping the device name five times uploads the sleep log
        tvDisplayDevice = (TextView) findViewById(R.id.BtTexV);
        // Only the tap that brings the count to exactly 5 shows the progress dialog and sends the
        // log. Later taps keep counting without effect until onAddSleepLog sets the count back to
        // 0.
        tvDisplayDevice.setOnClickListener(view -> {
            uploadSleepLogCount++;
            if (uploadSleepLogCount == 5) {
                showProgressDialog();
                commonfun.sendSleepLog(this);
            }
        });

        //Set unbind button parameter
        Button bt_uBind = (Button) findViewById(R.id.bt_delete);
        bt_uBind.setBackground(commonfun.getRectDrawable(getResources(), skinBackgroundColorSwitcherSelected, 1, 100, false));
        // The unbind button's text uses the themed switcher colour so it matches its outline.
        bt_uBind.setTextColor(skinBackgroundColorSwitcherSelected);
        bt_uBind.setOnClickListener(this::onCallDeleteBT);

        bleStatusTv = (TextView) findViewById(R.id.textViewBleStatus);
    }

    /**
     * Pages are inflated with the pager as the parent for layout parameters but are not attached
     * (attachToRoot false). The list is handed to MyViewPagerAdapter through its getView method.
     */
    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager_smart_band);

        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            viewSport = inflater.inflate(R.layout.new_smart_band_sport, mViewPager, false);
            viewSleep = inflater.inflate(R.layout.new_smart_band_sleep, mViewPager, false);
            viewHeartRate = inflater.inflate(R.layout.new_smart_band_heart_rate, mViewPager, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<View> viewlist = new ArrayList<>();
        viewlist.add(viewSport);
        viewlist.add(viewSleep);
        viewlist.add(viewHeartRate);

        MyViewPagerAdapter adapter = new MyViewPagerAdapter();
        adapter.getView(viewlist);
        mViewPager.setAdapter(adapter);
        // Clearing old listeners first keeps this activity registered only once as the page-change
        // listener if the pager is set up again.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Only the step, distance, calorie and exercise-time values take recordTextColor. The target
     * and reaching-rate labels keep their layout colours.
     */
    private void findSportViews() {
        sportLayoutStep = viewSport.findViewById(R.id.layout_step);
        sportDivideStep = viewSport.findViewById(R.id.divide_step);
        sportTargetProgress = viewSport.findViewById(R.id.donut_progress);
        sportTodayStepsTv = viewSport.findViewById(R.id.textView_sport_today_steps);
        sportTodayStepsTv.setTextColor(recordTextColor);
        sportDistanceTv = viewSport.findViewById(R.id.textView_sport_distance);
        sportDistanceTv.setTextColor(recordTextColor);
        sportCalorieTv = viewSport.findViewById(R.id.textView_sport_calorie);
        sportCalorieTv.setTextColor(recordTextColor);
        sportExerciseTimeTv = viewSport.findViewById(R.id.textView_sport_exercise_time);
        sportExerciseTimeTv.setTextColor(recordTextColor);
        sportTargetTv = viewSport.findViewById(R.id.textView_sport_target);
        sportReachingRateTv = viewSport.findViewById(R.id.textView_sport_reaching_rate);
    }

    /**
     * Every sleep value label takes recordTextColor. The date label and the hint keep their layout
     * colours.
     */
    private void findSleepViews() {
        sleepDateTv = viewSleep.findViewById(R.id.textView_sleep_date);
        sleepTotalTimeTv = viewSleep.findViewById(R.id.textView_sleep_time);
        sleepTotalTimeTv.setTextColor(recordTextColor);
        deepSleepTv = viewSleep.findViewById(R.id.textView_deep);
        deepSleepTv.setTextColor(recordTextColor);
        awakeSleepTv = viewSleep.findViewById(R.id.textView_awake);
        awakeSleepTv.setTextColor(recordTextColor);
        lightSleepTv = viewSleep.findViewById(R.id.textView_light);
        lightSleepTv.setTextColor(recordTextColor);
        sleepTimeTv = viewSleep.findViewById(R.id.textView_sleep);
        sleepTimeTv.setTextColor(recordTextColor);
        wakeUpTimeTv = viewSleep.findViewById(R.id.textView_wake_up);
        wakeUpTimeTv.setTextColor(recordTextColor);
        tvSleepHint = viewSleep.findViewById(R.id.textView_sleep_hint);
    }

    /**
     * Every heart-rate label except heartRateTimeTv takes recordTextColor.
     */
    private void findHeartRateViews() {
        heartRateTimeTv = viewHeartRate.findViewById(R.id.textView_heart_rate_time);
        heartRateTv = viewHeartRate.findViewById(R.id.textView_heart_rate_value);
        heartRateTv.setTextColor(recordTextColor);
        averageHeartRateTv = viewHeartRate.findViewById(R.id.textView_average);
        averageHeartRateTv.setTextColor(recordTextColor);
        maximumHeartRateTv = viewHeartRate.findViewById(R.id.textView_maxmum);
        maximumHeartRateTv.setTextColor(recordTextColor);
        minimumHeartRateTv = viewHeartRate.findViewById(R.id.textView_minimum);
        minimumHeartRateTv.setTextColor(recordTextColor);
    }

    /**
     * Exactly one button gets the selected look. The same two Drawable instances are shared by all
     * three buttons, so they are swapped rather than recreated.
     */
    protected void updateSwitchButton(ViewType viewType) {
        switch (viewType) {
            case SPORT:
                btnSport.setBackground(selectDrawable);
                btnSport.setTextColor(selectTextColor);
                btnSleep.setBackground(unselectDrawable);
                btnSleep.setTextColor(unselectTextColor);
                btnHeartRate.setBackground(unselectDrawable);
                btnHeartRate.setTextColor(unselectTextColor);
                break;

            case SLEEP:
                btnSport.setBackground(unselectDrawable);
                btnSport.setTextColor(unselectTextColor);
                btnSleep.setBackground(selectDrawable);
                btnSleep.setTextColor(selectTextColor);
                btnHeartRate.setBackground(unselectDrawable);
                btnHeartRate.setTextColor(unselectTextColor);
                break;

            case HEART_RATE:
                btnSport.setBackground(unselectDrawable);
                btnSport.setTextColor(unselectTextColor);
                btnSleep.setBackground(unselectDrawable);
                btnSleep.setTextColor(unselectTextColor);
                btnHeartRate.setBackground(selectDrawable);
                btnHeartRate.setTextColor(selectTextColor);
                break;

            default:
                break;
        }
    }

    /**
     * Joins a localized prefix, the current user's not-uploaded count from dbHelper, a localized
     * suffix and the MAC address. For example, 3 pending sport records give sportRecord + "3" +
     * how_many_not_uploaded + macAddress. The default branch clears the header to an empty string.
     */
    protected void updateNotUploadCountView(ViewType viewType, String macAddress) {
        String content = "";
        switch (viewType) {
            case SPORT:
                String sportRecordCount = String.valueOf(dbHelper.getNotUploadSportRecordCountByUserId(userinfo.getUserId()));
                content = getString(R.string.sportRecord) + sportRecordCount + getString(R.string.how_many_not_uploaded) + macAddress;
                break;

            case SLEEP:
                String sleepRecordCount = String.valueOf(dbHelper.getNotUploadSleepRecordCountByUserId(userinfo.getUserId()));
                content = getString(R.string.sleepRecord) + sleepRecordCount + getString(R.string.how_many_not_uploaded) + macAddress;
                break;

            case HEART_RATE:
                String heartRateRecordCount = String.valueOf(dbHelper.getNotUploadHeartRateRecordCountByUserId(userinfo.getUserId()));
                content = getString(R.string.heart_rate_record) + heartRateRecordCount + getString(R.string.how_many_not_uploaded) + macAddress;
                break;

            default:
                break;
        }
        TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
        tvHeader.setText(content);
    }

    /**
     * A null type (no device) and GSH420 both show the not-matched text. Every other type shows
     * its own name resource.
     */
    protected void updateDeviceName(CalneZaModel.CalneZaEnum calneZaEnum) {
        if (calneZaEnum == null || calneZaEnum == CalneZaModel.CalneZaEnum.GSH420) {
            tvDisplayDevice.setText(R.string.not_match_smart_band);
        } else {
            tvDisplayDevice.setText(calneZaEnum.getNameResId());
        }
    }

    /**
     * Only moves the pager. A page change is then reported to this activity, because it is the
     * pager's OnPageChangeListener.
     */
    protected void updateViewPager(int currentItem) {
        mViewPager.setCurrentItem(currentItem);
    }

    /**
     * Dismisses any processing dialog first, since many upload and download callbacks end here. It
     * then refreshes the page recorded in currentPageNumber and falls back to the sport page for
     * an unknown number.
     */
    protected void setView() {
        dismissProgressDialog();
        int viewPageNumber = getViewPageNumber();
        if (viewPageNumber == ViewType.SPORT.getPoint()) {
            setSportView();
        } else if (viewPageNumber == ViewType.SLEEP.getPoint()) {
            setSleepView();
        } else if (viewPageNumber == ViewType.HEART_RATE.getPoint()) {
            setHeartRateView();
        } else {
            setSportView();
        }
    }

    protected abstract void setSportView();

    protected abstract void setSleepView();

    protected abstract void setHeartRateView();

    /**
     * Expects exactly seven strings: date, total, light, deep, awake, sleep time and wake-up time.
     * Any other length returns before anything is set, including the hint visibility.
     */
    protected void updateSleepView(String[] sleepRecords, boolean showHint) {
        if (sleepRecords.length != 7) {
            return;
        }
        sleepDateTv.setText(sleepRecords[0]);
        sleepTotalTimeTv.setText(sleepRecords[1]);
        lightSleepTv.setText(sleepRecords[2]);
        deepSleepTv.setText(sleepRecords[3]);
        awakeSleepTv.setText(sleepRecords[4]);
        sleepTimeTv.setText(sleepRecords[5]);
        wakeUpTimeTv.setText(sleepRecords[6]);

        tvSleepHint.setVisibility(showHint ? View.VISIBLE : View.GONE);
    }

    /**
     * Expects exactly five strings: the current value, its time, the average, the maximum and the
     * minimum. Any other length leaves the page unchanged.
     */
    protected void updateHeartRateView(String[] heartRateRecords) {
        if (heartRateRecords.length != 5) {
            return;
        }
        heartRateTv.setText(heartRateRecords[0]);
        heartRateTimeTv.setText(heartRateRecords[1]);
        averageHeartRateTv.setText(heartRateRecords[2]);
        maximumHeartRateTv.setText(heartRateRecords[3]);
        minimumHeartRateTv.setText(heartRateRecords[4]);
    }

    /**
     * Indexes 0 to 5 are read directly, so callers must pass at least six strings: target, steps,
     * distance, calorie, exercise time and reaching rate. tempStep goes straight to the donut, and
     * isQX shows or hides the step row and its divider together.
     */
    protected void updateSportView(String[] sportRecords, int tempStep, boolean isQX) {
        sportTargetTv.setText(sportRecords[0]);
        sportTodayStepsTv.setText(sportRecords[1]);
        sportDistanceTv.setText(sportRecords[2]);
        sportCalorieTv.setText(sportRecords[3]);
        sportExerciseTimeTv.setText(sportRecords[4]);
        sportReachingRateTv.setText(sportRecords[5]);
        sportTargetProgress.setProgress(tempStep);
        sportLayoutStep.setVisibility(isQX ? View.VISIBLE : View.GONE);
        sportDivideStep.setVisibility(isQX ? View.VISIBLE : View.GONE);
    }

    /**
     * isPressed picks the button image. A positive duration starts flicking with that value, while
     * zero or less stops it. The status label is updated last.
     */
    protected void updateBluetoothStatus(boolean isPressed, int duration, String status) {
        btnBtLink.setBackgroundResource(isPressed ? R.drawable.bt_button_pressed : R.drawable.bt_button);
        if (duration > 0) {
            CommonFunction.startFlick(btnBtLink, duration);
        } else {
            CommonFunction.stopFlick(btnBtLink);
        }
        updateBluetoothStatus(status);
    }

    protected void updateBluetoothStatus(String status) {
        bleStatusTv.setText(status);
    }

    /**
     * Preset states: disconnected is unpressed, still and has an empty status. Connected (below)
     * is pressed and still, and connecting is pressed and flicking with duration 1000.
     */
    protected void setDisconnectView() {
        String statusText = "";
        updateBluetoothStatus(false, 0, statusText);
    }

    protected void setConnectedView() {
        String statusText = getString(R.string.pedo_connected);
        updateBluetoothStatus(true, 0, statusText);
    }

    protected void setConnectingView() {
        String statusText = getString(R.string.search);
        updateBluetoothStatus(true, 1000, statusText);
    }

    @Override
    protected void goToChartActivity(View view) {
        // The parent handler runs first, then goToChart opens the chart for the current page and
        // finishes this screen.
        super.goToChartActivity(view);
        goToChart();
    }

    @Override
    protected abstract void goToSportSet(View view);

    public abstract void onCallBTLink(View view);

    @Override
    protected void goToShare(View view) {
        // The parent handler runs first, then a screenshot of this window is shared.
        super.goToShare(view);
        shareView();
    }

    public abstract void onCallDeleteBT(View view);

    /**
     * Each switch click fills the target page first, then moves the pager to it.
     */
    public void onClickSport(View view) {
        setSportView();
        updateViewPager(ViewType.SPORT.getPoint());
    }

    public void onClickHeartRate(View view) {
        setHeartRateView();
        updateViewPager(ViewType.HEART_RATE.getPoint());
    }

    public void onClickSleep(View view) {
        setSleepView();
        updateViewPager(ViewType.SLEEP.getPoint());
    }

    /**
     * Indeterminate is false and the dialog is not cancelable, so back cannot close it; only
     * dismissProgressDialog does.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(CalneZaBaseActivity.this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
    }

    protected void showProgressDialog() {
        // The guards make repeated show or dismiss calls harmless, which matters because several
        // callbacks dismiss the dialog whether or not it was shown.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A modal message with one submit button. The null listener means the button only closes the
     * dialog, and neither back nor outside taps close it.
     */
    protected void showMessageDialog(Context context, String message) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.center_text_dialog, null);

        TextView mMessage = dialogView.findViewById(R.id.tvMessage);
        mMessage.setText(message);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(R.string.submit, null)
                .create();

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Picks the chart activity that matches currentPageNumber, then finishes this screen so the
     * chart does not return to this instance.
     */
    protected void goToChart() {
        int viewPageNumber = getViewPageNumber();
        Intent it = new Intent();
        if (viewPageNumber == ViewType.SPORT.getPoint()) {
            it.setClass(CalneZaBaseActivity.this, Smart_band_sport_chart.class);
        } else if (viewPageNumber == ViewType.SLEEP.getPoint()) {
            it.setClass(CalneZaBaseActivity.this, Smart_band_sleep_chart.class);
        } else if (viewPageNumber == ViewType.HEART_RATE.getPoint()) {
            it.setClass(CalneZaBaseActivity.this, Smart_band_heart_rate_chart.class);
        }
        startActivity(it);
        finish();
    }

    /**
     * Replaces this screen with the GSH420 activity. Passing anim_no for enter and exit suppresses
     * the transition animation.
     */
    protected void goToGSH420() {
        Intent it = new Intent();
        it.setClass(this, NewCalneZaGSH420.class);
        startActivity(it);
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.anim_no);
    }

    /**
     * Same switch for the record activity. isOpenA2 adds the extra "OpenA2" with value "Y";
     * otherwise no extra is sent.
     */
    protected void goToGSH417(boolean isOpenA2) {
        Intent it = new Intent();
        it.setClass(this, NewCalneZaRecord.class);
        if (isOpenA2) {
            it.putExtra("OpenA2", "Y");
        }
        startActivity(it);
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.anim_no);
    }

    protected void goToMain() {
        Intent it = new Intent();
        it.setClass(CalneZaBaseActivity.this, MyMainPage.class);
        startActivity(it);
        finish();
    }

    protected void shareView() {

        // Captures the whole window through the drawing cache. The bitmap is copied with
        // createBitmap before the cache is disabled, because disabling the cache releases it.
        View v = getWindow().getDecorView().getRootView();
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        String fileNameWithoutType = "CalneZa_Record.png";
        File file = CommonFunction.saveBmpToInternal(CalneZaBaseActivity.this, bmp, fileNameWithoutType);
        // If saving returns no file, the share ends silently.
        if (file == null) {
            return;
        }

        Uri uri;
        // Below Android 6 a file URI is shared. From 6 on, a content URI is built by FileProvider
        // under the app's provider authority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(CalneZaBaseActivity.this, "tw.com.lanleto.fileprovider", file);
        }

        CommonFunction.shareCheckResult(CalneZaBaseActivity.this, uri);
    }

    /**
     * Splits minutes with integer division and remainder. For example, 135 gives 2 and 15,
     * producing "2h15m"; 45 gives "45m"; 60 gives "1h0m", since a zero minute part is still
     * printed.
     */
    protected String minutes2HourString(int minutesValue) {
        int hours = minutesValue / 60;
        int minutes = minutesValue % 60;
        if (hours == 0) {
            return minutes + "m";
        } else {
            return hours + "h" + minutes + "m";
        }
    }

    /**
     * currentPageNumber starts at SPORT (0) and changes only through setViewPageNumber. setView
     * and goToChart both read it.
     */
    protected int getViewPageNumber() {
        return currentPageNumber;
    }

    protected void setViewPageNumber(int currentPageNumber) {
        this.currentPageNumber = currentPageNumber;
    }

    /**
     * Returns whatever the status label currently shows, so it is empty after setDisconnectView.
     */
    protected String getStatusString() {
        return bleStatusTv.getText().toString();
    }

    /**
     * Starts up to four independent uploads for the current user. Original sleep records come
     * first, then heart rate, sport and analysed sleep.
     */
    protected void callUploadAPIs() {
        //Upload original sleep records.
        if (!AddOriginalSleepRecordsService.isUploading) {
            int uploadRawSlpLength = dbHelper.getA5SleepRecordTempCount(userinfo.getUserId(), 0);
            Log.d(TAG, "uploadRawSlp.length=" + uploadRawSlpLength);
            // Temporary sleep records counted with flag 0 are added first. Records counted with
            // flag 1 are deleted here only when nothing with flag 0 remains; otherwise
            // onAddOriginalSleepRecords makes the same delete check when the add reports back.
            if (uploadRawSlpLength > 0) {
                calneZaModel.addOriginalSleepRecords(this);
            } else if (!DeleteOriginalSleepRecordsService.isUploading) {
                if (dbHelper.getA5SleepRecordTempCount(userinfo.getUserId(), 1) > 0) {
                    calneZaModel.deleteOriginalSleepRecords(this);
                }
            }
        }

        //Upload heart rate record.
        HeartRateRecord[] uploadHr = dbHelper.getNotUploadHeartRateRecordByUserId(userinfo.getUserId());
        Log.d(TAG, "uploadHr.length=" + uploadHr.length);
        // Each upload starts only if its service is not already running and the queried array is
        // non-empty. The arrays are queried even while a service is busy, so their lengths still
        // reach the log.
        if (!HeartRateRecordUploadService.isUploading && uploadHr.length > 0) {
            calneZaModel.uploadHeartRateRecordService(this);
        }

        //Upload sport record.
        SportRecord[] uploadSpt = dbHelper.getNotUploadSportRecordByUserId(userinfo.getUserId(), null, "Y");
        Log.d(TAG, "uploadSpt.length=" + uploadSpt.length);
        if (!SportRecordJsonUploadService.isUploading && uploadSpt.length > 0) {
            // The sport upload receives the queried array directly. The heart-rate and sleep
            // uploads get only this activity.
            calneZaModel.uploadSportRecordService(this, uploadSpt);
        }

        //Upload sleep record.
        SleepRecord[] uploadSlp = dbHelper.getNotUploadSleepRecordByUserId(userinfo.getUserId());
        Log.d(TAG, "uploadSlp.length=" + uploadSlp.length);
        if (!SleepAnalyzeRecordUploadService.isUploading && uploadSlp.length > 0) {
            calneZaModel.uploadAnalyzeSleepRecordService(this);
        }
    }

    protected abstract void stopBleDataReceiveService();

    protected abstract void connectFromLocalDB();

    protected abstract void startBleDataReceiveService();

    /**
     * Unpairing depends on the stored device type. A2 shows the calneZaA2 confirm dialog and
     * deletes the user key. Any other type first requests external-storage access, then shows the
     * QR-code dialog and deletes the wristband info by MAC. Both confirm handlers need internet,
     * showing a toast otherwise. No known type shows the bind-device toast.
     */
    protected void unPairCalneZa(DeviceInfo deviceInfo) {
        CalneZaModel.CalneZaEnum calneZaEnum = CalneZaModel.getCalneZaTypeByDevice(deviceInfo);
        if (calneZaEnum != null) {
            if (calneZaEnum == CalneZaModel.CalneZaEnum.A2) {
                calneZaA2.showUnpairA2Dialog(this, (dialog, which) -> {
                    if (commonfun.haveInternet(this)) {
                        showProgressDialog();
                        calneZaModel.deleteUserKeyByUserA2Service(userinfo, deviceInfo);
                    } else {
                        showToastMessage(getString(R.string.network_not_connect));
                    }
                });
            } else {
                calneZaModel.requestExternalStorage(granted ->
                        calneZaModel.showSaveQRCodeDialog(this, deviceInfo, (dialog, which) -> {
                            if (commonfun.haveInternet(this)) {
                                showProgressDialog();
                                calneZaModel.deleteWristbandInfoService(userinfo, deviceInfo.getMacAddress());
                            } else {
                                showToastMessage(getString(R.string.network_not_connect));
                            }
                        }));
            }
        } else {
            showToastMessage(getString(R.string.please_bind_device));
        }
    }

    protected void showToastMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    protected abstract void clearDevice(boolean isUnpair, boolean isRetryConnection);

    /**
     * Stays false until a sport-config download has returned "0" at least once.
     */
    protected boolean isDownloadStepTarget() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(PREF_SPORT_TARGET, false);
    }

    protected abstract void showPairedDialogAndConnect(DeviceInfo deviceInfo);

    @Override
    public void onDownloadSportConfig(String returnCode, SportConfig sportConfig) {
        // On "0" a non-null config replaces the user's stored one. The downloaded flag is set even
        // when the config is null, and the page is then refreshed.
        if ("0".equals(returnCode)) {
            if (sportConfig != null) {
                dbHelper.deleteSportConfigByUserId(userinfo.getUserId());
                dbHelper.addSportConfig(sportConfig);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putBoolean(PREF_SPORT_TARGET, true).apply();
            setView();
        } else {
            String message = getString(R.string.network_not_stable);
            showToastMessage(message);
        }
        // Whatever the return code, the flow continues. With internet the user key is fetched
        // next; without it, the device info already stored is used through connectFromLocalDB.
        if (commonfun.haveInternet(this)) {
            calneZaModel.getNewUserKeyByUserService(userinfo);
        } else {
            connectFromLocalDB();
        }
    }

    @Override
    public void onGetNewUserKeyByUser(String returnCode, DeviceInfo deviceInfo) {
        // Code "2" logs the user out and stops here. "5" clears the stored wristband info, and "0"
        // clears it and stores the returned device when one is present. Any other code keeps the
        // stored info. Every path except "2" ends in connectFromLocalDB.
        if ("2".equals(returnCode)) {
            userLogoutAndShowDialog();
            return;
        }
        if ("5".equals(returnCode)) {
            calneZaModel.deleteUserWristbandInfo();
        }
        if ("0".equals(returnCode)) {
            calneZaModel.deleteUserWristbandInfo();
            if (deviceInfo != null) {
                calneZaModel.insertUserWristbandInfo(deviceInfo);
            }
        }
        connectFromLocalDB();
    }

    /**
     * Does nothing in this class; subclasses may override it.
     */
    @Override
    public void onGetOriginalSleepRecords(String returnCode) {

    }

    @Override
    public void onAddUserKeyByUser(String returnCode, DeviceInfo deviceInfo) {
        dismissProgressDialog();
        // On "0", deviceInfo must be non-null because its MAC is read, and a missing or empty MAC
        // is treated like a failure. On success the stored wristband info is replaced, then
        // showPairedDialogAndConnect gets the same device.
        if ("0".equals(returnCode)) {
            String macAddress = deviceInfo.getMacAddress();
            if (macAddress != null && macAddress.length() > 0) {
                calneZaModel.deleteUserWristbandInfo();
                calneZaModel.insertUserWristbandInfo(deviceInfo);
                showPairedDialogAndConnect(deviceInfo);
            } else {
                String message = getString(R.string.operate_failed_try_again_later);
                showToastMessage(message);
            }
        } else {
            String message = getString(R.string.operate_failed_try_again_later);
            showToastMessage(message);
        }
    }

    @Override
    public void onAddUserKeyByUserA2(String returnCode, DeviceInfo deviceInfo) {
        // Unlike the other pairing results, this one neither dismisses the progress dialog nor
        // checks the MAC. A failure also resets the Bluetooth view to disconnected.
        if ("0".equals(returnCode)) {
            calneZaModel.deleteUserWristbandInfo();
            calneZaModel.insertUserWristbandInfo(deviceInfo);
            showPairedDialogAndConnect(deviceInfo);
        } else {
            setDisconnectView();
            String message = getString(R.string.operate_failed_try_again_later);
            showToastMessage(message);
        }
    }

    @Override
    public void onAddWristbandInfo(String returnCode, String macAddress, DeviceInfo deviceInfo) {
        dismissProgressDialog();
        // deviceInfo is read before the code is checked, so it must be non-null for every code.
        // "0" with a MAC pairs as in onAddUserKeyByUser. "4" with a MAC shows the progress dialog
        // again and requests a wristband-info update.
        String device_firmware_version = deviceInfo.getFirmwareVersion();
        String device_mac = deviceInfo.getMacAddress();
        if ("0".equals(returnCode)) {
            if (device_mac != null && device_mac.length() > 0) {
                calneZaModel.deleteUserWristbandInfo();
                calneZaModel.insertUserWristbandInfo(deviceInfo);
                showPairedDialogAndConnect(deviceInfo);
            } else {
                String message = getString(R.string.operate_failed_try_again_later);
                showToastMessage(message);
            }
        } else if ("4".equals(returnCode)) {
            if (device_mac != null && device_mac.length() > 0) {
                showProgressDialog();
                calneZaModel.updateWristbandInfoService(userinfo, device_firmware_version, device_mac);
            } else {
                String message = getString(R.string.operate_failed_try_again_later);
                showToastMessage(message);
            }
        } else {
            String message = getString(R.string.operate_failed_try_again_later);
            showToastMessage(message);
        }
    }

    @Override
    public void onUpdateWristbandInfo(String messageId, String firmwareVersion, String message, DeviceInfo deviceInfo) {
        dismissProgressDialog();
        String deviceMac = deviceInfo.getMacAddress();
        // Here the success code is called messageId. On failure the server's own message is shown
        // when it is non-empty; otherwise the generic failure text is shown.
        if ("0".equals(messageId)) {
            if (deviceMac != null && deviceMac.length() > 0) {
                calneZaModel.deleteUserWristbandInfo();
                calneZaModel.insertUserWristbandInfo(deviceInfo);
                showPairedDialogAndConnect(deviceInfo);
            } else {
                String operateFail = getString(R.string.operate_failed_try_again_later);
                showToastMessage(operateFail);
            }
        } else {
            if (message != null && message.length() > 0) {
                showToastMessage(message);
            } else {
                String operateFail = getString(R.string.operate_failed_try_again_later);
                showToastMessage(operateFail);
            }
        }
    }

    @Override
    public void onDeleteWristbandInfo(String returnCode) {
        dismissProgressDialog();
        // Success is handled the same way as in onDeleteUserKeyByUserA2: disconnected view,
        // receive service stopped, then clearDevice with isUnpair true and no connection retry.
        if ("0".equals(returnCode)) {
            setDisconnectView();
            stopBleDataReceiveService();
            clearDevice(true, false);
        } else {
            String message = getString(R.string.operate_failed_try_again_later);
            showToastMessage(message);
        }
    }

    @Override
    public void onDeleteUserKeyByUserA2(String returnCode) {
        dismissProgressDialog();
        // Same success path as onDeleteWristbandInfo, so both unpair routes leave identical state.
        if ("0".equals(returnCode)) {
            setDisconnectView();
            stopBleDataReceiveService();
            clearDevice(true, false);
        } else {
            String message = getString(R.string.operate_failed_try_again_later);
            showToastMessage(message);
        }
    }

    @Override
    public void onAddOriginalSleepRecords(String returnCode) {
        // Chains the second step of the original-sleep upload. Whatever code comes back, records
        // with flag 1 are deleted if any exist and no delete is already running.
        if (!DeleteOriginalSleepRecordsService.isUploading) {
            if (dbHelper.getA5SleepRecordTempCount(userinfo.getUserId(), 1) > 0) {
                calneZaModel.deleteOriginalSleepRecords(this);
            }
        }
    }

    @Override
    public void onUploadSportRecord(String messageId) {
        // Codes "2" and "6" log the user out. Any other code refreshes the current page, which
        // also dismisses the progress dialog.
        if ("2".equals(messageId) || "6".equals(messageId)) {
            userLogoutAndShowDialog();
        } else {
            setView();
        }
    }

    @Override
    public void onUploadHeartRateRecord(String messageId) {
        // Same handling as the sport upload result: "2" or "6" logs out, and anything else
        // refreshes the page.
        if ("2".equals(messageId) || "6".equals(messageId)) {
            userLogoutAndShowDialog();
        } else {
            setView();
        }
    }

    @Override
    public void onUploadAnalyzeSleepRecord(String messageId) {
        // Only "2" logs out here; "6" counts like any other code and refreshes the page.
        if ("2".equals(messageId)) {
            userLogoutAndShowDialog();
        } else {
            setView();
        }
    }

    @Override
    public void onAddSleepLog(String returnCode) {
        // The tap counter is reset first, so the next send needs five more taps on the device name
        // whatever the result.
        uploadSleepLogCount = 0;
        dismissProgressDialog();
        String message;
        if ("0".equals(returnCode)) {
            message = getString(R.string.bug_upload_success);
        } else {
            message = getString(R.string.bug_upload_failed);
        }
        showMessageDialog(this, message);
    }


}
