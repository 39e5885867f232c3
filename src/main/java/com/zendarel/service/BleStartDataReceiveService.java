/*
 * Runs as an Android service that, given a band's MAC address, has the BLE manager receive its
 * packets and saves pedometer, heart-rate and sleep data to temporary tables through
 * DatabaseHelper. onStartCommand registers the device and hands mReceiveDataCallback to the
 * manager. Each packet restarts an idle counter (countRunnable on countHandler), which broadcasts
 * a finish action once no packet has arrived for SYNC_TIMEOUT seconds. Today's latest step and
 * heart-rate values are also cached in SharedPreferences and broadcast to screens. A successful
 * connection sends the user's body data to the band, while Bluetooth turning off or onDestroy
 * stops receiving and the counter.
 */
package com.zendarel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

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

/**
 * Only started, never bound. Its state (logged-in user, MAC, counter) lives in instance fields
 * shared by the receiver, the data callback and the Handler runnable.
 */
public class BleStartDataReceiveService extends Service{

    private static final String TAG = BleStartDataReceiveService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 10;
    private DatabaseHelper dbHelper;
    protected SharedPreferences sp;
    /**
     * Starts at 5 and is replaced on every data packet with a value from 5 to 14. Because it is
     * static, the last value carries over to a later instance in the same process.
     */
    private static int SYNC_TIMEOUT = 5;
    private UserInfo userinfo;
    private LsBleManager mLsBleManager;
    private String macAddress;

    private String strHeight;
    private String strWeight;
    private String strAge;

    @Override
    public void onCreate() {
        super.onCreate();

        // The logged-in user is read once here. The callbacks use this same object later and do
        // not reload it.
        dbHelper = DatabaseProvider.getInstance(this).getDatabaseHelper();
        userinfo = dbHelper.getLoginUserInfo();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Registered here and unregistered in onDestroy, so it stays active for the whole life of
        // the service.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(onBluetoothStateChangedReceiver, filter);
    }

    /**
     * 藍芽資訊
     */
    private final BroadcastReceiver onBluetoothStateChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives ERROR. Every state other than STATE_OFF falls through the
            // switch and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // The counter is stopped and reset first, so no finish broadcast fires after
                    // Bluetooth is gone. The two broadcasts then let screens show the changed
                    // connection state.
                    countHandler.removeCallbacks(countRunnable);
                    measurementDataWaitCount = 0;
                    Intent intent2 = new Intent();
                    intent2.setAction("WowGoHealth_NewCalneZaRecord_BLE_DEVICE_CONNECT_STATE_CHANGE");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(intent2);

                    Intent intent3 = new Intent();
                    intent3.setAction("WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE");
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(intent3);

