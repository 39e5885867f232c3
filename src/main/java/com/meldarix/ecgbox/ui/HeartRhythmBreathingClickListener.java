/*
 * Forwards a click to the breathing-view handler of HeartRhythmNewActivity, handing it two
 * layouts, a view and five number pickers captured when the listener was built, plus the view that
 * was clicked. The listener keeps no state of its own beyond these references.
 */
package com.meldarix.ecgbox.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public final class HeartRhythmBreathingClickListener implements View.OnClickListener {
    public final HeartRhythmNewActivity activity;
    public final LinearLayout firstLayout;
    public final LinearLayout secondLayout;
    public final View view;
    public final NumberPicker firstPicker;
    public final NumberPicker secondPicker;
    public final NumberPicker thirdPicker;
    public final NumberPicker fourthPicker;
    public final NumberPicker fifthPicker;

    /**
     * Stores the references exactly as given, so the handler later works on the same widget
     * instances that existed when the listener was attached.
     */
    public HeartRhythmBreathingClickListener(HeartRhythmNewActivity activity, LinearLayout firstLayout, LinearLayout secondLayout, View view, NumberPicker firstPicker, NumberPicker secondPicker, NumberPicker thirdPicker, NumberPicker fourthPicker, NumberPicker fifthPicker) {
        this.activity = activity;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
        this.view = view;
        this.firstPicker = firstPicker;
        this.secondPicker = secondPicker;
        this.thirdPicker = thirdPicker;
        this.fourthPicker = fourthPicker;
        this.fifthPicker = fifthPicker;
    }

    @Override
    public final void onClick(View clickedView) {
        // Argument order matters: the activity method takes the eight captured widgets first and
        // the clicked view last.
        this.activity._lambda$initBreathingView$13$com_meldarix_ecgbox_ui_HeartRhythmNewActivity(this.firstLayout, this.secondLayout, this.view, this.firstPicker, this.secondPicker, this.thirdPicker, this.fourthPicker, this.fifthPicker, clickedView);
    }
}
