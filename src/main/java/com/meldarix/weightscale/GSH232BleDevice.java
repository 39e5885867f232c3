/*
 * Creates a BleDevice using this class's static name together with the inherited service UUID and
 * mBleDeviceCallback.
 */
package com.meldarix.weightscale;

import com.meldarix.api.BleDevice;

public class GSH232BleDevice extends WS0202B00000000BleDevice {
    private static String strName = "";

    public BleDevice bleDevice = new BleDevice(GSH232BleDevice.strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);
}
