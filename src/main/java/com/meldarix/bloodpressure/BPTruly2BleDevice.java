package com.meldarix.bloodpressure;

import com.meldarix.api.BleDevice;

/**
 * The second Truly cuff: same protocol and callback as BPTrulyBleDevice, registered under the name
 * "GSH-BP2".
 */
public class BPTruly2BleDevice extends BPTrulyBleDevice {
    private static String deviceName = "GSH-BP2";

    public BleDevice bleDevice = new BleDevice(deviceName, UUID_BLOOD_PRESSURE_SERVICE.toString(), mBleDeviceCallback);
}
