package golden.ble.commom;

/**
 * The steps of the phone Bluetooth check (checkTerminalBluetoothState).
 */
public enum BluetoothState {
    OS_SDK_VERSION_LESS_THAN_18,
    OS_SDK_VERSION_GREATER_THAN_18,
    NOT_SUPPORT_BLUETOOTH_LOW_ENERGY,
    SUPPORT_BLUETOOTH_LOW_ENERGY,
    BLUETOOTH_TURN_OFF,
    BLUETOOTH_TURN_ON,
    BLUETOOTH_SCAN_NORMAL,
    BLUETOOTH_SCAN_UNUSUAL
}
