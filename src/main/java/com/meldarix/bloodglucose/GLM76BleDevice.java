package com.meldarix.bloodglucose;

import com.meldarix.api.BleDevice;

/**
 * The GLM76 meter on the standard Glucose service: same protocol and callback as BG5228BleDevice,
 * registered under the name "GLM76".
 */
public class GLM76BleDevice extends BG5228BleDevice {
    private static String strName = "GLM76";

    public BleDevice bleDevice = new BleDevice(strName, UUID_GLUCOSE_SERVICE.toString(), mBleDeviceCallback);
}
