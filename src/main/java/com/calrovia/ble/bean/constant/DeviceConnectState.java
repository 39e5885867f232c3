/*
 * Connection states passed to ReceiveDataCallback.onDeviceConnectStateChange, together with the
 * device's address.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceConnectState {
    CONNECTING,
    CONNECTED_SUCCESS,
    DISCONNECTED
}
