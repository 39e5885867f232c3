package tw.com.lanritro;

/**
 * Implemented by an activity whose pages report the time their data was last updated.
 */
public interface onUpdateTimeListener {
    void onUpdateTime(String updateTime);
}
