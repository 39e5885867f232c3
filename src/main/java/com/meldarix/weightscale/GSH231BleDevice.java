/*
 * Builds a BleDevice from this class's static name, the inherited weight-scale service UUID and
 * the inherited mBleDeviceCallback.
 */
package com.meldarix.weightscale;

import com.meldarix.api.BleDevice;

public class GSH231BleDevice extends WS0202B00000000BleDevice {
    private static String strName = "";

    public BleDevice bleDevice = new BleDevice(GSH231BleDevice.strName, UUID_WEIGHT_SCALE_SERVICE.toString(), mBleDeviceCallback);
}
