/*
 * Runs an Android service, both started and bound, that keeps a registered wristband connected
 * over Bluetooth and copies its step, heart-rate and sleep history into the local database. A
 * reconnect loop on one handler runs until the link is up. After the manager reports the time
 * synced, listener events drive a chain of delayed runnables on a second handler: optional
 * language, first-run settings and broadcast interval, steps, heart rate, sleep, then a
 * five-minute pause before the next round. INT_RAW_DATA records which request is outstanding, so
 * the listener knows how to treat each data result or raw-data reply. Preferences keep the last
 * synced hour for each data type, so later history requests start from that day, and progress
 * reaches the app through broadcasts limited to its own package.
 */
package tw.CalneZa.gsh420;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.yc.pedometer.info.StepOneDayAllInfo;
import com.yc.pedometer.info.StepOneHourInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class CalneZa_GSH420R_DataReceive_Service extends Service {
    private static final String TAG = "GSH420R_Service";
    /**
     * Channel id for the find-phone notification; the same digits are used as that notification's
     * id when it is posted.
     */
    private static final String CHANNEL_ID = "2020";
    private DatabaseHelper dbHelper;
    private SharedPreferences pref;
    private GSH420Manager manager;
    /**
     * Id of the foreground notification, and the base added to the time-derived request code in
     * onStartCommand.
     */
    private static final int GSH420R_ID = 420;
    /**
     * These keys hold the last synced hour as a ten-character yyyyMMddHH string; for rate and
     * sleep a null value makes the next history request start seven days back.
     */
    private static final String PREF_SLEEP_FINAL_TIME = "sync_sleep_final_time";
    private static final String PREF_RATE_FINAL_TIME = "sync_rate_final_time";
    private static final String PREF_STEP_FINAL_TIME = "sync_step_final_time";
    /**
     * First-run flags default to true when absent. Basic info is marked done once it has been
     * sent; the sleep and heart-rate interval flags are cleared only when the band acknowledges
     * the setting.
     */
    private static final String PREF_IS_FIRST_SET_BASIC_INFO = "isFirstSetBasicInfo";
    private static final String PREF_IS_FIRST_SET_SLEEP_MINUTES = "isFirstSetSleepMinutes";
    private static final String PREF_IS_FIRST_SET_RATE_MINUTES = "isFirstSetRateMinutes";
    /**
     * Values stored in INT_RAW_DATA to mark which request is outstanding. Empty, the starting
     * value, matches no branch of the ON_DATA_RESULT or RAW_DATA handling, so replies that arrive
     * before any request are ignored.
     */
    private static final int SLEEP = 0, RATE = 1, Empty = 2, SLEEP_SET_MINUTES = 4, RATE_SET_MINUTES = 3, BROADCAST_SECOND = 5;
    private int INT_RAW_DATA = Empty;
    /**
     * broadcastSecond is the value passed to setBroadcastInterval; retryLimit allows two history
     * fetches per pass, and the second one accepts whatever valid data arrives.
     */
    private static final int broadcastSecond = 7,retryLimit = 2;
    /**
     * Two handlers keep the reconnect loop apart from the sync chain, so removeAllSyncRunnable can
     * cancel syncing without stopping reconnection, and the reverse.
     */
    private final Handler bleConnectHandler = new Handler();
    private final Handler syncDataHandler = new Handler();
    /**
     * Set once step history has been saved. Until then, live values from STEP_LISTENER are dropped
     * so they cannot overwrite the today totals that saveStepAllInfo computes. Cleared on
     * disconnect.
     */
    private boolean syncStepCompleted = false;
    /**
     * Count the history replies in the current rate or sleep pass; each is reset to zero only when
     * its pass ends.
     */
    private int heartRateRetry = 0;
    private int sleepRetry = 0;

    private final ServiceBinder binder = new ServiceBinder();

    /**
     * Returned from onBind so a client can call getService and then use startConnect and close
     * directly.
     */
    public class ServiceBinder extends Binder {
        public CalneZa_GSH420R_DataReceive_Service getService() {
            return CalneZa_GSH420R_DataReceive_Service.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All setup happens here rather than in onStartCommand, so a client that only binds still
        // gets a working manager wired to gsh420Listener.
        dbHelper = DatabaseProvider.getInstance(this).getDatabaseHelper();
        pref = getSharedPreferences("GSH420_SET", MODE_PRIVATE);
        manager = GSH420Manager.getInstance(getApplicationContext());
        manager.setGSH420Listener(gsh420Listener);
        manager.getInit(this);
        // Bluetooth on/off changes are watched so that switching the adapter off is handled like a
        // lost link. The receiver is registered on the application context, the same context
        // onDestroy uses to unregister it.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextCompat.registerReceiver(getApplicationContext(), onBluetoothStateChangedReceiver, bluetoothFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The running flag is set on every start request. The notification is built only when the
        // intent is non-null (a sticky restart can deliver null) and the platform is Android O or
        // later, where notification channels exist.
        serviceIsRunning = true;
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("ddHHmm", Locale.US);
            Date nowTime = new Date();
            // The request code is 420 plus the day, hour and minute digits, e.g. day 05 at 14:30
            // gives 51430 + 420 = 51850, so starts in different minutes get different
            // PendingIntent codes.
            int sleepTypeId = GSH420R_ID + Integer.parseInt(timeFormat.format(nowTime));
            // Tapping the notification opens this app's page in the system settings.
            Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:tw.com.lanleto"));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, sleepTypeId, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // An IMPORTANCE_NONE channel keeps the foreground notification from sounding or
            // popping up.
            NotificationChannel channel = new NotificationChannel("GSH420R", getString(R.string.smart_band_gsh420_notification_name), NotificationManager.IMPORTANCE_NONE);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "GSH420R")
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(getString(R.string.smart_band_background_running_title) + " - " + getString(R.string.smart_band_gsh420_notification_name))
                    .setContentText(getString(R.string.smart_band_background_running_content))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created before the notification built for it is posted;
            // startForeground runs only when the notification service is available.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                startForeground(GSH420R_ID, builder.build());
                notificationManager.cancel(GSH420R_ID);
            }
        }
        // Asks the system to restart the service after it is killed, in the compatibility form of
        // sticky; the null-intent check above covers such restarts.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        // Cancels the sync chain and the reconnect loop so that no runnable touches the manager
        // after the service is gone. Unregistering throws IllegalArgumentException if the receiver
        // is not registered; that exception is caught and logged.
        super.onDestroy();
        serviceIsRunning = false;
        removeAllSyncRunnable();
        bleConnectHandler.removeCallbacks(runBleConnect);
        try{
            getApplicationContext().unregisterReceiver(onBluetoothStateChangedReceiver);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Static so that activities can check for a started service without binding. It follows
     * onStartCommand and onDestroy only, so a service that is merely bound reports false.
     */
    private static boolean serviceIsRunning = false;
    public static boolean isServiceRunning(){
        return serviceIsRunning;
    }

    /**
     * Removing before posting keeps at most one reconnect loop queued, however often this is
     * called.
     */
    public void startConnect(){
        bleConnectHandler.removeCallbacks(runBleConnect);
        bleConnectHandler.post(runBleConnect);
    }

    /**
     * Disconnects only when connected, but always closes the manager, then cancels both the sync
     * chain and the reconnect loop so nothing reopens the link.
     */
    public void close() {
        if (manager != null) {
            if (manager.isConnect()) {
                manager.activeDisconnect();
            }
            manager.close();
        }
        removeAllSyncRunnable();
        bleConnectHandler.removeCallbacks(runBleConnect);
    }

    /**
     * Returns the stored band address with a colon after each pair of characters, e.g.
     * AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF, or an empty string when no band is stored; callers
     * treat the empty result as no registered band.
     */
    private String getUserWristbandMac(){
        DeviceInfo deviceInfo = DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo();
        if(deviceInfo == null){
            return "";
        }
        String macStr = deviceInfo.getMacAddress();
        StringBuilder macBuilder = new StringBuilder();
        for(int i = 0; i < macStr.length(); i+= 2){
            // The final pair gets no trailing colon.
            if(i >= macStr.length() - 2){
                macBuilder.append(macStr.substring(i, i + 2));
            }else {
                macBuilder.append(macStr.substring(i, i + 2)).append(":");
            }
        }
        return macBuilder.toString();
    }

    /**
     * Acts only on STATE_OFF and only when a band is registered: it closes the link and feeds a
     * DISCONNECT event into the listener, so the usual disconnect path resets sync state and
     * schedules a reconnect.
     */
    private final BroadcastReceiver onBluetoothStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if(bluetoothState == BluetoothAdapter.STATE_OFF){
                if(getUserWristbandMac().length() > 0){
                    manager.activeDisconnect();
                    gsh420Listener.onValue("DISCONNECT", "未連接");
                }
            }
        }
    };

    /**
     * Single entry point for manager events. Sync events advance the chain by posting the next
     * runnable after a delay; live readings and update events are passed on as broadcasts.
     * setPackage limits each broadcast to this app.
     */
    private final OnGSH420Listener gsh420Listener = new OnGSH420Listener() {
        @Override
        public void onValue(String Key, String Value) {
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            switch (Key) {
                // Heart-rate summary done. On first run, setRateMinutes(1) is sent and its
                // ON_DATA_RESULT moves on to the history request; on later runs history is
                // requested after one second.
                case "RATE_SYNC_OK":
                    if (pref.getBoolean(PREF_IS_FIRST_SET_RATE_MINUTES, true)) {
                        INT_RAW_DATA = RATE_SET_MINUTES;
                        manager.setRateMinutes(1);
                    } else {
                        syncDataHandler.postDelayed(runRateHistory, 1000);
                    }
                    break;
                case "REAL_RATE_LISTENER":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("HeartRate", "HeartRate");
                    intent.putExtra("HeartRateValue", Value);
                    sendBroadcast(intent);
                    Log.d(TAG, "OnGSH420Listener REAL Rate =" + Value);
                    break;
                // A failed write clears the queued steps and restarts from the language step or
                // the settings step, using the same branching as SYNC_TIME_OK but without touching
                // the sync flags.
                case "WRITE_COMMAND_FAIL":
                    removeAllSyncRunnable();
                    if (manager.isSupportLanguageSetting()) {
                        manager.setLanguageAccordingToLocale();
                    } else {
                        if (pref.getBoolean(PREF_IS_FIRST_SET_BASIC_INFO, true)) {
                            syncDataHandler.postDelayed(runBasicInfo, 2500);
                        } else {
                            syncDataHandler.postDelayed(runSyncStep, 2000);
                        }
                    }
                    break;
                case "STEP_SYNC_OK":
                    // Step history is saved before the broadcast so that receivers read the
                    // updated totals; step sync is then switched off in the manager, and
                    // heart-rate sync follows one second later.
                    saveStepAllInfo();
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("STEP", "Step");
                    sendBroadcast(intent);
                    manager.setStepsSync(false);
                    syncStepCompleted = true;
                    syncDataHandler.postDelayed(runSyncRate, 1000);
                    break;
                case "STEP_LISTENER":
                    // Value is the comma-separated steps, distance and calories; the three fields
                    // are stored as temporary totals along with a millisecond timestamp of when
                    // they arrived.
                    if (syncStepCompleted) {
                        String[] arr1 = Value.split(",");
                        pref.edit().putString("Steps_temp", arr1[0]).apply();
                        pref.edit().putString("Distance_temp", arr1[1]).apply();
                        pref.edit().putString("Calories_temp", arr1[2]).apply();
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        Date date = new Date();
                        String strDate = sdf.format(date);
                        pref.edit().putString("current_date", strDate).apply();
                        intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                        intent.putExtra("STEP", "Step");
                        sendBroadcast(intent);
                        Log.d(TAG, "OnGSH420Listener STEP_LISTENER value =" + Value);
                    }
                    break;
                case "SLEEP_SYNC_OK":
                    // The first-run flag is read before saveSleepRecordTime stores the sleep start
                    // and end times from the summary. The chain then either sends the sleep
                    // interval setting (first run) or requests sleep history after one second.
                    boolean isFirstSleepSet = pref.getBoolean(PREF_IS_FIRST_SET_SLEEP_MINUTES, true);
                    saveSleepRecordTime();
                    if (isFirstSleepSet) {
                        INT_RAW_DATA = SLEEP_SET_MINUTES;
                        manager.setSleepMinutes(1);
                    } else {
                        syncDataHandler.postDelayed(runSleepHistory, 1000);
                    }
                    break;
                // Start of each sync round: all three sync flags are switched on, and leftover
                // steps and the reconnect loop are cancelled because the link is up. The chain
                // then goes to the language setting when it is supported; otherwise it goes to
                // first-run settings after 2.5 s or straight to steps after 2 s.
                case "SYNC_TIME_OK":
                    manager.setStepsSync(true);
                    manager.setSleepRawDataSync(true);
                    manager.setHeartRateRawDataSync(true);
                    removeAllSyncRunnable();
                    bleConnectHandler.removeCallbacks(runBleConnect);
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("Sync", "Sync");
                    sendBroadcast(intent);
                    Log.d(TAG, "OnGSH420Listener.SYNC_TIME_OK");
                    if (manager.isSupportLanguageSetting()) {
                        manager.setLanguageAccordingToLocale();
                    } else {
                        if (pref.getBoolean(PREF_IS_FIRST_SET_BASIC_INFO, true)) {
                            syncDataHandler.postDelayed(runBasicInfo, 2500);
                        } else {
                            syncDataHandler.postDelayed(runSyncStep,2000);
                        }
                    }
                    break;
                // After the language is set, the chain joins the same branch: settings on first
                // run, otherwise steps.
                case "SYNC_LANGUAGE_OK":
                    if (pref.getBoolean(PREF_IS_FIRST_SET_BASIC_INFO, true)) {
                        syncDataHandler.postDelayed(runBasicInfo, 2500);
                    } else {
                        syncDataHandler.postDelayed(runSyncStep, 2000);
                    }
                    break;
                // Resets all sync flags and syncStepCompleted, cancels the chain, and schedules a
                // reconnect in five seconds; runBleConnect then keeps retrying every ten seconds
                // until connected.
                case "DISCONNECT":
                    manager.setStepsSync(false);
                    manager.setSleepRawDataSync(false);
                    manager.setHeartRateRawDataSync(false);
                    syncStepCompleted = false;
                    bleConnectHandler.removeCallbacks(runBleConnect);
                    bleConnectHandler.postDelayed(runBleConnect, 5000);
                    removeAllSyncRunnable();
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("DISCONNECT", "DISCONNECT");
                    sendBroadcast(intent);
                    break;
                // Update, version and battery events only pass values on to receivers; the service
                // itself takes no action on them.
                case "START_UPDATE":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("StartUpdate", Value);
                    sendBroadcast(intent);
                    break;
                case "UPDATE_PROGRESS":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("UpdateProgress", Value);
                    sendBroadcast(intent);
                    break;
                case "FINISH_UPDATE":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("FinishUpdate", Value);
                    sendBroadcast(intent);
                    break;
                case "DOWNLOAD_FAILED":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("DownloadFailed", Value);
                    sendBroadcast(intent);
                    break;
                case "GET_UPDATE_VERSION":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("GetUpdateVersion", Value);
                    intent.putExtra("CurrentVersion", manager.getCurrentVersion());
                    intent.putExtra("NewVersion", manager.getUpdateVersion());
                    sendBroadcast(intent);
                    break;
                case "GET_BATTERY":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("GetBattery", manager.getBattery());
                    sendBroadcast(intent);
                    break;
                case "SMART_BAND_SERVICE":
                    intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                    intent.putExtra("GSH420R_init", "S");
                    sendBroadcast(intent);
                    break;
                // Builds a high-priority notification that opens the record activity;
                // FLAG_IMMUTABLE is added on Android M and later, where that flag exists.
                case "FIND_PHONE":
                    int type = PendingIntent.FLAG_UPDATE_CURRENT;
                    final PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pendingIntent = PendingIntent.getActivity(CalneZa_GSH420R_DataReceive_Service.this, 0, new Intent(CalneZa_GSH420R_DataReceive_Service.this, NewCalneZaRecord.class), PendingIntent.FLAG_IMMUTABLE | type);
                    } else {
                        pendingIntent = PendingIntent.getActivity(CalneZa_GSH420R_DataReceive_Service.this, 0, new Intent(CalneZa_GSH420R_DataReceive_Service.this, NewCalneZaRecord.class), type);
                    }
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CalneZa_GSH420R_DataReceive_Service.this, CHANNEL_ID);
                    mBuilder.setSmallIcon(R.drawable.notification);//設置通知圖示
                    mBuilder.setContentTitle(getResources().getString(R.string.app_name));//設置通知內容標題
                    mBuilder.setContentText(getResources().getString(R.string.find_phone));//設置通知內容

                    mBuilder.setVibrate(new long[]{0, 10000});//設置震動
                    mBuilder.setContentIntent(pendingIntent);//設置PendingIntent
                    mBuilder.setAutoCancel(true);//設置點擊通知內容後移除通知圖示
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                    // On Android O and later the channel is created again before every post;
                    // creating a channel whose id already exists is allowed and does not fail.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannelFindPhone = new NotificationChannel(CHANNEL_ID, getResources().getString(R.string.find_phone), NotificationManager.IMPORTANCE_HIGH);
                        notificationChannelFindPhone.enableVibration(false);
                        notificationChannelFindPhone.setVibrationPattern(new long[]{0, 10000});
                        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannelFindPhone);
                    }

                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(CalneZa_GSH420R_DataReceive_Service.this);//構建NotificationManager
                    // Without the notification permission this returns from onValue itself, not
                    // only from the switch, so the alert is never posted.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mNotificationManager.notify(2020, mBuilder.build());//發送通知
                    break;
                // Acknowledges a settings write. On success, the pending kind picks the next step:
                // after the broadcast interval comes step sync; after an interval setting, the
                // matching first-run flag is cleared and history is requested. On failure, the
                // same write or the last history request is sent again, with no limit on how
                // often.
                case "ON_DATA_RESULT":
                    if (Value.equals("SUCCESS")) {
                        Log.d(TAG, "ON_DATA_RESULT rawData狀態 =" + INT_RAW_DATA);
                        if (INT_RAW_DATA == BROADCAST_SECOND) {
                            syncDataHandler.postDelayed(runSyncStep, 1000);
                        } else if (INT_RAW_DATA == RATE_SET_MINUTES) {
                            pref.edit().putBoolean(PREF_IS_FIRST_SET_RATE_MINUTES, false).apply();
                            syncDataHandler.postDelayed(runRateHistory, 1000);
                        } else if (INT_RAW_DATA == SLEEP_SET_MINUTES) {
                            pref.edit().putBoolean(PREF_IS_FIRST_SET_SLEEP_MINUTES, false).apply();
                            syncDataHandler.postDelayed(runSleepHistory, 1000);
                        }
                    } else if (Value.equals("FAILURE")) {
                        Log.d(TAG, "ON_DATA_RESULT FAILURE INT_RAW_DATA = " + INT_RAW_DATA);
                        if (INT_RAW_DATA == BROADCAST_SECOND) {
                            manager.setBroadcastInterval(broadcastSecond);
                        } else if (INT_RAW_DATA == RATE_SET_MINUTES) {
                            manager.setRateMinutes(1);
                        } else if (INT_RAW_DATA == SLEEP_SET_MINUTES) {
                            manager.setSleepMinutes(1);
                        } else if (INT_RAW_DATA == SLEEP) {
                            getSleepHistory();
                        } else if (INT_RAW_DATA == RATE) {
                            getRateHistory();
                        }
                    }
                    break;
                // Carries the pending history kind as concatenated 130-character hex records. Each
                // pass may fetch twice: an empty reply, or one the save step rejects as stale or
                // incomplete, clears the last synced hour and fetches again from seven days back.
                case "RAW_DATA":
                    if (INT_RAW_DATA == RATE) {
                        heartRateRetry++;
                        // On the first reply the count becomes 1, which is below the limit of 2,
                        // so an empty reply is fetched again; a second empty reply falls through
                        // to saving, which returns 1 and, with the limit reached, ends the pass.
                        if (Value.length() == 0 && heartRateRetry < retryLimit) {
                            pref.edit().putString(PREF_RATE_FINAL_TIME, null).apply();
                            syncDataHandler.postDelayed(runRateHistory, 1000);
                            break;
                        }

                        // heartRateRetry == retryLimit marks the final attempt, which skips the
                        // freshness and record-count checks and saves whatever records are valid.
                        int rateResult = saveRateRawDataAllInfo(Value, heartRateRetry == retryLimit);
                        // -1 means the reply length is not a multiple of 130, so the interval
                        // setting is sent again, and its acknowledgement requests history again.
                        if (rateResult == -1) {
                            INT_RAW_DATA = RATE_SET_MINUTES;
                            manager.setRateMinutes(1);
                        } else if (rateResult == 1 && heartRateRetry < retryLimit) {
                            pref.edit().putString(PREF_RATE_FINAL_TIME, null).apply();
                            syncDataHandler.postDelayed(runRateHistory, 1000);
                        } else {
                            heartRateRetry = 0;
                            manager.setHeartRateRawDataSync(false);
                            intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                            intent.putExtra("RATE", "RATE");
                            sendBroadcast(intent);

                            // When the rate pass ends, temporary sleep rows older than seven days
                            // (cut-off in epoch seconds) are deleted before sleep sync begins.
                            Calendar calendarFive = Calendar.getInstance();
                            calendarFive.add(Calendar.DATE, -7);
                            long timestampSeven = calendarFive.getTimeInMillis() / 1000;
                            dbHelper.deleteA5SleepRecordTempBeforeTimestamp(timestampSeven);
                            dbHelper.deleteSleepResultRecordTempBeforeTimestamp(timestampSeven);
                            syncDataHandler.postDelayed(runSyncSleep, 1000);
                        }
                    } else if (INT_RAW_DATA == SLEEP) {
                        sleepRetry++;
                        if (Value.length() == 0 && sleepRetry < retryLimit) {
                            pref.edit().putString(PREF_SLEEP_FINAL_TIME, null).apply();
                            syncDataHandler.postDelayed(runSleepHistory, 1000);
                            break;
                        }

                        // Sleep saving has no final-attempt mode; on the second reply any result
                        // other than -1 ends the pass.
                        int sleepResult = saveSleepRawDataAllInfo(Value);
                        if (sleepResult == -1) {
                            INT_RAW_DATA = SLEEP_SET_MINUTES;
                            manager.setSleepMinutes(1);
                        } else if (sleepResult == 1 && sleepRetry < retryLimit) {
                            pref.edit().putString(PREF_SLEEP_FINAL_TIME, null).apply();
                            syncDataHandler.postDelayed(runSleepHistory, 1000);
                        } else {
                            sleepRetry = 0;
                            manager.setSleepRawDataSync(false);
                            intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
                            intent.putExtra("UPLOAD_SLEEP_RAW_DATA", "UPLOAD_SLEEP_RAW_DATA");
                            sendBroadcast(intent);
                            // The round ends here; runFiveMinutes starts the next one 300,000 ms
                            // later.
                            syncDataHandler.postDelayed(runFiveMinutes, 1000 * 60 * 5);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Starts a connection attempt while disconnected with a band registered, then posts itself
     * again after ten seconds. Once connected, the check fails and the loop stops posting itself;
     * SYNC_TIME_OK also cancels it.
     */
    private final Runnable runBleConnect = new Runnable() {
        @Override
        public void run() {
            if (!manager.isConnect() && getUserWristbandMac().length() > 0) {
                manager.start(getUserWristbandMac());
                bleConnectHandler.removeCallbacks(runBleConnect);
                bleConnectHandler.postDelayed(runBleConnect, 10000);
                Log.d(TAG, "bleConnectRunnable -> 連線中...");
            }
        }
    };

    /**
     * Sends the user settings, waits 500 ms, then marks the broadcast interval as pending and
     * sends it; a successful ON_DATA_RESULT then moves on to step sync. The sleeps block whichever
     * thread the handler runs on.
     */
    private final Runnable runBasicInfo = new Runnable() {
        @Override
        public void run() {
            setBasicInfo();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            INT_RAW_DATA = BROADCAST_SECOND;
            manager.setBroadcastInterval(broadcastSecond);
        }
    };

    /**
     * Each of these runnables makes one manager request; the reply comes back through
     * gsh420Listener, which posts the next runnable.
     */
    private final Runnable runSyncStep = new Runnable() {
        @Override
        public void run() {
            manager.syncStep();
        }
    };

    private final Runnable runSyncRate = new Runnable() {
        @Override
        public void run() {
            manager.syncRate();
        }
    };

    /**
     * History requests go through getRateHistory and getSleepHistory so that INT_RAW_DATA is set
     * before the request is sent.
     */
    private final Runnable runRateHistory = new Runnable() {
        @Override
        public void run() {
            getRateHistory();
        }
    };

    private final Runnable runSyncSleep = new Runnable() {
        @Override
        public void run() {
            manager.syncSleep();
        }
    };

    private final Runnable runSleepHistory = new Runnable() {
        @Override
        public void run() {
            getSleepHistory();
        }
    };

    /**
     * Saves the manager's day step list as hourly sport records, skipping days after today or
     * before the last synced day, and stores today's totals in temporary preferences. Hourly
     * records hold running totals for the day, with calories and distance shared out in proportion
     * to steps.
     */
    private void saveStepAllInfo(){
        List<StepOneDayAllInfo> list = manager.getAllDayStep();
        if(!(list == null || list.size() == 0)){
            // Despite its name, nowHourDate is midnight of today; day records later than it are
            // skipped.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            Date nowHourDate = calendar.getTime();
            String finalSyncStr = pref.getString(PREF_STEP_FINAL_TIME, null);
            String strLatestDate = null;
            int steps = 0;
            int distance = 0;
            int calories = 0;
            Date finalSyncDate = null;
            // A stored last hour later than the current hour is discarded; otherwise it is cut
            // back to that day's midnight so the whole last synced day is processed again.
            if(finalSyncStr != null && finalSyncStr.length() == 10){
                calendar.set(Integer.parseInt(finalSyncStr.substring(0, 4)),
                        Integer.parseInt(finalSyncStr.substring(4, 6)) - 1,
                        Integer.parseInt(finalSyncStr.substring(6, 8)),
                        Integer.parseInt(finalSyncStr.substring(8, 10)),
                        0, 0);
                if(isDateHourOverNow(calendar.getTime())) {
                    Log.d(TAG, "saveStepAllInfo -> finalSyncDate is over now, clear");
                    pref.edit().putString(PREF_STEP_FINAL_TIME, null).apply();
                }else{
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    finalSyncDate = calendar.getTime();
                    strLatestDate = finalSyncStr;
                }
            }
            UserInfo userInfo = dbHelper.getLoginUserInfo();
            for (int i = 0; i < list.size(); i++){
                String dateString = list.get(i).getCalendar();
                // Record dates must be eight-character yyyyMMdd strings that begin with 2;
                // anything else is skipped.
                if (!(dateString.length() == 8 && dateString.startsWith("2"))){
                    Log.d(TAG, "saveStepAllInfo -> date length or format is wrong");
                    continue;
                }
                calendar.set(Integer.parseInt(dateString.substring(0, 4)),
                        Integer.parseInt(dateString.substring(4, 6)) - 1,
                        Integer.parseInt(dateString.substring(6, 8)),
                        0, 0, 0);
                String dateStr = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);
                Date recordDate = calendar.getTime();
                if(recordDate.after(nowHourDate)){
                    Log.d(TAG, String.format(Locale.US, "saveStepAllInfo -> recordDate(%s) is over nowHourDate(%s)", recordDate, nowHourDate));
                    continue;
                }
                if (finalSyncDate != null && recordDate.before(finalSyncDate)) {
                    Log.d(TAG, String.format("saveStepAllInfo -> recordDate(%s) is before finalSyncDate(%s)", recordDate, finalSyncDate));
                    continue;
                }
                // Only today's record feeds the temporary totals: distance is multiplied by 1000
                // and rounded, and calories are rounded. If today is missing, all three stay zero.
                boolean isLastDay = recordDate.getTime() == nowHourDate.getTime();
                if(isLastDay){
                    steps = list.get(i).getStep();
                    distance = Math.round(list.get(i).getDistance() * 1000);
                    calories = Math.round(list.get(i).getCalories());
                }
                ArrayList<StepOneHourInfo> stepOneHourArrayInfo = list.get(i).getStepOneHourArrayInfo();
                int totalStep = 0;
                for(int j = 0; j < stepOneHourArrayInfo.size(); j++) {
                    int min = stepOneHourArrayInfo.get(j).getTime();
                    // The slot time is the minute at the end of the hour, so 60 gives hour 00 and
                    // 1440 gives hour 23; the record is stamped HH:59:59.
                    int hour = min / 60 - 1;
                    String hourStr = String.format(Locale.US, "%02d", hour);
                    strLatestDate = dateStr.replace("/", "") + hourStr;
                    String dateTimeStr = dateStr + " " + hourStr + ":59:59";
                    // totalStep accumulates across hours, so each hourly record holds the steps
                    // since midnight. Calories and distance use the day's per-step ratio, e.g. 200
                    // calories over 5000 steps is 0.04 per step, so a running total of 1000 gives
                    // 40. A zero day total or zero running total leaves both values at zero and
                    // avoids dividing by zero.
                    totalStep += stepOneHourArrayInfo.get(j).getStep();
                    float calorie = 0;
                    float distanceFloat = 0;
                    if (!(list.get(i).getStep() == 0 || totalStep == 0)) {
                        float calories_per_step = list.get(i).getCalories() / list.get(i).getStep();
                        calorie = totalStep * calories_per_step;
                        float distance_per_step = list.get(i).getDistance() / list.get(i).getStep();
                        distanceFloat = distance_per_step * totalStep * 1000;
                    }
                    Log.d(TAG, String.format(Locale.US,
                            "saveStepAllInfo -> %s: calorie = %s, distance = %s, totalStep = %s", dateTimeStr, calorie, distanceFloat, totalStep));
                    SportRecord sportRecord = new SportRecord(
                            userInfo.getUserId(),
                            "420",
                            getResources().getString(R.string.smart_band),
                            null,
                            calorie,
                            0,
                            dateTimeStr,
                            String.valueOf(distanceFloat),
                            totalStep,
                            "Y",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            0,
                            1
                    );
                    dbHelper.addOrUpdateSportRecord(sportRecord);
                }
            }
            // The last processed day and hour become the next starting point; the stored value is
            // left unchanged if no hour was processed.
            if(strLatestDate != null){
                pref.edit().putString(PREF_STEP_FINAL_TIME, strLatestDate).apply();
            }
            pref.edit().putString("Steps_temp", String.valueOf(steps)).apply();
            pref.edit().putString("Distance_temp", String.valueOf(distance)).apply();
            pref.edit().putString("Calories_temp", String.valueOf(calories)).apply();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            Date date2 = new Date();
            String strDate1 = sdf1.format(date2);
            pref.edit().putString("current_date", strDate1).apply();
        }else{
            Log.d(TAG, "saveStepAllInfo -> list = null or list.size = 0");
        }
    }

    /**
     * Marks heart rate as pending and requests history from midnight of the last synced day,
     * encoded as hex year (4 digits), month (2), day (2) and hour 00; e.g. month 12 becomes 0c and
     * day 31 becomes 1f. A missing, wrong-length or future stored hour is cleared, and the request
     * starts seven days ago instead.
     */
    private void getRateHistory(){
        INT_RAW_DATA = RATE;
        String rate_sync_Final_time = pref.getString(PREF_RATE_FINAL_TIME, null);

        String strNowHour = new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date());
        if(rate_sync_Final_time != null && rate_sync_Final_time.length() == 10 && Integer.parseInt(strNowHour) >= Integer.parseInt(rate_sync_Final_time)) {
            int year7 = Integer.parseInt(rate_sync_Final_time.substring(0, 4));
            int month7 = Integer.parseInt(rate_sync_Final_time.substring(4, 6));
            int day7 = Integer.parseInt(rate_sync_Final_time.substring(6, 8));
            String date = String.format(Locale.US, "%04x%02x%02x00", year7, month7, day7);
            Log.d(TAG, "getRateHistory() finalTime not null, date: " + date);
            manager.getRateHistory(date);
        }else {
            pref.edit().putString(PREF_RATE_FINAL_TIME, null).apply();
            String date = dayToHexStr(-7) + "00";
            Log.d(TAG, "getRateHistory() finalTime is null, date: " + date);
            manager.getRateHistory(date);
        }
    }
    /**
     * Parses heart-rate history and writes one row per day. Each 130-character record is a
     * ten-character header (hex year 4, month 2, day 2, hour 2) followed by twelve ten-character
     * five-minute groups. Returns -1 when the length is not divisible by 130; returns 1 when the
     * data is empty, has no plausible year, or (unless isLastRetry) is stale or incomplete;
     * returns 0 after saving.
     */
    private int saveRateRawDataAllInfo(String rateResultHex, boolean isLastRetry) {
        int rateLength = rateResultHex.length();
        if (rateLength == 0) {
            Log.d(TAG, "saveRateRawDataAllInfo -> data length = 0");
            return 1;
        }

        if (rateLength % 130 != 0) {
            Log.d(TAG, "saveRateRawDataAllInfo -> data length % 130 != 0");
            return -1;
        }

        ArrayList<String> rawDataAllList = new ArrayList<>();
        for (int i = 0; i < rateLength; i = i + 130) {
            String rawString = rateResultHex.substring(i, i + 130);
            String resDate = rawString.substring(0, 4);
            int resultDate = Integer.valueOf(resDate, 16);
            // Records whose header year falls outside 2000 to 2200 are dropped.
            if (resultDate < 2000 || resultDate > 2200) {
                continue;
            }
            rawDataAllList.add(rateResultHex.substring(i, i + 130));
        }

        if (rawDataAllList.size() == 0) {
            Log.d(TAG, "saveRateRawDataAllInfo -> valid data length = 0");
            return 1;
        }

        String[] date = new String[rawDataAllList.size()];
        for (int i = 0; i < rawDataAllList.size(); i++) {
            date[i] = rawDataAllList.get(i);
        }
        // Sorted oldest first, so the last element is the latest record and each day's records sit
        // together.
        sortArrayByDate(date);

        Calendar calendar = Calendar.getInstance();
        String finalSync = pref.getString(PREF_RATE_FINAL_TIME, null);
        Date latestDayHourDate = null;

        if (!isLastRetry) {
            String latestDate = date[date.length - 1];

            int latestYear = Integer.parseInt(latestDate.substring(0, 4), 16);
            int latestMonth = Integer.parseInt(latestDate.substring(4, 6), 16);
            int latestDay = Integer.parseInt(latestDate.substring(6, 8), 16);
            int latestHour = Integer.parseInt(latestDate.substring(8, 10), 16);
            String strLatestDateHour = String.format(Locale.US, "%04d%02d%02d%02d", latestYear, latestMonth, latestDay, latestHour);
            calendar.set(latestYear, latestMonth - 1, latestDay, latestHour, 0, 0);
            latestDayHourDate = calendar.getTime();
            Date now = new Date();
            // Freshness check: more than two hours (7,200,000 ms) between now and the latest
            // record's hour counts as stale and triggers a refetch, e.g. latest 08:00 with now
            // 10:30.
            if ((now.getTime() - latestDayHourDate.getTime()) > 1000 * 60 * 60 * 2) {
                Log.d(TAG, "saveRateRawDataAllInfo -> difference is over 2 hours");
                return 1;
            }

            if (finalSync != null && finalSync.length() == 10) {
                calendar.set(Integer.parseInt(finalSync.substring(0, 4)),
                        Integer.parseInt(finalSync.substring(4, 6)) - 1,
                        Integer.parseInt(finalSync.substring(6, 8)),
                        0, 0, 0);
                Date finalSyncDate = calendar.getTime();

                // History is requested from midnight of the stored day, so a full reply has one
                // record per hour from that midnight up to the latest one; e.g. a latest record 29
                // hours after it needs exactly 30 records. The only exemption is a single record
                // on the stored day itself.
                boolean isSameDate = finalSync.substring(0, 8).equals(strLatestDateHour.substring(0, 8)) && date.length == 1;
                if (!isSameDate) {
                    if ((latestDayHourDate.getTime() - finalSyncDate.getTime()) / (1000 * 60 * 60) + 1 != date.length) {
                        Log.d(TAG, "saveRateRawDataAllInfo -> count is not correct");
                        return 1;
                    }
                }
            }
        }

        // This second finalSyncDate keeps the stored hour, so the loop below skips only records
        // before that hour, not the whole day.
        Date finalSyncDate = null;
        if (finalSync != null && finalSync.length() == 10) {
            calendar.set(Integer.parseInt(finalSync.substring(0, 4)),
                    Integer.parseInt(finalSync.substring(4, 6)) - 1,
                    Integer.parseInt(finalSync.substring(6, 8)),
                    Integer.parseInt(finalSync.substring(8, 10)),
                    0, 0);
            finalSyncDate = calendar.getTime();
        }

        String strLatestDateHour = "";
        ArrayList<String> resultList = new ArrayList<>();
        // 288 five-minute slots for one day, each initialised to -1 to mean no reading.
        String[] HourRate = new String[24 * 60 / 5];
        Arrays.fill(HourRate, "-1");
        String hourRecord = "";
        for (int i = 0; i < date.length; i++) {
            String rateRawData = date[i];
            Log.d(TAG, "saveRateRawDataAllInfo -> Rate data =" + rateRawData);
            int year = Integer.valueOf(rateRawData.substring(0, 4), 16);
            int month = Integer.valueOf(rateRawData.substring(4, 6), 16);
            int day = Integer.valueOf(rateRawData.substring(6, 8), 16);
            int hour = Integer.parseInt(rateRawData.substring(8, 10), 16);
            calendar.set(year, month - 1, day, hour, 0, 0);
            Date recordDate = calendar.getTime();
            String strRecordDateHour = String.format(Locale.US, "%04d%02d%02d%02d", year, month, day, hour);
            // A record past the current hour ends the loop; the day collected so far is flushed
            // first so it is kept.
            if (isDateHourOverNow(recordDate)) {
                Log.d(TAG, String.format(Locale.US, "saveRateRawDataAllInfo -> recordDate(%s) is over nowHourDate", recordDate));
                addHeartRateRecordToList(resultList, HourRate, hourRecord);
                break;
            }
            if (finalSync != null && !isDateHourOverNow(finalSyncDate) && recordDate.before(finalSyncDate)) {
                Log.d(TAG, String.format("saveRateRawDataAllInfo -> recordTime(%s) is before finalSync(%s)", strRecordDateHour, finalSync));
                continue;
            }
            // strLatestDateHour tracks the latest hour actually processed; it becomes the new last
            // synced hour.
            if(!strLatestDateHour.equals("")){
                calendar.set(Integer.parseInt(strLatestDateHour.substring(0, 4)),
                        Integer.parseInt(strLatestDateHour.substring(4, 6)) - 1,
                        Integer.parseInt(strLatestDateHour.substring(6, 8)),
                        Integer.parseInt(strLatestDateHour.substring(8, 10)),
                        0, 0);
                if(recordDate.after(calendar.getTime())){
                    strLatestDateHour = strRecordDateHour;
                }
            }else{
                strLatestDateHour = strRecordDateHour;
            }

            if (hourRecord.equals("")) {
                hourRecord = strRecordDateHour;
            }

            // Only the first eight characters (the day) are compared, so one row collects all
            // hours of a day. When the day changes, the previous day is flushed and the slots are
            // reset. hourRecord keeps the first hour seen for its day.
            boolean differentHour = !strRecordDateHour.substring(0, 8).equals(hourRecord.substring(0, 8));
            if (differentHour) {
                addHeartRateRecordToList(resultList, HourRate, hourRecord);
                hourRecord = strRecordDateHour.substring(0, 10);
                Arrays.fill(HourRate, "-1");
            }

            // Hour h fills slots h*12 to h*12+11, each averaged from the matching ten-character
            // group after the header; e.g. hour 2 fills slots 24 to 35.
            int j = 0;
            for (int start = hour * 12; start < hour * 12 + 12; start++) {
                HourRate[start] = String.valueOf(calHeartRateAvg(rateRawData.substring(10 + j * 10, 10 + (j + 1) * 10)));
                j++;
            }

            // The last record flushes its own day, since no later record will trigger a day
            // change.
            if (i == date.length - 1) {
                addHeartRateRecordToList(resultList, HourRate, hourRecord);
            }
        }

        // Each row reads yyyy/MM/dd HH, a colon, then the values. Splitting on the colon gives the
        // stamp, of which only the date before the space is kept, and the 288 comma-separated
        // values. Rows go into the temp table, which is then copied into the main table and
        // emptied; every row gets the current time as its entry time.
        if (resultList.size() > 0) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            UserInfo userInfo = dbHelper.getLoginUserInfo();
            for (int i = 0; i < resultList.size(); i++) {
                Log.d(TAG, "saveRateRawDataAllInfo -> rateList[" + i + "] = " + resultList.get(i));
                String dateStr = sdf.format(new Date());
                String[] splitRecord = resultList.get(i).split(":");
                HeartRateRecord heartRateRecord = new HeartRateRecord(
                        userInfo.getUserId(),
                        splitRecord[0].split(" ")[0],
                        splitRecord[1],
                        0,
                        1,
                        dateStr
                );
                dbHelper.addOrUpdateHeartRateRecordTemp(heartRateRecord);
            }

            int countHeartRateRecordTemp = dbHelper.getHeartRateRecordTempCountByUserId(userInfo.getUserId());
            if(countHeartRateRecordTemp > 0) {
                dbHelper.copyHeartRateTempToHeartRateRecord(userInfo.getUserId(), true);
                dbHelper.deleteHeartRateRecordTemp(userInfo.getUserId());
            }
        }

        if (strLatestDateHour.length() > 0) {
            Log.d(TAG, "saveRateRawDataAllInfo -> Rate_sync_Final_Date =" + strLatestDateHour);
            pref.edit().putString(PREF_RATE_FINAL_TIME, strLatestDateHour).apply();
        }
        return 0;
    }

    /**
     * Builds one day row as yyyy/MM/dd HH, a colon, and all slot values joined by commas; timeStr
     * must be at least ten characters long.
     */
    private void addHeartRateRecordToList(ArrayList<String> resultList, String[] heartRateArray, String timeStr) {
        String calendarStr = String.format(Locale.US, "%s/%s/%s %s", timeStr.substring(0, 4), timeStr.substring(4, 6), timeStr.substring(6, 8), timeStr.substring(8, 10));
        StringBuilder rateStr = new StringBuilder();
        for (int k = 0; k < heartRateArray.length; k++) {
            rateStr.append(heartRateArray[k]);
            if (k != heartRateArray.length - 1) {
                rateStr.append(",");
            }
        }
        resultList.add(calendarStr + ":" + rateStr.toString());
    }

    /**
     * Averages a group of two-hex-digit readings and ignores values below 40 or above 200; e.g. 48
     * 50 FF 00 4C keeps 72, 80 and 76, which average to 76. A group with no valid reading returns
     * -1, the same marker as an empty slot.
     */
    private int calHeartRateAvg(String strRate) {
        int value = 0;
        int avg = 0;
        int countTarget = 0;
        for (int i = 0; i < strRate.length(); i = i + 2) {
            String rate = strRate.substring(i, i + 2);
            int num = Integer.valueOf(rate, 16);
            if (num < 40 || num > 200) {
                continue;
            }
            value = value + num;
            countTarget++;
        }
        if (countTarget > 0) {
            avg = (int) Math.round(value / (float) countTarget);
        }
        return avg == 0 ? -1 : avg;
    }

    /**
     * Uses the same request encoding and fallback as getRateHistory, but with the sleep key and
     * with sleep marked as pending.
     */
    private void getSleepHistory() {
        INT_RAW_DATA = SLEEP;
        String sleep_sync_Final_time = pref.getString(PREF_SLEEP_FINAL_TIME, null);

        String strNowHour = new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date());
        if(sleep_sync_Final_time != null && sleep_sync_Final_time.length() == 10 && Integer.parseInt(strNowHour) >= Integer.parseInt(sleep_sync_Final_time)) {
            int year7 = Integer.parseInt(sleep_sync_Final_time.substring(0, 4));
            int month7 = Integer.parseInt(sleep_sync_Final_time.substring(4, 6));
            int day7 = Integer.parseInt(sleep_sync_Final_time.substring(6, 8));
            String date = String.format(Locale.US, "%04x%02x%02x00", year7, month7, day7);
            Log.d(TAG, "getSleepHistory() finalTime not null, date: " + date);
            manager.getSleepHistory(date);
        }else {
            pref.edit().putString(PREF_SLEEP_FINAL_TIME, null).apply();
            String date = dayToHexStr(-7) + "00";
            Log.d(TAG, "getSleepHistory() finalTime is null, date: " + date);
            manager.getSleepHistory(date);
        }
    }

    /**
     * Validates and sorts sleep history the same way as saveSleepRawDataAllInfo's rate
     * counterpart, then writes one temporary row per completed hour, keyed by that hour's
     * timestamp in seconds. Returns -1 when the length is not divisible by 130, 1 for empty or
     * year-invalid data, and 0 otherwise; unlike the rate path it has no freshness or count check.
     */
    private int saveSleepRawDataAllInfo(String rawHex) {
        int dataLength = rawHex.length();
        if (dataLength == 0) {
            Log.d(TAG, "saveSleepRawDataAllInfo -> data length = 0");
            return 1;
        }

        if (dataLength % 130 != 0) {
            Log.d(TAG, "saveSleepRawDataAllInfo -> data length % 130 != 0");
            return -1;
        }

        ArrayList<String> rawDataAllList = new ArrayList<>();
        for (int i = 0; i < dataLength; i = i + 130) {
            String rawString = rawHex.substring(i, i + 130);
            String resDate = rawString.substring(0, 4);
            int resultDate = Integer.valueOf(resDate, 16);
            if (resultDate < 2000 || resultDate > 2200) {
                continue;
            }
            rawDataAllList.add(rawHex.substring(i, i + 130));
        }

        if (rawDataAllList.size() == 0) {
            Log.d(TAG, "saveSleepRawDataAllInfo -> valid data length = 0");
            return 1;
        }

        String[] date = new String[rawDataAllList.size()];
        for (int i = 0; i < rawDataAllList.size(); i++) {
            date[i] = rawDataAllList.get(i);
        }
        sortArrayByDate(date);

        Calendar calendar = Calendar.getInstance();
        Date finalSyncDate = null;
        String finalSync = pref.getString(PREF_SLEEP_FINAL_TIME, null);
        if (finalSync != null && finalSync.length() == 10) {
            calendar.set(Integer.parseInt(finalSync.substring(0, 4)),
                    Integer.parseInt(finalSync.substring(4, 6)) - 1,
                    Integer.parseInt(finalSync.substring(6, 8)),
                    Integer.parseInt(finalSync.substring(8, 10)),
                    0, 0);
            finalSyncDate = calendar.getTime();
        }

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateHourFormat = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        String nowHourStr = dateHourFormat.format(new Date());
        String latestDateStr = "";
        for (int i = 0; i < date.length; i++) {
            String rateRawData = date[i];
            Log.d(TAG, "saveSleepRawDataAllInfo -> Rate data =" + rateRawData);
            int year = Integer.valueOf(rateRawData.substring(0, 4), 16);
            int month = Integer.valueOf(rateRawData.substring(4, 6), 16);
            int day = Integer.valueOf(rateRawData.substring(6, 8), 16);
            int hour = Integer.parseInt(rateRawData.substring(8, 10), 16);
            // Records are stamped at minute 4, second 59 of their hour, so the stored last hour is
            // not before finalSyncDate and is processed again on the next sync.
            calendar.set(year, month - 1, day, hour, 4, 59);
            Date recordDate = calendar.getTime();
            String strRecordDateHour = String.format(Locale.US, "%04d%02d%02d%02d", year, month, day, hour);
            if(isDateHourOverNow(recordDate)){
                Log.d(TAG, String.format(Locale.US, "saveSleepRawDataAllInfo -> recordDate(%s) is over nowHourDate", recordDate));
                break;
            }
            if(finalSyncDate != null && !isDateHourOverNow(finalSyncDate) && recordDate.before(finalSyncDate)){
                Log.d(TAG, String.format("saveSleepRawDataAllInfo -> recordTime(%s) is before finalSync(%s)", strRecordDateHour, finalSync));
                continue;
            }

            // The current hour is not written because the band is still filling it, yet it still
            // becomes the latest hour, so the next request starts from that day.
            if(!nowHourStr.equals(strRecordDateHour)){
                long timestampSeven = calendar.getTimeInMillis() / 1000;
                StringBuilder calSleepStr = new StringBuilder();
                // Each of the twelve groups after the header shrinks to two characters, giving a
                // 24-character string per hour.
                for (int j = 10; j < rateRawData.length(); j = j + 10) {
                    calSleepStr.append(calSleepRawData(rateRawData.substring(j, j + 10)));
                }
                A5SleepRecord sleepRecord = new A5SleepRecord(dbHelper.getLoginUserInfo().getUserId(), String.valueOf(timestampSeven), calSleepStr.toString(), 0, 1);
                dbHelper.addOrUpdateA5SleepRecordTemp(sleepRecord);
            }
            latestDateStr = strRecordDateHour;
        }

        if (latestDateStr.length() > 0) {
            Log.d(TAG, "saveSleepRawDataAllInfo -> strLatestDate: " + latestDateStr);
            pref.edit().putString(PREF_SLEEP_FINAL_TIME, latestDateStr).apply();
        }
        return 0;
    }

    /**
     * Reduces one group of five two-character readings to a single value. FF entries are skipped,
     * FE entries are counted, and all others are summed as hex. With nothing summed, it returns FE
     * if any FE was seen and FF otherwise. Sums above FD are capped at FD, so a summed result
     * never equals FE or FF; e.g. 01 02 FF FE 03 gives 06. Matching is case-sensitive, so
     * lowercase fe or ff would be summed.
     */
    private String calSleepRawData(String SleepDate) {
        int value = 0;
        int count = 0;
        int countFE = 0;
        for (int i = 0; i < SleepDate.length(); i = i + 2) {
            String ble = SleepDate.substring(i, i + 2);
            if (ble.equals("FE")) {
                countFE++;
                continue;
            }
            if (ble.equals("FF")) {
                continue;
            }
            int num = Integer.valueOf(ble, 16);
            value = value + num;
            count++;
        }
        if (count == 0) {
            if (countFE > 0) {
                return "FE";
            } else {
                return "FF";
            }

        } else {
            if (value > 0xFD) {
                return "FD";
            } else {
                return String.format("%02x", value);
            }
        }
    }

    /**
     * Stores sleep start and end times from the manager's sleep summary; each entry holds the date
     * (yyyyMMdd), start minute, end minute and entry date, separated by commas. Minutes from 1080
     * (18:00) on belong to the previous evening: 1320 gives midnight minus 120 minutes, i.e. 22:00
     * the day before, while smaller values count forward from that midnight. Entries that end
     * after now, or whose date cannot be parsed, are skipped.
     */
    private void saveSleepRecordTime() {
        List<String> list = manager.getAllSleep();
        for (int i = 0; i < list.size(); i++) {
            String[] sleepArray = list.get(i).split(",");
            String strDate = sleepArray[0];
            long sleepStartMin = Integer.parseInt(sleepArray[1]);
            long sleepEndMin = Integer.parseInt(sleepArray[2]);
            String entryDate = sleepArray[3];

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date date = null;
            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                continue;
            }
            long beginValue = date.getTime() / 1000;

            long startSleepTimeLong;
            long endSleepTimeLong;
            if (sleepStartMin >= (long) 18 * 60) {
                startSleepTimeLong = beginValue - (long) (24 * 60 - sleepStartMin) * 60;
            } else {
                startSleepTimeLong = beginValue + sleepStartMin * 60;
            }
            if (sleepEndMin >= (long) 18 * 60) {
                endSleepTimeLong = beginValue - (long) (24 * 60 - sleepEndMin) * 60;
            } else {
                endSleepTimeLong = beginValue + sleepEndMin * 60;
            }

            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            String startSleepTime = sdf2.format(new Date(startSleepTimeLong * 1000));
            Date endDate = new Date(endSleepTimeLong * 1000);
            String endSleepTime = sdf2.format(endDate);

            Date nowHourDate = new Date();
            if(nowHourDate.before(endDate)){
                Log.d(TAG, String.format(Locale.US, "saveSleepRecordTime -> endDate(%s) is after nowHourDate", endDate));
                continue;
            }

            dbHelper.insertOrUpdateSleepResultRecordTime(dbHelper.getLoginUserInfo().getUserId(), startSleepTime, endSleepTime, 1, entryDate);
            Log.d(TAG, String.format(Locale.US, "saveSleepRecordTime -> start: %s, end: %s, recordDate: %s", startSleepTime, endSleepTime, entryDate));
        }
    }

    /**
     * Compares yyyyMMddHH as ten-digit ints, which sort correctly and stay below Integer.MAX_VALUE
     * for years before 2147; returns true only when the hour is strictly after the current hour.
     */
    private boolean isDateHourOverNow(Date recordDate){
        SimpleDateFormat dateHourFormat = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        String recordHourStr = dateHourFormat.format(recordDate);
        String nowHourStr = dateHourFormat.format(new Date());
        return Integer.parseInt(recordHourStr) > Integer.parseInt(nowHourStr);
    }

    /**
     * Bubble sort by header date and hour, oldest first; it swaps only when a record is strictly
     * later, so records with the same hour keep their order.
     */
    private void sortArrayByDate(String[] date) {
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < date.length - 1; i++) {
            for (int j = 0; j < date.length - 1 - i; j++) {
                calendar.set(Integer.valueOf(date[j].substring(0, 4), 16), Integer.valueOf(date[j].substring(4, 6), 16) - 1,
                        Integer.valueOf(date[j].substring(6, 8), 16), Integer.valueOf(date[j].substring(8, 10), 16), 0, 0);
                Date d1 = calendar.getTime();
                calendar.set(Integer.valueOf(date[j + 1].substring(0, 4), 16), Integer.valueOf(date[j + 1].substring(4, 6), 16) - 1,
                        Integer.valueOf(date[j + 1].substring(6, 8), 16), Integer.valueOf(date[j + 1].substring(8, 10), 16), 0, 0);
                Date d2 = calendar.getTime();
                if (d1.after(d2)) {
                    String temp = date[j];
                    date[j] = date[j + 1];
                    date[j + 1] = temp;
                }
            }
        }
    }

    /**
     * Sends the user's body data and band preferences, pausing 500 ms between groups of writes.
     * Any stored gender other than null, empty or 0 is sent as true. The first-run flag is cleared
     * even when the band was not connected and nothing was sent.
     */
    private void setBasicInfo(){
        UserInfo userInfo = dbHelper.getLoginUserInfo();
        int height = Math.round(Float.parseFloat(dbHelper.getUserHeight(userInfo.getUserId())));
        int weight = Math.round(Float.parseFloat(dbHelper.getUserWeight(userInfo.getUserId())));
        boolean sex = false;
        String strGender = dbHelper.getGenderInUserTable(userInfo.getUserId());
        if(!(strGender == null || strGender.equals("") || strGender.equals("0"))){
            strGender = "0";
        }else{
            strGender = "1";
        }
        if (strGender.equals("0")) {
            sex = true;
        }
        // Preference defaults: calls, SMS, do-not-disturb and app reminders are off; heart rate,
        // raise-to-wake and hour format are on. Any nonzero stored value counts as on.
        int callStatus = pref.getInt("CallFlag", 0);
        int smsStatus = pref.getInt("SMSFlag", 0);
        int rateStatus = pref.getInt("RateFlag", 1);
        int liftStatus = pref.getInt("RaiseWakeFlag", 1);
        int hourStatus = pref.getInt("HourSystemFlag", 1);
        int disturbStatus = pref.getInt("DoNotDisturbFlag", 0);
        int appReminderStatus = pref.getInt("AppReminderFlag", 0);

        String birthday = dbHelper.getBirthdayInUserTable(userInfo.getUserId());
        // The birthday is split on slashes and its first field is taken as the year; age is the
        // current year minus that year, ignoring month and day.
        String[] dateArray = birthday.split("/");
        String strYear = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
        int age = Integer.parseInt(strYear) - (Integer.parseInt(dateArray[0]));
        Log.d(TAG, "setBasicInfo -> Basic Info：height = " + height + ",weight = " + weight + ",gender = " + sex + ",age = " + age);

        if (manager.isConnect()) {
            boolean liftBoolean = false;
            if(liftStatus != 0){
                liftBoolean = true;
            }
            manager.sendAgeAndLen(height, weight, 15, 10 * 1000, liftBoolean, sex, age);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean callBoolean = false;
            if(callStatus != 0){
                callBoolean = true;
            }
            manager.sendCall(callBoolean);
            boolean smsBoolean = false;
            if(smsStatus != 0){
                smsBoolean = true;
            }
            manager.sendSms(smsBoolean);
            boolean rateBoolean = false;
            if(rateStatus != 0){
                rateBoolean = true;
            }
            manager.isOpenRate(rateBoolean);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean liftHourBoolean = false;
            if(hourStatus != 0){
                liftHourBoolean = true;
            }
            manager.setHourFormat(liftHourBoolean);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean liftDisturbBoolean = false;
            if(disturbStatus != 0){
                liftDisturbBoolean = true;
            }
            manager.setDisturb(liftDisturbBoolean);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean appReminderBoolean = false;
            if(appReminderStatus != 0){
                appReminderBoolean = true;
            }
            manager.setAppReminder(appReminderBoolean);

            setAlarm(manager);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setSedentary(manager);
        }
        pref.edit().putBoolean(PREF_IS_FIRST_SET_BASIC_INFO, false).apply();
    }

    /**
     * Sends all three alarm slots from the database; a slot that is not open is sent disabled with
     * fixed time fields. Vibration counts default to 5, and a 500 ms pause separates the slots.
     */
    private void setAlarm(GSH420Manager manager) {
        AlarmClockRecord alarmClock1 = dbHelper.getAlarmClockSetting(1);
        AlarmClockRecord alarmClock2 = dbHelper.getAlarmClockSetting(2);
        AlarmClockRecord alarmClock3 = dbHelper.getAlarmClockSetting(3);

        int vibrationTimes1 = pref.getInt("Vibration1", 5);
        int vibrationTimes2 = pref.getInt("Vibration2", 5);
        int vibrationTimes3 = pref.getInt("Vibration3", 5);

        if(alarmClock1.getClockIsOpen() == 1){
            manager.setAlarm(1, alarmClock1.getClockWeeks(), alarmClock1.getClockHour(), alarmClock1.getClockMinute(), true, vibrationTimes1);
        }else
            manager.setAlarm(1, "1", 1, 1, false, vibrationTimes1);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(alarmClock2.getClockIsOpen() == 1){
            manager.setAlarm(2, alarmClock2.getClockWeeks(), alarmClock2.getClockHour(), alarmClock2.getClockMinute(), true, vibrationTimes2);
        }else
            manager.setAlarm( 2, "1", 1, 1,  false, vibrationTimes2);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(alarmClock3.getClockIsOpen() == 1){
            manager.setAlarm(3, alarmClock3.getClockWeeks(), alarmClock3.getClockHour(), alarmClock3.getClockMinute(), true, vibrationTimes3);
        }else
            manager.setAlarm( 3, "1", 1,1, false, vibrationTimes3);

    }

    /**
     * Reads the sedentary reminder window, stored as HH:mm strings (default 08:00 to 16:00), and
     * the interval string (default 30), then sends them in one call.
     */
    private void setSedentary(GSH420Manager manager) {
        int sedentaryStatus = pref.getInt("SRFlag", 0);
        String strStart = pref.getString("SR_StartTime", "08:00");
        String strEnd = pref.getString("SR_EndTime", "16:00");
        String strInterval = pref.getString("SR_Interval", "30");
        int lunchStatus = pref.getInt("SR_LunchBreakFlag", 0);

        boolean isSedentaryOn = false, isLunchOn = false;
        if(sedentaryStatus != 0)
            isSedentaryOn = true;
        if(lunchStatus != 0)
            isLunchOn = true;
        int interval = Integer.parseInt(strInterval);
        String[] start = strStart.split(":");
        String[] end = strEnd.split(":");

        int startHour = Integer.parseInt(start[0]);
        int startMinute = Integer.parseInt(start[1]);
        int endHour = Integer.parseInt(end[0]);
        int endMinute = Integer.parseInt(end[1]);
        manager.setSedentaryRemind(isSedentaryOn, interval, startHour, startMinute, endHour, endMinute, isLunchOn);
    }

    /**
     * Returns today's date shifted by the given number of days as hex year, month and day, with no
     * hour; -7 gives the fallback start for history requests.
     */
    private String dayToHexStr(int day) {
        String dateStr;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, (day));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int datee = calendar.get(Calendar.DATE);
        dateStr = String.format(Locale.US, "%04x%02x%02x", year, month, datee);
        return dateStr;
    }

    /**
     * Starts the next round: announces a sync, switches all sync flags back on, then goes to the
     * language step or straight to steps. The direct branch skips first-run settings; the language
     * branch reaches them only while the first-run flag is still set.
     */
    private final Runnable runFiveMinutes = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction("WowGoHealth_BLE_GSH420_DATA_RECEIVE");
            intent.putExtra("Sync", "Sync");
            sendBroadcast(intent);
            manager.setStepsSync(true);
            manager.setSleepRawDataSync(true);
            manager.setHeartRateRawDataSync(true);

            if (manager.isSupportLanguageSetting()) {
                manager.setLanguageAccordingToLocale();
            } else {
                syncDataHandler.postDelayed(runSyncStep, 2000);
            }
        }
    };

    /**
     * Cancels every runnable posted to syncDataHandler; the reconnect loop on bleConnectHandler is
     * not touched and has to be cancelled separately.
     */
    private void removeAllSyncRunnable(){
        syncDataHandler.removeCallbacks(runBasicInfo);
        syncDataHandler.removeCallbacks(runSyncStep);
        syncDataHandler.removeCallbacks(runSyncRate);
        syncDataHandler.removeCallbacks(runRateHistory);
        syncDataHandler.removeCallbacks(runSyncSleep);
        syncDataHandler.removeCallbacks(runSleepHistory);
        syncDataHandler.removeCallbacks(runFiveMinutes);
    }
}
