/*
 * Goal kind for PedometerUserInfo; STEP, with code 0x01, is the only one.
 */
package com.calrovia.ble.bean.constant;

public enum PedometerTargetState {
    STEP(0x01);

    private final int value;

    PedometerTargetState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
