package com.meldarix.weightscale;

import com.meldarix.api.BleDevice;

/**
 * The 0002 variant of the GSH103 scale; see WSGSH1030001BleDevice.
 */
public class WSGSH1030002BleDevice extends WS0202B00000000BleDevice {
    private static String strName = "GSH103 0002";

    public BleDevice bleDevice = new BleDevice(WSGSH1030002BleDevice.strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);
}
