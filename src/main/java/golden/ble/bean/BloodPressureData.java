/*
 * Holds one blood pressure reading: the pressures and pulse rate as floats, the unit and date as
 * text, and the user number and battery level. These are all stored by setters that do no checks.
 * The five detection and position values are public fields written directly.
 */
package golden.ble.bean;

/**
 * A blood pressure measurement; the detection flags are 0/1 (pulse rate range 0-2).
 */
public class BloodPressureData {
    /**
     * Zero by default, like every int field, until a reading sets them.
     */
    public int bodyMovementDetection;
    public int cuffFitDetection;
    public int irregularPulseDetection;
    public int pulseRateRangeDetection;
    public int measurementPosition;
    private float systolic;
    private float diastolic;
    private float meanArterialPressure;
    private float pluseRate;
    private String deviceSelectedUnit;
    private String date;
    private int userNo;
    private int battery;

    public void setSystolic(float systolic) {
        this.systolic = systolic;
    }

    public void setDiastolic(float diastolic) {
        this.diastolic = diastolic;
    }

    public void setMeanArterialPressure(float meanArterialPressure) {
        this.meanArterialPressure = meanArterialPressure;
    }

    public void setPluseRate(float pluseRate) {
        this.pluseRate = pluseRate;
    }

    public void setDeviceSelectedUnit(String deviceSelectedUnit) {
        this.deviceSelectedUnit = deviceSelectedUnit;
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
