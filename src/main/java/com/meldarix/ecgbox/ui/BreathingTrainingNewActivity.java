/*
 * Runs a paced breathing-training session against an ECG device: a ten-second signal wait, then
 * repeated inhale, optional hold and exhale phases driven by java.util.Timer tasks that step
 * through a frame array and play sound cues. ECGBox callbacks write the heart rate into a TextView
 * and collect R-R intervals into r2rList. Each second, checkHrTask samples that TextView, and
 * noSignalTask ends the session after ten silent seconds. Every phase ends by calling clearTimer,
 * which cancels the running timer and refills all phase durations, so the next phase or cycle
 * starts from full. When the cycles run out, the session is stored as a breath record and handed
 * to an upload service, whose broadcast fills in the RSA result panel.
 */
package com.meldarix.ecgbox.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.meldarix.ecgbox.ECGBox;
import com.meldarix.ecgbox.ECGBoxData;
import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.database.ECGIndexRecordDataEntity;
import com.meldarix.ecgbox.database.ECGIndexRecordDataSource;
import com.meldarix.ecgbox.service.AddECGBreathRecordService;
import com.meldarix.ecgbox.utility.BaseActivity;
import com.meldarix.ecgbox.utility.ECGIndexAPIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tw.com.lanleto.R;

/**
 * One of six panels is shown at a time (ready, wait, training, connect-fail, training-fail,
 * complete); clearView hides all of them and each step then makes its own panel visible.
 */
