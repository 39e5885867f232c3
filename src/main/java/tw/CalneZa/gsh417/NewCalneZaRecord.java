/*
 * Runs the band screen, which has sport, sleep and heart-rate pages, and drives pairing,
 * connecting and syncing of the bound wristband. The pages are filled from the local database and
 * from SharedPreferences temp keys written during a sync. The type of the DeviceInfo held in
 * pairedDevice picks the path. A2 bands go through calneZaA2 and its listener, which write temp
 * sport and sleep rows. The other LS types start BleStartDataReceiveHeartRateFixService, whose
 * broadcasts on bleGSH417DataReceive update the status and pages. Afterwards, uploadData turns raw
 * sleep samples into sessions, moves the temp rows into final tables and calls the upload APIs
 * when online.
 */
package tw.CalneZa.gsh417;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.GetDateTimeUtil;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceConnectState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.CalneZa.CalneZaA2;
import tw.CalneZa.CalneZaBaseActivity;
import tw.CalneZa.CalneZaModel;
import tw.CalneZa.CalneZaModel.CalneZaEnum;
import tw.com.lanritro.DateUtil;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.Pedometer_Object;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

/**
 * Activity that shows sport, sleep and heart-rate pages for the user's paired band and handles
 * pairing, connecting and syncing. A2 bands use calneZaA2, and the other bands use the LS
 * receive service.
 */
