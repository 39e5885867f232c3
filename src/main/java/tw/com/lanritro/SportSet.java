/*
 * A settings screen for a step goal, sleep hours and a set of on/off switches, which on back
 * validates and saves the hours, uploads the step goal and then finishes. Switch taps save right
 * away, through dbHelper or, for the sleep-reference switch, through CommonFunction. Back runs
 * saveSleepSetting, then uploadSportSet, which either starts SportConfigUploadService or, when
 * offline, goes straight to the next step. The upload result returns as a broadcast to
 * onUploadSportConfigService. The shared field message carries the upload outcome into
 * syncSettingToDevice, which pushes settings to a connected band when useAlarm is set. Every path
 * that leaves the screen ends in Back, which shows a toast and finishes.
 */
package tw.com.lanritro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.SportConfigUploadService;
import com.zendarel.utility.MainActivity;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.constant.DeviceConnectState;

import tw.CalneZa.settings.SmartWristbandAlarmSettingsActivity;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.lanleto.R;

public class SportSet extends MainActivity {

    /**
     * Action of the broadcast handled by onBleDeviceConnectStateChange; the filter in onCreate
     * also adds the default category.
     */
    public static final String BleDeviceConnectStateChange = "WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE";
    /**
     * Action of the upload result broadcast; its extras are read for a boolean "result".
     */
    public static final String UploadConfigRecordService = "WowGoHealth_UPLOAD_CONFIG_RECORD_SERVICE";
    /**
     * Request code passed to the notification-listener dialog and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_FOR_NOTIFICATION_LISTENER = 1;
    private static final String TAG = "SportSet";
    private EditText etTargetStep;
    /**
     * Built in uploadSportSet before the network check, so the upload receiver can store the same
     * object locally after a successful upload.
     */
    private SportConfig addSpt;
    private EditText sleepStartET, sleepEndET;
    private ProgressDialog progressDialog;

    private ImageView ivCallSwitch,
            ivScreenModeSwitch,ivMessageReminderSwitch, ivWearingStyleSwitch, ivHeartRateEnSwitch,ivSlpAnalyzeReferenceSwitch;

    /**
     * Each switch holds 0 or 1 and indexes m_intResId; the initial 1s are replaced by
     * readSettingFromDB, so stored values must also be 0 or 1.
     */
    private int m_intCallSwitch = 1,
            m_intScreenModeSwitch = 1, m_intMessageReminderSwitch = 1, m_intWearingStyleSwitch=1, m_intHeartRateEnSwitch=1,
            m_intSlpAnalyzeReferenceHrSwitch=1;
    /**
     * Upload outcome text, used later as the first line of every toast shown by
     * syncSettingToDevice and cancelLabel.
     */
    private String message = "";
    private RelativeLayout searchLayout;

    /**
     * Set only by the firmware check in onCreate; when true, the upload and offline paths sync to
     * the band before finishing instead of finishing at once.
     */
    private boolean useAlarm = false;

    /**
     * Index 0 is the off image and index 1 the on image, matching the 0/1 switch values.
     */
    private final int[] m_intResId = {R.drawable.switch_off, R.drawable.switch_on};

    private boolean backFlag = false;


