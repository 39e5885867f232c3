package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.landaNix.adapters.ArrayWheelAdapter;
import com.landaNix.util.WheelView;

import java.util.Calendar;

import tw.com.lanleto.R;

/**
 * One year wheel, the year-only form of DatePicker: it runs from a start year up to the current
 * year and opens on a target year ("yyyy", or a date starting with it such as "yyyy/MM/dd").
 */
public class YearPicker extends RelativeLayout {
	private final Context context;

	private final String strStartYear;
	private final String strTargetDate;

	/**
	 * Labels are the year plus a suffix; getDate reads the first four characters back.
	 */
	private String[] strYear;

	//{1920} : {1980}
	public YearPicker(Context context, String strStartYear, String strTargetDate) {
		super(context);
		this.context = context;
		this.strStartYear = strStartYear;
		this.strTargetDate = strTargetDate;

		onCreate();
	}

	private void onCreate() {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wheel_yearpicker, this, true);

		final int iStartYear = Integer.parseInt(strStartYear.split("/")[0]);
		final int iNowYear = Calendar.getInstance().get(Calendar.YEAR);
		strYear = new String[Math.max(iNowYear - iStartYear + 1, 1)];
		for (int iYear = 0; iYear < strYear.length; iYear++) {
			strYear[iYear] = (iStartYear + iYear) + "年";
		}

		final WheelView wv_year = this.findViewById(R.id.wv_year);
		ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<>(context, strYear);
		arrayWheelAdapter.setTextSize(20);
		wv_year.setViewAdapter(arrayWheelAdapter);
		wv_year.setVisibleItems(5);

		// A target that is missing, unreadable or outside the list opens on the first year.
		int iTargetIdx = 0;
		try {
			if (strTargetDate != null && strTargetDate.length() >= 4) {
				final int iDiff = Integer.parseInt(strTargetDate.substring(0, 4)) - iStartYear;
				if (iDiff >= 0 && iDiff < strYear.length) {
					iTargetIdx = iDiff;
				}
			}
		} catch (NumberFormatException ex) {
			iTargetIdx = 0;
		}
		wv_year.setCurrentItem(iTargetIdx);
	}

	/**
	 * The selected year as "yyyy".
	 */
	public String getDate() {
		final WheelView wv_year = this.findViewById(R.id.wv_year);
		return this.strYear[wv_year.getCurrentItem()].substring(0, 4);
	}
}
