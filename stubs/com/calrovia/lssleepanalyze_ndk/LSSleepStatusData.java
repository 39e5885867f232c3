// Stand-in for the sleep-analysis native library's stage segment (com.calrovia.lssleepanalyze_ndk).
package com.calrovia.lssleepanalyze_ndk;

/**
 * One stretch of a single stage. Times in UTC seconds, duration in minutes.
 */
public class LSSleepStatusData {
    public long startTime;
    public long endTime;
    public int duration;
    public LSSleepStatus status;
}
