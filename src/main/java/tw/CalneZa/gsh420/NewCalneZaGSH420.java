/*
 * Runs the wristband screen, with sport, sleep and heart-rate pages, and drives a Bluetooth
 * data-receive service whose broadcasts update those pages. onCreate registers the broadcast
 * receiver, loads the stored wristband and the GSH420Manager singleton, then either downloads
 * server data (online) or calls connectFromLocalDB (offline). A connect attempt runs
 * connectFromLocalDB → requestPermission → onPermissionResult → startBleDataReceiveService →
 * runGSH420RService, which runs 3 s later and calls startConnect on the bound service. onResume
 * starts and binds the service and onPause unbinds it. The pages read the manager's connect and
 * sync flags, the database and the "GSH420_SET" preferences, while two handlers drive the delayed
 * connect and the per-second sync counter.
 */
package tw.CalneZa.gsh420;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.GetDateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.CalneZa.CalneZaBaseActivity;
import tw.CalneZa.CalneZaModel;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;
import tw.com.lanleto.R;

/**
 * GSH420 CalneZa Activity
 */
public class NewCalneZaGSH420 extends CalneZaBaseActivity {

    private final static String TAG = "NewSmartBandGSH420";
    /**
     * Broadcast action for this screen's receiver; registerReceivers filters on it with the
     * default category and registers it as not exported, so broadcasts from other apps are not
     * delivered.
     */
    public static final String bleGSH420DataReceive = "WowGoHealth_BLE_GSH420_DATA_RECEIVE";
    /**
     * Singleton from GSH420Manager.getInstance, set in onCreate and set again when a
     * "GSH420R_init" broadcast arrives; the page setters read its connect and sync flags and skip
     * those checks while it is null.
     */
    public GSH420Manager manager;

    /**
     * The wristband the screen works with. It is loaded in onCreate, replaced in
     * connectFromLocalDB and set to null by clearDevice(true, ...); the Bluetooth-enable and
     * DISCONNECT handlers check it before reconnecting.
     */
    private DeviceInfo pairedDevice = null;
    private PermissionRequestHelper permissionRequestHelper;

    /**
     * True while a background sleep analysis started by sleepAnalysis is running; it is reset on
     * the UI thread when the analysis callback fires, so only one analysis runs at a time.
     */
    private boolean inAnalyzeFlagGSH420 = false;

    //bleSyncCount
    private final Handler bleSyncCountHandler = new Handler();
    /**
     * Ticks counted by bleSyncCountRunnable during a step sync; every place that removes that
     * runnable also resets this to 0, so each sync count starts fresh.
     */
    private int bleSyncCount = 0;
    /**
     * Posts runGSH420RService with a 3 s delay; clearDevice removes a pending post so a cleared
     * device does not start connecting.
     */
    private final Handler mServiceHandler = new Handler();

    //手動中斷連線
    private boolean isManualDisconnect = false;

    /**
     * Result of the runtime permission request: granted starts the Bluetooth service, permanently
     * denied shows a toast, and any other refusal falls back to the helper's manual request.
     */
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new
            PermissionRequestHelper.OnPermissionResult() {
                @Override
                public void onResult(boolean permissionGranted, boolean permissionDenied) {
                    if (permissionGranted) {
                        startBleDataReceiveService();
                    } else {
                        if (permissionDenied) {
                            showToastMessage(getString(R.string.feature_need_permission));
                        } else {
                            // 使用者在申請一次後仍禁止彈窗，需使用此方式請求權限
                            permissionRequestHelper.requestPermissionByManual();
                        }
                    }
                }
            };

    /**
     * Result of asking the user to enable Bluetooth. It reconnects only when a device with a
     * firmware version is paired, by going back through requestPermission; refusal shows a toast
     * and stops the service.
     */
    private final PermissionRequestHelper.OnEnableResult onBluetoothEnableResult = enable -> {
        if(enable) {
            if(pairedDevice!=null && pairedDevice.getFirmwareVersion() != null){
                updateBluetoothStatus("");
                requestPermission();
            }
        }else{
            showToastMessage(getString(R.string.strBluetoothPowerOff));
            setDisconnectView();
            stopBleDataReceiveService();
        }
    };

