package golden.ble.commom;

import java.util.TimerTask;

/**
 * Ten seconds into the Bluetooth check, any device seen may be used for the connection test, not
 * only the known ones.
 */
class AllowConnectTimerTask extends TimerTask {
    private final BleDeviceManager manager;

    AllowConnectTimerTask(BleDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.isAllowConnectOtherDevice = true;
    }
}
