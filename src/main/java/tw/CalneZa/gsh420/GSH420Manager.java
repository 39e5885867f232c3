/*
 * Connects the app to a smart band through the pedometer SDK and reports what the band does to one
 * OnGSH420Listener as string key and value pairs. It also sends settings and sync commands through
 * WriteCommandToBLE. SDK results arrive in OnResult, OnDataResult, the step and rate listeners and
 * the server callback, and most of them pass through mHandler before reaching the listener.
 * OnDataResult and the firmware update handler call the listener directly. Incoming calls and app
 * notifications reach the band through one broadcast action, which MsgReceiver turns into
 * sendTextToBle calls gated by the Call, SMS and app flags. Callers get the singleton with
 * getInstance, set the listener, call getInit, then call start; registerIncomingCall and the
 * commands rely on the static context that getInit stores.
 */
package tw.CalneZa.gsh420;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.yc.pedometer.info.CustomTestStatusInfo;
import com.yc.pedometer.info.HeartRateHeadsetSportModeInfo;
import com.yc.pedometer.info.SleepTimeInfo;
import com.yc.pedometer.info.SportsModesInfo;
import com.yc.pedometer.info.StepInfo;
import com.yc.pedometer.info.StepOneDayAllInfo;
import com.yc.pedometer.listener.RateCalibrationListener;
import com.yc.pedometer.listener.TurnWristCalibrationListener;
import com.yc.pedometer.sdk.BLEServiceOperate;
import com.yc.pedometer.sdk.BluetoothLeService;
import com.yc.pedometer.sdk.DataProcessing;
import com.yc.pedometer.sdk.ICallback;
import com.yc.pedometer.sdk.OnServerCallbackListener;
import com.yc.pedometer.sdk.RateChangeListener;
import com.yc.pedometer.sdk.ServiceStatusCallback;
import com.yc.pedometer.sdk.StepChangeListener;
import com.yc.pedometer.sdk.UTESQLOperate;
import com.yc.pedometer.sdk.WriteCommandToBLE;
import com.yc.pedometer.update.Updates;
import com.yc.pedometer.utils.CalendarUtils;
import com.yc.pedometer.utils.GetFunctionList;
import com.yc.pedometer.utils.GlobalVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.com.lanleto.R;

public class GSH420Manager implements ServiceStatusCallback, ICallback,  RateCalibrationListener, TurnWristCalibrationListener {
    private final String TAG = "GSH420Manager";

    /**
     * Call-state callback used on API 31 and above. It is static, so it reads the class-wide
     * context that getInit sets and holds no reference to the manager. On ringing it sends a fixed
     * resource string instead of a contact name, because this callback receives no phone number.
     */
    private static class WGHTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener{

