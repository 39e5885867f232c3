/*
 * The driver keeps no connection state of its own: each step runs from a callback of the BleDevice
 * built at the end, which pairs the name with the Glucose service UUID. Setup is a chain of
 * callbacks. Discovery starts the first descriptor write, that write's completion starts the
 * second, and the second's completion sends the request. Measurement notifications are parsed at
 * the offsets of the standard Glucose Measurement layout. A reading that holds a value is
 * converted and passed to the BleManagerCallback given with the event. Subclasses reuse this
 * callback under their own names.
 */
package com.meldarix.bloodglucose;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodGlucoseData;

import java.util.List;
import java.util.UUID;

/**
 * Driver for the BG5228 meter on the standard Glucose service 0x1808. After discovery it enables
 * notifications of Glucose Measurement (0x2A18), then indications of the Record Access Control
 * Point (0x2A52), then asks the RACP for the last stored record. Each measurement that carries a
 * concentration is reported in mg/dL.
 */
public class BG5228BleDevice {
    private static String TAG = "BG5228BleDevice";

    /**
     * Private and static, so each subclass declares its own name field and builds its own
     * bleDevice.
     */
    private static String strName = "BG5228";
    public static final UUID UUID_GLUCOSE_SERVICE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * RACP op code 0x01 "report stored records" with operator 0x06 "last record".
     */
    private static final byte[] CMD_REPORT_LAST_RECORD = new byte[]{0x01, 0x06};

    /**
     * Measurement flags: time offset present, concentration with type/location present, unit
     * mol/L (else kg/L).
     */
    private static final int FLAG_TIME_OFFSET = 0x01;
    private static final int FLAG_CONCENTRATION = 0x02;
    private static final int FLAG_UNIT_MOL_PER_L = 0x04;

    /**
     * Shared by both subscription steps. If the service, characteristic or descriptor is missing,
     * or the local flag can't be set, nothing is written, and no descriptor-write callback arrives
     * to continue the chain.
     */
    private void enable(BluetoothGatt gatt, UUID characteristicUuid, byte[] descriptorValue) {
        BluetoothGattService service = gatt.getService(UUID_GLUCOSE_SERVICE);
        if (service == null) return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) return;
        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(descriptorValue);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * The records this asks for arrive as Glucose Measurement notifications, handled in
     * onUpdateValueForCharacteristic.
     */
    private void writeCommand(BluetoothGatt gatt, byte[] command) {
        BluetoothGattService service = gatt.getService(UUID_GLUCOSE_SERVICE);
        if (service == null) return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC);
        if (characteristic == null) return;
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * One callback instance serves this class and its subclasses; it holds no per-device state and
     * works only from the gatt, device and characteristic passed in.
     */
    public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onDiscoverDevice " + device.getName() + " RSSI=" + rssi);
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onConnectDevice ");
        }

        @Override
        public void onDisconnectDevice(BluetoothDevice device) {
            Log.d(TAG, "onDisconnectDevice ");
        }

        @Override
        public void onDiscoverCharacteristicsForService(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> gattServices) {
            // One GATT operation at a time: the RACP indication and the request follow from the
            // descriptor writes.
            enable(gatt, UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, BluetoothDevice device) {
            // Routes on whose descriptor was written: the measurement's completion enables the
            // RACP next, and the RACP's completion sends the request.
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC.equals(uuid)) {
                enable(gatt, UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else if (UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC.equals(uuid)) {
                writeCommand(gatt, CMD_REPORT_LAST_RECORD);
            }
        }

        @Override
        public void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
            Log.d(TAG, "onReceiveCharacteristicWrite " + characteristic.getUuid());
        }

        @Override
        public void onUpdateValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic characteristic, BleManagerCallback callback) {
            // Other characteristics, such as the RACP's indicated response, are only logged.
            if (!UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC.equals(characteristic.getUuid())) {
                Log.d(TAG, "onUpdateValueForCharacteristic " + characteristic.getUuid());
                return;
            }
            byte[] data = characteristic.getValue();
            // 10 bytes is the fixed header of flags, sequence number and base time; a shorter
            // value has no room to parse.
            if (data == null || data.length < 10) return;

            // flags(1), sequence number(2), base time(7), then the optional fields in flag order.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Read as little-endian uint16, like all Bluetooth characteristic formats; used only
            // in the log line.
            int sequence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            int offset = 10;
            // Example: flags 0x03 put the time offset at bytes 10-11 and the concentration at
            // 12-13; flags 0x02 put the concentration at 10-11.
            if ((flags & FLAG_TIME_OFFSET) != 0) {
                offset += 2;
            }
            // Readings without a concentration, or too short to hold its 2-byte SFLOAT, are
            // dropped.
            if ((flags & FLAG_CONCENTRATION) == 0 || data.length < offset + 2) {
                return;
            }
            // SFLOAT is a 12-bit mantissa times ten to a 4-bit exponent.
            Float concentration = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            if (concentration == null || concentration.isNaN() || concentration.isInfinite()) {
                return;
            }
            // kg/L to mg/dL is x 100000; mol/L to mg/dL is x 1000 (mmol/L) x 18.
            double mgPerDl = (flags & FLAG_UNIT_MOL_PER_L) != 0 ? concentration * 1000 * 18 : concentration * 100000;
            // Example: 0.0055 mol/L gives 0.0055 x 1000 x 18 = 99 mg/dL, and 0.00099 kg/L gives 99
            // mg/dL. Rounding keeps a float result such as 98.99999 from truncating to 98.
            int glu = (int) Math.round(mgPerDl);

            callback.doReceiveLogMessage("sequence = " + sequence + ", glucose = " + glu + " mg/dL");
            // Cholesterol is passed as 0 because this measurement carries none.
            callback.doReceiveBloodGlucoseMeasurementData(device, new BloodGlucoseData(glu, 0));
        }
    };

    /**
     * Pairs the name "BG5228" and the Glucose service UUID with the callback above; subclasses
     * build their own with their own name.
     */
    public BleDevice bleDevice = new BleDevice(strName, UUID_GLUCOSE_SERVICE.toString(), mBleDeviceCallback);
}
