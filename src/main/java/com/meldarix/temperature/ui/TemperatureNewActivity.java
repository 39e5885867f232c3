/*
 * Lets the user add a body-temperature record, either by turning picker wheels and pressing the
 * title-bar save button or by taking a reading from a supported Bluetooth LE thermometer, and
 * stores each record it inserts in Celsius through TemperatureDao, whichever unit the pickers
 * show. The four-wheel picker serves Celsius and the five-wheel picker Fahrenheit, chosen once in
 * onCreate from the saved unit preference. The Bluetooth path runs from goToBle through the
 * permission and GPS callbacks to onBtStart, setupBleDevice and initialBleScan; BLEManager then
 * reports through bleCallback, while delayed runnables handle rescans and timeouts.
 * initialBleStatus is the reset that cancels those runnables and returns to idle. After each save
 * the screen reloads the last record, the pending-upload count and the weekly rate, and if a
 * network is present uploadData sends the pending records one at a time.
 */
package com.meldarix.temperature.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.meldarix.api.BLEManager;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodGlucoseData;
import com.meldarix.api.BloodPressureData;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.SPO2Data;
import com.meldarix.api.TemperatureData;
import com.meldarix.api.WeightScaleData;
import com.meldarix.temperature.BTS301BleDevice;
import com.meldarix.temperature.BTS381BleDevice;
import com.meldarix.temperature.TPTruly2BleDevice;
import com.meldarix.temperature.TPTrulyBleDevice;
import com.meldarix.temperature.landaNix.picker.TemperatureFiveItemPicker;
import com.meldarix.temperature.landaNix.picker.TemperatureFourItemPicker;
import com.meldarix.temperature.landaNix.util.OnWheelScrollFinishListener;
import com.landaNix.picker.DateTimePicker;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tw.com.lanritro.MyMainPage;
import tw.com.meldarix.commonlibrary.helper.PermissionRequestHelper;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.TemperatureAPI;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.database.TemperatureDao;
import tw.com.meldarix.wghserieslibrary.entity.TemperatureRecord;
import tw.com.lanleto.R;

/**
 * Screen state lives in plain fields shared by the click handlers, the permission callbacks, the
 * delayed runnables and bleCallback; the status and data callbacks move their work onto the UI
 * thread before touching this state.
 */
public class TemperatureNewActivity extends MainActivity {
    private static final String TAG = "TemperatureNewActivity";

    /**
     * Every read and insert of temperature records goes through this DAO, and the upload path also
     * writes server ids back through it.
     */
    private final TemperatureDao recordDao = DatabaseProvider.getInstance().getTemperatureDao();
    /**
     * SOAP client used only by uploadData: addRecordV2 for records with no server id yet and
     * updateRecordV2 for the rest.
     */
    private final TemperatureAPI temperatureAPI = SoapProvider.getInstance().getTemperatureAPI();

    /**
     * btProgressDialog shows the searching or receiving message with a cancel button during
     * Bluetooth work; waitProgressDialog is the non-cancelable processing dialog shown while
     * cancelBle waits for rnbWaitCancel.
     */
    private AlertDialog btProgressDialog;
    private ProgressDialog waitProgressDialog;
    private EditText editText_memo;
    private TextView textView_notUpload_record, textView_record_time, textView_warningMsg, textView_reachedRate;
    private TemperatureFourItemPicker fourItemPicker;
    private TemperatureFiveItemPicker fiveItemPicker;
    /**
     * Holds the saved unit preference as a string: "0" selects the Celsius four-wheel picker and
     * "1" the Fahrenheit five-wheel picker, and every unit branch in this class tests one of these
     * two strings.
     */
    private String temperatureUnit;
    private ImageView myBluetoothBtn;
    private BLEManager mBLEManager;

    /**
     * Count carried by the last Bluetooth reading that was handled, or -1 when none has been. A
     * reading whose count equals this value is dropped, so a repeated notification of the same
     * measurement is not saved twice.
     */
    private int bleValueCount = -1;
    /**
     * Whether the user picked the time in the field; until then it shows the last record's time
     * and a new record is saved at now.
     */
    private boolean timePicked;
    /**
     * Set once a Bluetooth reading has been saved on the current connection and cleared when a
     * connection reaches CONNECTED; it stops a second save and suppresses the retry toast when an
     * error follows a successful reading.
     */
    private boolean BLEGetNewData;

    /**
     * bleStatus is the latest status reported by BLEManager, while preBleStatus keeps the status
     * seen before it, so onUpdateStatus can tell a disconnect after a full connection from one
     * that happens during connecting.
     */
    private BluetoothStatus bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
    private BluetoothStatus preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;

    /**
     * Turns true once Bluetooth is found available; the lifecycle methods call cancelBle only when
     * it is set.
     */
    private boolean LeSupport = false;
    /**
     * True while a scan or connection session is active: set in initialBleScan and cleared in
     * initialBleStatus. Status callbacks that arrive while it is false only update bleStatus.
     */
    private boolean blnBtOn = false;

    /**
     * Set by cancelBle when it waits before closing and cleared by initialBleStatus;
     * onUpdateStatus checks it when a connection opens.
     */
    private boolean waitCancelFlag = false;
    private final Handler mHandler = new Handler();
    /**
     * Number of rnbReScan runs in the current scan session, reset to 0 in initialBleScan; it sets
     * the restart delay and ends the session on the fourth run.
     */
    private int intScanRepeaterCount;

    /**
     * Each timeout has its own handler so initialBleStatus can remove that one runnable without
     * touching the others, while mHandler carries the short one-off delays and is emptied in
     * onDestroy.
     */
    private final Handler scanHandler = new Handler();
    private Handler waitDisconnectHandler = new Handler();
    private Handler waitCancelHandler = new Handler();
    private Handler waitConnectedHandler = new Handler();
    /**
     * Ticks of rnbWaitDisconnect in the current session, reset in initialBleStatus.
     */
    private int intDisconnectCount = 0;

