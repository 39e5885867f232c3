/*
 * Drives a blood pressure monitor advertised as GSH-BP over a vendor GATT service. When service
 * discovery completes, the code stores the GATT, enables notifications on the fff4 characteristic
 * and schedules a one-byte A0 write five seconds later. After each completed write it reads the
 * same characteristic back 500 ms later. Any value arriving on fff4 or fff3 cancels the pending A0
 * write. A 10, 12 or 14 byte value is decoded into systolic, diastolic and pulse, acknowledged
 * with a one-byte C0 write and passed to the manager callback as BloodPressureData. The bleGatt
 * field and the A0 runnable are the state shared between the discovery, disconnect and value
 * paths.
 */
package com.meldarix.bloodpressure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodPressureData;

import java.util.List;
import java.util.UUID;

public class BPTrulyBleDevice {
    private static String deviceName = "GSH-BP";
    private static String TAG = BPTrulyBleDevice.class.getSimpleName();
    public final static UUID UUID_BLOOD_PRESSURE_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_BLOOD_PRESSURE_NOTIFY_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"); // UUID for notification of BP
    private final static UUID UUID_BLOOD_PRESSURE_WRITE_CHARACTERISTIC = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"); // UUID for Write Command of BP
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral start sending notifications.
     */
    private final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Handler() binds to the Looper of the thread that constructs this object, so the instance
     * must be created on a thread with a Looper, and the delayed runnables run on that thread.
     */
    private Handler writeHandler = new Handler();
    /**
     * Captured from the first onUpdateValueForCharacteristic call and null until then, so the A0
     * runnable only logs through it once a value has arrived.
     */
    private BleManagerCallback bleManagerCallback = null;
    /**
     * Each instance keeps its own GATT, so the delayed A0 write uses the GATT discovered by
     * this instance.
     */
    private BluetoothGatt bleGatt = null;
    private Handler readHandler = new Handler();
    /**
     * Checked by onReceiveCharacteristicWrite to decide whether to read back after a write; the A0
     * runnable resets it to false before writing.
     */
    private boolean writeC0Flag = false;
    /**
     * Posted 5000 ms after discovery and removed as soon as any value arrives or the device
     * disconnects, so the A0 byte is only sent if the device stays silent for that long.
     */
    private Runnable writeA0Runnable = new Runnable() {
        @Override
        public void run() {
            if (bleManagerCallback != null)
                bleManagerCallback.doReceiveLogMessage("writeA0Command");
            writeC0Flag = false;
            byte buf[] = new byte[]{(byte) 0xA0};
            // Uses the stored bleGatt rather than a parameter; on a matching disconnect,
            // onDisconnectDevice removes this runnable before clearing the field, so it is not
            // left queued against a null GATT.
            writeCommand(bleGatt, buf);
        }
    };

