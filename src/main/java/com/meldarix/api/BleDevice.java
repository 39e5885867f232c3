package com.meldarix.api;

/**
 * One device type a screen looks for: the advertised name, the primary service UUID and the
 * driver callback. BLEManager picks a registered BleDevice by the advertised name; a BleDevice
 * registered with an empty name is picked by its service UUID instead.
 */
public class BleDevice {
    private final String name;
    private final String serviceUuid;
    private final BleDeviceCallback.bleDeviceCallback callback;

    public BleDevice(String name, String serviceUuid, BleDeviceCallback.bleDeviceCallback callback) {
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public BleDeviceCallback.bleDeviceCallback getCallback() {
        return callback;
    }
}
