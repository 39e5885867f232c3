/*
 * Holds one plan as thirty-four fields. The public constructor takes twenty-nine of them. Current
 * body fat, current waistline, current buttocks, serial number and user id start as 0 or null and
 * are filled only through their setters or from a Parcel. writeToParcel writes all thirty-four in
 * declaration order, and the private Parcel constructor reads them back in the same order. Every
 * setter stores its argument unchanged, so no method checks that meal windows are ordered or that
 * targets differ from initial values.
 */
package tw.com.meldarix.wghserieslibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member's weight-loss plan: plan id and period, age, gender and height, the initial (Ft),
 * target (Tg) and current (Cur) body values, exercise and activity settings, the three meal
 * windows and the fasting windows. Body fat is a fraction (0.25 for 25%). Passed between the
 * plan screens and services as a Parcelable.
 */
public class MemberPlan implements Parcelable {
    private int _memberPlanId;
    private String _startDate;
    private String _endDate;
    private int _age;
    private String _gender;
    /**
     * Height is kept as a String, unlike the float weights, so any arithmetic on it needs parsing
     * by the caller.
     */
    private String _height;
    /**
     * Initial and target values sit side by side for weight, body fat, waistline and buttocks, and
     * nothing here computes the difference. A plan from 72 to 65 kg, or body fat from 0.28 to 0.22
     * (six percentage points), is only implied by the two stored numbers.
     */
    private float _ftWeight;
    private float _tgWeight;
    private float _ftBodyFat;
    private float _tgBodyFat;
    private float _ftWaistline;
    private float _tgWaistline;
    private float _ftButtocks;
    private float _tgButtocks;
    /**
     * Current weight is a constructor argument. The other current values come later in the field
     * list and start at 0 until their setters run.
     */
    private float _curWeight;
    /**
     * These four settings are plain ints with no range checks; zero or negative values are stored
     * as given.
     */
    private int _sportCount;
    private int _sportOneMin;
    private int _activity;
    private int _reducingCalorie;
    /**
     * Each window is a start and end string pair. No parsing or comparison happens here, so an end
     * earlier than its start is kept as is.
     */
    private String _breakfastST;
    private String _breakfastET;
    private String _lunchST;
    private String _lunchET;
    private String _dinnerST;
    private String _dinnerET;
    private String _forbiddenST1;
    private String _forbiddenET1;
    private String _forbiddenST2;
    private String _forbiddenET2;
    private float _curBodyFat;
    private float _curWaistline;
    private float _curButtocks;
    /**
     * Neither is a constructor argument; they start as null and 0 and are filled through
     * setSerialNo and setUserId or from a parcel.
     */
    private String _serialNo;
    private int _userId;

    /**
     * Takes twenty-nine positional arguments in field declaration order up to _forbiddenET2. Many
     * neighbours share a type, so swapping two floats or two strings compiles cleanly and stores
     * wrong values.
     */
    public MemberPlan(int memberPlanId, String startDate, String endDate, int age, String gender, String height, float ftWeight, float tgWeight, float ftBodyFat, float tgBodyFat, float ftWaistline, float tgWaistline, float ftButtocks, float tgButtocks, float curWeight, int sportCount, int sportOneMin, int activity, int reducingCalorie, String breakfastST, String breakfastET, String lunchST, String lunchET, String dinnerST, String dinnerET, String forbiddenST1, String forbiddenET1, String forbiddenST2, String forbiddenET2) {
        this._memberPlanId = memberPlanId;
        this._startDate = startDate;
        this._endDate = endDate;
        this._age = age;
        this._gender = gender;
        this._height = height;
        this._ftWeight = ftWeight;
        this._tgWeight = tgWeight;
        this._ftBodyFat = ftBodyFat;
        this._tgBodyFat = tgBodyFat;
        this._ftWaistline = ftWaistline;
        this._tgWaistline = tgWaistline;
        this._ftButtocks = ftButtocks;
        this._tgButtocks = tgButtocks;
        this._curWeight = curWeight;
        this._sportCount = sportCount;
        this._sportOneMin = sportOneMin;
        this._activity = activity;
        this._reducingCalorie = reducingCalorie;
        this._breakfastST = breakfastST;
        this._breakfastET = breakfastET;
        this._lunchST = lunchST;
        this._lunchET = lunchET;
        this._dinnerST = dinnerST;
        this._dinnerET = dinnerET;
        this._forbiddenST1 = forbiddenST1;
        this._forbiddenET1 = forbiddenET1;
        this._forbiddenST2 = forbiddenST2;
        this._forbiddenET2 = forbiddenET2;
    }

