/*
 * Holds one sample's seven integer metrics with plain getters and setters; every value is 0 after
 * construction or clear().
 */
package com.meldarix.ecgbox;

public class ECGBoxData {

    public ECGBoxData() {
        clear();
    }

    /**
     * Resets all seven metrics to 0, so one instance can be reused for the next sample.
     */
    public void clear() {
        heartRate = 0;
        r2r = 0;
        smooth = 0;
        mood = 0;
        heartAge = 0;
        stress = 0;
        heartbeat = 0;
    }

    /**
     * The initializers run before the constructor body, so the clear call there only writes the
     * same zeros again.
     */
    private int heartRate = 0;
    private int r2r = 0;
    private int smooth = 0;
    private int mood = 0;
    private int heartAge = 0;
    private int stress = 0;
    private int heartbeat = 0;

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getR2r() {
        return r2r;
    }

    public void setR2r(int r2r) {
        this.r2r = r2r;
    }

    /**
     * ECGBox buffers this value for flag-0 samples to compute the max-min spread.
     */
    public int getSmooth() {
        return smooth;
    }

    public void setSmooth(int smooth) {
        this.smooth = smooth;
    }

    public int getMood() {
        return mood;
    }

    public void setMood(int mood) {
        this.mood = mood;
    }

    public int getHeartAge() {
        return heartAge;
    }

    public void setHeartAge(int heartAge) {
        this.heartAge = heartAge;
    }

    public int getStress() {
        return stress;
    }

    public void setStress(int stress) {
        this.stress = stress;
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(int heartbeat) {
        this.heartbeat = heartbeat;
    }

    /**
     * Lists all seven fields in declaration order, which helps logging.
     */
    @Override
    public String toString() {
        return "ECGBoxData{" +
                "heartRate=" + heartRate +
                ", r2r=" + r2r +
                ", smooth=" + smooth +
                ", mood=" + mood +
                ", heartAge=" + heartAge +
                ", stress=" + stress +
                ", heartbeat=" + heartbeat +
                '}';
    }
}
