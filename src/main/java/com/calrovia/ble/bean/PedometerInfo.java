/*
 * Immutable snapshot of a band's device-information packet, passed to
 * ReceiveDataCallback.onReceivePedometerMeasureData as the Object when the profile is
 * PEDOMETER_DEVIE_INFO. Callers must cast it by checking the profile first. Every field is set
 * once in the constructor and is never changed.
 */
package com.calrovia.ble.bean;

/**
 * What a band's device-information packet tells about it.
 */
public class PedometerInfo {
    /**
     * Address of the band the packet came from, as given to the constructor; its form is not
     * checked here.
     */
    private final String macAddress;
    private final String manufactureName;
    private final String modelNumber;
    private final String firmwareVersion;
    private final String hardwareVersion;
    private final String softwareVersion;
    /**
     * Same serial that LsDeviceInfo keeps as deviceSn.
     */
    private final String deviceSn;

    public PedometerInfo(String macAddress, String manufactureName, String modelNumber, String firmwareVersion,
                         String hardwareVersion, String softwareVersion, String deviceSn) {
        this.macAddress = macAddress;
        this.manufactureName = manufactureName;
        this.modelNumber = modelNumber;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;
        this.deviceSn = deviceSn;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getDeviceSn() {
        return deviceSn;
    }
}
