package com.calrovia.ble.bean;

import java.util.List;

/**
 * Heart rates a band measured every five minutes, the first at the given UTC (seconds). A slot
 * without a measurement holds 0.
 */
public class PedometerHeartRateData {
    private final String macAddress;
    private final long utc;
    private final List<Integer> heartRates;

    public PedometerHeartRateData(String macAddress, long utc, List<Integer> heartRates) {
        this.macAddress = macAddress;
        this.utc = utc;
        this.heartRates = heartRates;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getUtc() {
        return utc;
    }

    public List<Integer> getHeartRates() {
        return heartRates;
    }

    @Override
    public String toString() {
        return "PedometerHeartRateData{mac=" + macAddress + ", utc=" + utc + ", heartRates=" + heartRates + "}";
    }
}
