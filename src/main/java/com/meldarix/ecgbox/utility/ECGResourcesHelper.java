/*
 * Turns app values into resource IDs: getMoodId puts a mood score into one of six mood icons,
 * getStressId maps a stress level to one of six pressure icons, and getSixIndexNameResId finds
 * which string of a numbered category has text equal to a given name. All three methods are static
 * and keep no state, so they can be called in any order. The name lookup compares against text
 * resolved through the passed Resources, so its answer depends on the language that object
 * resolves to.
 */
package com.meldarix.ecgbox.utility;

import android.content.res.Resources;

import tw.com.lanleto.R;

/**
 * Has no fields; every method works only from its arguments.
 */
public class ECGResourcesHelper {

    /**
     * Buckets mood in steps of 20 with inclusive upper bounds: 1 to 20 gives icon 01, 21 to 40
     * gives 02, 41 to 60 gives 03, 61 to 80 gives 04 and anything above 80 gives 05. For example
     * 40 gives 02 while 41 gives 03.
     */
    public static int getMoodId(int mood) {
        // Starting from icon 06 means that 0 and every negative value, which no branch below
        // matches, also get 06, not only -1.
        int id = R.drawable.ecg_mood_icon_06;
        // The -1 branch yields the same icon as the default, so only scores from 1 upward change
        // the result.
        if (mood == -1)
            id = R.drawable.ecg_mood_icon_06;
        else if (mood > 0 && mood <= 20)
            id = R.drawable.ecg_mood_icon_01;
        else if (mood > 20 && mood <= 40)
            id = R.drawable.ecg_mood_icon_02;
        else if (mood > 40 && mood <= 60)
            id = R.drawable.ecg_mood_icon_03;
        else if (mood > 60 && mood <= 80)
            id = R.drawable.ecg_mood_icon_04;
        else if (mood > 80)
            id = R.drawable.ecg_mood_icon_05;
        return id;
    }

    /**
     * Unlike getMoodId this matches exact levels rather than ranges: -1 and 1 to 4 each have their
     * own icon.
     */
    public static int getStressId(int stress) {
        // Every branch of the switch, default included, assigns id, so no initial value is needed;
        // a new case must also assign it and end with break.
        int id;
        switch (stress) {
            // -1 gets icon 06, the same icon number getMoodId gives for -1.
            case -1:
                id = R.drawable.ecg_pressure_icon_06;
                break;
            case 1:
                id = R.drawable.ecg_pressure_icon_01;
                break;
            case 2:
                id = R.drawable.ecg_pressure_icon_02;
                break;
            case 3:
                id = R.drawable.ecg_pressure_icon_03;
                break;
            case 4:
                id = R.drawable.ecg_pressure_icon_04;
                break;
            // The default catches 0, 5 and above, and every negative value other than -1, so all
            // of them show icon 05; stress 7 and stress 0 look the same.
            default:
                id = R.drawable.ecg_pressure_icon_05;
                break;
        }
        return id;
    }

