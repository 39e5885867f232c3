// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;

/**
 * A chart with an x axis and left and right y axes. It fits the value ranges (or the axes'
 * fixed bounds) into the content area, draws grid, labels and axis lines, lets the subclass draw
 * the data, and pans along x when the visible range is narrower than the data.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mTransformer = new Transformer();
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private int borderColor = Color.BLACK;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private float visibleXMin = 0f;
    private float visibleXMax = 0f;
    /** Start of the visible x window, as an offset from the data's minimum. */
    private float panX = 0f;
    private float lowX, highX;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * This stub only stores the flag and never zooms, whereas MPAndroidChart uses it to allow
     * pinch zooming.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /** The visible x window is at most maxXRange wide; panning shows the rest. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXMin = minXRange;
        visibleXMax = maxXRange;
        panX = 0f;
    }

    /**
     * The axis argument is ignored: both y axes share one transformer in this stub, while
     * MPAndroidChart keeps a separate transformer for the left and the right axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mTransformer;
    }

    @Override
    protected void onDataChanged() {
        panX = 0f;
    }

    /** Extra room on each side of the x range (half a bar for bar charts). */
    protected float getXPadding() {
        return 0f;
    }

    /** Whether the y range must include zero (bars grow from zero). */
    protected boolean yStartsAtZero() {
        return false;
    }

    private float dataXMin() {
        Float fixed = mXAxis.getAxisMinimumOrNull();
        return fixed != null ? fixed : mData.getXMin() - getXPadding();
    }

    private float dataXMax() {
        Float fixed = mXAxis.getAxisMaximumOrNull();
        return fixed != null ? fixed : mData.getXMax() + getXPadding();
    }

    private float[] yRange(YAxis axis) {
        float min = mData.getYMin();
        float max = mData.getYMax();
        if (yStartsAtZero()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        float span = max - min;
        if (span == 0f) span = Math.abs(max) > 0 ? Math.abs(max) : 1f;
        if (!yStartsAtZero() || min < 0) min -= span * 0.1f;
        max += span * 0.1f;
        if (axis.getAxisMinimumOrNull() != null) min = axis.getAxisMinimumOrNull();
        if (axis.getAxisMaximumOrNull() != null) max = axis.getAxisMaximumOrNull();
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    private static float step(float range, int count, float granularity) {
        if (range <= 0) return Math.max(granularity, 1f);
        double raw = range / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double nice = n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10;
        return (float) Math.max(nice * magnitude, granularity);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        // Both y axes take the left axis's range, so the right axis labels repeat the left values;
        // MPAndroidChart scales the right axis from the data sets bound to it.
        float[] yr = yRange(mAxisLeft);
        float yMin = yr[0], yMax = yr[1];

        float fullLow = dataXMin();
        float fullHigh = dataXMax();
        if (fullHigh <= fullLow) {
            fullLow -= 0.5f;
            fullHigh += 0.5f;
        }
        float width = fullHigh - fullLow;
        if (visibleXMax > 0 && width > visibleXMax) width = Math.max(visibleXMax, visibleXMin);
        panX = Math.max(0f, Math.min(panX, (fullHigh - fullLow) - width));
        lowX = fullLow + panX;
        highX = lowX + width;

        float labelSize = dp(mAxisLeft.getTextSize());
        mTextPaint.setTextSize(labelSize);
        float yStep = step(yMax - yMin, 5, mAxisLeft.getGranularity());
        float widest = 0;
        float yFirst = (float) Math.ceil(yMin / yStep) * yStep;
        for (int i = 0; yFirst + i * yStep <= yMax; i++) {
            float v = yFirst + i * yStep;
            widest = Math.max(widest, mTextPaint.measureText(mAxisLeft.getFormattedLabel(v)));
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) content.left += widest + dp(6);
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) content.right -= widest + dp(6);
        float xLabelHeight = dp(mXAxis.getTextSize()) + dp(6);
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            XAxis.XAxisPosition p = mXAxis.getPosition();
            if (p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED) content.bottom -= xLabelHeight;
            if (p == XAxis.XAxisPosition.TOP || p == XAxis.XAxisPosition.BOTH_SIDED) content.top += xLabelHeight;
        }
        content.top += dp(8);
        content.right -= dp(8);
        mTransformer.prepare(content, lowX, highX, yMin, yMax);

        if (drawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }

        // y axes: grid lines and labels
        mPaint.setStrokeWidth(dp(0.5f));
        for (int i = 0; yFirst + i * yStep <= yMax + yStep / 1000f; i++) {
            float v = yFirst + i * yStep;
            float py = mTransformer.yToPixel(v);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(mAxisLeft.getGridColor());
                canvas.drawLine(content.left, py, content.right, py, mPaint);
            }
            String label = mAxisLeft.getFormattedLabel(v);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
                mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
                mTextPaint.setColor(mAxisLeft.getTextColor());
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, content.left - dp(4), py + mTextPaint.getTextSize() / 3f, mTextPaint);
            }
            if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
                mTextPaint.setTextSize(dp(mAxisRight.getTextSize()));
                mTextPaint.setColor(mAxisRight.getTextColor());
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mAxisRight.getFormattedLabel(v), content.right + dp(4), py + mTextPaint.getTextSize() / 3f, mTextPaint);
            }
        }

        // x axis: grid lines and labels
        float xStep = step(highX - lowX, 6, mXAxis.getGranularity());
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float xFirst = (float) Math.ceil(lowX / xStep) * xStep;
        for (int i = 0; xFirst + i * xStep <= highX + xStep / 1000f; i++) {
            float v = xFirst + i * xStep;
            float px = mTransformer.xToPixel(v);
            if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(mXAxis.getGridColor());
                canvas.drawLine(px, content.top, px, content.bottom, mPaint);
            }
            if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
                String label = mXAxis.getFormattedLabel(v);
                XAxis.XAxisPosition p = mXAxis.getPosition();
                if (p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED) {
                    canvas.drawText(label, px, content.bottom + xLabelHeight - dp(3), mTextPaint);
                }
                if (p == XAxis.XAxisPosition.TOP || p == XAxis.XAxisPosition.BOTH_SIDED) {
                    canvas.drawText(label, px, content.top - dp(3), mTextPaint);
                }
                if (p == XAxis.XAxisPosition.BOTTOM_INSIDE) {
                    canvas.drawText(label, px, content.bottom - dp(3), mTextPaint);
                }
                if (p == XAxis.XAxisPosition.TOP_INSIDE) {
                    canvas.drawText(label, px, content.top + xLabelHeight, mTextPaint);
                }
            }
        }

        // axis lines
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(dp(1));
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            float py = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? content.top : content.bottom;
            canvas.drawLine(content.left, py, content.right, py, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, mPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, mPaint);
        }
        if (drawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(borderColor);
            canvas.drawRect(content, mPaint);
        }

        int count = canvas.save();
        canvas.clipRect(content.left - dp(6), content.top - dp(6), content.right + dp(6), content.bottom + dp(1));
        drawData(canvas, content);
        canvas.restoreToCount(count);
    }

    /** Draws the data sets with mTransformer. */
    protected abstract void drawData(Canvas canvas, RectF content);

    protected void drawValue(Canvas canvas, IDataSet<? extends Entry> set, int setIndex, Entry e, float px, float py) {
        IValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : new DefaultValueFormatter(1);
        mTextPaint.setTextSize(dp(set.getValueTextSize()));
        mTextPaint.setColor(set.getValueTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(formatter.getFormattedValue(e.getY(), e, setIndex), px, py, mTextPaint);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = mTransformer.xToPixel(e.getX()) - x;
                float dy = mTransformer.yToPixel(e.getY()) - y;
                float d = dx * dx + dy * dy;
                if (d < bestDistance) {
                    bestDistance = d;
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        return new float[]{mTransformer.xToPixel(h.getX()), mTransformer.yToPixel(h.getY())};
    }

    @Override
    protected boolean onDrag(float dx) {
        if (!dragEnabled || mData == null) return false;
        float full = dataXMax() - dataXMin();
        if (highX - lowX >= full) return false;
        panX -= dx / mTransformer.getScaleX();
        return true;
    }
}
