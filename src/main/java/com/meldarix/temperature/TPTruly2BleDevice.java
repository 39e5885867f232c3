package com.meldarix.temperature;

/**
 * The second TPTruly thermometer profile that TemperatureNewActivity registers: TpTrulyBleDeviceV2,
 * the TPTruly device that forwards a reading only when its count rises.
 */
public class TPTruly2BleDevice extends TpTrulyBleDeviceV2 {
}
