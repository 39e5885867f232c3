/*
 * Holds the address, name and type of one scanned glucose meter. ScanResultListener fills it with
 * type GLUCOSE_METER, and ResultsHandler passes it to onDiscoverGlucoseDevice on the manager's
 * looper.
 */
package golden.ble.bean;

import golden.ble.commom.DeviceType;

/**
 * A glucose meter found by BleDeviceManager.
 */
public class GlucoseDeviceInfo {
    private String deviceAddress;
    private String deviceName;
    private DeviceType deviceType;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }
}
