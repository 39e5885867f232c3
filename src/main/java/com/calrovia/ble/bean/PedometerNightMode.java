package com.calrovia.ble.bean;

/**
 * The band's night mode window, start and end as "HH:mm".
 */
public class PedometerNightMode {
    private final String startTime;
    private final String endTime;

    public PedometerNightMode(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
