package com.meldarix.temperature.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Y-axis column of the trend chart: a block above the bottom strip with four tick labels, index 0
 * lowest, at one to four fifths of the plot height.
 */
public class TrendChartLabel extends TemperatureChartView {
    private List<String> labels = new ArrayList<String>();

    public TrendChartLabel(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);
    }

    /**
     * Only the first four entries are drawn.
     */
    public void setLabel(List<String> displayRuler) {
        labels = displayRuler;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(rect);
        float fWidth = rect.width();
        float fHeight = rect.height();
        float y = rect.bottom - m_fBottomHeight;

        setPaint(paint, m_intBlockColor);
        canvas.drawRect(0, 0, rect.right, y, paint);
        canvas.drawLine(rect.left, y, rect.right, y, paint);

        float partHeight = (fHeight - m_fBottomHeight) / 5;
        float centerX = fWidth / 2 - 2 * m_fUnitSize;

        setPaint(paint, m_intTextColorGray, 16);
        for (int i = 0; i < 4 && i < labels.size(); i++) {
            float tickY = y - (i + 1) * partHeight;
            String label = labels.get(i);
            canvas.drawLine(rect.right - 4 * m_fUnitSize, tickY, rect.right, tickY, paint);
            paint.getTextBounds(label, 0, label.length(), bounds);
            canvas.drawText(label, centerX - bounds.width() / 2.0f, tickY + bounds.height() / 2.0f, paint);
        }
    }
}
