package com.meldarix.ecgbox.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;

/**
 * Utility class for ECG (Electrocardiogram) R-to-R interval analysis and
 * measurement. This class handles R-to-R interval collection, processing, and
 * stability assessment for ECG measurements, including preparation phase and
 * measurement phase analysis.
 */
public class ECGIndexR2RUtility {
    private static final String TAG = ECGIndexR2RUtility.class.getSimpleName();

    /**
     * The preparation phase ends once the summed intervals reach 4000 ms. For example, five beats
     * of 850 ms sum to 4250 and end it on the fifth beat.
     */
    private static final int ECG_INDEX_PREPARE_R2R = 4000;
    /**
     * The stability phase keeps reporting the live spread until its own summed intervals reach
     * 5000 ms. Only then is the spread compared with the threshold.
     */
    private static final int ECG_INDEX_STABILITY_R2R = 5000;
    /**
     * 150 * 1000 = 150000 ms of summed R-to-R intervals. Once totalRRMS reaches this,
     * isInMeasuring() turns false and later intervals are ignored.
     */
    public static final int GOAL_RR_MS = 150*1000;
    public static final int ECG_INDEX_RR_SPREAD_STANDARD = 35;
    public static final int ECG_INDEX_RR_SPREAD_STANDARD_WANG = 35;

    private int rrSpreadThreshold = 0;
    protected DatabaseHelper dbHelper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final int status_prepare = 0;
    private static final int status_stability = 1;
    private static final int status_measuring = 2;
    private int totalRRMS = 0;
    private final List<Integer> r2rList = new ArrayList<>();
    /**
     * -1 marks "no interval seen yet". The update methods replace it with the first value.
     */
    private int maxRRInterval = -1;
    private int minRRInterval = -1;
    private int tempR2RTotal = 0;
    private int tempR2RCount = 0;
    private int index_measure_status = status_prepare;
    private boolean isMeasureFinish = false;
    private Timer dataUpdateTimer;

    private final OnR2RStatusCallback callback;

    /**
     * Interface for R-to-R status change callbacks. Provides callbacks for various
     * stages of ECG measurement.
     */
    public interface OnR2RStatusCallback {
        /**
         * Called when the preparation phase is finished
         */
        void onPrepareFinish();

        /**
         * Called when the stability check is finished
         *
         * @param isStable Whether the R-to-R intervals are stable
         */
        void onStabilityResult(boolean isStable);

        /**
         * Called when the measurement phase is finished
         */
        void onMeasureFinish();

        /**
         * Called when a new RR spread value is received
         *
         * @param progress The calculated RR spread percentage
         */
        void onReceiveRRSpread(float progress);

        /**
         * Called when the measuring percentage is updated
         *
         * @param progress The measuring progress percentage
         */
        void onReceiveMeasuringLeftPercent(float progress);

        /**
         * Called when the measurement status changes
         *
         * @param status The new measurement status
         */
        void onStatusChange(int status);
    }

