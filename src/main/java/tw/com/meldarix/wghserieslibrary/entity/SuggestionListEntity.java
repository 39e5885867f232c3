/*
 * Mutable holder filled by setters after the empty constructor. Every field has both a getter and
 * a setter.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One entry of the service provider's suggestion list.
 */
public class SuggestionListEntity {
    /**
     * The id is an int that stays 0 until setId runs. The rest are text, including _isWeekComment
     * and _ranking, which are stored without being converted to a flag or number.
     */
    private int _id;
    private String _title;
    private String _date;
    private String _displayName;
    private String _userName;
    private String _isWeekComment;
    private String _ranking;

    /**
     * Leaves every String null, so a getter called before its setter returns null.
     */
    public SuggestionListEntity() {
    }

    public int getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getDate() {
        return _date;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getUserName() {
        return _userName;
    }

    public String getIsWeekComment() {
        return _isWeekComment;
    }

    public String getRanking() {
        return _ranking;
    }

    public void setId(int id) {
        this._id = id;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public void setDate(String date) {
        this._date = date;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public void setIsWeekComment(String isWeekComment) {
        this._isWeekComment = isWeekComment;
    }

    public void setRanking(String ranking) {
        this._ranking = ranking;
    }
}
