// Stand-in for the sleep-analysis native library's result (com.calrovia.lssleepanalyze_ndk).
package com.calrovia.lssleepanalyze_ndk;

import java.util.ArrayList;

/**
 * One sleep period: when it began and ended (UTC seconds), minutes per stage, the number of waking
 * spells, and the stage segments in order.
 */
public class LSSleepAnalyzeResult {
    public long sleepTimeUTC;
    public long getupTimeUTC;
    public int awakeCount;
    public int awakeSleepTime;
    public int lightSleepTime;
    public int deepSleepTime;
    public ArrayList<LSSleepStatusData> sleepStatus = new ArrayList<>();
}
