/*
 * Stands in for the native body-fat library "FATLib" (libFATLib.so) that GoldenBFA binds its
 * native methods to. Not the vendor's algorithm: each value is computed from the scale frame and
 * the user profile with published bio-impedance equations.
 *
 * Values is the scale frame as 0-255 ints: weight = (b1 + b2*256 + b3*65536) / 10^(256 - b4),
 * resistance the same from b13-b16. Sex 0 = male, 1 = female (wgt_add passes its
 * userIsFemale). Height in cm, Weight in kg.
 */
package com.elrevik.api;

final class FATLib {

    private FATLib() {
    }

    private static double scaled(int[] values, int first) {
        if (values == null || values.length < first + 4) return 0;
        return (values[first] + values[first + 1] * 256 + values[first + 2] * 65536.0)
                / Math.pow(10, 256 - values[first + 3]);
    }

    private static double resistance(int[] values) {
        return scaled(values, 13);
    }

    private static int male(int sex) {
        return sex == 0 ? 1 : 0;
    }

    /**
     * Fat-free mass (kg), Deurenberg et al. 1991; 0 without a resistance.
     */
    private static double fatFreeMass(int[] values, double height, int age, int sex, double weight) {
        double r = resistance(values);
        if (r <= 0 || height <= 0 || weight <= 0) return 0;
        double ffm = 0.340 * height * height / r + 15.34 * height / 100 + 0.273 * weight
                - 0.127 * age + 4.56 * male(sex) - 12.44;
        return Math.max(0, Math.min(weight, ffm));
    }

    private static double bmi(double weight, double height) {
        return height > 0 ? weight / ((height / 100) * (height / 100)) : 0;
    }

    /**
     * Height (cm) back from weight and BMI, for the FDA entries that get no height.
     */
    private static double heightOf(double weight, double bmi) {
        return bmi > 0 && weight > 0 ? 100 * Math.sqrt(weight / bmi) : 0;
    }

    private static double pbf(int[] values, double height, int age, int sex, double weight) {
        double ffm = fatFreeMass(values, height, age, sex, weight);
        return ffm > 0 ? (weight - ffm) / weight * 100 : 0;
    }

    /**
     * Skeletal muscle (kg), Janssen et al. 2000.
     */
    private static double muscle(int[] values, double height, int age, int sex) {
        double r = resistance(values);
        if (r <= 0 || height <= 0) return 0;
        return 0.401 * height * height / r + 3.825 * male(sex) - 0.071 * age + 5.102;
    }

    /**
     * Basal metabolism (kcal), Katch-McArdle on the fat-free mass.
     */
    private static double basalMetabolism(int[] values, double height, int age, int sex, double weight) {
        double ffm = fatFreeMass(values, height, age, sex, weight);
        return ffm > 0 ? 370 + 21.6 * ffm : 0;
    }

    /**
     * Bone mass (kg), taken as 5 % of the fat-free mass.
     */
    private static double bone(int[] values, double height, int age, int sex, double weight) {
        return 0.05 * fatFreeMass(values, height, age, sex, weight);
    }

    /**
     * Body water in % of weight: the fat-free mass is 73 % water.
     */
    private static double bodyWater(int[] values, double height, int age, int sex, double weight) {
        double ffm = fatFreeMass(values, height, age, sex, weight);
        return ffm > 0 ? 0.73 * ffm / weight * 100 : 0;
    }

    static double BFAGetWeight(int[] values, double height, int age, int sex) {
        return scaled(values, 1);
    }

    static double BFAGetPBF(int[] values, double height, int age, int sex) {
        return pbf(values, height, age, sex, scaled(values, 1));
    }

    static double BFAGetBMI(int[] values, double height, int age, int sex) {
        return bmi(scaled(values, 1), height);
    }

    static double BFAGetMuscle(int[] values, double height, int age, int sex) {
        return muscle(values, height, age, sex);
    }

    static double BFAGetBasalMetabolism(int[] values, double height, int age, int sex) {
        return basalMetabolism(values, height, age, sex, scaled(values, 1));
    }

    static double BFAGetBone(int[] values, double height, int age, int sex) {
        return bone(values, height, age, sex, scaled(values, 1));
    }

    static double BFAGetBodyWater(int[] values, double height, int age, int sex) {
        return bodyWater(values, height, age, sex, scaled(values, 1));
    }

    static double PBFFDA(int[] values, int sex, double weight, int age, double bmi, int errorCode) {
        return pbf(values, heightOf(weight, bmi), age, sex, weight);
    }

    static double BoneFDA(int[] values, int sex, double weight, int age, double bmi, int errorCode) {
        return bone(values, heightOf(weight, bmi), age, sex, weight);
    }

    static double BodyWaterFDA(int[] values, int sex, double weight, int age, double bmi, int errorCode) {
        return bodyWater(values, heightOf(weight, bmi), age, sex, weight);
    }

    static double MuscleFDA(int[] values, int sex, double weight, int age, double bmi, int errorCode) {
        return muscle(values, heightOf(weight, bmi), age, sex);
    }

    static double BasalMetabolismFDA(int[] values, int sex, double weight, int age, double bmi, int errorCode) {
        return basalMetabolism(values, heightOf(weight, bmi), age, sex, weight);
    }
}
