package com.meldarix.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Holder of the interface a device driver implements. BLEManager calls it for the one registered
 * device it picked from the scan, with the GATT of that connection.
 */
public class BleDeviceCallback {

    public interface bleDeviceCallback {
        /**
         * The device was picked from a scan result; the connection is started right after.
         */
        void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onConnectDevice(BluetoothDevice device);

        void onDisconnectDevice(BluetoothDevice device);

        /**
         * Services are discovered: the driver enables its notifications and sends its commands
         * on this gatt.
         */
        void onDiscoverCharacteristicsForService(BluetoothGatt gatt, BluetoothDevice device,
                List<BluetoothGattService> gattServices);

        /**
         * A notification, an indication or the answer to a read; the value is in the
         * characteristic. Results go out through the callback.
         */
        void onUpdateValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, BleManagerCallback callback);

        void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                BluetoothDevice device);

        void onReceiveDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                BluetoothDevice device);
    }
}
