/*
 * Holds one blood glucose reading together with its user, device and sync bookkeeping, and lets
 * Android pass it between components as a Parcelable. Callers build it with one of four
 * constructors, keyed by either a numeric user id or a user name, and then adjust it through
 * setters. writeToParcel flattens fourteen fields into a Parcel in a fixed order, and CREATOR
 * hands that Parcel to the Parcel constructor, which reads them back in the same order. Apart from
 * the four int fields, every value is kept as the string supplied and is never checked here; only
 * getMeasurePeriodIndex parses one.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 血糖資料實體類別
 */
public class BloodGlucoseData implements Parcelable {
    private int recordId;
    private int userId;
    private String userName;
    private String date;
    /**
     * Stored as text but read as an integer by getMeasurePeriodIndex, so it needs to hold a plain
     * decimal number such as "2" for that call to work.
     */
    private String measurePeriod;
    /**
     * Kept exactly as supplied; nothing in this class converts units or parses the reading.
     */
    private String glucose;
    /**
     * No constructor takes this value, so it stays null until setCHOL is called.
     */
    private String cholesterol;
    private String textRemark;
    private int serverId;
    private int updateFlag;
    private String status;
    private String autoMeasure;
    private String macAddress;
    private String deviceType;
    private String lastUpdate;

    public BloodGlucoseData() {

    }

    /**
     * Full constructor keyed by numeric user id, which leaves userName and cholesterol null.
     * recordId is the eighth argument, after serverId and updateFlag, not the first as in the
     * field list, so arguments must be passed in this order.
     */
    public BloodGlucoseData(int userID, String date, String measurePeriod, String glu, String textRemark, int serverId, int updateFlag, int recordId,
                            String status, String autoMeasure, String macAddress, String deviceType, String lastUpdate) {
        this.userId = userID;
        this.date = date;
        this.measurePeriod = measurePeriod;
        this.glucose = glu;
        this.textRemark = textRemark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
        this.status = status;
        this.autoMeasure = autoMeasure;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Name-keyed twin of the full id constructor: userId stays 0, which callers cannot tell apart
     * from a real id of 0.
     */
    public BloodGlucoseData(String userName, String date, String measurePeriod, String glu, String textRemark, int serverId, int updateFlag, int recordId,
                            String status, String autoMeasure, String macAddress, String deviceType, String lastUpdate) {
        this.userName = userName;
        this.date = date;
        this.measurePeriod = measurePeriod;
        this.glucose = glu;
        this.textRemark = textRemark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
        this.status = status;
        this.autoMeasure = autoMeasure;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Short form keyed by user id: status, autoMeasure, macAddress, deviceType and lastUpdate stay
     * null, as do userName and cholesterol.
     */
    public BloodGlucoseData(int userID, String date, String measurePeriod, String glu, String remark, int serverId, int updateFlag, int recordId) {

        this.userId = userID;
        this.date = date;
        this.measurePeriod = measurePeriod;
        this.glucose = glu;
        this.textRemark = remark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
    }

    /**
     * Short form keyed by user name: userId stays 0, and the five device and status strings stay
     * null.
     */
    public BloodGlucoseData(String userName, String date, String measurePeriod, String glu, String remark, int serverId, int updateFlag, int recordId) {

        this.userName = userName;
        this.date = date;
        this.measurePeriod = measurePeriod;
        this.glucose = glu;
        this.textRemark = remark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so reordering either side, or adding a field to only one of them, assigns every later
     * value to the wrong field; a new field must go in at the same position in both methods.
     */
    public BloodGlucoseData(Parcel parcel) {
        this.userId = parcel.readInt();
        this.userName = parcel.readString();
        this.date = parcel.readString();
        this.measurePeriod = parcel.readString();
        this.glucose = parcel.readString();
        this.textRemark = parcel.readString();
        this.serverId = parcel.readInt();
        this.updateFlag = parcel.readInt();
        this.recordId = parcel.readInt();
        this.status = parcel.readString();
        this.autoMeasure = parcel.readString();
        this.macAddress = parcel.readString();
        this.deviceType = parcel.readString();
        this.lastUpdate =parcel.readString();
    }

    /**
     * Android looks up this public static field by name to rebuild instances, for example when a
     * reading is put in an Intent extra or Bundle and read back; newArray supplies typed arrays
     * for lists of readings.
     */
    public static final Creator<BloodGlucoseData> CREATOR = new Creator<BloodGlucoseData>() {
        @Override
        public BloodGlucoseData createFromParcel(Parcel in) {
            return new BloodGlucoseData(in);
        }

        @Override
        public BloodGlucoseData[] newArray(int size) {
            return new BloodGlucoseData[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor, the only special content this value flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored and every field is written unconditionally; writeString accepts null, so a
     * null string field comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.date);
        dest.writeString(this.measurePeriod);
        dest.writeString(this.glucose);
        dest.writeString(this.textRemark);
        dest.writeInt(this.serverId);
        dest.writeInt(this.updateFlag);
        dest.writeInt(this.recordId);
        dest.writeString(this.status);
        dest.writeString(this.autoMeasure);
        dest.writeString(this.macAddress);
        dest.writeString(this.deviceType);
        dest.writeString(this.lastUpdate);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userID) {
        this.userId = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Parses measurePeriod on every call: "3" gives 3 and "03" also gives 3, but null, an empty
     * string, surrounding spaces or non-digit text throw NumberFormatException.
     */
    public int getMeasurePeriodIndex(){
        return Integer.parseInt(measurePeriod);
    }

    /**
     * Returns the raw stored text without parsing, so it never throws, even when measurePeriod is
     * null or not numeric.
     */
    public String getMeasurePeriodIndexString() {
        return measurePeriod;
    }

    /**
     * Accepts any text, including non-numeric values, which only fail later in
     * getMeasurePeriodIndex.
     */
    public void setMeasurePeriod(String measurePeriod) {
        this.measurePeriod = measurePeriod;
    }

    public String getGLU() {
        return glucose;
    }

    public void setGLU(String glu) {
        this.glucose = glu;
    }

    public String getCHOL() {
        return cholesterol;
    }

    public void setCHOL(String chol) {
        this.cholesterol = chol;
    }

    public String getRemark() {
        return textRemark;
    }

    public void setRemark(String remark) {
        this.textRemark = remark;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        this.updateFlag = updateFlag;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAutoMeasure() {
        return autoMeasure;
    }

    public void setAutoMeasure(String autoMeasure) {
        this.autoMeasure = autoMeasure;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Prints every field, cholesterol included, with string fields quoted, so a null string shows
     * as 'null'.
     */
    @Override
    public String toString() {
        return "BloodGlucoseData{" +
                "recordId=" + recordId +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", date='" + date + '\'' +
                ", measurePeriod='" + measurePeriod + '\'' +
                ", glucose='" + glucose + '\'' +
                ", cholesterol='" + cholesterol + '\'' +
                ", textRemark='" + textRemark + '\'' +
                ", serverId=" + serverId +
                ", updateFlag=" + updateFlag +
                ", status='" + status + '\'' +
                ", autoMeasure='" + autoMeasure + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                '}';
    }
}
