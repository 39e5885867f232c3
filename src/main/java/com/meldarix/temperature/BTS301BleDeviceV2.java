/*
 * Forwards a temperature reading for the GSH_BTS301 device only when its count is new: either the
 * stored count is 0 or the reading's count is higher than the last one forwarded.
 */
package com.meldarix.temperature;

import android.bluetooth.BluetoothDevice;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.TemperatureData;

public class BTS301BleDeviceV2 extends TPTrulyBleDevice {

    private int tp_count = 0;

    private static String strName = "GSH_BTS301";

    /**
     * Hides the inherited bleDevice field rather than replacing it; superclass fields, including
     * the service UUID and callback, are already set when this runs.
     */
    public BleDevice bleDevice = new BleDevice(strName, UUID_TEMPERATURE_SERVICE.toString(), mBleDeviceCallback);

    @Override
    public void discoverDevice() {
        super.discoverDevice();
        tp_count = 0;
    }

    @Override
    public void sendData(BleManagerCallback bleManagerCallback, BluetoothDevice bluetoothDevice, TemperatureData temperatureData) {
        if(tp_count == 0 || tp_count < temperatureData.getCount()) {
            tp_count = temperatureData.getCount();
            super.sendData(bleManagerCallback, bluetoothDevice, temperatureData);
        }
    }
}
