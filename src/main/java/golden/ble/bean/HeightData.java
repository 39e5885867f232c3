/*
 * Holds one height reading: value, unit, date string, user number and battery. Its fields can be
 * set but not read back, apart from heightStatus, which is public. ProtocolListener hands it to
 * onReceiveHeightData.
 */
package golden.ble.bean;

/**
 * A height measurement.
 */
public class HeightData {
    public int heightStatus;
    private float height;
    private String unit;
    private String date;
    private int userNo;
    private int battery;

    public void setHeight(float height) {
        this.height = height;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }
}
