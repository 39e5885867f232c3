package com.meldarix.weightscale;

import com.meldarix.api.BleDevice;

/**
 * The 0001 variant of the 0202B scale: same protocol and body-composition analysis as
 * WS0202B00000000BleDevice, registered under its own name.
 */
public class WS0202B0001BleDevice extends WS0202B00000000BleDevice {
    private static String strName = "0202B 0001";

    public BleDevice bleDevice = new BleDevice(WS0202B0001BleDevice.strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);
}
