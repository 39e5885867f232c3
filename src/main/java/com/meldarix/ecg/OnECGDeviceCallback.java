/*
 * Device-level ECG events: connect, disconnect, samples with a flag, signal quality, battery level
 * and firmware revision.
 */
package com.meldarix.ecg;

import com.meldarix.ecgbox.ECGBoxData;

public interface OnECGDeviceCallback {
    void onConnect(String deviceName, String macAddress);

    void onReceiveECGData(ECGBoxData ecgData, int flag);

    void onSignalQuality(int value);

    void onDisconnect();

    void onReadBatteryLevel(int value);

    void onReadFirmwareRevision(int value);
}
