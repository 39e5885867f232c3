package com.calrovia.ble.bean.constant;

/**
 * Kinds of upload packet a band sends. The command is the first byte of the packet on the
 * notify characteristic (see MonitoredProtocolHandler).
 */
public enum PacketProfile {
    PEDOMETER_DEVIE_INFO(0x01),
    DAILY_MEASUREMENT_DATA(0x10),
    PER_HOUR_MEASUREMENT_DATA(0x11),
    HEART_RATE_DATA(0x12),
    SLEEP_DATA(0x13);

    private final int command;

    PacketProfile(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    public static PacketProfile fromCommand(int command) {
        for (PacketProfile profile : values()) {
            if (profile.command == command) {
                return profile;
            }
        }
        return null;
    }
}
