/*
 * Holds one sleep record as plain values: the constructors fill the fields, the getters read them
 * back, and only the start time and the sleep array can change afterwards, through their two
 * setters.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One night of raw band sleep data (A5SleepTemp): the UTC start and the comma separated
 * sleep array, with its server id and upload flag.
 */
public class A5SleepRecord {
    private int _sleepId;
    private int _userId;
    private String _sleepUTC;
    private String _sleepArray;
    private int _serverId;
    private int _uploadFlag;

    /**
     * Leaves every int at 0 and both strings null, and no setter fills the ids or the upload flag
     * later.
     */
    public A5SleepRecord() {
    }

    public A5SleepRecord(int sleepId, int userId, String sleepUTC, String sleepArray, int serverId, int uploadFlag) {
        this._sleepId = sleepId;
        this._userId = userId;
        this._sleepUTC = sleepUTC;
        this._sleepArray = sleepArray;
        this._serverId = serverId;
        this._uploadFlag = uploadFlag;
    }

    /**
     * Leaves the sleep id at 0, and since it has no setter, getSleepId returns 0 for this object's
     * whole life.
     */
    public A5SleepRecord(int userId, String sleepUTC, String sleepArray, int serverId, int uploadFlag) {
        this._userId = userId;
        this._sleepUTC = sleepUTC;
        this._sleepArray = sleepArray;
        this._serverId = serverId;
        this._uploadFlag = uploadFlag;
    }

    public int getSleepId() {
        return _sleepId;
    }

    public int getUserId() {
        return _userId;
    }

    public String getSleepUTC() {
        return _sleepUTC;
    }

    public String getSleepArray() {
        return _sleepArray;
    }

    public int getServerId() {
        return _serverId;
    }

    public int getUploadFlag() {
        return _uploadFlag;
    }

    public void setSleepUTC(String sleepUTC) {
        this._sleepUTC = sleepUTC;
    }

    public void setSleepArray(String sleepArray) {
        this._sleepArray = sleepArray;
    }

    @Override
    public String toString() {
        // Prints all six fields with the sleep array text in full, so a long array gives a long
        // line.
        return "A5SleepRecord{SleepId=" + _sleepId + ", UserId=" + _userId + ", SleepUTC=" + _sleepUTC + ", SleepArray=" + _sleepArray + ", ServerId=" + _serverId + ", UploadFlag=" + _uploadFlag + "}";
    }
}
