package golden.ble.commom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import golden.ble.bean.GlucoseDeviceInfo;
import golden.ble.bean.LSDeviceInfo;

/**
 * Delivers BleDeviceManager's results on its own thread: arg1 2 a device found (arg2 0 an LS
 * device, 1 a glucose meter), arg1 15 a Bluetooth check state with its value in arg2.
 */
class ResultsHandler extends Handler {
    private final BleDeviceManager manager;

    ResultsHandler(BleDeviceManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 2) {
            if (msg.arg2 == 0) {
                manager.deviceManagerCallback.onDiscoverDevice((LSDeviceInfo) msg.obj);
            } else if (msg.arg2 == 1) {
                manager.deviceManagerCallback.onDiscoverGlucoseDevice((GlucoseDeviceInfo) msg.obj);
            }
        } else if (msg.arg1 == 15) {
            manager.sendBluetoothState((BluetoothState) msg.obj, msg.arg2);
        }
    }
}
