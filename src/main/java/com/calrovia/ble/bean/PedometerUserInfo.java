/*
 * Mutable user profile sent to one band, so it can work out its step, distance and calorie
 * figures. It also carries display and goal choices: length unit, clock format, heart-rate
 * detection and a weekly step target. Setters store values as given without range checks, so a
 * height in centimetres would pass silently.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.HourSystem;
import com.calrovia.ble.bean.constant.LengthUnit;
import com.calrovia.ble.bean.constant.PedometerTargetState;

/**
 * User data a band needs for its step, distance and calorie figures. Height and stride in metres.
 */
public class PedometerUserInfo {
    /**
     * Names the band this profile is meant for.
     */
    private String macAddress;
    /**
     * In metres, for example 1.75, not 175.
     */
    private float height;
    private float weight;
    /**
     * Free text with no fixed set of values here; it qualifies weight.
     */
    private String weightUnit;
    private int age;
    /**
     * In metres, like height, so a 70 cm stride is 0.7.
     */
    private float stride;
    private LengthUnit lengthUnit;
    /**
     * HOUR_12 has code 0x01 and HOUR_24 has code 0x00, the reverse of their declaration order.
     */
    private HourSystem hourSystem;
    private boolean enableHeartRateDetect;
    /**
     * Read together with targetState, whose only choice is STEP.
     */
    private int weekTargetSteps;
    private PedometerTargetState targetState;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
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

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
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

    public LengthUnit getLengthUnit() {
        return lengthUnit;
    }

    public void setLengthUnit(LengthUnit lengthUnit) {
        this.lengthUnit = lengthUnit;
    }

    public HourSystem getHourSystem() {
        return hourSystem;
    }

    public void setHourSystem(HourSystem hourSystem) {
        this.hourSystem = hourSystem;
    }

    public boolean isEnableHeartRateDetect() {
        return enableHeartRateDetect;
    }

    public void setEnableHeartRateDetect(boolean enableHeartRateDetect) {
        this.enableHeartRateDetect = enableHeartRateDetect;
    }

    public int getWeekTargetSteps() {
        return weekTargetSteps;
    }

    public void setWeekTargetSteps(int weekTargetSteps) {
        this.weekTargetSteps = weekTargetSteps;
    }

    public PedometerTargetState getTargetState() {
        return targetState;
    }

    public void setTargetState(PedometerTargetState targetState) {
        this.targetState = targetState;
    }
}
