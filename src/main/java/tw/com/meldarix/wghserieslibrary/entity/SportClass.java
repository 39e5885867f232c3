/*
 * Fixed holder: the constructor sets id, name and order, and only getters follow.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One exercise class (sc_SportClass).
 */
public class SportClass {
    private String _classId;
    private String _className;
    /**
     * An int sort key. The class does no sorting itself.
     */
    private int _classOrder;

    public SportClass(String classId, String className, int classOrder) {
        this._classId = classId;
        this._className = className;
        this._classOrder = classOrder;
    }

    public String getClassId() {
        return _classId;
    }

    public String getClassName() {
        return _className;
    }

    public int getClassOrder() {
        return _classOrder;
    }
}
