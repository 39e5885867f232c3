package com.calrovia.ble.connection;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.connection.record.ConnectionRecord;
import com.calrovia.ble.core.connection.record.ExceptionType;

/**
 * Passes a tracker's finding on to the manager, which queues it for the exception listener.
 */
class ConnectionCallback implements ConnectionListener {

    private final ConnectionExceptionManager manager;

    ConnectionCallback(ConnectionExceptionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionException(ExceptionType type, ConnectionRecord record, LsDeviceInfo deviceInfo) {
        manager.notifyException(type, deviceInfo);
    }
}
