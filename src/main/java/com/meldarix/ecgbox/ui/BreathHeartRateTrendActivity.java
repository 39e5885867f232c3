/*
 * Shows a line chart of one breathing-training record's heart-rate samples, with average, highest
 * and lowest values and the record time above it. onCreate reads an optional record id from the
 * launching Intent, binds the views in findView and then calls loadData, which fetches the record
 * from ECGBreathRecordDataSource and builds the chart. Every chart view starts hidden and is shown
 * only when the record has heart-rate detail. Leaving through the title-bar back button starts
 * HeartRhythmNewActivity and finishes this screen.
 */
package com.meldarix.ecgbox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.utility.BaseActivity;

import java.util.ArrayList;

import tw.com.lanleto.R;

public class BreathHeartRateTrendActivity extends BaseActivity
{
	private LineChart chart_line;
	private TextView textView_date;
	private TextView textView_x_label;
	private TextView textView_y_label;
	private TextView textView_avg;
	private TextView textView_max;
	private TextView textView_min;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ecg_activity_breath_heart_rate_trend);
		initTitleBarWithBackBtn(customTitle, getString(R.string.ecg_breathing_training_trend_title));
		Intent intent = getIntent();
		// An id of -1, which is also the default when the extra is absent, makes loadData show the
		// newest stored record instead of a specific one.
		int recordId = intent.getIntExtra("recordId", -1);
		// findView must run before loadData, because loadData writes to the fields that findView
		// fills.
		findView();
		loadData(recordId);
	}

	private void findView()
	{
		chart_line = (LineChart) findViewById(R.id.hr_chart);
		textView_date = (TextView) findViewById(R.id.textView_date);
		textView_x_label = (TextView) findViewById(R.id.textView_x_label);
		textView_y_label = (TextView) findViewById(R.id.textView_y_label);
		textView_avg = (TextView) findViewById(R.id.textView_avg);
		textView_max = (TextView) findViewById(R.id.textView_max);
		textView_min = (TextView) findViewById(R.id.textView_min);
	}

	private void loadData(int recordId)
	{
		// Everything is hidden first so that a record with no heart-rate detail leaves an empty
		// screen rather than an unconfigured chart.
		chart_line.setVisibility(View.INVISIBLE);
		textView_date.setVisibility(View.INVISIBLE);
		textView_x_label.setVisibility(View.INVISIBLE);
		textView_y_label.setVisibility(View.INVISIBLE);
		textView_avg.setVisibility(View.INVISIBLE);
		textView_max.setVisibility(View.INVISIBLE);
		textView_min.setVisibility(View.INVISIBLE);
		ECGBreathRecordDataEntity entity;
		if (recordId == -1)//show newest record
		{
			entity = new ECGBreathRecordDataSource(getApplicationContext()).getLastECGBreathRecordById();
		}
		else
		{
			entity = new ECGBreathRecordDataSource(getApplicationContext()).getECGBreathRecordByRecordId(recordId);
		}
		// A null or empty detail string skips the whole block, so the views stay invisible and no
		// chart data is set.
		if (entity.getHrDetail() != null && entity.getHrDetail().length() > 0)
		{
			chart_line.setVisibility(View.VISIBLE);
			textView_date.setVisibility(View.VISIBLE);
			textView_x_label.setVisibility(View.VISIBLE);
			textView_y_label.setVisibility(View.VISIBLE);
			textView_avg.setVisibility(View.VISIBLE);
			textView_max.setVisibility(View.VISIBLE);
			textView_min.setVisibility(View.VISIBLE);
			String title_avg = getString(R.string.ecg_average_title) + ":" + entity.getAvgHr();
			textView_avg.setText(title_avg);
			String title_max = getString(R.string.ecg_highest_title) + ":" + entity.getMaxHr();
			textView_max.setText(title_max);
			String title_min = getString(R.string.ecg_lowest_title) + ":" + entity.getMinHr();
			textView_min.setText(title_min);
			textView_date.setText(entity.getRecordTimeHistory());
			// The detail is a comma-separated list whose entries must each parse as an int; for
			// example "72,75,80" becomes three points.
			String[] hrDetailArray = entity.getHrDetail().split(",");
			ArrayList<Entry> arrayList = new ArrayList<Entry>();
			int index;
			for (index = 0; index < hrDetailArray.length; index++)
			{
				// The array position becomes the x value, so the points are evenly spaced by
				// sample order, 0, 1, 2 and so on.
				arrayList.add(new Entry(index, Integer.parseInt(hrDetailArray[index])));
			}
			//right axis
			YAxis rightAxis = chart_line.getAxisRight();
			rightAxis.setDrawLabels(false);

			//Left Axis

			YAxis leftAxis = chart_line.getAxisLeft();
			leftAxis.setTextSize(16);
			leftAxis.setTextColor(ContextCompat.getColor(this, R.color.ecg_general_text_color));
			leftAxis.setGridColor(ContextCompat.getColor(this, R.color.ecg_hr_grid_line_color));
			// The 5-unit padding below the minimum is applied only when the minimum is above 10.
			// For example, min 62 and max 98 give an axis of 57 to 103, while a min of 8 leaves
			// the lower bound to the chart library.
			if (entity.getMinHr() > 10)
			{
				leftAxis.setAxisMinimum(entity.getMinHr() - 5);
			}
			leftAxis.setAxisMaximum(entity.getMaxHr() + 5);
			IAxisValueFormatter formatter = new IAxisValueFormatter()
			{
				@Override
				public String getFormattedValue(float value, AxisBase axis)
				{
					// Casting to int truncates, so the label for 97.6 reads "97". This one
					// formatter is shared by the left axis and the x axis.
					return String.valueOf((int) value);
				}
			};
			leftAxis.setValueFormatter(formatter);
			leftAxis.setDrawGridLines(false);
			//Bottom Axis
			XAxis bottomAxis = chart_line.getXAxis();
			bottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			bottomAxis.setDrawGridLines(false);
			bottomAxis.setTextSize(16f);
			bottomAxis.setTextColor(ContextCompat.getColor(this, R.color.ecg_general_text_color));
			bottomAxis.setValueFormatter(formatter);
			//Legend
			Legend legend = chart_line.getLegend();
			legend.setTextSize(16);
			legend.setFormSize(16);
			legend.setTextColor(ContextCompat.getColor(this, R.color.ecg_general_text_color));
			LineDataSet line1 = new LineDataSet(arrayList, (getResources().getString(R.string.ecg_hr_title)));
			line1.setColor(ContextCompat.getColor(this, R.color.ecg_hr_trend_line_color));
			line1.setDrawCircles(false);
			line1.setValueTextColor(ContextCompat.getColor(this, R.color.ecg_general_text_color));
			line1.setDrawValues(false);
			LineData lineData1 = new LineData(line1);
			// Passing null removes the library's default description label from the chart.
			chart_line.setDescription(null);
			chart_line.setBorderColor(ContextCompat.getColor(this, R.color.ecg_hr_grid_line_color));
			chart_line.setDrawBorders(false);
			chart_line.setData(lineData1);
			// invalidate forces a redraw with the new data.
			chart_line.invalidate();
		}
	}

	@Override
	protected void onTitleBackClick(View view)
	{
		super.onTitleBackClick(view);
		backActivity();
	}

	@Override
	final protected void backActivity()
	{
		// Back navigation always opens HeartRhythmNewActivity explicitly and then finishes, rather
		// than relying on the back stack.
		Intent intent = new Intent();
		intent.setClass(BreathHeartRateTrendActivity.this, HeartRhythmNewActivity.class);
		startActivity(intent);
		finish();
	}
}
