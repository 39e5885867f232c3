package com.calrovia.ble.bean.constant;

/**
 * Which advertisements a search reports: PAIR only bands in pairing mode, NORMAL only bands in
 * ordinary broadcast, ALL both.
 */
public enum BroadcastType {
    ALL,
    NORMAL,
    PAIR
}
