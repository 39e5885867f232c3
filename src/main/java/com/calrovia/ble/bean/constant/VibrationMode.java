/*
 * Vibration pattern for alarms and sedentary reminders; its only member is CONTINUOUS_VIBRATION,
 * coded 0x00.
 */
package com.calrovia.ble.bean.constant;

public enum VibrationMode {
    CONTINUOUS_VIBRATION(0x00);

    private final int value;

    VibrationMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
