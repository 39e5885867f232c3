/*
 * Runs a pulse-oximeter measurement screen. After a chain of permission, location and Bluetooth
 * checks, it registers two oximeter device profiles with the shared BLEManager, scans, and shows
 * the SpO2 and pulse values the manager reports. Status events from the manager's callback drive a
 * small state machine held in bleStatus, preBleStatus and blnBtOn, with timed runnables on
 * separate handlers for rescanning, connect timeout, forced disconnect and cancel. The last valid
 * reading is kept in Spo2Value and HeartRateValue, and saveDB writes it to the local database when
 * the device disconnects, fails after connecting, or the user leaves while connected. After a
 * save, when online, a service fetches the last 90 days of records, and its result broadcast may
 * start the upload service; pressing back sets isBack, which stops rescans and ends on the main
 * page once the link is torn down.
 */
package tw.Calsanix;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.MainActivity;
import com.meldarix.api.BLEManager;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodGlucoseData;
import com.meldarix.api.BloodPressureData;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.SPO2Data;
import com.meldarix.api.TemperatureData;
import com.meldarix.api.WeightScaleData;
import com.meldarix.spo2.GSH601BleDevice;
import com.meldarix.spo2.GSH602BleDevice;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.lanritro.MyMainPage;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.wghserieslibrary.entity.OximeterData;
import tw.com.lanleto.R;

/**
 * Uses dbHelper, userinfo and commonfun from the base activity for local storage, the current user
 * id and the connectivity check.
 */
public class OximeterMainActivity extends MainActivity {
    private static final String TAG = OximeterMainActivity.class.getSimpleName();
    private BLEManager mBLEManager;
    /**
     * Latest status, reported by the manager or set locally; cancelBle branches on it, and some
     * delayed runnables check it when they fire.
     */
    private BluetoothStatus bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    /**
     * Status of the previous handled callback event, used by the BLE_ERROR branch to tell a failed
     * scan or connect from a failure during measurement.
     */
    private BluetoothStatus preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    /**
     * True from the moment initialBleScan starts a session until initialBleStatus ends it; while
     * false, status events are recorded but trigger no branch, and a pending scan start does
     * nothing.
     */
    private boolean blnBtOn = false;
    /**
     * Counts rnbWaitDisconnect runs; initialBleStatus resets it to 0.
     */
    private int intDisconnectCount = 0;
    /**
     * Last reading with both values above zero; 0 means there is nothing to save, and both saveDB
     * and the LOADING view reset it to 0.
     */
    private int Spo2Value;
    private int HeartRateValue;
    /**
     * View states passed to updateStatusView; any other value leaves the views unchanged.
     */
    private final int LOADING = 5;
    private final int RECONNECT = 6;
    private final int MEASURING = 7;
    private final int BACK = 8;
    /**
     * Address of the last discovered device, stored with each record; it is empty until a device
     * is discovered.
     */
    private String strMac = "";
    /**
     * Set only by onBackPressed and never cleared here; it hides the reconnect view and save
     * feedback, blocks automatic rescans and sends finished teardowns to goMain.
     */
    private boolean isBack = false;
    /**
     * Carries anonymous delayed runnables that cannot be removed one by one, so each of them
     * checks blnBtOn, bleStatus or isBack when it fires; only onDestroy clears this handler.
     */
    private final Handler mHandler = new Handler();
    /**
     * Each named runnable has its own handler, so initialBleStatus can cancel it by reference
     * without touching the others.
     */
    private final Handler scanHandler = new Handler();
    private final Handler waitBackHandler = new Handler();
    private final Handler waitConnectedHandler = new Handler();
    private final Handler waitDisconnectHandler = new Handler();
    private final Handler waitCancelHandler = new Handler();

