package com.calrovia.ble.bean.constant;

/**
 * Phone messages a band is told about (a mask). ALL covers every kind.
 */
public enum MessageType {
    ALL(0xFF);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
