/*
 * Holds a scale user's number, height, age and gender, keyed by deviceId, with getters and setters
 * only. ProtocolListener.onUserInfoWritten removes the stored entry by type code and device id
 * once the protocol center reports that it has been written.
 */
package golden.ble.bean;

/**
 * User data for a scale, kept per device id until its next measurement.
 */
public class WeightUserInfo {
    private String deviceId;
    private int userNo;
    private float height;
    private int age;
    private int gender;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getUserNo() {
        return userNo;
    }

    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
