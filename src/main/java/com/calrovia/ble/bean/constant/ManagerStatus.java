package com.calrovia.ble.bean.constant;

/**
 * What LsBleManager is busy with.
 */
public enum ManagerStatus {
    FREE,
    SCANNING,
    PAIRING,
    DATA_RECEIVING
}
