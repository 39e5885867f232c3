/*
 * Carries one comment row as seven public fields that the constructor sets. There are no
 * accessors, so callers read, and may overwrite, the fields directly.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * A nutritionist comment on meal records (CommentData table). The meal adapters read the
 * fields directly.
 */
public class CommentData {
    public int _CommentId;
    public int _ServerId;
    public String _CommentDate;
    public String _DisplayName;
    public String _Comment;
    /**
     * Kept as one string exactly as passed in; this class neither splits nor checks it.
     */
    public String _DetailDietIdList;
    public String _Content;

    public CommentData(int commentId, int serverId, String commentDate, String displayName, String comment, String detailDietIdList, String content) {
        this._CommentId = commentId;
        this._ServerId = serverId;
        this._CommentDate = commentDate;
        this._DisplayName = displayName;
        this._Comment = comment;
        this._DetailDietIdList = detailDietIdList;
        this._Content = content;
    }
}
