/*
 * Holds one blood pressure reading (systolic, diastolic and pulse) with its user, device and sync
 * bookkeeping, and lets Android pass it between components as a Parcelable. Five constructors fill
 * different subsets of the fields: they are keyed by numeric user id or by user name, and they
 * differ in whether they take the device and status strings and the avi and api values. Any field
 * a constructor skips keeps the Java default, null or 0. writeToParcel writes all eighteen fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order. Readings stay as the strings supplied and are never parsed here.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 血壓資料實體類別
 */

public class BloodPressureData implements Parcelable{
    private int userId;
    private String userName;
    private String date;
    /**
     * Filled from the constructors' systolic parameter and kept as text.
     */
    private String sbp;
    /**
     * Filled from the constructors' diastolic parameter and kept as text.
     */
    private String dbp;
    private String pulse;
    private String textRemark;
    private int serverId;
    private int updateFlag;
    private int recordId;
    /**
     * Exposed through getIRPDFlag and setIRPDFlag, whose names differ from the field; it travels
     * in the parcel as an int right after recordId.
     */
    private int RPDFlag;
    private String status;
    private String autoMeasure;
    private String macAddress;
    private String deviceType;
    private String lastUpdate;
    /**
     * Only the two seventeen-argument constructors, setAVI and the Parcel constructor assign this.
     * Otherwise it stays 0, and that 0 is written to the parcel and read back unchanged; the same
     * holds for api.
     */
    private int avi;
    private int api;

    public BloodPressureData() {

    }

