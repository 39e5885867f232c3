/*
 * Receives the protocol center's events and forwards them to manager.deviceManagerCallback, which
 * it reads at each event rather than keeping a copy. Measurements are dispatched by runtime class,
 * and pedometer records get the device id added first. A written user info entry is removed from
 * the manager through its type code and device id, so the next connection does not write it again.
 * The end of a task sets the manager FREE, and the manager must be free before it can start
 * another task.
 */
package golden.ble.commom;

import ble.core.protocol.base.ManagerStatus;
import ble.core.protocol.base.ProtocolCallback;
import golden.ble.bean.BloodPressureData;
import golden.ble.bean.GlucoseData;
import golden.ble.bean.HeightData;
import golden.ble.bean.LSDeviceInfo;
import golden.ble.bean.PedometerData;
import golden.ble.bean.WeightData;

/**
 * Passes the protocol center's results to the manager's callback and frees the manager when a
 * task ends. User info once written is dropped, so it is written only once.
 */
class ProtocolListener implements ProtocolCallback {
    private final BleDeviceManager manager;

    ProtocolListener(BleDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPairResults(LSDeviceInfo deviceInfo, int status) {
        // The status is passed through unchanged.
        manager.deviceManagerCallback.onPairResults(deviceInfo, status);
    }

    @Override
    public void onMeasureData(LSDeviceInfo deviceInfo, Object data) {
        DeviceManagerCallback callback = manager.deviceManagerCallback;
        // Each data class goes to its own callback method. An object of any other class is dropped
        // without a report.
        if (data instanceof WeightData) {
            callback.onReceiveWeightData((WeightData) data);
        } else if (data instanceof PedometerData) {
            ((PedometerData) data).setDeviceId(deviceInfo.getDeviceId());
            callback.onReceivePedometerData((PedometerData) data);
        } else if (data instanceof BloodPressureData) {
            callback.onReceiveBloodPressureData((BloodPressureData) data);
        } else if (data instanceof HeightData) {
            callback.onReceiveHeightData((HeightData) data);
        } else if (data instanceof GlucoseData) {
            callback.onReceiveGlucoseData((GlucoseData) data);
        }
    }

    @Override
    public void onUserInfoWritten(LSDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            // The type is mapped through lsDeviceData's type code because removeProductUserInfo
            // keys the stored user info by that code and the device id. A null deviceInfo leaves
            // the stored entry in place.
            manager.removeProductUserInfo(manager.lsDeviceData.getTypeCode(deviceInfo.getDeviceType()), deviceInfo.getDeviceId());
        }
    }

    @Override
    public void onTaskFinished(LSDeviceInfo deviceInfo) {
        // This runs on every task end, successful or not.
        manager.setLsBleManagerStatus(ManagerStatus.FREE, "task finished");
    }
}
