// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.List;

/** Draws the single data set as slices of a circle, with value labels and a per-slice legend. */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues = false;
    private boolean drawEntryLabels = true;
    private boolean drawHole = true;
    /**
     * Only stored and read back: no touch here turns the pie, unlike MPAndroidChart, where
     * dragging rotates it while this is set.
     */
    private boolean rotationEnabled = true;
    private float rotationAngle = 270f;
    private final RectF circle = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    @Override
    protected List<Object[]> getLegendItems() {
        List<Object[]> items = new ArrayList<>();
        IPieDataSet set = mData.getDataSet();
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            items.add(new Object[]{set.getColor(i), set.getEntryForIndex(i).getLabel()});
        }
        return items;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        IPieDataSet set = mData.getDataSet();
        float sum = mData.getYValueSum();
        if (set == null || sum == 0f) return;
        boolean outside = set instanceof PieDataSet
                && ((PieDataSet) set).getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float radius = Math.min(content.width(), content.height()) / 2f;
        if (outside) radius *= 0.75f;
        circle.set(content.centerX() - radius, content.centerY() - radius, content.centerX() + radius, content.centerY() + radius);

        float angle = rotationAngle;
        IValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : new DefaultValueFormatter(1);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getValue() / sum * 360f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            RectF r = circle;
            if (isHighlighted(i)) {
                float shift = dp(set instanceof PieDataSet ? ((PieDataSet) set).getSelectionShift() : 0f);
                r = new RectF(circle.left - shift, circle.top - shift, circle.right + shift, circle.bottom + shift);
            }
            canvas.drawArc(r, angle, sweep, true, mPaint);

            double mid = Math.toRadians(angle + sweep / 2f);
            float value = usePercentValues ? e.getValue() / sum * 100f : e.getValue();
            String text = set.isDrawValuesEnabled() ? formatter.getFormattedValue(value, e, 0) : null;
            String label = drawEntryLabels ? e.getLabel() : null;
            float labelRadius = outside ? radius * 1.2f : radius * 0.65f;
            float lx = circle.centerX() + (float) Math.cos(mid) * labelRadius;
            float ly = circle.centerY() + (float) Math.sin(mid) * labelRadius;
            if (outside && (text != null || label != null) && set instanceof PieDataSet) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(1));
                mPaint.setColor(((PieDataSet) set).getValueLineColor());
                canvas.drawLine(circle.centerX() + (float) Math.cos(mid) * radius * 0.9f,
                        circle.centerY() + (float) Math.sin(mid) * radius * 0.9f, lx, ly, mPaint);
            }
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            mTextPaint.setColor(set.getValueTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            if (text != null) canvas.drawText(text, lx, ly, mTextPaint);
            // Entry labels use the value text size and colour here, whereas MPAndroidChart draws
            // them with their own paint, white by default.
            if (label != null) canvas.drawText(label, lx, ly + mTextPaint.getFontSpacing(), mTextPaint);
            angle += sweep;
        }
        if (drawHole) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            // Only a white hole at half the radius is drawn, whereas MPAndroidChart also draws a
            // translucent ring around the hole, at 55% of the radius by default.
            canvas.drawCircle(circle.centerX(), circle.centerY(), radius * 0.5f, mPaint);
        }
    }

    private boolean isHighlighted(int index) {
        if (mIndicesToHighlight == null) return false;
        for (Highlight h : mIndicesToHighlight) {
            if ((int) h.getX() == index) return true;
        }
        return false;
    }

    /** Highlights name a slice by its index, carried as x. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        IPieDataSet set = mData.getDataSet();
        float sum = mData.getYValueSum();
        float dx = x - circle.centerX();
        float dy = y - circle.centerY();
        if (set == null || sum == 0f || Math.sqrt(dx * dx + dy * dy) > circle.width() / 2f) return null;
        float touch = (float) Math.toDegrees(Math.atan2(dy, dx));
        float rel = ((touch - rotationAngle) % 360f + 360f) % 360f;
        float start = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / sum * 360f;
            if (rel >= start && rel < start + sweep) return new Highlight(i, set.getEntryForIndex(i).getValue(), 0);
            start += sweep;
        }
        return null;
    }

    @Override
    public com.github.mikephil.charting.data.Entry getEntryForHighlight(Highlight h) {
        IPieDataSet set = mData == null ? null : mData.getDataSet();
        int i = (int) h.getX();
        return set == null || i < 0 || i >= set.getEntryCount() ? null : set.getEntryForIndex(i);
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        // Always the centre of the pie, whereas MPAndroidChart places the marker out along the
        // middle angle of the highlighted slice.
        return new float[]{circle.centerX(), circle.centerY()};
    }
}
