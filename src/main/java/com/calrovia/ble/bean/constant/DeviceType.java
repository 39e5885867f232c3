package com.calrovia.ble.bean.constant;

/**
 * Device categories. The code is the two-digit type carried in the advertisement and stored as
 * LsDeviceInfo's device type, e.g. "04" for a pedometer band.
 */
public enum DeviceType {
    PEDOMETER("04");

    private final String code;

    DeviceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
