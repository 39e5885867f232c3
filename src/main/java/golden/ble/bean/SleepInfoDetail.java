/*
 * Summarises one night as plain fields with no logic. The start and end times are millisecond
 * longs. startSleepTime and wakeUpTime begin as empty strings rather than null, so their getters
 * always return a String even before anything is set. The counts and minutes are ints that start
 * at zero. Apart from those two strings, the fields have setters only.
 */
package golden.ble.bean;

/**
 * A night: start and end (ms), the times fallen asleep and woken (comma lists), wake-ups, deep and
 * light minutes, average level.
 */
public class SleepInfoDetail {
    private long startTime;
    private long endTime;
    private String startSleepTime = "";
    private String wakeUpTime = "";
    private int timeWakeUp;
    private int deepSleep;
    private int somnolence;
    private int avgLevel;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getStartSleepTime() {
        return startSleepTime;
    }

    public void setStartSleepTime(String startSleepTime) {
        this.startSleepTime = startSleepTime;
    }

    public String getWakeUpTime() {
        return wakeUpTime;
    }

    public void setWakeUpTime(String wakeUpTime) {
        this.wakeUpTime = wakeUpTime;
    }

    public void setTimeWakeUp(int timeWakeUp) {
        this.timeWakeUp = timeWakeUp;
    }

    public void setDeepSleep(int deepSleep) {
        this.deepSleep = deepSleep;
    }

    public void setSomnolence(int somnolence) {
        this.somnolence = somnolence;
    }

    public void setAvgLevel(int avgLevel) {
        this.avgLevel = avgLevel;
    }
}
