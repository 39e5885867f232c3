// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.info;

import java.util.ArrayList;

/**
 * A day's steps: calendar "yyyyMMdd", total steps, distance in km, calories in kcal, and the
 * hours that have steps.
 */
public class StepOneDayAllInfo {
    private final String calendar;
    private final int step;
    private final float distance;
    private final float calories;
    private final ArrayList<StepOneHourInfo> stepOneHourArrayInfo;

    public StepOneDayAllInfo(String calendar, int step, float distance, float calories, ArrayList<StepOneHourInfo> stepOneHourArrayInfo) {
        this.calendar = calendar;
        this.step = step;
        this.distance = distance;
        this.calories = calories;
        this.stepOneHourArrayInfo = stepOneHourArrayInfo;
    }

    public String getCalendar() {
        return calendar;
    }

    public int getStep() {
        return step;
    }

    public float getDistance() {
        return distance;
    }

    public float getCalories() {
        return calories;
    }

    public ArrayList<StepOneHourInfo> getStepOneHourArrayInfo() {
        return stepOneHourArrayInfo;
    }
}
