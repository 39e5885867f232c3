/*
 * Draws the fixed value-axis column beside the trend chart. It fills everything above the bottom
 * strip with the block colour, splits that height into fifths, and on the lowest four fifth-lines
 * draws a short tick at the right edge with a label centred just left of the middle. The labels
 * come from dS1_ruler, which defaults to 60, 80, 100 and 120 from the bottom up. setLabel can
 * replace the list, and drawing always reads entries 0 to 3.
 */
package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TrendChartLabel extends ChartView {
    List<String> dS1_ruler = new ArrayList<String>();

    public TrendChartLabel(Context context) {
        super(context);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);

        dS1_ruler.clear();
        dS1_ruler.add("60");
        dS1_ruler.add("80");
        dS1_ruler.add("100");
        dS1_ruler.add("120");
    }

    /**
     * Keeps the caller's list object itself, so later changes to it appear on the next draw; it
     * needs at least four entries, because drawLabel indexes 0 to 3.
     */
    public void setLabel(List<String> displayRuler) {
        dS1_ruler = displayRuler;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLabel(canvas, paint, rect, bounds);
    }


    private void drawLabel(Canvas canvas, Paint paint, Rect rect, Rect bounds) {
        // Overwrites the inherited rect with the current clip, and the later getTextBounds calls
        // reuse the inherited bounds, so both hold this draw's values afterwards.
        canvas.getClipBounds(rect);
        float fWidth = rect.width();
        float fHeight = rect.height();

        //fix variables
        float bottom_height = m_fBottomHeight;  //bottom height
        float y = rect.bottom - bottom_height;

        setPaint(paint, m_intBlockColor);
        // The fill starts at (0,0) rather than at the clip's left and top edges, and the divider
        // that follows reuses the block colour set here.
        canvas.drawRect(0, 0, rect.right, y, paint);
        canvas.drawLine(rect.left, y, rect.right, y, paint);

        // One fifth of the area above the strip: with 300 px above it, ticks fall 60, 120, 180 and
        // 240 px above the divider, and the top fifth stays empty.
        float top_height = (fHeight - bottom_height) / 5;
        float center_x = fWidth / 2 - 2 * m_fUnitSize;

        paint.setTextSize(16 * m_fUnitSize);

        paint.setColor(m_intTextColorGray);
        canvas.drawLine(rect.right - 4 * m_fUnitSize, y - top_height, rect.right, y - top_height, paint);
        paint.getTextBounds(dS1_ruler.get(0), 0, dS1_ruler.get(0).length(), bounds);
        // Centres the label horizontally on center_x and shifts its baseline down by half its
        // height, so the text's middle lines up with the tick.
        canvas.drawText(dS1_ruler.get(0), center_x - bounds.width() / 2.0f, y - top_height + bounds.height() / 2.0f, paint);

        canvas.drawLine(rect.right - 4 * m_fUnitSize, y - 2 * top_height, rect.right, y - 2 * top_height, paint);
        paint.getTextBounds(dS1_ruler.get(1), 0, dS1_ruler.get(1).length(), bounds);
        canvas.drawText(dS1_ruler.get(1), center_x - bounds.width() / 2.0f, y - 2 * top_height + bounds.height() / 2.0f, paint);

        canvas.drawLine(rect.right - 4 * m_fUnitSize, y - 3 * top_height, rect.right, y - 3 * top_height, paint);
        paint.getTextBounds(dS1_ruler.get(2), 0, dS1_ruler.get(2).length(), bounds);
        canvas.drawText(dS1_ruler.get(2), center_x - bounds.width() / 2.0f, y - 3 * top_height + bounds.height() / 2.0f, paint);

        canvas.drawLine(rect.right - 4 * m_fUnitSize, y - 4 * top_height, rect.right, y - 4 * top_height, paint);
        paint.getTextBounds(dS1_ruler.get(3), 0, dS1_ruler.get(3).length(), bounds);
        canvas.drawText(dS1_ruler.get(3), center_x - bounds.width() / 2.0f, y - 4 * top_height + bounds.height() / 2.0f, paint);
    }
}
