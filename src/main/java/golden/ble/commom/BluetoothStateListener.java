package golden.ble.commom;

/**
 * Results of the phone Bluetooth check, step by step. For onScanFunction the code is 0 (a device
 * was found and connected), -1 (scanning works but nothing was found) or 3 (scanning does not work).
 */
public interface BluetoothStateListener {
    void onOsVersion(BluetoothState state, int sdkVersion);

    void onLowEnergyFunction(BluetoothState state);

    void onBluetoothEnabled(BluetoothState state);

    void onScanFunction(BluetoothState state, int code);
}
