// Stand-in for the sleep-analysis native library's sleep stages (com.calrovia.lssleepanalyze_ndk).
package com.calrovia.lssleepanalyze_ndk;

public enum LSSleepStatus {
    UNKNOWN,
    AWAKE,
    LIGHT,
    DEEP
}
