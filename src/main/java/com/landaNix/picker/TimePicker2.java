/*
 * Lets the user pick an hour and minute between a start and an end bound given as "HH:mm" strings,
 * with minutes in steps of iMinInterval. The hour wheel lists the actual hours from start to end,
 * so its index is an offset from the start hour. Each hour change rebuilds the minute wheel
 * through updateHour: the first hour starts at the start minute rounded down to the step, the last
 * hour stops at the end minute, and other hours cover 0 to 59. updateHour also remaps the minute
 * selection using the previous hour index kept in iOldHour, and getTime turns both indexes back
 * into an "HH:mm" string.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.landaNix.adapters.NumericWheelAdapter;
import com.landaNix.util.OnWheelChangedListener;
import com.landaNix.util.OnWheelScrollListener;
import com.landaNix.util.WheelView;

import java.util.Locale;

import tw.com.lanleto.R;

public class TimePicker2 extends RelativeLayout {

	private final Context context;
	/**
	 * Set while the hour wheel is being dragged, so change events wait until scrolling finishes.
	 */
	private boolean scrolling = false;
	private final int iMinInterval;
	private final String[] startTimeArray;
	private final String[] endTimeArray;
	private final String[] targetTimeArray;
	/**
	 * Hour index from the previous updateHour call, used to move the minute selection between
	 * hours with different minute ranges.
	 */
	private int iOldHour = 0;
	/**
	 * Index of the last hour, end hour minus start hour; 0 when both bounds fall in the same hour.
	 */
	private int iHourCnt = 0;
	private final String strHourStr = this.getResources().getString(R.string.hour2);
	private final String strMinStr = this.getResources().getString(R.string.minute2);

	/**
	 * Constructor
	 */
	public TimePicker2(Context context) {
		super(context);
		this.context = context;
		iMinInterval = 1;
		startTimeArray = new String[]{"00", "00"};
		endTimeArray = new String[]{"23", "59"};
		targetTimeArray = null;
		onCreate();
	}

	public TimePicker2(Context context, String startTime, String endTime, String targetTime, int iMinInterval) {
		super(context);
		this.context = context;
		// Each time string needs two colon-separated numeric parts, or later parsing fails.
		this.startTimeArray = startTime.split(":");
		this.endTimeArray = endTime.split(":");
		this.targetTimeArray = targetTime.split(":");
		this.iMinInterval = iMinInterval;
		onCreate();
	}

	private void onCreate() {
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_timepicker, this, true);
		// E.g. "08:30" to "12:15" gives 4, so hours 8 to 12 sit at indexes 0 to 4.
		iHourCnt = Integer.parseInt(endTimeArray[0]) - Integer.parseInt(startTimeArray[0]);
		NumericWheelAdapter hoursAdapter = new NumericWheelAdapter(context, Integer.parseInt(startTimeArray[0]), Integer.parseInt(endTimeArray[0]), 1, "%d" + strHourStr);
		hoursAdapter.setItemResource(R.layout.wheel_text_item);
		hoursAdapter.setItemTextResource(R.id.text);
		final WheelView hours = (WheelView) findViewById(R.id.hour);
		hours.setViewAdapter(hoursAdapter);
		hours.setCyclic(false);
		// hour wheel changed listener
		OnWheelChangedListener changedListener = (wheel, oldValue, newValue) -> {
			if (!scrolling) {
				updateHour(newValue);
			}
		};
		hours.addChangingListener(changedListener);

		// wheel scrolled listener
		OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateHour(hours.getCurrentItem());
			}
		};
		hours.addScrollingListener(scrolledListener);
		// 時間初始化
		if (targetTimeArray == null) {
			hours.setCurrentItem(0);
			updateHour(0);
		} else {
			// A target hour inside the range is selected by its offset from the start hour;
			// otherwise the first hour is used.
			if ((Integer.parseInt(startTimeArray[0]) <= Integer.parseInt(targetTimeArray[0])) &&
				(Integer.parseInt(endTimeArray[0]) >= Integer.parseInt(targetTimeArray[0]))) {
				int iRealNewHour = (Integer.parseInt(targetTimeArray[0]) - Integer.parseInt(startTimeArray[0]));
				hours.setCurrentItem(iRealNewHour);
				updateHour(iRealNewHour);
				// 分鐘初始化
				int iRealNewItem = 0;
				if (Integer.parseInt(startTimeArray[0]) == Integer.parseInt(targetTimeArray[0])) {
					// In the start hour the minute wheel begins at the start minute rounded down to
					// the interval, so the index is an offset from that. A target minute before it
					// is clamped to 0 below.
					iRealNewItem = (Integer.parseInt(targetTimeArray[1]) - Integer.parseInt(startTimeArray[1]) / iMinInterval * iMinInterval) / iMinInterval;
				} else if ((Integer.parseInt(endTimeArray[0]) == Integer.parseInt(targetTimeArray[0])) &&
						   (Integer.parseInt(endTimeArray[1]) >= Integer.parseInt(targetTimeArray[1]))) {
					// In the end hour or a middle hour the minute wheel starts at 0, so the index
					// is the target minute over the step, e.g. 45 with step 15 gives 3.
					iRealNewItem = Integer.parseInt(targetTimeArray[1]) / iMinInterval;
				} else {
					iRealNewItem = Integer.parseInt(targetTimeArray[1]) / iMinInterval;
				}
				if (iRealNewItem < 0)
					iRealNewItem = 0;
				WheelView mins = (WheelView) findViewById(R.id.mins);
				mins.setCurrentItem(iRealNewItem);
			} else {
				hours.setCurrentItem(0);
				updateHour(0);
			}
		}
	}

	/**
	 * The parameter is the new hour index and shadows the field, which keeps the previous index
	 * until the final assignment.
	 */
	private void updateHour(int iOldHour) {
		// Start and end minutes are rounded down to the step, e.g. start 08:20 and end 12:40 with
		// step 15 give 15 and 30, so the first hour lists 15 to 59 and the last hour 0 to 30.
		int iMinStItem = Integer.parseInt(startTimeArray[1]) / iMinInterval * iMinInterval;
		if ((iMinStItem > 59) || (iMinStItem < 0))
			iMinStItem = 0;
		int iMinEndItem = Integer.parseInt(endTimeArray[1]) / iMinInterval * iMinInterval;
		if ((iMinEndItem > 59) || (iMinEndItem < 0))
			iMinEndItem = 59;
		int iMinStartStr = 0;
		int iMinEndStr = 59;
		if (iOldHour == 0) {
			iMinStartStr = iMinStItem;
			iMinEndStr = (iHourCnt == 0) ? iMinEndItem : 59;
		} else if (iOldHour == iHourCnt) {
			iMinStartStr = 0;
			iMinEndStr = iMinEndItem;
		} else {
			iMinStartStr = 0;
			iMinEndStr = 59;
		}

		NumericWheelAdapter minsAdapter = new NumericWheelAdapter(context, iMinStartStr, iMinEndStr, iMinInterval, "%d" + strMinStr);
		minsAdapter.setItemResource(R.layout.wheel_text_item);
		minsAdapter.setItemTextResource(R.id.text);
		WheelView mins = (WheelView) findViewById(R.id.mins);
		mins.setViewAdapter(minsAdapter);
		mins.setCyclic(false);
		// Index left over from the previous minute range, read before it is remapped.
		int iNewMinItem = mins.getCurrentItem();
		// Old and new hour are both the first one, which includes the first call because the field
		// starts at 0, so the first minute is selected.
		if ((this.iOldHour == 0) && (iOldHour == 0)) {
			mins.setCurrentItem(0);
		} else if (this.iOldHour == 0) {    // 從最小時間後再選
			// Leaving the first hour: the old index is offset by the start minute, e.g. step 15,
			// start 15, index 1 is minute 30 and becomes index 2 in a range starting at 0.
			iNewMinItem = iNewMinItem * iMinInterval + iMinStItem;
			mins.setCurrentItem(iNewMinItem / iMinInterval);
		} else if (this.iOldHour == iHourCnt) {    // 從最末時間前往回選
			// Leaving the last hour: both ranges start at 0, so the index maps to the same minute.
			iNewMinItem *= iMinInterval;
			mins.setCurrentItem(iNewMinItem / iMinInterval);
		} else if (iOldHour == 0) {    // 選最小時間
			// Entering the first hour: the minute is shifted back by the start minute and clamped
			// at the first item, e.g. minute 45 with start 15 gives index 2.
			iNewMinItem *= iMinInterval;
			iNewMinItem -= iMinStItem;
			if (iNewMinItem <= 0) {
				mins.setCurrentItem(0);
			} else {
				mins.setCurrentItem(iNewMinItem / iMinInterval);
			}
		} else if (iOldHour == iHourCnt) {    // 選最末時間
			// Entering the last hour: minutes at or past the end minute are capped at its index,
			// e.g. end 30 with step 15 caps minute 45 at index 2.
			iNewMinItem *= iMinInterval;
			if (iNewMinItem >= iMinEndItem) {
				if (iMinEndItem == 0) {
					mins.setCurrentItem(0);
				} else {
					mins.setCurrentItem(iMinEndItem / iMinInterval);
				}
			} else {
				mins.setCurrentItem(iNewMinItem / iMinInterval);
			}
		} else {
			// Between two middle hours the ranges match, so the index is kept.
			mins.setCurrentItem(iNewMinItem);
		}

		// Recorded last, so the next call knows which range the current index belongs to.
		this.iOldHour = iOldHour;
	}

	public String getTime() {
		WheelView hours = (WheelView) findViewById(R.id.hour);
		WheelView mins = (WheelView) findViewById(R.id.mins);
		// The hour is the start hour plus the index, zero-padded with Locale.US so the digits are
		// ASCII.
		String strHourStr = String.format(Locale.US, "%02d",
				Integer.parseInt(startTimeArray[0]) + hours.getCurrentItem());
		String strMinStr;
		// In the first hour the minute adds the rounded start minute, e.g. start 08:20, step 15
		// and indexes 0 and 1 give "08:30".
		if (hours.getCurrentItem() == 0) {
			int iMinStItem = Integer.parseInt(startTimeArray[1]) / iMinInterval * iMinInterval;
			if (iMinStItem > 59)
				iMinStItem = 0;
			int iMinTotal = iMinStItem + (mins.getCurrentItem() * iMinInterval);
			strMinStr = String.format(Locale.US, "%02d", iMinTotal);
		} else {
			strMinStr = String.format(Locale.US, "%02d", mins.getCurrentItem() * iMinInterval);
		}
		return strHourStr + ":" + strMinStr;
	}
}
