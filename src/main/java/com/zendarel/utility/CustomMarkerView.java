/*
 * Shows the highlighted entry's y value in the marker's text view and places the marker so its
 * bottom centre sits on the point. The chart calls refreshContent before drawing the marker and
 * reads getOffset to place it.
 */
package com.zendarel.utility;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import tw.com.lanleto.R;

/**
 * Chart marker that shows the selected point's value as a whole number (heart rate), centred
 * above the point.
 */
public class CustomMarkerView extends MarkerView {

    private final TextView tvContent;

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvmaker);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The cast truncates, so 72.9 shows "72".
        tvContent.setText(String.valueOf((int) e.getY()));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // An 80 by 40 pixel marker gets the offset (-40, -40).
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
