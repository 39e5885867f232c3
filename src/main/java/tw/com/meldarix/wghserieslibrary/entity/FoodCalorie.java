/*
 * Holds one food calorie row as seven values that the constructor sets once. The class declares no
 * getters or setters, so its own methods offer no way to read or change them.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One row of the fc_FoodCalorie lookup table.
 */
public class FoodCalorie {
    private int _foodCalorieId;
    private int _foodTypeId;
    private String _foodName;
    private float _unitCount;
    private String _unitName;
    /**
     * Paired with _calorieUnit and stored as given; no unit conversion happens here.
     */
    private float _calorieValue;
    private String _calorieUnit;

    public FoodCalorie(int foodCalorieId, int foodTypeId, String foodName, float unitCount, String unitName, float calorieValue, String calorieUnit) {
        this._foodCalorieId = foodCalorieId;
        this._foodTypeId = foodTypeId;
        this._foodName = foodName;
        this._unitCount = unitCount;
        this._unitName = unitName;
        this._calorieValue = calorieValue;
        this._calorieUnit = calorieUnit;
    }
}
