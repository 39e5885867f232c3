/*
 * Abstract base for chart list items: holds chart data, and subclasses supply a type code and the
 * item's view.
 */
package com.zendarel.utility;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;

public abstract class ChartItem {

	protected static final int TYPE_LINE_CHART = 1;

	protected ChartData<?> mChartData;

	public ChartItem(ChartData<?> cd) {
		this.mChartData = cd;
	}

	public abstract int getItemType();

	public abstract View getView(int position, View convertView, Context c);
}
