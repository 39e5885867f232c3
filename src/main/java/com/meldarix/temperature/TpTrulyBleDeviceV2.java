/*
 * Drops repeated temperature readings for the inherited GSH BH device: discovery resets the stored
 * count to 0, and a reading is forwarded only if the stored count is 0 or below the reading's
 * count.
 */
package com.meldarix.temperature;

import android.bluetooth.BluetoothDevice;

import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.TemperatureData;

public class TpTrulyBleDeviceV2 extends TPTrulyBleDevice {
    private int tp_count = 0;

    @Override
    public void discoverDevice() {
        super.discoverDevice();
        tp_count = 0;
    }

    @Override
    public void sendData(BleManagerCallback bleManagerCallback, BluetoothDevice bluetoothDevice, TemperatureData temperatureData) {
        // For example, counts 2, 2, 3 forward 2 and 3.
        if(tp_count == 0 || tp_count < temperatureData.getCount()) {
            tp_count = temperatureData.getCount();
            super.sendData(bleManagerCallback, bluetoothDevice, temperatureData);
        }
    }
}
