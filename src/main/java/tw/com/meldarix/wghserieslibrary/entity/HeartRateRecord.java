/*
 * Holds one heart-rate row. Only the value array can change after construction, through
 * setHeartRateValueArray, and every other field has only a getter. The two constructors differ
 * only in whether the record id is given.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One day of band heart rates (HeartRate table): the date and the value array, with server
 * id, upload flag and last update time.
 */
public class HeartRateRecord {
    private int _heartRateRecordId;
    private int _userId;
    private String _heartRateDate;
    /**
     * All of the day's values are kept as one string; this class neither splits nor checks it.
     */
    private String _heartRateValueArray;
    private int _serverId;
    private int _uploadFlag;
    private String _lastUpdate;

    public HeartRateRecord(int heartRateRecordId, int userId, String heartRateDate, String heartRateValueArray, int serverId, int uploadFlag, String lastUpdate) {
        this._heartRateRecordId = heartRateRecordId;
        this._userId = userId;
        this._heartRateDate = heartRateDate;
        this._heartRateValueArray = heartRateValueArray;
        this._serverId = serverId;
        this._uploadFlag = uploadFlag;
        this._lastUpdate = lastUpdate;
    }

    /**
     * Omits the record id, so getHeartRateRecordId returns 0 for objects built this way, and there
     * is no setter to assign it later.
     */
    public HeartRateRecord(int userId, String heartRateDate, String heartRateValueArray, int serverId, int uploadFlag, String lastUpdate) {
        this._userId = userId;
        this._heartRateDate = heartRateDate;
        this._heartRateValueArray = heartRateValueArray;
        this._serverId = serverId;
        this._uploadFlag = uploadFlag;
        this._lastUpdate = lastUpdate;
    }

    public int getHeartRateRecordId() {
        return _heartRateRecordId;
    }

    public int getUserId() {
        return _userId;
    }

    public String getHeartRateDate() {
        return _heartRateDate;
    }

    public String getHeartRateValueArray() {
        return _heartRateValueArray;
    }

    public int getServerId() {
        return _serverId;
    }

    public int getUploadFlag() {
        return _uploadFlag;
    }

    public String getLastUpdate() {
        return _lastUpdate;
    }

    /**
     * Replaces the whole value string but leaves the upload flag and last update time untouched. A
     * caller that changes the values must handle those two separately.
     */
    public void setHeartRateValueArray(String heartRateValueArray) {
        this._heartRateValueArray = heartRateValueArray;
    }
}
