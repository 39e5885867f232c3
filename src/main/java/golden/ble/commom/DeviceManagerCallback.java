/*
 * Declares every report as an empty method, so a subclass overrides only the ones it needs.
 * ResultsHandler delivers the discovery methods on the manager's looper. ProtocolListener delivers
 * pairing results and measurements.
 */
package golden.ble.commom;

import golden.ble.bean.BloodPressureData;
import golden.ble.bean.GlucoseData;
import golden.ble.bean.GlucoseDeviceInfo;
import golden.ble.bean.HeightData;
import golden.ble.bean.LSDeviceInfo;
import golden.ble.bean.PedometerData;
import golden.ble.bean.WeightData;

/**
 * What BleDeviceManager reports: devices found, pairing results and measurements.
 */
public abstract class DeviceManagerCallback {

    /**
     * ScanResultListener fills deviceId here, never ModelNumber; type, model and protocol come
     * from the manager's current filter values.
     */
    public void onDiscoverDevice(LSDeviceInfo deviceInfo) {
    }

    public void onDiscoverGlucoseDevice(GlucoseDeviceInfo deviceInfo) {
    }

    /** status 0 = paired. */
    public void onPairResults(LSDeviceInfo deviceInfo, int status) {
    }

    public void onReceiveWeightData(WeightData data) {
    }

    public void onReceivePedometerData(PedometerData data) {
    }

    public void onReceiveBloodPressureData(BloodPressureData data) {
    }

    public void onReceiveHeightData(HeightData data) {
    }

    public void onReceiveGlucoseData(GlucoseData data) {
    }
}
