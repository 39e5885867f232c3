// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.sdk;

import android.content.Context;

import com.yc.pedometer.info.StepOneDayAllInfo;

/**
 * Hands live step and heart-rate readings of the band to the app's listeners.
 */
public class DataProcessing {
    private static DataProcessing instance;
    private StepChangeListener stepChangeListener;
    private RateChangeListener rateChangeListener;

    private DataProcessing() {
    }

    public static synchronized DataProcessing getInstance(Context context) {
        if (instance == null) {
            instance = new DataProcessing();
        }
        return instance;
    }

    public void setOnStepChangeListener(StepChangeListener listener) {
        stepChangeListener = listener;
    }

    public void setOnRateListener(RateChangeListener listener) {
        rateChangeListener = listener;
    }

    void onStepChange(StepOneDayAllInfo info) {
        if (stepChangeListener != null) {
            stepChangeListener.onStepChange(info);
        }
    }

    void onRateChange(int rate, int status) {
        if (rateChangeListener != null) {
            rateChangeListener.onRateChange(rate, status);
        }
    }
}
