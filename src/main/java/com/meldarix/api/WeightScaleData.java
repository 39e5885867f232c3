package com.meldarix.api;

/**
 * One reading of a scale: weight in kg and the body-composition values the scale or its analysis
 * gives (0 where it gives none): body fat %, BMI, muscle, bone, body water %, basal metabolism
 * (kcal), impedance (ohm) and visceral-fat level.
 */
public class WeightScaleData {
    private final double pbf;
    private final double weight;
    private final double bmi;
    private final double muscle;
    private final double bone;
    private final double bodywater;
    private final double basalmetabolism;
    private final double impedance;
    private final double visceralFatLevel;

    public WeightScaleData(double pbf, double weight, double bmi, double muscle, double bone, double bodywater,
                           double basalmetabolism, double impedance, double visceralFatLevel) {
        this.pbf = pbf;
        this.weight = weight;
        this.bmi = bmi;
        this.muscle = muscle;
        this.bone = bone;
        this.bodywater = bodywater;
        this.basalmetabolism = basalmetabolism;
        this.impedance = impedance;
        this.visceralFatLevel = visceralFatLevel;
    }

    public double getPbf() {
        return pbf;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getBone() {
        return bone;
    }

    public double getBodywater() {
        return bodywater;
    }

    public double getBasalmetabolism() {
        return basalmetabolism;
    }

    public double getImpedance() {
        return impedance;
    }

    public double getVisceralFatLevel() {
        return visceralFatLevel;
    }
}