    /**
     * Mirrors writeToParcel field by field. A Parcel keeps no names, so the reads here must match
     * the writes there in order and type. Reading a string where a float was written would shift
     * the position and garble every field after it.
     */
    private MemberPlan(Parcel in) {
        _memberPlanId = in.readInt();
        _startDate = in.readString();
        _endDate = in.readString();
        _age = in.readInt();
        _gender = in.readString();
        _height = in.readString();
        _ftWeight = in.readFloat();
        _tgWeight = in.readFloat();
        _ftBodyFat = in.readFloat();
        _tgBodyFat = in.readFloat();
        _ftWaistline = in.readFloat();
        _tgWaistline = in.readFloat();
        _ftButtocks = in.readFloat();
        _tgButtocks = in.readFloat();
        _curWeight = in.readFloat();
        _sportCount = in.readInt();
        _sportOneMin = in.readInt();
        _activity = in.readInt();
        _reducingCalorie = in.readInt();
        _breakfastST = in.readString();
        _breakfastET = in.readString();
        _lunchST = in.readString();
        _lunchET = in.readString();
        _dinnerST = in.readString();
        _dinnerET = in.readString();
        _forbiddenST1 = in.readString();
        _forbiddenET1 = in.readString();
        _forbiddenST2 = in.readString();
        _forbiddenET2 = in.readString();
        // These five fields come last in the parcel, after the fasting windows, even though the
        // constructor does not take them. A new field has to be added at the same position on both
        // the write and the read side.
        _curBodyFat = in.readFloat();
        _curWaistline = in.readFloat();
        _curButtocks = in.readFloat();
        _serialNo = in.readString();
        _userId = in.readInt();
    }

    /**
     * Returns 0 because the plan carries only ints, floats and strings, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not used; every call writes the same thirty-four values in declaration order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_memberPlanId);
        dest.writeString(_startDate);
        dest.writeString(_endDate);
        dest.writeInt(_age);
        dest.writeString(_gender);
        dest.writeString(_height);
        dest.writeFloat(_ftWeight);
        dest.writeFloat(_tgWeight);
        dest.writeFloat(_ftBodyFat);
        dest.writeFloat(_tgBodyFat);
        dest.writeFloat(_ftWaistline);
        dest.writeFloat(_tgWaistline);
        dest.writeFloat(_ftButtocks);
        dest.writeFloat(_tgButtocks);
        dest.writeFloat(_curWeight);
        dest.writeInt(_sportCount);
        dest.writeInt(_sportOneMin);
        dest.writeInt(_activity);
        dest.writeInt(_reducingCalorie);
        dest.writeString(_breakfastST);
        dest.writeString(_breakfastET);
        dest.writeString(_lunchST);
        dest.writeString(_lunchET);
        dest.writeString(_dinnerST);
        dest.writeString(_dinnerET);
        dest.writeString(_forbiddenST1);
        dest.writeString(_forbiddenET1);
        dest.writeString(_forbiddenST2);
        dest.writeString(_forbiddenET2);
        dest.writeFloat(_curBodyFat);
        dest.writeFloat(_curWaistline);
        dest.writeFloat(_curButtocks);
        dest.writeString(_serialNo);
        dest.writeInt(_userId);
    }

    /**
     * CREATOR is the Parcelable entry point. createFromParcel hands the parcel to the private
     * constructor, and newArray allocates an array of nulls of the given size.
     */
    public static final Creator<MemberPlan> CREATOR = new Creator<MemberPlan>() {
        @Override
        public MemberPlan createFromParcel(Parcel in) {
            return new MemberPlan(in);
        }

        @Override
        public MemberPlan[] newArray(int size) {
            return new MemberPlan[size];
        }
    };

    /**
     * Returns 0 when the plan came from the public constructor and setUserId was never called.
     */
    public int getUserId() {
        return _userId;
    }

    public int getMemberPlanId() {
        return _memberPlanId;
    }

    public String getGender() {
        return _gender;
    }

    public int getAge() {
        return _age;
    }

    /**
     * Returns the stored string unchanged; an empty or non-numeric height is not caught here.
     */
    public String getHeight() {
        return _height;
    }

    public float getFtWeight() {
        return _ftWeight;
    }

    public float getTgWeight() {
        return _tgWeight;
    }

    /**
     * Returns the stored fraction; no conversion to a percentage happens here.
     */
    public float getFtBodyFat() {
        return _ftBodyFat;
    }

    public float getTgBodyFat() {
        return _tgBodyFat;
    }

    public float getFtWaistline() {
        return _ftWaistline;
    }

    public float getTgWaistline() {
        return _tgWaistline;
    }

    public float getFtButtocks() {
        return _ftButtocks;
    }

    public float getTgButtocks() {
        return _tgButtocks;
    }

    /**
     * Returns whatever the constructor or setCurWeight last stored; this class does not update it
     * from any reading.
     */
    public float getCurWeight() {
        return _curWeight;
    }

    public int getSportCount() {
        return _sportCount;
    }

