/*
 * Shows a single numeric wheel of values from strStTime to strEndTime in steps of iMinInterval,
 * hiding the hour wheel of its layout. The three strings are parsed as integers, the target is
 * selected by its offset from the start, and getTime converts the selected index back to a value
 * string.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.landaNix.adapters.NumericWheelAdapter;
import com.landaNix.util.WheelView;

import tw.com.lanleto.R;

/**
 * TimePicker3 class
 */
public class TimePicker3 extends RelativeLayout {

	private final Context context;
	private final int iMinInterval;
	private final String strStTime;
	private final String strEndTime;
	private final String strTargetTime;

	/**
	 * Constructor
	 */
	public TimePicker3(Context context) {
		super(context);
		this.context = context;
		iMinInterval = 1;
		// Defaults cover 10 to 60 in steps of 1, starting at 10.
		strStTime = "10";
		strEndTime = "60";
		strTargetTime = "10";
		onCreate();
	}

	/**
	 * Constructor
	 */
	public TimePicker3(Context context, String strStTime, String strEndTime, String strTargetTime, int iMinInterval) {
		super(context);
		this.context = context;
		this.strStTime = strStTime;
		this.strEndTime = strEndTime;
		this.iMinInterval = iMinInterval;
		this.strTargetTime = strTargetTime;
		onCreate();
	}

	/**
	 * Initializes timepicker
	 */
	private void onCreate() {
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_timepicker3, this, true);
		final WheelView hours = (WheelView) findViewById(R.id.hour);
		// Only the value wheel is used, so the hour wheel is removed from the layout.
		hours.setVisibility(View.GONE);
		final WheelView mins = (WheelView) findViewById(R.id.mins);
		NumericWheelAdapter minsAdapter = new NumericWheelAdapter(context, Integer.parseInt(strStTime), Integer.parseInt(strEndTime), iMinInterval, "%d");
		minsAdapter.setItemResource(R.layout.alarm_wheel_text_item);
		minsAdapter.setItemTextResource(R.id.text);
		mins.setViewAdapter(minsAdapter);
		mins.setCyclic(false);
		// A target inside the range selects (target minus start) over the step, rounded down, e.g.
		// start 10, step 5 and target 27 give index 3, showing 25; a target outside the range
		// selects the first value.
		if ((Integer.parseInt(strTargetTime) >= Integer.parseInt(strStTime)) &&
		    (Integer.parseInt(strTargetTime) <= Integer.parseInt(strEndTime))) {
			mins.setCurrentItem((Integer.parseInt(strTargetTime) - Integer.parseInt(strStTime)) / iMinInterval);
		} else {
			mins.setCurrentItem(0);
		}
	}

	public String getTime() {
		WheelView mins = (WheelView) findViewById(R.id.mins);
		// Reverses the index, e.g. index 3 with step 5 and start 10 returns "25".
		return String.valueOf((mins.getCurrentItem() * iMinInterval) + Integer.parseInt(strStTime));
	}
} // End of TimePicker3
