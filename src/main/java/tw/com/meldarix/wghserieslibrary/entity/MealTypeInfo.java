package tw.com.meldarix.wghserieslibrary.entity;

import android.graphics.drawable.Drawable;

/**
 * One entry of the meal type list: its icon and name.
 */
public class MealTypeInfo {
    private Drawable _mealTypeIcon;
    private String _mealTypeName;

    public MealTypeInfo(Drawable mealTypeIcon, String mealTypeName) {
        this._mealTypeIcon = mealTypeIcon;
        this._mealTypeName = mealTypeName;
    }

    public String getMealTypeName() {
        return _mealTypeName;
    }
}
