/*
 * Binds each BloodGlucoseData of the array to a recycled row view. The row shows the date trimmed
 * of seconds, a period label looked up in NewOrEditBloodglucose2.strPeriod, and the value in the
 * unit read from preferences. The unit is read on every bind, so a unit change appears when the
 * list is next redrawn. Each row's background depends on its place in the list, which
 * setBackground works out from getCount.
 */
package com.zendarel.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.lanleto.R;
import tw.com.lanritro.NewOrEditBloodglucose2;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

/**
 * Lists blood glucose records in array order: date, measure period, value in the unit chosen in
 * the "MeasureUnit" preferences (0 = mg/dL, 1 = mmol/L). Backgrounds follow BpListAdapter.
 */
public class GluListAdapter extends BaseAdapter {

	private final Context context;
	private final BloodGlucoseData[] GLURecordArray;
	private final int recordTextColor;

	public GluListAdapter(Context context, BloodGlucoseData[] array) {
		this.context = context;
		this.GLURecordArray = array;
		// Resolved once per adapter: the theme helper's colour for that key, or else the bundled
		// resource colour.
		recordTextColor = CustomThemeHelper.getInstance().getColor("color_record_history_date_text", ContextCompat.getColor(context, R.color.theme_record_history_date_color));
	}

	@Override
	public int getCount() {
		return this.GLURecordArray.length;
	}

	@Override
	public Object getItem(int position) {
		return this.GLURecordArray[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates its layout and caches its views in a ViewHolder stored as the tag. A
		// recycled row reuses that holder, so every view below must be set again on each bind.
		if (view == null) {
			view = LayoutInflater.from(this.context).inflate(R.layout.glu_rl_content_v2, null);
			holder = new ViewHolder();
			holder.tvDate = view.findViewById(R.id.tvdglu);
			holder.tvPeriod = view.findViewById(R.id.tvGluPeriod);
			holder.tvValue = view.findViewById(R.id.tvgluvlaue);
			holder.tvUnit = view.findViewById(R.id.tvgluunit);
			holder.rl_glu_content = view.findViewById(R.id.rl_glu_content);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		BloodGlucoseData data = GLURecordArray[position];

		// Seconds are dropped as in BpListAdapter: "2024/01/02 08:30:15" shows "2024/01/02 08:30".
		String date = data.getDate();
		// A date without seconds, such as "2024/01/02 08:30", splits into two parts and is shown
		// unchanged.
		String[] parts = date.split(":");
		holder.tvDate.setText(parts.length > 2 ? parts[0] + ":" + parts[1] : date);
		holder.tvDate.setTextColor(recordTextColor);

		String[] periods = NewOrEditBloodglucose2.strPeriod;
		String period = data.getMeasurePeriodIndexString();
		// Stays -1 when the period text is not a number, and the range check below then gives an
		// empty label.
		int periodIndex = -1;
		try {
			periodIndex = Integer.parseInt(period);
		} catch (NumberFormatException e) {
			// an unknown period shows no label
		}
		holder.tvPeriod.setText(periods != null && periodIndex >= 0 && periodIndex < periods.length ? periods[periodIndex] : "");

		int unitType = context.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE).getInt("gluUnit", 0);
		// A GLU text that is not a number throws NumberFormatException here.
		float mg = Float.parseFloat(data.getGLU());
		// Example: 100 mg/dL gives 5.555…, which times 10 rounds to 56 and shows as "5.6". Any
		// unit value other than 1 falls to mg/dL, where 126.4 shows "126".
		if (unitType == 1) {
			// mg/dL divided by 18, rounded to one decimal, as the editor shows it.
			holder.tvValue.setText(String.valueOf((float) Math.round(mg / 18 * 10) / 10));
			holder.tvUnit.setText(R.string.bg_unit_mmol);
		} else {
			holder.tvValue.setText(String.valueOf(Math.round(mg)));
			holder.tvUnit.setText(R.string.bg_unit_mg);
		}

		// Fasting readings (period 13) of 100 mg/dL and above use the warning colour, as the
		// editor's warning message does.
		if (periodIndex == 13 && mg >= 100) {
			holder.tvValue.setTextColor(ContextCompat.getColor(context, R.color.record_warning_text_color));
		} else {
			holder.tvValue.setTextColor(ContextCompat.getColor(context, android.R.color.black));
		}

		setBackground(getCount(), holder.rl_glu_content, position);
		return view;
	}

	private void setBackground(int count, LinearLayout content, int position) {
		// A count of 1 is tested first so that a lone row, which is both first and last, gets the
		// plain background. With three rows the order is top, middle, down.
		if (count == 1)
			content.setBackgroundResource(R.drawable.bg_list);
		else if (position == 0)
			content.setBackgroundResource(R.drawable.bg_list_top);
		else if (position == count - 1)
			content.setBackgroundResource(R.drawable.bg_list_down);
		else
			content.setBackgroundResource(R.drawable.bg_list_middle);
	}

	private static class ViewHolder {
		TextView tvDate;
		TextView tvPeriod;
		TextView tvValue;
		TextView tvUnit;
		LinearLayout rl_glu_content;
	}
}
