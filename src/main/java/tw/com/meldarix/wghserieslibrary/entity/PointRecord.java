/*
 * Fixed holder: the constructor sets all five values and only getters follow.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * The member's points balance (PointsRecord table).
 */
public class PointRecord {
    private int _userId;
    private int _ruleID;
    private int _typeID;
    private int _points;
    private String _date;

    /**
     * Ids and points are ints stored as passed. There is no range or sign check, so a negative
     * points value is kept as is.
     */
    public PointRecord(int userId, int ruleID, int typeID, int points, String date) {
        this._userId = userId;
        this._ruleID = ruleID;
        this._typeID = typeID;
        this._points = points;
        this._date = date;
    }

    public int getUserId() {
        return _userId;
    }

    public int getRuleID() {
        return _ruleID;
    }

    public int getTypeID() {
        return _typeID;
    }

    public int getPoints() {
        return _points;
    }

    public String getDate() {
        return _date;
    }
}