    /**
     * Creates a new R-to-R utility instance
     *
     * @param callback The callback to be notified of R2R status changes
     */
    public ECGIndexR2RUtility(OnR2RStatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Clears all stored R-to-R interval data and resets the measurement state
     */
    public void clear() {
        totalRRMS = 0;
        r2rList.clear();
        maxRRInterval = -1;
        minRRInterval = -1;
        tempR2RTotal = 0;
        tempR2RCount = 0;
        index_measure_status = status_prepare;
        isMeasureFinish = false;
        if (dataUpdateTimer != null) {
            dataUpdateTimer.cancel();
            dataUpdateTimer = null;
        }
    }

    /**
     * Notifies the callback of a status change caused by cancelling the measurement
     *
     * @param mainMsg The main message code for the cancellation
     */
    public void cancelMeasuring(final int mainMsg) {
        // Posted to the main looper, so the callback runs on the UI thread whichever thread calls
        // this.
        mainHandler.post(() -> callback.onStatusChange(mainMsg));
    }

    /**
     * Records a new R-to-R interval and updates calculations This method handles
     * the three phases of ECG index measurement: 1.
     * Preparation phase - Collects initial R-to-R intervals 2. Stability phase -
     * Checks if R-to-R intervals are stable 3. Measuring phase - Collects actual
     * measurement data
     *
     * @param nowRRInterval     The current R-to-R interval value in milliseconds
     * @param rrSpreadThreshold The threshold percentage for RR spread
     */
    public void recordR2R(int nowRRInterval, int rrSpreadThreshold) {
        if (index_measure_status == status_prepare) {
            tempR2RTotal += nowRRInterval;
            if (tempR2RTotal >= ECG_INDEX_PREPARE_R2R) {
                // This is reset so the stability phase sums only its own intervals. tempR2RCount
                // is not touched here; it is zero from the start or from clear().
                tempR2RTotal = 0;
                index_measure_status = status_stability;
                mainHandler.post(callback::onPrepareFinish);
            }
        } else if (index_measure_status == status_stability) {
            updateMaxRRInterval(nowRRInterval);
            updateMinRRInterval(nowRRInterval);
            tempR2RTotal += nowRRInterval;
            tempR2RCount += 1;
            // The average uses integer division and is truncated before the float division. For
            // example, max 900, min 800, total 2550 over 3 beats gives an average of 850 and a
            // spread of 100 / 850 * 100, about 11.76%. tempR2RCount is at least 1 here. A zero
            // average gives Infinity or NaN, not an exception, because the division is done in
            // float.
            float rrSpread = (float) (maxRRInterval - minRRInterval) / (tempR2RTotal / tempR2RCount) * 100;
            if (tempR2RTotal < ECG_INDEX_STABILITY_R2R) {
                mainHandler.post(() -> callback.onReceiveRRSpread(rrSpread));
            } else {
                // The verdict is taken on the interval that pushes the stability total to 5000 ms
                // or more.
                if (rrSpread > rrSpreadThreshold) {
                    mainHandler.post(() -> callback.onStabilityResult(false));
                } else {
                    // The status changes at once, but the posted callbacks run later on the main
                    // thread.
                    index_measure_status = status_measuring;
                    mainHandler.post(() -> {
                        // r2rList is still empty here, so the first report is a spread of 0 and a
                        // percentage of 0.
                        callback.onReceiveRRSpread(getMeasureRRSpread());
                        callback.onReceiveMeasuringLeftPercent(getMeasureLeftPercent());
                        callback.onStabilityResult(true);
                    });
                    // The extremes are cleared so the measuring-phase spread covers only measuring
                    // intervals. The interval that ended the stability phase is not added to
                    // r2rList.
                    maxRRInterval = -1;
                    minRRInterval = -1;
                    // The first tick comes after 1 s and then one tick per second, on the Timer's
                    // own thread. It keeps firing until clear() cancels it, even after the
                    // measurement finishes.
                    dataUpdateTimer = new Timer();
                    dataUpdateTimer.schedule(new DataUpdateTimerTask(), 1000, 1000);
                }
            }
        } else if (index_measure_status == status_measuring) {
            // The goal is detected on the first interval after totalRRMS reaches it. That interval
            // is dropped, and isMeasureFinish keeps onMeasureFinish to a single post.
            if (!isInMeasuring()) {
                if (!isMeasureFinish) {
                    isMeasureFinish = true;
                    mainHandler.post(callback::onMeasureFinish);
                }
                return;
            }
            updateMaxRRInterval(nowRRInterval);
            updateMinRRInterval(nowRRInterval);
            r2rList.add(nowRRInterval);
            totalRRMS += nowRRInterval;
            float rrSpread = getMeasureRRSpread();
            String debugMsg = "realtime rrSpread: " + String.format("%3.2f", rrSpread)
                    + "%, maxRRInterval: " + maxRRInterval + ", minRRInterval: "
                    + minRRInterval + ", nowRRInterval: " + nowRRInterval
                    + ", totalRRMS: " + totalRRMS + ", count: " + r2rList.size();
            Log.d(TAG, debugMsg);
        }
    }

    /**
     * Updates the maximum R-to-R interval value
     *
     * @param newR2R The new R-to-R interval to consider
     */
    private void updateMaxRRInterval(int newR2R) {
        if (maxRRInterval == -1 || maxRRInterval < newR2R) {
            maxRRInterval = newR2R;
        }
    }

    /**
     * Updates the minimum R-to-R interval value
     *
     * @param newR2R The new R-to-R interval to consider
     */
    private void updateMinRRInterval(int newR2R) {
        if (minRRInterval == -1 || minRRInterval > newR2R) {
            minRRInterval = newR2R;
        }
    }

    /**
     * Calculates the R-to-R spread percentage during measurement This is used to
     * assess the stability of the ECG signal
     *
     * @return The RR spread as a percentage of the average interval
     */
    private float getMeasureRRSpread() {
        int totalCount = r2rList.size();
        if (totalCount == 0)
            return 0.0f;
        // The integer division truncates the average. For example, 2551 ms over 3 beats gives
        // 850.0. A zero average returns 0 to avoid dividing by zero.
        float tempAverage = (float) (totalRRMS / totalCount);
        if (tempAverage == 0)
            return 0.0f;
        return (float) (maxRRInterval - minRRInterval) / tempAverage * 100;
    }

    /**
     * Calculates the measurement completion percentage
     *
     * @return The percentage of measurement completed (0-100)
     */
    private float getMeasureLeftPercent() {
        // This is the share of the goal already collected, capped at 100. For example, 75000 ms
        // gives 50%.
        float left = (float) totalRRMS / (float) GOAL_RR_MS * 100;
        if (left > 100) left = 100;
        return left;
    }

    /**
     * Gets the array of R-to-R intervals collected during measurement
     *
     * @return String representation of the R-to-R intervals array
     */
    public String getR2RArray() {
        // This strips the list brackets and spaces. For example, [812, 830] becomes "812,830".
        return r2rList.toString()
                .replace("[", "")
                .replace("]", "")
                .replace(" ", "");
    }

    /**
     * Checks if the measurement is currently in progress
     *
     * @return true if measurement is in progress, false otherwise
     */
    public boolean isInMeasuring() {
        return index_measure_status == status_measuring && totalRRMS < GOAL_RR_MS;
    }

    /**
     * Checks if the measurement is in the stability-check phase
     *
     * @return true if measurement is in the stability-check phase, false otherwise
     */
    public boolean isInPreparing() {
        // This is true only in the stability-check phase, not in the initial preparation phase.
        return index_measure_status == status_stability;
    }

    /**
     * Timer task for updating measurement data periodically
     */
    private class DataUpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            // The tick runs on the Timer thread, so the reads and callbacks are moved to the main
            // thread.
            mainHandler.post(() -> {
                callback.onReceiveRRSpread(getMeasureRRSpread());
                callback.onReceiveMeasuringLeftPercent(getMeasureLeftPercent());
            });
        }
    }
}
