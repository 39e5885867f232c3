/*
 * Clock format with integer codes; ordinal() differs from getValue(), so use getValue().
 */
package com.calrovia.ble.bean.constant;

public enum HourSystem {
    HOUR_12(0x01),
    HOUR_24(0x00);

    private final int value;

    HourSystem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
