/*
 * Holds one meal with up to nine image byte arrays, so an instance grows with the images it
 * carries when written to a Parcel. The public constructor takes every field except the local
 * record id and the food database string. Those start as 0 and null, and only setMealRecordId and
 * set_foodDataBase fill them. writeToParcel and the private Parcel constructor handle the same
 * twenty-one fields in the same order, and CREATOR joins them so the receiver rebuilds a copy with
 * equal values.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One meal record (ml_MealRecord): type, date and time, up to nine photos, memo, server id,
 * upload flag, update date, comment id and calories (-1 when not yet analysed). Sent to the
 * upload service as a Parcelable.
 */
public class MealRecord implements Parcelable {
    /**
     * Zero until setMealRecordId is called, since the public constructor does not take it.
     */
    private int _mealRecordId;
    private int _userId;
    private String _mealType;
    private String _mealDate;
    private String _mealTime;
    /**
     * Any of the nine slots may be null. Parcel writes a null array with a length of -1, and
     * createByteArray turns that back into null, so empty slots survive the round trip.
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
    private String _memo;
    private int _serverId;
    private int _updateFlag;
    private String _mealUpdateDate;
    private int _commentID;
    /**
     * This class neither sets nor checks the not-analysed marker; it travels through the parcel
     * like any other double.
     */
    private double _heat;
    /**
     * Not a constructor argument, so it stays null until set_foodDataBase is called; a null string
     * still round-trips through the parcel as null.
     */
    private String _foodDataBase;

