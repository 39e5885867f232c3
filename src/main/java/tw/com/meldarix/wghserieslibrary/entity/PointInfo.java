/*
 * The two constructors fill separate field sets. The eight-argument form sets a points entry and
 * the two-argument form sets only the expiry-summary pair. Fields the chosen constructor skips
 * stay null, or 0 for _serverID, so callers must read only the getters that match how the object
 * was built. _ruleDesc is filled separately by setRuleDesc.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One points entry (PointInfo table): type, rule, time, points, expiry date, order number
 * and version; or, for the expiry summary, the total points that expire on one date.
 */
public class PointInfo {
    private String _typeID;
    private String _ruleID;
    private String _recordTime;
    private String _point;
    private String _expDate;
    private String _purchaseOrderNumber;
    private String _versionCol;
    private int _serverID;
    private String _ruleDesc;
    private String _totalEXPDate;
    private String _totalPoints;

    /**
     * Leaves _ruleDesc, _totalEXPDate and _totalPoints null.
     */
    public PointInfo(String typeID, String ruleID, String recordTime, String point, String expDate, String purchaseOrderNumber, String versionCol, int serverID) {
        this._typeID = typeID;
        this._ruleID = ruleID;
        this._recordTime = recordTime;
        this._point = point;
        this._expDate = expDate;
        this._purchaseOrderNumber = purchaseOrderNumber;
        this._versionCol = versionCol;
        this._serverID = serverID;
    }

    /**
     * Leaves every entry field null and _serverID at 0. For example, new PointInfo(date, "120")
     * gives getPoint() == null and getTotalPoints() == "120".
     */
    public PointInfo(String totalEXPDate, String totalPoints) {
        this._totalEXPDate = totalEXPDate;
        this._totalPoints = totalPoints;
    }

    public int getServerID() {
        return _serverID;
    }

    public String getTypeID() {
        return _typeID;
    }

    public String getRuleID() {
        return _ruleID;
    }

    public String getRecordTime() {
        return _recordTime;
    }

    public String getPoint() {
        return _point;
    }

    public String getEXPDate() {
        return _expDate;
    }

    public String getPurchaseOrderNumber() {
        return _purchaseOrderNumber;
    }

    public String getVersionCol() {
        return _versionCol;
    }

    public String getRuleDesc() {
        return _ruleDesc;
    }

    public String getTotalEXPDate() {
        return _totalEXPDate;
    }

    public String getTotalPoints() {
        return _totalPoints;
    }

    public void setRuleDesc(String ruleDesc) {
        this._ruleDesc = ruleDesc;
    }
}
