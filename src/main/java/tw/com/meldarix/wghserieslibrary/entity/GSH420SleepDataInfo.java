/*
 * The constructor used decides which fields are filled. The three-argument form sets the id, UTC
 * start and sleep array, leaving the record date and times null. The four-argument form sets the
 * id, record date and begin and end times, leaving the UTC start and array null.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * A GSH420 sleep row: either raw data (UTC start and sleep array) or an analysed sleep
 * range (record date, begin and end time).
 */
public class GSH420SleepDataInfo {
    private int _id;
    private String _sleepUTC;
    private String _sleepArray;
    private String _recordDate;
    private String _beginTime;
    private String _endTime;

    public GSH420SleepDataInfo(int id, String sleepUTC, String sleepArray) {
        this._id = id;
        this._sleepUTC = sleepUTC;
        this._sleepArray = sleepArray;
    }

    /**
     * The record date set here has no getter; it appears only in toString.
     */
    public GSH420SleepDataInfo(int id, String recordDate, String beginTime, String endTime) {
        this._id = id;
        this._recordDate = recordDate;
        this._beginTime = beginTime;
        this._endTime = endTime;
    }

    public int getId() {
        return _id;
    }

    public String getSleepUTC() {
        return _sleepUTC;
    }

    public String getSleepArray() {
        return _sleepArray;
    }

    public String getBeginTime() {
        return _beginTime;
    }

    public String getEndTime() {
        return _endTime;
    }

    /**
     * Prints all six fields, so the group the chosen constructor skipped shows as null.
     */
    @Override
    public String toString() {
        return "GSH420SleepDataInfo{Id=" + _id + ", SleepUTC=" + _sleepUTC + ", SleepArray=" + _sleepArray + ", RecordDate=" + _recordDate + ", BeginTime=" + _beginTime + ", EndTime=" + _endTime + "}";
    }
}
