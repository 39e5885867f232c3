/*
 * Drives one Bluetooth LE ECG device through a numbered setup handshake, then turns its
 * notifications into ECG samples, heart rate, R-to-R interval, signal quality and battery level
 * for the callback. The listener's GATT callbacks move cmd_queue through steps 1 to 9. Those steps
 * read the manufacturer name, the hardware revision, the firmware revision and the battery level;
 * enable battery, measurement and feedback notifications; write a password derived from the MAC
 * address; and write the sample-rate command. Before each step issues its request it posts
 * retryCommandRunnable on a main-looper handler, and the callback that confirms the step removes
 * it. If the runnable fires instead, the step is reissued, up to a limit. Streaming data is
 * delivered only after the sample-rate acknowledgement sets setting_finish.
 */
package com.meldarix.ecg;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meldarix.ecgbox.ECGBoxData;

import java.util.List;
import java.util.UUID;

/**
 * Relies on inherited members (callback, getGattServiceByUUID, readCharacteristic,
 * writeCharacteristic, setCharacteristicNotification, the connected gatt and address) for all GATT
 * access.
 */
public class GSH751Device extends ECGBaseDevice {

    public static final String deviceName = "GSH_751";

    // ECG service, characteristic
    private static final UUID UUID_ECG_DEVICE_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_ECG_COMMAND = UUID.fromString("0000FFE2-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_ECG_MEASUREMENT = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_ECG_FEED_BACK = UUID.fromString("0000FFE3-0000-1000-8000-00805f9b34fb");

    // Battery service, characteristic
    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_LEVEL_MEASUREMENT = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // Device Information service, characteristic
    private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MANUFACTURER_NAME_CHARACTERISTIC = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HARDWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");


    // GSH ECG Device
    private BluetoothGattService deviceService;

    // GSH Battery service
    private BluetoothGattService batteryService;

    /**
     * Chooses which command writeSampleRate sends at step 9 and which echoed first byte
     * checkSampleRateSuccess expects back; a change only takes effect the next time step 9 runs.
     */
    private boolean sampleRateHz600 = false;
    private final byte[] cmd_sampleRate_300Hz = new byte[] {(byte) 0xF1, (byte)0x80, 0x08};
    private final byte[] cmd_sampleRate_600Hz = new byte[] {(byte) 0xF3, (byte)0x80, 0x10};

    /**
     * The password acknowledgement must echo this byte in position 0.
     */
    private final byte[] cmd_password_head = new byte[] {(byte) 0xCC};
    /**
     * Bytes 1 and 2 of every 3-byte acknowledgement must equal these two bytes for
     * checkCommandIsSuccess to pass.
     */
    private final byte[] resp_success = new byte[] {0x4F, 0x4B};


    /**
     * Filled at step 1 from the manufacturer name characteristic, and checked for its expected
     * prefix only after the battery read at step 4.
     */
    private String manufactureId = null;

    /**
     * Set as each read step is answered; onReadCharacteristic uses them to find the first
     * unanswered step and request it.
     */
    private boolean battery_read = false;
    private boolean manufacturer_read = false;
    private boolean hardware_revision_read = false;
    private boolean firmware_revision_read = false;
    /**
     * Once set, every listener callback except onDisconnect disconnects again instead of
     * continuing the handshake.
     */
    private boolean needToDisconnect = false;

    /**
     * Becomes true only when the sample-rate acknowledgement passes; until then, measurement and
     * heart-rate packets are dropped.
     */
    private boolean setting_finish = false;

    /**
     * Retries and delayed command writes both run on the main thread through this handler, so
     * removeCallbacks here cancels a pending retry.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The step seen at the last retry; when it differs from cmd_queue, retry_count restarts from
     * zero.
     */
    private int pre_cmd_queue = 0;
    private int retry_count = 0;
    /**
     * Current handshake step, 1 to 9, and 0 before step 1; it also selects what the retry runnable
     * reissues and how acknowledgements are interpreted.
     */
    private int cmd_queue = 0;

    /**
     * Updated only from the first byte of each measurement packet, and used to gate feedback
     * packets as well.
     */
    private boolean leadOn = false;

    /**
     * One reused instance: each sample, heart rate or R-to-R update overwrites its fields and
     * passes the same object to the callback.
     */
    private final ECGBoxData ecgBoxData = new ECGBoxData();

    @Override
    protected String getTag() {
        return "GSH751Device";
    }

    @Override
    public void init(Context context, String macAddress, String deviceName, String password, int sampleRate, int hpFilter, boolean useSoftwareFilter) {
    }

    @Override
    public OnECGBluetoothListener getECGBluetoothListener() {
        return onECGBluetoothListener;
    }

    @Override
    public void setSampleRate(boolean sampleRateHz600, boolean is20k) {
        this.sampleRateHz600 = sampleRateHz600;
    }

    @Override
    public void disconnect() {
        // Set before tearing down so that any GATT callbacks arriving afterwards stop instead of
        // issuing further steps.
        needToDisconnect = true;
        super.disconnect();
        // Invoking the listener directly notifies the callback, clears the gatt, cancels the
        // pending retry and drops the callback reference.
        onECGBluetoothListener.onDisconnect();
    }

    private final OnECGBluetoothListener onECGBluetoothListener = new OnECGBluetoothListener() {
        @Override
        public void onConnected(BluetoothGatt gatt) {
            setConnectBleGatt(gatt);

            if (needToDisconnect) {
                disconnect();
                return;
            }

            final String address = getConnectMacAddress();
            final String device_name = getConnectDeviceName();

            if (callback != null) {
                callback.onConnect(device_name, address);
            }

            // Clears all step flags and counters so the new connection starts the handshake from
            // scratch.
            initValues();
        }

        @Override
        public void onDisconnect() {
            if (callback != null) {
                callback.onDisconnect();
            }

            setConnectBleGatt(null);

            // Also nulls callback, so nothing is reported after a disconnect until a new callback
            // is assigned.
            removeCallbacks();
        }

        @Override
        public void onServicesDiscovered(List<BluetoothGattService> serviceList) {
            deviceService = getGattServiceByUUID(UUID_ECG_DEVICE_SERVICE);
            batteryService = getGattServiceByUUID(UUID_BATTERY_SERVICE);

            if (needToDisconnect) {
                disconnect();
                return;
            }

            // Both the ECG service and the battery service are required; later steps read from and
            // write to them.
            if (deviceService == null || batteryService == null) {
                disconnect();
                return;
            }

            // Starts step 1; it returns false when the device information service is absent, which
            // ends the connection.
            if (!checkManufacturer(serviceList)) {
                disconnect();
                return;
            }
        }

        @Override
        public void onReadCharacteristic(boolean success, List<BluetoothGattService> serviceList, final BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            if (!success) {
                Log.d(getTag(), "onReadCharacteristic fail, uuid = " + uuid.toString());
                return;
            }

            // A successful read confirms the current step, so its pending retry is cancelled
            // before the next step posts its own.
            mHandler.removeCallbacks(retryCommandRunnable);

            if (needToDisconnect) {
                disconnect();
                return;
            }

            // Each read result walks this chain: an earlier step whose flag is still false is
            // re-requested and the method returns. For example, after the manufacturer read, the
            // hardware flag is false, so step 2 is issued; the hardware reply then falls through
            // to request step 3.
            if (UUID_MANUFACTURER_NAME_CHARACTERISTIC.equals(uuid)) {
                manufactureId = new String(characteristic.getValue());
                manufacturer_read = true;
            } else if (!manufacturer_read) {
                checkManufacturer(serviceList);
                return;
            }

            if (UUID_HARDWARE_REVISION_CHARACTERISTIC.equals(uuid)) {
                hardware_revision_read = true;
            } else if (!hardware_revision_read) {
                if (!checkHardwareRevision(serviceList)) {
                    disconnect();
                }
                return;
            }

            if (UUID_FIRMWARE_REVISION_CHARACTERISTIC.equals(uuid)) {
                firmware_revision_read = true;
                try {
                    final String firmware = new String(characteristic.getValue());
                    // Takes the three characters at index 16 to 18 as a decimal number; a shorter
                    // or non-numeric string throws, is only printed, and the flag stays set so the
                    // battery step still follows.
                    final int firmware_version = Integer.parseInt(firmware.substring(16, 19));
                    if (callback != null) {
                        callback.onReadFirmwareRevision(firmware_version);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!firmware_revision_read) {
                if (!checkFirmwareRevision(serviceList)) {
                    disconnect();
                }
                return;
            }


            // Battery service
            if (UUID_BATTERY_LEVEL_MEASUREMENT.equals(uuid)) {
                battery_read = true;
                // The battery level is the first byte, read as unsigned 0 to 255.
                final int battery_level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.d(getTag(), String.format("Received battery level: %d", battery_level));

                if (callback != null) {
                    callback.onReadBatteryLevel(battery_level);
                }
            } else if (!battery_read) {
                if (!checkBatteryLevel(batteryService)) {
                    disconnect();
                }
                return;
            }

            // Only the battery reply reaches here. The manufacturer prefix is checked now, and a
            // mismatch disconnects; otherwise step 5 enables battery notifications.
            if (UUID_BATTERY_LEVEL_MEASUREMENT.equals(uuid)) {
                if (manufactureId == null || !manufactureId.startsWith("GSH")) {
                    disconnect();
                    return;
                }

                enableBatteryNotification(batteryService);
            }
        }

        @Override
        public void onWriteCharacteristic(boolean success, BluetoothGattCharacteristic characteristic) {
            if (needToDisconnect) {
                disconnect();
                return;
            }

            final UUID uuid = characteristic.getUuid();
            // Failed writes just return; the pending retry runnable will reissue the step.
            if (!success) {
                Log.d(getTag(), "onWriteCharacteristic fail, uuid = " + uuid.toString());
                return;
            }

            if (UUID_ECG_COMMAND.equals(uuid)) {
                Log.d(getTag(), "Step" + cmd_queue  + " onWriteCharacteristic success");
            }
        }

        @Override
        public void onDescriptorWrite(boolean success, boolean enabled) {
            if (!success) {
                Log.d(getTag(), "onDescriptorWrite fail");
                return;
            }

            mHandler.removeCallbacks(retryCommandRunnable);

            if (needToDisconnect) {
                disconnect();
                return;
            }


            Log.d(getTag(), "Step" + cmd_queue  + " end enable = " + enabled);

            // Next to do
            if (cmd_queue == 5) {
                // Each descriptor write confirms one notification step and starts the next: 5
                // leads to 6 (measurement), 6 to 7 (feedback), and 7 to the password write at step
                // 8.
                enableECGMeasurementNotification(deviceService);
            } else if (cmd_queue == 6) {
                enableECGFeedBackNotification(deviceService);
            } else if (cmd_queue == 7) {
                writePassword(deviceService, getConnectMacAddress());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if (needToDisconnect) {
                disconnect();
                return;
            }

            final UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (value == null) return;
            int len = value.length;

            // detected commands feedback
            if (UUID_ECG_FEED_BACK.equals(uuid) && len == 3) {
                // password accepted, next to setting sample rate
                if (cmd_queue == 8 && !setting_finish) {
                    boolean success = checkPasswordSuccess(value, len);
                    Log.d(getTag(), "Step" + cmd_queue  + " end success: " + success);
                    if (success) {
                        mHandler.removeCallbacks(retryCommandRunnable);

                        // The retry for step 8 is cancelled only on a positive acknowledgement; a
                        // failing one leaves the retry to rewrite the password.
                        writeSampleRate(deviceService);
                    }
                    return;
                } else if (cmd_queue == 9 && !setting_finish) {

                    // setting sample rate
                    boolean success = checkSampleRateSuccess(value, len);
                    Log.d(getTag(), "Step" + cmd_queue  + " end success: " + success);
                    if (success) {
                        mHandler.removeCallbacks(retryCommandRunnable);

                        // Cancelling the retry here ends the handshake; no further step is posted.
                        setting_finish = true;
                    }
                    return;
                }
            }

            // detecting battery level changed
            if (UUID_BATTERY_LEVEL_MEASUREMENT.equals(uuid)) {
                // Battery notifications are reported at any time, even before setup finishes.
                final int battery_level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.i(getTag(), String.format("Received battery level: %d", battery_level));

                if (callback != null) {
                    callback.onReadBatteryLevel(battery_level);
                }
                return;
            }

            if (!setting_finish) return;

            // detecting signal quality, heart rate
            if (UUID_ECG_FEED_BACK.equals(uuid)) {
                // Feedback packets carrying heart rate or quality are exactly 6 bytes, with byte 0
                // choosing the kind.
                if (len != 6) return;

                // if lead off, detecting nothing
                if (!leadOn) return;

                if (value[0] == (byte) 0x11) {
                    // The result can be 0 to 5, -2 for a quality above 5, or -1 for a checksum
                    // mismatch, and it is passed on unchanged.
                    int signal_quality = parseSignalQuality(value);

                    if (callback != null) {
                        callback.onSignalQuality(signal_quality);
                    }
                    return;
                }

                if (value[0] == (byte) 0x10) {
                    int[] heart_rate_r2r = parseHeartRateAndR2R(value);

                    // -1 appears only on a checksum mismatch, since valid parsed values are never
                    // negative.
                    if (heart_rate_r2r[0] == -1 || heart_rate_r2r[1] == -1) return;

                    ecgBoxData.setHeartRate(heart_rate_r2r[0]);
                    ecgBoxData.setR2r(heart_rate_r2r[1]);

                    if (callback != null) {
                        callback.onReceiveECGData(ecgBoxData, 2);
                        callback.onReceiveECGData(ecgBoxData, 4);
                    }
                }
            }
            // detecting ECG raw data
            else if (UUID_ECG_MEASUREMENT.equals(uuid)) {
                // Measurement packets are 20 bytes: a status byte whose top bit means lead on, one
                // more header byte, then nine 16-bit samples.
                if (len != 20) return;

                leadOn = (value[0] & 0x80) == 0x80;

                // if lead off, detecting nothing
                if (!leadOn) return;

                // Samples are big-endian pairs at indexes 2 to 19, giving nine callbacks per
                // packet; for example, bytes 0x01 and 0x2C give 300.
                for (int i=2; i<len; i+=2) {
                    int fixedValue =  (((value[i] & 0xFF) << 8) + (value[i+1] & 0xFF));
                    final int finalValue = ecgDataTransform(fixedValue);
                    ecgBoxData.setSmooth(finalValue);

                    if (callback != null) {
                        callback.onReceiveECGData(ecgBoxData, 0);
                    }
                }
            }
        }
    };

    /**
     * Resets per-connection handshake state; needToDisconnect and sampleRateHz600 are left as they
     * are.
     */
    private void initValues() {
        manufactureId = null;

        battery_read = false;
        manufacturer_read = false;
        hardware_revision_read = false;
        firmware_revision_read = false;

        setting_finish = false;

        pre_cmd_queue = 0;
        retry_count = 0;
        cmd_queue = 0;

        leadOn = false;

        ecgBoxData.clear();
    }

    private void removeCallbacks() {
        mHandler.removeCallbacks(retryCommandRunnable);

        callback = null;
    }

    /**
     * Step 1. The retry is posted before the read, so a missing or failed reply leads to reissuing
     * it after 300 ms.
     */
    private boolean checkManufacturer(List<BluetoothGattService> gattServiceList) {
        if (gattServiceList == null) return false;

        cmd_queue = 1;
        Log.d(getTag(), "Step" + cmd_queue);

        for (BluetoothGattService gattService : gattServiceList) {
            if (UUID_DEVICE_INFORMATION_SERVICE.equals(gattService.getUuid())) {
                mHandler.postDelayed(retryCommandRunnable, 300);

                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_MANUFACTURER_NAME_CHARACTERISTIC);
                readCharacteristic(characteristic, cmd_queue);
                return true;
            }
        }

        return false;
    }

    /**
     * Step 2, with the same pattern as step 1 but reading the hardware revision.
     */
    private boolean checkHardwareRevision(List<BluetoothGattService> gattServiceList) {
        if (gattServiceList == null) return false;

        cmd_queue = 2;
        Log.d(getTag(), "Step" + cmd_queue);

        for (BluetoothGattService gattService : gattServiceList) {
            if (UUID_DEVICE_INFORMATION_SERVICE.equals(gattService.getUuid())) {
                mHandler.postDelayed(retryCommandRunnable, 300);

                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_HARDWARE_REVISION_CHARACTERISTIC);
                readCharacteristic(characteristic, cmd_queue);
                return true;
            }
        }

        return false;
    }

    /**
     * Step 3, reading the firmware revision that onReadCharacteristic parses.
     */
    private boolean checkFirmwareRevision(List<BluetoothGattService> gattServiceList) {
        if (gattServiceList == null) return false;

        cmd_queue = 3;
        Log.d(getTag(), "Step" + cmd_queue);

        for (BluetoothGattService gattService : gattServiceList) {
            if (UUID_DEVICE_INFORMATION_SERVICE.equals(gattService.getUuid())) {
                mHandler.postDelayed(retryCommandRunnable, 300);

                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_FIRMWARE_REVISION_CHARACTERISTIC);
                readCharacteristic(characteristic, cmd_queue);
                return true;
            }
        }

        return false;
    }

    /**
     * Step 4. The passed service must itself be the battery service, so a wrong service returns
     * false and the caller disconnects.
     */
    private boolean checkBatteryLevel(BluetoothGattService gattService) {
        if (gattService == null) return false;

        cmd_queue = 4;
        Log.d(getTag(), "Step" + cmd_queue);

        if (UUID_BATTERY_SERVICE.equals(gattService.getUuid())) {
            mHandler.postDelayed(retryCommandRunnable, 300);

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_BATTERY_LEVEL_MEASUREMENT);
            readCharacteristic(characteristic, cmd_queue);
            return true;
        }

        return false;
    }

