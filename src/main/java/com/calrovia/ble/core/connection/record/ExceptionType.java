/*
 * Kinds of connection exception, each with the integer code that ExcepetionRecord carries as its
 * type.
 */
package com.calrovia.ble.core.connection.record;

public enum ExceptionType {
    ABNORMAL_DISCONNECTED(1),
    CONNECT_FAILURE_WITH_SCAN_RESULT(2),
    CONNECT_FAILURE_WITHOUT_SCAN_RESULT(3),
    GATT_RESOURCE_BLOCKING(4),
    FREQUENTLY_DISCONNECTED(5);

    private final int value;

    ExceptionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
