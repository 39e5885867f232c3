package com.calrovia.ble.bean.constant;

/**
 * Days of the week, each one bit of a repeat mask (Monday bit 0 ... Sunday bit 6).
 */
public enum WeekDay {
    MONDAY(0x01),
    TUESDAY(0x02),
    WEDNESDAY(0x04),
    THURSDAY(0x08),
    FRIDAY(0x10),
    SATURDAY(0x20),
    SUNDAY(0x40);

    private final int mask;

    WeekDay(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
