/*
 * Holds one pedometer record as delivered to onReceivePedometerData, with a getter and setter for
 * every field and no checks or conversions. The walk and run step counts are separate fields. The
 * date is a formatted string rather than a time value, so any sorting or grouping into hours or
 * days has to parse it first.
 */
package golden.ble.bean;

/**
 * One record of an A2 pedometer: steps, exercise, the packed status byte (battery, sleep status,
 * intensity level) and its time "yyyy-MM-dd HH:mm:ss".
 */
public class PedometerData {
    /**
     * ProtocolListener overwrites this with the id of the LSDeviceInfo that produced the record,
     * just before the record is passed to the callback.
     */
    private String deviceId;
    private int userNo;
    private String date;
    private int walkSteps;
    private int runSteps;
    private float examount;
    /**
     * Kept as float, while distance and exercise time are whole numbers.
     */
    private float calories;
    private int exerciseTime;
    private int distance;
    private int battery;
    private int sleepStatus;
    private int intensityLevel;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getUserNo() {
        return userNo;
    }

    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public void setWalkSteps(int walkSteps) {
        this.walkSteps = walkSteps;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public void setRunSteps(int runSteps) {
        this.runSteps = runSteps;
    }

    public float getExamount() {
        return examount;
    }

    public void setExamount(float examount) {
        this.examount = examount;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getSleepStatus() {
        return sleepStatus;
    }

    public void setSleepStatus(int sleepStatus) {
        this.sleepStatus = sleepStatus;
    }

    public int getIntensityLevel() {
        return intensityLevel;
    }

    public void setIntensityLevel(int intensityLevel) {
        this.intensityLevel = intensityLevel;
    }
}