    private PermissionRequestHelper permissionRequestHelper;
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean granted, boolean rationale) {
            // Granted permissions lead on to location services, then the Bluetooth adapter, and
            // the scan starts only when both are on; each dialog's result re-enters the chain
            // through the callbacks below.
            if (granted) {
                if (permissionRequestHelper.needRequestForGPS()) {
                    // 開啟 GPS
                    permissionRequestHelper.requestForGpsDialog();
                } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // 開啟藍牙
                    permissionRequestHelper.requestEnableBluetooth();
                } else {
                    onBtStart();
                }
            } else {
                // When a rationale is available, the user only sees a toast and can retry with the
                // reconnect button; otherwise the request goes to the helper's manual path.
                if (rationale) {
                    Toast.makeText(OximeterMainActivity.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                } else {
                    permissionRequestHelper.requestPermissionByManual();
                }
            }
        }
    };

    private final PermissionRequestHelper.OnEnableResult onGPSEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean success) {
            if (success) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // 開啟藍牙
                    permissionRequestHelper.requestEnableBluetooth();
                } else {
                    onBtStart();
                }
            } else {
                // Without location services no scan is started, so the reconnect view is shown for
                // a retry.
                Toast.makeText(OximeterMainActivity.this, R.string.need_turn_on_gps, Toast.LENGTH_SHORT).show();
                updateStatusView(RECONNECT);
            }
        }
    };

    private final PermissionRequestHelper.OnEnableResult onBluetoothEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean success) {
            if (success) {
                onBtStart();
            } else {
                // An unsuccessful Bluetooth request leaves the screen in the reconnect state
                // instead of scanning.
                updateStatusView(RECONNECT);
            }
        }
    };

    private LinearLayout llBack;
    private ImageView ivInfo;
    private ImageView ivChart;
    private TextView tvSPO2Value;
    private TextView tvHeartRateValue;
    private TextView tvTips;
    private TextView tvDate;
    private ImageView ivList;
    private AVLoadingIndicatorView avLoading;
    private ImageView ivReConnect;
    private TextView tvReconnect;

    private final BroadcastReceiver onAddSPO2RecordService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent bReceiver) {
        }
    };

    private final BroadcastReceiver onGetSPO2RecordByDateService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent bReceiver) {
            // The fetch service reports its outcome as a string extra; only "0" leads on to the
            // upload check.
            String status = bReceiver.getStringExtra("result");
            if ("0".equals(status)) {
                // After a successful fetch, any records of the current user that are still not
                // uploaded start the upload service.
                if (dbHelper.getNotUploadSPO2Data(userinfo.getUserId()).size() > 0) {
                    callAddSPO2RecordService();
                }
            }
        }
    };

    private final BleManagerCallback.bleManagerCallback bleCallback = new BleManagerCallback.bleManagerCallback() {

        @Override
        public void onUpdateStatus(BluetoothDevice bDevice, BluetoothStatus status, int statusError) {
            // Manager callbacks are moved to the UI thread, so the state fields and views are only
            // changed there.
            OximeterMainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // bleStatus is updated even when no session is active, so cancelBle sees the
                    // real state; in that case the early return leaves preBleStatus as it was.
                    bleStatus = status;
                    if (!blnBtOn) {
                        return;
                    }
                    // Arms a 10000 ms connect timeout; rnbWaitConnected acts only if the status is
                    // still CONNECTING when it fires.
                    if (status == BluetoothStatus.BLE_STATUS_CONNECTING) {
                        waitConnectedHandler.postDelayed(rnbWaitConnected, 10000);
                    } else if (status == BluetoothStatus.BLE_STATUS_CONNECTED) {
                        waitConnectedHandler.removeCallbacks(rnbWaitConnected);
                        updateStatusView(MEASURING);
                    } else if (status == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
                        Log.d(TAG, "BLE_STATUS_DISCONNECTED");
                        // On disconnect, the manager is closed and the session reset before the
                        // reading is saved.
                        if (mBLEManager != null) {
                            mBLEManager.close();
                        }
                        initialBleStatus();
                        // saveDB runs after initialBleStatus so its last-measurement tip and date
                        // replace the try-again text that the reset shows; with no valid reading
                        // it returns at once.
                        saveDB();

                        // The one-second delay lets teardown settle before leaving the screen,
                        // which happens only when the disconnect came from pressing back.
                        waitBackHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (isBack) {
                                    goMain();
                                }
                            }
                        }, 1000);
                    } else if (status == BluetoothStatus.BLE_ERROR) {
                        Log.d(TAG, "BLE_ERROR status = " + statusError);
                        // The previous status decides the recovery: a failure while scanning or
                        // connecting stops that step, then rescans after 500 ms unless the user is
                        // leaving.
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_SCANNING || preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                            if (mBLEManager != null) {
                                // A pending connection is closed, whereas a scan only needs to be
                                // stopped.
                                if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                                    mBLEManager.close();
                                } else {
                                    mBLEManager.scanLeDevice21(false);
                                }
                            }
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (!isBack) {
                                        initialBleScan();
                                    }
                                }
                            }, 500);
                        } else if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
                            // A failure during measurement still saves the last valid pair; for
                            // example, Spo2Value 97 and HeartRateValue 70 are stored, while a 0 in
                            // either shows the try-again toast with the error code instead.
                            if (Spo2Value > 0 && HeartRateValue > 0) {
                                initialBleStatus();
                                saveDB();
                                if (mBLEManager != null) {
                                    mBLEManager.close();
                                }
                            } else {
                                String tips = getResources().getString(R.string.ble_please_try_again);
                                Toast.makeText(OximeterMainActivity.this, tips + " (error:" + statusError + ")", Toast.LENGTH_SHORT).show();
                                if (mBLEManager != null) {
                                    mBLEManager.close();
                                }

                                initialBleStatus();
                            }
                        }
                    }

                    // Recorded after the branches, even where initialBleStatus just set
                    // preBleStatus to idle, so the next BLE_ERROR is judged against this event.
                    preBleStatus = status;
                }
            });
        }

        @Override
        public void onReceiveSPO2MeasurementData(BluetoothDevice mDevice, final SPO2Data data) {
            OximeterMainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "spo2 = " + data.getSpo2() + ", heartRate = " + data.getPulseRate());
                    // A reading with SpO2 equal to 127 or pulse equal to 255 is dropped and leaves
                    // both the display and the stored values unchanged.
                    if (data.getSpo2() == 127 || data.getPulseRate() == 255) {
                        return;
                    }

                    // Other values are shown even when zero, but only a pair with both values
                    // above zero replaces the saved reading; for example, 0 and 72 is displayed
                    // while the previous pair stays ready for saveDB.
                    tvSPO2Value.setText(String.valueOf(data.getSpo2()));
                    tvHeartRateValue.setText(String.valueOf(data.getPulseRate()));
                    if(data.getSpo2() > 0 && data.getPulseRate() > 0) {
                        Spo2Value = data.getSpo2();
                        HeartRateValue = data.getPulseRate();
                    }
                }
            });
        }

        @Override
        public void onReceiveBloodPressureMeasurementData(BluetoothDevice mDevice, BloodPressureData data) {

        }

        @Override
        public void onReceiveSPO2PlethWave(int wavedata) {

        }

        @Override
        public void onReceiveEcgMeasurementData(BluetoothDevice device, int index, byte[] data) {

        }

        @Override
        public void onReceiveWeightScaleMeasurementData(BluetoothDevice mDevice, WeightScaleData data) {

        }

        @Override
        public void onReceiveTemperatureMeasurementData(BluetoothDevice mDevice, TemperatureData data) {

        }

        @Override
        public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice mDevice, BloodGlucoseData data) {

        }

        @Override
        public void onDiscoverDevice(BluetoothDevice bDevice, int rssi, byte[] scanRecord) {
            // Discovery ends the rescan cycle, because removeCallbacks drops all four pending
            // rnbReScan posts.
            strMac = bDevice.getAddress();
            Log.d(TAG, "onDiscoverDevice, mac → " + strMac);
            scanHandler.removeCallbacks(rnbReScan);
        }

        @Override
        public void onReceiveLogMessage(String msg) {
        }

    };

    /**
     * Number of rnbReScan runs in the current session; initialBleScan resets it to 0.
     */
    private int intScanRepeaterCount;
    /**
     * Posted four times by initialBleScan, at 15, 30, 45 and 60 seconds, and cancelled by
     * discovery or by any reset.
     */
    private final Runnable rnbReScan = new Runnable() {
        @Override
        public void run() {
            if (blnBtOn) {
                intScanRepeaterCount++;
                // Runs one to three stop the scan and restart it after count × 2000 ms, that is 2,
                // 4 and 6 seconds, if the status is still SCANNING then; the fourth run gives up.
                if (intScanRepeaterCount < 4) {
                    mBLEManager.scanLeDevice21(false);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING) {
                                mBLEManager.scanLeDevice21(true);
                            }
                        }
                    }, intScanRepeaterCount * 1000 * 2);
                } else {
                    // 掃描不到裝置
                    runOnUiThread(new Runnable() {
                        // No device was found after the last retry, so scanning stops and the
                        // screen resets to the reconnect view.
                        public void run() {
                            if (mBLEManager != null) {
                                mBLEManager.scanLeDevice21(false);
                            }
                            initialBleStatus();
                        }
                    });
                }
            }
        }
    };

    private final Runnable rnbWaitConnected = new Runnable() {
        @Override
        public void run() {
            // Acts only if the connect attempt is still pending 10 seconds after CONNECTING was
            // reported.
            if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                // 連不上裝置
                OximeterMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBLEManager != null) {
                            mBLEManager.close();
                        }
                        initialBleStatus();
                        // Retries by starting a fresh scan after 500 ms, unless the user is
                        // leaving.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (!isBack) {
                                    initialBleScan();
                                }
                            }
                        }, 500);
                    }
                });
            }
        }
    };

    private final Runnable rnbWaitDisconnect = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every second: runs 1 to 9 call disconnectDevice, and the tenth
            // closes the manager, about 9.5 seconds after the adapter turned off. A DISCONNECTED
            // event in between resets the session, which removes the pending run and the counter.
            OximeterMainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    intDisconnectCount++;
                    if (intDisconnectCount < 10) {
                        if (mBLEManager != null) {
                            mBLEManager.disconnectDevice();
                        }
                        waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 1000);
                    } else {
                        // 中斷藍牙
                        if (mBLEManager != null) {
                            mBLEManager.close();
                        }
                        initialBleStatus();
                    }
                }
            });
        }
    };

    private final Runnable rnbWaitCancel = new Runnable() {
        @Override
        public void run() {
            // Final step of a cancel: close the manager, reset, and leave the screen if back was
            // pressed.
            OximeterMainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (mBLEManager != null) {
                        mBLEManager.close();
                    }

                    initialBleStatus();
                    if (isBack) {
                        goMain();
                    }
                }
            });
        }
    };

    private final BroadcastReceiver onBleReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // A missing state extra yields 0, which matches no case and is ignored.
                final int blnBlestate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blnBlestate){
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                        // if bluetooth is turned off during scanning or measuring, disconnect the device.
                        if(blnBtOn){
                            waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 500);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oximeter_main2);

        // Views, listeners, receivers and the manager are set up before the permission request,
        // because the result callbacks can reach all of them.
        findViews();
        setEvents();
        registerReceivers();
        initialBle();

        permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
        permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);
        permissionRequestHelper.setOnBluetoothEnableResult(onBluetoothEnableResult);
        // API level 31 and above need the Bluetooth scan and connect runtime permissions as well
        // as location; lower levels ask for location only.
        if (Build.VERSION.SDK_INT >= 31) {
            final String[] permission = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            permissionRequestHelper.setPermissionArray(permission);
            permissionRequestHelper.requestPermissions();
        } else {
            final String[] permission = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            permissionRequestHelper.setPermissionArray(permission);
            permissionRequestHelper.requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending runnables are dropped before the manager is uninitialized, so none of them calls
        // into it or the views afterwards.
        mHandler.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(null);
        waitBackHandler.removeCallbacksAndMessages(null);
        waitConnectedHandler.removeCallbacksAndMessages(null);
        waitDisconnectHandler.removeCallbacksAndMessages(null);
        waitCancelHandler.removeCallbacksAndMessages(null);

        if (mBLEManager != null) {
            mBLEManager.uninitial();
        }

        unregisterReceivers();
    }

    @Override
    public void onBackPressed() {
        // isBack is set before cancelBle so every teardown path ends in goMain instead of offering
        // a reconnect.
        isBack = true;
        updateStatusView(BACK);
        cancelBle();
    }

    private void findViews() {
        llBack = findViewById(R.id.llBack);
        ivInfo = findViewById(R.id.ivInfo);
        ivChart = findViewById(R.id.ivChart);
        tvSPO2Value = findViewById(R.id.tvSPO2Value);
        tvHeartRateValue = findViewById(R.id.tvHeartRateValue);
        tvTips = findViewById(R.id.tvTips);
        tvDate = findViewById(R.id.tvDate);
        ivList = findViewById(R.id.ivList);
        avLoading = findViewById(R.id.avloading);
        ivReConnect = findViewById(R.id.ivReConnect);
        tvReconnect = findViewById(R.id.tvReconnect);
    }

    private void setEvents() {
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intOximeterHistory = new Intent(OximeterMainActivity.this, OximeterHistory.class);
                startActivity(intOximeterHistory);
            }
        });

        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intOximeterInfo = new Intent(OximeterMainActivity.this, OximeterInfo.class);
                startActivity(intOximeterInfo);
            }
        });

        ivChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intOximeterChart = new Intent(OximeterMainActivity.this, OximeterChart.class);
                startActivity(intOximeterChart);
            }
        });

        // The reconnect button reruns the whole permission, location and Bluetooth chain with the
        // same arrays as onCreate, ending in a new scan.
        ivReConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 31) {
                    final String[] permission = {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                    permissionRequestHelper.setPermissionArray(permission);
                    permissionRequestHelper.requestPermissions();
                } else {
                    final String[] permission = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
                    permissionRequestHelper.setPermissionArray(permission);
                    permissionRequestHelper.requestPermissions();
                }
            }
        });
    }

    private void registerReceivers() {
        // The two service result receivers are registered on the application context and not
        // exported; the adapter state receiver is registered on the activity itself.
        IntentFilter addSPO2RecordFilter = new IntentFilter("WowGoHealthADD_SPO2_RECORD_SERVICE");
        addSPO2RecordFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), this.onAddSPO2RecordService, addSPO2RecordFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(onBleReceiver, bluetoothFilter);

        IntentFilter getSPO2RecordByDateFilter = new IntentFilter("WowGoHealthGET_SPO2_RECORD_BY_DATE_SERVICE");
        getSPO2RecordByDateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), this.onGetSPO2RecordByDateService, getSPO2RecordByDateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceivers() {
        // Each unregister is wrapped separately, so a receiver that is not registered does not
        // stop the others from being removed.
        try {
            this.getApplicationContext().unregisterReceiver(onAddSPO2RecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(onBleReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.getApplicationContext().unregisterReceiver(onGetSPO2RecordByDateService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callAddSPO2RecordService() {
        Intent intent = new Intent(OximeterMainActivity.this, AddSPO2RecordService.class);
        // Both service intents carry this class's name as the FromActivity extra.
        intent.putExtra("FromActivity", OximeterMainActivity.class.toString());
        startService(intent);
    }

    private void callGetSPO2RecordByDateService() {
        // Builds a window from 90 days ago at 00:00:00 to today at 23:59:59, which is 91 calendar
        // days, as US-locale date strings with a T separator.
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        final String strEnd = sdf.format(calendar.getTime()) + "T23:59:59";
        calendar.add(Calendar.DATE, -90);
        final String strStart = sdf.format(calendar.getTime()) + "T00:00:00";

        final Intent intent = new Intent(this, GetSPO2RecordByDateService.class);
        intent.putExtra("Start", strStart);
        intent.putExtra("End", strEnd);
        intent.putExtra("FromActivity", OximeterMainActivity.class.toString());
        startService(intent);
    }

    private void initialBle() {
        // Registers bleCallback with the shared manager; if getInstance returns null, no scan is
        // ever started, because initialBleScan checks it first.
        mBLEManager = BLEManager.getInstance();
        if (mBLEManager != null) {
            mBLEManager.Initial(getApplicationContext(), bleCallback);

            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        }
    }

    private void onBtStart() {
        setupBleDevice();
        initialBleScan();
    }

    private void setupBleDevice() {
        if (mBLEManager != null) {
            // Clearing first keeps repeated starts, such as reconnect presses, from adding the
            // same two profiles again.
            mBLEManager.clearAllDevice();
            GSH601BleDevice b1 = new GSH601BleDevice();
            mBLEManager.addDevice(b1.bleDevice);

            GSH602BleDevice b2 = new GSH602BleDevice();
            mBLEManager.addDevice(b2.bleDevice);
        }
    }

    private void initialBleScan() {
        if (mBLEManager != null) {
            // Both statuses start at idle, so a BLE_ERROR from an earlier session is not read as a
            // failure of this one.
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;

            // Without Bluetooth support nothing happens and the views stay as they are; with the
            // adapter off, enabling is requested, and its result returns through
            // onBluetoothEnableResult.
            if (mBLEManager.isSupportBluetooth()) {
                if (mBLEManager.isBluetoothAvailable()) {
                    updateStatusView(LOADING);
                    // The actual scan starts 2000 ms later and only if the session was not reset
                    // in the meantime; blnBtOn is set below, before the delay can elapse.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (blnBtOn) {
                                mBLEManager.scanLeDevice21(true);
                            }
                        }
                    }, 2000);

                    // SCANNING is set locally right away, so cancelBle treats the screen as
                    // scanning even during those first 2 seconds.
                    bleStatus = BluetoothStatus.BLE_STATUS_SCANNING;
                    blnBtOn = true;
                    setScreenOn();

                    // Four timed rescan checks; rnbReScan describes what each one does.
                    intScanRepeaterCount = 0;
                    scanHandler.postDelayed(rnbReScan, 15000);
                    scanHandler.postDelayed(rnbReScan, 30000);
                    scanHandler.postDelayed(rnbReScan, 45000);
                    scanHandler.postDelayed(rnbReScan, 60000);
                } else {
                    permissionRequestHelper.requestEnableBluetooth();
                }
            }
        }
    }

    private void initialBleStatus() {
        // Ends a session: it cancels every named runnable, returns both statuses to idle and
        // clears blnBtOn, so pending scan starts do nothing and later status events only record
        // bleStatus.
        intDisconnectCount = 0;
        waitDisconnectHandler.removeCallbacks(rnbWaitDisconnect);
        scanHandler.removeCallbacks(rnbReScan);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);
        waitConnectedHandler.removeCallbacks(rnbWaitConnected);
        bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        blnBtOn = false;
        // While the user is leaving, the reconnect view is not shown, so the disconnecting text
        // stays up.
        if (!isBack) {
            updateStatusView(RECONNECT);
        }
        releaseScreenOn();
    }

    private void cancelBle() {
        // Teardown depends on the current status; when isBack is set, each path ends in goMain,
        // either directly, after a delay, or after the DISCONNECTED event.
        if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING) {
            if (mBLEManager != null) {
                mBLEManager.scanLeDevice21(false);
            }
            waitCancelHandler.postDelayed(rnbWaitCancel, 1000);
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
            // Saves before disconnecting; the DISCONNECTED event that follows calls saveDB again,
            // which then finds the values reset and inserts nothing.
            saveDB();
            if (mBLEManager != null) {
                mBLEManager.disconnectDevice();
            }
        } else if (bleStatus == BluetoothStatus.BLE_ERROR || bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
            if (mBLEManager != null) {
                mBLEManager.close();
            }
            initialBleStatus();
            if (isBack) {
                goMain();
            }
        } else {
            // initialBleStatus runs before the cancel is posted because it removes rnbWaitCancel
            // and would otherwise drop it.
            if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING || bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTING) {
                initialBleStatus();
                waitCancelHandler.postDelayed(rnbWaitCancel, 1000);
            } else {
                initialBleStatus();
                if (isBack) {
                    goMain();
                }
            }
        }
    }

    private void updateStatusView(int i) {
        switch (i) {
            case LOADING:
                tvTips.setText(getResources().getString(R.string.scanning));
                avLoading.setVisibility(View.VISIBLE);
                ivReConnect.setVisibility(View.GONE);
                tvReconnect.setVisibility(View.GONE);
                // Starting a scan clears the shown and stored readings, so a value from the
                // previous session cannot be saved with this one.
                tvSPO2Value.setText("- -");
                tvHeartRateValue.setText("- -");
                tvDate.setText("");
                Spo2Value = 0;
                HeartRateValue = 0;
                break;
            case RECONNECT:
                tvTips.setText(getResources().getString(R.string.ble_please_try_again));
                avLoading.setVisibility(View.GONE);
                ivReConnect.setVisibility(View.VISIBLE);
                tvReconnect.setVisibility(View.VISIBLE);
                break;
            case MEASURING:
                tvTips.setText(getResources().getString(R.string.measuring));
                avLoading.setVisibility(View.VISIBLE);
                ivReConnect.setVisibility(View.GONE);
                tvReconnect.setVisibility(View.GONE);
                break;
            case BACK:
                tvTips.setText(getResources().getString(R.string.oximeter_disconnecting));
                avLoading.setVisibility(View.VISIBLE);
                ivReConnect.setVisibility(View.GONE);
                tvReconnect.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void setScreenOn() {
        // Keeps the screen on and shows the window over the lock screen during a session;
        // releaseScreenOn clears the same four flags.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void releaseScreenOn() {
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void saveDB() {
        // A reading with either value at or below zero is not stored, which also makes a repeated
        // call after a save do nothing.
        if (Spo2Value <= 0 || HeartRateValue <= 0) {
            return;
        }
        // The record time is the device's local time in yyyy-MM-dd HH:mm:ss with the US locale;
        // the same string is shown in tvDate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        final String strDate = sdf.format(new Date());
        OximeterData data = new OximeterData();
        data.setSpo2(Spo2Value);
        data.setHeartRate(HeartRateValue);
        data.setRecordTime(strDate);
        data.setServerID("0");
        data.setStatus("1");
        data.setMac(strMac);
        data.setVersion("");
        data.setDeviceType("");
        data.setMemo("");
        dbHelper.insertOximeterRecord(data, userinfo.getUserId());

        // The pair is cleared after the insert, so one measurement is stored only once.
        Spo2Value = 0;
        HeartRateValue = 0;

        if (!isBack) {
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(strDate);
            updateStatusView(RECONNECT);
            tvTips.setText(getResources().getString(R.string.last_measurement_time));

            Toast.makeText(this, getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        }

        // Without internet the record stays only in the local database; with it, the 90-day fetch
        // runs, and its result may start the upload.
        if (commonfun.haveInternet(OximeterMainActivity.this)) {
            callGetSPO2RecordByDateService();
        }
    }

    private void goMain() {
        // Opens the main page and finishes this activity, which leads to the onDestroy cleanup.
        Intent intMyMainPage = new Intent(OximeterMainActivity.this, MyMainPage.class);
        startActivity(intMyMainPage);
        finish();
    }
}