    /**
     * Reverse lookup: mIndex picks one of 18 categories, then mName is compared in order with the
     * resolved text of that category's numbered strings, and the ID of the first equal one is
     * returned. The last string of each category is never compared: it is returned whenever no
     * earlier entry matched, so an unknown, misspelled or null mName still yields an ID from the
     * category. Any mIndex outside 1 to 18 leaves the result at -1.
     */
    public static int getSixIndexNameResId(Resources resources, int mIndex, String mName) {
        // -1 is returned only when mIndex matches no case; passing it on to Resources.getString
        // would throw Resources.NotFoundException, so callers need to check for it.
        int mSixIndexResId = -1;
        switch (mIndex) {
            case 1:
                // For example, if mName equals the text of ecg_mindFitness_3, the first two
                // comparisons fail, the third succeeds and ecg_mindFitness_3 is returned without
                // resolving entry 4; if it equals none of entries 1 to 4, ecg_mindFitness_5 is
                // returned.
                if (resources.getString(R.string.ecg_mindFitness_1).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFitness_1;
                else if (resources.getString(R.string.ecg_mindFitness_2).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFitness_2;
                else if (resources.getString(R.string.ecg_mindFitness_3).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFitness_3;
                else if (resources.getString(R.string.ecg_mindFitness_4).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFitness_4;
                else
                    mSixIndexResId = R.string.ecg_mindFitness_5;
                // Each break is required; without it control would fall into the next case and
                // overwrite the ID with one from the next category.
                break;
            // Categories 1 to 12 and 15 to 18 each have five entries: four are compared and the
            // fifth is the fallback.
            case 2:
                if (resources.getString(R.string.ecg_bodyFitness_1).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFitness_1;
                else if (resources.getString(R.string.ecg_bodyFitness_2).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFitness_2;
                else if (resources.getString(R.string.ecg_bodyFitness_3).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFitness_3;
                else if (resources.getString(R.string.ecg_bodyFitness_4).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFitness_4;
                else
                    mSixIndexResId = R.string.ecg_bodyFitness_5;
                break;
            case 3:
                if (resources.getString(R.string.ecg_moodStability_1).equals(mName))
                    mSixIndexResId = R.string.ecg_moodStability_1;
                else if (resources.getString(R.string.ecg_moodStability_2).equals(mName))
                    mSixIndexResId = R.string.ecg_moodStability_2;
                else if (resources.getString(R.string.ecg_moodStability_3).equals(mName))
                    mSixIndexResId = R.string.ecg_moodStability_3;
                else if (resources.getString(R.string.ecg_moodStability_4).equals(mName))
                    mSixIndexResId = R.string.ecg_moodStability_4;
                else
                    mSixIndexResId = R.string.ecg_moodStability_5;
                break;
            case 4:
                // Matching uses String.equals on the resolved text, so a name that differs only in
                // letter case or surrounding spaces is not matched and gets entry 5.
                if (resources.getString(R.string.ecg_stressTension_1).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTension_1;
                else if (resources.getString(R.string.ecg_stressTension_2).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTension_2;
                else if (resources.getString(R.string.ecg_stressTension_3).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTension_3;
                else if (resources.getString(R.string.ecg_stressTension_4).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTension_4;
                else
                    mSixIndexResId = R.string.ecg_stressTension_5;
                break;
            // Each comparison resolves its string again through resources, so a miss in a
            // five-entry category costs four lookups.
            case 5:
                if (resources.getString(R.string.ecg_mindFatigue_1).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFatigue_1;
                else if (resources.getString(R.string.ecg_mindFatigue_2).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFatigue_2;
                else if (resources.getString(R.string.ecg_mindFatigue_3).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFatigue_3;
                else if (resources.getString(R.string.ecg_mindFatigue_4).equals(mName))
                    mSixIndexResId = R.string.ecg_mindFatigue_4;
                else
                    mSixIndexResId = R.string.ecg_mindFatigue_5;
                break;
            case 6:
                if (resources.getString(R.string.ecg_bodyFatigue_1).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFatigue_1;
                else if (resources.getString(R.string.ecg_bodyFatigue_2).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFatigue_2;
                else if (resources.getString(R.string.ecg_bodyFatigue_3).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFatigue_3;
                else if (resources.getString(R.string.ecg_bodyFatigue_4).equals(mName))
                    mSixIndexResId = R.string.ecg_bodyFatigue_4;
                else
                    mSixIndexResId = R.string.ecg_bodyFatigue_5;
                break;
            case 7:
                if (resources.getString(R.string.ecg_cumulativeStress_1).equals(mName))
                    mSixIndexResId = R.string.ecg_cumulativeStress_1;
                else if (resources.getString(R.string.ecg_cumulativeStress_2).equals(mName))
                    mSixIndexResId = R.string.ecg_cumulativeStress_2;
                else if (resources.getString(R.string.ecg_cumulativeStress_3).equals(mName))
                    mSixIndexResId = R.string.ecg_cumulativeStress_3;
                else if (resources.getString(R.string.ecg_cumulativeStress_4).equals(mName))
                    mSixIndexResId = R.string.ecg_cumulativeStress_4;
                else
                    mSixIndexResId = R.string.ecg_cumulativeStress_5;
                break;
            // If two entries of a category resolve to the same text, the lower-numbered one is
            // returned, since comparisons run in order and stop at the first match.
            case 8:
                if (resources.getString(R.string.ecg_longTermStress_1).equals(mName))
                    mSixIndexResId = R.string.ecg_longTermStress_1;
                else if (resources.getString(R.string.ecg_longTermStress_2).equals(mName))
                    mSixIndexResId = R.string.ecg_longTermStress_2;
                else if (resources.getString(R.string.ecg_longTermStress_3).equals(mName))
                    mSixIndexResId = R.string.ecg_longTermStress_3;
                else if (resources.getString(R.string.ecg_longTermStress_4).equals(mName))
                    mSixIndexResId = R.string.ecg_longTermStress_4;
                else
                    mSixIndexResId = R.string.ecg_longTermStress_5;
                break;
            // mName has to be in the language the passed Resources resolves to; a name saved under
            // another locale matches nothing and falls to entry 5 of its category.
            case 9:
                if (resources.getString(R.string.ecg_digestionFunction_1).equals(mName))
                    mSixIndexResId = R.string.ecg_digestionFunction_1;
                else if (resources.getString(R.string.ecg_digestionFunction_2).equals(mName))
                    mSixIndexResId = R.string.ecg_digestionFunction_2;
                else if (resources.getString(R.string.ecg_digestionFunction_3).equals(mName))
                    mSixIndexResId = R.string.ecg_digestionFunction_3;
                else if (resources.getString(R.string.ecg_digestionFunction_4).equals(mName))
                    mSixIndexResId = R.string.ecg_digestionFunction_4;
                else
                    mSixIndexResId = R.string.ecg_digestionFunction_5;
                break;
            case 10:
                if (resources.getString(R.string.ecg_sleepQuality_1).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepQuality_1;
                else if (resources.getString(R.string.ecg_sleepQuality_2).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepQuality_2;
                else if (resources.getString(R.string.ecg_sleepQuality_3).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepQuality_3;
                else if (resources.getString(R.string.ecg_sleepQuality_4).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepQuality_4;
                else
                    mSixIndexResId = R.string.ecg_sleepQuality_5;
                break;
            case 11:
                if (resources.getString(R.string.ecg_dreamQuality_1).equals(mName))
                    mSixIndexResId = R.string.ecg_dreamQuality_1;
                else if (resources.getString(R.string.ecg_dreamQuality_2).equals(mName))
                    mSixIndexResId = R.string.ecg_dreamQuality_2;
                else if (resources.getString(R.string.ecg_dreamQuality_3).equals(mName))
                    mSixIndexResId = R.string.ecg_dreamQuality_3;
                else if (resources.getString(R.string.ecg_dreamQuality_4).equals(mName))
                    mSixIndexResId = R.string.ecg_dreamQuality_4;
                else
                    mSixIndexResId = R.string.ecg_dreamQuality_5;
                break;
            case 12:
                if (resources.getString(R.string.ecg_sleepDeepness_1).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDeepness_1;
                else if (resources.getString(R.string.ecg_sleepDeepness_2).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDeepness_2;
                else if (resources.getString(R.string.ecg_sleepDeepness_3).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDeepness_3;
                else if (resources.getString(R.string.ecg_sleepDeepness_4).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDeepness_4;
                else
                    mSixIndexResId = R.string.ecg_sleepDeepness_5;
                break;
            // Category 13 has eight entries: seven are compared and ecg_physiologicalHealth_8 is
            // the fallback.
            case 13:
                if (resources.getString(R.string.ecg_physiologicalHealth_1).equals(mName))
                    mSixIndexResId = R.string.ecg_physiologicalHealth_1;
                else if (resources.getString(R.string.ecg_physiologicalHealth_2).equals(mName))
                    mSixIndexResId = R.string.ecg_physiologicalHealth_2;
                else if (resources.getString(R.string.ecg_physiologicalHealth_3).equals(mName))
                    mSixIndexResId = R.string.ecg_physiologicalHealth_3;
                else if (resources.getString(R.string.ecg_physiologicalHealth_4).equals(mName))
                    mSixIndexResId = R.string.ecg_physiologicalHealth_4;
                else if (resources.getString(R.string.ecg_physiologicalHealth_5).equals(mName))
                    mSixIndexResId = R.string.ecg_physiologicalHealth_5;
                else if (resources.getString(R.string.ecg_physiologicalHealth_6).equals(mName))
                    mSixIndexResId = R.string.ecg_physiologicalHealth_6;
                else if (resources.getString(R.string.ecg_physiologicalHealth_7).equals(mName))
                    mSixIndexResId = R.string.ecg_physiologicalHealth_7;
                else
                    mSixIndexResId = R.string.ecg_physiologicalHealth_8;
                break;
            // Category 14 is the longest, with nine entries; eight are compared before falling
            // back to ecg_stressTensionWang_9, so a name matching none costs eight lookups.
            case 14:
                if (resources.getString(R.string.ecg_stressTensionWang_1).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_1;
                else if (resources.getString(R.string.ecg_stressTensionWang_2).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_2;
                else if (resources.getString(R.string.ecg_stressTensionWang_3).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_3;
                else if (resources.getString(R.string.ecg_stressTensionWang_4).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_4;
                else if (resources.getString(R.string.ecg_stressTensionWang_5).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_5;
                else if (resources.getString(R.string.ecg_stressTensionWang_6).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_6;
                else if (resources.getString(R.string.ecg_stressTensionWang_7).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_7;
                else if (resources.getString(R.string.ecg_stressTensionWang_8).equals(mName))
                    mSixIndexResId = R.string.ecg_stressTensionWang_8;
                else
                    mSixIndexResId = R.string.ecg_stressTensionWang_9;
                break;
            case 15:
                if (resources.getString(R.string.ecg_anxietyAndPanic_1).equals(mName))
                    mSixIndexResId = R.string.ecg_anxietyAndPanic_1;
                else if (resources.getString(R.string.ecg_anxietyAndPanic_2).equals(mName))
                    mSixIndexResId = R.string.ecg_anxietyAndPanic_2;
                else if (resources.getString(R.string.ecg_anxietyAndPanic_3).equals(mName))
                    mSixIndexResId = R.string.ecg_anxietyAndPanic_3;
                else if (resources.getString(R.string.ecg_anxietyAndPanic_4).equals(mName))
                    mSixIndexResId = R.string.ecg_anxietyAndPanic_4;
                else
                    mSixIndexResId = R.string.ecg_anxietyAndPanic_5;
                break;
            case 16:
                if (resources.getString(R.string.ecg_depressedMood_1).equals(mName))
                    mSixIndexResId = R.string.ecg_depressedMood_1;
                else if (resources.getString(R.string.ecg_depressedMood_2).equals(mName))
                    mSixIndexResId = R.string.ecg_depressedMood_2;
                else if (resources.getString(R.string.ecg_depressedMood_3).equals(mName))
                    mSixIndexResId = R.string.ecg_depressedMood_3;
                else if (resources.getString(R.string.ecg_depressedMood_4).equals(mName))
                    mSixIndexResId = R.string.ecg_depressedMood_4;
                else
                    mSixIndexResId = R.string.ecg_depressedMood_5;
                break;
            case 17:
                if (resources.getString(R.string.ecg_excitement_1).equals(mName))
                    mSixIndexResId = R.string.ecg_excitement_1;
                else if (resources.getString(R.string.ecg_excitement_2).equals(mName))
                    mSixIndexResId = R.string.ecg_excitement_2;
                else if (resources.getString(R.string.ecg_excitement_3).equals(mName))
                    mSixIndexResId = R.string.ecg_excitement_3;
                else if (resources.getString(R.string.ecg_excitement_4).equals(mName))
                    mSixIndexResId = R.string.ecg_excitement_4;
                else
                    mSixIndexResId = R.string.ecg_excitement_5;
                break;
            // Category 18 is the highest handled; 19 or above, like 0 or any negative, reaches no
            // case and keeps -1.
            case 18:
                if (resources.getString(R.string.ecg_sleepDisorder_1).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDisorder_1;
                else if (resources.getString(R.string.ecg_sleepDisorder_2).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDisorder_2;
                else if (resources.getString(R.string.ecg_sleepDisorder_3).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDisorder_3;
                else if (resources.getString(R.string.ecg_sleepDisorder_4).equals(mName))
                    mSixIndexResId = R.string.ecg_sleepDisorder_4;
                else
                    mSixIndexResId = R.string.ecg_sleepDisorder_5;
                break;
        }

        // The result alone cannot tell a real match from the fallback: ecg_sleepQuality_5, for
        // example, is returned both when mName equals its text and when it equals nothing in
        // category 10.
        return mSixIndexResId;
    }
}
