package com.calrovia.ble;

import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * Receives what the data-receive service gets from the measure devices. The address passed is the
 * device's broadcast ID as registered (bare hex), or its bare MAC address when it has none.
 */
public abstract class ReceiveDataCallback {

    public void onDeviceConnectStateChange(DeviceConnectState state, String macAddress) {
    }

    /**
     * Every step record of a daily or hourly packet, one by one.
     */
    public void onReceivePedometerData(PedometerData data) {
    }

    /**
     * Every packet, decoded: a PedometerInfo, a List of PedometerData, a PedometerHeartRateData or
     * a PedometerSleepData, as the profile says.
     */
    public void onReceivePedometerMeasureData(Object data, PacketProfile packetProfile, String macAddress) {
    }
}