    /**
     * Runs on mServiceHandler 3 s after startBleDataReceiveService and does nothing if the manager
     * already reports a connection or no service reference is held. Extra posts from repeated
     * start calls become no-ops once connected.
     */
    private final Runnable runGSH420RService = new Runnable() {
        @Override
        public void run() {
            if (manager.isConnect() || gsh420_Service == null) {
                return;
            }
            gsh420_Service.startConnect();
        }
    };

    /**
     * Receivers are registered first so that broadcasts sent during the server calls below are not
     * missed. Any exception is logged through sendErrLog and the rest of the setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            registerReceivers();
            pairedDevice = calneZaModel.getUserWristbandInfo();
            updateDeviceName(CalneZaModel.getCalneZaTypeByDevice(pairedDevice));
            manager = GSH420Manager.getInstance(getApplicationContext());
            permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
            permissionRequestHelper.setOnBluetoothEnableResult(onBluetoothEnableResult);

            // Online, isDownloadStepTarget chooses between fetching a new user key and downloading
            // the sport configuration; offline, the stored device is used directly. uploadData
            // runs in both cases because it checks the connection itself.
            if (commonfun.haveInternet(this)) {
                if (isDownloadStepTarget()) {
                    calneZaModel.getNewUserKeyByUserService(userinfo);
                } else {
                    calneZaModel.downloadSportConfigService(userinfo);
                }
            } else {
                connectFromLocalDB();
            }

            uploadData();
        } catch (Exception e) {
            commonfun.sendErrLog(e, this, TAG + " onCreate Exception");
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Refreshes the current page, then starts the data-receive service only if it is not already
     * running. On Android 8 (O) and later it must be started as a foreground service. Binding
     * happens on every resume and is paired with the unbind in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        setView();

        Intent ServiceIntent = new Intent(this, CalneZa_GSH420R_DataReceive_Service.class);
        if (!isGSH420ServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(ServiceIntent);
            } else {
                startService(ServiceIntent);
            }
        }

        bindGSH420Service();
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindGSH420Service();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancels any pending sync-counter tick so it cannot update views after the activity is
     * destroyed, then drops both receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bleSyncCountHandler!=null){
            bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
        }
        unregisterReceivers();
    }

    /**
     * Builds the sport page. The target comes from the first stored sport config. Today's steps,
     * time, calories and distance come from the "GSH420_SET" preferences when their current_date
     * is today; otherwise, or for any blank field, they come from today's last database record,
     * and finally from "0".
     */
    @Override
    protected void setSportView() {
        Log.d(TAG, "setSportView");

        // 設置切換按鈕的顯示
        updateSwitchButton(ViewType.SPORT);
        // 設置未上傳筆數
        updateNotUploadCountView(ViewType.SPORT, getLastSyncTime(ViewType.SPORT));

        //如果手環連線了且沒在同步
        if(manager != null && manager.isConnect() && !manager.isStepsSync()){
            setConnectedView();
        }

        int targetSteps = 0;

        String target = getString(R.string.target) + ":" + getString(R.string.no_setting);
        /* 取得個人設定的目標步數 */
        SportConfig[] sportConfigDataArray = dbHelper.getAutoSportConfigData(userinfo.getUserId());
        if (sportConfigDataArray != null) {
            targetSteps = sportConfigDataArray[0].getTargetFootSteps();
            target = getString(R.string.target) + ":" + targetSteps + getString(R.string.step);
        }

        SharedPreferences preferences = getSharedPreferences("GSH420_SET", Activity.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = sdf.format(new Date());

        String steps_temp ="";
        String exerciseTime_temp ="";
        String calories_temp ="";
        String distance_temp ="";

        String current_date = preferences.getString("current_date","");
        // Only the first 10 characters (yyyy-MM-dd) are compared, so a stored value with a time
        // part still matches today; substring needs a value of at least 10 characters.
        if(current_date!=null && !current_date.equals("")
            && current_date.substring(0,10).equals(today)){

            steps_temp = preferences.getString("Steps_temp","");
            exerciseTime_temp = preferences.getString("ExerciseTime_temp","");
            calories_temp = preferences.getString("Calories_temp","");
            distance_temp = preferences.getString("Distance_temp","");
        }
        Log.d(TAG, "steps = " + steps_temp + ", exerciseTime = " + exerciseTime_temp + ", calories = " + calories_temp + ", distance = " + distance_temp);

        double steps_percent = 0.0;
        /* 取得手環的步數資料 */
        String date = GetDateTimeUtil.getDateTime().split(" ")[0];
        SportRecord[] sportData = dbHelper.getAutoSportDataByDate(userinfo.getUserId(), date.substring(0, 10));

        // 最後一筆資料
        SportRecord last = sportData.length != 0 ? sportData[sportData.length - 1] : null;

        // Example: preference steps "4500" with target 6000 gives 75.0 percent; 7000 steps gives
        // 116.7, capped to 100. The percentage stays 0 without a config or with a target of 0.
        if (sportConfigDataArray != null) {
            if(targetSteps!=0) {
                if (steps_temp != null && !steps_temp.equals("")) {
                    steps_percent = (Integer.parseInt(steps_temp) / (double) targetSteps) * 100;
                } else if (last != null) {
                    steps_percent = (last.getfootsteps() / (double) targetSteps) * 100;
                }
            }
            if (steps_percent > 100) steps_percent = 100;
        }

        if(steps_temp==null || steps_temp.equals("")){
            steps_temp = last!=null? String.valueOf(last.getfootsteps()) : "0";
        }
        if(distance_temp==null || distance_temp.equals("")){
            distance_temp = last!=null? last.getdistance() : "0";
        }
        if(calories_temp==null || calories_temp.equals("")){
            calories_temp = last!=null? String.valueOf((int)last.getCalorie()) : "0";
        }
        if(exerciseTime_temp==null || exerciseTime_temp.equals("")){
            exerciseTime_temp = last!=null? String.valueOf(last.getRunMinutes()) : "0";
        }

        String rate = getResources().getString(R.string.reaching_rate) + ":";
        // One decimal place with a US locale, e.g. 75.0 gives the text "<reaching_rate>:75.0%".
        String rateNum = String.format(Locale.US, "%.1f", steps_percent);
        String rateSign = "%";
        String raateText = rate + rateNum + rateSign;

        // 置入walking view
        String[] stepsView = {target, steps_temp, String.format(Locale.US,"%.0f",Float.valueOf(distance_temp)), calories_temp, exerciseTime_temp, raateText};
        updateSportView(stepsView, (int)steps_percent,false);
    }

    @Override
    protected void setSleepView() {
        Log.d(TAG, "setSleepView");

        updateSwitchButton(ViewType.SLEEP);
        updateNotUploadCountView(ViewType.SLEEP, getLastSyncTime(ViewType.SLEEP));

        //如果手環連線了且沒在同步步數
        if(manager!=null && manager.isConnect() && !manager.isStepsSync()){
            boolean sleepSync = manager.isSleepRawDataSync();
            if(sleepSync){
                //正在同步睡眠原始資料
                updateBluetoothStatus(getResources().getString(R.string.pedo_connected) + "..."
                        + getResources().getString(R.string.sleep_data_process));
            }else{
                //可更新一般連線顯示
                setConnectedView();
            }
        }

        // 日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String date = sdf.format(new Date());
        // 總眠時間
        String sleepTime = getString(R.string.data_empty);
        // 淺眠時間
        String lightTime = "-h-m";
        // 深眠時間
        String deepTime = "-h-m";
        // 清醒時間
        String awakeTime = "-h-m";
        // 睡眠起始時間
        String sleepStartTime = "--:--";
        // 睡眠結束時間
        String sleepEndTime = "--:--";

        // 資料是否為空
        boolean noData = true;

        /* 取得資料庫的睡眠資料 */
        SleepRecord[] sleepRecords = dbHelper.getSleepDataInTimeIntervalByUserId(userinfo.getUserId(), "", "", "", true);
        // The first returned record is treated as the latest. It is shown only when its end date,
        // as written before the space, equals today in yyyy/MM/dd form; otherwise the placeholders
        // stay.
        if (sleepRecords.length != 0) {
            SleepRecord lastRecord = sleepRecords[0];

            String sleep_end_time = lastRecord.getSleepEndTime();
            String sleep_end_date = sleep_end_time.split(" ")[0];
            if (date.equals(sleep_end_date)) {
                noData = false;
                // Total sleep counts light plus deep minutes and leaves out awake time, e.g. light
                // 300 and deep 120 give 420 minutes.
                sleepTime = minutes2HourString(lastRecord.getLightMinutes() + lastRecord.getDeepMinutes());
                lightTime = minutes2HourString(lastRecord.getLightMinutes());
                deepTime = minutes2HourString(lastRecord.getDeepMinutes());
                awakeTime = minutes2HourString(lastRecord.getAwakeMinutes());

                // Takes hours and minutes from the part after the space, so a time of the form
                // "date HH:mm:ss" shows as HH:mm.
                String[] start_time = lastRecord.getSleepStartTime().split(" ")[1].split(":");
                sleepStartTime = start_time[0] + ":" + start_time[1];
                String[] end_time = lastRecord.getSleepEndTime().split(" ")[1].split(":");
                sleepEndTime = end_time[0] + ":" + end_time[1];
            }
        }

        // The sleep sync control is enabled only when today has no sleep data and the band is
        // connected, idle (no step or raw sleep sync running) and paired.
        boolean enableSync = noData;

        if(enableSync && manager!=null && manager.isConnect() && !manager.isStepsSync()
                && !manager.isSleepRawDataSync() && pairedDevice != null){
            enableSync = true;
        }else{
            enableSync = false;
        }

        String[] sleepStringArr = {
                date,
                sleepTime,
                lightTime,
                deepTime,
                awakeTime,
                sleepStartTime,
                sleepEndTime
        };
        updateSleepView(sleepStringArr, enableSync);
    }

    /**
     * Builds the heart-rate page from the first record for today. Its comma-separated values are
     * scanned and entries 0 and -1 are skipped as empty slots.
     */
    @Override
    protected void setHeartRateView() {
        Log.d(TAG, "setHeartRateView");

        updateSwitchButton(ViewType.HEART_RATE);
        updateNotUploadCountView(ViewType.HEART_RATE, getLastSyncTime(ViewType.HEART_RATE));

        //如果手環連線了且沒在同步步數
        if(manager!=null && manager.isConnect() && !manager.isStepsSync()){
            boolean hrSync = manager.isHeartRateRawDataSync();
            if(hrSync){
                //正在同步心率原始資料
                updateBluetoothStatus(getResources().getString(R.string.pedo_connected) + "..."
                        + getResources().getString(R.string.heart_rate_data_process));
            }else{
                //可更新一般連線顯示
                setConnectedView();
            }
        }

        // 今日心跳
        String heartRateNow = getString(R.string.data_empty);
        // 目前時間
        String heartRateTime = "";
        // 平均心跳
        String heartRateAvg = "-";
        // 最大心跳
        String heartRateMax = "-";
        // 最小心跳
        String heartRateMin = "-";

        /* 取得當日時間 */
        String date = GetDateTimeUtil.getDateTime().split(" ")[0];
        /* 取得資料庫的心跳資料 */
        HeartRateRecord[] heartRateRecords = dbHelper.getHeartRateDataInTimeIntervalByUserId(userinfo.getUserId(), date, date);
        if (heartRateRecords.length > 0) {
            String[] rateArray = heartRateRecords[0].getHeartRateValueArray().split(",");

            int sumRate = 0;
            int validCount = 0;
            int maxRate = 0;
            int minRate = 0;

            // target keeps the latest valid value and index its position; target stays -1 when no
            // valid value is found, and the placeholders are then shown.
            int target = -1;
            int index = 0;
            // Example: "0,72,-1,80,76" keeps 72, 80 and 76, so the sum is 228 and the count 3. The
            // average is round(76.0) = 76, the maximum 80, the minimum 72 and the current value 76
            // at index 4, which is passed to indexToTime as 5.
            for (int i = 0; i < rateArray.length; i++) {
                // 如果心跳不為0且不為-1
                if (Integer.parseInt(rateArray[i]) != 0 && Integer.parseInt(rateArray[i]) != -1) {
                    index = i;
                    target = Integer.parseInt(rateArray[i]);

                    // 同步資料筆數+1，為了計算平均心跳
                    validCount++;
                    sumRate += Integer.parseInt(rateArray[i]);

                    if (validCount == 1) {
                        maxRate = Integer.parseInt(rateArray[i]);
                        minRate = Integer.parseInt(rateArray[i]);
                    } else {
                        if (Integer.parseInt(rateArray[i]) > maxRate) {
                            maxRate = Integer.parseInt(rateArray[i]);
                        }
                        if (Integer.parseInt(rateArray[i]) < minRate) {
                            minRate = Integer.parseInt(rateArray[i]);
                        }
                    }
                }
            }

            // 計算出平均心跳
            if (target != -1) {
                heartRateNow = String.valueOf(target);
                heartRateTime = CommonFunction.indexToTime(index + 1);
                heartRateAvg = String.valueOf(Math.round((float) sumRate / validCount));
                heartRateMax = String.valueOf(maxRate);
                heartRateMin = String.valueOf(minRate);
            }
        }

        String[] heartRateStringArr = {
                heartRateNow,
                heartRateTime,
                heartRateAvg,
                heartRateMax,
                heartRateMin};
        updateHeartRateView(heartRateStringArr);
    }

    /**
     * Maps each page to its last-sync preference key; an unknown page returns "". A stored value
     * must be exactly 10 characters: "0123456789" becomes ", (45/67 89)", taken from characters
     * 4–5, 6–7 and 8–9, and any other length gives "".
     */
    private String getLastSyncTime(ViewType viewType){

        String key ="";
        if(viewType==ViewType.SPORT){
            key = "sync_step_final_time";
        }else if(viewType==ViewType.SLEEP){
            key = "sync_sleep_final_time";
        }else if(viewType==ViewType.HEART_RATE){
            key = "sync_rate_final_time";
        }

        if(key.equals("")){
            return "";
        }

        SharedPreferences preferences = getSharedPreferences("GSH420_SET", Activity.MODE_PRIVATE);
        String lastTime = preferences.getString(key,"");

        if(lastTime!=null){
            if(lastTime.length()==10){
                lastTime = ", ("+lastTime.substring(4,6)+"/"+lastTime.substring(6,8)
                        +" "+lastTime.substring(8,10)+")";
            }else{
                lastTime = "";
            }
        }

        return lastTime;
    }

    /**
     * Selecting the page that is already shown does nothing. For the sleep page a pending analysis
     * is started unless raw sleep data is still syncing. When analysis starts, its callback
     * refreshes the page later; otherwise the page is drawn immediately.
     */
    @Override
    public void onPageSelected(int position) {
        if (getViewPageNumber() == position) return;
        setViewPageNumber(position);

        if (position == ViewType.SPORT.getPoint()) {
            setSportView();
            updateViewPager(position);

        } else if (position == ViewType.SLEEP.getPoint()) {
            updateViewPager(position);

            if(manager==null){
                if(!sleepAnalysis()){
                    setSleepView();

                }
            }else{
                if(!manager.isSleepRawDataSync()){
                    if(!sleepAnalysis()){
                        setSleepView();

                    }
                }else{
                    setSleepView();
                }
            }

        } else if (position == ViewType.HEART_RATE.getPoint()) {
            setHeartRateView();
            updateViewPager(position);
        }
    }

    /**
     * Sport settings can only be edited while the band is connected; otherwise a toast asks the
     * user to connect first.
     */
    @Override
    protected void goToSportSet(View v){
        if (manager != null && manager.isConnect()) {
            Intent intent = new Intent();
            intent.setClass(this, SportSet_GSH420.class);
            startActivity(intent);
        }else{
            showToastMessage(getString(R.string.need_connect_pedo_first));
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Pair-dialog callbacks. Pairing by serial number needs the network and shows a progress
     * dialog while the server call runs. A pair response carrying the A2 firmware stops this
     * screen's service and moves to the GSH417 screen. Any other firmware is sent to the server
     * with the MAC address in upper case.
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
                if (commonfun.haveInternet(NewCalneZaGSH420.this)) {
                    showProgressDialog();
                    calneZaModel.addUserKeyByUserService(userinfo, serialNumber);
                } else {
                    showToastMessage(getString(R.string.network_not_connect));
                }
            }

            @Override
            public void onPairResponse(String firmwareVersion, String macAddress) {
                if (firmwareVersion.equals(CalneZaModel.CalneZaEnum.A2.getFirmware())) {
                    setDisconnectView();
                    stopBleDataReceiveService();
                    goToGSH417(true);
                } else {
                    if (commonfun.haveInternet(NewCalneZaGSH420.this)) {
                        showProgressDialog();
                        calneZaModel.addWristbandInfoService(userinfo, firmwareVersion, macAddress.toUpperCase());
                    } else {
                        showToastMessage(getString(R.string.network_not_connect));
                    }
                }
            }
        });
    }

    /**
     * Toggles the connection based on the status text: empty starts connecting, otherwise it
     * disconnects. isManualDisconnect lets the DISCONNECT broadcast that follows keep the
     * disconnected view instead of showing connecting.
     */
    @Override
    public void onCallBTLink(View v) {
        String status = getStatusString();
        if(status.equals("")){
            startBleDataReceiveService();
        }else{
            isManualDisconnect = true;
            setDisconnectView();
            stopBleDataReceiveService();
        }
    }

    /**
     * From Android 12 (S), Bluetooth scanning and connecting need runtime permissions of their
     * own; location is requested on every version. The outcome arrives in onPermissionResult.
     */
    private void requestPermission() {
        String[] permissionArray;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionArray = new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        permissionRequestHelper.setPermissionArray(permissionArray);
        permissionRequestHelper.requestPermissions();
    }

    /**
     * 從本地端連線
     */
    @Override
    protected void connectFromLocalDB(){
        DeviceInfo device = calneZaModel.getUserWristbandInfo();
        CalneZaModel.CalneZaEnum calneZaEnum = CalneZaModel.getCalneZaTypeByDevice(device);

        updateDeviceName(calneZaEnum);

        if(calneZaEnum==null){
            setDisconnectView();
            stopBleDataReceiveService();
            clearDevice(true,false);
            return;
        }

        switch (calneZaEnum) {
            case GSH420:
                // If the service is running, connected and holding the same MAC address, only the
                // status view is updated (sync or connected) and no new connection is started. In
                // every other GSH420 case, control falls through to the permission request below.
                if (isGSH420ServiceRunning() && manager.isConnect()) {
                    // With no paired device the empty string cannot match a stored MAC address, so
                    // a fresh connection is made.
                    String macAddress = pairedDevice == null ? "" : pairedDevice.getMacAddress();
                    //判斷mac是否一致
                    if (macAddress.equals(device.getMacAddress())) {
                        if (manager.isStepsSync()) {
                            setSyncView();
                        } else {
                            setConnectedView();
                            bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                            bleSyncCount = 0;
                        }
                        return;
                    }
                }
                break;

            // Devices of other families are cleared along with their sleep raw data, and the user
            // is sent to the GSH417 screen; A2 passes true to that screen.
            case B6_A853:
            case B6_A856:
            case B6_A882:
            case B6_A883:
            case M2:
                setDisconnectView();
                stopBleDataReceiveService();
                clearDevice(true,true);
                goToGSH417(false);
                return;

            case A2:
                setDisconnectView();
                stopBleDataReceiveService();
                clearDevice(true,true);
                goToGSH417(true);
                return;
        }

        // Reached for GSH420 without a matching live connection, and for any type not listed
        // above.
        pairedDevice = device;
        requestPermission();
    }

    /**
     * With no adapter, or with Bluetooth off, it asks the user to enable it; that answer goes to
     * onBluetoothEnableResult, which comes back here through requestPermission. Otherwise the sync
     * counter is reset and the connect attempt is posted after 3 s.
     */
    @Override
    protected void startBleDataReceiveService() {
        Log.d(TAG, "startBleDataReceiveService()");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter==null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON){
            permissionRequestHelper.requestEnableBluetooth();
            return;
        }

        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
        bleSyncCount = 0;

        mServiceHandler.postDelayed(runGSH420RService, 3000);
    }

    /**
     * 停止搜尋藍芽服務
     */
    @Override
    protected void stopBleDataReceiveService(){
        // Closes the bound service if there is one and stops the sync counter.
        if (gsh420_Service != null) {
            gsh420_Service.close();
        }
        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
        bleSyncCount = 0;
    }

    /**
     * wristband removes the stored device and clears pairedDevice; sleepData removes stored raw
     * sleep data. Wristband settings are deleted in every case, and any pending delayed connect is
     * cancelled.
     */
    @Override
    protected void clearDevice(boolean wristband, boolean sleepData){
        if(wristband){
            calneZaModel.deleteUserWristbandInfo();
            updateDeviceName(null);
            pairedDevice = null;
        }

        if(sleepData){
            calneZaModel.deleteSleepRawData();
        }

        calneZaModel.deleteWristbandSettings(this);

        if(mServiceHandler!=null) {
            mServiceHandler.removeCallbacks(runGSH420RService);
        }
    }

    @Override
    protected void showPairedDialogAndConnect(DeviceInfo device) {
        // An unrecognised device only updates the name. Otherwise the current connection is
        // stopped and sleep raw data cleared while the wristband record is kept, and the dialog's
        // confirm opens the screen matching the device type.
        CalneZaModel.CalneZaEnum calneZaEnum = CalneZaModel.getCalneZaTypeByDevice(device);
        updateDeviceName(calneZaEnum);
        if(calneZaEnum==null){
            return;
        }

        setDisconnectView();
        stopBleDataReceiveService();
        clearDevice(false,true);

        calneZaModel.showPairedDialog(this, calneZaEnum, v -> {
            if (calneZaEnum == CalneZaModel.CalneZaEnum.GSH420) {
                goToGSH420();
            } else {
                goToGSH417(false);
            }
        });
    }

    /**
     * Runs every second during a step sync and shows "synchronizing N". It stops when the manager
     * no longer reports a step sync or after 60 ticks, then clears the sync flag and shows
     * connected or connecting depending on the manager.
     */
    private final Runnable bleSyncCountRunnable = new Runnable() {
        @Override
        public void run() {
            bleSyncCount++;
            if (!GSH420Manager.getInstance(getApplicationContext()).isStepsSync() || bleSyncCount > 60){
                GSH420Manager.getInstance(getApplicationContext()).setStepsSync(false);
                if(GSH420Manager.getInstance(getApplicationContext()).isConnect()){
                    setConnectedView();
                }else{
                    setConnectingView();
                }
                // The pending tick is removed before the reset so that no second chain keeps
                // counting.
                bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                bleSyncCount = 0;
            }else{
                bleSyncCountHandler.postDelayed(bleSyncCountRunnable, 1000);
                Log.d(TAG, "bleSyncCountRunnable bleSyncCount = " + bleSyncCount);
                runOnUiThread(() -> {
                    String statusString = getString(R.string.ble_synchronizing) + " " + bleSyncCount;
                    updateBluetoothStatus(statusString);
                });
            }
        }
    };

    /**
     * Restarts the counter from 0 with the first tick after 100 ms; removing first keeps repeated
     * "Sync" broadcasts from stacking several chains.
     */
    private void setSyncView(){
        updateBluetoothStatus(true, 0, getStatusString());
        bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
        bleSyncCount = 0;
        bleSyncCountHandler.postDelayed(bleSyncCountRunnable, 100);
    }

    /**
     * 上傳資料
     */
    private void uploadData() {
        Log.d(TAG, "uploadData");

        if (commonfun.haveInternet(this)) {
            callUploadAPIs();
        }
    }

    /* 睡眠分析 */
    private synchronized boolean sleepAnalysis() {
        if(inAnalyzeFlagGSH420){
            return false;
        }

        // 從資料庫取得尚未分析的睡眠資料數量
        int notSleepAnalysisCount = dbHelper.getSleepResultRecordNotAnalyzeCount(userinfo.getUserId());
        if (notSleepAnalysisCount <= 0) {
            return false;
        }
        inAnalyzeFlagGSH420 = true;

        new Thread(() -> {
            // 分析資料庫睡眠資料
            new SleepAnalysis(dbHelper, userinfo).AnalysisSleep(() -> runOnUiThread(() -> {
                inAnalyzeFlagGSH420 = false;
                setView();
                uploadData();
            }));
        }).start();
        return true;
    }

    /**
     * 註冊廣播
     */
    private void registerReceivers() {
        calneZaModel.registerReceivers(this, this);

        // Registered on the application context, so unregisterReceivers must also use the
        // application context.
        IntentFilter intentFilter = new IntentFilter(bleGSH420DataReceive);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onBleGSH420DataReceive, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 取消註冊廣播
     */
    private void unregisterReceivers() {
        calneZaModel.unregisterReceivers(this);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which can happen if onCreate failed before registering; the exception is
            // caught.
            getApplicationContext().unregisterReceiver(onBleGSH420DataReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the first extra key found, in the order written here; an intent carrying
     * several keys is handled only for the first one.
     */
    private final BroadcastReceiver onBleGSH420DataReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("GSH420R_init")){
                manager = GSH420Manager.getInstance(getApplicationContext());
            }else if(intent.hasExtra("Sync")){
                setSyncView();
            }else if(intent.hasExtra("STEP")){
                setConnectedView();
                bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                bleSyncCount = 0;
                setView();
            }else if(intent.hasExtra("RATE")){
                setView();
            }else if(intent.hasExtra("UPLOAD_SLEEP_RAW_DATA")){
                if(!sleepAnalysis()){
                    setView();
                    uploadData();
                }

            }else if(intent.hasExtra("HeartRateValue")) {
                // Shows the live heart-rate value with the current time zero-padded, e.g. 9:05
                // shows as "09:05".
                String heart_rate_value = intent.getStringExtra("HeartRateValue");
                if(heart_rate_value!=null && heart_rate_value.length()>0){
                    heartRateTv.setText(heart_rate_value);
                    // 儲存心跳時間
                    String time = String.format(Locale.US,"%02d",Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" +
                            String.format(Locale.US,"%02d",Calendar.getInstance().get(Calendar.MINUTE));
                    heartRateTimeTv.setText(time);
                }
            }else if(intent.hasExtra("FIND_PHONE")) {
                // Builds a notification that reopens this activity. FLAG_IMMUTABLE is added from
                // Android 6 (M), and the channel is created on Android 8 and later because
                // notifications need a channel there. The fixed id 2020 makes each alert replace
                // the previous one.
                PendingIntent contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    contentIntent = PendingIntent.getActivity(NewCalneZaGSH420.this, 0,
                            new Intent(NewCalneZaGSH420.this, NewCalneZaGSH420.class),
                            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(NewCalneZaGSH420.this, 0,
                            new Intent(NewCalneZaGSH420.this, NewCalneZaGSH420.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                builder.setSmallIcon(R.drawable.notification);
                builder.setContentTitle(getResources().getString(R.string.app_name));
                builder.setContentText(getResources().getString(R.string.find_phone));
                builder.setVibrate(new long[] {100, 200, 300, 400, 500});
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Noti", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setLightColor(Color.GREEN);
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.notify(2020, builder.build());

            }else if(intent.hasExtra("DISCONNECT")){
                // Bluetooth switched off shows the disconnected view and stops the service. A
                // manual disconnect consumes its flag once. Otherwise, when the manager is no
                // longer connected, a paired device shows connecting and no device shows
                // disconnected, and the sync counter is stopped.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter!=null && !bluetoothAdapter.isEnabled()) {
                    setDisconnectView();
                    stopBleDataReceiveService();
                }else{
                    if(isManualDisconnect){
                        isManualDisconnect = false;
                    }else {
                        boolean isConnect = GSH420Manager.getInstance(getApplicationContext()).isConnect();
                        if(!isConnect) {
                            if(pairedDevice!=null) {
                                setConnectingView();
                            }else {
                                setDisconnectView();
                            }
                            bleSyncCountHandler.removeCallbacks(bleSyncCountRunnable);
                            bleSyncCount = 0;
                        }
                    }
                }
            } // elseif DISCONNECT
        }
    };

    /**
     * Channel id used both by the notification builder and by the channel created for it on
     * Android 8 and later.
     */
    private static final String CHANNEL_ID = "2020";
}
