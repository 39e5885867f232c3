/*
 * Holds one calorie analysis as fifteen public fields filled by the constructor. There are no
 * methods, so callers read and write the fields directly. Nothing keeps the heat value consistent
 * with the portion values.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * The calorie analysis of one meal record (MealCalorieData table): total heat, the six food
 * group portions and the nutritionist feedback. Callers read the fields directly.
 */
public class MealCalorieData {
    public int _CalorieId;
    /**
     * Stored as given; this class does not check it against any meal record.
     */
    public int _MealId;
    public double _Heat;
    /**
     * Portions are doubles, so a fractional value such as 0.5 is kept exactly as passed.
     */
    public double _MainFood;
    public double _ProteinLow;
    public double _ProteinMid;
    public double _ProteinHigh;
    public double _Sugar;
    public double _Fruits;
    public double _Vegetables;
    public double _Oil;
    /**
     * The three milk fields are separate and are never summed in this class.
     */
    public double _MilkLow;
    public double _MilkFull;
    public double _MilkSkim;
    public String _Feedback;

    public MealCalorieData(int calorieId, int mealId, double heat, double mainFood, double proteinLow, double proteinMid, double proteinHigh, double sugar, double fruits, double vegetables, double oil, double milkLow, double milkFull, double milkSkim, String feedback) {
        this._CalorieId = calorieId;
        this._MealId = mealId;
        this._Heat = heat;
        this._MainFood = mainFood;
        this._ProteinLow = proteinLow;
        this._ProteinMid = proteinMid;
        this._ProteinHigh = proteinHigh;
        this._Sugar = sugar;
        this._Fruits = fruits;
        this._Vegetables = vegetables;
        this._Oil = oil;
        this._MilkLow = milkLow;
        this._MilkFull = milkFull;
        this._MilkSkim = milkSkim;
        this._Feedback = feedback;
    }
}
