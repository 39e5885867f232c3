/*
 * Holds one exercise record and passes it between Android components as a Parcelable. A record has
 * a type, remark, calories, duration, time, distance, step count, up to nine image byte arrays and
 * server bookkeeping values. Instances are filled by one of four constructors or by setters.
 * writeToParcel writes all twenty-two fields in a fixed order, which the private Parcel
 * constructor, reached through CREATOR, reads back. getdistance is the only getter that does more
 * than return a field: it rewrites a missing or non-numeric distance to 0 before returning it, so
 * reading the distance can change the stored value.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SportRecord implements Parcelable {
    private int _sportRecordId;
    private int _userId;
    private String _sportType;
    private String _sportTypeName; //運動名稱
    private String _textRemark; //文字記錄
    private float _calorie; //卡路里
    private int _runMinutes; //分鐘
    private String _recordTime;
    /**
     * Kept as text. setdistance stores it unchecked, and getdistance normalizes it when read.
     */
    private String _distance; //距離
    private int _footsteps; //步數
    private String _automeasure; //自動量測
    /**
     * Nine separate image slots. Any of them may be null, and each travels through the parcel on
     * its own.
     */
    private byte[] _btImg1;
    private byte[] _btImg2;
    private byte[] _btImg3;
    private byte[] _btImg4;
    private byte[] _btImg5;
    private byte[] _btImg6;
    private byte[] _btImg7;
    private byte[] _btImg8;
    private byte[] _btImg9;
    private int _serverId;
    private int _updateFlag;

    public SportRecord() {
    }

    /**
     * Full constructor, including the local record id.
     */
    public SportRecord(int sportRecordId, int userId, String sportType, String sportTypeName, String textRemark, float calorie, int runMinutes, String recordTime, String distance, int footsteps, String automeasure, byte[] btImg1, byte[] btImg2, byte[] btImg3, byte[] btImg4, byte[] btImg5, byte[] btImg6, byte[] btImg7, byte[] btImg8, byte[] btImg9, int serverId, int updateFlag) {
        _sportRecordId = sportRecordId;
        _userId = userId;
        _sportType = sportType;
        _sportTypeName = sportTypeName;
        _textRemark = textRemark;
        _calorie = calorie;
        _runMinutes = runMinutes;
        _recordTime = recordTime;
        _distance = distance;
        _footsteps = footsteps;
        _automeasure = automeasure;
        _btImg1 = btImg1;
        _btImg2 = btImg2;
        _btImg3 = btImg3;
        _btImg4 = btImg4;
        _btImg5 = btImg5;
        _btImg6 = btImg6;
        _btImg7 = btImg7;
        _btImg8 = btImg8;
        _btImg9 = btImg9;
        _serverId = serverId;
        _updateFlag = updateFlag;
    }

    /**
     * Same as the full constructor but without the record id, which stays 0.
     */
    public SportRecord(int userId, String sportType, String sportTypeName, String textRemark, float calorie, int runMinutes, String recordTime, String distance, int footsteps, String automeasure, byte[] btImg1, byte[] btImg2, byte[] btImg3, byte[] btImg4, byte[] btImg5, byte[] btImg6, byte[] btImg7, byte[] btImg8, byte[] btImg9, int serverId, int updateFlag) {
        _userId = userId;
        _sportType = sportType;
        _sportTypeName = sportTypeName;
        _textRemark = textRemark;
        _calorie = calorie;
        _runMinutes = runMinutes;
        _recordTime = recordTime;
        _distance = distance;
        _footsteps = footsteps;
        _automeasure = automeasure;
        _btImg1 = btImg1;
        _btImg2 = btImg2;
        _btImg3 = btImg3;
        _btImg4 = btImg4;
        _btImg5 = btImg5;
        _btImg6 = btImg6;
        _btImg7 = btImg7;
        _btImg8 = btImg8;
        _btImg9 = btImg9;
        _serverId = serverId;
        _updateFlag = updateFlag;
    }

    /**
     * Partial record with only type, remark and automeasure set. Numeric fields stay 0, and the
     * other strings and all image arrays stay null.
     */
    public SportRecord(String sportType, String textRemark, String automeasure) {
        _sportType = sportType;
        _textRemark = textRemark;
        _automeasure = automeasure;
    }

    /**
     * Partial record holding just a type and a calorie value; every other field keeps its default.
     */
    public SportRecord(String sportType, float calorie) {
        _sportType = sportType;
        _calorie = calorie;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._sportRecordId);
        dest.writeInt(this._userId);
        dest.writeString(this._sportType);
        dest.writeString(this._sportTypeName);
        dest.writeString(this._textRemark);
        dest.writeFloat(this._calorie);
        dest.writeInt(this._runMinutes);
        dest.writeString(this._recordTime);
        dest.writeString(this._distance);
        dest.writeInt(this._footsteps);
        dest.writeString(this._automeasure);

        // writeByteArray records a null array as null, so createByteArray in the reading
        // constructor gives null back for an empty slot rather than an empty array.
        dest.writeByteArray(this._btImg1);
        dest.writeByteArray(this._btImg2);
        dest.writeByteArray(this._btImg3);
        dest.writeByteArray(this._btImg4);
        dest.writeByteArray(this._btImg5);
        dest.writeByteArray(this._btImg6);
        dest.writeByteArray(this._btImg7);
        dest.writeByteArray(this._btImg8);
        dest.writeByteArray(this._btImg9);

        dest.writeInt(this._serverId);
        dest.writeInt(this._updateFlag);
    }

    /**
     * Reads in the same order writeToParcel writes. The parcel holds no field names, so the two
     * lists must be kept in step, including readFloat at the calorie position.
     */
    private SportRecord(Parcel in) {
        this._sportRecordId = in.readInt();
        this._userId = in.readInt();
        this._sportType = in.readString();
        this._sportTypeName = in.readString();
        this._textRemark = in.readString();
        this._calorie = in.readFloat();
        this._runMinutes = in.readInt();
        this._recordTime = in.readString();
        this._distance = in.readString();
        this._footsteps = in.readInt();
        this._automeasure = in.readString();

        this._btImg1 = in.createByteArray();
        this._btImg2 = in.createByteArray();
        this._btImg3 = in.createByteArray();
        this._btImg4 = in.createByteArray();
        this._btImg5 = in.createByteArray();
        this._btImg6 = in.createByteArray();
        this._btImg7 = in.createByteArray();
        this._btImg8 = in.createByteArray();
        this._btImg9 = in.createByteArray();

        this._serverId = in.readInt();
        this._updateFlag = in.readInt();
    }

    /**
     * Android looks up this public static field by name when it rebuilds SportRecord from a
     * parcel.
     */
    public static final Creator<SportRecord> CREATOR = new Creator<SportRecord>() {
        @Override
        public SportRecord createFromParcel(Parcel in) {
            return new SportRecord(in);
        }

        @Override
        public SportRecord[] newArray(int size) {
            return new SportRecord[size];
        }
    };

    public int getSportRecordId() {
        return _sportRecordId;
    }

    public void setSportRecordId(int sportRecordId) {
        _sportRecordId = sportRecordId;
    }

    public int getUserId() {
        return _userId;
    }

    public void setUserId(int userId) {
        _userId = userId;
    }

    public String getSportType() {
        return _sportType;
    }

    public void setSportType(String sportType) {
        _sportType = sportType;
    }

    public String getSportTypeName() {
        return _sportTypeName;
    }

    public void setSportTypeName(String sportTypeName) {
        _sportTypeName = sportTypeName;
    }

    public String getTextRemark() {
        return _textRemark;
    }

    public void setTextRemark(String textRemark) {
        _textRemark = textRemark;
    }

    public float getCalorie() {
        return _calorie;
    }

    public void setCalorie(float calorie) {
        _calorie = calorie;
    }

    public int getRunMinutes() {
        return _runMinutes;
    }

    public void setRunMinutes(int runMinutes) {
        _runMinutes = runMinutes;
    }

    public String getRecordTime() {
        return _recordTime;
    }

    public void setRecordTime(String recordTime) {
        _recordTime = recordTime;
    }

    /**
     * Replaces _distance with 0 when it is null, empty, NaN in any letter case, or not parseable
     * as a float, then stores that replacement in the field and returns the field. The null test
     * must come first because Float.parseFloat throws NullPointerException, not
     * NumberFormatException, on null. The NaN test is needed because Float.parseFloat accepts NaN.
     * For example, abc becomes 0, 3.5 is returned unchanged, and Infinity passes through as is.
     */
    public String getdistance() {
        if (_distance == null) {
            _distance = "0";
        } else if (_distance.length() == 0) {
            _distance = "0";
        } else if ("NaN".equalsIgnoreCase(_distance)) {
            _distance = "0";
        }

        try {
            // Parsed only as a test. The float value is discarded and the original string is kept,
            // not a reformatted number.
            Float.parseFloat(_distance);
        } catch (NumberFormatException nfe) {
            _distance = "0";
        }

        return _distance;
    }

    /**
     * Stores the value as given. writeToParcel sends the raw field, so an unchecked distance
     * reaches the parcel unless getdistance has run first.
     */
    public void setdistance(String distance) {
        _distance = distance;
    }

    public int getfootsteps() {
        return _footsteps;
    }

    public void setfootsteps(int footsteps) {
        _footsteps = footsteps;
    }

    public String getautomeasure() {
        return _automeasure;
    }

    public void setautomeasure(String automeasure) {
        _automeasure = automeasure;
    }

    public byte[] getBtImg1() {
        return _btImg1;
    }

    public void setBtImg1(byte[] btImg1) {
        _btImg1 = btImg1;
    }

    public byte[] getBtImg2() {
        return _btImg2;
    }

    public void setBtImg2(byte[] btImg2) {
        _btImg2 = btImg2;
    }

    public byte[] getBtImg3() {
        return _btImg3;
    }

    public void setBtImg3(byte[] btImg3) {
        _btImg3 = btImg3;
    }

    public byte[] getBtImg4() {
        return _btImg4;
    }

    public void setBtImg4(byte[] btImg4) {
        _btImg4 = btImg4;
    }

    public byte[] getBtImg5() {
        return _btImg5;
    }

    public void setBtImg5(byte[] btImg5) {
        _btImg5 = btImg5;
    }

    public byte[] getBtImg6() {
        return _btImg6;
    }

    public void setBtImg6(byte[] btImg6) {
        _btImg6 = btImg6;
    }

    public byte[] getBtImg7() {
        return _btImg7;
    }

    public void setBtImg7(byte[] btImg7) {
        _btImg7 = btImg7;
    }

    public byte[] getBtImg8() {
        return _btImg8;
    }

    public void setBtImg8(byte[] btImg8) {
        _btImg8 = btImg8;
    }

    public byte[] getBtImg9() {
        return _btImg9;
    }

    public void setBtImg9(byte[] btImg9) {
        _btImg9 = btImg9;
    }

    public int getServerId() {
        return _serverId;
    }

    public void setServerId(int serverId) {
        _serverId = serverId;
    }

    public int getUpdateFlag() {
        return _updateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        _updateFlag = updateFlag;
    }
}
