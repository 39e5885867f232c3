/*
 * Holds the settings as nine values fixed at construction, with getters only. It implements
 * Parcelable so it can travel in an Intent or Bundle. writeToParcel writes the fields in one fixed
 * order, and the private Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Adding, removing or reordering a field means changing both methods together.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The band's exercise settings (sp_SportConfig): step goal, reminder interval and window,
 * LED, vibration and successive-measure switches, and when it was set. Sent to the upload
 * service as a Parcelable.
 */
public class SportConfig implements Parcelable {
    private int _userId;
    private int _targetFootSteps;
    private int _remindInterval;
    /**
     * Reminder times, the LED, vibration and successive-measure switches, and the config time are
     * text in whatever format the caller passes.
     */
    private String _remindStartTime;
    private String _remindEndTime;
    private String _remindLED;
    private String _remindShock;
    private String _successiveMeasure;
    private String _configTime;

    public SportConfig(int userId, int targetFootSteps, int remindInterval, String remindStartTime, String remindEndTime, String remindLED, String remindShock, String successiveMeasure, String configTime) {
        this._userId = userId;
        this._targetFootSteps = targetFootSteps;
        this._remindInterval = remindInterval;
        this._remindStartTime = remindStartTime;
        this._remindEndTime = remindEndTime;
        this._remindLED = remindLED;
        this._remindShock = remindShock;
        this._successiveMeasure = successiveMeasure;
        this._configTime = configTime;
    }

    /**
     * Reads three ints and then six strings, in exactly the order writeToParcel wrote them.
     * Reading out of that order would put values into the wrong fields without any error.
     */
    private SportConfig(Parcel in) {
        _userId = in.readInt();
        _targetFootSteps = in.readInt();
        _remindInterval = in.readInt();
        _remindStartTime = in.readString();
        _remindEndTime = in.readString();
        _remindLED = in.readString();
        _remindShock = in.readString();
        _successiveMeasure = in.readString();
        _configTime = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_userId);
        dest.writeInt(_targetFootSteps);
        dest.writeInt(_remindInterval);
        dest.writeString(_remindStartTime);
        dest.writeString(_remindEndTime);
        dest.writeString(_remindLED);
        dest.writeString(_remindShock);
        dest.writeString(_successiveMeasure);
        dest.writeString(_configTime);
    }

    /**
     * Android rebuilds instances and arrays from a parcel through this static field, which must be
     * named CREATOR.
     */
    public static final Creator<SportConfig> CREATOR = new Creator<SportConfig>() {
        @Override
        public SportConfig createFromParcel(Parcel in) {
            return new SportConfig(in);
        }

        @Override
        public SportConfig[] newArray(int size) {
            // Returns an array of the given size with every element null.
            return new SportConfig[size];
        }
    };

    public int getUserId() {
        return _userId;
    }

    public int getTargetFootSteps() {
        return _targetFootSteps;
    }

    public int getRemindInterval() {
        return _remindInterval;
    }

    public String getRemindStartTime() {
        return _remindStartTime;
    }

    public String getRemindEndTime() {
        return _remindEndTime;
    }

    public String getRemindLED() {
        return _remindLED;
    }

    public String getRemindShock() {
        return _remindShock;
    }

    public String getSuccessiveMeasure() {
        return _successiveMeasure;
    }

    public String getConfigTime() {
        return _configTime;
    }
}
