/*
 * Mutable description of one sedentary-reminder period, set up by the app through setters. A band
 * reminds after the given idle minutes, but only between the start and end times on the repeat
 * days. No value is checked here, and the repeat list is held as given rather than copied.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;

import java.util.List;

/**
 * One sedentary-reminder period of a band: remind after the given minutes without movement, between
 * the start and end times ("HH:mm" or "HH:mm:ss") on the repeat days.
 */
public class PedometerSedentaryInfo {
    /**
     * The on/off switch for this period.
     */
    private boolean enableSedentaryReminder;
    /**
     * Despite its name, this is not a switch: it is the number of minutes without movement before
     * a reminder. For example, 60 means a reminder after an idle hour.
     */
    private int enableSedentaryTime;
    /**
     * Accepted as "HH:mm" or "HH:mm:ss", so "09:00" and "09:00:00" name the same start. The text
     * is stored unchanged.
     */
    private String reminderStartTime;
    private String reminderEndTime;
    /**
     * Each WeekDay is one mask bit. TUESDAY and THURSDAY together give 0x02 | 0x08 = 0x0A.
     */
    private List<WeekDay> repeatDay;
    private int vibrationDuration;
    private int vibrationIntensity1;
    private int vibrationIntensity2;
    /**
     * Only CONTINUOUS_VIBRATION (0x00) exists.
     */
    private VibrationMode vibrationMode;

    public boolean isEnableSedentaryReminder() {
        return enableSedentaryReminder;
    }

    public void setEnableSedentaryReminder(boolean enableSedentaryReminder) {
        this.enableSedentaryReminder = enableSedentaryReminder;
    }

    public int getEnableSedentaryTime() {
        return enableSedentaryTime;
    }

    public void setEnableSedentaryTime(int enableSedentaryTime) {
        this.enableSedentaryTime = enableSedentaryTime;
    }

    public String getReminderStartTime() {
        return reminderStartTime;
    }

    public void setReminderStartTime(String reminderStartTime) {
        this.reminderStartTime = reminderStartTime;
    }

    public String getReminderEndTime() {
        return reminderEndTime;
    }

    public void setReminderEndTime(String reminderEndTime) {
        this.reminderEndTime = reminderEndTime;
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
