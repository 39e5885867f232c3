package com.meldarix.api;

/**
 * One thermometer reading in the unit the thermometer flagged. count is the thermometer's reading
 * counter (a repeat of the same reading keeps it), location its measuring-place code (2 body,
 * 3 and 9 ear, as in the Health Thermometer temperature types).
 */
public class TemperatureData {
    private final boolean isCelsius;
    private final double temperature;
    private final int count;
    private final int location;

    public TemperatureData(boolean isCelsius, double temperature, int count, int location) {
        this.isCelsius = isCelsius;
        this.temperature = temperature;
        this.count = count;
        this.location = location;
    }

    public boolean getIsCelsius() {
        return isCelsius;
    }

    public double getTemperature() {
        return temperature;
    }

    public int getCount() {
        return count;
    }

    public int getLocation() {
        return location;
    }
}
