/*
 * Distance unit of PedometerUserInfo, with codes KILOMETER 0x00 and MILE 0x01.
 */
package com.calrovia.ble.bean.constant;

public enum LengthUnit {
    KILOMETER(0x00),
    MILE(0x01);

    private final int value;

    LengthUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
