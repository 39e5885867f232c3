/*
 * Shows today's steps, sleep and heart rate for a paired wristband on a three-page ViewPager, and
 * runs pairing, unpairing and Bluetooth syncing. Readings come in through the CalneZaA2 listener,
 * which caches today's totals in preferences and writes temp rows, or through four broadcast
 * receivers. uploadData copies temp rows into record tables and starts uploads. Raw sleep rows are
 * grouped into sessions and analysed on a worker thread, whose result code returns through
 * mAnalyzeHandler. Server answers reach apiResultCallback, which stores or clears the band; shared
 * state includes pairedDevice, new_point and isCalneZaA2.
 */
package tw.com.lanritro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zendarel.dao.WristbandDatabaseHelper;
import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.service.AddOriginalSleepRecordsService;
import com.zendarel.service.BleStartDataReceiveHeartRateFixService;
import com.zendarel.service.DeleteOriginalSleepRecordsService;
import com.zendarel.service.HeartRateRecordUploadService;
import com.zendarel.service.SleepAnalyzeRecordUploadService;
import com.zendarel.service.SportRecordJsonUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MyViewPagerAdapter;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyze;
import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyzeConfig;
import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyzeResult;
import com.calrovia.lssleepanalyze_ndk.LSSleepAnalyzeVersion;
import com.calrovia.lssleepanalyze_ndk.LSSleepStatusData;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.CalneZa.CalneZaA2;
import tw.CalneZa.CalneZaAPIResultCallback;
import tw.CalneZa.CalneZaModel;
import tw.CalneZa.gsh420.NewCalneZaGSH420;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.Pedometer_Object;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

/**
 * The activity is its own page-change listener. onPageSelected keeps the tab buttons and the page
 * content in step when the user swipes, and the tab click handlers reach the same path by calling
 * setCurrentItem.
 */
