package com.calrovia.ble.bean.constant;

/**
 * Which GATT services the band may use on the phone: ALL includes the phone's call and message
 * services (call reminder on), USER_DEFINED only the band's own service (call reminder off).
 */
public enum GattServiceType {
    ALL(0x01),
    USER_DEFINED(0x00);

    private final int value;

    GattServiceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
