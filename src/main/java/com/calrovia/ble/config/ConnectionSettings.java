package com.calrovia.ble.config;

/**
 * Process-wide switches of the connection layer.
 */
public class ConnectionSettings {
    private static final ConnectionSettings instance = new ConnectionSettings();

    /**
     * Whether abnormal disconnections are reported to the exception listener.
     */
    private boolean enabled = true;

    private ConnectionSettings() {
    }

    public static ConnectionSettings getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