        @Override
        public void onCallStateChanged(int state) {
            // Only ringing is handled. Idle and off-hook states fall through the switch and do
            // nothing.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                {
                    // Sends the same action and extras as the older listener, so both API paths
                    // end in MsgReceiver. There, a call is forwarded only when CallFlag is set.
                    Intent intent = new Intent();
                    intent.setAction("WowGoHealth_SEND_MSG_BROADCAST");
                    intent.putExtra("packageName", "com.android.call.ringing");
                    intent.putExtra("tickerText", context.getString(R.string.incoming_call));
                    context.sendBroadcast(intent);
                    break;
                }
            }
        }
    }

    /**
     * Private what codes for mHandler. OnResult, the listeners, the battery receiver and the
     * server callback queue these, and handleMessage turns each into a listener event name.
     */
    private final int CONNECTED_MSG = 0;
    private final int SYNC_TIME_OK_MSG = 1;
    private final int STEP_SYNC_MSG = 2;
    private final int OFFLINE_24_HOUR_RATE_SYNCING_MSG = 3;
    private final int OFFLINE_24_HOUR_RATE_SYNC_OK_MSG = 4;
    private final int SLEEP_SYNC_MSG = 5;
    private final int UPDATE_STEP_UI_MSG = 6;
    private final int UPDATE_REAL_RATE_MSG = 7;
    private final int DISCONNECT_MSG = 8;
    private final int FIND_PHONE_MSG = 9;
    private final int SYNC_LANGUAGE_MSG = 10;
    private final int GET_BATTERY_MSG = 11;
    private final int GET_UPDATE_VERSION_MSG = 12;
    private final int WRITE_COMMAND_FAIL_MSG = 13;

    /**
     * Latest values from the step listener. mPreRate is also the change detector for heart rate;
     * start resets it to 0 so the first valid reading after connecting is reported.
     */
    private int mStep = 0;
    private int mPreRate = 0;
    private float mDistance = 0;
    private float mCalorie = 0;

    /**
     * -1 means no battery reading has arrived yet. getInit resets it to -1, and the battery
     * broadcast replaces it, using -1 again if the extra is absent.
     */
    private int battery = -1;

    /**
     * Gates for forwarding calls, SMS, app notifications and find-phone events. getInit loads them
     * from the GSH420_SET preferences, and the setter methods change only these in-memory copies.
     */
    private boolean CallFlag = false;
    private boolean SMSFlag = false;
    private boolean APPFlag = false;
    private boolean FindPhoneFlag = false;

    /**
     * Plain flags that callers set and read. Nothing in this class changes them on its own.
     */
    private boolean isStepsSync;
    private boolean isSleepRawDataSync;
    private boolean isHeartRateRawDataSync;
    private boolean isBleConnect;

    /**
     * Static so the static telephony callback can reach it. getInit stores the application context
     * here, so an activity is never held.
     */
    private static Context context;
    private final SharedPreferences sp;
    private final UTESQLOperate mySQLOperate;
    private final DataProcessing mDataProcessing;
    private final WriteCommandToBLE mWriteCommand;
    private final BLEServiceOperate mBLEServiceOperate;
    private BluetoothLeService mBluetoothLeService;
    private Updates mUpdates;
    private WGHTelephonyCallback telephonyCallback;
    private OnGSH420Listener gsh420Listener;
    private static GSH420Manager mGSH420Manager;

    /**
     * Lazily creates the single instance. The context argument is used only on the first call;
     * later calls ignore it and return the existing manager.
     */
    public static GSH420Manager getInstance(Context context) {
        if (mGSH420Manager == null) {
            mGSH420Manager = new GSH420Manager(context);
        }
        return mGSH420Manager;
    }

    /**
     * Keeps the SDK singletons that every command and query uses. The settings preferences are
     * opened in private mode, because mode 0 equals MODE_PRIVATE.
     */
    private GSH420Manager(Context context) {
        mySQLOperate = UTESQLOperate.getInstance(context);
        mDataProcessing = DataProcessing.getInstance(context);
        mWriteCommand = WriteCommandToBLE.getInstance(context);
        mBLEServiceOperate = BLEServiceOperate.getInstance(context);
        sp = context.getSharedPreferences(GlobalVariable.SettingSP, 0);
    }

    /**
     * Must run after setGSH420Listener, because it ends by calling the listener. It can be called
     * again: receivers registered on an earlier context are removed first.
     * IllegalArgumentException is caught in case they were never registered.
     */
    public void getInit(Context context) {
        if (GSH420Manager.context != null) {
            try {
                GSH420Manager.context.unregisterReceiver(mReceiver);
                GSH420Manager.context.unregisterReceiver(MsgReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Replaces the parameter with the application context before storing it. Receivers
        // registered on it then outlive any activity that called init.
        context = context.getApplicationContext();
        GSH420Manager.context = context;
        battery = -1;
        IntentFilter filter =new IntentFilter();
        filter.addAction(GlobalVariable.READ_BATTERY_ACTION);
        ContextCompat.registerReceiver(context, mReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        mDataProcessing.setOnStepChangeListener(mOnStepChangListener);
        mDataProcessing.setOnRateListener(mOnRateListener);
        mBLEServiceOperate.setServiceStatusCallback(this);
        // Starts from the connection state the SDK last saved in its settings preferences.
        isBleConnect = sp.getBoolean("ble_connected", false);

        // Flags are stored as ints where any nonzero value means on. Find-phone defaults to on
        // (1), and the others default to off when their key is missing.
        SharedPreferences prefs = context.getSharedPreferences("GSH420_SET", Context.MODE_PRIVATE);
        CallFlag = prefs.getInt("CallFlag", 0) != 0;
        SMSFlag = prefs.getInt("SMSFlag", 0) != 0;
        APPFlag = prefs.getInt("AppReminderFlag", 0) != 0;
        FindPhoneFlag = prefs.getInt("FindPhoneFlag", 1) != 0;

        // Receives only this app's own broadcasts, because it is registered as not exported. Both
        // call-state paths send to this action.
        IntentFilter MsgFilter = new IntentFilter("WowGoHealth_SEND_MSG_BROADCAST");
        ContextCompat.registerReceiver(context, MsgReceiver, MsgFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        gsh420Listener.onValue("SMART_BAND_SERVICE", "SMART_BAND_SERVICE");
    }

    /**
     * Needs getInit first, since it uses the stored context. API 31 and above use a new
     * TelephonyCallback run on the main executor; older releases use the PhoneStateListener below.
     */
    public void registerIncomingCall() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= 31) {
               telephonyCallback = new WGHTelephonyCallback();
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
            } else {

                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Undoes registerIncomingCall on the same API path. On API 31 and above it expects
     * telephonyCallback to have been created by an earlier register call.
     */
    public void unregisterInComingCall() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= 31) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
            } else {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Listener for releases below API 31. The idle and off-hook states only print. Ringing looks
     * up the caller's contact name and broadcasts it, and that broadcast is forwarded to the band
     * when CallFlag is on.
     */
    private final PhoneStateListener listener=new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    System.out.println("結束通話");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    System.out.println("接聽");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    System.out.println("響鈴:來電號碼" + incomingNumber);
                    // The context can still be null if this fires before getInit has stored it, so
                    // the broadcast is skipped in that case.
                    if (context != null) {
                        String contactName = getPhoneContactName(incomingNumber);

                        System.out.println("incomingNumber: " + incomingNumber + ", contactName: " + contactName);

                        Intent intent = new Intent();
                        intent.setAction("WowGoHealth_SEND_MSG_BROADCAST");
                        intent.putExtra("packageName", "com.android.call.ringing");
                        intent.putExtra("tickerText", contactName);
                        context.sendBroadcast(intent);
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }


    };

    /**
     * Returns the contact display name for the number if the contacts lookup finds one. With no
     * match, or if the query throws, it returns the number unchanged. A null or empty number
     * returns the phone_call_unknown string.
     */
    private String getPhoneContactName(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length() > 0) {
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));
                String[] projection = new String[] {
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                };
                // PhoneLookup matches the encoded number against the contacts provider, and only
                // the display name column is fetched, so column 0 is the name.
                Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        phoneNumber = cursor.getString(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            phoneNumber = this.context.getString(R.string.phone_call_unknown);
        }

        return phoneNumber;
    }

    /**
     * Called by DataProcessing with the day's totals. The values are saved in fields, and a
     * preformatted payload is queued on mHandler, so the listener gets the string on the handler's
     * thread.
     */
    private final StepChangeListener mOnStepChangListener = new StepChangeListener() {
        @Override
        public void onStepChange(StepOneDayAllInfo stepOneDayAllInfo) {
            Log.d(TAG, "mOnStepChangListener");
            if (stepOneDayAllInfo != null) {
                Log.d(TAG, "mOnStepChangListener -> date = " + stepOneDayAllInfo.getCalendar());
                mStep = stepOneDayAllInfo.getStep();
                // The distance from the SDK is multiplied by 1000 here. Rounding happens only when
                // the payload string is built.
                mDistance = stepOneDayAllInfo.getDistance() * 1000.0f;
                mCalorie = stepOneDayAllInfo.getCalories();

                Log.d(TAG, "mOnStepChangListener -> step = " + mStep + ", distance =" + mDistance + ", calorie =" + mCalorie);
                Message msg = new Message();
                msg.what = UPDATE_STEP_UI_MSG;
                msg.obj = mStep + "," + Math.round(mDistance) + "," + Math.floor(mCalorie);
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Reports a new heart rate only when it differs from the last one and lies between 41 and 199.
     * mPreRate is updated even for out-of-range values. For example, 72 is reported, a second 72
     * is ignored, 210 is stored but not reported, and then 72 is reported again.
     */
    private final RateChangeListener mOnRateListener = new RateChangeListener() {
        @Override
        public void onRateChange(int rate, int status) {
            if (mPreRate != rate) {
                mPreRate = rate;
                if (mPreRate > 40 && mPreRate < 200) {
                    Message msg = new Message();
                    msg.what = UPDATE_REAL_RATE_MSG;
                    msg.arg1 = mPreRate;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    // Firmware update progress messages from Updates
    private final Handler mUpdateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    gsh420Listener.onValue("START_UPDATE", "START_UPDATE");
                    break;

                case 102:
                    gsh420Listener.onValue("FINISH_UPDATE", "FINISH_UPDATE");
                    break;

                case 101:
                    gsh420Listener.onValue("DOWNLOAD_FAILED", "DOWNLOAD_FAILED");
                    break;

                case 103:
                    gsh420Listener.onValue("UPDATE_PROGRESS", String.valueOf(msg.arg1));
                    break;
            }
            return false;
        }
    });

    /**
     * Created through the Callback constructor, so it delivers on the looper of the thread that
     * first called getInstance. Every queued what code is turned into a listener event name here.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTED_MSG:
                    // Reads the connection flag back from the SDK's preferences instead of
                    // tracking it, so isBleConnect follows what the SDK has saved.
                    isBleConnect = sp.getBoolean("ble_connected", false);
                    gsh420Listener.onValue("CONNECT", "CONNECT");
                    break;

                case SYNC_TIME_OK_MSG:

                    gsh420Listener.onValue("SYNC_TIME_OK", "SYNC_TIME_OK");
                    break;

                case STEP_SYNC_MSG:
                    gsh420Listener.onValue("STEP_SYNC_OK", "STEP_SYNC_OK");
                    break;

                case OFFLINE_24_HOUR_RATE_SYNC_OK_MSG:
                    gsh420Listener.onValue("RATE_SYNC_OK", "RATE_SYNC_OK");
                    break;

                case SLEEP_SYNC_MSG:
                    gsh420Listener.onValue("SLEEP_SYNC_OK", "SLEEP_SYNC_OK");
                    break;

                case UPDATE_STEP_UI_MSG:
                    // The payload is "steps,distance,calories". Distance is rounded and calories
                    // are floored to a double, so 3500 steps, 2450.6 and 120.7 become
                    // "3500,2451,120.0". The payload is built when the step update arrives and
                    // carried in the message.
                    gsh420Listener.onValue("STEP_LISTENER", (String) msg.obj);
                    break;

                // arg1 carries the heart rate, already filtered to the 41 to 199 range by the rate
                // listener.
                case UPDATE_REAL_RATE_MSG:
                    gsh420Listener.onValue("REAL_RATE_LISTENER", String.valueOf(msg.arg1));
                    break;

                case DISCONNECT_MSG:
                    isBleConnect = sp.getBoolean("ble_connected", false);
                    gsh420Listener.onValue("DISCONNECT", "DISCONNECT");
                    break;

                case FIND_PHONE_MSG:
                    gsh420Listener.onValue("FIND_PHONE", "FIND_PHONE");
                    break;

                case SYNC_LANGUAGE_MSG:
                    gsh420Listener.onValue("SYNC_LANGUAGE_OK", "SYNC_LANGUAGE_OK");
                    break;

                // Only signals that a reading arrived. The value itself is read through
                // getBattery, because the battery receiver has already stored it.
                case GET_BATTERY_MSG:
                    gsh420Listener.onValue("GET_BATTERY", "GET_BATTERY");
                    break;

                // arg1 is 0 when the server callback reported status 202. It is -1 for any other
                // server status, and also when the status 7 check in OnResult finds a version
                // status of 2.
                case GET_UPDATE_VERSION_MSG:
                    gsh420Listener.onValue("GET_UPDATE_VERSION", String.valueOf(msg.arg1));
                    break;

                case WRITE_COMMAND_FAIL_MSG:
                    gsh420Listener.onValue("WRITE_COMMAND_FAIL", "WRITE_COMMAND_FAIL");
                    break;

                default:
                    break;
            }

            return false;
        }
    });

    // Forwards notifications and incoming calls to the band as text messages
    private final BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
        private static final String TAG = "MsgReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("packageName");
            if (packageName == null || "null".equals(packageName)) {
                packageName = "isNull";
            }
            String tickerText = intent.getStringExtra("tickerText");
            if (tickerText == null || "null".equals(tickerText)) {
                tickerText = "isNull";
            }
            Log.d(TAG, "MsgReceiver: packageName = " + packageName + ", tickerText = " + tickerText);
            Log.d(TAG, "--------------------------------------------------");
            if (!"isNull".equals(packageName) && !"isNull".equals(tickerText)) {
                // second argument is the band's message type for the source app
                switch (packageName) {
                    case "com.skype.raider":
                        if (APPFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 8);
                        }
                        break;
                    case "com.whatsapp":
                        if (APPFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 7);
                        }
                        break;
                    case "jp.naver.line.android":
                        if (APPFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 11);
                        }
                        break;
                    case "com.google.android.apps.messaging":
                    case "com.android.mms":
                        if (SMSFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 3);
                        }
                        break;
                    // This pseudo package name is the one the two call-state listeners use, so
                    // incoming calls go through the same path as notifications.
                    case "com.android.call.ringing":
                        if (CallFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 0);
                        }
                        break;
                    case "com.tencent.mm":
                        if (APPFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 2);
                        }
                        break;
                    case "com.google.android.gm":
                        if (APPFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 19);
                        }
                        break;
                    case "com.tencent.mobileqq":
                        if (APPFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 1);
                        }
                        break;
                    case "com.facebook.orca":
                        if (APPFlag) {
                            mWriteCommand.sendTextToBle(tickerText, 9);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Returns without connecting when the phone lacks BLE 4.0 support or Bluetooth is off; in that
     * case mPreRate is not reset either. If the SDK service is not ready yet, the callbacks are
     * wired later by OnServiceStatuslt status 39.
     */
    public void start(String mac) {

        if (!mBLEServiceOperate.isSupportBle4_0()) {
            return;
        }

        if (!mBLEServiceOperate.isBleEnabled()) {
            return;
        }

        mBluetoothLeService = mBLEServiceOperate.getBleService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setICallback(this);
            mBluetoothLeService.setRateCalibrationListener(this);
            mBluetoothLeService.setTurnWristCalibrationListener(this);
            // The update helper is set up only once per manager lifetime through this path. Its
            // handler, receiver and server listener stay attached across reconnects.
            if (mUpdates == null) {
                mUpdates = Updates.getInstance(context);
                mUpdates.setHandler(mUpdateHandler);
                mUpdates.registerBroadcastReceiver();
                mUpdates.setOnServerCallbackListener(onServerCallbackListener);
            }
        }

        // A null mac throws inside the try, so the error is logged instead of reaching the caller.
        // The address is upper-cased before it is handed to the SDK.
        try {
            mBLEServiceOperate.connect(mac.toUpperCase());
        } catch (Exception e) {
            Log.d(TAG, "BLEServiceOperate connect error, mac = " + mac);
            e.printStackTrace();
        }

        mPreRate = 0;
    }

    /**
     * Deletes every table in the SDK database before disconnecting, so stored steps, sleep and
     * rate history are lost.
     */
    public void close() {
        deleteAllSQLData(context);
        mBLEServiceOperate.disConnect();
        isBleConnect = false;
    }

    private void deleteAllSQLData(Context context) {
        UTESQLOperate.getInstance(context).isDeleteAllSQLTable();
    }

    /**
     * Refreshes the cached flag from the SDK preferences on every call, so the result follows the
     * SDK's last saved state.
     */
    public boolean isConnect() {
        if (sp == null) {
            isBleConnect = false;
        } else {
            isBleConnect = sp.getBoolean("ble_connected", false);
        }
        return isBleConnect;
    }

    /**
     * Drops the service reference after disconnecting. The next service status 39 therefore wires
     * the callbacks again. Clearing the GATT in WriteCommandToBLE stops later commands from using
     * the old connection.
     */
    public void activeDisconnect() {
        if (mBluetoothLeService != null) {
            try {
                mBluetoothLeService.activeDisconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBluetoothLeService = null;
        }
        if (mWriteCommand != null) {
            mWriteCommand.initBluetoothGatt(null);
        }
    }

    public void syncStep() {
        mWriteCommand.syncAllStepData();
    }

    public void setStepsSync(boolean stepsSync) {
        isStepsSync = stepsSync;
    }

    public boolean isStepsSync() {
        return isStepsSync;
    }

    /**
     * Both step queries read the SDK's local database. They show only data that an earlier sync
     * has stored.
     */
    public StepInfo getOneDayTotalStepInfo(String date) {
        return mySQLOperate.queryStepInfo(date);
    }

    public List<StepOneDayAllInfo> getAllDayStep() {
        return mySQLOperate.queryRunWalkAllDay();
    }

    public void syncSleep() {
        mWriteCommand.syncAllSleepData();
    }

    public void setSleepRawDataSync(boolean sleepRawDataSync) {
        isSleepRawDataSync = sleepRawDataSync;
    }

    public boolean isSleepRawDataSync() {
        return isSleepRawDataSync;
    }

    /**
     * Covers seven days, offsets -6 through 0, passed to CalendarUtils.getCalendar. Each day with
     * a sleep record gives "date,begin,end,previous date", where the fourth field is the date for
     * offset i-1. Days without a record are skipped, so the list can have fewer than seven
     * entries.
     */
    public List<String> getAllSleep() {
        List<String> sleepList = new ArrayList<>();
        for (int i = -6; i <= 0; i++) {
            SleepTimeInfo sleepTimeInfo = mySQLOperate.querySleepInfo(CalendarUtils.getCalendar(i));
            if (sleepTimeInfo != null) {
                String value = CalendarUtils.getCalendar(i) + "," + sleepTimeInfo.getBeginTime() + "," + sleepTimeInfo.getEndTime() + "," + CalendarUtils.getCalendar(i-1);
                sleepList.add(value);
            }
        }
        return sleepList;
    }

    /**
     * Same format as getAllSleep, but it scans offsets -90 through 0. That is 91 database queries,
     * each done on the calling thread.
     */
    public List<String> getAllSleepThreeMonths() {
        List<String> sleepList = new ArrayList<>();
        for (int i = -90; i <= 0; i++) {
            SleepTimeInfo sleepTimeInfo = mySQLOperate.querySleepInfo(CalendarUtils.getCalendar(i));
            if (sleepTimeInfo != null) {
                String value = CalendarUtils.getCalendar(i) + "," + sleepTimeInfo.getBeginTime() + "," + sleepTimeInfo.getEndTime() + "," + CalendarUtils.getCalendar(i-1);
                sleepList.add(value);
            }
        }
        return sleepList;
    }

    public void syncRate() {
        mWriteCommand.sync24HourRate();
    }

    public void setHeartRateRawDataSync(boolean heartRateRawDataSync) {
        isHeartRateRawDataSync = heartRateRawDataSync;
    }

    public boolean isHeartRateRawDataSync() {
        return isHeartRateRawDataSync;
    }

    public void setGSH420Listener(OnGSH420Listener gsh420Listener) {
        this.gsh420Listener = gsh420Listener;
    }

    @Override
    public void OnResult(boolean b, int status) {
        Log.d(TAG, "OnResult -> result=" + b + ",status =" + status);

        // status codes reported by the band SDK
        switch (status) {
            case 20:
                mHandler.sendEmptyMessage(CONNECTED_MSG);
                // Queued after the CONNECTED message, with a 600 ms delay, so the listener hears
                // about the connection before the password status query is written.
                mHandler.postDelayed(()->mWriteCommand.sendToQueryPasswardStatus(), 600);
                break;

            case 19:
                mHandler.sendEmptyMessage(DISCONNECT_MSG);
                break;

            case 2:
                mHandler.sendEmptyMessage(STEP_SYNC_MSG);
                break;

            case 62:
                if (FindPhoneFlag) {
                    mHandler.sendEmptyMessage(FIND_PHONE_MSG);
                }
                break;

            case 6:
                mHandler.sendEmptyMessage(SYNC_TIME_OK_MSG);
                break;

            case 78:
                mHandler.sendEmptyMessage(SYNC_LANGUAGE_MSG);
                break;

            case 81:
                mHandler.sendEmptyMessage(OFFLINE_24_HOUR_RATE_SYNCING_MSG);
                break;

            case 82:
                mHandler.sendEmptyMessage(OFFLINE_24_HOUR_RATE_SYNC_OK_MSG);
                break;

            case 5:
                mHandler.sendEmptyMessage(SLEEP_SYNC_MSG);
                break;

            case 149:
                mHandler.sendEmptyMessage(WRITE_COMMAND_FAIL_MSG);
                break;

            case 7:
                // Reads the stored firmware version. The value "0" is the default when none has
                // been saved, so the server check is skipped until a version exists. mUpdates must
                // already be set, either by start or by service status 39.
                mWriteCommand.queryDeviceFearture();
                String localVersion = sp.getString("img_local_version_name", "0");
                if (!"0".equals(localVersion)
                        && mUpdates.accessServerersionStatus(localVersion) == 2) {
                    Message msg = new Message();
                    msg.what = GET_UPDATE_VERSION_MSG;
                    msg.arg1 = -1;
                    mHandler.sendMessage(msg);
                }
                break;
        }
    }

    @Override
    public void OnDataResult(boolean b, int status, byte[] data) {
        Log.d(TAG, "OnDataResult -> " + "status =" + status);

        switch (status) {
            case 68:
                String value = byteArrayToHexStr(data);
                if (value.length() > 0 && value.startsWith("F6")) {
                    gsh420Listener.onValue("ON_DATA_RESULT", "SUCCESS");
                } else {
                    gsh420Listener.onValue("RAW_DATA", value);
                }
                // log long payloads in chunks
                if (value.length() > 4000) {
                    // Splits long hex strings into 4000-character log lines. For example, a
                    // 9000-character value is logged as 0 to 4000, 4000 to 8000, then 8000 to
                    // 9000.
                    for (int i = 0; i < value.length(); i += 4000) {
                        if (i + 4000 < value.length()) {
                            Log.d(TAG, "OnDataResult =" + value.substring(i, i + 4000));
                        } else {
                            Log.d(TAG, "OnDataResult =" + value.substring(i));
                        }
                    }
                } else {
                    // data.length here is half of value.length(), since each byte becomes two hex
                    // characters.
                    Log.d(TAG, "OnDataResult =" + value + ", byte[].size =" + data.length);
                }
                break;

            case 69:
                gsh420Listener.onValue("ON_DATA_RESULT", "FAILURE");
                break;
        }
    }

    /**
     * Stores the battery level from the SDK broadcast before signalling mHandler, so getBattery
     * already returns the new value when the listener gets GET_BATTERY.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (GlobalVariable.READ_BATTERY_ACTION.equals(action)) {
                battery = intent.getIntExtra("get_ble_battery", -1);
                mHandler.sendEmptyMessage(GET_BATTERY_MSG);
            }
        }
    };

    /**
     * Each byte is masked to 0 to 255 and split into its high and low nibble. For example, {0x0F,
     * 0xA0} gives "0FA0". A null array returns null, and an empty array returns an empty string.
     */
    public static String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null){
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void OnServiceStatuslt(int status) {
        switch (status) {
            case 19:
                Log.d(TAG, "OnServiceStatuslt -> 設備斷線");
                break;

            case 20:
                Log.d(TAG, "OnServiceStatuslt -> 設備已連接");
                break;

            case 39:
                // Runs only while no service reference is held, so the callbacks and update
                // receiver are wired once per connection cycle. mUpdates is assigned here, or in
                // start when the service already exists, and getUpdateVersion, startToUpdate and
                // the status 7 check all use it.
                if (mBluetoothLeService == null) {
                    mBluetoothLeService = mBLEServiceOperate.getBleService();
                    mBluetoothLeService.setICallback(this);
                    mBluetoothLeService.setRateCalibrationListener(this);
                    mBluetoothLeService.setTurnWristCalibrationListener(this);
                    mUpdates = Updates.getInstance(context);
                    mUpdates.setHandler(mUpdateHandler);
                    mUpdates.registerBroadcastReceiver();
                    mUpdates.setOnServerCallbackListener(onServerCallbackListener);
                }
                break;
        }
    }

    /**
     * Server replies about firmware versions become GET_UPDATE_VERSION messages. Status 202 maps
     * to arg1 0, and every other status maps to -1.
     */
    private final OnServerCallbackListener onServerCallbackListener = (status, data) -> {
        Message msg = new Message();
        msg.what = GET_UPDATE_VERSION_MSG;
        if (status == 202) {
            msg.arg1 = 0;
        } else {
            msg.arg1 = -1;
        }
        mHandler.sendMessage(msg);
    };

    /**
     * mByte[0] to mByte[6] are the seven one-bit day masks for days 1 to 7. Their sum is 0x7F,
     * which is the value in mByte[7]. A closed alarm is sent with that all-days value of 127.
     */
    public void setAlarm(int position, String days, int hour, int minute, boolean open, int type) {
        byte[] mByte = new byte[8];
        mByte[0] = 0x02;
        mByte[1] = 0x04;
        mByte[2] = 0x08;
        mByte[3] = 0x10;
        mByte[4] = 0x20;
        mByte[5] = 0x40;
        mByte[6] = 0x01;
        mByte[7] =  127;

        byte weeks;
        if (!open) {
            weeks = mByte[7];
        } else {
            // Days are a comma list of numbers 1 to 7. They are added rather than OR'd, so each
            // day must appear only once. Example: "1,3,7" gives 0x02 + 0x08 + 0x01 = 0x0B; "0"
            // (never) gives no day. A non-numeric entry throws NumberFormatException.
            String[] daysArray = days.split(",");
            int sum = 0;
            for (String dayOfWeek : daysArray) {
                int v = Integer.parseInt(dayOfWeek) - 1;
                if (v < 0) {
                    continue;
                }
                // byteToInt keeps the mask as an unsigned value before adding. The cast back to
                // byte keeps the low eight bits, which is enough because the largest sum is 127.
                sum += byteToInt(mByte[v]);
            }
            weeks = (byte) sum;
        }
        mWriteCommand.sendToSetAlarmCommand(position, weeks, hour, minute, open, type);
    }

    public void sendAgeAndLen(int age, int height, int weight, int steps_target, boolean sex, boolean unit, int status) {
        // Only age, height, weight, step target, sex, unit and status come from the caller. All
        // other SDK parameters are sent as fixed values.
        mWriteCommand.sendStepLenAndWeightToBLE(age, height, weight, steps_target, sex, false, 150, unit, status, false, false, 50, 0, true);
    }

    /**
     * Both setters change only the in-memory gate, which MsgReceiver checks. getInit reloads these
     * flags from GSH420_SET and overwrites any value set here.
     */
    public void sendCall(boolean onOff) {
        CallFlag = onOff;
    }

    public void sendSms(boolean onOff) {
        SMSFlag = onOff;
    }

    public void setSedentaryRemind(boolean open, int stratHour, int startMinute, int endHour, int endMinute, int time, boolean day) {
        int openFlag = open ? 1 : 0;
        mWriteCommand.sendSedentaryRemindCommand(openFlag, stratHour, startMinute, endHour, endMinute, time, day);
    }

    /**
     * A 24-hour format is sent as 1 and a 12-hour format as 2. The first argument is always sent
     * as 1.
     */
    public void setHourFormat(boolean h24) {
        int status = h24 ? 1 : 2;
        mWriteCommand.sendUnitAndHourFormatToBLE(1, status);
    }

    /**
     * Only the on/off switch comes from the caller. The other flags and the time values 22, 0, 8,
     * 0 are fixed.
     */
    public void setDisturb(boolean onOff) {
        mWriteCommand.sendDisturbToBle(false, false, onOff, 22, 0, 8, 0);
    }

    /**
     * Only 1, 5 and 10 have a command string. Any other value leaves cmd empty and still calls
     * universalInterface.
     */
    public void setRateMinutes(int time) {
        String cmd = "";
        switch (time) {
            case 1:
                cmd = "F60101";
                break;
            case 5:
                cmd = "F60105";
                break;
            case 10:
                cmd = "F6010A";
                break;
        }
        mWriteCommand.universalInterface(WriteCommandToBLE.hexString2Bytes(cmd), 1);
    }

    public void getRateHistory(String time) {
        // get history rate
        String cmd = "f6fa" + time;
        Log.d(TAG, "getRateHistory Cmd =" + cmd);
        mWriteCommand.universalInterface(WriteCommandToBLE.hexString2Bytes(cmd), 1);
    }

    /**
     * Only 1 and 5 have a command string. As in setRateMinutes, any other value leaves cmd empty.
     */
    public void setSleepMinutes(int time) {
        String cmd = "";
        switch (time) {
            case 1:
                cmd = "F60201";
                break;

            case 5:
                cmd = "F60205";
                break;
        }
        mWriteCommand.universalInterface(WriteCommandToBLE.hexString2Bytes(cmd), 1);
    }

    public void getSleepHistory(String time) {
        // get history sleep
        String cmd = "f6fb" + time;
        Log.d(TAG, "getSleepHistory Cmd =" + cmd);
        mWriteCommand.universalInterface(WriteCommandToBLE.hexString2Bytes(cmd), 1);
    }

    /**
     * Formats the interval as lowercase hex with at least two digits. For example, 10 becomes "0a"
     * and the command "F6030a". Values above 255 give more digits and a longer command.
     */
    public void setBroadcastInterval(int time) {
        String value = String.format("%02x", time);
        String cmd = "F603" + value;
        mWriteCommand.universalInterface(WriteCommandToBLE.hexString2Bytes(cmd), 1);
    }

    public boolean isSupportLanguageSetting() {
        return GetFunctionList.isSupportFunction_Second(context, 8);
    }

    /**
     * Simplified Chinese (zh with country CN) sends 1, other Chinese locales such as zh_TW send
     * 23, and every other language sends 2. The choice uses the device default locale when the
     * method is called.
     */
    public void setLanguageAccordingToLocale() {

        Locale currentLocale = Locale.getDefault();
        if (currentLocale.getLanguage().equals("zh")) {
            if (currentLocale.getCountry().equals("CN")) {
                mWriteCommand.syncBandLanguage(1);
            } else {
                mWriteCommand.syncBandLanguage(23);
            }
        } else {
            mWriteCommand.syncBandLanguage(2);
        }
    }

    public void isOpenRate(boolean onOff) {
        mWriteCommand.open24HourRate(onOff);
    }

    public void setAppReminder(boolean onOff) {
        APPFlag = onOff;
    }

    public void setFindPhone(boolean onOff) {
        FindPhoneFlag = onOff;
    }

    public void checkBattery() {
        mWriteCommand.sendToReadBLEBattery();
    }

    public int getBattery() {
        return battery;
    }

    public void checkUpdates() {
        mWriteCommand.sendToReadBLEVersion();
    }

    /**
     * Returns the stored version name; the value "0" comes back when none has been saved. An empty
     * stored value becomes "".
     */
    public String getCurrentVersion() {
        String ver = sp.getString("img_local_version_name", "0");
        if (ver != null && ver.length() > 0) {
            return ver;
        } else {
            return "";
        }
    }

    /**
     * Returns the band's newer version name only when getBLEVersionStatus reports 1 and
     * GlobalVariable.bleVersionName is not empty. Every other case returns "". mUpdates must have
     * been created by start or service status 39.
     */
    public String getUpdateVersion() {
        String localVersionName = getCurrentVersion();
        int status = mUpdates.getBLEVersionStatus(localVersionName);
        if (status == 1) {
            if (GlobalVariable.bleVersionName != null && GlobalVariable.bleVersionName.length() > 0) {
                return GlobalVariable.bleVersionName;
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public void startToUpdate() {
        mUpdates.startUpdateBLE();
    }

    /**
     * Masks off sign extension, so a byte is read as 0 to 255 instead of -128 to 127.
     */
    private int byteToInt(byte b) {
        return b & 0xFF;
    }


    /**
     * Required by ICallback. These results are accepted and ignored.
     */
    @Override
    public void OnResultHeartRateHeadset(boolean b, int currHeartRate, int avgHeartRate, int maxHeartRate, HeartRateHeadsetSportModeInfo heartRateHeadsetSportModeInfo) {}

    @Override
    public void OnResultSportsModes(boolean b, int type, int sportModesHeartRate, int steps, SportsModesInfo customSportModesInfo) {}

    @Override
    public void onControlDialCallback(boolean b, int controlType, int operation) {}

    @Override
    public void onQueryDialModeCallback(boolean b, int code, int currentIndex, int switchStatus) {}

    @Override
    public void onCharacteristicWriteCallback(int type) {}

    @Override
    public void onSportsTimeCallback(boolean b, String path, int time, int cal) {}

    @Override
    public void onIbeaconWriteCallback(boolean b, int code, int signalStrength, String uuid) {}

    @Override
    public void OnResultCustomTestStatus(boolean b, int status, CustomTestStatusInfo customTestStatusInfo) {}

    /**
     * Required by the calibration listeners that start and service status 39 register. Calibration
     * status is ignored.
     */
    @Override
    public void onRateCalibrationStatus(int status) {}

    @Override
    public void onTurnWristCalibrationStatus(int status) {}

}
