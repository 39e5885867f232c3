/*
 * Adds a new blood pressure record or edits an existing one: three pickers hold systolic,
 * diastolic and pulse, and a save stores either the manual entry or a reading that arrives from a
 * Bluetooth LE meter. onCreate reads the intent extras to choose the mode and the record to show.
 * The Bluetooth button runs permission, GPS and Bluetooth-enable checks, then registers the meter
 * types and starts a scan that Handler timers watch for retry, connect and disconnect. The status
 * callback, the timers and cancelBle all share bleStatus, preBleStatus, blnBtOn and
 * waitCancelFlag, and initialBleStatus resets them together. Every save goes through
 * insertBloodPressureData, which writes locally, refreshes or leaves the screen, and then, when
 * online, uploads each record not yet uploaded, one at a time.
 */
package tw.com.lanritro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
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

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;
import com.meldarix.api.BLEManager;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodGlucoseData;
import com.meldarix.api.BloodPressureData;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.SPO2Data;
import com.meldarix.api.TemperatureData;
import com.meldarix.api.WeightScaleData;
import com.meldarix.bloodpressure.BP822BleDevice;
import com.meldarix.bloodpressure.BP885BleDevice;
import com.meldarix.bloodpressure.BPLS802BleDevice;
import com.meldarix.bloodpressure.BPTruly2BleDevice;
import com.meldarix.bloodpressure.BPTrulyBleDevice;
import com.meldarix.bloodpressure.GSH822BLEDevice;
import com.meldarix.bloodpressure.GSH823BLEDevice;
import com.meldarix.bloodpressure.GSH_862BLEDevice;
import com.landaNix.picker.BP_ThreeItemPicker;
import com.landaNix.picker.DateTimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodPressureAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.BloodPressureDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.lanleto.R;

public class NewOrEditBloodPressure extends MainActivity {
    public static final String TAG = "NewOrEditBloodPressure";

    /**
     * 頁面屬性
     */
    private boolean NewOrEdit = true;
    /**
     * Server-side id of the shown record: 0 for a new record, otherwise taken from the loaded
     * record. Manual saves copy it into the record, and uploadData uses 0 to choose add over
     * update.
     */
    private int ServerId = 0;
    /**
     * Written into the IRPD flag of manual saves as 1 when true and 0 when false.
     */
    private boolean irFlag = false;

    /**
     * UI Components
     */
    private BP_ThreeItemPicker BpView;
    private TextView tvBPRemark;
    private TextView tvDate;
    /**
     * Holds the blood pressure category text that setBpWarningMsg picks; it is cleared when there
     * is no dated record.
     */
    public TextView tx_bpWarningMessage;

    private ProgressDialog waitProgressDialog;
    private ProgressDialog progressDialog;
    /**
     * Rebuilt by getBtProgressDialog whenever the Bluetooth status message changes; the previous
     * dialog is dismissed before a new one replaces it.
     */
    private AlertDialog btProgressDialog;

    private TextView tvNotUploadCount;
    private TextView bpReachedRateTv;
    private ImageButton btnBle;

    /**
     * 藍芽功能
     */
    private boolean bleGetNewData;
    /**
     * Counts rnbReScan runs since the last initialBleScan, which resets it to 0; the count picks
     * both the restart delay and the give-up run.
     */
    private int intScanRepeaterCount;
    private BLEManager mBLEManager;
    /**
     * True from the start of a scan until initialBleStatus; while it is false, the status callback
     * only records the new status, and rnbReScan and the delayed scan start do nothing.
     */
    private boolean blnBtOn = false;
    /**
     * Set once Bluetooth is found available; onPause, onStop and onDestroy call cancelBle only
     * when it is set.
     */
    private boolean LeSupport = false;
    /**
     * Latest status reported by the manager. preBleStatus keeps the one before it, because
     * DISCONNECTED and ERROR are handled by the state they came from.
     */
    private BluetoothStatus bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    private BluetoothStatus preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    /**
     * Reassigned to a new Handler each time rnbWaitDisconnect is reposted; waitConnectedHandler
     * and waitCancelHandler are reassigned the same way.
     */
    private Handler waitDisconnectHandler = new Handler();
    private final Handler scanHandler = new Handler();
    private Handler waitConnectedHandler = new Handler();
    private final Handler mHandler = new Handler();
    private Handler waitCancelHandler = new Handler();
    /**
     * Set by cancelBle while it waits for a scan or connection to wind down; a CONNECTED event
     * during that wait is closed at once. initialBleStatus clears it.
     */
    private boolean waitCancelFlag = false;
    /**
     * Number of rnbWaitDisconnect runs since the last initialBleStatus.
     */
    private int intDisconnectCount = 0;

    private PermissionRequestHelper permissionRequestHelper;

    private boolean isManualSaved = false; // 防止手動儲存時重複儲存

    /**
     * 本機資料庫操作
     */
    private BloodPressureDao recordDao;

    /**
     * web api
     */
    private final BloodPressureAPI bloodPressureAPI = SoapProvider.getInstance().getBloodPressureAPI();

