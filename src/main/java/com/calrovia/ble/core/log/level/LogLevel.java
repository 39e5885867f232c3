/*
 * Names two kinds of log entry: warning message and program exception.
 */
package com.calrovia.ble.core.log.level;

public enum LogLevel {
    Warning_Message,
    Program_Exception
}
