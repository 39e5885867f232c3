package com.meldarix.api;

/**
 * One oximeter value pair: oxygen saturation in % (127 = no value yet) and pulse rate per minute
 * (255 = no value yet).
 */
public class SPO2Data {
    private final int spo2;
    private final int pulseRate;

    public SPO2Data(int spo2, int pulseRate) {
        this.spo2 = spo2;
        this.pulseRate = pulseRate;
    }

    public int getSpo2() {
        return spo2;
    }

    public int getPulseRate() {
        return pulseRate;
    }
}
