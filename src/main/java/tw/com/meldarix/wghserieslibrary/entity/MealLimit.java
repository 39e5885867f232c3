package tw.com.meldarix.wghserieslibrary.entity;

/**
 * The allowed time window of one meal type (mll_MealLimit), times as "HH:mm".
 */
public class MealLimit {
    private String _mealType;
    private String _beginTime;
    private String _endTime;

    public MealLimit(String mealType, String beginTime, String endTime) {
        this._mealType = mealType;
        this._beginTime = beginTime;
        this._endTime = endTime;
    }

    public String getMealType() {
        return _mealType;
    }

    public String getBeginTime() {
        return _beginTime;
    }

    public String getEndTime() {
        return _endTime;
    }
}
