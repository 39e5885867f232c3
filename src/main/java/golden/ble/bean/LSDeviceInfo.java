/*
 * Describes one device as the manager passes it around. ScanResultListener fills the address and
 * name from the scan, and the type, model number and protocol type from the manager's temp fields.
 * ProtocolListener later reads the type and id back for each measurement. This class is a plain
 * holder with no checks, so any field may still be null when a callback receives it.
 */
package golden.ble.bean;

import golden.ble.commom.DeviceType;

/**
 * A device found by BleDeviceManager: address, name, type, model, protocol and, for measured
 * devices, its id.
 */
public class LSDeviceInfo {
    private String deviceAddress;
    private String deviceName;
    private DeviceType deviceType;
    /**
     * ScanResultListener never sets this. ProtocolListener copies it onto PedometerData and,
     * together with the type code, uses it as the key for removing stored user info.
     */
    private String deviceId;
    private String modelNumber;
    private String protocolType;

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

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }
}
