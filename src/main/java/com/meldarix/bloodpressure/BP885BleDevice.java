package com.meldarix.bloodpressure;

import com.meldarix.api.BleDevice;

/**
 * The BP885 cuff on the standard Blood Pressure service 0x1810: same protocol and callback as
 * BPLS802BleDevice, registered under the name "0885A0".
 */
public class BP885BleDevice extends BPLS802BleDevice {
    private static String strName = "0885A0";

    public BleDevice bleDevice = new BleDevice(strName, UUID_BLOOD_PRESSURE_SERVICE.toString(), mBleDeviceCallback);
}
