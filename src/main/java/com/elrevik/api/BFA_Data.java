/*
 * Holds one body-composition result, with a getter and setter for each value. Nothing here
 * computes or checks the values, so any double, including zero or a negative one, is stored as
 * given. Every field is 0.0 until set. The setters do not depend on each other and may be called
 * in any order.
 */
package com.elrevik.api;

/**
 * Body-composition result of GoldenBFA: weight (kg), body fat %, BMI, muscle (kg), basal
 * metabolism (kcal), bone (kg) and body water %.
 */
public class BFA_Data {
    private double Weight;
    private double PBF;
    private double BMI;
    private double MuscleWeight;
    private double BasalMetabolism;
    private double Bone;
    private double BodyWaterRatio;

    public double getWeight() {
        return Weight;
    }

    public void setWeight(double weight) {
        Weight = weight;
    }

    public double getPBF() {
        return PBF;
    }

    /**
     * The parameter has the field's name, so the field must be written as this.PBF.
     */
    public void setPBF(double PBF) {
        this.PBF = PBF;
    }

    public double getBMI() {
        return BMI;
    }

    public void setBMI(double BMI) {
        this.BMI = BMI;
    }

    public double getMuscleWeight() {
        return MuscleWeight;
    }

    public void setMuscleWeight(double muscleWeight) {
        MuscleWeight = muscleWeight;
    }

    public double getBasalMetabolism() {
        return BasalMetabolism;
    }

    public void setBasalMetabolism(double basalMetabolism) {
        BasalMetabolism = basalMetabolism;
    }

    public double getBone() {
        return Bone;
    }

    public void setBone(double bone) {
        Bone = bone;
    }

    public double getBodyWaterRatio() {
        return BodyWaterRatio;
    }

    public void setBodyWaterRatio(double bodyWaterRatio) {
        BodyWaterRatio = bodyWaterRatio;
    }
}
