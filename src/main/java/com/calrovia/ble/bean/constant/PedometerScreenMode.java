/*
 * Band screen orientation, coded as HORIZONTAL 0x00 and VERTICAL 0x01 through getValue().
 */
package com.calrovia.ble.bean.constant;

public enum PedometerScreenMode {
    HORIZONTAL(0x00),
    VERTICAL(0x01);

    private final int value;

    PedometerScreenMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