    /**
     * 讀取藍芽健康測量儀器回傳資料等待時間計時器
     */
    private final Runnable rnbWaitDisconnect = new Runnable() {
        // Tries disconnectDevice once a second and gives up with close on the tenth run. The first
        // run comes 2 s after the last reading, so runs 1 to 9 disconnect and run 10 closes about
        // 11 s after that reading, unless a DISCONNECTED event resets everything sooner.
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "rnbWaitDisconnect intDisconnectCount = " + intDisconnectCount);
                    intDisconnectCount++;
                    if (intDisconnectCount < 10) {
                        if (mBLEManager != null) mBLEManager.disconnectDevice();
                        waitDisconnectHandler = new Handler();
                        waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 1000);
                    } else {
                        if (mBLEManager != null) mBLEManager.close();
                        initialBleStatus();
                    }
                }
            });
        }
    };

    /**
     * 重新查詢藍芽測量儀器計時器
     */
    private final Runnable rnbReScan = new Runnable() {
        // Posted four times by initialBleScan, at 15, 30, 45 and 60 s. Runs 1 to 3 stop the scan
        // and restart it after 2, 4 or 6 s if the status is still SCANNING; run 4 stops the scan,
        // resets and asks the user to try again. A discovered device removes all pending runs.
        @Override
        public void run() {
            if (blnBtOn) {
                intScanRepeaterCount++;
                if (intScanRepeaterCount < 4) {
                    mBLEManager.scanLeDevice21(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING)
                                mBLEManager.scanLeDevice21(true);
                        }
                    }, intScanRepeaterCount * 1000 * 2);
                    Log.i(TAG, "rnbReScan " + intScanRepeaterCount);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mBLEManager != null) mBLEManager.scanLeDevice21(false);
                            initialBleStatus();
                            Toast.makeText(NewOrEditBloodPressure.this, R.string.ble_please_try_again, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * 取消藍芽連線計時器
     */
    private final Runnable rnbWaitCancel = new Runnable() {
        // Ends the cancel wait that showCancelWaitDialog starts, 3 s after cancelling a scan or 5
        // s after cancelling a connect or disconnect: it closes the manager and resets the state.
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBLEManager != null) mBLEManager.close();
                    initialBleStatus();
                }
            });
        }
    };

    /**
     * Check the state of the connection and determine whether should unbound the BLE device
     */
    private final Runnable rnbWaitConnected = new Runnable() {
        // Posted 10 s after a CONNECTING event. If no CONNECTED event has come by then, it closes
        // the link, resets, and starts a new scan 500 ms later.
        @Override
        public void run() {
            if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBLEManager != null) mBLEManager.close();
                        initialBleStatus();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initialBleScan();
                            }
                        }, 500);
                    }
                });
            }
        }
    };

    /**
     * 處理藍芽裝置量測回傳的資料
     */
    private final BleManagerCallback.bleManagerCallback bleCallback = new BleManagerCallback.bleManagerCallback() {
        // Any discovered device removes the pending rnbReScan runs, so the scan is not restarted
        // or abandoned after a meter shows up.
        @Override
        public void onDiscoverDevice(BluetoothDevice device, int RSSI, byte[] scanRecord) {
            scanHandler.removeCallbacks(rnbReScan);
        }

        @Override
        public void onUpdateStatus(final BluetoothDevice device, final BluetoothStatus status, final int error) {
            Log.d(TAG, "onUpdateStatus status = " + status + " errorCode = " + error);
            NewOrEditBloodPressure.this.runOnUiThread(new Runnable() {
                public void run() {
                    bleStatus = status;

                    // A link that comes up during a cancel wait is closed at once. Otherwise, after
                    // BLE has been cancelled or reset, later events only update bleStatus.
                    // preBleStatus is left as it was.
                    if (waitCancelFlag && status == BluetoothStatus.BLE_STATUS_CONNECTED) {
                        if (mBLEManager != null) mBLEManager.close();
                        initialBleStatus();
                        return;
                    }
                    if (!blnBtOn) return;

                    if (status == BluetoothStatus.BLE_STATUS_CONNECTING) {
                        waitConnectedHandler = new Handler();
                        // The CONNECTED event removes this check; if the event never arrives,
                        // rnbWaitConnected restarts the scan.
                        waitConnectedHandler.postDelayed(rnbWaitConnected, 1000 * 10);// Check the state of the connection after a for period of time
                    } else if (status == BluetoothStatus.BLE_STATUS_CONNECTED) {

                        waitConnectedHandler.removeCallbacks(rnbWaitConnected);

                        if (waitCancelFlag) {
                            if (mBLEManager != null) mBLEManager.close();
                            initialBleStatus();
                            return;
                        }

                        // Cleared on each new connection so that the first reading on it is saved.
                        bleGetNewData = false;

                        if (btProgressDialog != null && btProgressDialog.isShowing()) {
                            btProgressDialog.dismiss();
                        }
                        btProgressDialog = getBtProgressDialog(getResources().getString(R.string.receive_bp_data));
                        btProgressDialog.show();
                    } else if (status == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
                            // 有可能是量測後, 對方端主動中斷
                            if (mBLEManager != null) mBLEManager.close();
                            initialBleStatus();
                        } else {
                            // A drop before the link reached CONNECTED is taken as a failed
                            // attempt: close, reset and scan again after 500 ms.
                            if (mBLEManager != null) mBLEManager.close();
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    initialBleScan();
                                }
                            }, 500);
                        }
                    } else if (status == BluetoothStatus.BLE_ERROR) {
                        // An error while scanning or connecting stops whichever was running and
                        // rescans after 500 ms. An error on a connected link that has not
                        // delivered a reading shows the error code and stops. An error after a
                        // reading has arrived only updates the status fields.
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_SCANNING || preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                            if (mBLEManager != null) {
                                if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                                    mBLEManager.close();//掃描和關閉藍芽裝置要根據preBleStatus來
                                } else {
                                    mBLEManager.scanLeDevice21(false);
                                }
                            }
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    initialBleScan();
                                }
                            }, 500);
                        } else if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED && !bleGetNewData) {
                            String message = getResources().getString(R.string.ble_please_try_again);
                            Toast.makeText(NewOrEditBloodPressure.this, message + " (error:" + error + ")", Toast.LENGTH_SHORT).show();
                            if (mBLEManager != null) {
                                mBLEManager.close();
                            }
                            initialBleStatus();
                        }
                    }

                    // This records the status even when a branch above has just reset preBleStatus
                    // to IDLE through initialBleStatus; for example, after a DISCONNECTED event
                    // the field ends up as DISCONNECTED.
                    preBleStatus = status;
                }
            });
        }

        @Override
        public void onReceiveEcgMeasurementData(BluetoothDevice arg0,int arg1, byte[] arg2) {
            // NA
        }



        @Override
        public void onReceiveBloodPressureMeasurementData(final BluetoothDevice device, final BloodPressureData data) {
            // Only the first reading on a connection becomes a record, guarded by bleGetNewData.
            // Every reading, later ones included, disables the button and restarts the 2 s wait
            // before disconnecting.
            Log.d(TAG, "onReceiveBloodPressureMeasurementData SBP = " + data.getSbp() + " DBP = " + data.getDbp() + " Pulse = " + data.getPulse() + " IRR=" + data.getIrregularPulseDetection());

            if (!bleGetNewData) {
                bleGetNewData = true;

                GetDateTimeUtil dateTimeUtil = new GetDateTimeUtil();
                // Seconds and milliseconds are appended after what getDateTime returns, so the
                // stored date has one more colon-separated part than the picker text; onCreate and
                // Back cut it back to two parts for display.
                String dateTime = GetDateTimeUtil.getDateTime() + ":" + dateTimeUtil.getSecond() + "." + dateTimeUtil.getMilliSecond();

                final tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record = new tw.com.meldarix.wghserieslibrary.entity.BloodPressureData();
                record.setUserId(userinfo.getUserId());
                record.setDate(dateTime);
                record.setSBP(String.valueOf(data.getSbp()));
                record.setDBP(String.valueOf(data.getDbp()));
                record.setPulse(String.valueOf(data.getPulse()));
                record.setRemark(getString(R.string.record_by_pressure_meter));
                record.setServerId(0);
                // Update flag 1 marks the record for upload, and server id 0 makes uploadData add
                // it rather than update it; a confirmed upload sets the flag to 0.
                record.setUpdateFlag(1);
                record.setIRPDFlag(data.getIrregularPulseDetection());
                record.setStatus("A");
                record.setAutoMeasure("Y");
                record.setMacAddress(device.getAddress());
                record.setDeviceType("NP");
                record.setLastUpdate("");
                record.setAVI(0);
                record.setAPI(0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (btProgressDialog != null && btProgressDialog.isShowing()) {
                            btProgressDialog.dismiss();
                        }
                        // Stores the reading and, in new mode, refreshes the screen through Back
                        // so the pickers show it.
                        insertBloodPressureData(record);
                    }
                });
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    btnBle.setEnabled(false);
                    waitDisconnectHandler.removeCallbacks(rnbWaitDisconnect);
                    // Each reading pushes the disconnect wait back by 2 s, so disconnect starts 2
                    // s after the last reading.
                    waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 1000 * 2);// 等待斷線
                }
            });
        }

        @Override
        public void onReceiveLogMessage(String arg0) {
            // NA
        }

        @Override
        public void onReceiveSPO2MeasurementData(BluetoothDevice arg0, SPO2Data arg1) {
            // NA
        }

        @Override
        public void onReceiveSPO2PlethWave(int arg0) {
            // NA
        }

        @Override
        public void onReceiveTemperatureMeasurementData(BluetoothDevice arg0,
                                                        TemperatureData arg1) {
            // NA
        }


        @Override
        public void onReceiveWeightScaleMeasurementData(BluetoothDevice arg0,
                                                        WeightScaleData arg1) {
            // NA
        }

        @Override
        public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice arg0,
                                                         BloodGlucoseData arg1) {
            // NA
        }
    };

    /**
     * Activity OnCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView. Its result tells initTitleBar
        // whether the custom title bar is available.
        boolean isTitleBarEnable = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.bp_add2);

        try {
            // 取得資料庫操作instance
            recordDao = DatabaseProvider.getInstance().getBloodPressureDao();

            // 判斷新增或修改
            NewOrEdit = getIntent().getBooleanExtra("NewOrEdit", true);

            // 是否來自自動量測而來
            String autoMeasure = getIntent().getStringExtra("autoMeasure");
            // Anything other than "Y", including a missing extra, counts as a manual record.
            boolean isAutoMeasure = autoMeasure != null && autoMeasure.equals("Y");

            String title;
            boolean isSaveEnable;

            if (NewOrEdit) {
                title = getString(R.string.strNewBPRecord);
                // A new record can be saved only if the theme allows manual saving. An existing
                // record can be saved unless it came from a meter and the theme forbids changing
                // such records.
                isSaveEnable = CustomThemeHelper.getInstance().supportRecordManualSave();
            } else {
                title = getString(R.string.strEditBPRecord);
                isSaveEnable = !isAutoMeasure || CustomThemeHelper.getInstance().supportAutoRecordModify();
            }

            // When saving is not allowed, the save button gets an empty label.
            String txtSave = isSaveEnable ? getString(R.string.strSave) : "";

            // 設定內共用title 名稱
            initTitleBar(isTitleBarEnable, title, txtSave, NewOrEdit, NewOrEdit, false, true, !NewOrEdit);

            // 找Views 並建置物件
            boolean isAutoReadOnly = isAutoMeasure && !CustomThemeHelper.getInstance().supportAutoRecordModify();
            // Meter records that the theme forbids changing get a disabled date, pickers and
            // remark.
            findViewsAndObjectInitialSet(NewOrEdit, isAutoReadOnly);

            // 取前頁傳進來的資料作顯示
            int recordId = getIntent().getIntExtra("recordId", -1);

            tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record;

            // Without a recordId extra (-1), the newest stored record is shown, or default values
            // if there is none, and ServerId stays 0. With a recordId, that record is loaded and
            // its server id is kept for the update.
            if (recordId == -1) {
                record = getNewestRecord();
                ServerId = 0;
            } else {
                record = recordDao.getBloodPressureRecordByRecordId(recordId);
                ServerId = record.getServerId();
            }

            // 為了保險起見，這邊預留做日期的防呆
            String dateTimeFromDB = record.getDate();
            // Keeps only the first two colon-separated parts: a date of the form "d h:m:s.ms"
            // splits into three pieces and becomes "d h:m". Null, empty or two-part values pass
            // through unchanged.
            String bpView_date_time = dateTimeFromDB == null || dateTimeFromDB.split(":").length < 3 ? dateTimeFromDB : dateTimeFromDB.split(":")[0] + ":" + dateTimeFromDB.split(":")[1];

            // 將取回來的資料在UI上呈現
            refreshRecordView(bpView_date_time, record);

            // 初始藍牙裝置
            // 把藍芽連線狀況改為IDLE
            initialBle();

            // 設定未上傳數據
            setNotUploadCount();

            permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
            permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);
            permissionRequestHelper.setOnBluetoothEnableResult(onBluetoothEnableResult);

        } catch (Exception e2) {
            // Any failure during setup, such as a non-numeric value in the record, is only logged,
            // and the activity stays open in whatever state it reached.
            commonfun.sendErrLog(e2, this, "NewOrEditBloodPressure onCreate Exception");
        }

    }


    /**
     * Finds the views and applies the mode: new mode shows the reached-rate text, the Bluetooth
     * button and the bottom tab bar, and edit mode hides them. It also builds the two
     * non-cancelable progress dialogs.
     */
    private void findViewsAndObjectInitialSet(boolean isNew, boolean autoReadOnly) {
        // 設定小提醒部分的監聽
        LinearLayout ll = findViewById(R.id.linearLayout_note);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(NewOrEditBloodPressure.this, BPInfoActivity.class);
                startActivity(i);
            }
        });

        // 找几個會用到的UI object
        tvNotUploadCount = findViewById(R.id.tvHeader);

        // 設定一下字型大小
        initSubTitleStyle(tvNotUploadCount);

        bpReachedRateTv = findViewById(R.id.textView_reachedRate);
        btnBle = findViewById(R.id.bt_bp);
        LinearLayout ll_tabbar = findViewById(R.id.ll_tabbar);

        // 設定底部tab bar
        initBottomTabBar(ll_tabbar);

        if (isNew) {
            bpReachedRateTv.setVisibility(View.VISIBLE);
            btnBle.setVisibility(View.VISIBLE);
            ll_tabbar.setVisibility(View.VISIBLE);
        } else {
            bpReachedRateTv.setVisibility(View.GONE);
            // The Bluetooth button becomes INVISIBLE rather than GONE, so it keeps its space in
            // the layout.
            btnBle.setVisibility(View.INVISIBLE);
            ll_tabbar.setVisibility(View.GONE);
        }

        int dateTextColor = CustomThemeHelper.getInstance().getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));

        tvDate = findViewById(R.id.tv_bpAddHeader);
        tvDate.setTextColor(dateTextColor);

        tx_bpWarningMessage = findViewById(R.id.tx_bpWarningMessage);
        BpView = findViewById(R.id.DatePicker_bp);
        tvBPRemark = findViewById(R.id.BPremark);

        if (autoReadOnly) {
            tvDate.setEnabled(false);
            BpView.setItemEnabled(false);
            tvBPRemark.setEnabled(false);
        }

        // waitProgressDialog covers the cancel waits of showCancelWaitDialog; progressDialog is
        // dismissed in onStop if it is showing.
        waitProgressDialog = new ProgressDialog(this);
        waitProgressDialog.setMessage(getResources().getString(R.string.processing));
        waitProgressDialog.setCancelable(false);
        waitProgressDialog.setCanceledOnTouchOutside(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        int unitBgColor = CustomThemeHelper.getInstance().getColor("color_record_unit_background", ContextCompat.getColor(this, R.color.theme_record_unit_background_color));

        findViewById(R.id.rlTitle).setBackgroundColor(unitBgColor);
        findViewById(R.id.rlTitleUnit).setBackgroundColor(unitBgColor);

    }

    // 設定未上傳數量
    private void setNotUploadCount() {
        // 取得用戶未上傳的紀錄
        int notUploadCount = recordDao.getNotUploadBloodPressureRecordCountByUserId(userinfo.getUserId());
        // Shows how many of the user's records are still waiting for upload; uploadData and Back
        // call it again to keep the count current.
        String text = getResources().getString(R.string.BPRecord_) + notUploadCount + getResources().getString(R.string.how_many_not_uploaded);
        tvNotUploadCount.setText(text);
    }

    /**
     * 設定達成率
     */
    private void setBpReachedRate() {

        if (getString(R.string.language).equals("th-th")) {
            bpReachedRateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }

        // Computes this week's span from the locale's first day of the week. Example: with Sunday
        // first and today a Wednesday, the start is the Sunday before, and the end is that Sunday
        // plus one week minus one day, the Saturday.
        Calendar calendar = Calendar.getInstance();

        // Set UI
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

        // 本週第一天依系統語系的firstDayOfWeek而定
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

        String intervalStart = dateFormat.format(calendar.getTime());

        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        calendar.add(Calendar.DAY_OF_YEAR, -1); //減1日，即本週最後一天

        String intervalEnd = dateFormat.format(calendar.getTime());
        //Find Record by date range
        int count = recordDao.getBloodPressureRecordCountByIntervalTime(userinfo.getUserId(), intervalStart, intervalEnd);

        // The reminder setting read with key "0" is the weekly target count and the divisor of the
        // rate.
        int measureTimes = dbHelper.getReminderSetting("0");
        Log.d(TAG, "measureTimes: " + measureTimes);
        float reachedRate = 0.0f;

        if (measureTimes > 0) {
            // Example: 3 records against a target of 7 gives 42.857…, shown as "42.9%". Counts
            // above the target are capped at 100, and a target of 0 or less shows 0.0%.
            reachedRate = count * 100.0f / measureTimes;
            if (reachedRate > 100) {
                reachedRate = 100;
            }
        }

        String label = getResources().getString(R.string.week_achieved) + ": " + String.format(Locale.US, "%.1f", reachedRate) + "%";
        bpReachedRateTv.setText(label);
    }

    /**
     * 如果語系為泰文，調整textView內文字大小
     */
    private void setTextSize() {
        // Only the th-th language string changes these sizes; all other languages keep the layout
        // sizes.
        if (getString(R.string.language).equals("th-th")) {
            TextView tv = findViewById(R.id.tvUnit);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            tv = findViewById(R.id.tvFoodName);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            tv = findViewById(R.id.tvCalorie);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        }
    }

    /**
     * 取得本機資料庫最新的一筆血壓資料
     */
    private tw.com.meldarix.wghserieslibrary.entity.BloodPressureData getNewestRecord() {
        // When the user has no records, returns defaults of 120/80 with pulse 70 and an empty
        // date, and the empty date makes setBpWarningMsg leave the category text blank.
        tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record = recordDao.getBloodPressureRecordNewestByUserId(userinfo.getUserId());

        if (record == null) {
            record = new tw.com.meldarix.wghserieslibrary.entity.BloodPressureData();
            record.setDate("");
            record.setSBP("120");
            record.setDBP("80");
            record.setPulse("70");
        }

        return record;
    }

    /**
     * 依照給定的資料，設定此頁面UI上的元件
     */
    private void refreshRecordView(String bpDate, tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record) {
        tvDate.setText(bpDate);
        tvBPRemark.setText(record.getRemark());

        // A picker index is the value minus the first entry of that picker's array. Example: if
        // the systolic array began at 60, an SBP of 120 selects index 60. Values that are not
        // numbers throw NumberFormatException.
        int sbpIndex = Integer.parseInt(record.getSBP()) - Integer.parseInt(getResources().getStringArray(R.array.threepicker_sbp)[0]);
        int dbpIndex = Integer.parseInt(record.getDBP()) - Integer.parseInt(getResources().getStringArray(R.array.threepicker_dbp)[0]);
        int pulseIndex = Integer.parseInt(record.getPulse()) - Integer.parseInt(getResources().getStringArray(R.array.threepicker_pulse)[0]);

        BpView.setItem(sbpIndex, dbpIndex, pulseIndex);

        // 設定血壓警告
        setBpWarningMsg(record);

        // 設定AVI API
        LinearLayout avi_Layout = findViewById(R.id.ll_avi);

        // The AVI/API row appears only when at least one of the two values is positive.
        if (record.getAVI() <= 0 && record.getAPI() <= 0) {
            avi_Layout.setVisibility(View.GONE);
        } else {
            avi_Layout.setVisibility(View.VISIBLE);
            TextView tvAVI = findViewById(R.id.tvAVI);
            tvAVI.setText(String.valueOf(record.getAVI()));
            TextView tvAPI = findViewById(R.id.tvAPI);
            tvAPI.setText(String.valueOf(record.getAPI()));
        }
    }

    private void setBpWarningMsg(tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record) {
        // Cleared first, so a null record or one with no date leaves the message empty.
        tx_bpWarningMessage.setText("");

        if (record == null)
            return;

        String date = record.getDate();

        if ((date == null) || (date.length() == 0))
            return;

        int sbp = Integer.parseInt(record.getSBP());
        int dbp = Integer.parseInt(record.getDBP());

        String bp_warning_msg = "";

        // 異常(>=140/90)以警告色顯示，其餘以一般顏色顯示
        int normalColor = ContextCompat.getColor(NewOrEditBloodPressure.this, R.color.record_normal_text_color);
        int warningColor = ContextCompat.getColor(NewOrEditBloodPressure.this, R.color.record_warning_text_color);

        int textColor;

        // The colour uses its own threshold: 140 systolic or 90 diastolic and above is shown in
        // the warning colour.
        if (sbp >= 140 || dbp >= 90) {
            textColor = warningColor;
        } else {
            textColor = normalColor;
        }

        tx_bpWarningMessage.setTextColor(textColor);

        // The order of these tests decides the category. The two systolic-only cases come before
        // severe, so 185/85 is isolated systolic, 145/88 is borderline, 150/95 falls through to
        // mild, and 135/80 is high normal.
        if (sbp >= 140 && sbp <= 149 && dbp <= 90) {
            bp_warning_msg = getString(R.string.bp_borderline_systolic_hypertension);
        } else if (sbp >= 140 && dbp <= 90) {
            bp_warning_msg = getString(R.string.bp_isolated_systolic_hypertension);
        } else if (sbp >= 180 || dbp >= 110) {
            bp_warning_msg = getString(R.string.bp_severe_hypertension);
        } else if (sbp >= 160 || dbp >= 100) {
            bp_warning_msg = getString(R.string.bp_moderate_hypertension);
        } else if (sbp >= 140 || dbp >= 90) {
            bp_warning_msg = getString(R.string.bp_mild_hypertension);
        } else if (sbp >= 130 || dbp >= 85) {
            bp_warning_msg = getString(R.string.bp_high_normal);
        } else if (sbp >= 120 || dbp >= 80) {
            bp_warning_msg = getString(R.string.bp_normal);
        } else {
            bp_warning_msg = getString(R.string.bp_optimal);
        }

        tx_bpWarningMessage.setText(bp_warning_msg);
    }

    /**
     * Activity Lifecycle
     */
    @Override
    public void onResume() {
        // The reached rate is recomputed on every resume, so records added from other screens are
        // counted.
        super.onResume();

        setTextSize();
        setBpReachedRate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancelBle resets blnBtOn to false, so after onPause has cancelled a scan, the same check
        // in onStop normally skips the second call.
        if (LeSupport && blnBtOn) {
            cancelBle();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (LeSupport && blnBtOn) cancelBle();

        // 防止Activity onStop時若還有progressdialog在顯示會發生exception
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike onPause and onStop, this cancels whenever Bluetooth was found available, even
        // with no scan running. It then drops every delayed task on mHandler and the pending
        // cancel timer before the manager is uninitialised.
        if (LeSupport) cancelBle();
        mHandler.removeCallbacksAndMessages(null);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);
        if (mBLEManager != null) mBLEManager.uninitial();
    }


    /**
     * Method Override from {@link com.zendarel.utility.MainActivity}.
     */
    @Override
    protected void goToShare(View view) {
        super.goToShare(view);

        goShare();
    }

    /**
     * 执行分享
     */
    private void goShare() {
        // take screen shot
        View view = NewOrEditBloodPressure.this.getWindow().getDecorView();
        // Takes a screenshot of the whole window from its drawing cache, saves it as
        // BP_Result.png, and shares it. If the file could not be saved, nothing is shared.
        view = view.getRootView();
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        File imageFile = CommonFunction.saveBmpToInternal(this, bitmap, "BP_Result.png");

        if (imageFile != null) {
            Uri imageUri;
            // Below Android M a file Uri is used. From M on, a content Uri comes from FileProvider
            // with the app's authority string.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
                imageUri = Uri.fromFile(imageFile);
            }else {

                imageUri = FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", imageFile);
            }
            CommonFunction.shareCheckResult(this, imageUri);
        }
    }

    /*判断位置授权是否通过*/
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        // If every permission is granted, the GPS check runs first when it is needed, and
        // otherwise Bluetooth starts at once. A permanent denial only shows a toast, and any other
        // denial asks again through the manual request.
        @Override
        public void onResult(boolean isAllEnable, boolean isDontAskAgain) {
            if (isAllEnable) {
                if (permissionRequestHelper.needRequestForGPS()) {
                    permissionRequestHelper.requestForGpsDialog();
                } else {
                    onBtStart();
                }
            } else if (isDontAskAgain) {
                Toast.makeText(NewOrEditBloodPressure.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();

            } else {
                permissionRequestHelper.requestPermissionByManual();

            }
        }
    };

    /*判断GPS是否打开*/
    private final PermissionRequestHelper.OnEnableResult onGPSEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean isAllEnable) {
            // onBtStart runs only once location is switched on.
            if (isAllEnable) {
                onBtStart();
            } else {
                Toast.makeText(NewOrEditBloodPressure.this, R.string.need_turn_on_gps, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*判断蓝牙是打开*/
    private final PermissionRequestHelper.OnEnableResult onBluetoothEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean isAllEnable) {
            // Runs after the user switches Bluetooth on from the prompt that initialBleScan
            // raised. The meter types are already registered by then, so only the scan is
            // restarted, 500 ms later.
            if (isAllEnable) {
                LeSupport = true;
                btnBle.setClickable(true);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btnBle.setEnabled(true);
                        initialBleScan();
                    }
                }, 500);
            }
        }
    };


    /**
     * Toggles: a tap during an active Bluetooth session cancels it, and otherwise the meter list
     * is rebuilt and a scan starts.
     */
    private void onBtStart() {
        if (blnBtOn) {
            cancelBle();
        } else {
            setupBleDevice();
            initialBleScan();
        }
    }

    /**
     * 點擊藍芽按鈕，要求藍芽和位置權限
     */
    public void onCallBTbp(View view) {
        // From Android 12 (S) the Bluetooth scan and connect permissions are requested together
        // with location; older versions ask for location only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissionArray = {Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(permissionArray);
            permissionRequestHelper.requestPermissions();
        } else {
            String[] permissionArray = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(permissionArray);
            permissionRequestHelper.requestPermissions();
        }

    }

    /**
     * Method Override from {@link com.zendarel.utility.MainActivity}.
     */
    @Override
    protected void onClickTitleBarButton(View view) {
        super.onClickTitleBarButton(view);

        // The flag is cleared only by the OK button of the message dialog that Back shows in new
        // mode, or by a failed local save. In edit mode the activity finishes instead.
        if (isManualSaved) return;
        isManualSaved = true;

        // An empty date field, which happens when the user has no records, falls back to the
        // current date and time.
        String date = tvDate.getText().toString();
        if (date.length() == 0) {
            date = GetDateTimeUtil.getDateTime();
        }

        GetDateTimeUtil dateTimeUtil = new GetDateTimeUtil();
        // The seconds and milliseconds always come from the current time, even when the user
        // picked another date, in the same format that meter readings get.
        date = date + ":" + dateTimeUtil.getSecond() + "." + dateTimeUtil.getMilliSecond();

        // Inverse of refreshRecordView: each value is the first entry of its picker array plus the
        // selected index.
        String mSBP = String.valueOf(Integer.parseInt(getResources().getStringArray(R.array.threepicker_sbp)[0]) + BpView.getSBPIdx());
        String mDBP = String.valueOf(Integer.parseInt(getResources().getStringArray(R.array.threepicker_dbp)[0]) + BpView.getDBPIdx());
        String mPulse = String.valueOf(Integer.parseInt(getResources().getStringArray(R.array.threepicker_pulse)[0]) + BpView.getPulseIdx());
        // Backslashes and double quotes are removed from the remark before it is stored.
        String remark = tvBPRemark.getText().toString().replace("\\", "").replace("\"", "");

        tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record = new tw.com.meldarix.wghserieslibrary.entity.BloodPressureData();
        record.setUserId(userinfo.getUserId());
        record.setDate(date);
        record.setSBP(mSBP);
        record.setDBP(mDBP);
        record.setPulse(mPulse);
        record.setRemark(remark);
        record.setServerId(ServerId);
        record.setUpdateFlag(1);
        record.setIRPDFlag(irFlag ? 1 : 0);
        // New records are marked "A" and edits "U". Edits also carry the LastUpdate extra passed
        // in by the caller, which is null when that extra is missing.
        record.setStatus(NewOrEdit == true ? "A" : "U");
        record.setAutoMeasure("N");
        record.setMacAddress("");
        record.setDeviceType("");
        String lastUpdate = NewOrEdit == true ? "" : getIntent().getStringExtra("LastUpdate");
        record.setLastUpdate(lastUpdate);
        record.setAVI(0);
        record.setAPI(0);

        insertBloodPressureData(record);
    }

    /**
     * Method Override from {@link com.zendarel.utility.MainActivity}.
     */
    @Override
    protected void goToHistoryList(View view) {
        super.goToHistoryList(view);

        // Opens the history list in new mode and finishes this screen, so Back from the list does
        // not return here.
        Intent intent = new Intent();
        intent.setClass(this, BP_refresh_swipe_list.class);
        intent.putExtra("NewOrEdit", true);
        startActivity(intent);
        this.finish();
    }

    /**
     * Method Override from {@link com.zendarel.utility.MainActivity}.
     */
    @Override
    protected void goToChartActivity(View view) {
        super.goToChartActivity(view);
        //點折線圖 轉至折線圖
        Intent intent = new Intent();
        intent.setClass(this, BP_chart.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Method Override from {@link com.zendarel.utility.MainActivity}.
     */
    @Override
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);

        this.onBackPressed();
    }

    public void CheckTime(View view) {
        showDateTimeDialogWithWheel();
    }

    private void showDateTimeDialogWithWheel() {
        String date;
        // New mode always starts the wheel at the current time. Edit mode starts it at the shown
        // date, or at the current time if that date is empty.
        if (NewOrEdit) {
            date = GetDateTimeUtil.getDateTime();
        } else {
            date = tvDate.getText().toString();
            if (date.length() == 0) {
                date = GetDateTimeUtil.getDateTime();
            }
        }

        final DateTimePicker dt = new DateTimePicker(this, 365, 1);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.measure_time);
        dt.setDateTime(date);
        builder.setView(dt);
        builder.setPositiveButton(R.string.submit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Only the submit button writes the chosen value back; cancel leaves the
                        // date as it was.
                        tvDate.setText(dt.getDateTime());
                    }
                });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    /**
     * Activity OnBackPressed.
     */
    @Override
    public void onBackPressed() {
        // Back from an edit returns to the history list in edit mode, and Back from a new entry
        // returns to the main page. Either way this screen finishes.
        Intent intent = new Intent();

        if (!NewOrEdit) {
            intent.setClass(this, BP_refresh_swipe_list.class);
            intent.putExtra("NewOrEdit", false);
        } else {
            intent.setClass(this, MyMainPage.class);
        }

        startActivity(intent);
        this.finish();
    }

    /**
     * 初始化藍芽相關屬性
     */
    private void initialBle() {
        Log.d(TAG, "initialBle()");
        // Registers bleCallback as the receiver of all status and measurement events. If no
        // manager instance exists, the Bluetooth button is disabled instead.
        mBLEManager = BLEManager.getInstance();

        if (null != mBLEManager) {
            mBLEManager.Initial(this.getApplicationContext(), this.bleCallback);
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        } else {
            btnBle.setEnabled(false);
        }
    }

    /**
     * 設定要搜尋的藍芽裝置類型
     */
    private void setupBleDevice() {
        Log.d(TAG, "setupBleDevice()");
        if (mBLEManager != null) {
            // Clears the manager's list and registers eight blood pressure meter types, so only
            // these are considered during the scan.
            mBLEManager.clearAllDevice();

            //822
            BP822BleDevice d822a = new BP822BleDevice();
            mBLEManager.addDevice(d822a.bleDevice);

            //TrulyBleDevice
            BPTrulyBleDevice dTruliBTN8860A = new BPTrulyBleDevice();
            mBLEManager.addDevice(dTruliBTN8860A.bleDevice);

            //Truly2BleDevice
            BPTruly2BleDevice dTruli2BTN12025A = new BPTruly2BleDevice();
            mBLEManager.addDevice(dTruli2BTN12025A.bleDevice);

            //802
            BPLS802BleDevice dBLS802 = new BPLS802BleDevice();
            mBLEManager.addDevice(dBLS802.bleDevice);

            //885
            BP885BleDevice d885 = new BP885BleDevice();
            mBLEManager.addDevice(d885.bleDevice);

            //822_BLE
            GSH822BLEDevice d822_GSH = new GSH822BLEDevice();
            mBLEManager.addDevice(d822_GSH.bleDevice);

            //823_BLE
            GSH823BLEDevice d823_GSH = new GSH823BLEDevice();
            mBLEManager.addDevice(d823_GSH.bleDevice);

            //862_BLE
            GSH_862BLEDevice d862_GSH = new GSH_862BLEDevice();
            mBLEManager.addDevice(d862_GSH.bleDevice);
        }
    }

    /**
     * 初始化藍芽裝置
     */
    private void initialBleScan() {
        Log.d(TAG, "initialBleScan()");

        // Both statuses go back to IDLE before the checks. If the device has no Bluetooth support,
        // the button is disabled; if Bluetooth is off, the user is asked to enable it and no scan
        // starts.
        if (null != mBLEManager) {
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;

            if (mBLEManager.isSupportBluetooth()) {
                if (mBLEManager.isBluetoothAvailable()) {
                    btnBle.setEnabled(true);

                    LeSupport = true;

                    // The real scan starts 1 s later, and only if the session is still on by then;
                    // blnBtOn is set just below, before this task runs.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (blnBtOn) mBLEManager.scanLeDevice21(true);
                        }
                    }, 1000);

                    // The status reads SCANNING from this point on, before the delayed scan has
                    // begun, so a cancel in that first second takes the 3 s scanning path.
                    bleStatus = BluetoothStatus.BLE_STATUS_SCANNING;
                    blnBtOn = true;
                    btnBle.setBackgroundResource(R.drawable.bt_button);

                    // [screen] FLAG_KEEP_SCREEN_ON
                    this.setScreenOn();

                    if (btProgressDialog != null && btProgressDialog.isShowing()) {
                        btProgressDialog.dismiss();
                    }
                    String msg = getResources().getString(R.string.search_BT_meter);
                    btProgressDialog = getBtProgressDialog(msg);
                    btProgressDialog.show();

                    // Four retry checkpoints are queued at 15, 30, 45 and 60 s; with no discovery,
                    // the scan is abandoned about 60 s after it began.
                    intScanRepeaterCount = 0;
                    scanHandler.postDelayed(rnbReScan, 1000 * 15);
                    scanHandler.postDelayed(rnbReScan, 1000 * 30);
                    scanHandler.postDelayed(rnbReScan, 1000 * 45);
                    scanHandler.postDelayed(rnbReScan, 1000 * 60);
                } else {
                    permissionRequestHelper.requestEnableBluetooth();

                }
            } else {
                btnBle.setEnabled(false);
            }

        } else {
            btnBle.setEnabled(false);
        }
    }


    /**
     * 取消藍芽功能
     */
    private void cancelBle() {
        // How to cancel depends on the state. A scan is stopped and followed by a 3 s wait; a
        // connect or disconnect in progress gets a 5 s wait for the link to settle; a connected,
        // failed or dropped link is closed at once; any other state is just reset.
        Log.d(TAG, "cancelBle() bleStatus = " + bleStatus);

        if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING) {
            if (this.mBLEManager != null) mBLEManager.scanLeDevice21(false);
            initialBleStatus();
            // Set after initialBleStatus because that call clears the flag; the flag then lets the
            // callback close a link that still comes up during the wait.
            waitCancelFlag = true;
            showCancelWaitDialog(3000);
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTED || bleStatus == BluetoothStatus.BLE_ERROR || bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
            if (mBLEManager != null) {
                mBLEManager.close();
            }
            initialBleStatus();
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING || bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTING) {
            initialBleStatus();
            waitCancelFlag = true;
            showCancelWaitDialog(5000);
        } else {
            initialBleStatus();
        }
    }

    /**
     * 將藍芽裝置狀態初始化
     */
    private void initialBleStatus() {
        // The single reset point: it re-enables the button, cancels the disconnect, rescan, cancel
        // and connect timers, sets both statuses to IDLE, ends the session, dismisses both
        // Bluetooth dialogs and releases the screen flags.
        Log.d(TAG, "initialBleStatus()");
        btnBle.setEnabled(true);
        intDisconnectCount = 0;

        waitDisconnectHandler.removeCallbacks(rnbWaitDisconnect);
        scanHandler.removeCallbacks(rnbReScan);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);
        waitConnectedHandler.removeCallbacks(rnbWaitConnected);

        bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        blnBtOn = false;
        waitCancelFlag = false;

        if (waitProgressDialog != null && waitProgressDialog.isShowing()) waitProgressDialog.dismiss();
        if (btProgressDialog != null && btProgressDialog.isShowing()) btProgressDialog.dismiss();

        btnBle.setBackgroundResource(R.drawable.bt_button_pressed);

        this.releaseScreenOn();
    }

    /**
     * 取得顯示藍芽搜尋狀態進度dialog
     */
    private AlertDialog getBtProgressDialog(String title) {
        // The button in the dialog cancels the session through cancelBle. Back and outside touches
        // are ignored, so that button is the only way to close the dialog by hand.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        final View v = factory.inflate(R.layout.dialog_progress, null);

        builder.setView(v);

        TextView tv = v.findViewById(R.id.tvTitle);
        tv.setText(title);

        Button btnConfirm = v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBle();
            }
        });

        AlertDialog dialog = builder.create();
        // set dismiss when touching outside off
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * 取得取消等待提示dialog
     *
     * @param delayMilliSecond 幾秒後關閉dialog(milli second)
     */
    private void showCancelWaitDialog(final int delayMilliSecond) {
        Log.d(TAG, "showCancelWaitDialog");
        // Posted to the UI thread and shown only if it is not already showing, so repeated cancels
        // do not stack dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitProgressDialog != null && !waitProgressDialog.isShowing())
                    waitProgressDialog.show();
            }
        });

        // rnbWaitCancel closes the manager once the delay has passed; a CONNECTED event during the
        // wait closes it sooner.
        waitCancelHandler = new Handler();
        waitCancelHandler.postDelayed(rnbWaitCancel, delayMilliSecond);
    }

    private AlertDialog getAlertMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        final View v = factory.inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = v.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        builder.setView(v);
        // Its OK button clears isManualSaved so that the next save can go through.
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                isManualSaved = false;
            }
        });

        return builder.create();
    }

    /**
     * 保持螢幕恆亮
     */
    private void setScreenOn() {
        // Keeps the screen on and shows the window over the lock screen while a meter session
        // runs; initialBleStatus clears the same flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * 解除螢幕恆亮
     */
    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * 直接返回
     */
    private void Back(String message) {
        // New mode stays on the screen: it refreshes the reached rate and pending count, shows the
        // record getNewestRecord now returns, and pops a modal message if one was given. Edit mode
        // goes back to the history list and shows the message as a toast.
        if (NewOrEdit) {
            setBpReachedRate();
            setNotUploadCount();

            tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record = getNewestRecord();
            String date = record.getDate();
            // Same two-part trimming as in onCreate; an empty default date splits into one piece
            // and stays empty.
            String bpView_date_time = date.split(":").length < 3 ? date : date.split(":")[0] + ":" + date.split(":")[1];

            refreshRecordView(bpView_date_time, record);

            if (message.length() > 0) {
                AlertDialog dialog = getAlertMessageDialog(message);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(NewOrEditBloodPressure.this, BP_refresh_swipe_list.class);
            intent.putExtra("NewOrEdit", false);
            startActivity(intent);
            NewOrEditBloodPressure.this.finish();
            Toast.makeText(NewOrEditBloodPressure.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 新增血壓資料
     */
    private void insertBloodPressureData(tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record) {
        // The order matters: the screen is updated only after the local write succeeds, and the
        // upload runs after that. A failed write returns early with nothing shown beyond the toast
        // from SaveInLocal.
        try {
            SaveInLocal(record);
        } catch (RuntimeException e) {
            // Nothing was stored, so manual saving is allowed again.
            isManualSaved = false;
            return;
        }
        Back(getResources().getString(R.string.save_success));

        if (commonfun.haveInternet(NewOrEditBloodPressure.this)) {
            uploadData();
        }
    }

    /**
     * 新增資料到本機資料庫
     *
     */
    private void SaveInLocal(tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record) {
        try {
            // A positive recordId extra updates that row, and anything else, -1 or 0 included,
            // inserts a new row. Failures show their message and are rethrown as RuntimeException
            // for insertBloodPressureData to catch.
            int recordId = getIntent().getIntExtra("recordId", -1);

            if (recordId > 0) {
                record.setRecordId(recordId);
                recordDao.updateBloodPressureRecordByRecordId(record);
            } else {
                recordDao.insertBloodPressureRecord(record);
            }
        } catch (Exception e1) {
            Toast.makeText(this, e1.getMessage(), Toast.LENGTH_SHORT).show();
            throw new RuntimeException(e1);
        }
    }

    /**
     * 上傳未上傳的資料到伺服器
     */
    private void uploadData() {
        // Loads every record of the user that is still marked for upload; with none, nothing is
        // sent.
        tw.com.meldarix.wghserieslibrary.entity.BloodPressureData[] records = recordDao.getNotUploadBloodPressureRecordByUserId(userinfo.getUserId());

        if ((records == null) || (records.length == 0)) return;

        // isRecordUploading is a static flag on BloodPressureAPI, so only one upload chain runs at
        // a time. It is cleared when the callback for the last index runs, or on logout.
        if (BloodPressureAPI.isRecordUploading) return;

        BloodPressureAPI.isRecordUploading = true;

        // Starts the chain at index 0, with the last index as the stop point.
        uploadData(records, userinfo.getUserName(), userinfo.getUserPwd(), records.length - 1, 0);
    }

    /**
     * 上傳資料到伺服器
     *
     * @param records 要上傳資料
     * @param account 帳號
     * @param pwd     密碼
     * @param endIdx  結束時的 index
     * @param idx     目前要上傳的資料 index
     */
    private void uploadData(final tw.com.meldarix.wghserieslibrary.entity.BloodPressureData[] records, final String account, final String pwd, final int endIdx, final int idx) {
        // Requests are sent one after another: the next index is only requested from the callback
        // of the previous one.
        final tw.com.meldarix.wghserieslibrary.entity.BloodPressureData record = records[idx];

        SoapRequestFinish callBack = new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String retVal, String err,
                                        HashMap<String, Object> retHashMap) {
                // Error "2" stops the chain, clears the upload flag and logs the user out. Error
                // "0" with a server id other than "-1" marks the record as uploaded and stores the
                // id. Any other result leaves the record marked for upload and moves on.
                if ("2".equals(err)) {
                    // 如果被登出，則重新登入
                    BloodPressureAPI.isRecordUploading = false;
                    userLogoutAndShowDialog();
                    return;
                } else if ("0".equals(err)) {
                    String serverId = (String) retHashMap.get("serverId");

                    if ((serverId != null) && !"-1".equals(serverId)) {
                        // 有正確傳送
                        // 更新資料庫，已上傳資料
                        record.setServerId(Integer.parseInt(serverId));
                        record.setUpdateFlag(0);
                        recordDao.updateBloodPressureRecordByRecordId(record);
                    }
                }

                // Example with 3 records: indexes 0, 1 and 2 are sent in turn, and the callback
                // for index 2 matches endIdx, clears the upload flag and refreshes the pending
                // count.
                if (endIdx != idx) {
                    uploadData(records, account, pwd, endIdx, idx + 1);
                } else {
                    // 上傳結束
                    BloodPressureAPI.isRecordUploading = false;

                    //更新未上傳資料count
                    setNotUploadCount();
                }
            }
        };

        // A record without a server id is added, and one that already has an id is sent as an
        // update.
        if (record.getServerId() == 0) {
            bloodPressureAPI.addRecordV4(account, pwd, record, callBack);
        } else {
            bloodPressureAPI.updateRecordV3(account, pwd, record, callBack);
        }
    }
}
