package com.meldarix.temperature;

import com.meldarix.api.BleDevice;

/**
 * BTS-381 thermometer: the same Health Thermometer protocol and count filter as the BTS-301,
 * registered under its own name.
 */
public class BTS381BleDevice extends BTS301BleDeviceV2 {

    private static String strName = "GSH_BTS381";

    /**
     * Hides the inherited bleDevice. Subclass initializers run after the superclass's, so
     * mBleDeviceCallback is already set here.
     */
    public BleDevice bleDevice = new BleDevice(strName, UUID_TEMPERATURE_SERVICE.toString(), mBleDeviceCallback);
}
