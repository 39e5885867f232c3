/*
 * Holds one sleep as set by the ten-argument constructor. Only _serverId can change afterwards,
 * through setServerId, so a record built before upload can take its server id later. Every field
 * except the upload flag has a getter; the upload flag appears only in toString.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One analysed sleep (Sleep table): start and end time, light, deep and awake minutes, the
 * raw data, server id and upload flag.
 */
public class SleepRecord {
    private int _sleepRecordId;
    private int _userId;
    private String _sleepStartTime;
    private String _sleepEndTime;
    /**
     * Light, deep and awake minutes are separate counts. The class does not check that they add up
     * to the span between start and end time.
     */
    private int _lightMinutes;
    private int _deepMinutes;
    private int _awakeMinutes;
    private String _sleepRawData;
    private int _serverId;
    private int _uploadFlag;

    public SleepRecord(int sleepRecordId, int userId, String sleepStartTime, String sleepEndTime, int lightMinutes, int deepMinutes, int awakeMinutes, String sleepRawData, int serverId, int uploadFlag) {
        this._sleepRecordId = sleepRecordId;
        this._userId = userId;
        this._sleepStartTime = sleepStartTime;
        this._sleepEndTime = sleepEndTime;
        this._lightMinutes = lightMinutes;
        this._deepMinutes = deepMinutes;
        this._awakeMinutes = awakeMinutes;
        this._sleepRawData = sleepRawData;
        this._serverId = serverId;
        this._uploadFlag = uploadFlag;
    }

    public int getSleepRecordId() {
        return _sleepRecordId;
    }

    public int getUserId() {
        return _userId;
    }

    public String getSleepStartTime() {
        return _sleepStartTime;
    }

    public String getSleepEndTime() {
        return _sleepEndTime;
    }

    public int getLightMinutes() {
        return _lightMinutes;
    }

    public int getDeepMinutes() {
        return _deepMinutes;
    }

    public int getAwakeMinutes() {
        return _awakeMinutes;
    }

    public String getSleepRawData() {
        return _sleepRawData;
    }

    public int getServerId() {
        return _serverId;
    }

    /**
     * Overwrites the server id with no check and leaves the other nine fields unchanged.
     */
    public void setServerId(int serverId) {
        this._serverId = serverId;
    }

    @Override
    public String toString() {
        // Builds one line of debug text from all ten fields, including the whole raw data string,
        // so the text grows with that data.
        return "SleepRecord{SleepRecordId=" + _sleepRecordId + ", UserId=" + _userId + ", SleepStartTime=" + _sleepStartTime + ", SleepEndTime=" + _sleepEndTime + ", LightMinutes=" + _lightMinutes + ", DeepMinutes=" + _deepMinutes + ", AwakeMinutes=" + _awakeMinutes + ", SleepRawData=" + _sleepRawData + ", ServerId=" + _serverId + ", UploadFlag=" + _uploadFlag + "}";
    }
}
