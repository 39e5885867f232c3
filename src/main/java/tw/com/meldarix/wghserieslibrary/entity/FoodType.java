package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One row of the ft_FoodType lookup table.
 */
public class FoodType {
    private int _foodTypeId;
    private String _name;
    private String _icon;

    public FoodType(int foodTypeId, String name, String icon) {
        this._foodTypeId = foodTypeId;
        this._name = name;
        this._icon = icon;
    }
}
