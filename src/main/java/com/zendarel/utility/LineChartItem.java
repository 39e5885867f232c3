/*
 * A ChartItem row that draws its chart data as a line chart. getView styles the chart and sets the
 * data on every call, so a recycled row shows the item being bound, not the item it held before.
 */
package com.zendarel.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;

import tw.com.lanleto.R;

/**
 * A list row holding one line chart of the item's LineData, x axis at the bottom and values on
 * the left axis only.
 */
public class LineChartItem extends ChartItem {

    public LineChartItem(ChartData<?> cd, Context c) {
        // The Context is not kept; only the chart data goes to ChartItem.
        super(cd);
    }

    @Override
    public int getItemType() {
        return TYPE_LINE_CHART;
    }

    @Override
    public View getView(int position, View convertView, Context c) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(c).inflate(R.layout.listitem_linechart, null);
            holder = new ViewHolder();
            holder.chart = convertView.findViewById(R.id.chart);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.chart.getDescription().setEnabled(false);
        holder.chart.setDrawGridBackground(false);

        XAxis xAxis = holder.chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);

        YAxis leftAxis = holder.chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);

        YAxis rightAxis = holder.chart.getAxisRight();
        rightAxis.setEnabled(false);

        // The data must be a LineData, or the cast throws ClassCastException; invalidate then
        // makes the chart redraw with it.
        holder.chart.setData((LineData) mChartData);
        holder.chart.invalidate();

        return convertView;
    }

    private static class ViewHolder {
        LineChart chart;
    }
}
