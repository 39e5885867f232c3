package com.meldarix.ecg;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Base of the ECG box drivers. The device manager connects, hands each GATT event to
 * getECGBluetoothListener() and sets the callback; the driver runs its own setup steps through
 * the GATT helpers below on the gatt it was given in onConnected.
 */
public abstract class ECGBaseDevice {
    /** Client Characteristic Configuration descriptor, written to turn notifications on or off. */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected OnECGDeviceCallback callback;

    private BluetoothGatt connectBleGatt;

    protected abstract String getTag();

    public abstract void init(Context context, String sdkPath, String name, String birthday, int height, int weight, boolean gender);

    public abstract OnECGBluetoothListener getECGBluetoothListener();

    public abstract void setSampleRate(boolean isHz512, boolean isBit16);

    public void setOnECGDeviceCallback(OnECGDeviceCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops the link. The driver then reports onDisconnect itself and clears the gatt.
     */
    public void disconnect() {
        BluetoothGatt gatt = connectBleGatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void setConnectBleGatt(BluetoothGatt gatt) {
        connectBleGatt = gatt;
    }

    public BluetoothGatt getConnectBleGatt() {
        return connectBleGatt;
    }

    public String getConnectMacAddress() {
        BluetoothDevice device = connectBleGatt == null ? null : connectBleGatt.getDevice();
        return device == null ? null : device.getAddress();
    }

    public String getConnectDeviceName() {
        BluetoothDevice device = connectBleGatt == null ? null : connectBleGatt.getDevice();
        return device == null ? null : device.getName();
    }

    public BluetoothGattService getGattServiceByUUID(UUID uuid) {
        return connectBleGatt == null ? null : connectBleGatt.getService(uuid);
    }

    public List<BluetoothGattService> getGattServices() {
        return connectBleGatt == null ? null : connectBleGatt.getServices();
    }

    /**
     * Reads the characteristic; the answer comes back through onReadCharacteristic. The step is
     * the driver's setup step, only logged.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, int step) {
        if (connectBleGatt == null || characteristic == null) return false;
        boolean result = connectBleGatt.readCharacteristic(characteristic);
        Log.d(getTag(), "Step" + step + " read " + characteristic.getUuid() + ": " + result);
        return result;
    }

    /**
     * Writes the value already set on the characteristic; completion comes back through
     * onWriteCharacteristic.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, int step) {
        if (connectBleGatt == null || characteristic == null) return false;
        boolean result = connectBleGatt.writeCharacteristic(characteristic);
        Log.d(getTag(), "Step" + step + " write " + characteristic.getUuid() + ": " + result);
        return result;
    }

    /**
     * Turns local notification on or off and writes the CCC descriptor (indication when the
     * characteristic only indicates); completion comes back through onDescriptorWrite.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable, int step) {
        if (connectBleGatt == null || characteristic == null) return false;
        boolean result = connectBleGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            byte[] value;
            if (!enable) {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            }
            descriptor.setValue(value);
            result = connectBleGatt.writeDescriptor(descriptor) && result;
        }
        Log.d(getTag(), "Step" + step + " notification " + characteristic.getUuid() + " " + enable + ": " + result);
        return result;
    }
}
