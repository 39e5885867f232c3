package com.calrovia.ble.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One step record of a band: the totals of the day (daily packet) or of one hour (hourly packet)
 * up to the record's time. UTC in seconds, exercise time in minutes, calories in kcal, distance in
 * metres. Sleep status 0 = none, 1 = fell asleep, 2 = asleep, 3 = woke up; intensity level 0-7.
 */
public class PedometerData {
    private final String macAddress;
    private final long utc;
    private final int walkSteps;
    private final int runSteps;
    private final int exerciseTime;
    private final double calories;
    private final int distance;
    private final int sleepStatus;
    private final int intensityLevel;

    public PedometerData(String macAddress, long utc, int walkSteps, int runSteps, int exerciseTime,
                         double calories, int distance, int sleepStatus, int intensityLevel) {
        this.macAddress = macAddress;
        this.utc = utc;
        this.walkSteps = walkSteps;
        this.runSteps = runSteps;
        this.exerciseTime = exerciseTime;
        this.calories = calories;
        this.distance = distance;
        this.sleepStatus = sleepStatus;
        this.intensityLevel = intensityLevel;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getUtc() {
        return utc;
    }

    /**
     * The record's time in the phone's time zone, "yyyy-MM-dd HH:mm:ss".
     */
    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(utc * 1000L));
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public double getCalories() {
        return calories;
    }

    public int getDistance() {
        return distance;
    }

    public int getSleepStatus() {
        return sleepStatus;
    }

    public int getIntensityLevel() {
        return intensityLevel;
    }
}