    private void writeSampleRate(BluetoothGattService gattService) {
        if (gattService == null) return;

        // Both rates use the same 3-byte command format; the acknowledgement is checked against
        // the first byte of whichever one is sent here.
        byte[] cmd_sampleRate = sampleRateHz600 ? cmd_sampleRate_600Hz : cmd_sampleRate_300Hz;

        cmd_queue = 9;
        Log.d(getTag(), "Step" + cmd_queue);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_ECG_COMMAND);
        characteristic.setValue(cmd_sampleRate);
        // The write goes out after 300 ms and the retry fires at 600 ms, so the device has about
        // 300 ms to acknowledge before the step is reissued.
        mHandler.postDelayed(retryCommandRunnable, 600);
        mHandler.postDelayed(() -> writeCharacteristic(characteristic, cmd_queue), 300);
    }

    /**
     * Step 8. The password is the sum of the six hex octets of the MAC address. For example,
     * 01:02:03:0A:0B:FF sums to 282 = 0x011A, giving bytes [head, 0x01, 0x1A]; the largest sum,
     * 1530, still fits in 16 bits.
     */
    private void writePassword(BluetoothGattService gattService, String macAddress) {
        if (gattService == null) return;

        // Expects at least six colon-separated hex fields; fewer fields or non-hex text would
        // throw here.
        String[] split = macAddress.split(":");
        int total = 0;
        for (int i=0; i<6; i++) {
            total += Integer.parseInt(split[i], 16);
        }

        final byte[] cmd_password = new byte[] {  cmd_password_head[0],
                                            (byte)((total & 0xff00) >> 8),
                                            (byte)(total & 0x00ff)
                                         };

        cmd_queue = 8;
        Log.d(getTag(), "Step" + cmd_queue);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_ECG_COMMAND);
        characteristic.setValue(cmd_password);
        mHandler.postDelayed(retryCommandRunnable, 600);
        mHandler.postDelayed(() -> writeCharacteristic(characteristic, cmd_queue), 300);
    }

    /**
     * Step 5. Its completion arrives through onDescriptorWrite, which chains to step 6.
     */
    private void enableBatteryNotification(BluetoothGattService gattService) {
        if (gattService == null) return;

        cmd_queue = 5;
        Log.d(getTag(), "Step" + cmd_queue);
        mHandler.postDelayed(retryCommandRunnable, 300);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_BATTERY_LEVEL_MEASUREMENT);
        setCharacteristicNotification(characteristic, true, cmd_queue);
    }

    /**
     * Step 6, enabling the raw ECG sample stream.
     */
    private void enableECGMeasurementNotification(BluetoothGattService gattService) {
        if (gattService == null) return;

        cmd_queue = 6;
        Log.d(getTag(), "Step" + cmd_queue);
        mHandler.postDelayed(retryCommandRunnable, 300);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_ECG_MEASUREMENT);
        setCharacteristicNotification(characteristic, true, cmd_queue);
    }

    /**
     * Step 7, enabling feedback notifications, which carry the acknowledgements, heart rate and
     * signal quality.
     */
    private void enableECGFeedBackNotification(BluetoothGattService gattService) {
        if (gattService == null) return;

        cmd_queue = 7;
        Log.d(getTag(), "Step" + cmd_queue);
        mHandler.postDelayed(retryCommandRunnable, 300);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_ECG_FEED_BACK);
        setCharacteristicNotification(characteristic, true, cmd_queue);
    }

    private boolean checkPasswordSuccess(byte[] value, int value_length) {
        if (!checkCommandIsSuccess(value, value_length)) return false;

        // A valid password reply must also echo the command's first byte, so an acknowledgement
        // for some other command is not taken as success.
        return value[0] == cmd_password_head[0];
    }

    private boolean checkSampleRateSuccess(byte[] value, int value_length) {
        if (!checkCommandIsSuccess(value, value_length)) return false;

        if (sampleRateHz600) {
            return value[0] == cmd_sampleRate_600Hz[0];
        } else {
            return value[0] == cmd_sampleRate_300Hz[0];
        }
    }

    /**
     * Shared acknowledgement shape: exactly three bytes, the echoed command byte first, then the
     * two fixed success bytes.
     */
    private boolean checkCommandIsSuccess(byte[] value, int value_length) {
        if (value_length != 3) return false;

        return value[1] == resp_success[0] && value[2] == resp_success[1];
    }

    private int parseSignalQuality(byte[] data) {
        int result = -1;
        // data[2] carries the checksum of data[3..5]
        int signal = (data[3] & 0xFF) + (data[4] & 0xFF) + (data[5] & 0xFF);
        // Only the low 8 bits of the sum are compared; for example, bytes 3 to 5 of 3, 0, 0 need
        // byte 2 to be 3, which gives quality 3.
        signal &= 0xFF;

        if ((data[2] & 0xFF) == signal) {
            int quality = data[3] & 0xFF;

            if (quality > 5) {
                result = -2;
            } else {
                result = quality;
            }
        }

        return result;
    }

    private int[] parseHeartRateAndR2R(byte[] data) {
        int[] result = new int[] { -1, -1 };
        int heart_rate = data[3];
        int hign_byte = data[4];
        int low_byte = data[5];
        // The bytes are summed as signed values, but masking to 8 bits gives the same result as an
        // unsigned sum. For example, 0x48 + 0x03 + 0x41 = 0x8C gives heart rate 72 and R-to-R
        // 3*256+65 = 833.
        int cks = heart_rate + hign_byte + low_byte;
        cks &= 0xFF;

        if ((data[2] & 0xFF) == cks) {
            heart_rate &= 0xFF;
            result[0] = heart_rate;

            hign_byte &= 0xFF;
            low_byte &= 0xFF;
            result[1] = (hign_byte << 8) + low_byte;
        }

        return result;
    }

    /**
     * Reads the 16-bit value as two's complement: 0x1234 stays 4660, while 65534 becomes -2 and
     * 32768 becomes -32768.
     */
    private int ecgDataTransform(int orgData) {
        int fixNum = 65536 - orgData;
        return orgData >= 32768 ? -fixNum : orgData;
    }

    /**
     * Fires when a step's confirming callback has not removed it in time. It reissues the current
     * step, and each reissue posts a fresh copy of this runnable.
     */
    private final Runnable retryCommandRunnable = new Runnable() {
        @Override
        public void run() {
            if (getConnectBleGatt() == null) return;

            // Counting restarts whenever the step has advanced since the last firing, so the limit
            // applies to one step at a time.
            if (pre_cmd_queue != cmd_queue) {
                retry_count = 0;
                pre_cmd_queue = cmd_queue;
            }

            // On a step's first firing the count goes to 1; firings 1 to 8 reissue the step and
            // the 9th disconnects.
            if (++retry_count >= 9 || needToDisconnect) {
                disconnect();
                return;
            }

            Log.d(getTag(), "Step" + cmd_queue  + " retry");

            // retry
            boolean success = true;
            // Steps 1 to 4 can report failure when their service is missing; steps 5 to 9 leave
            // success true.
            if (cmd_queue == 1) {
                success = checkManufacturer(getGattServices());
            } else if (cmd_queue == 2) {
                success = checkHardwareRevision(getGattServices());
            } else if (cmd_queue == 3) {
                success = checkFirmwareRevision(getGattServices());
            } else if (cmd_queue == 4) {
                success = checkBatteryLevel(batteryService);
            } else if (cmd_queue == 5) {
                enableBatteryNotification(batteryService);
            } else if (cmd_queue == 6) {
                enableECGMeasurementNotification(deviceService);
            } else if (cmd_queue == 7) {
                enableECGFeedBackNotification(deviceService);
            } else if (cmd_queue == 8) {
                writePassword(deviceService, getConnectMacAddress());
            } else if (cmd_queue == 9) {
                writeSampleRate(deviceService);
            }

            if (!success) {
                disconnect();
                return;
            }
        }
    };
}
