package com.meldarix.weightscale;

import com.meldarix.api.BleDevice;

/**
 * The 0102B scale of the same family as WS0202B00000000BleDevice (service 78a2, same frame).
 * wgt_add gives it no user profile: it reports the weight, and body-composition values only if
 * its frame carries a resistance.
 */
public class WS0102B00000000BleDevice extends WS0202B00000000BleDevice {
    private static String strName = "0102B 00000000";

    public BleDevice bleDevice = new BleDevice(WS0102B00000000BleDevice.strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);
}
