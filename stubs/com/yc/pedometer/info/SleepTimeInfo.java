// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.info;

/**
 * A night's sleep: fell asleep and got up, each as minutes from midnight.
 */
public class SleepTimeInfo {
    private final int beginTime;
    private final int endTime;

    public SleepTimeInfo(int beginTime, int endTime) {
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public int getEndTime() {
        return endTime;
    }
}
