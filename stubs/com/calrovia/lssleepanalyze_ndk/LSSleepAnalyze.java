// Stand-in for the sleep-analysis native library (libLSSleepAnalyze, com.calrovia.lssleepanalyze_ndk):
// a plain actigraphy analysis in Java over the band's raw activity samples.
package com.calrovia.lssleepanalyze_ndk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds sleep periods in a band's raw activity: one byte per sample as two hex digits, "FF" where
 * the band recorded nothing. Each sample's activity is smoothed with its neighbours (V1 one on each
 * side, V3 two) and staged: awake from 40 up, deep below 8, light between. A period begins with
 * 15 minutes without waking and ends before 30 minutes awake (or where the data ends). Periods
 * shorter than 30 minutes are dropped; so are daytime ones (09:00-18:00 local) shorter than three
 * hours unless naps are enabled, which also lowers the minimum to 20 minutes. Without the multi
 * option only the longest period is returned. The data carries no heart rate, so enableHR changes
 * nothing.
 */
public class LSSleepAnalyze {
    private static final int NO_DATA = 255;
    private static final int AWAKE_LEVEL = 40;
    private static final int DEEP_LEVEL = 8;

    public static ArrayList<LSSleepAnalyzeResult> dataAnalysis(String hexData, long headUtc, int intervalSec,
                                                               int gmtOffsetSec, LSSleepAnalyzeVersion version) {
        return dataAnalysis(hexData, headUtc, intervalSec, gmtOffsetSec, new LSSleepAnalyzeConfig(), version);
    }

    public static ArrayList<LSSleepAnalyzeResult> dataAnalysis(String hexData, long headUtc, int intervalSec, int gmtOffsetSec,
                                                               LSSleepAnalyzeConfig config, LSSleepAnalyzeVersion version) {
        ArrayList<LSSleepAnalyzeResult> results = new ArrayList<>();
        if (hexData == null || intervalSec <= 0) {
            return results;
        }
        int n = hexData.length() / 2;
        int[] activity = new int[n];
        for (int i = 0; i < n; i++) {
            try {
                activity[i] = Integer.parseInt(hexData.substring(2 * i, 2 * i + 2), 16);
            } catch (NumberFormatException e) {
                activity[i] = NO_DATA;
            }
        }
        LSSleepStatus[] stages = stage(activity, version == LSSleepAnalyzeVersion.LSSleepAnalyzeVersion_V3 ? 2 : 1);

        int onsetSlots = (int) Math.ceil(15 * 60.0 / intervalSec);
        int wakeSlots = (int) Math.ceil(30 * 60.0 / intervalSec);
        int minMinutes = config.enableNap ? 20 : 30;

        List<int[]> periods = new ArrayList<>();
        int i = 0;
        while (i < n) {
            if (!isAsleepFor(stages, i, onsetSlots)) {
                i++;
                continue;
            }
            int start = i;
            int lastAsleep = i;
            int j = i;
            while (j < n) {
                if (stages[j] != LSSleepStatus.AWAKE) {
                    lastAsleep = j;
                } else if (j - lastAsleep >= wakeSlots) {
                    break;
                }
                j++;
            }
            int minutes = (lastAsleep - start + 1) * intervalSec / 60;
            long startUtc = headUtc + (long) start * intervalSec;
            if (minutes >= minMinutes && (config.enableNap || minutes >= 180 || !isDaytime(startUtc, gmtOffsetSec))) {
                periods.add(new int[]{start, lastAsleep});
            }
            i = lastAsleep + 1;
        }

        if (!config.enableMulti && periods.size() > 1) {
            int[] longest = Collections.max(periods, (a, b) -> Integer.compare(a[1] - a[0], b[1] - b[0]));
            periods.clear();
            periods.add(longest);
        }

        for (int[] period : periods) {
            results.add(toResult(stages, period[0], period[1], headUtc, intervalSec));
        }
        return results;
    }

    private static LSSleepStatus[] stage(int[] activity, int radius) {
        LSSleepStatus[] stages = new LSSleepStatus[activity.length];
        for (int i = 0; i < activity.length; i++) {
            if (activity[i] == NO_DATA) {
                stages[i] = LSSleepStatus.AWAKE;
                continue;
            }
            double sum = 0;
            double weights = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = i + k;
                if (p < 0 || p >= activity.length || activity[p] == NO_DATA) {
                    continue;
                }
                double w = 1 << (radius - Math.abs(k));
                sum += w * activity[p];
                weights += w;
            }
            double level = sum / weights;
            if (level >= AWAKE_LEVEL) {
                stages[i] = LSSleepStatus.AWAKE;
            } else if (level < DEEP_LEVEL) {
                stages[i] = LSSleepStatus.DEEP;
            } else {
                stages[i] = LSSleepStatus.LIGHT;
            }
        }
        return stages;
    }

    private static boolean isAsleepFor(LSSleepStatus[] stages, int from, int slots) {
        if (from + slots > stages.length) {
            return false;
        }
        for (int k = from; k < from + slots; k++) {
            if (stages[k] == LSSleepStatus.AWAKE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDaytime(long utc, int gmtOffsetSec) {
        long secondOfDay = Math.floorMod(utc + gmtOffsetSec, 24 * 3600L);
        return secondOfDay >= 9 * 3600L && secondOfDay < 18 * 3600L;
    }

    private static LSSleepAnalyzeResult toResult(LSSleepStatus[] stages, int start, int end, long headUtc, int intervalSec) {
        LSSleepAnalyzeResult result = new LSSleepAnalyzeResult();
        result.sleepTimeUTC = headUtc + (long) start * intervalSec;
        result.getupTimeUTC = headUtc + (long) (end + 1) * intervalSec;
        int k = start;
        while (k <= end) {
            int runEnd = k;
            while (runEnd + 1 <= end && stages[runEnd + 1] == stages[k]) {
                runEnd++;
            }
            LSSleepStatusData segment = new LSSleepStatusData();
            segment.status = stages[k];
            segment.startTime = headUtc + (long) k * intervalSec;
            segment.endTime = headUtc + (long) (runEnd + 1) * intervalSec;
            segment.duration = (runEnd - k + 1) * intervalSec / 60;
            result.sleepStatus.add(segment);
            if (segment.status == LSSleepStatus.AWAKE) {
                result.awakeCount++;
                result.awakeSleepTime += segment.duration;
            } else if (segment.status == LSSleepStatus.LIGHT) {
                result.lightSleepTime += segment.duration;
            } else {
                result.deepSleepTime += segment.duration;
            }
            k = runEnd + 1;
        }
        return result;
    }
}