    public MealRecord(int userId, String mealType, String mealDate, String mealTime, byte[] btImg1, byte[] btImg2, byte[] btImg3, byte[] btImg4, byte[] btImg5, byte[] btImg6, byte[] btImg7, byte[] btImg8, byte[] btImg9, String memo, int serverId, int updateFlag, String mealUpdateDate, int commentID, double heat) {
        this._userId = userId;
        this._mealType = mealType;
        this._mealDate = mealDate;
        this._mealTime = mealTime;
        this._btImg1 = btImg1;
        this._btImg2 = btImg2;
        this._btImg3 = btImg3;
        this._btImg4 = btImg4;
        this._btImg5 = btImg5;
        this._btImg6 = btImg6;
        this._btImg7 = btImg7;
        this._btImg8 = btImg8;
        this._btImg9 = btImg9;
        this._memo = memo;
        this._serverId = serverId;
        this._updateFlag = updateFlag;
        this._mealUpdateDate = mealUpdateDate;
        this._commentID = commentID;
        this._heat = heat;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or moving one field on only one side shifts every later read. For
     * example, writing the memo before the images would make the first createByteArray read the
     * memo's data as an image.
     */
    private MealRecord(Parcel in) {
        _mealRecordId = in.readInt();
        _userId = in.readInt();
        _mealType = in.readString();
        _mealDate = in.readString();
        _mealTime = in.readString();
        _btImg1 = in.createByteArray();
        _btImg2 = in.createByteArray();
        _btImg3 = in.createByteArray();
        _btImg4 = in.createByteArray();
        _btImg5 = in.createByteArray();
        _btImg6 = in.createByteArray();
        _btImg7 = in.createByteArray();
        _btImg8 = in.createByteArray();
        _btImg9 = in.createByteArray();
        _memo = in.readString();
        _serverId = in.readInt();
        _updateFlag = in.readInt();
        _mealUpdateDate = in.readString();
        _commentID = in.readInt();
        _heat = in.readDouble();
        _foodDataBase = in.readString();
    }

    /**
     * Returns 0 because the record holds no file descriptors, only ints, strings, byte arrays and
     * a double.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored; every call writes the same field sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_mealRecordId);
        dest.writeInt(_userId);
        dest.writeString(_mealType);
        dest.writeString(_mealDate);
        dest.writeString(_mealTime);
        dest.writeByteArray(_btImg1);
        dest.writeByteArray(_btImg2);
        dest.writeByteArray(_btImg3);
        dest.writeByteArray(_btImg4);
        dest.writeByteArray(_btImg5);
        dest.writeByteArray(_btImg6);
        dest.writeByteArray(_btImg7);
        dest.writeByteArray(_btImg8);
        dest.writeByteArray(_btImg9);
        dest.writeString(_memo);
        dest.writeInt(_serverId);
        dest.writeInt(_updateFlag);
        dest.writeString(_mealUpdateDate);
        dest.writeInt(_commentID);
        dest.writeDouble(_heat);
        dest.writeString(_foodDataBase);
    }

    /**
     * Required by the Parcelable contract. createFromParcel hands the parcel to the private
     * constructor, and newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<MealRecord> CREATOR = new Creator<MealRecord>() {
        @Override
        public MealRecord createFromParcel(Parcel in) {
            return new MealRecord(in);
        }

        @Override
        public MealRecord[] newArray(int size) {
            return new MealRecord[size];
        }
    };

    public int getMealRecordId() {
        return _mealRecordId;
    }

    public int getUserId() {
        return _userId;
    }

    public String getMealType() {
        return _mealType;
    }

    public String getMealDate() {
        return _mealDate;
    }

    public String getMealTime() {
        return _mealTime;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes this record; the
     * other image getters behave the same way.
     */
    public byte[] getBtImg1() {
        return _btImg1;
    }

    public byte[] getBtImg2() {
        return _btImg2;
    }

    public byte[] getBtImg3() {
        return _btImg3;
    }

    public byte[] getBtImg4() {
        return _btImg4;
    }

    public byte[] getBtImg5() {
        return _btImg5;
    }

    public byte[] getBtImg6() {
        return _btImg6;
    }

    public byte[] getBtImg7() {
        return _btImg7;
    }

    public byte[] getBtImg8() {
        return _btImg8;
    }

    public byte[] getBtImg9() {
        return _btImg9;
    }

    public String getMemo() {
        return _memo;
    }

    public int getServerId() {
        return _serverId;
    }

    public int getUpdateFlag() {
        return _updateFlag;
    }

    public String getMealUpdateDate() {
        return _mealUpdateDate;
    }

    /**
     * There is no setter for the comment id or the heat, so both keep the values from the
     * constructor or the parcel.
     */
    public int getCommentID() {
        return _commentID;
    }

    public double getHeat() {
        return _heat;
    }

    /**
     * Null if set_foodDataBase was never called on this object, or on the one parcelled to produce
     * it.
     */
    public String get_foodDataBase() {
        return _foodDataBase;
    }

    /**
     * Besides the parcel constructor, this is the only way to give a record its local id, because
     * the public constructor omits it.
     */
    public void setMealRecordId(int mealRecordId) {
        this._mealRecordId = mealRecordId;
    }

    public void setMealType(String mealType) {
        this._mealType = mealType;
    }

    public void setMealDate(String mealDate) {
        this._mealDate = mealDate;
    }

    public void setMealTime(String mealTime) {
        this._mealTime = mealTime;
    }

    /**
     * Stores the caller's array without copying; the other image setters do the same.
     */
    public void setBtImg1(byte[] btImg1) {
        this._btImg1 = btImg1;
    }

    public void setBtImg2(byte[] btImg2) {
        this._btImg2 = btImg2;
    }

    public void setBtImg3(byte[] btImg3) {
        this._btImg3 = btImg3;
    }

    public void setBtImg4(byte[] btImg4) {
        this._btImg4 = btImg4;
    }

    public void setBtImg5(byte[] btImg5) {
        this._btImg5 = btImg5;
    }

    public void setBtImg6(byte[] btImg6) {
        this._btImg6 = btImg6;
    }

    public void setBtImg7(byte[] btImg7) {
        this._btImg7 = btImg7;
    }

    public void setBtImg8(byte[] btImg8) {
        this._btImg8 = btImg8;
    }

    public void setBtImg9(byte[] btImg9) {
        this._btImg9 = btImg9;
    }

    public void setMemo(String memo) {
        this._memo = memo;
    }

    public void setServerId(int serverId) {
        this._serverId = serverId;
    }

    public void setUpdateFlag(int updateFlag) {
        this._updateFlag = updateFlag;
    }

    public void setMealUpdateDate(String mealUpdateDate) {
        this._mealUpdateDate = mealUpdateDate;
    }

    public void set_foodDataBase(String foodDataBase) {
        this._foodDataBase = foodDataBase;
    }
}