    /**
     * Dismisses the upload spinner, picks the result text, then either syncs to the band or
     * finishes.
     */
    private final BroadcastReceiver onUploadSportConfigService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(progressDialog!= null && progressDialog.isShowing()){
                progressDialog.cancel();
            }
            Bundle b = intent.getExtras();
            // An absent "result" key reads as false, so it counts as a failed upload and no local
            // copy is written.
            if (b.getBoolean("result")) {
                // 从远端新增后成功 删除原有资料后新增新资料
                deleteSportConfig(userinfo.getUserId());
                saveSportConfig(addSpt);
                message = getResources().getString(R.string.exercise_target_upload);
            } else {
                message = getResources().getString(R.string.exercise_target_upload_failed);
            }
            // This runs for success and failure alike, so the band sync is attempted even when the
            // upload failed.
            if(useAlarm){
                syncSettingToDevice();
            }else{
                Back(message);
            }
        }
    };

    /**
     * Ignored until the band sync has run once after back. After that, each connect-state change
     * retries the band sync, which finishes the activity once it runs.
     */
    private final BroadcastReceiver onBleDeviceConnectStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(backFlag) {
                syncSettingToDevice();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; its result tells the title-bar
        // setup whether a custom title is supported.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.sport_settings);
        // Any exception is only logged. Every step after the failing one is skipped, except
        // receiver registration, which runs after the catch.
        try {
            initTitleBarWithBackBtn(customTitleSupported, getString(R.string.strsportset));

            etTargetStep = (EditText) findViewById(R.id.setStepinput);

            // Only the first stored config fills the step field; with none stored the field stays
            // empty, which uploadSportSet reads as a goal of 0.
            SportConfig[] sc = dbHelper.getAutoSportConfigData(userinfo.getUserId());
            if(sc != null && sc.length != 0){
                etTargetStep.setText(String.valueOf(sc[0].getTargetFootSteps()));
            }

            initSleepTimeSetting();

            ivCallSwitch = (ImageView) findViewById(R.id.imageView_switch);
            RelativeLayout rlCallSwitchImg = (RelativeLayout) findViewById(R.id.relativeLayout_call);
            rlCallSwitchImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap flips between 0 and 1, updates the image and writes to the database
                    // at once, so toggles persist even if the back validation later fails.
                    if(m_intCallSwitch == 0){
                        m_intCallSwitch = 1;
                    }else{
                        m_intCallSwitch = 0;
                    }
                    ivCallSwitch.setImageResource(m_intResId[m_intCallSwitch]);

                    dbHelper.updateCallReminderSetting(m_intCallSwitch);
                }
            });
            RelativeLayout rlAlarm = (RelativeLayout) findViewById(R.id.relativeLayout_alarm);
            rlAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent();
                    i.setClass(SportSet.this, SmartWristbandAlarmSettingsActivity.class);
                    i.putExtra("isGSH420R",false);
                    startActivity(i);
                }
            });

            ivScreenModeSwitch = (ImageView) findViewById(R.id.imageView_ScreenModeSwitch);
            RelativeLayout rlScreenModeSwitchImg = (RelativeLayout) findViewById(R.id.relativeLayout_ScreenMode);
            rlScreenModeSwitchImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(m_intScreenModeSwitch == 0){
                        m_intScreenModeSwitch = 1;
                    }else{
                        m_intScreenModeSwitch = 0;
                    }
                    ivScreenModeSwitch.setImageResource(m_intResId[m_intScreenModeSwitch]);

                    dbHelper.updateScreenModeSetting(m_intScreenModeSwitch);
                }
            });
            ivMessageReminderSwitch = (ImageView) findViewById(R.id.imageView_MessageReminderSwitch);
            RelativeLayout rlMessageReminderSwitchImg = (RelativeLayout) findViewById(R.id.relativeLayout_MessageReminder);
            rlMessageReminderSwitchImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Turning this on requires notification-listener access; without it the dialog
                    // opens and the switch stays off until onActivityResult finds access granted.
                    // Turning it off needs no check.
                    if(m_intMessageReminderSwitch == 0){
                        if(commonfun.notificationListenerIsOpen(getApplicationContext()))
                        {
                            m_intMessageReminderSwitch = 1;
                            ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);
                            dbHelper.updateMessageReminderSetting(m_intMessageReminderSwitch);
                        }
                        else
                        {
                            commonfun.openNotificationListenerDialog(SportSet.this,REQUEST_FOR_NOTIFICATION_LISTENER);
                        }
                    }else {
                        m_intMessageReminderSwitch = 0;
                        ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);
                        dbHelper.updateMessageReminderSetting(m_intMessageReminderSwitch);
                    }
                }
            });
            ivWearingStyleSwitch = (ImageView) findViewById(R.id.imageView_WearingStyleSwitch);
            RelativeLayout rlWearingStyleSwitchImg = (RelativeLayout) findViewById(R.id.relativeLayout_WearingStyle);
            rlWearingStyleSwitchImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(m_intWearingStyleSwitch == 0){
                        m_intWearingStyleSwitch = 1;
                    }else{
                        m_intWearingStyleSwitch = 0;
                    }
                    ivWearingStyleSwitch.setImageResource(m_intResId[m_intWearingStyleSwitch]);

                    dbHelper.updateWearingStyleSetting(m_intWearingStyleSwitch);

                }
            });
            ivHeartRateEnSwitch = (ImageView) findViewById(R.id.imageView_HeartRateEnSwitch);
            RelativeLayout rlHeartRateEnSwitchImg = (RelativeLayout) findViewById(R.id.relativeLayout_HeartRateEn);
            rlHeartRateEnSwitchImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(m_intHeartRateEnSwitch== 0){
                        m_intHeartRateEnSwitch= 1;
                    }else{
                        m_intHeartRateEnSwitch= 0;
                    }
                    ivHeartRateEnSwitch.setImageResource(m_intResId[m_intHeartRateEnSwitch]);

                    dbHelper.updateHeartRateEnSetting(m_intHeartRateEnSwitch);
                }
            });
            ivSlpAnalyzeReferenceSwitch = (ImageView) findViewById(R.id.imageView_SlpAnalyzeReferenceHr);
            RelativeLayout rlSlpAnalyzeReferenceSwitchImg = (RelativeLayout) findViewById(R.id.relativeLayout_SlpAnalyzeReferenceHr);
            rlSlpAnalyzeReferenceSwitchImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unlike the other switches, this one is saved through CommonFunction, and
                    // readSettingFromDB reads it back from the default preference
                    // "SlpAnalyzeReferenceHrEn".
                    boolean SlpAnalyzeReferenceChange;
                    if(m_intSlpAnalyzeReferenceHrSwitch == 0){
                        m_intSlpAnalyzeReferenceHrSwitch = 1;
                        SlpAnalyzeReferenceChange = true;
                    }else{
                        m_intSlpAnalyzeReferenceHrSwitch = 0;
                        SlpAnalyzeReferenceChange = false;
                    }
                    ivSlpAnalyzeReferenceSwitch.setImageResource(m_intResId[m_intSlpAnalyzeReferenceHrSwitch]);

                    CommonFunction.setSlpAnalyzeReferenceHrEn(SportSet.this,SlpAnalyzeReferenceChange);

                }
            });


            // The call and alarm rows are shown for the three firmware matches, and the five other
            // switch rows only when the version contains "T0". In every other case, the rows keep
            // the visibility set by the layout and useAlarm stays false.
            String firmwareRevision = CommonFunction.getFirmwareVersion();
            if (firmwareRevision.equals("A883") || firmwareRevision.equals("A856")||firmwareRevision.contains("T0")) {
                useAlarm = true;
                rlCallSwitchImg.setVisibility(View.VISIBLE);
                rlAlarm.setVisibility(View.VISIBLE);
                if(firmwareRevision.contains("T0")){
                    rlScreenModeSwitchImg.setVisibility(View.VISIBLE);
                    rlMessageReminderSwitchImg.setVisibility(View.VISIBLE);
                    rlWearingStyleSwitchImg.setVisibility(View.VISIBLE);
                    rlHeartRateEnSwitchImg.setVisibility(View.VISIBLE);
                    rlSlpAnalyzeReferenceSwitchImg.setVisibility(View.VISIBLE);
                }
            }

            // Must run after all the findViewById calls above, since it sets the image of each
            // switch view.
            readSettingFromDB();

        }catch (Exception e){
            commonfun.sendErrLog(e, this, "SportSet onCreate Exception");
        }

        // Looked up after the catch, so the overlay is available to syncSettingToDevice and
        // cancelLabel even when setup threw.
        searchLayout = (RelativeLayout)findViewById(R.id.rl_searching_short);
        IntentFilter intentFilter = new IntentFilter(UploadConfigRecordService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both registrations are undone in onDestroy.
        registerReceiver(onUploadSportConfigService, intentFilter);

        intentFilter = new IntentFilter(BleDeviceConnectStateChange);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(onBleDeviceConnectStateChange, intentFilter);
    }

    private void initSleepTimeSetting() {
        SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
        sleepStartET = (EditText) findViewById(R.id.editText_sleep_start);
        // With no saved values, the fields show 21 and 9 (21:00 to 09:00, 12 hours).
        sleepStartET.setText(String.valueOf(userSettings.getInt("PREF_SLEEP_START", 21)));

        sleepEndET = (EditText) findViewById(R.id.editText_sleep_end);
        sleepEndET.setText(String.valueOf(userSettings.getInt("PREF_SLEEP_END", 9)));
    }

    /**
     * Loads every switch from storage into its field and image, so later taps flip from the stored
     * value.
     */
    private void readSettingFromDB() {
        m_intCallSwitch = dbHelper.getCallReminderSetting();
        ivCallSwitch.setImageResource(m_intResId[m_intCallSwitch]);

        m_intScreenModeSwitch = dbHelper.getScreenModeSetting();
        ivScreenModeSwitch.setImageResource(m_intResId[m_intScreenModeSwitch]);

        m_intMessageReminderSwitch = dbHelper.getMessageReminderSetting();
        ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);

        m_intWearingStyleSwitch = dbHelper.getWearingStyleSetting();
        ivWearingStyleSwitch.setImageResource(m_intResId[m_intWearingStyleSwitch]);

        m_intHeartRateEnSwitch = dbHelper.getHeartRateEnSetting();
        ivHeartRateEnSwitch.setImageResource(m_intResId[m_intHeartRateEnSwitch]);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The boolean preference, defaulting to true, is mapped to 1 or 0 so it can index
        // m_intResId.
        m_intSlpAnalyzeReferenceHrSwitch = settings.getBoolean("SlpAnalyzeReferenceHrEn", true)?1:0;
        ivSlpAnalyzeReferenceSwitch.setImageResource(m_intResId[m_intSlpAnalyzeReferenceHrSwitch]);
    }

    @Override
    public void onTitleBackClick(View view) {
        // The title-bar back button goes through the same validation and upload as the system back
        // key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // An empty result means the hours were valid and saved; any other string is an error shown
        // as a toast, and the screen stays open.
        String result = saveSleepSetting();
        Log.d(TAG, "result=" + result);
        if (result.equals(""))
            uploadSportSet();
        else {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The upload spinner is not left showing once the screen is stopped.
        if(progressDialog!= null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister has its own try, so a failure on the first still lets the second run.
        try {
            unregisterReceiver(onUploadSportConfigService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            unregisterReceiver(onBleDeviceConnectStateChange);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Log.d( TAG, "get resultCode = "+resultCode + " requestCode = "+ requestCode);
        super.onActivityResult( requestCode, resultCode, data );

        // The listener dialog comes back as RESULT_CANCELED, so access is checked again and the
        // switch is turned on only if it was granted meanwhile.
        if( resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_FOR_NOTIFICATION_LISTENER  )
        {
            if(commonfun.notificationListenerIsOpen( getApplicationContext() ))
            {
                m_intMessageReminderSwitch = 1;
                ivMessageReminderSwitch.setImageResource(m_intResId[m_intMessageReminderSwitch]);
                dbHelper.updateMessageReminderSetting(m_intMessageReminderSwitch);
            }
        }
    }

    /**
     * Returns "" after saving both hours, or a localized error string; on error nothing is
     * written.
     */
    private String saveSleepSetting() {
        String resultMsg = getResources().getString(R.string.please_enter_the_correct_time);
        SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
        String start = sleepStartET.getText().toString();
        String end = sleepEndET.getText().toString();

        // Empty start or end fails before parsing; text that is not a number fails in the catch
        // with the same message.
        if (sleepStartET.getText().toString().equals("") || sleepEndET.getText().toString().equals("")) {
            return resultMsg;
        }
        try {
            int s = Integer.parseInt(start);
            int e = Integer.parseInt(end);
            // Hours above 24 are rejected; 24 itself passes.
            if (s > 24 || e > 24) {
                return getResources().getString(R.string.please_enter_the_correct_time);
            }

            // Compares the parsed hours.
            if (s == e) {
                return getResources().getString(R.string.please_enter_the_different_time);
            }

            // Span across midnight is (24 - s) + e. Example: 21 to 9 gives 3 + 9 = 12, accepted;
            // 22 to 18 gives 2 + 18 = 20, rejected; 2 to 22 gives 20, rejected.
            if (e > s && (e - s) > 18)
                return getResources().getString(R.string.the_maximum_range_is_18_hour);
            else if (e < s && ((24 - s) + e) > 18)
                return getResources().getString(R.string.the_maximum_range_is_18_hour);

            // Written only after every check passes, so the stored pair always passed validation.
            userSettings.edit().putInt("PREF_SLEEP_START", s).apply();
            userSettings.edit().putInt("PREF_SLEEP_END", e).apply();

            return "";
        } catch (NumberFormatException ex) {
            return resultMsg;
        }
    }

    /**
     * Turns the step field into a SportConfig, then uploads it, or goes straight to the band sync
     * or to finishing when offline.
     */
    private void uploadSportSet() {
        // Empty text gives 0; unparsable text such as "abc" or "99999999999" gives
        // Integer.MAX_VALUE, which fails the 120000 limit below and brings up the warning.
        int foot = 0;
        if (!etTargetStep.getText().toString().equals("")) {
            try {
                foot = Integer.parseInt(etTargetStep.getText().toString());
            } catch (NumberFormatException ex) {
                foot = Integer.MAX_VALUE;
            }
        }
        addSpt = new SportConfig(userinfo.getUserId(), foot, 0, "0", "0", null, null, null, "0");

        if (commonfun.haveInternet(this)) {
            // The limit is inclusive: 120000 uploads, 120001 shows the warning, and the screen
            // stays open so the value can be corrected.
            if(foot <= 120000){
                uploadService();
            }else{
                new AlertDialog.Builder(this)
                .setTitle(R.string.remind)
                        .setMessage(getResources().getText(R.string.target_step_warning))
                        .setPositiveButton(R.string.submit, null).show();
            }

        } else {
            // Offline: nothing is uploaded or saved locally; message records the network problem,
            // then the flow continues as after an upload.
            if(foot <= 120000){
                message = getResources().getString(R.string.network_not_stable);
                if(useAlarm){
                    syncSettingToDevice();
                }else {
                    Back(message);
                }
            }else{
                new AlertDialog.Builder(this)
                .setTitle(R.string.remind)
                        .setMessage(getResources().getText(R.string.target_step_warning))
                        .setPositiveButton(R.string.submit, null).show();
            }
        }
    }

    /**
     * The spinner is dismissed by the upload receiver or by onStop.
     */
    private void uploadService() {
        Intent i = new Intent();
        i.setClass(this, SportConfigUploadService.class);
        i.putExtra("sportConfigData", addSpt);
        this.startService(i);
        // Indeterminate and not cancelable, so the user waits for the result broadcast.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true,
                false);
    }

    /**
     * Database errors are shown as a toast and swallowed, so the receiver still goes on to sync or
     * finish.
     */
    private void saveSportConfig(SportConfig sc) {
        try {
            dbHelper.addSportConfig(sc);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs before saveSportConfig in the receiver so the user keeps a single stored config.
     */
    private void deleteSportConfig(int userId) {
        try {
            dbHelper.deleteSportConfigByUserId(userId);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pushes the stored settings to the band when it is connected, then finishes; message is kept
     * as the first line of the toast.
     */
    private void syncSettingToDevice() {
        // Set before any early return, so from now on each connect-state broadcast calls this
        // method again.
        backFlag = true;
        String mac = CommonFunction.getMacAddress();
        // With no stored MAC there is no device to reach, so the screen finishes with a failure
        // note.
        if(mac.equals("")) {
            Back(message+"\n"+getResources().getString(R.string.operate_failed_try_again_later));
            return;
        }
        mLsBleManager = LsBleManager.getInstance();
        if(mLsBleManager != null) {
            Log.d(TAG, "syncSetting status1=" + mLsBleManager.getLsBleManagerStatus());
            // The manager is initialized only once, with the application context.
            if(!mLsBleManager.hasInitialized()){
                mLsBleManager.initialize(getApplicationContext());
            }
            Log.d(TAG, "syncSetting status2=" + mLsBleManager.getLsBleManagerStatus());


            DeviceConnectState status = mLsBleManager.checkDeviceConnectState(mac);
            Log.d(TAG,"DeviceConnectState ="+status);
            // Only a connected device is written to; any other state finishes with the upload
            // message alone.
            if(status.equals(DeviceConnectState.CONNECTED_SUCCESS)){
                //Device connect
                CommonFunction.setCallReminderAndAlarmClock(this, mLsBleManager);
                CommonFunction.setStepGoal(this, mLsBleManager);
                CommonFunction.setScreenMode(this, mLsBleManager);
                CommonFunction.setMessageReminder(this, mLsBleManager);
                CommonFunction.setWearingStyle(this, mLsBleManager);
                CommonFunction.setHeartRateEn(this, mLsBleManager);
                searchLayout.setVisibility(View.GONE);
                String msg = message+"\n"+getResources().getString(R.string.strWBsettingSuccess);
                Back(msg);
            }else {
                Back(message);
            }
        }
    }

    /**
     * Shows the searching overlay that cancelLabel and a successful sync hide.
     */
    private void showProcessingDialog(){
        searchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and finishes with the upload message plus a note to try again later.
     */
    public void cancelLabel(View v){
        searchLayout.setVisibility(View.GONE);
        String msg = message+"\n"+getResources().getString(R.string.operate_failed_try_again_later);
        Back(msg);
    }

    /**
     * Each path that leaves the screen ends here: a short toast with the given text, then finish.
     */
    private void Back(String msg){
        Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
        finish();
    }
}