                    if (mLsBleManager != null) {
                        mLsBleManager.stopDataReceiveService();
                    }
                    // onDestroy repeats the counter and manager shutdown, so both run twice on
                    // this path. The calls are the same as the ones made here.
                    stopSelf();
                    break;
            }
        }
    };

    private final ReceiveDataCallback mReceiveDataCallback = new ReceiveDataCallback() {
        @Override
        public void onReceivePedometerMeasureData(Object object, PacketProfile packetProfile, String mac) {
            // Stays 0 unless the user check below passes. On the stopSelf path nothing gets
            // stored.
            int userid = 0;
            countHandler.removeCallbacks(countRunnable);
            measurementDataWaitCount = 0;
            // nextInt(10) returns 0 to 9, so the timeout is 5 to 14 seconds. For example, a value
            // of 7 means ticks 1 to 7 reschedule, and tick 8 sends the finish broadcast about 8
            // seconds after the last packet.
            SYNC_TIMEOUT = new Random().nextInt(10) + 5;
            countHandler.postDelayed(countRunnable,1000);

            // stopSelf does not return by itself, so the rest of this packet is skipped here and
            // nothing is stored.
            if (userinfo.getUserName() == null || userinfo.getUserName().length() == 0) {
                stopSelf();
                return;
            } else {
                userid = userinfo.getUserId();
            }

            Calendar calendar = Calendar.getInstance();
            TimeZone timeZone = calendar.getTimeZone();
            // Uses the device's default time zone. Later code splits this "yyyy/MM/dd HH:mm:ss"
            // text on spaces and colons, so the pattern must keep that shape.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(timeZone);

            // Device-info packets are only logged and nothing is stored.
            if (packetProfile == PacketProfile.PEDOMETER_DEVIE_INFO && object instanceof PedometerInfo) {
                PedometerInfo pedoInfo = (PedometerInfo) object;
                Log.d(TAG, "MacAddress = " + pedoInfo.getMacAddress());
            } else if(packetProfile == PacketProfile.DAILY_MEASUREMENT_DATA || packetProfile == PacketProfile.PER_HOUR_MEASUREMENT_DATA) {
                //取得計步資料
                List<PedometerData> pedometerDataList = (List<PedometerData>) object;
                // The list cast is unchecked. Every entry is handled on its own, so one packet can
                // hold several hours or days.
                for(PedometerData pedometerData : pedometerDataList) {
                    long utc = pedometerData.getUtc();
                    // The utc value is in epoch seconds, hence the ×1000 below. Entries with zero
                    // utc or more than 90 days old are skipped completely.
                    if (utc != 0 && isInThreeMonths(utc)) {
                        String date = simpleDateFormat.format(new java.util.Date(utc * 1000));
                        // Splitting on ":" keeps "yyyy/MM/dd HH". The record is then keyed to the
                        // last second of that hour, so a reading at 14:23:05 becomes 14:59:59 of
                        // the same day.
                        String changeHour = (date.split(":")[0] + ":59:59");
                        Log.d(TAG, "New STEP UTC:" + date + " to New Local Time:" + changeHour + " steps = " + (pedometerData.getWalkSteps() + pedometerData.getRunSteps()));

                        // Only hours with at least one walk or run step create a SportRecord.
                        if ((pedometerData.getWalkSteps() + pedometerData.getRunSteps()) > 0) {
                            SportRecord sportRecord = new SportRecord(userid, "420", getResources().getString(R.string.smart_band), null, (float) pedometerData.getCalories(), pedometerData.getExerciseTime(), changeHour, String.valueOf(pedometerData.getDistance()), pedometerData.getWalkSteps() + pedometerData.getRunSteps(), "Y", null, null, null, null, null, null,null,null,null, 0, 1);
                            dbHelper.addOrUpdateSportRecordTemp(sportRecord);
                        }

                        // Apart from the database write, entries dated today refresh the cached
                        // summary for the home screen.
                        if (CommonFunction.isToday(date.split(" ")[0]) && (pedometerData.getWalkSteps() + pedometerData.getRunSteps()) > 0) {
                            String Steps_date = sp.getString("STEPS_DATE", "");
                            Log.d(TAG, "stepsDate = " + Steps_date);
                            // An empty STEPS_DATE means nothing is cached yet. The first entry for
                            // today is then saved as is.
                            if (Steps_date.equals("")) {
                                // The full timestamp is stored, not just the day. Later checkDates
                                // calls therefore compare against the time of the entry last
                                // cached.
                                sp.edit().putString("STEPS_DATE", date).apply();

                                String strSteps_temp = String.valueOf(pedometerData.getWalkSteps() + pedometerData.getRunSteps());
                                if (!strSteps_temp.equals("") && !strSteps_temp.equals("0")) {
                                    sp.edit().putString("Steps_temp", strSteps_temp).apply();

                                    String strExerciseTime_temp = String.valueOf(pedometerData.getExerciseTime());
                                    if (!strExerciseTime_temp.equals("")) {
                                        sp.edit().putString("ExerciseTime_temp", strExerciseTime_temp).apply();
                                    }

                                    String strCalories_temp = String.valueOf((int) pedometerData.getCalories());
                                    if (!strCalories_temp.equals("")) {
                                        sp.edit().putString("Calories_temp", strCalories_temp).apply();
                                    }

                                    String strDistance_temp = String.valueOf(pedometerData.getDistance());
                                    if (!strDistance_temp.equals("")) {
                                        sp.edit().putString("Distance_temp", strDistance_temp).apply();
                                    }

                                    Intent intent3 = new Intent();
                                    intent3.setAction("WowGoHealth_BLE_PEDO_DATA_RECEIVED");
                                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent3.putExtra("Steps", strSteps_temp);
                                    // The broadcast is limited to this app's package. The
                                    // connection-state broadcasts in this file set no package.
                                    intent3.setPackage(getPackageName());
                                    sendBroadcast(intent3);
                                }
                            } else {
                                // When CommonFunction.checkDates returns true for this entry's
                                // time against the stored one, the cache stays as it is. Otherwise
                                // this entry replaces the cached date and values, the same way the
                                // first-time branch does.
                                if (CommonFunction.checkDates(date, Steps_date)) {


                                } else {
                                    sp.edit().putString("STEPS_DATE", date).apply();

                                    String strSteps_temp = String.valueOf(pedometerData.getWalkSteps() + pedometerData.getRunSteps());
                                    if (!strSteps_temp.equals("") && !strSteps_temp.equals("0")) {
                                        sp.edit().putString("Steps_temp", strSteps_temp).apply();

                                        String strExerciseTime_temp = String.valueOf(pedometerData.getExerciseTime());
                                        if (!strExerciseTime_temp.equals("")) {
                                            sp.edit().putString("ExerciseTime_temp", strExerciseTime_temp).apply();
                                        }

                                        String strCalories_temp = String.valueOf((int) pedometerData.getCalories());
                                        if (!strCalories_temp.equals("")) {
                                            sp.edit().putString("Calories_temp", strCalories_temp).apply();
                                        }

                                        String strDistance_temp = String.valueOf(pedometerData.getDistance());
                                        if (!strDistance_temp.equals("")) {
                                            sp.edit().putString("Distance_temp", strDistance_temp).apply();
                                        }

                                        Intent intent3 = new Intent();
                                        intent3.setAction("WowGoHealth_BLE_PEDO_DATA_RECEIVED");
                                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent3.putExtra("Steps", strSteps_temp);
                                        intent3.setPackage(getPackageName());
                                        sendBroadcast(intent3);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(packetProfile == PacketProfile.HEART_RATE_DATA && object instanceof PedometerHeartRateData) {
                PedometerHeartRateData pedometerHeartRateData = (PedometerHeartRateData)object;

                // The formatter and the calendar created when this packet arrived are passed on.
                // The calendar's time becomes the record's save time.
                heartRateDataAccess(pedometerHeartRateData, simpleDateFormat, calendar, userid, dbHelper);

            } else if(packetProfile == PacketProfile.SLEEP_DATA && object instanceof PedometerSleepData) {
                // Sleep temp rows are pruned against the epoch second from seven days ago. This
                // runs on every sleep packet, even one whose utc is zero.
                Calendar TDcal = Calendar.getInstance();
                TDcal.add(Calendar.DATE, -7);
                long seconds = (TDcal.getTimeInMillis() / 1000);
                dbHelper.deleteA5SleepRecordTempBeforeTimestamp(seconds);

                PedometerSleepData pedometerSleepData = (PedometerSleepData)object;
                Log.d(TAG, "sleepInfo = " + pedometerSleepData);
                long TimeStamp = pedometerSleepData.getUtc();
                if ( TimeStamp != 0) {
                    String SensorTime = simpleDateFormat.format(new java.util.Date(TimeStamp * 1000));
                    Log.d(TAG, "SLEEP UTC:" + TimeStamp + " to Local Time:" + SensorTime);
                    if (isInThreeMonths(TimeStamp)) {

                        // Each sleep value is packed into two hex digits. The record is keyed by
                        // the packet's utc as a string.
                        String sleepData = listToHex(pedometerSleepData.getSleeps());
                        A5SleepRecord a5SleepRecordTemp = new A5SleepRecord(userid, String.valueOf(TimeStamp), sleepData, 0, 1);
                        dbHelper.addOrUpdateA5SleepRecordTemp(a5SleepRecordTemp);
                    }
                }
            }
        }

        @Override
        public void onDeviceConnectStateChange(DeviceConnectState deviceConnectState, String s) {
            Log.d(TAG, "onDeviceConnectStateChange " + s + " " + deviceConnectState);
            Intent intent = new Intent();
            intent.setAction("WowGoHealth_NewCalneZaRecord_BLE_DEVICE_CONNECT_STATE_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);

            Intent intent2 = new Intent();
            intent2.setAction("WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent2);

            if (deviceConnectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                // With no logged-in user name, the service stops instead of sending a profile.
                if (userinfo.getUserName() == null || userinfo.getUserName().length() == 0) {
                    stopSelf();
                } else {
                    setUserInfo();
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips everything, including the foreground setup, and only the return
        // value takes effect.
        if(intent != null) {


            mLsBleManager = LsBleManager.getInstance();
            if (mLsBleManager != null) {
                Log.d(TAG, "onStartCommand() mLsBleManager status = " + mLsBleManager.getLsBleManagerStatus());
                // The manager is initialised once per process. Later starts reuse it.
                if (mLsBleManager.hasInitialized() == false) {
                    mLsBleManager.initialize(getApplicationContext());
                    Log.d(TAG, "onStartCommand() mLsBleManager initialize");
                }
                // The extra may come with or without colons. The colon form goes into the device's
                // MAC field, and the raw form is used as the broadcast and device id.
                macAddress = intent.getStringExtra("MacAddress");
                String FirmwareVersion = intent.getStringExtra("FirmwareVersion");
                DeviceConnectState deviceConnectState = mLsBleManager.checkDeviceConnectState(macAddress);// 返回連接狀態
                Log.d(TAG, "DeviceConnectState = " + deviceConnectState);
                // The device list is replaced and receiving started only when not already
                // connected. Otherwise only the state broadcasts are sent, and the running session
                // and counter are left alone.
                if (!deviceConnectState.equals(DeviceConnectState.CONNECTED_SUCCESS)) {
                    LsDeviceInfo lsDeviceInfo = new LsDeviceInfo();
                    lsDeviceInfo.setProtocolType("");
                    lsDeviceInfo.setMacAddress(macAddressInsertColon(macAddress));
                    lsDeviceInfo.setBroadcastID(macAddress);
                    lsDeviceInfo.setDeviceName("GSH_HR");
                    lsDeviceInfo.setDeviceId(macAddress);
                    lsDeviceInfo.setDeviceSn("");
                    lsDeviceInfo.setFirmwareVersion(FirmwareVersion);
                    lsDeviceInfo.setHardwareVersion("");
                    lsDeviceInfo.setManufactureName("GSH");
                    lsDeviceInfo.setModelNumber("");
                    lsDeviceInfo.setSoftwareVersion("");
                    lsDeviceInfo.setSystemId("");
                    lsDeviceInfo.setDeviceType("04");
                    lsDeviceInfo.setPassword("");
                    List<LsDeviceInfo> deviceList = new ArrayList<>();
                    deviceList.add(lsDeviceInfo);
                    mLsBleManager.setMeasureDevice(deviceList);
                    // The result is only logged. A false return does not stop the service.
                    boolean flag = mLsBleManager.startDataReceiveService(mReceiveDataCallback);
                    Log.d(TAG, "startDataReceiveService " + macAddress + " " + flag);
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction("WowGoHealth_NewCalneZaRecord_BLE_DEVICE_CONNECT_STATE_CHANGE");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(intent2);

                    Intent intent3 = new Intent();
                    intent3.setAction("WowGoHealth_SportSet_BLE_DEVICE_CONNECT_STATE_CHANGE");
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(intent3);
                }
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);// 創建通知
            // The channel must exist before startForeground uses its id. Below Android O, no
            // channel is created and startForeground is not called.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "calneZaReceiver",
                        getResources().getString(R.string.smart_band_notification_name),
                        NotificationManager.IMPORTANCE_NONE);

                Notification.Builder builder = new Notification.Builder(
                        getApplicationContext(),
                        "calneZaReceiver");

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                    startForeground(NOTIFICATION_ID, builder.build());
                    // The notification is cancelled with the same id right after the service
                    // enters the foreground.
                    notificationManager.cancel(NOTIFICATION_ID);

                }
            }
        }


        // 0 is the value of START_STICKY_COMPATIBILITY.
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch keeps the rest of the teardown running.
            unregisterReceiver(onBluetoothStateChangedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        countHandler.removeCallbacks(countRunnable);
        if (mLsBleManager != null) {
            mLsBleManager.stopDataReceiveService();
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Reset to 0 by every data packet and by Bluetooth turning off. It is only read and
     * incremented on countHandler's thread.
     */
    private int measurementDataWaitCount = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service. For a
     * service, that is the main thread, so countRunnable and the packet callbacks' resets do not
     * run at the same time there.
     */
    private final Handler countHandler = new Handler();
    private final Runnable countRunnable = new Runnable() {
        @Override
        public void run() {
            measurementDataWaitCount++;
            Log.d(TAG, "countRunnable = " + measurementDataWaitCount);
            // It stops without rescheduling. A new packet starts it again.
            if (measurementDataWaitCount > SYNC_TIMEOUT) {
                countHandler.removeCallbacks(countRunnable);

                Intent intent = new Intent();
                intent.setAction("WowGoHealth_BLE_START_DATA_RECEIVE_SERVICE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(intent);

            } else {
                countHandler.postDelayed(countRunnable, 1000);
                // Only the first tick after each reset (count 1) announces that receiving is in
                // progress, so screens get one notice per burst and not one per second.
                if (measurementDataWaitCount < 2) {
                    Intent intent = new Intent();
                    intent.setAction("WowGoHealth_BLE_DATA_RECEIVING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(intent);
                }
            }
        }
    };

    /**
     * Each value is masked to its low 8 bits and written as two uppercase hex digits. For example,
     * [3, 255, 256] gives "03FF00", and an empty list gives "".
     */
    public String listToHex(List<Integer> pedometerDataList) {
        StringBuilder valuesStringBuilder = new StringBuilder();

        for (int i = 0; i < pedometerDataList.size(); i++) {
            valuesStringBuilder.append(String.format("%02X", pedometerDataList.get(i)&0xFF));
        }

        return valuesStringBuilder.toString();
    }

    /**
     * Input that already has a colon is returned unchanged. Otherwise the characters are joined in
     * pairs with colons: "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". A trailing odd character is
     * dropped ("ABC" gives "AB"), and an empty string gives "".
     */
    private String macAddressInsertColon(String macAddress) {
        StringBuilder macAddressStringBuilder = new StringBuilder();

        if (macAddress.contains(":")) {
            macAddressStringBuilder = new StringBuilder(macAddress);
        } else {
            if (macAddress.length() > 0) {
                for (int i = 0; i <= macAddress.length() - 2; i = i + 2) {
                    if (macAddressStringBuilder.length() == 0) {
                        macAddressStringBuilder = new StringBuilder(macAddress.substring(i, i + 2));
                    } else {
                        macAddressStringBuilder.append(":");
                        macAddressStringBuilder.append(macAddress.substring(i, i + 2));
                    }
                }
            }
        }

        return macAddressStringBuilder.toString();
    }

    /**
     * Height is divided by 100, and the stride is half of that. A height of "170" therefore sends
     * 1.7 and a stride of 0.85. Non-numeric height, weight or age strings make the parse calls
     * throw from inside the connect callback.
     */
    private void setUserInfo() {
        {
            strHeight = dbHelper.getUserHeight(userinfo.getUserId());

            strWeight = dbHelper.getUserWeight(userinfo.getUserId());

            strAge = String.valueOf(CommonFunction.getAgeByBirthday(dbHelper.getBirthdayInUserTable(userinfo.getUserId())));

            PedometerUserInfo user = new PedometerUserInfo();
            user.setHeight(Float.parseFloat(strHeight)/100);
            user.setWeight(Float.parseFloat(strWeight));
            user.setAge(Integer.parseInt(strAge));
            user.setStride(Float.parseFloat(strHeight)/100* 0.5f);
            user.setWeightUnit("Kg");// 体重单位，kg 或者 lb
            user.setLengthUnit(LengthUnit.KILOMETER);// length unit ,mile or kilometer
            user.setHourSystem(HourSystem.HOUR_24);// 12或者24小时
            user.setEnableHeartRateDetect(true);//开启或者关闭心率
            user.setWeekTargetSteps(100000);// 设置目标运动量
            user.setTargetState(PedometerTargetState.STEP);
            user.setMacAddress(macAddressInsertColon(macAddress));
            // The listener only logs. A failed update is not retried and does not affect data
            // receiving.
            mLsBleManager.updatePedometerUserInfo(macAddressInsertColon(macAddress), user,
                    new OnSettingListener() {
                        @Override
                        public void onSuccess(String mac) {
                            Log.i(TAG, "setPedometerUserInfo after startDataReceiveService onSuccess height=" + strHeight + " weight=" + strWeight + " age=" + strAge);
                        }

                        @Override
                        public void onFailure(int code) {
                            Log.i(TAG, "setPedometerUserInfo after startDataReceiveService onFailure height=" + strHeight + " weight=" + strWeight + " age=" + strAge);
                        }
                    });
        }
    }

    public void heartRateDataAccess(PedometerHeartRateData pedometerHeartRateData, SimpleDateFormat simpleDateFormat, Calendar calendar, int userid, DatabaseHelper dbHelper){
        Log.d(TAG, "heartRateDate = " + pedometerHeartRateData);
        long TimeStamp = pedometerHeartRateData.getUtc();
        if(TimeStamp != 0) {
            String SensorTime = simpleDateFormat.format(new java.util.Date(TimeStamp * 1000));
            Log.d(TAG, "HR UTC:" + TimeStamp + " to Local Time:" + SensorTime);

            // 每5分鐘一筆，一天共288筆
            String time = SensorTime.split(" ")[1];
            String[] hour_minute = time.split(":");
            // Gives the start slot within the day. For 14:23, that is 14×12 + 23/5 = 168 + 4 =
            // slot 172.
            int arrayIndex = (Integer.parseInt(hour_minute[0])*12 + Integer.parseInt(hour_minute[1])/5);

            List<Integer> heartRateList = pedometerHeartRateData.getHeartRates();
            Log.d(TAG, "BlePedoDataReceiving HR = " + heartRateList.get(heartRateList.size()-1));

            // The last reading sits (n−1)×300 seconds after the start. Starting at 14:23 with 4
            // readings gives 14:38, which is cached as "HH:mm".
            String SensorTime_new = simpleDateFormat.format(new java.util.Date((TimeStamp+(heartRateList.size()-1)*300) * 1000));
            String HeartRateTime_temp = (SensorTime_new.split(" ")[1].split(":")[0] + ":" + SensorTime_new.split(" ")[1].split(":")[1]);
            String HeartRate = String.valueOf(heartRateList.get(heartRateList.size() - 1));
            // Only a latest value that is not 0 or -1 updates the cache and the broadcast. The day
            // array below is built either way.
            if(!HeartRate.equals("0") && !HeartRate.equals("") && !HeartRate.equals("-1")) {
                sp.edit().putString("HeartRate_temp", HeartRate).apply();
                if(!HeartRateTime_temp.equals("")) {
                    sp.edit().putString("HeartRateTime_temp", HeartRateTime_temp).apply();
                }

                Intent intent3 = new Intent();
                intent3.setAction("WowGoHealth_BLE_PEDO_DATA_RECEIVED");
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                intent3.putExtra("HeartRate", HeartRate);
                intent3.putExtra("HeartRateTime", HeartRateTime_temp);
                sendBroadcast(intent3);
            }
            StringBuilder stringBuilder = new StringBuilder();
            int listLength = heartRateList.size();
            Log.d(TAG, "arrayIndex = " + arrayIndex + " listLength = " + listLength);
            // Builds exactly 288 comma-separated slots. Slots before arrayIndex are "0", then
            // readings follow in order, and "0" fills in once the list runs out. With arrayIndex
            // 172 and 4 readings, slots 0–171 are "0", 172–175 hold the readings and 176–287 are
            // "0". Readings beyond slot 287 are left for the next-day block.
            for(int i = 0 , j = 0; i < 288; i++) {
                if(i < arrayIndex ) {
                    if(stringBuilder.length() == 0) {
                        stringBuilder = new StringBuilder("0");
                    } else {
                        stringBuilder.append(",");
                        stringBuilder.append("0");
                    }
                } else {
                    if(stringBuilder.length() == 0) {
                        // When arrayIndex is 0, the first slot reads the list directly, without
                        // the length check used for later slots.
                        stringBuilder = new StringBuilder(String.valueOf(heartRateList.get(j)));
                    } else {
                        if(j < listLength) {
                            stringBuilder.append(",");
                            stringBuilder.append(heartRateList.get(j));
                        } else {
                            stringBuilder.append(",");
                            stringBuilder.append("0");
                        }
                    }
                    j++;
                }
            }

            Log.d(TAG, "heartRateValueArray = " + stringBuilder);

            // The record is keyed by the start day, the "yyyy/MM/dd" part of SensorTime. It also
            // carries the packet's arrival time.
            if (isInThreeMonths(TimeStamp)) {
                String currentTime = simpleDateFormat.format(calendar.getTime());
                HeartRateRecord hrr = new HeartRateRecord(
                        userid,
                        SensorTime.split(" ")[0],
                        stringBuilder.toString(),
                        0,
                        1,
                        currentTime);
                dbHelper.addOrUpdateHeartRateRecordTemp(hrr);
            }
            // fillLength is the number of slots left in the start day. With arrayIndex 286 and 5
            // readings, fillLength is 2 < 5: readings 0–1 fill slots 286–287, and readings 2–4
            // start the next day.
            int fillLength = 288 - arrayIndex;
            if(fillLength < listLength) {
                // Adds fillLength×300 seconds to land in the next calendar day, so the day part of
                // NextSensorTime keys the second record.
                long neTimeStamp = TimeStamp + fillLength * 300;
                String NextSensorTime = simpleDateFormat.format(new java.util.Date(neTimeStamp * 1000));
                Log.d(TAG, "Next HR UTC:" + neTimeStamp + " to Local Time:" + NextSensorTime);
                StringBuilder nextStringBuilder = new StringBuilder();
                // Now holds only the count of readings that spill over. In the example above, 5 −
                // 2 = 3, so next-day slots 0–2 get readings 2–4 and the rest are "0".
                listLength -= fillLength;
                for(int i = 0, j = fillLength; i < 288; i++) {
                    if(nextStringBuilder.length() == 0) {
                        // The first next-day slot is taken without a bounds check. This branch
                        // only runs when at least one reading spills over.
                        nextStringBuilder = new StringBuilder(String.valueOf(heartRateList.get(j)));
                    } else {
                        if(j - fillLength < listLength) {
                            nextStringBuilder.append(",");
                            nextStringBuilder.append(heartRateList.get(j));
                        } else {
                            nextStringBuilder.append(",");
                            nextStringBuilder.append("0");
                        }
                    }
                    j++;
                }

                Log.d(TAG, "Next heartRateValueArray = " + nextStringBuilder);

                // The age check uses the packet's start time, not neTimeStamp. Both records are
                // therefore kept or dropped together.
                if (isInThreeMonths(TimeStamp)) {
                    String currentTime = simpleDateFormat.format(calendar.getTime());
                    HeartRateRecord hrr = new HeartRateRecord(
                            userid,
                            NextSensorTime.split(" ")[0],
                            nextStringBuilder.toString(),
                            0,
                            1,
                            currentTime);
                    dbHelper.addOrUpdateHeartRateRecordTemp(hrr);
                }

            }
        }
    }

    /**
     * The window is 90 × 86400 = 7,776,000 seconds. Timestamps in the future give a negative
     * difference and pass, and a reading exactly 90 days old still counts as inside.
     */
    protected boolean isInThreeMonths(long stepUtcSecond) {
        long nowUtcSecond = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long Days90 = 90 * 24 * 3600;
        return nowUtcSecond - stepUtcSecond <= Days90;
    }
}