    /**
     * Id-keyed constructor without avi and api: userName stays null and avi and api stay 0.
     */
    public BloodPressureData(int userId, String date, String systolic, String diastolic, String pulse, String remark
            , int serverId, int updateFlag, int recordId, int rpdFlag, String status, String autoMeasure, String macAddress, String deviceType, String lastUpdate) {
        this.userId = userId;
        this.date = date;
        this.sbp = systolic;
        this.dbp = diastolic;
        this.pulse =pulse;
        this.textRemark = remark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
        this.RPDFlag =rpdFlag;
        this.status = status;
        this.autoMeasure = autoMeasure;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Name-keyed counterpart of the fifteen-argument id constructor: userId, avi and api all stay
     * 0.
     */
    public BloodPressureData(String userName, String date, String systolic, String diastolic, String pulse, String remark
            , int serverId, int updateFlag, int recordId, int rpdFlag, String status, String autoMeasure, String macAddress, String deviceType, String lastUpdate) {
        this.userName = userName;
        this.date = date;
        this.sbp = systolic;
        this.dbp = diastolic;
        this.pulse =pulse;
        this.textRemark = remark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
        this.RPDFlag =rpdFlag;
        this.status = status;
        this.autoMeasure = autoMeasure;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Name-keyed constructor that also sets avi and api; only userId is left at its default of 0.
     */
    public BloodPressureData(String userName, String date, String systolic, String diastolic, String pulse, String remark
            , int serverId, int updateFlag, int recordId, int rpdFlag, String status, String autoMeasure, String macAddress, String deviceType, String lastUpdate, int avi, int api) {
        this.userName = userName;
        this.date = date;
        this.sbp = systolic;
        this.dbp = diastolic;
        this.pulse =pulse;
        this.textRemark = remark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
        this.RPDFlag =rpdFlag;
        this.status = status;
        this.autoMeasure = autoMeasure;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.lastUpdate = lastUpdate;
        this.avi = avi;
        this.api = api;
    }

    /**
     * Id-keyed constructor that also sets avi and api; only userName is left null. It differs from
     * the name-keyed version only in the first parameter's type, which is how Java picks between
     * the two.
     */
    public BloodPressureData(int userId, String date, String systolic, String diastolic, String pulse, String remark
            , int serverId, int updateFlag, int recordId, int rpdFlag, String status, String autoMeasure, String macAddress, String deviceType, String lastUpdate, int avi, int api) {
        this.userId = userId;
        this.date = date;
        this.sbp = systolic;
        this.dbp = diastolic;
        this.pulse =pulse;
        this.textRemark = remark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
        this.RPDFlag =rpdFlag;
        this.status = status;
        this.autoMeasure = autoMeasure;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.lastUpdate = lastUpdate;
        this.avi = avi;
        this.api = api;
    }

    /**
     * Shortest form, keyed by name only: status, autoMeasure, macAddress, deviceType and
     * lastUpdate stay null, and userId, avi and api stay 0. No id-keyed version of this short form
     * exists.
     */
    public BloodPressureData(String userName, String date, String systolic, String diastolic, String pulse, String remark
            , int serverId, int updateFlag, int recordId, int rpdFlag) {
        this.userName = userName;
        this.date = date;
        this.sbp = systolic;
        this.dbp = diastolic;
        this.pulse =pulse;
        this.textRemark = remark;
        this.serverId = serverId;
        this.updateFlag = updateFlag;
        this.recordId = recordId;
        this.RPDFlag =rpdFlag;
    }

    /**
     * Reads seven ints and eleven strings, interleaved in exactly the order writeToParcel writes
     * them. A Parcel carries no field names, so changing the order, or adding a field on one side
     * only, assigns every later value to the wrong field.
     */
    public BloodPressureData(Parcel parcel) {
        this.userId = parcel.readInt();
        this.userName = parcel.readString();
        this.date = parcel.readString();
        this.sbp = parcel.readString();
        this.dbp = parcel.readString();
        this.pulse = parcel.readString();
        this.textRemark = parcel.readString();
        this.serverId = parcel.readInt();
        this.updateFlag = parcel.readInt();
        this.recordId = parcel.readInt();
        this.RPDFlag = parcel.readInt();
        this.status = parcel.readString();
        this.autoMeasure = parcel.readString();
        this.macAddress = parcel.readString();
        this.deviceType = parcel.readString();
        this.lastUpdate = parcel.readString();
        this.avi = parcel.readInt();
        this.api = parcel.readInt();
    }

    /**
     * Android finds this public static field by name to rebuild readings from a Parcel, for
     * example from an Intent extra or a Bundle; newArray gives typed arrays for lists of readings.
     */
    public static final Creator<BloodPressureData> CREATOR = new Creator<BloodPressureData>() {
        @Override
        public BloodPressureData createFromParcel(Parcel in) {
            return new BloodPressureData(in);
        }

        @Override
        public BloodPressureData[] newArray(int size) {
            return new BloodPressureData[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all eighteen fields whatever the flags, with avi and api last. New fields can be
     * appended after them as long as the Parcel constructor reads them at the same positions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(this.userName);
        dest.writeString(this.date);
        dest.writeString(this.sbp);
        dest.writeString(this.dbp);
        dest.writeString(this.pulse);
        dest.writeString(this.textRemark);
        dest.writeInt(this.serverId);
        dest.writeInt(this.updateFlag);
        dest.writeInt(this.recordId);
        dest.writeInt(this.RPDFlag);
        dest.writeString(this.status);
        dest.writeString(this.autoMeasure);
        dest.writeString(this.macAddress);
        dest.writeString(this.deviceType);
        dest.writeString(this.lastUpdate);
        dest.writeInt(this.avi);
        dest.writeInt(this.api);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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
     * Returns the systolic text exactly as stored, so a caller that needs a number must parse it
     * and handle null or non-numeric text itself.
     */
    public String getSBP() {
        return sbp;
    }

    public void setSBP(String sbp) {
        this.sbp = sbp;
    }

    public String getDBP() {
        return dbp;
    }

    public void setDBP(String dbp) {
        this.dbp = dbp;
    }

    public String getPulse() {
        return pulse;
    }

    public void setPulse(String pulse) {
        this.pulse = pulse;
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

    /**
     * Returns RPDFlag unchanged under a differently spelled accessor name.
     */
    public int getIRPDFlag() {
        return RPDFlag;
    }

    public void setIRPDFlag(int RPDFlag) {
        this.RPDFlag = RPDFlag;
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
     * Returns 0 for readings built by a constructor without avi, which a caller cannot tell apart
     * from a stored 0.
     */
    public int getAVI() {
        return avi;
    }

    public void setAVI(int avi) {
        this.avi = avi;
    }

    public int getAPI() {
        return api;
    }

    public void setAPI(int api) {
        this.api = api;
    }

    /**
     * Prints all eighteen fields in declaration order with string fields quoted, so a null string
     * shows as 'null'.
     */
    @Override
    public String toString() {
        return "BloodPressureData{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", date='" + date + '\'' +
                ", sbp='" + sbp + '\'' +
                ", dbp='" + dbp + '\'' +
                ", pulse='" + pulse + '\'' +
                ", textRemark='" + textRemark + '\'' +
                ", serverId=" + serverId +
                ", updateFlag=" + updateFlag +
                ", recordId=" + recordId +
                ", RPDFlag=" + RPDFlag +
                ", status='" + status + '\'' +
                ", autoMeasure='" + autoMeasure + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                ", avi=" + avi +
                ", api=" + api +
                '}';
    }


}
