/*
 * Holds one message row as fixed values. The constructor sets all eight fields and only getters
 * follow, so a change to the read or upload state needs a new object.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One program message (normal_Msg table): server id, read and upload state, date, title,
 * content, last update and update status ("D" when deleted).
 */
public class MessageInfo {
    private int _serverId;
    private int _isRead;
    private int _uploadStatus;
    /**
     * The three id and state values are ints. The other five fields keep the text exactly as
     * passed, with no date parsing.
     */
    private String _recordDate;
    private String _title;
    private String _content;
    private String _lastUpdate;
    private String _updateStatus;

    public MessageInfo(int serverId, int isRead, int uploadStatus, String recordDate, String title, String content, String lastUpdate, String updateStatus) {
        this._serverId = serverId;
        this._isRead = isRead;
        this._uploadStatus = uploadStatus;
        this._recordDate = recordDate;
        this._title = title;
        this._content = content;
        this._lastUpdate = lastUpdate;
        this._updateStatus = updateStatus;
    }

    public int getServerId() {
        return _serverId;
    }

    public int getIsRead() {
        return _isRead;
    }

    public int getUploadStatus() {
        return _uploadStatus;
    }

    public String getRecordDate() {
        return _recordDate;
    }

    public String getTitle() {
        return _title;
    }

    public String getContent() {
        return _content;
    }

    public String getLastUpdate() {
        return _lastUpdate;
    }

    /**
     * Returns the status text unchanged. The class does no check against "D", so callers make that
     * comparison themselves.
     */
    public String getUPdateStatus() {
        return _updateStatus;
    }
}
