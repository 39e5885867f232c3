/*
 * Drives the clip_pic layer of a battery LayerDrawable on the 0 to 10000 drawable level scale. A
 * percentage maps linearly from a fixed offset, and the layer is tinted with a low-power color
 * below 20 percent, otherwise with the fill color chosen by MODE.
 */
package com.meldarix.ecgbox.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import tw.com.lanleto.R;

public class BatteryResource {
    public enum MODE {
        NORMAL,
        LARGER
    }
    //低電量顏色
    private static final int LOW_POWER_COLOR = Color.parseColor("#FF5273");

    private final LayerDrawable mLayerDrawable;
    private final MODE mMode;
    private int minValue = 0;
    private int detailValue = 0;
    private int fillColor = Color.parseColor("#FFFFFF");
    public BatteryResource(Context context, LayerDrawable layerDrawable, MODE mode) {
        mLayerDrawable = layerDrawable;
        mMode = mode;
        init(context);
    }

    private void init(Context context) {
        switch (mMode) {
            case NORMAL:
                fillColor = ContextCompat.getColor(context,R.color.ecg_battery_fill_color2);
                break;
            case LARGER:
                fillColor = ContextCompat.getColor(context,R.color.ecg_battery_fill_color);
                break;
        }
        // With int truncation: initial level 8181, minValue 727, and detailValue 74 level units
        // per percent.
        int levelValue=(int) (45f/55f*10000f);
        minValue = (int) (4f/55f*10000f);
        detailValue = (int) ((45f-4f)/55f*100f);
        updateClipDrawable(levelValue);
    }
    private void updateClipDrawable(int level) {
        Drawable drawable = mLayerDrawable.findDrawableByLayerId(R.id.clip_pic);
        if (drawable == null) {
            return;
        }
        drawable.setLevel(level);
        // Threshold is 727 + 74 × 20 = 2207, so setPercent(19) gives 2133 and turns low-power,
        // while setPercent(20) gives 2207 and does not.
        if (level < (minValue + (detailValue*20))) {//低電
            drawable.setColorFilter(LOW_POWER_COLOR, PorterDuff.Mode.SRC_IN);
        } else {
            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(fillColor, BlendModeCompat.SRC_IN));
        }
    }
    public void setPercent(int percent) {
        // 100 percent gives 100 × 74 + 727 = 8127, slightly below the initial 8181 because of
        // truncation.
        int level = percent * detailValue + minValue;
        updateClipDrawable(level);
    }
}
