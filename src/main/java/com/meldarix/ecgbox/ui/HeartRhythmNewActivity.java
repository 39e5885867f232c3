/*
 * Runs the ECG home screen with two tabs, a six-index measurement and a breathing-training setup,
 * both driven by the shared ECGBox singleton. A tap on the Bluetooth icon passes permission and
 * GPS checks to onBtStart, which scans and starts a ten-second connect timer. onConnect then sets
 * CONNECTED, and in the six-index tab onReceive feeds raw samples and R2R intervals into
 * ECGIndexR2RUtility, whose callbacks switch the preparing, stability, measuring and warning
 * panels until onMeasureFinish saves a record. Cancel buttons, failures, tab switches and onStop
 * all reset through userCancel. Pending records are uploaded breath records first, then index
 * records, chained through a broadcast receiver and API callbacks.
 */
package com.meldarix.ecgbox.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.androidplot.xy.XYPlot;
import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.utility.CustomThemeHelper;
import com.meldarix.ecgbox.ECGBox;
import com.meldarix.ecgbox.ECGBoxData;
import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.database.ECGIndexRecordDataEntity;
import com.meldarix.ecgbox.database.ECGIndexRecordDataSource;
import com.meldarix.ecgbox.database.ECGIndexResultDataEntity;
import com.meldarix.ecgbox.database.ECGIndexResultDataSource;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;
import com.meldarix.ecgbox.service.AddECGBreathRecordService;
import com.meldarix.ecgbox.utility.BaseActivity;
import com.meldarix.ecgbox.utility.BatteryResource;
import com.meldarix.ecgbox.utility.ECGIndexAPIHelper;
import com.meldarix.ecgbox.utility.ECGIndexDataBuilder;
import com.meldarix.ecgbox.utility.ECGIndexR2RUtility;
import com.meldarix.ecgbox.utility.ECGIndexResultViewHelper;
import com.meldarix.ecgbox.utility.PlotDraw;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.lanritro.MyMainPage;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

/**
 * 監測首頁配合 ECGBox 的版本
 */
public class HeartRhythmNewActivity extends BaseActivity {
    private static final String TAG = "HeartRhythmNewActivity";

    /**
     * Preference file shared by setupBindButton and onConnect. PREF_MAC_ADDRESS holds the bound
     * device MAC. PREF_BIND_FLAG, while true, makes onConnect store the next connected device's
     * MAC and then remove the flag.
     */
    private static final String PREFS_NAME = "GSHECG";
    private static final String PREF_MAC_ADDRESS = "PREF_MAC_ADDRESS";
    private static final String PREF_BIND_FLAG = "PREF_BIND_FLAG";

    private View titleShareView;
    private Button ibBindBlack;

    private TextView tvUploadCount;
    /**
     * Filled by updateNotUploadCount together with mNotUploadSixIndexCount. uploadToServer and the
     * breath-upload receiver read these counts, so they must be refreshed before an upload is
     * started.
     */
    private int mNotUploadBreathCount = 0;

    private PermissionRequestHelper permissionRequestHelper;
    private ECGIndexAPIHelper apiHelper;

    // 目前畫面：1 = 六大指標，0 = 呼吸訓練
    private int nowViewId;

    //呼吸訓練
    private static final int ECG_BLE_WAIT_TIME = 10;
    private TextView tv_bt_setting_sound, tv_bt_setting_sec, tv_bt_total_cycle, tv_bt_total_times;
    private TextView tv_choose_partner_title;
    private TextView tv_bt_add_bgm_and_beep_illustrate;
    private ImageButton iv_ecg_bear, iv_ecg_man, iv_ecg_woman;
    private String partner;
    /**
     * Breathing defaults are 3 s inhale, 6 s exhale and 20 cycles. initBreathingView overrides
     * each one with a positive stored preference, and updateBreathSetting recomputes cycles from a
     * total time.
     */
    private int inhaleSec = 3, aspirateSec = 6, cycles = 20;
    private float holdSec = 0;
    /**
     * Sound choices use the picker values 1 to 3. updateBreathSetting shows 1 as the off text, 2
     * as "1" and 3 as "2".
     */
    private int BGMSound = 1, BeepSound = 1;
    /**
     * Labels for the two sound pickers. Slot 0 stays null until setBGMNumberPicker or
     * setBeepNumberPicker fills it with the localized off text. The three entries match the picker
     * range 1 to 3.
     */
    private final String[] BGMDisplayItem = {null, "1", "2"};
    private final String[] BeepDisplayItem = {null, "1", "2"};
    private LinearLayout layout_bgm_setting;
    private LinearLayout layout_beep_setting;
    //顯示資訊
    private ScrollView indexResultScrollView;
    private LinearLayout indexResultLinearLayout;
    private ImageView uid_pic_1;
    private int mNotUploadSixIndexCount = 0;

    //raw data test
    private ArrayList<Integer> arrRawDataTester;
    private int intRawDataMaxCount;     //原始心跳數據最低需要之數量
    private int intRawDataLowerBound;   //差距下界
    private int intRawDataUpperBound;   //差距上界
    private boolean beNeedRawDataTest;    //是否使用原始資料分析

    //原始資料
    private final List<Integer> smoothList = new ArrayList<>();

    /**
     * Images alternated by startSwitching. currentIndex wraps with modulo images.length, so with
     * two images it runs 0, 1, 0, 1 and so on.
     */
    private int[] images = {R.drawable.ecg_alcohol1_pic, R.drawable.ecg_alcohol2_pic};
    private int currentIndex = 0;
    /**
     * Handler built on the activity's thread. switchRunnable reposts itself here, and userCancel
     * and onDestroy remove it.
     */
    private Handler handler = new Handler();
    private Runnable switchRunnable;
    private View ll_ecg_name_intro;
    private TextView tv_signal_quality;
    /**
     * Counts taps on the measuring label. At the fifth tap it resets to 0 and toggles the SQ text,
     * so every fifth tap flips the visibility again.
     */
    private int measuring_label_click_count = 0;

    //Layout
    private TextView tv_measuring_good;
    private TextView tv_measuring_label;
    private View ll_preparing;
    private View ll_hr;
    private View ll_progress;
    private View ll_rr_spread;

    private ImageView iv_ble;
    private ImageView iv_device_pic;
    private ImageView iv_power_rate;
    private ImageView iv_power_rate_measuring;
    private TextView tv_power_rate_measuring;
    private TextView tv_power_rate;
    private static final String PREF_ECG_BATTERY_LEVEL = "PREF_ECG_BATTERY_LEVEL";
    private TextView tv_record_time;
    private TextView tv_index_displayName;
    private TextView tv_reachedRate;

    private View rl_measuring;
    private View rl_connection_failure;

    private BatteryResource battery;
    private BatteryResource battery_big;

    private PlotDraw plotDraw;

    private TextView tv_hr_measuring;

    private ProgressBar pb_timeout;
    private TextView tv_timeout;
    private TextView tv_rrSpread;

    private View rl_measuring_poor;
    private ImageView iv_poor_pic;
    private View rl_bt_no_connection;

    private View rl_measuring_alcohol; //酒精
    private View rl_measuring_two_way; //二導

    /* 藍芽連接時間10秒 */
    private Timer timer_wait_connected;
    /**
     * Seconds left before a connect attempt gives up. WaitingTimerTask decrements it once per
     * second on the timer thread, and resetTimer restores it to ECG_BLE_WAIT_TIME.
     */
    private int waitTimes = ECG_BLE_WAIT_TIME;

    private ECGIndexR2RUtility r2rUtility;
    /**
     * Set to 35 in onCreate. The same value goes to r2rUtility.recordR2R for every interval and to
     * ECGIndexDataBuilder when results are built.
     */
    private int rrSpreadThreshold = 0;
    /**
     * Taken from the newest composite record in refreshLastSixIndexRecord.
     */
    private float finalRRSpread = 0F;

    /**
     * Connection state machine. onBtStart sets CONNECTION, onConnect sets CONNECTED,
     * gotoSixMeasuring sets TRACKING_COUNT_DOWN, and userCancel returns to READY. onBtStart treats
     * CONNECTION or CONNECTED as a request to cancel, and every breathing start button requires
     * CONNECTED.
     */
    private enum eMode {
        READY, //等待
        CONNECTION, //連結中
        CONNECTED, //已連接
        TRACKING_COUNT_DOWN //倒數量測中
    }

    /**
     * Result of checkMaxMinDifferenceInArray on the raw-sample window. In onReceive, the two limit
     * cases cancel measuring with codes 1 and 2, the same codes onStatusChange maps to the alcohol
     * and two-lead panels.
     */
    public enum DifferenceResult {
        WITHIN_RANGE,
        ABOVE_UPPER_LIMIT,
        BELOW_LOWER_LIMIT
    }

    private eMode currentMode = eMode.READY;

    private Drawable selectDrawable;
    private int selectTextColor;
    private Drawable unselectDrawable;
    private int unselectTextColor;

    /**
     * Stays -1 until onBattery reports a positive level. It is passed to breathing training as
     * battery_value.
     */
    private int batteryValue = -1;

    /**
     * Filled in onConnect. The MAC is stored in both tabs with its colons removed, but the device
     * name is stored only when the breathing tab is active.
     */
    private String ecgDeviceName = "";
    private String ecgMacAddress = "";

    //保存
    private String startTime = ""; //開始時間
    /**
     * startTime is stamped in gotoSixMeasuring and endTime in onMeasureFinish. saveEcgResult
     * writes both into the record as SDT and EDT.
     */
    private String endTime = ""; //結束時間
    /**
     * isWangDoctor comes from the parent serial number and changes hold time, texts, images, sound
     * settings and breathing presets throughout. isGSHHRV comes from the login user name and is
     * the only case in which the overlay button gets a click listener.
     */
    private boolean isWangDoctor = false;
    private boolean isGSHHRV = false;

    /**
     * Set by goToBreathingTraining so that the following onStop leaves the BLE connection up for
     * the training screen. onStop clears it afterwards, so the next stop cancels again.
     */
    private boolean isGoToBreathTraining = false;
    /**
     * Set in onActivityResult when training reports a disconnect. The next onDisconnect consumes
     * it and returns without cancelling or showing the failure panel.
     */
    private boolean disconnectFromBreathTraining = false;
    /**
     * Stall detection for onReceiveMeasuringLeftPercent. oldPercent holds the last reported value
     * and times counts consecutive repeats; gotoSixMeasuring resets both.
     */
    private float oldPercent = 0F;
    private int times = 0;
    /**
     * Becomes true when a sample arrives while r2rUtility is preparing, and from then on it
     * enables the raw-range check in onReceive. onDisconnect clears it, but userCancel does not.
     */
    private boolean startMeasure = false;

    /**
     * Setup order matters. The user flags come first because findView picks texts and images by
     * them. Then the theme drawables, API helper and R2R utility are built, then findView and
     * setSixIndexView. setSixIndexView runs before uploadToServer because it refreshes the pending
     * counts that uploadToServer reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecg_activity_heart_rhythm_new);

        String serialNo = dbHelper.getParentSerialNo();
        Log.d(TAG, "serialNo = " + serialNo);
        // A match on either of two fixed serial numbers sets the flag. The flag then gives a
        // default hold time of 0.5 s instead of 0.
        isWangDoctor = "9ab741b0".equals(serialNo) || "1431d53a".equals(dbHelper.getParentSerialNo());

        if(isWangDoctor) {
            holdSec = 0.5F;
        } else {
            holdSec = 0;
        }

        /* 這些帳號視為內部使用者 */
        UserInfo info = dbHelper.getLoginUserInfo();
        if(info != null) {
            String name = info.getUserName();
            // Only a user name of exactly 8 characters with this prefix counts. A null user info
            // or a null name leaves the flag false.
            if(name != null && name.startsWith("gshhrv") && name.length() == 8) {
                isGSHHRV = true;
            }
        }

