// Stand-in for the band vendor SDK (com.yc.pedometer), written for this app: only what GSH420Manager
// and CalneZa_GSH420R_DataReceive_Service call.
package com.yc.pedometer.info;

/**
 * A day's step totals: steps, distance in km, calories in kcal.
 */
public class StepInfo {
    private final int step;
    private final float distance;
    private final float calories;

    public StepInfo(int step, float distance, float calories) {
        this.step = step;
        this.distance = distance;
        this.calories = calories;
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
}
