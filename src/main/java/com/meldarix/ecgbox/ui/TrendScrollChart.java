/*
 * Plots values_list as a horizontally scrolling dotted line, with a time label from
 * record_time_list under each point. onMeasure makes the view wider than its parent so that each
 * value gets one slot. onDraw draws only the points near the clip and highlights the one inside
 * the indicator slot, judged relative to the clip's left edge, that is, the scroll position. It
 * reports that point's value to onDrawDoneEvent and keeps its x, which
 * getCurrentItemOffsetPosition turns into a scroll offset. Both lists must be set before drawing,
 * with at least as many dates as values.
 */
package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TrendScrollChart extends ChartView {

    float m_fIndicatorX;
    float m_fItemHalfWidth;
    float m_fCurrentItemX;
    /**
     * A value v is plotted (v - dValueMin) / fValueRange of the way up the drawing height; the
     * defaults are 60 and 200.
     */
    float fValueRange;
    float dValueMin;
    private onDrawDoneEvent mOnDrawDoneEvent = null;

    private List<Calendar> record_time_list;
    private List<Float> values_list;
    float m_fItemWidth;

    Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

    public TrendScrollChart(Context context) {
        super(context);
        fValueRange = 200.0f;
        dValueMin = 60.0f;

        paint1.setColor(m_intTextColorValue);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setStrokeWidth(m_fUnitSize);

        paint2.setStyle(Paint.Style.FILL);
        paint2.setTextSize(13 * m_fUnitSize);
        paint2.setStrokeWidth(1.0f);
        // Measures a sample time label into the inherited bounds; onDraw uses half that width to
        // offset every date label, and this class never measures bounds again.
        paint2.getTextBounds("22:22", 0, 5, bounds);
    }

    public void setDateList(List<Calendar> dateList) {
        record_time_list = dateList;
    }

    public void setDataList(List<Float> dataList) {
        values_list = dataList;
    }

    public void setRange(float range) {
        fValueRange = range;
    }

    public void setValueMin(float min) {
        dValueMin = min;
    }

    public onDrawDoneEvent getOnDrawDoneEvent() {
        return mOnDrawDoneEvent;
    }

    public void setOnDrawDoneEvent(onDrawDoneEvent event) {
        mOnDrawDoneEvent = event;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        float w = 0;
        if (values_list != null) {
            // Each value takes width/6, and the first one sits at 7/12 of the width: with a parent
            // 1200 px wide and 4 values, the view is 1800 px wide and the points fall at 700, 900,
            // 1100 and 1300. An empty list gives 5/6 of the width.
            w = width * (1.0f + ((float) values_list.size() - 1) / 6);
            float fLen = width / 12.0f;
            m_fItemHalfWidth = fLen;
            m_fItemWidth = m_fItemHalfWidth * 2;
            m_fIndicatorX = 7 * fLen;
        } else {
            m_fItemWidth = 0;
            m_fIndicatorX = 0.0f;
        }
        this.setMeasuredDimension((int) w, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect rectBound = new Rect();
        float m_dLastValue = 0.0f;
        canvas.getClipBounds(rectBound);
        float fHeight = rectBound.height();
        // Values equal to dValueMin + fValueRange reach four fifths of the way up; values below
        // the minimum are clamped to the divider, but values above the range are not.
        float fDrawerHeight = (fHeight - m_fBottomHeight) * 4.0f / 5.0f;
        // Date labels sit in the middle of the bottom strip, raised by one line width.
        float fCenter = rectBound.bottom - m_fBottomHeight / 2;
        float boundHeight = rectBound.bottom - m_fBottomHeight;
        float m_fIndicatorLineWidth_CenterX = bounds.width() / 2.0f;
        float lineWidth = m_fUnitSize;
        SimpleDateFormat f = getDateFormat(mViewRange);

        f.setTimeZone(Calendar.getInstance().getTimeZone());
        // values_list is read without a null check, so setDataList must come before the first
        // draw.
        int nLen = values_list.size();
        if (nLen > 0) {
            float value = values_list.get(0);
            int dot_size = (int) m_fUnitSize * 5;

            float m_dScale = fValueRange;
            float dRange = m_fIndicatorX;
            float value_y = boundHeight - (value - dValueMin) / m_dScale * fDrawerHeight;
            value_y = value_y > boundHeight ? boundHeight : value_y;
            float x = dRange - m_fIndicatorLineWidth_CenterX;
            float y = fCenter - lineWidth;

            canvas.drawCircle(dRange, value_y, dot_size, paint1);
            // Skips the label for points whose slot ends left of the clip, that is, points
            // scrolled off.
            if (dRange + m_fItemHalfWidth > rectBound.left) {
                // The indicator slot is [indicator - half slot, indicator + half slot) measured
                // from the clip's left edge; with the clip at 600, the point at 1300 gives 700,
                // which lies inside [600, 800) and is highlighted. Slots are a full item apart, so
                // at most one point matches.
                if (dRange - rectBound.left >= m_fIndicatorX - m_fItemHalfWidth &&
                        dRange - rectBound.left < m_fIndicatorX + m_fItemHalfWidth) {
                    paint2.setColor(m_intTextColorCurrentDate);
                    m_fCurrentItemX = dRange;
                    m_dLastValue = values_list.get(0);
                } else {
                    paint2.setColor(m_intTextColorDarkGray);
                }
                canvas.drawText(f.format(record_time_list.get(0).getTime()), x, y, paint2);
            }

            float x1 = m_fIndicatorX + m_fItemWidth;
            for (int i = 1; i < nLen; i++) {
                float y1 = boundHeight - (values_list.get(i) - dValueMin) / m_dScale * fDrawerHeight;
                y1 = y1 > boundHeight ? boundHeight : y1;

                x = x1 - m_fIndicatorLineWidth_CenterX;
                if (x1 + m_fItemHalfWidth > rectBound.left) {
                    // Joins the previous point to this one before drawing the dot, so the dot
                    // covers the line's end.
                    canvas.drawLine(dRange, value_y, x1, y1, paint1);
                    canvas.drawCircle(x1, y1, dot_size, paint1);

                    if (x1 - rectBound.left >= m_fIndicatorX - m_fItemHalfWidth &&
                            x1 - rectBound.left < m_fIndicatorX + m_fItemHalfWidth) {
                        paint2.setColor(m_intTextColorCurrentDate);
                        m_fCurrentItemX = x1;
                        m_dLastValue = values_list.get(i);
                    } else {
                        paint2.setColor(m_intTextColorDarkGray);
                    }
                    canvas.drawText(f.format(record_time_list.get(i).getTime()), x, y, paint2);
                }
                // stop once the current item lies past the visible area
                if (x1 - m_fItemHalfWidth > rectBound.right) {
                    break;
                }
                value_y = y1;
                dRange = x1;
                x1 = x1 + m_fItemWidth;
            }
        }
        // Runs on every draw; it reports 0 when no point was inside the indicator slot, while
        // m_fCurrentItemX keeps its earlier value.
        if (mOnDrawDoneEvent != null) {
            mOnDrawDoneEvent.responseValue(m_dLastValue);
        }
    }

    public interface onDrawDoneEvent {
        void responseValue(float dValue);
    }

    /**
     * The highlighted point's x minus the indicator's x: for the point at 1300 this is 600, the
     * clip-left value that puts that point under the indicator.
     */
    public int getCurrentItemOffsetPosition() {
        int nOffset = (int) (m_fCurrentItemX - m_fIndicatorX);
        return nOffset;
    }

}