public class BreathingTrainingNewActivity extends BaseActivity {
    private static final String TAG = BreathingTrainingNewActivity.class.getSimpleName();
    private ImageView iv_anim_circle, iv_device_pic, iv_training_complete, iv_start_arrow;
    private LinearLayout ll_start_training;
    private TextView textView_btn, tv_wait_message_bgm_beep;
    private TextView textView_inhale, textView_hold, textView_aspirate, textView_cycle, textView_cycle_min, textView_cycle_sec;
    private View rl_wait, rl_connect_fail, rl_training_fail;
    private TextView textView_wait_count, textView_wait_message, textView_fail_tips;
    private RelativeLayout rl_training_ready, rl_training_start, rl_training_complete;
    private TextView textView_breath, textView_breath_second, textView_total_cycle, textView_remaining_cycle, textView_heart_rate;
    private TextView textView_training_complete_title, textView_rsa_score, textView_breath_setting, textView_breathing_training_results;
    private ProgressBar progress_rsa;
    private Button btnTrainingHrTrend;
    /**
     * Each Timer runs its tasks on its own background thread, so every view change from a task is
     * posted with runOnUiThread. A cancelled Timer cannot be scheduled again, which is why a new
     * Timer is built for every phase and the field is nulled after cancel.
     */
    private Timer waitSignalReadyTimer, inhaleTimer, holdTimer, aspirateTimer, noSignalTimer, checkHrTimer;
    private MediaPlayer breathBGM1, breathBGM2;
    private SoundPool soundPool;
    /**
     * For bgmSound and beepSound, 2 selects the first track and 3 the second; any other value
     * silences that channel. The beep ints are SoundPool sample ids returned by load in initSound.
     */
    private int beepSuck1, beepSuck2, beepSpit1, beepSpit2, bgmSound, beepSound;
    /**
     * inhaleTime, holdTime and aspirateTime hold the milliseconds left in the current phase and
     * are decremented by the timer tasks; signalWaitTime counts seconds of the pre-start wait;
     * cyclesCount is the number of cycles still to start after the current one.
     */
    private int signalWaitTime = 10, inhaleTime, holdTime, aspirateTime, cyclesCount, trainingTime, inhaleIndex, aspirateIndex;
    /**
     * Hold phase tick in milliseconds; a 1.0 s hold takes ten ticks.
     */
    private final int hold_time_interval = 100;
    /**
     * Milliseconds between animation frames, set by the image-array builders as phase length
     * divided by frame count.
     */
    private int inhale_time_interval, aspirate_time_interval;
    /**
     * noSignalTime is a grace countdown of silent seconds before the heart rate is blanked;
     * noSignalStopCount counts consecutive silent seconds toward the abort at ten.
     */
    private int noSignalTime, noSignalStopCount = 0;
    private int[] inhale_array, aspirate_array;
    /**
     * The hold setting is a float, so a 1.5 s hold becomes 1500 ms in initTimerValue.
     */
    private float setting_hold_sec;
    private int setting_inhale_sec, setting_aspirate_sec, setting_cycles;
    /**
     * hrString gathers one comma-prefixed heart-rate sample per second, for example ",72,0,75";
     * r2rStartTime and r2rEndTime bracket the R-R capture.
     */
    private String hrString = "", macAddress = "", deviceName = "", r2rStartTime = "", r2rEndTime = "";
    /**
     * ecgDataFlag is set by any ECG packet and cleared by noSignalTask; finishFlag makes the
     * receiver ignore packets after the last cycle; recordR2RAndSmoothList gates R-R collection;
     * isBackToNew is set only by backActivity.
     */
    private boolean ecgDataFlag = false, hrFlag = false, finishFlag = false, isWangDoctor = false, recordR2RAndSmoothList = false, isBackToNew = false;
    /**
     * minHr starts at 300 and maxHr at 0, outside any real reading, so the first valid sample
     * replaces both; batteryValue -1 means no reading and is never saved.
     */
    private int level = 0, batteryValue = -1, avgHr = 0, maxHr = 0, minHr = 300, hrCount = 0;
    /**
     * R-R intervals in arrival order for the running session; cleared when the signal wait ends.
     */
    private final List<Integer> r2rList = new ArrayList<>();
    private ECGIndexAPIHelper apiHelper;
    /**
     * format selects the packet kind as handled here: 4 carries an R-R interval and 2 carries a
     * heart rate; other formats only count as signal.
     */
    private final ECGBox.onECGBoxReceiveListener onReceiveECGBox = new ECGBox.onECGBoxReceiveListener() {
        @Override
        public void onReceive(ECGBoxData data, int format) {
            // After the last cycle, packets are dropped, so r2rList ends at the finish and the
            // last heart rate shown stays frozen.
            if (finishFlag) return;
            // Any packet marks the signal as present for the next noSignalTask tick.
            if (!ecgDataFlag) ecgDataFlag = true;
            if (recordR2RAndSmoothList && format == 4) {
                int r2r = data.getR2r();
                r2rList.add(r2r);
            }
            if (format == 2) {
                runOnUiThread(() -> {
                    if (textView_heart_rate == null) return;
                    // A heart rate of 0 is shown as "--", which checkHrTask then records as a 0
                    // sample.
                    textView_heart_rate.setText(data.getHeartRate() == 0 ? "--" : "" + data.getHeartRate());
                });
            }
        }

        @Override
        public void onReceiveAbnormalMeasurement(int leFlag, int raFlag) {
        }
    };
    private final ECGBox.onBleStatusChangeListener onBleStatusChange = new ECGBox.onBleStatusChangeListener() {
        @Override
        public void onVersion(String version) {
        }

        @Override
        public void onBattery(int battery) {
            Log.d(TAG, "onBleStatusChange onBattery() " + battery);
            // Non-positive readings are dropped, so the last good level, or the launch extra, is
            // kept for saveBatteryValue.
            if (battery > 0)
                batteryValue = battery;
        }

        @Override
        public void onConnect(String MAC, String MODEL_SHORT_NAME) {
        }

        // Stops every timer; a finished result panel is left in place, otherwise the connect-fail
        // panel replaces whatever was showing.
        @Override
        public void onDisconnect() {
            clearTimer();
            clearSignalAndHeartRateTimer();
            runOnUiThread(() -> {
                if (rl_training_complete.getVisibility() != View.VISIBLE) {
                    clearView();
                    rl_connect_fail.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private final BroadcastReceiver onBluetoothStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the adapter turning off reacts, and it is handled exactly like a device
            // disconnect.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) onBleStatusChange.onDisconnect();
        }
    };
    /**
     * Handles the broadcast sent after AddECGBreathRecordService has tried to upload the pending
     * records.
     */
    private final BroadcastReceiver onAddECGBreathRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            ECGBreathRecordDataEntity data = new ECGBreathRecordDataSource(getApplicationContext()).getLastECGBreathRecordById();
            // The record is inserted with update 1; a value of 0 here is treated as a finished
            // upload and its RSA score is shown, any other value as a network problem.
            if (data.getUpdate() == 0) {
                updateBreathResultView(data);
            } else {
                showMessageDialog(getString(R.string.ecg_breathing_raining_title), getString(R.string.network_not_stable));
            }
        }
    };

    private final ECGIndexAPIHelper.OnECGIndexAPIListener onECGIndexAPIListener = new ECGIndexAPIHelper.OnECGIndexAPIListener() {
        @Override
        public void onAddResult(String latestECGIndexId) {
            // A "0" id schedules a download after 8000 ms on a Handler bound to the calling
            // thread's Looper; the progress dialog stays up until the download result arrives.
            if (latestECGIndexId.equals("0")) {
                new Handler().postDelayed(() -> apiHelper.downloadECGIndexData(), 8000);
            } else {
                dismissProgressDialog();
            }
        }

        @Override
        public void onDownloadResult(String ecgIndexListJsonArrayString) {
            dismissProgressDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView; its result tells
        // initTitleBarWithBackBtn whether the custom title can be used.
        boolean custom_title_supported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_breathing_training_new);
        // The flag is true when the parent serial equals either of two fixed values; it switches
        // labels, device image, the hold phase and the HR-trend button throughout.
        isWangDoctor = "9ab741b0".equals(dbHelper.getParentSerialNo());
        if (!isWangDoctor)
            isWangDoctor = "1431d53a".equals(dbHelper.getParentSerialNo());
        initTitleBarWithBackBtn(custom_title_supported, getString(R.string.ecg_breathing_training_primary));
        initProgressDialog();
        Intent intent = getIntent();
        // Extra defaults: level 0, inhale 2 s, hold 1.0 s, exhale 4 s, 20 cycles, and sound choice
        // 3 for both channels.
        level = intent.getIntExtra("training_level", 0);
        batteryValue = intent.getIntExtra("battery_value", -1);
        macAddress = intent.getStringExtra("mac_address");
        deviceName = intent.getStringExtra("device_name");
        setting_inhale_sec = intent.getIntExtra("inhale_sec", 2);
        setting_hold_sec = intent.getFloatExtra("hold_sec", (float) 1.0);
        setting_aspirate_sec = intent.getIntExtra("aspirate_sec", 4);
        setting_cycles = intent.getIntExtra("cycles", 20);
        bgmSound = intent.getIntExtra("PREF_ECG_HOLD_BGM", 3);
        beepSound = intent.getIntExtra("PREF_ECG_HOLD_BEEP", 3);
        String img_path = intent.getStringExtra("partner");
        apiHelper = new ECGIndexAPIHelper(BreathingTrainingNewActivity.this, "HeartRhythmNewActivity");
        apiHelper.setOnECGIndexAPIListener(onECGIndexAPIListener);
        // Views must be found first, and initTimerValue must run before initView, which prints the
        // inhale, hold and exhale seconds from those millisecond fields.
        findView();
        initSound();
        initTimerValue();
        initView();
        // The phase tasks index inhale_array and aspirate_array, so partner must be one of these
        // three values for a session to run.
        switch (img_path) {
            case "man":
                initManImageArray();
                break;
            case "woman":
                initWomanImageArray();
                break;
            case "bear":
                initWowBearImageArray();
                break;
        }
        // Points the ECGBox singleton's data and status callbacks at this activity.
        setupECG();

        // Level 3 skips the ready panel and goes straight to the signal wait.
        if (level == 3) {
            rl_training_ready.setVisibility(View.GONE);
            startToTraining();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered only while the activity is in the foreground; onStop
        // unregisters them.
        registerReceivers();
    }

    /**
     * isBackToNew is set only by backActivity when it finishes without disconnecting. The device
     * and sounds are then left running. Unless the result panel is up, the connection-fail panel
     * is shown so a returning user does not see a half-run session.
     */
    @Override
    protected void onStop() {
        dismissProgressDialog();
        unregisterReceivers();
        releaseWakeLock();
        if (!isBackToNew) {
            ECGBox.getInstance().stop();
            soundPool.autoPause();
            breathBGM1.stop();
            breathBGM2.stop();
        }
        // Timers are cleared in every case, so no phase or signal task keeps ticking while the
        // activity is stopped.
        clearTimer();
        clearSignalAndHeartRateTimer();
        runOnUiThread(() -> {
            if (rl_training_complete.getVisibility() != View.VISIBLE) {
                clearView();
                rl_connect_fail.setVisibility(View.VISIBLE);
            }
        });
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The players and pool are released last; none of them can be used after this.
        breathBGM1.release();
        breathBGM2.release();
        soundPool.release();
        super.onDestroy();
    }

    private void findView() {
        textView_inhale = findViewById(R.id.textView_inhale);
        textView_hold = findViewById(R.id.textView_hold);
        textView_aspirate = findViewById(R.id.textView_aspirate);
        TextView tv_aspirate_label = findViewById(R.id.textView_aspirate_label);
        tv_aspirate_label.setText(isWangDoctor ? R.string.ecg_aspirate_wang : R.string.ecg_aspirate);
        textView_cycle = findViewById(R.id.textView_cycle);
        textView_cycle_min = findViewById(R.id.textView_cycle_min);
        textView_cycle_sec = findViewById(R.id.textView_cycle_sec);

        rl_wait = findViewById(R.id.rl_wait);
        textView_wait_count = rl_wait.findViewById(R.id.textView_wait_count);
        textView_wait_message = rl_wait.findViewById(R.id.textView_wait_message);
        iv_device_pic = rl_wait.findViewById(R.id.iv_edit);
        Button btnWaitCancel = rl_wait.findViewById(R.id.btnWaitCancel);
        // The wait-panel cancel goes through backActivity, which finishes with isBackToNew set
        // instead of reporting a disconnect.
        btnWaitCancel.setOnClickListener((View v) -> backActivity());

        rl_connect_fail = findViewById(R.id.rl_connect_fail);
        Button btnConnectFailCancel = rl_connect_fail.findViewById(R.id.btnConnectFailCancel);
        // Both fail panels' cancel buttons end the session and report a disconnect to the caller.
        btnConnectFailCancel.setOnClickListener(this::onClickBtnCancel);

        rl_training_fail = findViewById(R.id.rl_training_fail);
        textView_fail_tips = rl_training_fail.findViewById(R.id.tv_training_fail_tips);
        Button btnCancel = rl_training_fail.findViewById(R.id.btnTrainingFailCancel);
        btnCancel.setOnClickListener(this::onClickBtnCancel);

        rl_training_ready = findViewById(R.id.rl_training_ready);
        rl_training_start = findViewById(R.id.rl_training_start);
        iv_anim_circle = findViewById(R.id.iv_anim_circle);
        textView_breath = findViewById(R.id.textView_breath);
        // Chinese in TW or CN gets a larger size; setTextSize(float) is in sp.
        if (Locale.getDefault().getLanguage().equals("zh") && (Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("CN"))) {
            textView_breath.setTextSize(90);
        } else {
            textView_breath.setTextSize(50);
        }
        textView_breath_second = findViewById(R.id.textView_breath_second);
        textView_total_cycle = findViewById(R.id.textView_total_cycle);
        textView_remaining_cycle = findViewById(R.id.textView_remaining_cycle);
        textView_heart_rate = findViewById(R.id.textView_heart_rate);
        // Starts as "--", which checkHrTask treats as no reading.
        textView_heart_rate.setText("--");

        rl_training_complete = findViewById(R.id.rl_training_complete);
        iv_training_complete = findViewById(R.id.iv_training_complete);
        textView_training_complete_title = findViewById(R.id.textView_training_complete_title);
        textView_rsa_score = findViewById(R.id.textView_rsa_score);
        textView_breath_setting = findViewById(R.id.textView_breath_setting);
        progress_rsa = findViewById(R.id.progress_rsa);
        textView_breathing_training_results = findViewById(R.id.textView_breathing_training_results);
        btnTrainingHrTrend = findViewById(R.id.btnTrainingHrTrend);

        ll_start_training = findViewById(R.id.linearLayout_button);
        textView_btn = findViewById(R.id.textView_btn);
        iv_start_arrow = findViewById(R.id.imageView_start_arrow);
        tv_wait_message_bgm_beep = findViewById(R.id.tv_wait_message_bgm_beep);
    }

    /**
     * Resets to the ready panel and fills in the setup summary, device hints and level-specific
     * titles; it relies on initTimerValue having filled the millisecond fields.
     */
    private void initView() {
        clearView();
        rl_training_ready.setVisibility(View.VISIBLE);
        textView_inhale.setText(String.valueOf(millisToSecond(inhaleTime)));
        textView_hold.setText(String.valueOf(millisToSecond(holdTime)));
        textView_aspirate.setText(String.valueOf(millisToSecond(aspirateTime)));

        // Theme colours and icon come from CustomThemeHelper, with the app's own resources as
        // fallback.
        ll_start_training.setBackgroundColor(CustomThemeHelper.getInstance().getColor("color_title_background", ContextCompat.getColor(this, R.color.theme_title_bg_color)));
        textView_btn.setTextColor(CustomThemeHelper.getInstance().getColor("color_title_text", ContextCompat.getColor(this, R.color.theme_title_text_color)));
        iv_start_arrow.setImageBitmap(CustomThemeHelper.getInstance().getBitmap("titleIcon_back", R.drawable.arrow_left));
        // The device name takes precedence over the flag when choosing the picture and hint texts.
        if ("GSH_751".equals(deviceName)) {
            iv_device_pic.setImageResource(R.drawable.ecg_measuring_pic_gsh751);
            textView_fail_tips.setText(R.string.ecg_training_fail_message);
            textView_wait_message.setText(R.string.ecg_measuring_connection_tips);
        } else if (isWangDoctor) {
            iv_device_pic.setImageResource(R.drawable.ecg_measuring_pic_wang);
            textView_fail_tips.setText(R.string.ecg_measuring_connection_tips_wang);
            textView_wait_message.setText(R.string.ecg_measuring_connection_tips_wang);
        } else {
            iv_device_pic.setImageResource(R.drawable.ecg_measuring_pic);
            textView_fail_tips.setText(R.string.ecg_training_fail_message);
            textView_wait_message.setText(R.string.ecg_measuring_connection_tips);
        }
        // Levels 0 to 3 each set a title and completion image; any other level leaves the layout
        // defaults.
        if (level == 0) {
            updateTitleName(getString(R.string.ecg_breathing_training_primary));
            textView_training_complete_title.setText(getString(R.string.ecg_training_complet_primary));
            iv_training_complete.setImageResource(R.drawable.ecg_complete1_pic);
        } else if (level == 1) {
            updateTitleName(getString(R.string.ecg_breathing_training_intermediate));
            textView_training_complete_title.setText(getString(R.string.ecg_training_complet_intermediate));
            iv_training_complete.setImageResource(R.drawable.ecg_complete2_pic);
        } else if (level == 2) {
            updateTitleName(getString(R.string.ecg_breathing_training_advanced));
            textView_training_complete_title.setText(getString(R.string.ecg_training_complet_advanced));
            iv_training_complete.setImageResource(R.drawable.ecg_complete3_pic);
        } else if (level == 3) {
            updateTitleName(getString(R.string.ecg_add_breathing_training));
            textView_training_complete_title.setText(getString(R.string.ecg_training_complete));
            iv_training_complete.setImageResource(R.drawable.ecg_complete3_pic);
        }
        cyclesCount = setting_cycles;
        // Total seconds, for example (2 + 1.0 + 4) × 20 = 140.
        trainingTime = Math.round((setting_inhale_sec + setting_hold_sec + setting_aspirate_sec) * cyclesCount);
        textView_cycle.setText(String.valueOf(cyclesCount));
        textView_cycle_min.setText(String.valueOf(getMinutes(trainingTime)));
        // Seconds are padded to two digits with Locale.US so the digits stay ASCII.
        textView_cycle_sec.setText(String.format(Locale.US, "%02d", getSeconds(trainingTime)));

        textView_total_cycle.setText(String.valueOf(cyclesCount));
        textView_rsa_score.setText("- -");
        progress_rsa.setProgress(0);
        if (isWangDoctor) {
            tv_wait_message_bgm_beep.setText(R.string.ecg_inhale_and_exhale_on_cue_new);
        } else {
            tv_wait_message_bgm_beep.setText(R.string.ecg_inhale_and_exhale_on_cue);
        }
    }
    /**
     * Chooses ripple frames by phase length: a 2 s inhale starts at index 40 and uses 20 frames,
     * ecg_ripple_41 to 60, at 100 ms each; phases over 6 s use all 60 frames at sec×1000/60 ms.
     * The exhale plays frames from 60 downward, so 4 s gives 40 frames, 60 to 21, at 100 ms.
     */
    private void initCircleImageArray() {
        int inhale_start_index = 0;
        if (setting_inhale_sec <= 6) {
            inhale_start_index = 60 - (setting_inhale_sec * 10);
        }
        int inhale_count = 60 - inhale_start_index;
        inhale_time_interval = setting_inhale_sec * 1000 / (inhale_count);
        inhale_array = new int[inhale_count];
        for (int i = 0; i < inhale_array.length; i++) {
            String resourceName = "ecg_ripple_" + String.format(Locale.US, "%02d", inhale_start_index + i + 1);
            inhale_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }
        int aspirate_start_index = 0;
        if (setting_aspirate_sec <= 6) {
            aspirate_start_index = 60 - (setting_aspirate_sec * 10);
        }
        int aspirate_count = 60 - aspirate_start_index;
        aspirate_time_interval = setting_aspirate_sec * 1000 / (aspirate_count);
        aspirate_array = new int[aspirate_count];
        for (int i = 0; i < aspirate_array.length; i++) {
            String resourceName = "ecg_ripple_" + String.format(Locale.US, "%02d", 60 - i);
            aspirate_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }
        Log.d(TAG + "inhale_time_interval = ", "inhale_time_interval = " + inhale_time_interval + ", aspirate_time_interval = " + aspirate_time_interval);
    }

    /**
     * Inhale uses frames 01–30 and exhale 31–60, each at sec×1000/30 ms with integer division: 2 s
     * gives 66 ms and 4 s gives 133 ms. getIdentifier returns 0 for a name with no matching
     * drawable.
     */
    private void initWowBearImageArray() {
        iv_anim_circle.setImageResource(R.drawable.wow_bear_01);
        inhale_time_interval = setting_inhale_sec * 1000 / (30);
        inhale_array = new int[30];
        for (int i = 0; i < inhale_array.length; i++) {
            String resourceName = "wow_bear_" + String.format(Locale.US, "%02d", i + 1);
            inhale_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }
        Log.d(TAG, "inhale_array = " + Arrays.toString(inhale_array));

        aspirate_time_interval = setting_aspirate_sec * 1000 / (30);
        aspirate_array = new int[30];
        for (int i = 0; i < aspirate_array.length; i++) {
            String resourceName = "wow_bear_" + String.format(Locale.US, "%02d", 30 + i + 1);
            aspirate_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }

    }

    /**
     * Same 30+30 frame split and timing as the bear set, with man_ resource names.
     */
    private void initManImageArray() {
        iv_anim_circle.setImageResource(R.drawable.man_02);
        inhale_time_interval = setting_inhale_sec * 1000 / (30);
        inhale_array = new int[30];
        for (int i = 0; i < inhale_array.length; i++) {
            String resourceName = "man_" + String.format(Locale.US, "%02d", i + 1);
            inhale_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }
        Log.d(TAG, "inhale_array = " + Arrays.toString(inhale_array));

        aspirate_time_interval = setting_aspirate_sec * 1000 / (30);
        aspirate_array = new int[30];
        for (int i = 0; i < aspirate_array.length; i++) {
            String resourceName = "man_" + String.format(Locale.US, "%02d", 30 + i + 1);
            aspirate_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }

    }

    /**
     * Same 30+30 frame split and timing as the bear set, with woman_ resource names.
     */
    private void initWomanImageArray() {
        iv_anim_circle.setImageResource(R.drawable.woman_01);

        inhale_time_interval = setting_inhale_sec * 1000 / (30);
        inhale_array = new int[30];
        for (int i = 0; i < inhale_array.length; i++) {
            String resourceName = "woman_" + String.format(Locale.US, "%02d", i + 1);
            inhale_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }
        Log.d(TAG, "inhale_array = " + Arrays.toString(inhale_array));

        aspirate_time_interval = setting_aspirate_sec * 1000 / (30);
        aspirate_array = new int[30];
        for (int i = 0; i < aspirate_array.length; i++) {
            String resourceName = "woman_" + String.format(Locale.US, "%02d", 30 + i + 1);
            aspirate_array[i] = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }

    }

    /**
     * SoundPool allows up to four streams on the music stream; load returns a sample id at once
     * while decoding continues in the background.
     */
    private void initSound() {
        try {
            breathBGM1 = MediaPlayer.create(this, R.raw.breathbgm1);
            breathBGM2 = MediaPlayer.create(this, R.raw.breathbgm2);
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 5);
            beepSuck1 = soundPool.load(this, R.raw.suck1, 1);
            beepSuck2 = soundPool.load(this, R.raw.suck2, 1);
            beepSpit1 = soundPool.load(this, R.raw.spit1, 1);
            beepSpit2 = soundPool.load(this, R.raw.spit2, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores full phase durations and frame indices; clearTimer calls it at every phase end,
     * which is what lets each new phase start from full.
     */
    private void initTimerValue() {
        signalWaitTime = 10;
        inhaleTime = setting_inhale_sec * 1000;
        aspirateTime = setting_aspirate_sec * 1000;
        holdTime = Math.round(setting_hold_sec * 1000);
        inhaleIndex = 0;
        aspirateIndex = 0;
    }

    /**
     * Every panel switch starts here and then shows exactly one panel.
     */
    private void clearView() {
        rl_training_ready.setVisibility(View.GONE);
        rl_training_start.setVisibility(View.GONE);
        rl_wait.setVisibility(View.GONE);
        rl_connect_fail.setVisibility(View.GONE);
        rl_training_fail.setVisibility(View.GONE);
        rl_training_complete.setVisibility(View.GONE);
    }

    /**
     * Cancels only the four phase timers; the signal and heart-rate timers have their own clear
     * method so they survive phase changes.
     */
    private void clearTimer() {
        if (waitSignalReadyTimer != null) {
            waitSignalReadyTimer.cancel();
            waitSignalReadyTimer = null;
        }
        if (inhaleTimer != null) {
            inhaleTimer.cancel();
            inhaleTimer = null;
        }
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
        if (aspirateTimer != null) {
            aspirateTimer.cancel();
            aspirateTimer = null;
        }
        // Refilling here also resets signalWaitTime to 10 and writes it back to the wait counter.
        initTimerValue();
        runOnUiThread(() -> textView_wait_count.setText(String.valueOf(signalWaitTime)));
    }

    private void clearSignalAndHeartRateTimer() {
        if (noSignalTimer != null) {
            noSignalTimer.cancel();
            noSignalTimer = null;
        }
        if (checkHrTimer != null) {
            checkHrTimer.cancel();
            checkHrTimer = null;
        }
    }

    /**
     * Reports "onDisconnect" and goToHrTrend "0" through the result intent, then stops timers and
     * sounds before finishing.
     */
    private void backAndDisconnect() {
        Intent OutputIntent = new Intent();
        OutputIntent.putExtra("onBleStatusChange", "onDisconnect");
        OutputIntent.putExtra("goToHrTrend", "0");
        setResult(RESULT_OK, OutputIntent);
        clearTimer();
        clearSignalAndHeartRateTimer();
        soundPool.autoPause();
        breathBGM1.stop();
        breathBGM2.stop();
        finish();
    }

    /**
     * Same result as backAndDisconnect but with goToHrTrend "1"; only the phase timers are cleared
     * here.
     */
    private void backAndDisconnectAndGoToHrTrend() {
        Intent OutputIntent = new Intent();
        OutputIntent.putExtra("onBleStatusChange", "onDisconnect");
        OutputIntent.putExtra("goToHrTrend", "1");
        setResult(RESULT_OK, OutputIntent);
        clearTimer();
        finish();
    }

    /**
     * The argument is stored as the record time.
     */
    private void saveTrainingDB(String date) {
        String memo = "";
        // Level 3 keeps its custom plan in the memo as inhale,exhale,cycles,hold, for example
        // "2,4,20,1.0".
        if (level == 3) {
            memo = setting_inhale_sec + "," + setting_aspirate_sec + "," + setting_cycles + "," + setting_hold_sec;
        }
        JSONObject trainingPlanObject = new JSONObject();
        try {
            trainingPlanObject.put("InspiratoryTime", setting_inhale_sec);
            trainingPlanObject.put("ExhalationTime", setting_aspirate_sec);
            trainingPlanObject.put("HoldTime", setting_hold_sec);
            trainingPlanObject.put("CyclesTimes", setting_cycles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String trainingPlan = trainingPlanObject.toString();
        // Turns "[812, 790]" into "812,790".
        String fullR2R = r2rList.toString().replace("[", "").replace("]", "").replace(" ", "");
        ECGBreathRecordDataSource dataSource = new ECGBreathRecordDataSource(getApplicationContext());
        ECGBreathRecordDataEntity obj = new ECGBreathRecordDataEntity();
        obj.setLevel(level);
        obj.setTrainingTime(trainingTime);
        obj.setHrDetail(hrString);
        obj.setAvgHr(avgHr);
        obj.setMaxHr(maxHr);
        obj.setMinHr(minHr);
        obj.setMacAddress(macAddress);
        obj.setMemo(memo);
        obj.setRecordTime(date);
        obj.setServerId(ECGBreathRecordDataEntity.DEFAULT_SERVER_ID);
        // The record is inserted as pending upload with an empty RSA score; the upload broadcast
        // later reads the score back from the stored record.
        obj.setUpdate(1);
        obj.setTrainingPlan(trainingPlan);
        obj.setFullR2R(fullR2R);
        obj.setRSAScore("");
        obj.setFigureImg(null);
        dataSource.insertECGBreathRecord(obj);
    }

    private void saveBatteryValue() {
        Log.d(TAG, "saveBatteryValue batteryValue=" + batteryValue);
        // Only a positive reading overwrites the stored battery level.
        if (batteryValue > 0) {
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(BreathingTrainingNewActivity.this);
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("PREF_ECG_BATTERY_LEVEL", batteryValue);
            editor.apply();
        }
    }

    private void saveEcgResult(String recordTime) {
        // trainingTime is in seconds; below 180 s only a dialog is shown and nothing is stored.
        if (trainingTime < 180) {
            showMessageDialog(getString(R.string.ecg_six_index), getString(R.string.ecg_training_time_too_short_can_not_calculate));
            return;
        }
        // Sends only the steadiest stretch of about two and a half minutes instead of the full R-R
        // list.
        List<Integer> r2rSegment = captureRRSegmentWithMinSpreadIn(r2rList);
        String r2r = r2rSegment.toString().replace("[", "").replace("]", "").replace(" ", "");
        JSONObject memoObject = new JSONObject();
        try {
            memoObject.put("productType", "Wowgo");
            memoObject.put("ItemType", "ECGBreath");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String memo = memoObject.toString();
        ECGIndexRecordDataEntity obj = new ECGIndexRecordDataEntity();
        obj.setRecordTime(recordTime);
        obj.setType("6");
        obj.setR2r(r2r);
        obj.setMacAddress(macAddress);
        obj.setStatus("A");
        obj.setMemo(memo);
        obj.setServerId(ECGIndexRecordDataEntity.DEFAULT_SERVER_ID);
        obj.setLastUpdate("");
        obj.setUpdate(1);
        obj.setSDT(r2rStartTime);
        obj.setEDT(r2rEndTime);
        obj.setTimeZone(getTZ());
        obj.setSmooth("");
        ECGIndexRecordDataSource dataSource = new ECGIndexRecordDataSource(getApplicationContext());
        dataSource.insertECGIndexRecord(obj);
    }

    /**
     * For each start index, grows a window until its sum passes 150000 ms and scores it as (max −
     * min) / mean; the lowest score wins, and the strict comparison keeps the earliest window on
     * ties. Example: a window spanning 780–820 with mean 800 scores 0.05 and beats one spanning
     * 700–900 (0.25). If the whole list never passes the target, the result is empty.
     */
    private List<Integer> captureRRSegmentWithMinSpreadIn(List<Integer> r2rList) {
        int head = 0, tail = 0;
        List<Integer> slice = new ArrayList<>();
        double min_diff_rate = Double.MAX_VALUE;
        final double targetSum = 150000.0; //2.5 分鐘
        while (head < r2rList.size()) {
            int idx = 0;
            double s = 0;
            double avg = 0;
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;
            int max_min = 0;
            double diff_rate = 0;
            tail = head;
            while (tail < r2rList.size()) {
                int val = r2rList.get(tail);
                s += val;
                max = Math.max(max, val);
                min = Math.min(min, val);
                idx++;
                avg = s / idx;
                tail++;
                max_min = max - min;
                if (s > targetSum) {
                    diff_rate = max_min / avg;
                    if (diff_rate < min_diff_rate) {
                        min_diff_rate = diff_rate;
                        slice.clear();
                        slice.addAll(r2rList.subList(head, tail));
                    }
                    // Stops at the first tail that passes the target, so each start index yields
                    // its shortest qualifying window.
                    break;
                }
            }
            head++;
            tail = head;
        }
        return slice;
    }

    /**
     * Without internet, only a dialog is shown and the record stays pending; with nothing pending,
     * nothing is shown either.
     */
    private void uploadToServer() {
        if (!commonfun.haveInternet(BreathingTrainingNewActivity.this)) {
            showMessageDialog(getString(R.string.ecg_breathing_raining_title), getString(R.string.network_not_connect));
            Log.i(TAG, "network was not working right now");
            return;
        }
        ECGBreathRecordDataSource dataSource = new ECGBreathRecordDataSource(getApplicationContext());
        List<ECGBreathRecordDataEntity> list = dataSource.getNotUploadECGBreathRecord();
        // The service's completion broadcast is handled by onAddECGBreathRecordService, which
        // dismisses this progress dialog.
        if (list.size() > 0) {
            showProgressDialog();
            Intent intent = new Intent();
            intent.setClass(BreathingTrainingNewActivity.this, AddECGBreathRecordService.class);
            intent.putExtra("fromActivity", "BreathingTrainingNewActivity");
            startService(intent);
        }
    }

    /**
     * Only a window flag: the screen is kept on while this window is visible, and no wake lock
     * object is held.
     */
    private void releaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onClickStartBtn(View v) {
        startToTraining();
    }

    public void onClickBtnCancel(View v) {
        releaseWakeLock();
        backAndDisconnect();
    }

    public void onClickBtnHrTrend(View v) {
        releaseWakeLock();
        backAndDisconnectAndGoToHrTrend();
    }

    /**
     * The first countdown tick comes after one second, so the counter shows 10, then 9 down to 1.
     */
    private void startToTraining() {
        startWakeLock();
        textView_wait_count.setText(String.valueOf(signalWaitTime));
        rl_wait.setVisibility(View.VISIBLE);
        waitSignalReadyTimer = new Timer();
        waitSignalReadyTimer.schedule(new waitingSignalTask(), 1000, 1000);
    }

    private void startInhaleTask() {
        inhaleTimer = new Timer();
        // The first frame step comes after one interval; frame 0 is already set by whoever started
        // the phase.
        inhaleTimer.schedule(new inhaleTask(), inhale_time_interval, inhale_time_interval);
        try {
            // autoResume restarts streams paused by autoPause before a new cue is played.
            soundPool.autoResume();
            if (bgmSound == 2) {
                // start continues a playing track; after stop, a MediaPlayer must be prepared
                // again before start, which backActivity does, and a failure here is caught.
                breathBGM1.start();
            } else if (bgmSound == 3) {
                breathBGM2.start();
            } else {
                breathBGM2.stop();
                breathBGM1.stop();
            }
            if (beepSound == 2) {
                soundPool.play(beepSuck1, 1, 1, 0, 0, 1);
            } else if (beepSound == 3) {
                soundPool.play(beepSuck2, 1, 1, 0, 0, 1);
            } else {
                soundPool.autoPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startToHoldTask() {
        holdTimer = new Timer();
        // Ticks every 100 ms until holdTime reaches 0.
        holdTimer.schedule(new holdTask(), hold_time_interval, hold_time_interval);
    }

    private void startAspirateTask() {
        aspirateTimer = new Timer();
        // The background music keeps playing from the inhale phase; only the exhale beep is
        // started here.
        aspirateTimer.schedule(new aspirateTask(), aspirate_time_interval, aspirate_time_interval);
        try {
            soundPool.autoResume();
            if (beepSound == 2) {
                soundPool.play(beepSpit1, 1, 1, 0, 0, 1);
            } else if (beepSound == 3) {
                soundPool.play(beepSpit2, 1, 1, 0, 0, 1);
            } else {
                soundPool.autoPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first tick runs at once with ecgDataFlag just cleared, so it counts as silent unless a
     * packet arrives in between.
     */
    private void startNoSignalTask() {
        ecgDataFlag = false;
        noSignalTime = 2;
        noSignalTimer = new Timer();
        noSignalTimer.schedule(new noSignalTask(), 0, 1000);
    }

    /**
     * Resets the heart-rate statistics for the new session; sampling starts one second later.
     */
    private void startCheckHrTask() {
        hrString = "";
        avgHr = 0;
        maxHr = 0;
        minHr = 300;
        hrCount = 0;
        hrFlag = false;
        checkHrTimer = new Timer();
        checkHrTimer.schedule(new checkHrTask(), 1000, 1000);
    }

    /**
     * Counts down from 10 once per second and, on the tenth tick, starts recording and the first
     * inhale.
     */
    public class waitingSignalTask extends TimerTask {

        @Override
        public void run() {
            signalWaitTime--;
            if (signalWaitTime > 0) {
                runOnUiThread(() -> textView_wait_count.setText(String.valueOf(signalWaitTime)));
            } else {
                // The first cycle is counted here, so with 20 cycles the remaining count shows 19
                // during cycle 1.
                cyclesCount--;
                finishFlag = false;
                recordR2RAndSmoothList = true;
                r2rList.clear();
                r2rStartTime = getCurrentTime();
                runOnUiThread(() -> {
                    clearView();
                    textView_remaining_cycle.setText(String.valueOf(cyclesCount));
                    textView_breath_second.setText(String.valueOf(millisToSecond(inhaleTime)));
                    textView_breath.setText(getResources().getString(R.string.ecg_inhale_only));
                    rl_training_start.setVisibility(View.VISIBLE);
                    iv_anim_circle.setImageResource(inhale_array[0]);
                });
                // Cancelling the wait timer from inside its own task is allowed; the current run
                // completes, and signalWaitTime is refilled to 10.
                clearTimer();
                startCheckHrTask();
                startInhaleTask();
                noSignalStopCount = 0;
                startNoSignalTask();
            }
        }
    }

    /**
     * Example: a 2 s inhale with 30 frames ticks every 66 ms; after 30 ticks 20 ms remain, the
     * 31st clamps to 0, and the index stays on the last frame.
     */
    public class inhaleTask extends TimerTask {

        @Override
        public void run() {
            inhaleTime -= inhale_time_interval;
            if (inhaleTime < 0) {
                inhaleTime = 0;
            }
            inhaleIndex++;
            if (inhaleIndex >= inhale_array.length) {
                inhaleIndex--;
            }
            int imgRes = inhale_array[inhaleIndex];
            final int TIME = inhaleTime;
            runOnUiThread(() -> {
                iv_anim_circle.setImageResource(imgRes);
                // Level 3 also shows the final 0-ms tick, where a "0" is replaced by "1" unless
                // the flag is set.
                if (level == 3 || TIME > 0) {
                    textView_breath_second.setText(String.valueOf(millisToSecond(TIME)));
                    if (textView_breath_second.getText().equals("0")) {
                        if (isWangDoctor) {
                            textView_breath_second.setText("0");
                        } else {
                            textView_breath_second.setText("1");
                        }
                    }
                }
            });
            // Only the tick that brings the time to 0 continues past here.
            if (inhaleTime > 0) return;

            // Cancels this timer and refills every duration, so hold, exhale and the next inhale
            // all start from full.
            clearTimer();
            if (level != 3) {
                runOnUiThread(() -> {
                    textView_breath_second.setText(String.valueOf(millisToSecond(holdTime)));
                    textView_breath.setText(getString(R.string.ecg_hold_only));
                });
            }

            // The hold phase runs only when the flag is set; otherwise the hold label just written
            // is overwritten at once and the exhale starts.
            if (isWangDoctor) {
                startToHoldTask();
            } else {
                runOnUiThread(() -> {
                    textView_breath_second.setText(String.valueOf(millisToSecond(aspirateTime)));
                    textView_breath.setText(getString(R.string.ecg_aspirate_only));
                });
                startAspirateTask();
            }
        }
    }

    /**
     * Example: a 1000 ms hold takes ten 100 ms ticks; level 3 shows no countdown during the hold.
     */
    public class holdTask extends TimerTask {

        @Override
        public void run() {
            holdTime -= hold_time_interval;
            if (holdTime < 0) {
                holdTime = 0;
            }
            if (level != 3) {
                if (holdTime > 0)
                    runOnUiThread(() -> textView_breath_second.setText(String.valueOf(millisToSecond(holdTime))));
            }
            if (holdTime > 0) return;

            clearTimer();
            runOnUiThread(() -> {
                textView_breath_second.setText(String.valueOf(millisToSecond(aspirateTime)));
                textView_breath.setText(getString(isWangDoctor ? R.string.ecg_aspirate_only_wang : R.string.ecg_aspirate_only));
            });
            startAspirateTask();
        }
    }

    /**
     * Steps exhale frames like inhaleTask, then either starts the next cycle or finishes the
     * session.
     */
    public class aspirateTask extends TimerTask {

        @Override
        public void run() {
            aspirateTime -= aspirate_time_interval;
            if (aspirateTime < 0) {
                aspirateTime = 0;
            }
            aspirateIndex++;
            if (aspirateIndex >= aspirate_array.length) {
                aspirateIndex--;
            }
            int imgRes = aspirate_array[aspirateIndex];
            final int TIME = aspirateTime;
            runOnUiThread(() -> {
                iv_anim_circle.setImageResource(imgRes);
                if (TIME > 0) {
                    textView_breath_second.setText(String.valueOf(millisToSecond(TIME)));
                }
            });

            if (aspirateTime > 0) return;

            clearTimer();
            // With 20 cycles, cyclesCount is 19 after the wait; each exhale lowers it, and the
            // exhale that brings it to -1 is the 20th, which ends the session.
            cyclesCount--;
            Log.d(TAG, "cyclesCount=" + cyclesCount);
            if (cyclesCount >= 0) {
                runOnUiThread(() -> {
                    textView_breath_second.setText(String.valueOf(millisToSecond(inhaleTime)));
                    textView_breath.setText(getResources().getString(R.string.ecg_inhale_only));
                    textView_remaining_cycle.setText(String.valueOf(cyclesCount));
                    iv_anim_circle.setImageResource(inhale_array[0]);
                });
                startInhaleTask();
            } else {
                // Ends R-R collection, stamps the end time and stops the signal and heart-rate
                // timers before the result is chosen.
                finishFlag = true;
                recordR2RAndSmoothList = false;
                r2rEndTime = getCurrentTime();
                clearSignalAndHeartRateTimer();
                if (hrString != null && hrString.length() > 0) {
                    // Drops the leading comma: ",72,0,75" becomes "72,0,75".
                    hrString = hrString.substring(1);
                }
                Log.d(TAG, "hrString=" + hrString + " avgHr=" + avgHr + " maxHr=" + maxHr + " minHr=" + minHr);
                runOnUiThread(() -> {
                    clearView();
                    breathBGM1.stop();
                    breathBGM2.stop();
                    // hrFlag is true if any second had a valid heart rate; without one, the fail
                    // panel is shown and nothing is saved.
                    if (hrFlag) {
                        rl_training_complete.setVisibility(View.VISIBLE);
                        if (isWangDoctor) {
                            btnTrainingHrTrend.setVisibility(View.GONE);
                        } else {
                            btnTrainingHrTrend.setVisibility(View.VISIBLE);
                        }
                        saveBatteryValue();
                        String nowTimeZone = getNowSystemTimeZone();
                        saveTrainingDB(nowTimeZone);
                    } else {
                        rl_training_fail.setVisibility(View.VISIBLE);
                    }
                    // Runs for both outcomes and uploads whatever breath records are still
                    // pending.
                    uploadToServer();
                });
            }
        }
    }

    /**
     * Runs every second: a packet since the last tick resets both counters, otherwise the silence
     * is counted.
     */
    public class noSignalTask extends TimerTask {

        @Override
        public void run() {
            if (ecgDataFlag) {
                ecgDataFlag = false;
                noSignalStopCount = 0;
                noSignalTime = 2;
            } else {
                noSignalStopCount++;
                // Ten silent seconds in a row stop all timers and show the training-fail panel.
                if (noSignalStopCount >= 10) {
                    clearSignalAndHeartRateTimer();
                    clearTimer();
                    runOnUiThread(() -> {
                        clearView();
                        rl_training_fail.setVisibility(View.VISIBLE);
                    });
                } else {
                    // With noSignalTime at 2, the first two silent ticks count it down to 0 and
                    // the third and later ones blank the heart rate.
                    if (noSignalTime <= 0) {
                        runOnUiThread(() -> {
                            if (textView_heart_rate == null) return;
                            textView_heart_rate.setText("--");
                        });
                    } else {
                        noSignalTime--;
                    }
                }
            }
        }
    }

    /**
     * Rounds up: 1900 ms gives 2, 100 ms gives 1, 0 gives 0.
     */
    private int millisToSecond(int time) {
        return (int) Math.ceil((double) time / (double) 1000);
    }

    private void setupECG() {
        ECGBox.getInstance().setOnECGBoxReceiveListener(onReceiveECGBox);
        ECGBox.getInstance().setOnBleStatusChangeListener(onBleStatusChange);
    }

    /**
     * Samples the displayed heart-rate text on the UI thread, so its source is the last format-2
     * packet or the "--" written by noSignalTask.
     */
    public class checkHrTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(() -> {
                String HeartRate = textView_heart_rate.getText().toString();
                if (!HeartRate.equals("--") && !HeartRate.equals("") && !HeartRate.equals("0")) {
                    hrFlag = true;
                    hrString += "," + HeartRate;
                    if (Integer.parseInt(HeartRate) > 0) {
                        hrCount++;
                        if (Integer.parseInt(HeartRate) > maxHr) {
                            maxHr = Integer.parseInt(HeartRate);
                        }
                        if (Integer.parseInt(HeartRate) < minHr) {
                            minHr = Integer.parseInt(HeartRate);
                        }
                        // Integer running mean: readings 70 then 75 give 70, then 70 + (5 / 2) =
                        // 72.
                        avgHr += (Integer.parseInt(HeartRate) - avgHr) / hrCount;
                    }
                } else {
                    hrString += ",0";
                }
            });
        }
    }

    /**
     * Fills the result panel from the uploaded record. inhaleTime and aspirateTime are back at
     * full values here because clearTimer refilled them when the session ended.
     */
    private void updateBreathResultView(ECGBreathRecordDataEntity data) {
        int rsaScore = 0;
        try {
            // If the score cannot be parsed, the text keeps "- -", the bar stays at 0 and rsaScore
            // stays 0.
            rsaScore = Math.round(Float.parseFloat(data.getRSAScore()));
            textView_rsa_score.setText(String.valueOf(rsaScore));
            progress_rsa.setProgress(rsaScore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("● " + getString(R.string.ecg_level)).append(" : ").append(String.format(getString(isWangDoctor ? R.string.ecg_bt_inhale_aspirate_wang : R.string.ecg_bt_inhale_aspirate), millisToSecond(inhaleTime), millisToSecond(aspirateTime))).append(", ").append(String.format(getString(R.string.ecg_bt_total_cycle), setting_cycles)).append("\n")
                .append("● " + getString(R.string.ecg_total_time) + " : " + getMinutes(trainingTime) + " " + getString(R.string.ecg_minutes) + " " + getSeconds(trainingTime) + " " + getString(R.string.ecg_seconds)).append("\n")
                .append("● " + getString(R.string.ecg_hr_value) + " : ")
                .append(getString(R.string.ecg_average_title)).append(":").append(data.getAvgHr()).append(" ")
                .append(getString(R.string.ecg_highest_title)).append(":").append(data.getMaxHr()).append(" ")
                .append(getString(R.string.ecg_lowest_title)).append(":").append(data.getMinHr());
        String result;
        String suggestionString;
        // Rating bands: above 80 is good, below 60 is poor, 60 to 80 is fair; for example 72.6
        // rounds to 73 and is rated fair.
        if (rsaScore > 80) {
            result = getResources().getString(R.string.ecg_good);
            suggestionString = getResources().getString(R.string.ecg_keep_current_abdominal_breathing_training);
        } else if (rsaScore < 60) {
            result = getResources().getString(R.string.ecg_poor);
            suggestionString = getResources().getString(R.string.ecg_shorten_the_inhalation_time_and_extend_the_exhalation_time);
        } else {
            result = getResources().getString(R.string.ecg_fair);
            suggestionString = getResources().getString(R.string.ecg_extend_the_exhalation_time_and_strengthen_training);
        }
        StringBuilder results = new StringBuilder();
        results.append("● " + getResources().getString(R.string.ecg_breathing_training_results) + " : " + result).append("\n")
                .append("● " + getResources().getString(R.string.ecg_suggestion) + " : " + suggestionString);
        textView_breath_setting.setText(sb.toString());
        textView_breathing_training_results.setText(results.toString());
    }

    /**
     * Both receivers go on the application context as not exported; apiHelper registers its own
     * receivers alongside them.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("WowGoHealth_AddECGBreathRecordServiceFromBreathNew");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onAddECGBreathRecordService, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter2.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onBluetoothStatusChangedReceiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        apiHelper.registerReceivers();
    }

    /**
     * Each unregister is wrapped separately, because unregistering a receiver that is not
     * registered throws and the next one must still run.
     */
    private void unregisterReceivers() {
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

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        backActivity();
    }

    /**
     * Stops sounds first. A finished or failed session reports a disconnect. A running session
     * below level 3 returns to the ready panel with the device still connected. Every other case
     * finishes with isBackToNew set, so onStop leaves the device running.
     */
    @Override
    protected final void backActivity() {
        soundPool.autoPause();
        breathBGM1.stop();
        breathBGM2.stop();

        if (rl_training_complete.getVisibility() == View.VISIBLE || rl_training_fail.getVisibility() == View.VISIBLE) {
            backAndDisconnect();
        } else {
            if (rl_training_start.getVisibility() == View.VISIBLE && level != 3) {
                clearTimer();
                try {
                    // Re-preparing after stop lets the next inhale start the background music
                    // again.
                    breathBGM1.prepare();
                    breathBGM2.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rl_training_start.setVisibility(View.GONE);
                rl_training_ready.setVisibility(View.VISIBLE);
                clearSignalAndHeartRateTimer();
            } else {
                isBackToNew = true;
                clearTimer();
                finish();
            }
        }
    }
}
