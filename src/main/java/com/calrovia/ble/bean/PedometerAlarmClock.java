/*
 * Mutable description of one band alarm, built by the app through setters before it is sent as a
 * setting. Nothing here checks the time text, the day list or the vibration numbers, so invalid
 * values pass straight through. The object keeps the list it is given, not a copy.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;

import java.util.List;

/**
 * One alarm of a band. Time as "HH:mm"; an empty repeat list rings once.
 */
public class PedometerAlarmClock {
    private boolean enableSwitch;
    /**
     * "HH:mm" kept as text; for example, 07:30 is "07:30". It is not parsed here.
     */
    private String time;
    /**
     * Each WeekDay stands for one bit of a repeat mask, so MONDAY plus FRIDAY means 0x01 | 0x10 =
     * 0x11. An empty list rings once.
     */
    private List<WeekDay> repeatDay;
    private int vibrationDuration;
    private int vibrationIntensity1;
    private int vibrationIntensity2;
    /**
     * CONTINUOUS_VIBRATION (code 0x00) is the only mode the enum offers.
     */
    private VibrationMode vibrationMode;

    public boolean isEnableSwitch() {
        return enableSwitch;
    }

    public void setEnableSwitch(boolean enableSwitch) {
        this.enableSwitch = enableSwitch;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<WeekDay> getRepeatDay() {
        return repeatDay;
    }

    public void setRepeatDay(List<WeekDay> repeatDay) {
        this.repeatDay = repeatDay;
    }

    public int getVibrationDuration() {
        return vibrationDuration;
    }

    public void setVibrationDuration(int vibrationDuration) {
        this.vibrationDuration = vibrationDuration;
    }

    public int getVibrationIntensity1() {
        return vibrationIntensity1;
    }

    public void setVibrationIntensity1(int vibrationIntensity1) {
        this.vibrationIntensity1 = vibrationIntensity1;
    }

    public int getVibrationIntensity2() {
        return vibrationIntensity2;
    }

    public void setVibrationIntensity2(int vibrationIntensity2) {
        this.vibrationIntensity2 = vibrationIntensity2;
    }

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }
}
