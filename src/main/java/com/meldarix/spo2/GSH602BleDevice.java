package com.meldarix.spo2;

import com.meldarix.api.BleDevice;

/**
 * The GSH_602 oximeter: same protocol and callback as GSH601BleDevice, registered under the name
 * "GSH_602".
 */
public class GSH602BleDevice extends GSH601BleDevice {
    private static String strName = "GSH_602";

    public BleDevice bleDevice = new BleDevice(strName, UUID_SPO2_SERVICE.toString(), mBleDeviceCallback);
}
