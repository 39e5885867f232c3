/*
 * Holds one comment, built either in one go by the ten-argument constructor or field by field
 * through setters after the empty constructor. Every field has both a getter and a setter. Only
 * the comment id is an int. Dates, the provider user id and the star ranking are text, so callers
 * parse them when they need numbers or dates.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One weekly comment from the service provider (WeekComment table).
 */
public class WeekCommentEntity {
    private int _commentId;
    private String _comment;
    /**
     * Named _abstract because abstract is a reserved word in Java. The constructor and setter take
     * it as abstractValue for the same reason.
     */
    private String _abstract;
    private String _quickSearchId;
    private String _commentDate;
    private String _txDate;
    private String _spUserId;
    private String _displayName;
    private String _profileImgUrl;
    private String _starRanking;

    /**
     * Leaves _commentId at 0 and every String null until the setters run.
     */
    public WeekCommentEntity() {
    }

    /**
     * Argument order follows field order. commentDate and txDate are adjacent Strings, so passing
     * them swapped still compiles and silently stores each in the other's field.
     */
    public WeekCommentEntity(int commentId, String comment, String abstractValue, String quickSearchId, String commentDate, String txDate, String spUserId, String displayName, String profileImgUrl, String starRanking) {
        this._commentId = commentId;
        this._comment = comment;
        this._abstract = abstractValue;
        this._quickSearchId = quickSearchId;
        this._commentDate = commentDate;
        this._txDate = txDate;
        this._spUserId = spUserId;
        this._displayName = displayName;
        this._profileImgUrl = profileImgUrl;
        this._starRanking = starRanking;
    }

    public int getCommentId() {
        return _commentId;
    }

    public String getComment() {
        return _comment;
    }

    public String getAbstract() {
        return _abstract;
    }

    public String getQuickSearchId() {
        return _quickSearchId;
    }

    public String getCommentDate() {
        return _commentDate;
    }

    public String getTxDate() {
        return _txDate;
    }

    public String getSpUserId() {
        return _spUserId;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getProfileImgUrl() {
        return _profileImgUrl;
    }

    public String getStarRanking() {
        return _starRanking;
    }

    /**
     * This setter and the others overwrite without checks, so null or empty values are stored as
     * given.
     */
    public void setCommentId(int commentId) {
        this._commentId = commentId;
    }

    public void setComment(String comment) {
        this._comment = comment;
    }

    public void setAbstract(String abstractValue) {
        this._abstract = abstractValue;
    }

    public void setQuickSearchId(String quickSearchId) {
        this._quickSearchId = quickSearchId;
    }

    public void setCommentDate(String commentDate) {
        this._commentDate = commentDate;
    }

    public void setTxDate(String txDate) {
        this._txDate = txDate;
    }

    public void setSpUserId(String spUserId) {
        this._spUserId = spUserId;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this._profileImgUrl = profileImgUrl;
    }

    public void setStarRanking(String starRanking) {
        this._starRanking = starRanking;
    }
}
