package com.calrovia.ble;

/**
 * Result of a setting sent to a band: onSuccess with the band's address once the band acknowledged
 * it, onFailure with the band's error code or LsBleManager.ERROR_NOT_CONNECTED.
 */
public interface OnSettingListener {

    void onSuccess(String macAddress);

    void onFailure(int errorCode);
}
