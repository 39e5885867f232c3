package com.calrovia.ble.bean;

import java.util.List;

/**
 * Raw sleep activity a band recorded every five minutes, the first at the given UTC (seconds), one
 * byte (0-255) per slot; the sleep analysis turns it into sleep stages.
 */
public class PedometerSleepData {
    private final String macAddress;
    private final long utc;
    private final List<Integer> sleeps;

    public PedometerSleepData(String macAddress, long utc, List<Integer> sleeps) {
        this.macAddress = macAddress;
        this.utc = utc;
        this.sleeps = sleeps;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getUtc() {
        return utc;
    }

    public List<Integer> getSleeps() {
        return sleeps;
    }

    @Override
    public String toString() {
        return "PedometerSleepData{mac=" + macAddress + ", utc=" + utc + ", sleeps=" + sleeps + "}";
    }
}
