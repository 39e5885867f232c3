package com.calrovia.ble.core.log;

import android.util.Log;

import com.calrovia.ble.core.log.level.LogLevel;

/**
 * Base of the classes that report connection trouble: builds log lines and writes them to the
 * Android log under the subclass's name.
 */
public abstract class ExceptionLogger {

    public void printLogMessage(String message) {
        if (message != null) {
            Log.w(getClass().getSimpleName(), message);
        }
    }

    /**
     * "[level] mac method: message", leaving out the parts that are null; with withTime the
     * current time in milliseconds goes first.
     */
    public String getGeneralLogInfo(String macAddress, String message, LogLevel level, String method, boolean withTime) {
        StringBuilder sb = new StringBuilder();
        if (withTime) {
            sb.append(System.currentTimeMillis()).append(' ');
        }
        sb.append('[').append(level).append(']');
        if (macAddress != null) {
            sb.append(' ').append(macAddress);
        }
        if (method != null) {
            sb.append(' ').append(method).append(':');
        }
        sb.append(' ').append(message);
        return sb.toString();
    }

    /**
     * The general line with the name of the thread it was built on.
     */
    public String getAdvancedLogInfo(String macAddress, String message, LogLevel level, String method, boolean withTime) {
        return getGeneralLogInfo(macAddress, message, level, method, withTime) + " (thread " + Thread.currentThread().getName() + ")";
    }
}
