/*
 * Holds one scale reading in twenty-five fields, all set by a single constructor. Only eight
 * values have both a getter and a setter: kilogram weight, body fat, water, muscle, bone, BMR,
 * impedance and visceral fat level. The rest can be set only through the constructor and cannot be
 * read through this class. That covers the time parts, the pound and stone weights, BMI and the
 * later body values.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One body-composition reading from a scale: time, weight in three units and the body
 * values. wgt_add fills the values the scale reports and stores them as a weight record.
 */
public class IHealthData {
    private int _dataId;
    private int _userNo;
    /**
     * The reading time is kept as six separate integers, year down to second, rather than one
     * timestamp; nothing here checks their ranges.
     */
    private int _year;
    private int _month;
    private int _day;
    private int _hour;
    private int _minute;
    private int _second;
    /**
     * The three weights are stored as passed in. setKWeight changes only the kilogram value, so
     * after calling it the pound and stone fields no longer match.
     */
    private float _kWeight;
    private float _lbWeight;
    private float _stWeight;
    private float _bmi;
    private float _bf;
    private float _water;
    private float _muscle;
    private float _bone;
    /**
     * Among the body values only BMR, physical age and _dci are ints, and the rest are floats, so
     * setBMR cannot keep a fraction.
     */
    private int _bmr;
    private float _impedance;
    private float _visceralFatLevel;
    private float _protein;
    private float _fatMass;
    private float _muscleRate;
    private float _metabolismPower;
    private int _physicalAge;
    private int _dci;

    /**
     * Parameters follow the field order exactly. Because most neighbours share the same type,
     * swapping two arguments still compiles and silently stores the wrong values.
     */
    public IHealthData(int dataId, int userNo, int year, int month, int day, int hour, int minute, int second, float kWeight, float lbWeight, float stWeight, float bmi, float bf, float water, float muscle, float bone, int bmr, float impedance, float visceralFatLevel, float protein, float fatMass, float muscleRate, float metabolismPower, int physicalAge, int dci) {
        this._dataId = dataId;
        this._userNo = userNo;
        this._year = year;
        this._month = month;
        this._day = day;
        this._hour = hour;
        this._minute = minute;
        this._second = second;
        this._kWeight = kWeight;
        this._lbWeight = lbWeight;
        this._stWeight = stWeight;
        this._bmi = bmi;
        this._bf = bf;
        this._water = water;
        this._muscle = muscle;
        this._bone = bone;
        this._bmr = bmr;
        this._impedance = impedance;
        this._visceralFatLevel = visceralFatLevel;
        this._protein = protein;
        this._fatMass = fatMass;
        this._muscleRate = muscleRate;
        this._metabolismPower = metabolismPower;
        this._physicalAge = physicalAge;
        this._dci = dci;
    }

    public float getKWeight() {
        return _kWeight;
    }

    public float getBf() {
        return _bf;
    }

    public float getWater() {
        return _water;
    }

    public float getMuscle() {
        return _muscle;
    }

    public float getBone() {
        return _bone;
    }

    public int getBMR() {
        return _bmr;
    }

    public float getImpedance() {
        return _impedance;
    }

    public float getVisceralFatLevel() {
        return _visceralFatLevel;
    }

    /**
     * Leaves BMI and every other field as they were; nothing is recomputed from the new weight.
     */
    public void setKWeight(float kWeight) {
        this._kWeight = kWeight;
    }

    public void setBf(float bf) {
        this._bf = bf;
    }

    public void setWater(float water) {
        this._water = water;
    }

    public void setMuscle(float muscle) {
        this._muscle = muscle;
    }

    public void setBone(float bone) {
        this._bone = bone;
    }

    public void setBMR(int bmr) {
        this._bmr = bmr;
    }

    public void setImpedance(float impedance) {
        this._impedance = impedance;
    }

    public void setVisceralFatLevel(float visceralFatLevel) {
        this._visceralFatLevel = visceralFatLevel;
    }
}
