package com.meldarix.ecgbox.utility;

import tw.com.lanleto.R;

/**
 * Names the level of one of the twelve indices from its value. The value is placed on the 0..100
 * range bar the way IndexResultAdapter places its marker (types 1-4 and 7-10 are centred on 0 and
 * shifted by 50; types 5, 6, 11 and 12 are used as received), and the bar is cut into five equal
 * levels, level 1 at the low end: 0..19.99 is level 1, 80..100 is level 5.
 */
public class getSixIndexValue {

    private static final int[][] LEVEL_NAMES = {
            {R.string.ecg_mindFitness_1, R.string.ecg_mindFitness_2, R.string.ecg_mindFitness_3, R.string.ecg_mindFitness_4, R.string.ecg_mindFitness_5},
            {R.string.ecg_bodyFitness_1, R.string.ecg_bodyFitness_2, R.string.ecg_bodyFitness_3, R.string.ecg_bodyFitness_4, R.string.ecg_bodyFitness_5},
            {R.string.ecg_moodStability_1, R.string.ecg_moodStability_2, R.string.ecg_moodStability_3, R.string.ecg_moodStability_4, R.string.ecg_moodStability_5},
            {R.string.ecg_stressTension_1, R.string.ecg_stressTension_2, R.string.ecg_stressTension_3, R.string.ecg_stressTension_4, R.string.ecg_stressTension_5},
            {R.string.ecg_mindFatigue_1, R.string.ecg_mindFatigue_2, R.string.ecg_mindFatigue_3, R.string.ecg_mindFatigue_4, R.string.ecg_mindFatigue_5},
            {R.string.ecg_bodyFatigue_1, R.string.ecg_bodyFatigue_2, R.string.ecg_bodyFatigue_3, R.string.ecg_bodyFatigue_4, R.string.ecg_bodyFatigue_5},
            {R.string.ecg_cumulativeStress_1, R.string.ecg_cumulativeStress_2, R.string.ecg_cumulativeStress_3, R.string.ecg_cumulativeStress_4, R.string.ecg_cumulativeStress_5},
            {R.string.ecg_longTermStress_1, R.string.ecg_longTermStress_2, R.string.ecg_longTermStress_3, R.string.ecg_longTermStress_4, R.string.ecg_longTermStress_5},
            {R.string.ecg_digestionFunction_1, R.string.ecg_digestionFunction_2, R.string.ecg_digestionFunction_3, R.string.ecg_digestionFunction_4, R.string.ecg_digestionFunction_5},
            {R.string.ecg_sleepQuality_1, R.string.ecg_sleepQuality_2, R.string.ecg_sleepQuality_3, R.string.ecg_sleepQuality_4, R.string.ecg_sleepQuality_5},
            {R.string.ecg_dreamQuality_1, R.string.ecg_dreamQuality_2, R.string.ecg_dreamQuality_3, R.string.ecg_dreamQuality_4, R.string.ecg_dreamQuality_5},
            {R.string.ecg_sleepDeepness_1, R.string.ecg_sleepDeepness_2, R.string.ecg_sleepDeepness_3, R.string.ecg_sleepDeepness_4, R.string.ecg_sleepDeepness_5},
    };

    /**
     * @return the string id of the level name, or -1 for a type outside 1..12 (like
     * ECGResourcesHelper.getSixIndexNameResId). A value that is not a number throws
     * NumberFormatException, as the adapter's own parse does.
     */
    public static int getSixIndexName(int typeId, String value) {
        if (typeId < 1 || typeId > LEVEL_NAMES.length) return -1;
        float position = Float.parseFloat(value);
        if (typeId != 5 && typeId != 6 && typeId != 11 && typeId != 12) {
            position += 50;
        }
        int level = (int) (position / 20);
        level = Math.max(0, Math.min(4, level));
        return LEVEL_NAMES[typeId - 1][level];
    }
}
