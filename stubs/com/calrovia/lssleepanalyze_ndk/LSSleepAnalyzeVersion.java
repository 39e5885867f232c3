// Stand-in for the sleep-analysis native library's algorithm version (com.calrovia.lssleepanalyze_ndk).
package com.calrovia.lssleepanalyze_ndk;

public enum LSSleepAnalyzeVersion {
    LSSleepAnalyzeVersion_V1,
    LSSleepAnalyzeVersion_V3
}
