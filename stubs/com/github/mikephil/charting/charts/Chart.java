// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every chart: holds the data, description, legend and marker, works out the content
 * area, draws the legend and description around what the subclass draws, and turns a tap into a
 * highlight shown with the marker.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected IMarker mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    protected float mDragDecelerationFrictionCoef = 0.9f;
    protected String mNoDataText = "No chart data available.";
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF mContentRect = new RectF();

    private float downX, downY;
    private boolean moved;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        onDataChanged();
        invalidate();
    }

    /** Called after new data is set. */
    protected void onDataChanged() {
    }

    public T getData() {
        return mData;
    }

    public Description getDescription() {
        return mDescription;
    }

    /** Null hides the description. */
    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = (highs == null || highs.length == 0) ? null : highs;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected boolean isEmpty() {
        return mData == null || mData.getEntryCount() == 0;
    }

    /** One legend item per data set by default: its first colour and its label. */
    protected List<Object[]> getLegendItems() {
        // Only the first colour of each data set is listed, whereas MPAndroidChart gives a set
        // with several colours one legend form per colour and puts the set's label on the last of
        // them.
        List<Object[]> items = new ArrayList<>();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            items.add(new Object[]{set.getColor(0), set.getLabel()});
        }
        return items;
    }

    /** Works out the legend's rows for the given width; returns the items of each row. */
    private List<List<Object[]>> legendRows(float width) {
        List<List<Object[]>> rows = new ArrayList<>();
        List<Object[]> row = new ArrayList<>();
        float form = dp(mLegend.getFormSize());
        float gap = dp(6);
        float used = 0;
        for (Object[] item : getLegendItems()) {
            String label = item[1] == null ? "" : (String) item[1];
            float w = form + gap + mTextPaint.measureText(label) + 2 * gap;
            boolean newRow = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    || (mLegend.isWordWrapEnabled() && used + w > width);
            if (newRow && !row.isEmpty()) {
                rows.add(row);
                row = new ArrayList<>();
                used = 0;
            }
            row.add(item);
            used += w;
        }
        if (!row.isEmpty()) rows.add(row);
        return rows;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) {
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextSize(dp(12));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        mContentRect.set(getPaddingLeft() + dp(mExtraLeft), getPaddingTop() + dp(mExtraTop),
                getWidth() - getPaddingRight() - dp(mExtraRight), getHeight() - getPaddingBottom() - dp(mExtraBottom));

        // legend
        List<List<Object[]>> rows = null;
        float rowHeight = 0;
        if (mLegend.isEnabled()) {
            mTextPaint.setTextSize(dp(mLegend.getTextSize()));
            rowHeight = Math.max(dp(mLegend.getFormSize()), mTextPaint.getFontSpacing()) + dp(4);
            rows = legendRows(mContentRect.width());
            if (!mLegend.isDrawInsideEnabled()) {
                if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                    mContentRect.top += rows.size() * rowHeight;
                } else {
                    mContentRect.bottom -= rows.size() * rowHeight;
                }
            }
        }
        RectF legendArea = new RectF(mContentRect);
        drawChart(canvas, mContentRect);

        if (rows != null) {
            drawLegend(canvas, rows, rowHeight, legendArea);
        }
        if (mDescription != null && mDescription.isEnabled() && mDescription.getText() != null
                && mDescription.getText().length() > 0) {
            mTextPaint.setTextSize(dp(mDescription.getTextSize()));
            mTextPaint.setColor(mDescription.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight() - dp(4),
                    getHeight() - getPaddingBottom() - dp(4), mTextPaint);
        }
        drawMarkers(canvas);
    }

    private void drawLegend(Canvas canvas, List<List<Object[]>> rows, float rowHeight, RectF area) {
        float form = dp(mLegend.getFormSize());
        float gap = dp(6);
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        boolean top = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y;
        if (mLegend.isDrawInsideEnabled()) {
            y = top ? area.top : area.bottom - rows.size() * rowHeight;
        } else {
            y = top ? area.top - rows.size() * rowHeight : area.bottom;
        }
        for (List<Object[]> row : rows) {
            float rowWidth = 0;
            for (Object[] item : row) {
                String label = item[1] == null ? "" : (String) item[1];
                rowWidth += form + gap + mTextPaint.measureText(label) + 2 * gap;
            }
            float x;
            if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER) {
                x = area.centerX() - rowWidth / 2f;
            } else if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
                x = area.right - rowWidth;
            } else {
                x = area.left;
            }
            float centerY = y + rowHeight / 2f;
            for (Object[] item : row) {
                String label = item[1] == null ? "" : (String) item[1];
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor((Integer) item[0]);
                canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, mPaint);
                x += form + gap;
                mTextPaint.setColor(mLegend.getTextColor());
                canvas.drawText(label, x, centerY + mTextPaint.getTextSize() / 3f, mTextPaint);
                x += mTextPaint.measureText(label) + 2 * gap;
            }
            y += rowHeight;
        }
    }

    private void drawMarkers(Canvas canvas) {
        if (mMarker == null || mIndicesToHighlight == null) return;
        for (Highlight h : mIndicesToHighlight) {
            Entry e = getEntryForHighlight(h);
            if (e == null) continue;
            float[] pos = getMarkerPosition(h);
            if (pos == null) continue;
            mMarker.refreshContent(e, h);
            mMarker.draw(canvas, pos[0], pos[1]);
        }
    }

    public Entry getEntryForHighlight(Highlight h) {
        if (mData == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= mData.getDataSetCount()) return null;
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == h.getX() && e.getY() == h.getY()) return e;
        }
        return null;
    }

    /** Draws the data, axes and values inside the content area. */
    protected abstract void drawChart(Canvas canvas, RectF content);

    /** The entry nearest to a touch, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Where the marker of a highlight goes, in pixels. */
    protected abstract float[] getMarkerPosition(Highlight h);

    /** A horizontal drag by dx pixels; charts that pan override it. Returns whether it was used. */
    protected boolean onDrag(float dx) {
        return false;
    }

    /**
     * Handles only taps and one-finger drags, unlike MPAndroidChart, which also handles pinch and
     * double-tap zoom. A tap highlights the nearest entry and tells no value-selected listener,
     * and tapping an entry that is already highlighted highlights it again, whereas MPAndroidChart
     * clears the highlight on that second tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEmpty()) return super.onTouchEvent(event);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (moved || Math.abs(dx) > slop || Math.abs(event.getY() - downY) > slop) {
                    moved = true;
                    if (onDrag(dx)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        downX = event.getX();
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    highlightValues(h == null ? null : new Highlight[]{h});
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
