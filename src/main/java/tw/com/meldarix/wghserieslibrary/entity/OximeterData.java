/*
 * Carries one oximeter reading and passes it between Android components as a Parcelable. Oxygen
 * saturation and heart rate are ints; record time, server id, status and device details are
 * strings. writeToParcel and the protected Parcel constructor, reached through CREATOR, move all
 * nine fields in the same fixed order.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OximeterData implements Parcelable {
    private int spo2 ;
    private int heartRate;
    private String recordTime;
    private String serverId;
    private String status;
    private String mac;
    private String version;
    private String deviceType;
    private String memo;

    public OximeterData() {}

    /**
     * Sets the reading and its bookkeeping only. mac, version, deviceType and memo stay null until
     * their setters run.
     */
    public OximeterData(int spo2, int heartRate, String recordTime, String serverId, String status){
        this.spo2 = spo2 ;
        this.heartRate = heartRate;
        this.recordTime = recordTime;
        this.serverId = serverId;
        this.status = status;
    }

    /**
     * The read order must mirror writeToParcel field for field, because the parcel stores values
     * without names. Being protected, this constructor can also be called from a subclass.
     */
    protected OximeterData(Parcel in) {
        spo2 = in.readInt();
        heartRate = in.readInt();
        recordTime = in.readString();
        serverId = in.readString();
        status = in.readString();
        mac = in.readString();
        version = in.readString();
        deviceType = in.readString();
        memo = in.readString();
    }


    public int getSpo2() {
        return spo2;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public String getServerID() {
        return serverId;
    }

    public void setServerID(String serverID) {
        this.serverId = serverID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(spo2);
        dest.writeInt(heartRate);
        dest.writeString(recordTime);
        dest.writeString(serverId);
        dest.writeString(status);
        dest.writeString(mac);
        dest.writeString(version);
        dest.writeString(deviceType);
        dest.writeString(memo);
    }

    /**
     * Android finds this public static field by name when it rebuilds OximeterData from a parcel.
     */
    public static final Creator<OximeterData> CREATOR = new Creator<OximeterData>() {
        @Override
        public OximeterData createFromParcel(Parcel in) {
            return new OximeterData(in);
        }

        @Override
        public OximeterData[] newArray(int size) {
            return new OximeterData[size];
        }
    };
}
