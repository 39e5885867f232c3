/*
 * Heart-rate detection switch whose integer codes are CLOSE 0x00 and OPEN 0x01.
 */
package com.calrovia.ble.bean.constant;

public enum HeartRateDetectionMode {
    CLOSE(0x00),
    OPEN(0x01);

    private final int value;

    HeartRateDetectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
