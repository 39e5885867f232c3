package com.meldarix.api;

/**
 * States that BLEManager reports through bleManagerCallback.onUpdateStatus. BLE_ERROR comes with
 * the failing scan or GATT status code.
 */
public enum BluetoothStatus {
    BLE_STATUS_IDLE,
    BLE_STATUS_SCANNING,
    BLE_STATUS_CONNECTING,
    BLE_STATUS_CONNECTED,
    BLE_STATUS_DISCONNECTING,
    BLE_STATUS_DISCONNECTED,
    BLE_ERROR
}
