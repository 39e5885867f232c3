/*
 * Singleton facade over GshBLEDeviceManager: setup initializes the manager and registers an
 * internal OnECGDeviceCallback, which forwards each event to whichever of three optional listeners
 * is set. When abnormal-signal detection is enabled, the smooth value of each flag-0 sample is
 * buffered. Once 1400 values are buffered, the spread between the largest and smallest value is
 * checked against two bounds and a code is reported. A 100 ms timer reports code 3 while no flag-4
 * sample has arrived for over 2.1 s. Call setup before scan. stop drops the listeners and clears
 * ready so setup can run again.
 */
package com.meldarix.ecgbox;

import android.content.Context;
import android.util.Log;

import com.meldarix.api.GshBLEDeviceManager;
import com.meldarix.ecg.OnECGDeviceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class ECGBox {
    private static final String TAG = "ECGBox";

    /**
     * Set only at the end of a setup that throws nothing; setup returns at once while it is true,
     * and stop clears it.
     */
    private boolean ready = false;

    /**
     * Smooth values from flag-0 samples; after each check its oldest 256 entries are removed, and
     * resetData clears it.
     */
    private ArrayList<Integer> arrRawDataTester = new ArrayList<>();
    /**
     * A max-min difference below this bound reports code 1, and one above the upper bound reports
     * code 2.
     */
    private int intRawDataLowerBound = 1900;
    private int intRawDataUpperBound = 21000;

    /**
     * Buffer size that triggers a check: after a check, 1400 values drop to 1144, so the next
     * check comes after 256 more flag-0 samples.
     */
    private int intRawDataMaxCount = 1400;
    /**
     * Requested detection state; disconnect leaves it set, so onConnect can restart the timer.
     */
    private boolean isEnable = false;

    /**
     * True while the timer runs; the enable paths start a timer only when it is false.
     */
    private boolean isStartDetectionRR = false;
    /**
     * Time of the last flag-4 sample, or of enabling when no such sample has arrived yet; the
     * timer measures gaps from it.
     */
    private long    getRRTimeMillis;
    /**
     * Last spread computed by checkMaxMinDifferenceInArray; every abnormal report sends it,
     * including the timer's code 3, and it stays 0 until the first check.
     */
    private int     difference;

    public enum DifferenceResult {
        WITHIN_RANGE,
        ABOVE_UPPER_LIMIT,
        BELOW_LOWER_LIMIT,
        NO_SIGNAL
    }

    private Timer timer;

    /**
     * Inner static class to implement singleton pattern.
     */
    private static class SingletonHolder {
        private static final ECGBox instance = new ECGBox();
    }

    /**
     * The holder class initializes on the first call, so the instance is created lazily and only
     * once.
     */
    public static ECGBox getInstance() {
        return ECGBox.SingletonHolder.instance;
    }

    private ECGBox() {
    }

    private onECGBoxReceiveListener mOnECGBoxReceiveListener;

    public void setOnECGBoxReceiveListener(onECGBoxReceiveListener listener) {
        mOnECGBoxReceiveListener = listener;
    }

    /**
     * Abnormal codes sent: 0 within range, 1 below the lower bound, 2 above the upper bound, 3 no
     * flag-4 sample for over 2.1 s.
     */
    public interface onECGBoxReceiveListener {
        void onReceive(ECGBoxData data, int flag);

        void onReceiveAbnormalMeasurement(int flag, int diff);
    }

    private onOverallSignalQualityReceiveListener mOnOverallSignalQualityReceiveListener;

    public void setOnOverallSignalQualityReceiveListener(onOverallSignalQualityReceiveListener listener) {
        mOnOverallSignalQualityReceiveListener = listener;
    }

    public interface onOverallSignalQualityReceiveListener {

        void onReceive(int value);
    }

    private onBleStatusChangeListener mOnBleStatusChangeListener;

    public void setOnBleStatusChangeListener(onBleStatusChangeListener listener) {
        mOnBleStatusChangeListener = listener;
    }

    public interface onBleStatusChangeListener {
        void onConnect(String deviceName, String macAddress);

        void onDisconnect();

        void onVersion(String version);

        void onBattery(int value);
    }

    /**
     * Disabling clears the buffer and stops the timer. Enabling resets the RR clock and starts the
     * timer only when it is not already running, so repeated calls never stack timers. The bounds
     * keep their current values.
     */
    public void enableAbnormalSignalDetection(boolean enable) {
        this.isEnable = enable;
        if(!enable) {
            resetData();
        } else {
            if (!isStartDetectionRR) {
                isStartDetectionRR = true;
                getRRTimeMillis = System.currentTimeMillis();
                startTimer();
            }
        }
    }

    /**
     * Sets the detection state and the allowed range for the max-min difference
     * of the collected smooth values.
     */
    public void enableAbnormalSignalDetection(boolean enable, int lowerBound, int upperBound) {
        // Like the one-argument form, enabling here starts the RR clock and timer once.
        this.isEnable = enable;
        // The bounds are stored even when disabling, so they apply on the next enable.
        this.intRawDataLowerBound = lowerBound;
        this.intRawDataUpperBound = upperBound;
        if(!enable) {
            resetData();
        } else if (!isStartDetectionRR) {
            isStartDetectionRR = true;
            getRRTimeMillis = System.currentTimeMillis();
            startTimer();
        }
    }

    /**
     * isEnable is left as it is, so a later connect can start detection again.
     */
    public void resetData() {
        arrRawDataTester.clear();
        stopTimer();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isBleReady() {
        return iBle.isSupportBluetooth() && iBle.isOpenBluetooth();
    }

    /**
     * Shared manager singleton; every Bluetooth operation in this class goes through it.
     */
    private final GshBLEDeviceManager iBle = GshBLEDeviceManager.getInstance();
    /**
     * Registered with iBle in setup; a listener that is null when an event arrives misses that
     * event.
     */
    private final OnECGDeviceCallback onECGDeviceCallback = new OnECGDeviceCallback() {
        @Override
        public void onConnect(String deviceName, String macAddress) {
            Log.i(TAG, "onECGDeviceCallback onConnect deviceName = " + deviceName + ", macAddress = " + macAddress);
            if (mOnBleStatusChangeListener != null) {
                mOnBleStatusChangeListener.onConnect(deviceName, macAddress);
            }
            // Disconnect stopped the timer but kept isEnable, so detection is re-armed here for
            // the new connection.
            if (isEnable) {
                enableAbnormalSignalDetection(true);
            }
        }

        @Override
        public void onDisconnect() {
            Log.i(TAG, "onECGDeviceCallback onDisconnect");
            if (mOnBleStatusChangeListener != null) {
                mOnBleStatusChangeListener.onDisconnect();
            }
            // Clears the buffer and stops the timer, so values from one connection never mix with
            // the next.
            resetData();
        }

        @Override
        public void onReadFirmwareRevision(int value) {
            Log.i(TAG, "onECGDeviceCallback onReadFirmwareRevision FW ver: " + value);
            if (mOnBleStatusChangeListener != null) {
                mOnBleStatusChangeListener.onVersion(String.valueOf(value));
            }
        }

        @Override
        public void onReadBatteryLevel(int value) {
            Log.i(TAG, "onECGDeviceCallback onReadBatteryLevel Battery: " + value + "%");
            if (mOnBleStatusChangeListener != null) {
                mOnBleStatusChangeListener.onBattery(value);
            }
        }

        @Override
        public void onSignalQuality(int value) {
            if (mOnOverallSignalQualityReceiveListener != null) {
                mOnOverallSignalQualityReceiveListener.onReceive(value);
            }
        }

        @Override
        public void onReceiveECGData(ECGBoxData ecgData, int flag) {
            // Without a receive listener, samples are neither forwarded nor buffered, and no check
            // runs.
            if(mOnECGBoxReceiveListener != null){
                mOnECGBoxReceiveListener.onReceive(ecgData, flag);
                if(isEnable) {
                    if(isStartDetectionRR == true) {
                        // add data
                        if(flag==0) {
                            arrRawDataTester.add(ecgData.getSmooth());
                        }

                        // check RR
                        if(flag==4) {
                            getRRTimeMillis = System.currentTimeMillis();
                        }
                    }

                    if(arrRawDataTester.size() >= intRawDataMaxCount) {
                        // check array status
                        DifferenceResult differenceResult = checkMaxMinDifferenceInArray(
                                arrRawDataTester, intRawDataUpperBound, intRawDataLowerBound);
                        // Example with bounds 1900 and 21000: min 500 and max 25000 give 24500, so
                        // code 2; min 1000 and max 2500 give 1500, so code 1. Both WITHIN_RANGE
                        // and any other result report 0.
                        switch (differenceResult) {
                            case ABOVE_UPPER_LIMIT:
                                mOnECGBoxReceiveListener.onReceiveAbnormalMeasurement(2, difference);
                                break;
                            case BELOW_LOWER_LIMIT:
                                mOnECGBoxReceiveListener.onReceiveAbnormalMeasurement(1, difference);
                                break;
                            default:
                                mOnECGBoxReceiveListener.onReceiveAbnormalMeasurement(0, difference);

                        }

                        // delete array packet
                        if(arrRawDataTester.size() >= 256) {      // max 256 elapsed data to remove
                            // Dropping the oldest values keeps a sliding window. The else branch
                            // runs only when the max count is below 256.
                            arrRawDataTester.subList(0, 256).clear();
                        } else {
                            arrRawDataTester.clear();
                        }
                    }


                }
            }
        }
    };

    /**
     * Any exception is logged and leaves ready false, so a later call tries again. If the files
     * directory cannot be read, the path stays empty.
     */
    public void setup(Context context, String accessKey, String secretKey, int _sex, int _height, boolean enable) {
        try {
            Log.i(TAG, "setup ECG SDK .... ready=" + ready);
            if (ready) return;

            String path = "";
            try {
                path = context.getFilesDir().getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            iBle.initial(context, path, accessKey, secretKey, _sex, _height, enable);
            iBle.initSupportDeviceName(false);
            // scan does not check ready; this class receives device events only after this
            // registration.
            iBle.setOnECGDeviceCallback(onECGDeviceCallback);
            if (iBle.isSupportBluetooth() && iBle.isOpenBluetooth()) {
                Log.i(TAG, "BLE support and open");
            } else {
                // Bluetooth being off or unsupported is only logged; setup still sets ready.
                Log.i(TAG, "BLE not support or open : " + iBle.isSupportBluetooth() + ", " + iBle.isOpenBluetooth());
            }
            iBle.setSampleRate(true, true);
            Log.i(TAG, "setup ECG SDK [DONE]");
            ready = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public void scan() {
        iBle.scanLeDevice(true);
    }


    /**
     * The listeners are cleared before disconnecting, so events raised during shutdown reach no
     * one. The callback stays registered with iBle, and the detection flags are left as they are.
     */
    public void stop() {
        if (mOnECGBoxReceiveListener != null) {
            mOnECGBoxReceiveListener = null;
        }
        if (mOnBleStatusChangeListener != null) {
            mOnBleStatusChangeListener = null;
        }
        if (mOnOverallSignalQualityReceiveListener != null) {
            mOnOverallSignalQualityReceiveListener = null;
        }
        try {
            iBle.disconnect();
            iBle.scanLeDevice(false);
            Log.i(TAG, "shutdown all data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if disconnect threw, so setup can run again.
        ready = false;
    }

    /**
     * Check the max-min difference value in the array
     * @param valuesArray The array to check.
     * @param upperLimit The upper limit for the allowable difference.
     * @param lowerLimit The lower limit for the allowable difference.
     * @return <b>DifferenceResult.WITHIN_RANGE</b>: The maximum-minimum difference is within limits, or the array is null or empty.<br>
     *         <b>DifferenceResult.ABOVE_UPPER_LIMIT</b>: The maximum-minimum difference exceeded the upper limit.<br>
     *         <b>DifferenceResult.BELOW_LOWER_LIMIT</b>: The maximum-minimum difference is below the lower limit.
     */
    public DifferenceResult checkMaxMinDifferenceInArray(ArrayList<Integer> valuesArray, int upperLimit, int lowerLimit) {

        // Returns without touching the difference field, so reports keep the previous spread.
        if((valuesArray == null) || (valuesArray.isEmpty()))
            return DifferenceResult.WITHIN_RANGE;

        int minimumValue = Collections.min(valuesArray);
        int maximumValue = Collections.max(valuesArray);
        // Stored as a side effect for the reports that follow.
        difference = maximumValue - minimumValue;
        // A spread equal to either bound counts as within range.
        if (difference > upperLimit) {
            return DifferenceResult.ABOVE_UPPER_LIMIT;
        }

        if (difference < lowerLimit) {
            return DifferenceResult.BELOW_LOWER_LIMIT;
        }

        return DifferenceResult.WITHIN_RANGE;
    }



    /**
     * Runs on the Timer's own thread, first at once and then every 100 ms. It reads
     * getRRTimeMillis and difference, which the data callback writes. Each call creates a new
     * Timer; this class calls it only when isStartDetectionRR was false.
     */
    public void startTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // no RR received for more than 2.1 seconds
                if(System.currentTimeMillis() - getRRTimeMillis > 2100) {
                    // A local copy means stop clearing the field after the null check cannot cause
                    // a null call. Code 3 repeats every 100 ms while the gap lasts, for example at
                    // 2.2 s and again at 2.3 s.
                    onECGBoxReceiveListener listener = mOnECGBoxReceiveListener;
                    if(listener != null) listener.onReceiveAbnormalMeasurement(3, difference);
                }
            }
        }, 0L, 100);
    }

    /**
     * Does nothing unless detection started, so resetData is harmless when no timer runs.
     */
    public void stopTimer() {
        if(isStartDetectionRR == true) {
            isStartDetectionRR = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
       }
    }
}
