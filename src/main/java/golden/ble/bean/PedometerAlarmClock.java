package golden.ble.bean;

/**
 * An alarm for a pedometer, kept per device id until its next measurement. Time "HH:mm", days as a
 * Monday-first bit mask.
 */
public class PedometerAlarmClock {
    private String deviceId;
    private boolean enable;
    private String time;
    private int repeatDays;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(int repeatDays) {
        this.repeatDays = repeatDays;
    }
}
