package tw.com.meldarix.wghserieslibrary.entity;

/**
 * The band's sedentary reminder setting (SedentaryReminder table): on/off, start and end
 * hour, interval in minutes, vibration count, week days and upload state.
 */
public class SedentaryRecord {
    private int _isOpen;
    private int _startTime;
    private int _endTime;
    private int _intervalTime;
    private int _shockTime;
    private String _weeks;
    private int _uploaded;

    public SedentaryRecord(int isOpen, int startTime, int endTime, int intervalTime, int shockTime, String weeks, int uploaded) {
        this._isOpen = isOpen;
        this._startTime = startTime;
        this._endTime = endTime;
        this._intervalTime = intervalTime;
        this._shockTime = shockTime;
        this._weeks = weeks;
        this._uploaded = uploaded;
    }

    public int getIsOpen() {
        return _isOpen;
    }

    public int getStartTime() {
        return _startTime;
    }

    public int getEndTime() {
        return _endTime;
    }

    public int getIntervalTime() {
        return _intervalTime;
    }

    public int getShockTime() {
        return _shockTime;
    }

    public String getWeeks() {
        return _weeks;
    }
}
