/*
 * Mutable holder for one band's details, filled field by field through setters and handed to
 * SearchCallback, PairCallback and the connection trackers' listener. No setter checks, converts
 * or copies its argument. The formats in the class comment (colon MAC, bare hex IDs) therefore
 * hold only as far as the code filling it keeps them. Two instances for the same band are not
 * merged in any way, and the class does not override equals.
 */
package com.calrovia.ble.bean;

/**
 * A band as the manager knows it: what its advertisement and device-information packet tell, and the
 * password it issued at pairing. MAC address in colon form ("AA:BB:CC:DD:EE:FF"); broadcast ID and
 * device ID as bare hex.
 */
public class LsDeviceInfo {
    private String deviceName;
    /**
     * Colon form, while ReceiveDataCallback reports a bare address or broadcast ID. Convert one
     * side before comparing the two, or a band will never match itself.
     */
    private String macAddress;
    /**
     * Bare hex; when present, it is the address ReceiveDataCallback uses for the band instead of
     * the MAC.
     */
    private String broadcastID;
    private String deviceId;
    private String deviceSn;
    /**
     * Two-digit code string as in DeviceType.getCode(), so a pedometer band holds "04". Compare it
     * with equals against the code, not against the enum.
     */
    private String deviceType;
    private int pairStatus;
    /**
     * Issued at pairing, so it is expected to be filled in the info that PairCallback delivers
     * with status 0, and not in search results.
     */
    private String password;
    private String protocolType;
    /**
     * This field and the four after it, together with deviceSn, carry what the device-information
     * packet tells. They match PedometerInfo's fields of the same names.
     */
    private String manufactureName;
    private String modelNumber;
    private String firmwareVersion;
    private String hardwareVersion;
    private String softwareVersion;
    private String systemId;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getBroadcastID() {
        return broadcastID;
    }

    public void setBroadcastID(String broadcastID) {
        this.broadcastID = broadcastID;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getPairStatus() {
        return pairStatus;
    }

    public void setPairStatus(int pairStatus) {
        this.pairStatus = pairStatus;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
