/*
 * Passes results from a device driver on to the screen's bleManagerCallback, dropping each call
 * when no listener is set. The listener is final, so an instance is bound to one listener for its
 * whole life. Measurement, wave and log reports are public for drivers, while discovery and status
 * reports stay package-private. Every forwarding method runs the listener on the caller's thread.
 */
package com.meldarix.api;

import android.bluetooth.BluetoothDevice;

/**
 * What a device driver reports to: BLEManager hands one instance to every
 * onUpdateValueForCharacteristic call, and each do* method passes the result on to the screen's
 * bleManagerCallback given to BLEManager.Initial. After BLEManager.uninitial the reports go
 * nowhere.
 */
public class BleManagerCallback {

    /**
     * Implemented by each measuring screen. Called on the thread that delivered the Bluetooth
     * event, not necessarily the main thread.
     */
    public interface bleManagerCallback {
        void onReceiveLogMessage(String message);

        void onReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData data);

        void onReceiveTemperatureMeasurementData(BluetoothDevice device, TemperatureData data);

        void onReceiveSPO2MeasurementData(BluetoothDevice device, SPO2Data data);

        void onReceiveSPO2PlethWave(int waveData);

        void onReceiveEcgMeasurementData(BluetoothDevice device, int type, byte[] data);

        void onReceiveBloodPressureMeasurementData(BluetoothDevice device, BloodPressureData data);

        void onReceiveBloodGlucoseMeasurementData(BluetoothDevice device, BloodGlucoseData data);

        void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onUpdateStatus(BluetoothDevice device, BluetoothStatus status, int errorCode);
    }

    /**
     * May be null; every do method checks it before calling.
     */
    private final bleManagerCallback listener;

    /**
     * Package-private, so instances come only from code in this package.
     */
    BleManagerCallback(bleManagerCallback listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so only code in this package can read which screen's listener an instance
     * forwards to.
     */
    bleManagerCallback getListener() {
        return listener;
    }

    public void doReceiveLogMessage(String message) {
        if (listener != null) listener.onReceiveLogMessage(message);
    }

    public void doReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData data) {
        if (listener != null) listener.onReceiveWeightScaleMeasurementData(device, data);
    }

    public void doReceiveTemperatureMeasurementData(BluetoothDevice device, TemperatureData data) {
        if (listener != null) listener.onReceiveTemperatureMeasurementData(device, data);
    }

    public void doReceiveSPO2MeasurementData(BluetoothDevice device, SPO2Data data) {
        if (listener != null) listener.onReceiveSPO2MeasurementData(device, data);
    }

    public void doReceiveSPO2PlethWave(int waveData) {
        if (listener != null) listener.onReceiveSPO2PlethWave(waveData);
    }

    public void doReceiveBloodPressureMeasurementData(BluetoothDevice device, BloodPressureData data) {
        if (listener != null) listener.onReceiveBloodPressureMeasurementData(device, data);
    }

    public void doReceiveBloodGlucoseMeasurementData(BluetoothDevice device, BloodGlucoseData data) {
        if (listener != null) listener.onReceiveBloodGlucoseMeasurementData(device, data);
    }

    /**
     * Package-private: code in this package reports discovery here, before the connection starts.
     */
    void doDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (listener != null) listener.onDiscoverDevice(device, rssi, scanRecord);
    }

    /**
     * errorCode is 0 for plain status changes; error reports carry the GATT status or scan error
     * code there.
     */
    void doUpdateStatus(BluetoothDevice device, BluetoothStatus status, int errorCode) {
        if (listener != null) listener.onUpdateStatus(device, status, errorCode);
    }
}
