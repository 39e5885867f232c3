package com.meldarix.weightscale;

import com.meldarix.api.BleDevice;

/**
 * The 0001 variant of the GSH103 scale, on the protocol of WS0202B00000000BleDevice. wgt_add
 * gives it no user profile: it reports the weight, and body-composition values only if its frame
 * carries a resistance.
 */
public class WSGSH1030001BleDevice extends WS0202B00000000BleDevice {
    private static String strName = "GSH103 0001";

    public BleDevice bleDevice = new BleDevice(WSGSH1030001BleDevice.strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);
}
