// Stand-in for the sleep-analysis native library's options (com.calrovia.lssleepanalyze_ndk).
package com.calrovia.lssleepanalyze_ndk;

public class LSSleepAnalyzeConfig {
    boolean enableHR;
    boolean enableMulti;
    boolean enableNap;

    /** Whether heart rate may refine the stages (the activity data here carries none). */
    public void setEnableHR(boolean enableHR) {
        this.enableHR = enableHR;
    }

    /** Whether every sleep period of the data is reported, not only the longest. */
    public void setEnableMulti(boolean enableMulti) {
        this.enableMulti = enableMulti;
    }

    /** Whether short daytime sleeps count. */
    public void setEnableNap(boolean enableNap) {
        this.enableNap = enableNap;
    }
}