    public int getSportOneMin() {
        return _sportOneMin;
    }

    public String getStartDate() {
        return _startDate;
    }

    public String getEndDate() {
        return _endDate;
    }

    public int getActivity() {
        return _activity;
    }

    /**
     * Returns the value as given; nothing here derives it from the weights, activity or exercise
     * settings.
     */
    public int getReducingCalorie() {
        return _reducingCalorie;
    }

    /**
     * Each window getter returns the stored string, or null if none was given; no default window
     * is supplied.
     */
    public String getBreakfastST() {
        return _breakfastST;
    }

    public String getBreakfastET() {
        return _breakfastET;
    }

    public String getLunchST() {
        return _lunchST;
    }

    public String getLunchET() {
        return _lunchET;
    }

    public String getDinnerST() {
        return _dinnerST;
    }

    public String getDinnerET() {
        return _dinnerET;
    }

    public String getForbiddenST1() {
        return _forbiddenST1;
    }

    public String getForbiddenET1() {
        return _forbiddenET1;
    }

    public String getForbiddenST2() {
        return _forbiddenST2;
    }

    public String getForbiddenET2() {
        return _forbiddenET2;
    }

    /**
     * Setters assign without validation and do not touch related fields. For example, changing the
     * target weight leaves the reducing calorie value and the dates as they were.
     */
    public void setMemberPlanId(int memberPlanId) {
        this._memberPlanId = memberPlanId;
    }

    public void setStartDate(String startDate) {
        this._startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this._endDate = endDate;
    }

    public void setAge(int age) {
        this._age = age;
    }

    public void setGender(String gender) {
        this._gender = gender;
    }

    public void setHeight(String height) {
        this._height = height;
    }

    public void setFtWeight(float ftWeight) {
        this._ftWeight = ftWeight;
    }

    public void setTgWeight(float tgWeight) {
        this._tgWeight = tgWeight;
    }

    public void setFtBodyFat(float ftBodyFat) {
        this._ftBodyFat = ftBodyFat;
    }

    public void setTgBodyFat(float tgBodyFat) {
        this._tgBodyFat = tgBodyFat;
    }

    public void setFtWaistline(float ftWaistline) {
        this._ftWaistline = ftWaistline;
    }

    public void setTgWaistline(float tgWaistline) {
        this._tgWaistline = tgWaistline;
    }

    public void setFtButtocks(float ftButtocks) {
        this._ftButtocks = ftButtocks;
    }

    public void setTgButtocks(float tgButtocks) {
        this._tgButtocks = tgButtocks;
    }

    public void setCurWeight(float curWeight) {
        this._curWeight = curWeight;
    }

    public void setSportCount(int sportCount) {
        this._sportCount = sportCount;
    }

    public void setSportOneMin(int sportOneMin) {
        this._sportOneMin = sportOneMin;
    }

    public void setActivity(int activity) {
        this._activity = activity;
    }

    public void setReducingCalorie(int reducingCalorie) {
        this._reducingCalorie = reducingCalorie;
    }

    public void setBreakfastST(String breakfastST) {
        this._breakfastST = breakfastST;
    }

    public void setBreakfastET(String breakfastET) {
        this._breakfastET = breakfastET;
    }

    public void setLunchST(String lunchST) {
        this._lunchST = lunchST;
    }

    public void setLunchET(String lunchET) {
        this._lunchET = lunchET;
    }

    public void setDinnerST(String dinnerST) {
        this._dinnerST = dinnerST;
    }

    public void setDinnerET(String dinnerET) {
        this._dinnerET = dinnerET;
    }

    public void setForbiddenST1(String forbiddenST1) {
        this._forbiddenST1 = forbiddenST1;
    }

    public void setForbiddenET1(String forbiddenET1) {
        this._forbiddenET1 = forbiddenET1;
    }

    public void setForbiddenST2(String forbiddenST2) {
        this._forbiddenST2 = forbiddenST2;
    }

    public void setForbiddenET2(String forbiddenET2) {
        this._forbiddenET2 = forbiddenET2;
    }

    /**
     * The three current-value setters have no matching getters in this class, so these values
     * leave the object only through writeToParcel.
     */
    public void setCurBodyFat(float curBodyFat) {
        this._curBodyFat = curBodyFat;
    }

    public void setCurWaistline(float curWaistline) {
        this._curWaistline = curWaistline;
    }

    public void setCurButtocks(float curButtocks) {
        this._curButtocks = curButtocks;
    }

    /**
     * The serial number likewise has a setter and is parcelled, but it has no getter here.
     */
    public void setSerialNo(String serialNo) {
        this._serialNo = serialNo;
    }

    /**
     * Besides the parcel, this is the only way to set the user id, since the public constructor
     * omits it.
     */
    public void setUserId(int userId) {
        this._userId = userId;
    }
}
