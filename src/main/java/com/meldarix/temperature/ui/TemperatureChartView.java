/*
 * Base chart view holding shared drawing state: a paint, rects, the selected range and point of
 * view, and colors loaded from resources at construction. Sizes are given in dp through
 * m_fUnitSize, the pixel size of one dp, which setPaint uses to scale text. getDateFormat picks
 * the date pattern for a range. getValueUnit reads the user's unit choice from shared preferences
 * and returns the matching unit label.
 */
package com.meldarix.temperature.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.meldarix.temperature.ui.TemperatureChartActivity.VIEW_POINT;
import com.meldarix.temperature.ui.TemperatureChartActivity.VIEW_RANGE;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tw.com.lanleto.R;

public class TemperatureChartView extends View {
    /**
     * Locale.US keeps the formatted digits and separators independent of the device locale.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat weeklyFormat = new SimpleDateFormat("MM/dd", Locale.US);
    public static final SimpleDateFormat mothFormat = new SimpleDateFormat("dd", Locale.US);

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected Rect rect = new Rect();
    /**
     * The range defaults to DAY and the point of view to EAR_TREND; the setters only store the
     * value and do not request a redraw.
     */
    protected VIEW_RANGE mViewRange = VIEW_RANGE.DAY;
    protected VIEW_POINT mViewPoint = VIEW_POINT.EAR_TREND;
    protected boolean redraw = false;

    protected float m_fUnitSize,
            m_fBottomHeight;

    protected int m_intTextColorValue;
    protected int m_intTextColorDarkGray;
    protected int m_intTextColorCurrentDate;
    protected int m_intTextColorGray;
    protected int m_intBlockColor;
    protected int m_intDividorLineColor;
    protected int m_intIndicatorLineColor;

    protected Context mContent;

    protected Rect bounds = new Rect();

    public TemperatureChartView(Context context) {
        super(context);
        mContent = context;
        // This is one dp in pixels for the display: at density 2.0 it is 2, so the 40-dp bottom
        // area is 80 pixels.
        m_fUnitSize = dipToPixels(mContent, 1f);
        m_fBottomHeight = m_fUnitSize * 40;

        m_intTextColorValue= ContextCompat.getColor(mContent, R.color.tempsdk_trend_text_value_color);;
        m_intTextColorDarkGray = ContextCompat.getColor(mContent, R.color.tempsdk_trend_text_darkgray);
        m_intTextColorCurrentDate = ContextCompat.getColor(mContent, R.color.tempsdk_trend_text_currentdate);;
        m_intTextColorGray = ContextCompat.getColor(mContent, R.color.tempsdk_trend_text_gray);
        m_intBlockColor = ContextCompat.getColor(mContent, R.color.tempsdk_trend_block1);;
        m_intDividorLineColor = ContextCompat.getColor(mContent, R.color.tempsdk_trend_line_dividor);
        m_intIndicatorLineColor = ContextCompat.getColor(mContent, R.color.tempsdk_trend_line_indicator);;
    }

    public VIEW_RANGE getViewRange() {
        return mViewRange;
    }
    public void setViewRange(VIEW_RANGE range) {
        mViewRange = range;
    }

    public VIEW_POINT getViewPoint() {
        return mViewPoint;
    }
    public void setViewPoint(VIEW_POINT point) {
        mViewPoint = point;
    }

    protected void setPaint(Paint paint, int color) {
        paint.setColor(color);
    }

    /**
     * Text size is given in dp: 12 at density 2.0 becomes 24 pixels.
     */
    protected void setPaint (Paint paint, int color, int textSize) {
        paint.setColor(color);
        paint.setTextSize(textSize * m_fUnitSize);
    }

    /**
     * DAY, WEEKLY and MONTH map to the shared static formats; any other range leaves null.
     */
    protected static SimpleDateFormat getDateFormat(VIEW_RANGE range) {
        SimpleDateFormat dateFormat = null;
        switch (range) {
            case DAY:
                dateFormat = dayFormat;
                break;
            case WEEKLY:
                dateFormat = weeklyFormat;
                break;
            case MONTH:
                dateFormat = mothFormat;
                break;
        }
        return dateFormat;
    }

    protected String getValueUnit(VIEW_POINT viewPoint) {

        String temperatureUnit;
        // The unit is stored as an int under temperatureUnit, defaulting to 0, and compared as a
        // string: 0 gives the Celsius label, 1 Fahrenheit, and any other value an empty string.
        SharedPreferences sharedPreferences = mContent.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
        temperatureUnit = String.valueOf(sharedPreferences.getInt("temperatureUnit", 0));
        String value = "";
        if(temperatureUnit.equals("0")) {
            value = mContent.getString(R.string.temperature_unit_c);
        }else if(temperatureUnit.equals("1")){
            value = mContent.getString(R.string.temperature_unit_f);
        }

        return value;
    }

    /**
     * applyDimension multiplies the dp value by the display density of the given context.
     */
    public float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
}
