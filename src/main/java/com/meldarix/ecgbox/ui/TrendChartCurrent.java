/*
 * Draws the fixed overlay that sits above the scrolling trend chart. It draws a divider over the
 * bottom strip and a vertical indicator line at 7/12 of the width. To the right of that line it
 * writes the public currentVal, rounded to two decimals, with its unit underneath. currentVal is a
 * plain field, so a new value shows only after the view is drawn again.
 */
package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import tw.com.lanleto.R;

public class TrendChartCurrent extends ChartView {
    public float currentVal = 0.0f;
    private final Context mContext;

    public TrendChartCurrent(Context context) {
        super(context);

        mContext = context;

        paint.setColor(m_intDividerLineColor);
        paint.setStrokeWidth(1.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.getClipBounds(rect);
        float fWidth = rect.width();
        float fHeight = rect.height();

        //fix variables
        float bottom_height = m_fBottomHeight;  //bottom height
        float top_height = fHeight - bottom_height;

        //draw the horizontal line
        paint.setColor(m_intDividerLineColor);
        paint.setStrokeWidth(1.0f);
        float y = rect.bottom - bottom_height;
        canvas.drawLine(rect.left, y, rect.right, y, paint);
        //ruler bottom
        float top = rect.top;
        float bottom = rect.bottom - bottom_height;

        // At 7/12 of the clip width: for a 1200 px view this is 700, the same x that
        // TrendScrollChart uses for m_fIndicatorX when it is measured at that width, so the two
        // lines coincide.
        float center_x = fWidth * 7.0f/12;
        //draw the center line
        paint.setColor(m_intIndicatorLineColor);
        paint.setStrokeWidth(2.0f);
        canvas.drawLine(center_x, top, center_x, bottom, paint);

        paint.setColor(ContextCompat.getColor(mContext, R.color.ecg_text_title));
        paint.setTextSize(16 * m_fUnitSize);

        //draw the current value
        paint.setColor(ContextCompat.getColor(mContext, R.color.ecg_text_title));
        paint.setTextSize(23 * m_fUnitSize);
        // Rounds to two decimals before formatting: 72.456 becomes 7245.6, rounds to 7246, then
        // divides to 72.46.
        String valueString = doubleTrans(Math.round(currentVal * 100) / 100.0);

        paint.getTextBounds(valueString, 0, valueString.length(), bounds);
        // Because top_height/3*3 equals top_height and bottom minus top_height equals rect.top,
        // the baseline sits five text heights below the top of the clip; a 20 px tall value lands
        // 100 px down.
        float value_y = bottom - top_height/3*3 + 5*bounds.height();
        canvas.drawText(valueString,
                center_x + 10*m_fUnitSize,
                value_y, paint);

        //draw the unit below the value
        paint.setColor(Color.rgb(170, 170, 170));
        paint.setTextSize(14 * m_fUnitSize);
        String unit = this.getValueUnit(mViewPoint);
        paint.getTextBounds(unit, 0, unit.length(),  bounds);
        // The unit's baseline goes two unit sizes plus five of its own text heights below the
        // value's baseline, so a larger unit font pushes it further down.
        canvas.drawText(unit, center_x + 10*m_fUnitSize,
                value_y + (2*m_fUnitSize + 5*bounds.height()), paint);
    }
}
