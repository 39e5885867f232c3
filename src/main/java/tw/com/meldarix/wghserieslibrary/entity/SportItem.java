/*
 * Fixed holder: the constructor sets all six values and only getters follow.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One exercise item (si_SportItem): id, name, class, calorie coefficient, image and order.
 */
public class SportItem {
    private String _itemId;
    private String _itemName;
    /**
     * The item id is a String but the class id is an int. Matching an item to a SportClass, whose
     * id is a String, therefore needs a conversion.
     */
    private int _classId;
    /**
     * A float kept as passed. The class does no calorie arithmetic with it.
     */
    private float _cofficient;
    private String _itemImg;
    private int _itemOrder;

    public SportItem(String itemId, String itemName, int classId, float cofficient, String itemImg, int itemOrder) {
        this._itemId = itemId;
        this._itemName = itemName;
        this._classId = classId;
        this._cofficient = cofficient;
        this._itemImg = itemImg;
        this._itemOrder = itemOrder;
    }

    public String getItemId() {
        return _itemId;
    }

    public String getItemName() {
        return _itemName;
    }

    public int getClassId() {
        return _classId;
    }

    public float getCofficient() {
        return _cofficient;
    }

    public String getItemImg() {
        return _itemImg;
    }

    public int getItemOrder() {
        return _itemOrder;
    }
}
