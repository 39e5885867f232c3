/*
 * Computes a body composition report from measurement values plus height, age and sex. Each metric
 * is delegated to a static FATLib call, and the results are packed into a BFA_Data object.
 * getInstance hands out one process-wide instance, and Initial stores a Context and creates a
 * Handler on the calling thread. GetBFA runs the seven plain per-metric calls. GetBFAFDA mixes the
 * plain weight and BMI calls with the FDA variants, which take a weight and BMI as inputs.
 */
package com.elrevik.api;

import android.content.Context;
import android.os.Handler;

public class GoldenBFA{

    private String TAG = "GoldenBLEDeviceManager";
    /**
     * Created by the first getInstance call and returned unchanged on every later call.
     */
    private static GoldenBFA mInstance;
    private Handler mHandler;
    private Context mcontext;

    public static GoldenBFA getInstance() {
        if (mInstance == null) {
            mInstance = new GoldenBFA();
        }
        return mInstance;
    }

    /**
     * The no-argument Handler constructor binds to the current thread's Looper and throws on a
     * thread without one, so this must run on such a thread; calling it again replaces both
     * fields.
     */
    public void Initial(Context context) {
        mHandler = new Handler();
        mcontext = context;
    }


    // The native library FATLib stands in as the class FATLib (stubs/com/elrevik/api).
    private double BFAGetWeight(int Values[], double Height, int Age, int Sex) { return FATLib.BFAGetWeight(Values, Height, Age, Sex); }
    private double BFAGetPBF(int Values[], double Height, int Age, int Sex) { return FATLib.BFAGetPBF(Values, Height, Age, Sex); }
    private double BFAGetBMI(int Values[], double Height, int Age, int Sex) { return FATLib.BFAGetBMI(Values, Height, Age, Sex); }
    private double BFAGetMuscle(int Values[], double Height, int Age, int Sex) { return FATLib.BFAGetMuscle(Values, Height, Age, Sex); }
    private double BFAGetBasalMetabolism(int Values[], double Height, int Age, int Sex) { return FATLib.BFAGetBasalMetabolism(Values, Height, Age, Sex); }
    private double BFAGetBone(int Values[], double Height, int Age, int Sex) { return FATLib.BFAGetBone(Values, Height, Age, Sex); }
    private double BFAGetBodyWater(int Values[], double Height, int Age, int Sex) { return FATLib.BFAGetBodyWater(Values, Height, Age, Sex); }

    /**
     * The FDA variants take weight and BMI where the plain calls take height, and every call in
     * this class passes 0 for error_code.
     */
    private double PBFFDA(int Values[], int Sex, double Weight, int Age, double BMI, int error_code) { return FATLib.PBFFDA(Values, Sex, Weight, Age, BMI, error_code); }
    private double BoneFDA(int Values[], int Sex, double Weight, int Age, double BMI, int error_code) { return FATLib.BoneFDA(Values, Sex, Weight, Age, BMI, error_code); }
    private double BodyWaterFDA(int Values[], int Sex, double Weight, int Age, double BMI, int error_code) { return FATLib.BodyWaterFDA(Values, Sex, Weight, Age, BMI, error_code); }
    private double MuscleFDA(int Values[], int Sex, double Weight, int Age, double BMI, int error_code) { return FATLib.MuscleFDA(Values, Sex, Weight, Age, BMI, error_code); }
    private double BasalMetabolismFDA(int Values[], int Sex, double Weight, int Age, double BMI, int error_code) { return FATLib.BasalMetabolismFDA(Values, Sex, Weight, Age, BMI, error_code); }


    //method not in native library
    public BFA_Data GetBFA(int Values[], double Height, int Age, int Sex){

        // Each metric is a separate FATLib call with the same four inputs, so no result feeds into
        // another.
        BFA_Data bfa_data = new BFA_Data();
        bfa_data.setWeight(BFAGetWeight(Values, Height, Age, Sex));
        bfa_data.setPBF(BFAGetPBF(Values, Height, Age, Sex));
        bfa_data.setBMI(BFAGetBMI(Values, Height, Age, Sex));
        bfa_data.setMuscleWeight(BFAGetMuscle(Values, Height, Age, Sex));
        bfa_data.setBasalMetabolism(BFAGetBasalMetabolism(Values, Height, Age, Sex));
        bfa_data.setBone(BFAGetBone(Values, Height, Age, Sex));
        bfa_data.setBodyWaterRatio(BFAGetBodyWater(Values, Height, Age, Sex));
        return bfa_data;
    }

    public BFA_Data GetBFAFDA(int Values[], double Height, int Age, int Sex, double Weight){
        // BMI is computed once and reused as the BMI argument of the four FDA calls below, so they
        // all see the same value.
        double _BMI = BFAGetBMI(Values, Height, Age, Sex);

        BFA_Data bfa_data = new BFA_Data();

        // The stored weight comes from Values, not from the Weight parameter; the caller's Weight
        // reaches only the PBF, bone, water and muscle FDA calls.
        bfa_data.setWeight(BFAGetWeight(Values, Height, Age, Sex));
        bfa_data.setBMI(_BMI);
        // Unlike the four calls below, this one gets the weight derived from Values instead of the
        // Weight argument, and Height / 100 as its fifth argument, so a height of 170 arrives as
        // 1.7.
        bfa_data.setBasalMetabolism(BasalMetabolismFDA(Values, Sex, BFAGetWeight(Values, Height, Age, Sex), Age, Height / 100, 0));
        bfa_data.setPBF(PBFFDA(Values, Sex, Weight, Age, _BMI, 0));
        bfa_data.setBone(BoneFDA(Values, Sex, Weight, Age, _BMI, 0));
        bfa_data.setBodyWaterRatio(BodyWaterFDA(Values, Sex, Weight, Age, _BMI, 0));
        bfa_data.setMuscleWeight(MuscleFDA(Values, Sex, Weight, Age, _BMI, 0));

        return bfa_data;
    }
}
