/*
 * Holds one food item: its name, calorie, weight and portion text, plus two boolean marks,
 * favorite and checkbox. The single constructor requires all six values; after that, each value
 * can be read or replaced through its own getter and setter. Nothing is parsed or validated, and
 * unlike the reading entities, the class is not Parcelable.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * 飲食資料實體類別
 */

public class FoodEntity {
    private String _food;
    private String _cal;
    private String _weight;
    private String _portion;
    private boolean _favorite;
    private boolean _checkbox;

    /**
     * There is no no-argument constructor, so every instance starts with both booleans chosen by
     * the caller.
     */
    public FoodEntity(String food, String cal, String weight, String portion, boolean favorite, boolean checkbox) {
        this._food =food;
        this._cal =cal;
        this._weight =weight;
        this._portion =portion;
        this._favorite =favorite;
        this._checkbox =checkbox;
    }

    public String get_food() {
        return _food;
    }

    public void set_food(String _food) {
        this._food = _food;
    }

    public String get_cal() {
        return _cal;
    }

    public void set_cal(String _cal) {
        this._cal = _cal;
    }

    public String get_weight() {
        return _weight;
    }

    public void set_weight(String _weight) {
        this._weight = _weight;
    }

    public String get_portion() {
        return _portion;
    }

    public void set_portion(String _portion) {
        this._portion = _portion;
    }

    public boolean is_favorite() {
        return _favorite;
    }

    public void set_favorite(boolean _favorite) {
        this._favorite = _favorite;
    }

    public boolean is_checkbox() {
        return _checkbox;
    }

    public void set_checkbox(boolean _checkbox) {
        this._checkbox = _checkbox;
    }
}
