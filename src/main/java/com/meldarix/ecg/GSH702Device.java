/*
 * Drives a Bluetooth LE ECG sensor through a fixed setup sequence and feeds its samples into the
 * NskAlgoSdk library, passing derived values to the inherited callback. init prepares the SDK with
 * a single user profile and an optional stored baseline. GATT events on onECGBluetoothListener
 * then move cmd_queue from 1 to 8: read manufacturer, hardware revision, firmware revision and
 * battery, write sample rate and password, then enable battery and ECG notifications. Each step
 * arms retryCommandRunnable on the main-thread handler, and the step's completion callback cancels
 * it. ECG packets are split into hex tokens in eight rotating buffers, decoded on a dedicated
 * handler thread into signed samples, and streamed to the SDK one at a time. SDK listeners report
 * signal quality and index values back, and disconnect tears down the thread, the SDK and the
 * retry timer.
 */
package com.meldarix.ecg;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldarix.ecgbox.ECGBoxData;
import com.neurosky.AlgoSdk.NskAlgoProfile;
import com.neurosky.AlgoSdk.NskAlgoSdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class GSH702Device extends ECGBaseDevice {
    /**
     * Vendor service and characteristics are 16-bit short UUIDs on the Bluetooth base UUID; FFF4
     * receives command writes and FFF3 delivers ECG notifications.
     */
    private static final UUID UUID_ECG_DEVICE_SERVICE =  UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_ECG_COMMAND = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_ECG_MEASUREMENT = UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Bluetooth Battery Service and its Battery Level characteristic, read once in step 4
     * and subscribed to in step 7.
     */
    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_LEVEL_MEASUREMENT = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Device Information service; its manufacturer name, hardware revision and firmware
     * revision characteristics are read in steps 1 to 3.
     */
    private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MANUFACTURER_NAME_CHARACTERISTIC = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HARDWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public static final String deviceName = "GSH_ECG";

    /**
     * Passed to NskAlgoInit together with the SDK path.
     */
    private static final String license = "YOUR_NSK_ALGO_LICENSE";

    private BluetoothGattService deviceService;
    private BluetoothGattService batteryService;

    /**
     * The default false/false selects the 256 Hz, 8-bit command. The same two flags also choose
     * how parseECGDataAndAnalysis decodes each packet, so they must match what step 5 wrote.
     */
    private boolean sampleRateHz512 = false;
    private boolean sampleRateBit16 = false;
    /**
     * writeSampleRate writes one of these four commands to the command characteristic in step 5,
     * chosen by the two flags above.
     */
    private final byte[] cmd_sampleRate_512Hz_16Bit = new byte[]{(byte) 0xFC, (byte) 0xFF, (byte) 0x10};
    private final byte[] cmd_sampleRate_512Hz_8Bit = new byte[]{(byte) 0xFA, (byte) 0xFF, (byte) 0x08};
    private final byte[] cmd_sampleRate_256Hz_16Bit = new byte[]{(byte) 0xF3, (byte) 0x80, (byte) 0x10};
    private final byte[] cmd_sampleRate_256Hz_8Bit = new byte[]{(byte) 0xF1, (byte) 0x80, (byte) 0x08};
    private final byte[] cmd_power_off = new byte[]{(byte) 0xA1, (byte) 0xC0};

    /**
     * Manufacturer name text from step 1; setup continues past the battery read only if it starts
     * with GSH.
     */
    private String manufactureId = null;
    /**
     * Each flag is set when its read completes. onReadCharacteristic checks them in order to
     * choose the next read, and initValues clears them on each connect.
     */
    private boolean battery_read = false;
    private boolean manufacturer_read = false;
    private boolean hardware_revision_read = false;
    private boolean firmware_revision_read = false;
    /**
     * Once true, every GATT callback and the retry runnable disconnect instead of continuing
     * setup.
     */
    private boolean needToDisconnect = false;

    /**
     * cmd_queue is the current setup step, 1 to 8. pre_cmd_queue records which step retry_count
     * belongs to, so the count restarts whenever the step changes.
     */
    private int pre_cmd_queue = 0;
    private int retry_count = 0;
    private int cmd_queue = 0;
    /**
     * Main-looper handler that runs the retry timers and the delayed characteristic writes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Background thread that decodes ECG packets; it is started in onConnected and quit in
     * onDisconnect.
     */
    private final HandlerThread ecgHandlerThread = new HandlerThread("ecg_handler_thread");
    private Handler ecgHandler;

    private NskAlgoSdk nskAlgoSdk;
    /**
     * Counts samples streamed to the SDK, cycling through 0 to 199; see parseECGDataByNskAlgoSdk.
     */
    private int raw_data_index = 0;
    /**
     * userId of the profile created in initNskAlgoSdk, used when setting and getting the baseline.
     */
    private int activeProfile = 0;
    /**
     * One object is reused for every result: each index callback updates one field and passes the
     * whole object on.
     */
    private final ECGBoxData ecgBoxData = new ECGBoxData();

    /**
     * Must run before a connection delivers ECG data, since parsing streams into the SDK.
     * onDisconnect stops the SDK and drops nskAlgoSdk, so each new session needs another init.
     */
    @Override
    public void init(Context context, String sdkPath, String name, String birthday, int height, int weight, boolean gender) {
        initNskAlgoSdk(context, sdkPath, name, birthday, height, weight, gender);
        setNskAlgoSdkListener();
    }

    private void initNskAlgoSdk(Context context, String sdkPath, String name, String birthday, int height, int weight, boolean gender) {
        // Uninitialises any earlier SDK session before initialising a new one, so init can be
        // called again for another user.
        NskAlgoSdk.NskAlgoUninit();

        nskAlgoSdk = new NskAlgoSdk();
        // A return of 0 is logged as success; the result is only logged, and setup continues
        // either way.
        int ret = NskAlgoSdk.NskAlgoInit(8323072, sdkPath, license);
        Log.d(getTag(), "NskAlgoSdk init success: " + (ret == 0) + ", ret = " + ret);

        // The boolean result is only logged; setup continues whether or not it is true.
        boolean result = nskAlgoSdk.setBaudRate(6, 3);
        Log.d(getTag(), "NskAlgoSdk set the sample rate 512 success: " + result);

        // Remove every stored profile before creating the current user's profile
        NskAlgoProfile pr[] = NskAlgoSdk.NskAlgoProfiles();
        for (int i = 0; i < pr.length; i++) {
            NskAlgoSdk.NskAlgoProfileDelete(pr[i].userId);
        }
        // The list is read again after deletion, and a profile is created only when none remain.
        // If a delete fails, no profile is made and activeProfile keeps its previous value.
        NskAlgoProfile[] profiles = NskAlgoSdk.NskAlgoProfiles();
        if (profiles.length == 0) {
            // birthday must be a four-digit year, month and day joined by hyphens. A
            // ParseException skips the profile and baseline, but NskAlgoStart still runs below.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Date d = df.parse(birthday);
                NskAlgoProfile p = new NskAlgoProfile();
                p.name = name;
                p.height = height;
                p.weight = weight;
                p.gender = gender;
                p.dob = d;
                // The result is only logged; the profile list is read again below to find the id
                // the SDK assigned.
                boolean updateResult = NskAlgoSdk.NskAlgoProfileUpdate(p);
                Log.d(getTag(), "NskAlgoSdk setup the profile success: " + updateResult);
                NskAlgoProfile[] nskAlgoProfiles = NskAlgoSdk.NskAlgoProfiles();
                if (nskAlgoProfiles.length > 0) {
                    // The first listed profile is made active, and its userId is kept for the
                    // baseline calls here and in the index 13 callback.
                    activeProfile = nskAlgoProfiles[0].userId;
                    NskAlgoSdk.NskAlgoProfileActive(activeProfile);

                    // Baseline is stored as the text form of a byte array, e.g. "[1, 2, 3]"
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // The key is the user name plus _baseline, so each name has its own stored
                    // baseline. A missing value, an empty value or the text null all mean no
                    // baseline.
                    String baseline = sp.getString(name + "_baseline", "");
                    if (baseline == null || baseline.isEmpty() || baseline.equals("null")) {
                        Log.d(getTag(), "NskAlgoSdk baseline is empty");
                    } else {
                        Log.d(getTag(), "SharedPreferences baseline = " + baseline);
                        // Strips the brackets and splits on comma-space: for example [1, -2, 3]
                        // gives tokens 1, -2 and 3 and a 3-byte array. A token that is not a
                        // number in -128..127 throws NumberFormatException, which this method does
                        // not catch.
                        String[] byteList = baseline.substring(1,baseline.length() - 1).split(", ");
                        byte[] baselineArray = new byte[byteList.length];
                        for (int i=0; i < byteList.length; i++) {
                            baselineArray[i] = Byte.parseByte(byteList[i]);
                        }
                        // Uses the same 65536 value that the index 13 callback passes when it
                        // reads the baseline back.
                        boolean setBaselineResult = NskAlgoSdk.NskAlgoProfileSetBaseline(activeProfile, 65536, baselineArray);
                        Log.d(getTag(), "NskAlgoSdk setBaseline success: " + setBaselineResult);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not the profile and baseline steps succeeded.
        NskAlgoSdk.NskAlgoStart(false);
    }

    private void setNskAlgoSdkListener() {
        // Nothing is registered if initialisation did not create the SDK object.
        if (nskAlgoSdk == null) return;

        nskAlgoSdk.setOnSignalQualityListener(onSignalQualityListener);
        nskAlgoSdk.setOnStateChangeListener(onStateChangeListener);
        nskAlgoSdk.setOnECGAlgoIndexListener(onECGAlgoIndexListener);
    }

    /**
     * Per-sample quality is ignored. Only overall quality reaches the callback, and
     * parseECGDataByNskAlgoSdk requests it once every 200 samples.
     */
    private final NskAlgoSdk.OnSignalQualityListener onSignalQualityListener = new NskAlgoSdk.OnSignalQualityListener() {
        @Override
        public void onSignalQuality(int level) {

        }

        @Override
        public void onOverallSignalQuality(int level) {
            if (callback != null) {
                callback.onSignalQuality(level);
            }
        }
    };

    /**
     * State 1024 restarts the 200-sample cycle, so the next streamed sample is counted as 1.
     */
    private final NskAlgoSdk.OnStateChangeListener onStateChangeListener = (state, reason) -> {
        if (state == 1024) {
            raw_data_index = 0;
        }
    };

    /**
     * Maps SDK index codes to ECGBoxData fields and a position 0 to 6 for the callback; for
     * example, index 1 stores a heart rate and reports position 2. Other indexes produce no
     * callback, and index 13 only asks the SDK for the active profile's baseline.
     */
    private final NskAlgoSdk.OnECGAlgoIndexListener onECGAlgoIndexListener = (index, value) -> {
        if (callback == null) return;
        boolean isNeedCallback = false;
        int index2 = -1;
        if (index == 9) {
            ecgBoxData.setSmooth(value);
            isNeedCallback = true;
            index2 = 0;
        } else if (index == 6) {
            ecgBoxData.setHeartAge(value);
            isNeedCallback = true;
            index2 = 1;
        } else if (index == 1) {
            ecgBoxData.setHeartRate(value);
            isNeedCallback = true;
            index2 = 2;
        } else if (index == 3) {
            ecgBoxData.setMood(value);
            isNeedCallback = true;
            index2 = 3;
        } else if (index == 4) {
            ecgBoxData.setR2r(value);
            isNeedCallback = true;
            index2 = 4;
        } else if (index == 10) {
            ecgBoxData.setStress(value);
            isNeedCallback = true;
            index2 = 5;
        } else if (index == 11) {
            ecgBoxData.setHeartbeat(value);
            isNeedCallback = true;
            index2 = 6;
        } else if (index == 13) {
            NskAlgoSdk.NskAlgoProfileGetBaseline(activeProfile, 65536);
        }

        if (isNeedCallback) {
            callback.onReceiveECGData(ecgBoxData, index2);
        }
    };

    /**
     * Receives GATT events from the base class and uses them to move through the setup steps and
     * route notifications. Each handler returns early through disconnect once needToDisconnect is
     * set.
     */
    private final OnECGBluetoothListener onECGBluetoothListener = new OnECGBluetoothListener() {
        @Override
        public void onConnected(BluetoothGatt gatt) {
            // ecgHandler exists only from here until onDisconnect; while it is null,
            // startToParseECGData posts no parse work.
            ecgHandlerThread.start();
            ecgHandler = new Handler(ecgHandlerThread.getLooper());

            setConnectBleGatt(gatt);
            // A disconnect requested before the connection completed ends it here, before the
            // callback receives onConnect.
            if (needToDisconnect) {
                disconnect();
                return;
            }
            String address = getConnectMacAddress();
            String deviceName = getConnectDeviceName();
            if (callback != null) {
                callback.onConnect(deviceName, address);
            }

            // Clears the setup flags, step counters and ECG buffers; the setup steps themselves
            // start from onServicesDiscovered.
            initValues();
        }

        @Override
        public void onDisconnect() {
            // The callback is told first, because removeCallbacks below sets callback to null.
            if (callback != null) {
                callback.onDisconnect();
            }

            // Pending parse work is dropped and the decoding thread quits. With ecgHandler null,
            // later packets skip posting.
            if (ecgHandler != null) {
                ecgHandler.removeCallbacks(runECGParseData);
                ecgHandlerThread.quit();
                ecgHandler = null;
            }

            // The SDK is stopped and its object released, so init must run again before the next
            // session produces results.
            NskAlgoSdk.NskAlgoStop();
            nskAlgoSdk = null;

            setConnectBleGatt(null);
            removeCallbacks();
        }

        @Override
        public void onServicesDiscovered(List<BluetoothGattService> services) {
            // Both the vendor ECG service and the battery service are required; if either is
            // missing, the connection ends.
            deviceService = getGattServiceByUUID(UUID_ECG_DEVICE_SERVICE);
            batteryService = getGattServiceByUUID(UUID_BATTERY_SERVICE);
            if (needToDisconnect || deviceService == null || batteryService == null) {
                disconnect();
                return;
            }

            // Starts step 1 of the setup chain. It fails only if services is null or the device
            // information service is absent.
            if (!checkManufacturer(services)) {
                disconnect();
            }
        }

        // Moves through steps 1 to 4, one read per call. Each check below lets a read through if
        // its flag is already set or its UUID matches; the first missing read is issued and the
        // method returns. For example, the manufacturer read sets its flag, and because
        // hardware_revision_read is still false, step 2 is issued.
        @Override
        public void onReadCharacteristic(boolean success, List<BluetoothGattService> services, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            // A failed read leaves the retry timer armed, so the same step is sent again when it
            // fires.
            if (!success) {
                Log.d(getTag(), "onReadCharacteristic fail, uuid = " + uuid.toString());
                return;
            }
            // A completed read cancels the pending retry for the current step.
            mHandler.removeCallbacks(retryCommandRunnable);
            if (needToDisconnect) {
                disconnect();
                return;
            }


            if (UUID_MANUFACTURER_NAME_CHARACTERISTIC.equals(uuid)) {
                manufactureId = new String(characteristic.getValue());
                manufacturer_read = true;
            } else {
                // If a different read arrives before the manufacturer is known, step 1 is issued
                // again instead of moving on.
                if (!manufacturer_read) {
                    checkManufacturer(services);
                    return;
                }
            }
            if (UUID_HARDWARE_REVISION_CHARACTERISTIC.equals(uuid)) {
                hardware_revision_read = true;
            } else {
                if (!hardware_revision_read) {
                    if (!checkHardwareRevision(services)) {
                        disconnect();
                    }
                    return;
                }
            }

            if (UUID_FIRMWARE_REVISION_CHARACTERISTIC.equals(uuid)) {
                firmware_revision_read = true;
                try {
                    String firmwareRevision = new String(characteristic.getValue());
                    // Characters 16 to 18 of the firmware text are parsed as the version number. A
                    // shorter or non-numeric string throws inside the try, is logged and skips the
                    // callback. firmware_revision_read is already set, so setup still continues.
                    int version = Integer.parseInt(firmwareRevision.substring(16, 19));
                    if (callback != null) {
                        callback.onReadFirmwareRevision(version);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (!firmware_revision_read) {
                    if (!checkFirmwareRevision(services)) {
                        disconnect();
                    }
                    return;
                }
            }

            if (UUID_BATTERY_LEVEL_MEASUREMENT.equals(uuid)) {
                battery_read = true;
                // The level is the first byte read as unsigned, so the range is 0 to 255.
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.d(getTag(), String.format("Received battery level: %d", batteryLevel));
                if (callback != null) {
                    callback.onReadBatteryLevel(batteryLevel);
                }
            } else {
                if (!battery_read) {
                    if (!checkBatteryLevel(batteryService)) {
                        disconnect();
                    }
                    return;
                }
            }

            // Only the battery read, the last of the four, reaches this point with a matching
            // UUID. The sample-rate write of step 5 follows only when the manufacturer name starts
            // with GSH.
            if (UUID_BATTERY_LEVEL_MEASUREMENT.equals(uuid)) {
                if (manufactureId == null || !manufactureId.startsWith("GSH")) {
                    disconnect();
                } else {
                    writeSampleRate(deviceService);
                }
            }
        }

        // Write completions lead from step 5 to step 6 and from step 6 to step 7. A write at any
        // other step, or on another characteristic, leads nowhere further.
        @Override
        public void onWriteCharacteristic(boolean success, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            // A failed write keeps the retry timer armed, so the write is sent again.
            if (!success) {
                Log.d(getTag(), "onWriteCharacteristic fail, uuid = " + uuid.toString());
                return;
            }
            mHandler.removeCallbacks(retryCommandRunnable);
            if (needToDisconnect) {
                disconnect();
                return;
            }

            if (UUID_ECG_COMMAND.equals(uuid)) {
                if (cmd_queue == 5) {
                    writePassword(deviceService, getConnectMacAddress());
                } else if (cmd_queue == 6) {
                    enableBatteryNotification(batteryService);
                }
            }
        }

        // Only the step 7 descriptor write leads on to step 8. The step 8 completion just cancels
        // the retry, which ends setup.
        @Override
        public void onDescriptorWrite(boolean success, boolean isEnable) {
            if (!success) {
                Log.d(getTag(), "onDescriptorWrite fail");
                return;
            }
            mHandler.removeCallbacks(retryCommandRunnable);
            if (needToDisconnect) {
                disconnect();
                return;
            }

            Log.d(getTag(), "Step" + cmd_queue + " end enable = " + isEnable);
            if (cmd_queue == 7) {
                enableECGMeasurementNotification(deviceService);
            }
        }

        // Battery notifications, enabled in step 7, report the level through the same callback as
        // the step 4 read. ECG packets, enabled in step 8, go to startToParseECGData.
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if (needToDisconnect) {
                disconnect();
                return;
            }

            UUID uuid = characteristic.getUuid();
            if (UUID_BATTERY_LEVEL_MEASUREMENT.equals(uuid)) {
                final int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.i(getTag(), String.format("Received battery level: %d", batteryLevel));
                if (callback != null) {
                    callback.onReadBatteryLevel(batteryLevel);
                }
            } else if (UUID_ECG_MEASUREMENT.equals(uuid)) {
                startToParseECGData(characteristic);
            }
        }
    };

    @Override
    public OnECGBluetoothListener getECGBluetoothListener() {
        return onECGBluetoothListener;
    }

    /**
     * Reaches the device only if set before step 5 writes the command. Decoding reads the same
     * flags for every packet, so changing them mid-session changes how incoming packets are
     * parsed.
     */
    @Override
    public void setSampleRate(boolean isHz512, boolean isBit16) {
        sampleRateHz512 = isHz512;
        sampleRateBit16 = isBit16;
    }

    /**
     * Sets the flag first, so any callback arriving during teardown disconnects instead of
     * continuing. It then calls onDisconnect directly to clean up at once.
     */
    @Override
    public void disconnect() {
        needToDisconnect = true;
        super.disconnect();
        onECGBluetoothListener.onDisconnect();
    }

    /**
     * Resets per-connection state, so a new connection repeats setup from step 1 and starts
     * decoding with empty buffers and a previous sample of 0.
     */
    private void initValues() {
        manufactureId = null;
        battery_read = false;
        manufacturer_read = false;
        hardware_revision_read = false;
        firmware_revision_read = false;

        pre_cmd_queue = 0;
        retry_count = 0;
        cmd_queue = 0;

        // Empty strings make parseECGDataAndAnalysis skip a buffer until a packet fills it.
        ecg_data_number = 0;
        ecg_pre_raw = 0;
        Arrays.fill(ecg_raw_array, 0);
        Arrays.fill(ecg_string, "");
        Arrays.fill(ecg_string2, "");
        Arrays.fill(ecg_string3, "");
        Arrays.fill(ecg_string4, "");
        Arrays.fill(ecg_string5, "");
        Arrays.fill(ecg_string6, "");
        Arrays.fill(ecg_string7, "");
        Arrays.fill(ecg_string8, "");
        ecg_enable = false;
        ecg_enable2 = false;
        ecg_enable3 = false;
        ecg_enable4 = false;
        ecg_enable5 = false;
        ecg_enable6 = false;
        ecg_enable7 = false;
        ecg_enable8 = false;

        ecgBoxData.clear();
    }

    /**
     * Cancels any pending retry and drops the callback, so nothing is reported after disconnect.
     */
    private void removeCallbacks() {
        mHandler.removeCallbacks(retryCommandRunnable);
        callback = null;
    }

    // Re-sends the current setup step; gives up after repeated failures of the same step
    private final Runnable retryCommandRunnable = new Runnable() {
        @Override
        public void run() {
            if (getConnectBleGatt() == null) return;

            // A new step resets the counter, so a step's first retry makes retry_count 1. The
            // ninth timeout of the same step (count 9) disconnects instead, which gives each step
            // eight retries.
            if (pre_cmd_queue != cmd_queue) {
                retry_count = 0;
                pre_cmd_queue = cmd_queue;
            }
            if (++retry_count >= 9 || needToDisconnect) {
                disconnect();
                return;
            }

            Log.d(getTag(), "Step" + cmd_queue + " retry");
            // Steps 5 to 8 leave isSuccess true, so only a failed lookup in steps 1 to 4
            // disconnects here. Every retried step arms this runnable again itself.
            boolean isSuccess = true;
            if (cmd_queue == 1) {
                isSuccess = checkManufacturer(getGattServices());
            } else if (cmd_queue == 2) {
                isSuccess = checkHardwareRevision(getGattServices());
            } else if (cmd_queue ==3) {
                isSuccess = checkFirmwareRevision(getGattServices());
            } else if (cmd_queue == 4) {
                isSuccess = checkBatteryLevel(batteryService);
            } else if (cmd_queue == 5) {
                writeSampleRate(deviceService);
            } else if (cmd_queue == 6) {
                writePassword(deviceService, getConnectMacAddress());
            } else if (cmd_queue == 7) {
                enableBatteryNotification(batteryService);
            } else if (cmd_queue == 8) {
                enableECGMeasurementNotification(deviceService);
            }

            if (!isSuccess) {
                disconnect();
            }
        }
    };

    /**
     * Steps 1 to 3 follow the same pattern: set cmd_queue, arm the retry, then request one Device
     * Information characteristic from the first matching service. A return of false means services
     * is null or the service is missing, and no retry is armed.
     */
    private boolean checkManufacturer(List<BluetoothGattService> services) {
        if (services == null) return false;

        cmd_queue = 1;
        Log.d(getTag(), "Step" + cmd_queue);

        for (BluetoothGattService gettingService : services) {
            if (UUID_DEVICE_INFORMATION_SERVICE.equals(gettingService.getUuid())) {
                // The retry is armed before the read is issued, so a read that never completes is
                // still sent again.
                mHandler.postDelayed(retryCommandRunnable, 300);
                readCharacteristic(gettingService.getCharacteristic(UUID_MANUFACTURER_NAME_CHARACTERISTIC), cmd_queue);
                return true;
            }
        }
        return false;
    }

    /**
     * Step 2 reads the hardware revision; its result only sets a flag.
     */
    private boolean checkHardwareRevision(List<BluetoothGattService> services) {
        if (services == null) return false;

        cmd_queue = 2;
        Log.d(getTag(), "Step" + cmd_queue);

        for (BluetoothGattService gettingService : services) {
            if (UUID_DEVICE_INFORMATION_SERVICE.equals(gettingService.getUuid())) {
                mHandler.postDelayed(retryCommandRunnable, 300);
                readCharacteristic(gettingService.getCharacteristic(UUID_HARDWARE_REVISION_CHARACTERISTIC), cmd_queue);
                return true;
            }
        }
        return false;
    }

    /**
     * Step 3; onReadCharacteristic parses a version number from the completed read.
     */
    private boolean checkFirmwareRevision(List<BluetoothGattService> services) {
        if (services == null) return false;

        cmd_queue = 3;
        Log.d(getTag(), "Step" + cmd_queue);

        for (BluetoothGattService gettingService : services) {
            if (UUID_DEVICE_INFORMATION_SERVICE.equals(gettingService.getUuid())) {
                mHandler.postDelayed(retryCommandRunnable, 300);
                readCharacteristic(gettingService.getCharacteristic(UUID_FIRMWARE_REVISION_CHARACTERISTIC), cmd_queue);
                return true;
            }
        }
        return false;
    }

    /**
     * Step 4 reads the battery level; the service passed in must itself be the Battery Service.
     */
    private boolean checkBatteryLevel(BluetoothGattService service) {
        if (service == null) return false;

        cmd_queue = 4;
        Log.d(getTag(), "Step" + cmd_queue);

        if (UUID_BATTERY_SERVICE.equals(service.getUuid())) {
            mHandler.postDelayed(retryCommandRunnable, 300);
            readCharacteristic(service.getCharacteristic(UUID_BATTERY_LEVEL_MEASUREMENT), cmd_queue);
            return true;
        }
        return false;
    }

    /**
     * Step 5 picks the command from the two flags; for example, 512 Hz with 8 bit gives
     * cmd_sampleRate_512Hz_8Bit.
     */
    private void writeSampleRate(BluetoothGattService service) {
        if (service == null) return;

        byte[] sampleRateValue = sampleRateHz512 ?
                sampleRateBit16 ? cmd_sampleRate_512Hz_16Bit : cmd_sampleRate_512Hz_8Bit :
                sampleRateBit16 ? cmd_sampleRate_256Hz_16Bit : cmd_sampleRate_256Hz_8Bit;

        cmd_queue = 5;
        Log.d(getTag(), "Step" + cmd_queue);

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_ECG_COMMAND);
        characteristic.setValue(sampleRateValue);

        // The write is delayed 300 ms and the retry 600 ms, so the write has 300 ms to report
        // completion before it is sent again. The lambda reads cmd_queue when it runs.
        mHandler.postDelayed(retryCommandRunnable, 600);
        mHandler.postDelayed(() ->
                writeCharacteristic(characteristic, cmd_queue), 300);
    }

    /**
     * Step 6. address must be six colon-separated hex bytes; fewer parts or non-hex text throws
     * before anything is sent.
     */
    private void writePassword(BluetoothGattService service, String address) {
        if (service == null) return;

        // Password is the sum of the six MAC address bytes, sent as 0xCC followed by the 16-bit sum
        String[] addresses = address.split(":");
        int[] temp_data = new int[6];
        for (int i = 0; i < 6; i++) {
            int d = Integer.parseInt(addresses[i],16);
            temp_data[i] = d;
        }
        // Six bytes sum to at most 1530, so the value fits in the high and low bytes taken below.
        // For example, six bytes of 0x80 sum to 768 = 0x0300, giving the command CC 03 00.
        int passwordInt = temp_data[0] + temp_data[1] + temp_data[2] + temp_data[3] + temp_data[4] + temp_data[5];
        int temp1 = (passwordInt & 0xFF00) >> 8;
        int temp2 = passwordInt & 0xFF;
        byte[] password1_data = new byte[]{(byte) 0xCC, (byte) temp1, (byte) temp2};

        cmd_queue = 6;
        Log.d(getTag(), "Step" + cmd_queue);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_ECG_COMMAND);
        characteristic.setValue(password1_data);
        mHandler.postDelayed(retryCommandRunnable, 600);
        mHandler.postDelayed(() ->
                writeCharacteristic(characteristic, cmd_queue), 300);
    }

    /**
     * Step 7 subscribes to battery notifications; when its descriptor write completes,
     * onDescriptorWrite starts step 8.
     */
    private void enableBatteryNotification(BluetoothGattService service) {
        if (service == null) return;

        cmd_queue = 7;
        Log.d(getTag(), "Step" + cmd_queue);

        mHandler.postDelayed(retryCommandRunnable, 300);
        setCharacteristicNotification(service.getCharacteristic(UUID_BATTERY_LEVEL_MEASUREMENT), true, cmd_queue);
    }

    /**
     * Step 8, the last step, subscribes to the ECG measurement characteristic, after which packets
     * arrive in onCharacteristicChanged.
     */
    private void enableECGMeasurementNotification(BluetoothGattService service) {
        if (service == null) return;

        cmd_queue = 8;
        Log.d(getTag(), "Step" + cmd_queue);

        mHandler.postDelayed(retryCommandRunnable, 300);
        setCharacteristicNotification(service.getCharacteristic(UUID_ECG_MEASUREMENT), true, cmd_queue);
    }

    /**
     * Writes cmd_power_off after 300 ms, with no retry timer and no change to cmd_queue.
     */
    private void powerOffECGMeasurement(BluetoothGattService service) {
        if (service == null) return;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_ECG_COMMAND);
        characteristic.setValue(cmd_power_off);

        mHandler.postDelayed(() ->
                writeCharacteristic(characteristic, cmd_queue), 300);
    }

    /**
     * Decoding state shared by startToParseECGData on the GATT callback thread and runECGParseData
     * on the decoding thread.
     */
    private int ecg_data_number = 0;
    /**
     * Last sample of the previous 256 Hz packet, used to interpolate the first slot of the next
     * packet. It is reset to 0 on connect and whenever a header below 128 arrives.
     */
    private int ecg_pre_raw = 0;
    /**
     * Holds up to 36 decoded samples per packet: 9 or 18 at 512 Hz, and 18 or 36 at 256 Hz after
     * interpolation.
     */
    private final Integer[] ecg_raw_array = new Integer[36];
    /**
     * Eight packet buffers of hex tokens; each has an enable flag below that marks it as waiting
     * to be parsed.
     */
    private String[] ecg_string = new String[20];
    private String[] ecg_string2 = new String[20];
    private String[] ecg_string3 = new String[20];
    private String[] ecg_string4 = new String[20];
    private String[] ecg_string5 = new String[20];
    private String[] ecg_string6 = new String[20];
    private String[] ecg_string7 = new String[20];
    private String[] ecg_string8 = new String[20];
    private boolean ecg_enable = false;
    private boolean ecg_enable2 = false;
    private boolean ecg_enable3 = false;
    private boolean ecg_enable4 = false;
    private boolean ecg_enable5 = false;
    private boolean ecg_enable6 = false;
    private boolean ecg_enable7 = false;
    private boolean ecg_enable8 = false;

    /**
     * Turns each byte into a two-digit uppercase hex token; for example, bytes 0x80 and 0x1F
     * become tokens 80 and 1F. The parser reads them back with Integer.parseInt(token, 16).
     */
    private void startToParseECGData(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data == null || data.length <= 0) return;

        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        // Packets rotate through eight buffers that are parsed on the ECG handler thread
        ecg_data_number++;
        // Counts 1 to 8 and wraps, so the ninth packet reuses buffer 1. A buffer is overwritten if
        // its packet was not parsed before eight more arrived.
        if (ecg_data_number >= 9) {
            ecg_data_number = 1;
        }
        if (ecg_data_number == 1) {
            ecg_enable = true;
            ecg_string = stringBuilder.toString().split(" ");
        } else if (ecg_data_number == 2) {
            ecg_enable2 = true;
            ecg_string2 = stringBuilder.toString().split(" ");
        } else if (ecg_data_number == 3) {
            ecg_enable3 = true;
            ecg_string3 = stringBuilder.toString().split(" ");
        } else if (ecg_data_number == 4) {
            ecg_enable4 = true;
            ecg_string4 = stringBuilder.toString().split(" ");
        } else if (ecg_data_number == 5) {
            ecg_enable5 = true;
            ecg_string5 = stringBuilder.toString().split(" ");
        } else if (ecg_data_number == 6) {
            ecg_enable6 = true;
            ecg_string6 = stringBuilder.toString().split(" ");
        } else if (ecg_data_number == 7) {
            ecg_enable7 = true;
            ecg_string7 = stringBuilder.toString().split(" ");
        } else if (ecg_data_number == 8) {
            ecg_enable8 = true;
            ecg_string8 = stringBuilder.toString().split(" ");
        }
        // One parse task is posted per packet; a task that finds no flags set does nothing.
        if (ecgHandler != null) {
            ecgHandler.post(runECGParseData);
        }
    }

    /**
     * Parses every buffer whose flag is set, in order 1 to 8, clearing each flag after its parse.
     * An exception is logged, leaves that buffer's flag set and skips the later buffers in this
     * run.
     */
    private final Runnable runECGParseData = () -> {
        try {
            if (ecg_enable) {
                parseECGDataAndAnalysis(ecg_string, "1");
                ecg_enable = false;
            }
            if (ecg_enable2) {
                parseECGDataAndAnalysis(ecg_string2, "2");
                ecg_enable2 = false;
            }
            if (ecg_enable3) {
                parseECGDataAndAnalysis(ecg_string3, "3");
                ecg_enable3 = false;
            }
            if (ecg_enable4) {
                parseECGDataAndAnalysis(ecg_string4, "4");
                ecg_enable4 = false;
            }
            if (ecg_enable5) {
                parseECGDataAndAnalysis(ecg_string5, "5");
                ecg_enable5 = false;
            }
            if (ecg_enable6) {
                parseECGDataAndAnalysis(ecg_string6, "6");
                ecg_enable6 = false;
            }
            if (ecg_enable7) {
                parseECGDataAndAnalysis(ecg_string7, "7");
                ecg_enable7 = false;
            }
            if (ecg_enable8) {
                parseECGDataAndAnalysis(ecg_string8, "8");
                ecg_enable8 = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Token 0 is the header and token 1 is only checked for emptiness; sample bytes start at token
     * 2, so a packet needs 20 tokens. Decoding always runs, but samples are streamed only when the
     * header is 128 or more.
     */
    private void parseECGDataAndAnalysis(String[] str_ecg_array, String failCode) {
        String header = str_ecg_array[0];
        String tailer = str_ecg_array[1];
        if ("".equals(header) || "".equals(tailer)) {
            Log.d(getTag(), "parseECGDataAndAnalysis -> head is empty");
        } else {
            if (sampleRateHz512) {
                if (sampleRateBit16) {
                    for (int i = 0; i < 9; i++) {
                        // A 16-bit sample is two tokens, high byte first: for example, FF 38 gives
                        // 65336, which ecgDataTransform turns into -200. Tokens 2 to 19 give 9
                        // samples.
                        int ecg_data = Integer.parseInt(str_ecg_array[2 + (i * 2)], 16) * 256 + Integer.parseInt(str_ecg_array[3 + (i * 2)], 16);
                        ecg_raw_array[i] = ecgDataTransform(ecg_data);
                    }
                } else {
                    for (int i = 0; i < 18; i++) {
                        // An 8-bit sample is scaled into the high byte: token 7F gives 32512, and
                        // 80 gives 32768, which becomes -32768.
                        ecg_raw_array[i] = ecgDataTransform(Integer.parseInt(str_ecg_array[2 + i], 16) * 256);
                    }
                }
            } else {
                // 256 Hz: samples go to odd slots and the even slots are filled by interpolation
                if (sampleRateBit16) {
                    for (int i = 0; i < 9; i++) {
                        int ecg_data = Integer.parseInt(str_ecg_array[2 + (i * 2)], 16) * 256 + Integer.parseInt(str_ecg_array[3 + (i * 2)], 16);
                        ecg_raw_array[1 + (i * 2)] = ecgDataTransform(ecg_data);
                    }
                    // Slot 0 averages the previous packet's last sample with this packet's first
                    // (for example, 100 and 200 give 150), so the signal joins across packets.
                    // Integer division truncates toward zero, so -3 and 0 average to -1.
                    ecg_raw_array[0] = (ecg_pre_raw + ecg_raw_array[1]) / 2;
                    for (int i = 1; i < 16; i += 2) {
                        ecg_raw_array[i + 1] = (ecg_raw_array[i] + ecg_raw_array[i + 2]) / 2;
                    }
                    // Slot 17 holds the last of the 18 samples produced at 256 Hz, 16 bit.
                    ecg_pre_raw = ecg_raw_array[17];
                } else {
                    for (int i = 0; i < 18; i++) {
                        ecg_raw_array[1 + (i * 2)] = ecgDataTransform(Integer.parseInt(str_ecg_array[2 + i], 16) * 256);
                    }
                    ecg_raw_array[0] = (ecg_pre_raw + ecg_raw_array[1]) / 2;
                    for (int i = 1; i < 34; i += 2) {
                        ecg_raw_array[i + 1] = (ecg_raw_array[i] + ecg_raw_array[i + 2]) / 2;
                    }
                    // Slot 35 holds the last of the 36 samples produced at 256 Hz, 8 bit.
                    ecg_pre_raw = ecg_raw_array[35];
                }
            }

            // A header of 0x80 or above streams the samples. A header such as 7F (127) instead
            // sends the single value 200 on stream type 7 and resets ecg_pre_raw.
            int standard = Integer.parseInt(header, 16);
            if (standard >= 128) {
                // Clearing the tokens makes this buffer read as empty until the next packet fills
                // it.
                for (int i = 0; i < 20; i++) {
                    str_ecg_array[i] = "";
                }
                if (sampleRateHz512) {
                    if (sampleRateBit16) {
                        for (int i = 0; i < 9; i++) {
                            parseECGDataByNskAlgoSdk(ecg_raw_array[i]);
                        }
                    } else {
                        for (int i = 0; i < 18; i++) {
                            parseECGDataByNskAlgoSdk(ecg_raw_array[i]);
                        }
                    }
                } else {
                    if (sampleRateBit16) {
                        for (int i = 0; i < 18; i++) {
                            parseECGDataByNskAlgoSdk(ecg_raw_array[i]);
                        }
                    } else {
                        for (int i = 0; i < 36; i++) {
                            parseECGDataByNskAlgoSdk(ecg_raw_array[i]);
                        }
                    }
                }
            } else {
                short[] ecg_temp = new short[1];
                ecg_temp[0] = 200;
                NskAlgoSdk.NskAlgoDataStream(7, ecg_temp, ecg_temp.length);
                ecg_pre_raw = 0;
            }
        }
    }

    /**
     * Every sample goes to the SDK as stream type 6. raw_data_index counts 1 to 199 and then wraps
     * to 0, so once every 200 samples the value 200 is sent as type 7. One sample earlier, overall
     * quality is queried, and the answer arrives in onOverallSignalQuality.
     */
    private void parseECGDataByNskAlgoSdk(int ecg_raw) {
        // ecg_raw is already within -32768..32767 from ecgDataTransform, so parsing its decimal
        // text as a short keeps the same value.
        final short[] echraw = {Short.parseShort(Integer.toString(ecg_raw))};

        raw_data_index++;
        if (raw_data_index == 200) {
            raw_data_index = 0;
        }

        if (raw_data_index == 0) {
            NskAlgoSdk.NskAlgoDataStream(7, new short[] { 200 }, 1 );

        } else if (raw_data_index == 199) {
            NskAlgoSdk.NskAlgoQueryOverallQuality(6);
        }

        NskAlgoSdk.NskAlgoDataStream(6, echraw, 1);
    }

    // Converts an unsigned 16-bit value to a signed one
    private int ecgDataTransform(int ecg_data) {
        // Values from 32768 to 65535 wrap to -32768..-1 (for example, 65535 gives -1), and lower
        // values are returned unchanged, so callers must pass 0..65535.
        int ret;
        if (ecg_data >= 32768) {
            ret = ecg_data - 65536;
        } else {
            ret = ecg_data;
        }
        return ret;
    }

    @Override
    protected String getTag() {
        return "GSH702Device";
    }
}