public class NewCalneZaRecord extends MainActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "NewCalneZaRecord";

    /**
     * Action strings for the broadcasts handled by the four receivers in registerReceivers. Each
     * filter also adds the default category, so a sender must use exactly these strings to reach
     * this screen.
     */
    public static final String BleDataReceiving = "WowGoHealth_BLE_DATA_RECEIVING";
    public static final String BleDeviceConnectStateChange = "WowGoHealth_NewCalneZaRecord_BLE_DEVICE_CONNECT_STATE_CHANGE";
    public static final String BlePedoDataReceived = "WowGoHealth_BLE_PEDO_DATA_RECEIVED";
    public static final String BleStartDataReceiveService = "WowGoHealth_BLE_START_DATA_RECEIVE_SERVICE";

    /**
     * Preference key set to true by onDownloadSportConfig when the server answers "0". onCreate
     * reads it to skip the sport-config download on later starts and go straight to the user-key
     * sync.
     */
    public static final String PREF_SPORT_TARGET = "sport_target_downloaded";
    public static final String PREF_SLEEP_START = "PREF_SLEEP_START";
    public static final String PREF_SLEEP_END = "PREF_SLEEP_END";

    /**
     * These values serve twice. They are the upload flag of raw sleep rows passed to
     * getA5SleepRecordTemp and getA5SleepRecordTempCount, and the result code that
     * analyzeA5SleepRecord sends in msg.what to mAnalyzeHandler. The rows of a closed session are
     * marked with "2", the string form of UPLOAD.
     */
    public static final int UN_UPLOAD = 0;
    public static final int NOT_ANALYSIS = 1;
    public static final int UPLOAD = 2;
    public static final int DELETE = 3;

    /**
     * Page indices. They match the order in which initViewPager adds the sport, sleep and
     * heart-rate views to the adapter list, so both must change together.
     */
    private static final int SPORT_VIEW = 0;
    private static final int SLEEP_VIEW = 1;
    private static final int HEART_RATE_VIEW = 2;

    //request code
    private static final int REQUEST_ENABLE_BT = 0;
    /**
     * Handled in onActivityResult only when the result is RESULT_CANCELED. There the
     * notification-listener state is read back into the reminder setting before setMessageReminder
     * is called.
     */
    private static final int REQUEST_FOR_NOTIFICATION_LISTENER = 3;

    //GUI
    private Button btnSport, btnSleep, btnHeartRate;
    private TextView bleStatusTv;
    private TextView tvDisplayDevice;
    private TextView tvSleepHint;

    /**
     * Built once in initHeaderViews and reused by setSportView, setSleepView and setHeartRateView.
     * Each of these paints exactly one tab with the selected pair and the other two with the
     * unselected pair.
     */
    private Drawable selectDrawable;
    private int selectTextColor;
    private Drawable unselectDrawable;
    private int unselectTextColor;
    /**
     * Read from the theme in onCreate before initViews, because findSportViews, findSleepViews and
     * findHeartRateViews apply it to the value labels while binding them.
     */
    private int recordTextColor;

    //viewpager
    private ViewPager mViewPager;
    private View viewSport;
    private LinearLayout sportLayoutStep;
    private View sportDivideStep;
    private TextView sportTodayStepsTv;
    private TextView sportDistanceTv;
    private TextView sportCalorieTv;
    private TextView sportExerciseTimeTv;
    private DonutProgress sportTargetProgress;
    private TextView sportTargetTv;
    private TextView sportReachingRateTv;

    private View viewSleep;
    private DonutProgress sleepTargetProgress;
    private TextView sleepDateTv;
    private TextView sleepTotalTimeTv;
    private TextView lightSleepTv;
    private TextView deepSleepTv;
    private TextView awakeSleepTv;
    private TextView sleepTimeTv;
    private TextView wakeUpTimeTv;

    private View viewHeartRate;
    private TextView heartRateTimeTv;
    private TextView heartRateTv;
    private TextView averageHeartRateTv;
    private TextView maximumHeartRateTv;
    private TextView minimumHeartRateTv;

    /**
     * Index of the page last handled. onPageSelected compares against it to skip redundant
     * reloads, setView uses it on resume and after syncs, and goToChartActivity uses it to pick
     * the chart screen.
     */
    private int new_point = 0;

    //DB
    private final WristbandDatabaseHelper wristbandDbHelper = new WristbandDatabaseHelper(this);

    // BLE
    private LsDeviceInfo pairedDevice = null;
    /**
     * requestPermissionNoArgs sets this and requestPermission clears it before the request goes
     * out. onPermissionResult and onGPSEnableResult read it to choose between processToLinkA2 and
     * startBleDataReceiveService.
     */
    private boolean isCalneZaA2 = false;

    //BLE service
    private ImageButton btnBtLink;
    /**
     * Makes processToLinkA2 a toggle: while an A2 search or sync runs it is true, so the next call
     * stops the link instead of starting one. onPairResult and onCancel set it back to false.
     */
    private boolean bleConnectingA2 = false;

    //sleep analyze
    private boolean inAnalyzeFlag = false;
    /**
     * Created while the activity object is constructed on the main thread, so it posts to that
     * thread's looper. It drives the once-a-second bleSyncCountRunnable.
     */
    private final Handler bleSyncCountHandler = new Handler();
    /**
     * Number shown after the synchronising text. It grows by one per pedometer broadcast and by
     * one per tick of bleSyncCountRunnable, and is reset to 0 whenever a connection or a service
     * start is reported.
     */
    private int bleSyncCount = 0;

    /**
     * Counts taps on the device name. Only the fifth tap sends the sleep log, and onAddSleepLog
     * resets the count to zero when the upload answers.
     */
    private int uploadSleepLogCount = 0;

    //permission
    private PermissionRequestHelper permissionRequestHelper;

    //CalneZa
    private CalneZaModel calneZaModel;
    private CalneZaA2 calneZaA2;
    /**
     * One dialog shared by all server actions. Each caller cancels a dialog still showing before
     * creating a new one, and the matching apiResultCallback method closes it; setView and onStop
     * also cancel it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView; whether it was granted
        // is passed on to initTitleBar.
        boolean requestWindowFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.smart_band_manager);

        // Load NDK library for sleep analyze
        try {
            // A load failure is only logged, and setup continues.
            System.loadLibrary("LSSleepAnalyze");
        } catch (UnsatisfiedLinkError ule) {
            Log.d(TAG, "Unsatisfied Link error: " + ule.toString());
        }

        // Everything below runs in one try block, so an exception at any step is reported through
        // sendErrLog and the remaining setup steps are skipped.
        try {
            initTitleBar(requestWindowFeature, getString(R.string.smart_band), "", true, false, true, true);

            CustomThemeHelper ctl = CustomThemeHelper.getInstance();
            // The theme colour must be known before initViews, which applies it while binding the
            // value labels.
            recordTextColor = ctl.getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));
            initViews();
            // This first fill runs before pairedDevice is loaded, so the firmware-dependent step
            // row is not decided yet. onResume calls setView right after onCreate and repeats the
            // fill with the device known.
            setSportView(userinfo.getUserId());

            calneZaModel = new CalneZaModel(this);

            // The listener field is initialised when the activity is constructed, so it already
            // exists when it is passed here.
            calneZaA2 = new CalneZaA2(this, onCalneZaA2Listener);

            // Must follow the creation of calneZaModel, since registerReceivers hands
            // apiResultCallback to the model as well as registering this activity's own receivers.
            registerReceivers();

            // The manager is a singleton and is initialised only once, with the application
            // context rather than this activity.
            mLsBleManager = LsBleManager.getInstance();
            if (!mLsBleManager.hasInitialized()) {
                mLsBleManager.initialize(getApplicationContext());
            }

            // The band stored in the local database. updateDeviceName shows the not-matched text
            // when its type is not recognised.
            pairedDevice = wristbandDbHelper.getUserWristbandInfo();
            updateDeviceName(calneZaModel.getCalneZaTypeByDevice(pairedDevice));

            // The helper must exist before any permission request; its results come back through
            // onPermissionResult and onGPSEnableResult.
            permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
            permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);

            // An "OpenA2" extra of "Y" goes straight to the A2 permission and link flow.
            // Otherwise, with internet, the sport targets are downloaded once and the user-key
            // sync follows, either from onDownloadSportConfig or directly here.
            if (getIntent().hasExtra("OpenA2") && getIntent().getStringExtra("OpenA2").equals("Y")) {
                requestPermissionNoArgs();
            } else if (commonfun.haveInternet(this)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean sportTargetDownloaded = preferences.getBoolean(PREF_SPORT_TARGET, false);
                if (!sportTargetDownloaded) {
                    calneZaModel.downloadSportConfigService(this);
                } else {
                    calneZaModel.getNewUserKeyByUserService(this, TAG);
                }
            } else {
                // Offline, the stored band is applied directly; for a GSH420 band this leaves the
                // screen for its own activity.
                connectFromLocalDB();
            }

            // Runs on every creation whichever branch was taken, moving temp rows into record
            // tables and starting uploads when online.
            uploadData();

            // From API 28 on, hardware acceleration is requested for this window.
            if (Build.VERSION.SDK_INT >= 28) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception ex) {
            commonfun.sendErrLog(ex, this, "NewCalneZaRecord onCreate Exception");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any A2 scan or sync stops whenever the screen leaves the foreground; onStop and
        // onDestroy repeat the call.
        calneZaA2.stopAllBLEAction();
    }

    @Override
    protected void onStop() {
        super.onStop();
        calneZaA2.stopAllBLEAction();
        // Dialogs owned by the A2 helper and by this activity are closed so none stays attached to
        // a stopped window.
        calneZaA2.dismissProgressDialog();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the wake flags that setScreenOn adds when an A2 link starts.
        releaseScreenOn();

        // The runnable reposts itself every second, so without this removal it would keep running
        // after the activity is gone.
        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);

        // Cleanup depends on the band type. A2 stops its helper, GSH420 and GSH430 get nothing
        // here, and other types stop the receive service only when the band is not connected, so a
        // connected band keeps its service after this screen closes.
        CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(pairedDevice);
        if (type != null) {
            if (type == CalneZaModel.CalneZaEnum.A2) {
                calneZaA2.stopAllBLEAction();
            } else if (type != CalneZaModel.CalneZaEnum.GSH420 && type != CalneZaModel.CalneZaEnum.GSH430) {
                // The manager is initialised if needed before it is asked for the connection state
                // of the paired MAC address.
                mLsBleManager = LsBleManager.getInstance();
                if (mLsBleManager != null) {
                    if (!mLsBleManager.hasInitialized()) {
                        mLsBleManager.initialize(getApplicationContext());
                    }
                    if (!mLsBleManager.checkDeviceConnectState(pairedDevice.getMacAddress()).equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                        stopBleDataReceiveService();
                    }
                }
            }
        }
        // Each receiver registered in onCreate is removed here.
        unregisterReceivers();
    }

    @Override
    public void onClickTitleBarButton(View view) {
    }

    @Override
    public void onBackPressed() {
        // Back always opens MyMainPage and finishes this screen, instead of returning to whatever
        // screen started it.
        Intent intent = new Intent();
        intent.setClass(NewCalneZaRecord.this, MyMainPage.class);
        NewCalneZaRecord.this.startActivity(intent);
        NewCalneZaRecord.this.finish();
    }

    private void initViews() {
        initHeaderViews();
        initViewPager();
    }

    private void initHeaderViews() {
        initBottomTabBar((LinearLayout) findViewById(R.id.ll_tabbar));

        CustomThemeHelper ctl = CustomThemeHelper.getInstance();
        int switcher_drawable_color = ctl.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        // The same themed colour is used for the switcher frame, the selected tab background and
        // the delete button, so a theme change updates all of them together.
        findViewById(R.id.rv_Bottonsp1).setBackground(commonfun.getRectDrawable(getResources(), switcher_drawable_color, 1, 100, false));
        selectDrawable = commonfun.getRectDrawable(getResources(), switcher_drawable_color, 0, 100, true);
        selectTextColor = ctl.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        // The sport tab starts selected, matching page 0, which the ViewPager shows first, and the
        // initial new_point.
        btnSport = findViewById(R.id.sportBtn);
        btnSport.setBackground(selectDrawable);
        btnSport.setTextColor(selectTextColor);
        btnSport.setVisibility(View.VISIBLE);

        btnSleep = findViewById(R.id.sleepBtn);
        btnSleep.setBackground(unselectDrawable);
        btnSleep.setTextColor(unselectTextColor);
        btnSleep.setVisibility(View.VISIBLE);

        btnHeartRate = findViewById(R.id.heartRateBtn);
        btnHeartRate.setBackground(unselectDrawable);
        btnHeartRate.setTextColor(unselectTextColor);
        btnHeartRate.setVisibility(View.VISIBLE);

        btnBtLink = (ImageButton) findViewById(R.id.bt_link);

        tvDisplayDevice = (TextView) findViewById(R.id.BtTexV);
        // Tapping the device name five times uploads the sleep log
        tvDisplayDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uploadSleepLogCount++;
                // The test is for equality, so taps after the fifth do nothing until onAddSleepLog
                // sets the count back to zero.
                if (uploadSleepLogCount == 5) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The shared dialog is replaced by one that cannot be cancelled; it stays
                    // until onAddSleepLog dismisses it.
                    progressDialog = ProgressDialog.show(NewCalneZaRecord.this, "", getString(R.string.processing), false, false);
                    commonfun.sendSleepLog(NewCalneZaRecord.this);
                }
            }
        });

        Drawable deleteBtnDrawable = commonfun.getRectDrawable(getResources(), switcher_drawable_color, 1, 100, false);
        Button btnDelete = findViewById(R.id.bt_delete);
        btnDelete.setBackground(deleteBtnDrawable);
        btnDelete.setTextColor(switcher_drawable_color);

        bleStatusTv = (TextView) findViewById(R.id.textViewBleStatus);
    }

    private void initViewPager() {
        mViewPager = findViewById(R.id.viewpager_smart_band);

        LayoutInflater inflater = LayoutInflater.from(this);
        try {
            viewSport = inflater.inflate(R.layout.new_smart_band_sport, mViewPager, false);
            viewSleep = inflater.inflate(R.layout.new_smart_band_sleep, mViewPager, false);
            viewHeartRate = inflater.inflate(R.layout.new_smart_band_heart_rate, mViewPager, false);
        } catch (Exception ex) {
            Log.i(TAG, "initViewPager error: " + ex.getMessage());
        }

        ArrayList<View> arrayList = new ArrayList<>();
        arrayList.add(viewSport);
        arrayList.add(viewSleep);
        arrayList.add(viewHeartRate);

        // The adapter receives the pages through getView. The list order fixes the page indices
        // SPORT_VIEW, SLEEP_VIEW and HEART_RATE_VIEW.
        MyViewPagerAdapter adapter = new MyViewPagerAdapter();
        adapter.getView(arrayList);
        mViewPager.setAdapter(adapter);

        // Removing existing listeners first attaches this activity once, so onPageSelected runs a
        // single time per page change.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(this);

        findSportViews();
        findSleepViews();
        findHeartRateViews();
    }

    private void findSportViews() {
        // The page views are separate inflated layouts, so their children are looked up on
        // viewSport, viewSleep and viewHeartRate rather than on the activity.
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

    private void findSleepViews() {
        sleepTargetProgress = viewSleep.findViewById(R.id.donut_progress);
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

    private void findHeartRateViews(){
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
     * The page is filled first. setCurrentItem then changes the page, and onPageSelected fills it
     * again and updates new_point; when the page is already showing, no second fill happens.
     */
    public void onClickSport(View view) {
        setSportView(userinfo.getUserId());
        mViewPager.setCurrentItem(0);
    }

    /**
     * When the sleep page is not yet showing, the resulting onPageSelected call also checks for
     * raw sleep rows awaiting analysis and starts analyzeSleepThread.
     */
    public void onClickSleep(View view) {
        setSleepView(userinfo.getUserId());
        mViewPager.setCurrentItem(1);
    }

    public void onClickHeartRate(View view){
        setHeartRateView(userinfo.getUserId());
        mViewPager.setCurrentItem(2);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Reselecting the page already handled does nothing; only a real change refreshes the
        // page.
        if (new_point != position) {
            switch (position) {
                case SPORT_VIEW:
                    setSportView(userinfo.getUserId());
                    mViewPager.setCurrentItem(SPORT_VIEW);
                    break;
                case SLEEP_VIEW:
                    setSleepView(userinfo.getUserId());
                    mViewPager.setCurrentItem(SLEEP_VIEW);
                    // Analysis runs only when the sleep page is entered and at least one raw sleep
                    // row is still flagged NOT_ANALYSIS; analyzeSleepThread ignores the call while
                    // another analysis is marked as running.
                    if (dbHelper.getA5SleepRecordTemp(userinfo.getUserId(), NOT_ANALYSIS).length > 0) {
                        analyzeSleepThread();
                    }
                    break;
                case HEART_RATE_VIEW:
                    setHeartRateView(userinfo.getUserId());
                    mViewPager.setCurrentItem(HEART_RATE_VIEW);
                    break;
                default:
                    break;
            }
        }

        // Updated after the switch so the comparison above sees the previous page.
        new_point = position;
    }

    private void setView() {
        // A progress dialog still showing is cancelled first. setView runs on resume, after
        // analysis, after sync broadcasts and after uploads, so any of these closes a pending
        // dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        // An unexpected index falls back to the sport page.
        switch (new_point) {
            case SPORT_VIEW:
                setSportView(userinfo.getUserId());
                break;
            case SLEEP_VIEW:
                setSleepView(userinfo.getUserId());
                break;
            case HEART_RATE_VIEW:
                setHeartRateView(userinfo.getUserId());
                break;
            default:
                setSportView(userinfo.getUserId());
                break;
        }
    }

    public void setSportView(int userId) {
        Log.d(TAG, "setSportView");
        btnSport.setBackground(selectDrawable);
        btnSport.setTextColor(selectTextColor);
        btnSleep.setBackground(unselectDrawable);
        btnSleep.setTextColor(unselectTextColor);
        btnHeartRate.setBackground(unselectDrawable);
        btnHeartRate.setTextColor(unselectTextColor);

        // Firmware whose version text contains "T0" gets the step row and its divider hidden. With
        // no device or no firmware version, the visibility is left as it was.
        if (pairedDevice != null && pairedDevice.getFirmwareVersion() != null) {
            if (pairedDevice.getFirmwareVersion().contains("T0")) {
                sportLayoutStep.setVisibility(View.GONE);
                sportDivideStep.setVisibility(View.GONE);
            } else {
                sportLayoutStep.setVisibility(View.VISIBLE);
                sportDivideStep.setVisibility(View.VISIBLE);
            }
        }
        // All fields are reset to zero first, so values from an earlier fill do not remain when no
        // data is found below.
        sportTargetProgress.setProgress(0);

        String steps = "0";
        sportTodayStepsTv.setText(steps);
        sportDistanceTv.setText("0");
        sportCalorieTv.setText("0");
        sportExerciseTimeTv.setText("0");

        @SuppressLint("StringFormatInvalid") String reachingRateString = getResources().getString(R.string.reaching_rate) + ":" + "0%";
        sportReachingRateTv.setText(reachingRateString);

        int targetFootSteps = 0;
        // A null result means no target: the label shows the no-setting text and targetFootSteps
        // stays 0. Otherwise the first element's target is used, so a non-null result is expected
        // to hold at least one element.
        SportConfig[] getSportConfig = dbHelper.getAutoSportConfigData(userId);
        if (getSportConfig == null) {
            @SuppressLint("StringFormatInvalid") String targetFootStepsString = getResources().getString(R.string.target);
            targetFootStepsString += ":" + getResources().getString(R.string.no_setting);
            sportTargetTv.setText(targetFootStepsString);
        } else {
            targetFootSteps = getSportConfig[0].getTargetFootSteps();

            @SuppressLint("StringFormatInvalid") String targetFootStepsString = getResources().getString(R.string.target);
            targetFootStepsString += ":" + targetFootSteps + getResources().getString(R.string.step);
            sportTargetTv.setText(targetFootStepsString);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Cached live totals are used only when the first ten characters of the stored date equal
        // today's yyyy/MM/dd. Otherwise all four stay empty and the database row is shown.
        String temp_date = settings.getString("STEPS_DATE", "");
        String steps_temp = "";
        String exercise_time_temp = "";
        String calories_temp = "";
        String distance_temp = "";

        // Both sides use Locale.US digits, so the comparison with the stored date does not depend
        // on the device locale.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = new Date();
        String todayDateString = dateFormat.format(date);
        if (temp_date != null && !temp_date.equals("") && temp_date.substring(0, 10).equals(todayDateString)) {
            steps_temp = settings.getString("Steps_temp", "");
            exercise_time_temp = settings.getString("ExerciseTime_temp", "");
            calories_temp = settings.getString("Calories_temp", "");
            distance_temp = settings.getString("Distance_temp", "");
        }

        Log.d(TAG, "steps = " + steps_temp + ", exerciseTime = " + exercise_time_temp + ", calories = " + calories_temp + ", distance = " + distance_temp);

        // Today's date is the part of GetDateTimeUtil's date-time before the first space.
        String currentDateTime = GetDateTimeUtil.getDateTime();
        String currentDate = currentDateTime.split(" ")[0];
        SportRecord[] getAutoSpt = dbHelper.getAutoSportDataByDate(userId, currentDate.substring(0, 10));

        double targetRate;
        if (getAutoSpt.length != 0) {
            Log.d(TAG, "getAutoSpt.length > 0");
            // The last row returned for today is taken as the current total.
            SportRecord spt = getAutoSpt[getAutoSpt.length - 1];

            if (getSportConfig == null) {
                targetRate = 0;
                Log.i(TAG, "No Sport Config Data");
            } else {
                targetRate = 0;
                // Cached steps win over the database row. Example: cached "4500" against a target
                // of 6000 gives 4500 / 6000 * 100 = 75.0, shown as "75.0%" with the donut at 75;
                // 9000 steps give 150, capped at 100. With a target of 0 the rate stays 0.
                if (targetFootSteps != 0) {
                    if (steps_temp == null || steps_temp.equals("")) {
                        targetRate = (double) spt.getfootsteps() / (double) targetFootSteps * 100;
                    } else {
                        targetRate = (double) Integer.parseInt(steps_temp) / (double) targetFootSteps * 100;
                    }
                }
                if (targetRate > 100) {
                    targetRate = 100;
                }
                Log.i(TAG, "TargetRate = " + targetRate);
            }

            sportTargetProgress.setProgress((int) targetRate);
            if (steps_temp != null && !steps_temp.equals("")) {
                sportTodayStepsTv.setText(steps_temp);
            } else {
                sportTodayStepsTv.setText(String.valueOf(spt.getfootsteps()));
            }
            if (distance_temp != null && !distance_temp.equals("")) {
                // "%.0f" with Locale.US rounds to a whole number, so "1234.6" becomes "1235". A
                // value that is not a number makes Float.valueOf throw.
                @SuppressLint("DefaultLocale") String tempDistance = String.format(Locale.US, "%.0f", Float.valueOf(distance_temp));
                sportDistanceTv.setText(tempDistance);
            } else {
                @SuppressLint("DefaultLocale") String tempDistance = String.format(Locale.US, "%.0f", Float.valueOf(spt.getdistance()));
                sportDistanceTv.setText(tempDistance);
            }
            if (calories_temp != null && !calories_temp.equals("")) {
                sportCalorieTv.setText(calories_temp);
            } else {
                // The database calorie is truncated by the int cast, so 152.9 shows as 152, while
                // a cached value is shown as stored.
                sportCalorieTv.setText(String.valueOf((int) spt.getCalorie()));
            }
            if (exercise_time_temp != null && !exercise_time_temp.equals("")) {
                sportExerciseTimeTv.setText(exercise_time_temp);
            } else {
                sportExerciseTimeTv.setText(String.valueOf(spt.getRunMinutes()));
            }
            @SuppressLint("StringFormatInvalid") String reachingRate = getResources().getString(R.string.reaching_rate) + ":" + String.format(Locale.US, "%.1f", targetRate) + "%";
            sportReachingRateTv.setText(reachingRate);
        } else {
            Log.d(TAG, "getAutoSpt.length = 0");

            targetRate = 0;
            if (getSportConfig != null) {
                if (targetFootSteps != 0) {
                    if (steps_temp != null && !steps_temp.equals("")) {
                        targetRate = (double) Integer.parseInt(steps_temp) / (double) targetFootSteps * 100;
                    }
                }
                if (targetRate > 100) {
                    targetRate = 100;
                }
            }

            sportTargetProgress.setProgress((int) targetRate);

            if (steps_temp != null && !steps_temp.equals("")) {
                sportTodayStepsTv.setText(steps_temp);
            }
            if (distance_temp != null && !distance_temp.equals("")) {
                @SuppressLint("DefaultLocale") String tempDistance = String.format(Locale.US, "%.0f", Float.valueOf(distance_temp));
                sportDistanceTv.setText(tempDistance);
            }
            if (calories_temp != null && !calories_temp.equals("")) {
                sportCalorieTv.setText(calories_temp);
            }
            if (exercise_time_temp != null && !exercise_time_temp.equals("")) {
                sportExerciseTimeTv.setText(exercise_time_temp);
            }
            @SuppressLint("StringFormatInvalid") String reachingRate = getResources().getString(R.string.reaching_rate) + ":" + String.format(Locale.US, "%.1f", targetRate) + "%";
            sportReachingRateTv.setText(reachingRate);
        }

        // The header line shows how many sport rows of this user are still waiting for upload.
        int sportRecordCount = dbHelper.getNotUploadSportRecordCountByUserId(userinfo.getUserId());
        TextView tvHeader = findViewById(R.id.tvHeader);
        String result = getResources().getString(R.string.sportRecord) + sportRecordCount + getResources().getString(R.string.how_many_not_uploaded);
        tvHeader.setText(result);
    }

    @SuppressLint("SetTextI18n")
    private void setSleepView(int userId) {
        Log.d(TAG, "setSleepView");
        btnSport.setBackground(unselectDrawable);
        btnSport.setTextColor(unselectTextColor);
        btnSleep.setBackground(selectDrawable);
        btnSleep.setTextColor(selectTextColor);
        btnHeartRate.setBackground(unselectDrawable);
        btnHeartRate.setTextColor(unselectTextColor);

        sleepTargetProgress.setProgress(0);

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String todayDateString = dateFormat.format(new Date());
        // The first returned record is treated as the one to show, and only if its end date is
        // today.
        SleepRecord[] getSleepRecord = dbHelper.getSleepDataInTimeIntervalByUserId(userId, "", "", "", true);
        if (getSleepRecord.length != 0) {
            SleepRecord record = getSleepRecord[0];
            String sleepDate = record.getSleepEndTime().split(" ")[0];

            if (todayDateString.equals(sleepDate)) {
                sleepDateTv.setText(sleepDate);
                // The total counts light plus deep minutes, awake excluded. Example: 250 light and
                // 95 deep give 345 minutes, shown as "5h45m".
                sleepTotalTimeTv.setText(minutes2HourString(record.getLightMinutes() + record.getDeepMinutes()));
                lightSleepTv.setText(minutes2HourString(record.getLightMinutes()));
                deepSleepTv.setText(minutes2HourString(record.getDeepMinutes()));
                awakeSleepTv.setText(minutes2HourString(record.getAwakeMinutes()));

                // The time after the space is cut to hours and minutes, so a time part "07:15:30"
                // shows "07:15". Both times need the date, a space, then colon-separated parts.
                String sleepTime = record.getSleepStartTime().split(" ")[1].split(":")[0] + ":" + record.getSleepStartTime().split(" ")[1].split(":")[1];
                sleepTimeTv.setText(sleepTime);
                String wakeUpTime = record.getSleepEndTime().split(" ")[1].split(":")[0] + ":" + record.getSleepEndTime().split(" ")[1].split(":")[1];
                wakeUpTimeTv.setText(wakeUpTime);

                tvSleepHint.setVisibility(View.GONE);
            } else {
                // Empty state: today's date, the empty-data text and placeholder durations and
                // times.
                sleepDateTv.setText(todayDateString);
                sleepTotalTimeTv.setText(R.string.data_empty);
                lightSleepTv.setText("-h-m");
                deepSleepTv.setText("-h-m");
                awakeSleepTv.setText("-h-m");
                sleepTimeTv.setText("--:--");
                wakeUpTimeTv.setText("--:--");

                // The hint is decided from the status label's text. It appears only when the label
                // reads the connected string and a band is paired.
                if (bleStatusTv.getText().toString().equals(getString(R.string.pedo_connected))) {
                    tvSleepHint.setVisibility(pairedDevice == null ? View.GONE : View.VISIBLE);
                } else {
                    tvSleepHint.setVisibility(View.GONE);
                }
            }
        } else {
            sleepDateTv.setText(todayDateString);
            sleepTotalTimeTv.setText(R.string.data_empty);
            lightSleepTv.setText("-h-m");
            deepSleepTv.setText("-h-m");
            awakeSleepTv.setText("-h-m");
            sleepTimeTv.setText("--:--");
            wakeUpTimeTv.setText("--:--");

            if (bleStatusTv.getText().toString().equals(getString(R.string.pedo_connected))) {
                tvSleepHint.setVisibility(pairedDevice == null ? View.GONE : View.VISIBLE);
            } else {
                tvSleepHint.setVisibility(View.GONE);
            }
        }

        // The header switches to the count of sleep records not yet uploaded.
        int sleepRecordCount = dbHelper.getNotUploadSleepRecordCountByUserId(userinfo.getUserId());
        TextView tvHeader = findViewById(R.id.tvHeader);
        String result = getResources().getString(R.string.sleepRecord) + sleepRecordCount + getResources().getString(R.string.how_many_not_uploaded);
        tvHeader.setText(result);
    }

    @SuppressLint("SetTextI18n")
    private void setHeartRateView(int userId){
        Log.d(TAG, "setHeartRateView");
        btnSport.setBackground(unselectDrawable);
        btnSport.setTextColor(unselectTextColor);
        btnSleep.setBackground(unselectDrawable);
        btnSleep.setTextColor(unselectTextColor);
        btnHeartRate.setBackground(selectDrawable);
        btnHeartRate.setTextColor(selectTextColor);

        //更新歷史資料筆數
        int heartRateRecordCount = dbHelper.getNotUploadHeartRateRecordCountByUserId(userinfo.getUserId());
        TextView tvHeader = findViewById(R.id.tvHeader);
        String result = getResources().getString(R.string.heart_rate_record) + heartRateRecordCount + getResources().getString(R.string.how_many_not_uploaded);
        tvHeader.setText(result);

        //取得今日心率資料
        String currentDateTime = GetDateTimeUtil.getDateTime();
        String currentDate = currentDateTime.split(" ")[0];
        HeartRateRecord[] getHeartRateRecord = dbHelper.getHeartRateDataInTimeIntervalByUserId(userId, currentDate, currentDate);

        //計算平均
        if (getHeartRateRecord.length > 0) {
            // Only the first returned record is used. Its values are comma separated and each must
            // parse as an integer; entries of 0 and -1 are skipped as not measured.
            String[] heartRateValueArray = getHeartRateRecord[0].getHeartRateValueArray().split(",");
            int heartRateCount = 0;
            int heartRateTotal = 0;
            int heartRate = -1;
            int hrMax = 0;
            int hrMin = 0;
            int index = 0;

            // After the loop, heartRate holds the last valid value and index its position, since
            // both branches set index to i. Example: "0,72,-1,80,65,0" has valid 72, 80 and 65,
            // giving last 65 at index 4, max 80, min 65 and average 217/3 = 72.33 shown as 72.
            // indexToTime receives the position counted from one, so 4 is passed as 5.
            for(int i = 0; i < heartRateValueArray.length; i++){
                if(Integer.parseInt(heartRateValueArray[i]) != 0 && Integer.parseInt(heartRateValueArray[i]) != -1){
                    heartRate = Integer.parseInt(heartRateValueArray[i]);
                    heartRateCount++;
                    heartRateTotal = heartRateTotal + Integer.parseInt(heartRateValueArray[i]);
                    if(heartRateCount == 1){
                        hrMax = Integer.parseInt(heartRateValueArray[i]);
                        hrMin = Integer.parseInt(heartRateValueArray[i]);
                        index = i;
                    }else{
                        if(Integer.parseInt(heartRateValueArray[i]) > hrMax){
                            hrMax = Integer.parseInt(heartRateValueArray[i]);
                        }
                        if(Integer.parseInt(heartRateValueArray[i]) < hrMin){
                            hrMin = Integer.parseInt(heartRateValueArray[i]);
                            index = i;
                        }else{
                            index = i;
                        }
                    }
                }
            }

            // heartRate stays -1 only if no entry was valid; the page then shows the empty state.
            if(heartRate == -1){
                //沒有量測值
                heartRateTv.setText(R.string.data_empty);
                heartRateTimeTv.setText("");
                averageHeartRateTv.setText("-");
                maximumHeartRateTv.setText("-");
                minimumHeartRateTv.setText("-");
            }else {
                //心率
                heartRateTv.setText(String.valueOf(heartRate));

                //心率時間
                String timeStr = CommonFunction.indexToTime(index + 1);
                heartRateTimeTv.setText(timeStr);

                //平均
                float avg = (float) heartRateTotal / heartRateCount;
                averageHeartRateTv.setText(String.valueOf(Math.round(avg)));

                //最大
                maximumHeartRateTv.setText(String.valueOf(hrMax));

                //最小
                minimumHeartRateTv.setText(String.valueOf(hrMin));

                //暫存資料，若有則強制更新
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // A cached live reading replaces the last stored value and its time unless it is
                // empty, "0" or "-1". The A2 listener blanks both keys each time it receives
                // pedometer data.
                String temp_heart_rate = settings.getString("HeartRate_temp", "");
                String temp_heart_rate_time = settings.getString("HeartRateTime_temp", "");
                if(temp_heart_rate != null && !temp_heart_rate.equals("")
                        && !temp_heart_rate.equals("0") && !temp_heart_rate.equals("-1")) {
                    heartRateTv.setText(temp_heart_rate);
                    heartRateTimeTv.setText(temp_heart_rate_time);
                }
            }
        } else {
            // Without a record for today, the statistics show "-" and only a cached live reading
            // can fill the current value.
            averageHeartRateTv.setText("-");
            maximumHeartRateTv.setText("-");
            minimumHeartRateTv.setText("-");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String temp_heart_rate = settings.getString("HeartRate_temp", "");
            String temp_heart_rate_time = settings.getString("HeartRateTime_temp", "");
            if(temp_heart_rate != null && !temp_heart_rate.equals("")
                    && !temp_heart_rate.equals("0") && !temp_heart_rate.equals("-1")) {
                heartRateTv.setText(temp_heart_rate);
                heartRateTimeTv.setText(temp_heart_rate_time);
            } else {
                heartRateTv.setText(R.string.data_empty);
                heartRateTimeTv.setText("");
            }
        }
    }

    /**
     * An unrecognised or missing band shows the not-matched text; otherwise the type supplies its
     * display name resource.
     */
    private void updateDeviceName(CalneZaModel.CalneZaEnum type) {
        if (type != null) {
            tvDisplayDevice.setText(type.getNameResId());
        } else {
            tvDisplayDevice.setText(R.string.not_match_smart_band);
        }
    }

    @Override
    public void goToShare(View view) {
        // The whole window is captured through the drawing cache, and the bitmap is created before
        // the cache is switched off again.
        final View rootView = this.getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        String file_name = "CalneZa_Record.png";
        File file = CommonFunction.saveBmpToInternal(this, bitmap, file_name);
        // When saving the image fails, sharing is silently skipped.
        if (file == null) return;

        Uri fileURI;
        // Below API 23 a plain file URI is shared; from 23 on a content URI is built through
        // FileProvider with this authority.
        if (Build.VERSION.SDK_INT < 23) {
            fileURI = Uri.fromFile(file);
        } else {
            fileURI = FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", file);
        }
        CommonFunction.shareCheckResult(this, fileURI);
    }

    @Override
    public void goToChartActivity(View view) {
        Intent intent = new Intent();
        // The chart opened follows the visible page, and this screen finishes afterwards.
        if (new_point == SPORT_VIEW) {
            intent.setClass(this, Smart_band_sport_chart.class);
        } else if (new_point == SLEEP_VIEW) {
            intent.setClass(this, Smart_band_sleep_chart.class);
        } else if (new_point == HEART_RATE_VIEW) {
            intent.setClass(this, Smart_band_heart_rate_chart.class);
        }
        NewCalneZaRecord.this.startActivity(intent);
        NewCalneZaRecord.this.finish();
    }

    @Override
    public void goToSportSet(View view) {
        // The sport settings screen needs a paired band that LsBleManager reports as connected.
        // Both failing cases show the same toast.
        if (pairedDevice != null) {
            if (mLsBleManager.checkDeviceConnectState(pairedDevice.getMacAddress()).equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                Intent intent = new Intent();
                intent.setClass(this, SportSet.class);
                NewCalneZaRecord.this.startActivity(intent);
            } else {
                Toast.makeText(this, R.string.need_connect_pedo_first, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.need_connect_pedo_first, Toast.LENGTH_SHORT).show();
        }
    }

    public void onCallBTLink(View view) {
        if (pairedDevice == null) {
            Toast.makeText(this, R.string.please_bind_device, Toast.LENGTH_SHORT).show();
        } else {
            // A2 firmware starts the A2 permission and link flow. The B6 and M2 types toggle the
            // receive service, and other types do nothing. getFirmwareVersion must not be null
            // here.
            if (pairedDevice.getFirmwareVersion().contains(CalneZaModel.CalneZaEnum.A2.getFirmware())) {
                requestPermissionNoArgs();
            } else if (pairedDevice.getFirmwareVersion().contains(CalneZaModel.CalneZaEnum.B6_A853.getFirmware())
                    || pairedDevice.getFirmwareVersion().contains(CalneZaModel.CalneZaEnum.B6_A856.getFirmware())
                    || pairedDevice.getFirmwareVersion().contains(CalneZaModel.CalneZaEnum.B6_A883.getFirmware())
                    || pairedDevice.getFirmwareVersion().contains(CalneZaModel.CalneZaEnum.B6_A882.getFirmware())
                    || pairedDevice.getFirmwareVersion().contains(CalneZaModel.CalneZaEnum.M2.getFirmware())) {
                // The status label doubles as the service state. Empty means stopped, so the
                // service starts; any text such as searching, connected or synchronising means
                // running, so it is stopped and the link button reset.
                if (bleStatusTv.getText().toString().equals("")) {
                    startBleDataReceiveService();
                } else {
                    CommonFunction.stopFlick(btnBtLink);
                    btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);
                    stopBleDataReceiveService();
                }
            }
        }
    }

    public void onCalldeleteBT(View view) {
        // The dialog can unpair, pair by serial number or pair from a scanned response. Each path
        // leads to a server call whose answer arrives in apiResultCallback.
        calneZaModel.showPairSelectDialog(this, new CalneZaModel.OnPairSelectListener() {
            @Override
            public void onUnpair() {
                unPairCalneZa();
            }

            @Override
            public void onSerialNumberPair(String serialNumber) {
                if (commonfun.haveInternet(NewCalneZaRecord.this)) {
                    if (pairedDevice != null) {
                        // The old band is removed locally before the new serial number is sent, so
                        // a failing server call leaves no band paired.
                        deleteBleConnect();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    // The dialog cannot be cancelled by the user; onAddUserKeyByUser closes it.
                    progressDialog = ProgressDialog.show(NewCalneZaRecord.this, "", getString(R.string.processing), true, false);
                    calneZaModel.addUserKeyByUserService(NewCalneZaRecord.this, serialNumber);
                } else {
                    Toast.makeText(NewCalneZaRecord.this, R.string.network_not_connect, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPairResponse(String type, String serialNumber) {
                // An A2 response removes any current band and starts the A2 link flow. The server
                // registration then happens from onPairResult rather than here.
                if (type.equals(CalneZaModel.CalneZaEnum.A2.getFirmware())) {
                    if (pairedDevice != null) {
                        deleteBleConnect();
                    }
                    requestPermissionNoArgs();
                } else {
                    if (commonfun.haveInternet(NewCalneZaRecord.this)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        progressDialog = ProgressDialog.show(NewCalneZaRecord.this, "", getString(R.string.processing), true, false);
                        // The serial number is upper-cased before sending; onAddWristbandInfo
                        // closes the dialog and handles the answer.
                        calneZaModel.addWristbandInfoService(NewCalneZaRecord.this, type, serialNumber.toUpperCase());
                    } else {
                        Toast.makeText(NewCalneZaRecord.this, R.string.network_not_connect, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Permission set for bands that use the receive service. It adds phone state, contacts and SMS
     * to the Bluetooth and location permissions. It also clears isCalneZaA2, so a granted result
     * starts the receive service.
     */
    private void requestPermission() {
        isCalneZaA2 = false;

        String[] permissionArray;

        // From Android 12 (API level S) the Bluetooth scan and connect runtime permissions are
        // requested as well; earlier versions rely on the location pair for scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionArray = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS};
        } else {
            permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS};
        }
        // The helper is given the array before requestPermissions, and the outcome is delivered to
        // onPermissionResult.
        permissionRequestHelper.setPermissionArray(permissionArray);
        permissionRequestHelper.requestPermissions();
    }

    /**
     * Bluetooth and location only. Sets isCalneZaA2 so a granted result runs processToLinkA2.
     */
    private void requestPermissionNoArgs() {
        isCalneZaA2 = true;

        String[] permissionArray;

        // Same version split as requestPermission, without the phone, contacts and SMS
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionArray = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        permissionRequestHelper.setPermissionArray(permissionArray);
        permissionRequestHelper.requestPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK and RESULT_CANCELED are handled. A refused Bluetooth enable request leads
        // to no action, so the user has to tap the link button again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // After Bluetooth is switched on, a known non-A2 band restarts the receive service
                // through the permission flow, which calls startBleDataReceiveService when
                // granted. An A2 band gets no automatic retry here.
                case REQUEST_ENABLE_BT:
                    CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(pairedDevice);
                    if (type != null && type != CalneZaModel.CalneZaEnum.A2) {
                        stopBleDataReceiveService();
                        requestPermission();
                    }
                // Cases fall through into an empty default, so other request codes cause nothing.
                default:
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch(requestCode) {
                case REQUEST_FOR_NOTIFICATION_LISTENER:
                    // After the system screen returns, the reminder setting is overwritten with
                    // the listener's real state, and setMessageReminder is called with the
                    // manager.
                    if (commonfun.notificationListenerIsOpen(this)) {
                        dbHelper.updateMessageReminderSetting(1);
                    } else {
                        dbHelper.updateMessageReminderSetting(0);
                    }
                    CommonFunction.setMessageReminder(NewCalneZaRecord.this, mLsBleManager);
                default:
            }
        }
    }

    private void saveHRMSmartWristband(final LsDeviceInfo deviceInfo, boolean showDialog) {
        // The display name is updated even for an unrecognised band; pairedDevice is then left
        // untouched.
        CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(deviceInfo);
        updateDeviceName(type);
        if (type == null) {
            return;
        }

        pairedDevice = deviceInfo;

        // The paired dialog's button opens the GSH420 screen only when the firmware version names
        // GSH420.
        if (showDialog) {
            calneZaModel.showPairedDialog(this, type, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deviceInfo.getFirmwareVersion().contains(CalneZaModel.CalneZaEnum.GSH420.getFirmware())) {
                        goToGSH420Activity();
                    }
                }
            });
        }

        // A2 and GSH420 only reset the status and link button. B6 and M2 bands show connected when
        // LsBleManager already reports it; otherwise the service is stopped and restarted through
        // the permission flow. Types not listed, such as GSH430, change nothing.
        switch (type) {
            case A2:
                bleStatusTv.setText("");
                btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);
                break;
            case GSH420:
                bleStatusTv.setText("");
                btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);
                break;
            case B6_A853:
            case B6_A856:
            case B6_A883:
            case B6_A882:
            case M2:
                // The state is read from LsBleManager by MAC address, so a band already connected
                // keeps its running service.
                DeviceConnectState deviceConnectState = mLsBleManager.checkDeviceConnectState(deviceInfo.getMacAddress());
                if (deviceConnectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                    bleSyncCount = 0;
                    bleStatusTv.setText(R.string.pedo_connected);
                    btnBtLink.setBackgroundResource(R.drawable.bt_button);
                } else {
                    stopBleDataReceiveService();
                    requestPermission();
                }
                break;
            default:
                break;
        }
    }

    private void connectFromLocalDB() {
        // Used when the server cannot be reached or answers with an unexpected code. It works from
        // the band stored locally.
        LsDeviceInfo deviceInfo = wristbandDbHelper.getUserWristbandInfo();
        CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(deviceInfo);
        updateDeviceName(type);
        if (type == null) {
            return;
        }

        pairedDevice = deviceInfo;

        switch (type) {
            case A2:
                bleStatusTv.setText("");
                btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);
                break;
            case GSH420:
                // Unlike saveHRMSmartWristband, a GSH420 band leaves this screen at once for its
                // own activity.
                goToGSH420Activity();
                break;
            case B6_A853:
            case B6_A856:
            case B6_A882:
            case B6_A883:
            case M2:
                DeviceConnectState deviceConnectState = mLsBleManager.checkDeviceConnectState(deviceInfo.getMacAddress());
                if (deviceConnectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                    bleSyncCount = 0;
                    bleStatusTv.setText(R.string.pedo_connected);
                    btnBtLink.setBackgroundResource(R.drawable.bt_button);
                } else {
                    stopBleDataReceiveService();
                    requestPermission();
                }
                break;
            default:
                break;
        }
    }

    public void deleteBleConnect() {
        // Same steps as onDeleteWristbandInfo: the call-reminder and alarm-clock table methods run
        // on the writable database, the receive service is stopped and the local band is cleared.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        dbHelper.createCallReminderTableV17(db);
        dbHelper.createAlarmClockTableV17(db);
        stopBleDataReceiveService();
        clearDevice();
    }

    public void clearDevice() {
        // Resets the link button, status and device name, removes the stored band, empties the
        // GSH420_SET preferences, blanks the cached live readings and deletes the raw sleep and
        // sleep-result temp tables. pairedDevice becomes null.
        CommonFunction.stopFlick(btnBtLink);
        btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);
        bleStatusTv.setText("");
        wristbandDbHelper.deleteUserWristbandDevice();
        tvDisplayDevice.setText(getResources().getString(R.string.not_match_smart_band));
        pairedDevice = null;

        SharedPreferences settings1 = this.getSharedPreferences("GSH420_SET", MODE_PRIVATE);
        settings1.edit().clear().apply();

        SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(this);
        // Blanking the cached readings makes setSportView and setHeartRateView fall back to the
        // database values.
        settings2.edit().putString("Steps_temp", "")
                .putString("ExerciseTime_temp", "")
                .putString("Calories_temp", "")
                .putString("Distance_temp", "")
                .putString("HeartRate_temp", "")
                .putString("HeartRateTime_temp", "").apply();

        dbHelper.deleteA5SleepTempTable();
        dbHelper.deleteSleepResultRecordTempTable();
    }

    public void startBleDataReceiveService() {
        // With Bluetooth off, the system enable dialog is shown instead, and its result returns to
        // onActivityResult under REQUEST_ENABLE_BT.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if (pairedDevice != null) {
                // Without a paired band nothing starts. The status becomes the searching text, and
                // the link button flickers every 1000 ms until the start or connected broadcast
                // stops it.
                bleStatusTv.setText(R.string.search);
                btnBtLink.setBackgroundResource(R.drawable.bt_button);
                CommonFunction.startFlick(btnBtLink, 1000);

                // The service gets the MAC address and firmware version, with the hardware version
                // under the "Type" key.
                Intent intent = new Intent(NewCalneZaRecord.this, BleStartDataReceiveHeartRateFixService.class);
                intent.putExtra("MacAddress", pairedDevice.getMacAddress());
                intent.putExtra("FirmwareVersion", pairedDevice.getFirmwareVersion());
                intent.putExtra("Type", pairedDevice.getHardwareVersion());
                startService(intent);
            }
        } else {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    public void stopBleDataReceiveService() {
        // Clearing the status label matters, because onCallBTLink reads an empty label as a
        // stopped service. The ticker is removed and the manager's measure device and data
        // receiving are stopped before the service itself; a failure in stopService is only
        // printed.
        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
        bleStatusTv.setText("");
        mLsBleManager.setMeasureDevice(null);
        mLsBleManager.stopDataReceiveService();
        try {
            stopService(new Intent(this, BleStartDataReceiveHeartRateFixService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processToLinkA2() {
        // A second call while connecting cancels the link: the flag is cleared, the UI reset and
        // every A2 action stopped.
        if (bleConnectingA2) {
            bleConnectingA2 = false;
            bleStatusTv.setText("");
            btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);

            calneZaA2.stopAllBLEAction();
        } else {
            // If location must be switched on, the GPS dialog is shown, and onGPSEnableResult
            // calls this method again once it is enabled.
            if (permissionRequestHelper.needRequestForGPS()) {
                permissionRequestHelper.requestForGpsDialog();
                return;
            }

            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // Keeps the screen on and shows the window over the lock screen during the link;
                // onCancel and onDestroy release these flags.
                setScreenOn();

                bleConnectingA2 = true;
                bleStatusTv.setText("");
                btnBtLink.setBackgroundResource(R.drawable.bt_button);

                // Without a paired band, the helper searches in pair mode and onSearchResponse
                // shows the pairing dialog. With one, data is synced using the stored height and
                // weight, which must parse as floats or parseFloat throws.
                if (pairedDevice == null) {
                    calneZaA2.searchDevice(BroadcastType.PAIR);
                } else {
                    String height = dbHelper.getUserHeight(userinfo.getUserId());
                    String weight = dbHelper.getUserWeight(userinfo.getUserId());
                    // The device info is given the "A2" protocol type before the sync starts.
                    pairedDevice.setProtocolType("A2");
                    calneZaA2.syncCalneZaData(pairedDevice, Float.parseFloat(height), Float.parseFloat(weight));
                }
            } else {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    private void unPairCalneZa() {
        // A2 bands confirm through the A2 dialog and delete the user key on the server. Other
        // types first ask for external storage, then show the save-QR-code dialog whatever the
        // storage answer, then delete the wristband info by MAC address. Local clearing waits for
        // the matching server callback.
        CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(pairedDevice);
        if (type != null) {
            if (type == CalneZaModel.CalneZaEnum.A2) {
                calneZaA2.showUnpairA2Dialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (commonfun.haveInternet(NewCalneZaRecord.this)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            progressDialog = ProgressDialog.show(NewCalneZaRecord.this, "", getString(R.string.processing), true, false);
                            calneZaModel.deleteUserKeyByUserA2Service(NewCalneZaRecord.this, pairedDevice);
                        } else {
                            Toast.makeText(NewCalneZaRecord.this, getString(R.string.network_not_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                calneZaModel.requestExternalStorage(new CalneZaModel.OnExternalStoragePermissionListener() {
                    @Override
                    public void onResult(boolean isGranted) {
                        calneZaModel.showSaveQRCodeDialog(NewCalneZaRecord.this, pairedDevice, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (commonfun.haveInternet(NewCalneZaRecord.this)) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.cancel();
                                    }
                                    progressDialog = ProgressDialog.show(NewCalneZaRecord.this, "", getString(R.string.processing), true, false);
                                    calneZaModel.deleteWristbandInfoService(NewCalneZaRecord.this, pairedDevice.getMacAddress());
                                } else {
                                    Toast.makeText(NewCalneZaRecord.this, getString(R.string.network_not_connect), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            Toast.makeText(this, R.string.please_bind_device, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and the worker's
     * result can update views.
     */
    private final Handler mAnalyzeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "mAnalyzeHandler msg.what=" + msg.what);
            // The running flag is cleared before handling, so another analysis can start.
            // NOT_ANALYSIS, returned when results were produced, refreshes the page; DELETE,
            // returned when the newest raw row is stale, shows a toast; UPLOAD falls to the
            // default and changes nothing.
            inAnalyzeFlag = false;
            switch (msg.what) {
                case NOT_ANALYSIS:
                    setView();
                    break;
                case UN_UPLOAD:
                    calneZaModel.getOriginalSleepRecords(NewCalneZaRecord.this);
                    break;
                case DELETE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewCalneZaRecord.this, R.string.pedo_data_not_complete, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private final BroadcastReceiver onBlePedoDataReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast advances the counter shown in the status line, whether or not it
            // carries steps or heart rate.
            bleSyncCount++;
            String syncText = getResources().getString(R.string.ble_synchronizing) + " " + bleSyncCount;
            bleStatusTv.setText(syncText);

            PreferenceManager.getDefaultSharedPreferences(NewCalneZaRecord.this);
            // The page is refreshed only for a step count other than empty or "0", or a heart rate
            // other than empty, "0" or "-1".
            if (intent.hasExtra("Steps")) {
                String steps = intent.getStringExtra("Steps");
                if (steps != null && !steps.equals("") && !steps.equals("0")) {
                    Log.d(TAG, "onBlePedoDataReceiving steps = " + steps);
                    setView();
                }
            }
            if (intent.hasExtra("HeartRate")) {
                String heartRate = intent.getStringExtra("HeartRate");
                if (heartRate != null && !heartRate.equals("0") && !heartRate.equals("") && !heartRate.equals("-1")) {
                    Log.d(TAG, "onBlePedoDataReceiving HR=" + heartRate);
                    setView();
                }
            }
        }
    };

    private final BroadcastReceiver onBleDataReceiving = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onBleDataReceiving bleSyncCount=" + bleSyncCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each data broadcast restarts the one-second ticker from now, so the counter
                    // keeps moving while data flows. The link button flickers faster, every 300
                    // ms.
                    bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                    bleSyncCountHandler.postDelayed(bleSyncCountRunnable, 1000);
                    String syncText = getString(R.string.ble_synchronizing) + " " + bleSyncCount;
                    bleStatusTv.setText(syncText);
                    btnBtLink.setBackgroundResource(R.drawable.bt_button);
                    CommonFunction.startFlick(btnBtLink, 300);
                }
            });
        }
    };

    private final Runnable bleSyncCountRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable posts itself again before updating the label, so it repeats every
            // second until removeCallbacks runs in stopBleDataReceiveService, the start or
            // disconnect broadcast, or onDestroy. Three ticks from zero make the label read the
            // synchronising text followed by 3.
            bleSyncCount++;
            bleSyncCountHandler.postDelayed(bleSyncCountRunnable, 1000);
            Log.d(TAG, "bleSyncCountRunnable bleSyncCount=" + bleSyncCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String syncText = getResources().getString(R.string.ble_synchronizing) + " " + bleSyncCount;
                    bleStatusTv.setText(syncText);
                }
            });
        }
    };

    private final BroadcastReceiver onBleStartDataReceiveService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onBleStartDataReceiveService onReceive()");
            // On the start broadcast the counter and ticker are reset, the connected state is
            // shown, the page is refreshed and uploads are started.
            bleSyncCount = 0;
            bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
            bleStatusTv.setText(R.string.pedo_connected);
            CommonFunction.stopFlick(btnBtLink);
            btnBtLink.setBackgroundResource(R.drawable.bt_button);
            setView();
            uploadData();
        }
    };

    private final BroadcastReceiver onBleDeviceConnectStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onBleDeviceConnectStateChange");
            // Without a recognised band the broadcast is ignored. The intent's contents are not
            // read; the current state is asked from LsBleManager.
            CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(pairedDevice);
            if (type == null) {
                return;
            }

            DeviceConnectState deviceConnectState = mLsBleManager.checkDeviceConnectState(pairedDevice.getMacAddress());
            if (deviceConnectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                bleSyncCount = 0;
                bleStatusTv.setText(R.string.pedo_connected);
                CommonFunction.stopFlick(btnBtLink);
                btnBtLink.setBackgroundResource(R.drawable.bt_button);

                // On connection, call reminders and alarms are set for every recognised type. M2
                // also gets the step goal, screen mode, wearing style, heart-rate, night-mode and
                // sleep-analysis heart-rate setters (preference default true), and message
                // reminders after the notification-listener state is copied into the reminder
                // setting.
                CommonFunction.setCallReminderAndAlarmClock(NewCalneZaRecord.this, mLsBleManager);
                if (type == CalneZaModel.CalneZaEnum.M2) {
                    CommonFunction.setStepGoal(NewCalneZaRecord.this, mLsBleManager);
                    CommonFunction.setScreenMode(NewCalneZaRecord.this, mLsBleManager);
                    CommonFunction.setWearingStyle(NewCalneZaRecord.this, mLsBleManager);
                    CommonFunction.setHeartRateEn(NewCalneZaRecord.this, mLsBleManager);
                    CommonFunction.setNightMode(NewCalneZaRecord.this, mLsBleManager);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NewCalneZaRecord.this);
                    boolean hrEn = settings.getBoolean("SlpAnalyzeReferenceHrEn", true);
                    CommonFunction.setSlpAnalyzeReferenceHrEn(NewCalneZaRecord.this, hrEn);
                    if (commonfun.notificationListenerIsOpen(NewCalneZaRecord.this)) {
                        dbHelper.updateMessageReminderSetting(1);
                    } else {
                        dbHelper.updateMessageReminderSetting(0);
                    }
                    CommonFunction.setMessageReminder(NewCalneZaRecord.this, mLsBleManager);
                }
            } else if (deviceConnectState.equals(DeviceConnectState.CONNECTING)) {
                // While connecting, the searching text and the slow 1000 ms flicker are shown.
                runOnUiThread(new Runnable() {
                    public void run() {
                        bleStatusTv.setText(R.string.search);
                        btnBtLink.setBackgroundResource(R.drawable.bt_button);
                        CommonFunction.startFlick(btnBtLink, 1000);
                    }
                });
            } else {
                // Any other state counts as disconnected: the counter and ticker are reset and the
                // receive service is stopped.
                bleSyncCount = 0;
                bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                CommonFunction.stopFlick(btnBtLink);
                btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);
                stopBleDataReceiveService();
            }
        }
    };

    /**
     * Skips when an analysis is marked as running. The flag is set here before the worker starts,
     * and mAnalyzeHandler clears it.
     */
    private void analyzeSleepThread() {
        if (!inAnalyzeFlag) {
            inAnalyzeFlag = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The analysis result code travels as msg.what, so the handler can react on
                    // the main thread.
                    Message msg = new Message();
                    msg.what = analyzeA5SleepRecord();
                    mAnalyzeHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Runs on a worker thread started by analyzeSleepThread. It folds the raw sleep rows not yet
     * analysed into sessions, analyses each session with the native library and stores the
     * results. It returns DELETE when the newest row is not within ten minutes of now. It returns
     * NOT_ANALYSIS when at least one analysis produced results, and UPLOAD otherwise. The row
     * array must be non-empty, because its last element
     * is read before anything else is checked.
     */
    private int analyzeA5SleepRecord() {
        int rtn = UPLOAD;
        int userId = userinfo.getUserId();
        // Each raw row has a start time in UTC seconds and a sample string with two characters per
        // five-minute sample. That is why the helpers below advance by 150 seconds per character
        // and 300 seconds per sample.
        A5SleepRecord[] getA5SlpRecord = dbHelper.getA5SleepRecordTemp(userId, NOT_ANALYSIS);
        Log.d(TAG, "Not Analyzed sleep length=" + getA5SlpRecord.length);
        // inAnalyzeFlag is set by analyzeSleepThread before this worker starts, and cleared by
        // mAnalyzeHandler when a result message is handled.
        // This is the current offset in seconds, including daylight saving. For UTC+5:30 it is
        // 19800.
        int mGMTOffset = new GregorianCalendar().getTimeZone().getOffset(System.currentTimeMillis()) / 1000;
        Log.d(TAG, "mGMTOffset=" + mGMTOffset);
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // This formatter only renders times for the log lines.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZone);

        //check the last sleep raw data is recent
        if (!checkLastSleepRawDataIsNow(getA5SlpRecord[getA5SlpRecord.length-1])) {
            rtn = DELETE;
            return rtn;
        }

        //analyze
        String strSleepId = "";//紀錄要要修正上傳狀況的SleepId
        String headSleepUTC = "0";//開頭的 UTC time
        String sleepRawData = "";//睡眠 Raw Data
        int analyzeResultCount = 0;//分析成功的筆數
        ArrayList<LSSleepAnalyzeResult> sleepResultArray = null;
        // Loop state. isStartRecord is true while a session is open; headSleepUTC and sleepRawData
        // hold its start and merged samples; strSleepId collects the ids to mark when it closes;
        // isAnalyze says the latest results in sleepResultArray are not yet saved.
        boolean isAnalyze = false;
        boolean isStartRecord = false;
        boolean isOverWakeUpTime = false;
        boolean isCheckNow = false;
        boolean isNextSleepDataDoNotMerge = false;
        // Rows are handled in the order returned. Merging expects them to ascend in time, since a
        // row starting before the session's current end is not merged.
        for (int i = 0; i < getA5SlpRecord.length; i++) {
            A5SleepRecord readAnaSlpRecord = getA5SlpRecord[i];
            Log.d(TAG, "SleepId=" + readAnaSlpRecord.getSleepId() + " ServerId=" + readAnaSlpRecord.getServerId() +
                    " UTC=" + readAnaSlpRecord.getSleepUTC() + "(" + sdf.format(new Date(Long.parseLong(readAnaSlpRecord.getSleepUTC())*1000)) + ") Array=" + readAnaSlpRecord.getSleepArray());
            // A fresh record for each row. Its UTC is non-null only when this row opened a
            // session, which the merge step below uses to avoid adding the row twice.
            A5SleepRecord startRecord = new A5SleepRecord();
            // Until a session opens, each row is searched for its first sample at or after 18:00
            // local time. Ids of rows scanned without success still go into strSleepId, so they
            // are marked together with the next session that closes.
            if (!isStartRecord) {
                //search SleepStartTime
                startRecord = searchSleepStartTime(18, readAnaSlpRecord);//UTC + sleepArray

                //儲存目前的 sleepId
                strSleepId += "," + readAnaSlpRecord.getSleepId();

                //確定找到睡眠開始時間
                if (startRecord.getSleepUTC() != null) {
                    Log.d(TAG, "Search StartSleepTime Success strSleepId=" + strSleepId);
                    // The session starts at the found sample, not at the row start, and its data
                    // begins there.
                    headSleepUTC = startRecord.getSleepUTC();
                    sleepRawData = startRecord.getSleepArray();
                    isStartRecord = true;
                    // A new session begins without the next-row separation from any earlier
                    // comparison.
                    isNextSleepDataDoNotMerge = false;
                } else {//找不到睡眠開始時間
                    Log.d(TAG, "Search StartSleepTime fail strSleepId=" + strSleepId);
                }
            }

            if (isStartRecord) {
                // For a row that continues an open session, the wake-up check uses the merged data
                // plus this row before trimming. Trimming then cuts the row at the first sample at
                // 12:00 or later, and mergeSleepRawData adds it with gap filling.
                if (startRecord.getSleepUTC() == null) {//如果是新的睡眠開始時間則不進行 mergeSleepRawData(避免重複)
                    //確認需不需要分析(超過起床時間需分析)
                    isOverWakeUpTime = overWakeUpTime(12, headSleepUTC, sleepRawData + readAnaSlpRecord.getSleepArray());

                    //check sleep end time wakeUpTime
                    String tempSleepArray = deleteOverWakeUpTimeSleepRawData(12, readAnaSlpRecord.getSleepUTC(), readAnaSlpRecord.getSleepArray());
                    // deleteOverWakeUpTimeSleepRawData returns "" when no cut applies. The empty
                    // result is ignored, so such a row is merged whole.
                    if (!readAnaSlpRecord.getSleepArray().equals(tempSleepArray)) {
                        if (!tempSleepArray.equals("")) {
                            readAnaSlpRecord.setSleepArray(tempSleepArray);
                        }
                    }

                    //合併 SleepRawData
                    sleepRawData = mergeSleepRawData(headSleepUTC, sleepRawData, readAnaSlpRecord);

                    //儲存目前的 sleepId
                    strSleepId += "," + readAnaSlpRecord.getSleepId();
                    // strSleepId now also includes rows whose samples mergeSleepRawData refused,
                    // so they are marked along with the session.
                    Log.d(TAG, "Merge sleep raw data strSleepId=" + strSleepId);
                } else {
                    // The row that opened the session is checked against its own data from the
                    // found start.
                    isOverWakeUpTime = overWakeUpTime(12, headSleepUTC, sleepRawData);
                }

                //確認最後一筆分析數據是不是目前時間
                isCheckNow = checkLastSleepRawDataIsNow(readAnaSlpRecord);

                //check next sleep data do not merge
                if (i < getA5SlpRecord.length - 1) {
                    // This row and the next are compared against the 17:59:59 period boundary; the
                    // last row has no next row, so the comparison is skipped.
                    isNextSleepDataDoNotMerge = checkNextSleepDataDoNotMerge(readAnaSlpRecord, getA5SlpRecord[i+1]);
                }

                //marge FF to 12:00:00
                if (isNextSleepDataDoNotMerge) {
                    // When the next row belongs to a later period, the session is padded with
                    // filler samples up to 12:00 local time before analysis.
                    sleepRawData = mergeFFtoFull(headSleepUTC, sleepRawData);
                }

                //由於超過起床時間,所以需進行分析;check last time analyze record is today or not
                if (isOverWakeUpTime || isCheckNow || isNextSleepDataDoNotMerge) {
                    // Analysis runs when the session is past wake-up, when this row is current, or
                    // when the next row starts a new period; V1 is the default algorithm.
                    LSSleepAnalyzeVersion algorithmVer = LSSleepAnalyzeVersion.LSSleepAnalyzeVersion_V1;

                    //Sleep analyze settings
                    LSSleepAnalyzeConfig sleepAnalyzeConfig = null;
                    CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(pairedDevice);
                    // M2 bands use V3 with a config: the heart-rate option from preferences,
                    // default true, with multiple sleeps and naps off. Other types use V1 without
                    // a config.
                    if (type != null && type == CalneZaModel.CalneZaEnum.M2) {
                        algorithmVer = LSSleepAnalyzeVersion.LSSleepAnalyzeVersion_V3;
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                        boolean hrEn = settings.getBoolean("SlpAnalyzeReferenceHrEn", true);
                        sleepAnalyzeConfig = new LSSleepAnalyzeConfig();
                        sleepAnalyzeConfig.setEnableHR(hrEn);
                        sleepAnalyzeConfig.setEnableMulti(false); // 是否開啟多次睡眠，即支援中途醒來，後面再繼續睡狀態切換。
                        sleepAnalyzeConfig.setEnableNap(false);  // 是否開啟小睡模式，小睡模式會對小睡短的資料也會算上去。
                    }

                    Log.d(TAG, "headSleepUTC=" + headSleepUTC + "(" + sdf.format(new Date(Long.parseLong(headSleepUTC)*1000)) + ") sleepArray=" + sleepRawData);
                    ArrayList<LSSleepAnalyzeResult> analyzeResultArray;
                    if (sleepAnalyzeConfig == null) {
                        // Arguments: merged samples, session start in UTC seconds, the same
                        // 300-second sample step used throughout, and the local offset in seconds
                        // computed above.
                        analyzeResultArray = LSSleepAnalyze.dataAnalysis(sleepRawData, Long.parseLong(headSleepUTC), 300, mGMTOffset, algorithmVer);///< 取得分析結果
                    } else {
                        analyzeResultArray = LSSleepAnalyze.dataAnalysis(sleepRawData, Long.parseLong(headSleepUTC), 300, mGMTOffset, sleepAnalyzeConfig, algorithmVer);///< 取得分析結果
                    }
                    // Only a non-empty result counts. Each success replaces sleepResultArray, so
                    // only the latest analysis of the open session is kept for saving.
                    if (analyzeResultArray.size() > 0) {///< 分析結果有資料
                        for (LSSleepAnalyzeResult ar : analyzeResultArray) {
                            Log.d(TAG, "SleepAnalyze Analyze Success  SleepTime:" + ar.sleepTimeUTC + "(" + sdf.format(new Date(ar.sleepTimeUTC*1000)) + ") GetupTime:" + ar.getupTimeUTC + "(" + sdf.format(new Date(ar.getupTimeUTC*1000)) + ")");
                        }
                        sleepResultArray = analyzeResultArray;
                        analyzeResultCount++;
                        isAnalyze = true;
                    } else {
                        Log.d(TAG, "SleepAnalyze Analyze Fail");
                    }
                }

                // The session is closed and its rows marked "2" only when past wake-up or followed
                // by a separate period. A session analysed only because it is current stays open
                // and is analysed again on a later run.
                if (isOverWakeUpTime || isNextSleepDataDoNotMerge) {//儲存分析結果(超過起床時間)
                    dbHelper.updateOrDeleteA5SleepRecordTemp(strSleepId, "2");
                    Log.d(TAG, "UploadFlag = 2 sleepId=" + strSleepId);

                    //儲存分析結果到DB
                    if (isAnalyze) {
                        // sleepResultArray is non-null here because isAnalyze is set only together
                        // with it.
                        if (sleepResultArray.size() > 0) {
                            saveAnalyzeResultSleepRecord(sleepResultArray);
                            for (LSSleepAnalyzeResult ar : sleepResultArray) {
                                Log.d(TAG, "Save SleepRecord  SleepTime:" + ar.sleepTimeUTC + "(" + sdf.format(new Date(ar.sleepTimeUTC*1000)) + ") GetupTime:" + ar.getupTimeUTC + "(" + sdf.format(new Date(ar.getupTimeUTC*1000)) + ")");
                            }
                        }
                        isAnalyze = false;
                    }

                    //設定狀態重新記錄
                    isStartRecord = false;
                    // With the session flag cleared alongside these, the next row searches for a
                    // new session start.
                    isCheckNow = false;
                    isOverWakeUpTime = false;
                    headSleepUTC = "";
                    sleepRawData = "";
                    strSleepId = "";
                }
            }
        }
        //儲存剩餘的分析結果
        if (isAnalyze) {
            // A session that was analysed because it was current, but never closed, is still saved.
            // Its rows stay unmarked while its last row is current.
            if (!isCheckNow) {
                dbHelper.updateOrDeleteA5SleepRecordTemp(strSleepId, "2");
                Log.d(TAG, "UploadFlag = 2 sleepId=" + strSleepId);
            }

            //儲存分析結果到DB
            if (sleepResultArray.size() > 0) {
                saveAnalyzeResultSleepRecord(sleepResultArray);
                for (LSSleepAnalyzeResult ar : sleepResultArray) {
                    Log.d(TAG, "Save SleepRecord  SleepTime:" + ar.sleepTimeUTC + "(" + sdf.format(new Date(ar.sleepTimeUTC*1000)) + ") GetupTime:" + ar.getupTimeUTC + "(" + sdf.format(new Date(ar.getupTimeUTC*1000)) + ")");
                }
            }
        }
        Log.d(TAG, "SleepAnalyze AnalyzeResultCount=" + analyzeResultCount + " strSleepId=" + strSleepId);
        // The count is of successful analyses, not sessions; one session may be analysed on
        // several rows.
        if (analyzeResultCount > 0) {
            rtn = NOT_ANALYSIS;
        }

        return rtn;
    }

    @SuppressLint("DefaultLocale")
    private boolean checkLastSleepRawDataIsNow(A5SleepRecord lastSleepRecord) {
        boolean rtn = false;
        long lastSleepUTC = Long.parseLong(lastSleepRecord.getSleepUTC());
        // The time checked is the start of the last sample, (length - 2) * 150 seconds after the
        // row start. Example: a row at 1000 with 8 characters gives 1000 + 6 * 150 = 1900; at a
        // current time of 2400 the gap is 500. Rows of two characters or fewer use the row start
        // itself.
        if (lastSleepRecord.getSleepArray().length() > 2) {
            lastSleepUTC += ((lastSleepRecord.getSleepArray().length() - 2) * 150);
        }
        long nowUTC = Calendar.getInstance().getTimeInMillis()/1000;
        // A gap of at most 600 seconds, two sample steps, counts as current; the example gap of
        // 500 passes.
        if (nowUTC - lastSleepUTC <= 600) {
            rtn = true;
            Log.d(TAG, "Success checkLastSleepRecordIsNow lastSleepUTC:" + lastSleepUTC + " Array:" + lastSleepRecord.getSleepArray() + " NowUTC:" + nowUTC);
        } else {
            Log.d(TAG, "Fail checkLastSleepRecordIsNow lastSleepUTC:" + lastSleepUTC + " Array:" + lastSleepRecord.getSleepArray() + " NowUTC:" + nowUTC);
        }
        return rtn;
    }

    /**
     * Moves through the row one sample, 300 seconds and two characters, at a time until the local
     * hour reaches sleepStartTime, and returns a record starting there with the remaining
     * characters; its UTC stays null when none is found. Example with 18: a row from 17:50 with 8
     * characters skips 17:50 and 17:55 and returns 18:00 with the last four characters. From 17:50
     * with four characters nothing is found.
     */
    private A5SleepRecord searchSleepStartTime(int sleepStartTime, A5SleepRecord sleepRecord) {
        A5SleepRecord startRecord = new A5SleepRecord();
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZone);
        String tempSleepArray = sleepRecord.getSleepArray();
        long tempUTC = Long.parseLong(sleepRecord.getSleepUTC());
        String[] splitTimeString = sdf.format(new Date(tempUTC*1000)).split(" ");
        int startHourInt = Integer.parseInt(splitTimeString[1].split(":")[0]);
        for (int i = 2; i <= sleepRecord.getSleepArray().length(); i += 2) {
            if (startHourInt >= sleepStartTime) {//確定找到最早的睡眠開始時間點(例:下午6點)
                startRecord.setSleepUTC(String.valueOf(tempUTC));
                startRecord.setSleepArray(tempSleepArray);
                break;
            } else {//更新數值及重新判斷
                tempUTC += 300;
                splitTimeString = sdf.format(new Date(tempUTC*1000)).split(" ");
                startHourInt = Integer.parseInt(splitTimeString[1].split(":")[0]);
                tempSleepArray = sleepRecord.getSleepArray().substring(i);
            }
        }
        return startRecord;
    }

    /**
     * True when the session's end, start plus 150 seconds per character, falls in a local hour of
     * wakeUpTime or later and the data is longer than wakeUpTime * 12 * 2 characters, 288 for 12,
     * which is 144 samples. Example: from 18:00, 432 characters end at 12:00 and pass; 300
     * characters end at 06:30 and fail.
     */
    private boolean overWakeUpTime(int wakeUpTime, String firstSleepUTC, String sleepArray) {
        boolean rtn = false;
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZone);

        long lastSleepUTC = Long.parseLong(firstSleepUTC) + (sleepArray.length() * 150);
        String[] splitTimeString = sdf.format(new Date(lastSleepUTC*1000)).split(" ");
        int endHourInt = Integer.parseInt(splitTimeString[1].split(":")[0]);
        if (endHourInt >= wakeUpTime && sleepArray.length() > (wakeUpTime * 12 *2)) {
            rtn = true;
            Log.d(TAG, "Over WakeUpTime success LastUTC=" + lastSleepUTC + " LastHour=" + endHourInt);
        } else {
            Log.d(TAG, "Over WakeUpTime fail LastUTC=" + lastSleepUTC + " LastHour=" + endHourInt);
        }

        return rtn;
    }

    /**
     * If the row spans the wakeUpTime hour, returns the samples that come before the first one at
     * or after it. A six-sample row from 11:40 ends at 12:10: the samples at 11:40 to 11:55 are
     * kept, those at 12:00 and 12:05 are dropped, and the result is the first 8 characters. It
     * returns "" when the row does not qualify. When its first sample is already past the bound,
     * it keeps samples until the bound is reached again after an earlier hour. It returns the
     * whole array when no sample reaches the bound.
     */
    private String deleteOverWakeUpTimeSleepRawData(int wakeUpTime, String firstSleepUTC, String sleepArray) {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZone);
        String tempSleepArray = "";

        long startUTC = Long.parseLong(firstSleepUTC);
        // The end is the row start plus whole samples times 300, so an odd trailing character is
        // ignored.
        long lastSleepUTC = Long.parseLong(firstSleepUTC) + ((sleepArray.length() / 2) * 300);
        String[] splitTimeString = sdf.format(new Date(startUTC*1000)).split(" ");
        int startHourInt = Integer.parseInt(splitTimeString[1].split(":")[0]);
        splitTimeString = sdf.format(new Date(lastSleepUTC*1000)).split(" ");
        int endHourInt = Integer.parseInt(splitTimeString[1].split(":")[0]);
        // isBeforeWakeUp records whether a sample before the bound hour has been seen, so a row
        // that starts after the bound is not cut at its first sample.
        boolean isBeforeWakeUp = startHourInt < wakeUpTime;
        // Two ways in: the row starts at or before the bound hour and ends at or after it, or it
        // ends at or after the bound and holds at least 288 characters.
        if ((startHourInt <= wakeUpTime && endHourInt >= wakeUpTime) || (endHourInt >= wakeUpTime && sleepArray.length() >= (wakeUpTime * 12 *2))) {//要確認是不是有包含起床時間的區間內
            for (int i = 2; i <= sleepArray.length(); i += 2) {
                if (startHourInt >= wakeUpTime && isBeforeWakeUp) {//找到起床時間點
                    Log.d(TAG, "searchWakeUpTime Success StartHour:" + Integer.parseInt(sdf.format(new Date(Long.parseLong(firstSleepUTC)*1000)).split(" ")[1].split(":")[0]) + " EndHour:" + endHourInt + " array=" + sleepArray + " newArray=" + tempSleepArray);
                    return tempSleepArray;
                } else {//更新數值及重新判斷
                    startUTC += 300;
                    splitTimeString = sdf.format(new Date(startUTC * 1000)).split(" ");
                    startHourInt = Integer.parseInt(splitTimeString[1].split(":")[0]);
                    isBeforeWakeUp = isBeforeWakeUp || startHourInt < wakeUpTime;
                    // tempSleepArray holds the samples before the one about to be checked, so
                    // returning it drops that sample and every later one.
                    tempSleepArray = sleepArray.substring(0, i);
                }
            }
        }
        Log.d(TAG, "searchWakeUpTime Fail StartHour:" + Integer.parseInt(sdf.format(new Date(Long.parseLong(firstSleepUTC)*1000)).split(" ")[1].split(":")[0]) + " EndHour:" + endHourInt);
        return tempSleepArray;
    }

    /**
     * Appends a row when it starts exactly where the merged data ends, the head plus 150 seconds
     * per character. A later start is bridged with one "FF" per whole 300-second gap: a head of
     * 1000 with 8 characters ends at 2200, so a row at 2800 gets "FFFF" before its samples. A row
     * starting before the end is left out and the data returned unchanged.
     */
    private String mergeSleepRawData(String firstSleepUTC, String sleepRawData, A5SleepRecord newSleepRecord) {
        String rtnSleepArray = sleepRawData;
        //確認每筆數據為連續數據還是要補 0xFF
        long mustUTC = Long.parseLong(firstSleepUTC) + (sleepRawData.length()  * 150);//必須是第幾筆的amp值
        if (Long.parseLong(newSleepRecord.getSleepUTC()) > mustUTC) {//差不只五分鐘要補0xFF
            int diff = (int) (Long.parseLong(newSleepRecord.getSleepUTC()) - mustUTC)/300;
            StringBuilder ffStr = new StringBuilder(sleepRawData);
            for (int j = 0; j < diff; j++) {
                ffStr.append("FF");
            }
            rtnSleepArray = ffStr.toString() + newSleepRecord.getSleepArray();
            Log.d(TAG, "sleep data insert " + diff + " 0xFF");
        } else if (Long.parseLong(newSleepRecord.getSleepUTC()) < mustUTC) {//不正常的數據
            Log.d(TAG, "duplicate sleep, do not merge" + " diff=" + (int) (mustUTC - Long.parseLong(newSleepRecord.getSleepUTC()))/300);
        } else if (Long.parseLong(newSleepRecord.getSleepUTC()) == mustUTC) {//連續數據直接合併
            Log.d(TAG, "sleep data merge ok");
            rtnSleepArray = sleepRawData + newSleepRecord.getSleepArray();
        }
        return rtnSleepArray;
    }

    /**
     * True when the next row starts after the current row's period boundary: 17:59:59 of the same
     * day for rows before 18:00, 17:59:59 of the next day otherwise. Example: a row at 20:00 has
     * 79199 seconds to its boundary; a next row at 10:00 the following day, 50400 seconds later,
     * merges, and one at 18:00, 79200 seconds later, does not. A parse failure returns false.
     */
    private boolean checkNextSleepDataDoNotMerge(A5SleepRecord sRecord, A5SleepRecord sNextRecord) {
        boolean rtn = false;
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZone);
        long recordUTC = Long.parseLong(sRecord.getSleepUTC());
        long nextRecordUTC = Long.parseLong(sNextRecord.getSleepUTC());
        long differenceUTC = 0;
        String[] recordSplitTimeString = sdf.format(new Date(recordUTC*1000)).split(" ");

        //原始 sleepData 天數
        String oldSleepDataDate = recordSplitTimeString[0];

        //原始 sleepData 時間
        int oldSleepDataHour = Integer.parseInt(sdf.format(new Date(recordUTC*1000)).split(" ")[1].split(":")[0]);

        //計算後的 sleepData UTC 時間
        long processedUTC = 0;

        boolean parseSuccess = false;
        if (oldSleepDataHour < 18) {//如果原始睡眠數據在 18:00 之前, 基準值為 17:59:59
            try {
                Date date = sdf.parse(oldSleepDataDate + " 17:59:59");
                if (date != null) {
                    parseSuccess = true;
                    processedUTC = date.getTime() / 1000;
                    differenceUTC = processedUTC - recordUTC;
                }
            } catch (ParseException e1) {
                Log.d(TAG, "checkNextSleepDataDoNotMerge Parse Error");
            }
        } else {//如果原始睡眠數據在 18:00 之後, 基準值為隔天 17:59:59
            try {
                Date date = sdf.parse(oldSleepDataDate + " 23:59:59");
                if (date != null) {
                    parseSuccess = true;
                    // The next day's 17:59:59 is taken as this day's 23:59:59 plus 18 hours.
                    processedUTC = date.getTime() / 1000 + (18 * 60 * 60);
                    differenceUTC = processedUTC - recordUTC;
                }
            } catch (ParseException e1) {
                Log.d(TAG, "checkNextSleepDataDoNotMerge Parse Error");
            }
        }

        if (parseSuccess) {
            // Both values are offsets from the current row's start, so the test is whether the
            // next row lies beyond the boundary.
            long processedNextRecordUTC = nextRecordUTC - recordUTC;
            if (processedNextRecordUTC > differenceUTC) {
                rtn = true;
            }

            Log.d(TAG, "sRecord utc = " + recordUTC + " sNextRecord utc = " + nextRecordUTC + " 計算後的基準 utc = " + processedUTC + " 相減後的 utc = " + processedNextRecordUTC + " 差異 utc = " + differenceUTC + " result = " + rtn);
        }
        return rtn;
    }

    /**
     * Pads the session with "FF" samples from its end until the local hour reaches 12. Example:
     * data ending at 11:45 gets three, for 11:45, 11:50 and 11:55; data ending at 01:00 gets 132,
     * eleven hours of samples; data ending between 12:00 and 23:59 is returned unchanged.
     */
    private String mergeFFtoFull(String firstSleepUTC, String sleepRawData) {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZone);

        long recordUTC = Long.parseLong(firstSleepUTC) + (sleepRawData.length() * 150);
        int recordHour = Integer.parseInt(sdf.format(new Date(recordUTC*1000)).split(" ")[1].split(":")[0]);
        StringBuilder rtnStr = new StringBuilder(sleepRawData);
        while (recordHour < 12) {
            rtnStr.append("FF");
            recordUTC += 300;
            recordHour = Integer.parseInt(sdf.format(new Date(recordUTC*1000)).split(" ")[1].split(":")[0]);
            if (recordHour >= 12) {
                break;
            }
        }
        return rtnStr.toString();
    }

    /**
     * Turns each analysis result into one sleep record with local sleep and get-up times,
     * per-stage totals, and a JSON timeline of sleepTime and sleepLevel entries.
     */
    private void saveAnalyzeResultSleepRecord(ArrayList<LSSleepAnalyzeResult> sleepResultArray) {//儲存分析結果到DB
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(timeZone);
        for (LSSleepAnalyzeResult ar : sleepResultArray) {
            long sleepTimeStamp = ar.sleepTimeUTC;
            String sleepTimeStr = sdf.format(new Date(sleepTimeStamp*1000));

            long getupTimeStamp = ar.getupTimeUTC;
            String getupTimeStr = sdf.format(new Date(getupTimeStamp*1000));

            Log.d(TAG, "awakeCount:" + ar.awakeCount);
            Log.d(TAG, "awakeSleepTime:" + ar.awakeSleepTime);
            Log.d(TAG, "deepSleepTime:" + ar.deepSleepTime);
            Log.d(TAG, "getupTimeUTC:" + ar.getupTimeUTC + "(" + sdf.format(new Date(ar.getupTimeUTC*1000)) + ")");

            Log.d(TAG, "lightSleepTime:" + ar.lightSleepTime);
            Log.d(TAG, "sleepTimeUTC:" + ar.sleepTimeUTC + "(" + sdf.format(new Date(ar.sleepTimeUTC*1000)) + ")");

            long deep = 0;
            long light = 0;
            long awake = 0;
            JSONArray sleepDataArray = new JSONArray();

            JSONObject jsonObjectSleepData = new JSONObject();
            try {
                jsonObjectSleepData.put("sleepTime", sleepTimeStr);
                // Each timeline opens with a level "5" entry at the sleep time before the stage
                // entries.
                jsonObjectSleepData.put("sleepLevel", "5");
                sleepDataArray.put(jsonObjectSleepData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (LSSleepStatusData sd : ar.sleepStatus) {
                Log.d(TAG, "\n\nduration:" + sd.duration);
                Log.d(TAG, "startTime:" + sd.startTime + "(" +sdf.format(new Date(sd.startTime*1000)) + ")");
                Log.d(TAG, "endTime:" + sd.endTime + "(" +sdf.format(new Date(sd.endTime*1000)) + ")");
                Log.d(TAG, "status:" + sd.status);

                // Branches follow the enum's declaration position. Position 3, and any position
                // other than 1 or 2, adds to deep and writes one level "0" entry at the segment
                // end; 2 adds to light and 1 to awake, each writing one entry every five minutes
                // from start plus five, with levels "3" and "5".
                int statusInt = sd.status.ordinal();
                if (statusInt == 3) {  //type deep
                    deep = deep + sd.duration;
                    jsonObjectSleepData = new JSONObject();
                    try {
                        jsonObjectSleepData = new JSONObject();
                        jsonObjectSleepData.put("sleepTime", sdf.format(new Date(sd.endTime*1000)));
                        jsonObjectSleepData.put("sleepLevel", "0");
                        sleepDataArray.put(jsonObjectSleepData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusInt == 2) {  //type light
                    light = light + sd.duration;
                    int duration = 5;
                    while (duration <= sd.duration) {
                        jsonObjectSleepData = new JSONObject();
                        try {
                            // duration counts minutes, turned into seconds by the factor 60.
                            // Example: a light segment of 12 minutes from 01:00 writes entries at
                            // 01:05 and 01:10, and the next step, 15, exceeds 12.
                            jsonObjectSleepData.put("sleepTime", sdf.format(new Date((sd.startTime + (duration * 60))*1000)));
                            jsonObjectSleepData.put("sleepLevel", "3");
                            sleepDataArray.put(jsonObjectSleepData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        duration += 5;
                    }
                } else if (statusInt == 1) {
                    awake = awake + sd.duration;
                    int duration = 5;
                    while (duration <= sd.duration) {
                        jsonObjectSleepData = new JSONObject();
                        try {
                            jsonObjectSleepData.put("sleepTime", sdf.format(new Date((sd.startTime + (duration * 60))*1000)));
                            jsonObjectSleepData.put("sleepLevel", "5");
                            sleepDataArray.put(jsonObjectSleepData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        duration += 5;
                    }
                } else {// 這裡要寫為 0
                    deep = deep + sd.duration;
                    jsonObjectSleepData = new JSONObject();
                    try {
                        jsonObjectSleepData = new JSONObject();
                        jsonObjectSleepData.put("sleepTime", sdf.format(new Date(sd.endTime*1000)));
                        jsonObjectSleepData.put("sleepLevel", "0");
                        sleepDataArray.put(jsonObjectSleepData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "" + sleepTimeStr + " " + getupTimeStr + " L:" + light + " D:" + deep + " A:" + awake + " " + sleepDataArray.toString());
            // Each result is saved on its own, so a result list from one analysis may add several
            // records.
            saveSleepRecordToDB(sleepTimeStr, getupTimeStr, light, deep, awake, sleepDataArray.toString());
        }
    }

    private void saveSleepRecordToDB(String startTime, String endTime, long light, long deep, long awake, String sleepData) {
        Log.i(TAG, "saveSleepRecordToDB " + startTime + " " + endTime + " " + light + " " + deep + " " + sleepData );

        //start=end ignore
        if (startTime.equals(endTime)) {
            return;
        }

        // Sessions shorter than five minutes are dropped; unparsable times give 0 from
        // dateDiffMinutes and are dropped the same way. A database exception is only printed.
        if (dateDiffMinutes(startTime, endTime) >= 5) {
            int userId = userinfo.getUserId();
            try {
                dbHelper.addOrUpdateSleepRecord(userId, startTime, endTime, light, deep, awake, sleepData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Folds per-reading sleep temp rows into records: after sorting by date, status 1 opens a
     * session, other statuses add time, and status 3 closes and saves it. Each gap goes to a stage
     * by intensity: below 3 deep, below 5 light, else awake. For gaps over five minutes only the
     * last five go to that stage and the rest to deep: 01:00 to 01:20 at level 4 adds 15 deep and
     * 5 light.
     */
    private boolean parserSleepData(List<Pedometer_Object> list) {
        int sleepRecordTempSize = list.size();
        Collections.sort(list, new Comparator<Pedometer_Object>() {
            public int compare(Pedometer_Object arg0, Pedometer_Object arg1) {
                return DateUtil.stringToDate(arg0.getDate()).compareTo(DateUtil.stringToDate(arg1.getDate()));
            }
        });

        String startTime = "";
        String lastTime = "";
        String endTime = "";
        long light = 0;
        long deep = 0;
        long awake = 0;
        long interval;
        boolean needSave = false;
        JSONArray sleepDataArray = new JSONArray();
        JSONObject jsonObjectSleepData;
        Pedometer_Object sleepObj = new Pedometer_Object();
        for (int i = 0; i < sleepRecordTempSize; i++) {
            sleepObj = list.get(i);
            Log.i(TAG, (((("Pedometer Measurement Data Sort After: Date - " + sleepObj.getDate()) + ", Walk Steps :" + sleepObj.getWalksteps()) + ", Exercise Time :" + sleepObj.getExerciseTime()) + ", Examount: " + sleepObj.getExamount()) + ", ArrayList item :" + i);
            // The closing reading measures its gap from lastTime without moving lastTime forward.
            if (sleepObj.getSleepStatus() == 3) {
                Log.i(TAG, (("Pedometer Measurement Data : Date - " + sleepObj.getDate()) + " Sleep Status:" + sleepObj.getSleepStatus()) + " Intensity Level:" + sleepObj.getIntensityLevel());
                interval = dateDiffMinutes(lastTime, sleepObj.getDate());
                if (interval > 5) {
                    if (sleepObj.getIntensityLevel() < 3) {
                        deep = deep + interval;
                        Log.i(TAG, "interval > 5 deep = deep + interval");
                    } else if (sleepObj.getIntensityLevel() < 5) {
                        deep = (deep + interval) - 5;
                        light = light + 5;
                        Log.i(TAG, "interval > 5 deep = deep + interval -5, light+5");
                    } else {
                        deep = (deep + interval) - 5;
                        awake = awake + 5;
                        Log.i(TAG, "interval> 5 deep = deep + interval -5, awake+5");
                    }
                } else if (sleepObj.getIntensityLevel() < 3) {
                    deep = deep + interval;
                    Log.i(TAG, "interval < 5 deep = deep + interval");
                } else if (sleepObj.getIntensityLevel() < 5) {
                    light = light + interval;
                    Log.i(TAG, "interval < 5 light = light + interval");
                } else {
                    awake = awake + interval;
                    Log.i(TAG, "interval < 5 awake = awake + interval");
                }
                jsonObjectSleepData = new JSONObject();
                try {
                    jsonObjectSleepData.put("sleepTime", sleepObj.getDate());
                    jsonObjectSleepData.put("sleepLevel", String.valueOf(sleepObj.getIntensityLevel()));
                    sleepDataArray.put(jsonObjectSleepData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                endTime = sleepObj.getDate();
                Log.i(TAG, (((("saveSleepRecordToDB startTime:" + startTime) + " endTime:" + endTime) + " light:" + light) + " deep:" + deep));
                // The JSON text is at least "[]", so this branch is taken only when startTime or
                // the row's date is empty. With an empty startTime, the start is taken from the
                // first timeline entry; entries left from a session already saved mean the row is
                // skipped.
                if ((startTime.length() == 0) || ((endTime.length() == 0) || (sleepDataArray.toString().length() == 0))) {
                    if (sleepDataArray.length() > 1) {
                        endTime = "";
                    } else if (startTime.length() == 0) {
                        try {
                            startTime = sleepDataArray.getJSONObject(0).getString("sleepTime");
                            saveSleepRecordToDB(startTime, endTime, light, deep, awake, sleepDataArray.toString());
                            startTime = "";
                            endTime = "";
                            needSave = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    saveSleepRecordToDB(startTime, endTime, light, deep, awake, sleepDataArray.toString());
                    startTime = "";
                    endTime = "";
                    needSave = false;
                }
            } else {
                Log.i(TAG, (("Pedometer Measurement Data : Date - " + sleepObj.getDate()) + " Sleep Status:" + sleepObj.getSleepStatus()) + " Intensity Level:" + sleepObj.getIntensityLevel());
                // A status 1 reading restarts the timeline and totals, so an open session that was
                // not saved is discarded.
                if (sleepObj.getSleepStatus() == 1) {
                    sleepDataArray = new JSONArray();
                    startTime = sleepObj.getDate();
                    jsonObjectSleepData = new JSONObject();
                    try {
                        jsonObjectSleepData.put("sleepTime", sleepObj.getDate());
                        jsonObjectSleepData.put("sleepLevel", String.valueOf(sleepObj.getIntensityLevel()));
                        sleepDataArray.put(jsonObjectSleepData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    lastTime = startTime;
                    light = 0;
                    deep = 0;
                    awake = 0;
                } else if (sleepObj.getSleepStatus() == 2) {
                    // A status 2 reading with no open session opens one at its own time, so its
                    // first gap is 0.
                    if (startTime.length() == 0) {
                        sleepDataArray = new JSONArray();
                        startTime = sleepObj.getDate();
                        lastTime = startTime;
                        light = 0;
                        deep = 0;
                        awake = 0;
                    }

                    interval = dateDiffMinutes(lastTime, sleepObj.getDate());
                    if (interval > 5) {
                        if (sleepObj.getIntensityLevel() < 3) {
                            deep = deep + interval;
                            Log.i(TAG, "interval > 5 deep = deep + interval");
                        } else if (sleepObj.getIntensityLevel() < 5) {
                            deep = (deep + interval) - 5;
                            light = light + 5;
                            Log.i(TAG, "interval > 5 deep = deep + interval -5, light+5");
                        } else {
                            deep = (deep + interval) - 5;
                            awake = awake + 5;
                            Log.i(TAG, "interval > 5 awake = awake + interval -5, awake+5");
                        }
                    } else if (sleepObj.getIntensityLevel() < 3) {
                        deep = deep + interval;
                        Log.i(TAG, "interval < 5 deep = deep + interval");
                    } else if (sleepObj.getIntensityLevel() < 5) {
                        light = light + interval;
                        Log.i(TAG, "interval < 5 light = light + interval");
                    } else {
                        awake = awake + interval;
                        Log.i(TAG, "interval < 5 awake = awake + interval");
                    }
                    lastTime = sleepObj.getDate();

                    //add JSONArray
                    jsonObjectSleepData = new JSONObject();
                    try {
                        jsonObjectSleepData.put("sleepTime", sleepObj.getDate());
                        jsonObjectSleepData.put("sleepLevel", String.valueOf(sleepObj.getIntensityLevel()));
                        sleepDataArray.put(jsonObjectSleepData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Any status other than 3 marks that readings arrived after the last save,
                // including statuses other than 1 and 2.
                needSave = true;
            }
        }
        // The caller's list is emptied here.
        list.clear();
        // Save an unfinished sleep session, using its last entry as the end time
        if (needSave && endTime.length() == 0) {
            try {
                // With a session still open at the end, its last timeline entry serves as the end
                // time.
                endTime = sleepDataArray.getJSONObject(sleepDataArray.length() - 1).getString("sleepTime");
                saveSleepRecordToDB(startTime, endTime, light, deep, awake, sleepDataArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Absolute difference in minutes between two date strings
     */
    private long dateDiffMinutes(String start, String end) {
        // Times are parsed in the default time zone. Each is floored to whole epoch minutes before
        // subtracting, so 01:00:59 and 01:01:00 differ by 1 while 01:00:00 and 01:00:59 differ by
        // 0. An empty or unparsable string gives 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Date d1 = null, d2 = null;
        long minutes = 0;
        if ((start.length() == 0) || ((end.length() == 0))) {
            return minutes;
        }

        try {
            d1 = format.parse(start);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        try {
            d2 = format.parse(end);
        } catch (ParseException e2) {
            e2.printStackTrace();
        }

        if ((d1 == null) || (d2 == null)) {
            return minutes;
        }
        if ((d2.getTime() / 60000) > (d1.getTime() / 60000)) {
            minutes = (d2.getTime() / 60000) - (d1.getTime() / 60000);
        } else {
            minutes = (d1.getTime() / 60000) - (d2.getTime() / 60000);
        }
        return minutes;
    }

    private void setScreenOn() {
        // Adds the keep-screen-on, show-when-locked, dismiss-keyguard and turn-screen-on flags;
        // releaseScreenOn clears the same four.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void goToGSH420Activity() {
        Intent intent = new Intent(this, NewCalneZaGSH420.class);
        startActivity(intent);

        // This screen finishes, and the transition uses anim_no for both directions.
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.anim_no);
    }

    private String minutes2HourString(int minutes) {
        // Example: 345 gives "5h45m"; under an hour only minutes appear, so 45 gives "45m" and 0
        // gives "0m".
        int hour = minutes / 60;

        int minute = minutes % 60;
        if (hour == 0) {
            return minute + "m";
        }
        return hour + "h" + minute + "m";
    }

    private void uploadData() {
        // Per-reading sleep temp rows are folded into sleep records and then deleted;
        // parserSleepData returns true, so the delete follows each parse.
        List<Pedometer_Object> sleepRecordTempList = dbHelper.getNotUploadSleepRecordTempByUserId(userinfo.getUserId());
        if (sleepRecordTempList.size() > 0) {
            if (parserSleepData(sleepRecordTempList)) {
                dbHelper.deleteSleepRecordTemp(userinfo.getUserId());
            }
        }
        //copy to heart rate temp to record
        if (dbHelper.getHeartRateRecordTempCountByUserId(userinfo.getUserId()) > 0) {
            // Heart-rate and then sport temp rows are copied into the record tables and deleted,
            // so they count as not uploaded on the next page fill.
            dbHelper.copyHeartRateTempToHeartRateRecord(userinfo.getUserId(), true);
            dbHelper.deleteHeartRateRecordTemp(userinfo.getUserId());
        }

        //copy to sport temp to record
        if (dbHelper.getSportRecordTempCountByUserId(userinfo.getUserId()) > 0) {
            dbHelper.copySportRecordTempToSportRecordV2(userinfo.getUserId());
            dbHelper.deleteSportRecordTemp(userinfo.getUserId(), "");
        }
        // Uploads start only with internet. Each service's static isUploading flag keeps a second
        // upload of the same kind from starting while one runs.
        if (commonfun.haveInternet(this)) {
            if (!AddOriginalSleepRecordsService.isUploading) {
                // Raw sleep rows still flagged UN_UPLOAD are uploaded first. The deletion of
                // NOT_ANALYSIS originals starts here only when none are waiting; otherwise
                // onAddOriginalSleepRecords starts it after the upload.
                int a5SleepTempCount = dbHelper.getA5SleepRecordTempCount(userinfo.getUserId(), UN_UPLOAD);
                Log.d(TAG, "uploadRawSlp.length=" + a5SleepTempCount);
                if (a5SleepTempCount > 0) {
                    calneZaModel.addOriginalSleepRecords(NewCalneZaRecord.this);
                } else if (!DeleteOriginalSleepRecordsService.isUploading && dbHelper.getA5SleepRecordTempCount(userinfo.getUserId(), NOT_ANALYSIS) > 0) {
                    calneZaModel.deleteOriginalSleepRecords(NewCalneZaRecord.this);
                }
            }

            HeartRateRecord[] uploadHr = dbHelper.getNotUploadHeartRateRecordByUserId(userinfo.getUserId());
            Log.d(TAG, "uploadHr.length=" + uploadHr.length);
            if (!HeartRateRecordUploadService.isUploading && uploadHr.length > 0) {
                calneZaModel.uploadHeartRateRecordService(NewCalneZaRecord.this);
            }

            SportRecord[] uploadSpt = dbHelper.getNotUploadSportRecordByUserId(userinfo.getUserId(), null, "Y");
            Log.d(TAG, "uploadSpt.length=" + uploadSpt.length);
            if (!SportRecordJsonUploadService.isUploading) {
                if (uploadSpt.length > 0) {
                    calneZaModel.uploadSportRecordService(NewCalneZaRecord.this, uploadSpt);
                }
            }

            SleepRecord[] uploadSlp = dbHelper.getNotUploadSleepRecordByUserId(userinfo.getUserId());
            Log.d(TAG, "uploadSlp.length=" + uploadSlp.length);
            if (!SleepAnalyzeRecordUploadService.isUploading) {
                if (uploadSlp.length > 0) {
                    calneZaModel.uploadAnalyzeSleepRecordService(NewCalneZaRecord.this);
                }
            }
        }
    }

    private void registerReceivers() {
        // The model registers its own receivers and reports server answers to apiResultCallback;
        // unregisterReceivers undoes both parts.
        calneZaModel.registerReceivers(NewCalneZaRecord.this, TAG, apiResultCallback);
        IntentFilter filterBlePedoDataReceived = new IntentFilter(BlePedoDataReceived);
        filterBlePedoDataReceived.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onBlePedoDataReceived, filterBlePedoDataReceived);

        IntentFilter filterBleNsReceiving = new IntentFilter(BleDataReceiving);
        filterBleNsReceiving.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onBleDataReceiving, filterBleNsReceiving);

        IntentFilter filterBleStartDataReceiveService = new IntentFilter(BleStartDataReceiveService);
        filterBleStartDataReceiveService.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onBleStartDataReceiveService, filterBleStartDataReceiveService);

        IntentFilter filterBleDeviceConnectStateChange = new IntentFilter(BleDeviceConnectStateChange);
        filterBleDeviceConnectStateChange.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onBleDeviceConnectStateChange, filterBleDeviceConnectStateChange);
    }

    private void unregisterReceivers() {
        calneZaModel.unregisterReceivers(this);

        // Each removal has its own try, so a failure for one receiver still lets the others be
        // removed.
        try {
            unregisterReceiver(onBlePedoDataReceived);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            unregisterReceiver(onBleDataReceiving);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            unregisterReceiver(onBleStartDataReceiveService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            unregisterReceiver(onBleDeviceConnectStateChange);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives the server answers for calls made through CalneZaModel. Most methods test for "0"
     * and handle a few named codes, treating any other value as failure.
     */
    private final CalneZaAPIResultCallback apiResultCallback = new CalneZaAPIResultCallback() {
        @Override
        public void onDownloadSportConfig(String result) {
            // On "0" the download is remembered and the page refreshed; on anything else a toast
            // appears. Either way the band sync continues, online through the user-key call and
            // offline from the local record.
            if ("0".equals(result)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewCalneZaRecord.this);
                preferences.edit().putBoolean(PREF_SPORT_TARGET, true).apply();

                setView();
            } else {
                Toast.makeText(NewCalneZaRecord.this, getString(R.string.network_not_stable), Toast.LENGTH_SHORT).show();
            }
            if (commonfun.haveInternet(NewCalneZaRecord.this)) {
                calneZaModel.getNewUserKeyByUserService(NewCalneZaRecord.this, TAG);
            } else {
                connectFromLocalDB();
            }
        }

        @Override
        public void onGetNewUserKeyByUser(String result) {
            // On "0" the stored band is reloaded: firmware naming GSH420, compared upper-cased,
            // opens its own screen, another band is applied without the paired dialog, and no
            // stored band stops the service and clears everything. "5" clears the band; other
            // codes fall back to the local record.
            if ("0".equals(result)) {
                LsDeviceInfo deviceInfo = wristbandDbHelper.getUserWristbandInfo();
                if (deviceInfo != null) {
                    String firmwareVersion = deviceInfo.getFirmwareVersion();
                    if (firmwareVersion != null && firmwareVersion.toUpperCase().contains(CalneZaModel.CalneZaEnum.GSH420.getFirmware())) {
                        goToGSH420Activity();
                    } else {
                        saveHRMSmartWristband(deviceInfo, false);
                    }
                } else {
                    stopBleDataReceiveService();
                    clearDevice();
                }
            } else if ("5".equals(result)) {
                clearDevice();
            } else {
                connectFromLocalDB();
            }
        }

        @Override
        public void onAddUserKeyByUser(String result, String date, LsDeviceInfo wristbandInfo) {
            // The dialog from the serial-number pairing is closed first. On "0" with a MAC address
            // the stored band is replaced and applied with the paired dialog; otherwise a toast
            // appears.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if ("0".equals(result)) {
                String macAddress = wristbandInfo.getMacAddress();
                if (macAddress != null && macAddress.length() > 0) {
                    wristbandDbHelper.deleteUserWristbandDevice();
                    wristbandDbHelper.insertUserWristbandInfo(date, wristbandInfo);
                    saveHRMSmartWristband(wristbandInfo, true);
                } else {
                    Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAddUserKeyByUserA2(String result) {
            // The band was already stored by onPairResult, so it is read back from the database
            // and applied with the paired dialog.
            if ("0".equals(result)) {
                saveHRMSmartWristband(wristbandDbHelper.getUserWristbandInfo(), true);
            } else {
                Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onDeleteWristbandInfo(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            // Same local cleanup as deleteBleConnect, done only after the server confirmed with
            // "0".
            if ("0".equals(result)) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                dbHelper.createCallReminderTableV17(db);
                dbHelper.createAlarmClockTableV17(db);
                stopBleDataReceiveService();
                clearDevice();
            } else {
                Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onDeleteUserKeyByUserA2(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if ("0".equals(result)) {
                // For A2 no receive service is stopped; only the local state is cleared.
                clearDevice();
            } else {
                Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAddWristbandInfo(String result, String date, LsDeviceInfo wristbandInfo) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            String firmwareVersion = wristbandInfo.getFirmwareVersion();
            String macAddress = wristbandInfo.getMacAddress();
            // On "0" the band is stored as in onAddUserKeyByUser. "4" with a MAC address opens a
            // new dialog and sends an update instead, answered in onUpdateWristbandInfo.
            if ("0".equals(result)) {
                if (macAddress != null && macAddress.length() > 0) {
                    wristbandDbHelper.deleteUserWristbandDevice();
                    wristbandDbHelper.insertUserWristbandInfo(date, wristbandInfo);
                    saveHRMSmartWristband(wristbandInfo, true);
                } else {
                    Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
                }
            } else if ("4".equals(result)) {
                if (macAddress != null && macAddress.length() > 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    progressDialog = ProgressDialog.show(NewCalneZaRecord.this, "", getString(R.string.processing), true, false);

                    calneZaModel.updateWristbandInfoService(NewCalneZaRecord.this, firmwareVersion, macAddress);
                } else {
                    Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onUpdateWristbandInfo(String result, String date, String msg, LsDeviceInfo wristbandInfo) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            String macAddress = wristbandInfo.getMacAddress();
            if ("0".equals(result)) {
                if (macAddress != null && macAddress.length() > 0) {
                    wristbandDbHelper.deleteUserWristbandDevice();
                    wristbandDbHelper.insertUserWristbandInfo(date, wristbandInfo);
                    saveHRMSmartWristband(wristbandInfo, true);
                } else {
                    Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
                }
            } else {
                // A failure shows the server's message when one is provided, otherwise the generic
                // text.
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(NewCalneZaRecord.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(NewCalneZaRecord.this, R.string.operate_failed_try_again_later, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onAddOriginalSleepRecords(String result) {
            // After a raw-row upload, the deletion of analysed originals starts if any remain and
            // no deletion is running, keeping the order used in uploadData.
            if (!DeleteOriginalSleepRecordsService.isUploading && dbHelper.getA5SleepRecordTempCount(userinfo.getUserId(), NOT_ANALYSIS) > 0) {
                calneZaModel.deleteOriginalSleepRecords(NewCalneZaRecord.this);
            }
        }

        @Override
        public void onUploadSportRecord(String result) {
            //PASSWORD_NOT_MATCH
            if ("2".equals(result) || "6".equals(result)) {
                // Sport uploads treat "2" and "6" alike: the user is logged out and the password
                // error dialog shown; any other answer refreshes the page. The heart-rate and
                // sleep callbacks below test only "2".
                dbHelper.logoutUser();
                calneZaModel.showPasswordErrorDialog(NewCalneZaRecord.this, userinfo.getUserName());
            } else {
                setView();
            }
        }

        @Override
        public void onUploadHeartRateRecord(String result) {
            //PASSWORD_NOT_MATCH
            if ("2".equals(result)) {
                dbHelper.logoutUser();
                calneZaModel.showPasswordErrorDialog(NewCalneZaRecord.this, userinfo.getUserName());
            } else {
                setView();
            }
        }

        @Override
        public void onUploadAnalyzeSleepRecord(String result) {
            //PASSWORD_NOT_MATCH
            if ("2".equals(result)) {
                dbHelper.logoutUser();
                calneZaModel.showPasswordErrorDialog(NewCalneZaRecord.this, userinfo.getUserName());
            } else {
                setView();
            }
        }

        @Override
        public void onAddSleepLog(String result) {
            // Resetting the counter lets five more taps on the device name send the log again.
            uploadSleepLogCount = 0;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String message;
            if ("0".equals(result)) {
                message = getString(R.string.bug_upload_success);
            } else {
                message = getString(R.string.bug_upload_failed);
            }
            calneZaModel.showMessageDialog(NewCalneZaRecord.this, message);
        }
    };

    /**
     * Callbacks from the A2 helper for search, pairing, data and cancel; they carry out the A2
     * side of processToLinkA2.
     */
    private final CalneZaA2.OnCalneZaA2Listener onCalneZaA2Listener = new CalneZaA2.OnCalneZaA2Listener() {
        @Override
        public void onSearchResponse(LsDeviceInfo deviceInfo) {
            // Height and weight must parse as floats, as in processToLinkA2.
            String height = dbHelper.getUserHeight(userinfo.getUserId());
            String weight = dbHelper.getUserWeight(userinfo.getUserId());
            calneZaA2.showPairA2Dialog(NewCalneZaRecord.this, deviceInfo, Float.parseFloat(height), Float.parseFloat(weight));
        }

        @Override
        public void onPairResult(boolean success, LsDeviceInfo deviceInfo) {
            // Whatever the outcome, the link is no longer active and the button is reset.
            bleConnectingA2 = false;
            btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);

            if (!success) {
                Toast.makeText(NewCalneZaRecord.this, R.string.match_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            @SuppressLint("SimpleDateFormat") String date = DateUtil.isToday("yyyy-MM-dd HH:mm:ss");

            // The band is stored locally first; the server registration answers in
            // onAddUserKeyByUserA2, which applies it with the paired dialog.
            pairedDevice = deviceInfo;
            wristbandDbHelper.insertUserWristbandInfo(date, deviceInfo);
            calneZaModel.addUserKeyByUserA2Service(NewCalneZaRecord.this, deviceInfo);
        }

        @Override
        public void onReceiveData(PedometerData pedometerData) {
            String date = pedometerData.getDate();
            int currentDayWalkSteps = pedometerData.getWalkSteps();
            int currentDayRunSteps = pedometerData.getRunSteps();
            double currentDayCalory = pedometerData.getCalories();
            int currentDayExerciseTime = pedometerData.getExerciseTime();
            int currentDaySleepStatus = pedometerData.getSleepStatus();
            int currentDayIntensityLevel = pedometerData.getIntensityLevel();
            int userId = userinfo.getUserId();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            SimpleDateFormat formatterNew = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);

            // Fallback time kept when the device date cannot be parsed; the reading is then stored
            // under this time.
            String recordTime = "2009/01/01 00:00:00";
            Date date2;
            try {
                // The device date arrives as yyyy-MM-dd HH:mm:ss and is rewritten as yyyy/MM/dd
                // HH:mm:ss, the form the other date handling in this screen parses.
                date2 = formatter.parse(date);
                if (date2 != null) {
                    recordTime = formatterNew.format(date2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NewCalneZaRecord.this);
            // Cached totals for setSportView: steps are walk plus run, so 3000 and 500 give
            // "3500", and calories are rounded, 152.5 giving 153. The heart-rate cache is blanked,
            // so setHeartRateView falls back to stored records.
            settings.edit().putString("HeartRate_temp", "").apply();
            settings.edit().putString("HeartRateTime_temp", "").apply();
            settings.edit().putString("Steps_temp", String.valueOf(currentDayWalkSteps + currentDayRunSteps)).apply();
            settings.edit().putString("ExerciseTime_temp", String.valueOf(currentDayExerciseTime)).apply();
            settings.edit().putString("Calories_temp", String.valueOf(Math.round(currentDayCalory))).apply();
            settings.edit().putString("Distance_temp", String.valueOf(pedometerData.getDistance())).apply();

            // Every packet becomes a sport temp row. A non-zero sleep status also adds a sleep
            // temp row, which uploadData later folds through parserSleepData.
            if (currentDaySleepStatus == 0) {
                SportRecord sportTempRecord = new SportRecord(userId, "420", getResources().getString(R.string.smart_band), null, (float) currentDayCalory, currentDayExerciseTime, recordTime, String.valueOf(pedometerData.getDistance()), (currentDayWalkSteps + currentDayRunSteps), "Y", null, null, null, null, null, null, null, null, null, 0, 1);
                dbHelper.addSportRecordTemp(sportTempRecord);
            } else {
                SportRecord sportTempRecord = new SportRecord(userId, "420", getResources().getString(R.string.smart_band), null, (float) currentDayCalory, currentDayExerciseTime, recordTime, String.valueOf(pedometerData.getDistance()), (currentDayWalkSteps + currentDayRunSteps), "Y", null, null, null, null, null, null, null, null, null, 0, 1);
                dbHelper.addSportRecordTemp(sportTempRecord);
                dbHelper.addSleepRecordTemp(userId, recordTime, currentDaySleepStatus, currentDayIntensityLevel, currentDayWalkSteps);
            }
        }

        @Override
        public void onCancel() {
            // End of an A2 session: the link state and screen flags are released, and uploadData
            // moves the rows just written and starts the uploads.
            bleConnectingA2 = false;
            btnBtLink.setBackgroundResource(R.drawable.bt_button_pressed);

            releaseScreenOn();
            uploadData();
        }
    };

    /**
     * Granted: GPS is checked next, then isCalneZaA2 chooses the A2 link or the receive service,
     * the latter only for a known band type. Denied: shouldRequestForPermissionManual true shows a
     * toast, and false asks again through requestPermissionByManual.
     */
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean isGranted, boolean shouldRequestForPermissionManual) {
            if (isGranted) {
                if (permissionRequestHelper.needRequestForGPS()) {
                    permissionRequestHelper.requestForGpsDialog();
                } else {
                    if (isCalneZaA2) {
                        processToLinkA2();
                    } else {
                        CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(pairedDevice);
                        if (type != null) {
                            startBleDataReceiveService();
                        }
                    }
                }
            } else {
                if (shouldRequestForPermissionManual) {
                    Toast.makeText(NewCalneZaRecord.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                } else {
                    permissionRequestHelper.requestPermissionByManual();
                }
            }
        }
    };

    /**
     * Called after the GPS dialog. Enabled continues exactly as a granted permission does, and
     * disabled ends with a toast.
     */
    private final PermissionRequestHelper.OnGPSEnableResult onGPSEnableResult = new PermissionRequestHelper.OnGPSEnableResult() {
        @Override
        public void onResult(boolean isGPSEnable) {
            if (isGPSEnable) {
                if (isCalneZaA2) {
                    processToLinkA2();
                } else {
                    CalneZaModel.CalneZaEnum type = calneZaModel.getCalneZaTypeByDevice(pairedDevice);
                    if (type != null) {
                        startBleDataReceiveService();
                    }
                }
            } else {
                Toast.makeText(NewCalneZaRecord.this, R.string.need_turn_on_gps, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
