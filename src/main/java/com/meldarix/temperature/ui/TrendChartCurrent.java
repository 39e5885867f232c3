package com.meldarix.temperature.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import tw.com.lanleto.R;

/**
 * Draws the current-value panel of the temperature trend: the divider above the bottom strip, the
 * vertical indicator at 7/12 of the width, the current value and, below it, the temperature unit.
 */
public class TrendChartCurrent extends TemperatureChartView {
    public float currentVal = 0;
    private final Context mContext;

    public TrendChartCurrent(Context context) {
        super(context);
        mContext = context;
        paint.setColor(m_intDividorLineColor);
        paint.setStrokeWidth(1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.getClipBounds(rect);
        float cWidth = rect.width();

        //draw dividing line
        paint.setColor(m_intDividorLineColor);
        paint.setStrokeWidth(1);
        float yAxis = rect.bottom - m_fBottomHeight;
        canvas.drawLine(rect.left, yAxis, rect.right, yAxis, paint);

        // the same 7/12 fraction TrendScrollChart uses for its indicator
        float pointerX = cWidth * 7 / 12f;
        //draw indicator line
        paint.setColor(m_intIndicatorLineColor);
        paint.setStrokeWidth(2);
        canvas.drawLine(pointerX, rect.top, pointerX, yAxis, paint);

        //Current value
        paint.setColor(ContextCompat.getColor(mContext, R.color.tempsdk_trend_text_title));
        paint.setTextSize(23 * m_fUnitSize);
        String sCurrent = String.format(Locale.US, "%2.1f", currentVal);
        paint.getTextBounds(sCurrent, 0, sCurrent.length(), bounds);
        float xCurrent = pointerX + 10 * m_fUnitSize;
        float yCurrent = rect.top + 5 * bounds.height();
        canvas.drawText(sCurrent, xCurrent, yCurrent, paint);

        //Unit (°C or °F, from the saved preference)
        paint.setColor(Color.rgb(170, 170, 170));
        paint.setTextSize(m_fUnitSize * 14);
        String sUnit = getValueUnit(mViewPoint);
        paint.getTextBounds(sUnit, 0, sUnit.length(), bounds);
        float yUnit = yCurrent + bounds.height() * 5 + m_fUnitSize * 2;
        canvas.drawText(sUnit, xCurrent, yUnit, paint);
    }
}