    /**
     * Enables notifications for one characteristic in the first service matching the blood
     * pressure UUID. The local flag is set through setCharacteristicNotification, then the CCCD
     * write tells the peripheral to send. The descriptor is written only if the local call
     * returned true.
     */
    private void setNotify(BluetoothGatt gatt, UUID uuid) {
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            if (!UUID_BLOOD_PRESSURE_SERVICE.equals(gattService.getUuid())) continue;

            BluetoothGattCharacteristic characteristic =
                    gattService.getCharacteristic(uuid);
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                Log.d(TAG, "setCharacteristicNotification " + uuid.toString());
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Stops after the first matching service, so a duplicate service entry is ignored.
            break;
        }
    }

    /**
     * Writes buf to the fff3 write characteristic of the first matching service; completion comes
     * back later through onReceiveCharacteristicWrite.
     */
    private void writeCommand(BluetoothGatt gatt, byte[] buf) {
        Log.d(TAG, "writeCommand");
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            if (!UUID_BLOOD_PRESSURE_SERVICE.equals(gattService.getUuid())) continue;
            BluetoothGattCharacteristic characteristic =
                    gattService.getCharacteristic(UUID_BLOOD_PRESSURE_WRITE_CHARACTERISTIC);
            characteristic.setValue(buf);
            gatt.writeCharacteristic(characteristic);
            Log.d(TAG, "write BP Value ");
            break;
        }
    }

    public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] data) {
            Log.d(TAG, "onDiscoverDevice " + device.getName() + " RSSI=" + rssi);
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onConnectDevice ");
        }

        @Override
        public void onDisconnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onDisconnectDevice ");
            // Only a disconnect of the device behind the stored GATT clears state; a disconnect of
            // another device leaves bleGatt and the pending A0 write untouched.
            if (bleGatt != null && bleGatt.getDevice().equals(device)) {
                writeHandler.removeCallbacks(writeA0Runnable);
                bleGatt = null;
            }
        }

        @Override
        public void onDiscoverCharacteristicsForService(BluetoothGatt gatt, BluetoothDevice device,
                                                        List<BluetoothGattService> characteristics) {
            Log.d(TAG, "onDiscoverCharacteristicsForService ");
            // Store the GATT before scheduling so the delayed A0 runnable writes through the
            // connection discovered here.
            bleGatt = gatt;
            setNotify(gatt, UUID_BLOOD_PRESSURE_NOTIFY_CHARACTERISTIC);
            writeHandler.postDelayed(writeA0Runnable, 5000);
        }


        @Override
        public void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
            if (!writeC0Flag) {
                // Reads the just-written characteristic back after 500 ms; the task captures this
                // call's gatt and characteristic rather than the fields.
                readHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.readCharacteristic(characteristic);
                    }
                }, 500);
            }
        }

        @Override
        public void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor characteristic, BluetoothDevice device) {
        }

        @Override
        public void onUpdateValueForCharacteristic(final BluetoothGatt gatt, final BluetoothDevice device,
                                                   BluetoothGattCharacteristic characteristic, BleManagerCallback callback) {
            bleManagerCallback = callback;
            Log.d(TAG, "onUpdateValueForCharacteristic " + characteristic.getUuid());
            if (UUID_BLOOD_PRESSURE_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid()) ||
                    UUID_BLOOD_PRESSURE_WRITE_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                if (data != null) {
                    Log.d(TAG, "data.length =" + data.length + " raw data=");
                    for (int n = 0; n < data.length; n++) {
                        Log.d(TAG, "," + data[n]);
                    }
                    // Any value on either characteristic cancels the pending A0 write, even one
                    // whose length is not decoded below.
                    if (writeHandler != null) {
                        writeHandler.removeCallbacks(writeA0Runnable);
                    }
                    // Fields are big-endian unsigned 16-bit pairs: bytes 1-2 systolic, 3-4
                    // diastolic, 7-8 pulse; other bytes are not read. Example: bytes 1..4 = 00 78
                    // 00 50 and 7..8 = 00 48 give 120, 80 and 72.
                    if (data.length == 10 || data.length == 12 || data.length == 14) {
                        int sys1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        int sys2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                        int dia1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                        int dia2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                        int pulse1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                        int pulse2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                        int sysValue = sys1 * 256 + sys2;
                        int diaValue = dia1 * 256 + dia2;
                        int pulseValue = pulse1 * 256 + pulse2;
                        byte[] bytes = new byte[1];
                        bytes[0] = (byte) 0xC0;
                        // Acknowledges the decoded reading with a single C0 byte before reporting
                        // it; this write also completes through onReceiveCharacteristicWrite.
                        writeCommand(gatt, bytes);
                        Log.d(TAG, "value = " + String.valueOf(sysValue) + ", " + String.valueOf(diaValue) + ", " + String.valueOf(pulseValue));
                        callback.doReceiveLogMessage("value = " + String.valueOf(sysValue) + ", " + String.valueOf(diaValue) + ", " + String.valueOf(pulseValue));
                        // The fourth argument, the warning status, is always 0 for this device; no
                        // byte of the frame is checked for it.
                        BloodPressureData bp = new BloodPressureData(sysValue, diaValue, pulseValue, 0);
                        callback.doReceiveBloodPressureMeasurementData(device, bp);
                    }
                }
            }
        }
    };

    /**
     * Field initialisers run in textual order, so mBleDeviceCallback is already set when it is
     * handed to BleDevice here; placing this line above it would pass null.
     */
    public BleDevice bleDevice = new BleDevice(deviceName, UUID_BLOOD_PRESSURE_SERVICE.toString(), mBleDeviceCallback);

}
