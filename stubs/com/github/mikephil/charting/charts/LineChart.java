// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws each data set as a line through its entries, with a circle at each point. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            if (set.getEntryCount() == 0) continue;
            LineDataSet line = set instanceof LineDataSet ? (LineDataSet) set : null;
            // Entries are always joined by straight segments in list order with nothing filled
            // beneath, whereas MPAndroidChart's LineDataSet can set cubic or stepped modes and a
            // fill.
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = mTransformer.xToPixel(e.getX());
                float py = mTransformer.yToPixel(e.getY());
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(line != null ? line.getLineWidth() : 1f));
            canvas.drawPath(path, mPaint);

            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = mTransformer.xToPixel(e.getX());
                float py = mTransformer.yToPixel(e.getY());
                if (line == null || line.isDrawCirclesEnabled()) {
                    // Each point is a solid dot, whereas MPAndroidChart by default cuts a white
                    // hole in the middle of each circle.
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(line != null ? line.getCircleColor() : set.getColor());
                    canvas.drawCircle(px, py, dp(line != null ? line.getCircleRadius() : 4f), mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, s, e, px, py - dp(6));
                }
            }
        }
        if (mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                if (h.getDataSetIndex() >= mData.getDataSetCount()) continue;
                ILineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(1));
                mPaint.setColor(set instanceof LineDataSet ? ((LineDataSet) set).getHighLightColor() : set.getColor());
                float px = mTransformer.xToPixel(h.getX());
                float py = mTransformer.yToPixel(h.getY());
                canvas.drawLine(px, content.top, px, content.bottom, mPaint);
                canvas.drawLine(content.left, py, content.right, py, mPaint);
            }
        }
    }
}
