package com.meldarix.api;

/**
 * One meter reading: blood glucose and total cholesterol in mg/dL (0 when the meter gave none).
 */
public class BloodGlucoseData {
    private final int glu;
    private final int chol;

    public BloodGlucoseData(int glu, int chol) {
        this.glu = glu;
        this.chol = chol;
    }

    public int getGlu() {
        return glu;
    }

    public int getChol() {
        return chol;
    }
}
