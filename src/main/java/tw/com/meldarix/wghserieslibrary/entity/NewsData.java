/*
 * Mutable holder filled by setters after construction. Title, subtitle and news URL are the only
 * fields that have getters.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One news item of the home page list.
 */
public class NewsData {
    private String _serverId;
    private String _time;
    private String _title;
    private String _subtitle;
    private String _newsUrl;

    /**
     * All five fields start null, so a getter called before its setter returns null.
     */
    public NewsData() {
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getNewsUrl() {
        return _newsUrl;
    }

    public void setServerId(String serverId) {
        this._serverId = serverId;
    }

    public void setTime(String time) {
        this._time = time;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public void setSubtitle(String subtitle) {
        this._subtitle = subtitle;
    }

    public void setNewsUrl(String newsUrl) {
        this._newsUrl = newsUrl;
    }
}