        // The RR spread threshold. showAlertDialog prints the same 35% in its text.
        rrSpreadThreshold = 35;

        SharedPreferences preferences = getSharedPreferences("Intro", MODE_PRIVATE);
        preferences.edit().putBoolean("IntroClick", true).apply();

        initTitleBar(false, getString(R.string.ecg_six_index), "", false, true, false, true, false);
        titleShareView = getTitleShareView();

        CustomThemeHelper theme = CustomThemeHelper.getInstance();
        //標籤顏色
        int unSelectTextColor = theme.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        View rlRoot = findViewById(R.id.rv_Bottonsp1);
        rlRoot.setBackground(commonfun.getRectDrawable(getResources(), unSelectTextColor, 1, 100, false));

        // The selected tab drawable is filled and the tab bar outline uses the same theme color,
        // while unselected tabs get a flat color. setSixIndexView and setBreathingTrainingView
        // swap these four values between the two tab buttons.
        selectDrawable = commonfun.getRectDrawable(getResources(), unSelectTextColor, 0, 100, true);
        selectTextColor = theme.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        initProgressDialog();

        // The listener chains index uploads and downloads. Its receivers are registered in
        // onResume and unregistered in onStop.
        apiHelper = new ECGIndexAPIHelper(this, "HeartRhythmNewActivity");
        apiHelper.setOnECGIndexAPIListener(onECGIndexAPIListener);

        //新增R2RUtility
        r2rUtility = new ECGIndexR2RUtility(onR2RStatusCallback);
        // Forced to -1 so breathing training gets no level until onBattery reports one.
        batteryValue = -1;

        nowViewId = 1;

        //抓取控制項
        findView();

        //預設顯示六大指標畫面
        setSixIndexView();

        /* 開機上傳 */
        uploadToServer();

        permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
        permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);


        // Looked up after findView but before anything can call userCancel, which hides this view.
        // The key_value extra decides whether showIntroText fills it.
        ll_ecg_name_intro = findViewById(R.id.ecg_name_intro);
        /* 顯示綁定資訊框 */
        String value = getIntent().getStringExtra("key_value");

        if(value != null) {
            showIntroText(value, isWangDoctor, ll_ecg_name_intro);
        }

        //綁定MAC
        ibBindBlack = (Button) findViewById(R.id.btn_overlay);
        // Only the internal accounts get this listener. The first click while the overlay is
        // visible calls setupBindButton, which replaces the listener, so the bind dialog opens
        // from the next click on.
        if(isGSHHRV) {
            ibBindBlack.setOnClickListener(v -> {
                if (ibBindBlack.getVisibility() == View.VISIBLE) {
                    setupBindButton();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // The activity is re-attached on every resume because onStop unregisters the receivers.
        // setupECG points the shared ECGBox listeners back at this activity and resends the user
        // profile. Then the active tab's last record and the weekly rate are refreshed.
        super.onResume();

        registerReceivers();

        setupECG(userinfo);
        if (nowViewId == 1) {
            refreshLastSixIndexRecord();
        } else if (nowViewId == 0) {
            refreshLastBreathRecord();
        }
        updateReachedRate();
    }

    //--------------------------------------------------------------

    @Override
    protected final void backActivity() {
        // Back closes the first visible overlay in this order. Measuring and warning overlays go
        // through userCancel, which also stops the connection. The no-connection panel is only
        // hidden. With nothing open, the app returns to MyMainPage and finishes.
        if (rl_connection_failure.getVisibility() == View.VISIBLE) {
            userCancel();
        } else if (rl_measuring_poor.getVisibility() == View.VISIBLE) {
            userCancel();
        } else if (rl_measuring.getVisibility() == View.VISIBLE) {
            userCancel();
        } else if (rl_measuring_alcohol.getVisibility() == View.VISIBLE) {
            userCancel();
        } else if (rl_measuring_two_way.getVisibility() == View.VISIBLE) {
            userCancel();
        } else if (rl_bt_no_connection.getVisibility() == View.VISIBLE) {
            rl_bt_no_connection.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, MyMainPage.class);
            startActivity(intent);
            finish();
        }
    }

    //--------------------------------------------------------------

    @Override
    protected void onStop() {
        // Leaving for breathing training keeps the connection. Any other stop cancels measuring
        // and scanning. Receivers are released here to pair with registerReceivers in onResume,
        // and the keep-screen-on flag is cleared.
        if (isGoToBreathTraining == false) {
            userCancel();
        }
        isGoToBreathTraining = false;

        dismissProgressDialog();

        unregisterReceivers();

        releaseWakeLock();

        super.onStop();
    }

    //--------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (switchRunnable != null) {
            handler.removeCallbacks(switchRunnable); // 停止定時器
        }
    }

    //--------------------------------------------------------------
    private void findView() {
        // Each init step looks up its own views. An exception in one step skips all later steps
        // and is only logged, so their fields would stay null for userCancel and the tab setup.
        try {
            LinearLayout bottomTabBar = findViewById(R.id.ll_tabbar);

            //底部分頁
            initBottomTabBar(bottomTabBar);
            initDashboard();
            initToolbar();
            initRawDataTest();
            initConnectionFailurePanel();
            initSignalUnstablePanel();
            initMeasuringPanel();
            initDateAndBatteryBar();
            initNoConnectPanel();
            initReachedRate();
            initIndexResultView();
            initBreathingView();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    private void initDashboard() {
        try {
            tvUploadCount = findViewById(R.id.tvUploadCount);  //還沒上傳至系統的資料筆數
            initSubTitleStyle(tvUploadCount);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        iv_ble = findViewById(R.id.iv_ble);  //藍芽連接icon
        // Tapping the Bluetooth icon starts the permission flow in goToBle, which ends in
        // onBtStart.
        iv_ble.setOnClickListener(view -> goToBle(view));
    }

    /**
     * 初始化原始資料所需的變數
     */
    public void initRawDataTest() {
        // The same list object is kept across calls and only cleared, so references held elsewhere
        // stay valid.
        if (arrRawDataTester != null) {
            arrRawDataTester.clear();
        } else {
            arrRawDataTester = new ArrayList<>();
        }

        // 原始資料差值超出上下界時會取消測量
        // 初始值
        intRawDataMaxCount = 1400;
        // Checking starts once 1400 samples are buffered. For example, samples ranging from 500 to
        // 2100 spread 1600, which is below 1900, so onReceive cancels with code 2. A spread of
        // 25000 exceeds 21000 and cancels with code 1.
        intRawDataLowerBound = 1900;
        intRawDataUpperBound = 21000;
        beNeedRawDataTest = true;
    }

    private void initConnectionFailurePanel() {
        try {
            // The failure panel only offers cancel. It is shown after the connect timer runs out,
            // after a disconnect, or when BLE is not ready.
            rl_connection_failure = findViewById(R.id.rl_connection_failure);
            Button button_cancel = rl_connection_failure.findViewById(R.id.btnCancel);
            button_cancel.setOnClickListener(view -> userCancel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSignalUnstablePanel() {
        try {
            rl_measuring_poor = findViewById(R.id.rl_measuring_poor);
            rl_measuring_alcohol = findViewById(R.id.rl_measuring_alcohol);
            rl_measuring_two_way = findViewById(R.id.rl_measuring_two_way);
            TextView textView_poor_msg = rl_measuring_poor.findViewById(R.id.textView_poor_msg);
            textView_poor_msg.setText(isWangDoctor ? R.string.ecg_signal_unstable_tips_wang : R.string.ecg_signal_unstable_tips);

            iv_poor_pic = rl_measuring_poor.findViewById(R.id.iv_poor_edit);

            Button button_cancel_poor = rl_measuring_poor.findViewById(R.id.btnCancelPoor);
            button_cancel_poor.setOnClickListener(view -> userCancel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAlcoholPanel() {

        // Reached after onStatusChange reports status 1, right after userCancel has hidden every
        // panel. With isWangDoctor a fixed image is shown. Otherwise startSwitching alternates the
        // two images until userCancel or onDestroy removes the runnable. The cancel button is
        // re-bound on each call.
        ImageView ecg_use_alcohol = rl_measuring_alcohol.findViewById(R.id.iv_use_alcohol);
        TextView textView_alcohol_msg = rl_measuring_alcohol.findViewById(R.id.textView_alcohol_msg);

        if(isWangDoctor) {
            ecg_use_alcohol.setImageResource(R.drawable.ecg_alcohol2_pic);
            textView_alcohol_msg.setText(R.string.ecg_please_use_alcohol_wang);
        } else {
            startSwitching(ecg_use_alcohol); //開始圖片轉場
            textView_alcohol_msg.setText(R.string.ecg_please_use_alcohol);
        }

        rl_measuring_alcohol.setVisibility(View.VISIBLE);
        Button button_cancel_poor = rl_measuring_alcohol.findViewById(R.id.btnCancelPoor);
        button_cancel_poor.setOnClickListener(view -> userCancel());
    }

    private void initTwoWayPanel() {

        // Reached after onStatusChange reports status 2. Only the message depends on isWangDoctor,
        // and cancel goes through userCancel like the other panels.
        TextView textView_two_way_msg = rl_measuring_two_way.findViewById(R.id.textView_two_way_msg);
        if(isWangDoctor) {
            textView_two_way_msg.setText(R.string.ecg_please_two_way_wang);
        } else {
            textView_two_way_msg.setText(R.string.ecg_please_two_way);
        }

        rl_measuring_two_way.setVisibility(View.VISIBLE);
        Button button_cancel_poor = rl_measuring_two_way.findViewById(R.id.btnCancelPoor);
        button_cancel_poor.setOnClickListener(view -> userCancel());
    }

    private void startSwitching(ImageView img) {
        // The runnable reposts itself every 1000 ms, so it keeps running until removeCallbacks is
        // called with switchRunnable. With two images the view goes 0 to 1 after one second and
        // back to 0 after two.
        switchRunnable = new Runnable() {
            @Override
            public void run() {
                currentIndex = (currentIndex + 1) % images.length; // 循環切換圖片
                img.setImageResource(images[currentIndex]);
                handler.postDelayed(this, 1000); // 每隔1000毫秒切換一次
            }
        };
        handler.postDelayed(switchRunnable, 1000); // 初始延遲1000毫秒後開始切換
    }

    private void initMeasuringPanel() {
        try {
            rl_measuring = findViewById(R.id.rl_measuring);

            tv_signal_quality = rl_measuring.findViewById(R.id.tv_signal_quality);
            // The SQ text is hidden by default. Five taps on the measuring label show it, and
            // onOverallSignalQualityReceiveListener keeps its value current.
            tv_signal_quality.setVisibility(View.INVISIBLE);
            tv_signal_quality.setText("SQ:");

            tv_power_rate_measuring = rl_measuring.findViewById(R.id.tv_power_rate_measuring);
            tv_power_rate_measuring.setVisibility(View.INVISIBLE);
            iv_power_rate_measuring = rl_measuring.findViewById(R.id.iv_power_rate_measuring);
            LayerDrawable batteryLayerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.ecg_battery_big);
            iv_power_rate_measuring.setImageDrawable(batteryLayerDrawable);
            battery_big = new BatteryResource(this, batteryLayerDrawable, BatteryResource.MODE.LARGER);
            iv_power_rate_measuring.setVisibility(View.INVISIBLE);

            tv_measuring_good = rl_measuring.findViewById(R.id.tv_measuring_good);

            tv_measuring_label = rl_measuring.findViewById(R.id.tv_measuring_label);
            // 連續點擊 5 次切換訊號品質顯示
            tv_measuring_label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    measuring_label_click_count++;

                    if (measuring_label_click_count == 5) {
                        measuring_label_click_count = 0;
                        if(tv_signal_quality.getVisibility() == View.VISIBLE) {
                            tv_signal_quality.setVisibility(View.INVISIBLE);
                        } else {
                            tv_signal_quality.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            XYPlot xyPlot = rl_measuring.findViewById(R.id.ecg_plot);
            plotDraw = new PlotDraw(this, xyPlot, ContextCompat.getColor(this, R.color.ecg_hr_trend_line_color));
            // These are the same values onConnect applies for the first device-name prefix. The
            // second prefix uses 5000 as the second argument.
            plotDraw.setupPlotWithXRange(-5000, 10000, 2000);

            ll_preparing = rl_measuring.findViewById(R.id.linearLayout_preparing);
            iv_device_pic = ll_preparing.findViewById(R.id.iv_edit);
            TextView textView = ll_preparing.findViewById(R.id.tv_hint_message);
            textView.setText(isWangDoctor ? R.string.ecg_measuring_connection_tips_wang : R.string.ecg_measuring_connection_tips);

            ll_hr = rl_measuring.findViewById(R.id.linearLayout_hr);
            tv_hr_measuring = ll_hr.findViewById(R.id.tv_HR_measuring);
            tv_hr_measuring.setText("--");

            ll_progress = rl_measuring.findViewById(R.id.linearLayout_progress);
            pb_timeout = ll_progress.findViewById(R.id.pb_timeout);
            // The bar shows the percentage still left, so it starts full.
            // updateMeasureLeftPercentText lowers it as measuring proceeds.
            pb_timeout.setMax(100);
            pb_timeout.setProgress(100);

            tv_timeout = ll_progress.findViewById(R.id.tv_timeout);

            ll_rr_spread = rl_measuring.findViewById(R.id.linearLayout_rrSpread);
            tv_rrSpread = ll_rr_spread.findViewById(R.id.tv_rrSpread);

            Button button_cancel = rl_measuring.findViewById(R.id.btnCancel);
            button_cancel.setOnClickListener(view -> userCancel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDateAndBatteryBar() {
        int timeTextColor = CustomThemeHelper.getInstance().getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));

        iv_power_rate = findViewById(R.id.iv_power_rate);
        LayerDrawable batteryLayerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.ecg_battery);
        iv_power_rate.setImageDrawable(batteryLayerDrawable);
        // The small battery icon on the main screen. showBatteryLevel sets it from the stored
        // level, while battery_big serves the measuring overlay.
        battery = new BatteryResource(this, batteryLayerDrawable, BatteryResource.MODE.NORMAL);

        tv_record_time = findViewById(R.id.tv_record_time);
        tv_record_time.setTextColor(timeTextColor);
        // Hidden until refreshLastSixIndexRecord or refreshLastBreathRecord finds a record.
        tv_record_time.setVisibility(View.INVISIBLE);

        tv_index_displayName = findViewById(R.id.tv_index_displayName);
        tv_index_displayName.setVisibility(View.INVISIBLE);

        tv_power_rate = findViewById(R.id.tv_power_rate);
    }

    private void initNoConnectPanel() {
        try {
            rl_bt_no_connection = findViewById(R.id.rl_bt_no_connection);
            Button btCancel = rl_bt_no_connection.findViewById(R.id.btnCancel);
            btCancel.setOnClickListener(v -> userCancel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initReachedRate() {
        tv_reachedRate = findViewById(R.id.textView_reachedRate);
    }

    private void initIndexResultView() {
        indexResultScrollView = findViewById(R.id.sv_index_result);
        indexResultLinearLayout = findViewById(R.id.ll_index_result);
        uid_pic_1 = findViewById(R.id.uid_pic1);
    }

    //--------------------------------------------------------------
    private void initBreathingView() {
        // Sets up the breathing tab: partner choice, stored settings, the start button and the
        // custom-setting panel with its pickers. Defaults apply where a stored value is missing or
        // not positive. The summary text is written once through updateBreathSetting, which also
        // saves the values back.
        partner = "bear";
        iv_ecg_bear = findViewById(R.id.iv_ecg_bear);
        iv_ecg_man = findViewById(R.id.iv_ecg_man);
        iv_ecg_woman = findViewById(R.id.iv_ecg_woman);
        tv_bt_setting_sound = findViewById(R.id.tv_bt_setting_sound);
        layout_bgm_setting = findViewById(R.id.layout_bgm_setting);
        layout_beep_setting = findViewById(R.id.layout_beep_setting);
        tv_bt_setting_sec = findViewById(R.id.tv_bt_setting_sec);
        tv_bt_total_cycle = findViewById(R.id.tv_bt_total_cycle);
        tv_bt_total_times = findViewById(R.id.tv_bt_total_times);
        tv_choose_partner_title = findViewById(R.id.tv_choose_partner_title);
        tv_bt_add_bgm_and_beep_illustrate = findViewById(R.id.tv_bt_add_bgm_and_beep_illustrate);

        // With isWangDoctor, only the bear partner and the sound explanation remain. The partner
        // title, the sound summary and both sound rows are hidden.
        if (isWangDoctor) {
            iv_ecg_man.setVisibility(View.GONE);
            iv_ecg_woman.setVisibility(View.GONE);
            tv_bt_setting_sound.setVisibility(View.INVISIBLE);
            layout_bgm_setting.setVisibility(View.GONE);
            layout_beep_setting.setVisibility(View.GONE);
            tv_choose_partner_title.setVisibility(View.GONE);
            tv_bt_add_bgm_and_beep_illustrate.setVisibility(View.VISIBLE);
        } else {
            iv_ecg_woman.setVisibility(View.VISIBLE);
            iv_ecg_man.setVisibility(View.VISIBLE);
            tv_bt_add_bgm_and_beep_illustrate.setVisibility(View.GONE);
        }

        //夥伴選擇了
        iv_ecg_bear.setOnClickListener(view -> {
            // A tap stores the partner text passed to training and gives only the chosen image its
            // selected background.
            if (!iv_ecg_bear.getBackground().equals(R.drawable.ecg_bear_select)) {
                partner = "bear";
                iv_ecg_bear.setBackground(getResources().getDrawable(R.drawable.ecg_bear_select));
                iv_ecg_man.setBackground(getResources().getDrawable(R.drawable.ecg_man));
                iv_ecg_woman.setBackground(getResources().getDrawable(R.drawable.ecg_woman));
            }
        });
        iv_ecg_woman.setOnClickListener(view -> {
            if (!iv_ecg_woman.getBackground().equals(R.drawable.ecg_woman_select)) {
                partner = "woman";
                iv_ecg_bear.setBackground(getResources().getDrawable(R.drawable.ecg_bear));
                iv_ecg_man.setBackground(getResources().getDrawable(R.drawable.ecg_man));
                iv_ecg_woman.setBackground(getResources().getDrawable(R.drawable.ecg_woman_select));
            }
        });
        iv_ecg_man.setOnClickListener(view -> {
            if (!iv_ecg_man.getBackground().equals(R.drawable.ecg_man_select)) {
                partner = "man";
                iv_ecg_bear.setBackground(getResources().getDrawable(R.drawable.ecg_bear));
                iv_ecg_man.setBackground(getResources().getDrawable(R.drawable.ecg_man_select));
                iv_ecg_woman.setBackground(getResources().getDrawable(R.drawable.ecg_woman));
            }
        });

        //設定的呼吸資訊
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // getInt returns -1 when a key is absent, and only positive stored values replace the
        // defaults.
        int defInSec = pref.getInt("PREF_ECG_INHALE_SEC", -1);
        if (defInSec > 0) {
            inhaleSec = defInSec;
        }
        defInSec = pref.getInt("PREF_ECG_ASPIRATE_SEC", -1);
        if (defInSec > 0) {
            aspirateSec = defInSec;
        }
        defInSec = pref.getInt("PREF_ECG_CYCLES", -1);
        if (defInSec > 0) {
            cycles = defInSec;
        }
        // This local holdSec shadows the field, so a positive stored hold time is assigned through
        // this.holdSec.
        float holdSec = pref.getFloat("PREF_ECG_HOLD_SEC", -1);
        if (holdSec > 0) {
            this.holdSec = holdSec;
        }

        //背景音和音效選擇
        int BGMNumber = pref.getInt("PREF_ECG_HOLD_BGM", -1);
        if (BGMNumber > 0) {
            BGMSound = BGMNumber;
        }
        int BeepNumber = pref.getInt("PREF_ECG_HOLD_BEEP", -1);
        if (BeepNumber > 0) {
            BeepSound = BeepNumber;
        }
        if (isWangDoctor) {
            // With the defaults (3 + 6 + 0) × 20 = 180 seconds, from which updateBreathSetting
            // derives 20 cycles again. With isWangDoctor the summary always shows sound values 2
            // and 1.
            updateBreathSetting(inhaleSec, aspirateSec, this.holdSec, (inhaleSec + aspirateSec + this.holdSec) * cycles, 2, 1);
        } else {
            updateBreathSetting(inhaleSec, aspirateSec, this.holdSec, (inhaleSec + aspirateSec + this.holdSec) * cycles, BGMSound, BeepSound);
        }

        //準備訓練
        Button btStart = findViewById(R.id.btn_bt_btn_start);

        // These locals refer to the same views as the fields of the same names and are captured by
        // the setting-button listener.
        LinearLayout layout_bgm_setting = findViewById(R.id.layout_bgm_setting);
        LinearLayout layout_beep_setting = findViewById(R.id.layout_beep_setting);

        btStart.setOnClickListener(view -> {
            // Training needs a live connection; without one the no-connection panel is shown
            // instead.
            if (currentMode != eMode.CONNECTED) {
                rl_bt_no_connection.setVisibility(View.VISIBLE);
            } else {
                if (isWangDoctor) {
                    // Level 3 is used for the custom setting. With isWangDoctor the sounds are
                    // fixed to 3 and 2 rather than the chosen ones.
                    goToBreathingTraining(3, inhaleSec, this.holdSec, aspirateSec, cycles, partner, 3, 2);
                } else {
                    goToBreathingTraining(3, inhaleSec, this.holdSec, aspirateSec, cycles, partner, BGMSound, BeepSound);
                }
            }
        });
        //自訂訓練
        View viewSetting = findViewById(R.id.view_bt_setting);

        // The panel stays hidden until the setting button opens it. A tap on the blank area or on
        // cancel closes it without saving.
        viewSetting.setVisibility(View.GONE);

        TextView tvExhale = viewSetting.findViewById(R.id.tv_exhale_label);
        tvExhale.setText(isWangDoctor ? R.string.ecg_aspirate_wang : R.string.ecg_aspirate);

        View viewBlank = viewSetting.findViewById(R.id.view_blank);
        viewBlank.setOnClickListener(view -> viewSetting.setVisibility(View.GONE));

        NumberPicker inhalePicker = viewSetting.findViewById(R.id.number_picker_inhale);
        setInhaleNumberPicker(inhalePicker);
        NumberPicker exhalePicker = viewSetting.findViewById(R.id.number_picker_aspirate);
        setAspirateNumberPicker(exhalePicker);
        NumberPicker timePicker = viewSetting.findViewById(R.id.number_picker_times);
        setTimesNumberPicker(timePicker);
        NumberPicker BGMPicker = viewSetting.findViewById(R.id.number_picker_bgm);
        setBGMNumberPicker(BGMPicker);
        NumberPicker BeepPicker = viewSetting.findViewById(R.id.number_picker_beep);
        setBeepNumberPicker(BeepPicker);
        Button btSetting = findViewById(R.id.ecg_bt_btn_setting);

        // The listener calls back into the method below with the panel and pickers captured here.
        btSetting.setOnClickListener(new HeartRhythmBreathingClickListener(this, layout_bgm_setting, layout_beep_setting, viewSetting,
                inhalePicker, exhalePicker, timePicker, BGMPicker, BeepPicker));

        TextView tvCancel = viewSetting.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(view -> viewSetting.setVisibility(View.GONE));
        TextView tvFinish = viewSetting.findViewById(R.id.tv_finish);
        tvFinish.setOnClickListener(view -> {
            // update text view
            viewSetting.setVisibility(View.GONE);

            // The time picker gives minutes, so 5 becomes 300 seconds. updateBreathSetting then
            // derives the cycle count from that total and saves it.
            updateBreathSetting(inhalePicker.getValue(), exhalePicker.getValue(), this.holdSec, timePicker.getValue() * 60,
                    BGMPicker.getValue(), BeepPicker.getValue());
        });
    }

    /**
     * Click on the custom-training button: opens the setting panel with the current values. Called
     * through HeartRhythmBreathingClickListener with the views captured in initBreathingView.
     */
    void _lambda$initBreathingView$13$com_meldarix_ecgbox_ui_HeartRhythmNewActivity(LinearLayout layout_bgm_setting, LinearLayout layout_beep_setting,
            View viewSetting, NumberPicker inhalePicker, NumberPicker exhalePicker, NumberPicker timePicker, NumberPicker BGMPicker,
            NumberPicker BeepPicker, View view) {
        // The sound rows are shown only without isWangDoctor.
        if (isWangDoctor) {
            layout_bgm_setting.setVisibility(View.GONE);
            layout_beep_setting.setVisibility(View.GONE);
        } else {
            layout_bgm_setting.setVisibility(View.VISIBLE);
            layout_beep_setting.setVisibility(View.VISIBLE);
        }
        viewSetting.setVisibility(View.VISIBLE);
        inhalePicker.setValue(inhaleSec);
        exhalePicker.setValue(aspirateSec);
        // With 3, 6 and 0 seconds and 20 cycles, sec is 180 and the picker shows 3. Integer
        // division drops leftover seconds, so 311 seconds shows 5.
        int sec = Math.round((inhaleSec + aspirateSec + this.holdSec) * cycles);

        timePicker.setValue(sec / 60);
        // The label arrays are set again so the off text in slot 0 stays in place.
        BGMPicker.setDisplayedValues(BGMDisplayItem);
        BeepPicker.setDisplayedValues(BeepDisplayItem);
    }

    /**
     * 設定 吸 的選單內容
     *
     * @param inhalePicker 吸 的選單
     */
    private void setInhaleNumberPicker(NumberPicker inhalePicker) {
        // The maximum is set before the minimum. Android needs at least max - min + 1 = 15
        // displayed strings. Entry i shows i + 1, so value 7 appears as "07 " followed by the
        // seconds text.
        inhalePicker.setMaxValue(15);
        inhalePicker.setMinValue(1);
        inhalePicker.setWrapSelectorWheel(false);
        String[] tempArray = new String[inhalePicker.getMaxValue()];
        for (int i = 0; i < inhalePicker.getMaxValue(); i++) {
            tempArray[i] = String.format(Locale.US, "%02d ", i + 1) + getString(R.string.ecg_seconds);
        }
        inhalePicker.setDisplayedValues(tempArray);
    }

    /**
     * 設定 吐 的選單內容
     *
     * @param aspiratePicker 吐 的選單
     */
    private void setAspirateNumberPicker(NumberPicker aspiratePicker) {
        // Same scheme as the inhale picker, with 30 entries for 1 to 30 seconds.
        aspiratePicker.setMaxValue(30);
        aspiratePicker.setMinValue(1);
        aspiratePicker.setWrapSelectorWheel(false);
        String[] aspirateTempArray = new String[aspiratePicker.getMaxValue()];
        for (int j = 0; j < aspiratePicker.getMaxValue(); j++) {
            aspirateTempArray[j] = String.format(Locale.US, "%02d ", j + 1) + getString(R.string.ecg_seconds);
        }
        aspiratePicker.setDisplayedValues(aspirateTempArray);
    }

    /**
     * 設定次數的選單內容
     *
     * @param timesPicker 次數的選單
     */
    private void setTimesNumberPicker(NumberPicker timesPicker) {
        // Same scheme, with values 1 to 20 minutes and the minutes text.
        timesPicker.setMaxValue(20);
        timesPicker.setMinValue(1);
        timesPicker.setWrapSelectorWheel(false);
        String[] timesDescArray = new String[timesPicker.getMaxValue()];
        for (int j = 0; j < timesPicker.getMaxValue(); j++) {
            timesDescArray[j] = String.format(Locale.US, "%02d ", j + 1) + getString(R.string.ecg_minutes);
        }
        timesPicker.setDisplayedValues(timesDescArray);
    }

    /**
     * 設定背景音的選單內容
     * 關閉、1、2
     *
     * @param BGMPicker 背景音的選單
     */
    private void setBGMNumberPicker(NumberPicker BGMPicker) {
        // Value 1 shows the off text, 2 shows "1" and 3 shows "2", which matches the mapping in
        // updateBreathSetting. Slot 0 of the shared field array is filled here.
        BGMPicker.setMaxValue(3);
        BGMPicker.setMinValue(1);
        BGMPicker.setWrapSelectorWheel(false);

        BGMDisplayItem[0] = getString(R.string.ecg_off);
        BGMPicker.setDisplayedValues(BGMDisplayItem);
    }

    /**
     * 設定音效的選單內容
     * 關閉、1、2
     *
     * @param BeepPicker 音效的選單
     */
    private void setBeepNumberPicker(NumberPicker BeepPicker) {
        BeepPicker.setMaxValue(3);
        BeepPicker.setMinValue(1);
        BeepPicker.setWrapSelectorWheel(false);

        // Same as the BGM picker; slot 0 of BeepDisplayItem gets the off text.
        BeepDisplayItem[0] = getString(R.string.ecg_off);
        BeepPicker.setDisplayedValues(BeepDisplayItem);
    }

    public void onClickSixIndex(View view) {
        // Switching tabs always cancels any connection or measurement first.
        userCancel();
        setSixIndexView();
    }

    /**
     * 設定六大指標模式畫面
     */
    private void setSixIndexView() {
        // nowViewId is set before the refreshes because updateNotUploadCount chooses which count
        // to show by it. onReceive also ignores ECG data unless it is 1.
        nowViewId = 1;

        updateTitleName(getString(R.string.ecg_six_index));
        updateTitleListIcon(CustomThemeHelper.getInstance().getBitmap("titleIcon_List", R.drawable.btn_list));
        titleShareView.setVisibility(View.VISIBLE);

        Button breathing = findViewById(R.id.btnTabBreathingTraining);
        breathing.setBackground(unselectDrawable);
        breathing.setTextColor(unselectTextColor);

        Button sixIndex = findViewById(R.id.btnTabSixIndex);
        sixIndex.setText(R.string.ecg_six_index);
        sixIndex.setBackground(selectDrawable);
        sixIndex.setTextColor(selectTextColor);
        // The weekly rate line is visible only when the theme supports index reach; otherwise it
        // keeps its space but is invisible.
        tv_reachedRate.setVisibility(CustomThemeHelper.getInstance().supportECGIndexReached() ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.scrollView_bt_main).setVisibility(View.INVISIBLE);
        findViewById(R.id.relativeView_si_main).setVisibility(View.VISIBLE);

        updateNotUploadCount();
        refreshLastSixIndexRecord();
        showBatteryLevel();
    }

    //--------------------------------------------------------------

    /**
     * 重新整理最新一筆六大指數列表
     */
    private void refreshLastSixIndexRecord() {
        // The message and the result list are hidden first. Then one of three states is shown: no
        // record yet, missing composite or result data (analysis error), or the built result list.
        ECGIndexRecordDataSource source = new ECGIndexRecordDataSource(getApplicationContext());
        ECGIndexRecordDataEntity entity = source.getNewestIndexRecordData();

        TextView indexMeasure = findViewById(R.id.tv_index_measure);
        ImageView imageView = findViewById(R.id.uid_pic2); //歷史紀錄圖片

        indexMeasure.setVisibility(View.GONE);
        indexResultScrollView.setVisibility(View.GONE);

        //尚無資料
        if (entity == null) {
            indexMeasure.setText(R.string.ecg_index_measure);
            indexMeasure.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            tv_record_time.setVisibility(View.INVISIBLE);
            tv_index_displayName.setVisibility(View.INVISIBLE);
            return;
        }

        // The record's server id is the key to both its composite index data and its per-index
        // results.
        int recordId = entity.getServerId();
        ECGMeasCompositeIndexDataSource compositeIndexDataSource = new ECGMeasCompositeIndexDataSource(getApplicationContext());
        ECGMeasCompositeIndexDataEntity compositeIndexDataEntity = compositeIndexDataSource.getMeasCompositeIndexDataByIndexID(recordId);

        ECGIndexResultDataSource indexResultDataSource = new ECGIndexResultDataSource(getApplicationContext());
        Map<Integer, ECGIndexResultDataEntity> indexResultDataMap = indexResultDataSource.getIndexResultDataByIndexID(recordId);

        //資料有誤
        if (compositeIndexDataEntity == null || indexResultDataMap == null) {
            indexMeasure.setText(R.string.ecg_index_analysis_error);
            indexMeasure.setVisibility(View.VISIBLE);
            return;
        }

        finalRRSpread = compositeIndexDataEntity.getRRSpread();

        ECGIndexDataBuilder builder = new ECGIndexDataBuilder();

        // measure_time_and_gender_data
        String memo = entity.getMemo();
        // The builder takes the composite data, the RR spread judged against rrSpreadThreshold,
        // heart rate and age, and the index results with the memo. It returns one map per result
        // row.
        List<Map<String, String>> resultDataList = builder.setMeasCompositeIndexData(compositeIndexDataEntity)
                .setRRSpreadData(compositeIndexDataEntity, rrSpreadThreshold)
                .setHrAndAgeData(compositeIndexDataEntity)
                .setIndexResultData(indexResultDataMap, memo)
                .build();

        String recordTime = entity.getRecordTimeForLast();
        tv_record_time.setText(recordTime);
        tv_record_time.setVisibility(View.VISIBLE);

        try {
            // A memo without a nickName key throws JSONException. It is caught here and the name
            // view keeps its earlier text and visibility. The name is shown only with
            // isWangDoctor.
            JSONObject json = new JSONObject(memo);
            String nickname = json.getString("nickName");
            tv_index_displayName.setText(nickname);
            if (isWangDoctor) {
                tv_index_displayName.setVisibility(View.VISIBLE);
            } else {
                tv_index_displayName.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty list falls back to the same analysis-error text as missing data.
        if (resultDataList.size() > 0) {
            indexResultScrollView.setVisibility(View.VISIBLE);
            uid_pic_1.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);//歷史紀錄圖片

            // The user's stored birthday is handed to the result view helper with the flag.
            String birthday = dbHelper.getBirthdayInUserTable(userinfo.getUserId());
            new ECGIndexResultViewHelper(this, birthday, isWangDoctor, true).addResultViewToLinearLayout(indexResultLinearLayout, resultDataList);
        } else {
            indexMeasure.setText(R.string.ecg_index_analysis_error);  //顯示無資料
            indexMeasure.setVisibility(View.VISIBLE);
        }
    }


    // 監測首頁提示
    private void setToPreparingView() {
        // This is the first panel after onConnect in the six-index tab. Only the preparing hint is
        // visible, and the SQ text is reset.
        rl_measuring.setVisibility(View.VISIBLE);
        tv_measuring_good.setText(R.string.ecg_signal_is_collectingl);
        tv_measuring_label.setText(R.string.ecg_preparing);
        ll_preparing.setVisibility(View.VISIBLE);
        ll_hr.setVisibility(View.INVISIBLE);
        ll_progress.setVisibility(View.INVISIBLE);
        ll_rr_spread.setVisibility(View.INVISIBLE);

        tv_signal_quality.setText("SQ:");
    }

    private void setToStabilityAnalysisView() {
        // Shown from onPrepareFinish. Heart rate and RR spread are visible, the progress bar is
        // hidden, and the spread restarts at 0.0% in white.
        rl_measuring.setVisibility(View.VISIBLE);
        tv_measuring_label.setText(R.string.ecg_stability_analysis);
        tv_hr_measuring.setText("--");
        ll_preparing.setVisibility(View.INVISIBLE);
        ll_hr.setVisibility(View.VISIBLE);
        ll_progress.setVisibility(View.INVISIBLE);
        ll_rr_spread.setVisibility(View.VISIBLE);
        tv_rrSpread.setTextColor(Color.WHITE);
        tv_rrSpread.setText("0.0%");
    }

    private void setToMeasuringView() {
        // Shown from gotoSixMeasuring. Every section is visible and the remaining-time display
        // starts full at 100%.
        rl_measuring.setVisibility(View.VISIBLE);
        tv_measuring_good.setText(R.string.ecg_signal_is_good);
        tv_measuring_label.setText(R.string.ecg_measuring_title);
        ll_preparing.setVisibility(View.INVISIBLE);
        ll_hr.setVisibility(View.VISIBLE);
        ll_progress.setVisibility(View.VISIBLE);
        ll_rr_spread.setVisibility(View.VISIBLE);
        tv_timeout.setText("100%");
        pb_timeout.setProgress(100);
    }

    //--------------------------------------------------------------

    public void onClickBreathingTraining(View view) {
        // As with the six-index tab, switching cancels any connection or measurement first.
        userCancel();
        setBreathingTrainingView();
    }

    /**
     * 設定呼吸訓練模式畫面
     */
    private void setBreathingTrainingView() {
        // Mirrors setSixIndexView for the breathing tab. The title icon switches to the calendar
        // used by goToHistoryList, sharing is hidden, the level buttons are hidden and the time
        // setting is shown.
        nowViewId = 0;

        tv_record_time.setVisibility(View.INVISIBLE);
        updateTitleName(getString(R.string.ecg_add_breathing_training));
        updateTitleListIcon(CustomThemeHelper.getInstance().getBitmap("titleIcon_Calendar", R.drawable.btn_calendar));
        titleShareView.setVisibility(View.GONE);

        Button breathing = findViewById(R.id.btnTabBreathingTraining);
        breathing.setBackground(selectDrawable);
        breathing.setTextColor(selectTextColor);

        Button sixIndex = findViewById(R.id.btnTabSixIndex);
        sixIndex.setText(R.string.ecg_six_index);
        sixIndex.setBackground(unselectDrawable);
        sixIndex.setTextColor(unselectTextColor);
        tv_reachedRate.setVisibility(View.INVISIBLE);

        findViewById(R.id.scrollView_bt_main).setVisibility(View.VISIBLE);
        findViewById(R.id.relativeView_si_main).setVisibility(View.INVISIBLE);

        findViewById(R.id.linearLayout_bt_level_select).setVisibility(View.GONE);
        findViewById(R.id.linearLayout_bt_time_setting).setVisibility(View.VISIBLE);

        updateNotUploadCount();
        refreshLastBreathRecord();
        showBatteryLevel();
    }

    //--------------------------------------------------------------
    private void refreshLastBreathRecord() {
        // The entity's record time being null marks the no-record case. In that case the time and
        // the display name are hidden.
        ECGBreathRecordDataSource source = new ECGBreathRecordDataSource(getApplicationContext());
        ECGBreathRecordDataEntity entity = source.getLastECGBreathRecordByDate();

        if (entity.getRecordTime() != null) {
            tv_record_time.setVisibility(View.VISIBLE);
            tv_record_time.setText(entity.getRecordTimeForLast());
        } else {
            tv_record_time.setVisibility(View.INVISIBLE);
            tv_index_displayName.setVisibility(View.INVISIBLE);
        }
    }

    //--------------------------------------------------------------
    private void updateNotUploadCount() {
        // A null list counts as zero. Both counts are kept, but only the active tab's count is
        // shown, while uploadToServer uses both.
        ECGBreathRecordDataSource breathDataSource = new ECGBreathRecordDataSource(getApplicationContext());
        ArrayList<ECGBreathRecordDataEntity> breathRecords = breathDataSource.getNotUploadECGBreathRecord();
        if (breathRecords == null) {
            mNotUploadBreathCount = 0;
        } else {
            mNotUploadBreathCount = breathRecords.size();
        }

        ECGIndexRecordDataSource indexDataSource = new ECGIndexRecordDataSource(getApplicationContext());
        ArrayList<ECGIndexRecordDataEntity> indexRecords = indexDataSource.getNotUploadECGIndexRecord();
        if (indexRecords == null) {
            mNotUploadSixIndexCount = 0;
        } else {
            mNotUploadSixIndexCount = indexRecords.size();
        }

        if (nowViewId == 0) {
            tvUploadCount.setText(getResources().getString(R.string.ecg_bt_upload_count, mNotUploadBreathCount));
        } else {
            tvUploadCount.setText(getResources().getString(R.string.ecg_six_upload_count, mNotUploadSixIndexCount));
        }
    }

    //--------------------------------------------------------------
    private void showBatteryLevel() {
        // Reads the level last saved by onBattery. The default -1, meaning nothing has been saved,
        // hides the indicator.
        int level = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_ECG_BATTERY_LEVEL, -1);
        Log.d(TAG, "showBatteryLevel level=" + level);
        if (level < 0) {
            tv_power_rate.setVisibility(View.INVISIBLE);
            iv_power_rate.setVisibility(View.INVISIBLE);
        } else {
            String power = level + "%";
            battery.setPercent(level);

            tv_power_rate.setVisibility(View.VISIBLE);
            tv_power_rate.setText(power);
            iv_power_rate.setVisibility(View.VISIBLE);
        }
    }

    //--------------------------------------------------------------

    /**
     * 更新顯示達成率資訊
     */
    private void updateReachedRate() {
        // Only when the language resource reads "th-th" is the text size set to 18 dp.
        if ("th-th".equals(getString(R.string.language))) {
            tv_reachedRate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }

        //取出一周的開始和結束時間
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, 0);
        endTime.clear(Calendar.MINUTE);
        endTime.clear(Calendar.SECOND);
        endTime.clear(Calendar.MILLISECOND);

        endTime.set(Calendar.DAY_OF_WEEK, endTime.getFirstDayOfWeek());

        String startTime = DateFormatHelper.FORMAT_DATE.format(endTime.getTime());

        endTime.add(Calendar.WEEK_OF_YEAR, 1);
        endTime.add(Calendar.DAY_OF_YEAR, -1);
        String endTimeStr = DateFormatHelper.FORMAT_DATE.format(endTime.getTime());

        ECGIndexRecordDataSource source = new ECGIndexRecordDataSource(getApplicationContext());
        int realCount = source.getECGIndexRecordCountByIntervalTime(startTime, endTimeStr);

        // This reminder setting is used as the weekly target count, and it is logged as
        // measureTimes.
        int checkCount = dbHelper.getReminderSetting("4");

        Log.d(TAG, "measureTimes: " + checkCount);
        float percent = 0;
        // For example, 3 records against a target of 5 gives 60.0%, and 7 against 5 gives 140,
        // clamped to 100.0%. A target of 0 or less leaves 0.0%.
        if (checkCount > 0) {
            percent = realCount * 100f / checkCount;
            percent = percent > 100 ? 100 : percent;
        }

        String reminder = getString(R.string.week_achieved) + ": " + String.format(Locale.US, "%.1f", percent) + "%";

        tv_reachedRate.setText(reminder);
    }

    //--------------------------------------------------------------
    private void updateBreathSetting(int inhaleSec, int aspirateSec, float holdSec, float totalSecounds, int BGMnum, int Beepnum) {
        // Stores the new times and sounds, then derives cycles from the requested total instead of
        // taking a count.
        this.inhaleSec = inhaleSec;
        this.aspirateSec = aspirateSec;
        this.holdSec = holdSec;
        this.cycles = 0;

        /* 背景音和音效 */
        this.BGMSound = BGMnum;
        this.BeepSound = Beepnum;

        float secondsPerCycle = this.inhaleSec + this.aspirateSec + this.holdSec;
        float totalTime = 0F;
        // Whole cycles are added until the total reaches the request. For example, 4 + 7 + 0.5 =
        // 11.5 s per cycle and a 300 s request gives 26 cycles at 299 s, still short, so 27 cycles
        // at 310.5 s. The pickers' minimum of 1 keeps the cycle length at least 2 s, so the loop
        // ends.
        while (totalTime < (float) totalSecounds) {
            this.cycles++;
            totalTime += secondsPerCycle;
        }

        // 310.5 rounds to 311 seconds, which is split into minutes and seconds for the summary.
        int totalSecond = Math.round(totalTime);

        // 保存設定
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Saved so that initBreathingView restores these values on the next start.
        pref.edit()
                .putInt("PREF_ECG_INHALE_SEC", this.inhaleSec)
                .putInt("PREF_ECG_ASPIRATE_SEC", this.aspirateSec)
                .putInt("PREF_ECG_CYCLES", this.cycles)
                .putInt("PREF_ECG_HOLD_BGM", this.BGMSound)
                .putInt("PREF_ECG_HOLD_BEEP", this.BeepSound)
                .apply();
        String BGMValue = getString(R.string.ecg_off);
        String BeepValue = getString(R.string.ecg_off);
        // Picker values 2 and 3 display as "1" and "2". Any other value, including 1, keeps the
        // off text.
        if (this.BGMSound == 2) {
            BGMValue = "1";
        } else if (this.BGMSound == 3) {
            BGMValue = "2";
        }

        if (this.BeepSound == 2) {
            BeepValue = "1";
        } else if (this.BeepSound == 3) {
            BeepValue = "2";
        }

        String time_count_down_string = getString(isWangDoctor ? R.string.ecg_bt_inhale_aspirate_wang : R.string.ecg_bt_inhale_aspirate);
        // The two values fill the inhale/exhale format string. The total line uses the rounded
        // seconds from the cycle loop, not the requested total.
        tv_bt_setting_sec.setText(String.format(time_count_down_string, this.inhaleSec, this.aspirateSec));
        tv_bt_total_cycle.setText(String.format(getString(R.string.ecg_bt_total_cycle), this.cycles));
        tv_bt_total_times.setText(String.format(getString(R.string.ecg_bt_requires_times), getMinutes(totalSecond), getSeconds(totalSecond)));
        String time_count_down_string_2 = getString(R.string.ecg_bt_bgm_beep);
        tv_bt_setting_sound.setText(String.format(time_count_down_string_2, BGMValue, BeepValue));
    }

    //--------------------------------------------------------------

    /**
     * update RR Spread
     * @param RRSpread RRSpread value
     */
    private void updateRRSpreadText(float RRSpread) {
        // One decimal place, so 2.345 shows as "2.3%".
        String str = String.format(Locale.US, "%3.1f", RRSpread) + "%";
        tv_rrSpread.setTextColor(Color.WHITE);
        tv_rrSpread.setText(str);
    }

    private void updateMeasureLeftPercentText(float lastPercent) {
        // The remaining share is 100 minus the rounded percent done, so 37.6 gives 38 and shows
        // "62%". "%02d" pads single digits, so 95.2 shows "05%".
        String str = String.format(Locale.US, "%02d", 100 - Math.round(lastPercent)) + "%";
        tv_timeout.setText(str);
        pb_timeout.setProgress(100 - Math.round(lastPercent));
    }

    //--------------------------------------------------------------

    public void onClickPrimary(View view) {
        // The preset levels 0, 1 and 2 pass fixed timings with no partner and sound values 0.
        // Level 0 is 2 + 1 + 4 = 7 s per cycle, or 140 s for 20 cycles.
        if (currentMode != eMode.CONNECTED) {
            rl_bt_no_connection.setVisibility(View.VISIBLE);
            return;
        }
        goToBreathingTraining(0, 2, 1, 4, 20, null, 0, 0);
    }

    public void onClickIntermediate(View view) {
        if (currentMode != eMode.CONNECTED) {
            rl_bt_no_connection.setVisibility(View.VISIBLE);
            return;
        }
        goToBreathingTraining(1, 3, 2, 5, 20, null, 0, 0);
    }

    public void onClickAdvanced(View view) {
        if (currentMode != eMode.CONNECTED) {
            rl_bt_no_connection.setVisibility(View.VISIBLE);
            return;
        }
        goToBreathingTraining(2, 3, 2, 6, 20, null, 0, 0);
    }

    private void goToBreathingTraining(int level, int inhale, float hold, int aspirate, int cycle, String partner, int BGMnum, int Beepnum) {
        // Setting this flag first makes onStop skip userCancel, so the device connection survives
        // the switch. The MAC, device name and battery level come from the earlier onConnect and
        // onBattery calls.
        isGoToBreathTraining = true;
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setClass(this, BreathingTrainingNewActivity.class);
        intent.putExtra("training_level", level);
        intent.putExtra("battery_value", batteryValue);
        intent.putExtra("mac_address", ecgMacAddress);
        intent.putExtra("device_name", ecgDeviceName);

        intent.putExtra("inhale_sec", inhale);
        intent.putExtra("hold_sec", hold);
        intent.putExtra("aspirate_sec", aspirate);
        intent.putExtra("cycles", cycle);
        intent.putExtra("partner", partner);
        intent.putExtra("PREF_ECG_HOLD_BGM", BGMnum);
        intent.putExtra("PREF_ECG_HOLD_BEEP", Beepnum);

        // Request code 0 is what onActivityResult checks.
        startActivityForResult(intent, 0);
    }

    //--------------------------------------------------------------
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean onPermission, boolean needShowDialog) {
            // When granted, GPS is checked next: either the enable dialog is shown, or onBtStart
            // runs at once. When denied, needShowDialog shows a toast; otherwise the manual
            // permission request is opened.
            if (onPermission) {
                if (permissionRequestHelper.needRequestForGPS()) {
                    permissionRequestHelper.requestForGpsDialog();
                } else {
                    onBtStart();
                }
            } else {
                if (needShowDialog) {
                    Toast.makeText(HeartRhythmNewActivity.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                } else {
                    permissionRequestHelper.requestPermissionByManual();
                }
            }
        }
    };

    private final PermissionRequestHelper.OnEnableResult onGPSEnableResult = enable -> {

        // The GPS dialog result either starts BLE through onBtStart or shows a toast.
        if (enable) {
            onBtStart();
        } else {
            Toast.makeText(HeartRhythmNewActivity.this, getString(R.string.need_turn_on_gps), Toast.LENGTH_SHORT).show();
        }
    };

    public void goToNumberMean(View view) {
        Intent intent = new Intent();
        intent.setClass(this, HeartRhythmNumberMeansActivity.class);
        startActivity(intent);
    }

    //--------------------------------------------------------------
    public void goToBle(View view) {
        // Android 12 and later also need the Bluetooth scan and connect permissions. Both branches
        // request fine and coarse location, and the result arrives in onPermissionResult.
        ll_ecg_name_intro.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permission = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(permission);
            permissionRequestHelper.requestPermissions();
        } else {
            String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(permission);
            permissionRequestHelper.requestPermissions();
        }
    }

    private void onBtStart() {
        // An internet connection is required before any BLE attempt.
        if (!commonfun.haveInternet(HeartRhythmNewActivity.this)) {
            Toast.makeText(HeartRhythmNewActivity.this, getString(R.string.network_not_connect), Toast.LENGTH_SHORT).show();
        } else {

            // Keeps the screen on. userCancel and onStop clear the flag.
            startWakeLock();

            if (!ECGBox.getInstance().isReady()) {
                setupECG(userinfo); //解決第1次進入APP沒辦法按到藍芽圖示
            }

            if (!ECGBox.getInstance().isBleReady()) {
                rl_connection_failure.setVisibility(View.VISIBLE);
            } else {
                // The previous timeout, R2R data and samples are cleared before any new attempt or
                // cancel.
                resetTimer();
                r2rUtility.clear();
                smoothList.clear();

                // A second tap while connecting or connected cancels instead, so the icon works as
                // a toggle.
                if (currentMode == eMode.CONNECTION || currentMode == eMode.CONNECTED) {
                    userCancel();
                } else {
                    currentMode = eMode.CONNECTION;
                    setupBluetooth(true);
                    iv_ble.setImageResource(R.drawable.bt_button);
                    startFlick(iv_ble, 500);
                    // The first tick comes after 1 s, then one per second. With waitTimes at 10,
                    // the failure panel appears after about 10 s unless onConnect calls resetTimer
                    // first.
                    timer_wait_connected = new Timer();
                    timer_wait_connected.schedule(new WaitingTimerTask(), 1000, 1000);
                }
            }
        }
    }

    private void setupBluetooth(Boolean onoff) {
        // true scans, false shows the pressed icon and stops ECGBox. userCancel always passes
        // false.
        if (onoff) {
            ECGBox.getInstance().scan();
        } else {
            iv_ble.setImageResource(R.drawable.bt_button_pressed);
            ECGBox.getInstance().stop();
        }
    }

    //--------------------------------------------------------------

    /**
     * 監測首頁方式
     *
     * @param view view
     */
    @Override
    protected void goToHistoryList(View view) {
        // The history screen follows the active tab: the index history for six-index, otherwise
        // the breathing calendar. This activity then finishes.
        super.goToHistoryList(view);

        Intent intent = new Intent();
        if (nowViewId == 1) {
            intent.setClass(this, IndexHistoryActivity.class);
        } else {
            intent.setClass(this, BreathTrainingCalendarActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * 分享按鈕點擊事件
     */
    @Override
    protected void goToShare(View view) {
        super.goToShare(view);

        // Sharing works only on the six-index tab with results on screen and a laid-out scroll
        // view; otherwise it returns silently.
        if (nowViewId != 1) return;
        if (((TextView) findViewById(R.id.tv_index_measure)).getVisibility() == View.VISIBLE)
            return;
        if (indexResultScrollView.getWidth() <= 0 || indexResultScrollView.getHeight() <= 0) {
            return;
        }

        View titleBar = findViewById(R.id.rl_head);
        // The icon, battery, intro and the result picture are hidden so they do not appear in the
        // title-bar capture.
        iv_ble.setVisibility(View.INVISIBLE);
        iv_power_rate.setVisibility(View.INVISIBLE);
        tv_power_rate.setVisibility(View.INVISIBLE);
        ll_ecg_name_intro.setVisibility(View.GONE);
        uid_pic_1.setVisibility(View.GONE);
        titleBar.setDrawingCacheEnabled(true);
        // The drawing cache is copied into a new bitmap before the cache is disabled again.
        Bitmap bmpTitleBar = Bitmap.createBitmap(titleBar.getDrawingCache());
        titleBar.setDrawingCacheEnabled(false);

        // The Bluetooth icon is restored, and showBatteryLevel re-shows the battery only if a
        // level is stored.
        iv_ble.setVisibility(View.VISIBLE);
        showBatteryLevel();

        Bitmap bmpScrollView = CommonFunction.getViewBitmap(this, indexResultScrollView);

        // The canvas is as wide as the wider capture and as tall as both stacked. For example, a
        // 1080×150 title and a 1000×2000 list give 1080×2150, with the list drawn at x 40, y 150
        // on white.
        int bmpViewWidth = Math.max(bmpTitleBar.getWidth(), bmpScrollView.getWidth());
        int bmpViewHeight = bmpTitleBar.getHeight() + bmpScrollView.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(bmpViewWidth, bmpViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmpTitleBar, ((bmpViewWidth - bmpTitleBar.getWidth()) / 2f), 0, null);
        canvas.drawBitmap(bmpScrollView, ((bmpViewWidth - bmpScrollView.getWidth()) / 2f), bmpTitleBar.getHeight(), null);

        File filePath = CommonFunction.saveBmpToInternal(this, bitmap, "ECG_Index_Result.png");

        if (filePath != null) {
            Uri pictureUri;
            // Below API 23 a file URI is shared; from 23 on, a content URI from FileProvider is
            // used.
            if (Build.VERSION.SDK_INT < 23) {
                pictureUri = Uri.fromFile(filePath);
            } else {
                pictureUri = FileProvider.getUriForFile(HeartRhythmNewActivity.this, "tw.com.lanleto.fileprovider", filePath);
            }
            CommonFunction.shareCheckResult(this, pictureUri);
        }
    }

    //--------------------------------------------------------------
    private void setupECG(UserInfo info) {
        // The listeners are set on the shared ECGBox instance, so whichever screen called setup
        // last receives the callbacks.
        ECGBox.getInstance().setOnECGBoxReceiveListener(onReceive);
        ECGBox.getInstance().setOnBleStatusChangeListener(onBleStatusChange);
        ECGBox.getInstance().setOnOverallSignalQualityReceiveListener(onOverallSignalQualityReceiveListener);

        String name = info.getUserName();

        // The default birthday is built from age 30. Only the part before the first '/' is kept,
        // followed by "-1-1".
        String strBirthday = CommonFunction.ageToBirthday("30");
        strBirthday = strBirthday.split("/")[0] + "-1-1";
        try {

            String birthday = dbHelper.getBirthdayInUserTable(info.getUserId());
            if (birthday != null && !birthday.equals("")) {
                // Ages are clamped to 16 through 90. Inside that range the user's own birthday is
                // used, so "1985/06/15" becomes "1985-1-1". An empty or missing birthday keeps the
                // age-30 default.
                if (CommonFunction.getAgeByYear(birthday) < 16) {
                    /** 當使用者年齡小於16歲時 年齡設定為16歲 */
                    strBirthday = CommonFunction.ageToBirthday("16");
                    strBirthday = strBirthday.split("/")[0] + "-1-1";
                } else if (CommonFunction.getAgeByYear(birthday) > 90) {
                    strBirthday = CommonFunction.ageToBirthday("90");
                    strBirthday = strBirthday.split("/")[0] + "-1-1";
                } else {
                    strBirthday = birthday.split("/")[0] + "-1-1";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The default is 170. A stored height such as "172.6" rounds to 173, while "0" or "" keeps
        // the default.
        int userHeight = 170;
        if (!dbHelper.getUserHeight(info.getUserId()).equals("0") && !dbHelper.getUserHeight(info.getUserId()).equals("")) {
            userHeight = Math.round(Float.parseFloat(dbHelper.getUserHeight(info.getUserId())));
        }

        // The default is 60 kg, also used when the parsed weight rounds to 0 or below.
        int userWeight = 60;
        if (!dbHelper.getUserWeight(info.getUserId()).equals("") && !dbHelper.getUserWeight(info.getUserId()).equals("0")) {
            userWeight = Math.round(Float.parseFloat(dbHelper.getUserWeight(info.getUserId())));
            if (userWeight <= 0) {
                userWeight = 60;
            }
        }

        // A null, empty or "0" stored gender gives gender "1", which means male true. Any other
        // value gives male false.
        String gender = "0";
        String userGender = dbHelper.getGenderInUserTable(info.getUserId());
        if (userGender == null || userGender.equals("") || userGender.equals("0")) {
            gender = "1";
        }

        boolean male = gender.equals("1");

        ECGBox.getInstance().setup(this, name, strBirthday, userHeight, userWeight, male);
    }

    //--------------------------------------------------------------

    /**
     * 檢查一組整數陣列中的最大值和最小值之間的差距。
     *
     * @param array 整數陣列。
     * @param intMaxDiff 差距上界。
     * @param intMinDiff 差距下界。
     * @return 表示差距條件的 DifferenceResult 枚舉值。
     *         返回值說明：
     *         - DifferenceResult.ABOVE_UPPER_LIMIT 表示最大值和最小值之間的差距大於指定的上界。
     *         - DifferenceResult.BELOW_LOWER_LIMIT 表示最大值和最小值之間的差距小於指定的下界。
     *         - DifferenceResult.WITHIN_RANGE 表示最大值和最小值之間的差距在上下界之間。
     */
    public DifferenceResult checkMaxMinDifferenceInArray(ArrayList<Integer> array, int intMaxDiff, int intMinDiff) {

        // A null or empty list counts as within range.
        if (array == null || array.isEmpty()) {
            return DifferenceResult.WITHIN_RANGE;
        }
        int min = Collections.min(array);
        int max = Collections.max(array);

        // Both bounds are inclusive. With limits 1900 and 21000, a spread of exactly 21000 or
        // exactly 1900 is WITHIN_RANGE, 21001 is ABOVE_UPPER_LIMIT and 1899 is BELOW_LOWER_LIMIT.
        int valueDiff = max - min;

        Log.i(TAG, "checkMaxMinDifference: " + valueDiff + ", " + "max: " + intMaxDiff + ", min: " + intMinDiff);
        // 檢查最大值與最小值之間的差距是否超過上界
        if (valueDiff > intMaxDiff) {
            return DifferenceResult.ABOVE_UPPER_LIMIT;
        } else if (valueDiff < intMinDiff) {
            return DifferenceResult.BELOW_LOWER_LIMIT;
        } else {
            return DifferenceResult.WITHIN_RANGE;
        }
    }

    /**
     * 顯示證據基礎提示的 AlertDialog。
     */
    private void showAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog prints 35%, the same value as rrSpreadThreshold.
        builder.setTitle(getString(R.string.ecg_warning)).setMessage(String.format(getString(R.string.ecg_index_no_reference), "35%"))

                .setPositiveButton(getString(R.string.ecg_know), (dialog, which) -> {
                    dialog.dismiss();
                });
        // 創建對話框
        AlertDialog dialog = builder.create(); // 展示對話框
        dialog.show();
    }

    private void showBatteryLevelInMeasuring(int level) {
        Log.d(TAG, "showBatteryLevelInMeasuring level=" + level);
        // A negative level hides the big battery. Otherwise it shows the level in the measuring
        // overlay.
        if (level < 0) {
            tv_power_rate_measuring.setVisibility(View.INVISIBLE);
            iv_power_rate_measuring.setVisibility(View.INVISIBLE);
        } else {
            tv_power_rate_measuring.setVisibility(View.VISIBLE);
            String platformRate = level + "%";
            tv_power_rate_measuring.setText(platformRate);
            iv_power_rate_measuring.setVisibility(View.VISIBLE);
            battery_big.setPercent(level);
        }
    }

    private void gotoSixMeasuring() {
        // Entered on a successful stability result. It hides the warning panels, cancels any
        // leftover connect timer, resets the stall counters and stamps startTime.
        rl_measuring_poor.setVisibility(View.GONE);
        rl_connection_failure.setVisibility(View.GONE);
        setToMeasuringView();
        currentMode = eMode.TRACKING_COUNT_DOWN;

        resetTimer();
        oldPercent = 0F;
        times = 0;
        startTime = getCurrentTime();  //取得開始時間
    }

    private void resetTimer() {
        // Cancels the connect timer and restores waitTimes. It is called before every new attempt,
        // on connect and on cancel.
        if (timer_wait_connected != null) {
            timer_wait_connected.cancel();
            timer_wait_connected = null;
        }
        waitTimes = ECG_BLE_WAIT_TIME;
    }

    private class WaitingTimerTask extends TimerTask {
        @Override
        public void run() {
            // The decrement runs on the timer thread, and the check runs on the UI thread.
            // Reaching 0 cancels everything and shows the failure panel.
            waitTimes--;
            runOnUiThread(() -> {
                if (waitTimes <= 0) {
                    userCancel();
                    rl_connection_failure.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    //--------------------------------------------------------------

    private void saveEcgResult() {
        Log.d(TAG, "saveEcgResult");

        // The R2R data must be read before userCancel, because userCancel clears r2rUtility.
        // smoothList is not cleared by userCancel and is still complete here.
        String ecgIndexR2RString = r2rUtility.getR2RArray();

        // 將量測資料存入
        userCancel();

        rl_measuring.setVisibility(View.VISIBLE);
        tv_measuring_label.setText(getResources().getString(R.string.ecg_measuring_complete));

        // The completion label stays visible for 2 s before the overlay is hidden.
        new Handler().postDelayed(() -> rl_measuring.setVisibility(View.INVISIBLE), 2000);

        //smoothList
        String smoothListResult = smoothList.toString().replace("[", "").replace("]", "").replace(" ", "");

        // The sample list is written comma-joined without spaces, so [12, 40, -3] becomes
        // "12,40,-3". The memo holds only the product and item type, with no nickName.
        JSONObject memoJsonObject = new JSONObject();
        try {
            memoJsonObject.put("productType", "Wowgo");
            memoJsonObject.put("ItemType", "HRVIndex");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String memo = memoJsonObject.toString();

        // Type "6", status "A", update 1 and the default server id mark a new local record. It
        // carries the R2R array, the device MAC and the start and end stamps.
        ECGIndexRecordDataEntity entity = new ECGIndexRecordDataEntity();
        entity.setRecordTime(getNowSystemTimeZone());
        entity.setType("6");
        entity.setR2r(ecgIndexR2RString);
        entity.setMacAddress(ecgMacAddress);
        entity.setStatus("A");
        entity.setMemo(memo);
        entity.setServerId(ECGIndexRecordDataEntity.DEFAULT_SERVER_ID);
        entity.setLastUpdate("");
        entity.setUpdate(1);
        entity.setSDT(startTime);
        entity.setEDT(endTime);
        entity.setTimeZone(getTZ());
        entity.setSmooth(smoothListResult); // smoothList

        ECGIndexRecordDataSource source = new ECGIndexRecordDataSource(getApplicationContext());
        source.insertECGIndexRecord(entity);

        // After the insert, the counts, weekly rate and battery are refreshed and an upload is
        // tried.
        updateNotUploadCount();
        updateReachedRate();
        showBatteryLevel();
        uploadToServer();
    }

    private void registerReceivers() {
        // Both receivers are registered on the application context as not exported, so only
        // broadcasts from this app reach the upload receiver.
        IntentFilter mIntentFilter = new IntentFilter("WowGoHealth_AddECGBreathRecordServiceFromHeartNew");
        mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onAddECGBreathRecordService, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onBluetoothStatusChangedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        apiHelper.registerReceivers();
    }

    private void unregisterReceivers() {
        // Each unregister is wrapped separately, so one that was never registered does not stop
        // the other.
        try {
            getApplicationContext().unregisterReceiver(onAddECGBreathRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            getApplicationContext().unregisterReceiver(onBluetoothStatusChangedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        apiHelper.unregisterReceivers();
    }

    private void uploadToServer() {
        // Without internet nothing is sent. Breath records go first through the service, and its
        // broadcast then starts the index upload. Index records alone go straight to apiHelper.
        if (!commonfun.haveInternet(this)) return;

        if (mNotUploadBreathCount > 0) {
            showProgressDialog();
            CallService_AddECGBreathRecord();
            Toast.makeText(getApplicationContext(), R.string.ecg_upload, Toast.LENGTH_LONG).show();
        } else if (mNotUploadSixIndexCount > 0) {
            showProgressDialog();
            apiHelper.addECGIndexRecord();
            Toast.makeText(getApplicationContext(), R.string.ecg_upload, Toast.LENGTH_LONG).show();
        }
    }

    //--------------------------------------------------------------
    private final BroadcastReceiver onAddECGBreathRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called when the breath-upload service reports back. Index records pending continue
            // the chain; otherwise the progress dialog closes.
            if (mNotUploadSixIndexCount > 0) {
                apiHelper.addECGIndexRecord();
            } else {
                dismissProgressDialog();
            }
        }
    };

    private final BroadcastReceiver onBluetoothStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning Bluetooth off is handled like a device disconnect.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                onBleStatusChange.onDisconnect();
            }
        }
    };

    private final ECGIndexAPIHelper.OnECGIndexAPIListener onECGIndexAPIListener = new ECGIndexAPIHelper.OnECGIndexAPIListener() {
        @Override
        public void onAddResult(String result) {
            // Result "0" triggers a download of the processed index data after 8 s, and the
            // progress dialog stays open until then. Any other result closes it and is reported.
            updateNotUploadCount();
            if (result.equals("0")) {
                new Handler().postDelayed(() -> apiHelper.downloadECGIndexData(), 8000);
            } else {
                dismissProgressDialog();
                onApiResponse(result);
            }
        }

        @Override
        public void onDownloadResult(String result) {
            // The download ends the chain, so the newest six-index result is redrawn.
            dismissProgressDialog();
            onApiResponse(result);
            refreshLastSixIndexRecord();
        }
    };

    private void CallService_AddECGBreathRecord() {
        // The extra tells the service which screen started it.
        Intent i = new Intent();
        i.setPackage(getPackageName());
        i.setClass(this, AddECGBreathRecordService.class);
        i.putExtra("fromActivity", "HeartRhythmNewActivity");
        startService(i);
    }

    //--------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the breathing-training result with code 0 and RESULT_OK is handled. A reported
        // disconnect sets the flag before userCancel so the following onDisconnect is ignored
        // once. When asked, the app opens the heart-rate trend screen and finishes.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            showBatteryLevel();

            refreshLastBreathRecord();

            if ("onDisconnect".equals(intent.getStringExtra("onBleStatusChange"))) {
                disconnectFromBreathTraining = true;
                userCancel();

                if ("1".equals(intent.getStringExtra("goToHrTrend"))) {
                    intent = new Intent();
                    intent.setClass(this, BreathHeartRateTrendActivity.class);
                    intent.putExtra("recordId", -1); // -1 : from breath training.
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    //--------------------------------------------------------------
    private void setupBindButton() {
        // Replaces the overlay's listener. With a bound MAC the dialog offers unbinding; without
        // one it sets PREF_BIND_FLAG so onConnect stores the next device. Item 0 is the action,
        // and the second item only closes the dialog.
        ibBindBlack.setOnClickListener(v -> {
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String boundMacAddress = preferences.getString(PREF_MAC_ADDRESS, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (boundMacAddress != null) {
                builder.setTitle("Device Options").setItems(new String[]{"Unbind Device", "Cancel"}, (dialog, which) -> {
                    if (which == 0) {
                        preferences.edit().remove(PREF_MAC_ADDRESS).apply();
                        Toast.makeText(this, "Device unbound successfully", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                });
            } else {
                builder.setTitle("Device Options").setItems(new String[]{"Bind Next Connected Device", "Cancel"}, (dialog, which) -> {
                    if (which == 0) {
                        preferences.edit().putBoolean(PREF_BIND_FLAG, true).apply();
                        Toast.makeText(this, "Ready to bind next connected device", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                });
            }
            builder.create().show();
        });
    }

    private void startWakeLock() {
        // Keeps the screen on during a connection attempt; releaseWakeLock clears the same window
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void userCancel() {
        // Returns the screen to READY. It stops the icon blink and timer, clears the R2R,
        // raw-window and plot data, hides every overlay, stops image switching and BLE, and
        // refreshes the count and battery. smoothList and startMeasure are left as they are.
        stopFlick(iv_ble);
        iv_ble.setImageResource(R.drawable.bt_button_pressed);
        resetTimer();
        r2rUtility.clear();
        arrRawDataTester.clear();
        plotDraw.clear();
        rl_measuring.setVisibility(View.GONE);
        rl_connection_failure.setVisibility(View.GONE);
        rl_measuring_poor.setVisibility(View.GONE);
        rl_bt_no_connection.setVisibility(View.GONE);
        rl_measuring_alcohol.setVisibility(View.GONE);
        rl_measuring_two_way.setVisibility(View.GONE);
        ll_ecg_name_intro.setVisibility(View.GONE);
        currentMode = eMode.READY;
        if (switchRunnable != null) {
            handler.removeCallbacks(switchRunnable);
        }
        setupBluetooth(false);
        updateNotUploadCount();
        showBatteryLevel();
        releaseWakeLock();
    }

    private static void startFlick(View view, int duration) {
        if (view == null) {
            return;
        }
        // Alpha goes from 1 to 0 and back, repeating forever. With 500 ms per direction, one full
        // blink takes about 1 s until stopFlick clears it.
        Animation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    private static void stopFlick(View view) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
    }

    //--------------------------------------------------------------
    /* BLE 心跳資料 */
    private final ECGBox.onECGBoxReceiveListener onReceive = new ECGBox.onECGBoxReceiveListener() {
        @Override
        public void onReceive(ECGBoxData data, int dataType) {
            // ECG data is used only on the six-index tab. Type 0 is a raw sample, 4 an R2R
            // interval and 2 a heart rate.
            if (nowViewId != 1)
                return;

            // 原始波形資料
            if (dataType == 0) {
                int smooth = data.getSmooth();

                // Samples are drawn only while the measuring overlay is visible.
                if (rl_measuring.getVisibility() == View.VISIBLE) {
                    plotDraw.addValueAndRedraw(smooth);
                }

                //recording data to r2r & raw
                if (r2rUtility.isInMeasuring()) {
                    // While measuring, each sample goes both to the range window and to
                    // smoothList, which saveEcgResult stores.
                    arrRawDataTester.add(smooth);
                    smoothList.add(smooth);
                }

                if (r2rUtility.isInPreparing()) {
                    // Preparing also fills the range window and enables the check below.
                    startMeasure = true;
                    arrRawDataTester.add(smooth);
                }

                // With at least 1400 samples, the max-min spread is tested. A spread outside 1900
                // to 21000 cancels measuring with code 1 (too wide) or 2 (too narrow).
                if (startMeasure && arrRawDataTester.size() >= intRawDataMaxCount) {
                    DifferenceResult differenceResult = checkMaxMinDifferenceInArray(arrRawDataTester, intRawDataUpperBound, intRawDataLowerBound);
                    switch (differenceResult) {
                        case ABOVE_UPPER_LIMIT:
                            // 差距過大
                            r2rUtility.cancelMeasuring(1);
                            break;
                        case BELOW_LOWER_LIMIT:
                            // 差距過小
                            r2rUtility.cancelMeasuring(2);
                            break;
                        case WITHIN_RANGE:
                            break;
                        default:
                            break;
                    }

                    //移除最前面 dataCount 筆資料
                    int dataCount = 256;
                    // The oldest 256 samples are then dropped through the sublist view, which
                    // removes them from the backing list. The window shrinks from 1400 to 1144 and
                    // is tested again after 256 new samples.
                    if (arrRawDataTester.size() >= dataCount) {
                        List<Integer> tryIntegers = arrRawDataTester.subList(0, dataCount);
                        tryIntegers.clear();
                    } else {
                        arrRawDataTester.clear();
                    }
                }
            }

            // R2R
            if (dataType == 4) {
                int msec = data.getR2r();
                // Each interval goes to r2rUtility together with the spread threshold.
                r2rUtility.recordR2R(msec, rrSpreadThreshold);
            }

            // 心率
            if (dataType == 2) {
                final int heartRate = data.getHeartRate();
                // The heart rate is shown on the UI thread, with 0 displayed as "--".
                runOnUiThread(() -> {
                    if (tv_hr_measuring != null) {
                        tv_hr_measuring.setText(heartRate == 0 ? "--" : (heartRate + ""));
                    }
                });
            }
        }

        @Override
        public void onReceiveAbnormalMeasurement(int abnormalField, int count) {
        }
    };

    private final ECGBox.onOverallSignalQualityReceiveListener onOverallSignalQualityReceiveListener = new ECGBox.onOverallSignalQualityReceiveListener() {
        @Override
        public void onReceive(int SQ) {

            // The signal quality text is updated on the UI thread even while it is hidden.
            runOnUiThread(() -> {
                tv_signal_quality.setText("SQ: " + SQ);
            });
        }
    };

    //--------------------------------------------------------------
    /* BLE 藍芽事件 */
    private final ECGBox.onBleStatusChangeListener onBleStatusChange = new ECGBox.onBleStatusChangeListener() {
        @Override
        public void onConnect(String deviceName, final String deviceMacAddress) {
            Log.d(TAG, "onBleStatusChange onConnect()");

            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // With the bind flag set, the MAC is stored and the flag removed in one edit, so only
            // the first connected device is bound.
            boolean isBindFlagSet = preferences.getBoolean(PREF_BIND_FLAG, false);
            if (isBindFlagSet) {
                preferences.edit()
                        .putString(PREF_MAC_ADDRESS, deviceMacAddress)
                        .remove(PREF_BIND_FLAG)
                        .apply();
                Log.d(TAG, "onConnect: " + deviceMacAddress);
            }

            // The six-index tab sets up the device picture and plot by device-name prefix and
            // moves to the preparing view. Other prefixes keep the current picture and plot range.
            if (nowViewId == 1) {
                runOnUiThread(() -> {
                    ecgMacAddress = deviceMacAddress.replace(":", "");

                     // Only the first onConnect after an attempt changes state. Repeats while
                     // CONNECTED are ignored.
                     if (currentMode != eMode.CONNECTED) {
                         if (deviceName.startsWith("GSH_ECG")) {
                             int ecg_measuring_pic = isWangDoctor ? R.drawable.ecg_measuring_pic_wang : R.drawable.ecg_measuring_pic;
                             iv_device_pic.setImageResource(ecg_measuring_pic);
                             iv_poor_pic.setImageResource(ecg_measuring_pic);

                             plotDraw.setupPlotWithXRange(-5000, 10000, 2000);

                         }else if (deviceName.startsWith("GSH_751")) {
                             int ecg_measuring_pic = R.drawable.ecg_measuring_pic_gsh751;
                             iv_device_pic.setImageResource(ecg_measuring_pic);
                             iv_poor_pic.setImageResource(ecg_measuring_pic);

                             plotDraw.setupPlotWithXRange(-5000, 5000, 2000);

                         }


                         Log.d(TAG, "eMode.CONNECTED");
                         currentMode = eMode.CONNECTED;
                         resetTimer();
                         stopFlick(iv_ble);
                         iv_ble.setImageResource(R.drawable.bt_button);

                         setToPreparingView();
                     }
                });
            } else {
                // The breathing tab stores the name and MAC for goToBreathingTraining and marks
                // the device CONNECTED without showing the measuring overlay.
                runOnUiThread(() -> {
                    ecgDeviceName = deviceName;
                    ecgMacAddress = deviceMacAddress.replace(":", "");

                    if (currentMode != eMode.CONNECTED) {
                        currentMode = eMode.CONNECTED;
                        resetTimer();
                        stopFlick(iv_ble);

                        iv_ble.setImageResource(R.drawable.bt_button);

                    }
                });
            }
        }

        @Override
        public void onDisconnect() {
            Log.d(TAG, "onBleStatusChange onDisconnect()");

            // startMeasure is cleared at once, so the raw-range check stops even before the UI
            // thread runs.
            startMeasure = false;
            runOnUiThread(() -> {
                if (disconnectFromBreathTraining) {
                    disconnectFromBreathTraining = false;
                    return;
                }
                userCancel();
                rl_connection_failure.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onBattery(int level) {
            Log.d(TAG, "onBleStatusChange onBattery() " + level);
            // Levels of 0 or below are ignored. A valid level is saved for showBatteryLevel and
            // kept for breathing training.
            if (level <= 0) {
                return;
            }

            batteryValue = level;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HeartRhythmNewActivity.this);
            preferences.edit().putInt(PREF_ECG_BATTERY_LEVEL, level).apply();

            runOnUiThread(() -> {
                showBatteryLevelInMeasuring(level);
                // The overlay battery is always updated. The main battery is redrawn only on the
                // breathing tab.
                if (nowViewId == 0) {
                    showBatteryLevel();
                }
            });
        }

        @Override
        public void onVersion(String version) {
        }
    };

    //--------------------------------------------------------------

    private final ECGIndexR2RUtility.OnR2RStatusCallback onR2RStatusCallback = new ECGIndexR2RUtility.OnR2RStatusCallback() {
        @Override
        public void onPrepareFinish() {
            // Preparation is done, so the stability view follows.
            setToStabilityAnalysisView();
        }

        @Override
        public void onReceiveRRSpread(float ratio) {
            updateRRSpreadText(ratio);
        }

        @Override
        public void onStabilityResult(boolean success) {
            // A stable signal starts the countdown measurement. Otherwise everything is cancelled
            // and the poor-signal panel is shown.
            if (success) {
                gotoSixMeasuring();
            } else {
                userCancel();
                rl_measuring_poor.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceiveMeasuringLeftPercent(float lastPercent) {

            // Repeated identical values count as a stall. After a change, the seventh repeat
            // cancels, which is eight equal reports in all. Because oldPercent starts at 0, seven
            // 0 reports at the start already cancel.
            if (oldPercent == lastPercent) {
                times++;
            } else {
                oldPercent = lastPercent;
                times = 0;
            }
            updateMeasureLeftPercentText(lastPercent);

            if (times >= 7) {
                userCancel();
                rl_measuring_poor.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStatusChange(int status) {
            // Status 1 shows the alcohol panel and status 2 the two-lead panel. Each first cancels
            // through userCancel, and other values are ignored.
            if (status == 1) {
                Log.d(TAG, "// 高於此值表示有雜訊，建議用酒精");
                userCancel();
                initAlcoholPanel(); //初始化酒精警訊
            }else  if (status == 2) {
                Log.d(TAG, "// 低於此值建議使用第二導");
                userCancel();
                initTwoWayPanel(); //初始化二導警訊
            }
        }

        @Override
        public void onMeasureFinish() {
            // endTime is stamped before saveEcgResult, which writes it into the record.
            endTime = getCurrentTime();  //取得結束時間
            //計時結束，進入儲存畫面
            saveEcgResult();

        }
    };
}
