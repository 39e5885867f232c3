package com.calrovia.ble.device.protocol;

import com.calrovia.ble.bean.LsDeviceInfo;

/**
 * A protocol session with one band.
 */
public interface ProtocolHandler {

    LsDeviceInfo getDeviceInfo();

    /**
     * True while the session is wanted (not cancelled or closed).
     */
    boolean isActive();
}