public class NewCalneZaRecord extends CalneZaBaseActivity {
    private static final String TAG = "NewCalneZaRecord";
    /**
     * Request code matched in onActivityResult, where the message-reminder setting is re-read from
     * the current notification-listener access.
     */
    private static final int REQUEST_FOR_NOTIFICATION_LISTENER = 3;
    private PermissionRequestHelper permissionRequestHelper;
    /**
     * Band currently bound to the user, or null when none is bound. It is reloaded from
     * calneZaModel in onCreate, connectFromLocalDB and onCallBTLink, replaced in
     * showPairedDialogAndConnect, and set to null by clearDevice or by choosing A2 in the pair
     * dialog.
     */
    private DeviceInfo pairedDevice = null;
    /**
     * Set to false by requestPermission and to true by requestPermissionNoArgs. onPermissionResult
     * and onGPSEnableResult read it to choose between processToLinkA2 and starting the LS receive
     * service, so it reflects whichever request method ran last.
     */
    private boolean isCalneZaA2 = false;
    /**
     * True while an A2 search or sync is running. processToLinkA2 treats it as a toggle, so a call
     * made while it is true cancels the link instead of starting another one. onPairResult and
     * onCancel clear it.
     */
    private boolean bleConnectingA2 = false;
    /**
     * Guards analyzeSleepThread so that only one analysis thread runs at a time.
     */
    private boolean inAnalyzeFlag = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so bleSyncCountRunnable's posts run there.
     */
    private final Handler bleSyncCountHandler = new Handler();
    /**
     * Number shown after the synchronizing text. It rises by one for each heart-rate or steps
     * broadcast and once a second from bleSyncCountRunnable, and drops back to 0 when the band
     * reports connected, when a sync times out or when a disconnect is seen.
     */
    private int bleSyncCount = 0;
    public static final String PREF_SLEEP_START = "PREF_SLEEP_START";
    public static final String PREF_SLEEP_END = "PREF_SLEEP_END";
    /**
     * Codes that SleepAnalysisGSH417.analyzeSleepRecord hands back through Message.what to
     * mAnalyzeHandler. UPLOAD has no case of its own there and only clears the analysis flag.
     */
    public static final int NOT_ANALYSIS = 1;
    public static final int UPLOAD = 2;
    public static final int DELETE = 3;
    /**
     * After a grant, location services are checked first. Then the isCalneZaA2 flag set by the
     * requester decides whether to link an A2 or start the LS-band service.
     */
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean isGranted, boolean isNeverShow) {
            if (isGranted) {
                // Scanning needs location services on as well as the permissions. When they are
                // off, the GPS dialog is shown, and the flow resumes from onGPSEnableResult.
                if (permissionRequestHelper.needRequestForGPS()) {
                    permissionRequestHelper.requestForGpsDialog();
                } else {
                    if (isCalneZaA2) {
                        processToLinkA2();
                    } else {
                        // For non-A2 bands, the service starts only when the stored device maps to
                        // a known band type. If none is bound, the grant does nothing further.
                        CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
                        if (calneZaType != null) {
                            startBleDataReceiveService();
                        }
                    }
                }
            } else {
                // isNeverShow means the system dialog will not appear again, so only a toast is
                // shown. Otherwise the helper's requestPermissionByManual path is used to ask
                // again.
                if (isNeverShow) {
                    showToastMessage(getString(R.string.feature_need_permission));
                } else {
                    permissionRequestHelper.requestPermissionByManual();
                }
            }
        }
    };
    /**
     * Runs the same A2-or-LS branch as onPermissionResult, once the user has turned location
     * services on from the dialog.
     */
    private final PermissionRequestHelper.OnEnableResult onGPSEnableResult = isGranted -> {
        if (isGranted) {
            if (isCalneZaA2) {
                processToLinkA2();
            } else {
                CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
                if (calneZaType != null) {
                    startBleDataReceiveService();
                }
            }
        } else {
            showToastMessage(getString(R.string.need_turn_on_gps));
        }
    };
    /**
     * After Bluetooth is switched on, LS bands restart from a clean state. The view and service
     * are reset and permissions are requested again, which leads back to
     * startBleDataReceiveService. A2 bands and unknown types are left as they are.
     */
    private final PermissionRequestHelper.OnEnableResult onBluetoothEnableResult = isGranted -> {
        if (isGranted) {
            CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
            if (calneZaType != null && calneZaType != CalneZaEnum.A2) {
                setDisconnectView();
                stopBleDataReceiveService();
                requestPermission();
            }
        }
    };
    /**
     * Callbacks that calneZaA2 makes during an A2 search, pairing and data sync.
     */
    private final CalneZaA2.OnCalneZaA2Listener onCalneZaA2Listener = new CalneZaA2.OnCalneZaA2Listener() {
        @Override
        public void onSearchResponse(LsDeviceInfo deviceInfo) {
            // Height and weight come back as strings and are parsed with Float.parseFloat. A value
            // that is not a number throws NumberFormatException inside this callback.
            String strHeight = dbHelper.getUserHeight(userinfo.getUserId());
            String strWeight = dbHelper.getUserWeight(userinfo.getUserId());

            calneZaA2.showPairA2Dialog(NewCalneZaRecord.this, deviceInfo,
                    Float.parseFloat(strHeight), Float.parseFloat(strWeight));
        }

        @Override
        public void onPairResult(boolean isMatchSuccess, LsDeviceInfo deviceInfo) {
            // The connecting flag is cleared whatever the outcome, so the next processToLinkA2
            // call starts a new attempt instead of taking the cancel branch.
            bleConnectingA2 = false;

            if (isMatchSuccess) {
                String strCreateTime = DateUtil.isToday("yyyy-MM-dd HH:mm:ss");

                // Copies the LS device fields into the app's DeviceInfo. The manufacture name is
                // stored as bytes, and processToLinkA2 turns it back into a String with new
                // String(...) when it rebuilds an LsDeviceInfo.
                DeviceInfo a2deviceInfo = new DeviceInfo();
                a2deviceInfo.setDeviceId(deviceInfo.getDeviceId());
                a2deviceInfo.setSerialNumber(deviceInfo.getDeviceSn());
                a2deviceInfo.setMacAddress(deviceInfo.getMacAddress());
                a2deviceInfo.setType(deviceInfo.getDeviceType());
                a2deviceInfo.setPassword(deviceInfo.getPassword());
                a2deviceInfo.setBroadcastId(deviceInfo.getBroadcastID());
                a2deviceInfo.setHardwareVersion(deviceInfo.getHardwareVersion());
                a2deviceInfo.setManufactureName(deviceInfo.getManufactureName().getBytes());
                a2deviceInfo.setFirmwareVersion(deviceInfo.getFirmwareVersion());
                a2deviceInfo.setLastUpdated(strCreateTime);

                calneZaModel.addUserKeyByUserA2Service(userinfo, a2deviceInfo);
            } else {
                showToastMessage(getString(R.string.match_failed));
            }
        }

        @Override
        public void onReceiveData(PedometerData pedometerData) {
            // Each PedometerData sample carries a yyyy-MM-dd HH:mm:ss time, which is rewritten as
            // yyyy/MM/dd HH:mm:ss for the temp rows. If parsing throws or returns null, the fixed
            // fallback already in strHistoryDate_2 is kept.
            String strHistoryDate = pedometerData.getDate();
            int userId = userinfo.getUserId();
            SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            String strHistoryDate_2 = "2009/01/01 00:00:00";

            try {
                Date date = inputSDF.parse(strHistoryDate);

                if (date != null) {
                    strHistoryDate_2 = sdf.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 將運動資料暫存
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NewCalneZaRecord.this);
            // The heart-rate temp keys are blanked, so setHeartRateView falls back to database
            // values instead of a reading left over from an earlier sync.
            sp.edit().putString("HeartRate_temp", "").apply();
            sp.edit().putString("HeartRateTime_temp", "").apply();
            // Steps are walk steps plus run steps. setSportView reads these temp keys only when
            // STEPS_DATE starts with today's date, and STEPS_DATE is not written here.
            sp.edit().putString("Steps_temp", String.valueOf(pedometerData.getWalkSteps() + pedometerData.getRunSteps())).apply();
            sp.edit().putString("ExerciseTime_temp", String.valueOf(pedometerData.getExerciseTime())).apply();
            // Math.round on the double gives a long, so the temp calories string has no decimals.
            sp.edit().putString("Calories_temp", String.valueOf(Math.round(pedometerData.getCalories()))).apply();
            sp.edit().putString("Distance_temp", String.valueOf(pedometerData.getDistance())).apply();

            // Temp sport row with the same step total and the slash-formatted time. uploadData
            // later copies temp sport rows into SportRecord and deletes them.
            SportRecord record = new SportRecord(userId, "420",
                    getResources().getString(R.string.smart_band),
                    null, (float) pedometerData.getCalories(),
                    pedometerData.getExerciseTime(), strHistoryDate_2,
                    String.valueOf(pedometerData.getDistance()),
                    (pedometerData.getWalkSteps() + pedometerData.getRunSteps()),
                    "Y", null, null, null, null, null, null, null, null,
                    null, 0, 1);

            dbHelper.addSportRecordTemp(record);

            // Samples with sleep status 0 are stored only as sport data. Any other status is also
            // written as a raw sleep temp row, with the intensity level and walk steps.
            if(pedometerData.getSleepStatus() != 0) {
                dbHelper.addSleepRecordTemp(userId, strHistoryDate_2,
                        pedometerData.getSleepStatus(), pedometerData.getIntensityLevel(), pedometerData.getWalkSteps());
            }
        }

        @Override
        public void onCancel() {
            // Ends an A2 session. The flags and screen-on window flags are cleared, and whatever
            // the session stored in temp tables is converted and uploaded at once.
            bleConnectingA2 = false;
            setDisconnectView();
            releaseScreenOn();
            uploadData();
        }
    };
    /**
     * Broadcast action the receive service sends on. The receiver below is registered with
     * RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered to it.
     */
    public static final String bleGSH417DataReceive = "WowGoHealth_BLE_GSH417_DATA_RECEIVE";
    /**
     * Dispatches on the Category extra. heartRate and steps raise the sync counter and redraw the
     * pages. sync start and timeout drive the per-second counter and the final upload. state
     * matches the view to LsBleManager's connection state for the paired band.
     */
    private final BroadcastReceiver onBleGSH417DataReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String category = intent.getStringExtra("Category");

            if ("heartRate".equals(category)) {
                // Every data broadcast counts as one sync step, whether or not its value is
                // usable.
                bleSyncCount += 1;
                String strSync = getString(R.string.ble_synchronizing) + " " + bleSyncCount;
                updateBluetoothStatus(strSync);

                String heartRate = intent.getStringExtra("HeartRate");

                // "0", "-1" and empty values count as no reading, so the pages are redrawn only
                // for a real value. The counter above rises either way.
                if (heartRate != null && !heartRate.equals("0") && !heartRate.equals("") && !heartRate.equals("-1")) {
                    Log.d(TAG, "onBleGSH417DataReceive HR = " + heartRate);
                    setView();
                }
            } else if ("steps".equals(category)) {
                bleSyncCount += 1;
                String strSync = getString(R.string.ble_synchronizing) + " " + bleSyncCount;
                updateBluetoothStatus(strSync);

                String steps = intent.getStringExtra("Steps");

                if (steps != null && !steps.equals("") && !steps.equals("0")) {
                    Log.d(TAG, "onBleGSH417DataReceive steps = " + steps);
                    setView();
                }
            } else if ("sync".equals(category)) {
                String type = intent.getStringExtra("type");

                if ("start".equals(type)) {
                    Log.d(TAG, "onBleGSH417DataReceive sync bleSyncCount = " + bleSyncCount);
                    // Removing the pending runnable before posting it again keeps at most one
                    // ticker scheduled, even when several start broadcasts arrive.
                    runOnUiThread(() -> {
                        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                        bleSyncCountHandler.postDelayed(bleSyncCountRunnable, 1 * 1000);

                        String strSync = getString(R.string.ble_synchronizing) + " " + bleSyncCount;
                        updateBluetoothStatus(true, 300, strSync);
                    });
                } else if ("timeout".equals(type)) {
                    Log.d(TAG, "onBleGSH417DataReceive sync - timeout");
                    // A timeout ends the sync. The ticker stops and the counter resets, then the
                    // pages are redrawn and uploadData converts and uploads the temp rows.
                    setConnectedView();

                    bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                    bleSyncCount = 0;

                    setView();
                    uploadData();
                }
            } else if ("state".equals(category)) {
                Log.d(TAG, "onBleGSH417DataReceive state");
                // State broadcasts are ignored when no known band type is bound, or when the
                // macAddress extra is not the paired band's address.
                CalneZaEnum type = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
                if (type == null) {
                    return;
                }

                String macAddress = intent.getStringExtra("macAddress");
                if (!pairedDevice.getMacAddress().equals(macAddress)) {
                    return;
                }

                // The broadcast only signals a change. The current state is read back from
                // LsBleManager.
                DeviceConnectState state = mLsBleManager.checkDeviceConnectState(pairedDevice.getMacAddress());

                if (state.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                    setConnectedView();

                    bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                    bleSyncCount = 0;

                    // On each successful connection, the call reminder and alarm clock are pushed
                    // to the band. M2 bands also get the step goal, screen mode, wearing style,
                    // heart-rate switch, night mode, the sleep-analysis heart-rate option and the
                    // message reminder.
                    CommonFunction.setCallReminderAndAlarmClock(NewCalneZaRecord.this, mLsBleManager);

                    if (type == CalneZaEnum.M2) {
                        CommonFunction.setStepGoal(NewCalneZaRecord.this, mLsBleManager);
                        CommonFunction.setScreenMode(NewCalneZaRecord.this, mLsBleManager);
                        CommonFunction.setWearingStyle(NewCalneZaRecord.this, mLsBleManager);
                        CommonFunction.setHeartRateEn(NewCalneZaRecord.this, mLsBleManager);
                        CommonFunction.setNightMode(mLsBleManager);

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NewCalneZaRecord.this);
                        // SlpAnalyzeReferenceHrEn defaults to true when it was never set.
                        // analyzeSleepThread reads the same key with the same default.
                        boolean isEn = sp.getBoolean("SlpAnalyzeReferenceHrEn", true);
                        CommonFunction.setSlpAnalyzeReferenceHrEn(NewCalneZaRecord.this, isEn);

                        // The stored message-reminder setting is set to 1 or 0 from the current
                        // notification-listener access before setMessageReminder sends it.
                        if (commonfun.notificationListenerIsOpen(NewCalneZaRecord.this)) {
                            dbHelper.updateMessageReminderSetting(1);
                        } else {
                            dbHelper.updateMessageReminderSetting(0);
                        }

                        CommonFunction.setMessageReminder(NewCalneZaRecord.this, mLsBleManager);
                    }
                } else if (state.equals(DeviceConnectState.CONNECTING)) {
                    runOnUiThread(() -> setConnectingView());
                } else {
                    // Any state other than connected or connecting counts as disconnected, and the
                    // receive service is stopped as well.
                    bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                    bleSyncCount = 0;

                    setDisconnectView();
                    stopBleDataReceiveService();
                }
            }
        }
    };
    /**
     * Ticks once a second during a sync. It raises the counter, schedules itself again and updates
     * the status text. The loop ends when removeCallbacks is called, for example on connect, on
     * timeout, in stopBleDataReceiveService or in onDestroy. It also ends when no band is bound,
     * because run then returns without scheduling itself again.
     */
    private final Runnable bleSyncCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (pairedDevice == null) {
                return;
            }

            bleSyncCount += 1;
            bleSyncCountHandler.postDelayed(bleSyncCountRunnable, 1 * 1000);

            Log.d(TAG, "bleSyncCountRunnable bleSyncCount=" + bleSyncCount);
            runOnUiThread(() -> {
                String strSync = getResources().getString(R.string.ble_synchronizing) + " " + bleSyncCount;
                updateBluetoothStatus(strSync);
            });
        }
    };
    /**
     * Gets the analysis result on the main looper, so views can be updated. NOT_ANALYSIS redraws,
     * 0 loads the original sleep records through calneZaModel, and DELETE shows the
     * incomplete-data toast. Every code clears inAnalyzeFlag first, so another analysis can start.
     */
    private final Handler mAnalyzeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            Log.d(TAG, "mAnalyzeHandler msg.what=" + msg.what);
            inAnalyzeFlag = false;

            switch (msg.what) {
                case NOT_ANALYSIS:
                    setView();
                    break;
                case 0:
                    calneZaModel.getOriginalSleepRecords(NewCalneZaRecord.this);
                    break;
                case DELETE:
                    runOnUiThread(() -> showToastMessage(getString(R.string.pedo_data_not_complete)));
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Loads the native library, draws the sport page, wires the listeners and receivers, gets
     * LsBleManager and the stored band, and builds the permission helper. It then either starts
     * the A2 flow or syncs with the server or the local database, and finally flushes temp data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the LSSleepAnalyze native library cannot be loaded, the error is only logged and
            // the screen still opens.
            System.loadLibrary("LSSleepAnalyze");
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Unsatisfied Link error: " + e);
        }

        try {
            // The sport page is drawn before pairedDevice is loaded, so at this point setSportView
            // sees null and keeps isArg6 true.
            setSportView();

            calneZaA2.setOnCalneZaA2Listener(onCalneZaA2Listener);
            registerReceivers();

            // LsBleManager is a shared singleton. It is initialized with the application context
            // only if it has not been initialized yet.
            mLsBleManager = LsBleManager.getInstance();
            if (!mLsBleManager.hasInitialized()) {
                mLsBleManager.initialize(getApplicationContext());
            }

            pairedDevice = calneZaModel.getUserWristbandInfo();
            CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
            updateDeviceName(calneZaType);

            // The helper and its three callbacks must exist before any branch below reaches
            // requestPermission or requestPermissionNoArgs.
            permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
            permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);
            permissionRequestHelper.setOnBluetoothEnableResult(onBluetoothEnableResult);

            // An OpenA2 extra of "Y" skips the server and local-database steps and goes straight
            // to the A2 permission and link flow.
            if (getIntent().hasExtra("OpenA2") && getIntent().getStringExtra("OpenA2").equals("Y")) {
                requestPermissionNoArgs();
            } else {
                // Online, the server is asked for the user key when isDownloadStepTarget is true,
                // and for the sport config otherwise. Offline, connectFromLocalDB uses the band
                // stored on the device.
                if (commonfun.haveInternet(this)) {
                    if (isDownloadStepTarget()) {
                        calneZaModel.getNewUserKeyByUserService(userinfo);
                    } else {
                        calneZaModel.downloadSportConfigService(userinfo);
                    }
                } else {
                    connectFromLocalDB();
                }
            }

            // uploadData runs whichever branch was taken, so temp data left from an earlier sync
            // is flushed when the screen opens.
            uploadData();
        } catch (Exception e) {
            // An exception anywhere in setup is only sent to the error log. The activity stays
            // open in whatever state it had reached.
            commonfun.sendErrLog(e, this , "NewCalneZaRecord onCreate Exception");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setView();
    }

    /**
     * A2 BLE work is stopped whenever the screen leaves the foreground. The LS receive service is
     * not stopped here.
     */
    @Override
    public void onPause() {
        super.onPause();
        calneZaA2.stopAllBLEAction();
    }

    /**
     * Besides stopping A2 BLE work, this dismisses the A2 progress dialog and this activity's own
     * progress dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        calneZaA2.stopAllBLEAction();
        calneZaA2.dismissProgressDialog();
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A2 bands have their BLE work stopped. GSH420 and unknown types need no cleanup. For the
        // other LS bands, the receive service keeps running if the band is still connected and is
        // stopped otherwise.
        releaseScreenOn();

        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);

        CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
        if (calneZaType != null) {
            if (calneZaType == CalneZaEnum.A2) {
                calneZaA2.stopAllBLEAction();
            } else if (calneZaType != CalneZaEnum.GSH420) {
                // The manager is fetched and initialized again here, so the state check still
                // works if onCreate threw before mLsBleManager was assigned.
                mLsBleManager = LsBleManager.getInstance();

                if (mLsBleManager != null) {
                    if (!mLsBleManager.hasInitialized()) {
                        mLsBleManager.initialize(getApplicationContext());
                    }

                    DeviceConnectState state = mLsBleManager.checkDeviceConnectState(pairedDevice.getMacAddress());

                    if (!state.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                        setDisconnectView();
                        stopBleDataReceiveService();
                    }
                }
            }
        }

        unregisterReceivers();
    }

    /**
     * Builds the six sport-page strings: target, steps, distance, calories, exercise time and
     * reaching rate. Each value comes from the SharedPreferences temp keys when STEPS_DATE is
     * today. Otherwise it comes from the last of today's auto sport rows, and with neither it is
     * 0.
     */
    @Override
    protected void setSportView() {
        Log.d(TAG, "setSportView");
        ViewType viewType = ViewType.SPORT;
        updateSwitchButton(viewType);
        updateNotUploadCountView(viewType, "");

        String strTarget = getString(R.string.target) + ":" + getString(R.string.no_setting);
        SportConfig[] sportConfig = dbHelper.getAutoSportConfigData(userinfo.getUserId());
        int iTargetSteps = 0;

        if (sportConfig != null) {
            // Only the first config row sets the target. Without any config, the text says no
            // setting and the target stays 0.
            iTargetSteps = sportConfig[0].getTargetFootSteps();
            strTarget = getString(R.string.target) + ":" + iTargetSteps + getString(R.string.step);
        }

        String strSteps = "";
        String strExerciseTime = "";
        String strCalories = "";
        String strDistance = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = new Date();
        String strToday = sdf.format(date);
        String strStepsDate = sp.getString("STEPS_DATE", "");

        // STEPS_DATE must begin with today's date in yyyy/MM/dd form. Comparing only its first ten
        // characters lets it carry a time after the date.
        if (strStepsDate != null && !strStepsDate.equals("") && strStepsDate.substring(0, 10).equals(strToday)) {
            strSteps = sp.getString("Steps_temp", "");
            strExerciseTime = sp.getString("ExerciseTime_temp", "");
            strCalories = sp.getString("Calories_temp", "");
            strDistance = sp.getString("Distance_temp", "");
        }

        Log.d(TAG, "steps = " + strSteps + ", exerciseTime = " + strExerciseTime
                + ", calories = " + strCalories + ", distance = " + strDistance);

        String strNowTimeTemp = GetDateTimeUtil.getDateTime();
        String[] strNowTime = strNowTimeTemp.split(" ");
        String strDate = strNowTime[0];
        SportRecord[] sportRecords = dbHelper.getAutoSportDataByDate(userinfo.getUserId(),
                strDate.substring(0, 10));
        SportRecord sportRecord = null;

        if (sportRecords.length != 0) {
            // When several auto sport rows exist for today, the last one returned is used.
            sportRecord = sportRecords[sportRecords.length - 1];
        }

        double dfTargetRate = 0;
        double dfSteps = 0;
        double dfTargetSteps = 0;

        // Worked example: a target of 8000 with 6000 temp steps gives 6000 / 8000 * 100 = 75.0%,
        // and 10000 steps gives 125, which is capped at 100. With a target of 0, or with no
        // config, the rate stays 0 and no division happens.
        if (sportConfig != null) {
            if (iTargetSteps == 0) {
                dfTargetRate = 0;
            } else {
                if (strSteps != null && !strSteps.equals("")) {
                    dfSteps = Integer.parseInt(strSteps);
                    dfTargetSteps = iTargetSteps;
                    dfTargetRate = (dfSteps / dfTargetSteps) * 100;
                } else {
                    if (sportRecord != null) {
                        dfSteps = sportRecord.getfootsteps();
                        dfTargetSteps = iTargetSteps;
                        dfTargetRate = (dfSteps / dfTargetSteps) * 100;
                    }
                }
            }

            if (dfTargetRate > 100) {
                dfTargetRate = 100;
            }

            Log.i(TAG, "TargetRate = " + dfTargetRate);
        }

        // Each value falls back on its own. An empty temp key uses the database row's field, and
        // without a row the value shows "0".
        if (strSteps == null || strSteps.equals("")) {
            if (sportRecord != null) {
                strSteps = String.valueOf(sportRecord.getfootsteps());
            } else {
                strSteps = "0";
            }
        }

        if (strDistance == null || strDistance.equals("")) {
            if (sportRecord != null) {
                strDistance = sportRecord.getdistance();
            } else {
                strDistance = "0";
            }
        }

        if (strCalories == null || strCalories.equals("")) {
            if (sportRecord != null) {
                // Database calories are cut toward zero by the int cast, so 123.9 shows 123. Temp
                // calories were already rounded when they were written.
                strCalories = String.valueOf((int) sportRecord.getCalorie());
            } else {
                strCalories = "0";
            }
        }

        if (strExerciseTime == null || strExerciseTime.equals("")) {
            if (sportRecord != null) {
                strExerciseTime = String.valueOf(sportRecord.getRunMinutes());
            } else {
                strExerciseTime = "0";
            }
        }

        String strTargetRate = getString(R.string.reaching_rate) + ":"
                + String.format(Locale.US, "%.1f", dfTargetRate) + "%";
        // isArg6 stays true unless a bound band reports a firmware version containing "T0".
        boolean isArg6 = true;

        if (pairedDevice != null && pairedDevice.getFirmwareVersion() != null) {
            isArg6 = !pairedDevice.getFirmwareVersion().contains("T0");
        }

        // Distance is parsed as a float and shown with no decimals, so 1234.6 becomes 1235 under
        // %.0f.
        String[] datas = {strTarget, strSteps, String.format(Locale.US, "%.0f", Float.valueOf(strDistance)),
                strCalories, strExerciseTime, strTargetRate};
        // The int cast cuts the rate, so 74.9 is passed as 74.
        updateSportView(datas, (int) dfTargetRate, isArg6);
    }

    /**
     * Shows the first record returned by the sleep query, but only when its end date is today. A
     * record matches only if its end time uses the same yyyy/MM/dd form as strToday. Otherwise the
     * placeholders stay.
     */
    @Override
    protected void setSleepView() {
        Log.d(TAG, "setSleepView");
        ViewType viewType = ViewType.SLEEP;
        updateSwitchButton(viewType);
        updateNotUploadCountView(viewType, "");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = new Date();
        String strToday = sdf.format(date);

        String strTotalSleepTime = getString(R.string.data_empty);
        String strLightSleepTime = "-h-m";
        String strDeepSleepTime = "-h-m";
        String strWakeSleepTime = "-h-m";
        String strSleepStartTime = "--:--";
        String strSleepEndTime = "--:--";
        boolean isArg6 = true;

        SleepRecord[] records = dbHelper.getSleepDataInTimeIntervalByUserId(userinfo.getUserId(), "", "", "", true);

        if (records.length != 0) {
            SleepRecord record = records[0];

            if (strToday.equals(record.getSleepEndTime().split(" ")[0])) {
                isArg6 = false;
                // Total sleep is light plus deep minutes, so awake minutes are shown separately
                // and left out of the total. For example, 300 light and 90 deep give 390 minutes.
                strTotalSleepTime = minutes2HourString(record.getLightMinutes() + record.getDeepMinutes());
                strLightSleepTime = minutes2HourString(record.getLightMinutes());
                strDeepSleepTime = minutes2HourString(record.getDeepMinutes());
                strWakeSleepTime = minutes2HourString(record.getAwakeMinutes());

                // Only hour and minute are shown, taken from the part after the space, so 23:15:00
                // becomes 23:15.
                String[] strStartTime = record.getSleepStartTime().split(" ")[1].split(":");
                strSleepStartTime = strStartTime[0] + ":" + strStartTime[1];

                String[] strEndTime = record.getSleepEndTime().split(" ")[1].split(":");
                strSleepEndTime = strEndTime[0] + ":" + strEndTime[1];
            }
        }

        // isArg6 ends up true only when no record for today was found, a band is bound, the status
        // reads connected, and total sleep still shows the empty text.
        if (isArg6) {
            isArg6 = pairedDevice != null && getStatusString().equals(getString(R.string.pedo_connected))
                    && strTotalSleepTime.equals(getString(R.string.data_empty));
        }

        String[] datas = {strToday, strTotalSleepTime, strLightSleepTime, strDeepSleepTime,
                strWakeSleepTime, strSleepStartTime, strSleepEndTime};
        updateSleepView(datas, isArg6);
    }

    /**
     * Reads the first heart-rate record for today. Its value string is a comma list in which 0 and
     * -1 are skipped. The last valid entry is the current rate, and its index plus one is turned
     * into a time by CommonFunction.indexToTime. The average, maximum and minimum are taken over
     * the valid entries.
     */
    @Override
    protected void setHeartRateView() {
        Log.d(TAG, "setHeartRateView");
        ViewType viewType = ViewType.HEART_RATE;
        updateSwitchButton(viewType);
        updateNotUploadCountView(viewType, "");

        String strCurrentHeartRate = getString(R.string.data_empty);
        String strTime = "";
        String strAverageHeartRate = "-";
        String strMaximumHeartRate = "-";
        String strMinimumHeartRate = "-";

        String strNowTimeTemp = GetDateTimeUtil.getDateTime();
        String[] strNowTime = strNowTimeTemp.split(" ");
        String strDate = strNowTime[0];
        HeartRateRecord[] heartRates = dbHelper.getHeartRateDataInTimeIntervalByUserId(
                userinfo.getUserId(), strDate, strDate);

        if (heartRates.length > 0) {
            String strHeartRateRecord = heartRates[0].getHeartRateValueArray();
            String[] strArray = strHeartRateRecord.split(",");
            // heartRate stays -1 when the list has no valid entry, and then all placeholders are
            // kept.
            int heartRate = -1;
            int index = 0;
            int count = 0;
            int iSum = 0;
            int iMax = 0;
            int iMin = 0;

            // Worked example: for "0,72,80,-1,76", the current rate is 76 at index 4, so
            // indexToTime gets 5. The average is round(228 / 3) = 76, the maximum is 80 and the
            // minimum is 72.
            for (int i = 0; i < strArray.length; ++i) {
                if (Integer.parseInt(strArray[i]) != 0 && Integer.parseInt(strArray[i]) != -1) {
                    heartRate = Integer.parseInt(strArray[i]); // Latest Heart Rate Value
                    ++count;
                    iSum = iSum + Integer.parseInt(strArray[i]);

                    if (count == 1) {
                        iMax = Integer.parseInt(strArray[i]);
                        iMin = Integer.parseInt(strArray[i]);
                    } else {
                        if (Integer.parseInt(strArray[i]) > iMax) {
                            iMax = Integer.parseInt(strArray[i]);
                        }
                        if (Integer.parseInt(strArray[i]) < iMin) {
                            iMin = Integer.parseInt(strArray[i]);
                        }
                    }
                    index = i;
                }
            }

            if (heartRate != -1) {
                strCurrentHeartRate = String.valueOf(heartRate);
                strTime = CommonFunction.indexToTime(index + 1);

                strAverageHeartRate = String.valueOf(Math.round((float) iSum / (float) count));
                strMaximumHeartRate = String.valueOf(iMax);
                strMinimumHeartRate = String.valueOf(iMin);

                // A valid temp reading replaces the current rate and its time. The average,
                // maximum and minimum still come from the database.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                String strTemp = sp.getString("HeartRate_temp", "");
                String strTimeTemp = sp.getString("HeartRateTime_temp", "");

                if (strTemp != null && !strTemp.equals("")
                        && !strTemp.equals("0") && !strTemp.equals("-1")) {
                    strCurrentHeartRate = strTemp;
                    strTime = strTimeTemp;
                }
            }
        } else {
            // 取得臨時的心率資料
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String strTemp = sp.getString("HeartRate_temp", "");
            String strTimeTemp = sp.getString("HeartRateTime_temp", "");

            if (strTemp != null && !strTemp.equals("") && !strTemp.equals("0") && !strTemp.equals("-1")) {
                strCurrentHeartRate = strTemp;
                strTime = strTimeTemp;
            }
        }

        String[] datas = {strCurrentHeartRate, strTime, strAverageHeartRate, strMaximumHeartRate, strMinimumHeartRate};
        updateHeartRateView(datas);
    }

    /**
     * Returns early when the page is already the current one, so redraws and analysis happen only
     * on a real page change. Opening the sleep page starts a background analysis when
     * getA5SleepRecordTemp returns rows.
     */
    @Override
    public void onPageSelected(int position) {
        if (getViewPageNumber() == position) {
            return;
        } else {
            setViewPageNumber(position);
        }

        if (position == ViewType.SPORT.getPoint()) {
            setSportView();
            updateViewPager(position);
        } else if (position == ViewType.SLEEP.getPoint()) {
            setSleepView();
            updateViewPager(position);

            if (dbHelper.getA5SleepRecordTemp(userinfo.getUserId(), 1).length > 0) {
                analyzeSleepThread();
            }
        } else if (position == ViewType.HEART_RATE.getPoint()) {
            setHeartRateView();
            updateViewPager(position);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    /**
     * Sport settings open only when LsBleManager reports the bound band's MAC address as
     * connected. With no bound band, the same toast is shown.
     */
    @Override
    protected void goToSportSet(View v) {
        if (pairedDevice != null) {
            DeviceConnectState state = mLsBleManager.checkDeviceConnectState(pairedDevice.getMacAddress());

            if (state.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                Intent it = new Intent();
                it.setClass(NewCalneZaRecord.this, SportSet.class);
                startActivity(it);
            } else {
                showToastMessage(getString(R.string.need_connect_pedo_first));
            }
        } else {
            showToastMessage(getString(R.string.need_connect_pedo_first));
        }
    }

    /**
     * Opens the pair dialog. Its outcomes are unpairing, pairing by serial number through the
     * server, and pairing by a scanned name and MAC address.
     */
    @Override
    public void onCallDeleteBT(View v) {
        calneZaModel.showPairSelectDialog(this, new CalneZaModel.OnPairSelectListener() {
            @Override
            public void onUnpair() {
                unPairCalneZa(pairedDevice);
            }

            @Override
            public void onSerialNumberPair(String serialNumber) {
                if (commonfun.haveInternet(NewCalneZaRecord.this)) {
                    showProgressDialog();
                    calneZaModel.addUserKeyByUserService(userinfo, serialNumber);
                } else {
                    showToastMessage(getString(R.string.network_not_connect));
                }
            }

            @Override
            public void onPairResponse(String deviceName, String macAddress) {
                // Choosing an A2 stops any LS service and forgets the current band, so
                // processToLinkA2 will search in PAIR mode, and then starts the A2 permission
                // flow.
                if (deviceName.equals(CalneZaEnum.A2.getFirmware())) {
                    setDisconnectView();
                    stopBleDataReceiveService();

                    pairedDevice = null;
                    requestPermissionNoArgs();
                } else if (commonfun.haveInternet(NewCalneZaRecord.this)) {
                    showProgressDialog();
                    calneZaModel.addWristbandInfoService(userinfo, deviceName, macAddress.toUpperCase());
                } else {
                    showToastMessage(getString(R.string.network_not_connect));
                }
            }
        });
    }

    /**
     * Works as a connect/disconnect toggle for LS bands. An empty status string starts the receive
     * service, and any other status disconnects. A2 goes through permissions to processToLinkA2,
     * which is itself a toggle. With no band, or a GSH420, only a toast is shown.
     */
    @Override
    public void onCallBTLink(View v) {
        pairedDevice = calneZaModel.getUserWristbandInfo();
        CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);

        if (pairedDevice == null || calneZaType == CalneZaEnum.GSH420) {
            showToastMessage(getString(R.string.please_bind_device));
            return;
        }

        switch (calneZaType) {
            case A2:
                requestPermissionNoArgs();
                break;
            case B6_A853:
            case B6_A856:
            case B6_A882:
            case B6_A883:
            case M2:
                if (getStatusString().equals("")) {
                    startBleDataReceiveService();
                } else {
                    setDisconnectView();
                    stopBleDataReceiveService();
                }
                break;
        }
    }

    /**
     * On S and later, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested along with both location
     * permissions. Before S, only location is requested. The result reaches onPermissionResult
     * with isCalneZaA2 false, which leads to startBleDataReceiveService.
     */
    private void requestPermission() {
        ArrayList<String> permissionList = new ArrayList<>();

        isCalneZaA2 = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        String[] permissions = new String[permissionList.size()];
        permissionRequestHelper.setPermissionArray(permissionList.toArray(permissions));
        permissionRequestHelper.requestPermissions();
    }

    /**
     * Same permission set as requestPermission, but the flow is marked as A2, so a grant ends in
     * processToLinkA2.
     */
    private void requestPermissionNoArgs() {
        ArrayList<String> permissionList = new ArrayList<>();

        isCalneZaA2 = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        String[] permissions = new String[permissionList.size()];
        permissionRequestHelper.setPermissionArray(permissionList.toArray(permissions));
        permissionRequestHelper.requestPermissions();
    }

    /**
     * Only result code 0 is handled, and any other code returns at once. For the
     * notification-listener request, the stored reminder setting is set to 1 or 0 from the current
     * access and pushed to the band.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 0) {
            return;
        }

        switch(requestCode) {
            case REQUEST_FOR_NOTIFICATION_LISTENER:
                if (commonfun.notificationListenerIsOpen(this)) {
                    dbHelper.updateMessageReminderSetting(1);
                } else {
                    dbHelper.updateMessageReminderSetting(0);
                }

                CommonFunction.setMessageReminder(this, mLsBleManager);
                break;
        }
    }

    /**
     * Connects from the band stored on the device, without the network. With no known type, the
     * stored band is cleared but its raw sleep data is kept. A2 only shows disconnected and waits
     * for a manual link. LS bands show connected if LsBleManager already has them, and otherwise
     * restart through the permission flow. GSH420 goes to goToGSH420.
     */
    @Override
    protected void connectFromLocalDB() {
        pairedDevice = calneZaModel.getUserWristbandInfo();
        CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
        updateDeviceName(calneZaType);

        if (calneZaType == null) {
            setDisconnectView();
            stopBleDataReceiveService();
            clearDevice(true, false);
        } else {
            switch (calneZaType) {
                case A2:
                    setDisconnectView();
                    break;
                case B6_A853:
                case B6_A856:
                case B6_A882:
                case B6_A883:
                case M2:
                    DeviceConnectState deviceState = mLsBleManager.checkDeviceConnectState(pairedDevice.getMacAddress());

                    if (deviceState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                        setConnectedView();

                        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                        bleSyncCount = 0;
                    } else {
                        setDisconnectView();
                        stopBleDataReceiveService();
                        requestPermission();
                    }
                    break;
                case GSH420:
                    // 這裡處理 GSH420 的情況
                    Log.d("GSH420~", "step2~");
                    goToGSH420();
                    break;
            }
        }
    }

    /**
     * With Bluetooth off, the helper asks to enable it, and onBluetoothEnableResult re-enters the
     * permission flow. With no bound band, nothing starts. The service gets the MAC address, the
     * firmware version, and the hardware version under the "Type" key.
     */
    @Override
    protected void startBleDataReceiveService() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if (pairedDevice != null) {
                setConnectingView();
                Intent blc = new Intent(this, BleStartDataReceiveHeartRateFixService.class);
                blc.setPackage(getPackageName());
                blc.putExtra("MacAddress", pairedDevice.getMacAddress());
                blc.putExtra("FirmwareVersion", pairedDevice.getFirmwareVersion());
                blc.putExtra("Type", pairedDevice.getHardwareVersion());

                // From O on, startForegroundService is used so the service may go to the
                // foreground. Older versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(blc);
                } else {
                    startService(blc);
                }
            }
        } else {
            permissionRequestHelper.requestEnableBluetooth();
        }
    }

    /**
     * Stops the sync ticker first so the counter no longer changes. It then clears the measured
     * device in LsBleManager, stops its data receiving, and stops the service. A failure while
     * stopping the service is only printed.
     */
    @Override
    protected void stopBleDataReceiveService() {
        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);

        mLsBleManager.setMeasureDevice(null);
        mLsBleManager.stopDataReceiveService();

        try {
            Intent service = new Intent(this, BleStartDataReceiveHeartRateFixService.class);
            stopService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One flag removes the stored band, resets the shown name and sets pairedDevice to null. The
     * other flag deletes raw sleep data. Wristband settings are deleted on every call.
     * connectFromLocalDB passes (true, false) and showPairedDialogAndConnect passes (false, true).
     */
    @Override
    protected void clearDevice(boolean deleteWristbandInfo, boolean deleteSleepRecord) {
        if (deleteWristbandInfo) {
            calneZaModel.deleteUserWristbandInfo();
            updateDeviceName(null);
            pairedDevice = null;
        }

        if (deleteSleepRecord) {
            calneZaModel.deleteSleepRawData();
        }

        calneZaModel.deleteWristbandSettings(this);
    }

    /**
     * Handles a newly paired device. For an unknown type, only the shown name is updated.
     * Otherwise the device replaces pairedDevice and the paired dialog is shown with an empty
     * click handler. Old raw sleep data is dropped while the device row is kept, and then the
     * device connects by type as in connectFromLocalDB.
     */
    @Override
    protected void showPairedDialogAndConnect(DeviceInfo deviceInfo) {
        CalneZaEnum calneZaType = CalneZaModel.getCalneZaTypeByDevice(deviceInfo);
        updateDeviceName(calneZaType);
        if (calneZaType == null) { return; }

        pairedDevice = deviceInfo;

        calneZaModel.showPairedDialog(this, calneZaType, view -> {
        });

        clearDevice(false, true);

        switch (calneZaType) {
            case A2:
                setDisconnectView();
                stopBleDataReceiveService();
                break;
            case B6_A853:
            case B6_A856:
            case B6_A882:
            case B6_A883:
            case M2:
                // deviceInfo is now the same object as pairedDevice, so this checks the new band's
                // MAC address.
                DeviceConnectState deviceState = mLsBleManager.checkDeviceConnectState(deviceInfo.getMacAddress());

                if (deviceState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                    setConnectedView();

                    bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                    bleSyncCount = 0;
                } else {
                    setDisconnectView();
                    stopBleDataReceiveService();
                    requestPermission();
                }
                break;
            case GSH420:
                goToGSH420();
                break;
        }
    }

    /**
     * Works as a toggle: while a link is in progress, a call cancels it. Otherwise it checks
     * location services, then Bluetooth, and keeps the screen on. With no band bound it searches
     * in PAIR mode; otherwise it syncs the bound band through an LsDeviceInfo rebuilt from the
     * stored DeviceInfo with protocol A2. The screen-on flags are cleared in onCancel or
     * onDestroy.
     */
    public void processToLinkA2() {
        if (bleConnectingA2) {
            bleConnectingA2 = false;

            setDisconnectView();
            calneZaA2.stopAllBLEAction();
        } else {
            // Returning here leaves bleConnectingA2 false, so the next call after location is
            // turned on starts the link instead of cancelling.
            if (permissionRequestHelper.needRequestForGPS()) {
                permissionRequestHelper.requestForGpsDialog();
                return;
            }

            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                setScreenOn();

                bleConnectingA2 = true;
                updateBluetoothStatus(true, 0, "");

                if (pairedDevice == null) {
                    calneZaA2.searchDevice(BroadcastType.PAIR);
                } else {
                    String strHeight = dbHelper.getUserHeight(userinfo.getUserId());
                    String strWeight = dbHelper.getUserWeight(userinfo.getUserId());
                    LsDeviceInfo deviceInfo = new LsDeviceInfo();
                    deviceInfo.setDeviceId(pairedDevice.getDeviceId());
                    deviceInfo.setDeviceSn(pairedDevice.getSerialNumber());
                    deviceInfo.setMacAddress(pairedDevice.getMacAddress());
                    deviceInfo.setDeviceType(pairedDevice.getType());
                    deviceInfo.setPassword(pairedDevice.getPassword());
                    deviceInfo.setBroadcastID(pairedDevice.getBroadcastId());
                    deviceInfo.setHardwareVersion(pairedDevice.getHardwareVersion());
                    deviceInfo.setManufactureName(new String(pairedDevice.getManufactureName()));
                    deviceInfo.setFirmwareVersion(pairedDevice.getFirmwareVersion());
                    deviceInfo.setProtocolType("A2");
                    calneZaA2.syncCalneZaData(deviceInfo, Float.parseFloat(strHeight), Float.parseFloat(strWeight));
                }
            } else {
                permissionRequestHelper.requestEnableBluetooth();
            }
        }
    }

    /**
     * The flag is checked and set on the calling thread before starting a thread, so a second
     * call made while an analysis is running does nothing.
     */
    private void analyzeSleepThread() {
        if (!inAnalyzeFlag) {
            inAnalyzeFlag = true;
            // 在後台執行異步緒
            Thread pairingAnalyzeThread = new Thread(() -> {
                int result;
                // The analysis runs off the main thread, so its result code is handed back to
                // mAnalyzeHandler in a Message.
                SleepAnalysisGSH417 sleepAnalysisGSH417 = new SleepAnalysisGSH417(dbHelper, userinfo);
                // The flag is cleared by mAnalyzeHandler when the result arrives.
                CalneZaEnum model = CalneZaModel.getCalneZaTypeByDevice(pairedDevice);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NewCalneZaRecord.this);
                boolean isEn = sp.getBoolean("SlpAnalyzeReferenceHrEn", true);

                result = sleepAnalysisGSH417.analyzeSleepRecord(model, isEn);

                Message msg = new Message();
                msg.what = result;
                mAnalyzeHandler.sendMessage(msg);
            });
            pairingAnalyzeThread.start();
        }
    }

    /**
     * Adds the same four window flags that releaseScreenOn clears, keeping the screen on and shown
     * over the lock screen while an A2 link runs.
     */
    private void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Flushes temp data in three steps. Raw sleep samples become sessions, and heart-rate and
     * sport temp rows are copied into their final tables. Each temp set is deleted after it is
     * converted. Offline, the conversion still runs and only callUploadAPIs is skipped.
     */
    private void uploadData() {
        /************************ 睡眠部分 ************************/
        // GSH417傳來的睡眠原始資料 轉換成JSON格式
        List<Pedometer_Object> pedometerObjects = dbHelper.getNotUploadSleepRecordTempByUserId(userinfo.getUserId());

        // parserSleepData returns true on every path, so the temp sleep rows are deleted whenever
        // there were any.
        if (pedometerObjects.size() > 0) {
            if (parserSleepData(pedometerObjects)) {
                dbHelper.deleteSleepRecordTemp(userinfo.getUserId());
            }
        }

        /************************ 心率部分 ************************/
        // 轉換 HeartRateRecordTemp to HeartRateRecord
        int iHeartRateTemp = dbHelper.getHeartRateRecordTempCountByUserId(userinfo.getUserId());

        if (iHeartRateTemp > 0) {
            dbHelper.copyHeartRateTempToHeartRateRecord(userinfo.getUserId(), true);
            dbHelper.deleteHeartRateRecordTemp(userinfo.getUserId());
        }

        /************************ 運動部分 ************************/
        // 轉換 SportRecordTemp to SportRecord
        int iSportRecordTemp = dbHelper.getSportRecordTempCountByUserId(userinfo.getUserId());

        if (iSportRecordTemp > 0) {
            dbHelper.copySportRecordTempToSportRecordV2(userinfo.getUserId());
            dbHelper.deleteSportRecordTemp(userinfo.getUserId(), "");
        }

        if (commonfun.haveInternet(this)) {
            callUploadAPIs();
        }
    }

    /**
     * Sorts raw samples by time and walks them as a small state machine. Status 1 opens a session,
     * resetting the detail array and the three minute counters. Status 2 adds a detail entry and
     * opens a session if none is open. Status 3 adds a last entry and saves the session through
     * saveSleepRecordToDB with start, end, minute totals and JSON detail. A session with no
     * closing sample is saved after the loop, using its last detail time as the end.
     */
    private boolean parserSleepData(List<Pedometer_Object> list) {
        int count = list.size();

        // Ascending order by date, so each interval is counted forward from the previous sample.
        Collections.sort(list, (o1, o2) -> {
            Date date1 = DateUtil.stringToDate(o1.getDate());
            Date date2 = DateUtil.stringToDate(o2.getDate());
            if (date1.after(date2)) {
                return 1;
            } else if (date1.before(date2)) {
                return -1;
            } else {
                return 0;
            }
        });

        String strStartRecordDate = "";
        String strStartTime = "";
        String strEndTime = "";
        // Minutes of light, deep and awake sleep for the open session.
        long light = 0;
        long deep = 0;
        long awake = 0;
        boolean noDetailReocrd = false;
        JSONArray jsonArray = new JSONArray();
        SleepAnalysisGSH417 gsh417 = new SleepAnalysisGSH417(dbHelper, userinfo);

        for (int i = 0; i < count; i++) {
            Pedometer_Object object = list.get(i);
            Log.i(TAG, "Pedometer Measurement Data Sort After: Date - " + object.getDate()
                    + ", Walk Steps :" + object.getWalksteps() + ", Exercise Time :" + object.getExerciseTime()
                    + ", Examount: " + object.getExamount() + ", ArrayList item :" + i);

            if(object.getSleepStatus() == 3){
                Log.i(TAG, "Pedometer Measurement Data : Date - " + object.getDate()
                        + " Sleep Status:" + object.getSleepStatus() + " Intensity Level:" + object.getIntensityLevel());

                // The interval runs from strStartRecordDate, the time of the last status-1 or
                // status-2 sample, to this closing sample.
                long interval = gsh417.dateDiffMinutes(strStartRecordDate, object.getDate());

                // Worked example: a 20-minute gap at level 4 adds 15 deep and 5 light, and at
                // level 6 adds 15 deep and 5 awake. At level 2 the whole 20 minutes go to deep. A
                // 4-minute gap at level 4 adds 4 light. Gaps over 5 minutes are deep except for
                // the last 5, which follow the intensity.
                if (interval > 5L) {
                    if (object.getIntensityLevel() < 3) {
                        deep += interval;
                        Log.i(TAG, "interval > 5 deep = deep + interval");
                    } else if (object.getIntensityLevel() < 5) {
                        deep += interval - 5L;
                        light += 5L;
                        Log.i(TAG, "interval > 5 deep = deep + interval -5, light+5");
                    } else {
                        deep += interval - 5L;
                        awake += 5L;
                        Log.i(TAG, "interval> 5 deep = deep + interval -5, awake+5");
                    }
                } else {
                    if (object.getIntensityLevel() < 3) {
                        deep += interval;
                        Log.i(TAG, "interval < 5 deep = deep + interval");
                    } else if (object.getIntensityLevel() < 5) {
                        light += interval;
                        Log.i(TAG, "interval < 5 light = light + interval");
                    } else {
                        awake += interval;
                        Log.i(TAG, "interval < 5 awake = awake + interval");
                    }
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sleepTime", object.getDate());
                    jsonObject.put("sleepLevel", String.valueOf(object.getIntensityLevel()));
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The closing sample's time becomes the end. When a start is set, the else branch
                // saves at once and clears both times.
                strEndTime = object.getDate();
                Log.i(TAG, "saveSleepRecordToDB startTime:" + strStartTime + " endTime:" + strEndTime + " light:" + light + " deep:" + deep);

                // This branch runs when a status-3 sample closes with no session start recorded.
                // The start time is then taken from the first entry of the detail array. The array
                // is not reset after a save, so entries left from an earlier session mean the
                // sample is skipped.
                if (strStartTime.length() == 0 || strEndTime.length() == 0 || jsonArray.toString().length() == 0) {
                    if (strStartTime.length() != 0 || jsonArray.length() > 1) {
                        strEndTime = "";
                        continue;
                    }

                    try {
                        strStartTime = jsonArray.getJSONObject(0).getString("sleepTime");
                        noDetailReocrd = false;
                        gsh417.saveSleepRecordToDB(strStartTime, strEndTime, light, deep, awake, jsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }

                    strStartTime = "";
                    strEndTime = "";
                } else {
                    // noDetailReocrd is cleared after a save, so the end-of-list save below does
                    // not store this session a second time.
                    noDetailReocrd = false;
                    gsh417.saveSleepRecordToDB(strStartTime, strEndTime, light, deep, awake, jsonArray.toString());

                    strStartTime = "";
                    strEndTime = "";
                }
            } else { // sleepStatus = 1 2
                Log.i(TAG, "Pedometer Measurement Data : Date - " + object.getDate()
                        + " Sleep Status:" + object.getSleepStatus() + " Intensity Level:" + object.getIntensityLevel());

                if (object.getSleepStatus() == 1) { // 1 入睡時間
                    jsonArray = new JSONArray();
                    strStartTime = object.getDate();

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("sleepTime", object.getDate());
                        jsonObject.put("sleepLevel", String.valueOf(object.getIntensityLevel()));
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The next interval is measured from here. It starts at the session start and
                    // moves to each status-2 sample.
                    strStartRecordDate = strStartTime;

                    light = 0;
                    deep = 0;
                    awake = 0;
                } else if (object.getSleepStatus() == 2) { // 2 睡眠資料
                    // A status-2 sample with no open session opens one at its own time, so its own
                    // interval is measured between two equal times.
                    if (strStartTime.length() == 0) {
                        jsonArray = new JSONArray();
                        strStartTime = object.getDate();

                        strStartRecordDate = strStartTime;

                        light = 0;
                        deep = 0;
                        awake = 0;
                    }

                    // Same minute split as for status 3 above.
                    long interval = gsh417.dateDiffMinutes(strStartRecordDate, object.getDate());
                    if (interval > 5L) {
                        if (object.getIntensityLevel() < 3) {
                            deep += interval;
                            Log.i(TAG, "interval > 5 deep = deep + interval");
                        } else if (object.getIntensityLevel() < 5) {
                            deep += interval - 5L;
                            light += 5L;
                            Log.i(TAG, "interval > 5 deep = deep + interval -5, light+5");
                        } else {
                            deep += interval - 5L;
                            awake += 5L;
                            Log.i(TAG, "interval > 5 awake = awake + interval -5, awake+5");
                        }
                    } else {
                        if (object.getIntensityLevel() < 3) {
                            deep += interval;
                            Log.i(TAG, "interval < 5 deep = deep + interval");
                        } else if (object.getIntensityLevel() < 5) {
                            light += interval;
                            Log.i(TAG, "interval < 5 light = light + interval");
                        } else {
                            awake += interval;
                            Log.i(TAG, "interval < 5 awake = awake + interval");
                        }
                    }

                    strStartRecordDate = object.getDate();
                    JSONObject jsonObjectDetail = new JSONObject();
                    try {
                        jsonObjectDetail.put("sleepTime", object.getDate());
                        jsonObjectDetail.put("sleepLevel", String.valueOf(object.getIntensityLevel()));
                        jsonArray.put(jsonObjectDetail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Marks that entries were added since the last save, which the end-of-list save
                // below depends on.
                noDetailReocrd = true;
            }
        }

        // The caller's list is emptied once it has been parsed.
        list.clear();

        if (noDetailReocrd && strEndTime.length() == 0) {
            try {
                // A trailing session ends at the time of its last detail entry. The array is not
                // empty here, because every status-1 and status-2 sample adds an entry.
                strEndTime = jsonArray.getJSONObject(jsonArray.length() - 1).getString("sleepTime");
                gsh417.saveSleepRecordToDB(strStartTime, strEndTime, light, deep, awake, jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /************************************* 廣播 *************************************/
    private void registerReceivers() {
        // The model's receivers and the sync receiver are registered together and released
        // together in unregisterReceivers.
        calneZaModel.registerReceivers(this, this);

        IntentFilter filter = new IntentFilter(bleGSH417DataReceive);
        filter.addCategory("android.intent.category.DEFAULT");

        // Registered on the application context, so it outlives this activity's own context until
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(getApplicationContext(), onBleGSH417DataReceive, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceivers() {
        calneZaModel.unregisterReceivers(this);

        // A failure to unregister is printed and ignored. This happens, for example, when onCreate
        // threw before registration and the receiver was never registered.
        try {
            // 與註冊時使用相同的 Context
            getApplicationContext().unregisterReceiver(onBleGSH417DataReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
