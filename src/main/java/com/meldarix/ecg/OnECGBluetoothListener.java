/*
 * Declares the Bluetooth GATT callbacks: disconnect, connection with its BluetoothGatt, discovered
 * services, characteristic changes, and the outcomes of characteristic writes, characteristic
 * reads and descriptor writes.
 */
package com.meldarix.ecg;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface OnECGBluetoothListener {
    void onDisconnect();

    void onConnected(BluetoothGatt gatt);

    void onServicesDiscovered(List<BluetoothGattService> gattServices);

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onWriteCharacteristic(boolean result, BluetoothGattCharacteristic characteristic);

    /**
     * A read result also carries the full service list, so one callback gets both the
     * characteristic and its context.
     */
    void onReadCharacteristic(boolean result, List<BluetoothGattService> gattServices, BluetoothGattCharacteristic characteristic);

    /**
     * Besides success, the callback reports the enable state the descriptor write requested.
     */
    void onDescriptorWrite(boolean result, boolean enable);
}
