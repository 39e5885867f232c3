/*
 * Reuses the GSH_822B handling for devices named GSH_823B through a second bleDevice field.
 */
package com.meldarix.bloodpressure;

import com.meldarix.api.BleDevice;

public class GSH823BLEDevice extends GSH822BLEDevice {
    private String deviceName = "GSH_823B";
    public BleDevice bleDevice = new BleDevice(deviceName, UUID_BP_SERVICE.toString(), mBleDeviceCallback);
}
