package golden.ble.commom;

import java.util.TimerTask;

/**
 * Thirty seconds into the Bluetooth check, a scan that has produced no connection test result is
 * reported as unusual (nothing seen, or nothing that connected).
 */
class ReturnScanResultsTimerTask extends TimerTask {
    private final BleDeviceManager manager;

    ReturnScanResultsTimerTask(BleDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.isTestOperatingMode && manager.currentTestDeviceAddress == null) {
            manager.setBluetoothState(BluetoothState.BLUETOOTH_SCAN_UNUSUAL, null);
        }
    }
}
