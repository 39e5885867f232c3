package com.calrovia.ble.connection;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.connection.record.ConnectionRecord;
import com.calrovia.ble.core.connection.record.ExceptionType;

/**
 * What a ConnectionTracker tells when its analysis finds a connection exception.
 */
interface ConnectionListener {

    void onConnectionException(ExceptionType type, ConnectionRecord record, LsDeviceInfo deviceInfo);
}
