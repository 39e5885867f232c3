/*
 * Subscribes to the Bluetooth Health Thermometer service and turns each Temperature Measurement
 * indication into a TemperatureData handed to a BleManagerCallback. The bleDevice registers the
 * anonymous callback. When services are discovered, the callback enables indications on the
 * measurement characteristic. Each incoming value is then decoded and passed to sendData. The
 * callback calls discoverDevice and sendData on the enclosing instance, so subclasses override
 * them to reset state and filter readings. Here, discovery does nothing and every decoded reading
 * is forwarded.
 */
package com.meldarix.temperature;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.TemperatureData;

import java.util.List;
import java.util.UUID;

public class TPTrulyBleDevice {
    private static String TAG = "TPTrulyBleDevice";
    protected static String strName = "GSH BH";

    /**
     * These are standard Bluetooth SIG UUIDs: 0x2A1C is Temperature Measurement, 0x2902 is the
     * Client Characteristic Configuration descriptor, and the service at 0x1809 is Health
     * Thermometer.
     */
    private static final UUID UUID_TEMPERATURE_NOTIFY_CHARACTERISTIC =
            UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected UUID UUID_TEMPERATURE_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");

    public BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
        @Override
        public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onDiscoverDevice " + device.getName() + " RSSI=" + rssi);
            discoverDevice();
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
            // Only the first matching service is configured; the loop breaks after it whether or
            // not notification setup succeeded.
            for (BluetoothGattService gattService : gattServices) {
                if (UUID_TEMPERATURE_SERVICE.equals(gattService.getUuid())) {
                    BluetoothGattCharacteristic tgCharacteristic =
                            gattService.getCharacteristic(UUID_TEMPERATURE_NOTIFY_CHARACTERISTIC);
                    if (gatt.setCharacteristicNotification(tgCharacteristic, true)) {
                        BluetoothGattDescriptor descriptor = tgCharacteristic
                                .getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                        // Writing the indication value to the configuration descriptor makes the
                        // device push measurements; setCharacteristicNotification alone only
                        // routes them locally.
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                    break;
                }
            }
        }

        @Override
        public void onUpdateValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic characteristic, BleManagerCallback bleManagerCallback) {
            if (UUID_TEMPERATURE_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {
                final byte[] data = characteristic.getValue();
                if (data != null) {
                    for(int i = 0; i < data.length; i++) {

                    }

                    boolean isCelsius;
                    double temperature = 0.00;
                    int temperature_type = 0;
                    int temperature_exponent = 0;
                    // The layout read here is byte 0 flags, bytes 1 to 3 a little-endian mantissa,
                    // byte 4 the exponent, byte 11 status and byte 12 count, so the value is
                    // expected to hold at least 13 bytes.
                    temperature_type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                    temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2) * 0x100;
                    temperature += temperature_type;
                    temperature += characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3) * Math.pow(0x2, 16);
                    temperature_exponent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                    int tp_count = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
                    int tp_status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);

                     // The exponent byte is treated as a negative power of ten: 255 gives rpb 1,
                     // so mantissa bytes 111, 1, 0 make 111 + 256 = 367 and a reading of 36.7.
                     int rpb = 0x100 - temperature_exponent;
                     temperature = temperature / Math.pow(10, rpb);

                    // The last binary digit of the flags byte is its lowest bit, and 0 selects
                    // Celsius, so flags 6 ("110") count as Celsius and 5 ("101") do not.
                    String temperature_type_binary = Integer.toBinaryString(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                    isCelsius = temperature_type_binary.substring(temperature_type_binary.length() - 1).equals("0");
                    if(!isCelsius && temperature < 50) {
                        // Flagged as Fahrenheit, but the value lies in the Celsius range
                        isCelsius = true;
                    }
                    TemperatureData temperatureData = new TemperatureData(isCelsius, temperature, tp_count, tp_status);
                    // This call dispatches virtually, so a subclass override decides whether the
                    // reading reaches the listener.
                    sendData(bleManagerCallback, device, temperatureData);
                }
            }
        }

        @Override
        public void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothDevice device) {
            // After a characteristic write completes, the characteristic is read back.
            gatt.readCharacteristic(characteristic);
        }

        @Override
        public void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, BluetoothDevice device) {

        }
    };

    public void sendData(BleManagerCallback bleManagerCallback, BluetoothDevice bluetoothDevice, TemperatureData temperatureData) {
        bleManagerCallback.doReceiveTemperatureMeasurementData(bluetoothDevice, temperatureData);
    }

    public void discoverDevice() {

    }

    /**
     * Instance fields initialise in textual order, so the UUID and callback above are already set
     * here; this field uses the base name GSH BH.
     */
    public BleDevice bleDevice = new BleDevice(strName, UUID_TEMPERATURE_SERVICE.toString(), mBleDeviceCallback);
}