    /**
     * Clamps the picker after the user stops scrolling. A value above 43.0 or below 34.0 in
     * Celsius, or above 109.4 or below 93.2 in Fahrenheit, is set back to that limit while the
     * location wheel keeps its index; values inside the range are left as scrolled.
     */
    private final OnWheelScrollFinishListener onScrollFinish = new OnWheelScrollFinishListener() {
        @Override
        public void onScrollingFinished(float value) {
            Log.d(TAG, "onScrollingFinished value=" + value);

            try {
                if (temperatureUnit.equals("0")) {
                    int location = fourItemPicker.getONEIdx();

                    String temperature;
                    DecimalFormat df_temperature = new DecimalFormat("00.0");

                    if (value > 43f) {
                        temperature = df_temperature.format(43.0);
                        // The limit is formatted as "00.0" and its digits are read by position,
                        // skipping the decimal point at index 2; for 43.0 the string "43.0" gives
                        // tens 4, units 3 and tenth 0.
                        int val_two = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int val_three = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int val_four = Integer.parseInt((String) temperature.subSequence(3, 4));

                        fourItemPicker.setItem(location, val_two, val_three, val_four);
                    } else if (value < 34f) {
                        temperature = df_temperature.format(34.0);
                        int val_two = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int val_three = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int val_four = Integer.parseInt((String) temperature.subSequence(3, 4));

                        fourItemPicker.setItem(location, val_two, val_three, val_four);
                    }
                } else if (temperatureUnit.equals("1")) {
                    int location = fiveItemPicker.getONEIdx();

                    String temperature;
                    DecimalFormat df_temperature = new DecimalFormat("000.0");

                    if (value > 109.4f) {
                        temperature = df_temperature.format(109.4f);
                        // With "000.0" the point sits at index 3, so 109.4 gives 1, 0, 9 and 4
                        // from indices 0, 1, 2 and 4.
                        int val_two = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int val_three = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int val_four = Integer.parseInt((String) temperature.subSequence(2, 3));
                        int val_five = Integer.parseInt((String) temperature.subSequence(4, 5));

                        fiveItemPicker.setItem(location, val_two, val_three, val_four, val_five);
                    } else if (value < 93.2f) {
                        // 93.2 is padded to "093.2", so the hundreds wheel is set to 0 and the
                        // others to 9, 3 and 2.
                        temperature = df_temperature.format(93.2f);
                        int val_two = Integer.parseInt((String) temperature.subSequence(0, 1));
                        int val_three = Integer.parseInt((String) temperature.subSequence(1, 2));
                        int val_four = Integer.parseInt((String) temperature.subSequence(2, 3));
                        int val_five = Integer.parseInt((String) temperature.subSequence(4, 5));

                        fiveItemPicker.setItem(location, val_two, val_three, val_four, val_five);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private PermissionRequestHelper permissionRequestHelper;
    /**
     * Result of the permission request started in goToBle. When granted, location services are
     * checked next and onBtStart runs once nothing more is needed; the first refusal sends the
     * user to grant the permission by hand, and a second one only shows a toast.
     */
    private final PermissionRequestHelper.OnPermissionResult onPermissionResult = new PermissionRequestHelper.OnPermissionResult() {
        @Override
        public void onResult(boolean allow, boolean second) {
            if (allow) {
                if (permissionRequestHelper.needRequestForGPS())
                    permissionRequestHelper.requestForGpsDialog();
                else
                    onBtStart();
            } else {
                if (second)
                    Toast.makeText(TemperatureNewActivity.this, getString(R.string.feature_need_permission), Toast.LENGTH_SHORT).show();
                else
                    permissionRequestHelper.requestPermissionByManual();
            }
        }
    };

    /**
     * Called after the user is asked to turn on location services; the Bluetooth flow starts only
     * if they were turned on.
     */
    private final PermissionRequestHelper.OnEnableResult onGPSEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean result) {
            if (result)
                onBtStart();
            else
                Toast.makeText(TemperatureNewActivity.this, getString(R.string.need_turn_on_gps), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Called after initialBleScan asks the system to turn Bluetooth on. On success the button
     * becomes clickable and, 500 ms later, enabled again while initialBleScan is retried; on
     * refusal nothing changes.
     */
    private final PermissionRequestHelper.OnEnableResult onBluetoothEnableResult = new PermissionRequestHelper.OnEnableResult() {
        @Override
        public void onResult(boolean result) {
            if (result) {
                LeSupport = true;

                myBluetoothBtn.setClickable(true);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myBluetoothBtn.setEnabled(true);
                        initialBleScan();
                    }
                }, 500);
            }
        }
    };

    ////////////   Rnd  ////////////

    private final Runnable rnbWaitDisconnect = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Asks the device to disconnect once a second. intDisconnectCount runs from 1
                    // to 9 on these retries, and on the tenth tick, about ten seconds after the
                    // first post, the manager is closed and the session reset instead.
                    Log.d(TAG, "rnbWaitDisconnect intDisconnectCount=" + intDisconnectCount);
                    intDisconnectCount++;
                    if (intDisconnectCount < 10) {
                        if (mBLEManager != null)
                            mBLEManager.disconnectDevice();
                        waitDisconnectHandler = new Handler();
                        waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 1000);
                    } else {
                        if (mBLEManager != null)
                            mBLEManager.close();
                        initialBleStatus();
                    }
                }
            });
        }
    };

    /**
     * Scan watchdog queued four times by initialBleScan at 15, 30, 45 and 60 seconds and removed
     * as soon as any device is discovered. The first three runs stop the scan and restart it after
     * 2, 4 and 6 seconds if the state is still scanning; the fourth ends the session and asks the
     * user to try again.
     */
    private final Runnable rnbReScan = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the session has been ended.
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
                    }, 1000 * intScanRepeaterCount * 2);

                    Log.i(TAG, "rnbReScan " + intScanRepeaterCount);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mBLEManager != null)
                                mBLEManager.scanLeDevice21(false);
                            initialBleStatus();
                            Toast.makeText(TemperatureNewActivity.this, getString(R.string.ble_please_try_again), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Posted by showCancelWaitDialog with a 3 or 5 second delay; it closes the manager and resets,
     * and that reset also dismisses the processing dialog.
     */
    private final Runnable rnbWaitCancel = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBLEManager != null)
                        mBLEManager.close();
                    initialBleStatus();
                }
            });
        }
    };

    /**
     * Connection timeout armed 10 seconds after each CONNECTING status. If the link is still
     * connecting by then, the manager is closed, the state reset and a new scan started 500 ms
     * later; a CONNECTED status removes it first.
     */
    private final Runnable rnbWaitConnected = new Runnable() {
        @Override
        public void run() {
            if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBLEManager != null)
                            mBLEManager.close();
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

    //////////// lifeCycle ////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView; its result is passed
        // on to initTitleBar as addButtons.
        boolean addButtons = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.temperature_sdk_new_layout);

        try {
            String strSave = "";
            // The title bar gets a save label only when the theme supports manual saving;
            // otherwise an empty string is passed.
            if (CustomThemeHelper.getInstance().supportRecordManualSave())
                strSave = getString(R.string.strSave);

            initTitleBar(addButtons, getString(R.string.temperature_add_record_title), strSave, true, true, false, true, false);

            SharedPreferences mPrefs = getSharedPreferences("MeasureUnit", 0);
            // The unit is stored as an int, 0 by default, and kept in string form for the "0" and
            // "1" tests; any other stored value leaves both pickers as laid out and makes every
            // unit branch do nothing.
            temperatureUnit = String.valueOf(mPrefs.getInt("temperatureUnit", 0));

            // findView has to run before updateLastRecord and initialBle, which use the views it
            // looks up.
            findView();

            waitProgressDialog = new ProgressDialog(this, R.style.common_dialog);
            waitProgressDialog.setMessage(getString(R.string.processing));
            waitProgressDialog.setCancelable(false);
            waitProgressDialog.setCanceledOnTouchOutside(false);

            updateLastRecord();

            updateNotUploadCount();

            initialBle();

            //Permission Request
            permissionRequestHelper = new PermissionRequestHelper(this, onPermissionResult);
            permissionRequestHelper.setOnGPSEnableResult(onGPSEnableResult);
            permissionRequestHelper.setOnBluetoothEnableResult(onBluetoothEnableResult);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during setup sends the user back to the main page instead of leaving a
            // half-built screen.
            backActivity();
        }
    }

    /**
     * Looks up the views, applies theme colours and shows only the picker that matches
     * temperatureUnit; both pickers share the same clamp listener.
     */
    private void findView() {
        myBluetoothBtn = findViewById(R.id.imageView_ble);

        textView_notUpload_record = findViewById(R.id.textView_unupload_record);
        initSubTitleStyle(textView_notUpload_record);

        int colorResId = CustomThemeHelper.getInstance().getColor("color_record_text", ContextCompat.getColor(this, R.color.theme_record_text_color));
        textView_record_time = findViewById(R.id.textView_record_time);
        textView_record_time.setTextColor(colorResId);

        textView_warningMsg = findViewById(R.id.tvTemperatureWarningMsg);

        textView_reachedRate = findViewById(R.id.textView_reachedRate);
        if (CustomThemeHelper.getInstance().supportTemperatureReached())
            textView_reachedRate.setVisibility(View.VISIBLE);
        else
            textView_reachedRate.setVisibility(View.GONE);


        editText_memo = findViewById(R.id.editText_memo);
        fourItemPicker = findViewById(R.id.picker_temp);
        fourItemPicker.addScrollFinishListener(onScrollFinish);
        fiveItemPicker = findViewById(R.id.picker_temp2);
        fiveItemPicker.addScrollFinishListener(onScrollFinish);
        final TextView tvUnit = findViewById(R.id.tvUnit);

        if (temperatureUnit.equals("0")) {
            fourItemPicker.setVisibility(View.VISIBLE);
            fiveItemPicker.setVisibility(View.GONE);
            tvUnit.setText(getString(R.string.temperature_unit_c));
        } else if (temperatureUnit.equals("1")) {
            fourItemPicker.setVisibility(View.GONE);
            fiveItemPicker.setVisibility(View.VISIBLE);
            tvUnit.setText(getString(R.string.temperature_unit_f));
        }

        int backgroundColorResId = CustomThemeHelper.getInstance().getColor("color_record_unit_background", ContextCompat.getColor(this, R.color.theme_record_unit_background_color));

        LinearLayout linearLayout_title = findViewById(R.id.linearLayout_title);
        linearLayout_title.setBackgroundColor(backgroundColorResId);

        LinearLayout linearLayout_tail = findViewById(R.id.linearLayout_tail);
        linearLayout_tail.setBackgroundColor(backgroundColorResId);

        LinearLayout ll_tabbar = findViewById(R.id.ll_tabbar);
        initBottomTabBar(ll_tabbar);
    }

    /**
     * Loads the most recent record by date into the form: the time field shows it to the minute,
     * the memo is copied, the pickers show its value in the display unit, and the warning text is
     * set. With no record at all the form falls back to initialView.
     */
    private void updateLastRecord() {
        try {
            TemperatureRecord record = recordDao.getLastTemperatureRecordByDate();
            if (record != null) {
                Log.d(TAG, "showLastRecord time = " + record.getRecordTime() + " value = " + record.getValue());
                // Record times follow the getNow layout, so splitting on ":" and keeping the first
                // two parts drops the seconds and leaves the date with hours and minutes.
                String time = record.getRecordTime().split(":")[0] + ":" + record.getRecordTime().split(":")[1];
                textView_record_time.setText(time);
                timePicked = false;
                editText_memo.setText(record.getMemo());
                double dValue = record.getValue();
                int location = record.getLocation();

                if (temperatureUnit.equals("0")) {
                    String temperature;
                    DecimalFormat df_temperature = new DecimalFormat("00.0");
                    temperature = df_temperature.format(dValue);
                    int val_two = Integer.parseInt((String) temperature.subSequence(0, 1));
                    int val_three = Integer.parseInt((String) temperature.subSequence(1, 2));
                    int val_four = Integer.parseInt((String) temperature.subSequence(3, 4));
                    fourItemPicker.setItem(location, val_two, val_three, val_four);

                } else if (temperatureUnit.equals("1")) {
                    // Records hold Celsius and are converted only for display; 37.0 becomes 98.6,
                    // formats as "098.6" and spreads over the wheels as 0, 9, 8 and 6.
                    dValue = (double) 9 * dValue / 5 + 32;

                    String temperature;
                    DecimalFormat df_temperature = new DecimalFormat("000.0");
                    temperature = df_temperature.format(dValue);
                    int val_two = Integer.parseInt((String) temperature.subSequence(0, 1));
                    int val_three = Integer.parseInt((String) temperature.subSequence(1, 2));
                    int val_four = Integer.parseInt((String) temperature.subSequence(2, 3));
                    int val_five = Integer.parseInt((String) temperature.subSequence(4, 5));
                    fiveItemPicker.setItem(location, val_two, val_three, val_four, val_five);
                }

                // The fever test uses the stored Celsius value whatever the display unit: location
                // index 0 is flagged from 38.0 up and any other index from 37 up, so 37.5 reads as
                // normal at index 0 but as fever at index 1.
                if (textView_warningMsg != null) {
                    if (record.getLocation() == 0) {
                        if (record.getValue() >= 38.0) {
                            textView_warningMsg.setText(getString(R.string.temperature_temp_fever));
                            textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_warning_text_color));
                        } else {
                            textView_warningMsg.setText(getString(R.string.temperature_temp_normal));
                            textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_normal_text_color));
                        }
                    } else {
                        if (record.getValue() >= 37) {
                            textView_warningMsg.setText(getString(R.string.temperature_temp_fever));
                            textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_warning_text_color));
                        } else {
                            textView_warningMsg.setText(getString(R.string.temperature_temp_normal));
                            textView_warningMsg.setTextColor(ContextCompat.getColor(this, R.color.record_normal_text_color));
                        }
                    }
                }
            } else {
                initialView();
                Log.d(TAG, "showLastRecord null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default form for when no record exists: an empty time field and 37.0 °C, shown as 98.6 on
     * the five-wheel picker, both at location index 0. The memo and warning text are left as they
     * are.
     */
    private void initialView() {
        textView_record_time.setText("");

        if (temperatureUnit.equals("0")) {
            fourItemPicker.setItem(0, 3, 7, 0);

        } else if (temperatureUnit.equals("1")) {
            fiveItemPicker.setItem(0, 0, 9, 8, 6);
        }
    }

    /**
     * Shows how many records still wait for upload; called after each save and when an upload
     * batch finishes.
     */
    private void updateNotUploadCount() {
        int unUploadRecordCount = recordDao.getNotUploadTemperatureRecordCount();

        textView_notUpload_record.setText(String.format(Locale.US, getString(R.string.temperature_record_not_upload_count), unUploadRecordCount));
    }

    /**
     * Shows how much of this week's measuring target has been reached. The week runs from the
     * locale's first day of the week to six days later, both formatted as yyyy/MM/dd for the count
     * query.
     */
    private void updateReachedRate() {
        // 一週達成率
        if ("th-th".equals(getString(R.string.language))) {
            textView_reachedRate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.HOUR_OF_DAY, 0); // 年月日是目前，時分秒都是０
        cd.clear(Calendar.MINUTE);
        cd.clear(Calendar.SECOND);
        cd.clear(Calendar.MILLISECOND);
        // Setting the day of week to the first day stays within the current week; adding one week
        // and then taking away one day gives that week's last day.
        cd.set(Calendar.DAY_OF_WEEK, cd.getFirstDayOfWeek());
        String startDate = sdf.format(cd.getTime());
        cd.add(Calendar.WEEK_OF_YEAR, 1);
        cd.add(Calendar.DAY_OF_YEAR, -1);
        String endDate = sdf.format(cd.getTime());

        // 一週已測次數
        int weekMeasureTimes = recordDao.getTemperatureRecordCountByIntervalTime(startDate, endDate);
        // 量測次數設定
        int measureTimes = dbHelper.getReminderSetting("3");

        Log.d(TAG, "measureTimes: " + measureTimes);

        // A target of 0 or less leaves the rate at 0%. Otherwise 3 records against a target of 7
        // give 42.857, shown as 42.9%, and anything past the target is capped at 100%.
        float percent = 0;
        if (measureTimes > 0) {
            percent = weekMeasureTimes * 100f / measureTimes;
            if (percent > 100)
                percent = 100;
        }

        String msg = getString(R.string.week_achieved) + ": " + String.format(Locale.US, "%.1f", percent) + "%";

        textView_reachedRate.setText(msg);
    }

    /**
     * The rate is refreshed on each resume so it counts records added since the screen was last
     * visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateReachedRate();
    }

    /**
     * Leaving the screen ends any active session; since the reset clears blnBtOn, whichever of
     * onPause and onStop runs second finds nothing to cancel.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (LeSupport) {
            if (blnBtOn) {
                cancelBle();
            }
        }
    }

    protected void onStop() {
        super.onStop();
        if (LeSupport) {
            if (blnBtOn) {
                cancelBle();
            }
        }
    }

    /**
     * Unlike onPause and onStop, this calls cancelBle whenever Bluetooth was found available, even
     * with no active session, then empties mHandler, drops the cancel wait and uninitialises the
     * manager.
     */
    public void onDestroy() {
        super.onDestroy();
        if (LeSupport) {
            cancelBle();
        }
        mHandler.removeCallbacksAndMessages(null);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);

        if (mBLEManager != null)
            mBLEManager.uninitial();
    }

    public void onBackPressed() {
        backActivity();
    }

    /**
     * Starts the main page and finishes this screen; used by the back key and when onCreate fails.
     */
    protected final void backActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MyMainPage.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void goToShare(View view) {
        super.goToShare(view);
        goShare();
    }

    /**
     * Captures the main layout, or the whole window when that layout is not found, saves it as a
     * PNG and passes its URI to the share helper.
     */
    private void goShare() {
        View v = this.getWindow().getDecorView().findViewById(R.id.relativeLayout_main);
        if (v == null)
            v = this.getWindow().getDecorView().getRootView();

        // The drawing cache is turned on only for the capture and switched off right after a
        // bitmap is created from it.
        v.setDrawingCacheEnabled(true);
        Bitmap bmp1 = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        File file = CommonFunction.saveBmpToInternal(this, bmp1, "Temperature_Result.png");

        if (file != null) {
            Uri uri;
            // Before API 23 a plain file URI is shared; from 23 on the file is exposed through the
            // app's FileProvider authority.
            if (Build.VERSION.SDK_INT < 23)
                uri = Uri.fromFile(file);
            else
                uri = FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", file);
            CommonFunction.shareCheckResult(this, uri);
        }
    }

    /**
     * On API 31 and later the Bluetooth scan and connect permissions are requested along with
     * location; older versions need only the location permissions. The answer arrives in
     * onPermissionResult.
     */
    public void goToBle(View view) {
        if (Build.VERSION.SDK_INT >= 31) {
            String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(permissions);
            permissionRequestHelper.requestPermissions();
        } else {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            permissionRequestHelper.setPermissionArray(permissions);
            permissionRequestHelper.requestPermissions();
        }
    }

    /**
     * The Bluetooth button toggles: with a session active it cancels, otherwise it registers the
     * supported thermometers and starts scanning.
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
     * Manual save from the title bar. The wheel digits are joined into a decimal string and
     * range-checked first; an out-of-range value shows a warning and nothing is stored.
     */
    @Override
    protected void onClickTitleBarButton(View button) {
        super.onClickTitleBarButton(button);

        String value;
        if (temperatureUnit.equals("0")) {
            // Wheels showing 3, 6 and 5 give the string "36.5".
            value = "" + fourItemPicker.getTWOIdx() + fourItemPicker.getTHREEIdx() + "." + fourItemPicker.getFOURIdx();
            Log.d(TAG, "value = " + value);

            if (Float.parseFloat(value) > 43.0f) {
                getAlertMessageDialog(R.string.temperature_warning_over_the_range).show();
            } else if (34.0f > Float.parseFloat(value)) {
                getAlertMessageDialog(R.string.temperature_warning_over_the_range).show();
            } else {
                String dateTime = textView_record_time.getText().toString();

                // The time field shows minutes only. Seconds and milliseconds are taken from now,
                // "ss.SSS" being the third ":" part of getNow. An empty field, or one that still
                // shows the last record's time, means now.
                if (dateTime.length() == 0 || !timePicked)
                    dateTime = getNow();
                else
                    dateTime = dateTime + ":" + getNow().split(":")[2];

                // Backslashes and double quotes are removed from the memo before it is stored.
                String memo = editText_memo.getText().toString().replace("\\", "");
                memo = memo.replace("\"", "");
                int location = fourItemPicker.getONEIdx();

                TemperatureRecord record = new TemperatureRecord();
                record.setRecordTime(dateTime);
                record.setMemo(memo);
                // Auto "N" marks a manual entry, against "Y" in saveToDB for Bluetooth readings;
                // device type and address stay empty, and the unit field is 0 because the value
                // saved is Celsius.
                record.setAuto("N");
                record.setDeviceType("");
                record.setMacAddress("");
                // Server id -1 and update flag 1 go with a record not yet sent; uploadData
                // replaces them with the server's id and 0 after a successful send.
                record.setServerId(-1);
                record.setUpdate(1);
                record.setUnit(0);
                record.setLocation(location);
                record.setValue(Float.parseFloat(value));
                record.setStatus("A");
                record.setLastUpdate("");
                recordDao.insertTemperatureRecord(record);

                updateNotUploadCount();
                // Reloading the last record puts the new record back in the form, clears
                // timePicked and recomputes the warning text.
                updateLastRecord();

                updateReachedRate();

                getAlertMessageDialog(R.string.save_success).show();

                // An upload is tried right away when a connection is present; otherwise the record
                // stays in the not-uploaded count.
                if (commonfun.haveInternet(this)) {
                    uploadData();
                }
            }
        } else if (temperatureUnit.equals("1")) {
            // Wheels 0, 9, 8 and 6 give "098.6", parsed as 98.6.
            value = "" + fiveItemPicker.getTWOIdx() + fiveItemPicker.getTHREEIdx() + fiveItemPicker.getFOURIdx() + "." + fiveItemPicker.getFIVEIdx();

            if (Float.parseFloat(value) > 109.4f) {
                getAlertMessageDialog(R.string.temperature_warning_over_the_range).show();
            } else if (93.2f > Float.parseFloat(value)) {
                getAlertMessageDialog(R.string.temperature_warning_over_the_range).show();
            } else {
                String dateTime = textView_record_time.getText().toString();

                if (dateTime.length() == 0 || !timePicked)
                    dateTime = getNow();
                else
                    dateTime = dateTime + ":" + getNow().split(":")[2];

                String memo = editText_memo.getText().toString().replace("\\", "");
                memo = memo.replace("\"", "");
                int location = fiveItemPicker.getONEIdx();
                // Fahrenheit input is turned into Celsius before saving: (98.6 − 32) × 0.5555556
                // gives about 37.0. The float factor is widened to double, so the string may carry
                // extra digits, which Float.parseFloat below rounds to a float.
                String valueCelsius = "" + ((Double.parseDouble(value) - 32) * 0.5555556f);

                TemperatureRecord record = new TemperatureRecord();
                record.setRecordTime(dateTime);
                record.setMemo(memo);
                record.setAuto("N");
                record.setDeviceType("");
                record.setMacAddress("");
                record.setServerId(-1);
                record.setUpdate(1);
                record.setUnit(0);
                record.setLocation(location);
                record.setValue(Float.parseFloat(valueCelsius));
                record.setStatus("A");
                record.setLastUpdate("");
                recordDao.insertTemperatureRecord(record);

                updateNotUploadCount();
                updateLastRecord();

                updateReachedRate();

                getAlertMessageDialog(R.string.save_success).show();

                if (commonfun.haveInternet(this)) {
                    uploadData();
                }
            }
        }

    }

    @Override
    protected void goToChartActivity(View view) {
        super.goToChartActivity(view);
        Intent intent = new Intent();
        intent.setClass(this, TemperatureChartActivity.class);
        startActivity(intent);
    }

    /**
     * The chart opens on top of this screen, whereas the history list is started with NewOrEdit
     * set to true and this screen is finished.
     */
    @Override
    protected void goToHistoryList(View view) {
        super.goToHistoryList(view);
        Intent baseIntent = new Intent();
        baseIntent.setClass(this, TemperatureListActivity.class);
        baseIntent.putExtra("NewOrEdit", true);
        startActivity(baseIntent);
        this.finish();
    }

    public void onClickTime(View view) {
        showDateTimeDialogWithWheel();
    }

    public void onClickNumberMean(View view) {
        Intent intent = new Intent();
        intent.setClass(this, TemperatureNumberMeansActivity.class);
        startActivity(intent);
    }

    /**
     * Opens a wheel date-time dialog starting at the current minute, not at the time already in
     * the field. Submitting writes the choice to the time field and sets timePicked so the next
     * manual save uses it; cancelling changes nothing.
     */
    protected void showDateTimeDialogWithWheel() {
        String date = getNow();
        date = date.split(":")[0] + ":" + date.split(":")[1];

        final DateTimePicker dt = new DateTimePicker(this, 365, 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
        builder.setTitle(R.string.measure_time);
        dt.setDateTime(date);
        builder.setView(dt);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TemperatureNewActivity.this.textView_record_time.setText((dt.getDateTime()));
                timePicked = true;
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);
        builder.show();
    }

    /**
     * Binds the shared BLEManager to this screen's callback and starts idle; with no manager the
     * Bluetooth button is disabled.
     */
    private void initialBle() {
        Log.d(TAG, "initialBle()");

        mBLEManager = BLEManager.getInstance();
        if (mBLEManager != null) {
            mBLEManager.Initial(getApplicationContext(), bleCallback);
            bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
            preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        } else {
            myBluetoothBtn.setEnabled(false);
        }
    }

    /**
     * Replaces the manager's device list with the four thermometer profiles this screen accepts;
     * onBtStart runs it before each scan it starts, while the retry paths reuse the list already
     * set.
     */
    private void setupBleDevice() {
        Log.d(TAG, "setupBleDevice()");

        if (mBLEManager != null) {
            mBLEManager.clearAllDevice();

            //TPTruly
            TPTrulyBleDevice device = new TPTrulyBleDevice();
            mBLEManager.addDevice(device.bleDevice);

            //TPTruly 2
            TPTruly2BleDevice device2 = new TPTruly2BleDevice();
            mBLEManager.addDevice(device2.bleDevice);
            //BTS-301
            BTS301BleDevice device3 = new BTS301BleDevice();
            mBLEManager.addDevice(device3.bleDevice);

            //BTS-381
            BTS381BleDevice device4 = new BTS381BleDevice();
            mBLEManager.addDevice(device4.bleDevice);
        }
    }

    /**
     * Starts a scan session. If Bluetooth is off the user is asked to turn it on and
     * onBluetoothEnableResult retries; otherwise the screen is kept on, the searching dialog is
     * shown and the watchdog is queued. Without Bluetooth support the button is disabled.
     */
    private void initialBleScan() {
        Log.d(TAG, "initialBleScan()");

        if (mBLEManager == null) {
            myBluetoothBtn.setEnabled(false);
            return;
        }

        bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;

        if (mBLEManager.isSupportBluetooth()) {

            boolean enable = mBLEManager.isBluetoothAvailable();

            if (!enable) {
                permissionRequestHelper.requestEnableBluetooth();
            } else {
                myBluetoothBtn.setEnabled(true);
                LeSupport = true;

                // The scan starts one second later and only if the session is still active, so a
                // cancel within that second prevents it; blnBtOn is set just below before this
                // runnable can run, since it is posted to the same thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (blnBtOn)
                            mBLEManager.scanLeDevice21(true);
                    }
                }, 1000);

                bleStatus = BluetoothStatus.BLE_STATUS_SCANNING;
                blnBtOn = true;
                myBluetoothBtn.setImageResource(R.drawable.bt_button);
                setScreenOn();

                //construct our Dialog
                dismissBTProgressDialog();
                String strMsg = getResources().getString(R.string.temperature_search_ble_device);
                showBTProgressDialog(strMsg);

                // Four watchdog runs are queued 15 seconds apart; onDiscoverDevice and
                // initialBleStatus both remove all of them.
                intScanRepeaterCount = 0;
                scanHandler.postDelayed(rnbReScan, 1000 * 15);
                scanHandler.postDelayed(rnbReScan, 1000 * 30);
                scanHandler.postDelayed(rnbReScan, 1000 * 45);
                scanHandler.postDelayed(rnbReScan, 1000 * 60);
            }

        } else {
            myBluetoothBtn.setEnabled(false);
        }
    }

    /**
     * Ends the session according to its state. A link that is established, failed or already
     * dropped is closed right away. While connecting or disconnecting, and after a scan is
     * stopped, the processing dialog stays up for 5 or 3 seconds before rnbWaitCancel closes the
     * manager. Any other state is only reset.
     */
    private void cancelBle() {
        Log.d(TAG, "cancelBle() bleStatus=" + bleStatus);

        if (bleStatus == BluetoothStatus.BLE_STATUS_SCANNING) {
            if (mBLEManager != null)
                mBLEManager.scanLeDevice21(false);
            initialBleStatus();
            // The flag is set after initialBleStatus because that reset clears it.
            waitCancelFlag = true;
            showCancelWaitDialog(3000);
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTED ||
                bleStatus == BluetoothStatus.BLE_ERROR ||
                bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
            if (mBLEManager != null)
                mBLEManager.close();
            initialBleStatus();
        } else if (bleStatus == BluetoothStatus.BLE_STATUS_CONNECTING ||
                bleStatus == BluetoothStatus.BLE_STATUS_DISCONNECTING) {
            initialBleStatus();
            waitCancelFlag = true;
            showCancelWaitDialog(5000);
        } else {
            initialBleStatus();
        }
    }

    /**
     * Reset point for a Bluetooth session: it cancels every timeout runnable, returns both status
     * fields to idle, marks the session inactive, dismisses both dialogs, restores the idle button
     * image and lets the screen turn off again. It neither stops a scan nor closes the manager, so
     * callers that need this do it first.
     */
    private void initialBleStatus() {
        Log.d(TAG, "initialBleStatus()");

        intDisconnectCount = 0;
        waitDisconnectHandler.removeCallbacks(rnbWaitDisconnect);
        scanHandler.removeCallbacks(rnbReScan);
        waitCancelHandler.removeCallbacks(rnbWaitCancel);
        waitConnectedHandler.removeCallbacks(rnbWaitConnected);
        bleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        preBleStatus = BluetoothStatus.BLE_STATUS_IDLE;
        blnBtOn = false;
        waitCancelFlag = false;
        if (waitProgressDialog != null) {
            if (waitProgressDialog.isShowing()) {
                waitProgressDialog.dismiss();
            }
        }
        dismissBTProgressDialog();
        myBluetoothBtn.setEnabled(true);
        myBluetoothBtn.setImageResource(R.drawable.bt_button_pressed);
        releaseScreenOn();
    }

    /**
     * Builds a new non-cancelable dialog on each call whose only button calls cancelBle; callers
     * dismiss the previous one first because only the latest is kept in btProgressDialog.
     */
    private void showBTProgressDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        builder.setView(view);

        TextView tvInfo = view.findViewById(R.id.tvTitle);
        tvInfo.setText(msg);

        Button btnCancel = view.findViewById(R.id.btnConfirm);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBle();
            }
        });

        btProgressDialog = builder.create();
        btProgressDialog.setCancelable(false);
        btProgressDialog.setCanceledOnTouchOutside(false);
        btProgressDialog.show();
    }

    /**
     * Does nothing when no dialog exists or none is showing.
     */
    private void dismissBTProgressDialog() {
        try {
            if (btProgressDialog != null && btProgressDialog.isShowing())
                btProgressDialog.dismiss();
        } catch (Exception e) {
            //直接吃掉這個error
            Log.d(TAG, "dismissBTProgressDialog error");
        }
    }

    /**
     * Shows the processing dialog on the UI thread and schedules rnbWaitCancel after timerCount
     * milliseconds; the reset that runnable performs dismisses the dialog.
     */
    private void showCancelWaitDialog(int timerCount) {
        Log.d(TAG, "showCancelWaitDialog");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitProgressDialog != null && !waitProgressDialog.isShowing())
                    waitProgressDialog.show();
            }
        });
        waitCancelHandler = new Handler();
        waitCancelHandler.postDelayed(rnbWaitCancel, timerCount);
    }

    /**
     * Builds, but does not show, a one-button message dialog; callers call show() themselves.
     */
    private AlertDialog getAlertMessageDialog(int resId) {

        View view = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(resId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
        builder.setView(view);
        builder.setPositiveButton(R.string.submit, null);

        return builder.create();
    }

    /**
     * Keeps the screen on and shows the window over the lock screen while a session is active;
     * releaseScreenOn clears the same four flags from initialBleStatus.
     */
    private void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void releaseScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    //////////// ble Callback ////////////
    private final BleManagerCallback.bleManagerCallback bleCallback = new BleManagerCallback.bleManagerCallback() {

        // Status updates are moved to the UI thread. bleStatus always takes the new value, but the
        // transitions below run only while a session is active, and preBleStatus is updated at the
        // end so each branch compares with the status before this one.
        @Override
        public void onUpdateStatus(final BluetoothDevice bluetoothDevice, final BluetoothStatus status,
                                   final int nErrorCode) {
            Log.d(TAG, "onUpdateStatus status=" + status + " errorCode=" + nErrorCode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bleStatus = status;
                    if (!blnBtOn)
                        return;

                    // Each CONNECTING status arms the 10-second connection timeout.
                    if (status == BluetoothStatus.BLE_STATUS_CONNECTING) {
                        waitConnectedHandler = new Handler();
                        waitConnectedHandler.postDelayed(rnbWaitConnected, 10000);
                    } else if (status == BluetoothStatus.BLE_STATUS_CONNECTED) {
                        waitConnectedHandler.removeCallbacks(rnbWaitConnected);
                        // With waitCancelFlag set, the new link is closed at once instead of
                        // waiting for data.
                        if (waitCancelFlag) {
                            if (mBLEManager != null)
                                mBLEManager.close();
                            initialBleStatus();
                            return;
                        }
                        // A new connection may save one reading again.
                        BLEGetNewData = false;

                        dismissBTProgressDialog();
                        String strMsg = getString(R.string.temperature_receive_ble_data);
                        showBTProgressDialog(strMsg);

                    } else if (status == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
                        // A disconnect after a full connection ends the session; one that comes
                        // before the link was up leads to a reset and a fresh scan 500 ms later.
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
                            if (mBLEManager != null)
                                mBLEManager.close();
                            initialBleStatus();
                        } else {
                            if (mBLEManager != null)
                                mBLEManager.close();
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initialBleScan();
                                }
                            }, 500);
                        }
                    } else if (status == BluetoothStatus.BLE_ERROR) {
                        // An error while scanning or connecting stops whichever was running and
                        // retries the scan after 500 ms. An error after a connection closes it,
                        // and the toast with the error code appears only if no reading was saved
                        // on that connection. Errors from any other state change only the status
                        // fields.
                        if (preBleStatus == BluetoothStatus.BLE_STATUS_SCANNING || preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                            if (mBLEManager != null) {
                                if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTING) {
                                    mBLEManager.close();
                                } else {
                                    mBLEManager.scanLeDevice21(false);
                                }
                            }
                            initialBleStatus();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initialBleScan();
                                }
                            }, 500);
                        } else if (preBleStatus == BluetoothStatus.BLE_STATUS_CONNECTED) {
                            if (mBLEManager != null)
                                mBLEManager.close();
                            initialBleStatus();

                            if (!BLEGetNewData) {
                                String msg = getString(R.string.ble_please_try_again);
                                Toast.makeText(TemperatureNewActivity.this, msg + " (error:" + nErrorCode + ")",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    preBleStatus = status;
                }
            });
        }

        @Override
        public void onDiscoverDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Finding any device removes all queued watchdog runs, so from then on rnbReScan
            // neither restarts the scan nor ends the session.
            scanHandler.removeCallbacks(rnbReScan);
        }

        // Handles a reading one second after it arrives. A reading with the count already handled
        // is dropped; otherwise the session is cancelled, the time field is set to now, and a
        // reading within 34 to 43 °C is saved with the device name as memo and uploaded when a
        // network is present.
        @Override
        public void onReceiveTemperatureMeasurementData(final BluetoothDevice bluetoothDevice,
                                                        final TemperatureData temperatureData) {
            Log.d(TAG, "onReceiveTemperatureMeasurementData isCelsius=" + temperatureData.getIsCelsius()
                    + " value=" + temperatureData.getTemperature() + " location=" + temperatureData.getLocation()
                    + " count=" + temperatureData.getCount() + " name=" + bluetoothDevice.getName()
                    + " macAddress=" + bluetoothDevice.getAddress());

            // The delay runs on mHandler, so onDestroy drops a reading still waiting here.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bleValueCount == -1 || bleValueCount != temperatureData.getCount()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dismissBTProgressDialog();

                                myBluetoothBtn.setEnabled(false);
                                waitDisconnectHandler = new Handler();
                                waitDisconnectHandler.postDelayed(rnbWaitDisconnect, 1000);

                                // The count is recorded before the range check, so a repeat of
                                // this reading is dropped even when it is out of range.
                                bleValueCount = temperatureData.getCount();
                                cancelBle();

                                // The saved record gets the full time with seconds, while the
                                // field shows it only to the minute.
                                String date = getNow();
                                String time = date.split(":")[0] + ":" + date.split(":")[1];
                                textView_record_time.setText(time);

                                // map the device's measuring location to the picker's location index
                                int location = temperatureUnit.equals("1") ? fiveItemPicker.getONEIdx() : fourItemPicker.getONEIdx();
                                // Device location codes 9 and 3 map to picker index 0 and code 2
                                // to index 1; any other code keeps the index currently on the
                                // location wheel.
                                if (temperatureData.getLocation() == 9
                                        || temperatureData.getLocation() == 3) {
                                    location = 0;
                                } else if (temperatureData.getLocation() == 2) {
                                    location = 1;
                                }

                                double dValue = temperatureData.getTemperature();

                                // A Fahrenheit reading of 98.6 becomes about 37.0 here, so the
                                // range check and the stored record both use Celsius.
                                if (temperatureData.getIsCelsius() == false) {
                                    // Fahrenheit to Celsius
                                    dValue = (dValue - 32) * 0.5555556f;
                                    Log.d(TAG, "onReceiveTemperatureMeasurementData Fahrenheit to Celsius = " + dValue);
                                }

                                // US symbols keep a point as the decimal mark, which
                                // Float.parseFloat in saveToDB needs; the value is rounded to one
                                // decimal place.
                                DecimalFormat df = new DecimalFormat("00.0", DecimalFormatSymbols.getInstance(Locale.US));
                                String value = df.format(dValue);

                                // The range check uses the converted Celsius value, but the toast
                                // text follows the display unit.
                                if (dValue > 43f || dValue < 34f) {
                                    if (temperatureUnit.equals("0")) {
                                        Toast.makeText(TemperatureNewActivity.this, R.string.temperature_value_incorrect,
                                                Toast.LENGTH_SHORT).show();
                                    } else if (temperatureUnit.equals("1")) {
                                        Toast.makeText(TemperatureNewActivity.this, R.string.temperature_value_f_incorrect,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Only the first in-range reading of a connection is saved.
                                    if (!BLEGetNewData) {
                                        BLEGetNewData = true;
                                        // The memo field is filled with the device name before
                                        // saveToDB reads it, so the saved memo is the device name
                                        // rather than what the user typed.
                                        editText_memo.setText(bluetoothDevice.getName());
                                        BLEGetNewData = true;

                                        saveToDB(location, value, date, bluetoothDevice.getName(), bluetoothDevice.getAddress());
                                        updateNotUploadCount();
                                        updateLastRecord();

                                        updateReachedRate();

                                        getAlertMessageDialog(R.string.save_success).show();

                                        if (commonfun.haveInternet(TemperatureNewActivity.this)) {
                                            uploadData();
                                        }
                                    }
                                }

                            }
                        });
                    }
                }
            }, 1000);
        }

        @Override
        public void onReceiveBloodPressureMeasurementData(BluetoothDevice bluetoothDevice,
                                                          BloodPressureData bloodPressureData) {
        }

        @Override
        public void onReceiveWeightScaleMeasurementData(BluetoothDevice bluetoothDevice,
                                                        WeightScaleData weightScaleData) {
        }

        @Override
        public void onReceiveSPO2PlethWave(int nValue) {
        }

        @Override
        public void onReceiveSPO2MeasurementData(BluetoothDevice bluetoothDevice, SPO2Data spo2Data) {
        }

        @Override
        public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice bluetoothDevice,
                                                         BloodGlucoseData bloodGlucoseData) {
        }

        @Override
        public void onReceiveEcgMeasurementData(BluetoothDevice bluetoothDevice, int sensorId, byte[] data) {
        }

        @Override
        public void onReceiveLogMessage(String data) {
        }
    };

    /**
     * Inserts a Bluetooth reading; the value is already a Celsius string with a point, the memo
     * comes from the memo field, and the device address is stored with its colons removed.
     */
    private void saveToDB(int location, String value, String date, String deviceName, String macAddress) {
        String memo = editText_memo.getText().toString().replace("\\", "");
        memo = memo.replace("\"", "");

        TemperatureRecord record = new TemperatureRecord();
        record.setRecordTime(date);
        record.setMemo(memo);
        record.setAuto("Y");
        record.setDeviceType(deviceName);
        record.setMacAddress(macAddress.replace(":", ""));
        record.setServerId(-1);
        record.setUpdate(1);
        record.setUnit(0);
        record.setLocation(location);
        record.setValue(Float.parseFloat(value));
        record.setStatus("A");
        record.setLastUpdate("");
        recordDao.insertTemperatureRecord(record);
    }

    /**
     * Starts one upload batch of the records the DAO reports as not uploaded. The static
     * isRecordUploading flag keeps a second batch from starting while one is running and is
     * cleared when the last record's request finishes.
     */
    private void uploadData() {
        TemperatureRecord[] records = recordDao.getNotUploadTemperatureRecord();

        if (records == null || records.length == 0)
            return;

        if (TemperatureAPI.isRecordUploading)
            return;

        TemperatureAPI.isRecordUploading = true;

        String account = userinfo.getUserName();
        String password = userinfo.getUserPwd();
        // Positions run from 0 to records.length - 1, so a batch of three records sends positions
        // 0, 1 and 2 and stops after 2.
        uploadData(records, account, password, records.length - 1, 0);
    }

    /**
     * Sends one record and, from that request's callback, the next, so records go strictly one
     * after another. A failed request leaves its record unchanged and the batch still moves on.
     */
    private void uploadData(final TemperatureRecord[] records, final String account, final String password,
                            final int length, final int position) {
        final TemperatureRecord record = records[position];

        SoapRequestFinish soapRequestFinish = new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String fn, String errorCode, HashMap<String, Object> paramsMap) {
                if ("0".equals(errorCode)) {
                    String serverId = (String) paramsMap.get("serverId");
                    // Only a success code "0" with a real server id marks the record as uploaded:
                    // the id is stored and the update flag cleared.
                    if (serverId != null && !"-1".equals(serverId)) {
                        record.setServerId(Integer.parseInt(serverId));
                        record.setUpdate(0);
                        recordDao.updateTemperatureRecordByRecordId(record);
                    }
                }

                if (length != position)
                    uploadData(records, account, password, length, position + 1);
                else {
                    TemperatureAPI.isRecordUploading = false;
                    updateNotUploadCount();
                }
            }
        };

        // Records without a positive server id are added; those the server already knows are
        // updated.
        if (record.getServerId() <= 0)
            temperatureAPI.addRecordV2(account, password, record, soapRequestFinish);
        else
            temperatureAPI.updateRecordV2(account, password, record, soapRequestFinish);
    }

    /**
     * Current local time as "yyyy/MM/dd HH:mm:ss.SSS" with US digits. Splitting on ":" yields
     * three parts, the date with the hour, the minutes, and the seconds with milliseconds, which
     * the time field and the save code rely on.
     */
    protected String getNow() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        return df.format(new Date());
    }
}
