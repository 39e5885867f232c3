package com.meldarix.temperature;

/**
 * The BTS-301 thermometer profile that TemperatureNewActivity registers: the "GSH_BTS301" device of
 * BTS301BleDeviceV2, which forwards a reading only when its count rises.
 */
public class BTS301BleDevice extends BTS301BleDeviceV2 {
}
