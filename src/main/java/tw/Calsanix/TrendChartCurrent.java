/*
 * Draws a single current-value readout with the parent chart view's shared paint, rect, bounds and
 * sizing fields, and does not call the parent's drawing. onDraw draws a horizontal base line above
 * the bottom margin and a vertical indicator at 7/12 of the width. It then draws the value to one
 * decimal place, with a unit beneath it, just right of the indicator. The unit is "%" for
 * EAR_TREND, the pulse-rate unit string for FOREHEAD, and empty otherwise. currentVal is public
 * and read on each draw.
 */
package tw.Calsanix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.meldarix.temperature.ui.TemperatureChartActivity;
import com.meldarix.temperature.ui.TemperatureChartView;

import java.util.Locale;

import tw.com.lanleto.R;

public class TrendChartCurrent extends TemperatureChartView {
    public float currentVal =0;
    private final Context mContext;

    public TrendChartCurrent(Context context) {
        super(context);
        mContext=context;
        paint.setColor(m_intDividorLineColor);
        paint.setStrokeWidth(1);
    }


    @Override
    public void onDraw(Canvas canvas) {
        // getClipBounds fills the shared rect, so all positions are relative to the clip area.
        canvas.getClipBounds(rect);
        float cWidth = rect.width();
        float cHeight = rect.height();

        // The space above the bottom margin is split into three; with a height of 400 and a margin
        // of 40, partHeight is 120.
        float partHeight=(cHeight-m_fBottomHeight)/3;
        float yAxis=rect.bottom-m_fBottomHeight;
        //draw dividing line
        paint.setColor(m_intDividorLineColor);
        paint.setStrokeWidth(1);
        canvas.drawLine(rect.left, yAxis, rect.right, yAxis, paint);

        float pointerY=rect.bottom-m_fBottomHeight;
        // The 7/12 is taken from the width alone, so a width of 1200 puts the indicator at x 700.
        float pointerX=cWidth*7/12f;
        //draw indicator line
        paint.setColor(m_intIndicatorLineColor);
        paint.setStrokeWidth(2);
        canvas.drawLine(pointerX, rect.top, pointerX, pointerY, paint);

        //Title
        paint.setColor(ContextCompat.getColor(mContext,R.color.tempsdk_trend_text_title));
        paint.setTextSize(16 * m_fUnitSize);

        //Current value
        paint.setColor(ContextCompat.getColor(mContext,R.color.tempsdk_trend_text_title));
        paint.setTextSize(23 * m_fUnitSize);
        // "%2.1f" rounds to one decimal, so 97.46 becomes "97.5"; Locale.US keeps the decimal
        // separator a dot.
        String sCurrent=String.format(Locale.US, "%2.1f",currentVal);
        paint.getTextBounds(sCurrent, 0, sCurrent.length(), bounds);
        float xCurrent=pointerX+10*m_fUnitSize;
        // pointerY minus 3*partHeight equals rect.top, so the value's baseline sits five text
        // heights below the top of the clip area.
        float yCurrent=pointerY-3*partHeight+5*bounds.height();
        canvas.drawText(sCurrent, xCurrent, yCurrent, paint);

        //Unit
        paint.setColor(Color.rgb(170, 170, 170));
        paint.setTextSize(m_fUnitSize * 14);
        String sUnit = getValueUnit(mViewPoint);
        paint.getTextBounds(sUnit, 0, sUnit.length(), bounds);
        // The unit's baseline is five unit-text heights plus two unit sizes below the value's
        // baseline.
        float yUnit = yCurrent + bounds.height() * 5+ m_fUnitSize * 2;
        canvas.drawText(sUnit, xCurrent, yUnit, paint);
    }

    @Override
    protected String getValueUnit(TemperatureChartActivity.VIEW_POINT point) {
        // Any view point other than the two tested returns this empty string, so no unit is drawn.
        String unit = "";

        if (point==TemperatureChartActivity.VIEW_POINT.EAR_TREND)
            unit = "%";
        else if (point==TemperatureChartActivity.VIEW_POINT.FOREHEAD) {
            unit = mContext.getResources().getString(R.string.oximeter_pulse_rate_unit);
        }
        return unit;
    }
}
