/*
 * Wrist the band is worn on, with codes LEFT 0x00 and RIGHT 0x01.
 */
package com.calrovia.ble.bean.constant;

public enum PedometerWearingStyles {
    LEFT(0x00),
    RIGHT(0x01);

    private final int value;

    PedometerWearingStyles(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
