/*
 * Mutable holder for one interval, filled by setters after the empty constructor. Every field has
 * a setter; getters exist for date, walk steps, exercise time, exercise amount, sleep status and
 * intensity level.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One band interval (SleepTemp row): time, steps, distance, calories, exercise amount and
 * time, sleep status and intensity level.
 */
public class Pedometer_Object {
    /**
     * The date is kept as text as passed in. Counts and times are ints, while calories and
     * exercise amount are doubles, so fractional values survive.
     */
    private String _date;
    private int _walksteps;
    private int _runsteps;
    private int _distance;
    private double _calories;
    private double _examount;
    private int _exerciseTime;
    private int _sleepStatus;
    private int _intensityLevel;

    /**
     * Numeric fields start at 0 and _date at null until their setters run.
     */
    public Pedometer_Object() {
    }

    public String getDate() {
        return _date;
    }

    public int getWalksteps() {
        return _walksteps;
    }

    public int getExerciseTime() {
        return _exerciseTime;
    }

    public double getExamount() {
        return _examount;
    }

    public int getSleepStatus() {
        return _sleepStatus;
    }

    public int getIntensityLevel() {
        return _intensityLevel;
    }

    public void setDate(String date) {
        this._date = date;
    }

    public void setWalksteps(int walksteps) {
        this._walksteps = walksteps;
    }

    public void setRunsteps(int runsteps) {
        this._runsteps = runsteps;
    }

    public void setDistance(int distance) {
        this._distance = distance;
    }

    public void setCalories(double calories) {
        this._calories = calories;
    }

    public void setExamount(double examount) {
        this._examount = examount;
    }

    public void setExerciseTime(int exerciseTime) {
        this._exerciseTime = exerciseTime;
    }

    public void setSleepStatus(int sleepStatus) {
        this._sleepStatus = sleepStatus;
    }

    public void setIntensityLevel(int intensityLevel) {
        this._intensityLevel = intensityLevel;
    }
}
