/*
 * Holds one scale measurement and the body composition values derived from it. The weight, the two
 * resistances and the status fields come from the reading, and the composition values are stored
 * next to them. All private fields have setters only. The two public fields are set directly.
 * ProtocolListener passes the finished object to onReceiveWeightData without changes.
 */
package golden.ble.bean;

/**
 * A scale measurement: weight, impedances and the body composition worked out from them.
 */
public class WeightData {
    /**
     * Public and allocated with exactly four bytes for every instance, so code that fills it
     * writes into this array in place instead of replacing it.
     */
    public byte[] UTCbytes = new byte[4];
    /**
     * Public flag set directly, not through a setter. It starts false.
     */
    public boolean hasAppendMeasurement;
    private float weight;
    private String date;
    private int userNo;
    private int battery;
    private int flag;
    private int weightStatus;
    private int impedanceStatus;
    /**
     * The two impedance values behind the composition fields below. impedanceStatus is stored
     * alongside them.
     */
    private float resistance_1;
    private float resistance_2;
    private float basalMetabolism;
    private float bodyFatRatio;
    private float bodyWaterRatio;
    private float boneDensity;
    private float muscleMassRatio;
    private float visceralFatLevel;

    public void setWeight(float weight) {
        this.weight = weight;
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

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setWeightStatus(int weightStatus) {
        this.weightStatus = weightStatus;
    }

    public void setImpedanceStatus(int impedanceStatus) {
        this.impedanceStatus = impedanceStatus;
    }

    public void setResistance_1(float resistance_1) {
        this.resistance_1 = resistance_1;
    }

    public void setResistance_2(float resistance_2) {
        this.resistance_2 = resistance_2;
    }

    public void setBasalMetabolism(float basalMetabolism) {
        this.basalMetabolism = basalMetabolism;
    }

    public void setBodyFatRatio(float bodyFatRatio) {
        this.bodyFatRatio = bodyFatRatio;
    }

    public void setBodyWaterRatio(float bodyWaterRatio) {
        this.bodyWaterRatio = bodyWaterRatio;
    }

    public void setBoneDensity(float boneDensity) {
        this.boneDensity = boneDensity;
    }

    public void setMuscleMassRatio(float muscleMassRatio) {
        this.muscleMassRatio = muscleMassRatio;
    }

    public void setVisceralFatLevel(float visceralFatLevel) {
        this.visceralFatLevel = visceralFatLevel;
    }
}
