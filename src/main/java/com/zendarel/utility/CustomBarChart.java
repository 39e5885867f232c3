/*
 * Bar chart that draws one bar per value and writes a weight label in kilograms above each bar.
 * setCustomData stores the weight list and builds the entries, the x-axis labels and the drag-only
 * scrolling. onDraw then reads the weight list by entry index. The weight list must therefore hold
 * at least as many items as there are bar values.
 */
package com.zendarel.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.ArrayList;
import java.util.List;

import tw.com.lanleto.R;

public class CustomBarChart extends BarChart {
    private Paint textPaint;

    private List<Float> weightData = new ArrayList<>();

    public CustomBarChart(Context context) {
        this(context, null);
    }

    public CustomBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Fixed setup: 30-pixel, black, centred, anti-aliased text for the weight labels. The x-axis
     * sits at the bottom and steps one unit at a time, grid lines are off, and only the left
     * y-axis is shown.
     */
    private void initialize() {
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Configure the x-axis
        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);

        YAxis leftAxis = getAxisLeft();
        leftAxis.setDrawGridLines(false);
        YAxis rightAxis = getAxisRight();
        rightAxis.setEnabled(false);
        setDrawValueAboveBar(true);
        setDescription(null);
    }

    public void setCustomData(List<Float> dataValues, List<Float> weightData) {
        this.weightData = weightData;
        List<BarEntry> barEntries = new ArrayList<>();

        ArrayList<String> xAxisLabels = new ArrayList<>();
        // Label index 0 is a filler, because the bars start at x = 1 and the index formatter maps
        // each x value to that array index. With two values, the bars at x 1 and 2 read "Set1" and
        // "Set2".
        xAxisLabels.add("0");

        for (int i = 0; i < dataValues.size(); i++) {
            barEntries.add(new BarEntry(i + 1, dataValues.get(i)));
            xAxisLabels.add("Set" + (i + 1));
        }

        BarDataSet barDataSet = new BarDataSet(barEntries, "Custom Data Set");
        BarData barData = new BarData(barDataSet);

        // Context.getColor(int) exists from API 23 on, so older devices fall back to dark grey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            barDataSet.setColors(getContext().getColor(R.color.ecg_general_btn_text_color));
        } else {
            barDataSet.setColors(Color.DKGRAY);
        }
        barDataSet.setValueTextColor(Color.BLACK);
        // The library's own value labels are turned off because onDraw draws the weight text in
        // their place.
        barDataSet.setDrawValues(false);

        setData(barData);
        getLegend().setEnabled(false);

        // Set custom labels
        String[] labelsArray = xAxisLabels.toArray(new String[0]);
        getXAxis().setValueFormatter(new IndexAxisValueFormatter(labelsArray));

        // Set initial visible range
        setVisibleXRange(0, 6);
        // Enable dragging and disable scaling
        setDragEnabled(true);
        // At most six x units show at once, and with scaling off, dragging is the only way to
        // reach further bars.
        setScaleEnabled(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each entry's x and y values are turned into screen pixels by the transformer of its
        // axis. The weight for the same index is then drawn centred 20 pixels above that point, so
        // entry 0 shows weightData.get(0) followed by "kg".
        if ((BarData)getData() != null) {
            for (IBarDataSet dataSet : ((BarData)getData()).getDataSets()) {
                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    BarEntry entry = dataSet.getEntryForIndex(i);
                    MPPointD position = getTransformer(dataSet.getAxisDependency())
                            .getPixelForValues(entry.getX(), entry.getY());
                    String value = String.valueOf(weightData.get(i)) + "kg";
                    canvas.drawText(value, (float) position.x, (float) position.y - 20, textPaint);

                    // Recycle MPPointD object
                    MPPointD.recycleInstance(position);
                }
            }
        }
    }
}
