/*
 * Presents hour and minute wheels built from numeric adapters whose labels append localized hour
 * and minute suffixes. The minute wheel steps by iMinInterval, so its item index is the minute
 * divided by the interval, and getMin and setTime convert between the two. Both wheels start from
 * the current time taken from Calendar.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.landaNix.adapters.NumericWheelAdapter;
import com.landaNix.util.WheelView;

import java.util.Calendar;

import tw.com.lanleto.R;

/**
 * TimePicker class
 */
public class TimePicker extends RelativeLayout {

	private final Context context;
	/**
	 * Passed as the upper bound of the hour adapter, which starts at 0.
	 */
	private final int iHourItemCnt;
	/**
	 * Minute step; it divides minutes in several places, so it must not be zero.
	 */
	private final int iMinInterval;

	/**
	 * Constructor
	 */
	public TimePicker(Context context) {
		super(context);
		this.context = context;
		iHourItemCnt = 10;
		iMinInterval = 1;
		onCreate();
	}

	/**
	 * Constructor
	 */
	public TimePicker(Context context, int iHourItemCnt, int iMinInterval) {
		super(context);
		this.context = context;
		this.iHourItemCnt = iHourItemCnt;
		this.iMinInterval = iMinInterval;
		onCreate();
	}

	/**
	 * Initializes timepicker
	 */
	private void onCreate() {
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_timepicker, this, true);
		WheelView hours = (WheelView) findViewById(R.id.hour);
		NumericWheelAdapter hoursAdapter = new NumericWheelAdapter(context, 0, iHourItemCnt, 1, "%d" + this.getResources().getString(R.string.hour));
		hoursAdapter.setItemResource(R.layout.wheel_text_item);
		hoursAdapter.setItemTextResource(R.id.text);
		hours.setViewAdapter(hoursAdapter);
		hours.setCyclic(false);
		WheelView mins = (WheelView) findViewById(R.id.mins);
		NumericWheelAdapter minsAdapter = new NumericWheelAdapter(context, 0, 59, iMinInterval, "%d" + this.getResources().getString(R.string.minute));
		minsAdapter.setItemResource(R.layout.wheel_text_item);
		minsAdapter.setItemTextResource(R.id.text);
		mins.setViewAdapter(minsAdapter);
		mins.setCyclic(false);
		Calendar calendar = Calendar.getInstance();
		hours.setCurrentItem(calendar.get(Calendar.HOUR));
		// Converts the current minute to an index by the step, e.g. 37 minutes with interval 5
		// gives index 7, which shows 35.
		mins.setCurrentItem(calendar.get(Calendar.MINUTE) / iMinInterval);
	}

	public int getHour() {
		WheelView hours = (WheelView) findViewById(R.id.hour);
		// The hour adapter starts at 0 with step 1, so the index is the hour value.
		return hours.getCurrentItem();
	}

	public int getMin() {
		WheelView mins = (WheelView) findViewById(R.id.mins);
		// Maps the index back to minutes, e.g. index 7 with interval 5 returns 35.
		return mins.getCurrentItem() * iMinInterval;
	}

	public void setTime(int hour, int mins) {
		WheelView hours = (WheelView) findViewById(R.id.hour);
		hours.setCurrentItem(hour);
		WheelView setMins = (WheelView) findViewById(R.id.mins);
		// Minutes are rounded down to the step, e.g. 44 with interval 15 selects index 2, shown as
		// 30.
		setMins.setCurrentItem(mins / iMinInterval);
	}
} // End of TimePicker
