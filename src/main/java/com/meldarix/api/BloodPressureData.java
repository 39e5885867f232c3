package com.meldarix.api;

/**
 * One blood-pressure reading from a cuff: systolic and diastolic pressure in mmHg, pulse per
 * minute, and 1 when the cuff flagged an irregular pulse, else 0.
 */
public class BloodPressureData {
    private final int sbp;
    private final int dbp;
    private final int pulse;
    private final int irregularPulseDetection;

    /**
     * Extra values of a stored AVE-2000 record: the two deviation values, the record's time stamp
     * and whether the record carries them.
     */
    private int sbpStd;
    private int dbpStd;
    private int time;
    private boolean hasRecordValues;

    public BloodPressureData(int sbp, int dbp, int pulse, int irregularPulseDetection) {
        this.sbp = sbp;
        this.dbp = dbp;
        this.pulse = pulse;
        this.irregularPulseDetection = irregularPulseDetection;
    }

    public BloodPressureData(int sbp, int dbp, int pulse, int sbpStd, int dbpStd, int time, boolean hasRecordValues) {
        this(sbp, dbp, pulse, 0);
        this.sbpStd = sbpStd;
        this.dbpStd = dbpStd;
        this.time = time;
        this.hasRecordValues = hasRecordValues;
    }

    public int getSbp() {
        return sbp;
    }

    public int getDbp() {
        return dbp;
    }

    public int getPulse() {
        return pulse;
    }

    public int getIrregularPulseDetection() {
        return irregularPulseDetection;
    }

    public int getSbpStd() {
        return sbpStd;
    }

    public int getDbpStd() {
        return dbpStd;
    }

    public int getTime() {
        return time;
    }

    public boolean hasRecordValues() {
        return hasRecordValues;
    }
}
