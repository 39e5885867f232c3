/*
 * Holds one alarm as plain values. The constructor sets every field once, and the getters read
 * them back. Only the on/off state can change afterwards, through setClockIsOpen. The week days
 * stay one string in whatever form the caller passes, and nothing here checks the hour or minute
 * ranges.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One wristband alarm (AlarmClock table): number, on/off, vibration count, week days,
 * time of day and whether it was sent to the band.
 */
public class AlarmClockRecord {
    /**
     * There is no setter for the alarm number, so a record for a different alarm needs a new
     * object.
     */
    private int _clockNumber;
    private int _clockIsOpen;
    private int _clockShockTime;
    private String _clockWeeks;
    private int _clockHour;
    private int _clockMinute;
    private int _clockUploaded;

    public AlarmClockRecord(int clockNumber, int clockIsOpen, int clockShockTime, String clockWeeks, int clockHour, int clockMinute, int clockUploaded) {
        this._clockNumber = clockNumber;
        this._clockIsOpen = clockIsOpen;
        this._clockShockTime = clockShockTime;
        this._clockWeeks = clockWeeks;
        this._clockHour = clockHour;
        this._clockMinute = clockMinute;
        this._clockUploaded = clockUploaded;
    }

    public int getClockNumber() {
        return _clockNumber;
    }

    public int getClockIsOpen() {
        return _clockIsOpen;
    }

    public int getClockShockTime() {
        return _clockShockTime;
    }

    public String getClockWeeks() {
        return _clockWeeks;
    }

    public int getClockHour() {
        return _clockHour;
    }

    public int getClockMinute() {
        return _clockMinute;
    }

    public int getClockUploaded() {
        return _clockUploaded;
    }

    /**
     * This is the only mutator. Toggling an alarm leaves its number, days, time and upload flag as
     * they were, so the upload state has to be tracked by building a new record.
     */
    public void setClockIsOpen(int clockIsOpen) {
        this._clockIsOpen = clockIsOpen;
    }
}
