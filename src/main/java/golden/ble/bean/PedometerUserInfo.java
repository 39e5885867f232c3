/*
 * Holds the body data of a pedometer user, with getters and setters only. Height, weight and
 * stride are floats and age is an int. The deviceId ties an instance to the LSDeviceInfo of the
 * same id.
 */
package golden.ble.bean;

/**
 * User data for a pedometer, kept per device id until its next measurement.
 */
public class PedometerUserInfo {
    private String deviceId;
    private float height;
    private float weight;
    private int age;
    private float stride;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public float getStride() {
        return stride;
    }

    public void setStride(float stride) {
        this.stride = stride;
    }
}
