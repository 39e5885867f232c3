// Stand-in for the LS device protocol library (ble.core.protocol.base) that golden.ble.commom.BleDeviceManager
// drives: only what BleDeviceManager and its helpers call.
package ble.core.protocol.base;

import golden.ble.bean.LSDeviceInfo;

/**
 * What the protocol center reports about the device it works with.
 */
public interface ProtocolCallback {
    /** status 0 = paired. */
    void onPairResults(LSDeviceInfo deviceInfo, int status);

    /** A WeightData, PedometerData, BloodPressureData, HeightData or GlucoseData. */
    void onMeasureData(LSDeviceInfo deviceInfo, Object data);

    /** The user info and alarm kept for the device were written to it. */
    void onUserInfoWritten(LSDeviceInfo deviceInfo);

    /** The task queue for the device is done (or failed); the center is free. */
    void onTaskFinished(LSDeviceInfo deviceInfo);
}
