package com.meldarix.bloodglucose;

import com.meldarix.api.BleDevice;

/**
 * The BGM902 meter on the standard Glucose service: same protocol and callback as BG5228BleDevice,
 * registered under the name "BGM902".
 */
public class BGM902BleDevice extends BG5228BleDevice {
    private static String strName = "BGM902";

    public BleDevice bleDevice = new BleDevice(strName, UUID_GLUCOSE_SERVICE.toString(), mBleDeviceCallback);
}
