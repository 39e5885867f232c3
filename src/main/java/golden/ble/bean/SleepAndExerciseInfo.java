/*
 * Holds one time block with start and end in epoch milliseconds, a type and a level. Only the
 * level and the two times can be read back; type and examount have setters only. Nothing here
 * checks the block length or the type value.
 */
package golden.ble.bean;

/**
 * A five-minute block of sleep (type 1) or exercise (type 0) with its intensity level.
 */
public class SleepAndExerciseInfo {
    private long startTimeMillis;
    private long endTimeMillis;
    private int type;
    private int level;
    private float examount;

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setExamount(float examount) {
        this.examount = examount;
    }
}
