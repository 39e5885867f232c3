/*
 * Wraps an androidplot XYPlot with a single line series whose points sit at implicit x positions,
 * so callers push one integer at a time and the plot redraws. setupPlotWithXRange must run before
 * values are added, because it sets mMaxXRange; until then mMaxXRange is 0 and each
 * addValueAndRedraw clears the series first, leaving only the latest point.
 */
package com.meldarix.ecgbox.utility;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

public class PlotDraw {

    private final Context mContext;
    private final XYPlot mPlot;
    private final SimpleXYSeries mSeries;
    private int mMaxXRange;

    public PlotDraw(Context context, XYPlot xyPlot, int rawLineColor) {
        mContext = context;
        mPlot = xyPlot;

        mSeries = createSeries();
        addSeriesToPlot(xyPlot, mSeries, rawLineColor);

    }

    /**
     * With implicit x values each point's x is its index in the series, so x runs 0, 1, 2 as
     * values are appended.
     */
    private SimpleXYSeries createSeries() {
        SimpleXYSeries series = new SimpleXYSeries(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
        series.useImplicitXVals();

        return series;
    }

    /**
     * Fixes x to 0..maxXRange and y to minY..maxY using intValue; the range step value is the span
     * plus one when the span is under 10 (minY 0, maxY 4 gives 5), otherwise 20.
     */
    public void setupPlotWithXRange(Number minY, Number maxY, Number maxXRange) {
        mMaxXRange = maxXRange.intValue();
        mPlot.setDomainBoundaries(0, maxXRange, BoundaryMode.FIXED);

        if (maxY.intValue() - minY.intValue() < 10) {
            mPlot.setRangeStepValue((maxY.intValue() - minY.intValue()) + 1);
        } else {
            mPlot.setRangeStepValue(20);
        }

        mPlot.setRangeBoundaries(minY.intValue(), maxY.intValue(), BoundaryMode.FIXED);

        mPlot.getGraph().setBackgroundPaint(null);

        // Converting 32 dp to pixels keeps the left and right margins the same physical size
        // across screen densities.
        float padding = dipToPixels(32);
        mPlot.setPlotMargins(padding, 0, padding, 0);
    }

    private void addSeriesToPlot(XYPlot plot, SimpleXYSeries series, int lineColor) {
        LineAndPointFormatter formatter = new LineAndPointFormatter(lineColor, null, null, null);
        series.useImplicitXVals();
        plot.addSeries(series, formatter);
    }

    /**
     * Once the series holds mMaxXRange points it is emptied and the new value restarts at x 0;
     * with maxXRange 300 the 301st value is drawn alone instead of scrolling.
     */
    public void addValueAndRedraw(int value) {
        if (mSeries.size() >= mMaxXRange) {
            mSeries.clear();
        }
        // x is passed as null because it comes from the point's position.
        mSeries.addLast(null, value);
        mPlot.redraw();
    }

    public void clear() {
        mSeries.clear();
        mPlot.redraw();
    }

    private float dipToPixels(float basePixels) {
        Resources r = mContext.getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, basePixels, r.getDisplayMetrics());
        return px;
    }


}
