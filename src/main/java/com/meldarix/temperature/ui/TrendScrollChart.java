package com.meldarix.temperature.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Trend line drawn across a view wider than the screen (it sits in a HorizontalScrollView). Points
 * are width/6 apart, the first at 7/12 of the width; the point under that indicator position is
 * highlighted and its value reported through onDrawDoneEvent after each draw.
 */
public class TrendScrollChart extends TemperatureChartView {

    private float m_fIndicatorX;
    private float m_fItemHalfWidth;
    private float m_fItemWidth;
    private float m_fCurrentItemX;
    private float fValueRange = 12.0f;
    private float dValueMin = 31.0f;
    private onDrawDoneEvent mOnDrawDoneEvent = null;

    private List<Calendar> record_time_list;
    private List<Float> values_list;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

    public TrendScrollChart(Context context) {
        super(context);
        linePaint.setColor(m_intTextColorValue);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(m_fUnitSize);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(13 * m_fUnitSize);
        textPaint.setStrokeWidth(1.0f);
        textPaint.getTextBounds("22:22", 0, 5, bounds);
    }

    public void setDateList(List<Calendar> dateList) {
        record_time_list = dateList;
    }

    public void setDataList(List<Float> dataList) {
        values_list = dataList;
    }

    /** The value span drawn over 4/5 of the plot height. */
    public void setRange(float range) {
        fValueRange = range;
    }

    /** The value drawn on the bottom line. */
    public void setValueMin(float min) {
        dValueMin = min;
    }

    public void setOnDrawDoneEvent(onDrawDoneEvent event) {
        mOnDrawDoneEvent = event;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float w = 0;
        if (values_list != null) {
            // n points need (n-1) item widths past the first view width, so the last point can
            // be scrolled under the indicator.
            w = width * (1.0f + ((float) values_list.size() - 1) / 6);
            m_fItemHalfWidth = width / 12.0f;
            m_fItemWidth = m_fItemHalfWidth * 2;
            m_fIndicatorX = 7 * m_fItemHalfWidth;
        } else {
            m_fItemWidth = 0;
            m_fIndicatorX = 0;
        }
        setMeasuredDimension((int) w, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect rectBound = new Rect();
        float lastValue = 0.0f;
        canvas.getClipBounds(rectBound);
        float fHeight = rectBound.height();
        float fDrawerHeight = (fHeight - m_fBottomHeight) * 4.0f / 5.0f;
        float textY = rectBound.bottom - m_fBottomHeight / 2 - m_fUnitSize;
        float baseY = rectBound.bottom - m_fBottomHeight;
        float textHalfWidth = bounds.width() / 2.0f;
        SimpleDateFormat f = getDateFormat(mViewRange);
        f.setTimeZone(Calendar.getInstance().getTimeZone());

        int nLen = values_list != null ? values_list.size() : 0;
        float dotSize = m_fUnitSize * 5;
        float prevX = 0, prevY = 0;
        for (int i = 0; i < nLen; i++) {
            float x = m_fIndicatorX + i * m_fItemWidth;
            // values below the minimum are clamped to the bottom line
            float y = baseY - (values_list.get(i) - dValueMin) / fValueRange * fDrawerHeight;
            y = y > baseY ? baseY : y;
            // points left of the visible area are skipped, but still start the next segment
            if (x + m_fItemHalfWidth > rectBound.left) {
                if (i > 0) {
                    canvas.drawLine(prevX, prevY, x, y, linePaint);
                }
                canvas.drawCircle(x, y, dotSize, linePaint);
                if (x - rectBound.left >= m_fIndicatorX - m_fItemHalfWidth
                        && x - rectBound.left < m_fIndicatorX + m_fItemHalfWidth) {
                    textPaint.setColor(m_intTextColorCurrentDate);
                    m_fCurrentItemX = x;
                    lastValue = values_list.get(i);
                } else {
                    textPaint.setColor(m_intTextColorDarkGray);
                }
                canvas.drawText(f.format(record_time_list.get(i).getTime()), x - textHalfWidth, textY, textPaint);
            }
            // stop at the first point past the right edge
            if (x - m_fItemHalfWidth > rectBound.right) {
                break;
            }
            prevX = x;
            prevY = y;
        }
        if (mOnDrawDoneEvent != null) {
            mOnDrawDoneEvent.responseValue(lastValue);
        }
    }

    public interface onDrawDoneEvent {
        void responseValue(float value);
    }

    /**
     * Scroll offset that puts the highlighted point under the indicator.
     */
    public int getCurrentItemOffsetPosition() {
        return (int) (m_fCurrentItemX - m_fIndicatorX);
    }
}
