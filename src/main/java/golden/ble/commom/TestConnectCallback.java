package golden.ble.commom;

/**
 * Ends the Bluetooth check's connection test: a device that connected proves scanning and
 * connecting work; one that did not means scanning works but nothing usable was found.
 */
class TestConnectCallback extends ConnectCallback {
    private final BleDeviceManager manager;

    TestConnectCallback(BleDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectStateChanged(String address, boolean connected) {
        manager.setBluetoothState(connected ? BluetoothState.BLUETOOTH_SCAN_NORMAL : BluetoothState.BLUETOOTH_SCAN_UNUSUAL,
                connected ? address : null);
    }
}
