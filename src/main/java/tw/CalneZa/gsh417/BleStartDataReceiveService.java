/*
 * Runs as a started Android service that registers one wearable with the BLE manager, receives its
 * pedometer, heart rate and sleep packets, and saves them to temporary database tables and shared
 * preferences. onCreate loads the logged-in user and listens for Bluetooth state changes.
 * onStartCommand either starts the manager's receive service with mReceiveDataCallback or, if the
 * device is already connected, just rebroadcasts its state. The callback pushes user settings
 * after a connection and restarts a one-second countdown on every packet, which broadcasts a sync
 * "start" and later a "timeout". Turning Bluetooth off, or having no user name, stops the service,
 * and onDestroy tears everything down.
 */
package tw.CalneZa.gsh417;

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
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.HourSystem;
import com.calrovia.ble.bean.constant.LengthUnit;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerTargetState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class BleStartDataReceiveService extends Service {
    private static final String TAG = BleStartDataReceiveService.class.getSimpleName();
    /**
     * Set only in onStartCommand with a non-null intent, so onDestroy and the Bluetooth receiver
     * check it for null before stopping the receive service.
     */
    private LsBleManager mLsBleManager;
    /**
     * Holds the device id from the last start intent as plain hex without separators; calls to the
     * manager that need a colon-separated address convert it with macAddressInsertColon each time.
     */
    private String macAddress;
    protected SharedPreferences sp;
    private DatabaseHelper dbHelper;
    /**
     * Loaded once in onCreate; its user name decides on every connection and packet whether the
     * service keeps running, and its id keys every stored record.
     */
    private UserInfo userinfo;
    /**
     * Kept as fields rather than locals so the update listener in setUserInfo can log the values
     * that were sent.
     */
    private String strHeight;
    private String strWeight;
    private String strAge;
    /**
     * The same id is passed to startForeground and to the cancel call that follows it.
     */
    private static final int NOTIFICATION_ID = 10;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = DatabaseProvider.getInstance(this).getDatabaseHelper();
        userinfo = dbHelper.getLoginUserInfo();

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // ACTION_STATE_CHANGED is a system broadcast, which still reaches a receiver registered as
        // not exported; it is registered on the application context, and onDestroy unregisters it
        // from that same context.
        IntentFilter bluetoothStateChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextCompat.registerReceiver(getApplicationContext(), onBluetoothStateChangedReceiver, bluetoothStateChangedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips manager setup and the notification entirely, so nothing is
        // registered for that start.
        if (intent!=null){
            mLsBleManager = LsBleManager.getInstance();

            if (mLsBleManager!=null){
                Log.d(TAG, "onStartCommand() mLsBleManager status = " + mLsBleManager.getLsBleManagerStatus());
                // Initialization happens only when the shared manager instance reports that it is
                // not yet initialized, so repeated starts reuse the same setup.
                if(!mLsBleManager.hasInitialized()){
                    mLsBleManager.initialize(getApplicationContext());
                    Log.d(TAG, "onStartCommand() mLsBleManager initialize");
                }

                // The extra is expected as twelve hex characters without colons, the form used for
                // broadcast id and device id below.
                macAddress = intent.getStringExtra("MacAddress");
                String firmwareVersion = intent.getStringExtra("FirmwareVersion");

                DeviceConnectState connectState = mLsBleManager.checkDeviceConnectState(macAddress);
                Log.d(TAG, "DeviceConnectState = " + connectState);

                // Only a device that is not yet connected is registered and gets the receive
                // service started; the connection result later arrives through
                // onDeviceConnectStateChange.
                if (!connectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                    // Apart from the address and firmware version taken from the intent, every
                    // field is a fixed value or an empty string.
                    LsDeviceInfo mDevInfo = new LsDeviceInfo();

                    mDevInfo.setProtocolType("");
                    mDevInfo.setMacAddress(macAddressInsertColon(macAddress));              // 格式 : XX:XX:XX:XX:XX:XX
                    mDevInfo.setBroadcastID(macAddress);                                    // 格式 : XXXXXXXXXXXX
                    mDevInfo.setDeviceName("GSH_HR");
                    mDevInfo.setDeviceId(macAddress);                                       // 格式 : XXXXXXXXXXXX
                    mDevInfo.setDeviceSn("");
                    mDevInfo.setFirmwareVersion(firmwareVersion);
                    mDevInfo.setHardwareVersion("");
                    mDevInfo.setManufactureName("GSH");
                    mDevInfo.setModelNumber("");
                    mDevInfo.setSoftwareVersion("");
                    mDevInfo.setSystemId("");
                    mDevInfo.setDeviceType("04");
                    mDevInfo.setPassword("");

                    List<LsDeviceInfo> mDevInfoList = new ArrayList<>();
                    mDevInfoList.add(mDevInfo);

                    // The device list is handed to the manager before the receive service starts
                    // with the callback that handles its packets.
                    mLsBleManager.setMeasureDevice(mDevInfoList);
                    boolean isStartDataReceiveService = mLsBleManager.startDataReceiveService(mReceiveDataCallback);
                    Log.d(TAG, "startDataReceiveService " + macAddress + " " + isStartDataReceiveService);
                }else{
                    // Already connected: nothing is restarted, and the same two broadcasts the
                    // callback sends on a state change are sent so listeners can refresh the
                    // device state.
                    Intent GSH417DataReceiveIntent = new Intent();
                    GSH417DataReceiveIntent.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
                    GSH417DataReceiveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    GSH417DataReceiveIntent.setPackage(getPackageName());
                    GSH417DataReceiveIntent.putExtra("Category", "state");
                    GSH417DataReceiveIntent.putExtra("macAddress", macAddress);
                    sendBroadcast(GSH417DataReceiveIntent);

                    Intent intentDeviceConnectState = new Intent();
                    intentDeviceConnectState.setAction("WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE");
                    intentDeviceConnectState.setPackage(getPackageName());
                    intentDeviceConnectState.putExtra("macAddress", macAddress);
                    intentDeviceConnectState.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(intentDeviceConnectState);
                }
            }

            // create Notification channel and show Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request code comes from the current day, hour and minute plus 417; for
                // example day 15 at 09:30 gives "150930", so 150930 + 417 = 151347.
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddHHmm", Locale.US);
                String dayTime = dateFormat.format(new Date());
                int requestCode = Integer.parseInt(dayTime) + 417;

                //native method to view app settings.
                Uri packageUri = Uri.parse("package:" + "tw.com.lanleto");
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                // FLAG_IMMUTABLE is required for pending intents on Android 12 and later;
                // FLAG_UPDATE_CURRENT refreshes an existing intent that has the same request code.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String channelId = "calneZaReceiver";
                String channelName = getString(R.string.smart_band_gsh417_notification_name);
                // IMPORTANCE_NONE makes notifications on this channel invisible to the user.
                int importance = NotificationManager.IMPORTANCE_NONE;

                NotificationChannel calneZaReceiverChannel = new NotificationChannel(channelId, channelName, importance);

                Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
                builder.setSmallIcon(R.drawable.notification)     //設定狀態列圖示
                        .setContentTitle(getString(R.string.smart_band_background_running_title) + " - " + getString(R.string.smart_band_gsh417_notification_name))
                        .setContentText(getString(R.string.smart_band_background_running_content))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false);

                NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mManager != null) {
                    mManager.createNotificationChannel(calneZaReceiverChannel);
                    // startForeground needs the channel to exist, so the channel is created first;
                    // cancel is then called on the same id immediately afterwards.
                    startForeground(NOTIFICATION_ID, builder.build());
                    mManager.cancel(NOTIFICATION_ID);
                }
            }
        }
        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
        // but without any guarantee that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers drive the service through start intents and read its
        // results from broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that an exception from a receiver that is no longer
        // registered does not abort the rest of the teardown.
        try {
            getApplicationContext().unregisterReceiver(onBluetoothStateChangedReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (mLsBleManager != null) {
            mLsBleManager.stopDataReceiveService();
        }
        // Removing the pending countdown keeps a "start" or "timeout" broadcast from firing after
        // the service is gone.
        countHandler.removeCallbacks(countRunnable);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Masks each value to its low byte and writes it as two uppercase hex digits; for example [1,
     * 255, 256] becomes "01FF00", and -1 becomes "FF". An empty list returns an empty string.
     */
    public String listToHex(List<Integer> list) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String hex = String.format("%02X", list.get(i) & 0xFF);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Splits a colon-free address into pairs joined by colons, for example "A1B2C3D4E5F6" becomes
     * "A1:B2:C3:D4:E5:F6"; input that already contains a colon is returned unchanged, an empty
     * string stays empty, and with an odd length the last character is dropped ("ABC" gives "AB").
     */
    private String macAddressInsertColon(String macAddress) {
        StringBuilder macBuilder = new StringBuilder();
        if (!macAddress.contains(":")){
            if (macAddress.length() > 0){
                for (int i = 0; i <= macAddress.length() - 2; i = i + 2) {
                    if (macBuilder.length() == 0)
                        macBuilder = new StringBuilder(macAddress.substring(i, i + 2));
                    else {
                        macBuilder.append(":");
                        macBuilder.append(macAddress.substring(i, i + 2));
                    }
                }
            }
        } else {
            macBuilder = new StringBuilder(macAddress);
        }
        return macBuilder.toString();
    }

    private final BroadcastReceiver onBluetoothStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to ERROR; only STATE_OFF is acted on, so turning-off,
            // turning-on and on states are ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                // Stops the countdown and resets its counter so no sync broadcast follows the loss
                // of Bluetooth.
                countHandler.removeCallbacks(countRunnable);
                measurementDataWaitCount = 0;
                Intent GSH417DataReceiveIntent = new Intent();
                GSH417DataReceiveIntent.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
                GSH417DataReceiveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                GSH417DataReceiveIntent.putExtra("Category", "state");
                GSH417DataReceiveIntent.putExtra("macAddress", macAddress);
                sendBroadcast(GSH417DataReceiveIntent);

                Intent deviceConnectStateIntent = new Intent();
                deviceConnectStateIntent.setAction("WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE");
                deviceConnectStateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                deviceConnectStateIntent.putExtra("macAddress", macAddress);
                sendBroadcast(deviceConnectStateIntent);

                // Stopping the receive service here, and again in onDestroy after stopSelf, is
                // guarded because the manager may never have been set.
                if (mLsBleManager != null) {
                    mLsBleManager.stopDataReceiveService();
                }
                stopSelf();
            }
        }
    };

    /**
     * Reads height, weight and birthday for the logged-in user and sends them to the device. It
     * requires stored height and weight to parse as floats and the computed age as an int,
     * otherwise parsing throws before anything is sent.
     */
    private void setUserInfo() {
        strHeight = dbHelper.getUserHeight(userinfo.getUserId());
        strWeight = dbHelper.getUserWeight(userinfo.getUserId());
        strAge = String.valueOf(CommonFunction.getAgeByBirthday(dbHelper.getBirthdayInUserTable(userinfo.getUserId())));

        final PedometerUserInfo info = new PedometerUserInfo();
        // The stored height is in centimetres and the device gets metres; for example 170 becomes
        // 1.7.
        info.setHeight(Float.parseFloat(strHeight) / 100.0f);
        info.setWeight(Float.parseFloat(strWeight));
        info.setAge(Integer.parseInt(strAge));
        // The stride is half the height in metres; for 170 cm that is 1.7 * 0.5 = 0.85.
        info.setStride(Float.parseFloat(strHeight) / 100.0f * 0.5f);
        info.setWeightUnit("Kg");
        info.setLengthUnit(LengthUnit.KILOMETER);
        info.setHourSystem(HourSystem.HOUR_24);
        info.setEnableHeartRateDetect(true);    // Enable|Disable HR detection
        info.setWeekTargetSteps(100000);
        info.setTargetState(PedometerTargetState.STEP);
        info.setMacAddress(macAddressInsertColon(macAddress));

        // Patch the personal info
        mLsBleManager.updatePedometerUserInfo(macAddressInsertColon(macAddress), info, new OnSettingListener() {
            @Override
            public void onSuccess(String s) {
                Log.i(TAG, "setPedometerUserInfo after startDataReceiveService onSuccess height=" + strHeight + " weight=" + strWeight + " age=" + strAge);
            }

            @Override
            public void onFailure(int i) {
                Log.i(TAG, "setPedometerUserInfo after startDataReceiveService onFailure height=" + strHeight + " weight=" + strWeight + " age=" + strAge);
            }
        });
    }

    /**
     * Created when the service is constructed, which happens on the main thread, so the countdown
     * runs on the main looper.
     */
    private final Handler countHandler = new Handler();
    /**
     * Number of one-second ticks since the last packet; reset to zero by every packet and when
     * Bluetooth turns off.
     */
    private int measurementDataWaitCount = 0;
    /**
     * Static, so one value is shared by every instance; it starts at 5, and each packet sets it to
     * a random value from 5 to 14.
     */
    private static int SYNC_TIMEOUT = 5;
    /**
     * 倒數計次
     */
    private final Runnable countRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick adds one. The first tick after a reset (count 1) broadcasts "start"; while
            // the count is at most SYNC_TIMEOUT the runnable reposts itself; the first tick above
            // it broadcasts "timeout" and stops. With SYNC_TIMEOUT 7, "start" goes out at 1 s and
            // "timeout" at 8 s, unless another packet arrives in between.
            measurementDataWaitCount++;
            Log.d(TAG, "countRunnable = " + measurementDataWaitCount);
            if (measurementDataWaitCount > SYNC_TIMEOUT){
                countHandler.removeCallbacks(countRunnable);

                Intent getSyncIntent = new Intent();
                getSyncIntent.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
                getSyncIntent.addCategory(Intent.CATEGORY_DEFAULT);
                getSyncIntent.putExtra("Category", "sync");
                getSyncIntent.putExtra("type", "timeout");
                sendBroadcast(getSyncIntent);
            }
            else {
                // The next tick is scheduled before the "start" check, so ticking continues until
                // the timeout branch is reached.
                countHandler.postDelayed(this, 1000);
                if (measurementDataWaitCount < 2) {
                    Intent getSyncIntent = new Intent();
                    getSyncIntent.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
                    getSyncIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    getSyncIntent.putExtra("Category", "sync");
                    getSyncIntent.putExtra("type", "start");
                    sendBroadcast(getSyncIntent);
                }
            }
        }
    };

    /**
     * 數據接收回調方法事件處理
     */
    final private ReceiveDataCallback mReceiveDataCallback = new ReceiveDataCallback() {
        @Override
        public void onDeviceConnectStateChange(DeviceConnectState state, String macAddress) {
            Log.d(TAG, "onDeviceConnectStateChange " + macAddress + " " + state);

            // Both broadcasts go out on every state change, including disconnects, so listeners
            // can refresh the device state.
            Intent intentConnectState = new Intent();
            intentConnectState.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
            intentConnectState.addCategory(Intent.CATEGORY_DEFAULT);
            intentConnectState.putExtra("Category", "state");
            intentConnectState.putExtra("macAddress", macAddress);
            sendBroadcast(intentConnectState);

            Intent intentDeviceConnectState = new Intent();
            intentDeviceConnectState.setAction("WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE");
            intentDeviceConnectState.addCategory(Intent.CATEGORY_DEFAULT);
            intentDeviceConnectState.putExtra("macAddress", macAddress);
            sendBroadcast(intentDeviceConnectState);

            // User settings are pushed only after a successful connection, and only for a user
            // with a non-empty name; otherwise the service stops itself.
            if (state.equals(DeviceConnectState.CONNECTED_SUCCESS)){
                if(userinfo.getUserName() != null && userinfo.getUserName().length() != 0) {
                    setUserInfo();
                } else {
                    stopSelf();
                }
            }
        }

        @Override
        public void onReceivePedometerMeasureData(Object data, PacketProfile mPacketProfile, String macAddress) {
            //重置計次
            countHandler.removeCallbacks(countRunnable);
            measurementDataWaitCount = 0;
            SYNC_TIMEOUT = new Random().nextInt(10) + 5;

            //開始計次
            countHandler.postDelayed(countRunnable, 1000);

            int userId;
            // stopSelf only asks for a stop, so the rest of this packet is skipped here and nothing
            // is stored.
            if(userinfo.getUserName() != null && userinfo.getUserName().length() != 0) {
                userId = userinfo.getUserId();
            } else {
                stopSelf();
                return;
            }
            // The formatter uses the device's current time zone, so every record below stores
            // local wall-clock time; the epoch values from the device are seconds and are
            // multiplied by 1000 for Date.
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = calendar.getTimeZone();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(tz);
            // A device-info packet is only logged; nothing is stored or broadcast for it.
            if (mPacketProfile == PacketProfile.PEDOMETER_DEVIE_INFO && data instanceof PedometerInfo) {
                PedometerInfo mPedometerInfo = (PedometerInfo) data;
                Log.d(TAG, "MacAddress = " + mPedometerInfo.getMacAddress());

            } else if (mPacketProfile == PacketProfile.DAILY_MEASUREMENT_DATA || mPacketProfile == PacketProfile.PER_HOUR_MEASUREMENT_DATA) {
                // Daily and hourly packets share this path: each entry becomes one hourly sport
                // record.
                List<PedometerData> pedometerDataList = (List<PedometerData>) data;
                for (PedometerData pedometer : pedometerDataList){
                    long epochTime = pedometer.getUtc();

                    // Entries with a zero timestamp carry no usable time and are skipped.
                    if (epochTime == 0){
                        continue;
                    }

                    // 轉換日期
                    if (isInThreeMonths(epochTime)){
                        String localTime = sdf.format(new Date(epochTime * 1000));
                        // The time is moved to the end of its hour; for example 14:23:05 becomes
                        // 14:59:59 on the same day, so records within one hour share a timestamp.
                        String localNewTime = localTime.split(":")[0] + ":59:59";
                        Log.d(TAG,"New STEP UTC:" + localTime + " to New Local Time:" + localNewTime + " steps = " + (pedometer.getWalkSteps() + pedometer.getRunSteps()));

                        // Walk and run steps are summed; entries with no steps produce no sport
                        // record.
                        if(pedometer.getWalkSteps() + pedometer.getRunSteps() > 0) {
                            SportRecord sportRecord = new SportRecord(userId,
                                    "420",
                                    getResources().getString(R.string.smart_band),
                                    null
                                    , (float) pedometer.getCalories()   //calories
                                    , pedometer.getExerciseTime()      //time
                                    , localNewTime   //gs_date_time
                                    ,String.valueOf(pedometer.getDistance())   //distance
                                    ,  pedometer.getWalkSteps() + pedometer.getRunSteps()  //steps
                                    ,"Y"
                                    ,null
                                    ,null
                                    ,null
                                    ,null
                                    ,null
                                    ,null
                                    ,null
                                    ,null
                                    ,null
                                    ,0
                                    ,1
                            );
                            dbHelper.addOrUpdateSportRecordTemp(sportRecord);
                        }

                        // Only entries dated today update the cached daily totals and trigger a
                        // steps broadcast.
                        if (CommonFunction.isToday(localTime.split(" ")[0])){
                            if(pedometer.getWalkSteps() + pedometer.getRunSteps() > 0) {
                                String lastTime = sp.getString("STEPS_DATE", "");
                                Log.d(TAG, "stepsDate = " + lastTime);

                                // The cached totals are replaced when no timestamp is stored yet
                                // or when CommonFunction.checkDates returns false for the new and
                                // stored times; the new timestamp is saved first.
                                if (lastTime.equals("") || !CommonFunction.checkDates(localTime, lastTime)) {
                                    sp.edit().putString("STEPS_DATE",localTime).apply();

                                    String strTodayStepsTemp = String.valueOf(pedometer.getWalkSteps() + pedometer.getRunSteps());
                                    if (!strTodayStepsTemp.equals("") && !strTodayStepsTemp.equals("0")) {
                                        sp.edit().putString("Steps_temp", strTodayStepsTemp).apply();
                                    } else {
                                        // The break leaves the loop, so the remaining entries of
                                        // this packet are not processed at all.
                                        break;
                                    }

                                    String strTodayExerciseTimeTemp = String.valueOf(pedometer.getExerciseTime());
                                    if (!strTodayExerciseTimeTemp.equals("")) {
                                        sp.edit().putString("ExerciseTime_temp", strTodayExerciseTimeTemp).apply();
                                    }

                                    String strTodayCaloriesTemp = String.valueOf((int) pedometer.getCalories());
                                    if (!strTodayCaloriesTemp.equals("")) {
                                        sp.edit().putString("Calories_temp", strTodayCaloriesTemp).apply();
                                    }

                                    String strTodayDistanceTemp = String.valueOf((pedometer.getDistance()));
                                    if (!strTodayDistanceTemp.equals("")) {
                                        sp.edit().putString("Distance_temp", strTodayDistanceTemp).apply();
                                    }

                                    // Carries the step total as a string; the other totals are
                                    // available only through the preferences written above.
                                    Intent intentStep = new Intent();
                                    intentStep.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
                                    intentStep.addCategory(Intent.CATEGORY_DEFAULT);
                                    intentStep.setPackage(getPackageName());
                                    intentStep.putExtra("Category", "steps");
                                    intentStep.putExtra("Steps", strTodayStepsTemp);
                                    sendBroadcast(intentStep);
                                }
                            }
                        }
                    }
                }
            } else if (mPacketProfile == PacketProfile.HEART_RATE_DATA && data instanceof PedometerHeartRateData) {
                PedometerHeartRateData heartRateDate = (PedometerHeartRateData) data;
                // The formatter and the calendar from packet arrival are passed along so heart
                // rate times use the same zone and the update time reflects when the packet was
                // handled.
                heartRateDataAccess(heartRateDate, sdf, calendar, userId, dbHelper);
            } else if (mPacketProfile == PacketProfile.SLEEP_DATA && data instanceof PedometerSleepData) {
                //delete record before a week ago
                Calendar tempCalendar = Calendar.getInstance();
                // Temporary sleep rows with timestamps older than seven days are deleted on every
                // sleep packet, before the new one is stored; the boundary is in seconds to match
                // the device timestamps.
                tempCalendar.add(Calendar.DATE, -7);
                long timeBoundary = tempCalendar.getTimeInMillis() / 1000;
                dbHelper.deleteA5SleepRecordTempBeforeTimestamp(timeBoundary);

                PedometerSleepData sleepInfo = (PedometerSleepData) data;
                Log.d(TAG, "sleepInfo = " + sleepInfo);

                // 轉換日期
                long epochTime = sleepInfo.getUtc();
                // A sleep packet with a zero timestamp is dropped, although the cleanup above has
                // already run.
                if (epochTime != 0) {
                    String localTime = sdf.format(new Date(epochTime * 1000));

                    Log.d(TAG, "SLEEP UTC:" + epochTime + " to Local Time:" + localTime);

                    if (isInThreeMonths(epochTime)) {

                        List<Integer> sleeps = sleepInfo.getSleeps();

                        // The sleep values are stored as one hex string, two digits per value, as
                        // built by listToHex.
                        String strSleepSource = listToHex(sleeps);

                        // The record is keyed by user and by the packet's start time as an
                        // epoch-seconds string.
                        A5SleepRecord a5SleepRecord = new A5SleepRecord(
                                userId,
                                String.valueOf(epochTime),
                                strSleepSource,
                                0,
                                1
                        );

                        dbHelper.addOrUpdateA5SleepRecordTemp(a5SleepRecord);
                    }
                }
            }
        }
    };

    /**
     * Turns one heart rate packet of five-minute readings into per-day strings of 288
     * comma-separated values (one per five-minute slot), saves the latest reading to preferences
     * and broadcasts it. Readings that run past midnight are written to a second record for the
     * next day. Records are stored only when the packet's start time is within the last 90 days.
     */
    public void heartRateDataAccess(PedometerHeartRateData heartRateDate, SimpleDateFormat sdf, Calendar calendar, int userId, DatabaseHelper dbHelper){
        Log.d(TAG, "heartRateDate = " + heartRateDate);
        long epochTime = heartRateDate.getUtc();
        int arrayRange;

        if (epochTime != 0){
            // 轉換日期
            String localTime = sdf.format(new Date(epochTime * 1000));

            Log.d(TAG, "HR UTC:" + epochTime + " to Local Time:" + localTime);
            String strTime = localTime.split(" ")[1];
            int hour = Integer.parseInt(strTime.split(":")[0]);
            int minute = Integer.parseInt(strTime.split(":")[1]);

            // Slot of the first reading in its day; for example 13:47 gives 13 * 12 + 47 / 5 = 156
            // + 9 = 165.
            arrayRange = hour * 12 + minute / 5;

            List<Integer> heartRates = heartRateDate.getHeartRates();
            Log.d(TAG, "BlePedoDataReceiving HR = " + heartRates.get(heartRates.size()-1));

            // The last reading's time is the start plus 300 seconds per earlier reading; five
            // readings from 13:47 end at 14:07, which becomes hr_time.
            long newEpochTime = epochTime + (heartRates.size() - 1) * 300L;
            String newLocalTime = sdf.format(new Date(newEpochTime * 1000));
            String strNewTime = newLocalTime.split(" ")[1];
            String hr_time = strNewTime.split(":")[0] + ":" + strNewTime.split(":")[1];
            String hr_value = String.valueOf(heartRates.get(heartRates.size() - 1));

            // A last reading of 0 or -1 is not cached or broadcast, but the day record below is
            // still built.
            if(!hr_value.equals("0") && !hr_value.equals("") && !hr_value.equals("-1")) {
                sp.edit().putString("HeartRate_temp", hr_value).apply();

                if(!hr_time.equals("")) {
                    sp.edit() .putString("HeartRateTime_temp", hr_time).apply();
                }
                Intent intentHR = new Intent();
                intentHR.setAction("WowGoHealth_BLE_GSH417_DATA_RECEIVE");
                intentHR.addCategory(Intent.CATEGORY_DEFAULT);
                intentHR.setPackage(getPackageName());
                intentHR.putExtra("Category", "heartRate");
                intentHR.putExtra("HeartRate", hr_value);
                intentHR.putExtra("HeartRateTime", hr_time);
                sendBroadcast(intentHR);
            }

            StringBuilder hrValueArrayBuilder = new StringBuilder();
            int listLength = heartRates.size();

            Log.d(TAG, "arrayIndex = " + arrayRange + " listLength = " + listLength );
            // Slots before arrayRange are filled with "0", the readings follow in order from index
            // 0, and slots after the last reading are filled with "0" until 288 values exist.
            for (int i = 0, j = 0; i < 24 * 12; i++) {
                if (i < arrayRange){
                    if (hrValueArrayBuilder.length() == 0)
                        hrValueArrayBuilder = new StringBuilder("0");
                    else {
                        hrValueArrayBuilder.append(",");
                        hrValueArrayBuilder.append("0");
                    }
                } else {
                    if (hrValueArrayBuilder.length() == 0)
                        hrValueArrayBuilder = new StringBuilder(String.valueOf(heartRates.get(j)));
                    else {
                        if (j < listLength) {
                            hrValueArrayBuilder.append(",");
                            hrValueArrayBuilder.append(heartRates.get(j));
                        }else {
                            hrValueArrayBuilder.append(",");
                            hrValueArrayBuilder.append("0");
                        }
                    }
                    j++;
                }
            }

            Log.d(TAG, "heartRateValueArray = " + hrValueArrayBuilder);

            if (isInThreeMonths(epochTime)) {
                // The update time is the calendar created when the packet arrived, not the reading
                // time.
                String updateTime = sdf.format(calendar.getTime());
                HeartRateRecord heartRateRecord = new HeartRateRecord(
                        userId,
                        localTime.split(" ")[0],
                        hrValueArrayBuilder.toString()
                        , 0
                        , 1
                        , updateTime);
                dbHelper.addOrUpdateHeartRateRecordTemp(heartRateRecord);
            }

            // values past midnight go into the next day's record
            int remainingLength = 24 * 12 - arrayRange;
            if (remainingLength < listLength){
                long remainingEpochTime = epochTime + remainingLength * 300L;
                String remainingLocalTime = sdf.format(new Date(remainingEpochTime * 1000));

                Log.d(TAG, "Next HR UTC:" + remainingEpochTime + " to Local Time:" + remainingLocalTime);

                StringBuilder remainingArrayBuilder = new StringBuilder();
                // From here listLength counts only the readings that spill over.
                listLength = listLength - remainingLength;

                // The next-day string starts at slot 0 with reading index remainingLength and is
                // padded with "0" to 288 values; its date comes from the time of the first spilled
                // reading.
                for (int i = 0, j = remainingLength; i < 24 * 12; i++) {
                    if (remainingArrayBuilder.length() == 0)
                        remainingArrayBuilder = new StringBuilder(String.valueOf(heartRates.get(j)));
                    else {
                        if (j - remainingLength < listLength) {
                            remainingArrayBuilder.append(",");
                            remainingArrayBuilder.append(heartRates.get(j));
                        }else {
                            remainingArrayBuilder.append(",");
                            remainingArrayBuilder.append("0");
                        }
                    }
                    j++;
                }

                Log.d(TAG, "Next heartRateValueArray = " + remainingArrayBuilder);
                // The 90-day check uses the packet's start time, so both day records are stored or
                // skipped together.
                if (isInThreeMonths(epochTime)) {
                    String updateTime = sdf.format(calendar.getTime());
                    HeartRateRecord heartRateRecord = new HeartRateRecord(
                            userId,
                            remainingLocalTime.split(" ")[0],
                            remainingArrayBuilder.toString()
                            , 0
                            , 1
                            , updateTime);
                    dbHelper.addOrUpdateHeartRateRecordTemp(heartRateRecord);
                }
            }
        }
    }

    /**
     * Compares seconds against a fixed 90 days (3 * 30 * 24 * 60 * 60 = 7,776,000 seconds);
     * timestamps in the future give a negative difference and also pass.
     */
    protected boolean isInThreeMonths(long timestamp) {
        long currentTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long monthInSec = 3 * 30 * 24 * 60 * 60;
        return currentTimestamp - timestamp <= monthInSec;
    }
}
