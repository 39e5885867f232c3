// Stand-in for the NeuroSky ECG algorithm SDK (com.neurosky.AlgoSdk.NskAlgoSdk, a vendor AAR with a
// native library that no registry serves). Only the members GSH702Device calls. It works on the
// samples it is given on data stream 6 (ECG): each sample comes back filtered on index 9 (smooth);
// R peaks are found with a slope-energy detector, and each beat gives its R-R interval in ms
// (index 4) and the heart rate from the last intervals (index 1). The overall quality is the
// regularity of the recent beats. Profiles and baselines are kept in memory.
package com.neurosky.AlgoSdk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NskAlgoSdk {

    public interface OnSignalQualityListener {
        void onSignalQuality(int level);

        void onOverallSignalQuality(int level);
    }

    public interface OnStateChangeListener {
        void onStateChange(int state, int reason);
    }

    public interface OnECGAlgoIndexListener {
        void onECGAlgoIndex(int index, int value);
    }

    // Data streams, index numbers and states as the callers use them.
    private static final int DATA_TYPE_ECG = 6;
    private static final int DATA_TYPE_PQ = 7;
    private static final int INDEX_HEART_RATE = 1;
    private static final int INDEX_R2R = 4;
    private static final int INDEX_SMOOTH = 9;
    private static final int STATE_RUNNING = 1024;
    private static final int STATE_STOPPED = 2048;
    private static final int REASON_BY_USER = 1;

    /** The latest instance holds the listeners. */
    private static NskAlgoSdk current;
    private static boolean inited = false;
    private static boolean running = false;
    private static int sampleRate = 512;
    private static final List<NskAlgoProfile> profiles = new ArrayList<>();
    private static final Map<String, byte[]> baselines = new HashMap<>();
    private static int nextUserId = 1;
    private static int activeUserId = 0;
    private static Detector detector;

    private OnSignalQualityListener onSignalQualityListener;
    private OnStateChangeListener onStateChangeListener;
    private OnECGAlgoIndexListener onECGAlgoIndexListener;

    public NskAlgoSdk() {
        synchronized (NskAlgoSdk.class) {
            current = this;
        }
    }

    public void setOnSignalQualityListener(OnSignalQualityListener listener) {
        onSignalQualityListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }

    public void setOnECGAlgoIndexListener(OnECGAlgoIndexListener listener) {
        onECGAlgoIndexListener = listener;
    }

    /**
     * Sample rate of a data stream: code n means 64 << n Hz (3 = 512 Hz). Only the ECG stream
     * takes a rate.
     */
    public boolean setBaudRate(int dataType, int rateCode) {
        if (dataType != DATA_TYPE_ECG || rateCode < 1 || rateCode > 4) return false;
        synchronized (NskAlgoSdk.class) {
            sampleRate = 64 << rateCode;
        }
        return true;
    }

    /** Returns 0 on success; a missing licence is refused. */
    public static synchronized int NskAlgoInit(int algoTypes, String dataPath, String license) {
        if (license == null || license.isEmpty() || algoTypes == 0) return -1;
        inited = true;
        running = false;
        detector = null;
        return 0;
    }

    public static synchronized int NskAlgoUninit() {
        inited = false;
        running = false;
        detector = null;
        return 0;
    }

    public static synchronized int NskAlgoStart(boolean baseline) {
        if (!inited) return -1;
        running = true;
        detector = new Detector(sampleRate);
        notifyState(STATE_RUNNING);
        return 0;
    }

    public static synchronized int NskAlgoStop() {
        if (!running) return -1;
        running = false;
        detector = null;
        notifyState(STATE_STOPPED);
        return 0;
    }

    public static synchronized NskAlgoProfile[] NskAlgoProfiles() {
        NskAlgoProfile[] result = new NskAlgoProfile[profiles.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = profiles.get(i).copy();
        }
        return result;
    }

    /** Stores a new profile (userId 0 gets the next id) or replaces the one with its userId. */
    public static synchronized boolean NskAlgoProfileUpdate(NskAlgoProfile profile) {
        if (profile == null || profile.name == null) return false;
        if (profile.userId == 0) {
            profile.userId = nextUserId++;
            profiles.add(profile.copy());
            return true;
        }
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).userId == profile.userId) {
                profiles.set(i, profile.copy());
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean NskAlgoProfileDelete(int userId) {
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).userId == userId) {
                profiles.remove(i);
                baselines.keySet().removeIf(key -> key.startsWith(userId + ":"));
                if (activeUserId == userId) activeUserId = 0;
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean NskAlgoProfileActive(int userId) {
        for (NskAlgoProfile p : profiles) {
            if (p.userId == userId) {
                activeUserId = userId;
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean NskAlgoProfileSetBaseline(int userId, int algoType, byte[] baseline) {
        if (baseline == null) return false;
        for (NskAlgoProfile p : profiles) {
            if (p.userId == userId) {
                baselines.put(userId + ":" + algoType, baseline.clone());
                return true;
            }
        }
        return false;
    }

    /** The stored baseline of the profile, or null. */
    public static synchronized byte[] NskAlgoProfileGetBaseline(int userId, int algoType) {
        byte[] baseline = baselines.get(userId + ":" + algoType);
        return baseline == null ? null : baseline.clone();
    }

    /**
     * Feeds samples. Stream 6 carries ECG samples; stream 7 carries the contact value, passed on
     * as the signal quality.
     */
    public static synchronized int NskAlgoDataStream(int dataType, short[] data, int length) {
        if (!running || detector == null || data == null) return -1;
        int n = Math.min(length, data.length);
        if (dataType == DATA_TYPE_ECG) {
            for (int i = 0; i < n; i++) {
                detector.add(data[i]);
            }
        } else if (dataType == DATA_TYPE_PQ) {
            NskAlgoSdk sdk = current;
            if (n > 0 && sdk != null && sdk.onSignalQualityListener != null) {
                sdk.onSignalQualityListener.onSignalQuality(data[n - 1]);
            }
        } else {
            return -1;
        }
        return 0;
    }

    /** Computes the overall quality (0..100) of the ECG stream and reports it. */
    public static synchronized int NskAlgoQueryOverallQuality(int dataType) {
        if (!running || detector == null || dataType != DATA_TYPE_ECG) return -1;
        int quality = detector.quality();
        NskAlgoSdk sdk = current;
        if (sdk != null && sdk.onSignalQualityListener != null) {
            sdk.onSignalQualityListener.onOverallSignalQuality(quality);
        }
        return quality;
    }

    private static void notifyState(int state) {
        NskAlgoSdk sdk = current;
        if (sdk != null && sdk.onStateChangeListener != null) {
            sdk.onStateChangeListener.onStateChange(state, REASON_BY_USER);
        }
    }

    private static void sendIndex(int index, int value) {
        NskAlgoSdk sdk = current;
        if (sdk != null && sdk.onECGAlgoIndexListener != null) {
            sdk.onECGAlgoIndexListener.onECGAlgoIndex(index, value);
        }
    }

    /**
     * Smoothing: a short moving average (about 16 ms) minus a slow baseline (0.6 s time
     * constant). Beats: the squared slope of the smooth signal over about 20 ms, averaged over
     * 150 ms; a region above 30 % of the learned peak level (learned over the first 2 s, then
     * updated per beat) is one QRS, and its R peak is the largest |smooth| in it.
     */
    private static final class Detector {
        private final int fs;
        private long n = 0;

        private final int[] lpBuf;
        private long lpSum = 0;
        private double baseline = 0;
        private boolean baselineSet = false;
        private final double baselineAlpha;

        private final int[] sBuf;
        private final int slopeLag;
        private final double[] sqBuf;
        private double sqSum = 0;

        private final long learnEnd;
        private final long refractory;
        private final long lookBack;
        private double signalLevel = 0;
        private boolean inRegion = false;
        private long regionStart = 0;
        private double regionMax = 0;
        private long lastBeat = -1;
        private long lastDecay = 0;
        private final ArrayDeque<Integer> recentRR = new ArrayDeque<>();

        Detector(int fs) {
            this.fs = fs;
            lpBuf = new int[Math.max(1, fs / 64)];
            baselineAlpha = 1.0 / (0.6 * fs);
            sBuf = new int[Math.max(8, fs / 2)];
            slopeLag = Math.max(1, fs / 50);
            sqBuf = new double[Math.max(1, (int) (0.15 * fs))];
            learnEnd = 2L * fs;
            refractory = fs / 4;
            lookBack = fs / 10;
        }

        void add(int x) {
            int lpIdx = (int) (n % lpBuf.length);
            lpSum += x - lpBuf[lpIdx];
            lpBuf[lpIdx] = x;
            double lp = (double) lpSum / Math.min(n + 1, lpBuf.length);
            if (!baselineSet) {
                baseline = lp;
                baselineSet = true;
            } else {
                baseline += (lp - baseline) * baselineAlpha;
            }
            int smooth = (int) Math.round(lp - baseline);
            sBuf[(int) (n % sBuf.length)] = smooth;
            sendIndex(INDEX_SMOOTH, smooth);

            double slope = n >= slopeLag ? smooth - sBuf[(int) ((n - slopeLag) % sBuf.length)] : 0;
            int sqIdx = (int) (n % sqBuf.length);
            sqSum += slope * slope - sqBuf[sqIdx];
            sqBuf[sqIdx] = slope * slope;
            double mwi = Math.max(0, sqSum / sqBuf.length);

            if (n < learnEnd) {
                signalLevel = Math.max(signalLevel, mwi);
                lastDecay = n;
            } else {
                detect(mwi);
            }
            n++;
        }

        private void detect(double mwi) {
            double threshold = 0.3 * signalLevel;
            if (!inRegion) {
                if (mwi > threshold && threshold > 0 && (lastBeat < 0 || n - lastBeat > refractory)) {
                    inRegion = true;
                    regionStart = n;
                    regionMax = mwi;
                }
            } else {
                regionMax = Math.max(regionMax, mwi);
                if (mwi < threshold || n - regionStart >= sBuf.length - lookBack - 1) {
                    inRegion = false;
                    signalLevel = 0.875 * signalLevel + 0.125 * regionMax;
                    beat(peakIn(regionStart - lookBack, n));
                }
            }
            // Without beats for 3 s the learned level halves, so a weaker signal is found again.
            long since = lastBeat < 0 ? n - lastDecay : n - Math.max(lastBeat, lastDecay);
            if (!inRegion && since > 3L * fs) {
                signalLevel *= 0.5;
                lastDecay = n;
            }
        }

        private long peakIn(long from, long to) {
            long start = Math.max(Math.max(0, from), n - sBuf.length + 1);
            long best = to;
            int bestAbs = -1;
            for (long i = start; i <= to; i++) {
                int v = Math.abs(sBuf[(int) (i % sBuf.length)]);
                if (v > bestAbs) {
                    bestAbs = v;
                    best = i;
                }
            }
            return best;
        }

        private void beat(long peak) {
            if (lastBeat >= 0 && peak - lastBeat < refractory) return;
            long previous = lastBeat;
            lastBeat = peak;
            if (previous < 0) return;
            int rr = (int) Math.round((peak - previous) * 1000.0 / fs);
            // Intervals outside 24..240 beats per minute restart the count from this beat.
            if (rr > 2500) {
                recentRR.clear();
                return;
            }
            recentRR.addLast(rr);
            while (recentRR.size() > 8) recentRR.removeFirst();
            int sum = 0;
            int count = 0;
            Integer[] last = recentRR.toArray(new Integer[0]);
            for (int i = last.length - 1; i >= 0 && count < 4; i--, count++) {
                sum += last[i];
            }
            int heartRate = (int) Math.round(60000.0 * count / sum);
            sendIndex(INDEX_HEART_RATE, heartRate);
            sendIndex(INDEX_R2R, rr);
        }

        /** 100 for perfectly regular recent beats, less as the R-R spread grows, 0 without beats. */
        int quality() {
            if (lastBeat < 0 || n - lastBeat > 3L * fs || recentRR.isEmpty()) return 0;
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            long sum = 0;
            for (int rr : recentRR) {
                min = Math.min(min, rr);
                max = Math.max(max, rr);
                sum += rr;
            }
            double mean = (double) sum / recentRR.size();
            double spread = (max - min) / mean;
            return (int) Math.round(100 * Math.max(0, 1 - spread));
        }
    }
}
