package com.calrovia.ble.core.connection.record;

/**
 * How one connection attempt ended: kept up a long time (CONNECTION_SUCCESS), dropped within ten
 * minutes (SHORT_DISCONNECT) or a minute (INSTANT_DISCONNECT), never came up (CONNECT_FAILURE), or
 * the GATT layer failed (CONNECTION_ERROR). UNKNOWN while it lasts.
 */
public enum ConnectionState {
    UNKNOWN,
    CONNECTION_SUCCESS,
    SHORT_DISCONNECT,
    INSTANT_DISCONNECT,
    CONNECT_FAILURE,
    CONNECTION_ERROR
}
