/*
 * Holds the totals for one hour or one day as setters only, so nothing in the shown code reads
 * them back. The start and end millisecond times mark the window the totals cover. Calories and
 * distance are doubles, so sums of many float or int record values do not have to be rounded. The
 * total steps are a separate field from the walk and run counts.
 */
package golden.ble.bean;

/**
 * Steps summed over an hour or a day, from pedometer records between the start and end times (ms).
 */
public class StepInfo {
    private String deviceId;
    private int userNo;
    private int battery;
    private long startTime;
    private long endTime;
    private int steps;
    private int walkStep;
    private int runStep;
    private double calories;
    private double distance;
    private int exerciseTime;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setWalkStep(int walkStep) {
        this.walkStep = walkStep;
    }

    public void setRunStep(int runStep) {
        this.runStep = runStep;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }
}
