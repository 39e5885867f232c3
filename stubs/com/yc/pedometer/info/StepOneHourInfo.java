// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.info;

/**
 * Steps of one hour; time is the minute of the day at the hour's end (60 for 00:00-01:00).
 */
public class StepOneHourInfo {
    private final int time;
    private final int step;

    public StepOneHourInfo(int time, int step) {
        this.time = time;
        this.step = step;
    }

    public int getTime() {
        return time;
    }

    public int getStep() {
        return step;
    }
}
